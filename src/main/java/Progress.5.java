/*
 * Runs the per-frame combat logic for up to three controlled units against a pool of map entities.
 * Each update clears a shared four-slot candidate list and refills it, ordered by movement cost,
 * with reachable entities, nearby tiles of one type and flagged action-table rows. It then picks a
 * target and resolves a hit, a special strike, a miss or a cleared target. Unit 0 is steered by a
 * selection index and pendingAction, while the other two units take the first reachable entity and
 * otherwise fall back to approaching unit 0's target. Damage, kills and alerts feed back into the
 * entity arrays, group retreat rolls and counters that persist between calls.
 */
import javax.microedition.lcdui.Graphics;

public final class Progress {
    public static int phase;
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] tileMap = null;
    private static short[][] tileFlags = null;
    private static final short[] directionAngles = { 90, 135, 180, 225, 270, 315, 0, 45 };
    /**
     * Direction tables are indexed 0..7; dirDx and dirDx2 hold the same step values as dirDeltaY
     * and dirDy.
     */
    public static byte[] dirDx = { 0, -1, -1, -1, 0, 1, 1, 1 };
    public static byte[] dirDx2 = { 1, 1, 0, -1, -1, -1, 0, 1 };
    public static final short[] badgeSprites = { 363, 365, 366, 362, 360, 361, 359, 364 };
    public static final short[] frameIds = { 54, 54, 54, 54, 55, 55, 55, 55 };
    private static int frameCounter = 0;
    private static byte cursorIndex;
    private static Graphics graphics;
    private static byte[] tileTypes;
    public static byte autoAdvance;
    public static int score;
    public static boolean alertActive;
    public static final short[] spriteIds = { 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255 };
    /**
     * Per-unit arrays of length 3 are indexed by controlled unit; slot 0 is the one driven by the
     * selection queue and pendingAction.
     */
    private static int[] enemyX = new int[3];
    private static int[] enemyY = new int[3];
    private static byte[] unitTileX2 = new byte[3];
    private static byte[] unitTileY2 = new byte[3];
    private static boolean[] dying = new boolean[3];
    private static byte[] facing = new byte[3];
    private static byte[] unitState2 = new byte[3];
    private static byte[] unitMode = new byte[3];
    private static byte[] flags2 = new byte[3];
    private static boolean[] enemyDead = new boolean[3];
    private static byte[] unitAnimFrame = new byte[3];
    private static byte[] objGroup = new byte[3];
    private static byte[] objFlag = new byte[3];
    private static boolean[] isFrozen = new boolean[3];
    private static byte[] hitCount = new byte[3];
    /**
     * unitTimers runs while a unit is frozen and wraps to 0 at 160; objY2 is a cooldown that
     * counts down to 0, gates the next hit and is reset to 250 after each one.
     */
    private static int[] unitTimers = new int[3];
    private static int[] objY2 = new int[3];
    /**
     * Entity index each unit is attacking, or -1 when it has none.
     */
    private static short[] unitTarget = new short[3];
    /**
     * bestTarget and cursorY hold unit 0's selected action-table row and packed tile cell (y *
     * mapWidth + x), each -1 when unused.
     */
    private static short bestTarget;
    private static short cursorY;
    /**
     * Damage ranges indexed by step 0..4, with the low bound from speedSteps2 and the high bound
     * from accelSteps; for example, step 2 rolls between 5 and 7 plus roadX.
     */
    private static final byte[] speedSteps2 = { 0, 3, 5, 7, 10 };
    private static final byte[] accelSteps = { 2, 5, 7, 9, 12 };
    private static int alarmTimer2;
    private static int alertLevel;
    /**
     * pendingAction shifts unit 0's selection index on the next update; it is set to 1 after a
     * tile or action-table strike.
     */
    private static byte pendingAction = 0;
    private static boolean fastMode = false;
    private static int[] unitHealth = new int[3];
    public static byte[] roadX = new byte[3];
    private static byte actionIndex2;
    /**
     * Offsets by facing (row) and spread 0..2 (column), reaching one to three tiles out along each
     * axis; the signs match dirDeltaY and dirDy.
     */
    private static final byte[][] dirOffsetsA = {
        { 0, 0, 0 },
        { -1, -2, -3 },
        { -1, -2, -3 },
        { -1, -2, -3 },
        { 0, 0, 0 },
        { 1, 2, 3 },
        { 1, 2, 3 },
        { 1, 2, 3 }
    };
    private static final byte[][] dirOffsetsB = {
        { 1, 2, 3 },
        { 1, 2, 3 },
        { 0, 0, 0 },
        { -1, -2, -3 },
        { -1, -2, -3 },
        { -1, -2, -3 },
        { 0, 0, 0 },
        { 1, 2, 3 }
    };
    /**
     * The four-slot candidate queue. moveDx holds the candidate type (0 entity, 1 entity in state
     * 2 or mode 4, 2 tile, 3 action row), lastAttackInfo holds its cost with 99 meaning empty, and
     * queueValue holds its target index or -1.
     */
    private static byte[] moveDx = new byte[4];
    private static byte[] lastAttackInfo = new byte[4];
    private static int[] queueValue = new int[4];
    private static byte actionType;
    /**
     * Countdown in time units; while it is above 0, unit 0 makes no new selection. killUnit sets
     * it to 500 when unit 0's target dies.
     */
    private static int shadeCount;
    private static int moveX = 0;
    private static int moveY = 0;
    private static final byte[] dirDeltaY = { 0, -1, -1, -1, 0, 1, 1, 1 };
    private static final byte[] dirDy = { 1, 1, 0, -1, -1, -1, 0, 1 };
    /**
     * Percent chances per trigger type, used by triggerSpecialAction's roll against 0..99.
     */
    private static final byte[] costTable = { 20, 50, 30, 40, 40 };
    /**
     * attackRanges, attackBounds and damageSteps are indexed by alertNearbyUnits' position
     * argument; for position 3, the -99 inner range and -1 step leave only the outer band in
     * effect.
     */
    private static final byte[] attackRanges = { 2, 1, 1, -99 };
    private static final byte[] attackBounds = { 4, 2, 2, 3 };
    private static final byte[] damageSteps = { 0x2, 0x3, 0x4, -1 };
    /**
     * Entity arrays, each sized unitCount, describe the map entities that units target; unitHp
     * below 0 marks a removed entity.
     */
    private static int[] unitKind;
    private static byte[] entityGroup;
    private static int[] entityPixelX;
    private static int[] entityPixelY;
    private static byte[] unitTileXs;
    private static byte[] unitTileYs;
    private static byte[] entityDir;
    private static int[] focusTimer;
    private static byte[] attackCounter;
    private static byte[] unitState;
    private static byte[] enemyMode;
    private static short[] unitTargetIndex;
    private static int[] unitHp;
    private static boolean[] objFlagA;
    private static boolean[] enemyFlag;
    private static boolean[] enemyHidden;
    private static int[] distB;
    private static int unitCount;
    private static long startTime = System.currentTimeMillis();
    private static byte[] actionIndices;
    private static int actionCount;
    private static byte[][] actionTable;
    private static int[][] costMatrix = new int[20][3];

    /**
     * Runs one update for the given unit. It rebuilds the candidate queue, chooses a target and
     * then takes at most one of these steps: resolve a hit, fire unit 0's special strike, strike a
     * random tile, or clear the target. Only unit 0 scans tiles and action rows, uses the
     * selection index and can pick non-entity targets.
     */
    private static void updateUnit(int timeDelta, byte index) {
        // Units with flags2 equal to 1 are skipped entirely, so their timers and targets stay as
        // they were.
        if (flags2[index] == 1) {
            return;
        }
        // While frozen, the animation timer wraps every 160 and the hit cooldown drains toward 0,
        // clamped there so the zero check further down can match.
        if (isFrozen[index]) {
            unitTimers[index] += timeDelta;
            if (unitTimers[index] >= 160) {
                unitTimers[index] = 0;
            }
            objY2[index] -= timeDelta;
            if (objY2[index] <= 0) {
                objY2[index] = 0;
            }
        }
        // The queue is shared by all units, so each update starts from empty and sees only this
        // unit's candidates.
        clearQueue();
        // sCostMap collects type 0 entities in scan order, not cost order; non-zero units attack
        // its first entry.
        short[] sCostMap = new short[unitCount];
        byte index2 = 0;
        byte enemyCostMapCount = 0;
        for (short unit = 0; unit < unitCount; unit++) {
            // An entity is considered only if its hp is 0 or more, it is not in state 3 and
            // isFlagClear holds on its tile. directionTile must also return 1, and moveCost with
            // limit 4 must not return 99.
            if (unitHp[unit] >= 0 && unitState[unit] != 3 && isFlagClear(unitTileXs[unit], unitTileYs[unit])) {
                byte direction = directionTile(unitTileX2[index], unitTileY2[index], unitTileXs[unit], unitTileYs[unit], facing[index]);
                if (direction == 1) {
                    direction = moveCost(unitTileX2[index], unitTileY2[index], unitTileXs[unit], unitTileYs[unit], (byte) 4, false);
                    if (direction != 99) {
                        // Entities in state 2 or mode 4 are queued as type 1 and never enter
                        // sCostMap, so other units cannot pick them.
                        if (unitState[unit] != 2 && enemyMode[unit] != 4) {
                            enqueueAction((byte) 0, direction, unit);
                            sCostMap[index2] = unit;
                            index2++;
                        } else {
                            enqueueAction((byte) 1, direction, unit);
                            enemyCostMapCount++;
                        }
                    }
                }
            }
        }
        byte objectCostMapCount = 0;
        byte actionCostMapCount = 0;
        if (index == 0) {
            // Scan the tiles around the player for targetable objects.
            for (int tileY = unitTileY2[0] - 4 - 2; tileY < unitTileY2[0] + 4 + 2; tileY++) {
                // The window spans six tiles before to five tiles after the unit on each axis, and
                // tileY + 1 must stay inside the map.
                for (int tileX = unitTileX2[0] - 4 - 2; tileX < unitTileX2[0] + 4 + 2; tileX++) {
                    int tileIndex;
                    if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY + 1 < mapHeight && tileFlags[tileY][tileX] != -1
                            && isFlagClear((byte) tileX, (byte) tileY)
                            && (tileIndex = tileIndexAt((byte) tileX, (byte) tileY)) >= 0 && tileTypes[tileIndex] == 7) {
                        // Reach is measured to the tile's neighbour on the unit's side, one step
                        // toward the unit on each axis, and narrow tiles drop the x step. For
                        // example, a unit at (10,8) and a tile at (7,8) give dx 3 and stepX 1, so
                        // the cost is measured to (8,8).
                        int dx = unitTileX2[index] - tileX;
                        int stepX = dx == 0 ? 0 : dx < 0 ? -1 : 1;
                        if (isNarrowTile((byte) tileX, (byte) tileY)) {
                            stepX = 0;
                        }
                        int dy = unitTileY2[index] - tileY;
                        int stepY = dy == 0 ? 0 : dy < 0 ? -1 : 1;
                        byte cost;
                        if ((cost = moveCost(unitTileX2[index], unitTileY2[index], (byte) (tileX + stepX), (byte) (tileY + stepY), (byte) 5, false)) != 99) {
                            // Tiles are queued by packed cell index tileY * mapWidth + tileX,
                            // which is decoded later with % and /.
                            enqueueAction((byte) 2, cost, tileY * mapWidth + tileX);
                            objectCostMapCount++;
                        }
                    }
                }
            }
            for (int i = 0; i < actionCount; i++) {
                int action = actionIndices[i] & 0xFF;
                // Action rows qualify when column 6 is 12, flag bit 2 is set and bit 16 is clear.
                if (actionTable[action][6] == 12 && (actionTable[action][4] & 2) != 0 && (actionTable[action][4] & 16) == 0) {
                    byte actionX = (byte) (actionTable[action][0] & 0xFF);
                    byte actionY = (byte) (actionTable[action][1] & 0xFF);
                    byte cost;
                    if (directionTile(unitTileX2[index], unitTileY2[index], actionX, actionY, facing[index]) == 1
                            && (cost = moveCost(unitTileX2[index], unitTileY2[index], actionX, actionY, (byte) 4, false)) != 99) {
                        enqueueAction((byte) 3, cost, action);
                        actionCostMapCount++;
                    }
                }
            }
        }
        int total = index2 + enemyCostMapCount + objectCostMapCount + actionCostMapCount;
        // pendingAction moves unit 0's selection within the at most four queued candidates and
        // wraps both ways. With total 3, index 2 plus 1 becomes 0, and index 0 minus 1 becomes 2.
        if (index == 0 && pendingAction != 0) {
            shadeCount = 0;
            if (total >= 4) {
                total = 4;
            }
            actionIndex2 += pendingAction;
            pendingAction = 0;
            actionIndex2 = actionIndex2 <= total - 1 && total != 0 ? actionIndex2 < 0 ? (byte) (total - 1) : actionIndex2 : (byte) 0;
        } else if (index == 0 && pendingAction == 0 && total <= actionIndex2 && shadeCount <= 0) {
            // Without a pending move, an index past the end is reset only once shadeCount has run
            // out.
            actionIndex2 = 0;
        }
        boolean canAttack = true;
        if (index == 0) {
            cursorY = -1;
            bestTarget = -1;
            unitTarget[index] = -1;
            // While shadeCount is positive, no selection is made and the countdown drains by
            // timeDelta.
            if (shadeCount > 0) {
                canAttack = false;
                shadeCount -= timeDelta;
            } else {
                // pickNextAction also sets actionType, which decides whether unitTarget, cursorY
                // or bestTarget receives the result; type 0 targets do not turn the unit.
                short next = pickNextAction();
                if (next == -1) {
                    canAttack = false;
                } else if (actionType == 0 || actionType == 1) {
                    unitTarget[index] = next;
                    if (!dying[index] && actionType != 0) {
                        updateMoveCost(unitTileXs[unitTarget[index]], unitTileYs[unitTarget[index]]);
                    }
                } else if (actionType == 2) {
                    cursorY = next;
                    if (!dying[index]) {
                        // Decodes the packed cell: with mapWidth 20, cell 47 gives x 7 and y 2.
                        updateMoveCost((byte) (cursorY % mapWidth), (byte) (cursorY / mapWidth));
                    }
                } else if (actionType == 3) {
                    bestTarget = next;
                    if (!dying[index]) {
                        updateMoveCost((byte) (actionTable[bestTarget][0] & 255), (byte) (actionTable[bestTarget][1] & 255));
                    }
                }
            }
        } else {
            canAttack = true;
            // Other units take the first type 0 entity found, regardless of cost order.
            if (index2 == 0) {
                unitTarget[index] = -1;
                canAttack = false;
            } else {
                unitTarget[index] = sCostMap[0];
            }
        }
        if (index == 0 && unitTarget[index] != -1) {
            int dx = Math.abs(enemyX[index] - entityPixelX[unitTarget[index]]);
            int dy = Math.abs(enemyY[index] - entityPixelY[unitTarget[index]]);
            // fixedSqrt's result is shifted right 8 bits to give the distance. When alarmTimer2
            // drops below 0 it reloads to 1000 - (2 * distance - 80) * 4, so distance 40 gives
            // 1000 and distance 100 gives 520.
            int distance = fixedSqrt(dx * dx + dy * dy) >> 8;
            alarmTimer2 -= timeDelta;
            if (alarmTimer2 < 0) {
                alarmTimer2 = 1000 - (((distance << 1) - 80) * 4);
            }
        }
        // A non-zero unit with no target drops to mode 0, and it moves toward unit 0's target if
        // unit 0 is frozen on one and unitState2 is not 2.
        if (index != 0 && !canAttack) {
            unitTarget[index] = -1;
            unitMode[index] = 0;
            if (index != 0 && isFrozen[0] && unitTarget[0] != -1 && unitState2[index] != 2) {
                approachTarget(index);
            }
        } else if (index != 0 && canAttack && !isFrozen[index] && (enemyFlag[unitTarget[index]] || isFrozen[0])) {
            // A unit starts attacking with two hits when its target has enemyFlag set or unit 0 is
            // already attacking.
            isFrozen[index] = true;
            unitTimers[index] = 0;
            hitCount[index] = 2;
        }
        // alertLevel is held at 1000 whenever unit 0 is not attacking.
        if (!isFrozen[0]) {
            alertLevel = 1000;
        }
        // A hit lands once the cooldown reaches 0. Unit 0 takes this branch only for type 0
        // targets, because actionType is unit 0's last pick, while non-zero units always pass that
        // check.
        if (isFrozen[index] && objY2[index] == 0 && unitTarget[index] != -1 && (actionType == 0 || index != 0)) {
            hitCount[index] = (byte) (hitCount[index] - 1);
            if (hitCount[index] <= 0) {
                isFrozen[index] = false;
            }
            objY2[index] = 250;
            short target = unitTarget[index];
            int damage;
            // Sharing a tile with the target rolls from the top step, between 10 and 12.
            if (unitTileX2[index] == unitTileXs[target] && unitTileY2[index] == unitTileYs[target]) {
                damage = nextRandomInRange(speedSteps2[4], accelSteps[4]);
            } else {
                // The step falls as alertLevel rises: alertLevel 1000 gives 1000 / 1001 = 0, so
                // step 0, while alertLevel 199 gives 5, then 4 after the decrement. Dying or a
                // hidden target halves the step.
                int step = 1000 / (alertLevel + 1);
                if (step > 5) {
                    step = 5;
                }
                if (step > 0) {
                    step--;
                }
                if (dying[index] || enemyHidden[target]) {
                    step >>= 1;
                }
                if (!isFrozen[0]) {
                    damage = nextRandomInRange(0, 2 + (roadX[index] >> 2));
                } else {
                    damage = nextRandomInRange(speedSteps2[step], accelSteps[step] + roadX[index]);
                }
            }
            // fastMode takes one off the roll; a result of 0 or less misses and instead strikes a
            // random tile next to the target.
            int amount = damage - (fastMode ? 1 : 0);
            if (amount > 0) {
                applyDamage(target, amount);
                // A killed target ends the update here, since killUnit has already cleared every
                // unit's reference to it.
                if (unitHp[target] <= 0) {
                    return;
                }
            } else {
                moveRandomly(unitTileXs[target], unitTileYs[target]);
            }
            // A surviving target that is not already in state 1 is activated against the attacker.
            if (unitState[target] != 1) {
                activateEntity(target, index, true, true);
            }
            return;
        }
        // Unit 0's strike on a type 1, 2 or 3 candidate spends all remaining hits at once and sets
        // both the cooldown and the timer, so it fires once per attack.
        if (index == 0 && shadeCount <= 0 && hitCount[index] > 0 && canAttack && isFrozen[index] && actionType != 0) {
            hitCount[index] = 0;
            objY2[index] = 250;
            unitTimers[index] = 160;
            switch (actionType) {
                case 1:
                // Type 1 candidates are killed outright, without a damage roll.
                killUnit(unitTarget[0]);
                break;
                case 2: {
                    short cell = cursorY;
                    impactAt(cell % mapWidth, cell / mapWidth);
                    pendingAction = 1;
                    break;
                }
                case 3: {
                    short action = bestTarget;
                    impactAt(actionTable[action][0] & 255, actionTable[action][1] & 255);
                    // Clearing bit 2 keeps the row out of later scans, and entities that point at
                    // the row through unitTargetIndex are released from it.
                    actionTable[action][4] &= ~2;
                    updateCounters((byte) 11);
                    for (int i = 0; i < unitCount; i++) {
                        if (unitTargetIndex[i] == action) {
                            unitTargetIndex[i] = -1;
                        }
                    }
                    // pendingAction 1 advances the selection on the next update.
                    pendingAction = 1;
                    break;
                }
                default:
                break;
            }
            // The queue is cleared so that no candidate from this strike is read before the next
            // rebuild.
            clearQueue();
            return;
        }
        // When unit 0 is attacking with nothing to hit, it spends one hit on a nearby tile in its
        // facing direction.
        if (index == 0 && hitCount[index] > 0 && !canAttack && isFrozen[index]) {
            hitCount[index] = (byte) (hitCount[index] - 1);
            objY2[index] = 250;
            unitTimers[index] = 160;
            // Try a few random spots in front of the player.
            for (byte attempt = 0; attempt < 4; attempt++) {
                byte fromX = unitTileX2[index];
                byte fromY = unitTileY2[index];
                // spread picks a column of dirOffsetsA and dirOffsetsB, so facing must be 0..7 and
                // spread 0..2.
                byte spread = (byte) nextRandomInRange(0, 2);
                byte hitX = (byte) (fromX + dirOffsetsA[facing[index]][spread]);
                byte hitY = (byte) (fromY + dirOffsetsB[facing[index]][spread]);
                // The tile and the one below it must be inside the map, and the tile below must be
                // reachable within cost 4. After four failed tries the hit is spent with no
                // impact.
                if (hitX >= 0 && hitX < mapWidth && hitY >= 0 && hitY + 1 < mapHeight
                        && moveCost(unitTileX2[index], unitTileY2[index], hitX, (byte) (hitY + 1), (byte) 4, false) != 99) {
                    impactAt(hitX, hitY);
                    // A landed miss alerts entities with position 3, which only uses the outer
                    // band in alertNearbyUnits.
                    alertNearbyUnits(hitX, hitY, (byte) 3);
                    return;
                }
            }
            return;
        }
        // With no target, the unit stops attacking and its timer restarts.
        if (unitTarget[index] == -1) {
            isFrozen[index] = false;
            unitTimers[index] = 0;
            return;
        }
        // Unit 0 attacking with a non-zero actionType loses a hit here; once the hits are spent,
        // it stops and the selection returns to the first slot.
        if (index == 0 && isFrozen[index] && actionType != 0) {
            hitCount[index] = (byte) (hitCount[index] - 1);
            if (hitCount[index] <= 0) {
                actionIndex2 = 0;
                isFrozen[index] = false;
            }
        }
    }

    /**
     * Turns unit 0 to face the destination tile and copies that facing to every unit without a
     * target, so idle units follow unit 0's heading.
     */
    private static void updateMoveCost(byte destX, byte destY) {
        byte i;
        byte direction = directionOf(unitTileX2[0], unitTileY2[0], destX, destY);
        facing[0] = direction;
        for (i = 0; i < 3; i++) {
            if (unitTarget[i] == -1) {
                facing[i] = facing[0];
            }
        }
    }

    // Keeps up to four candidate targets ordered by cost.
    private static boolean enqueueAction(byte type, byte attackLevel, int targetIndex) {
        // Entries are sorted by ascending cost. A new entry goes before the first slot whose cost
        // is equal or higher, shifting later slots down and dropping the last; with costs 2, 5,
        // 99, 99, cost 3 lands in slot 1 and gives 2, 3, 5, 99. A repeated type and target pair,
        // or a cost above all four slots, is rejected with false.
        for (byte i = 0; i < 4; i++) {
            for (byte j = 0; j < 4; j++) {
                if (moveDx[j] == type && queueValue[j] == targetIndex) {
                    return false;
                }
            }
            if (lastAttackInfo[i] >= attackLevel) {
                if (i < 3) {
                    for (byte j = 3; j > i; j--) {
                        lastAttackInfo[j] = lastAttackInfo[j - 1];
                        moveDx[j] = moveDx[j - 1];
                        queueValue[j] = queueValue[j - 1];
                    }
                }
                lastAttackInfo[i] = attackLevel;
                moveDx[i] = type;
                queueValue[i] = targetIndex;
                return true;
            }
        }
        return false;
    }

    private static short pickNextAction() {
        // The search starts at the selection index, so a higher index skips cheaper candidates;
        // empty slots have queueValue -1.
        for (byte i = actionIndex2; i < 4; i++) {
            if (queueValue[i] > -1) {
                actionType = moveDx[i];
                return (short) queueValue[i];
            }
        }
        actionType = -1;
        return -1;
    }

    /**
     * Cost 99 marks a free slot, so any reachable candidate sorts ahead of it.
     */
    private static void clearQueue() {
        for (byte i = 0; i < 4; i++) {
            moveDx[i] = -1;
            queueValue[i] = -1;
            lastAttackInfo[i] = 99;
        }
    }

    /**
     * Picks a tile next to the given one. Each offset comes from nextRandomInRange(-1, 1), and a
     * zero sum forces offsetA to 1, so (0,0) becomes (1,0) and (-1,1) becomes (1,1). A further
     * roll swaps the axes, and off-map picks are dropped.
     */
    private static final void moveRandomly(byte fromX, byte fromY) {
        byte offsetA = (byte) nextRandomInRange(-1, 1);
        byte offsetB = (byte) nextRandomInRange(-1, 1);
        if (offsetA + offsetB == 0) {
            offsetA = 1;
        }
        byte toX;
        byte toY;
        if (nextRandomInRange(0, 2) == 1) {
            toX = (byte) (fromX + offsetA);
            toY = (byte) (fromY + offsetB);
        } else {
            toX = (byte) (fromX + offsetB);
            toY = (byte) (fromY + offsetA);
        }
        if (toX >= 0 && toX < mapWidth && toY >= 0 && toY < mapHeight) {
            impactAt(toX, toY);
        }
    }

    /**
     * Damages the controlled unit at unitIndex: damage is halved on level 1 and ignored on level
     * 0. When health drops below 1 and autoAdvance is 0, the unit's enemyDead flag and animation
     * frame are reset, counter 10 is updated and unit 0 is reset.
     */
    private static final void damageUnit(byte unitIndex, int amount) {
        if (Game.currentLevel == 1) {
            amount >>= 1;
        }
        if (Game.currentLevel == 0) {
            return;
        }
        unitHealth[unitIndex] -= amount;
        spawnBurst(enemyX[unitIndex], enemyY[unitIndex], (byte) 6, 360, 3, 0, 10);
        if (unitHealth[unitIndex] < 1 && autoAdvance == 0) {
            enemyDead[unitIndex] = false;
            unitAnimFrame[unitIndex] = 0;
            updateCounters((byte) 10);
            if (unitIndex == 0) {
                resetPlayerUnit();
            }
        }
    }

    /**
     * Ends unit 0's attack, clearing its hits and timer, and then calls setState with 3 and 148.
     */
    private static final void resetPlayerUnit() {
        isFrozen[0] = false;
        hitCount[0] = 0;
        unitTimers[0] = 0;
        if (Game.demoMode) {
            Effects.trigger(-33);
        }
        setState((byte) 3, 148);
    }

    /**
     * The step length is deltaTime times distance, scaled by 1000/1414 when isTraversable holds
     * for the direction, then shifted right 5 bits. Distance 100 scales to 70, and with deltaTime
     * 32 the step is 32 * 70 >> 5 = 70, added along dirDeltaY and dirDy. The position is clamped
     * at 0, and clampMove runs only when checkAndFadeEnemies is set.
     */
    private static void moveCamera(int deltaTime, byte tankUnitType, int distance, boolean checkAndFadeEnemies) {
        int i = deltaTime * (isTraversable(tankUnitType) ? distance * 1000 / 1414 : distance) >> 5;
        moveX += dirDeltaY[tankUnitType] * i;
        moveY += dirDy[tankUnitType] * i;
        if (moveX < 0) {
            moveX = 0;
        }
        if (moveY < 0) {
            moveY = 0;
        }
        if (checkAndFadeEnemies) {
            clampMove(moveX, moveY);
        }
    }

    /**
     * The hit flags the entity in objFlagA and shows a burst; hp at or below 0 routes to killUnit.
     */
    private static void applyDamage(int enemyIndex, int amount) {
        unitHp[enemyIndex] -= amount;
        objFlagA[enemyIndex] = true;
        spawnBurst(entityPixelX[enemyIndex], entityPixelY[enemyIndex], (byte) 6, 360, 3, 0, 10);
        if (unitHp[enemyIndex] <= 0) {
            killUnit(enemyIndex);
        }
    }

    /**
     * Marks the entity removed with hp -1, which the scans in updateUnit skip. Counter 2 counts
     * entities that were in state 0 or 1, and counter 4 counts the rest.
     */
    private static void killUnit(int index) {
        if (index == -1) {
            return;
        }
        unitHp[index] = -1;
        if (unitState[index] == 1 || unitState[index] == 0) {
            updateCounters((byte) 2);
        } else {
            updateCounters((byte) 4);
        }
        if (Game.currentLevel == 3 && unitKind[index] == 4) {
            setState((byte) 3, 160);
        }
        // The group check runs after the hp is set to -1, so this entity counts toward its group's
        // total but not toward the living.
        releaseUnit(index);
        if (entityGroup[index] != -1) {
            triggerSpecialAction(index, (byte) 1);
        }
        // Losing unit 0's target pauses its selection for 500 time units through shadeCount.
        if (index == unitTarget[0]) {
            shadeCount = 500;
        }
        // Every unit aimed at the dead entity is released; non-zero units then approach unit 0's
        // target if it has one.
        for (byte unit = 0; unit < 3; unit++) {
            if (index == unitTarget[unit]) {
                unitTarget[unit] = -1;
                unitMode[unit] = 0;
                if (unit != 0 && unitTarget[0] != -1) {
                    approachTarget(unit);
                }
            }
        }
    }

    /**
     * Kinds 3, 4 and 6 and type -1 never react. Type 1 runs a group check; any other type rolls
     * costTable[type] percent and, on success, sets only this entity to state 2.
     */
    private static void triggerSpecialAction(int unitIndex, byte type) {
        if (unitKind[unitIndex] == 6 || unitKind[unitIndex] == 4 || unitKind[unitIndex] == 3 || type == -1) {
            return;
        }
        if (type == 1) {
            byte totalCount = 0;
            byte totalAlive = 0;
            // totalCount is at least 1, because the entity matches its own group, so the
            // percentage never divides by zero.
            for (int i = 0; i < unitCount; i++) {
                if (entityGroup[i] == entityGroup[unitIndex]) {
                    totalCount++;
                    if (unitHp[i] > 0 && unitState[i] != 2 && unitState[i] != 3) {
                        totalAlive++;
                    }
                }
            }
            // The group breaks when one member is left alive or fewer than 34 percent are; for
            // example, 2 of 6 gives 200 / 6 = 33. A roll below costTable[1], which is 50, must
            // then pass as well.
            if ((totalAlive == 1 || ((totalAlive * 100) / totalCount) < 34) && nextRandomInRange(0, 99) < costTable[type]) {
                for (int i = 0; i < unitCount; i++) {
                    // Every eligible living member of the group goes to state 2 and is released,
                    // and unit 0 stops attacking any of them.
                    if (!(unitKind[i] == 6 || unitKind[i] == 4 || unitKind[i] == 3 || entityGroup[i] != entityGroup[unitIndex] || unitHp[i] <= 0 || unitState[i] == 3)) {
                        unitState[i] = 2;
                        releaseUnit(i);
                        if (unitTarget[0] == i) {
                            unitTarget[0] = -1;
                            isFrozen[0] = false;
                        }
                    }
                }
            }
        } else if (nextRandomInRange(0, 99) < costTable[type]) {
            unitState[unitIndex] = 2;
            releaseUnit(unitIndex);
            if (unitTarget[0] == unitIndex) {
                unitTarget[0] = -1;
            }
        }
    }

    /**
     * Makes entities react to an event at a tile. The cost from each living, active entity to the
     * event tile's neighbour on its side decides its band. Within attackRanges[position], the
     * entity rolls triggerSpecialAction and, unless it is now in state 2, switches to state 1 and
     * mode 4 with fresh timers; within attackBounds[position], it is drawn toward the tile.
     */
    private static void alertNearbyUnits(byte tileX, byte tileY, byte position) {
        for (int unit = 0; unit < unitCount; unit++) {
            if (unitHp[unit] >= 1 && unitState[unit] != 3 && unitState[unit] != 2 && isFlagClear(unitTileXs[unit], unitTileYs[unit])) {
                int i = unitTileXs[unit] - tileX;
                if (i == 0) {
                    i = 0;
                } else if (i < 0) {
                    i = -1;
                } else {
                    i = 1;
                }
                int i2 = unitTileYs[unit] - tileY;
                if (i2 == 0) {
                    i2 = 0;
                } else if (i2 < 0) {
                    i2 = -1;
                } else {
                    i2 = 1;
                }
                // Costs are limited to 4, and 99 means unreachable.
                byte distance = moveCost(unitTileXs[unit], unitTileYs[unit], (byte) (tileX + i), (byte) (tileY + i2), (byte) 4, false);
                if (distance != 99) {
                    if (distance <= attackRanges[position]) {
                        triggerSpecialAction(unit, damageSteps[position]);
                        if (unitState[unit] != 2) {
                            distB[unit] = 2000;
                            enemyHidden[unit] = false;
                            enemyFlag[unit] = false;
                            unitState[unit] = 1;
                            enemyMode[unit] = 4;
                            focusTimer[unit] = 1000;
                            attackCounter[unit] = 0;
                            // Any unit attacking this entity stops, so its next attack starts
                            // again with fresh hits.
                            for (byte m = 0; m < 3; m++) {
                                if (unitTarget[m] == unit && isFrozen[m]) {
                                    isFrozen[m] = false;
                                }
                            }
                            if (isFlagClear(unitTileXs[unit], unitTileYs[unit])) {
                                if (unitKind[unit] != 6 && nextRandomInRange(0, 2) == 0) {
                                    // Sometimes adds message 151 plus a random offset, placed 2560
                                    // above the entity.
                                    addMessage(151 + nextRandomInRange(0, 4), entityPixelX[unit], (entityPixelY[unit] - 2560));
                                }
                            }
                        }
                    } else if (distance <= attackBounds[position]) {
                        // For position 3, an entity that is not yet in state 1 records the tile in
                        // objGroup[0] and objFlag[0], faces it and takes mode 1; for other
                        // positions, it is activated against unit 0.
                        if (position == 3 && unitState[unit] != 1) {
                            objGroup[0] = tileX;
                            objFlag[0] = tileY;
                            entityDir[unit] = directionOf(unitTileXs[unit], unitTileYs[unit], tileX, tileY);
                            enemyMode[unit] = 1;
                            enemyFlag[unit] = false;
                        } else if (unitState[unit] != 1) {
                            activateEntity(unit, (byte) 0, true, false);
                        }
                    }
                }
            }
        }
    }
}
