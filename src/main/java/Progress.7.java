/*
 * Runs a tile-based battle on 20-pixel tiles: enemies wander, chase party members or retreat, a
 * thrown object flies, bounces and explodes, and health bars are drawn through the shared lcdui
 * Graphics. Positions are pixels shifted left by 8, and a tile is that pixel value divided by 20.
 * assignTargets picks a party member or a retreat for each enemy, and updateUnits2 steps each
 * enemy through its unitState and eventTypes, walking stored waypoints through moveUnit.
 * updateBattle moves the thrown object and, when it explodes, damages party members and enemies by
 * path distance; drawThrownItem renders it. All state sits in static arrays indexed by enemy or by
 * party member 0 to 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Progress {
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] tileMap = (byte[][]) null;
    private static final short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};
    public static byte[] dirDx = {1, 1, 0, -1, -1, -1, 0, 1};
    public static final short[] frameIds = {54, 54, 54, 54, 55, 55, 55, 55};
    private static int actionCursor = 0;
    private static int frameCounter;
    private static byte dataMode;
    private static byte bossEnergy;
    private static byte miniPhase;
    private static Graphics graphics;
    public static byte currentMode;
    public static boolean activeFlag;
    public static Image screenImage;
    public static final short[] spriteIds = {243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255};
    private static int[] spriteLayout = new int[3];
    /**
     * Tile column and row of each of the three party members; enemies path toward these and blasts
     * measure distance from them.
     */
    private static byte[] bossTileX = new byte[3];
    private static byte[] bossTileY = new byte[3];
    /**
     * moveUnit tests keyPressed[2] together with focusEnemy[0] and clears keyPressed[2] once the
     * focused enemy enters a new tile.
     */
    private static byte[] keyPressed = new byte[3];
    /**
     * Number of enemies targeting each party member; assignTargets skips a member that already has
     * 2, and releaseUnit gives the slot back.
     */
    private static byte[] attackerCount = new byte[3];
    private static int[] partyValues = new int[3];
    private static short[] focusEnemy = new short[3];
    /**
     * Health of each party member; a member below 1 is never chosen as a target.
     */
    private static int[] unitHealth = new int[3];
    /**
     * Scratch position shared by moveUnit, moveCamera and clampMove; moveUnit loads an enemy's
     * position here and reads the moved value back.
     */
    private static int screenX = 0;
    private static int screenY = 0;
    /**
     * X and y offsets per direction index 0 to 7, subtracted from an anchor point to set a chasing
     * enemy's goal.
     */
    private static final byte[] directionForward = {0, -1, -1, -1, 0, 1, 1, 1};
    private static final byte[] directionHeight = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Row is chosen by eventDurations[enemy]; only column 0 is read here, as a speed that moveUnit
     * multiplies by 20. The last row has speed 0, so enemies of that row take the non-walking
     * branch of updateUnits2.
     */
    private static final byte[][] unitStats = {{18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50},
            {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50}, {0, 30, 2, 0, 50}};
    /**
     * Per-enemy row into unitStats; row 6 never claims a target and is returned to unitState 0
     * when it turns.
     */
    private static int[] eventDurations;
    /**
     * Enemy position in pixels shifted left by 8.
     */
    private static int[] enemyPosX;
    private static int[] enemyPosY;
    /**
     * Whole-pixel copies of the enemy position written by moveUnit.
     */
    private static int[] shakeCounter;
    private static int[] shakeDx;
    private static byte[] tileXs;
    private static byte[] tileYs;
    /**
     * Bounds of each enemy's wander box: x from enemySaveX to enemySaveY, y from enemySaveXheight
     * to enemySaveYheight; an enemySaveX of -1 or less means no box.
     */
    private static byte[] enemySaveX;
    private static byte[] enemySaveXheight;
    private static byte[] enemySaveY;
    private static byte[] enemySaveYheight;
    /**
     * Latest sightState result from assignTargets, reset to 0 each pass.
     */
    private static byte[] doorSaveXext;
    private static byte[] directions;
    /**
     * Milliseconds added while the enemy walks a path.
     */
    private static int[] movementFlag;
    /**
     * Per-enemy countdown in milliseconds; a wait ends when it drops below 0.
     */
    private static int[] savedTileX;
    /**
     * Counts the turns made while looking around in eventTypes 4.
     */
    private static byte[] events;
    /**
     * Damage by path distance 0 to 3 from a blast; farther or unreachable targets take none.
     */
    private static final byte[] bossAttackDamage = {5, 4, 2, 1};
    /**
     * Thrown object position in pixels shifted left by 8, or -1 when there is none.
     */
    private static int selectMiddleX;
    private static int selectMiddleY;
    /**
     * Direction components of the throw; each is negated when that axis hits a wall.
     */
    private static int throwDx;
    private static int comboCounter;
    /**
     * Throw speed, halved on every bounce.
     */
    private static int comboMax;
    /**
     * Milliseconds spent in the current comboType phase.
     */
    private static int nowCombo;
    /**
     * 0 means no thrown object, 1 flying, 2 about to explode.
     */
    private static byte comboType;
    /**
     * Height of the thrown object above its shadow, at the same <<8 scale.
     */
    private static int bottomScroll;
    /**
     * Grows by elapsed each tick while flying; its eighth is taken off the height, so the fall
     * speeds up.
     */
    private static int keyboardDownTimer;
    /**
     * Friction on the ground; grows with time and with each bounce.
     */
    private static int messageAreaHeight;
    /**
     * 0 wanders, 1 chases; enemies in 2 or 3 are skipped by all updates here.
     */
    private static byte[] unitState;
    /**
     * Sub-state inside unitState: 0 idle, 1 waiting on the countdown, 2 walking the stored path, 4
     * looking around.
     */
    private static byte[] eventTypes;
    /**
     * Row into anchorPoints, or -1 when the enemy has no anchor.
     */
    private static short[] anchorIndex;
    private static int[] unitHp;
    /**
     * True while the enemy is pursuing a member found by assignTargets.
     */
    private static boolean[] engaged;
    /**
     * True while the enemy is walking a path.
     */
    private static boolean[] enemyType;
    /**
     * Set to 1000 by planRetreat; a retreat or a new activateEntity is only started while it is 0
     * or less.
     */
    private static int[] deathRemainderHealth;
    /**
     * Index of the party member being chased, or -1.
     */
    private static byte[] unitTarget;
    /**
     * Path distance to the nearest eligible member found by assignTargets, 99 when none.
     */
    private static byte[] directionTimer;
    /**
     * Index of the next waypoint in doorSaveX and doorSaveHeight.
     */
    private static byte[] doorSaveY;
    private static byte[][] doorSaveX;
    private static byte[][] doorSaveHeight;
    /**
     * Number of stored waypoints for each enemy.
     */
    private static byte[] pathLength;
    private static int enemiesIndex;
    /**
     * Set to 3000 when the thrown object explodes.
     */
    private static int messageTimer;
    /**
     * Hold the blast position after an explosion.
     */
    private static int summonAnim;
    private static int summonTimer;
    private static byte[][] anchorPoints;
    private static int[][] effectSlots = new int[20][3];
    /**
     * When subState is 3, fixedX and fixedY give a position enemies retreat from.
     */
    private static int subState;
    private static int fixedX;
    private static int fixedY;

    /**
     * Draws nothing when value is 0 or less. Outline and fill are centred on x and use half the
     * given height; the fill colour comes from comparing level against 80 and 60, and the fill
     * width is value/maxValue of width-1 in 16.16 fixed point, e.g. value 25, maxValue 100, width
     * 41 gives (25<<16)/100 = 16384, times 40 = 655360, >>16 = 10 pixels.
     */
    public static final void drawHealthBar(int x, int y, int width, int height, int maxValue, int value) {
        if (value <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.drawRect(x - (width >> 1), y, width, (height >> 1) - 1);
        int level;
        if ((level = 100 - ((maxValue << 16) / (value << 16) * 10 >> 32)) > 80) {
            graphics.setColor(1874688);
        } else if (level > 60) {
            graphics.setColor(16752640);
        } else {
            graphics.setColor(11141120);
        }
        graphics.fillRect(x - (width >> 1) + 1, y + 1, (value << 16) / maxValue * (width - 1) >> 16, (height >> 1) - 2);
    }

    // Draws the thrown object's shadow and the object lifted by its height.
    private static final void drawThrownItem() {
        switch (comboType) {
            case 1:
                {
                    int pixelX = selectMiddleX >> 8;
                    int pixelY = selectMiddleY >> 8;
                    graphics.setColor(2236962);
                    // The 3x3 square marks the ground point, and sprite 162 is raised above it by
                    // bottomScroll, e.g. a bottomScroll of 2560 lifts it 10 pixels.
                    graphics.fillRect(toScreen(pixelX, false) - 1, toScreen(pixelY, true) - 1, 3, 3);
                    SpriteDrawer.draw(toScreen(pixelX, false) - 1, toScreen(selectMiddleY - bottomScroll >> 8, true) - 1, 162);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Advances every active enemy by elapsed milliseconds; dead enemies, unitState 2 or 3, and
     * enemies on tiles failing isFlagClear are skipped. eventTypes works as a sub-state, so one
     * enemy's behaviour this tick depends on both fields and on the countdown in savedTileX.
     */
    private static void updateUnits2(int elapsed) {
        for (int enemy = 0; enemy < enemiesIndex; enemy++) {
            if (unitHp[enemy] <= 0 || unitState[enemy] == 3 || unitState[enemy] == 2 || !isFlagClear(tileXs[enemy], tileYs[enemy]))
                continue;
            // Enemies with speed 0 never walk: they only count down and change direction, and a
            // row-6 enemy drops back to unitState 0 when its turn or its look-around ends.
            if (unitStats[eventDurations[enemy]][0] == 0) {
                enemyType[enemy] = false;
                savedTileX[enemy] -= elapsed;

                if (eventTypes[enemy] == 4) {
                    if (savedTileX[enemy] < 0) {
                        savedTileX[enemy] = 1000;

                        events[enemy]++;

                        if (events[enemy] > 4) {
                            eventTypes[enemy] = 1;

                            if (eventDurations[enemy] == 6) {
                                unitState[enemy] = 0;

                            }
                        }
                    }
                } else if (savedTileX[enemy] < 0) {
                    savedTileX[enemy] = nextRandomInRange(1250, 5000);

                    // Rolls again until the result differs from the old direction, so a turn
                    // always changes facing.
                    byte oldDirection = directions[enemy];
                    while (oldDirection == directions[enemy]) {
                        directions[enemy] = (byte)nextRandomInRange(0, 7);

                    }
                    if (eventDurations[enemy] == 6) {
                        deathRemainderHealth[enemy] = 0;
                        unitState[enemy] = 0;
                    }
                }
                continue;
            }
            switch (unitState[enemy]) {
            case 0:
                switch (eventTypes[enemy]) {
                case 0:
                    enemyType[enemy] = false;
                    break;

                case 1:
                    enemyType[enemy] = false;
                    savedTileX[enemy] -= elapsed;
                    if (savedTileX[enemy] < 0) {
                        savedTileX[enemy] = nextRandomInRange(1250, 5000);

                        // With a wander box and a roll other than 3, up to five random tiles in
                        // the box are tried; a target must be reachable (moveCost not 99), inside
                        // the map, passable, not the current tile and not of tileValue 8. With no
                        // box or a roll of 3 the enemy only turns; if no candidate passes it waits
                        // for the next countdown.
                        if (enemySaveX[enemy] > -1 && nextRandomInRange(0, 3) != 3) {
                            byte targetX = (byte)nextRandomInRange(enemySaveX[enemy], enemySaveY[enemy]);
                            byte targetY = (byte)nextRandomInRange(enemySaveXheight[enemy], enemySaveYheight[enemy]);
                            boolean found = false;
                            for (byte attempt = 0; attempt < 5; attempt++) {
                                if (moveCost(tileXs[enemy], tileYs[enemy], targetX, targetY, (byte)4, true) != 99 && targetX >= 0 && targetY >= 0 && targetX < mapWidth && targetY < mapHeight && isPassable(targetX, targetY, true) && (tileXs[enemy] != targetX || tileYs[enemy] != targetY) && tileValue(targetX, targetY) != 8) {
                                    found = true;
                                    break;
                                }
                                targetX = (byte)nextRandomInRange(enemySaveX[enemy], enemySaveY[enemy]);
                                targetY = (byte)nextRandomInRange(enemySaveXheight[enemy], enemySaveYheight[enemy]);
                            }

                            if (found) {
                                findPath(tileXs[enemy], tileYs[enemy], targetX, targetY);

                                // eventTypes becomes 2 only if storePath accepts the path;
                                // otherwise the enemy keeps waiting.
                                if (storePath(enemy, 1)) {
                                    eventTypes[enemy] = 2;
                                }
                                break;
                            }
                            eventTypes[enemy] = 1;
                            break;
                        }
                        eventTypes[enemy] = 1;
                        byte oldDirection = directions[enemy];
                        while (oldDirection == directions[enemy])
                            directions[enemy] = (byte)nextRandomInRange(0, 7);
                    }
                    break;

                case 2:
                    movementFlag[enemy] += elapsed;
                    enemyType[enemy] = true;
                    // Reaching pathLength ends the walk. A waypoint is consumed on the tick the
                    // enemy stands on its tile, and the move toward the next one starts on the
                    // following tick.
                    if (pathLength[enemy] == doorSaveY[enemy]) {
                        eventTypes[enemy] = 1;
                        break;
                    }
                    byte stepX = doorSaveX[enemy][doorSaveY[enemy]];
                    byte stepY = doorSaveHeight[enemy][doorSaveY[enemy]];
                    if (tileXs[enemy] == stepX && tileYs[enemy] == stepY) {
                        doorSaveY[enemy]++;
                        break;
                    }
                    directions[enemy] = directionTo(tileXs[enemy], tileYs[enemy], stepX, stepY);
                    moveUnit(enemy, elapsed);
                    break;
                }

                break;

            case 1:
                switch (eventTypes[enemy]) {
                case 0:
                    enemyType[enemy] = false;
                    break;

                case 1:
                    enemyType[enemy] = false;
                    // A directionTimer of 99 means assignTargets found no eligible member; the
                    // enemy then waits one countdown and falls back to wandering.
                    if (directionTimer[enemy] == 99 || unitTarget[enemy] == -1) {
                        engaged[enemy] = false;
                        savedTileX[enemy] -= elapsed;
                        if (savedTileX[enemy] < 0) {
                            savedTileX[enemy] = nextRandomInRange(1250, 5000);

                            eventTypes[enemy] = 1;
                            unitState[enemy] = 0;
                        }
                        break;
                    }
                    byte target = unitTarget[enemy];
                    byte goalX = bossTileX[target];
                    byte goalY = bossTileY[target];
                    // With an anchor the goal is the anchor tile minus the offsets of the current
                    // direction, not the member's tile; without one, an unreachable or tileValue-8
                    // goal ends the chase.
                    if (anchorIndex[enemy] > -1) {
                        byte anchorX = (byte)(anchorPoints[anchorIndex[enemy]][0] & 0xff);
                        byte anchorY = (byte)(anchorPoints[anchorIndex[enemy]][1] & 0xff);
                        goalX = (byte)(anchorX - directionForward[directions[enemy]]);
                        goalY = (byte)(anchorY - directionHeight[directions[enemy]]);

                    } else if (moveCost(tileXs[enemy], tileYs[enemy], goalX, goalY, (byte)4, true) == 99 || tileValue(goalX, goalY) == 8) {
                        eventTypes[enemy] = 1;
                        unitState[enemy] = 0;
                        savedTileX[enemy] = nextRandomInRange(1250, 5000);
                        engaged[enemy] = false;
                        break;
                    }
                    // Already at the goal: no path is stored and the goal is checked again next
                    // tick.
                    if (tileXs[enemy] == goalX && tileYs[enemy] == goalY) {
                        break;
                    }
                    findPath(tileXs[enemy], tileYs[enemy], goalX, goalY);
                    if (storePath(enemy, 1)) {
                        eventTypes[enemy] = 2;

                    }
                    break;

                case 2:
                    enemyType[enemy] = true;
                    movementFlag[enemy] += elapsed;
                    // When the nearest member is 2 or fewer path steps away, the enemy stops
                    // walking but stays engaged.
                    if (directionTimer[enemy] != 99) {
                        if (directionTimer[enemy] <= 2) {
                            enemyType[enemy] = false;
                            engaged[enemy] = true;
                            break;
                        }
                        engaged[enemy] = true;
                    }
                    byte nextX = doorSaveX[enemy][doorSaveY[enemy]];
                    byte nextY = doorSaveHeight[enemy][doorSaveY[enemy]];
                    // Reaching a waypoint advances the index and keeps moving in the current
                    // direction this tick; running past pathLength returns to sub-state 1, which
                    // plans a fresh path to the target's current tile.
                    if (tileXs[enemy] == nextX && tileYs[enemy] == nextY) {
                        doorSaveY[enemy]++;
                        if (doorSaveY[enemy] >= pathLength[enemy]) {
                            eventTypes[enemy] = 1;
                            break;
                        }
                        moveUnit(enemy, elapsed);

                        break;
                    }
                    directions[enemy] = directionTo(tileXs[enemy], tileYs[enemy], nextX, nextY);
                    moveUnit(enemy, elapsed);
                    break;

                // Turns every 1000 ms; after the fifth turn it resets the count and waits with a
                // new countdown, staying in unitState 1.
                case 4:
                    savedTileX[enemy] -= elapsed;
                    if (savedTileX[enemy] < 0) {
                        savedTileX[enemy] = 1000;

                        events[enemy]++;
                        byte oldDirection = directions[enemy];
                        while (oldDirection == directions[enemy]) {
                            directions[enemy] = (byte)nextRandomInRange(0, 7);

                        }
                        if (events[enemy] > 4) {
                            events[enemy] = 0;
                            savedTileX[enemy] = nextRandomInRange(1250, 5000);
                            eventTypes[enemy] = 1;
                        }
                    }
                    break;
                }

                break;
            }
        }
    }

    /**
     * Moves one enemy along directions[enemy] at its unitStats speed times 20 by loading its
     * position into screenX/screenY, calling moveCamera and reading the result back. A tile is the
     * pixel divided by 20, e.g. position 25600 is pixel 100, tile 5.
     */
    private static void moveUnit(int enemy, int elapsed) {
        int speed = unitStats[eventDurations[enemy]][0] * 20;
        int posX = enemyPosX[enemy];
        int posY = enemyPosY[enemy];
        screenX = posX;
        screenY = posY;
        moveCamera(elapsed, directions[enemy], speed, true);
        byte tileX = (byte)(screenX / 20 >> 8);
        byte tileY = (byte)(screenY / 20 >> 8);
        // Compared before tileXs and tileYs are overwritten below, so unitCount(2) runs once, on
        // the tick the focused enemy changes tile.
        if ((tileXs[enemy] != tileX || tileYs[enemy] != tileY) && keyPressed[2] == 1 && enemy == focusEnemy[0]) {
            keyPressed[2] = 0;
            unitCount((byte)2);

        }
        enemyPosX[enemy] = screenX;
        enemyPosY[enemy] = screenY;
        shakeCounter[enemy] = screenX >> 8;
        shakeDx[enemy] = screenY >> 8;
        tileXs[enemy] = (byte)(shakeCounter[enemy] / 20);
        tileYs[enemy] = (byte)(shakeDx[enemy] / 20);
    }

    // State 1: the thrown object flies and bounces off walls; state 2: it explodes.
    private static void updateBattle(int elapsed) {
        switch (comboType) {
        case 1:
            // After 3000 ms of flight the object switches to exploding wherever it is.
            nowCombo += elapsed;
            if (nowCombo >= 3000) {
                comboType = 2;
                nowCombo = 0;
                return;
            }
            // Once on the ground, elapsed is cut by a 32nd of the friction, never below 1, so the
            // object rolls ever more slowly.
            keyboardDownTimer += elapsed;
            bottomScroll -= keyboardDownTimer >> 3;
            if (bottomScroll <= 0) {
                bottomScroll = 0;
                messageAreaHeight += elapsed;
                elapsed -= messageAreaHeight >> 5;
                if (elapsed < 1)
                    elapsed = 1;
            }
            // Moves in steps of at most 5 ms so a large elapsed cannot skip past a wall tile. Each
            // step adds direction times step times comboMax >> 18, e.g. throwDx 65536, step 5,
            // comboMax 1000 gives 65536 * 5000 >> 18 = 1250, about 4.9 pixels.
            while (elapsed > 0) {
                int step = elapsed;
                if (elapsed > 5)
                    step = 5;

                elapsed -= step;
                int distance = step * comboMax;
                int nextX = selectMiddleX + (throwDx * distance >> 18);
                int nextY = selectMiddleY + (comboCounter * distance >> 18);
                int tileX = (selectMiddleX >> 8) / 20;
                int tileY = (selectMiddleY >> 8) / 20;
                int nextTileX = (nextX >> 8) / 20;
                int nextTileY = (nextY >> 8) / 20;
                // Each axis is tested alone against tiles of value 1 or 6; a hit halves comboMax,
                // adds friction, reverses that axis and keeps the old coordinate, so a corner can
                // bounce both axes.
                if (tileValue((byte)nextTileX, (byte)tileY) == 1 || tileValue((byte)nextTileX, (byte)tileY) == 6) {
                    comboMax >>= 1;
                    messageAreaHeight += elapsed << 1;
                    throwDx = -throwDx;
                    nextX = selectMiddleX;
                }
                if (tileValue((byte)tileX, (byte)nextTileY) == 1 || tileValue((byte)tileX, (byte)nextTileY) == 6) {
                    comboMax >>= 1;
                    messageAreaHeight += elapsed << 1;
                    comboCounter = -comboCounter;
                    nextY = selectMiddleY;
                }
                selectMiddleX = nextX;
                selectMiddleY = nextY;

            }

            break;

        case 2:
            nowCombo += elapsed;
            // The blast waits 90 ms, then records its position and calls updateUnit on the tiles
            // at offsets -1 and 0 on each axis.
            if (nowCombo >= 90) {
                addEvent(selectMiddleX, selectMiddleY, 800, (byte)0, 880, 0);

                messageTimer = 3000;
                summonAnim = selectMiddleX;
                summonTimer = selectMiddleY;
                int tileX = (selectMiddleX >> 8) / 20;
                int tileY = (selectMiddleY >> 8) / 20;
                for (int dy = -1; dy < 1; dy++) {
                    for (int dx = -1; dx < 1; dx++)
                        updateUnit(tileX + dx, tileY + dy);

                }

                // Party members and active enemies within path distance 0 to 3 of the blast tile
                // take bossAttackDamage by that distance, 5, 4, 2 or 1; a distance of 99 is
                // excluded.
                for (byte member = 0; member < 3; member++) {
                    byte distance;
                    if ((distance = moveCost((byte)tileX, (byte)tileY, bossTileX[member], bossTileY[member], (byte)4, false)) != 99 && distance < 4) {
                        damageParty(member, bossAttackDamage[distance]);

                    }
                }
                for (int enemy = 0; enemy < enemiesIndex; enemy++) {
                    byte distance;
                    if (unitHp[enemy] >= 1 && unitState[enemy] != 3 && unitState[enemy] != 2 && isFlagClear(tileXs[enemy], tileYs[enemy])
                            && (distance = moveCost((byte)tileX, (byte)tileY, tileXs[enemy], tileYs[enemy], (byte)4, false)) != 99 && distance < 4) {
                        applyDamage(enemy, bossAttackDamage[distance]);

                    }
                }
                // comboType 0 stops both updating and drawing until a new throw sets it again.
                comboType = 0;
                nowCombo = 0;
                selectMiddleX = -1;
                selectMiddleY = -1;
            }
            break;

        default:
            break;
        }
    }

    // Keeps the position in screenX/screenY out of blocked neighbouring tiles.
    private static void clampMove(int x, int y) {
        // The tile under test comes from screenX/screenY, while the pushed coordinates come from x
        // and y.
        byte tileX = (byte)(screenX / 20 >> 8);
        byte tileY = (byte)(screenY / 20 >> 8);
        boolean clamped = false;
        byte[] offsetX = {0, 1, 0, -1, 1, -1, -1, 1};
        byte[] offsetY = {-1, 0, 1, 0, 1, 1, -1, -1};
        // Neighbours are checked as N, E, S, W, SE, SW, NW, NE; only the first blocked one the
        // point is within 1280 (5 pixels at the <<8 scale) of is corrected. E.g. a blocked tile
        // above at row 3 has its bottom edge at pixel 80, so y is raised to (80<<8)+1280 = 21760.
        for (int dir = 0; dir < 8; dir++) {
            byte checkX = (byte)(tileX + offsetX[dir]);
            byte checkY = (byte)(tileY + offsetY[dir]);
            if (isBlocked(checkX, checkY)) {
                if (offsetX[dir] == 0 && offsetY[dir] == -1) {
                    if (y < (checkY * 20 + 20 << 8) + 1280) {
                        y = (checkY * 20 + 20 << 8) + 1280;
                        clamped = true;
                        break;
                    }
                }
                else if (offsetX[dir] == 1 && offsetY[dir] == 0) {
                    if (x > (checkX * 20 << 8) - 1280) {
                        x = (checkX * 20 << 8) - 1280;
                        clamped = true;
                        break;
                    }
                }
                else if (offsetX[dir] == 0 && offsetY[dir] == 1) {
                    if (y > (checkY * 20 << 8) - 1280) {
                        y = (checkY * 20 << 8) - 1280;
                        clamped = true;
                        break;
                    }
                }
                else if (offsetX[dir] == -1 && offsetY[dir] == 0) {
                    if (x < (checkX * 20 + 20 << 8) + 1280) {
                        x = (checkX * 20 + 20 << 8) + 1280;
                        clamped = true;
                        break;
                    }
                }
                else if (offsetX[dir] == 1 && offsetY[dir] == 1) {
                    if (x > (checkX * 20 << 8) - 1280 && y > (checkY * 20 << 8) - 1280) {
                        x = (checkX * 20 << 8) - 1280;
                        y = (checkY * 20 << 8) - 1280;
                        clamped = true;
                        break;
                    }
                }
                else if (offsetX[dir] == -1 && offsetY[dir] == 1) {
                    if (x < (checkX * 20 + 20 << 8) + 1280 && y > (checkY * 20 << 8) - 1280) {
                        x = (checkX * 20 + 20 << 8) + 1280;
                        y = (checkY * 20 << 8) - 1280;
                        clamped = true;
                        break;
                    }
                }
                else if (offsetX[dir] == -1 && offsetY[dir] == -1) {
                    if (x < (checkX * 20 + 20 << 8) + 1280 && y < (checkY * 20 + 20 << 8) + 1280) {
                        x = (checkX * 20 + 20 << 8) + 1280;
                        y = (checkY * 20 + 20 << 8) + 1280;
                        clamped = true;
                        break;
                    }
                }
                else if (offsetX[dir] == 1 && offsetY[dir] == -1 && x > (checkX * 20 << 8) - 1280 && y < (checkY * 20 + 20 << 8) + 1280) {
                    x = (checkX * 20 << 8) - 1280;
                    y = (checkY * 20 + 20 << 8) + 1280;
                    clamped = true;
                    break;
                }
            }
        }

        // Both coordinates are written back together, so an uncorrected axis takes the value
        // passed in.
        if (clamped) {
            screenX = x;
            screenY = y;
        }
    }

    /**
     * Frees the enemy's claim on a party member so another enemy can take that slot, and returns a
     * living enemy outside states 2 and 3 to wandering.
     */
    private static void releaseUnit(int enemy) {
        if (unitTarget[enemy] != -1) {
            attackerCount[unitTarget[enemy]]--;
            unitTarget[enemy] = -1;
        }
        if (unitHp[enemy] > 0 && unitState[enemy] != 3 && unitState[enemy] != 2)
            unitState[enemy] = 0;
    }

    /**
     * For each active enemy, picks the nearest party member by moveCost that has health and fewer
     * than 2 attackers; strict < keeps the lowest index on ties and never picks 99. The distance
     * is kept in directionTimer for updateUnits2.
     */
    private static void assignTargets() {
        for (int enemy = 0; enemy < enemiesIndex; enemy++) {
            if (unitHp[enemy] >= 1 &&
                unitState[enemy] != 3 && unitState[enemy] != 2 && isFlagClear(tileXs[enemy], tileYs[enemy])) {

                byte nearest = -1;
                byte nearestDistance = 99;

                doorSaveXext[enemy] = 0;
                directionTimer[enemy] = 99;
                byte fixedDistance = 99;
                // Only in subState 3 is the distance to the fixedX/fixedY tile measured; otherwise
                // it stays 99 and no retreat is planned.
                if (subState == 3) {
                    fixedDistance = moveCost(tileXs[enemy], tileYs[enemy], (byte)(fixedX / 20 >> 8), (byte)(fixedY / 20 >> 8), (byte)4, false);
                }
                for (byte member = 0; member < 3; member++) {
                    byte distance;
                    if (attackerCount[member] < 2 && unitHealth[member] >= 1 && (distance = moveCost(bossTileX[member], bossTileY[member], tileXs[enemy], tileYs[enemy], (byte)4, false)) < nearestDistance) {
                        nearestDistance = distance;
                        nearest = member;

                    }
                }
                directionTimer[enemy] = nearestDistance;
                if (nearestDistance < 4) {
                    byte sight = sightState(tileXs[enemy], tileYs[enemy], bossTileX[nearest], bossTileY[nearest], directions[enemy]);
                    doorSaveXext[enemy] = sight;
                    // A sightState result below 1 may lead to a retreat; only a result of exactly
                    // 1 claims the member, and row 6 or a looking-around enemy never claims one.
                    if (sight < 1) {
                        if (fixedDistance < 4 && deathRemainderHealth[enemy] <= 0 && unitState[enemy] == 0 && eventTypes[enemy] != 2) {
                            planRetreat(enemy);

                        }
                    }
                    else if (eventDurations[enemy] != 6 && eventTypes[enemy] != 4 && doorSaveXext[enemy] == 1) {
                        // attackerCount changes only when the target changes, and later enemies in
                        // this loop already see the new count.
                        if (unitTarget[enemy] == -1)
                            attackerCount[nearest]++;
                        else if (unitTarget[enemy] != -1 && unitTarget[enemy] != nearest) {
                            attackerCount[unitTarget[enemy]]--;
                            attackerCount[nearest]++;
                        }
                        unitTarget[enemy] = nearest;
                        // activateEntity runs only for a wandering enemy with no retreat pending.
                        if (deathRemainderHealth[enemy] <= 0 && unitState[enemy] == 0)
                            activateEntity(enemy, nearest, false, true);

                    }
                }
                else if (fixedDistance < 4 && deathRemainderHealth[enemy] <= 0 && unitState[enemy] == 0 && eventTypes[enemy] != 2) {
                    // Retreat needs the threat within 4 steps, no pending retreat, unitState 0 and
                    // no walk in progress.
                    planRetreat(enemy);

                }
            }
        }
    }

    /**
     * Sets the 1000 cooldown first, so assignTargets plans no new retreat while it stays above 0,
     * even if no path is found. Candidates lie nextRandomInRange(1, 4) tiles from the enemy on
     * each axis, away from the threat, and toward smaller coordinates when level with it; attempt
     * 0 only generates, so at most five candidates are tested.
     */
    private static void planRetreat(int enemy) {
        deathRemainderHealth[enemy] = 1000;
        byte threatX = (byte)(fixedX / 20 >> 8);
        byte threatY = (byte)(fixedY / 20 >> 8);

        // A sightState of -1 abandons the retreat.
        if (sightState(tileXs[enemy], tileYs[enemy], threatX, threatY,
                        directions[enemy]) == -1)
            return;
        byte targetX = threatX;
        byte targetY = threatY;
        boolean found = false;
        for (byte attempt = 0; attempt < 6; attempt++) {
            if (attempt != 0 && isPassable(targetX, targetY, false) &&
                isFlagClear(targetX, targetY) && targetX >= 0 &&
                targetY >= 0 && targetX < mapWidth &&
                targetY < mapHeight) {
                found = true;
                break;
            }
            if (tileXs[enemy] - threatX > 0)
                targetX = (byte)(tileXs[enemy] + nextRandomInRange(1, 4));
            else
                targetX = (byte)(tileXs[enemy] - nextRandomInRange(1, 4));
            if (tileYs[enemy] - threatY > 0)
                targetY = (byte)(tileYs[enemy] + nextRandomInRange(1, 4));
            else
                targetY = (byte)(tileYs[enemy] - nextRandomInRange(1, 4));

        }
        // storePath runs only when findPath returns true; eventTypes 2 then makes updateUnits2
        // walk the stored waypoints.
        if (found &&
            findPath(tileXs[enemy], tileYs[enemy], targetX, targetY) && storePath(enemy, 1)) {
            eventTypes[enemy] = 2;
        }
    }
}
