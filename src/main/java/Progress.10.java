/*
 * Static game state and per-frame logic for a tile map with a 20-pixel grid. A table of byte rows
 * describes nodes, and countNodes sorts them by type into index lists. tickTimers, updateMarkers,
 * drawNode and drawNodeExtra then walk those lists. updateScroll moves a fixed-point camera toward
 * a focus tile through the actionPhase steps. initLevel, update and drawScreen run a timed
 * mini-game: a rising and falling curve, markers that scroll across a track, and a shot resource
 * that ends in success or failure. Every method shares the static fields, so countNodes must run
 * after actionTable and actionCount2 are set, and initLevel must run before update or drawScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class Progress {
    /**
     * Game mode shared with other code; initLevel sets it to 3, and updateScroll sets it to 1 when
     * a type-4 scroll arrives.
     */
    public static int phase;
    public static byte[][] tileMap = (byte[][]) null;
    /**
     * Filled by updateCamera and passed to drawWrapped in the order 2, 3, 0, 1 whenever
     * updateCamera returns true.
     */
    private static int[] wrappedCam = new int[4];
    /**
     * Only index 2 is used here; it is a one-shot request that makes initLevel call
     * showStateMessage and then clear it.
     */
    public static boolean[] flags = new boolean[5];
    public static byte[] dirDx2 = {1, 1, 0, -1, -1, -1, 0, 1};
    private static byte cursorIndex;
    /**
     * Tallies built by countNodes: rows of type 12, 20 and 21, plus flag-4 counts. countNodes only
     * adds to them and never resets them, so they accumulate over repeated calls.
     */
    private static byte cooldownB;
    private static byte cooldownC;
    private static byte cooldownD;
    private static byte countTwelveFlagged;
    private static byte countTwentyFlagged;
    private static byte countCFlagged;
    private static byte cooldownE;
    private static Graphics graphics;
    public static int score;
    private static int mapWidth2;
    private static int mapHeight2;
    private static int animTicks;
    private static int frameCounter2 = 0;
    private static int activeEntity = -1;
    /**
     * Per-unit state for three slots, indexed by the same slot number in every array.
     */
    private static int[] enemyX = new int[3];
    private static int[] enemyY = new int[3];
    private static byte[] unitTileX2 = new byte[3];
    private static byte[] unitTileY2 = new byte[3];
    private static boolean[] enemyDead = new boolean[3];
    private static byte[] hitCount = new byte[3];
    private static int[] unitTimers = new int[3];
    private static boolean fireRequested;
    private static int[] unitHealth = new int[3];
    public static byte[] difficulty2 = new byte[3];
    /**
     * X step per direction index: index 6 gives +1 and index 2 gives -1, as updateScroll uses
     * them.
     */
    private static final byte[] dirDeltaY = {0, -1, -1, -1, 0, 1, 1, 1};
    /**
     * Y step per direction index: index 0 gives +1 and index 4 gives -1, as updateScroll uses
     * them.
     */
    private static final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    private static byte[] entityGroup;
    public static int actionCode;
    public static int actionTarget;
    /**
     * Scroll state machine for updateScroll. States 1 and 4 move the camera. Arriving from 1 moves
     * to 2, which fires Campaign.onEvent on every call. Arriving from 4 returns to 0.
     */
    public static byte actionPhase;
    /**
     * Camera position in 8.8 fixed point; the integer part (value >> 8) is compared against
     * focusTileX and focusTileY.
     */
    private static int cameraX;
    private static int cameraY;
    private static int focusTileX;
    private static int focusTileY;
    /**
     * Row indices of type-22 nodes; keyIndexA holds how many there are. Indices are stored as
     * bytes and read back with & 0xff, so row numbers up to 255 fit.
     */
    private static byte[] keyBufA;
    /**
     * Row indices of the timed node types collected by countNodes; cooldowns runs parallel to it,
     * and actionCount holds its length.
     */
    private static byte[] actionIndices;
    /**
     * Row indices of type-23 area nodes; bonusCount holds their number.
     */
    private static byte[] bonusIndices;
    private static int[] cooldowns;
    private static int keyIndexA;
    private static int actionCount;
    private static int bonusCount;
    /**
     * Milliseconds accumulated by updateMarkers; it resets to zero after passing 300, so any
     * excess over the period is dropped.
     */
    private static int keyCount;
    /**
     * One byte row per node. Byte 4 holds flag bits, byte 6 the type, and bytes 0 and 1 the tile
     * position. Bytes 2, 3 and 7 to 10 carry type-specific values: an end tile, an area rectangle
     * or a timer.
     */
    private static byte[][] actionTable;
    private static int actionCount2;
    /**
     * Sprite id per node type (index 0 to 28); drawNode skips any type whose entry is negative.
     */
    private static final short[] costB = {367, -1, -1, -1, -1, -1, -1, -1, 284, 285, 282, 283, 266, -1, 0, -1, -1, -1, 264, -1, 37, 1, -1, -1, -1, -1, -1, -1, 37};
    /**
     * Types marked true (8, 9, 10, 11, 14, 18, 20, 21) get the six-frame animated overlay in
     * drawNodeExtra.
     */
    private static final boolean[] costFlags = {false, false, false, false, false, false, false, false, true, true, true, true, false, false, true, false, false, false, true, false, true, true, false, false, false, false, false, false, false,};
    /**
     * Shot resource for the mini-game. Each fire needs it above zero and removes 32. drawScreen
     * shows a bar only while it is above 32, and its full length is reached at 2048.
     */
    private static int costIndex;
    private static int costSum;
    /**
     * Mini-game track geometry set by initLevel: costCount is the left x (20), costMax the top
     * offset (40), costMin the track width (300) and costSum the curve height (184).
     */
    private static int costMax;
    private static int costMin;
    private static int costCount;
    /**
     * Twenty scrolling markers. Column 0 is track progress, where 4096 spans the full width and -1
     * means the slot is free. Column 1 is y in 8.8, and column 2 is the kind, 0 or 1.
     */
    private static int[][] costMatrix = new int[20][3];
    /**
     * Spawn timer in milliseconds. After a spawn it restarts at a random value from -200 to 200,
     * so the next marker appears roughly 400 to 800 ms later.
     */
    private static int lastCost;
    /**
     * bestDir is the index of the kind-0 marker last hit, or -1. bestCost times its highlight and
     * clears it after 400 ms.
     */
    private static int bestCost;
    private static byte bestDir;
    /**
     * Curve height in 1/1024 of costSum. It rises toward curveTarget (0 to 900), then falls back
     * to 0, alternating by curveRising.
     */
    private static int curveLevel;
    private static int curveTarget;
    private static boolean curveRising;
    /**
     * Ring buffer of past curve points, written at historyHead. Its x values use the same
     * 4096-wide scale as costMatrix.
     */
    private static int[] historyX = new int[64];
    private static int[] historyY = new int[64];
    private static int historyHead;
    private static int historyTimer;
    private static int elapsed;
    private static int lastFireTime;
    private static boolean finished;
    /**
     * cellCount and endSlot are node row indices passed to addPathNode on failure and success;
     * negative values skip the call.
     */
    private static int cellCount;
    private static int endSlot;
    /**
     * Unit slot rewarded on success; negative means none. On the last campaign level a negative
     * value drives the node-flag changes in update.
     */
    private static byte cellType;

    // Counts the typed nodes and builds the index tables for them.
    private static final void countNodes() {
        // First pass counts each group so the index arrays can be sized exactly before they are
        // filled.
        int countA = 0;
        int countB = 0;
        int countC = 0;
        for (int idx = 0; idx < actionCount2; idx++) {
            byte type;
            if ((type = actionTable[idx][6]) == 22) {
                countA++;
            } else if (type == 23) {
                countC++;
            } else if (((type == 0 && actionTable[idx][10] == 1) || type == 8 || type == 9 || type == 10 || type == 11 || type == 12 || type == 14 || type == 21 || type == 20 || type == 28 || type == 18)) {
                countB++;
            }
        }
        keyIndexA = countA;
        actionCount = countB;
        bonusCount = countC;
        // Arrays of empty groups stay null; every loop over them is bounded by a zero count, so
        // they are never read.
        keyBufA = null;
        actionIndices = null;
        bonusIndices = null;
        cooldowns = null;
        if (countA > 0) {
            keyBufA = new byte[countA];
        }
        if (countB > 0) {
            actionIndices = new byte[countB];
            cooldowns = new int[countB];
        }
        if (countC > 0) {
            bonusIndices = new byte[countC];
        }
        int idxA = 0;
        int idxB = 0;
        int idxC = 0;
        if (Campaign.currentLevel == 3) {
            cooldownE++;
        }
        // Second pass: tallies type and flag-4 counts, then stores each row index in its group's
        // array.
        for (int idx = 0; idx < actionCount2; idx++) {
            byte type;
            if ((type = actionTable[idx][6]) == 12) {
                cooldownB++;
                if ((actionTable[idx][4] & 4) != 0) {
                    countTwelveFlagged++;
                }
            } else if (type == 20) {
                cooldownC++;
                if ((actionTable[idx][4] & 4) != 0) {
                    countTwentyFlagged++;
                }
            } else if (type == 21) {
                cooldownD++;
                if ((actionTable[idx][4] & 4) != 0) {
                    countCFlagged++;
                }
            } else if ((actionTable[idx][4] & 4) != 0) {
                cooldownE++;
            }
            if (type == 22) {
                keyBufA[idxA++] = (byte) idx;
            } else if (type == 23) {
                bonusIndices[idxC++] = (byte) idx;
            } else if (((type == 0 && actionTable[idx][10] == 1)
                        || type == 8 || type == 9 || type == 10 || type == 11 || type == 12
                        || type == 14 || type == 21 || type == 20 || type == 28 || type == 18)) {
                // Each timed node gets a random starting value from 0 to 500, so nodes of one type
                // do not blink or animate in step.
                cooldowns[idxB] = nextRandomInRange(0, 500);
                actionIndices[idxB++] = (byte) idx;
            }
        }
    }

    /**
     * Every 300 ms, each type-23 node with flag 32 acts on its tile rectangle. Bytes 7 and 8 hold
     * the minimum corner and bytes 9 and 10 the maximum corner, both inclusive.
     */
    private static final void updateMarkers(int dt) {
        byte[] row;
        keyCount += dt;
        if (keyCount > 300) {
            keyCount = 0;
            for (int k = 0; k < bonusCount; k++) {
                int idx = bonusIndices[k] & 0xff;
                byte flags;
                if (((flags = actionTable[idx][4]) & 32) != 0) {
                    row = actionTable[idx];
                    int minX = row[7] & 0xff;
                    int minY = row[8] & 0xff;
                    int maxX = row[9] & 0xff;
                    int maxY = row[10] & 0xff;
                    // Units standing inside the area are marked.
                    for (byte slot = 0; slot < 3; slot++) {
                        if (!enemyDead[slot] && unitTileX2[slot] >= minX && unitTileY2[slot] >= minY && unitTileX2[slot] <= maxX && unitTileY2[slot] <= maxY) {
                            enemyDead[slot] = true;
                        }
                    }
                    // For each visible tile that passes isFlagClear and has no type-six tile below
                    // it, two bursts start near the tile centre. For tile (3,2) the centre is
                    // (70,50) pixels, which is 17920 and 12800 in 8.8.
                    for (int ty = minY; ty < maxY + 1; ty++) {
                        for (int tx = minX; tx < maxX + 1; tx++) {
                            int px = tx * 20 + 10 << 8;
                            int py = ty * 20 + 10 << 8;
                            if (isOnScreen(toScreenCoord(px >> 8, false), toScreenCoord(py >> 8, true), 20) && isFlagClear((byte) tx, (byte) ty) && !isTypeSix((byte) tx, (byte) (ty + 1))) {
                                // The same offset goes to both x and y, so bursts are spread along
                                // a diagonal by up to 5 pixels (1280 >> 8) either way.
                                int offset = nextRandomInRange(-1280, 1280);
                                int x = px + offset;
                                int y = py + offset;
                                spawnBurst(x, y, (byte) 3, 1, 1, 180, -1);
                                spawnBurst(x, y, (byte) 4, 20, 3, 180, nextRandomInRange(8, 11));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts down each active (flag 2) type-22 node. On expiry it calls addPathNode and reloads
     * the timer, repeating for as long as the node stays active.
     */
    private static final void tickTimers(int dt) {
        byte[] row;
        for (int k = 0; k < keyIndexA; k++) {
            int unit = keyBufA[k] & 0xff;
            byte flags;
            if (((flags = actionTable[unit][4]) & 2) != 0) {
                int remaining;
                // Bytes 9 and 10 hold the remaining time, bytes 7 and 8 its reload value.
                if ((remaining = ((row = actionTable[unit])[9] & 0xff) << 8 | row[10] & 0xff) > 0) {
                    int next = remaining - dt;
                    row[9] = (byte) (next >> 8 & 0xff);
                    row[10] = (byte) (next & 0xff);
                    if (next <= 0) {
                        // Flag 1 makes the timer repeat; without it, bit 2 is cleared (& -3
                        // removes only that bit), so the node fires once.
                        if ((flags & 1) == 0) {
                            actionTable[unit][4] &= -3;
                        }
                        addPathNode(unit);
                        // The reload overwrites any negative value stored just above, so the next
                        // cycle always starts from the full reload value.
                        row[9] = row[7];
                        row[10] = row[8];
                    }
                }
            }
        }
    }

    /**
     * Draws one timed node if it is active (flag 2) or of type 12. It converts the tile centre
     * (tile * 20 + 10) to screen space, then draws a range overlay for the tile below.
     */
    private static final void drawNode(int slot) {
        byte[] row;
        short spriteId;
        int unit = actionIndices[slot] & 0xff;
        byte flags = actionTable[unit][4];
        byte type = actionTable[unit][6];
        if ((flags & 2) != 0 || type == 12) {
            row = actionTable[unit];
            if ((spriteId = costB[type]) < 0) {
                return;
            }
            byte tx = (byte) (row[0] & 0xff);
            byte ty = (byte) (row[1] & 0xff);
            // Type 9 is drawn one tile right and one tile down from its stored position;
            // drawNodeExtra applies the same shift.
            if (type == 9) {
                tx++;
                ty++;
            }
            int px = toScreenCoord(tx * 20 + 10, false);
            int py = toScreenCoord(ty * 20 + 10, true);
            // Type 0 and type 12 nodes without flag 16 get a base sprite drawn first, so their own
            // sprite sits on top of it.
            if ((flags & 16) == 0 && ((type == 12) || type == 0)) {
                Utils.drawSprite(px, py, 38);
            }
            // Type 28 is a bar between its own tile and the end tile in bytes 2 and 3. It is
            // horizontal when the x distance exceeds the y distance, otherwise vertical, with a
            // 4x4 square at each end.
            if (type == 28) {
                byte bx = (byte) (row[2] & 0xff);
                byte by = (byte) (row[3] & 0xff);
                int ex = toScreenCoord(bx * 20 + 10, false);
                int ey = toScreenCoord(by * 20 + 10, true);
                graphics.setColor(11141120);
                if (ex - px > ey - py) {
                    graphics.drawLine(px - 10, py, ex - 10, py);
                    graphics.setColor(10066329);
                    graphics.fillRect(px - 10 - 2, py - 2, 4, 4);
                    graphics.fillRect(ex - 10 - 2, py - 2, 4, 4);
                } else {
                    graphics.drawLine(px, py - 20, px, ey - 10);
                    graphics.setColor(10066329);
                    graphics.fillRect(px - 2, py - 20 - 2, 4, 4);
                    graphics.fillRect(px - 2, ey - 10 - 2, 4, 4);
                }
            } else if (type != 12) {
                if (spriteId == 243) {
                    Utils.drawSprite(px, py + 32, spriteId);
                } else {
                    Utils.drawSprite(px, py, spriteId);
                }
            } else {
                // The type-12 frame depends on flag 16, flag 2 and whether byte 7 is 1, giving six
                // frames in all.
                int frame;
                if ((flags & 16) == 0) {
                    if ((flags & 2) != 0) {
                        frame = (row[7] == 1) ? 263 : 266;
                    } else {
                        frame = (row[7] == 1) ? 264 : 267;
                    }
                } else {
                    // With flag 16, from a value of 2000 the node blinks. It shows only when value
                    // / 100 % 3 is 1 and disappears for good at 3500. For example, 2250 gives 22 %
                    // 3 = 1 and is drawn, while 2150 gives 0 and is hidden.
                    if (cooldowns[slot] >= 2000) {
                        if (cooldowns[slot] / 100 % 3 != 1 || cooldowns[slot] >= 3500) {
                            return;
                        }
                    }
                    frame = (row[7] == 1) ? 265 : 268;
                }
                Utils.drawSprite(px, py, frame);
            }
            drawRangeOverlay(tx, (byte) (ty + 1), px, false);
        }
    }

    /**
     * Adds an animated overlay to active nodes whose type is set in costFlags, except type 14 with
     * flag 16.
     */
    private static final void drawNodeExtra(int slot) {
        int unit = actionIndices[slot] & 0xff;
        byte flags = actionTable[unit][4];
        byte type = actionTable[unit][6];
        if ((flags & 2) == 0) {
            return;
        }
        if (costFlags[type] && (type != 14 || (flags & 16) == 0)) {
            byte[] row;
            byte tx = (byte) ((row = actionTable[unit])[0] & 0xff);
            byte ty = (byte) (row[1] & 0xff);
            if (type == 9) {
                tx++;
                ty++;
            }
            // Six frames at 100 ms each; a value of 1730 gives 17 % 6 = 5.
            int frame = cooldowns[slot] / 100 % 6;
            Utils.drawAnimatedSprite(toScreenCoord(tx * 20 + 10, false), toScreenCoord(ty * 20 + 10, true), 793, frame);
        }
    }

    private static void updateScroll(int dt) {
        switch (actionPhase) {
            case 1:
            case 4:
                {
                    int dx = -1;
                    int dy = -1;
                    // Speed is dt * 10 in 8.8 units, so dt = 50 moves 500, just under two whole
                    // units.
                    int step = dt * 40 >> 2;
                    if (cameraX >> 8 < focusTileX) {
                        dx = 6;
                    } else if (cameraX >> 8 > focusTileX) {
                        dx = 2;
                    }
                    if (cameraY >> 8 < focusTileY) {
                        dy = 0;
                    }
                    if (cameraY >> 8 > focusTileY) {
                        dy = 4;
                    }
                    if (dx > -1) {
                        cameraX += dirDeltaY[dx] * step;
                        // When a step overshoots the focus, the camera snaps onto it, so it never
                        // oscillates around the target.
                        if (dx == 6 && cameraX >> 8 > focusTileX) {
                            cameraX = focusTileX << 8;
                        } else if (dx == 2 && cameraX >> 8 < focusTileX) {
                            cameraX = focusTileX << 8;
                        }
                    }
                    if (dy > -1) {
                        cameraY += dirDy[dy] * step;
                        if (dy == 4 && cameraY >> 8 < focusTileY) {
                            cameraY = focusTileY << 8;
                        } else if (dy == 0 && cameraY >> 8 > focusTileY) {
                            cameraY = focusTileY << 8;
                        }
                    }
                    if (updateCamera()) {
                        drawWrapped(wrappedCam[2], wrappedCam[3], wrappedCam[0], wrappedCam[1]);
                    }
                    // Arrival is tested on the integer part only, so a leftover fraction does not
                    // delay the phase change.
                    if (cameraX >> 8 == focusTileX && cameraY >> 8 == focusTileY) {
                        if (actionPhase == 1) {
                            actionPhase = 2;
                        } else {
                            actionPhase = 0;
                            phase = 1;
                        }
                    }
                    break;
                }
            case 2:
                // State 2 does not change actionPhase here, so this event call repeats on every
                // update until other code moves the state on.
                Campaign.onEvent(Utils.getActionImage(actionCode), actionTarget);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the mini-game: empty curve history, all markers free, curve rising toward 256, and
     * the track geometry set. It stores the row indices used for the failure and success outcomes,
     * then sets phase to 3.
     */
    private static final void initLevel(int endSlotIdx, int cellCountIn) {
        curveLevel = 0;
        curveTarget = 256;
        historyTimer = 0;
        elapsed = 0;
        finished = false;
        cellCount = cellCountIn;
        endSlot = endSlotIdx;
        curveRising = true;
        costCount = 20;
        costMax = 40;
        // Gives a track width of 300, so the track runs from x = 20 to the screen edge at 320.
        costMin = costCount + 320 - 40;
        costSum = costMax + 0 + 144;
        for (int idx = 0; idx < 20; idx++) {
            costMatrix[idx][0] = -1;
        }
        historyHead = 0;
        for (int idx = 0; idx < 64; idx++) {
            // An 8.8 y of -256 is -1 once shifted, which drawScreen treats as an unused history
            // point and stops at.
            historyY[idx] = -256;
        }
        phase = 3;
        Utils.playSound(9);
        bestDir = -1;
        bestCost = 0;
        if (flags[2]) {
            flags[2] = false;
            showStateMessage();
        }
    }

    /**
     * Clears the 320x240 screen and draws, in order, the track rail, the curve history, the
     * markers, the frame tiles from layout and the shot bar.
     */
    private static final void drawScreen() {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        int spare = 0;
        int x = costCount;
        int y = costMax + 71;
        Utils.drawSprite(x, y, 754);
        // Repeats the rail sprite every 17 pixels from x = 20 until it reaches the track's right
        // end.
        while (x < costMin) {
            Utils.drawSprite(x, y, 753);
            x += 17;
        }
        Utils.drawSprite(160, y, 755);
        Utils.drawSprite(costMin - 15, y, 756);
        graphics.setColor(16711680);
        // The curve history is a ring buffer, drawn from the newest point back.
        int idx = historyHead - 1;
        int prevX = costCount;
        // The curve is measured up from the track bottom: curveLevel 512 gives y = 184 - 92 = 92,
        // and 900 gives 184 - 161 = 23.
        int prevY = costSum - (costSum * curveLevel >> 10);
        // Walks back from the newest point, wrapping at zero. It stops once a point lies beyond
        // the right edge or hits the unused -1 height.
        for (int n = 0; n < 64; n++) {
            int px;
            int py;
            if (idx < 0) {
                idx = 63;
            }
            px = (historyX[idx] * costMin >> 12) + costCount;
            py = historyY[idx] >> 8;
            if (prevX > costCount + costMin || py < 0) {
                break;
            }
            graphics.drawLine(prevX, prevY, px, py);
            prevX = px;
            prevY = py;
            idx--;
        }
        for (int n = 0; n < 20; n++) {
            int px;
            int py;
            // Only markers that have moved (progress above 0) are drawn. Kind 0 uses the animated
            // highlight while it is the one just hit, with frames 0 to 3 from bestCost / 100.
            if (costMatrix[n][0] > 0) {
                px = (costMatrix[n][0] * costMin >> 12) + costCount;
                py = costMatrix[n][1] >> 8;
                if (costMatrix[n][2] == 0) {
                    if (n == bestDir) {
                        Utils.drawAnimatedSprite(px, py, 812, bestCost / 100);
                    } else {
                        Utils.drawSprite(px, py, 256);
                    }
                } else {
                    Utils.drawSprite(px, py, 257);
                }
            }
        }
        int row = 0;
        int col = 0;
        int rowA = -1;
        int rowB = -1;
        int rowC = -1;
        for (int n = 0; n < layout.length; n++) {
            col = 0;
            int[] cells;
            // Rows of two cells are side columns repeated down to y = costMax + 144. Longer rows
            // repeat their middle cell to fill 16 tiles of 20 pixels: a five-cell row draws 2 + 12
            // + 2 = 16 tiles, or 320 pixels.
            int midGap = (cells = layout[n]).length > 2 ? cells.length - 1 >> 1 : -1;
            int span = 16 - (cells.length - 1);
            for (int c = 0; c < cells.length; c++) {
                // Negative cells are skipped without advancing the column.
                if (cells[c] > -1) {
                    if (c == midGap || midGap <= -1) {
                        if (midGap == -1) {
                            int end = costMax + 144;
                            for (int yy = row; yy <= end; yy += 20) {
                                Utils.drawSprite(col, yy, cells[0]);
                                Utils.drawSprite(col + 20 * span, yy, cells[1]);
                            }
                            row = end;
                        } else {
                            for (int k = 0; k < span; k++) {
                                Utils.drawSprite(col, row, cells[midGap]);
                                col += 20;
                            }
                        }
                    } else {
                        int ci;
                        Utils.drawSprite(col, row, cells[c]);
                        ci = cells[c];
                        col += 20;
                        // These two cells mark the shot bar's position: its start x, its y (five
                        // pixels above the row) and the width that scales it.
                        if (ci == 690) {
                            rowA = col - 3;
                            rowC = row - 5;
                        } else if (ci == 691) {
                            rowB = col - 40;
                        }
                    }
                }
            }
            row += 20;
        }
        graphics.setColor(0);
        // Blanks everything right of the last tile column drawn.
        graphics.fillRect(col, 0, 320 - col, 240);
        if (costIndex > 32) {
            // The bar length scales with costIndex against 2048: with a width basis of 200 and
            // costIndex 1024, the bar is 100 pixels long.
            int len = rowB * costIndex >> 11;
            Utils.drawSprite(rowA, rowC, 673);
            for (int xx = rowA + 15; xx < rowA + len + 1; xx += 15) {
                Utils.drawSprite(xx, rowC, 672);
                // Colour 0 is still set from the clear above, so each 15-pixel segment gets a
                // one-pixel dark divider.
                graphics.fillRect(xx, rowC, 1, 14);
            }
        }
    }

    /**
     * Advances the mini-game by dt milliseconds. It samples the curve into history, spawns and
     * moves markers, resolves a pending shot or idle decay, and moves the curve. It then ends the
     * game when the target reaches 900 or the player runs out.
     */
    private static final void update(int dt) {
        byte level = 3;
        elapsed += dt;
        historyTimer += dt;
        lastCost += dt;
        if (bestDir > -1) {
            bestCost += dt;
            if (bestCost >= 400) {
                bestCost = 0;
                bestDir = -1;
            }
        }
        // Samples every 100 ms and subtracts rather than resets, so long frames do not drift the
        // sampling rate.
        if (historyTimer > 100) {
            int y = costSum - (costSum * curveLevel >> 10);
            historyX[historyHead] = 0;
            historyY[historyHead] = y << 8;
            historyHead++;
            if (historyHead == 64) {
                historyHead = 0;
            }
            historyTimer -= 100;
        }
        // Spawns into the first free slot only. If all 20 slots are busy, the timer keeps running
        // and a marker spawns as soon as one frees up.
        if (lastCost > 600) {
            for (byte k = 0; k < 20; k++) {
                if (costMatrix[k][0] < 0) {
                    costMatrix[k][0] = 0;
                    int y = costSum - (costSum * curveLevel >> 10);
                    costMatrix[k][1] = y << 8;
                    lastCost = nextRandomInRange(-200, 200);
                    costMatrix[k][2] = nextRandomInRange(0, 1);
                    break;
                }
            }
        }
        // Cumulative weights 30, 60, 90 and 100 are scaled by 9 to thresholds 270, 540, 810 and
        // 900. level is the first k whose threshold exceeds curveTarget, so curveTarget 600 gives
        // level 2, and only 900 reaches level 3.
        int acc = 0;
        for (byte k = 0; k < 4; k++) {
            level = k;
            if (curveTarget < ((acc += levelCosts[3 - k]) * 900 / 100)) {
                break;
            }
        }
        // A request made with no shots left is not cleared; it stays pending, and idle decay still
        // applies meanwhile.
        if (fireRequested && costIndex > 0) {
            fireRequested = false;
            lastFireTime = elapsed;
            costIndex -= 32;
            // Hit test at the track centre (x = 170). The first marker within 23 pixels either
            // side counts: kind 0 raises the target by 100 up to 900 and kind 1 lowers it by 100
            // down to 0. A shot with no marker in range only spends the resource.
            int mid = costCount + (costMin >> 1);
            for (byte k = 0; k < 20; k++) {
                int left;
                if (mid <= (left = (costMatrix[k][0] * costMin >> 12) + costCount - 23) || mid >= left + 46) {
                    continue;
                }
                if (costMatrix[k][2] == 0) {
                    bestDir = k;
                    curveTarget += 100;
                    if (curveTarget > 900) {
                        curveTarget = 900;
                    }
                    break;
                }
                curveTarget -= 100;
                if (curveTarget < 0) {
                    curveTarget = 0;
                }
                break;
            }
        } else if (elapsed - lastFireTime > 3000) {
            curveTarget -= 50;
            if (curveTarget < 0) {
                curveTarget = 0;
            }
            lastFireTime = elapsed;
        }
        if (!curveRising) {
            // Moves 1.5 units per ms (dt = 40 gives 60) and reverses at 0 or at curveTarget, so
            // the curve keeps bouncing under the target.
            curveLevel -= dt * 3 / 2;
            if (curveLevel < 0) {
                curveLevel = 0;
                curveRising = true;
            }
        } else {
            curveLevel += dt * 3 / 2;
            if (curveLevel > curveTarget) {
                curveLevel = curveTarget;
                curveRising = false;
            }
        }
        for (byte k = 0; k < 20; k++) {
            int px;
            if (costMatrix[k][0] >= 0) {
                // A marker is freed once its right edge (x + 11) passes the track end; otherwise
                // it advances 3 per ms, the same rate as the history, so markers and curve move
                // together.
                if ((px = (costMatrix[k][0] * costMin >> 12) + costCount) + 11 > costCount + costMin) {
                    costMatrix[k][0] = -1;
                } else {
                    costMatrix[k][0] += dt * 3;
                }
            }
        }
        for (byte k = 0; k < 64; k++) {
            historyX[k] += dt * 3;
        }
        // Failure and success are exclusive: failure needs the target at 0 or level below 3, while
        // success needs level 3, which only a target of 900 gives.
        if (!finished) {
            int stop = 0;
            if (curveTarget <= 0) {
                stop = 1;
            }
            if (level < 3 && costIndex <= 0) {
                stop = 1;
            }
            if (stop == 1) {
                finished = true;
                if (cellCount >= 0) {
                    addPathNode(cellCount);
                }
                // Messages are placed at the position of unit slot 0.
                addMessage(157, enemyX[0], enemyY[0]);
            }
            if (level == 3) {
                updateCounters((byte) 5);
                finished = true;
                if (endSlot >= 0) {
                    addPathNode(endSlot);
                }
                if (cellType >= 0) {
                    // The success unit is restored to 10 plus its difficulty value before
                    // seekTarget runs.
                    unitHealth[cellType] = 10 + difficulty2[cellType];
                    seekTarget(cellType);
                }
                addMessage(156, enemyX[0], enemyY[0]);
            }
            // On the last campaign level with no success unit, type 12 and type 18 nodes are
            // switched on or off by outcome. While play continues, type 12 is enabled and type 18
            // disabled. On failure the reverse holds, and both are disabled with a state change
            // when cellType is -1 and shots are spent.
            if (Campaign.currentLevel == Campaign.levelCount - 1) {
                if (cellType < 0) {
                    if (stop != 0) {
                        int flag = 0;
                        if (cellType == -1 && costIndex <= 0) {
                            flag = 1;
                        }
                        if (flag != 0) {
                            setState((byte) 3, 160);
                            for (int idx = 0; idx < actionCount2; idx++) {
                                if (actionTable[idx][6] == 12) {
                                    actionTable[idx][4] &= -3;
                                } else if (actionTable[idx][6] == 18) {
                                    actionTable[idx][4] &= -3;
                                }
                            }
                        } else {
                            for (int idx = 0; idx < actionCount2; idx++) {
                                if (actionTable[idx][6] == 12) {
                                    actionTable[idx][4] &= -3;
                                } else if (actionTable[idx][6] == 18) {
                                    actionTable[idx][4] |= 2;
                                }
                            }
                        }
                    } else {
                        for (int flag = 0; flag < actionCount2; flag++) {
                            if (actionTable[flag][6] == 12) {
                                actionTable[flag][4] |= 2;
                            } else if (actionTable[flag][6] == 18) {
                                actionTable[flag][4] &= -3;
                            }
                        }
                    }
                }
            }
        }
        // Once finished stays set, every later update call repeats this sound and buffer flush.
        if (finished) {
            Utils.playSound(10);
            Utils.flushBuffers();
        }
    }
    /**
     * Threshold weights read in reverse by update; their sum of 100 times 9 sets the top of the
     * curve target range at 900.
     */
    private static final int[] levelCosts = {10, 30, 30, 30};
    /**
     * Tile sprite ids drawn row by row by drawScreen, with -1 for empty cells.
     */
    private static final int[][] layout;

}
