/*
 * Holds the static state of a tile-map level and runs its per-frame updates: cycling animated
 * tiles near the view, and moving a squad of three units, where index 0 leads and indices 1 and 2
 * follow. Unit positions are fixed-point values in 1/256 pixel on a grid of 20-pixel tiles, and
 * each unit's data is spread over parallel arrays of length 3. Map objects use separate arrays
 * that are indexed up to unitCount. updateUnits drives the frame: it moves each unit, resolves
 * collisions one axis at a time, and calls tryOccupy when a unit enters a tile. Followers are
 * re-placed through seekTarget, approachTarget and planPincer, which all route through moveUnitTo
 * and a stored path.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Progress {

    public static int phase;
    public static boolean levelComplete;
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] tileMap = (byte[][]) null;
    private static short[][] tileFlags = (short[][]) null;
    /**
     * Indices 0 and 1 are the view centre used by advanceTiles, and all four values are passed to
     * drawWrapped whenever updateCamera reports a change.
     */
    private static int[] camera = new int[4];
    public static boolean[] flags = new boolean[5];
    /**
     * Eight angles in degrees, 45 apart, one per direction index 0 to 7, so index 6 maps to 0 and
     * index 0 maps to 90.
     */
    private static final short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};
    /**
     * Per-direction x step, read together with dirDx2 as the y step: direction 0 is (0,1), 2 is
     * (-1,0), 4 is (0,-1) and 6 is (1,0).
     */
    public static byte[] dirDx = {0, -1, -1, -1, 0, 1, 1, 1};
    public static byte[] dirDx2 = {1, 1, 0, -1, -1, -1, 0, 1};
    public static final short[] frameIds = {54, 54, 54, 54, 55, 55, 55, 55};
    private static int frameCounter = 0;
    private static byte cursorIndex;
    public static short funds;
    public static byte autoAdvance;
    public static boolean alertActive;
    private static int mapWidth2;
    private static int mapHeight2;
    public static Image spriteSheet;
    public static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    // groups of (first tile, tile count, step) for animated tiles
    private static final short[] growthRules = {515, 4, 2, 529, 4, 2};
    /**
     * A single offset shared by every rule and every cell, so it advances after each matching cell
     * within one sweep of advanceTiles.
     */
    private static byte growthStage = 0;
    public static final short[] spriteIds = {243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255};
    /**
     * Index into the map-object arrays of the object whose focusTimer is counting down, or -1 when
     * there is none; tryOccupy sets it and updateUnits clears it.
     */
    private static int activeEntity = -1;
    /**
     * Fixed-point unit positions; shifting right by 8 gives pixels, as stored in unitTileX and
     * unitTileY.
     */
    private static int[] enemyX = new int[3];
    private static int[] enemyY = new int[3];
    private static int[] unitTileX = new int[3];
    private static int[] unitTileY = new int[3];
    /**
     * Tile coordinates of each unit, derived from pixel position divided by 20.
     */
    private static byte[] unitTileX2 = new byte[3];
    private static byte[] unitTileY2 = new byte[3];
    /**
     * True while the unit is moving this frame; it is cleared when the unit reaches the end of its
     * path or its position did not change.
     */
    private static boolean[] dying = new boolean[3];
    private static byte[] objDir = new byte[3];
    private static byte[] facing = new byte[3];
    private static byte[] unitState2 = new byte[3];
    private static byte[] unitMode = new byte[3];
    private static byte[] flags2 = new byte[3];
    private static boolean[] enemyDead = new boolean[3];
    private static byte[] unitAnimFrame = new byte[3];
    private static byte[] animFrame = new byte[3];
    private static boolean[] isFrozen = new boolean[3];
    private static byte[] hitCount = new byte[3];
    private static int[] unitTimers = new int[3];
    private static int[] objY2 = new int[3];
    /**
     * Index of the map object the unit is aimed at, or -1 for none.
     */
    private static short[] unitTarget = new short[3];
    private static int alarmTimer2;
    private static int alertLevel;
    private static boolean fireRequested;
    /**
     * Per-unit stored route: pathXs and pathYs hold the waypoints, pathStep is the waypoint being
     * walked to, and pathLength is the waypoint count.
     */
    private static byte[] pathStep;
    private static byte[][] pathXs;
    private static byte[][] pathYs;
    private static byte[] pathLength;
    private static boolean fastMode = false;
    private static int[] unitHealth = new int[3];
    public static byte movementBonus;
    private static int[] roadCost = new int[3];
    private static byte[] quadBuffer = new byte[4];
    private static byte actionType;
    // working position in 1/256 pixel units
    private static int posX = 0;
    private static int posY = 0;
    /**
     * The map-object arrays from here to enemyHidden are indexed from 0 up to unitCount,
     * separately from the three squad units.
     */
    private static int[] unitKind;
    private static int[] cellX;
    private static int[] cellY;
    private static byte[] unitTileXs;
    private static byte[] unitTileYs;
    private static int[] focusTimer;
    private static byte[] unitState;
    private static byte[] enemyMode;
    private static int[] unitHp;
    private static boolean[] enemyFlag;
    private static boolean[] enemyHidden;
    private static int unitCount;
    private static int costIndex;
    private static int[][] costMatrix = new int[20][3];
    private static byte selectedUnit;
    private static int hudX;
    private static int hudY;
    private static int flashTimer;
    private static byte[] actionKinds;
    private static boolean actionPending;

    /**
     * Runs only on frames where adding another deltaTime to the updated counter would cross a
     * multiple of 155. For example, a counter of 100 with delta 40 becomes 140; 140/155 is 0 and
     * 180/155 is 1, so the tiles advance.
     */
    private static void advanceTiles(final int deltaTime) {
        if ((frameCounter2 += deltaTime) / 155 == (frameCounter2 + deltaTime) / 155) {
            return;
        }
        // The view is the camera centre plus or minus 160 horizontally and 120 vertically, turned
        // into a cell range by dividing by mapWidth2 and mapHeight2.
        final int left = (camera[0] - 160) / mapWidth2;
        final int top = (camera[1] - 120) / mapHeight2;
        final int right = (camera[0] + 160) / mapWidth2;
        final int bottom = (camera[1] + 120) / mapHeight2;
        for (int y = top; y <= bottom; ++y) {
            for (int x = left; x <= right; ++x) {
                // The bounds test keeps byte casts and cell lookups inside the map; cells where
                // isFlagClear is false are never animated.
                if (x >= 0 && y >= 0 && x < mapWidth2 && y < mapHeight2 && isFlagClear((byte) x, (byte) y)) {
                    short val = (short)getCellValue((byte) x, (byte) y);
                    // A value of 445 and any negative value are left untouched.
                    if (val != 445) {
                        if (val < 0) continue;
                        boolean changed = false;
                        // A cell matches a group when it equals the group's first tile plus
                        // growthStage. For 515,4,2 at stage 0, a 515 cell becomes 517 with stage
                        // 2; the next cell must be 517, which turns the stage into 4, so the stage
                        // wraps to 0 and the cell resets to 515.
                        for (int i = 0; i < growthRules.length; i += 3) {
                            if (val == growthRules[i] + growthStage) {
                                growthStage += (byte)growthRules[i + 2];
                                if (growthStage >= growthRules[i + 1]) {
                                    growthStage = 0;
                                    val = growthRules[i];
                                } else {
                                    val += growthRules[i + 2];
                                }
                                changed = true;
                                break;
                            }
                        }
                        // Only cells whose value actually changed are written back and redrawn.
                        if (changed) {
                            setCell((byte) x, (byte) y, val);
                            drawTileArea(x, y);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the three squad units for one frame, then applies a pending fire request. A return
     * from tryOccupy, or a break after a path ends, skips the remaining units and the fire
     * handling for this frame.
     */
    private static void updateUnits(final int deltaTime) {
        // The leader moves only while pickSpecialType reports a direction other than -1.
        dying[0] = false;
        if (pickSpecialType() != -1) {
            dying[0] = true;
        }

        boolean sync = false;
        for (byte unit = 0; unit < 3; ++unit) {
            // Per-unit elapsed time, used as the clock for the burst animation below.
            roadCost[unit] += deltaTime;

            // When the leader's health drops below 1 it is reset, but only while autoAdvance is 0.
            if (unitHealth[unit] < 1) {
                if (unit == 0 && autoAdvance == 0) {
                    resetPlayerUnit();
                }
            } else {
                // Runs while roadCost/150 is a multiple of 4, so the frame steps 0 to 3 and then
                // clears enemyDead, spawning two bursts at the unit's position each time.
                if (enemyDead[unit] && roadCost[unit] / 150 % 4 == 0) {
                    drawTileArea(unit, 1);
                    unitAnimFrame[unit]++;
                    if (unitAnimFrame[unit] > 3) {
                        unitAnimFrame[unit] = 0;
                        enemyDead[unit] = false;
                    }
                    spawnBurst(enemyX[unit], enemyY[unit], (byte)3, 1, 1, 180, -1);
                    spawnBurst(enemyX[unit], enemyY[unit], (byte)4, 20, 4, 180, 10);
                }

                // The focus countdown is handled only on the leader's pass, so it drops once per
                // frame. When it expires, the object moves to state 3 and is released.
                if (unit == 0 && activeEntity > -1) {
                    focusTimer[activeEntity] -= deltaTime;
                    if (focusTimer[activeEntity] < 0) {
                        unitState[activeEntity] = 3;
                        releaseUnit(activeEntity);
                        updateCounters((byte)3);
                        if (GameScreen.currentLevel == 3 && unitKind[activeEntity] == 4) {
                            updateCounters((byte)13);
                        }
                        activeEntity = -1;
                    }
                }

                if (dying[unit]) {
                    // State 0 takes the travel direction from pickSpecialType; state 2 follows the
                    // stored path.
                    if (unitState2[unit] == 0) {
                        objDir[unit] = pickSpecialType();
                    }

                    // Without a target, the leader faces its travel direction, and a follower
                    // copies the leader's facing while the leader is moving; with a target, a
                    // follower faces that target.
                    if (unitTarget[unit] == -1 || unit == 0) {
                        if (unit == 0 || !dying[0]) {
                            facing[unit] = objDir[unit];
                        } else {
                            facing[unit] = facing[0];
                        }
                    } else {
                        facing[unit] = directionOf(unitTileX2[unit], unitTileY2[unit], unitTileXs[unitTarget[unit]], unitTileYs[unitTarget[unit]]);
                    }

                    final int oldX = enemyX[unit];
                    final int oldY = enemyY[unit];
                    posX = oldX;
                    posY = oldY;

                    // With movementBonus 0 the speed is 400; halved in fastMode or on a special
                    // tile, giving 200; divided by 3 when flags2 is 1, giving 66.
                    int speed = (movementBonus + 20) * 20;

                    if (fastMode || animFrame[unit] != 0) {
                        speed >>= 1;
                    }
                    if (flags2[unit] == 1) {
                        speed /= 3;
                    }

                    // posX and posY are loaded before this call and read back afterwards as the
                    // moved position.
                    moveCamera(deltaTime, objDir[unit], speed, unit != 0);

                    // Fixed point to tile: 51200 >> 8 is 200 pixels, and 200/20 gives tile 10.
                    int newGridX = (posX >> 8) / 20;
                    int newGridY = (posY >> 8) / 20;
                    // On entering a new tile, a unit on a path re-aims at its current waypoint,
                    // and tryOccupy may end the whole frame's update.
                    if (newGridX != unitTileX2[unit] || newGridY != unitTileY2[unit]) {
                        if (unitState2[unit] == 2) {
                            objDir[unit] = directionOf(unitTileX2[unit], unitTileY2[unit], pathXs[unit][pathStep[unit]], pathYs[unit][pathStep[unit]]);
                        }
                        if (tryOccupy(unit, newGridX, newGridY)) {
                            return;
                        }

                        if (unit == 0) {
                            activeEntity = -1;
                        }
                    }

                    int dx;
                    if (newGridX != unitTileX2[unit]) {
                        // Clamps to the last fixed-point value inside the map; for mapWidth 16
                        // that is 20*(16<<8)-1, which is 81919.
                        if (newGridX >= mapWidth) {
                            dx = 20 * (mapWidth << 8);
                            posX = dx - 1;
                        }
                        // A blocked tile pushes the unit back to the edge of its current tile on
                        // the side it came from. Moving right from tile 5 gives 30720-1, which is
                        // 119 pixels and still tile 5.
                        if (!isPassable(newGridX, newGridY, false)) {
                            if (posX > oldX) {
                                dx = 20 * (unitTileX2[unit] + 1 << 8);
                                posX = dx - 1;
                            } else {
                                dx = 20 * (unitTileX2[unit] << 8);
                                posX = dx;
                            }
                        }
                        // sync is set only when the leader really changes column after clamping;
                        // followers later in the same frame read it.
                        if ((newGridX = (posX >> 8) / 20) != unitTileX2[unit]) {
                            if (unit == 0) {
                                sync = true;
                            }
                        }
                        unitTileX2[unit] = (byte)newGridX;
                    }

                    // The row test uses the column already resolved above, so a unit blocked on
                    // one axis can still slide along the other.
                    if (newGridY != unitTileY2[unit]) {
                        if (newGridY >= mapHeight) {
                            dx = 20 * (mapHeight << 8);
                            posY = dx - 1;
                        }
                        if (!isPassable(newGridX, newGridY, false)) {
                            if (posY > oldY) {
                                dx = 20 * (unitTileY2[unit] + 1 << 8);
                                posY = dx - 1;
                            } else {
                                dx = 20 * (unitTileY2[unit] << 8);
                                posY = dx;
                            }
                        }
                        if ((newGridY = (posY >> 8) / 20) != unitTileY2[unit]) {
                            if (unit == 0) {
                                sync = true;
                            }
                        }
                        unitTileY2[unit] = (byte)newGridY;
                    }

                    // Reaching the current waypoint advances the path. At the end, the unit stops
                    // unless the leader changed tile this frame.
                    if (unitState2[unit] == 2 && unitTileY2[unit] == pathYs[unit][pathStep[unit]] && unitTileX2[unit] == pathXs[unit][pathStep[unit]]) {
                        pathStep[unit] = (byte)(pathStep[unit] + 1);
                        if (pathStep[unit] >= pathLength[unit]) {
                            if (!sync) {
                                dying[unit] = false;
                                unitState2[unit] = 1;
                            }
                            // Mode 1 ends by revealing the target: a 450 flash at its cell, a 160
                            // timer, and the object set to state 1 and mode 4. On levels above 0,
                            // if the game is not already paused, it pauses and switches screen,
                            // leaving the unit loop.
                            if (flags2[unit] == 1) {
                                hudX = cellX[unitTarget[unit]];
                                hudY = cellY[unitTarget[unit]];
                                flashTimer = 450;
                                unitTimers[unit] = 160;
                                flags2[unit] = 0;
                                final short target = unitTarget[unit];
                                enemyHidden[target] = false;
                                enemyFlag[target] = false;
                                unitState[target] = 1;
                                enemyMode[target] = 4;
                                if (GameScreen.currentLevel > 0 && !Game.paused) {
                                    levelComplete = true;
                                    Game.paused = true;
                                    Game.currentLevel = 13;
                                    Utils.setScreen(49);
                                    break;
                                }
                                if (GameScreen.demoMode) {
                                    Utils.playSound(-31);
                                }
                                break;
                            } else if (flags2[unit] == 2) {
                                flags2[unit] = 0;
                                if (unitTarget[unit] == -1) {
                                    seekTarget(unit);
                                    addMessage(161, enemyX[0], enemyY[0] - 2560);
                                    break;
                                }
                            }

                            // The scan stops at the first other unit whose health is below 1.
                            for (byte other = 0; other < 3; ++other) {
                                if (unit == other) {
                                    continue;
                                }
                                if (unitHealth[other] < 1) {
                                    break;
                                }
                                if (unitTileX2[other] == unitTileX2[unit] && unitTileY2[other] == unitTileY2[unit]) {
                                    // two units share a tile: step aside to the first free neighbour
                                    boolean flag = true;
                                    for (byte offsetY = -1; offsetY < 2; ++offsetY) {
                                        for (byte offsetX = -1; offsetX < 2; ++offsetX) {
                                            if (isPassable(unitTileX2[unit] + offsetX, unitTileY2[unit] + offsetY, true)) {
                                                moveUnitTo(unit, (byte)(unitTileX2[unit] + offsetX), (byte)(unitTileY2[unit] + offsetY), false);
                                                // Setting offsetY to 3 also ends the outer loop once
                                                // a free neighbour has been used.
                                                offsetY = 3;
                                                flag = false;
                                                break;
                                            }
                                        }
                                    }
                                    // With no free neighbour, the unit drops its mode and falls
                                    // back to its slot beside the leader.
                                    if (flag) {
                                        flags2[unit] = 0;
                                        seekTarget(unit);
                                    }
                                }
                            }

                            if (unitTarget[unit] != -1) {
                                facing[unit] = directionOf(unitTileX2[unit], unitTileY2[unit], unitTileXs[unitTarget[unit]], unitTileYs[unitTarget[unit]]);
                            }
                        }
                        else {
                            // Still mid-path: aim at the next waypoint, and face the target if
                            // there is one, otherwise the direction of travel.
                            objDir[unit] = directionOf(unitTileX2[unit], unitTileY2[unit], pathXs[unit][pathStep[unit]], pathYs[unit][pathStep[unit]]);
                            if (unitTarget[unit] != -1) {
                                facing[unit] = directionOf(unitTileX2[unit], unitTileY2[unit], unitTileXs[unitTarget[unit]], unitTileYs[unitTarget[unit]]);
                            } else {
                                facing[unit] = objDir[unit];
                            }
                        }
                    }

                    // A tile value of 8 or a cell type of 789 sets animFrame to 1, 2 or 3 by cell
                    // type; any non-zero value halves the speed on the next frame.
                    if (tileValue(unitTileX2[unit], unitTileY2[unit]) == 8 || getCellType(unitTileX2[unit], unitTileY2[unit]) == 789) {
                        final int cellKind = getCellType(unitTileX2[unit], unitTileY2[unit]);
                        if (cellKind == 660 || cellKind == 789) {
                            animFrame[unit] = 1;
                        } else if (cellKind == 659) {
                            animFrame[unit] = 2;
                        } else {
                            animFrame[unit] = 3;
                        }
                    } else {
                        animFrame[unit] = 0;
                    }

                    // The resolved position is written back in both fixed-point and pixel form; a
                    // unit that did not move stops moving.
                    enemyX[unit] = posX;
                    enemyY[unit] = posY;
                    unitTileX[unit] = posX >> 8;
                    unitTileY[unit] = posY >> 8;
                    if (enemyX[unit] == oldX && enemyY[unit] == oldY) {
                        dying[unit] = false;
                    }

                    if (updateCamera()) {
                        drawWrapped(camera[2], camera[3], camera[0], camera[1]);
                    }
                }

                // Followers react to the leader changing tile. In mode 1 or when frozen, a
                // moveCost of 99 to the leader sends them back to their slot; otherwise followers
                // that are not frozen close on the target.
                if (sync && unit != 0) {
                    if (flags2[unit] != 0) {
                        flags2[unit] = 0;
                    }
                    if (unitMode[unit] == 1 || isFrozen[unit]) {
                        if (moveCost(unitTileX2[unit], unitTileY2[unit], unitTileX2[0], unitTileY2[0], (byte)5, false) == 99) {
                            seekTarget(unit);
                        } else if (!isFrozen[unit]) {
                            approachTarget(unit);
                        }
                    } else {
                        seekTarget(unit);
                        if (flags2[unit] == 2) {
                            addMessage(161, enemyX[0], enemyY[0] - 2560);
                        }
                    }
                }
                // Per-unit updates run only while map objects exist and the leader is alive.
                if (unitCount > 0 && unitHealth[0] > 0) {
                    updateUnit(deltaTime, unit);
                }
            }
        }

        // Toggles isFrozen on the leader. With a target and actionType not 1, the change spreads
        // to the whole squad: freezing puts everyone in mode 1 and staggers followers by 400 and
        // 800; unfreezing resets followers to their slots.
        if (fireRequested) {
            fireRequested = false;
            isFrozen[0] = !isFrozen[0];
            hitCount[0] = 2;
            unitTimers[0] = 0;

            if (GameScreen.demoMode) {
                if (isFrozen[0]) {
                    // In demo mode, freezing plays one of two sounds chosen at random.
                    Utils.playSound(nextRandomInRange(0, 1) == 0 ? -29 : -32);
                }
            }

            if (unitTarget[0] != -1 && actionType != 1) {
                alertLevel = alarmTimer2;
                if (isFrozen[0]) {
                    for (byte unit = 0; unit < 3; unit++) {
                        unitMode[unit] = 1;
                        if (unit != 0 && !isFrozen[unit]) {
                            objY2[unit] = (unit * 400);
                            approachTarget(unit);
                        }
                    }
                } else {
                    for (byte unit = 0; unit < 3; unit++) {
                        unitMode[unit] = 0;
                        if (unit != 0) {
                            isFrozen[unit] = false;
                            unitTimers[unit] = 0;
                            seekTarget(unit);
                        }
                    }
                }
            } else {
                // Without a usable target, the leader is always left frozen with hitCount 1.
                isFrozen[0] = true;
                hitCount[0] = 1;
                unitTimers[0] = 0;
            }
        }
    }

    /**
     * Returns true to make updateUnits stop for this frame. checkTileEvent is tried first, and
     * followers never go beyond it.
     */
    private static boolean tryOccupy(final byte unit, final int tileX, final int tileY) {
        if (checkTileEvent(unit, tileX, tileY)) {
            return true;
        }
        if (unit != 0) {
            return false;
        }
        byte i = 1;
        while (i < 3) {
            // The leader stepping onto a dead follower's tile selects that follower and builds a
            // menu when costIndex is above 0; the loop keeps going and does not return.
            if (unitHealth[i] < 1 && tileX == unitTileX2[i] && tileY == unitTileY2[i] && costIndex > 0) {
                selectedUnit = i;
                actionPending = true;
                actionKinds[1] = 1;
                buildMenu();
            }
            ++i;
        }
        for (int k = 0; k < unitCount; ++k) {
            // Picks the first living map object within 20 pixels on both axes whose state is
            // neither 0 nor 1, or whose mode is 4, and whose state is not 3.
            if (unitHp[k] >= 1 && ((unitState[k] != 1 && unitState[k] != 0) || enemyMode[k] == 4) && unitState[k] != 3 && Math.abs((posX >> 8) - cellX[k]) < 20 && Math.abs((posY >> 8) - cellY[k]) < 20) {
                // An object in mode 4 is turned into state 2 and released, and it stops being the
                // leader's target.
                if (unitState[k] != 2 && enemyMode[k] == 4) {
                    unitState[k] = 2;
                    enemyMode[k] = 0;
                    releaseUnit(k);
                    if (unitTarget[0] == k) {
                        unitTarget[0] = -1;
                        isFrozen[0] = false;
                    }
                }
                if (unitState[k] == 2) {
                    // The 3000 countdown starts only when the focus moves to a new object, so
                    // staying near the same object does not refresh it.
                    if (k != activeEntity) {
                        focusTimer[k] = 3000;
                    }
                    activeEntity = k;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sends each living follower out along the cursorIndex direction from the leader, at distances
     * from unit+2 to unit+5 tiles. A moveCost of 99 gives up on that follower, while a blocked
     * tile or the last step settles one tile short.
     */
    private static void planPincer() {
        boolean moved = false;
        for (byte unit = 0; unit < 3; ++unit) {
            if (unit != 0 && unitHealth[unit] >= 1) {
                boolean found = false;
                byte targetX = 0;
                byte targetY = 0;
                for (byte step = 1; step < 5; ++step) {
                    final byte distance = (byte)(unit + 1 + step);
                    targetX = (byte)(unitTileX2[0] + dirDx[cursorIndex] * distance);
                    targetY = (byte)(unitTileY2[0] + dirDx2[cursorIndex] * distance);
                    final byte mc = moveCost(targetX, targetY, unitTileX2[unit], unitTileY2[unit], (byte)4, true);
                    if (mc == 99) {
                        break;
                    }

                    if (!isPassable(targetX, targetY, false) || step == 4) {
                        // Example: leader at (10,10), unit 1, direction 6; (13,10) is tested
                        // first, and if it is impassable the unit goes to (12,10).
                        targetX = (byte)(unitTileX2[0] + dirDx[cursorIndex] * (distance - 1));
                        targetY = (byte)(unitTileY2[0] + dirDx2[cursorIndex] * (distance - 1));
                        found = true;
                        break;
                    }
                }
                if (found) {
                    moveUnitTo(unit, targetX, targetY, false);
                    flags2[unit] = 2;
                    moved = true;
                }
            }
        }
        if (moved) {
            addMessage(162, enemyX[0], enemyY[0] - 2560);
        }
    }

    /**
     * Places a follower at a slot beside the leader, based on the leader's travel direction. Unit
     * 1 tries offset 3 and then 4, and unit 2 tries 5 and then 4; the loop ends early by setting i
     * to 3.
     */
    private static void seekTarget(final byte unit) {
        if (unit == 0) {
            return;
        }
        final byte leaderX = unitTileX2[0];
        final byte leaderY = unitTileY2[0];

        byte targetX = 0;
        byte targetY = 0;
        boolean found = false;
        for (int i = 0; i < 3; ++i) {
            byte direction;
            if (unit == 1) {
                direction = wrapDirection(objDir[0], (byte)(i == 0 ? 3 : 4));
            } else {
                direction = wrapDirection(objDir[0], (byte)(i == 0 ? 5 : 4));
            }
            // On a special tile, the slot is shifted by one tile on both axes.
            targetX = (byte)(leaderX + dirDx[direction] + ((animFrame[unit] == 0) ? 0 : 1));
            targetY = (byte)(leaderY + dirDx2[direction] + ((animFrame[unit] == 0) ? 0 : 1));

            if (isPassable(targetX, targetY, true)) {
                i = 3;
                found = true;
            }
        }
        if (found) {
            // The unit stays put when the slot is farther from the leader on both axes than where
            // it already stands.
            if (Math.abs(targetX - leaderX) > Math.abs(unitTileX2[unit] - leaderX) && Math.abs(targetY - leaderY) > Math.abs(unitTileY2[unit] - leaderY)) {
                return;
            }
            moveUnitTo(unit, targetX, targetY, false);
        }
    }

    /**
     * Does nothing when the unit is already on the target or the target is impassable. With
     * checkBlocked, it also refuses tiles held by a living map object whose state is not 2 or 3.
     */
    private static void moveUnitTo(final byte unit, final byte targetX, final byte targetY, final boolean checkBlocked) {
        if ((unitTileX2[unit] != targetX || unitTileY2[unit] != targetY) && isPassable(targetX, targetY, true)) {
            boolean free = true;
            if (checkBlocked) {
                for (int i = 0; i < unitCount; ++i) {
                    if (unitHp[i] >= 1 && unitState[i] != 3 && unitState[i] != 2 && unitTileXs[i] == targetX && unitTileYs[i] == targetY) {
                        free = false;
                        break;
                    }
                }
            }

            if (free) {
                // storePath is called right after findPath for this unit; only a true result
                // switches the unit into path-following state 2 and marks it as moving.
                findPath(unitTileX2[unit], unitTileY2[unit], targetX, targetY);
                if (storePath(unit, 0)) {
                    unitState2[unit] = 2;
                    dying[unit] = true;
                }
            }
        }
    }

    /**
     * A follower with no target inherits the leader's target. The do-while makes four random
     * attempts, with attempts 0 to 3, before falling back to seekTarget.
     */
    private static void approachTarget(final byte unit) {
        if (unitTarget[unit] == -1) {
            unitTarget[unit] = unitTarget[0];
        }

        if (unitTarget[unit] != -1) {
            final short target = unitTarget[unit];
            byte targetX;
            byte targetY;
            byte attempts = 0;

            do {
                // When sharing the leader's target, the chosen side depends on the leader's
                // facing: 0, 7 and 1 give y minus 1 or 2, 6 gives x minus, 2 gives x plus, and any
                // other facing gives y plus.
                if (unitTarget[unit] == unitTarget[0]) {
                    final byte heading = facing[0];
                    if (heading == 0 || heading == 7 || heading == 1) {
                        targetX = (byte)(unitTileXs[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                        targetY = (byte)(unitTileYs[target] - nextRandomInRange(1, 2));
                    } else if (heading == 6) {
                        targetX = (byte)(unitTileXs[target] - nextRandomInRange(1, 2));
                        targetY = (byte)(unitTileYs[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                    } else if (heading == 2) {
                        targetX = (byte)(unitTileXs[target] + nextRandomInRange(1, 2));
                        targetY = (byte)(unitTileYs[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                    } else {
                        targetX = (byte)(unitTileXs[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                        targetY = (byte)(unitTileYs[target] + nextRandomInRange(1, 2));
                    }
                } else {
                    targetX = (byte)(unitTileXs[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                    targetY = (byte)(unitTileYs[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                }

                // A moveCost of 99 abandons the approach entirely, without falling back to
                // seekTarget.
                if (moveCost(targetX, targetY, unitTileX2[unit], unitTileY2[unit], (byte)4, true) == 99) {
                    return;
                }

                if (canPlaceUnit(unit, targetX, targetY)) {
                    moveUnitTo(unit, targetX, targetY, true);
                    return;
                }
            } while (++attempts <= 3);
            seekTarget(unit);
        } else {
            seekTarget(unit);
        }
    }

    /**
     * True only for the values 1, 3, 5 and 7; for example, 2 or 9 give false.
     */
    private static final boolean isTraversable(final byte b) {
        return b == 5 || b == 3 || b == 7 || b == 1;
    }
}
