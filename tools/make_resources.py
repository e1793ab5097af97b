#!/usr/bin/env python3
"""Makes the binary placeholder resources of the game (run from the repository root:
python3 tools/make_resources.py). Its output is committed under src/main/resources:

  res/blank.png, vive.png, d0.png  1x1 palette PNG, one white palette entry made fully
                                   transparent by tRNS (the blank art; the splash code reads
                                   the white palette entry as the background colour)
  res/silence.wav                  0.1 s of 8 kHz 8-bit mono silence
  gmg                              "More games" link: flag 't' then a localhost URL
  res/31.bin                       tile table: count, u16 (table size - 1), count x (u16 sprite, u8 type)
  res/51.bin                       shared level resource: nothing reads its bytes (empty)
  res/<L>.bin, res/<L+1>.bin       the 16 levels, L from GameMenuScreen.levelDataIds

Level layout resource L (read by Progress.loadLevel(int), then Progress.loadMapGame(byte[],short,int)):
  w, h, w*h overlay bytes (objects: index into the tile table, 255 = none), w*h tile bytes
  (index into the tile table),
  then the map-game table: one spare byte, then records (w, h, w*h u16 sprite ids, count,
  count x (x, y, type)); type 0 = must hit, 1 = civilian (penalty), other = instant miss.
Level entity resource L+1 (read by Progress.loadEntities(int)):
  script entries: count, then per entry x0 y0 x1 y1 flags opcount + opcodes with their operands
    (rectangle half-open; flags: 1 repeat, 2 enabled, 4 goal; operand counts from Progress.opcodeLengths);
  units: count, then per unit x y kind group mode flag (flag 1: guards the nearest type-12 entry);
  a count of skipped records (0);
  the squad: 3 x (x, y).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Operand byte count per opcode (Progress.opcodeLengths).
COST = [4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1, 5, 0, 3]
LEVEL_IDS = [80, 49, 54, 56, 58, 60, 52, 62, 64, 66, 68, 70, 72, 74, 76, 78]
NONE = 65535  # "no value" for a 16-bit operand (no message icon)

# Tile table (resource 31): index -> (sprite id, tile type). Type 0 floor, 1 wall, 7 an object
# the squad can target and shoot (Progress.hitTile: 543 fire, 514 alarm, 778/780 chain to the
# right/left, any other an explosion); each object is followed by the entry it turns into
# (Progress.incrementCell), plain type 0 debris.
TILES = [(600, 0), (601, 1), (543, 7), (544, 0), (514, 7), (516, 0), (778, 7), (779, 0), (520, 7), (521, 0)]
FLOOR, WALL = 0, 1
FIRE, ALARM, CHAIN, EXPLOSIVE = 2, 4, 6, 8
# Objects on the overlay layer of a level (index into the tile table at (x, y)), beside the
# squad's start: level 0 (training) and level 3.
OBJECTS = {0: [(3, 4, FIRE), (3, 6, CHAIN), (4, 6, EXPLOSIVE)], 3: [(4, 3, ALARM), (3, 5, EXPLOSIVE)]}
W, H = 16, 12
SQUAD = [(2, 2), (1, 2), (2, 1)]


def write(rel, data):
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png_chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def blank_png():
    ihdr = struct.pack(">IIBBBBB", 1, 1, 8, 3, 0, 0, 0)  # 1x1, 8-bit, palette
    return (b"\x89PNG\r\n\x1a\n" + png_chunk(b"IHDR", ihdr) + png_chunk(b"PLTE", b"\xff\xff\xff")
            + png_chunk(b"tRNS", b"\x00") + png_chunk(b"IDAT", zlib.compress(b"\x00\x00"))
            + png_chunk(b"IEND", b""))


def silence_wav():
    samples = b"\x80" * 800
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(samples)) + samples
    return b"RIFF" + struct.pack("<I", len(body)) + body


def op(code, *operands):
    assert len(operands) == COST[code], (code, operands)
    out = [code]
    for v in operands:
        out.append(v & 0xFF)
    return out


def msg(text_id, icon=NONE):
    """Opcode 0: show text text_id (kinds 163/164/166 also pan the camera, 169 asks yes/no)."""
    return op(0, text_id, icon >> 8, icon & 0xFF, 0)


def entry(rect, flags, *ops):
    x0, y0, x1, y1 = rect
    return [x0, y0, x1, y1, flags, len(ops)] + [b for o in ops for b in o]


def tile(x, y):
    return (x, y, x + 1, y + 1)


CALL_ONLY = (0, 0, 0, 0)  # empty rectangle: run only through a call (opcode 1, reel outcomes)
ON, REPEAT, GOAL = 2, 1, 4


def common_entries(hint):
    """Entries 0..2 of every level: a hint at the start tile, the exit and the trap."""
    return [
        entry(tile(*SQUAD[0]), ON, msg(hint)),
        # Exit: timed two-answer question (169); "Yes" keeps Progress.battleActive set and opcode 5 wins
        # (opcode 5 never reads its operand: 15 is a no-op opcode).
        entry((13, 9, 15, 11), ON | REPEAT, msg(169), op(5, 15)),
        # Trap: six blasts (opcode 28, 6 damage to each of the squad) kill the leader, which
        # loses the level (damage is halved on level 1 and ignored on level 0).
        entry(tile(14, 1), ON, *[op(28)] * 6),
    ]


def level(n):
    """Returns (entries, units) of level n (0..15). Units: (x, y, kind, group, mode, flag)."""
    hint = 140 if n == 0 else 141
    entries = common_entries(hint)
    units = []
    guard = lambda x, y, kind=0: (x, y, kind, -1, 1, 1)
    enemy = lambda x, y, kind=0: (x, y, kind, -1, 1, 0)
    if n == 0:  # tutorial: movement, pause and action-menu hints, one target to practise on
        entries += [entry(tile(4, 2), ON, msg(135)), entry(tile(6, 2), ON, msg(131)),
                    entry(tile(8, 4), ON, msg(137)), entry(tile(10, 6), ON, msg(139))]
        units += [enemy(11, 4)]
    kinds = {
        1: ["hostage"], 2: ["story"], 3: ["arrest", "evidence"], 4: ["reel"], 5: ["map"],
        6: ["track"], 7: ["grenade"], 8: ["storm"], 9: ["hostage", "reel"], 10: ["map"],
        11: ["track", "evidence"], 12: ["hostage", "map"], 13: ["reel", "track", "grenade"],
        14: ["story", "evidence"], 15: ["hostage", "hostage2", "storm"],
    }.get(n, [])
    for k in kinds:
        i = len(entries)
        if k == "hostage" and n == 1:  # three unguarded hostages on the way to the extraction point
            entries += [entry(tile(x, y), ON | GOAL, op(12, 0)) for (x, y) in ((2, 6), (6, 9), (10, 9))]
        elif k == "hostage":  # type-12 goal, must be rescued alive (flag 4); a guard watches it
            entries.append(entry(tile(11, 8), ON | GOAL, op(12, 0)))
            units.append(guard(10, 8, n % 4))
        elif k == "hostage2":
            entries.append(entry(tile(5, 9), ON | GOAL, op(12, 0)))
            units.append(guard(6, 9, 1))
        elif k == "story":  # mid-level story page: scene 2 (level 2) or 3 (level 14)
            entries.append(entry((8, 1, 9, 11), ON, op(26, 2 if n == 2 else 3)))
        elif k == "arrest":  # level 3: the suspect (kind 4) must be arrested
            units.append(enemy(10, 5, 4))
            # a minefield beside the start: each of its three tiles damages the squad by 6 once (opcode 28)
            entries += [entry(tile(x, 2), ON, op(28)) for x in (3, 4, 5)]
        elif k == "evidence":  # flag-4 goal counted by recordEvent(13); opcode 9 counts kind 1
            entries.append(entry(tile(6, 7), ON | GOAL, op(9)))
        elif k == "reel":  # type 21: action menu offers the reel game; outcomes call i+1 / i+2
            # updateReels queues the outcome (match i+1, miss i+2) and the same frame runs its
            # first opcode: the camera pans to the safe (164, tile from the op-22 bytes), which
            # ends phase 4; after the message, the evidence (9) or "the safe stays locked" (167),
            # then 27 (skipped under 164) pans back to the squad and play goes on in phase 1.
            entries.append(entry(tile(8, 6), ON | REPEAT, op(21, i + 1, i + 2)))
            entries.append(entry(CALL_ONLY, 0, msg(164), op(22, 0, 8, 6, 0), op(9), op(27, 0, 8, 6, 8, 6)))
            entries.append(entry(CALL_ONLY, 0, msg(164), op(22, 0, 8, 6, 0), msg(167), op(27, 0, 8, 6, 8, 6)))
        elif k == "map":  # type 20: action menu offers the map game (record 0, 40 s)
            entries.append(entry(tile(9, 3), ON | REPEAT, op(20, 0, 40)))
        elif k == "track":  # type 18: action menu offers the scrolling track game
            entries.append(entry(tile(4, 8), ON | REPEAT, op(18, 0, 0)))
        elif k == "grenade":  # type 11: one more throw for the action menu
            entries.append(entry(tile(6, 4), ON, op(11), msg(165)))
        elif k == "storm":  # camera pans to the suspect, asks (166); "Yes" takes him down
            entries.append(entry(tile(7, 10), ON, msg(166), op(22, 0, 12, 10, 0), op(27, 0, 12, 10, 12, 10)))
            units.append(enemy(12, 10, 2))
    if not units:
        units.append(enemy(11, 5, n % 4))
    if n >= 4 and len(units) < 3:
        units.append(enemy(12, 3, (n + 1) % 4))
    return entries, units


def level_layout(n):
    grid = [[FLOOR] * W for _ in range(H)]
    for x in range(W):
        grid[0][x] = grid[H - 1][x] = WALL
    for y in range(H):
        grid[y][0] = grid[y][W - 1] = WALL
    for (x, y) in [(5, 5), (5, 6), (10, 2), (12, 7)]:  # a few pillars
        grid[y][x] = WALL
    overlay = [255] * (W * H)
    for (x, y, t) in OBJECTS.get(n, []):
        overlay[y * W + x] = t
    out = [W, H] + overlay + [t for row in grid for t in row]
    # Map-game table (read from offset 2 + 2*W*H): a spare byte, then one record.
    mw, mh = 10, 4
    targets = [(2, 1, 0, 702), (6, 2, 0, 706), (8, 1, 1, 722)]
    tiles = [700] * (mw * mh)
    for (x, y, _, sprite) in targets:
        tiles[y * mw + x] = sprite
    out += [1, mw, mh]
    for t in tiles:
        out += [t >> 8, t & 0xFF]
    out += [len(targets)]
    for (x, y, kind, _) in targets:
        out += [x, y, kind]
    return bytes(out)


def level_entities(n):
    entries, units = level(n)
    out = [len(entries)]
    for e in entries:
        out += e
    out += [len(units)]
    for (x, y, kind, group, mode, flag) in units:
        out += [x, y, kind, group & 0xFF, mode, flag]
    out += [0]
    for (x, y) in SQUAD:
        out += [x, y]
    return bytes(b & 0xFF for b in out)


def main():
    png = blank_png()
    write("res/blank.png", png)
    write("vive.png", png)
    write("d0.png", png)
    write("res/silence.wav", silence_wav())
    write("gmg", b"thttp://localhost/games/\n")
    table = [len(TILES), 0, len(TILES) - 1]
    for (sprite, kind) in TILES:
        table += [sprite >> 8, sprite & 0xFF, kind]
    write("res/31.bin", bytes(table))
    write("res/51.bin", b"")
    for n, lid in enumerate(LEVEL_IDS):
        write("res/%d.bin" % lid, level_layout(n))
        write("res/%d.bin" % (lid + 1), level_entities(n))


if __name__ == "__main__":
    main()
