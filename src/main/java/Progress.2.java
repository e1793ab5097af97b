/*
 * Runs one game level on a 320x240 screen. It loads tile and entity data from resources, keeps a
 * tile grid in which each cell has a marker bit, and sends each frame's update and render to
 * handlers chosen by phase. update() clamps the frame time and passes it to the phase handler,
 * then to the shared timers, markers, effects and events. render() either blanks the screen when
 * the level is complete or draws the viewport, units, queued sprites and overlays before the
 * phase's own screen. loadLevel must run before loadEntities, because the flood fill and tile
 * fixes read the grids and tileIds it builds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Progress {
    /**
     * update() dispatches values 1 to 8. render() skips the viewport and world overlays for 3, 4
     * and 5.
     */
    public static int phase;
    /**
     * When true, render() only blanks the screen and update() skips the auto-advance check.
     */
    public static boolean levelComplete;

    // --- Level grid ---
    // mapWidth/mapHeight: level dimensions in tiles.
    // tileMap: per-cell index into tileIds[] (level layout).
    // tileFlags: per-cell low byte indexes tileIds[]; bit 0x200 is cleared on border cells
    // and on cells reached by fillReachable().
    private static byte mapWidth;
    private static byte mapHeight;
    /**
     * Holds unsigned byte indexes into tileIds; getCellType reads 255 as an empty cell.
     */
    public static byte[][] tileMap = (byte[][])null;
    private static short[][] tileFlags = (short[][])null;
    /**
     * render() uses entries 0 and 1 as the viewport origin.
     */
    private static int[] camera = new int[4];

    public static boolean[] flags = new boolean[5];

    // --- Direction deltas per neighbour index (8 directions) ---
    public static byte[] dirDx2 = new byte[] { 1, 1, 0, -1, -1, -1, 0, 1 };
    /**
     * The first four directions share one frame id and the last four share the other.
     */
    public static final short[] frameIdsB = new short[] { 160, 160, 160, 160, 161, 161, 161, 161 };
    public static final short[] frameIds = new short[] { 54, 54, 54, 54, 55, 55, 55, 55 };

    private static int levelCounter = 0;
    private static int countdown = 0;
    private static byte pendingIndex;
    public static byte[] counters = new byte[14];
    private static byte cursorCol;
    private static byte cursorRow;
    private static byte spanCount;
    private static byte spanStart;

    // --- Rendering / gameplay globals ---
    private static Graphics graphics;
    /**
     * loadLevel leaves this holding the number of level-resource bytes it consumed.
     */
    public static short funds;
    private static short[] tileIds;
    private static byte[] tileCounts;
    public static byte autoAdvance;
    public static int score;
    private static int scrollX;
    private static int scrollY;
    private static int frameTick;

    public static boolean dirty = false;
    public static Image spriteSheet;
    public static Graphics screenGraphics;
    private static int timerValue;

    public static final short[] spriteIds = new short[] { 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255 };

    /**
     * -1 means no entity is active; initEntities resets it to -1.
     */
    private static int activeEntity = -1;
    private static byte ruleCount;

    // --- Per-unit arrays (indexed by unit 0..2) ---
    private static int[] enemyX = new int[3], enemyY = new int[3];
    /**
     * unitTileX/Y hold pixel centres (tile * 20 + 10), and enemyX/Y hold the same values shifted
     * left by 8 as fixed point.
     */
    private static int[] unitTileX = new int[3], unitTileY = new int[3];
    /**
     * Tile coordinates of each unit, read from the entity resource.
     */
    private static byte[] unitTileX2 = new byte[3], unitTileY2 = new byte[3];
    private static boolean[] dying = new boolean[3];
    private static byte[] unitState2 = new byte[3];
    private static boolean[] enemyDead = new boolean[3];
    private static byte[] animFrame = new byte[3];
    private static byte[] moveTimer = new byte[3];
    private static boolean[] isFrozen = new boolean[3];
    private static byte[] hitCount = new byte[3];
    private static int[] unitTimers = new int[3];
    private static short[] unitTarget = new short[3];

    private static short cursorY;
    private static short bestTarget;
    private static final byte[] accelSteps = new byte[] { 2, 5, 7, 9, 12 };

    private static boolean pendingReset;

    // --- Path buffers ---
    private static byte[] pathStep;
    private static byte[][] pathXs, pathYs;
    private static byte[] pathLength;
    private static boolean entityFlag = false;

    // unitHealth[i] starts at 10 + difficulty2[i] (see initEntities()).
    private static int[] unitHealth = new int[3];
    public static byte[] difficulty2 = new byte[3];
    public static byte difficulty;
    private static byte[] moveDx = new byte[4];
    private static byte[] moveDy = new byte[4];
    private static final byte[] dirDelaY = new byte[] { 0, -1, -1, -1, 0, 1, 1, 1 };
    private static final byte[] costTable = new byte[] { 20, 50, 30, 40, 40 };
    private static final byte[] attackRanges = new byte[] { 2, 1, 1, -99 };
    private static final byte[] attackBounds = new byte[] { 4, 2, 2, 3 };
    private static final byte[] damageSteps = new byte[] { 2, 3, 4, -1 };
    private static int[] unitKind;
    private static byte[] unitTileYs;
    private static int[] unitHp;
    private static int unitCount;
    private static int baseRow;
    public static byte actionPhase;
    /**
     * update() adds the frame time to the first actionCount entries every frame.
     */
    private static int[] cooldowns;
    private static int actionCount;
    public static boolean drawn;
    private static int costIndex;
    private static int subState;
    private static int fixedX;
    private static int fixedY;
    public static boolean bonusOn;
    /**
     * Auto-advance waits while any of the first three entries is positive.
     */
    private static int[] delayLeft;

public static int update() {
        // Clamps the frame time to 1..300, so 0 is treated as 1 and 500 as 300. Every timer below
        // therefore moves by a bounded step.
        int rawSpeed = Utils.frameTime;
        if (rawSpeed < 1) {
            rawSpeed = 1;
        } else if (rawSpeed > 300) {
            rawSpeed = 300;
        }

        // The reset request is consumed once. In phase 2 it resets the menu and returns to phase
        // 1; in phase 1 with subState 0 it rebuilds the menu.
        if (pendingReset) {
            pendingReset = false;
            if (phase == 2) {
                resetMenu();
                phase = 1;
            } else if (phase == 1 && subState == 0) {
                buildMenu();
            }
        }

        switch (phase) {
            case 1: {
                if (subState == 0 || subState == 3) {
                    // The countdown stops at -1. For example, 40 with a 50 ms frame gives -10,
                    // which is pinned to -1, and later frames leave it there.
                    if (countdown > -1) {
                        countdown -= rawSpeed;
                        if (countdown < 0) {
                            countdown = -1;
                        }
                    }
                    advanceTiles(rawSpeed);
                    updateUnits(rawSpeed);
                    // Steps that need units run only when unitCount is positive.
                    if (unitCount > 0) {
                        updateUnits2(rawSpeed);
                        assignTargets();
                        updateEntities(rawSpeed);
                    }
                    if (bonusOn) {
                        consumeTime(rawSpeed);
                    }
                    updateTimers(rawSpeed);
                    updateMessages(rawSpeed);
                }
                // Runs for every nonzero subState, so subState 3 gets both the main block above
                // and this step.
                if (subState != 0) {
                    updateProjectile(rawSpeed);
                }
                break;
            }
            case 2: handleInput(); break;
            case 3: { update(rawSpeed); break; }
            case 4: { updateReels(rawSpeed); break; }
            case 5: { updateGame(rawSpeed); break; }
            case 6: { cancelAction(); break; }
            // Phase 7 returns after its own step, markers and effects, so it skips path, timers,
            // cooldowns, events and auto-advance below.
            case 7: {
                advanceStep(rawSpeed);
                updateMarkers(rawSpeed);
                updateEffects(rawSpeed);
                return 0;
            }
            case 8: { updateScroll(rawSpeed); break; }
        }

        // The path is not advanced while actionPhase is 1 or 2.
        if (actionPhase != 1 && actionPhase != 2) {
            updatePath(rawSpeed);
        }

        tickTimers(rawSpeed);

        for (int i = 0; i < actionCount; i++) {
            cooldowns[i] += rawSpeed;
        }

        updateMarkers(rawSpeed);
        updateEffects(rawSpeed);
        updateEvents(rawSpeed);

        // Auto-advance needs a nonzero flag, no recent items and an unfinished level. Any positive
        // delayLeft entry returns before updateState.
        if (autoAdvance != 0 && GameScreen.recentCount <= 0 && !levelComplete) {
            for (byte i = 0; i < 3; i++) {
                if (delayLeft[i] > 0) {
                    return 0;
                }
            }
            updateState();
        }

        return 0;
    }

    public static int render() {
       graphics = Utils.getGraphics();
       // On completion only the whole screen is filled black and drawn is set; the method then
       // returns.
       if (levelComplete) {
        graphics.setClip(0, 0, 320, 240);
       graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 320, 240);

        if (!drawn) {
            drawn = true;
        }
    return 0;
    }

        // Phases 3, 4 and 5 skip the viewport and every world overlay, leaving only their own
        // screen from the switch below.
        boolean skip = false;
        if (phase == 3 || phase == 4 || phase == 5) {
                    skip = true;
                }
        if (!skip) {
                drawViewport(camera[0], camera[1], 0, 0);
        }
        // The clip is reset to the whole screen after the viewport, before anything else is drawn.
        graphics.setClip(0, 0, 320, 240);
            // World sprites are drawn only once drawn is true, so the very first render shows just
            // the viewport.
            if (!skip && drawn) {
        for (int i = 0; i < unitCount; i++) {
                // Units with no hit points, other than kind 6, are drawn first, beneath the queued
                // sprites.
                if (unitHp[i] <= 0 && unitKind[i] != 6) {
                    drawUnitAt(i);
                }
            }
            // The remaining sprites are gathered, sorted over 0..baseRow, then drawn, so queue
            // order decides overlap.
            buildQueue();
            sortQueue(0, baseRow);
            processQueue();
            drawSparks();
            if (subState == 0) {
                drawSelectionMarker();
            }
            drawMessages();
            drawStatusBar();
            }
        if (!skip) {
            drawEvents();
            }
        if (!skip) {
            drawEffects();
            }
        // The preview is drawn only for subStates 1, 2, 4 and 5.
        if (!skip && (subState == 5 || subState == 4 || subState == 2 || subState == 1)) {
            drawPreview();
            }

        switch (phase) {
            case 2:
                drawMenu();
                break;
            case 3:
                drawScreen();
                break;
            case 4:
                drawReels();
                break;
            case 5:
                drawMap();
                drawMarkers();
                break;
            case 6:
                drawBoard();
                break;
        }

        // Flips after the first full render, which enables world sprites from the next frame on.
        if (!drawn) {
            drawn = true;
        }
    return 0;
    }

    public static void resetView() {
        // Sets up the view with the screen size and the current map size, then clears the event
        // slots.
        setupView(320, 240, mapWidth, mapHeight, 1, 1, true, 20);
        clearEventSlots();
    }

    public static void releaseImages() {
        // Drops both image references and asks for collection so their memory can be reclaimed.
        spriteSheet = null;
        screenGraphics = null;
        System.gc();
    }

    public static void loadLevel(int levelIndex) {
        // Resource 31 holds a count byte and a big-endian 16-bit value (tileCounts length minus
        // one), then for each entry a 16-bit id and a count byte. For example, 02 00 05 gives 2
        // ids and a tileCounts array of length 6.
        byte[] header = (byte[])Utils.loadResource(31);
        int pos = 0;
        int count = header[pos++] & 255;
        tileIds = new short[count];
        // tileCounts is sized from its own field, not from count; the loop writes indexes below
        // count, so the stored value plus one must be at least count.
        tileCounts = new byte[((header[pos] & 255) << 8 | header[pos+1] & 255) + 1];
        pos += 2;
        for (int i = 0; i < count; i++) {
            tileIds[i] = (short)((header[pos] & 255) << 8 | header[pos + 1] & 255);
            pos += 2;
            tileCounts[i] = header[pos++];
        }

        // The level resource holds width, height, then width*height bytes of flag indexes, then
        // width*height bytes of tileMap indexes.
        byte[] levelData = (byte[])Utils.loadResource(GameScreen.levelResourceIds[levelIndex]);
        int dataPos = 0;
        mapWidth = levelData[dataPos++];
        mapHeight = levelData[dataPos++];
        tileMap = new byte[mapHeight][mapWidth];
        tileFlags = new short[mapHeight][mapWidth];

        for (byte y = 0; y < mapHeight; y++) {
            for (byte x = 0; x < mapWidth; x++) {
                // The index is masked to 0..255. The (short)(byte) cast below sign-extends it, so
                // 255 becomes -1 and 128..254 become negative; getCellIndex reverses this.
                short tile = (short)(levelData[dataPos++] & 255);
                if (tile != -1) {
                    tileFlags[y][x] = (short)(byte)tile;
                } else {
                    tileFlags[y][x] = -1;
                }
                // Every cell starts marked. The left column, right column and bottom row are
                // unmarked at once; the top row stays marked.
                tileFlags[y][x] = (short)(tileFlags[y][x] | 512);
                if (x == 0 || x == mapWidth - 1 || y == mapHeight - 1) {
                    clearFlag(x, y);
                }
            }
        }

        // The second block of width*height bytes fills tileMap in the same row-major order.
        for (byte y = 0; y < mapHeight; y++) {
            for (byte x = 0; x < mapWidth; x++) {
                short type = (short)(levelData[dataPos++] & 255);
                if (type > -1) {
                    tileMap[y][x] = (byte)type;
                }
            }
        }

        // Ends as 2 + 2*width*height; for example, a 10x8 map gives 162.
        funds = (short)dataPos;
    }

    public static void loadEntities(int levelIndex) {
        // Reads the resource that follows the level's layout resource. Each loader returns the
        // offset just past what it consumed.
        byte[] data = (byte[])Utils.loadResource(GameScreen.levelResourceIds[levelIndex] + 1);
        short pos = loadEntityRecords(data, (short)0);
        pos = loadObjects(data, pos);
        // Steps past the count byte and reads it from the old offset.
        pos++;
        byte entityCount = data[pos - 1];
        for (int i = 0; i < entityCount; i++) {
            byte length = data[pos++];
            // Each skipped record is a length byte plus 2*length bytes; a length of 3 advances 6.
            for (int j = 0; j < length; j++) {
                pos += 2;
            }
        }
        initEntities(data, pos);
        // Fills from unit 0's start tile, so it relies on initEntities having just set
        // unitTileX2/Y2.
        fillReachable(unitTileX2[0], unitTileY2[0]);
        fixTiles();
    }

    private static void clearFlag(byte x, byte y) {
        // Coordinates off the grid are ignored without error.
        if (y > -1 && y < tileFlags.length && x > -1 && x < tileFlags[y].length) {
            tileFlags[y][x] &= -513; // ~0x200
        }
    }

    private static final boolean isFlagClear(byte x, byte y) {
        // Off-grid cells report false, so neighbour checks treat them as marked.
        if (y >= 0 && y < tileFlags.length && x >= 0 && x < tileFlags[y].length) {
            if ((tileFlags[y][x] & 512) == 0) { // 0x200
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one to the index while keeping the marker state: the marker is stripped, one is added,
     * and the marker is restored only if it was set. For example, 0x205 becomes 0x206. wasClear is
     * read before the write.
     */
    private static final void incrementCell(byte x, byte y) {
        short value = (short)(tileFlags[y][x] & -513);
        value = (short)(value + 1);
        boolean wasClear = isFlagClear(x, y);
        tileFlags[y][x] = value;
        if (!wasClear) {
            tileFlags[y][x] = (short)(tileFlags[y][x] | 512); // 0x200
        }
    }

    private static final void setCell(byte x, byte y, short value) {
        // Stores the tileIds position of value, or -1 when absent, and keeps the existing marker.
        boolean wasClear = isFlagClear(x, y);
        tileFlags[y][x] = (short)findValueIndex(value);
        if (!wasClear) {
            tileFlags[y][x] = (short)(tileFlags[y][x] | 512); // 0x200
        }
    }

    private static int getCellValue(byte x, byte y) {
        // A marked cell always reports 445. Otherwise the result is the tileIds entry, or -1 when
        // empty.
        if (!isFlagClear(x, y)) {
            return 445;
        }
        int index = getCellIndex(x, y);
        if (index < 0) {
            return -1;
        }
        return tileIds[index];
    }

    private static int getCellIndex(byte x, byte y) {
        // Strips the marker and reads the low byte signed. -128..-2 are shifted back to 128..254,
        // and -1 (low byte 255) means empty; for example, 0x2C8 reads as -56 and returns 200.
        int value = (byte)(tileFlags[y][x] & -513);
        if (value < -1) {
            value += 256;
        }
        if (value < 0) {
            return -1;
        }
        return value;
    }

    private static byte findValueIndex(int value) {
        // A linear search returning the first match, or -1. The byte result wraps positions above
        // 127, and getCellType masks them back with 255.
        for (short i = 0; i < tileIds.length; i++) {
            if (tileIds[i] == value) {
                return (byte)i;
            }
        }
        return -1;
    }

    private static final int getCellType(byte x, byte y) {
        // Off-map cells return -1; tileMap entries are read unsigned, and 255 means empty.
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int index = tileMap[y][x] & 255 & 255;
            short type;
            if (index == 255 || index == -1) {
                type = -1;
            } else {
                type = (short)tileIds[index];
            }
            return type;
        }
        return -1;
    }

    // Flood-fills from (x, y), clearing bit 0x200 on the cells it reaches.
    private static void fillReachable(byte x, byte y) {
        // Spreads only through cells whose tileValue is 0, 8 or 5 and that are still marked.
        // Unmarking before recursing stops a cell from being entered twice.
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            if ((tileValue(x, y) == 0 || tileValue(x, y) == 8 || tileValue(x, y) == 5) && !isFlagClear(x, y)) {
                clearFlag(x, y);
                fillReachable((byte)(x + 1), y);
                fillReachable(x, (byte)(y + 1));
                fillReachable((byte)(x - 1), y);
                fillReachable(x, (byte)(y - 1));
            }
            // Runs for every in-bounds call, including calls that did not spread, so cells
            // bordering the region also get these type checks.
            int cell = getCellType(x, y);
            if (cell == 446 && !isFlagClear(x, y)) {
                clearFlag(x, y);
                // When the cell above is already unmarked, the tileMap entry becomes the index of
                // 449; the cell above is then unmarked too.
                if (y > 1 && isFlagClear(x, (byte)(y - 1))) {
                    tileMap[y][x] = (byte)findValueIndex(449);
                }
                if (y > 0) {
                    clearFlag(x, (byte)(y - 1));
                }
            } else if (cell == 450 && !isFlagClear(x, y)) {
                clearFlag(x, y);
                if (y > 0) {
                    clearFlag(x, (byte)(y - 1));
                }
                if (y > 1) {
                    clearFlag(x, (byte)(y - 2));
                }
            } else if (isTypeSix(x, y) && !isFlagClear(x, y)) {
                clearFlag(x, y);
                if (y < mapHeight && isFlagClear(x, (byte)(y + 1))) {
                    clearFlag(x, (byte)(y + 1));
                }
                if (y > 0) {
                    clearFlag(x, (byte)(y - 1));
                }
                if (x < mapWidth - 1 && isTypeSeven((byte)(x + 1), y)) {
                    clearFlag((byte)(x + 1), y);
                    if (y < mapHeight && isTypeSeven((byte)(x + 1), (byte)(y + 1))) {
                        clearFlag((byte)(x + 1), (byte)(y + 1));
                    }
                }
                if (x > 0 && isTypeSeven((byte)(x - 1), y)) {
                    clearFlag((byte)(x - 1), y);
                    if (y > 0 && isTypeSeven((byte)(x - 1), (byte)(y - 1))) {
                        clearFlag((byte)(x - 1), (byte)(y - 1));
                    }
                }
            } else if (isTypeSeven(x, y) && !isFlagClear(x, y)) {
                clearFlag(x, y);
            }
        }
    }

    private static void fixTiles() {
        // The scan starts at row 2 because each test reads the cell two rows up.
        byte y = 2;
        while (y < mapHeight) {
            byte x = 0;
            while (x < mapWidth) {
                int cell = getCellType(x, y);
                // Covers a cell of tileValue 6 (not 790) with the cell two up unmarked and a cell
                // of value 0 or 5 directly above. It remaps 772 to 774, 764 to 765 and anything
                // else to 785.
                if (isTypeSix(x, y) && cell != 790 && isFlagClear(x, (byte)(y - 2)) && (tileValue(x, (byte)(y - 1)) == 0 || tileValue(x, (byte)(y - 1)) == 0 || tileValue(x, (byte)(y - 1)) == 5)) {
                    if (cell == 772) {
                        tileMap[y][x] = (byte)findValueIndex(774);
                    } else if (cell == 764) {
                        tileMap[y][x] = (byte)findValueIndex(765);
                    } else {
                        tileMap[y][x] = (byte)findValueIndex(785);
                    }
                    // A marked cell reports 445 here, so any marked or non-empty cell has its
                    // flags reset to -1 and then unmarked.
                    if (getCellValue(x, y) != -1) {
                        tileFlags[y][x] = -1;
                        clearFlag(x, y);
                    }
                } else if (cell == 446 && isFlagClear(x, (byte)(y - 2))) {
                    tileMap[y][x] = (byte)findValueIndex(449);
                } else if (y < mapHeight - 1 && (cell == 785 || cell == 774 || cell == 765) && !isFlagClear(x, y)) {
                    if (isFlagClear(x, (byte)(y - 1)) && isFlagClear(x, (byte)(y + 1))) {
                        clearFlag(x, y);
                    }
                } else if (x < mapWidth - 1 && x > 0 && cell == 786 && isFlagClear(x, y) && !isFlagClear((byte)(x - 1), y) && !isFlagClear((byte)(x + 1), y)) {
                    tileFlags[y][x] = (short)(tileFlags[y][x] | 512); // 0x200
                }
                x++;
            }
            y++;
        }
    }

    private static boolean isTypeSix(byte x, byte y) {
        // Uses tileValue, unlike the other predicate, which compares getCellType with 786.
        if (tileValue(x, y) == 6) {
            return true;
        }
        return false;
    }

    private static boolean isTypeSeven(byte x, byte y) {
        if (getCellType(x, y) == 786) {
            return true;
        }
        return false;
    }

    private static short initEntities(byte[] data, short pos) {
        // With null data, nothing is reset and the offset is returned unchanged.
        if (data == null) {
            return pos;
        }

        ruleCount = 3;
        // Grows by 102 per difficulty level and is capped at 1024: difficulty 3 gives 818, and
        // difficulty 6 would give 1124, which is capped.
        costIndex = 512 + difficulty * 102;
        if (costIndex > 1024) {
            costIndex = 1024;
        }
        subState = 0;
        fixedX = -1;
        fixedY = -1;
        entityFlag = false;
        activeEntity = -1;
        bestTarget = -1;
        cursorY = -1;
        pathXs = new byte[3][16];
        pathYs = new byte[3][16];
        pathStep = new byte[3];
        pathLength = new byte[3];

        // Each unit reads two bytes, tile x then tile y. Tile (3,4) becomes pixel centre (70,90)
        // and fixed point (17920,23040).
        for (int i = 0; i < 3; i++) {
            unitHealth[i] = 10 + difficulty2[i];
            dying[i] = false;
            animFrame[i] = 0;
            unitTarget[i] = -1;
            enemyDead[i] = false;
            isFrozen[i] = false;
            hitCount[i] = 0;
            unitTimers[i] = 0;
            unitTileX2[i] = data[pos++];
            unitTileY2[i] = data[pos++];
            unitTileX[i] = unitTileX2[i] * 20 + 10;
            unitTileY[i] = unitTileY2[i] * 20 + 10;
            enemyX[i] = unitTileX[i] << 8;
            enemyY[i] = unitTileY[i] << 8;
            moveTimer[i] = 0;
            // Unit 0 starts in state 0; units 1 and 2 start in state 1.
            if (i == 0) {
                unitState2[0] = 0;
            } else {
                unitState2[i] = 1;
            }
        }

        // The camera and targets are refreshed only after all positions are set; targets are
        // gathered from unit 0's tile.
        updateCamera();
        collectTargetsAt((byte)0, unitTileX2[0], unitTileY2[0]);
        return pos;
    }
}
