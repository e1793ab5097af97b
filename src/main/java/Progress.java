/*
 * Keeps all level state as static fields and drives three steps of play: starting a level, turning
 * key codes into flags and moves, and tallying defeated kinds toward level goals. startLevel sizes
 * cells from the map dimensions, runs the load and reset routines, allocates the per-cell search
 * arrays and ends by setting phase to 1. handleKey sets request flags that other code reads. While
 * phase is 1 and subState is 0, it also turns keys into one of eight directions and moves only on
 * a repeated press. recordKill updates tallies and remaining-goal fields, then raises an event or,
 * once every goal reaches zero, a completion effect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Progress {
    /**
     * Set to 1 at the end of startLevel. handleKey treats 6 specially for the fire keys and
     * accepts direction input only while this is 1.
     */
    public static int phase;
    public static boolean levelComplete;
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] tileMap = (byte[][])null;
    private static short[][] tileFlags =  (short[][])null;
    private static int[] camera = new int[4];
    public static boolean[] flags = new boolean[5];

    /**
     * One angle per direction index 0 to 7, stepping by 45 from 90 and wrapping from 315 back to 0
     * at index 6.
     */
    private static final short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};//方向角度

    /**
     * dirDx and dirDx2 give one step per direction index: for index 1 they are -1 and 1, and for
     * index 2 they are -1 and 0.
     */
    public static byte[] dirDx = {0, -1, -1, -1, 0, 1, 1, 1};//方向x坐标
    public static byte[] dirDx2 = {1, 1, 0, -1, -1, -1, 0, 1};//方向x坐标2

    /**
     * Eight entries per direction index. In the frame tables below, the first four directions
     * share one id and the last four another, so frameIds gives 54 for indices 0 to 3 and 55 for 4
     * to 7.
     */
    public static final short[] badgeSprites = {363, 365, 366, 362, 360, 361, 359, 364};
    public static final short[] frameIdsB = {160, 160, 160, 160, 161, 161, 161, 161};//行走图帧b
    public static final short[] frameIds = {54, 54, 54, 54, 55, 55, 55, 55};//行走图帧
    public static final short[] cannonSpritesAlt = {91, 91, 91, 91, 92, 92, 92, 92};

    private static int cellSize;

    /**
     * Used as a bit set by handleKey: key 3 sets bit 0 and key 4 sets bit 1, and handleKey only
     * sets bits, never clears them.
     */
    private static int frameCounter = 0;
    /**
     * Confirmation window for direction keys. handleKey sets it to 500 on a first press and to -1
     * when a repeated press triggers executeMove, and any value of 0 or more counts as open.
     */
    private static int pendingMoves;
    /**
     * Last direction chosen, 0 to 7. startLevel sets it to -1, so the first direction press of a
     * level can never match it and always just opens the window.
     */
    private static byte cursorIndex;

    /**
     * One tally per kind, 14 slots, so recordKill only accepts kinds 0 to 13. startLevel zeroes
     * every slot, and slot 0 is also bumped whenever the completion test in recordKill passes.
     */
    public static byte[] counters = new byte[14];

    /**
     * Remaining-goal counts lowered by recordKill: cooldownA for kinds 2 to 4, cooldownB for kinds
     * 11 and 12, cooldownC for kinds 6 and 7, and cooldownE for kind 13. Completion needs each
     * tested one at or below zero.
     */
    private static byte cooldownA;
    private static byte cooldownB;
    private static byte cooldownC;

    /**
     * Counts compared against the goal counts in recordKill: cameraY2 (kind 12) against cooldownB,
     * cursorY2 (kind 6) against cooldownC, and countCFlagged (kind 8) against cameraX2 (kinds 8
     * and 9).
     */
    private static byte cameraX2;
    private static byte cameraY2;
    private static byte cursorY2;
    private static byte countCFlagged;
    private static byte cooldownE;

    private static Graphics graphics;//画笔

    public static short funds;//资金
    private static short[] ticks;
    private static byte[] stepBuffer;
    /**
     * startLevel resets it to 0. While it equals 1, recordKill never reports completion.
     */
    public static byte autoAdvance;//自动前进

    public static int score;//得分
    public static boolean alertActive;
    private static int clipWidth;
    private static int clipHeight;
    private static int endX;
    private static int endY;

    private static int extraCols;

    private static int elapsedTicks;
    private static int mapWidth2;
    private static int mapHeight2;
    public static boolean dirty = false;
    public static Image spriteSheet;
    public static Graphics screenGraphics;
    private static boolean soundOn;
    private static int animTicks;
    private static int frameCounter2 = 0;
    private static final short[] growthRules = {515, 4, 2, 529, 4, 2};
    private static byte growthStage = 0;
    public static final short[] spriteIds = {243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255};
    private static int activeEntity = -1;
    private static byte actionCounter;
    /**
     * Three parallel slots indexed together. recordKill reads slot 0 of enemyX and enemyY to place
     * the completion effect.
     */
    private static int[] enemyX = new int[3];
    private static int[] enemyY = new int[3];
    private static int[] unitTileX = new int[3];
    private static int[] unitTileY = new int[3];
    private static byte[] unitTileX2 = new byte[3];
    private static byte[] unitTileY2 = new byte[3];
    private static boolean[] dying = new boolean[3];
    private static byte[] objDir = new byte[3];
    private static byte[] facing = new byte[3];
    private static byte[] unitState2 = new byte[3];
    private static byte[] unitMode = new byte[3];
    private static byte[] flags2 = new byte[3];
    private static boolean[] enemyDead = new boolean[3];
    private static byte[] unitAnimFrame = new byte[3];
    private static byte[] animFrame = new byte[3];
    private static byte[] moveTimer = new byte[3];
    private static byte[] objGroup = new byte[3];
    private static byte[] objFlag = new byte[3];
    private static boolean[] isFrozen = new boolean[3];
    private static byte[] hitCount = new byte[3];
    private static int[] unitTimers = new int[3];
    private static int[] objY2 = new int[3];
    private static short[] unitTarget = new short[3];
    private static short bestTarget;
    private static short cursorY;
    private static final byte[] speedSteps2 = {0, 3, 5, 7, 10};
    private static final byte[] accelSteps = {2, 5, 7, 9, 12};
    private static int alarmTimer2;//警报计时2
    private static int alertLevel;
    private static boolean fireRequested;
    private static boolean pendingB;
    private static byte pendingAction = 0;
    private static byte[] pathStep;
    private static byte[][] pathXs;
    private static byte[][] pathYs;
    private static byte[] pathLength;
    private static boolean fastMode = false;
    private static int[] unitHealth = new int[3];
    public static byte[] roadX = new byte[3];
    public static byte[] difficulty2 = new byte[3];
    public static byte movementBonus;
    public static byte difficulty;
    private static int[] roadCost = new int[3];
    private static byte actionIndex2;
    /**
     * Each row is the matching dirDx step scaled by 1, 2 and 3, so row 1 holds -1, -2, -3.
     * dirOffsetsB does the same for dirDx2.
     */
    private static final byte[][] dirOffsetsA = {{0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}};
    private static final byte[][] dirOffsetsB = {{1, 2, 3}, {1, 2, 3}, {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}};
    private static byte[] moveDx= new byte[4];
    private static byte[] lastAttackInfo = new byte[4];
    private static int[] queueValue = new int[4];
    private static byte actionType;
    private static int shadeCount;
    private static int moveX = 0;
    private static int moveY = 0;
    /**
     * dirDeltaY holds the same values as dirDx, and dirDy the same values as dirDx2.
     */
    private static final byte[] dirDeltaY= {0, -1, -1, -1, 0, 1, 1, 1};
    private static final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final byte[] costTable = {20, 50, 30, 40, 40};
    private static final byte[] attackRanges = {2, 1, 1, -99};
    private static final byte[] attackBounds = {4, 2, 2, 3};
    private static final byte[] damageSteps = {2, 3, 4, -1};

    /**
     * Eight rows, one per direction index, each holding four consecutive ids. bannerIds2 to
     * bannerIds7 follow the same layout.
     */
    private static short[][] bannerIds1 = {
            {310, 311, 312, 313},
            {306, 307, 308, 309},
            {314, 315, 316, 317},
            {294, 295, 296, 297},
            {298, 299, 300, 301},
            {290, 291, 292, 293},
            {286, 287, 288, 289},
            {302, 303, 304, 305}
    };
    private static short[][] bannerIds2 = {
            {429, 430, 431, 432},
            {425, 426, 427, 428},
            {433, 434, 435, 436},
            {413, 414, 415, 416},
            {417, 418, 419, 420},
            {409, 410, 411, 412},
            {405, 406, 407, 408},
            {421, 422, 423, 424}
    };
    private static short[][] bannerIds3 = {
            {394, 395, 396, 397},
            {390, 391, 392, 393},
            {398, 399, 400, 401},
            {378, 379, 380, 381},
            {382, 383, 384, 385},
            {374, 375, 376, 377},
            {370, 371, 372, 373},
            {386, 387, 388, 389}
    };
    private static short[][] bannerIds4 = {
            {187, 188, 189, 190},
            {183, 184, 185, 186},
            {191, 192, 193, 194},
            {171, 172, 173, 174},
            {175, 176, 177, 178},
            {167, 168, 169, 170},
            {163, 164, 165, 166},
            {179, 180, 181, 182}
    };
    private static short[][] bannerIds5 = {
            {81, 82, 83, 84},
            {77, 78, 79, 80},
            {85, 86, 87, 88},
            {65, 66, 67, 68},
            {69, 70, 71, 72},
            {61, 62, 63, 64},
            {57, 58, 59, 60},
            {73, 74, 75, 76}
    };
    private static short[][] bannerIds6 = {
            {118, 119, 120, 121},
            {114, 115, 116, 117},
            {122, 123, 124, 125},
            {102, 103, 104, 105},
            {106, 107, 108, 109},
            {98, 99, 100, 101},
            {94, 95, 96, 97},
            {110, 111, 112, 113}
    };
    private static short[][] bannerIds7 = {
            {150, 151, 152, 153},
            {146, 147, 148, 149},
            {154, 155, 156, 157},
            {134, 135, 136, 137},
            {138, 139, 140, 141},
            {130, 131, 132, 133},
            {126, 127, 128, 129},
            {142, 143, 144, 145}
    };
    private static final boolean debugBuild = Utils.getVersion() != 1;

    private static final byte[][] unitStats = new byte[][]{{18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50},{0, 30, 2, 0, 50}};
    private static int[] unitKind;
    private static byte[] entityGroup;
    private static int[] entityPixelX;
    private static int[] entityPixelY;
    private static int[] cellX;
    private static int[] cellY;
    private static byte[] unitTileXs;
    private static byte[] unitTileYs;
    private static byte[] objGoalX;
    private static byte[] objGoalY;
    private static byte[] objPathX;
    private static byte[] objPathY;
    private static byte[] routeBytes;
    private static byte[] entityDir;
    private static int[] moveProgress;
    private static int[] focusTimer;
    private static byte[] attackCounter;
    private static final byte[] speedSteps = {5, 4, 2, 1};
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
    private static int[] entityRange;
    private static boolean[] objFlagA;

    private static boolean[] enemyFlag;
    private static boolean[] enemyHidden;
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
     * Flag table holding only 0 and 1 values. passableTiles below has the same form.
     */
    public static final byte[] solidTiles = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0};
    public static final byte[] passableTiles = {0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0,
            0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    private static byte[] bufA = new byte[32];
    private static int[] bufB = new int[32];
    private static byte[] bufC = new byte[32];
    private static byte[] bufD = new byte[32];
    private static int baseRow;


    //寻路数组
    public static short[] nodeCost;
    /**
     * byteMapA gets one entry per map cell in startLevel, as do nodeCost, nodeParent and byteMapB,
     * while openHeap gets two extra. All of them stay null until startLevel first runs.
     */
    public static byte[] byteMapA;
    public static short[] nodeParent;
    public static short[] openHeap;
    public static byte[] byteMapB;



    public static short lastNode;
    public static int expandedCount;
    public static int heapSize;
    /**
     * Five-hundred-free parallel buffers of 400 entries each, sharing one index across the byte
     * array and the five int arrays.
     */
    private static byte[] bigBufA= new byte[400];
    private static int[] bigBufB= new int[400];
    private static int[] bigBufC= new int[400];
    private static int[] bigBufD= new int[400];
    private static int[] bigBufE= new int[400];
    private static int[] bigBufF= new int[400];
    private static final int[] effectBaseLife = {0,300, 300, 900, 800, 800, 300};
    private static int effectCount;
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
    /**
     * Twenty parallel slots that share one index across position, hp, atk, def, range and type.
     */
    private static int[] entityX = new int[20];
    private static int[] entityY = new int[20];
    private static short[] entityHp = new short[20];
    private static short[] entityAtk = new short[20];
    private static short[] entityDef = new short[20];
    private static short[] entityRange2 = new short[20];
    private static byte[] entityType = new byte[20];
    private static short eventHead;
    /**
     * Captured once when the class initializes, not each time a level starts.
     */
    private static long startTime = System.currentTimeMillis();
    public static boolean battleActive;
    public static int actionCode;
    public static int actionTarget;
    public static byte actionPhase;
    private static int cameraX;
    private static int cameraY;
    private static int focusTileX;
    private static int focusTileY;
    public static int difficulty4;
    private static byte[] keyBufA;
    private static byte[] actionIndices;
    private static byte[] bonusIndices;
    private static int[] cooldowns;
    private static int keyIndexA;
    private static int actionCount;
    private static int bonusCount;
    private static int keyCount;
    public static boolean drawn;
    private static byte activeSide;
    private static byte[][] actionTable;
    private static int actionCount2;
    private static int actionIndex;
    private static byte[] pathIds = new byte[16];
    private static byte[] callStackCounts = new byte[16];
    private static short[] callStackPos = new short[16];
    private static final byte[] costA = {4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1, 5, 0, 3};
    private static final short[] costB = {367, -1, -1, -1, -1, -1, -1, -1, 284, 285, 282, 283, 266, -1, 0, -1, -1, -1, 264, -1, 37, 1, -1, -1, -1, -1, -1, -1, 37};

    private static final boolean[] costFlags = {false, false, false, false, false, false, false, false, true, true, true, true, false, false, true, false, false, false, true, false, true, true, false, false, false, false, false, false, false};
    private static int costIndex;
    private static int costSum;
    private static int costMax;
    private static int costMin;
    private static int costCount;
    private static int[][] costMatrix = new int[20][3];
    private static int lastCost;
    //寻路最低代价
    private static int bestCost;
    //寻路最低代价的方向
    private static byte bestDir;
    //曲线级别
    private static int curveLevel;
    //曲线目标
    private static int curveTarget;
    //曲线是否上升
    private static boolean curveRising;
    //历史位置X
    private static int[] historyX = new int[64];
    //历史位置Y
    private static int[] historyY = new int[64];
    //历史头
    private static int historyHead;
    //历史计时器
    private static int historyTimer;
    //已用时间
    private static int elapsed;
    //最后一次开火时间
    private static int lastFireTime;
    //是否完成
    private static boolean finished;
    private static int cellCount;
    private static int endSlot;
    private static byte cellType;
    private static final int[] levelCosts = {10, 30, 30, 30};
    private static final int[][] routeCosts = {{687, 686, 688}, {760, 759, 761}, {757, 758}, {751, 686, 686, 693, 692, 694, 686, 686, 752}, {680, 681, 682, 690, 689, 691, 685, 681, 683}};
    public static boolean hintShown;
    private static int lastX = -1;
    private static int lastY = -1;
    private static int elapsedTime;
    private static int rowCount = 3;
    private static int colCount = 11;
    private static int[][] cellValues;
    private static int routeLen;
    private static int routeStart;
    private static int routeEnd;
    private static int[] routeCosts2;
    private static int routeIndex;
    /**
     * bandColors and bandHeights pair up by index, four bands in all.
     */
    private static final int[] bandColors = new int[]{3158346, 6316410, 3882072, 3158346};
    private static final int[] bandHeights = new int[]{2, 8, 40, 8};
    private static final short[] paletteB = new short[]{229, 230, 231, 232, 233, 234, 235, 236, 237, 238};
    private static final short[] markerSprites = new short[]{219, 220, 221, 222, 223, 224, 225, 226, 227, 228};
    private static short[] imageCache = null;
    public static boolean hasBoss;
    private static int bossHp;
    public static int bossIndex = -1;
    private static int bossX;
    private static int bossY;
    public static boolean bossDead;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossCount;
    private static byte[] bossTypes;
    private static boolean[] bossActive;
    private static byte[] bossDataA;
    private static byte[] bossDataB;
    private static int bossScore;
    private static int shotCount;
    private static int remainingTargets;
    private static int comboCount;
    private static boolean isWon;
    private static int hudX;
    private static int hudY;
    private static int flashTimer;
    private static int subState = 0;
    private static int fixedX;
    private static int fixedY;
    private static int velX;
    private static int velY;
    private static int projSpeed;
    private static boolean movingBack;
    private static int angle = 0;
    private static int bonusB;
    private static int altitude;
    private static int bonusD;
    private static int bonusE;
    public static int bonusCount2;
    public static boolean bonusOn = false;
    private static byte[] actionKinds = new byte[]{0, -1, -1, -1, -1};
    private static byte bonusType;
    private static int bonusBaseX;
    private static int bonusBaseY;
    private static boolean bonusActive = false;
    private static boolean actionPending = false;
    private static final int[] bonusCosts = new int[]{31, 30, 32, 33, 34};
    private static byte flagA;
    private static byte flagB;
    private static byte flagC;
    private static byte flagD;
    private static boolean[] flagsArray;
    private static int flagCount;
    public static byte edgeMode;
    /**
     * bestScores has one slot per level and edgeValues one fewer. Both read Menu.levelCount when
     * this class initializes, so it must already be set by then.
     */
    public static byte[] bestScores = new byte[Menu.levelCount];
    //难度
    public static byte difficulty3;
    public static short[] edgeValues = new short[Menu.levelCount-1];
    //是否开启边缘模式
    public static boolean edgeEnabled = false;
    private static final short[][] borderTiles = new short[][]{{441, 444, 440, 437, 442, 443, 438, 439}, {212, 215, 211, 208, 213, 214, 209, 210}};
    /**
     * Three parallel message slots holding id, position and remaining delay.
     */
    private static int[] messageIds = new int[3];
    private static int[] messageX = new int[3];
    private static int[] messageY = new int[3];
    private static int[] delayLeft = new int[3];
    private static byte messageSlot;

    static {
        //未使用的表
        int[] unusedColors = {49664, 16776960, 16744448, 16711680};
        short[][] unusedPositions = {{160, 120}, {160, 90}, {190, 120}, {130, 120}};
    }

    public static void startLevel() {
        // Picks the larger map side so the whole map fits. Division runs before the shift: width
        // 16 and height 12 give 15728640 / 16 = 983040, then >> 16 = 15. It uses mapWidth and
        // mapHeight as they stand on entry, before loadMap runs, and a larger side of zero throws
        // ArithmeticException.
        cellSize = mapWidth > mapHeight ? 15728640 / mapWidth >> 16 : 15728640 / mapHeight >> 16;
        loadMap();
        resetUnits();
        resetEffects();
        autoAdvance = 0;
        alertActive = false;
        drawn = false;
        cursorIndex = -1;
        battleActive = false;
        actionCode = -1;
        actionTarget = -1;
        actionPhase = 0;
        activeSide = 0;
        // Clears all 14 kind tallies so recordKill counts start fresh for the new level.
        for (int idx = 0; idx < counters.length; idx++) {
            counters[idx] = 0;
        }
        // Byte fields multiply as ints, so even 127 by 127 gives 16129 without overflow. The
        // search arrays are replaced each level, not reused.
        int cells = mapWidth * mapHeight;
        nodeCost = new short[cells];
        byteMapA = new byte[cells];
        nodeParent = new short[cells];
        // Two slots larger than the cell count, unlike the other search arrays.
        openHeap = new short[cells + 2];
        byteMapB = new byte[cells];
        // resetPathData and placeUnits are called after the new arrays are assigned, so any use of
        // them inside those calls sees this level's sizes.
        resetPathData();
        placeUnits();
        dirty = false;
        resetState();
        // Setting phase to 1 last is what opens direction input in handleKey.
        phase = 1;
    }

    /**
     * Two passes over the same key. The first switch sets flags for keys 3, 4, 6, 7, 10, 15, 20
     * and 21, and the second maps movement keys to a direction. Keys 3 and 4 therefore both set a
     * frameCounter bit and also pick directions 2 and 6.
     */
    public static void handleKey(int key) {
        switch (key) {
            case 3:
                frameCounter |= 1;
                break;
            case 4:
                frameCounter |= 2;
                break;
            // Key 6 requests fire only in phase 6 and sets pendingB in every other phase. Keys 7
            // and 15 do the opposite and fire in every phase except 6.
            case 6:
                if (phase == 6) {
                    fireRequested = true;
                    break;
                }
                pendingB = true;
                break;
            case 7:
            case 15:
                if (phase != 6) {
                    fireRequested = true;
                }
                break;
            case 10:
                onMenuKey();
                break;
            // pendingAction becomes -1 or 1 here, and handleKey never sets it back to 0.
            case 20:
                pendingAction = -1;
                break;
            case 21:
                pendingAction = 1;
                break;
            default:
                break;
        }
        // Direction input is ignored outside phase 1 or when subState is not 0, even though the
        // flag switch above has already run for the same key.
        if (phase == 1 && subState == 0) {
            int dir = -1;
            switch (key) {
                case 1:
                case 12:
                    dir = 4;
                    break;
                case 2:
                case 18:
                    dir = 0;
                    break;
                case 3:
                case 14:
                    dir = 2;
                    break;
                case 4:
                case 16:
                    dir = 6;
                    break;
                case 11:
                    dir = 3;
                    break;
                case 13:
                    dir = 5;
                    break;
                case 17:
                    dir = 1;
                    break;
                case 19:
                    dir = 7;
                    break;
                default:
                    break;
            }
            // Example: key 2 gives dir 0. If cursorIndex is already 0 and pendingMoves is 0 or
            // more, executeMove runs and the window closes at -1. Otherwise the window opens at
            // 500 with cursorIndex set to 0.
            if (dir != -1) {
                //同一方向在计时内再次按下即确认移动
                if (pendingMoves >= 0 && cursorIndex == dir) {
                    cursorIndex = (byte) dir;
                    pendingMoves = -1;
                    executeMove();
                    return;
                }
                // A press of a different direction only re-aims the cursor and restarts the
                // window. It never moves anything.
                pendingMoves = 500;
                cursorIndex = (byte) dir;
            }
        }
    }

    /**
     * kind must be 0 to 13 to index counters. On level 0 the call has no effect at all, not even
     * on the tally.
     */
    private static void recordKill(byte kind) {
        if (Menu.currentLevel == 0) {
            return;
        }
        // The tally rises before any goal check, so it still counts when an event below returns
        // early.
        counters[kind]++;
        switch (kind) {
            case 2:
            case 3:
            case 4:
                cooldownA--;
                break;
            // Case 6 falls through into case 7, so kind 6 lowers both cursorY2 and cooldownC. Kind
            // 8 likewise falls through and lowers both countCFlagged and cameraX2.
            case 6:
                cursorY2--;
            case 7:
                cooldownC--;
                break;
            case 8:
                countCFlagged--;
            case 9:
                cameraX2--;
                break;
            // Kind 12 falls through into the kind 11 code, and the kind == 11 test keeps it out of
            // the last-level branch. Kind 12 therefore lowers both cameraY2 and cooldownB.
            case 12:
                cameraY2--;
            case 11:
                // On the last level, kind 11 ORs 2 into column 4 of every actionTable row whose
                // column 6 is 18, and it does not lower cooldownB. It forces cooldownB to -1 only
                // when costIndex is 0 or less.
                if (kind == 11 && Menu.currentLevel == Menu.levelCount - 1) {
                    for (int idx = 0; idx < actionCount2; idx++) {
                        if (actionTable[idx][6] == 18) {
                            actionTable[idx][4] |= 2;
                        }
                    }
                    if (costIndex <= 0) {
                        cooldownB = -1;
                    }
                    break;
                }
                cooldownB--;
                break;
            case 13:
                // bonusOn switches off once the kind 13 count reaches zero or below. recordKill
                // never switches it on.
                cooldownE--;
                if (bonusOn && cooldownE <= 0) {
                    bonusOn = false;
                }
                break;
            default:
                break;
        }
        // These three comparisons run in order, and the first that holds raises a type 3 event and
        // returns, skipping the completion test. For example, cooldownB at 2 with cameraY2 at 3
        // raises 145.
        if (cooldownB < cameraY2) {
            triggerEvent((byte) 3, 145);
            return;
        }
        if (cooldownC < cursorY2) {
            triggerEvent((byte) 3, 146);
            return;
        }
        if (cameraX2 < countCFlagged) {
            triggerEvent((byte) 3, 147);
            return;
        }
        // Completion needs cooldownB, cooldownC and cooldownE at or below zero, cooldownA as well
        // only when edgeEnabled is true, and autoAdvance not equal to 1. The test is rechecked on
        // every later call that gets this far, so it can pass more than once.
        if ((edgeEnabled && cooldownA <= 0 || !edgeEnabled) && cooldownB <= 0 && cooldownC <= 0 && cooldownE <= 0 && autoAdvance != 1) {
            // The effect is placed at enemyX[0] and at enemyY[0] minus 2560.
            addEffect(159, enemyX[0], enemyY[0] - 2560);
            counters[0]++;
            // Guards against byte wrap: if counters[0] was 127, the increment gives -128 and this
            // resets it to 1. It also keeps the value at least 1 in any other case.
            if (counters[0] < 1) {
                counters[0] = 1;
            }
            triggerEvent((byte) 1, -1);
        }
    }

}
