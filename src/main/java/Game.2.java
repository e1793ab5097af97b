/*
 * Runs three mini-games on shared static state, each driven by a per-frame update that reads the
 * shared fireRequested flag and then clears it. The first is a reel game: initReels fills a grid
 * of random digits and sets phase 4, updateReels scrolls the rows that are still unlocked and
 * locks them one at a time, then compares the middle column, and drawReels renders it. The second
 * is a map game: startLevel resets the timer and counters and sets phase 5, then loadLevel parses
 * the tiles and targets. startLevel must run first because it zeroes the count that loadLevel
 * builds. After that, updateGame cycles through targets and hits them, drawMap renders, and
 * finishMapGame reports the result. The third is a throw: launchProjectile seeds its state, and
 * updateProjectile steps it through aim, power, flight and two short timed stages.
 */
import javax.microedition.lcdui.Graphics;

public final class Game {
    public static int phase;
    public static boolean[] flags = new boolean[5];
    private static final short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};
    public static byte[] directionSteps = {1, 1, 0, -1, -1, -1, 0, 1};
    // bit 0: select previous target, bit 1: select next target
    private static int pressedKeys = 0;
    private static byte stateByte;
    private static Graphics graphics;
    private static int mapStride;
    private static byte actionCounter;
    /**
     * All arrays of length 3 are indexed by unit number 0..2.
     */
    private static int[] enemyX = new int[3];
    private static int[] enemyY = new int[3];
    private static int[] unitTileX = new int[3];
    private static int[] unitTileY = new int[3];
    private static byte[] unitTileX2 = new byte[3];
    private static byte[] unitTileY2 = new byte[3];
    private static boolean[] dying = new boolean[3];
    private static byte[] facing = new byte[3];
    private static byte[] flags2 = new byte[3];
    private static boolean[] enemyDead = new boolean[3];
    private static boolean[] isFrozen = new boolean[3];
    private static byte[] hitCount = new byte[3];
    private static int[] unitTimers = new int[3];
    private static short[] unitTarget = new short[3];
    private static final byte[] speedSteps2 = { 0, 3, 5, 7, 10 };
    private static final byte[] accelSteps = { 2, 5, 7, 9, 12 };
    private static boolean fireRequested;
    private static byte[] byteTable;
    private static byte[] secondByteTable;
    /**
     * The x and y step for each of the 8 facing values; facing 0 steps (0, +1) and facing 2 steps
     * (-1, 0). updateWanderer and drawSparks index these with facing[].
     */
    private static final byte[] directionDx = { 0, -1, -1, -1, 0, 1, 1, 1 };
    private static final byte[] directionDy = { 1, 1, 0, -1, -1, -1, 0, 1 };
    private static byte[] unitTileData;
    private static byte[] unitTileXs;
    private static byte[] unitTileYs;
    private static byte[][] actionTable;
    private static int[][] recordTable = new int[20][3];
    public static boolean hintShown;

    // reels
    private static int lastX;
    private static int lastY;
    private static int elapsedTime;
    private static int rowCount;
    private static int colCount;
    private static int[][] cellValues;
    /**
     * Number of reel rows already locked; the row with this index is the one currently
     * highlighted.
     */
    private static int routeLen;
    /**
     * Milliseconds left before the highlighted row locks by itself; drawReels shows this value.
     */
    private static int routeStart;
    /**
     * The per-row lock time: 10000 - (5000 / levelCount) * currentLevel, so with 5 levels, level 2
     * gets 10000 - 1000 * 2 = 8000 ms.
     */
    private static int routeEnd;
    /**
     * Per-row scroll offset in 1/4096 of a cell, kept within about 0..4096; each time it wraps,
     * the row shifts by one cell.
     */
    private static int[] routeCosts;
    /**
     * Scroll speed in offset units per millisecond: 6 + 6 * level / levelCount, so level 2 of 5
     * gives 6 + 12 / 5 = 8.
     */
    private static int routeIndex;
    private static final int[] bandColors;
    private static final short[] paletteB;
    private static final short[] markerSprites;
    private static final int[] bandHeights;

    // map
    private static short[] imageCache;
    public static boolean hasBoss;
    /**
     * Milliseconds remaining in the map game, clamped at 0.
     */
    private static int timeLeft;
    public static int bossIndex;
    private static int mapWidth;
    private static int mapHeight;
    public static boolean bossDead;
    /**
     * viewX and viewY are pixel positions in 8.8 fixed point; every use shifts them right by 8.
     */
    private static int viewX;
    private static int viewY;
    private static int bossCount;
    private static byte[] bossList1;
    /**
     * Set once a target has been hit; both selection and firing skip removed targets.
     */
    private static boolean[] removed;
    private static byte[] bossList3;
    private static byte[] bossList2;
    /**
     * Index of the currently selected target in the target arrays.
     */
    private static int busPosition;
    private static int shotCount;
    /**
     * Number of type-0 targets still standing; the map game is won when this reaches 0.
     */
    private static int bossState;
    /**
     * Number of type-1 targets hit; once it is above 0 the timer runs ten times faster, and above
     * 1 the game is lost.
     */
    private static int bonusB;
    private static boolean isWon;

    // sparks
    private static int sparkTargetX;
    private static int sparkTargetY;
    private static int sparkTime;

    // projectile
    private static int subState;
    /**
     * fixedX and fixedY give the projectile position in 8.8 fixed point; dividing the integer part
     * by 20 gives the tile.
     */
    private static int fixedX;
    private static int fixedY;
    private static int velX;
    private static int velY;
    /**
     * Launch strength, swinging between 0 and 512 during the power stage and halved on each
     * bounce.
     */
    private static int projSpeed;
    private static boolean movingBack;
    private static int angle;
    private static int projTimer;
    /**
     * Height above ground; it falls faster as bonusD grows, and while it is 0 the projectile is
     * rolling.
     */
    private static int altitude;
    /**
     * bonusD accumulates flight time and acts as gravity; bonusE accumulates ground time and
     * bounce penalties and acts as friction.
     */
    private static int bonusD;
    private static int bonusE;
    private static int bonusY;

    /**
     * Sets up a reel round. lastY and lastX are what addPathNode receives on a match and on a
     * miss; a negative value skips that outcome.
     */
    private static final void initReels(final int newLastY, final int newLastX) {
        Game.lastY = newLastY;
        Game.lastX = newLastX;
        Game.cellValues = new int[Game.rowCount][Game.colCount];
        Game.routeCosts = new int[Game.rowCount];
        for (int r = 0; r < Game.rowCount; ++r) {
            // Shifting right by one makes the random value non-negative before the modulo, so each
            // row starts at a random sub-cell offset from 0 to 4095.
            Game.routeCosts[r] = (nextRandom() >>> 1) % 4096;
            for (int c = 0; c < Game.colCount; ++c) {
                Game.cellValues[r][c] = (nextRandom() >>> 1) % 10;
            }
        }
        // Writes one shared digit into one random column of every row, so every row holds that
        // digit at least once and a full middle-column match stays reachable.
        int col = (nextRandom() >>> 1) % 10;
        for (int i = 0; i < Game.rowCount; ++i) {
            Game.cellValues[i][(nextRandom() >>> 1) % Game.colCount] = col;
        }
        Game.elapsedTime = 0;
        Game.routeLen = 0;
        Game.routeEnd = 10000 - 5000 / GameScreen.levelCount * GameScreen.currentLevel;
        Game.routeStart = Game.routeEnd;
        Game.routeIndex = 6 + 6 * GameScreen.currentLevel / GameScreen.levelCount;
        Game.phase = 4;
        Utils.playSound(9);
        if (flags[0]) {
            flags[0] = false;
            showStateMessage();
        }
    }

    /**
     * Each row is 35 px high and each cell 26 px wide. The rows are centred on x = 173 and shifted
     * by routeCosts * 26 >> 12, so an offset of 2048 moves a row 13 px, which is half a cell.
     */
    private static final void drawReels() {
        Game.graphics.setClip(0, 0, 320, 240);
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, 320, 240);
        final int h7 = 27;
        final int intY = (Game.rowCount * 35) + 8;
        drawFrame(49, h7, 222, intY, (byte) 1);
        Game.graphics.setClip(51, h7 + 4, 220, intY - 4);
        int y = h7 + 21;
        final int w8 = 26;
        int startX = 173 - (w8 * Game.colCount >> 1);
        for (int i = 0; i < Game.rowCount; ++i) {
            int x = startX + (Game.routeCosts[i] * w8 >> 12);
            if (i == Game.routeLen) {
                Game.graphics.setColor(16777215);
                // 26 * colCount reaches 218 from 9 columns upward; the highlight then spans the
                // whole 220 px clip instead of the row width.
                if (w8 * Game.colCount >= 218) {
                    Game.graphics.fillRect(51, y - (w8 >> 1) - 3, 220, 32);
                }
                else {
                    Game.graphics.fillRect(x - (w8 >> 1), y - (w8 >> 1) - 3, w8 * Game.colCount - 1, 32);
                }
                Game.graphics.setColor(Game.bandColors[0]);
                if (w8 * Game.colCount >= 218) {
                    Game.graphics.fillRect(162, y - (w8 >> 1), 109, w8 + 1);
                }
                else {
                    Game.graphics.fillRect(x + (w8 * Game.colCount - w8 >> 1), y - (w8 >> 1), w8 * Game.colCount >> 1, w8 + 1);
                }
            }
            // the second row is drawn in reverse order
            if (i == 1) {
                for (int n6 = Game.colCount - 1; n6 > 0; --n6) {
                    // Sprite 240 marks the middle cell (colCount >> 1) of rows that are already
                    // locked; the other cells get sprite 239.
                    Utils.drawSprite(x, y, (i < Game.routeLen && n6 == Game.colCount >> 1) ? 240 : 239);
                    Utils.drawSprite(x, y, Game.paletteB[Game.cellValues[i][n6]]);
                    x += w8;
                }
            }
            else {
                for (int n7 = 0; n7 < Game.colCount; ++n7) {
                    Utils.drawSprite(x, y, (i < Game.routeLen && n7 == Game.colCount >> 1) ? 240 : 239);
                    Utils.drawSprite(x, y, Game.paletteB[Game.cellValues[i][n7]]);
                    x += w8;
                }
            }
            if (i == Game.routeLen) {
                // For an even column count the centre overlay moves 13 px right, half a cell, to
                // sit on the cell at index colCount >> 1.
                Utils.drawSprite(160 + ((Game.colCount % 2 == 0) ? 13 : 0), y, 241);
                Utils.drawSprite(160 + ((Game.colCount % 2 == 0) ? 13 : 0), y, 240);
                Utils.drawSprite(160 + ((Game.colCount % 2 == 0) ? 13 : 0), y, Game.paletteB[Game.cellValues[i][Game.colCount >> 1]]);
            }
            y += 35;
        }
        Game.graphics.setColor(0);
        // Paints black bars over the left and right frame edges so that cells scrolled past the
        // clip edges are hidden.
        Game.graphics.fillRect(49, h7 + 4, 13, intY - 4);
        Game.graphics.fillRect(258, h7 + 4, 13, intY - 4);
        Game.graphics.setClip(0, 0, 320, 240);
        int sy = 164;
        for (int j = 0; j < Game.bandHeights.length; ++j) {
            Game.graphics.setColor(Game.bandColors[j]);
            Game.graphics.fillRect(0, sy, 320, Game.bandHeights[j]);
            sy += Game.bandHeights[j];
        }
        // Three slots at x = 118, 160 and 202 show the locked middle digit of rows 0, 1 and 2; a
        // slot stays empty until its row is locked.
        int n2 = -1;
        while (n2 <= 1) {
            Utils.drawSprite(160 + n2 * 42, 240, 242);
            if (n2 + 1 < Game.routeLen) {
                Utils.drawSprite(160 + n2 * 42 + 1, 148, Game.markerSprites[Game.cellValues[n2 + 1][Game.colCount >> 1]]);
            }
            n2++;
        }
        Utils.drawSprite(0, 240, 217);
        for (int k = 0; k < 7; ++k) {
            Utils.drawSprite(17 + k * 42, 240, 216);
        }
        Utils.drawSprite(303, 240, 218);
        drawTime(160, 214, Game.routeStart);
    }

    /**
     * Shifts a row one cell to the right and wraps the last cell to the front, so [1,2,3] becomes
     * [3,1,2].
     */
    private static final void rotateRow(final int idx) {
        int a = Game.cellValues[idx][Game.colCount - 1];
        for (int len = 0; len < Game.colCount; ++len) {
            final int n = Game.cellValues[idx][len];
            Game.cellValues[idx][len] = a;
            a = n;
        }
    }

    /**
     * b is true once every row is locked. From then on the scroll and lock steps do nothing and
     * the result block runs.
     */
    private static final void updateReels(final int delta) {
        final boolean b = Game.routeLen == Game.rowCount;
        Game.elapsedTime += delta;
        if (Game.fireRequested || b) {
            Game.fireRequested = false;
            if (!b) {
                // Locking on fire zeroes the row offset so the row stops cell-aligned. A new
                // countdown starts for the next row; after the last row the remaining time is
                // kept.
                Game.routeCosts[Game.routeLen] = 0;
                ++Game.routeLen;
                Game.routeStart = ((Game.routeLen < Game.rowCount) ? Game.routeEnd : Game.routeStart);
            }
        }
        // The auto-lock countdown runs only after the first row is locked by fire, so row 0 waits
        // for the player indefinitely.
        if (Game.routeStart > 0 && Game.routeLen > 0 && Game.routeLen < Game.rowCount) {
            Game.routeStart -= delta;
            if (Game.routeStart <= 0) {
                Game.routeCosts[Game.routeLen] = 0;
                ++Game.routeLen;
                Game.routeStart = ((Game.routeLen < Game.rowCount) ? Game.routeEnd : 0);
            }
        }
        for (int i = 0; i < Game.rowCount; ++i) {
            if (i >= Game.routeLen) {
                // Odd rows scroll one way and even rows the other. At speed 8 and a 50 ms frame, a
                // row moves 400 units per frame and so wraps and rotates about every 10 frames.
                if (i % 2 == 1) {
                    final int[] routeCosts = Game.routeCosts;
                    final int n = i;
                    routeCosts[n] -= delta * Game.routeIndex;
                    if (Game.routeCosts[i] < 0) {
                        final int[] routeCosts2 = Game.routeCosts;
                        final int n2 = i;
                        routeCosts2[n2] += 4096;
                        rotateRow(i);
                    }
                }
                else {
                    final int[] routeCosts3 = Game.routeCosts;
                    final int n3 = i;
                    routeCosts3[n3] += delta * Game.routeIndex;
                    if (Game.routeCosts[i] > 4096) {
                        final int[] routeCosts4 = Game.routeCosts;
                        final int n4 = i;
                        routeCosts4[n4] -= 4096;
                        rotateRow(i);
                    }
                }
            }
        }
        if (b) {
            boolean b2 = true;
            for (int i = 1; i < Game.rowCount; ++i) {
                // The round counts as a match only if every row's middle cell equals row 0's
                // middle cell.
                if (Game.cellValues[i][Game.colCount >> 1] != Game.cellValues[0][Game.colCount >> 1]) {
                    b2 = false;
                    break;
                }
            }
            if (!b2 && Game.lastX >= 0) {
                if (Game.hintShown) {
                    updateCounters((byte)9);
                }
                addPathNode(Game.lastX);
                addMessage(157, Game.enemyX[0], Game.enemyY[0]);
            }
            if (b2 && Game.lastY >= 0) {
                updateCounters((byte)8);
                addPathNode(Game.lastY);
                addMessage(156, Game.enemyX[0], Game.enemyY[0]);
            }
            // On a match, or on a miss while hintShown is set, levels above 0 clear bit value 2 of
            // column 4 in the bonusY row of actionTable.
            if (GameScreen.currentLevel > 0 && (b2 || (!b2 && Game.hintShown))) {
                Game.actionTable[Game.bonusY][4] &= ~2;
            }
            Utils.playSound(10);
        }
    }

    /**
     * Draws only while bossDead is true; updateGame clears bossDead when the round ends.
     */
    private static final void drawMap() {
        if (!Game.bossDead) {
            return;
        }
        final int incint = 0;
        final int incint2 = 0;
        final int n = 160 - (Game.viewX >> 8) + incint;
        final int n2 = 120 - (Game.viewY >> 8) + incint2;
        if (!Game.hasBoss) {
            Game.shotCount = 20;
            // On the first draw the cell size is set to 20 px and the view is centred on the map:
            // mapWidth * 20 << 7 is half the map width in 8.8 units. For 16 columns that gives
            // 40960, which is 160 px.
            Game.viewX = Game.mapWidth * Game.shotCount << 7;
            Game.viewY = Game.mapHeight * Game.shotCount << 7;
            Game.hasBoss = true;
            setupView(320, 240, Game.mapWidth, Game.mapHeight, 0, 0, false, Game.shotCount);
            drawCentered(Game.viewX >> 8, Game.viewY >> 8);
        }
        drawViewport(Game.viewX >> 8, Game.viewY >> 8, 0, 0);
        Game.graphics.setClip(0, 0, 320, 240);
        // Shows timeLeft horizontally centred above the map, then draws sprite 341 on the selected
        // target's cell.
        drawTime((Game.mapWidth * Game.shotCount >> 1) + (Game.shotCount >> 1) + n, Game.shotCount + n2, Game.timeLeft);
        Utils.drawSprite(Game.bossList3[Game.busPosition] * Game.shotCount + n, Game.bossList2[Game.busPosition] * Game.shotCount + n2, 341);
    }

    private static final void startLevel(final int index, final int seconds) {
        Game.bossIndex = index;
        // Converts seconds to milliseconds. bossState is zeroed here and counted up by loadLevel,
        // which is why this call has to come first.
        Game.timeLeft = seconds * 1000;
        Game.bonusB = 0;
        Game.bossState = 0;
        Game.phase = 5;
        Game.bossDead = false;
        Game.hasBoss = false;
        Game.pressedKeys = 0;
        Utils.playSound(9);
    }

    public static final void finishMapGame() {
        if (Game.isWon) {
            updateCounters((byte)6);
            addMessage(156, Game.enemyX[0], Game.enemyY[0]);
        }
        else {
            updateCounters((byte)7);
            // On a loss, each of the three units gets mode 5 and a particle within ±2560
            // fixed-point units of unit 0. The last argument grows with the unit index and is
            // always 0 for unit 0.
            for (byte n = 0; n < 3; n++) {
                setUnitMode(n, 5);
                spawnParticle(Game.enemyX[0] + nextRandomInRange(-2560, 2560), Game.enemyY[0] + nextRandomInRange(-2560, 2560), 800, (byte)0, 880, n * nextRandomInRange(300, 900));
            }
            addMessage(157, Game.enemyX[0], Game.enemyY[0]);
        }
        if (GameScreen.currentLevel > 0) {
            Game.actionTable[Game.bonusY][4] &= ~2;
        }
    }

    /**
     * Fills the two border rows above the map data and the two below it. The top centre piece
     * spans columns (mapWidth >> 1) - 4 to (mapWidth >> 1) + 4, so mapWidth must be at least 9 to
     * keep it inside the top rows.
     */
    private static final void buildBorderTiles() {
        final int mw2 = Game.mapWidth;
        int n3 = 0;
        for (int n2 = 0; n2 < mw2; ++n2) {
            Game.imageCache[n3 + mw2] = 681;
            if (n3 == 0) {
                // n3 is still 0 only on the first pass, so that pass writes the left-corner tile
                // to row 0.
                Game.imageCache[n3++] = 687;
            }
            else if (n2 == mw2 - 1) {
                Game.imageCache[n3++] = 688;
            }
            else {
                Game.imageCache[n3++] = 686;
            }
        }
        Game.imageCache[mw2] = 680;
        Game.imageCache[mw2 + mw2 - 1] = 683;
        n3 = (mw2 >> 1) - 4;
        Game.imageCache[n3++ + mw2] = 682;
        Game.imageCache[n3 + mw2] = 690;
        Game.imageCache[n3++] = 693;
        for (int n2 = 0; n2 < 5; ++n2) {
            Game.imageCache[n3 + mw2] = 689;
            Game.imageCache[n3++] = 692;
        }
        Game.imageCache[n3 + mw2] = 691;
        Game.imageCache[n3++] = 694;
        Game.imageCache[n3 + mw2] = 685;
        // n3 now points at the first of the two bottom border rows; both rows get their own corner
        // tiles at each end.
        n3 = (Game.mapHeight - 2) * mw2;
        Game.imageCache[n3] = 679;
        Game.imageCache[n3 + mw2 - 1] = 674;
        Game.imageCache[n3 + mw2] = 676;
        Game.imageCache[n3 + mw2 + mw2 - 1] = 677;
        ++n3;
        for (int n2 = 1; n2 < mw2 - 1; ++n2) {
            Game.imageCache[n3 + mw2] = 675;
            Game.imageCache[n3++] = 678;
        }
    }

    /**
     * Reads a level table. It starts one byte past offset, then skips `skip` records. Each record
     * is: a width byte, a height byte, width * height big-endian 16-bit tiles, a count byte, and
     * count target triples.
     */
    public static final void loadLevel(final byte[] data, final short offset, final int skip) {
        Game.mapWidth = 0;
        Game.mapHeight = 0;
        Game.imageCache = null;
        Game.bossCount = 0;
        Game.bossList1 = null;
        Game.removed = null;
        Game.bossList3 = null;
        Game.bossList2 = null;
        short pos = (short)(offset + 1);
        // skip the records of the preceding levels
        for (int i = 0; i < skip; ++i) {
            // Record length example: width 10 and height 8 give 10 * 8 * 2 + 2 = 162 bytes up to
            // the count byte. That byte plus 3 bytes per target follow. pos is a short, so table
            // offsets must stay below 32768.
            final short next = (short)(pos + (((data[pos] & 0xFF) * (data[pos + 1] & 0xFF) << 1) + 2));
            pos = (short)(next + ((data[next] & 0xFF) * 3 + 1));
        }
        Game.mapWidth = data[pos];
        // Adds four rows for the border and stores the tile data starting at row 2, leaving two
        // rows above and two below for buildBorderTiles.
        Game.mapHeight = data[pos + 1] + 4;
        pos = (short)(pos + 2);
        Game.imageCache = new short[Game.mapHeight * Game.mapWidth];
        int n4 = Game.mapWidth << 1;
        for (int j = 0; j < (Game.mapHeight - 4) * Game.mapWidth; ++j) {
            Game.imageCache[n4++] = (short)((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
            pos += 2;
        }
        final int count = data[pos] & 0xFF;
        pos = (short)(pos + 1);
        Game.bossCount = count;
        Game.bossList1 = new byte[count];
        Game.removed = new boolean[count];
        Game.bossList3 = new byte[count];
        Game.bossList2 = new byte[count];
        for (int k = 0; k < count; ++k) {
            Game.bossList3[k] = data[pos];
            // Each target is x, y and type. Its y is shifted down by 2 to match the border rows
            // added above the map.
            Game.bossList2[k] = (byte)(data[pos + 1] + 2);
            Game.bossList1[k] = data[pos + 2];
            pos = (short)(pos + 3);
            Game.removed[k] = false;
        }
        Game.busPosition = nextRandomInRange(0, Game.bossCount - 1);
        Game.pressedKeys = 0;
        buildBorderTiles();
        // Counts the type-0 targets; all of them must be hit to win.
        for (int k = 0; k < Game.bossCount; ++k) {
            if (Game.bossList1[k] == 0) {
                ++Game.bossState;
            }
        }
    }

    private static final void updateGame(final int delta) {
        boolean b = false;
        boolean b2 = false;
        if (Game.flags[1]) {
            Game.flags[1] = false;
            showStateMessage();
        }
        if (Game.bonusB > 0) {
            // After any type-1 hit the clock drains at ten times real time.
            Game.timeLeft -= delta * 10;
        }
        else {
            Game.timeLeft -= delta;
        }
        if (Game.timeLeft < 0) {
            Game.timeLeft = 0;
        }
        if ((Game.pressedKeys & 0x1) != 0x0) {
            Game.pressedKeys &= ~1;
            // Walks backwards with wrap-around to the previous target that is not removed. The
            // loop is bounded by bossCount, so if every target is removed it stops after one full
            // turn.
            for (int n = 0; n < Game.bossCount; ++n) {
                --Game.busPosition;
                if (Game.busPosition < 0) {
                    Game.busPosition = Game.bossCount - 1;
                }
                if (!Game.removed[Game.busPosition]) {
                    break;
                }
            }
        }
        else if ((Game.pressedKeys & 0x2) != 0x0) {
            Game.pressedKeys &= ~2;
            for (int n = 0; n < Game.bossCount; ++n) {
                ++Game.busPosition;
                if (Game.busPosition == Game.bossCount) {
                    Game.busPosition = 0;
                }
                if (!Game.removed[Game.busPosition]) {
                    break;
                }
            }
        }
        if (Game.fireRequested) {
            Game.fireRequested = false;
            if (!Game.removed[Game.busPosition]) {
                Game.removed[Game.busPosition] = true;
                final byte bx = Game.bossList3[Game.busPosition];
                final byte by = Game.bossList2[Game.busPosition];
                // The target's tile is looked up using mapStride as the row width. The switch
                // swaps known tile values for their hit versions; any other value becomes 708.
                final int index = by * Game.mapStride + bx;
                int value;
                switch (Game.imageCache[index]) {
                    case 702: {
                        value = 696;
                        break;
                    }
                    case 706: {
                        value = 711;
                        break;
                    }
                    case 722: {
                        value = 714;
                        break;
                    }
                    case 725: {
                        value = 731;
                        break;
                    }
                    case 728: {
                        value = 735;
                        break;
                    }
                    case 745: {
                        value = 741;
                        break;
                    }
                    case 746: {
                        value = 748;
                        break;
                    }
                    case 747: {
                        value = 750;
                        break;
                    }
                    default: {
                        value = 708;
                        break;
                    }
                }
                Game.imageCache[index] = (short)value;
                if (Game.bossList1[Game.busPosition] == 0) {
                    --Game.bossState;
                }
                else if (Game.bossList1[Game.busPosition] == 1) {
                    ++Game.bonusB;
                    spawnAt(bx * Game.shotCount << 8, by * Game.shotCount << 8, (byte)5, 75, 5, 1, 10);
                }
                else {
                    b = true;
                    b2 = false;
                }
                drawCentered(Game.viewX >> 8, Game.viewY >> 8);
            }
        }
        // End checks run in order and later ones override earlier ones. Clearing every type-0
        // target turns a same-frame timeout into a win, while a second type-1 hit turns even a
        // full clear into a loss.
        if (Game.timeLeft <= 0) {
            b = true;
            b2 = false;
        }
        if (Game.bossState == 0) {
            b = true;
            b2 = true;
        }
        if (Game.bonusB > 1) {
            b = true;
            b2 = false;
        }
        if (b) {
            if (!b2) {
                Game.isWon = false;
            }
            if (b2) {
                Game.isWon = true;
            }
            Game.bossDead = false;
            Utils.playSound(10);
        }
    }

    /**
     * Turns unit 2 toward the tile of unit 0's target. It then tries up to seven random moves onto
     * a tile next to the square ahead of unit 0, stopping early once dying[2] becomes true. If
     * unit 2 is still not dying, it is sent onto unit 0's own tile and given unit 0's target.
     */
    private static final void updateWanderer() {
        final short startImage = unitTarget[0];
        facing[2] = directionOf(unitTileX2[2], unitTileY2[2], unitTileXs[startImage], unitTileYs[startImage]);
        int n = 0;
        while (!dying[2]) {
            final byte finalX = (byte)(unitTileX2[0] + nextRandomInRange(-1, 1) + Game.directionDx[facing[0]]);
            final byte finalY = (byte)(unitTileY2[0] + nextRandomInRange(-1, 1) + Game.directionDy[facing[0]]);
            moveUnitTo((byte)2, finalX, finalY, false);
            if (++n > 6) {
                break;
            }
        }
        if (!dying[2]) {
            moveUnitTo((byte)2, unitTileX2[0], unitTileY2[0], false);
        }
        flags2[2] = 1;
        unitTarget[2] = startImage;
    }

    /**
     * While sparkTime is above 0, draws a four-segment jagged line from unit 2 toward the spark
     * target. Each segment is jittered by ±5 px plus 5 to 20 px along unit 2's facing, and the
     * last segment always ends exactly on the target.
     */
    private static final void drawSparks() {
        if (Game.sparkTime > 0) {
            Game.sparkTime -= Utils.frameTime;

            final int x1 = toScreenCoord(Game.sparkTargetX, false);
            final int y1 = toScreenCoord(Game.sparkTargetY, true);
            int x2 = toScreenCoord(unitTileX[2], false);
            int y2 = toScreenCoord(unitTileY[2], true);

            Game.graphics.setColor(9498256);
            for (int i = 0; i != 4; ++i) {
                int x3 = x2;
                int y3 = y2;
                final int dx = nextRandomInRange(-5, 5) + nextRandomInRange(5, 20) * Game.directionDx[Game.facing[2]];
                final int dy = nextRandomInRange(-5, 5) + nextRandomInRange(5, 20) * Game.directionDy[Game.facing[2]];
                x2 = x2 + dx;
                y2 = y2 + dy;
                if (i + 1 == 4) {
                    x2 = x1;
                    y2 = y1;
                }
                Game.graphics.drawLine(x3, y3, x2, y2);
            }
        }
    }

    /**
     * Uses up one action and resets the flight state. velX takes the sine entry 90 degrees ahead,
     * which gives the cosine. velY indexes the sine table with direction directly, so direction
     * must be 0..359.
     */
    private static final void launchProjectile(final int finalX1, final int finalY1, final int speed, final int direction, final byte state, final int timer, final int finalZ) {
        --Game.actionCounter;
        Game.fixedX = finalX1;
        Game.fixedY = finalY1;
        Game.projSpeed = speed;
        Game.projTimer = timer;
        Game.movingBack = false;
        Game.subState = state;
        Game.altitude = finalZ;
        Game.bonusD = 0;
        Game.bonusE = 0;
        Game.angle = direction;
        Game.velX = (GameScreen.sinTable[(Game.angle + 90) % 360] >> 3 << 8);
        Game.velY = (GameScreen.sinTable[Game.angle] >> 3 << 8);
    }

    /**
     * Substate 1 aims, 2 sets power, 3 flies, and 4 and 5 are short timed stages before returning
     * to 0. Fire advances from 1 to 2 and from 2 to 3.
     */
    private static final void updateProjectile(int delta) {
        switch (Game.subState) {
            case 1: {
                int a;
                // Turns by delta / 8 degrees per update but at least 1 degree, so turning does not
                // stall at high frame rates; the angle is then wrapped into 0..359.
                if ((a = delta >> 3) == 0) {
                    a = 1;
                }
                if (Utils.isKeyHeld(3)) {
                    Game.angle -= a;
                }
                else if (Utils.isKeyHeld(4)) {
                    Game.angle += a;
                }
                while (Game.angle < 0) {
                    Game.angle += 360;
                }
                while (Game.angle >= 360) {
                    Game.angle -= 360;
                }
                if (Game.fireRequested) {
                    Game.fireRequested = false;
                    Game.subState = 2;
                    return;
                }
                break;
            }
            case 2: {
                int a = delta;
                if (delta == 0) {
                    a = 1;
                }
                if (Game.movingBack) {
                    Game.projSpeed -= a;
                }
                else {
                    Game.projSpeed += a;
                }
                // The power value bounces between 0 and 512: an overshoot to 530 reflects to 494
                // and reverses direction, and a drop below 0 is mirrored and heads up again.
                if (Game.projSpeed < 0) {
                    Game.projSpeed *= -1;
                    Game.movingBack = false;
                }
                else if (Game.projSpeed > 512) {
                    Game.projSpeed = 512 - (Game.projSpeed - 512);
                    Game.movingBack = true;
                }
                if (Game.fireRequested) {
                    Game.fireRequested = false;
                    Game.subState = 3;
                    return;
                }
                break;
            }
            case 3: {
                // projTimer continues from the timer value passed at launch. Once the total
                // reaches 3000 ms, flight ends and units near the landing tile are alerted.
                Game.projTimer += delta;
                if (Game.projTimer >= 3000) {
                    Game.subState = 4;
                    Game.projTimer = 0;
                    alertNearbyUnits((byte)(Game.fixedX / 20 >> 8), (byte)(Game.fixedY / 20 >> 8), (byte)0);
                    return;
                }
                // bonusD grows each update, so the altitude drop per update also grows, giving
                // accelerating fall.
                Game.bonusD += delta;
                Game.altitude -= Game.bonusD >> 3;
                if (Game.altitude <= 0) {
                    Game.altitude = 0;
                    // On the ground, accumulated friction shrinks the effective time step but
                    // leaves at least 1 ms.
                    Game.bonusE += delta;
                    delta -= Game.bonusE >> 5;
                    if (delta < 1) {
                        delta = 1;
                    }
                }
                // Moves in sub-steps of at most 5 ms so a fast projectile cannot skip over a 20 px
                // tile between collision checks. Displacement is velocity * (step * speed) >> 18.
                while (delta > 0) {
                    int a = delta;
                    if (delta > 5) {
                        a = 5;
                    }
                    delta -= a;
                    final int n2 = a * Game.projSpeed;
                    int n3 = Game.fixedX + ((Game.velX * n2) >> 18);
                    int n4 = Game.fixedY + ((Game.velY * n2) >> 18);
                    int x = (Game.fixedX >> 8) / 20;
                    int y = (Game.fixedY >> 8) / 20;
                    int x2 = (n3 >> 8) / 20;
                    int y2 = (n4 >> 8) / 20;
                    // bounce off walls, low walls only stop it near the ground
                    if (getTileCost((byte)x2, (byte)y) == 1 || getTileFlags((byte)x2, (byte)y) == 7 || getTileCost((byte)x2, (byte)y) == 6 || (getTileCost((byte)x2, (byte)y) == 5 && Game.altitude < 2560)) {
                        Game.projSpeed >>= 1;
                        Game.bonusE += delta << 1;
                        Game.velX = -Game.velX;
                        n3 = Game.fixedX;
                        x2 = (n3 >> 8) / 20;
                    }
                    if (getTileCost((byte)x, (byte)y2) == 1 || getTileFlags((byte)x, (byte)y2) == 7 || getTileCost((byte)x, (byte)y2) == 6 || (getTileCost((byte)x, (byte)y2) == 5 && Game.altitude < 2560)) {
                        Game.projSpeed >>= 1;
                        Game.bonusE += delta << 1;
                        Game.velY = -Game.velY;
                        n4 = Game.fixedY;
                    }
                    Game.fixedX = n3;
                    Game.fixedY = n4;
                }
                break;
            }
            case 4: {
                Game.projTimer += delta;
                // Stage 4 lasts 90 ms and stage 5 lasts 400 ms; after that the substate returns to
                // 0 and no branch acts.
                if (Game.projTimer >= 90) {
                    Game.subState = 5;
                    Game.projTimer = 0;
                }
                break;
            }
            case 5: {
                Game.projTimer += delta;
                if (Game.projTimer >= 400) {
                    Game.subState = 0;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }
}
