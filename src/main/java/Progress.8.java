/*
 * Runs a tile-based skirmish in which three player slots (arrays of length 3) face a variable list
 * of enemy entities (arrays sized elsewhere and indexed below unitCount). updateEntities ticks
 * each enemy's reload timer, rolls hit chance and damage against the player slot it is locked
 * onto, and can start a projectile sequence for kind 5. activateEntity wakes an enemy and the idle
 * members of its group. findPath runs A* over the tile grid, using isPassable and isBlocked for
 * walls, and storePath copies the result into a per-unit waypoint buffer. Drawing goes through a
 * small queue: buildQueue fills it via enqueueAction, sortQueue can order it by y, and
 * processQueue draws it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Progress {

	/**
	 * Read by processQueue, which hides the preview in phases 3, 4 and 5, and by enqueueAction,
	 * which drops its tile-above check in phase 7.
	 */
	public static int phase;
	/**
	 * Grid size; a node index for A* is y * mapWidth + x.
	 */
	private static byte mapWidth;
	private static byte mapHeight;
	public static byte[][] tileMap = (byte[][]) null;
	private static final short[] directionAngles = {
		90, 135, 180, 225, 270, 315, 0, 45
	};
	public static byte[] dirDx2 = {
		1, 1, 0, -1, -1, -1, 0, 1
	};
	public static final short[] frameIds = {
		54, 54, 54, 54, 55, 55, 55, 55
	};
	private static int frameCounter = 0;
	private static byte cameraX2;
	private static byte cursorY2;
	private static byte countCFlagged;
	private static Graphics graphics;
	private static byte[] levels;
	public static byte autoAdvance;
	public static int score;
	public static boolean alertActive;
	public static Image spriteSheet;
	private static int animTicks;
	private static int frameCounter2 = 0;
	public static final short[] spriteIds = {
		243, 244, 245, 246, 247, 248, 249, 250, 251, 252,
		253, 254, 255
	};
	/**
	 * Length-3 arrays from here are indexed by player slot; slot 0 is handled differently in
	 * places, e.g. it never gets approachTarget when hit.
	 */
	private static int[] enemyX = new int[3];
	private static int[] enemyY = new int[3];
	private static int[] unitTileX = new int[3];
	private static int[] unitTileY = new int[3];
	private static byte[] unitTileX2 = new byte[3];
	private static byte[] unitTileY2 = new byte[3];
	private static boolean[] dying = new boolean[3];
	private static byte[] facing = new byte[3];
	private static byte[] unitState2 = new byte[3];
	private static byte[] unitMode = new byte[3];
	private static byte[] flags2 = new byte[3];
	private static byte[] animFrame = new byte[3];
	private static byte[] objGroup = new byte[3];
	private static byte[] objFlag = new byte[3];
	private static boolean[] isFrozen = new boolean[3];
	private static int[] unitTimers = new int[3];
	private static short[] unitTarget = new short[3];
	private static byte[] pathStep;
	private static byte[][] pathXs;
	private static byte[][] pathYs;
	private static byte[] pathLength;
	private static boolean fastMode;
	private static int[] unitHealth = new int[3];
	private static byte[] moveDx = new byte[4];
	/**
	 * One row per unitKind. Column 2 is the top of the damage roll, column 3 times 10 is the
	 * reload reset for distA, and column 4 doubled is the base hit chance.
	 */
	private static final byte[][] unitStats = {
		{
			18, 10, 3, 50, 50
		}, {
			18, 12, 2, 40, 40
		}, {
			10, 15, 3, 60, 50
		}, {
			18, 8, 2, 50, 50
		}, {
			20, 30, 4, 60, 60
		}, {
			15, 15, 2, 40, 50
		}, {
			0, 30, 2, 0, 50
		}
	};
	/**
	 * Arrays from here are per enemy entity; pixel coordinates are fixed point with 8 fractional
	 * bits, as the >> 8 in buildQueue shows.
	 */
	private static int[] unitKind;
	private static byte[] entityGroup;
	private static int[] entityPixelX;
	private static int[] entityPixelY;
	private static byte[] unitTileXs;
	private static byte[] unitTileYs;
	private static byte[] entityDir;
	private static int followPixelX;
	private static int followPixelY;
	private static int camSpeedX;
	private static int camSpeedY;
	private static int projectileSpeed;
	private static int phaseTimer;
	private static byte bonusLevel;
	private static int comboA;
	private static int comboB;
	private static int comboC;
	private static int comboD;
	private static int comboE;
	private static boolean[] entityActed;
	private static byte[] unitState;
	private static byte[] enemyMode;
	private static short[] unitTargetIndex;
	private static int[] entityAttackAcc;
	private static int[] unitHp;
	private static boolean[] enemyFlag;
	private static int[] distA;
	private static int[] distB;
	private static byte[] dataA;
	private static byte[] dataB;
	private static byte[] dataC;
	private static byte[][] gridA;
	private static byte[][] gridB;
	private static byte[] dataD;
	private static int unitCount;
	/**
	 * Draw queue of at most 32 items: bufA holds the kind, bufB the y sort key, bufC the argument,
	 * and bufD a permutation of slot numbers that sorting rearranges in place of the data.
	 */
	private static byte[] bufA = new byte[32];
	private static int[] bufB = new int[32];
	private static byte[] bufC = new byte[32];
	private static byte[] bufD = new byte[32];
	private static int baseRow;
	/**
	 * A* state per node index: nodeCost is the cost so far (10 per orthogonal and 14 per diagonal
	 * step), byteMapA a Manhattan estimate in whole tiles, nodeParent the back link, openHeap a
	 * 1-based min-heap, and byteMapB 0 unseen, 1 closed, 2 open.
	 */
	public static short[] nodeCost;
	public static byte[] byteMapA;
	public static short[] nodeParent;
	public static short[] openHeap;
	public static byte[] byteMapB;
	public static short lastNode;
	public static int expandedCount;
	public static int heapSize;
	private static byte[] actionIndices;
	private static int actionCount;
	/**
	 * Each row's bytes are read with & 255 as unsigned; columns 0 and 1 are a tile position,
	 * columns 2 and 3 a second tile, column 4 holds bit flags, and column 6 a type tested by
	 * enqueueAction.
	 */
	private static byte[][] actionTable;
	private static int[][] costMatrix = new int[20][3];
	private static int subState;
	private static int fixedX;
	private static int fixedY;
	public static byte difficulty3;

	/**
	 * group is a player-slot index. With recurse set, an entity that is not yet active either
	 * triggers its special action (group -1) or wakes every other living, idle, non-mode-4 member
	 * of its group through a call with recurse false, so waking never spreads beyond one level.
	 */
	private static void activateEntity(int entity, byte group, boolean flag, boolean recurse) {
		if (recurse && unitState[entity] != 1) {
			if (entityGroup[entity] == -1) {
				triggerSpecialAction(entity, (byte) 0);
			} else {
				for (int other = 0; other < unitCount; other++) {
					if (entityGroup[other] == entityGroup[entity] && other != entity && unitHp[other] > 0 && unitState[other] == 0 && enemyMode[other] != 4) {
						activateEntity(other, group, flag, false);
					}
				}

			}
		}
		if (flags2[2] == 1) {
			flags2[2] = 0;
			seekTarget((byte) 2);
		} else if (flags2[group] == 2) {
			flags2[group] = 0;
		}
		// Records the slot's current tile as the tile being attacked, the same bookkeeping
		// updateEntities does after each attack.
		objGroup[group] = unitTileX2[group];
		objFlag[group] = unitTileY2[group];
		entityDir[entity] = directionOf(unitTileXs[entity], unitTileYs[entity], unitTileX2[group], unitTileY2[group]);
		if (unitState[entity] != 1) {
			distB[entity] = 1000;
			// A moveCost of 99 marks the slot as out of reach; enemyFlag only becomes true when it
			// is reachable, and only then does updateEntities count down the reload.
			if (moveCost(unitTileXs[entity], unitTileYs[entity], unitTileX2[group], unitTileY2[group], (byte) 4, false) != 99) {
				enemyFlag[entity] = true;
			}
			unitState[entity] = 1;
			enemyMode[entity] = 1;
			if (isFlagClear(unitTileXs[entity], unitTileYs[entity]) && unitKind[entity] != 6 && nextRandomInRange(0, 2) == 0) {
				// 2560 is 10 << 8, so the message appears 10 pixels above the entity.
				addMessage(151 + nextRandomInRange(0, 4), entityPixelX[entity], entityPixelY[entity] - 2560);
			}
		}
	}

	/**
	 * Runs once per frame with the elapsed delta. Only living, non-kind-6 entities whose tile
	 * passes isFlagClear are processed, and only if they are not in state 2 or 3 or mode 4.
	 */
	private static void updateEntities(int delta) {
		byte other;
		byte slot;
		for (short idx = 0; idx < unitCount; idx++) {
			// The projectile sequence is advanced at the point in the loop where its owning entity
			// comes up, before that entity's own filters, so it keeps running even if that entity
			// is skipped.
			if (comboE == idx && bonusLevel != 0) {
				updateBattle(delta);
			}
			if (unitHp[idx] >= 0 && unitKind[idx] != 6 && unitState[idx] != 3 && unitState[idx] != 2 && enemyMode[idx] != 4 && isFlagClear(unitTileXs[idx], unitTileYs[idx])) {
				if (GameScreen.currentLevel == 3 && unitKind[idx] == 4 && unitState[idx] == 1) {
					unitState[idx] = 2;
					enemyMode[idx] = 0;
					releaseUnit(idx);
					if (unitTarget[0] == idx) {
						unitTarget[0] = -1;
						isFrozen[0] = false;
					}
				}
				if (distB[idx] > 0) {
					distB[idx] -= delta;
				}
				// dataB of 99 stands for no usable distance, the same sentinel moveCost returns;
				// an idle entity in that state stops counting down.
				if (unitState[idx] == 0 && dataB[idx] == 99) {
					enemyFlag[idx] = false;
				} else if (dataB[idx] != 99 && dataA[idx] != -1 && unitTargetIndex[idx] == -1) {
					// A kind-5 entity fires once (entityActed latches), only when no projectile is
					// in flight and slot 0 is reachable.
					if (bonusLevel == 0 && unitKind[idx] == 5 && !entityActed[idx] && moveCost(unitTileXs[idx], unitTileYs[idx], unitTileX2[0], unitTileY2[0], (byte) 4, false) != 99) {
						comboE = idx;
						followPixelX = entityPixelX[idx];
						followPixelY = entityPixelY[idx];
						// Speed grows with distance, e.g. dataB 3 gives 3 * 20 * 7 = 420.
						projectileSpeed = dataB[idx] * 20 * 7;
						phaseTimer = 0;
						bonusLevel = 1;
						comboA = 5120;
						comboB = 0;
						comboC = 0;
						comboD = directionTile(unitTileXs[idx], unitTileYs[idx], unitTileX2[0], unitTileY2[0] - 1, false);
						// Offsetting the angle by 90 turns the sine table into a cosine; >> 3 << 8
						// divides the table value by 8 and converts it to 8.8 fixed point.
						camSpeedX = GameScreen.sinTable[(comboD + 90) % 360] >> 3 << 8;
						camSpeedY = GameScreen.sinTable[comboD] >> 3 << 8;
						entityActed[idx] = true;
					}
					if (enemyFlag[idx]) {
						distA[idx] -= delta;
						if (distA[idx] < 0) {
							distA[idx] = 0;
						}
					}
					slot = dataA[idx];
					if (distA[idx] == 0) {
						// Reload resets to the kind's interval, e.g. kind 0 gives 50 * 10 = 500.
						distA[idx] = unitStats[unitKind[idx]][3] * 10;
						int baseChance;
						// Kind 0 at dataB 1 has a base of 50 * 2 - 18 = 82; with difficulty3 1 the
						// chance is 82 + 41 = 123, which beats any roll. The chance is halved when
						// the target slot is dying.
						int chance = (baseChance = (unitStats[unitKind[idx]][4] << 1) - dataB[idx] * 18) + (difficulty3 * baseChance >> 1);
						if (dying[slot]) {
							chance >>= 1;
						}
						if (nextRandomInRange(0, 100) <= chance) {
							byte roll;
							byte reduced;
							byte damage;
							// Damage is the roll, minus 0 to 2 in fastMode, then halved when the
							// target's animFrame is nonzero. A result of 0 or less skips the rest
							// of this entity, including the facing update below.
							if ((damage = (byte) ((reduced = (byte) ((roll = (byte) nextRandomInRange(1, unitStats[unitKind[idx]][2]))
									- (fastMode ? nextRandomInRange(0, 2) : 0))) - (animFrame[slot] != 0 ? reduced >> 1 : 0))) <= 0) {
								continue;
							}
							damageUnit(slot, (int) damage);
							if (unitHealth[slot] < 1) {
								releaseUnit(idx);
							}
							// A slot with no current target turns toward its attacker and, unless
							// already in mode 1, locks onto it. Only non-zero slots then start
							// approaching it.
							if (unitTarget[slot] == -1) {
								facing[slot] = directionOf(unitTileX2[slot], unitTileY2[slot], unitTileXs[idx], unitTileYs[idx]);
								if (unitMode[slot] != 1) {
									unitMode[slot] = 1;
									isFrozen[slot] = true;
									unitTarget[slot] = idx;
									if (slot != 0) {
										approachTarget(slot);
									}
								}
							}
						} else {
							moveRandomly(unitTileX2[slot], unitTileY2[slot]);
						}
					}
					objGroup[slot] = unitTileX2[slot];
					objFlag[slot] = unitTileY2[slot];
					entityDir[idx] = directionOf(unitTileXs[idx], unitTileYs[idx], unitTileX2[slot], unitTileY2[slot]);
				} else if (dataB[idx] != 99 && dataA[idx] != -1 && unitTargetIndex[idx] > -1) {
					enemyFlag[idx] = true;
					entityDir[idx] = directionOf(unitTileXs[idx], unitTileYs[idx], (byte) (actionTable[unitTargetIndex[idx]][0] & 255), (byte) (actionTable[unitTargetIndex[idx]][1] & 255));
					distA[idx] -= delta;
					if (distA[idx] < 0) {
						distA[idx] = unitStats[unitKind[idx]][3] * 10;
					}
					entityAttackAcc[idx] += delta;
					if (entityAttackAcc[idx] > 3000) {
						updateUnit(actionTable[unitTargetIndex[idx]][0] & 255, actionTable[unitTargetIndex[idx]][1] & 255);
						actionTable[unitTargetIndex[idx]][4] &= ~2;
						updateCounters((byte) 11);
						for (other = 0; other < unitCount; other++) {
							// The loop visits idx itself, so the entity's own assignment is always
							// reset to -1 here.
							if (unitTargetIndex[other] == unitTargetIndex[idx]) {
								unitTargetIndex[idx] = -1;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Only the permutation moves; the kind, y and argument stay in their original slots.
	 */
	private static void swapQueue(int first, int second) {
		byte tmp = bufD[first];
		bufD[first] = bufD[second];
		bufD[second] = tmp;
	}

	// Quicksort of the draw queue by y coordinate.
	private static void sortQueue(int lo, int hi) {
		// The range is half-open, [lo, hi), so one element or none needs no work. The first entry
		// is the pivot, smaller-or-equal keys advance left, and larger ones are swapped toward
		// right. The pivot is then moved to left - 1, between the two halves.
		if (hi > lo + 1) {
			int pivot = bufB[bufD[lo]];
			int left = lo + 1;
			int right = hi;
			while (left < right) {
				if (bufB[bufD[left]] <= pivot) {
					left++;
					continue;
				}
				right--;
				swapQueue(left, right);
			}
			left--;
			swapQueue(left, lo);
			sortQueue(lo, left);
			sortQueue(right, hi);
		}
	}

	/**
	 * Kinds: 0 player slot, 1 entity, 2 action row, 3 projectile, 4 preview. Positions arrive in
	 * pixels and are divided by 20 to get tiles.
	 */
	private static void enqueueAction(byte kind, int x, int y, byte idx) {
		// Type-9 rows are drawn one tile down and right, so their y key and tile checks use the
		// shifted spot.
		if (kind == 2 && actionTable[actionIndices[idx] & 255][6] == 9) {
			x += 20;
			y += 20;
		}
		if (kind == 2 && isTypeSix((byte) (x / 20), (byte) (y / 20 + 1))) {
			return;
		}
		// Items more than the 20-pixel margin off screen are dropped, except a type-28 row whose
		// second tile, at the centre of its cell (+10), is visible.
		if (!isOnScreen(toScreenCoord(x, false), toScreenCoord(y, true), 20)) {
			int allowed = 1;
			if (kind == 2 && actionTable[actionIndices[idx] & 255][6] == 28 && isOnScreen(toScreenCoord((byte) (actionTable[actionIndices[idx] & 255][2] & 255) * 20 + 10, false), toScreenCoord((byte) (actionTable[actionIndices[idx] & 255][3] & 255) * 20 + 10, true), 20)) {
				allowed = 0;
			}
			if (allowed != 0) {
				return;
			}
		}
		if (!isFlagClear((byte) (x / 20), (byte) (y / 20))) {
			return;
		}
		// Outside phase 7 an entity is also hidden when the tile above it fails isFlagClear.
		if(phase != 7)
		if (kind == 1 && !isFlagClear((byte) (x / 20), (byte) (y / 20 - 1))) {

			return;
		}
		int slot;
		// A full queue silently drops further items.
		if ((slot = baseRow) == 32) {
			return;
		}
		bufA[slot] = kind;
		bufB[slot] = y;
		bufC[slot] = idx;
		// bufD starts as the identity so the queue is drawable unsorted.
		bufD[slot] = (byte) slot;
		baseRow++;
	}

	/**
	 * Items are drawn in bufD order. Action rows also get drawNodeExtra in a second pass, so those
	 * extras end up above every queued sprite.
	 */
	private static void processQueue() {
		int[] pending = new int[baseRow];
		byte pendingCount = 0;
		for (int i = 0; i < baseRow; i++) {
			byte idx = bufD[i];
			byte arg = bufC[idx];
			byte kind;
			switch (kind = bufA[idx]) {
				case 0:
					drawUnit(arg);
					break;
				case 1:
					drawUnitAt(arg);
					break;
				case 2:
					drawNode(arg);
					byte slot = pendingCount;
					pendingCount++;
					pending[slot] = arg;
					break;
				case 3:
					if (bonusLevel != 0) {
						drawSelection();
					}
					break;
				case 4:
					if (phase != 3 && phase != 4 && phase != 5 && subState != 0 && subState != 5 && subState != 4 && subState != 1 && subState != 2) {
						drawPreview();
					}
					break;
			}
			// Each item then starts from the full 320 x 240 clip, whatever the previous draw left
			// set.
			graphics.setClip(0, 0, 320, 240);
		}
		for (int i = 0; i < pendingCount; i++) {
			drawNodeExtra(pending[i]);
		}
	}

	/**
	 * Resets and refills the queue; y keys are the >> 8 integer parts of the fixed-point
	 * positions.
	 */
	private static void buildQueue() {
		baseRow = 0;
		enqueueAction((byte) 0, enemyX[2] >> 8, enemyY[2] >> 8, (byte) 2);
		enqueueAction((byte) 0, enemyX[1] >> 8, enemyY[1] >> 8, (byte) 1);
		enqueueAction((byte) 0, enemyX[0] >> 8, enemyY[0] >> 8, (byte) 0);
		for (int i = 0; i < unitCount; i++) {
			// Kind-6 entities are queued even with no hp left.
			if (unitHp[i] > 0 || unitKind[i] == 6) {
				enqueueAction((byte) 1, entityPixelX[i] >> 8, entityPixelY[i] >> 8, (byte) i);
			}
		}
		for (int i = 0; i < actionCount; i++) {
			byte[] action = actionTable[actionIndices[i] & 255];
			enqueueAction((byte) 2, (action[0] & 255) * 20, (action[1] & 255) * 20, (byte) i);
		}
		if (subState != 0) {
			enqueueAction((byte) 4, fixedX >> 8, fixedY >> 8, (byte) 0);
		}
		if (bonusLevel != 0) {
			enqueueAction((byte) 3, followPixelX >> 8, followPixelY >> 8, (byte) 0);
		}
	}

	// A* search over the tile grid using a binary heap as the open list.
	private static boolean findPath(byte startX, byte startY, byte goalX, byte goalY) {
		short start = (short) (startY * mapWidth + startX);
		int visited = 0;
		int found = 0;
		for (int cell = 0; cell < mapWidth * mapHeight; cell++) {
			byteMapB[cell] = 0;
		}
		// The estimate counts whole tiles and is multiplied by 10 wherever it is compared, to
		// match the cost scale; e.g. start (2,3) and goal (5,7) give 3 + 4 = 7, weighing 70.
		byteMapA[start] = (byte) (Math.abs(goalX - startX) + Math.abs(goalY - startY));
		nodeCost[start] = 0;
		nodeParent[start] = start;
		byteMapB[start] = 2;
		openHeap[1] = start;
		heapSize = 1;
		expandedCount = 0;
		lastNode = start;
		int iter = 0;
		while (heapSize != 0) {
			short top = openHeap[1];
			short alias = top;
			short cur = top;
			byte curY = (byte) (top / mapWidth);
			byte curX = (byte) (cur % mapWidth);
			byteMapB[cur] = 1;
			expandedCount++;
			heapSize--;
			openHeap[1] = openHeap[heapSize + 1];
			// Sift-down after moving the last heap entry to the root.
			short smallest = 1;
			do {
				short pos = smallest;
				if ((pos << 1) + 1 <= heapSize) {
					if (byteMapA[openHeap[pos]] * 10 + nodeCost[openHeap[pos]] >= byteMapA[openHeap[pos << 1]] * 10 + nodeCost[openHeap[pos << 1]]) {
						smallest = (short) (pos << 1);
					}
					if (byteMapA[openHeap[smallest]] * 10 + nodeCost[openHeap[smallest]] >= byteMapA[openHeap[(pos << 1) + 1]] * 10 + nodeCost[openHeap[(pos << 1) + 1]]) {
						smallest = (short) ((pos << 1) + 1);
					}
				} else if (pos << 1 <= heapSize && byteMapA[openHeap[pos]] * 10 + nodeCost[openHeap[pos]] >= byteMapA[openHeap[pos << 1]] * 10 + nodeCost[openHeap[pos << 1]]) {
					smallest = (short) (pos << 1);
				}
				if (pos == smallest) {
					break;
				}

				short swap = openHeap[pos];
				openHeap[pos] = openHeap[smallest];
				openHeap[smallest] = swap;
			} while (true);
			for (byte dy = -1; dy <= 1; dy++) {
				for (byte dx = -1; dx <= 1; dx++) {
					if (dy != 0 || dx != 0) {
						byte nx = (byte) (curX + dx);
						byte ny;
						short neighbor = (short) ((ny = (byte) (curY + dy)) * mapWidth + nx);
						// isBlocked runs first and rejects off-grid cells before neighbor is used
						// as an index. A diagonal is allowed only if both orthogonal cells beside
						// it are open, so paths never cut corners.
						if (!isBlocked(nx, ny) && (dx != dy && dx != -dy || !isBlocked(nx, curY) && !isBlocked(curX, ny)) && byteMapB[neighbor] != 1) {
							int step;
							if (nx != curX && ny != curY) {
								step = 14;
							} else {
								step = 10;
							}
							short newCost = (short) (step + nodeCost[cur]);
							// A cheaper route to an open node finds it by linear search in the
							// heap, then sifts it up.
							if (byteMapB[neighbor] == 2) {
								if (newCost < nodeCost[neighbor]) {
									nodeCost[neighbor] = newCost;
									nodeParent[neighbor] = cur;
									for (short pos = 1; pos <= heapSize; pos++) {
										if (openHeap[pos] == neighbor) {
											for (short up = pos; up != 1 && byteMapA[openHeap[up]] * 10 + nodeCost[openHeap[up]] < byteMapA[openHeap[up >> 1]] * 10 + nodeCost[openHeap[up >> 1]]; up >>= 1) {
												short iter2 = openHeap[up >> 1];
												openHeap[up >> 1] = openHeap[up];
												openHeap[up] = iter2;
											}
											break;
										}
									}
								}
							} else {
								// The search ends as soon as the goal is generated as a neighbour,
								// before it is popped; lastNode then marks it for storePath. When
								// the open list empties without this, the result is false.
								if (nx == goalX && ny == goalY) {
									nodeParent[neighbor] = cur;
									byteMapB[neighbor] = 1;
									nodeCost[neighbor] = 0;
									byteMapA[neighbor] = 0;
									expandedCount++;
									lastNode = neighbor;
									return true;
								}
								short end = (short) (heapSize + 1);
								openHeap[end] = neighbor;
								byteMapB[neighbor] = 2;
								nodeCost[neighbor] = newCost;
								byteMapA[neighbor] = (byte) (Math.abs(goalX - nx) + Math.abs(goalY - ny));
								nodeParent[neighbor] = cur;
								while (end != 1 && byteMapA[openHeap[end]] * 10 + nodeCost[openHeap[end]] <= byteMapA[openHeap[end >> 1]] * 10 + nodeCost[openHeap[end >> 1]]) {
									short iter2 = openHeap[end >> 1];
									openHeap[end >> 1] = openHeap[end];
									openHeap[end] = iter2;
									end >>= 1;
								}
								heapSize++;
							}
						}
					}
				}
			}
		}
		return false;
	}

	// Walks the parent chain back from the last node and stores the path, truncated to the buffer size.
	private static boolean storePath(int unit, int kind) {
		int len;
		if ((len = countPathNodes()) <= 0) {
			return false;
		}
		int excess;
		int slot;
		// Capacity is buffer length minus 1. When the chain is longer, the first excess nodes
		// walked, those nearest the goal, are skipped, so the start-side portion is kept.
		if ((excess = len - (kind == 1 ? gridA[unit].length - 1 : pathXs[unit].length - 1)) > 0) {
			slot = kind == 1 ? gridA[unit].length - 1 : pathXs[unit].length - 1;
		} else {
			slot = len;
		}
		if (kind == 1) {
			dataD[unit] = (byte) slot;
			dataC[unit] = 0;
		} else {
			pathLength[unit] = (byte) slot;
			pathStep[unit] = 0;
		}
		short node = lastNode;
		// Writing goes backward from the goal, so index 0 ends as the start tile. E.g. 5 nodes
		// with room for 9 fill indices 4 down to 0.
		slot--;
		do {
			if (excess <= 0) {
				if (kind == 1) {
					gridA[unit][slot] = (byte) (node % mapWidth);
					gridB[unit][slot] = (byte) (node / mapWidth);
				} else {
					pathXs[unit][slot] = (byte) (node % mapWidth);
					pathYs[unit][slot] = (byte) (node / mapWidth);
				}
				slot--;
			} else {
				excess--;
			}
			// The start node is its own parent and ends the walk.
			if (node == nodeParent[node]) {
				return true;
			}
			node = nodeParent[node];
		} while (true);
	}

	/**
	 * Counts nodes from lastNode back to the self-parented start, inclusive; start, one step, goal
	 * gives 3. A lastNode of 0 or less yields 1.
	 */
	private static int countPathNodes() {
		short node;
		if ((node = lastNode) <= 0) {
			return 1;
		}
		int count = 0;
		do {
			count++;
			if (node == nodeParent[node]) {
				return count;
			}
			node = nodeParent[node];
		} while (true);
	}

	/**
	 * Off-grid cells count as blocked; otherwise this is isPassable without the unit check.
	 */
	private static boolean isBlocked(int x, int y) {
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			if (!isPassable(x, y, false)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Only tile values 0 and 8 with a zero levels flag are walkable; the flag is read only for a
	 * cell index above 0. With checkUnits set, a tile standing under any player slot is refused.
	 */
	private static boolean isPassable(int x, int y, boolean checkUnits) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			int cellIndex = getCellIndex((byte) x, (byte) y);
			byte cellFlag = 0;
			if (cellIndex > 0) {
				cellFlag = levels[cellIndex];
			}
			if ((tileValue((byte) x, (byte) y) != 0 && tileValue((byte) x, (byte) y) != 8) || cellFlag != 0) {
				return false;
			}
			if (checkUnits) {
				for (byte unit = 0; unit < 3; unit++) {
					if (unitTileX2[unit] == x && unitTileY2[unit] == y) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	private static boolean canPlaceUnit(int unit, byte x, byte y) {
		if (isPassable(x, y, false)) {
			for (byte other = 0; other < 3; other++) {
				if (other != unit) {
					int px = x * 20;
					int py = y * 20;
					if (unitTileX[other] < px - 40 && unitTileX[other] > px + 40 && unitTileY[other] < py - 40 && unitTileY[other] > py + 40) {
						return false;
					}
					if (unitState2[other] == 2) {
						int pathPx = pathXs[other][pathLength[other] - 1] * 20;
						int pathPy = pathYs[other][pathLength[other] - 1] * 20;
						if (pathPx < x * 20 - 40 && pathPx > x * 20 + 40 && pathPy < y * 20 - 40 && pathPy > y * 20 + 40) {
							return false;
						}
					}
					// The tile is refused when the entity another slot is targeting has no route
					// to it, i.e. moveCost returns 99.
					if (unitTarget[other] != -1) {
						short target = unitTarget[other];
						if (moveCost(x, y, unitTileXs[target], unitTileYs[target], (byte) 4, false) == 99) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

}
