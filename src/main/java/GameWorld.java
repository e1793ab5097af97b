/*
 * Runs the scripted entries of the game world and keeps the static state they change.
 * loadEntityRecords copies a packed block into actionTable. Each entry is a six-byte header (bytes
 * 0–3 a tile rectangle, byte 4 flag bits, byte 5 the opcode count) followed by opcodes sized
 * through opcodeLength from costA. collectTargetsAt picks the enabled entries whose rectangle
 * holds a tile and queues them with addPathNode. executeScript then runs one opcode at a time,
 * changing tiles, units, camera focus, menus and messages, and returns the next position. All
 * state is static and shared, so entries must be loaded before either method runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
    public static int phase;
    public static boolean levelComplete;
    private static byte mapWidth;
    /**
     * Tile indices, indexed [y][x]; opcode 7 in mode 0 and opcodes 30–33 write into it.
     */
    public static byte[][] tileMap = (byte[][]) null;
    /**
     * Per-tile flag words, indexed [y][x]; opcode 7 resets a cell to -1 and may then OR in 0x200
     * when the cell was not flag-clear before.
     */
    private static short[][] tileFlags = (short[][]) null;
    /**
     * camera[0] and camera[1] are shifted left by 8 when copied into cameraX and cameraY, the same
     * fixed-point scale used for positions below.
     */
    private static int[] camera = new int[4];
    /**
     * Angle for each facing 0–7 in steps of 45; opcode 19 uses directionAngles[facing[0]], so
     * facing 2 gives 180.
     */
    private static final short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};
    public static byte[] dirDx2 = {1, 1, 0, -1, -1, -1, 0, 1};
    public static final short[] frameIds = {54, 54, 54, 54, 55, 55, 55, 55};
    public static byte[] counters = new byte[14];
    private static byte cooldownB;
    private static byte cooldownC;
    private static byte cameraX2;
    private static byte cameraY2;
    private static byte cursorY2;
    private static byte countCFlagged;
    private static byte cooldownE;
    private static short[] ticks;
    public static byte autoAdvance;
    public static boolean alertActive;
    public static Image spriteSheet;
    public static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    private static byte actionCounter;
    private static int[] enemyX = new int[3];
    private static int[] enemyY = new int[3];
    private static int[] unitTileX = new int[3];
    private static int[] unitTileY = new int[3];
    private static byte[] unitTileX2 = new byte[3];
    private static byte[] unitTileY2 = new byte[3];
    private static byte[] facing = new byte[3];
    private static byte[] animFrame = new byte[3];
    private static int[] unitTimers = new int[3];
    private static int[] unitHealth = new int[3];
    /**
     * Per-slot amount added to the base health cap of 10, used by opcode 8 and by
     * collectTargetsAt.
     */
    public static byte[] difficulty2 = new byte[3];
    public static byte difficulty;
    private static byte[] lastAttackInfo = new byte[4];
    /**
     * Per-facing step that opcode 32 multiplies by 4 and adds to a unit's x when scattering it.
     */
    private static final byte[] dirDeltaY = {0, -1, -1, -1, 0, 1, 1, 1};
    /**
     * Per-facing step that opcode 32 multiplies by 4 and adds to a unit's y.
     */
    private static final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    private static byte[] unitTileXs;
    private static byte[] unitTileYs;
    private static byte[] unitState;
    private static byte[] enemyMode;
    /**
     * Entry index each unit is tied to, or -1; opcodes 12 and 27 set it to -1 for units tied to an
     * entry they retire or disable.
     */
    private static short[] unitTargetIndex;
    private static int[] unitHp;
    private static int unitCount;
    public static boolean battleActive;
    public static int actionCode;
    public static int actionTarget;
    public static byte actionPhase;
    private static int cameraX;
    private static int cameraY;
    private static int focusTileX;
    private static int focusTileY;
    private static byte[] actionIndices;
    private static int[] cooldowns;
    private static int actionCount;
    private static byte activeSide;
    /**
     * Loaded entries: bytes 0–3 are a rectangle (x0, y0, x1, y1) and byte 4 holds flags. In byte
     * 4, bit 2 means enabled, 0x10 is set by opcodes 12 and 14, 0x20 by opcode 23, and 8 keeps the
     * entry out of collectTargetsAt. Byte 5 is the opcode count and opcodes start at byte 6, so
     * byte 6 is the first opcode and is what other code tests as the entry's type.
     */
    private static byte[][] actionTable;
    private static int actionCount2;
    private static int actionIndex;
    /**
     * Opcodes run per slot, indexed by actionIndex - 1.
     */
    private static byte[] callStackCounts = new byte[16];
    /**
     * Where opcode 1 left off in each slot, indexed by actionIndex - 1.
     */
    private static short[] callStackPos = new short[16];
    /**
     * Operand byte count per opcode value; opcodeLength reads it when sizing entries, and opcode
     * 22 uses it to skip its own four operand bytes.
     */
    private static final byte[] costA = {4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1,
            5, 0, 3};
    /**
     * Raised by opcode 10 and reset by opcode 18, both keeping it at 1024 or below.
     */
    private static int costIndex;
    private static int[][] costMatrix = new int[20][3];
    private static byte cellType;
    private static int subState;
    private static int fixedX;
    private static int fixedY;
    private static int bonusB;
    private static byte[] actionKinds;
    private static int bonusX;
    private static int bonusY;
    private static boolean bonusActive;
    private static boolean actionPending;
    public static byte difficulty3;

    // Runs one opcode of the script of entry index at pos; returns the position to continue from.
    private static final int executeScript(int index, int pos, int tick) {
        byte[] code;
        byte op;
        switch (op = (code = actionTable[index])[pos++]) {
            case 0: {
                // Operands are a kind byte, a big-endian 16-bit arg and one more byte, and pos
                // moves past all four. An arg of 65535 is passed on as -1 everywhere below.
                int kind = code[pos++] & 0xff;
                int arg = (code[pos] & 0xff) << 8 | code[pos + 1] & 0xff;
                pos += 3;
                // Kinds 163, 164 and 166 focus on a tile read from two and three bytes past the
                // operands. Kinds 163 and 166 also need a living unit on that tile; without one,
                // the entry's enabled bit is cleared and nothing else happens.
                if (kind == 163 || kind == 164 || kind == 166) {
                    focusTileX = code[pos + 2] & 0xff;
                    focusTileY = code[pos + 3] & 0xff;
                    if (kind != 164) {
                        int found = 0;
                        for (int k = 0; k < unitCount; k++) {
                            if (unitHp[k] > 0 && unitTileXs[k] == (byte) focusTileX && unitTileYs[k] == (byte) focusTileY) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            actionTable[index][4] &= ~2;
                            break;
                        }
                    }
                    // Tile coordinates become pixels at 20 per tile, so tile (3, 4) gives (60,
                    // 80). The camera start is taken in <<8 scale, and phase 8 is set with
                    // actionCode and actionTarget recording the request.
                    actionPhase = 1;
                    focusTileX *= 20;
                    focusTileY *= 20;
                    cameraX = camera[0] << 8;
                    cameraY = camera[1] << 8;
                    actionCode = kind;
                    actionTarget = arg != 65535 ? arg : -1;
                    phase = 8;
                    break;
                }
                // Kind 169 also sets actionPhase 2; the kinds below only push a text line with arg
                // as its extra value.
                if (kind == 169) {
                    actionPhase = 2;
                    GameScreen.pushRecentName(Utils.getText(kind), arg != 65535 ? arg : -1);
                    break;
                }
                if (kind == 131) {
                    // The inserted word is text 187 when getSetting(1) masked with 0xd equals 8,
                    // and text 186 otherwise.
                    GameScreen.pushRecentName(Utils.formatText(kind, new String[]{Utils.getText((Utils.getSetting(1) & 0xd) == 8 ? 187 : 186)}), arg != 65535 ? arg : -1);
                    break;
                }
                if (kind == 135) {
                    GameScreen.pushRecentName(Utils.getText(135), arg != 65535 ? arg : -1);
                    break;
                }
                if (kind == 137) {
                    GameScreen.pushRecentName(Utils.getText(137), arg != 65535 ? arg : -1);
                    break;
                }
                if (kind == 139) {
                    GameScreen.pushRecentName(Utils.getText(139), arg != 65535 ? arg : -1);
                    break;
                }
                // Any other kind is pushed only when getText returns a non-empty string for it.
                if (!Utils.getText(kind).equals("")) {
                    GameScreen.pushRecentName(Utils.getText(kind), arg != 65535 ? arg : -1);
                    break;
                }
                break;
            }
            case 1: {
                // Call: the position just past the operand is saved for the current slot, and
                // addPathNode then queues entry slot. The return value 6 is the offset of the
                // first opcode after the six-byte header, and returning here skips the count at
                // the end.
                int slot = code[pos++] & 0xff;
                callStackPos[actionIndex - 1] = (short) pos;
                callStackCounts[actionIndex - 1]++;
                addPathNode(slot);
                return 6;
            }
            case 2: {
                // Opcodes 2 and 3 set or clear the enabled bit of another entry; clearing also
                // drops 0x20 when that entry's first opcode is 23.
                int target = code[pos++] & 0xff;
                actionTable[target][4] |= 2;
                break;
            }
            case 3: {
                int target = code[pos++] & 0xff;
                actionTable[target][4] &= ~2;
                if (actionTable[target][6] == 23) {
                    actionTable[target][4] &= ~0x20;
                    break;
                }
                break;
            }
            case 4: {
                int target;
                int delta;
                // Wait: bytes pos..pos+1 hold the reload value and pos+2..pos+3 the remaining
                // count. If tick uses the count up, it is reloaded and execution moves on;
                // otherwise the rest is stored and the opcode's own position is returned so it
                // runs again. With 100 remaining, a tick of 30 leaves 70; a later tick of 80
                // reloads and continues.
                if ((delta = (target = (code[pos + 2] & 0xff) << 8 | code[pos + 3] & 0xff) - tick) <= 0) {
                    code[pos + 2] = code[pos];
                    code[pos + 3] = code[pos + 1];
                    pos += 4;
                    break;
                } else {
                    code[pos + 2] = (byte) (delta >> 8);
                    code[pos + 3] = (byte) delta;
                    return pos - 1;
                }
            }
            case 5:
                // Acts only during a battle: it disables this entry and shows message 159 at
                // enemyX[0], 2560 (10 << 8) above enemyY[0].
                if (battleActive) {
                    actionTable[index][4] &= ~2;
                    addMessage(159, enemyX[0], enemyY[0] - 2560);
                    updateCounters((byte) 0);
                    setState((byte) 1, -1);
                    break;
                }
                break;
            case 6:
                setState((byte) 3, -1);
                break;
            case 7: {
                // Tile edit with mode, value, x and y. Mode 0 writes the tile index; any other
                // mode changes the flag word. Value -1 resets the flag word and restores 0x200 if
                // the cell was not flag-clear, a flag-clear cell takes the value directly, and any
                // other cell goes through setCell. The area is redrawn in every case.
                byte mode = code[pos++];
                byte value = code[pos++];
                byte x = (byte) (code[pos] & 0xff);
                byte y = (byte) (code[pos + 1] & 0xff);
                pos += 2;
                if (mode == 0) {
                    tileMap[y][x] = (byte) value;
                } else if (value == -1) {
                    boolean wasPassable = isFlagClear(x, y);
                    tileFlags[y][x] = -1;
                    clearFlag(x, y);
                    if (!wasPassable) {
                        tileFlags[y][x] |= 0x200;
                    }
                } else if (isFlagClear(x, y)) {
                    tileFlags[y][x] = (short) value;
                } else {
                    setCell(x, y, (short) value);
                }
                drawTileArea((int) x, (int) y);
                break;
            }
            case 8:
                for (byte slot = 0; slot < 3; slot++) {
                    // Heals every slot by 5 + (3 - difficulty3), capped at 10 + difficulty2[slot].
                    // With difficulty3 1 the heal is 7, so health 8 with difficulty2 2 reaches 15
                    // and is cut to 12.
                    unitHealth[slot] += 5 + (3 - difficulty3);
                    if (unitHealth[slot] > 10 + difficulty2[slot]) {
                        unitHealth[slot] = 10 + difficulty2[slot];
                    }
                }
                break;
            case 9:
                updateCounters((byte) 1);
                addMessage(158, enemyX[0], enemyY[0] - 2560);
                break;
            case 10:
                // Raises costIndex by 102, capped at 1024, so 980 becomes 1024 rather than 1082.
                costIndex += 102;
                if (costIndex > 1024) {
                    costIndex = 1024;
                }
                break;
            case 11:
                actionCounter++;
                break;
            case 12:
                actionTable[index][4] |= 0x10;
                // Marks this entry with 0x10, unties units bound to it and zeroes the cooldown of
                // every action slot that points at it.
                for (int k = 0; k < unitCount; k++) {
                    if (unitTargetIndex[k] == index) {
                        unitTargetIndex[k] = -1;
                    }
                }
                for (int k = 0; k < actionCount; k++) {
                    if ((actionIndices[k] & 0xff) == index) {
                        cooldowns[k] = 0;
                    }
                }
                // Skips the single operand byte without reading it.
                pos++;
                // Shows message 104 plus an offset from nextRandomInRange(0, 5), placed at (x1*20
                // - 10, y1*20 - 20) from this entry's rectangle, shifted into <<8 scale.
                addMessage(104 + nextRandomInRange(0, 5), actionTable[index][2] * 20 - 10 << 8, actionTable[index][3] * 20 - 20 << 8);
                updateCounters((byte) 12);
                break;
            case 13:
                // Stores this entry in bonusX and builds the menu.
                bonusX = index;
                bonusActive = true;
                buildMenu();
                break;
            case 14:
                actionTable[index][4] |= 0x10;
                addMessage(156, enemyX[0], enemyY[0] - 2560);
                break;
            case 18:
                // On level 0, costIndex is reset to 512 + 102 per difficulty, so difficulty 2
                // gives 716; every level caps it at 1024. The menu opens only while costIndex is
                // positive, with actionKinds[1] set to 1 and this entry stored in bonusY.
                if (GameScreen.currentLevel == 0) {
                    costIndex = 512 + difficulty * 102;
                }
                if (costIndex > 1024) {
                    costIndex = 1024;
                }
                cellType = -1;
                if (costIndex > 0) {
                    bonusY = index;
                    actionPending = true;
                    actionKinds[1] = 1;
                    buildMenu();
                    break;
                }
                break;
            case 19:
                // Launches from enemyX[0], enemyY[0] at the angle for facing[0].
                launchProjectile(enemyX[0], enemyY[0], 0, directionAngles[facing[0]], (byte) 1, 0, 5120);
                break;
            case 20:
                // Opcodes 20 and 21 open the same menu as opcode 18, without its cost check,
                // setting actionKinds[1] to 3 and 2.
                bonusY = index;
                actionPending = true;
                actionKinds[1] = 3;
                buildMenu();
                break;
            case 21:
                bonusY = index;
                actionPending = true;
                actionKinds[1] = 2;
                buildMenu();
                break;
            case 22:
                // Skips costA[22], which is 4 operand bytes.
                pos += costA[op];
                break;
            case 23: {
                // Marks the entry with 0x20 and walks the inclusive rectangle x0..x1, y0..y1. Each
                // visible tile gets an event at its centre, with a random delay whose window moves
                // 50 later per visible tile (50–550 for the first, 100–600 for the second). Every
                // tile, visible or not, goes through updateUnit.
                actionTable[index][4] |= 0x20;
                int x0 = code[pos++] & 0xff;
                int y0 = code[pos++] & 0xff;
                int x1 = code[pos++] & 0xff;
                int y1 = code[pos++] & 0xff;
                byte n = 1;
                for (int y = y0; y < y1 + 1; y++) {
                    for (int x = x0; x < x1 + 1; x++) {
                        if (isOnScreen(toScreenCoord(x * 20, false), toScreenCoord(y * 20, true), 20)) {
                            addEvent(x * 20 + 10 << 8, y * 20 + 10 << 8, 800, (byte) 0, 880,
                                    nextRandomInRange(n * 50, 500 + n * 50));
                            n++;
                        }
                        updateUnit(x, y);
                    }
                }
                break;
            }
            case 24: {
                int x = code[pos++] & 0xff;
                int y = code[pos++] & 0xff;
                // Stores the tile centre in <<8 scale, so tile (2, 3) gives (50 << 8, 70 << 8). It
                // also sets bonusB to 3010 and subState to 3.
                fixedX = x * 20 + 10 << 8;
                fixedY = y * 20 + 10 << 8;
                bonusB = 3010;
                subState = 3;
                break;
            }
            case 25: {
                // Decrements the operand byte inside actionTable's copy of the script, so the new
                // value is kept for later runs.
                int value = code[pos];
                value--;
                code[pos] = (byte) value;
                break;
            }
            case 26:
                // Ends the level: the operand byte becomes Game.currentLevel and screen 49 is
                // shown.
                levelComplete = true;
                Game.currentLevel = code[pos++];
                Utils.setScreen(49);
                break;
            case 27: {
                int target = -1;
                // In a battle, unless actionCode is 164, this reads a flag byte and a tile tx, ty.
                // With the flag set, a roll of 26 or more from nextRandomInRange(1, 100) kills
                // every living unit on that tile (message 156) and skips two bytes. A lower roll
                // (message 157) disables each enabled entry without 0x10 whose first opcode is 12
                // and whose rectangle origin equals the next two bytes, then unties its units.
                if (battleActive && actionCode != 164) {
                    int flag = code[pos++] == 1 ? 1 : 0;
                    int tx = code[pos++] & 0xff;
                    int ty = code[pos++] & 0xff;
                    if (flag != 0) {
                        int roll;
                        if ((roll = nextRandomInRange(1, 100) < 26 ? 0 : 1) != 0) {
                            for (int k = 0; k < unitCount; k++) {
                                if (unitHp[k] > 0 && unitTileXs[k] == (byte) tx && unitTileYs[k] == (byte) ty) {
                                    killUnit(k);
                                }
                            }
                            target = 156;
                            pos += 2;
                        } else {
                            target = 157;
                            int x = code[pos++] & 0xff;
                            int y = code[pos++] & 0xff;
                            for (int m = 0; m < actionCount; m++) {
                                int unit = actionIndices[m] & 0xff;
                                if (actionTable[unit][6] == 12 && (actionTable[unit][4] & 2) != 0 && (actionTable[unit][4] & 0x10) == 0) {
                                    byte ux = (byte) (actionTable[unit][0] & 0xff);
                                    byte uy = (byte) (actionTable[unit][1] & 0xff);
                                    if (x == ux && y == uy) {
                                        actionTable[unit][4] &= ~2;
                                        updateCounters((byte) 11);
                                        for (int k = 0; k < unitCount; k++) {
                                            if (unitTargetIndex[k] == unit) {
                                                unitTargetIndex[k] = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the flag, units on the tile are always killed and the next two
                        // bytes give a tile for updateUnit.
                        target = 156;
                        for (int k = 0; k < unitCount; k++) {
                            if (unitHp[k] > 0 && unitTileXs[k] == (byte) tx && unitTileYs[k] == (byte) ty) {
                                killUnit(k);
                            }
                        }
                        updateUnit(code[pos++] & 0xff, code[pos++] & 0xff);
                    }
                    if (GameScreen.demoMode) {
                        Utils.playEffect(nextRandomInRange(0, 1) == 0 ? -29 : -32);
                    }
                } else if (actionCode == 164) {
                    if (GameScreen.demoMode) {
                        Utils.playEffect(nextRandomInRange(0, 1) == 0 ? -29 : -32);
                    }
                    pos += 5;
                }
                // Every path sets the focus back to unitTileX[0], unitTileY[0] with actionPhase 4
                // and phase 8; on the last level (levelCount - 1) the chosen message is dropped.
                phase = 8;
                actionPhase = 4;
                focusTileX = unitTileX[0];
                focusTileY = unitTileY[0];
                cameraX = camera[0] << 8;
                cameraY = camera[1] << 8;
                if (GameScreen.currentLevel == GameScreen.levelCount - 1) {
                    target = -1;
                }
                if (target > -1) {
                    addMessage(target, enemyX[0], enemyY[0]);
                    break;
                }
                break;
            }
            case 28:
                for (byte slot = 0; slot < 3; slot++) {
                    // Damages all three slots by 6 and places events within 2560 of the active
                    // side's position. The delay is slot times a random 300–900, so slot 0's event
                    // has no delay.
                    damageUnit(slot, 6);
                    addEvent(enemyX[activeSide] + nextRandomInRange(-2560, 2560), enemyY[activeSide] + nextRandomInRange(-2560, 2560), 800, (byte) 0, 880,
                            slot * nextRandomInRange(300, 900));
                }
                break;
            case 29: {
                // Sends a living unit that is not in state 2 or 3 toward tile (dirX, dirY);
                // enemyMode becomes 2 only when storePath accepts the path findPath built.
                int dirX = code[pos++] & 0xff;
                int dirY = code[pos++] & 0xff;
                int unit = code[pos++] & 0xff;
                if (unitHp[unit] > 0 && unitState[unit] != 2 && unitState[unit] != 3) {
                    findPath(unitTileXs[unit], unitTileYs[unit], (byte) dirX, (byte) dirY);
                    if (storePath(unit, 1)) {
                        enemyMode[unit] = 2;
                        break;
                    }
                }
                break;
            }
            case 30:
            case 31:
            case 32:
            case 33: {
                // Opcodes 30–33 read no operands; they use this entry's own rectangle and compare
                // its x and y spans to choose the tile change.
                byte x0 = code[0];
                byte y0 = code[1];
                byte x1 = code[2];
                byte y1 = code[3];
                int spare1 = 0;
                int spare2 = 0;
                // tickValue comes from ticks[] at the tile index under unitTileX2[0],
                // unitTileY2[0].
                int tileIdx = (byte) (tileMap[unitTileY2[0]][unitTileX2[0]] & 0xff) & 0xff;
                short tickValue = ticks[tileIdx];
                int spare3 = 0;
                byte cx;
                byte cy;
                // With equal spans, the origin tile becomes 789's index when its cell type is 788.
                // Otherwise, with animFrame[0] at 0, it becomes 660's index, or 659's when a
                // horizontal neighbour has tile value 8; in the remaining case it becomes
                // tickValue's index. Reachability is then refilled over the 3-wide, 5-tall block
                // around it.
                if (Math.abs(x0 - x1) == Math.abs(y0 - y1)) {
                    cx = (byte) x0;
                    cy = (byte) y0;
                    int code2;
                    if ((code2 = getCellType(cx, cy)) == 788) {
                        tileMap[cy][cx] = findValueIndex(789);
                    } else if (animFrame[0] == 0) {
                        if (tileValue((byte) (cx + 1), cy) != 8 && tileValue((byte) (cx - 1), cy) != 8) {
                            tileMap[cy][cx] = findValueIndex(660);
                        } else {
                            tileMap[cy][cx] = findValueIndex(659);
                        }
                    } else {
                        tileMap[cy][cx] = findValueIndex(tickValue);
                    }
                    for (byte dy = -2; dy < 3; dy++) {
                        for (byte dx = -1; dx < 2; dx++) {
                            fillReachable((byte) (cx + dx), (byte) (cy + dy));
                        }
                    }
                } else if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) {
                    cx = (byte) (x0 + 1);
                    cy = (byte) y0;
                    tileMap[cy][cx] = tileMap[cy - 1][cx];
                    if (getCellValue(cx, cy) != -1) {
                        tileFlags[cy][cx] = -1;
                        clearFlag(cx, cy);
                    }
                    for (byte dy = -2; dy < 3; dy++) {
                        for (byte dx = -1; dx < 2; dx++) {
                            fillReachable((byte) (cx + dx), (byte) (cy + dy));
                        }
                    }
                } else {
                    // Taller than wide: the tile below the origin copies its right neighbour, the
                    // origin becomes 782's index, and only a 3 by 3 block is refilled.
                    cx = (byte) x0;
                    cy = (byte) (y0 + 1);
                    tileMap[cy][cx] = tileMap[cy][cx + 1];
                    tileMap[y0][x0] = findValueIndex(782);
                    for (byte dy = -1; dy < 2; dy++) {
                        for (byte dx = -1; dx < 2; dx++) {
                            fillReachable((byte) (cx + dx), (byte) (cy + dy));
                        }
                    }
                }
                fixTiles();
                if (op == 32) {
                    // Opcode 32 adds an event at the changed tile and alerts nearby units. Each
                    // living slot other than 0 then faces from slot 0's tile toward it and tries
                    // up to three scatter targets. Each target is its own tile plus random jitter
                    // of up to step, plus four tiles along the facing. A moveCost of 99 stops the
                    // attempts, and the first passable target is taken.
                    addEvent(cx * 20 + 10 << 8, cy * 20 + 10 << 8, 800, (byte) 0, 880, 0);
                    alertNearbyUnits(cx, cy, (byte) 1);
                    for (byte slot = 0; slot < 3; slot++) {
                        if (slot != 0 && unitHealth[slot] >= 1) {
                            facing[slot] = directionOf(unitTileX2[0], unitTileY2[0], cx, cy);
                            for (byte step = 1; step < 4; step++) {
                                // For facing 0 the x step is 0 and the y step is +4 before jitter.
                                byte nx = (byte) (unitTileX2[slot] + nextRandomInRange(-step, step) + (dirDeltaY[facing[slot]] << 2));
                                byte ny = (byte) (unitTileY2[slot] + nextRandomInRange(-step, step) + (dirDy[facing[slot]] << 2));
                                if (moveCost(nx, ny, unitTileX2[slot], unitTileY2[slot], (byte) 4, true) == 99) {
                                    break;
                                }
                                if (isPassable(nx, ny, true)) {
                                    moveUnitTo(slot, nx, ny, false);
                                    break;
                                }
                            }
                        }
                    }
                    addMessage(150, enemyX[0], enemyY[0] - 2560);
                }
                // Redraws around camera[0], camera[1] once the tiles have changed.
                drawCentered(camera[0], camera[1]);
                if (op == 33) {
                    // Opcode 33 launches from the tile centre moved by 2560. When the rectangle is
                    // wider than tall it moves along y, plus when unitTileY2[0] is below cy and
                    // minus otherwise; in the other case it moves along x by the same rule on
                    // unitTileX2[0]. Message 149 follows.
                    int px = cx * 20 + 10 << 8;
                    int py = cy * 20 + 10 << 8;
                    if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) {
                        if (unitTileY2[0] < cy) {
                            py += 2560;
                        } else {
                            py -= 2560;
                        }
                    } else if (unitTileX2[0] < cx) {
                        px += 2560;
                    } else {
                        px -= 2560;
                    }
                    launchProjectile(px, py, nextRandomInRange(300, 330), pickSectorAngle(enemyX[0], enemyY[0], px, py, true), (byte) 3, 1500, 2560);
                    addMessage(149, enemyX[0], enemyY[0] - 2560);
                    break;
                }
                break;
            }
        }
        // Counts the opcode for the current slot; actionIndex must be at least 1 here.
        callStackCounts[actionIndex - 1]++;
        return pos;
    }

    /**
     * Queues the entries whose rectangle holds tile (x, y) and returns whether any was queued;
     * side is kept in activeSide, which opcode 28 reads.
     */
    private static final boolean collectTargetsAt(byte side, int x, int y) {
        activeSide = side;
        int[] hits = new int[4];
        int count = 0;
        for (int i = 0; i < actionCount2; i++) {
            byte flags = actionTable[i][4];
            byte type = actionTable[i][6];
            int kind;
            // An entry qualifies only when enabled (bit 2) and carrying neither 0x10 nor 8. On
            // levels above 0, an entry whose first opcode is 8 is skipped while all three slots
            // are at full health (10 + difficulty2). Side 0 accepts any such entry; other sides
            // accept only entries starting with opcode 26 or 28, or with opcode 0 of kind 163, 164
            // or 166.
            if ((flags & 2) != 0 && (flags & 0x10) == 0 && (flags & 8) == 0 && (GameScreen.currentLevel <= 0 || type != 8 || unitHealth[0] != 10 + difficulty2[0]
                    || unitHealth[1] != 10 + difficulty2[1] || unitHealth[2] != 10 + difficulty2[2]) && (side == 0 || type == 26 || type == 28
                    || type == 0 && ((kind = actionTable[i][7] & 0xff) == 163 || kind == 164 || kind == 166))) {
                byte bx0 = actionTable[i][0];
                byte by0 = actionTable[i][1];
                byte bx1 = actionTable[i][2];
                byte by1 = actionTable[i][3];
                int code;
                // The rectangle test is half-open: with x0 4 and x1 6, tiles 4 and 5 match but 6
                // does not. Entries starting with opcode 13 also need cell type 446, 449, 450, 788
                // or 790 at the tile.
                if (x >= bx0 && y >= by0 && x < bx1 && y < by1 && (actionTable[i][6] != 13
                        || (code = getCellType((byte) (x & 0xff), (byte) (y & 0xff))) == 446 || code == 449 || code == 450
                        || code == 788 || code == 790)) {
                    // At most four hits are kept; a fifth one ends the scan.
                    if (count > 3) {
                        break;
                    }
                    hits[count] = i;
                    count++;
                }
            }
        }
        int sawBattle = 0;
        // Entries starting with opcode 13 take priority: if any hit has one, only those are queued
        // and the other hits are dropped.
        for (int i = 0; i < count; i++) {
            if (actionTable[hits[i]][6] == 13) {
                addPathNode(hits[i]);
                sawBattle = 1;
            }
        }
        if (sawBattle != 0) {
            return true;
        }
        boolean found = false;
        // Otherwise every hit is queued in table order.
        for (int i = 0; i < count; i++) {
            if (actionTable[hits[i]][6] != 13) {
                addPathNode(hits[i]);
                found = true;
            }
        }
        return found;
    }

    /**
     * Copies entries from data starting at pos and returns the offset just past them. The first
     * byte is the entry count. Each entry is a six-byte header, then one opcode byte plus its
     * costA operands for each of the header's byte-5 opcodes.
     */
    private static final short loadEntityRecords(byte[] data, short pos) {
        actionIndex = 0;
        // Null data leaves actionTable as it was and returns pos unchanged.
        if (data == null) {
            return pos;
        }
        short next = (short) (pos + 1);
        actionCount2 = data[pos] & 0xff;
        actionTable = (byte[][]) null;
        // A count of 0 leaves actionTable null and consumes only the count byte.
        if (actionCount2 <= 0) {
            return next;
        }
        actionTable = new byte[actionCount2][];
        for (int i = 0; i < actionCount2; i++) {
            int size = 5;
            size++;
            // If byte 5 is 2 and the opcodes are 1 (one operand) and 27 (five), the entry is 6 + 2
            // + 6 = 14 bytes.
            byte count = data[next + 5];
            for (int j = 0; j < count; j++) {
                size += opcodeLength(data, next + size) + 1;
            }
            actionTable[i] = new byte[size];
            // Bytes are copied into a new array per entry, so the in-place writes of opcodes 4 and
            // 25 change actionTable and not data.
            for (int j = 0; j < size; j++) {
                actionTable[i][j] = data[next + j];
            }
            next += size;
        }
        // Resets the counters and recounts nodes once the new table is in place.
        cooldownE = 0;
        cooldownB = 0;
        cooldownC = 0;
        cameraX2 = 0;
        cameraY2 = 0;
        cursorY2 = 0;
        countCFlagged = 0;
        countNodes();
        return next;
    }

    /**
     * Returns the operand count costA lists for the opcode at pos, not counting the opcode byte;
     * loadEntityRecords adds that byte itself.
     */
    private static final int opcodeLength(byte[] code, int pos) {
        byte op = code[pos];
        byte len;
        if ((len = costA[op]) >= 0) {
            return len;
        }
        return len;
    }
}
