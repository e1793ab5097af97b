/*
 * Keeps a tile map and fixed-size static pools for particles, timed area effects and short
 * animated events, and advances and draws them each frame. Hitting a cell through updateUnit
 * sprays debris, then either swaps in a rubble tile or, for two cell types, starts a fire or alarm
 * timer, queues an animated event and may chain into a neighbouring cell. The update methods take
 * the milliseconds elapsed since their last call. The draw methods turn positions, stored as world
 * pixels shifted left by 8, into screen positions through the camera. A small stack of action rows
 * is stepped through its scripts by updatePath once drawn is set.
 */
import javax.microedition.lcdui.Graphics;

public final class Progress
{

  private static byte mapWidth, mapHeight;
  public static byte[][] tileMap = (byte[][])null;
  private static short[][] tileFlags = (short[][])null;
  /**
   * camera[0] and camera[1] are the world pixel shown at the screen centre (160, 120).
   */
  private static int[] camera = new int[4];

  public static byte[] dirDx2 = { 1, 1, 0, -1, -1, -1, 0, 1 };

  private static byte cameraY2;
  private static byte cursorY2;
  private static byte countCFlagged;
  private static byte cooldownE;
  private static Graphics graphics;
  private static short[] ticks;

  private static byte[] levels;
  public static int score;
  private static int elapsedTicks;
  private static int mapWidth2, mapHeight2;
  public static Graphics screenGraphics;
  private static int animTicks;

  /**
   * Per-unit state for three units; updateUnit aims debris from unit 0, and the demo-mode
   * penalties check unit 0's health.
   */
  private static int[] enemyX = new int[3];
  private static int[] enemyY = new int[3];
  private static byte[] unitTileX2 = new byte[3];
  private static byte[] unitTileY2 = new byte[3];
  private static boolean[] enemyDead = new boolean[3];
  private static byte[] unitAnimFrame = new byte[3];
  private static int[] unitTimers = new int[3];
  private static int[] unitHealth = new int[3];


  // Big effect buffers (capacity 400)
  private static byte[] bigBufA = new byte[400]; // stores type as byte
  /**
   * Parallel effect slots: bigBufA is the type (0 marks a free slot), B and C the position in 8.8
   * fixed point, D and E the velocity added per 256 ms, and F the remaining life in ms.
   */
  private static int[] bigBufB = new int[400];
  private static int[] bigBufC = new int[400];
  private static int[] bigBufD = new int[400];
  private static int[] bigBufE = new int[400];
  private static int[] bigBufF = new int[400];

  /**
   * Base life in ms, indexed by effect type; entry 0 is never used for a live effect because type
   * 0 means a free slot.
   */
  private static final int[] effectBaseLife = new int[] { 0, 300, 300, 900, 800, 800, 300 };
  /**
   * Number of occupied effect slots; lets update and draw return at once when zero, and stops
   * addEffect at 400.
   */
  private static int effectCount;


  /**
   * For fire, blast and alarm, TimeLeft counts down in ms while positive, Timer collects ms since
   * the last burst, and -1 means idle after resetEffects.
   */
  private static int fireTimer;
  private static int fireTimeLeft;
  private static int fireX;
  private static int fireY;

  private static int blastTimeLeft;
  private static int blastTimer;
  private static int blastCenterX;
  private static int blastCenterY;

  private static int alarmTimeLeft;
  private static int alarmTimer;
  private static int alarmX;
  private static int alarmY;

  // Event buffers (capacity 20)
  private static int[] entityX = new int[20];
  /**
   * Event ring of 20: entityX of -1 marks a free slot, entityHp holds the event kind, entityAtk
   * the length of one loop in ms, entityDef the remaining start delay, entityRange the time spent
   * in the current loop and entityType the loops still to repeat.
   */
  private static int[] entityY = new int[20];
  private static short[] entityHp = new short[20];
  private static short[] entityAtk = new short[20];
  private static short[] entityDef = new short[20];
  private static short[] entityRange = new short[20];
  private static byte[] entityType = new byte[20];
  /**
   * Next slot to write; it wraps at 20, so a 21st event overwrites the oldest slot even while that
   * event is still playing.
   */
  private static short eventHead;



  /**
   * Seeded with the load time and then reused as the 48-bit generator state by nextRandom.
   */
  private static long startTime = System.currentTimeMillis();
  public static boolean drawn;
  private static byte[][] actionTable;
  private static int actionIndex;
  /**
   * Action stack, with actionIndex as its depth: pathIds holds the action row, callStackCounts a
   * count compared with column 5 of that row, and callStackPos the script position to resume from.
   */
  private static byte[] pathIds = new byte[16];
  private static byte[] callStackCounts = new byte[16];
  private static short[] callStackPos = new short[16];
  private static int[][] costMatrix = new int[20][3];
  private static int bossPhase;
  private static int bossTimer;

  private static final byte tileValue(byte x, byte y)
  {
    int tileIndex;
    // The tile byte is masked to 0..255, so ids of 128 and above still index correctly; ids past
    // the end of levels give 0.
    if ((tileIndex = 255 & tileMap[y][x]) >= 0 && tileIndex <= levels.length - 1) {
      return levels[tileIndex];
    }
    return 0;
  }

  private static final byte getTileCost(byte cx, byte cy)
  {
    int cellIndex;
    // The bounds tests come first so the tileFlags lookup never leaves the map; off-map, flagged
    // -1 or non-clear cells all cost 1, and cells with no index cost 0.
    if (cx < 0 || cy < 0 || cx >= mapWidth || cy >= mapHeight || tileFlags[cy][cx] == -1 || !isFlagClear(cx, cy)) {
      return 1;
    } else if ((cellIndex = getCellIndex(cx, cy)) < 0) {
      return 0;
    }
    return levels[cellIndex];
  }

  private static final byte pickSpecialType()
  {
    // Tech 11, or holding both the 1/12 pair and the 3/14 pair, gives 3; otherwise the pairs are
    // checked in priority order. For example, holding only techs 2 and 4 fails the first test and
    // matches the second, giving 7; holding none of the listed techs gives -1.
    if (((!Utils.hasTech(1) && !Utils.hasTech(12)) || (!Utils.hasTech(3) && !Utils.hasTech(14))) && !Utils.hasTech(11)) {
      if (((Utils.hasTech(1) || Utils.hasTech(12)) && (Utils.hasTech(4) || Utils.hasTech(16))) || Utils.hasTech(13)) {
        return 5;
      } else if (((Utils.hasTech(2) || Utils.hasTech(18)) && (Utils.hasTech(4) || Utils.hasTech(16))) || Utils.hasTech(19)) {
        return 7;
      } else if (((Utils.hasTech(2) || Utils.hasTech(18)) && (Utils.hasTech(3) || Utils.hasTech(14))) || Utils.hasTech(17)) {
        return 1;
      } else if (Utils.hasTech(1) || Utils.hasTech(12)) {
        return 4;
      } else if (Utils.hasTech(2) || Utils.hasTech(18)) {
        return 0;
      } else if (Utils.hasTech(3) || Utils.hasTech(14)) {
        return 2;
      } else {
        return (Utils.hasTech(4) || Utils.hasTech(16)) ? (byte)6 : (byte)-1;
      }
    }
    return 3;
  }

  // Hits the cell at the given tile: spawns debris, turns it into rubble or sets off its chain reaction.
  private static final void updateUnit(int tileX, int tileY)
  {
    int cellIndex;
    if ((cellIndex = getCellIndex((byte)tileX, (byte)tileY)) < 0) {
      return;
    }
    byte cellType = levels[cellIndex];
    int cellValue = getCellValue((byte)tileX, (byte)tileY);
    // The debris point is the tile's corner plus 10 px, jittered by up to just under 10 px either
    // way, because nextRandom can be negative. For tile x 3: 60 px shifted left by 8 is 15360, and
    // adding 2560 gives 17920 (70 px).
    int debrisX = (tileX * 20 << 8) + 2560 + nextRandom() % 2560;
    int debrisY = (tileY * 20 << 8) + 2560 + nextRandom() % 2560;
    int angle;
    // Aims the spray from unit 0's tile toward this tile: a unit directly above gives 0 and a unit
    // directly to the left gives 90. The final branch also covers the unit standing on the tile
    // itself.
    if (unitTileX2[0] - tileX == 0 && unitTileY2[0] - tileY < 0) {
      angle = 0;
    } else if (unitTileX2[0] - tileX < 0 && unitTileY2[0] - tileY < 0) {
      angle = 45;
    } else if (unitTileX2[0] - tileX < 0 && unitTileY2[0] - tileY == 0) {
      angle = 90;
    } else if (unitTileX2[0] - tileX < 0 && unitTileY2[0] - tileY > 0) {
      angle = 135;
    } else if (unitTileX2[0] - tileX == 0 && unitTileY2[0] - tileY > 0) {
      angle = 180;
    } else if (unitTileX2[0] - tileX > 0 && unitTileY2[0] - tileY > 0) {
      angle = 225;
    } else if (unitTileX2[0] - tileX > 0 && unitTileY2[0] - tileY == 0) {
      angle = 270;
    } else {
      angle = 315;
    }
    // Three debris particles within a 45-degree arc starting at that angle, at speed 10.
    spawnBurst(debrisX, debrisY, (byte)1, 45, 3, angle, 10);
    // Cells with no positive value are never chained: at most their tile becomes rubble, and only
    // when breakable or a listed id, not one of three excluded ids, and flag-clear.
    if (cellValue < 1) {
      if ((isBreakable((byte)tileX, (byte)tileY) || tileMap[tileY][tileX] == tileId(446)) && tileMap[tileY][tileX] != tileId(788)
          && tileMap[tileY][tileX] != tileId(789) && tileMap[tileY][tileX] != tileId(790) && isFlagClear((byte)tileX, (byte)tileY)) {
        int rubbleTile = 537 + nextRandomInRange(0, 1);
        int tileIndex;
        short tileKind;
        // Three tile kinds take their rubble from a run of three ids starting at 553 instead of
        // two starting at 537; the rubble goes into tileFlags, leaving tileMap unchanged.
        if ((tileKind = (tileIndex = (byte)(tileMap[tileY][tileX] & 0xff) & 0xff) != -1 ? ticks[tileIndex] : (short)-1) == 775 || tileKind == 776
            || tileKind == 777) {
          rubbleTile = 553 + nextRandomInRange(0, 2);
        }
        tileFlags[tileY][tileX] = (short)tileId(rubbleTile);
        refreshTile(tileX, tileY);
      }
      return;
    }
    // Only cell types 4 and 7 go on to be cleared; any other type leaves the cell in place.
    if (cellType != 4 && cellType != 7) {
      return;
    }
    int spreadLeft = 0;
    int spreadRight = 0;
    // The tile centre in 8.8 fixed point; tile 3 gives 70 px, which is 17920.
    int centerX = tileX * 20 + 10 << 8;
    int centerY = tileY * 20 + 10 << 8;
    // Type 7 may start a 3000 ms fire or alarm at the centre and sets the cell state to 2. It then
    // either queues an 880 ms event of kind 800 with no repeats and no delay, or, for values 778
    // and 780, sprays six particles over a full circle and marks the chain direction.
    if (cellType == 7) {
      if (cellValue == 543) {
        fireTimeLeft = 3000;
        fireX = centerX;
        fireY = centerY;
      } else if (cellValue == 514 || cellValue == 515 || cellValue == 517) {
        alarmTimeLeft = 3000;
        alarmX = centerX;
        alarmY = centerY;
      }
      setCellState((byte)tileX, (byte)tileY, (byte)2);
      if (cellValue != 778 && cellValue != 780) {
        addEvent(centerX, centerY, 800, (byte)0, 880, 0);
      } else {
        if (cellValue == 778) {
          spreadRight = 1;
        } else {
          spreadLeft = 1;
        }
        spawnBurst(centerX, centerY, (byte)1, 360, 6, 270, 10);
      }
    } else if (cellValue == 529 || cellValue == 531 || cellValue == -266) {
      spawnBurst(centerX, centerY, (byte)3, 1, 2, 180, -1);
      spawnBurst(centerX, centerY, (byte)4, 20, 8, 180, 10);
    }
    // The cell is cleared and redrawn before the chain moves on, so each cell is handled once per
    // pass; 778 continues to the right and 780 to the left.
    clearCell((byte)tileX, (byte)tileY);
    refreshTile(tileX, tileY);
    if (spreadRight == 1) {
      updateUnit(tileX + 1, tileY);
      return;
    }
    if (spreadLeft == 1) {
      updateUnit(tileX - 1, tileY);
    }
  }

  private static final int pickSectorAngle(int x1, int y1, int x2, int y2, boolean isUpper)
  {
    int dx = x1 - x2;
    int dy = y1 - y2;
    // A dx or dy of zero counts as the non-positive side. The plain result is the diagonal (225,
    // 135, 315 or 45), and isUpper picks a random angle within 15 degrees of it.
    if (dx > 0) {
      if (dy > 0) {
        return isUpper ? nextRandomInRange(210, 240) : 225;
      } else {
        return isUpper ? nextRandomInRange(120, 150) : 135;
      }
    } else if (dy > 0) {
      return isUpper ? nextRandomInRange(300, 330) : 315;
    } else {
      return isUpper ? nextRandomInRange(30, 60) : 45;
    }
  }

  private static final boolean isOnScreen(int x, int y, int padding)
  {
    // Tests a 320 by 240 screen widened by padding pixels on every side.
    return x <= 320 + padding && x >= -padding && y <= 240 + padding && y >= -padding;
  }

  private static int toScreenCoord(int coord, boolean isY)
  {
    // Takes whole pixels, not 8.8 values; the camera point lands at (160, 120).
    return isY ? coord - camera[1] + 120 + 0 : coord - camera[0] + 160 + 0;
  }

  private static final void resetEffects()
  {
    // Only the type and position are reset; addEffect rewrites every field when a slot is reused.
    for (int i = 0; i < 400; i++) {
      bigBufA[i] = 0;
      bigBufB[i] = -1;
      bigBufC[i] = -1;
    }
    alarmTimeLeft = -1;
    alarmTimer = -1;
    fireTimeLeft = -1;
    fireTimer = -1;
    blastTimeLeft = -1;
    blastTimer = -1;
    effectCount = 0;
  }

  private static void updateTimers(int deltaMs)
  {
    if (fireTimeLeft > 0) {
      fireTimeLeft -= deltaMs;
      fireTimer += deltaMs;
      // At most one fire particle per call once more than 50 ms has built up; the remainder is
      // dropped when the timer goes back to 0.
      if (fireTimer > 50) {
        fireTimer = 0;
        spawnBurst(fireX, fireY, (byte)2, 50, 1, 0, 5);
      }
    }
    if (blastTimeLeft > 0) {
      blastTimeLeft -= deltaMs;
      blastTimer += deltaMs;
      if (blastTimer > 250) {
        blastTimer = 0;
        // Every 250 ms a hit point within 5 px (1280 sub-pixels) of the centre is picked, and any
        // living unit within 10 px on both axes is marked dead.
        int rx = nextRandomInRange(-1280, 1280);
        int ry = nextRandomInRange(-1280, 1280);
        int hitX = blastCenterX + rx;
        int hitY = blastCenterY + ry;
        for (byte u = 0; u < 3; u++) {
          if (unitHealth[u] > 0 && !enemyDead[u] && (Math.abs(enemyX[u] - hitX) >> 8) < 10 && (Math.abs(enemyY[u] - hitY) >> 8) < 10) {
            enemyDead[u] = true;
            unitAnimFrame[u] = 0;
          }
        }
        spawnBurst(hitX, hitY, (byte)3, 1, 1, 180, -1);
        spawnBurst(hitX, hitY, (byte)4, 20, 4, 180, 10);
      }
    }
    if (alarmTimeLeft > 0) {
      alarmTimeLeft -= deltaMs;
      alarmTimer += deltaMs;
      // The alarm only makes smoke and never touches units.
      if (alarmTimer > 250) {
        alarmTimer = 0;
        int rx = nextRandomInRange(-1280, 1280);
        int ry = nextRandomInRange(-1280, 1280);
        spawnBurst(alarmX + rx, alarmY + ry, (byte)4, 20, 4, 180, 10);
      }
    }
  }

  private static final void addEffect(byte type, int x, int y, int dirX, int dirY, int lifeBonus)
  {
    if (effectCount >= 400) return;
    int slot = 0;
    while (slot < 400 && bigBufA[slot] != 0) slot++;
    effectCount++;
    bigBufA[slot] = type;
    bigBufB[slot] = x;
    bigBufC[slot] = y;
    bigBufD[slot] = dirX;
    bigBufE[slot] = dirY;
    // A lifeBonus adds time above the base life, which updateEffects treats as a start delay.
    bigBufF[slot] = effectBaseLife[type] + lifeBonus;
  }

  private static final void updateEffects(int deltaMs)
  {
    if (effectCount < 1) return;
    for (int i = 0; i < 400; i++) {
      if (bigBufA[i] != 0) {
        bigBufF[i] -= deltaMs;
        // The delay runs out first; the effect neither moves nor dies until its life falls to the
        // base.
        if (bigBufF[i] > effectBaseLife[bigBufA[i]]) continue; // still in its start delay
        if (bigBufF[i] <= 0) {
          bigBufA[i] = 0;
          // Post-decrement compares the old count, so the loop stops early only if the count was
          // already below 1.
          if (effectCount-- < 1) return;
        } else {
          // Velocity is per 256 ms: dirX 512 over 50 ms adds 100 sub-pixels, about 0.4 px.
          bigBufB[i] += (bigBufD[i] * deltaMs) >> 8;
          bigBufC[i] += (bigBufE[i] * deltaMs) >> 8;
        }
      }
    }
  }

  private static final void drawEffects()
  {
    if (effectCount < 1) return;
    for (int i = 0; i < 400; i++) {
      if (bigBufA[i] == 0) continue;
      int screenX = toScreenCoord(bigBufB[i] >> 8, false);
      int screenY = toScreenCoord(bigBufC[i] >> 8, true);
      // Convert world coordinates to tile indices
      byte cellX = (byte)((bigBufB[i] / 20) >> 8);
      // A world x of 17920 gives 896 after dividing by 20, then 3 after the shift.
      byte cellY = (byte)((bigBufC[i] / 20) >> 8);
      // Draw only effects that are on screen, inside the map and over a clear cell
      if (!isOnScreen(screenX, screenY, 40) || cellX < 0 || cellX >= mapWidth || cellY < 0 || cellY >= mapHeight || !isFlagClear(cellX, cellY)) continue;
      switch (bigBufA[i]) {
        case 1:
          graphics.setColor(13421772);
          graphics.fillRect(screenX, screenY, 1, 1);
          break;
        case 2:
          graphics.setColor(13619151);
          // Even slots draw 2x2 and odd slots 1x1, which varies particle size without storing it.
          graphics.fillRect(screenX, screenY, i % 2 == 0 ? 2 : 1, i % 2 == 0 ? 2 : 1);
          break;
        case 3:
          int frame1 = (bigBufF[i] / 100) % 3;
          if (frame1 > -1) Utils.drawSprite(screenX, screenY, 39 + frame1);
          break;
        case 4:
          // The 8 frames split the base life evenly, 100 ms each for a base of 800. As life counts
          // down, the sprite index goes from 42 to 49 and then falls back toward 42.
          int frame2 = (bigBufF[i] / (effectBaseLife[bigBufA[i]] / 8)) % 8;
          if (frame2 > -1) Utils.drawSprite(screenX, screenY, 42 + frame2);
          break;
        case 6:
          graphics.setColor(0);
          graphics.fillRect(screenX, screenY, 1, 1);
          break;
      }
    }
  }

  private static final void drawMarkers()
  {
    for (int i = 0; i < 400; i++) {
      if (bigBufA[i] != 0) {
        // The offset comes from bossPhase and bossTimer rather than camera, and markers are drawn
        // with no screen or tile check.
        int offsetX = -(bossPhase >> 8) + 0 + 160;
        int offsetY = -(bossTimer >> 8) + 0 + 120;
        int px = (bigBufB[i] >> 8) + offsetX;
        int py = (bigBufC[i] >> 8) + offsetY;
        graphics.setColor(16776960);
        graphics.fillRect(px, py, i % 2 == 0 ? 2 : 1, i % 2 == 0 ? 2 : 1);
      }
    }
  }

  private static final void spawnBurst(int x, int y, byte type, int spread, int count, int baseAngle, int speed)
  {
    int vx = 0, vy = 0;
    for (int i = 0; i < count; i++) {
      // The random term ranges from -(spread-1) to spread-1, so a single wrap brings the angle
      // back into 0..359 when the base is in that range; a spread of 1 gives exactly the base
      // angle.
      int dX = baseAngle + nextRandom() % spread;
      if (dX >= 360) dX -= 360;
      if (dX < 0) dX += 360;
      // vy uses the angle 90 degrees ahead, so the pair is the sine and cosine of the chosen
      // angle.
      int dY = dX + 90;
      if (dY >= 360) dY -= 360;
      // With speed 0 or less, the velocity stays 0 and the effects stand still.
      if (speed > 0) {
        vx = (speed + nextRandom() % 3) * GameScreen.sinTable[dX % 360];
        vy = (speed + nextRandom() % 3) * GameScreen.sinTable[dY % 360];
      }
      addEffect(type, x, y, vx, vy, 0);
    }
  }

  private static void clearEventSlots()
  {
    // Only x is reset; a slot counts as free by x alone.
    for (int i = 0; i < 20; i++) {
      entityX[i] = -1;
    }
  }

  private static void addEvent(int x, int y, int type, byte param, int duration, int initialDelay)
  {
    // Undelayed kind-800 events cost 30 bonus in demo mode while unit 0 lives; delayed ones are
    // charged in updateEvents when their delay ends.
    if (GameScreen.demoMode && type == 800 && initialDelay <= 0 && unitHealth[0] > 0) {
      Utils.adjustBonus(-30);
    }
    if (Utils.isAlarmActive()) {
      Utils.addTime(1000);
    }
    entityX[eventHead] = x;
    entityY[eventHead] = y;
    entityHp[eventHead] = (short)type;
    entityType[eventHead] = param;
    entityAtk[eventHead] = (short)duration;
    entityDef[eventHead] = (short)initialDelay;
    entityRange[eventHead] = 0;
    eventHead++;
    if (eventHead >= 20) {
      eventHead = 0;
    }
  }

  private static void updateEvents(int deltaMs)
  {
    for (int i = 0; i < 20; i++) {
      if (entityX[i] > -1) {
        // After the delay, entityRange counts up to the loop length, then either restarts with one
        // loop fewer or frees the slot; an 880 ms event with no repeats is freed after 880 ms.
        if (entityDef[i] <= 0) {
          entityRange[i] += deltaMs;
          if (entityRange[i] >= entityAtk[i]) {
            if (entityType[i] > 0) {
              entityRange[i] = 0;
              entityType[i]--;
            } else {
              entityX[i] = -1;
            }
          }
        } else {
          entityDef[i] -= deltaMs;
          if (entityDef[i] <= 0 && GameScreen.demoMode && entityHp[i] == 800 && unitHealth[0] > 0) {
            Utils.adjustBonus(-30);
          }
        }
      }
    }
  }

  private static void drawEvents()
  {
    int halfW = 0, halfH = 0;
    for (int i = 0; i < 20; i++) {
      if (entityX[i] > -1 && entityDef[i] <= 0 && entityHp[i] > -1) {
        int frameCount = Utils.frameCount(entityHp[i]);
        // Each frame lasts the loop length divided by frameCount - 1. With 880 ms and 5 frames,
        // that is 220 ms, so 500 ms in shows frame 2. This needs at least 2 frames and a loop of
        // at least frameCount - 1 ms.
        int animFrame = entityRange[i] / (entityAtk[i] / (frameCount - 1)) % frameCount;
        int screenX = toScreenCoord(entityX[i] >> 8, false);
        int screenY = toScreenCoord(entityY[i] >> 8, true);
        if (isOnScreen(screenX, screenY, 20)) {
          Utils.drawEntity(screenX, screenY, entityHp[i], animFrame);
        }
      }
    }
  }

  /**
   * Bitwise integer square root: it tries each of the 16 result bits from the top and keeps a bit
   * when n still covers (2*result + bit) * bit. This gives floor(sqrt(n)), so 10 gives 3.
   */
  private static final int isqrt(int n)
  {
    int result = 0;
    int bit = 0x8000;
    int shift = 15;
    while (bit != 0) {
      int trial = (result << 1) + bit;
      if (n >= trial << shift--) {
        n -= trial << shift + 1;
        result += bit;
      }
      bit >>= 1;
    }
    return result;
  }

  private static int nextRandom()
  {
    // 48-bit linear congruential step with the java.util.Random constants; it returns the top 32
    // bits, which may be negative.
    startTime = startTime * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
    return (int)(startTime >>> 16);
  }

  private static int nextRandomInRange(int min, int max)
  {
    // The unsigned shift makes the draw non-negative, so the result lies in min..max; a range with
    // a width of 0 is treated as a width of 1. For 0..1, the result is the draw mod 2.
    return (nextRandom() >>> 1) % ((max - min + 1 == 0 ? max + 1 : max) - min + 1) + min;
  }

  private static void addPathNode(int nodeId)
  {
    int top = actionIndex;
    // A full stack or a row already on the stack is ignored; new entries start with count 0 at
    // position 6.
    if (pathIds.length == top) return;
    for (int i = 0; i < top; i++) {
      if (pathIds[i] == (byte)nodeId) return;
    }
    pathIds[top] = (byte)nodeId;
    callStackCounts[top] = 0;
    callStackPos[top] = 6;
    actionIndex++;
  }

  private static final void updatePath(int elapsedMs)
  {
    if (actionIndex == 0 || !drawn) return;
    short pos = callStackPos[actionIndex - 1];
    int actionRow = 255 & pathIds[actionIndex - 1];
    byte time = callStackCounts[actionIndex - 1];
    // Pops entries whose count has reached column 5 of their row. On an exact match, the 0x2 flag
    // in column 4 is cleared unless the 0x1 flag is set or column 6 is 13.
    while (time >= actionTable[actionRow][5]) {
      if (time == actionTable[actionRow][5]) {
        byte flags = actionTable[actionRow][4];
        if ((flags & 0x1) == 0 && actionTable[actionRow][6] != 13) {
          actionTable[actionRow][4] &= ~2;
        }
      }
      --actionIndex;
      if (actionIndex == 0) return;
      pos = callStackPos[actionIndex - 1];
      actionRow = 255 & pathIds[actionIndex - 1];
      time = callStackCounts[actionIndex - 1];
    }
    pos = (short)executeScript(actionRow, pos, elapsedMs);
    // Unless column 6 is 12, 20 or 21, a set 0x4 flag in column 4 is consumed and triggers
    // updateCounters(13).
    if (actionTable[actionRow][6] != 12 && actionTable[actionRow][6] != 20 && actionTable[actionRow][6] != 21) {
      if ((actionTable[actionRow][4] & 0x4) != 0) {
        actionTable[actionRow][4] &= ~4;
        updateCounters((byte)13);
      }
    }
    // The position is saved only while the stack is non-empty after the script step.
    if (actionIndex > 0) {
      callStackPos[actionIndex - 1] = pos;
    }
  }
}
