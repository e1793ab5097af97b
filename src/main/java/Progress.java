/*
 * Keeps all level state as static fields and drives three steps of play: starting a level, turning
 * key codes into flags and moves, and tallying defeated kinds toward level goals. startLevel sizes
 * cells from the map dimensions, runs the load and reset routines, allocates the per-cell search
 * arrays and ends by setting phase to 1. handleKey sets request flags that other code reads. While
 * phase is 1 and subState is 0, it also turns keys into one of eight directions and moves only on
 * a repeated press. recordEvent updates tallies and remaining-goal fields, then raises an event or,
 * once every goal reaches zero, a completion effect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Progress {
    /**
     * Set to 1 at the end of startLevel. handleKey treats 6 specially for the fire keys and
     * accepts direction input only while this is 1.
     */
    /**
     * update() dispatches values 1 to 8. render() skips the viewport and world overlays for 3, 4
     * and 5.
     */
	/**
	 * Read by processQueue, which hides the preview in phases 3, 4 and 5, and by enqueueDraw,
	 * which drops its tile-above check in phase 7.
	 */
    /**
     * Game mode shared with other code; startTrackGame sets it to 3, and updateScroll sets it to 1 when
     * a type-4 scroll arrives.
     */
	/**
	 * Values used in this code: 1 normal play, 2 menu open, 6 dialog shown, 7 move-area countdown
	 * running.
	 */
    public static int phase;
    /**
     * When true, render() only blanks the screen and update() skips the auto-advance check.
     */
    public static boolean levelComplete;
    // --- Level grid ---
    // mapWidth/mapHeight: level dimensions in tiles.
    // tileMap: per-cell index into tileSprites[] (level layout).
    // tileFlags: per-cell low byte indexes tileSprites[]; bit 0x200 is cleared on border cells
    // and on cells reached by fillReachable().
	/**
	 * Grid size; a node index for A* is y * mapWidth + x.
	 */
    // Level width in cells.
    private static byte mapWidth;
    private static byte mapHeight;
    /**
     * Holds unsigned byte indexes into tileSprites; getCellType reads 255 as an empty cell.
     */
    /**
     * Indexed [y][x]. drawTiles masks each entry with 255 and looks it up in tileSprites.
     */
    /**
     * Tile indices, indexed [y][x]; opcode 7 in mode 0 and opcodes 30–33 write into it.
     */
    public static byte[][] tileMap = null;
    /**
     * Per-tile flag words, indexed [y][x]; opcode 7 resets a cell to -1 and may then OR in 0x200
     * when the cell was not flag-clear before.
     */
    private static short[][] tileFlags =  null;
    /**
     * render() uses entries 0 and 1 as the viewport origin.
     */
    /**
     * Slots 0 and 1 hold the current view centre in pixels; slots 2 and 3 hold the previous
     * centre, which updateCamera saves.
     */
    /**
     * Indices 0 and 1 are the view centre used by advanceTiles, and all four values are passed to
     * drawWrapped whenever updateCamera reports a change.
     */
  /**
   * camera[0] and camera[1] are the world pixel shown at the screen centre (160, 120).
   */
    /**
     * Filled by updateCamera and passed to drawWrapped in the order 2, 3, 0, 1 whenever
     * updateCamera returns true.
     */
	/**
	 * Only entries 0 and 1 are read here; they are passed to drawCentered whenever the map
	 * markings change.
	 */
    /**
     * camera[0] and camera[1] are shifted left by 8 when copied into cameraX and cameraY, the same
     * fixed-point scale used for positions below.
     */
    private static int[] camera = new int[4];
    /**
     * Only index 2 is used here; it is a one-shot request that makes startTrackGame call
     * showPhaseMessage and then clear it.
     */
    public static boolean[] flags = new boolean[5];

    /**
     * One angle per direction index 0 to 7, stepping by 45 from 90 and wrapping from 315 back to 0
     * at index 6.
     */
    /**
     * Eight angles in degrees, 45 apart, one per direction index 0 to 7, so index 6 maps to 0 and
     * index 0 maps to 90.
     */
	/**
	 * Indexed by the 0..7 value in `facing`; gives the launch angle in degrees in 45-degree steps.
	 */
    /**
     * Angle for each facing 0–7 in steps of 45; opcode 19 uses directionAngles[facing[0]], so
     * facing 2 gives 180.
     */
    private static final short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};//方向角度

    /**
     * dirDx and dirDy give one step per direction index: for index 1 they are -1 and 1, and for
     * index 2 they are -1 and 0.
     */
    /**
     * Per-direction x step, read together with dirDy as the y step: direction 0 is (0,1), 2 is
     * (-1,0), 4 is (0,-1) and 6 is (1,0).
     */
    /**
     * Direction tables are indexed 0..7; dirDx and dirDy hold the same step values as facingDx
     * and facingDy.
     */
    public static byte[] dirDx = {0, -1, -1, -1, 0, 1, 1, 1};//方向x坐标
    // --- Direction deltas per neighbour index (8 directions) ---
    public static byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};//方向x坐标2

    /**
     * Eight entries per direction index. In the frame tables below, the first four directions
     * share one id and the last four another, so frameIds gives 54 for indices 0 to 3 and 55 for 4
     * to 7.
     */
	/**
	 * Eight entries, indexed by a facing value 0..7 (facing in drawUnit, entityDir in drawEntity),
	 * so every direction has its own badge.
	 */
    public static final short[] badgeSprites = {363, 365, 366, 362, 360, 361, 359, 364};
    /**
     * The first four directions share one frame id and the last four share the other.
     */
	/**
	 * Indexed by entityDir; directions 0..3 share the first sprite and 4..7 the second, and
	 * frameIds and cannonSpritesAlt below follow the same split.
	 */
    public static final short[] frameIdsB = {160, 160, 160, 160, 161, 161, 161, 161};//行走图帧b
    public static final short[] frameIds = {54, 54, 54, 54, 55, 55, 55, 55};//行走图帧
    public static final short[] cannonSpritesAlt = {91, 91, 91, 91, 92, 92, 92, 92};

    private static int cellSize;

    /**
     * Used as a bit set by handleKey: key 3 sets bit 0 and key 4 sets bit 1, and handleKey only
     * sets bits, never clears them.
     */
    // bit 0: select previous target, bit 1: select next target
    private static int targetKeyBits = 0;
    /**
     * Confirmation window for direction keys. handleKey sets it to 500 on a first press and to -1
     * when a repeated press triggers executeMove, and any value of 0 or more counts as open.
     */
    private static int moveConfirmTimer;
    /**
     * Last direction chosen, 0 to 7. startLevel sets it to -1, so the first direction press of a
     * level can never match it and always just opens the window.
     */
    private static byte lastDirection;

    /**
     * One tally per kind, 14 slots, so recordEvent only accepts kinds 0 to 13. startLevel zeroes
     * every slot, and slot 0 is also bumped whenever the completion test in recordEvent passes.
     */
    /**
     * updateScore weighs entry 0 by 50, entries 3 and 12 by 5, entries 1, 2 and 5 by 1, entry 4 by
     * -10 and entry 10 by -5, and ignores the rest.
     */
    public static byte[] counters = new byte[14];

    /**
     * Remaining-goal counts lowered by recordEvent: hostilesLeft for kinds 2 to 4, hostagesLeft for kinds
     * 11 and 12, mapGamesLeft for kinds 6 and 7, and otherGoalsLeft for kind 13. Completion needs each
     * tested one at or below zero.
     */
    private static byte hostilesLeft;
    /**
     * Tallies built by countNodes: rows of type 12, 20 and 21, plus flag-4 counts. countNodes only
     * adds to them and never resets them, so they accumulate over repeated calls.
     */
    private static byte hostagesLeft;
    private static byte mapGamesLeft;

    /**
     * Counts compared against the goal counts in recordEvent: hostagesToRescue (kind 12) against hostagesLeft,
     * mapGamesToWin (kind 6) against mapGamesLeft, and reelGamesToWin (kind 8) against reelGamesLeft (kinds 8
     * and 9).
     */
    private static byte reelGamesLeft;
    private static byte hostagesToRescue;
    private static byte mapGamesToWin;
    private static byte reelGamesToWin;
    private static byte otherGoalsLeft;

    // --- Rendering / gameplay globals ---
    // Graphics context for direct drawing operations.
    private static Graphics graphics;//画笔

    /**
     * loadLevel leaves this holding the number of level-resource bytes it consumed.
     */
    public static short mapGameOffset;//资金
    /**
     * Maps a tile byte to a sprite id in the first drawTiles pass. A tile byte at or beyond the
     * array's length draws nothing.
     */
    private static short[] tileSprites;
    private static byte[] tileTypes;
    /**
     * startLevel resets it to 0. While it equals 1, recordEvent never reports completion.
     */
    public static byte levelOutcome;//自动前进

    public static int outcomeTextId;//得分
    public static boolean alertActive;
    /**
     * Width and height of the back buffer, which are also the period at which drawing coordinates
     * wrap.
     */
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Half the buffer width and height, set by setupView and used as the distance from the view
     * centre to its edges.
     */
    private static int halfViewWidth;
    private static int halfViewHeight;

    private static int extraCols;

    /**
     * Number of extra tile rows that drawTiles scans on each side of a rectangle; extraCols does
     * the same for columns.
     */
    private static int extraRows;
    private static int viewMapWidth;
    private static int viewMapHeight;
    /**
     * False means the back buffer must be fully redrawn before it can be copied to the screen.
     */
    public static boolean dirty = false;
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * When true, drawTiles builds tiles from tileMap in two passes; when false, it reads
     * precomputed sprite ids from mapGameTiles.
     */
    private static boolean useTileMap;
    /**
     * Used by drawTiles and drawTileArea as the tile size in pixels, so it must not be zero or the
     * divisions throw.
     */
    private static int tileSize;
    private static int tileAnimClock = 0;
    // groups of (first tile, tile count, step) for animated tiles
    private static final short[] growthRules = {515, 4, 2, 529, 4, 2};
    /**
     * A single offset shared by every rule and every cell, so it advances after each matching cell
     * within one sweep of advanceTiles.
     */
    private static byte growthStage = 0;
	/**
	 * drawUnit clamps unitHealth to 0..12 before indexing this table, so it holds one sprite per
	 * health step.
	 */
    public static final short[] healthSprites = {243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255};
    /**
     * -1 means no entity is active; initSquad resets it to -1.
     */
    /**
     * Index into the map-object arrays of the object whose focusTimer is counting down, or -1 when
     * there is none; tryOccupy sets it and updateUnits clears it.
     */
    private static int activeEntity = -1;
    private static byte throwsLeft;
    /**
     * Three parallel slots indexed together. recordEvent reads slot 0 of memberX and memberY to place
     * the completion effect.
     */
    // --- Per-unit arrays (indexed by unit 0..2) ---
    /**
     * Fixed-point unit positions; shifting right by 8 gives pixels, as stored in memberPixelX and
     * memberPixelY.
     */
    /**
     * Per-unit arrays of length 3 are indexed by controlled unit; slot 0 is the one driven by the
     * selection queue and pendingAction.
     */
	/**
	 * Arrays of length 3 indexed by unit id in drawUnit; drawSelectionMarker reads slots 0 and 2
	 * of unitTarget, isMoving, isAttacking and unitOrder directly.
	 */
	/**
	 * Length-3 arrays from here are indexed by player slot; slot 0 is handled differently in
	 * places, e.g. it never gets approachTarget when hit.
	 */
  /**
   * Per-unit state for three units; hitTile aims debris from unit 0, and the demo-mode
   * penalties check unit 0's health.
   */
    /**
     * Per-unit state for three slots, indexed by the same slot number in every array.
     */
    /**
     * All arrays of length 3 are indexed by unit number 0..2.
     */
    private static int[] memberX = new int[3];
    private static int[] memberY = new int[3];
    /**
     * memberPixelX/Y hold pixel centres (tile * 20 + 10), and memberX/Y hold the same values shifted
     * left by 8 as fixed point.
     */
    private static int[] memberPixelX = new int[3];
    private static int[] memberPixelY = new int[3];
    /**
     * Tile coordinates of each unit, read from the entity resource.
     */
    /**
     * Tile coordinates of each unit, derived from pixel position divided by 20.
     */
    /**
     * Tile column and row of each of the three party members; enemies path toward these and blasts
     * measure distance from them.
     */
    private static byte[] memberTileX = new byte[3];
    private static byte[] memberTileY = new byte[3];
    /**
     * True while the unit is moving this frame; it is cleared when the unit reaches the end of its
     * path or its position did not change.
     */
    private static boolean[] isMoving = new boolean[3];
    private static byte[] moveDirection = new byte[3];
    private static byte[] facing = new byte[3];
    private static byte[] unitState2 = new byte[3];
    private static byte[] unitMode = new byte[3];
    /**
     * moveUnit tests unitOrder[2] together with unitTarget[0] and clears unitOrder[2] once the
     * focused enemy enters a new tile.
     */
    private static byte[] unitOrder = new byte[3];
    private static boolean[] hitAnimating = new boolean[3];
    private static byte[] unitAnimFrame = new byte[3];
    private static byte[] animFrame = new byte[3];
    /**
     * Number of enemies targeting each party member; assignTargets skips a member that already has
     * 2, and releaseUnit gives the slot back.
     */
    private static byte[] chaserCount = new byte[3];
    private static byte[] attackedTileX = new byte[3];
    private static byte[] attackedTileY = new byte[3];
    private static boolean[] isAttacking = new boolean[3];
    private static byte[] hitCount = new byte[3];
    /**
     * attackAnimTimer runs while a unit is attacking and wraps to 0 at 160; hitCooldown is a cooldown that
     * counts down to 0, gates the next hit and is reset to 250 after each one.
     */
    private static int[] attackAnimTimer = new int[3];
    private static int[] hitCooldown = new int[3];
    /**
     * Index of the map object the unit is aimed at, or -1 for none.
     */
    /**
     * Entity index each unit is attacking, or -1 when it has none.
     */
    private static short[] unitTarget = new short[3];
    /**
     * selectedRow and selectedCell hold unit 0's selected action-table row and packed tile cell (y *
     * mapWidth + x), each -1 when unused.
     */
    private static short selectedRow;
    private static short selectedCell;
    /**
     * Damage ranges indexed by step 0..4, with the low bound from damageMin and the high bound
     * from damageMax; for example, step 2 rolls between 5 and 7 plus damageUpgrade.
     */
    private static final byte[] damageMin = {0, 3, 5, 7, 10};
    private static final byte[] damageMax = {2, 5, 7, 9, 12};
    private static int aimPulse;//警报计时2
    private static int burstAim;
	/**
	 * handleInput and closeMessage each consume a click once and clear this flag, so one press
	 * acts only once.
	 */
    private static boolean fireRequested;
    private static boolean pendingReset;
    /**
     * pendingAction shifts unit 0's selection index on the next update; it is set to 1 after a
     * tile or action-table strike.
     */
    private static byte pendingAction = 0;
    // --- Path buffers ---
    /**
     * Per-unit stored route: pathXs and pathYs hold the waypoints, pathStep is the waypoint being
     * walked to, and pathLength is the waypoint count.
     */
    private static byte[] pathStep;
    private static byte[][] pathXs;
    private static byte[][] pathYs;
    private static byte[] pathLength;
    private static boolean fastMode = false;
    // unitHealth[i] starts at 10 + healthUpgrade[i] (see initSquad()).
    /**
     * Health of each party member; a member below 1 is never chosen as a target.
     */
    private static int[] unitHealth = new int[3];
    public static byte[] damageUpgrade = new byte[3];
    /**
     * Per-slot amount added to the base health cap of 10, used by opcode 8 and by
     * queueScriptsAt.
     */
    public static byte[] healthUpgrade = new byte[3];
    public static byte speedUpgrade;
    public static byte shotSupplyUpgrade;
    private static int[] unitAnimClock = new int[3];
    private static byte queueIndex;
    /**
     * Each row is the matching dirDx step scaled by 1, 2 and 3, so row 1 holds -1, -2, -3.
     * dirOffsetsB does the same for dirDy.
     */
    /**
     * Offsets by facing (row) and spread 0..2 (column), reaching one to three tiles out along each
     * axis; the signs match facingDx and facingDy.
     */
    private static final byte[][] dirOffsetsA = {{0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}};
    private static final byte[][] dirOffsetsB = {{1, 2, 3}, {1, 2, 3}, {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}};
    /**
     * The four-slot candidate queue. queueType holds the candidate type (0 entity, 1 entity in state
     * 2 or mode 4, 2 tile, 3 action row), queueCost holds its cost with 99 meaning empty, and
     * queueTarget holds its target index or -1.
     */
    private static byte[] queueType= new byte[4];
    private static byte[] queueCost = new byte[4];
    private static int[] queueTarget = new int[4];
    private static byte actionType;
    /**
     * Countdown in time units; while it is above 0, unit 0 makes no new selection. killUnit sets
     * it to 500 when unit 0's target dies.
     */
    private static int selectPause;
    // working position in 1/256 pixel units
    /**
     * Scratch position shared by moveUnit, stepPosition and clampMove; moveUnit loads an enemy's
     * position here and reads the moved value back.
     */
    private static int moveX = 0;
    private static int moveY = 0;
    /**
     * facingDx holds the same values as dirDx, and facingDy the same values as dirDy.
     */
    /**
     * X and y offsets per direction index 0 to 7, subtracted from an anchor point to set a chasing
     * enemy's goal.
     */
    /**
     * X step per direction index: index 6 gives +1 and index 2 gives -1, as updateScroll uses
     * them.
     */
    /**
     * The x and y step for each of the 8 facing values; facing 0 steps (0, +1) and facing 2 steps
     * (-1, 0). sendUnit2ToTarget and drawSparks index these with facing[].
     */
    /**
     * Per-facing step that opcode 32 multiplies by 4 and adds to a unit's x when scattering it.
     */
    private static final byte[] facingDx= {0, -1, -1, -1, 0, 1, 1, 1};
    /**
     * Y step per direction index: index 0 gives +1 and index 4 gives -1, as updateScroll uses
     * them.
     */
    /**
     * Per-facing step that opcode 32 multiplies by 4 and adds to a unit's y.
     */
    private static final byte[] facingDy = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Percent chances per trigger type, used by triggerSpecialAction's roll against 0..99.
     */
    private static final byte[] triggerChances = {20, 50, 30, 40, 40};
    /**
     * attackRanges, attackBounds and damageSteps are indexed by alertNearbyUnits' position
     * argument; for position 3, the -99 inner range and -1 step leave only the outer band in
     * effect.
     */
    private static final byte[] attackRanges = {2, 1, 1, -99};
    private static final byte[] attackBounds = {4, 2, 2, 3};
    private static final byte[] damageSteps = {2, 3, 4, -1};

    /**
     * Eight rows, one per direction index, each holding four consecutive ids. bannerIds2 to
     * bannerIds7 follow the same layout.
     */
	/**
	 * Each bannerIds table has eight rows indexed by facing direction and four columns that are
	 * animation frames, chosen by a counter divided by 150, modulo 4.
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
	/**
	 * Evaluated once when the class loads; in the shown code it only decides whether the status
	 * bar sits at the top or the bottom of the screen.
	 */
    private static final boolean hudOnTop = MidletBridge.getLayoutMode() != 1;

    /**
     * One row per unit kind, indexed by enemyKind. loadObjects reads column 1 as the base hit
     * points.
     */
	/**
	 * Rows indexed by enemyKind 0..6. drawEntity uses column 1 plus difficultyLevel*3 as a gauge
	 * maximum, doubled for kind 4 on the last level; e.g. kind 0 with difficultyLevel=2 gives 10+6=16.
	 */
    /**
     * Row is chosen by enemyKind[enemy]; only column 0 is read here, as a speed that moveUnit
     * multiplies by 20. The last row has speed 0, so enemies of that row take the non-walking
     * branch of updateEnemies.
     */
	/**
	 * One row per enemyKind. Column 2 is the top of the damage roll, column 3 times 10 is the
	 * reload reset for enemyReload, and column 4 doubled is the base hit chance.
	 */
    private static final byte[][] enemyStats = new byte[][]{{18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50},{0, 30, 2, 0, 50}};
    /**
     * The map-object arrays from here to enemyWalking are indexed from 0 up to enemyCount,
     * separately from the three squad units.
     */
    /**
     * Entity arrays, each sized enemyCount, describe the map entities that units target; enemyHp
     * below 0 marks a removed entity.
     */
	/**
	 * These arrays stay null until assigned; drawEntity indexes all of them with the same entity
	 * id, so they must have equal lengths.
	 */
    /**
     * Per-enemy row into enemyStats; row 6 never claims a target and is returned to enemyState 0
     * when it turns.
     */
	/**
	 * Arrays from here are per enemy entity; pixel coordinates are fixed point with 8 fractional
	 * bits, as the >> 8 in buildQueue shows.
	 */
    private static int[] enemyKind;
    private static byte[] entityGroup;
    /**
     * Enemy position in pixels shifted left by 8.
     */
    private static int[] entityPixelX;
    private static int[] entityPixelY;
    /**
     * Whole-pixel copies of the enemy position written by moveUnit.
     */
    private static int[] enemyPixelX;
    private static int[] enemyPixelY;
    private static byte[] enemyTileX;
    private static byte[] enemyTileY;
    /**
     * Bounds of each enemy's wander box: x from objGoalX to objPathX, y from objGoalY
     * to objPathY; an objGoalX of -1 or less means no box.
     */
    private static byte[] objGoalX;
    private static byte[] objGoalY;
    private static byte[] objPathX;
    private static byte[] objPathY;
    /**
     * Latest sightState result from assignTargets, reset to 0 each pass.
     */
    private static byte[] enemySight;
    private static byte[] entityDir;
    /**
     * Milliseconds added while the enemy walks a path.
     */
    private static int[] moveProgress;
    /**
     * Per-enemy countdown in milliseconds; a wait ends when it drops below 0.
     */
    private static int[] focusTimer;
    /**
     * Counts the turns made while looking around in enemyMode 4.
     */
    private static byte[] lookTurns;
    /**
     * Damage by path distance 0 to 3 from a blast; farther or unreachable targets take none.
     */
    private static final byte[] blastDamage = {5, 4, 2, 1};
    /**
     * Thrown object position in pixels shifted left by 8, or -1 when there is none.
     */
    private static int grenadeX;
    private static int grenadeY;
    /**
     * Direction components of the throw; each is negated when that axis hits a wall.
     */
    private static int grenadeDirX;
    private static int grenadeDirY;
    /**
     * Throw speed, halved on every bounce.
     */
    private static int grenadeSpeed;
    /**
     * Milliseconds spent in the current grenadeState phase.
     */
    private static int grenadeTimer;
    /**
     * 0 means no thrown object, 1 flying, 2 about to explode.
     */
    private static byte grenadeState;
    /**
     * Height of the thrown object above its shadow, at the same <<8 scale.
     */
    private static int grenadeHeight;
    /**
     * Grows by elapsed each tick while flying; its eighth is taken off the height, so the fall
     * speeds up.
     */
    private static int grenadeFlightTime;
    /**
     * Friction on the ground; grows with time and with each bounce.
     */
    private static int grenadeDrag;
    private static int grenadeAngle;
    private static int grenadeThrower;
    private static boolean[] entityActed;
    /**
     * 0 wanders, 1 chases; enemies in 2 or 3 are skipped by all updates here.
     */
    private static byte[] enemyState;
    /**
     * Sub-state inside enemyState: 0 idle, 1 waiting on the countdown, 2 walking the stored path, 4
     * looking around.
     */
    private static byte[] enemyMode;

    /**
     * Row into actionTable, or -1 when the enemy has no anchor.
     */
    /**
     * Entry index each unit is tied to, or -1; opcodes 12 and 27 set it to -1 for units tied to an
     * entry they retire or disable.
     */
    private static short[] enemyTargetRow;
    private static int[] entityAttackAcc;
    private static int[] enemyHp;
    private static boolean[] enemyHit;

    /**
     * True while the enemy is pursuing a member found by assignTargets.
     */
    private static boolean[] enemyPursuing;
    /**
     * True while the enemy is walking a path.
     */
    private static boolean[] enemyWalking;
    private static int[] enemyReload;
    /**
     * Set to 1000 by planRetreat; a retreat or a new activateEntity is only started while it is 0
     * or less.
     */
    private static int[] retreatCooldown;


    /**
     * Index of the party member being chased, or -1.
     */
    private static byte[] chasedMember;
    /**
     * Path distance to the nearest eligible member found by assignTargets, 99 when none.
     */
    private static byte[] chaseDistance;
    /**
     * Index of the next waypoint in enemyPathXs and enemyPathYs.
     */
    private static byte[] enemyPathStep;
    private static byte[][] enemyPathXs;
    private static byte[][] enemyPathYs;
    /**
     * Number of stored waypoints for each enemy.
     */
    private static byte[] enemyPathLength;
    private static int enemyCount;
    /**
     * Flag table holding only 0 and 1 values. passableTiles below has the same form.
     */
    public static final byte[] solidTiles = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0};
    public static final byte[] passableTiles = {0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0,
            0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
	/**
	 * Draw queue of at most 32 items: drawKinds holds the kind, drawKeys the y sort key, drawArgs the argument,
	 * and drawOrder a permutation of slot numbers that sorting rearranges in place of the data.
	 */
    private static byte[] drawKinds = new byte[32];
    private static int[] drawKeys = new int[32];
    private static byte[] drawArgs = new byte[32];
    private static byte[] drawOrder = new byte[32];
    private static int drawCount;


    //寻路数组
	/**
	 * A* state per node index: nodeCost is the cost so far (10 per orthogonal and 14 per diagonal
	 * step), nodeEstimate a Manhattan estimate in whole tiles, nodeParent the back link, openHeap a
	 * 1-based min-heap, and nodeState 0 unseen, 1 closed, 2 open.
	 */
    public static short[] nodeCost;
    /**
     * nodeEstimate gets one entry per map cell in startLevel, as do nodeCost, nodeParent and nodeState,
     * while openHeap gets two extra. All of them stay null until startLevel first runs.
     */
    public static byte[] nodeEstimate;
    public static short[] nodeParent;
    public static short[] openHeap;
    public static byte[] nodeState;



    public static short lastNode;
    public static int expandedCount;
    public static int heapSize;
    /**
     * Five-hundred-free parallel buffers of 400 entries each, sharing one index across the byte
     * array and the five int arrays.
     */
  // Big effect buffers (capacity 400)
    private static byte[] effectType= new byte[400];
  /**
   * Parallel effect slots: effectType is the type (0 marks a free slot), effectX and effectY the position in 8.8
   * fixed point, effectVelX and effectVelY the velocity added per 256 ms, and effectLife the remaining life in ms.
   */
    private static int[] effectX= new int[400];
    private static int[] effectY= new int[400];
    private static int[] effectVelX= new int[400];
    private static int[] effectVelY= new int[400];
    private static int[] effectLife= new int[400];
  /**
   * Base life in ms, indexed by effect type; entry 0 is never used for a live effect because type
   * 0 means a free slot.
   */
    private static final int[] effectBaseLife = {0,300, 300, 900, 800, 800, 300};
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
    /**
     * Set to 3000 when the thrown object explodes.
     */
    private static int blastTimeLeft;
    private static int blastTimer;
    /**
     * Hold the blast position after an explosion.
     */
    private static int blastCenterX;
    private static int blastCenterY;
    private static int alarmTimeLeft;
    private static int alarmTimer;
    private static int alarmX;
    private static int alarmY;
    /**
     * Twenty parallel slots that share one index across position, anim, loop time, delay, loop elapsed and repeats.
     */
  // Event buffers (capacity 20)
    private static int[] eventX = new int[20];
  /**
   * Event ring of 20: eventX of -1 marks a free slot, eventAnim holds the event kind, eventLoopTime
   * the length of one loop in ms, eventDelay the remaining start delay, eventLoopElapsed the time spent
   * in the current loop and eventRepeats the loops still to repeat.
   */
    private static int[] eventY = new int[20];
    private static short[] eventAnim = new short[20];
    private static short[] eventLoopTime = new short[20];
    private static short[] eventDelay = new short[20];
    private static short[] eventLoopElapsed = new short[20];
    private static byte[] eventRepeats = new byte[20];
  /**
   * Next slot to write; it wraps at 20, so a 21st event overwrites the oldest slot even while that
   * event is still playing.
   */
    private static short eventHead;
    /**
     * Captured once when the class initializes, not each time a level starts.
     */
  /**
   * Seeded with the load time and then reused as the 48-bit generator state by nextRandom.
   */
    private static long startTime = System.currentTimeMillis();
    public static boolean battleActive;
    public static int actionCode;
    public static int actionTarget;
    /**
     * Scroll state machine for updateScroll. States 1 and 4 move the camera. Arriving from 1 moves
     * to 2, which fires GameMenuScreen.pushMessage on every call. Arriving from 4 returns to 0.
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
    public static int messageTimer;
    /**
     * Row indices of type-22 nodes; timerNodeCount holds how many there are. Indices are stored as
     * bytes and read back with & 0xff, so row numbers up to 255 fit.
     */
    private static byte[] timerNodes;
	/**
	 * actionIndices holds actionCount and areaNodes holds areaNodeCount row numbers into
	 * actionTable, both read as unsigned bytes.
	 */
    /**
     * Row indices of the timed node types collected by countNodes; cooldowns runs parallel to it,
     * and actionCount holds its length.
     */
    private static byte[] actionIndices;
    /**
     * Row indices of type-23 area nodes; areaNodeCount holds their number.
     */
    private static byte[] areaNodes;
    /**
     * update() adds the frame time to the first actionCount entries every frame.
     */
    private static int[] cooldowns;
    private static int timerNodeCount;
    private static int actionCount;
    private static int areaNodeCount;
    /**
     * Milliseconds accumulated by updateMarkers; it resets to zero after passing 300, so any
     * excess over the period is dropped.
     */
    private static int areaTimer;
    public static boolean drawn;
    private static byte activeSide;
	/**
	 * Each row's bytes are read with & 255 as unsigned; columns 0 and 1 are a tile position,
	 * columns 2 and 3 a second tile, column 4 holds bit flags, and column 6 a type tested by
	 * enqueueDraw.
	 */
    /**
     * One byte row per node. Byte 4 holds flag bits, byte 6 the type, and bytes 0 and 1 the tile
     * position. Bytes 2, 3 and 7 to 10 carry type-specific values: an end tile, an area rectangle
     * or a timer.
     */
    /**
     * Loaded entries: bytes 0–3 are a rectangle (x0, y0, x1, y1) and byte 4 holds flags. In byte
     * 4, bit 2 means enabled, 0x10 is set by opcodes 12 and 14, 0x20 by opcode 23, and 8 keeps the
     * entry out of queueScriptsAt. Byte 5 is the opcode count and opcodes start at byte 6, so
     * byte 6 is the first opcode and is what other code tests as the entry's type.
     */
    private static byte[][] actionTable;
    private static int actionCount2;
    private static int actionIndex;
  /**
   * Action stack, with actionIndex as its depth: callStackRows holds the action row, callStackCounts a
   * count compared with column 5 of that row, and callStackPos the script position to resume from.
   */
    private static byte[] callStackRows = new byte[16];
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
    private static final byte[] opcodeLengths = {4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1, 5, 0, 3};
    /**
     * Sprite id per node type (index 0 to 28); drawNode skips any type whose entry is negative.
     */
    private static final short[] nodeSprites = {367, -1, -1, -1, -1, -1, -1, -1, 284, 285, 282, 283, 266, -1, 0, -1, -1, -1, 264, -1, 37, 1, -1, -1, -1, -1, -1, -1, 37};

    /**
     * Types marked true (8, 9, 10, 11, 14, 18, 20, 21) get the six-frame animated overlay in
     * drawNodeExtra.
     */
    private static final boolean[] animatedNodeTypes = {false, false, false, false, false, false, false, false, true, true, true, true, false, false, true, false, false, false, true, false, true, true, false, false, false, false, false, false, false};
    /**
     * Shot resource for the mini-game. Each fire needs it above zero and removes 32. drawTrackGame
     * shows a bar only while it is above 32, and its full length is reached at 2048.
     */
    /**
     * Raised by opcode 10 and reset by opcode 18, both keeping it at 1024 or below.
     */
    private static int shotSupply;
    private static int curveHeight;
    /**
     * Mini-game track geometry set by startTrackGame: trackLeft is the left x (20), trackTop the top
     * offset (40), trackWidth the track width (300) and curveHeight the curve height (184).
     */
    private static int trackTop;
    private static int trackWidth;
    private static int trackLeft;
    /**
     * Twenty scrolling markers. Column 0 is track progress, where 4096 spans the full width and -1
     * means the slot is free. Column 1 is y in 8.8, and column 2 is the kind, 0 or 1.
     */
    private static int[][] trackMarkers = new int[20][3];
    /**
     * Spawn timer in milliseconds. After a spawn it restarts at a random value from -200 to 200,
     * so the next marker appears roughly 400 to 800 ms later.
     */
    private static int markerSpawnTimer;
    //寻路最低代价
    /**
     * hitMarker is the index of the kind-0 marker last hit, or -1. hitFlashTimer times its highlight and
     * clears it after 400 ms.
     */
    private static int hitFlashTimer;
    //寻路最低代价的方向
    private static byte hitMarker;
    //曲线级别
    /**
     * Curve height in 1/1024 of curveHeight. It rises toward curveTarget (0 to 900), then falls back
     * to 0, alternating by curveRising.
     */
    private static int curveLevel;
    //曲线目标
    private static int curveTarget;
    //曲线是否上升
    private static boolean curveRising;
    //历史位置X
    /**
     * Ring buffer of past curve points, written at historyHead. Its x values use the same
     * 4096-wide scale as trackMarkers.
     */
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
    /**
     * failNode and successNode are node row indices passed to pushScript on failure and success;
     * negative values skip the call.
     */
    private static int failNode;
    private static int successNode;
    /**
     * Unit slot rewarded on success; negative means none. On the last campaign level a negative
     * value drives the node-flag changes in updateTrackGame.
     */
    private static byte reviveMember;
    /**
     * Threshold weights read in reverse by updateTrackGame; their sum of 100 times 9 sets the top of the
     * curve target range at 900.
     */
    private static final int[] levelCosts = {10, 30, 30, 30};
    /**
     * Tile sprite ids drawn row by row by drawTrackGame, with -1 for empty cells.
     */
    private static final int[][] layout = {{687, 686, 688}, {760, 759, 761}, {757, 758}, {751, 686, 686, 693, 692, 694, 686, 686, 752}, {680, 681, 682, 690, 689, 691, 685, 681, 683}};
    public static boolean hintShown;
    // reels
    private static int missNode = -1;
    private static int matchNode = -1;
    private static int elapsedTime;
    private static int rowCount = 3;
    private static int colCount = 11;
    private static int[][] cellValues;
    /**
     * Number of reel rows already locked; the row with this index is the one currently
     * highlighted.
     */
    private static int lockedRows;
    /**
     * Milliseconds left before the highlighted row locks by itself; drawReels shows this value.
     */
    private static int lockTimeLeft;
    /**
     * The per-row lock time: 10000 - (5000 / levelCount) * currentLevel, so with 5 levels, level 2
     * gets 10000 - 1000 * 2 = 8000 ms.
     */
    private static int lockTime;
    /**
     * Per-row scroll offset in 1/4096 of a cell, kept within about 0..4096; each time it wraps,
     * the row shifts by one cell.
     */
    private static int[] rowOffsets;
    /**
     * Scroll speed in offset units per millisecond: 6 + 6 * level / levelCount, so level 2 of 5
     * gives 6 + 12 / 5 = 8.
     */
    private static int reelSpeed;
    /**
     * bandColors and bandHeights pair up by index, four bands in all.
     */
    private static final int[] bandColors = new int[]{3158346, 6316410, 3882072, 3158346};
    private static final int[] bandHeights = new int[]{2, 8, 40, 8};
    private static final short[] paletteB = new short[]{229, 230, 231, 232, 233, 234, 235, 236, 237, 238};
    private static final short[] markerSprites = new short[]{219, 220, 221, 222, 223, 224, 225, 226, 227, 228};
    // map
    private static short[] mapGameTiles = null;
    public static boolean mapViewReady;
    /**
     * Milliseconds remaining in the map game, clamped at 0.
     */
    private static int mapGameTimeLeft;
    public static int mapGameIndex = -1;
    private static int mapGameWidth;
    private static int mapGameHeight;
    public static boolean mapGameRunning;
    /**
     * mapViewX and mapViewY are pixel positions in 8.8 fixed point; every use shifts them right by 8.
     */
    private static int mapViewX;
    private static int mapViewY;
    private static int mapTargetCount;
    private static byte[] mapTargetTypes;
    /**
     * Set once a target has been hit; both selection and firing skip mapTargetHit targets.
     */
    private static boolean[] mapTargetHit;
    private static byte[] mapTargetX;
    private static byte[] mapTargetY;
    /**
     * Index of the currently selected target in the target arrays.
     */
    private static int selectedMapTarget;
    private static int mapCellSize;
    /**
     * Number of type-0 targets still standing; the map game is won when this reaches 0.
     */
    private static int remainingTargets;
    /**
     * Number of type-1 targets hit; once it is above 0 the timer runs ten times faster, and above
     * 1 the game is lost.
     */
    private static int wrongTargetsHit;
    private static boolean isWon;
    // sparks
    private static int sparkX;
    private static int sparkY;
    private static int sparkTimer;
    /**
     * When subState is 3, fixedX and fixedY give a position enemies retreat from.
     */
	/**
	 * fixedX, fixedY, velX and velY are fixed-point with 8 fractional bits, so `>> 8` gives whole
	 * units; subState picks the drawPreview case.
	 */
    // projectile
    private static int subState = 0;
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
    private static int angle = 0;
    private static int throwTimer;
    /**
     * Height above ground; it falls faster as flightTime grows, and while it is 0 the projectile is
     * rolling.
     */
    private static int altitude;
    /**
     * flightTime accumulates flight time and acts as gravity; groundDrag accumulates ground time and
     * bounce penalties and acts as friction.
     */
    private static int flightTime;
    private static int groundDrag;
    public static int timeLeft;
    public static boolean timeLimitOn = false;
	/**
	 * Slot i holds action id i when the entry is offered and -1 when it is not; buildMenu always
	 * sets slot 0 to 0 (wait).
	 */
    private static byte[] actionKinds = new byte[]{0, -1, -1, -1, -1};
	/**
	 * Id of the highlighted menu entry; 0 means wait.
	 */
    private static byte highlightedAction;
    private static int bonusX;
    private static int miniGameRow;
    private static boolean bonusActive = false;
    private static boolean actionPending = false;
    private static final int[] bonusCosts = new int[]{31, 30, 32, 33, 34};
	/**
	 * Bounds of the move-area rectangle: x runs over [moveAreaLeft, moveAreaRight) and y over [moveAreaTop, moveAreaBottom),
	 * both half-open.
	 */
    private static byte moveAreaLeft;
    private static byte moveAreaTop;
    private static byte moveAreaRight;
    private static byte moveAreaBottom;
	/**
	 * Row-major marks with index y * mapWidth + x, filled by computeMoveArea and read by
	 * updateMoveArea.
	 */
    private static boolean[] moveAreaMarks;
	/**
	 * Countdown for phase 7; updateMoveArea commits the marks once this drops below zero.
	 */
    private static int moveAreaTimer;
    public static byte totalStars;
    /**
     * levelStars has one slot per level and bestScores one fewer. Both read GameMenuScreen.levelCount when
     * this class initializes, so it must already be set by then.
     */
    /**
     * Star count per level, indexed by GameMenuScreen.currentLevel and kept between 0 and 5; updateScore
     * only raises it.
     */
    public static byte[] levelStars = new byte[GameMenuScreen.levelCount];
    //难度
    public static byte difficultyLevel;
    public static short[] bestScores = new short[GameMenuScreen.levelCount-1];
    //是否开启边缘模式
    public static boolean hostilesRequired = false;
    /**
     * For each frame type, eight sprite ids: top, left, right and bottom edges, then the top-left,
     * top-right, bottom-left and bottom-right corners; an id of -1 or less in slot 0 sends
     * drawFrame to its rectangle fallback.
     */
    private static final short[][] frameSprites = new short[][]{{441, 444, 440, 437, 442, 443, 438, 439}, {212, 215, 211, 208, 213, 214, 209, 210}};
    /**
     * Three parallel message slots holding id, position and remaining delay.
     */
    /**
     * The three msg arrays are indexed alike: id -1 with timer 0 marks a free slot, and positions
     * carry 8 fractional bits.
     */
    private static int[] msgIds = new int[3];
    private static int[] msgX = new int[3];
    private static int[] msgY = new int[3];
    /**
     * Auto-advance waits while any of the first three entries is positive.
     */
    private static int[] delayLeft = new int[3];
    /**
     * Next slot addMessage writes, wrapping from 2 to 0 so the slot written longest ago is
     * replaced.
     */
    private static byte msgIndex;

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
        resetView();
        resetUnits();
        resetEffects();
        levelOutcome = 0;
        alertActive = false;
        drawn = false;
        lastDirection = -1;
        battleActive = false;
        actionCode = -1;
        actionTarget = -1;
        actionPhase = 0;
        activeSide = 0;
        // Clears all 14 kind tallies so recordEvent counts start fresh for the new level.
        for (int idx = 0; idx < counters.length; idx++) {
            counters[idx] = 0;
        }
        // Byte fields multiply as ints, so even 127 by 127 gives 16129 without overflow. The
        // search arrays are replaced each level, not reused.
        int cells = mapWidth * mapHeight;
        nodeCost = new short[cells];
        nodeEstimate = new byte[cells];
        nodeParent = new short[cells];
        // Two slots larger than the cell count, unlike the other search arrays.
        openHeap = new short[cells + 2];
        nodeState = new byte[cells];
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
     * Clears the squad state that initSquad does not reset, so that a level never starts with
     * the facings, modes, requests, cooldowns, target queue or key flags of the previous one.
     */
    private static void resetUnits() {
        for (int i = 0; i < 3; i++) {
            moveDirection[i] = 0;
            facing[i] = 0;
            unitMode[i] = 0;
            unitOrder[i] = 0;
            unitAnimFrame[i] = 0;
            unitAnimClock[i] = 0;
            hitCooldown[i] = 0;
        }
        aimPulse = 0;
        burstAim = 1000;
        queueIndex = 0;
        selectPause = 0;
        pendingAction = 0;
        fireRequested = false;
        pendingReset = false;
        targetKeyBits = 0;
        moveConfirmTimer = -1;
        clearQueue();
    }

    // Empties the path search state for the search arrays that startLevel has just allocated.
    private static void resetPathData() {
        heapSize = 0;
        expandedCount = 0;
        lastNode = 0;
    }

    // Sends the two followers to their slots beside the leader (this needs the search arrays).
    private static void placeUnits() {
        followLeader((byte) 1);
        followLeader((byte) 2);
    }

    /**
     * Empties the floating messages and closes the action menu left over from the last level, and
     * lifts the pause that a story page of the last level may have left (render blanks the view
     * while levelComplete is true).
     */
    private static void resetState() {
        resetMessages();
        resetMenu();
        levelComplete = false;
    }

    /**
     * Two passes over the same key. The first switch sets flags for keys 3, 4, 6, 7, 10, 15, 20
     * and 21, and the second maps movement keys to a direction. Keys 3 and 4 therefore both set a
     * targetKeyBits bit and also pick directions 2 and 6.
     */
    public static void handleKey(int key) {
        switch (key) {
            case 3:
                targetKeyBits |= 1;
                break;
            case 4:
                targetKeyBits |= 2;
                break;
            // Key 6 requests fire only in phase 6 and sets pendingReset in every other phase. Keys 7
            // and 15 do the opposite and fire in every phase except 6.
            case 6:
                if (phase == 6) {
                    fireRequested = true;
                    break;
                }
                pendingReset = true;
                break;
            case 7:
            case 15:
                if (phase != 6) {
                    fireRequested = true;
                }
                break;
            case 10:
                showPhaseMessage();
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
            // Example: key 2 gives dir 0. If lastDirection is already 0 and moveConfirmTimer is 0 or
            // more, executeMove runs and the window closes at -1. Otherwise the window opens at
            // 500 with lastDirection set to 0.
            if (dir != -1) {
                //同一方向在计时内再次按下即确认移动
                if (moveConfirmTimer >= 0 && lastDirection == dir) {
                    lastDirection = (byte) dir;
                    moveConfirmTimer = -1;
                    sendFollowersAhead();
                    return;
                }
                // A press of a different direction only re-aims the cursor and restarts the
                // window. It never moves anything.
                moveConfirmTimer = 500;
                lastDirection = (byte) dir;
            }
        }
    }

    /**
     * kind must be 0 to 13 to index counters. On level 0 the call has no effect at all, not even
     * on the tally.
     */
    private static void recordEvent(byte kind) {
        if (GameMenuScreen.currentLevel == 0) {
            return;
        }
        // The tally rises before any goal check, so it still counts when an event below returns
        // early.
        counters[kind]++;
        switch (kind) {
            case 2:
            case 3:
            case 4:
                hostilesLeft--;
                break;
            // Case 6 falls through into case 7, so kind 6 lowers both mapGamesToWin and mapGamesLeft. Kind
            // 8 likewise falls through and lowers both reelGamesToWin and reelGamesLeft.
            case 6:
                mapGamesToWin--;
            case 7:
                mapGamesLeft--;
                break;
            case 8:
                reelGamesToWin--;
            case 9:
                reelGamesLeft--;
                break;
            // Kind 12 falls through into the kind 11 code, and the kind == 11 test keeps it out of
            // the last-level branch. Kind 12 therefore lowers both hostagesToRescue and hostagesLeft.
            case 12:
                hostagesToRescue--;
            case 11:
                // On the last level, kind 11 ORs 2 into column 4 of every actionTable row whose
                // column 6 is 18, and it does not lower hostagesLeft. It forces hostagesLeft to -1 only
                // when shotSupply is 0 or less.
                if (kind == 11 && GameMenuScreen.currentLevel == GameMenuScreen.levelCount - 1) {
                    for (int idx = 0; idx < actionCount2; idx++) {
                        if (actionTable[idx][6] == 18) {
                            actionTable[idx][4] |= 2;
                        }
                    }
                    if (shotSupply <= 0) {
                        hostagesLeft = -1;
                    }
                    break;
                }
                hostagesLeft--;
                break;
            case 13:
                // timeLimitOn switches off once the kind 13 count reaches zero or below. recordEvent
                // never switches it on.
                otherGoalsLeft--;
                if (timeLimitOn && otherGoalsLeft <= 0) {
                    timeLimitOn = false;
                }
                break;
            default:
                break;
        }
        // These three comparisons run in order, and the first that holds raises a type 3 event and
        // returns, skipping the completion test. For example, hostagesLeft at 2 with hostagesToRescue at 3
        // raises 145.
        if (hostagesLeft < hostagesToRescue) {
            setState((byte) 3, 145);
            return;
        }
        if (mapGamesLeft < mapGamesToWin) {
            setState((byte) 3, 146);
            return;
        }
        if (reelGamesLeft < reelGamesToWin) {
            setState((byte) 3, 147);
            return;
        }
        // Completion needs hostagesLeft, mapGamesLeft and otherGoalsLeft at or below zero, hostilesLeft as well
        // only when hostilesRequired is true, and levelOutcome not equal to 1. The test is rechecked on
        // every later call that gets this far, so it can pass more than once.
        if ((hostilesRequired && hostilesLeft <= 0 || !hostilesRequired) && hostagesLeft <= 0 && mapGamesLeft <= 0 && otherGoalsLeft <= 0 && levelOutcome != 1) {
            // The effect is placed at memberX[0] and at memberY[0] minus 2560.
            addMessage(159, memberX[0], memberY[0] - 2560);
            counters[0]++;
            // Guards against byte wrap: if counters[0] was 127, the increment gives -128 and this
            // resets it to 1. It also keeps the value at least 1 in any other case.
            if (counters[0] < 1) {
                counters[0] = 1;
            }
            setState((byte) 1, -1);
        }
    }

    // ---- Frame update and render by phase, level loading, tile cell helpers ----
    /*
     * Runs one game level on a 320x240 screen. It loads tile and entity data from resources, keeps a
     * tile grid in which each cell has a marker bit, and sends each frame's update and render to
     * handlers chosen by phase. update() clamps the frame time and passes it to the phase handler,
     * then to the shared timers, markers, effects and events. render() either blanks the screen when
     * the level is complete or draws the viewport, units, queued sprites and overlays before the
     * phase's own screen. loadLevel must run before loadEntities, because the flood fill and tile
     * fixes read the grids and tileSprites it builds.
     */
    private static byte cursorCol;
    private static byte cursorRow;
    private static byte spanCount;
    private static byte spanStart;
    private static int scrollX;
    private static int scrollY;
    private static int frameTick;
    private static int timerValue;
    private static byte[] moveDy = new byte[4];

public static int update() {
        // Clamps the frame time to 1..300, so 0 is treated as 1 and 500 as 300. Every timer below
        // therefore moves by a bounded step.
        int frameMs = MidletBridge.frameTime;
        if (frameMs < 1) {
            frameMs = 1;
        } else if (frameMs > 300) {
            frameMs = 300;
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
                    // The moveConfirmTimer stops at -1. For example, 40 with a 50 ms frame gives -10,
                    // which is pinned to -1, and later frames leave it there.
                    if (moveConfirmTimer > -1) {
                        moveConfirmTimer -= frameMs;
                        if (moveConfirmTimer < 0) {
                            moveConfirmTimer = -1;
                        }
                    }
                    advanceTiles(frameMs);
                    updateUnits(frameMs);
                    // Steps that need units run only when enemyCount is positive.
                    if (enemyCount > 0) {
                        updateEnemies(frameMs);
                        assignTargets();
                        updateEntities(frameMs);
                    }
                    if (timeLimitOn) {
                        consumeTime(frameMs);
                    }
                    updateTimers(frameMs);
                    updateMessages(frameMs);
                }
                // Runs for every nonzero subState, so subState 3 gets both the main block above
                // and this step.
                if (subState != 0) {
                    updateProjectile(frameMs);
                }
                break;
            }
            case 2: handleInput(); break;
            case 3: { updateTrackGame(frameMs); break; }
            case 4: { updateReels(frameMs); break; }
            case 5: { updateMapGame(frameMs); break; }
            case 6: { closeMessage(); break; }
            // Phase 7 returns after its own step, markers and effects, so it skips path, timers,
            // cooldowns, events and auto-advance below.
            case 7: {
                updateMoveArea(frameMs);
                updateMarkers(frameMs);
                updateEffects(frameMs);
                return 0;
            }
            case 8: { updateScroll(frameMs); break; }
        }

        // The path is not advanced while actionPhase is 1 or 2.
        if (actionPhase != 1 && actionPhase != 2) {
            runScripts(frameMs);
        }

        tickTimers(frameMs);

        for (int i = 0; i < actionCount; i++) {
            cooldowns[i] += frameMs;
        }

        updateMarkers(frameMs);
        updateEffects(frameMs);
        updateEvents(frameMs);

        // Auto-advance needs a nonzero flag, no recent items and an unfinished level. Any positive
        // delayLeft entry returns before updateState.
        if (levelOutcome != 0 && GameMenuScreen.messageCount <= 0 && !levelComplete) {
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
       graphics = MidletBridge.getGraphics();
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
        for (int i = 0; i < enemyCount; i++) {
                // Units with no hit points, other than kind 6, are drawn first, beneath the queued
                // sprites.
                if (enemyHp[i] <= 0 && enemyKind[i] != 6) {
                    drawEntity(i);
                }
            }
            // The remaining sprites are gathered, sorted over 0..drawCount, then drawn, so queue
            // order decides overlap.
            buildQueue();
            sortQueue(0, drawCount);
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
                drawTrackGame();
                break;
            case 4:
                drawReels();
                break;
            case 5:
                drawMapGame();
                drawMapGameEffects();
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
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }

    public static void loadLevel(int levelIndex) {
        // Resource 31 holds a count byte and a big-endian 16-bit value (tileTypes length minus
        // one), then for each entry a 16-bit id and a count byte. For example, 02 00 05 gives 2
        // ids and a tileTypes array of length 6.
        byte[] header = (byte[])MidletBridge.loadResource(31);
        int pos = 0;
        int count = header[pos++] & 255;
        tileSprites = new short[count];
        // tileTypes is sized from its own field, not from count; the loop writes indexes below
        // count, so the stored value plus one must be at least count.
        tileTypes = new byte[((header[pos] & 255) << 8 | header[pos+1] & 255) + 1];
        pos += 2;
        for (int i = 0; i < count; i++) {
            tileSprites[i] = (short)((header[pos] & 255) << 8 | header[pos + 1] & 255);
            pos += 2;
            tileTypes[i] = header[pos++];
        }

        // The level resource holds width, height, then width*height bytes of flag indexes, then
        // width*height bytes of tileMap indexes.
        byte[] levelData = (byte[])MidletBridge.loadResource(GameMenuScreen.levelDataIds[levelIndex]);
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
        mapGameOffset = (short)dataPos;
    }

    public static void loadEntities(int levelIndex) {
        // Reads the resource that follows the level's layout resource. Each loader returns the
        // offset just past what it consumed.
        byte[] data = (byte[])MidletBridge.loadResource(GameMenuScreen.levelDataIds[levelIndex] + 1);
        short pos = loadScriptEntries(data, (short)0);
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
        initSquad(data, pos);
        // Fills from unit 0's start tile, so it relies on initSquad having just set
        // memberTileX/Y2.
        fillReachable(memberTileX[0], memberTileY[0]);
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

    /**
     * Records a state for the cell (2: its type-7 object has been hit) in the bits above the index
     * and the 0x200 marker, which getCellIndex, incrementCell and isFlagClear leave alone.
     */
    private static void setCellState(byte x, byte y, byte state) {
        tileFlags[y][x] = (short)(tileFlags[y][x] & 1023 | state << 10);
    }

    private static final void setCell(byte x, byte y, short value) {
        // Stores the tileSprites position of value, or -1 when absent, and keeps the existing marker.
        boolean wasClear = isFlagClear(x, y);
        tileFlags[y][x] = (short)findValueIndex(value);
        if (!wasClear) {
            tileFlags[y][x] = (short)(tileFlags[y][x] | 512); // 0x200
        }
    }

    private static int getCellValue(byte x, byte y) {
        // A marked cell always reports 445. Otherwise the result is the tileSprites entry, or -1 when
        // empty.
        if (!isFlagClear(x, y)) {
            return 445;
        }
        int index = getCellIndex(x, y);
        if (index < 0) {
            return -1;
        }
        return tileSprites[index];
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
        for (short i = 0; i < tileSprites.length; i++) {
            if (tileSprites[i] == value) {
                return (byte)i;
            }
        }
        return -1;
    }

    private static final int getCellType(byte x, byte y) {
        // Off-map cells return -1; tileMap entries are read unsigned, and 255 means empty.
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int index = tileMap[y][x] & 255;
            short type;
            if (index == 255 || index == -1) {
                type = -1;
            } else {
                type = tileSprites[index];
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
                    tileMap[y][x] = findValueIndex(449);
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
                if (x < mapWidth - 1 && isTile786((byte)(x + 1), y)) {
                    clearFlag((byte)(x + 1), y);
                    if (y < mapHeight && isTile786((byte)(x + 1), (byte)(y + 1))) {
                        clearFlag((byte)(x + 1), (byte)(y + 1));
                    }
                }
                if (x > 0 && isTile786((byte)(x - 1), y)) {
                    clearFlag((byte)(x - 1), y);
                    if (y > 0 && isTile786((byte)(x - 1), (byte)(y - 1))) {
                        clearFlag((byte)(x - 1), (byte)(y - 1));
                    }
                }
            } else if (isTile786(x, y) && !isFlagClear(x, y)) {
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
                        tileMap[y][x] = findValueIndex(774);
                    } else if (cell == 764) {
                        tileMap[y][x] = findValueIndex(765);
                    } else {
                        tileMap[y][x] = findValueIndex(785);
                    }
                    // A marked cell reports 445 here, so any marked or non-empty cell has its
                    // flags reset to -1 and then unmarked.
                    if (getCellValue(x, y) != -1) {
                        tileFlags[y][x] = -1;
                        clearFlag(x, y);
                    }
                } else if (cell == 446 && isFlagClear(x, (byte)(y - 2))) {
                    tileMap[y][x] = findValueIndex(449);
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

    private static boolean isTile786(byte x, byte y) {
        if (getCellType(x, y) == 786) {
            return true;
        }
        return false;
    }

    /**
     * A type-7 object standing on a wall (a type-6 cell right below it) can only be reached from
     * above or below; callers check that row y + 1 is inside the map.
     */
    private static boolean isNarrowTile(byte x, byte y) {
        return isTypeSix(x, (byte)(y + 1));
    }

    private static short initSquad(byte[] data, short pos) {
        // With null data, nothing is reset and the offset is returned unchanged.
        if (data == null) {
            return pos;
        }

        throwsLeft = 3;
        // Grows by 102 per shotSupplyUpgrade level and is capped at 1024: shotSupplyUpgrade 3 gives 818, and
        // shotSupplyUpgrade 6 would give 1124, which is capped.
        shotSupply = 512 + shotSupplyUpgrade * 102;
        if (shotSupply > 1024) {
            shotSupply = 1024;
        }
        subState = 0;
        fixedX = -1;
        fixedY = -1;
        fastMode = false;
        activeEntity = -1;
        selectedRow = -1;
        selectedCell = -1;
        pathXs = new byte[3][16];
        pathYs = new byte[3][16];
        pathStep = new byte[3];
        pathLength = new byte[3];

        // Each unit reads two bytes, tile x then tile y. Tile (3,4) becomes pixel centre (70,90)
        // and fixed point (17920,23040).
        for (int i = 0; i < 3; i++) {
            unitHealth[i] = 10 + healthUpgrade[i];
            isMoving[i] = false;
            animFrame[i] = 0;
            unitTarget[i] = -1;
            hitAnimating[i] = false;
            isAttacking[i] = false;
            hitCount[i] = 0;
            attackAnimTimer[i] = 0;
            memberTileX[i] = data[pos++];
            memberTileY[i] = data[pos++];
            memberPixelX[i] = memberTileX[i] * 20 + 10;
            memberPixelY[i] = memberTileY[i] * 20 + 10;
            memberX[i] = memberPixelX[i] << 8;
            memberY[i] = memberPixelY[i] << 8;
            chaserCount[i] = 0;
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
        queueScriptsAt((byte)0, memberTileX[0], memberTileY[0]);
        return pos;
    }

    // ---- Unit records, pending state and the wrap-around tile view buffer ----
    /*
     * Keeps the map, camera and per-unit tables as static state and renders the tile map into an
     * off-screen image that is used as a wrap-around buffer. loadObjects parses a level's unit records
     * from a byte array into parallel per-unit arrays. setupView must run before any drawing, because
     * it creates the buffer and sets clipWidth, clipHeight, tileSize and backGraphics. After that,
     * drawViewport fills the buffer once through drawCentered and on later calls copies it to the
     * screen in four clipped pieces, while drawWrapped and drawTileArea redraw only strips or small
     * areas through drawTiles. updateCamera clamps the view centre to the map and reports whether it
     * moved, and setState stores a pending code and value that updateState later acts on.
     */

    /**
     * Reads a unit count byte at offset, then one record per unit: tileX, tileY, kind, group, mode
     * and a flag byte, plus four objective bytes when flag bit 2 is set. It returns the offset
     * just past the last record. actionTable and actionCount2 must already be filled for the
     * target search to work, and kind must index a row of enemyStats.
     */
    private static short loadObjects(byte[] data, short offset) {
        short pos = (short) (offset + 1);
        // The count is a signed byte, so a value above 127 reads as negative and the array
        // allocations below throw.
        enemyCount = data[offset];
        hostilesLeft = (byte) enemyCount;
        enemyState = new byte[enemyCount];
        enemyMode = new byte[enemyCount];
        moveProgress = new int[enemyCount];
        focusTimer = new int[enemyCount];
        lookTurns = new byte[enemyCount];
        chaseDistance = new byte[enemyCount];
        enemySight = new byte[enemyCount];
        retreatCooldown = new int[enemyCount];
        chasedMember = new byte[enemyCount];
        enemyTileX = new byte[enemyCount];
        enemyTileY = new byte[enemyCount];
        enemyPixelX = new int[enemyCount];
        enemyPixelY = new int[enemyCount];
        enemyKind = new int[enemyCount];
        entityGroup = new byte[enemyCount];
        entityPixelX = new int[enemyCount];
        entityPixelY = new int[enemyCount];
        objGoalX = new byte[enemyCount];
        objGoalY = new byte[enemyCount];
        objPathX = new byte[enemyCount];
        objPathY = new byte[enemyCount];
        enemyHp = new int[enemyCount];
        enemyHit = new boolean[enemyCount];
        entityDir = new byte[enemyCount];
        enemyPursuing = new boolean[enemyCount];
        enemyWalking = new boolean[enemyCount];
        enemyReload = new int[enemyCount];
        enemyTargetRow = new short[enemyCount];
        entityAttackAcc = new int[enemyCount];
        enemyPathXs = new byte[enemyCount][16];
        enemyPathYs = new byte[enemyCount][16];
        enemyPathStep = new byte[enemyCount];
        enemyPathLength = new byte[enemyCount];
        entityActed = new boolean[enemyCount];
        // These per-level trackers are reset every time units are loaded.
        grenadeState = 0;
        grenadeThrower = -1;
        grenadeX = -1;
        grenadeY = -1;
        for (int i = 0; i < enemyCount; i++) {
            enemyTileX[i] = data[pos++];
            enemyTileY[i] = data[pos++];
            // Units start at the centre of a 20-pixel cell. For example, tile (3,5) gives cell
            // centre (70,110).
            enemyPixelX[i] = (enemyTileX[i] * 20) + 10;
            enemyPixelY[i] = (enemyTileY[i] * 20) + 10;
            // Positions are stored with 8 fractional bits, so 70 becomes 17920.
            entityPixelX[i] = enemyPixelX[i] << 8;
            entityPixelY[i] = enemyPixelY[i] << 8;
            enemyKind[i] = data[pos++];
            entityGroup[i] = data[pos++];
            enemyMode[i] = data[pos++];
            // -1 means the unit has no target; it is kept when flag bit 1 is clear or when no
            // entry qualifies.
            enemyTargetRow[i] = -1;
            byte flag = data[pos++];
            // Bit 1 asks for a target search and bit 2 means four objective bytes follow, so a
            // record is 6 or 10 bytes long.
            boolean hasTarget = (flag & 1) != 0;
            boolean hasObj = (flag & 2) != 0;
            if (hasTarget) {
                // pick the nearest action entry of type 12
                byte bestDist = 99;
                // The distance is Euclidean in tiles. The strict comparison keeps the first of
                // equal candidates, and entries 99 or more tiles away are never chosen. On the
                // last level, every improvement also sets entityAttackAcc to 2990.
                for (short j = 0; j < actionCount2; j++) {
                    if (actionTable[j][6] == 12) {
                        int dx = Math.abs(enemyTileX[i] - actionTable[j][0]);
                        int dy = Math.abs(enemyTileY[i] - actionTable[j][1]);
                        // The cast to byte wraps distances above 127 to negative values, and such
                        // values then compare as closer.
                        byte dist = (byte) isqrt(dx * dx + dy * dy);
                        if (dist < bestDist) {
                            enemyTargetRow[i] = j;
                            if (GameMenuScreen.currentLevel == GameMenuScreen.levelCount - 1) {
                                entityAttackAcc[i] = 2990;
                            }
                            bestDist = dist;
                        }
                    }
                }
            }
            if (hasObj) {
                objGoalX[i] = data[pos++];
                objGoalY[i] = data[pos++];
                objPathX[i] = data[pos++];
                objPathY[i] = data[pos++];
            } else {
                // Only the X goal is marked with -1. The other three objective slots keep their
                // default of zero.
                objGoalX[i] = -1;
            }
            enemyState[i] = 0;
            chasedMember[i] = -1;
            chaseDistance[i] = 99;
            entityDir[i] = (byte) nextRandomInRange(0, 7);
            // Mode 0 is stored as mode 2. Mode 3 is stored as mode 0 with enemyState 2 and is
            // passed to releaseUnit straight away.
            if (enemyMode[i] == 0) {
                enemyMode[i] = 2;
            } else if (enemyMode[i] == 3) {
                enemyState[i] = 2;
                enemyMode[i] = 0;
                releaseUnit(i);
            }
            // Hit points are the kind's base value plus 3 per difficulty step. For example, kind 4
            // at difficulty 2 gives 30 + 6 = 36, doubled to 72 on the last level.
            enemyHp[i] = enemyStats[enemyKind[i]][1] + (difficultyLevel * 3);
            if (GameMenuScreen.currentLevel == GameMenuScreen.levelCount - 1 && enemyKind[i] == 4) {
                enemyHp[i] <<= 1;
            }
        }
        return pos;
    }

    /**
     * Acts on the code stored by setState and ignores every code other than 1 and 3. Code 1 on
     * level 0 raises the alert, moves the code to 2 and starts phase 7; on other levels it calls
     * updateScore.
     */
    private static void updateState() {
        switch (levelOutcome) {
            case 1:
                if (GameMenuScreen.currentLevel == 0) {
                    alertActive = true;
                    levelOutcome = 2;
                    MidletBridge.startTask(7);
                    return;
                }
                updateScore();
                return;
            case 3:
                // Code 3 keeps alertActive set on every call. It sends a level event only when
                // outcomeTextId is 0 or more, so -1 means no event.
                alertActive = true;
                if (outcomeTextId > -1) {
                    GameMenuScreen.pushMessage(MidletBridge.getString(outcomeTextId), -1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Records a code and a value; nothing happens until updateState reads them.
     */
    public static void setState(byte state, int value) {
        levelOutcome = state;
        outcomeTextId = value;
    }

    private static void setupView(int viewW, int viewH, int mapW, int mapH, int extraColsIn, int extraRowsIn, boolean tileMapModeIn, int tileSizeIn) {
        // Without a boss, the next drawViewport call does a full redraw. With a boss, the current
        // dirty flag is kept.
        if (!mapViewReady) {
            dirty = false;
        }
        clipWidth = viewW;
        clipHeight = viewH;
        halfViewWidth = viewW >> 1;
        halfViewHeight = viewH >> 1;
        extraCols = extraColsIn;
        extraRows = extraRowsIn;
        viewMapWidth = mapW;
        viewMapHeight = mapH;
        useTileMap = tileMapModeIn;
        tileSize = tileSizeIn;
        // The buffer is exactly the view size. drawTiles and drawViewport wrap coordinates modulo
        // this size.
        backBuffer = Image.createImage(viewW, viewH);
        if (backBuffer == null) {
            backBuffer = Image.createImage(viewW, viewH);
        }
        if (backBuffer == null) {
            return;
        }
        backGraphics = backBuffer.getGraphics();
        // The buffer starts filled with black, so areas that drawTiles skips show as black.
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, viewW, viewH);
    }

    // Draws the wrap-around back buffer to the screen in four clipped pieces.
    private static void drawViewport(int focusX, int focusY, int dstX, int dstY) {
        // The first call after a reset fills the whole buffer around the camera and returns
        // without copying anything to the screen for that frame.
        if (!dirty) {
            graphics.setClip(0, 0, 320, 240);
            drawCentered(camera[0], camera[1]);
            dirty = true;
            return;
        }
        if (backBuffer == null) {
            return;
        }
        int savedX = graphics.getClipX();
        int savedY = graphics.getClipY();
        int savedW = graphics.getClipWidth();
        int savedH = graphics.getClipHeight();
        // Converts the view centre into buffer coordinates. For example, with clipWidth 320 and
        // focusX 500, worldX is 180.
        int worldX = focusX % clipWidth;
        int worldY = focusY % clipHeight;
        // left and top are where the view's edges fall inside the buffer and may be negative.
        // Because the buffer equals the view size, either left <= 0 or right >= clipWidth always
        // holds, so the four branches cover every case.
        int left = worldX - halfViewWidth;
        int top = worldY - halfViewHeight;
        int right = worldX + halfViewWidth;
        int bottom = worldY + halfViewHeight;
        if (left <= 0 && top <= 0) {
            // Both edges wrap before the buffer start. The buffer from its origin fills the
            // lower-right of the screen, and the copies shifted back by the buffer size fill the
            // left and top strips.
            graphics.setClip(dstX + (-left), dstY + (-top), clipWidth + left, clipHeight + top);
            graphics.drawImage(backBuffer, dstX + (-left), dstY + (-top), 0);
            graphics.setClip(dstX, dstY + (-top), -left, clipHeight + top);
            graphics.drawImage(backBuffer, (dstX + (-clipWidth)) - left, dstY + (-top), 0);
            graphics.setClip(dstX, dstY, -left, -top);
            graphics.drawImage(backBuffer, (dstX + (-clipWidth)) - left, (dstY + (-clipHeight)) - top, 0);
            graphics.setClip(dstX + (-left), dstY, clipWidth + left, -top);
            graphics.drawImage(backBuffer, dstX + (-left), (dstY + (-clipHeight)) - top, 0);
        } else if (left <= 0 && bottom >= clipHeight) {
            // overY is how far the view runs past the buffer bottom. The piece drawn up by overY
            // fills the top of the screen, and the buffer's top overY rows fill the bottom.
            int overY = bottom - clipHeight;
            graphics.setClip(dstX + (-left), dstY, clipWidth + left, clipHeight - overY);
            graphics.drawImage(backBuffer, dstX + (-left), dstY + (-overY), 0);
            graphics.setClip(dstX, dstY, -left, clipHeight - overY);
            graphics.drawImage(backBuffer, (dstX + (-clipWidth)) - left, dstY + (-overY), 0);
            graphics.setClip(dstX, (clipHeight - overY) + dstY, -left, overY);
            graphics.drawImage(backBuffer, (dstX + (-clipWidth)) - left, (clipHeight - overY) + dstY, 0);
            graphics.setClip(dstX + (-left), (clipHeight - overY) + dstY, clipWidth + left, overY);
            graphics.drawImage(backBuffer, dstX + (-left), (clipHeight - overY) + dstY, 0);
        } else if (right >= clipWidth && top <= 0) {
            // The mirror case of the one above, with the view running past the right edge and
            // starting above the top.
            int overX = right - clipWidth;
            graphics.setClip(dstX, dstY + (-top), clipWidth - overX, clipHeight + top);
            graphics.drawImage(backBuffer, dstX + (-overX), dstY + (-top), 0);
            graphics.setClip((clipWidth - overX) + dstX, dstY + (-top), overX, clipHeight + top);
            graphics.drawImage(backBuffer, (clipWidth - overX) + dstX, dstY + (-top), 0);
            graphics.setClip((clipWidth - overX) + dstX, dstY, overX, -top);
            graphics.drawImage(backBuffer, (clipWidth - overX) + dstX, (dstY + (-clipHeight)) - top, 0);
            graphics.setClip(dstX, dstY, clipWidth - overX, -top);
            graphics.drawImage(backBuffer, dstX + (-overX), (dstY + (-clipHeight)) - top, 0);
        } else {
            // For example, with worldX 180 and width 320: left is 20, right is 340 and overX2 is
            // 20. Buffer columns 20 to 319 land on screen 0 to 299, and columns 0 to 19 land on
            // screen 300 to 319.
            int overX2 = right - clipWidth;
            int overY2 = bottom - clipHeight;
            graphics.setClip(dstX, dstY, clipWidth - overX2, clipHeight - overY2);
            graphics.drawImage(backBuffer, dstX + (-overX2), dstY + (-overY2), 0);
            graphics.setClip((clipWidth - overX2) + dstX, dstY, overX2, clipHeight - overY2);
            graphics.drawImage(backBuffer, (clipWidth - overX2) + dstX, dstY + (-overY2), 0);
            graphics.setClip((clipWidth - overX2) + dstX, (clipHeight - overY2) + dstY, overX2, overY2);
            graphics.drawImage(backBuffer, (clipWidth - overX2) + dstX, (clipHeight - overY2) + dstY, 0);
            graphics.setClip(dstX, (clipHeight - overY2) + dstY, clipWidth - overX2, overY2);
            graphics.drawImage(backBuffer, dstX + (-overX2), (clipHeight - overY2) + dstY, 0);
        }
        // Restores the caller's clip, which the piece clips above overwrote.
        graphics.setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Redraws the whole view rectangle around the focus, with inclusive bounds. For example, focus
     * 160 and width 320 covers x 0 to 319.
     */
    private static void drawCentered(int focusX, int focusY) {
        int x0 = focusX - (clipWidth >> 1);
        int x1 = (focusX + (clipWidth >> 1)) - 1;
        int y0 = focusY - (clipHeight >> 1);
        int y1 = (focusY + (clipHeight >> 1)) - 1;
        drawTiles(x0, y0, x1, y1);
    }

    // Redraws only the strips uncovered by moving the view from (oldX, oldY) to (newX, newY).
    private static void drawWrapped(int oldX, int oldY, int newX, int newY) {
        // For example, moving right from 200 to 204 with width 320 redraws only x 360 to 363, the
        // newly exposed 4-pixel column.
        if (newX < oldX) {
            int x0 = newX - (clipWidth >> 1);
            int x1 = (oldX - (clipWidth >> 1)) - 1;
            int y0 = newY - (clipHeight >> 1);
            int y1 = (newY + (clipHeight >> 1)) - 1;
            drawTiles(x0, y0, x1, y1);
        } else if (newX > oldX) {
            int x0 = oldX + (clipWidth >> 1);
            int x1 = (newX + (clipWidth >> 1)) - 1;
            int y0 = newY - (clipHeight >> 1);
            int y1 = (newY + (clipHeight >> 1)) - 1;
            drawTiles(x0, y0, x1, y1);
        }
        // The vertical strip spans the full new width, so a diagonal move redraws the corner
        // twice.
        if (newY < oldY) {
            int x0 = newX - (clipWidth >> 1);
            int x1 = (newX + (clipWidth >> 1)) - 1;
            int y0 = newY - (clipHeight >> 1);
            int y1 = (oldY - (clipHeight >> 1)) - 1;
            drawTiles(x0, y0, x1, y1);
        } else if (newY > oldY) {
            int x0 = newX - (clipWidth >> 1);
            int x1 = (newX + (clipWidth >> 1)) - 1;
            int y0 = oldY + (clipHeight >> 1);
            int y1 = (newY + (clipHeight >> 1)) - 1;
            drawTiles(x0, y0, x1, y1);
        }
    }

    /**
     * Saves the old centre, picks a new one and returns whether it changed. Callers can use that
     * result to decide whether a redraw is needed.
     */
    private static boolean updateCamera() {
        camera[2] = camera[0];
        camera[3] = camera[1];
        int tx = memberPixelX[0];
        int ty = memberPixelY[0];
        // In phases 1 and 4 the camera follows cameraX and cameraY, which have 8 fractional bits,
        // instead of unit 0.
        if (actionPhase == 1 || actionPhase == 4) {
            tx = cameraX >> 8;
            ty = cameraY >> 8;
        }
        // Clamps so that a 320 by 240 view stays inside a map of mapWidth*20 pixels. For example,
        // with mapWidth 30 (600 px), tx 500 becomes 440. On maps narrower than the view, the first
        // branch pins the centre at 160.
        if (tx <= 160) {
            camera[0] = 160;
        } else if (tx >= (mapWidth * 20) - 160) {
            camera[0] = (mapWidth * 20) - 160;
        } else {
            camera[0] = tx;
        }
        if (ty <= 120) {
            camera[1] = 120;
        } else if (ty >= (mapHeight * 20) - 120) {
            camera[1] = (mapHeight * 20) - 120;
        } else {
            camera[1] = ty;
        }
        if (camera[0] == camera[2] && camera[1] == camera[3]) {
            return false;
        }
        return true;
    }

    // Renders the tiles covering the given world rectangle into the wrap-around back buffer.
    private static void drawTiles(int x0, int y0, int x1, int y1) {
        // Tiles are drawn into the back buffer until the target is reset to null at the end.
        MidletBridge.setDrawTarget(backGraphics);
        // Integer division truncates toward zero, so for negative coordinates startCol and
        // startRow begin one tile earlier.
        int tx0 = x0 / tileSize;
        int ty0 = y0 / tileSize;
        int tx1 = x1 / tileSize;
        int ty1 = y1 / tileSize;
        // The margins let tiles whose sprites overhang by their offsets still be drawn into the
        // rectangle.
        int spanX = (tx1 - tx0) + (extraCols << 1);
        int spanY = (ty1 - ty0) + (extraRows << 1);
        int startCol = x0 < 0 ? -1 - extraCols : -extraCols;
        int startRow = y0 < 0 ? -1 - extraRows : -extraRows;
        // Pass 0 draws base tiles and pass 1 draws overlays. Without tileMap mode, pass is forced
        // to 1 so the loop runs only once.
        for (int pass = 0; pass < 2; pass++) {
            if (!useTileMap) {
                pass = 1;
            }
            for (int row = startRow; row <= spanY; row++) {
                for (int col = startCol; col <= spanX; col++) {
                    int tileX = tx0 + col;
                    int tileY = ty0 + row;
                    int tileVal;
                    if (useTileMap) {
                        int overlayId = -1;
                        int mapIndex;
                        if (tileX < 0 || tileY < 0 || tileX >= viewMapWidth || tileY >= viewMapHeight) {
                            mapIndex = -1;
                        } else {
                            mapIndex = tileMap[tileY][tileX] & 255;
                            overlayId = getCellValue((byte) tileX, (byte) tileY);
                            // An overlay is suppressed when the cell below it satisfies isTypeSix.
                            if (tileY < mapHeight - 1 && isTypeSix((byte) tileX, (byte) (tileY + 1))) {
                                overlayId = -1;
                            }
                        }
                        int tileVal2 = pass == 0 ? (byte) mapIndex : overlayId;
                        if (pass == 0) {
                            int idx;
                            if ((idx = tileVal2 & 255) < tileSprites.length) {
                                tileVal2 = tileSprites[idx];
                                // Cells that fail isFlagClear draw sprite 445 in place of their
                                // mapped tile.
                                if (!isFlagClear((byte) tileX, (byte) tileY)) {
                                    tileVal2 = 445;
                                }
                            } else {
                                tileVal2 = -1;
                            }
                        }
                        tileVal = tileVal2;
                    } else if (tileX < 0 || tileY < 0 || tileX >= viewMapWidth || tileY >= viewMapHeight) {
                        // Cells outside the map draw sprite 712 in this mode, but draw nothing in
                        // tileMap mode.
                        tileVal = 712;
                    } else {
                        // mapGameTiles is stored row-major with viewMapWidth entries per row.
                        tileVal = mapGameTiles[(tileY * viewMapWidth) + tileX];
                    }
                    // A negative id means nothing is drawn in this cell.
                    if (tileVal < 0) {
                        continue;
                    } else {
                        // Fields 0 to 3 of the sprite give its width, height and the X and Y
                        // offsets of its top-left corner.
                        int offX = MidletBridge.getImageMetric(tileVal, 2);
                        int offY = MidletBridge.getImageMetric(tileVal, 3);
                        int tileW = MidletBridge.getImageMetric(tileVal, 0);
                        int tileH = MidletBridge.getImageMetric(tileVal, 1);
                        int pixX = (tileX * tileSize) - offX;
                        int pixY = (tileY * tileSize) - offY;
                        // Trims the sprite to the requested rectangle. For example, pixX 95, x0
                        // 100 and x1 199 with width 20 give skipX 5 and drawW 15.
                        int skipX = x0 - pixX;
                        if (skipX < 0) {
                            skipX = 0;
                        }
                        int drawRight = (x1 - pixX) + 1;
                        if (drawRight > tileW) {
                            drawRight = tileW;
                        }
                        int drawW = drawRight - skipX;
                        // Skips sprites that lie entirely outside the rectangle after trimming.
                        if ((pixX + skipX) + drawW < x0 || pixX + skipX > x1) {
                            continue;
                        } else {
                            int skipY = y0 - pixY;
                            if (skipY < 0) {
                                skipY = 0;
                            }
                            int drawBottom = (y1 - pixY) + 1;
                            if (drawBottom > tileH) {
                                drawBottom = tileH;
                            }
                            int drawH = drawBottom - skipY;
                            if ((pixY + skipY) + drawH >= y0 && pixY + skipY <= y1) {
                                // Maps world pixels into the buffer. This holds only while pixX is
                                // at least -clipWidth.
                                int baseX = (pixX + clipWidth) % clipWidth;
                                int baseY = (pixY + clipHeight) % clipHeight;
                                setClip(backGraphics, baseX + skipX, baseY + skipY, drawW, drawH);
                                MidletBridge.drawSprite(baseX + offX, baseY + offY, tileVal);
                                // repeat the tile on the opposite edges where it crosses the buffer border
                                byte wraps = 0;
                                // For example, with clipWidth 320, baseX 310, skipX 0 and drawW
                                // 20, the sprite ends at 330. The 10 pixels past the edge are
                                // drawn again at x -10 and clipped to x 0 to 9.
                                if ((baseX + skipX) + drawW >= clipWidth) {
                                    if (baseX + skipX < clipWidth) {
                                        int spriteRight = (baseX + skipX) + drawW;
                                        setClip(backGraphics, 0, baseY + skipY, spriteRight - clipWidth, drawH);
                                    } else {
                                        setClip(backGraphics, (baseX + skipX) - clipWidth, baseY + skipY, drawW, drawH);
                                    }
                                    MidletBridge.drawSprite((baseX - clipWidth) + offX, baseY + offY, tileVal);
                                    wraps = 1;
                                }
                                if ((baseY + skipY) + drawH >= clipHeight) {
                                    if (baseY + skipY < clipHeight) {
                                        int spriteBottom = (baseY + skipY) + drawH;
                                        setClip(backGraphics, baseX + skipX, 0, drawW, spriteBottom - clipHeight);
                                    } else {
                                        setClip(backGraphics, baseX + skipX, (baseY + skipY) - clipHeight, drawW, drawH);
                                    }
                                    MidletBridge.drawSprite(baseX + offX, (baseY - clipHeight) + offY, tileVal);
                                    wraps = (byte) (wraps + 1);
                                }
                                // A sprite that crosses both edges also needs its corner drawn,
                                // shifted by the buffer size in both axes.
                                if (wraps == 2) {
                                    int srcX;
                                    int srcW;
                                    if (baseX + skipX < clipWidth) {
                                        srcX = 0;
                                        srcW = (baseX + skipX) + drawW - clipWidth;
                                    } else {
                                        srcX = (baseX + skipX) - clipWidth;
                                        srcW = drawW;
                                    }
                                    int srcY;
                                    int srcH;
                                    if (baseY + skipY < clipHeight) {
                                        srcY = 0;
                                        srcH = ((baseY + skipY) + drawH) - clipHeight;
                                    } else {
                                        srcY = (baseY + skipY) - clipHeight;
                                        srcH = drawH;
                                    }
                                    setClip(backGraphics, srcX, srcY, srcW, srcH);
                                    MidletBridge.drawSprite((baseX - clipWidth) + offX, (baseY - clipHeight) + offY, tileVal);
                                }
                            }
                        }
                    }
                }
            }
        }
        MidletBridge.setDrawTarget(null);
    }

    /**
     * Redraws a 3 by 3 tile block centred on the given tile, cut to the current view. For example,
     * with 20-pixel tiles, tile (5,4) covers x 80 to 140 and y 60 to 120.
     */
    private static void drawTileArea(int tileCol, int tileRow) {
        MidletBridge.setDrawTarget(backGraphics);
        int viewLeft = camera[0] - halfViewWidth;
        int viewRight = (camera[0] + halfViewWidth) - 1;
        int viewTop = camera[1] - halfViewHeight;
        int viewBottom = (camera[1] + halfViewHeight) - 1;
        int px0 = (tileCol * tileSize) - tileSize;
        int py0 = (tileRow * tileSize) - tileSize;
        int px1 = (px0 + tileSize) + (tileSize << 1);
        int py1 = (py0 + tileSize) + (tileSize << 1);
        // Nothing is drawn when the block lies outside the view the camera shows, and drawing goes
        // back to the screen.
        if (px0 >= viewRight || py0 >= viewBottom || px1 <= viewLeft || py1 <= viewTop) {
            MidletBridge.setDrawTarget(null);
            return;
        }
        if (px0 < viewLeft) {
            px0 = viewLeft;
        }
        if (py0 < viewTop) {
            py0 = viewTop;
        }
        if (px1 > viewRight) {
            px1 = viewRight;
        }
        if (py1 > viewBottom) {
            py1 = viewBottom;
        }
        drawTiles(px0, py0, px1, py1);
    }

    // ---- Animated tiles and squad movement ----
    /*
     * Holds the static state of a tile-map level and runs its per-frame updates: cycling animated
     * tiles near the view, and moving a squad of three units, where index 0 leads and indices 1 and 2
     * follow. Unit positions are fixed-point values in 1/256 pixel on a grid of 20-pixel tiles, and
     * each unit's data is spread over parallel arrays of length 3. Map objects use separate arrays
     * that are indexed up to enemyCount. updateUnits drives the frame: it moves each unit, resolves
     * collisions one axis at a time, and calls tryOccupy when a unit enters a tile. Followers are
     * re-placed through followLeader, approachTarget and sendFollowersAhead, which all route through moveUnitTo
     * and a stored path.
     */
    private static byte[] quadBuffer = new byte[4];

    /**
     * Runs only on frames where adding another deltaTime to the updated counter would cross a
     * multiple of 155. For example, a counter of 100 with delta 40 becomes 140; 140/155 is 0 and
     * 180/155 is 1, so the tiles advance.
     */
    private static void advanceTiles(final int deltaTime) {
        if ((tileAnimClock += deltaTime) / 155 == (tileAnimClock + deltaTime) / 155) {
            return;
        }
        // The view is the camera centre plus or minus 160 horizontally and 120 vertically, turned
        // into a cell range by dividing by viewMapWidth and viewMapHeight.
        final int left = (camera[0] - 160) / viewMapWidth;
        final int top = (camera[1] - 120) / viewMapHeight;
        final int right = (camera[0] + 160) / viewMapWidth;
        final int bottom = (camera[1] + 120) / viewMapHeight;
        for (int y = top; y <= bottom; ++y) {
            for (int x = left; x <= right; ++x) {
                // The bounds test keeps byte casts and cell lookups inside the map; cells where
                // isFlagClear is false are never animated.
                if (x >= 0 && y >= 0 && x < viewMapWidth && y < viewMapHeight && isFlagClear((byte) x, (byte) y)) {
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
        // The leader moves only while heldDirection reports a direction other than -1.
        isMoving[0] = false;
        if (heldDirection() != -1) {
            isMoving[0] = true;
        }

        boolean sync = false;
        for (byte unit = 0; unit < 3; ++unit) {
            // Per-unit elapsed time, used as the clock for the burst animation below.
            unitAnimClock[unit] += deltaTime;

            // When the leader's health drops below 1 the level fails, but only while levelOutcome is 0.
            if (unitHealth[unit] < 1) {
                if (unit == 0 && levelOutcome == 0) {
                    failOnLeaderDeath();
                }
            } else {
                // Runs while unitAnimClock/150 is a multiple of 4, so the frame steps 0 to 3 and then
                // clears hitAnimating, spawning two bursts at the unit's position each time.
                if (hitAnimating[unit] && unitAnimClock[unit] / 150 % 4 == 0) {
                    drawTileArea(unit, 1);
                    unitAnimFrame[unit]++;
                    if (unitAnimFrame[unit] > 3) {
                        unitAnimFrame[unit] = 0;
                        hitAnimating[unit] = false;
                    }
                    spawnBurst(memberX[unit], memberY[unit], (byte)3, 1, 1, 180, -1);
                    spawnBurst(memberX[unit], memberY[unit], (byte)4, 20, 4, 180, 10);
                }

                // The focus countdown is handled only on the leader's pass, so it drops once per
                // frame. When it expires, the object moves to state 3 and is released.
                if (unit == 0 && activeEntity > -1) {
                    focusTimer[activeEntity] -= deltaTime;
                    if (focusTimer[activeEntity] < 0) {
                        enemyState[activeEntity] = 3;
                        releaseUnit(activeEntity);
                        recordEvent((byte)3);
                        if (GameMenuScreen.currentLevel == 3 && enemyKind[activeEntity] == 4) {
                            recordEvent((byte)13);
                        }
                        activeEntity = -1;
                    }
                }

                if (isMoving[unit]) {
                    // State 0 takes the travel direction from heldDirection; state 2 follows the
                    // stored path.
                    if (unitState2[unit] == 0) {
                        moveDirection[unit] = heldDirection();
                    }

                    // Without a target, the leader faces its travel direction, and a follower
                    // copies the leader's facing while the leader is moving; with a target, a
                    // follower faces that target.
                    if (unitTarget[unit] == -1 || unit == 0) {
                        if (unit == 0 || !isMoving[0]) {
                            facing[unit] = moveDirection[unit];
                        } else {
                            facing[unit] = facing[0];
                        }
                    } else {
                        facing[unit] = directionOf(memberTileX[unit], memberTileY[unit], enemyTileX[unitTarget[unit]], enemyTileY[unitTarget[unit]]);
                    }

                    final int oldX = memberX[unit];
                    final int oldY = memberY[unit];
                    moveX = oldX;
                    moveY = oldY;

                    // With speedUpgrade 0 the speed is 400; halved in fastMode or on a special
                    // tile, giving 200; divided by 3 when unitOrder is 1, giving 66.
                    int speed = (speedUpgrade + 20) * 20;

                    if (fastMode || animFrame[unit] != 0) {
                        speed >>= 1;
                    }
                    if (unitOrder[unit] == 1) {
                        speed /= 3;
                    }

                    // moveX and moveY are loaded before this call and read back afterwards as the
                    // moved position.
                    stepPosition(deltaTime, moveDirection[unit], speed, unit != 0);

                    // Fixed point to tile: 51200 >> 8 is 200 pixels, and 200/20 gives tile 10.
                    int newGridX = (moveX >> 8) / 20;
                    int newGridY = (moveY >> 8) / 20;
                    // On entering a new tile, a unit on a path re-aims at its current waypoint,
                    // and tryOccupy may end the whole frame's update.
                    if (newGridX != memberTileX[unit] || newGridY != memberTileY[unit]) {
                        if (unitState2[unit] == 2) {
                            moveDirection[unit] = directionOf(memberTileX[unit], memberTileY[unit], pathXs[unit][pathStep[unit]], pathYs[unit][pathStep[unit]]);
                        }
                        if (tryOccupy(unit, newGridX, newGridY)) {
                            return;
                        }

                        if (unit == 0) {
                            activeEntity = -1;
                        }
                    }

                    int dx;
                    if (newGridX != memberTileX[unit]) {
                        // Clamps to the last fixed-point value inside the map; for mapWidth 16
                        // that is 20*(16<<8)-1, which is 81919.
                        if (newGridX >= mapWidth) {
                            dx = 20 * (mapWidth << 8);
                            moveX = dx - 1;
                        }
                        // A blocked tile pushes the unit back to the edge of its current tile on
                        // the side it came from. Moving right from tile 5 gives 30720-1, which is
                        // 119 pixels and still tile 5.
                        if (!isPassable(newGridX, newGridY, false)) {
                            if (moveX > oldX) {
                                dx = 20 * (memberTileX[unit] + 1 << 8);
                                moveX = dx - 1;
                            } else {
                                dx = 20 * (memberTileX[unit] << 8);
                                moveX = dx;
                            }
                        }
                        // sync is set only when the leader really changes column after clamping;
                        // followers later in the same frame read it.
                        if ((newGridX = (moveX >> 8) / 20) != memberTileX[unit]) {
                            if (unit == 0) {
                                sync = true;
                            }
                        }
                        memberTileX[unit] = (byte)newGridX;
                    }

                    // The row test uses the column already resolved above, so a unit blocked on
                    // one axis can still slide along the other.
                    if (newGridY != memberTileY[unit]) {
                        if (newGridY >= mapHeight) {
                            dx = 20 * (mapHeight << 8);
                            moveY = dx - 1;
                        }
                        if (!isPassable(newGridX, newGridY, false)) {
                            if (moveY > oldY) {
                                dx = 20 * (memberTileY[unit] + 1 << 8);
                                moveY = dx - 1;
                            } else {
                                dx = 20 * (memberTileY[unit] << 8);
                                moveY = dx;
                            }
                        }
                        if ((newGridY = (moveY >> 8) / 20) != memberTileY[unit]) {
                            if (unit == 0) {
                                sync = true;
                            }
                        }
                        memberTileY[unit] = (byte)newGridY;
                    }

                    // Reaching the current waypoint advances the path. At the end, the unit stops
                    // unless the leader changed tile this frame; then it holds its last waypoint
                    // until it is sent on or stops on a later frame.
                    if (unitState2[unit] == 2 && memberTileY[unit] == pathYs[unit][pathStep[unit]] && memberTileX[unit] == pathXs[unit][pathStep[unit]]) {
                        pathStep[unit] = (byte)(pathStep[unit] + 1);
                        if (pathStep[unit] >= pathLength[unit]) {
                            if (!sync) {
                                isMoving[unit] = false;
                                unitState2[unit] = 1;
                            } else {
                                pathStep[unit]--;
                            }
                            // Mode 1 ends by revealing the target: a 450 flash at its cell, a 160
                            // timer, and the object set to state 1 and mode 4. On levels above 0,
                            // if the game is not already paused, it pauses and switches screen,
                            // leaving the unit loop.
                            if (unitOrder[unit] == 1) {
                                sparkX = enemyPixelX[unitTarget[unit]];
                                sparkY = enemyPixelY[unitTarget[unit]];
                                sparkTimer = 450;
                                attackAnimTimer[unit] = 160;
                                unitOrder[unit] = 0;
                                final short target = unitTarget[unit];
                                enemyWalking[target] = false;
                                enemyPursuing[target] = false;
                                enemyState[target] = 1;
                                enemyMode[target] = 4;
                                if (GameMenuScreen.currentLevel > 0 && !MenuScreen.custodyStoryShown) {
                                    levelComplete = true;
                                    MenuScreen.custodyStoryShown = true;
                                    MenuScreen.currentStory = 13;
                                    MidletBridge.startTask(49);
                                    break;
                                }
                                if (MidletBridge.isSoundEnabled()) {
                                    MidletBridge.playSound(-31);
                                }
                                break;
                            } else if (unitOrder[unit] == 2) {
                                unitOrder[unit] = 0;
                                if (unitTarget[unit] == -1) {
                                    followLeader(unit);
                                    addMessage(161, memberX[0], memberY[0] - 2560);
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
                                if (memberTileX[other] == memberTileX[unit] && memberTileY[other] == memberTileY[unit]) {
                                    // two units share a tile: step aside to the first free neighbour
                                    boolean flag = true;
                                    for (byte offsetY = -1; offsetY < 2; ++offsetY) {
                                        for (byte offsetX = -1; offsetX < 2; ++offsetX) {
                                            if (isPassable(memberTileX[unit] + offsetX, memberTileY[unit] + offsetY, true)) {
                                                moveUnitTo(unit, (byte)(memberTileX[unit] + offsetX), (byte)(memberTileY[unit] + offsetY), false);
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
                                        unitOrder[unit] = 0;
                                        followLeader(unit);
                                    }
                                }
                            }

                            if (unitTarget[unit] != -1) {
                                facing[unit] = directionOf(memberTileX[unit], memberTileY[unit], enemyTileX[unitTarget[unit]], enemyTileY[unitTarget[unit]]);
                            }
                        }
                        else {
                            // Still mid-path: aim at the next waypoint, and face the target if
                            // there is one, otherwise the direction of travel.
                            moveDirection[unit] = directionOf(memberTileX[unit], memberTileY[unit], pathXs[unit][pathStep[unit]], pathYs[unit][pathStep[unit]]);
                            if (unitTarget[unit] != -1) {
                                facing[unit] = directionOf(memberTileX[unit], memberTileY[unit], enemyTileX[unitTarget[unit]], enemyTileY[unitTarget[unit]]);
                            } else {
                                facing[unit] = moveDirection[unit];
                            }
                        }
                    }

                    // A tile value of 8 or a cell type of 789 sets animFrame to 1, 2 or 3 by cell
                    // type; any non-zero value halves the speed on the next frame.
                    if (tileValue(memberTileX[unit], memberTileY[unit]) == 8 || getCellType(memberTileX[unit], memberTileY[unit]) == 789) {
                        final int cellKind = getCellType(memberTileX[unit], memberTileY[unit]);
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
                    memberX[unit] = moveX;
                    memberY[unit] = moveY;
                    memberPixelX[unit] = moveX >> 8;
                    memberPixelY[unit] = moveY >> 8;
                    if (memberX[unit] == oldX && memberY[unit] == oldY) {
                        isMoving[unit] = false;
                    }

                    if (updateCamera()) {
                        drawWrapped(camera[2], camera[3], camera[0], camera[1]);
                    }
                }

                // Followers react to the leader changing tile. In mode 1 or when attacking, a
                // moveCost of 99 to the leader sends them back to their slot; otherwise followers
                // that are not attacking close on the target.
                if (sync && unit != 0) {
                    // A unit sent ahead (unitOrder 2) that comes back reports its lost target.
                    final boolean sentAhead = unitOrder[unit] == 2;
                    if (unitOrder[unit] != 0) {
                        unitOrder[unit] = 0;
                    }
                    if (unitMode[unit] == 1 || isAttacking[unit]) {
                        if (moveCost(memberTileX[unit], memberTileY[unit], memberTileX[0], memberTileY[0], (byte)5, false) == 99) {
                            followLeader(unit);
                        } else if (!isAttacking[unit]) {
                            approachTarget(unit);
                        }
                    } else {
                        followLeader(unit);
                        if (sentAhead) {
                            addMessage(161, memberX[0], memberY[0] - 2560);
                        }
                    }
                }
                // Per-unit updates run only while map objects exist and the leader is alive.
                if (enemyCount > 0 && unitHealth[0] > 0) {
                    updateUnit(deltaTime, unit);
                }
            }
        }

        // Toggles isAttacking on the leader. With a target and actionType not 1, the change spreads
        // to the whole squad: attacking puts everyone in mode 1 and staggers followers by 400 and
        // 800; stopping resets followers to their slots.
        if (fireRequested) {
            fireRequested = false;
            isAttacking[0] = !isAttacking[0];
            hitCount[0] = 2;
            attackAnimTimer[0] = 0;

            if (MidletBridge.isSoundEnabled()) {
                if (isAttacking[0]) {
                    // In demo mode, attacking plays one of two sounds chosen at random.
                    MidletBridge.playSound(nextRandomInRange(0, 1) == 0 ? -29 : -32);
                }
            }

            if (unitTarget[0] != -1 && actionType != 1) {
                burstAim = aimPulse;
                if (isAttacking[0]) {
                    for (byte unit = 0; unit < 3; unit++) {
                        unitMode[unit] = 1;
                        if (unit != 0 && !isAttacking[unit]) {
                            hitCooldown[unit] = (unit * 400);
                            approachTarget(unit);
                        }
                    }
                } else {
                    for (byte unit = 0; unit < 3; unit++) {
                        unitMode[unit] = 0;
                        if (unit != 0) {
                            isAttacking[unit] = false;
                            attackAnimTimer[unit] = 0;
                            followLeader(unit);
                        }
                    }
                }
            } else {
                // Without a usable target, the leader is always left attacking with hitCount 1.
                isAttacking[0] = true;
                hitCount[0] = 1;
                attackAnimTimer[0] = 0;
            }
        }
    }

    /**
     * Returns true to make updateUnits stop for this frame. queueScriptsAt is tried first, and
     * followers never go beyond it.
     */
    private static boolean tryOccupy(final byte unit, final int tileX, final int tileY) {
        if (queueScriptsAt(unit, tileX, tileY)) {
            return true;
        }
        if (unit != 0) {
            return false;
        }
        byte i = 1;
        while (i < 3) {
            // The leader stepping onto a dead follower's tile selects that follower and builds a
            // menu when shotSupply is above 0; the loop keeps going and does not return.
            if (unitHealth[i] < 1 && tileX == memberTileX[i] && tileY == memberTileY[i] && shotSupply > 0) {
                reviveMember = i;
                actionPending = true;
                actionKinds[1] = 1;
                buildMenu();
            }
            ++i;
        }
        for (int k = 0; k < enemyCount; ++k) {
            // Picks the first living map object within 20 pixels on both axes whose state is
            // neither 0 nor 1, or whose mode is 4, and whose state is not 3.
            if (enemyHp[k] >= 1 && ((enemyState[k] != 1 && enemyState[k] != 0) || enemyMode[k] == 4) && enemyState[k] != 3 && Math.abs((moveX >> 8) - enemyPixelX[k]) < 20 && Math.abs((moveY >> 8) - enemyPixelY[k]) < 20) {
                // An object in mode 4 is turned into state 2 and released, and it stops being the
                // leader's target.
                if (enemyState[k] != 2 && enemyMode[k] == 4) {
                    enemyState[k] = 2;
                    enemyMode[k] = 0;
                    releaseUnit(k);
                    if (unitTarget[0] == k) {
                        unitTarget[0] = -1;
                        isAttacking[0] = false;
                    }
                }
                if (enemyState[k] == 2) {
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
     * Sends each living follower out along the lastDirection direction from the leader, at distances
     * from unit+2 to unit+5 tiles. A moveCost of 99 gives up on that follower, while a blocked
     * tile or the last step settles one tile short.
     */
    private static void sendFollowersAhead() {
        boolean moved = false;
        for (byte unit = 0; unit < 3; ++unit) {
            if (unit != 0 && unitHealth[unit] >= 1) {
                boolean found = false;
                byte targetX = 0;
                byte targetY = 0;
                for (byte step = 1; step < 5; ++step) {
                    final byte distance = (byte)(unit + 1 + step);
                    targetX = (byte)(memberTileX[0] + dirDx[lastDirection] * distance);
                    targetY = (byte)(memberTileY[0] + dirDy[lastDirection] * distance);
                    final byte cost = moveCost(targetX, targetY, memberTileX[unit], memberTileY[unit], (byte)4, true);
                    if (cost == 99) {
                        break;
                    }

                    if (!isPassable(targetX, targetY, false) || step == 4) {
                        // Example: leader at (10,10), unit 1, direction 6; (13,10) is tested
                        // first, and if it is impassable the unit goes to (12,10).
                        targetX = (byte)(memberTileX[0] + dirDx[lastDirection] * (distance - 1));
                        targetY = (byte)(memberTileY[0] + dirDy[lastDirection] * (distance - 1));
                        found = true;
                        break;
                    }
                }
                if (found) {
                    moveUnitTo(unit, targetX, targetY, false);
                    unitOrder[unit] = 2;
                    moved = true;
                }
            }
        }
        if (moved) {
            addMessage(162, memberX[0], memberY[0] - 2560);
        }
    }

    /**
     * Places a follower at a slot beside the leader, based on the leader's travel direction. Unit
     * 1 tries offset 3 and then 4, and unit 2 tries 5 and then 4; the loop ends early by setting i
     * to 3.
     */
    private static void followLeader(final byte unit) {
        if (unit == 0) {
            return;
        }
        final byte leaderX = memberTileX[0];
        final byte leaderY = memberTileY[0];

        byte targetX = 0;
        byte targetY = 0;
        boolean found = false;
        for (int i = 0; i < 3; ++i) {
            byte direction;
            if (unit == 1) {
                direction = wrapDirection(moveDirection[0], (byte)(i == 0 ? 3 : 4));
            } else {
                direction = wrapDirection(moveDirection[0], (byte)(i == 0 ? 5 : 4));
            }
            // On a special tile, the slot is shifted by one tile on both axes.
            targetX = (byte)(leaderX + dirDx[direction] + ((animFrame[unit] == 0) ? 0 : 1));
            targetY = (byte)(leaderY + dirDy[direction] + ((animFrame[unit] == 0) ? 0 : 1));

            if (isPassable(targetX, targetY, true)) {
                i = 3;
                found = true;
            }
        }
        if (found) {
            // The unit stays put when the slot is farther from the leader on both axes than where
            // it already stands.
            if (Math.abs(targetX - leaderX) > Math.abs(memberTileX[unit] - leaderX) && Math.abs(targetY - leaderY) > Math.abs(memberTileY[unit] - leaderY)) {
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
        if ((memberTileX[unit] != targetX || memberTileY[unit] != targetY) && isPassable(targetX, targetY, true)) {
            boolean free = true;
            if (checkBlocked) {
                for (int i = 0; i < enemyCount; ++i) {
                    if (enemyHp[i] >= 1 && enemyState[i] != 3 && enemyState[i] != 2 && enemyTileX[i] == targetX && enemyTileY[i] == targetY) {
                        free = false;
                        break;
                    }
                }
            }

            if (free) {
                // storePath is called right after findPath for this unit; only a true result
                // switches the unit into path-following state 2 and marks it as moving.
                findPath(memberTileX[unit], memberTileY[unit], targetX, targetY);
                if (storePath(unit, 0)) {
                    unitState2[unit] = 2;
                    isMoving[unit] = true;
                }
            }
        }
    }

    /**
     * A follower with no target inherits the leader's target. The do-while makes four random
     * attempts, with attempts 0 to 3, before falling back to followLeader.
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
                        targetX = (byte)(enemyTileX[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                        targetY = (byte)(enemyTileY[target] - nextRandomInRange(1, 2));
                    } else if (heading == 6) {
                        targetX = (byte)(enemyTileX[target] - nextRandomInRange(1, 2));
                        targetY = (byte)(enemyTileY[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                    } else if (heading == 2) {
                        targetX = (byte)(enemyTileX[target] + nextRandomInRange(1, 2));
                        targetY = (byte)(enemyTileY[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                    } else {
                        targetX = (byte)(enemyTileX[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                        targetY = (byte)(enemyTileY[target] + nextRandomInRange(1, 2));
                    }
                } else {
                    targetX = (byte)(enemyTileX[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                    targetY = (byte)(enemyTileY[target] + ((nextRandomInRange(0, 1) == 0) ? -1 : 1) * nextRandomInRange(1, 2));
                }

                // A moveCost of 99 abandons the approach entirely, without falling back to
                // followLeader.
                if (moveCost(targetX, targetY, memberTileX[unit], memberTileY[unit], (byte)4, true) == 99) {
                    return;
                }

                if (canPlaceUnit(unit, targetX, targetY)) {
                    moveUnitTo(unit, targetX, targetY, true);
                    return;
                }
            } while (++attempts <= 3);
            followLeader(unit);
        } else {
            followLeader(unit);
        }
    }

    /**
     * True only for the values 1, 3, 5 and 7; for example, 2 or 9 give false.
     */
    private static final boolean isDiagonal(final byte direction) {
        return direction == 5 || direction == 3 || direction == 7 || direction == 1;
    }

    // ---- Squad combat: targets, damage, kills and alerts ----
    /*
     * Runs the per-frame combat logic for up to three controlled units against a pool of map entities.
     * Each update clears a shared four-slot candidate list and refills it, ordered by movement cost,
     * with reachable entities, nearby tiles of one type and flagged action-table rows. It then picks a
     * target and resolves a hit, a special strike, a miss or a cleared target. Unit 0 is steered by a
     * selection index and pendingAction, while the other two units take the first reachable entity and
     * otherwise fall back to approaching unit 0's target. Damage, kills and alerts feed back into the
     * entity arrays, group retreat rolls and counters that persist between calls.
     */

    /**
     * Runs one update for the given unit. It rebuilds the candidate queue, chooses a target and
     * then takes at most one of these steps: resolve a hit, fire unit 0's special strike, strike a
     * random tile, or clear the target. Only unit 0 scans tiles and action rows, uses the
     * selection index and can pick non-entity targets.
     */
    private static void updateUnit(int timeDelta, byte index) {
        // Units with unitOrder equal to 1 are skipped entirely, so their timers and targets stay as
        // they were.
        if (unitOrder[index] == 1) {
            return;
        }
        // While attacking, the animation timer wraps every 160 and the hit cooldown drains toward 0,
        // clamped there so the zero check further down can match.
        if (isAttacking[index]) {
            attackAnimTimer[index] += timeDelta;
            if (attackAnimTimer[index] >= 160) {
                attackAnimTimer[index] = 0;
            }
            hitCooldown[index] -= timeDelta;
            if (hitCooldown[index] <= 0) {
                hitCooldown[index] = 0;
            }
        }
        // The queue is shared by all units, so each update starts from empty and sees only this
        // unit's candidates.
        clearQueue();
        // attackable collects type 0 entities in scan order, not cost order; non-zero units attack
        // its first entry.
        short[] attackable = new short[enemyCount];
        byte attackableCount = 0;
        byte enemyCostMapCount = 0;
        for (short unit = 0; unit < enemyCount; unit++) {
            // An entity is considered only if its hp is 0 or more, it is not in state 3 and
            // isFlagClear holds on its tile. sightState must also return 1, and moveCost with
            // limit 4 must not return 99.
            if (enemyHp[unit] >= 0 && enemyState[unit] != 3 && isFlagClear(enemyTileX[unit], enemyTileY[unit])) {
                byte direction = sightState(memberTileX[index], memberTileY[index], enemyTileX[unit], enemyTileY[unit], facing[index]);
                if (direction == 1) {
                    direction = moveCost(memberTileX[index], memberTileY[index], enemyTileX[unit], enemyTileY[unit], (byte) 4, false);
                    if (direction != 99) {
                        // Entities in state 2 or mode 4 are queued as type 1 and never enter
                        // attackable, so other units cannot pick them.
                        if (enemyState[unit] != 2 && enemyMode[unit] != 4) {
                            enqueueTarget((byte) 0, direction, unit);
                            attackable[attackableCount] = unit;
                            attackableCount++;
                        } else {
                            enqueueTarget((byte) 1, direction, unit);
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
            for (int tileY = memberTileY[0] - 4 - 2; tileY < memberTileY[0] + 4 + 2; tileY++) {
                // The window spans six tiles before to five tiles after the unit on each axis, and
                // tileY + 1 must stay inside the map.
                for (int tileX = memberTileX[0] - 4 - 2; tileX < memberTileX[0] + 4 + 2; tileX++) {
                    int tileIndex;
                    if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY + 1 < mapHeight && tileFlags[tileY][tileX] != -1
                            && isFlagClear((byte) tileX, (byte) tileY)
                            && (tileIndex = getCellIndex((byte) tileX, (byte) tileY)) >= 0 && tileTypes[tileIndex] == 7) {
                        // Reach is measured to the tile's neighbour on the unit's side, one step
                        // toward the unit on each axis, and narrow tiles drop the x step. For
                        // example, a unit at (10,8) and a tile at (7,8) give dx 3 and stepX 1, so
                        // the cost is measured to (8,8).
                        int dx = memberTileX[index] - tileX;
                        int stepX = dx == 0 ? 0 : dx < 0 ? -1 : 1;
                        if (isNarrowTile((byte) tileX, (byte) tileY)) {
                            stepX = 0;
                        }
                        int dy = memberTileY[index] - tileY;
                        int stepY = dy == 0 ? 0 : dy < 0 ? -1 : 1;
                        byte cost;
                        if ((cost = moveCost(memberTileX[index], memberTileY[index], (byte) (tileX + stepX), (byte) (tileY + stepY), (byte) 5, false)) != 99) {
                            // Tiles are queued by packed cell index tileY * mapWidth + tileX,
                            // which is decoded later with % and /.
                            enqueueTarget((byte) 2, cost, tileY * mapWidth + tileX);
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
                    if (sightState(memberTileX[index], memberTileY[index], actionX, actionY, facing[index]) == 1
                            && (cost = moveCost(memberTileX[index], memberTileY[index], actionX, actionY, (byte) 4, false)) != 99) {
                        enqueueTarget((byte) 3, cost, action);
                        actionCostMapCount++;
                    }
                }
            }
        }
        int total = attackableCount + enemyCostMapCount + objectCostMapCount + actionCostMapCount;
        // pendingAction moves unit 0's selection within the at most four queued candidates and
        // wraps both ways. With total 3, index 2 plus 1 becomes 0, and index 0 minus 1 becomes 2.
        if (index == 0 && pendingAction != 0) {
            selectPause = 0;
            if (total >= 4) {
                total = 4;
            }
            queueIndex += pendingAction;
            pendingAction = 0;
            queueIndex = queueIndex <= total - 1 && total != 0 ? queueIndex < 0 ? (byte) (total - 1) : queueIndex : (byte) 0;
        } else if (index == 0 && pendingAction == 0 && total <= queueIndex && selectPause <= 0) {
            // Without a pending move, an index past the end is reset only once selectPause has run
            // out.
            queueIndex = 0;
        }
        boolean canAttack = true;
        if (index == 0) {
            selectedCell = -1;
            selectedRow = -1;
            unitTarget[index] = -1;
            // While selectPause is positive, no selection is made and the countdown drains by
            // timeDelta.
            if (selectPause > 0) {
                canAttack = false;
                selectPause -= timeDelta;
            } else {
                // pickNextTarget also sets actionType, which decides whether unitTarget, selectedCell
                // or selectedRow receives the result; type 0 targets do not turn the unit.
                short next = pickNextTarget();
                if (next == -1) {
                    canAttack = false;
                } else if (actionType == 0 || actionType == 1) {
                    unitTarget[index] = next;
                    if (!isMoving[index] && actionType != 0) {
                        faceToward(enemyTileX[unitTarget[index]], enemyTileY[unitTarget[index]]);
                    }
                } else if (actionType == 2) {
                    selectedCell = next;
                    if (!isMoving[index]) {
                        // Decodes the packed cell: with mapWidth 20, cell 47 gives x 7 and y 2.
                        faceToward((byte) (selectedCell % mapWidth), (byte) (selectedCell / mapWidth));
                    }
                } else if (actionType == 3) {
                    selectedRow = next;
                    if (!isMoving[index]) {
                        faceToward((byte) (actionTable[selectedRow][0] & 255), (byte) (actionTable[selectedRow][1] & 255));
                    }
                }
            }
        } else {
            canAttack = true;
            // Other units take the first type 0 entity found, regardless of cost order.
            if (attackableCount == 0) {
                unitTarget[index] = -1;
                canAttack = false;
            } else {
                unitTarget[index] = attackable[0];
            }
        }
        if (index == 0 && unitTarget[index] != -1) {
            int dx = Math.abs(memberX[index] - entityPixelX[unitTarget[index]]);
            int dy = Math.abs(memberY[index] - entityPixelY[unitTarget[index]]);
            // fixedSqrt's result is shifted right 8 bits to give the distance. When aimPulse
            // drops below 0 it reloads to 1000 - (2 * distance - 80) * 4, so distance 40 gives
            // 1000 and distance 100 gives 520.
            int distance = isqrt(dx * dx + dy * dy) >> 8;
            aimPulse -= timeDelta;
            if (aimPulse < 0) {
                aimPulse = 1000 - (((distance << 1) - 80) * 4);
            }
        }
        // A non-zero unit with no target drops to mode 0, and it moves toward unit 0's target if
        // unit 0 is attacking one and unitState2 is not 2.
        if (index != 0 && !canAttack) {
            unitTarget[index] = -1;
            unitMode[index] = 0;
            if (index != 0 && isAttacking[0] && unitTarget[0] != -1 && unitState2[index] != 2) {
                approachTarget(index);
            }
        } else if (index != 0 && canAttack && !isAttacking[index] && (enemyPursuing[unitTarget[index]] || isAttacking[0])) {
            // A unit starts attacking with two hits when its target has enemyPursuing set or unit 0 is
            // already attacking.
            isAttacking[index] = true;
            attackAnimTimer[index] = 0;
            hitCount[index] = 2;
        }
        // burstAim is held at 1000 whenever unit 0 is not attacking.
        if (!isAttacking[0]) {
            burstAim = 1000;
        }
        // A hit lands once the cooldown reaches 0. Unit 0 takes this branch only for type 0
        // targets, because actionType is unit 0's last pick, while non-zero units always pass that
        // check.
        if (isAttacking[index] && hitCooldown[index] == 0 && unitTarget[index] != -1 && (actionType == 0 || index != 0)) {
            hitCount[index] = (byte) (hitCount[index] - 1);
            if (hitCount[index] <= 0) {
                isAttacking[index] = false;
            }
            hitCooldown[index] = 250;
            short target = unitTarget[index];
            int damage;
            // Sharing a tile with the target rolls from the top step, between 10 and 12.
            if (memberTileX[index] == enemyTileX[target] && memberTileY[index] == enemyTileY[target]) {
                damage = nextRandomInRange(damageMin[4], damageMax[4]);
            } else {
                // The step falls as burstAim rises: burstAim 1000 gives 1000 / 1001 = 0, so
                // step 0, while burstAim 199 gives 5, then 4 after the decrement. Moving or a
                // walking target halves the step.
                int step = 1000 / (burstAim + 1);
                if (step > 5) {
                    step = 5;
                }
                if (step > 0) {
                    step--;
                }
                if (isMoving[index] || enemyWalking[target]) {
                    step >>= 1;
                }
                // Unit 0 rolls as an attacker even on its last hit, which has just cleared its
                // isAttacking.
                if (index != 0 && !isAttacking[0]) {
                    damage = nextRandomInRange(0, 2 + (damageUpgrade[index] >> 2));
                } else {
                    damage = nextRandomInRange(damageMin[step], damageMax[step] + damageUpgrade[index]);
                }
            }
            // fastMode takes one off the roll; a result of 0 or less misses and instead strikes a
            // random tile next to the target.
            int amount = damage - (fastMode ? 1 : 0);
            if (amount > 0) {
                applyDamage(target, amount);
                // A killed target ends the update here, since killUnit has already cleared every
                // unit's reference to it.
                if (enemyHp[target] <= 0) {
                    return;
                }
            } else {
                hitNearbyTile(enemyTileX[target], enemyTileY[target]);
            }
            // A surviving target that is not already in state 1 is activated against the attacker.
            if (enemyState[target] != 1) {
                activateEntity(target, index, true, true);
            }
            return;
        }
        // Unit 0's strike on a type 1, 2 or 3 candidate spends all remaining hits at once and sets
        // both the cooldown and the timer, so it fires once per attack.
        if (index == 0 && selectPause <= 0 && hitCount[index] > 0 && canAttack && isAttacking[index] && actionType != 0) {
            hitCount[index] = 0;
            hitCooldown[index] = 250;
            attackAnimTimer[index] = 160;
            switch (actionType) {
                case 1:
                // Type 1 candidates are killed outright, without a damage roll.
                killUnit(unitTarget[0]);
                break;
                case 2: {
                    short cell = selectedCell;
                    hitTile(cell % mapWidth, cell / mapWidth);
                    pendingAction = 1;
                    break;
                }
                case 3: {
                    short action = selectedRow;
                    hitTile(actionTable[action][0] & 255, actionTable[action][1] & 255);
                    // Clearing bit 2 keeps the row out of later scans, and entities that point at
                    // the row through enemyTargetRow are released from it.
                    actionTable[action][4] &= ~2;
                    recordEvent((byte) 11);
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemyTargetRow[i] == action) {
                            enemyTargetRow[i] = -1;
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
        if (index == 0 && hitCount[index] > 0 && !canAttack && isAttacking[index]) {
            hitCount[index] = (byte) (hitCount[index] - 1);
            hitCooldown[index] = 250;
            attackAnimTimer[index] = 160;
            // Try a few random spots in front of the player.
            for (byte attempt = 0; attempt < 4; attempt++) {
                byte fromX = memberTileX[index];
                byte fromY = memberTileY[index];
                // spread picks a column of dirOffsetsA and dirOffsetsB, so facing must be 0..7 and
                // spread 0..2.
                byte spread = (byte) nextRandomInRange(0, 2);
                byte hitX = (byte) (fromX + dirOffsetsA[facing[index]][spread]);
                byte hitY = (byte) (fromY + dirOffsetsB[facing[index]][spread]);
                // The tile and the one below it must be inside the map, and the tile below must be
                // reachable within cost 4. After four failed tries the hit is spent with no
                // impact.
                if (hitX >= 0 && hitX < mapWidth && hitY >= 0 && hitY + 1 < mapHeight
                        && moveCost(memberTileX[index], memberTileY[index], hitX, (byte) (hitY + 1), (byte) 4, false) != 99) {
                    hitTile(hitX, hitY);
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
            isAttacking[index] = false;
            attackAnimTimer[index] = 0;
            return;
        }
        // Unit 0 attacking with a non-zero actionType loses a hit here; once the hits are spent,
        // it stops and the selection returns to the first slot.
        if (index == 0 && isAttacking[index] && actionType != 0) {
            hitCount[index] = (byte) (hitCount[index] - 1);
            if (hitCount[index] <= 0) {
                queueIndex = 0;
                isAttacking[index] = false;
            }
        }
    }

    /**
     * Turns unit 0 to face the destination tile and copies that facing to every unit without a
     * target, so idle units follow unit 0's heading.
     */
    private static void faceToward(byte destX, byte destY) {
        byte i;
        byte direction = directionOf(memberTileX[0], memberTileY[0], destX, destY);
        facing[0] = direction;
        for (i = 0; i < 3; i++) {
            if (unitTarget[i] == -1) {
                facing[i] = facing[0];
            }
        }
    }

    // Keeps up to four candidate targets ordered by cost.
    private static boolean enqueueTarget(byte type, byte cost, int targetIndex) {
        // Entries are sorted by ascending cost. A new entry goes before the first slot whose cost
        // is equal or higher, shifting later slots down and dropping the last; with costs 2, 5,
        // 99, 99, cost 3 lands in slot 1 and gives 2, 3, 5, 99. A repeated type and target pair,
        // or a cost above all four slots, is rejected with false.
        for (byte i = 0; i < 4; i++) {
            for (byte j = 0; j < 4; j++) {
                if (queueType[j] == type && queueTarget[j] == targetIndex) {
                    return false;
                }
            }
            if (queueCost[i] >= cost) {
                if (i < 3) {
                    for (byte j = 3; j > i; j--) {
                        queueCost[j] = queueCost[j - 1];
                        queueType[j] = queueType[j - 1];
                        queueTarget[j] = queueTarget[j - 1];
                    }
                }
                queueCost[i] = cost;
                queueType[i] = type;
                queueTarget[i] = targetIndex;
                return true;
            }
        }
        return false;
    }

    private static short pickNextTarget() {
        // The search starts at the selection index, so a higher index skips cheaper candidates;
        // empty slots have queueTarget -1.
        for (byte i = queueIndex; i < 4; i++) {
            if (queueTarget[i] > -1) {
                actionType = queueType[i];
                return (short) queueTarget[i];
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
            queueType[i] = -1;
            queueTarget[i] = -1;
            queueCost[i] = 99;
        }
    }

    /**
     * Picks a tile next to the given one. Each offset comes from nextRandomInRange(-1, 1), and a
     * zero sum forces offsetA to 1, so (0,0) becomes (1,0) and (-1,1) becomes (1,1). A further
     * roll swaps the axes, and off-map picks are dropped.
     */
    private static final void hitNearbyTile(byte fromX, byte fromY) {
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
            hitTile(toX, toY);
        }
    }

    /**
     * Damages the controlled unit at unitIndex: damage is halved on level 1 and ignored on level
     * 0. When health drops below 1 and levelOutcome is 0, the unit's hitAnimating flag and animation
     * frame are reset, counter 10 is updated and unit 0 fails the level.
     */
    private static final void damageUnit(byte unitIndex, int amount) {
        if (GameMenuScreen.currentLevel == 1) {
            amount >>= 1;
        }
        if (GameMenuScreen.currentLevel == 0) {
            return;
        }
        unitHealth[unitIndex] -= amount;
        spawnBurst(memberX[unitIndex], memberY[unitIndex], (byte) 6, 360, 3, 0, 10);
        if (unitHealth[unitIndex] < 1 && levelOutcome == 0) {
            hitAnimating[unitIndex] = false;
            unitAnimFrame[unitIndex] = 0;
            recordEvent((byte) 10);
            if (unitIndex == 0) {
                failOnLeaderDeath();
            }
        }
    }

    /**
     * Ends unit 0's attack, clearing its hits and timer, and then calls setState with 3 and 148.
     */
    private static final void failOnLeaderDeath() {
        isAttacking[0] = false;
        hitCount[0] = 0;
        attackAnimTimer[0] = 0;
        if (MidletBridge.isSoundEnabled()) {
            MidletBridge.playSound(-33);
        }
        setState((byte) 3, 148);
    }

    /**
     * The step length is deltaTime times speed, scaled by 1000/1414 when isDiagonal holds
     * for the direction, then shifted right 5 bits. Speed 100 scales to 70, and with deltaTime
     * 32 the step is 32 * 70 >> 5 = 70, added along facingDx and facingDy. The position is clamped
     * at 0, and clampMove runs only when keepOffWalls is set.
     */
    private static void stepPosition(int deltaTime, byte direction, int speed, boolean keepOffWalls) {
        int step = deltaTime * (isDiagonal(direction) ? speed * 1000 / 1414 : speed) >> 5;
        moveX += facingDx[direction] * step;
        moveY += facingDy[direction] * step;
        if (moveX < 0) {
            moveX = 0;
        }
        if (moveY < 0) {
            moveY = 0;
        }
        if (keepOffWalls) {
            clampMove(moveX, moveY);
        }
    }

    /**
     * The hit flags the entity in enemyHit and shows a burst; hp at or below 0 routes to killUnit.
     */
    private static void applyDamage(int enemyIndex, int amount) {
        enemyHp[enemyIndex] -= amount;
        enemyHit[enemyIndex] = true;
        spawnBurst(entityPixelX[enemyIndex], entityPixelY[enemyIndex], (byte) 6, 360, 3, 0, 10);
        if (enemyHp[enemyIndex] <= 0) {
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
        enemyHp[index] = -1;
        if (enemyState[index] == 1 || enemyState[index] == 0) {
            recordEvent((byte) 2);
        } else {
            recordEvent((byte) 4);
        }
        if (GameMenuScreen.currentLevel == 3 && enemyKind[index] == 4) {
            setState((byte) 3, 160);
        }
        // The group check runs after the hp is set to -1, so this entity counts toward its group's
        // total but not toward the living.
        releaseUnit(index);
        if (entityGroup[index] != -1) {
            triggerSpecialAction(index, (byte) 1);
        }
        // Losing unit 0's target pauses its selection for 500 time units through selectPause.
        if (index == unitTarget[0]) {
            selectPause = 500;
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
     * triggerChances[type] percent and, on success, sets only this entity to state 2.
     */
    private static void triggerSpecialAction(int unitIndex, byte type) {
        if (enemyKind[unitIndex] == 6 || enemyKind[unitIndex] == 4 || enemyKind[unitIndex] == 3 || type == -1) {
            return;
        }
        if (type == 1) {
            byte totalCount = 0;
            byte totalAlive = 0;
            // totalCount is at least 1, because the entity matches its own group, so the
            // percentage never divides by zero.
            for (int i = 0; i < enemyCount; i++) {
                if (entityGroup[i] == entityGroup[unitIndex]) {
                    totalCount++;
                    if (enemyHp[i] > 0 && enemyState[i] != 2 && enemyState[i] != 3) {
                        totalAlive++;
                    }
                }
            }
            // The group breaks when one member is left alive or fewer than 34 percent are; for
            // example, 2 of 6 gives 200 / 6 = 33. A roll below triggerChances[1], which is 50, must
            // then pass as well.
            if ((totalAlive == 1 || ((totalAlive * 100) / totalCount) < 34) && nextRandomInRange(0, 99) < triggerChances[type]) {
                for (int i = 0; i < enemyCount; i++) {
                    // Every eligible living member of the group goes to state 2 and is released,
                    // and unit 0 stops attacking any of them.
                    if (!(enemyKind[i] == 6 || enemyKind[i] == 4 || enemyKind[i] == 3 || entityGroup[i] != entityGroup[unitIndex] || enemyHp[i] <= 0 || enemyState[i] == 3)) {
                        enemyState[i] = 2;
                        releaseUnit(i);
                        if (unitTarget[0] == i) {
                            unitTarget[0] = -1;
                            isAttacking[0] = false;
                        }
                    }
                }
            }
        } else if (nextRandomInRange(0, 99) < triggerChances[type]) {
            enemyState[unitIndex] = 2;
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
        for (int unit = 0; unit < enemyCount; unit++) {
            if (enemyHp[unit] >= 1 && enemyState[unit] != 3 && enemyState[unit] != 2 && isFlagClear(enemyTileX[unit], enemyTileY[unit])) {
                int stepX = enemyTileX[unit] - tileX;
                if (stepX == 0) {
                    stepX = 0;
                } else if (stepX < 0) {
                    stepX = -1;
                } else {
                    stepX = 1;
                }
                int stepY = enemyTileY[unit] - tileY;
                if (stepY == 0) {
                    stepY = 0;
                } else if (stepY < 0) {
                    stepY = -1;
                } else {
                    stepY = 1;
                }
                // Costs are limited to 4, and 99 means unreachable.
                byte distance = moveCost(enemyTileX[unit], enemyTileY[unit], (byte) (tileX + stepX), (byte) (tileY + stepY), (byte) 4, false);
                if (distance != 99) {
                    if (distance <= attackRanges[position]) {
                        triggerSpecialAction(unit, damageSteps[position]);
                        if (enemyState[unit] != 2) {
                            retreatCooldown[unit] = 2000;
                            enemyWalking[unit] = false;
                            enemyPursuing[unit] = false;
                            enemyState[unit] = 1;
                            enemyMode[unit] = 4;
                            focusTimer[unit] = 1000;
                            lookTurns[unit] = 0;
                            // Any unit attacking this entity stops, so its next attack starts
                            // again with fresh hits.
                            for (byte m = 0; m < 3; m++) {
                                if (unitTarget[m] == unit && isAttacking[m]) {
                                    isAttacking[m] = false;
                                }
                            }
                            if (isFlagClear(enemyTileX[unit], enemyTileY[unit])) {
                                if (enemyKind[unit] != 6 && nextRandomInRange(0, 2) == 0) {
                                    // Sometimes adds message 151 plus a random offset, placed 2560
                                    // above the entity.
                                    addMessage(151 + nextRandomInRange(0, 4), entityPixelX[unit], (entityPixelY[unit] - 2560));
                                }
                            }
                        }
                    } else if (distance <= attackBounds[position]) {
                        // For position 3, an entity that is not yet in state 1 records the tile in
                        // attackedTileX[0] and attackedTileY[0], faces it and takes mode 1; for other
                        // positions, it is activated against unit 0.
                        if (position == 3 && enemyState[unit] != 1) {
                            attackedTileX[0] = tileX;
                            attackedTileY[0] = tileY;
                            entityDir[unit] = directionOf(enemyTileX[unit], enemyTileY[unit], tileX, tileY);
                            enemyMode[unit] = 1;
                            enemyPursuing[unit] = false;
                        } else if (enemyState[unit] != 1) {
                            activateEntity(unit, (byte) 0, true, false);
                        }
                    }
                }
            }
        }
    }

    // ---- Tile geometry helpers and unit drawing ----
    /*
     * Static state and drawing for a tile-map play screen. Map size, the tile grid, three fixed-size
     * per-unit arrays and a set of id-indexed entity arrays all live in static fields shared by every
     * method. Tile-geometry helpers (directionOf, wrapDirection, sightState, moveCost,
     * isInBlockedArea) work in tile coordinates and read the map and actionTable. The drawing methods
     * turn world pixel positions into screen positions with toScreenCoord and draw sprites through
     * Utils. They then call redrawTilesInFront to repaint the tiles lying in front of a sprite. The
     * static graphics field must be set before any drawing method runs, because redrawTilesInFront
     * changes its clip.
     */
	/**
	 * Rotates or mirrors the offset from a to b into the frame of direction d, then reads a 9x9
	 * table. Even d uses solidTiles with column offset 4 and odd d uses passableTiles with offset
	 * 6; the row offset is always 2. Example: d=0, a=(5,5), b=(6,7) gives dx=1, dy=2, col=5,
	 * row=4, so it returns solidTiles[41]. Any offset outside the grid yields -1.
	 */
	private static byte sightState(byte ax, byte ay, byte bx, byte by, byte d) {
		int dx, dy, ox, col, row;
		byte[] table;

		if (d % 2 == 0) { ox = 4; table = solidTiles; } else { ox = 6; table = passableTiles; }

		switch (d) {
			case 0: dx = bx - ax; dy = by - ay; break;
			case 1: dx = ax - bx; dy = by - ay; break;
			case 2: dx = ay - by; dy = ax - bx; break;
			case 4: dx = ax - bx; dy = ay - by; break;
			case 5: dx = bx - ax; dy = ay - by; break;
			case 6: dx = by - ay; dy = bx - ax; break;
			case 7: dx = ax - bx; dy = by - ay; break;
			case 3: default: dx = bx - ax; dy = ay - by; break;
		}

		// look up the relative offset in a 9x9 table
		col = dx + ox; row = dy + 2;
		if (col >= 0 && col < 9 && row >= 0 && row < 9) return table[row * 9 + col];
		return -1;
	}
	// walks a line between the two tiles and returns 99 when it is blocked
	private static byte moveCost(byte fromX, byte fromY, byte toX, byte toY, byte maxDist, boolean force) { byte dx = (byte) Math.abs(fromX - toX); byte dy = (byte) Math.abs(fromY - toY); if (!force && (dx > maxDist || dy > maxDist)) return 99; int spanY = toY - fromY; int stepY; if (spanY < 0) {stepY = -1; spanY = -spanY;} else {stepY = 1;} int spanX = toX - fromX; byte stepX; if (spanX < 0) {stepX = -1; spanX = -spanX;} else {stepX = 1;} spanY <<= 1; spanX <<= 1; int error; if (spanX > spanY) { error = spanY - (spanX >> 1); while (fromX != toX) { if (error >= 0) { fromY += stepY; error -= spanX; } fromX += stepX; error += spanY; if (force) { if (isInBlockedArea(fromX, fromY)) return 99;} else { byte tc = tileValue(fromX, fromY); if (tc == 1 || tc == 7 || tc == 6) return 99; } } return (byte) (dx + (dy * 40) / 100); } else { error = spanX - (spanY >> 1); while (fromY != toY) { if (error >= 0) { fromX += stepX; error -= spanY; } fromY += stepY; error += spanX; if (force) { if (isInBlockedArea(fromX, fromY)) return 99; } else { if (tileValue(fromX, fromY) == 1 || overlayType(fromX, fromY) == 7 || tileValue(fromX, fromY) == 6) return 99; } } return (byte) (dy + (dx * 40) / 100); } }
	/**
	 * Returns true when the tile lies inside an inclusive rectangle. That is either a bonus row
	 * with flag bit 0x20 in byte 4 and unsigned corners in bytes 7..10, or an action row whose
	 * byte 6 is 28 with flag bit 2, using signed corners in bytes 0..3. moveCost calls this
	 * instead of reading tile values when force is set.
	 */
	private static boolean isInBlockedArea(byte tx, byte ty)
	{
		for (int i = 0; i < areaNodeCount; i++) {
			int idx = areaNodes[i] & 0xFF;
			if ((actionTable[idx][4] & 0x20) != 0) {
				int x0 = actionTable[idx][7] & 0xFF;
				int y0 = actionTable[idx][8] & 0xFF;
				int x1 = actionTable[idx][9] & 0xFF;
				int y1 = actionTable[idx][10] & 0xFF;
				if (tx >= x0 && ty >= y0 && tx <= x1 && ty <= y1) return true;
			}
		}
		for (int i = 0; i < actionCount; i++) {
			int idx = actionIndices[i] & 0xFF;
			byte f = actionTable[idx][4];
			byte state = actionTable[idx][6];
			if (state == 28 && (f & 2) != 0) {
				byte minX = actionTable[idx][0];
				byte minY = actionTable[idx][1];
				byte maxX = actionTable[idx][2];
				byte maxY = actionTable[idx][3];
				if (tx >= minX && ty >= minY && tx <= maxX && ty <= maxY) return true;
			}
		}
		return false;
	}

	/**
	 * Maps the sign of the x and y difference to 0..7: 7, 5, 6 when x grows (y greater, smaller,
	 * equal), 1, 3, 2 when x shrinks, 4 for same x with smaller y, and 0 otherwise, including
	 * identical points. Example: (2,2) to (3,1) gives 5.
	 */
	private static final byte directionOf( byte srcX, byte srcY, byte dstX, byte dstY )
	{
		if ( dstX > srcX )
		{
			if ( dstY > srcY )
			{
				return ( 7 );
			}

			if ( dstY < srcY )
			{
				return ( 5 );
			}

			return ( 6 );
		}

		if ( dstX < srcX )
		{
			if ( dstY > srcY )
			{
				return ( 1 );
			}

			if ( dstY < srcY )
			{
				return ( 3 );
			}

			return ( 2 );
		}

		if ( dstY < srcY )
		{
			return ( 4 );
		}

		return ( 0 );
	}

	/**
	 * Adds delta and folds the result into 0..7 by repeated steps of 8; e.g. 6+3=9 becomes 1 and
	 * 0-1 becomes 7.
	 */
	private static final byte wrapDirection( byte dir, byte delta )
	{
		byte d = (byte) ( dir + delta );

		while ( d < 0 || d > 7 )
		{
			if ( d < 0 )
			{
				d += 8;
			}
			else
			{
				d -= 8;
			}
		}

		return ( d );
	}

	/**
	 * Draws one of the three units at pixel position memberPixelX/memberPixelY, with the health sprite,
	 * base sprite 38, then direction banners and the foreground tiles in front of it.
	 */
	private static void drawUnit(int id)
	{
		int x = toScreenCoord( memberPixelX[id], false );
		int y = toScreenCoord( memberPixelY[id], true );
		// Clamps health into the healthSprites range, so 15 becomes 12 and -3 becomes 0.
		int h = unitHealth[id] > healthSprites.length - 1 ? healthSprites.length - 1 : unitHealth[id] < 0 ? 0 : unitHealth[id];

		if ( animFrame[id] != 0 )
		{
			// A nonzero animFrame replaces one coordinate with the centre of the unit's tile
			// (memberTileY or memberTileX), snapping that axis to the grid.
			if ( animFrame[id] == 2 )
			{
				y = toScreenCoord( 20 * memberTileY[id] + 10, true );
			}
			else if ( animFrame[id] == 1 )
			{
				x = toScreenCoord( 20 * memberTileX[id] + 10, false );
			}

			if ( h == -1 )
			{
				drawHealthBar( x, y - 32, 20, 10, 10 + healthUpgrade[id], unitHealth[id] );
			}
			else
			{
				MidletBridge.drawSprite( x, y + 32-5, healthSprites[h] );
			}
		}
		else
		{
			if ( h == -1 )
			{
				if ( unitHealth[id] <= 0 )
				{
					MidletBridge.drawSprite( x, y, 243 );
				}
				else
				{
					drawHealthBar( x, y - 32, 20, 10, 10 + healthUpgrade[id], unitHealth[id] );
				}
			}
			else
			{
				MidletBridge.drawSprite( x, y, healthSprites[h] );
			}

			MidletBridge.drawSprite( x, y, 38 );

			if ( unitHealth[id] > 0 )
			{
				// Animation frame from unitAnimClock, e.g. 450/150=3, so frame 3; it advances only
				// while isMoving is set, otherwise the first frame is used.
				int frame = unitAnimClock[id] / 150 % 4;

				if ( !isMoving[id] )
				{
					frame = 0;
				}

				MidletBridge.drawSprite( x, y, bannerIds1[facing[id]][frame] );
				MidletBridge.drawSprite( x, y, bannerIds2[facing[id]][frame] );

				// The third banner layer appears only in fastMode.
				if ( fastMode )
				{
					MidletBridge.drawSprite( x, y, bannerIds3[facing[id]][frame] );
				}

				// The badge shows only while the unit is attacking and its timer is above 80.
				if( isAttacking[id] && attackAnimTimer[id] > 80 )
				{
					MidletBridge.drawSprite( x, y, badgeSprites[ facing[id] ] );
				}

				// Repaints the columns left of, under and right of the unit starting one row
				// below, so that foreground tiles overlap the sprite.
				redrawTilesInFront(memberTileX[id], (byte)(memberTileY[id] + 1), x, false);
				redrawTilesInFront((byte)(memberTileX[id] - 1), (byte)(memberTileY[id] + 1), x, false);
				redrawTilesInFront((byte)(memberTileX[id] + 1), (byte)(memberTileY[id] + 1), x, false);
			}
			else
			{
				MidletBridge.drawSprite( x, y, bannerIds1[facing[id]][0] );
				MidletBridge.drawSprite( x, y, bannerIds2[facing[id]][0] );
			}
		}
	}

	// redraws the tiles below a sprite so that they cover it again
	private static void redrawTilesInFront(byte bx, byte by, int screenX, boolean threeColumns)
	{
		// Limits drawing to a 40-pixel column centred on screenX, intersected with the 320x240
		// screen; the clip is reset to full screen at the end.
		graphics.setClip( screenX - 20, 0, 40, 240 );
		graphics.clipRect( 0, 0, 320, 240 );
		byte row = -1;
		boolean visible = true;
		boolean escaped = false;

		// Walks rows downward from by and continues only while the previous row drew something in
		// the centre column.
		while ( visible )
		{
			row++;
			visible = false;

			// With threeColumns the columns bx-1..bx+1 are scanned, otherwise only bx.
			for ( int dx = threeColumns ? -1 : 0; dx < ( threeColumns ? 2 : 1 ); dx++ )
			{
				byte col = (byte) ( bx + dx );
				byte tileRow = (byte) ( by + row );

				if ( col < 0 || col >= mapWidth || tileRow < 0 || tileRow >= mapHeight )
				{
					continue;
				}

				if ( !isFlagClear( col, tileRow ) )
				{
					break;			
				}

				// In the first two rows, finding the findValueIndex(450) tile within the next
				// three rows, in this column or the columns beside bx, ends the column scan for
				// this row.
				if ( row < 2 )
				{
					escaped = false;

					for ( int g = 0; g < 3; g++ )
					{
						if ( tileRow + g >= mapHeight )
						{
							break;
						}

						if ( tileMap[tileRow + g][col] != findValueIndex(450) && ( col <= 1 || tileMap[tileRow + g][bx - 1] != findValueIndex(450) ) && ( bx >= mapWidth - 1 || tileMap[tileRow + g][bx + 1] != findValueIndex(450) ) )
						{
							continue;
						}

						escaped = true;

						break;
					}

					if ( escaped )
					{
						break;
					}
				}

				int tileId = getCellType( col, tileRow );

				// Only tiles whose value is 1 or 5, or that isTypeSix accepts, are redrawn, and
				// cell type 786 is never drawn.
				if ( ( tileValue( col, tileRow ) == 1 || tileValue( col, tileRow ) == 5 || isTypeSix( col, tileRow ) ) && tileId != 786 )
				{
					MidletBridge.drawSprite( toScreenCoord( 20 * col, false ), toScreenCoord( 20 * tileRow, true ), tileId );

					visible = true;
				}

				// Also redraws the cell values of the left, centre and right neighbours except the
				// listed ids, but only a centre hit keeps the downward walk going.
				for ( int side = col > 0 ? -1 : 0; side < 2; side++ )
				{
					if ( col + side < 0 || col + side >= mapWidth || tileRow < 0 || tileRow >= mapHeight || !isFlagClear( (byte) ( col + side ), tileRow ) )
					{
						break;
					}

					int overlayId;

					if ( ( overlayId = getCellValue( (byte) ( col + side ), tileRow ) ) > 0 && overlayId != 445 && overlayId != 476 && overlayId != 607 && overlayId != 608 && overlayId != 609 )
					{
						MidletBridge.drawSprite( toScreenCoord( 20 * ( col + side ), false ), toScreenCoord( 20 * tileRow, true ), overlayId );

						if ( side == 0 )
						{
							visible = true;
						}
					}
				}
			}
		}

		graphics.setClip( 0, 0, 320, 240 );
	}

	/**
	 * Picks the marked target from actionType: 0 and 1 use entity unitTarget[0], 3 uses
	 * actionTable row selectedRow, and any other value uses selectedCell as a linear tile index. Nothing
	 * is drawn when all three are -1 or unitOrder[2] is 1.
	 */
	private static void drawSelectionMarker()
	{
		if ( unitTarget[0] == -1 && selectedCell == -1 && selectedRow == -1 )
		{
			return;
		}

		if ( unitOrder[2] == 1 )
		{
			return;
		}

		int markerY = 0;
		int markerX = 0;
		int target = 0;
		int cellValue = 0;

		if ( actionType == 0 || actionType == 1 )
		{
			target = unitTarget[0];

			if ( unitTarget[0] == -1 || enemyHp[unitTarget[0]] < 1 )
			{
				return;
			}
		}
		else if ( actionType == 3 )
		{
			target = selectedRow;
		}
		else
		{
			target = selectedCell;
		}

		switch ( actionType )
		{
			case 0:
				markerX = toScreenCoord( enemyPixelX[target], false );
				markerY = toScreenCoord( enemyPixelY[target] - 10 + 4, true );
				// Pulse offset: the angle is (1000-aimPulse)/1000 of 180 degrees in 16.16 fixed
				// point, so aimPulse=500 gives 90 degrees; its cosine shifted right by 6, plus
				// 6, spaces the four arrows.
				int spacing = ( GameMenuScreen.cosValue( ( 1000 - aimPulse << 16 ) / 1000 * 180 >> 16 ) >> 6 ) + 6;

				if ( isMoving[0] || isAttacking[0] )
				{
					// The spacing doubles while unit 0 is moving or attacking and is capped at 18
					// pixels.
					spacing <<= 1;
				}

				if ( spacing > 18 )
				{
					spacing = 18;
				}

				MidletBridge.drawSprite( markerX + spacing, markerY, 270 );
				MidletBridge.drawSprite( markerX - spacing, markerY, 273 );
				MidletBridge.drawSprite( markerX, markerY + spacing, 272 );
				MidletBridge.drawSprite( markerX, markerY - spacing, 271 );

				return;
			case 3:
				// Centre of the action row's tile from unsigned bytes 0 and 1, then falls into
				// case 1, which overrides the position only when actionType is 1.
				markerX = toScreenCoord( 20 * ( actionTable[target][0] & 0xff ) + 10, false );
				markerY = toScreenCoord( 20 * ( actionTable[target][1] & 0xff ) + 10, true );
				// falls through to draw the marker
			case 1:
				if ( actionType == 1 )
				{
					markerX = toScreenCoord( enemyPixelX[target], false );
					markerY = toScreenCoord( enemyPixelY[target], true );
				}

				MidletBridge.drawSprite( markerX, markerY, 274 );
				MidletBridge.drawSprite( markerX, markerY, 275 );
				MidletBridge.drawSprite( markerX, markerY, 276 );
				MidletBridge.drawSprite( markerX, markerY, 277 );
				return;
			case 2:
				// Splits the linear index into tile coordinates; e.g. mapWidth 16 and target=37 give
				// (5,2).
				int tx = target % mapWidth;
				int ty = target / mapWidth;
				int centerX = toScreenCoord( 20 * tx + 10, false );
				int centerY = toScreenCoord( 20 * ty + 10, true );

				// Cell values 778 and 780 spread the four corners over a 2x2 block reaching up and
				// right, or up and left; any other cell puts all four on one tile.
				if ( ( cellValue = getCellValue( (byte) tx, (byte) ty ) ) == 778 )
				{
					MidletBridge.drawSprite( centerX + 20, centerY - 20, 278 );
					MidletBridge.drawSprite( centerX, centerY - 20, 279 );
					MidletBridge.drawSprite( centerX + 20, centerY, 280 );
					MidletBridge.drawSprite( centerX, centerY, 281 );
					break;
				}

				if ( cellValue == 780 )
				{
					MidletBridge.drawSprite( centerX, centerY - 20, 278 );
					MidletBridge.drawSprite( centerX - 20, centerY - 20, 279 );
					MidletBridge.drawSprite( centerX, centerY, 280 );
					MidletBridge.drawSprite( centerX - 20, centerY, 281 );
					break;
				}

				MidletBridge.drawSprite( centerX, centerY, 278 );
				MidletBridge.drawSprite( centerX, centerY, 279 );
				MidletBridge.drawSprite( centerX, centerY, 280 );
				MidletBridge.drawSprite( centerX, centerY, 281 );
				break;
			default:
				break;
		}
	}

	private static void drawStatusBar()
	{
		// The status bar sits at y 10 or 230, and the counter text moves 6 pixels down or up to
		// match.
		int i = hudOnTop ? 10 : 230;

		MidletBridge.setFont( 26, 0 );
		MidletBridge.drawText( String.valueOf( throwsLeft ), 0, 1, 318, i + ( hudOnTop ? 6 : -6 ), 40 );
		// The icon sits 10 pixels left of the right-aligned counter text, using the width measured
		// with the current font.
		MidletBridge.drawSprite( 320 - MidletBridge.stringWidth( MidletBridge.getFont(), String.valueOf( throwsLeft ), 0, 1 ) - 10, i, 283 );

		// The timer is drawn only while timeLimitOn is set and timeLeft is positive.
		if ( timeLimitOn && timeLeft > 0 )
		{
			drawTime( 30, i, timeLeft );
		}
	}

	/**
	 * Draws an entity in one of three ways: a dead sprite by kind and direction when hp is below
	 * 1, the full animated body for states other than 2 and 3, or a fixed pose for states 2 and 3.
	 */
	private static void drawEntity( int id )
	{
		int x = toScreenCoord( enemyPixelX[id], false );
		int y = toScreenCoord( enemyPixelY[id], true );

		if ( enemyHp[id] < 1 )
		{
			switch (enemyKind[id])
			{
				case 1:
					MidletBridge.drawSprite( x, y, frameIds[entityDir[id]] );
					break;

				case 4:
					MidletBridge.drawSprite( x, y, cannonSpritesAlt[entityDir[id]] );
					break;

				case 6:
					MidletBridge.drawSprite( x, y, 369 );
					break;

				default:
					MidletBridge.drawSprite( x, y, frameIdsB[entityDir[id]] );
					break;
			}

			redrawTilesInFront( enemyTileX[id], enemyTileY[id], x, true );
			redrawTilesInFront( enemyTileX[id], (byte)(enemyTileY[id] + 1), x, true );
		}
		else if ( enemyState[id] != 2 && enemyState[id] != 3 )
		{
			MidletBridge.drawSprite( x, y, 38 );
			// Same frame rule as drawUnit, driven by moveProgress and animated only while
			// enemyWalking is set.
			int i = moveProgress[id] / 150 % 4;

			if ( !enemyWalking[id] )
			{
				i = 0;
			}

			switch (enemyKind[id])
			{
				case 1:
					MidletBridge.drawSprite( x, y, bannerIds4[entityDir[id]][i] );
					MidletBridge.drawSprite( x, y, bannerIds6[entityDir[id]][i] );
					break;

				case 4:
					MidletBridge.drawSprite( x, y, bannerIds4[entityDir[id]][i] );
					MidletBridge.drawSprite( x, y, bannerIds7[entityDir[id]][i] );
					break;

				case 6:
					MidletBridge.drawSprite( x, y, 368 );
					break;

				default:
					MidletBridge.drawSprite( x, y, bannerIds4[entityDir[id]][i] );
					MidletBridge.drawSprite( x, y, bannerIds5[entityDir[id]][i] );
					break;
			}

			if ( enemyMode[id] == 4 )
			{
				// Orbit angle is focusTimer/1000 of a full turn in 16.16 fixed point; e.g. 250
				// gives 90 degrees, and sprite 404 is used for the first half-turn, 403 for the
				// second.
				int j = ( Math.abs( focusTimer[id] << 16 ) / 1000 * 360 >> 16) % 360;

				MidletBridge.drawSprite( x + ( GameMenuScreen.sinValue( j ) >> 5 ), y + ( GameMenuScreen.cosValue( j ) >> 6 ) - 20, 403 + ( j < 180 ? 1 : 0) );
			}

			redrawTilesInFront( enemyTileX[id], (byte)(enemyTileY[id] + 1), x, true );

			// Extra marker on the entity named by unitTarget[2] while unitOrder[2] is 1.
			if ( unitOrder[2] == 1 && id == unitTarget[2] )
			{
				MidletBridge.drawSprite( x, y, 342 );
			}

			if ( enemyMode[id] != 4 )
			{
				if ( retreatCooldown[id] > 0 )
				{
					MidletBridge.drawSprite( x, y, 50 );
				}
			}

			if ( enemyState[id] == 1 )
			{
				drawHealthBar( x, y - 32, 20, 10, (enemyStats[enemyKind[id]][1] + difficultyLevel * 3) << ( GameMenuScreen.currentLevel == GameMenuScreen.levelCount - 1 && enemyKind[id] == 4 ? 1 : 0), enemyHp[id] );

				// When the unit targets an action row without flag bit 16, a second gauge over
				// that tile shows 3000 minus entityAttackAcc out of 3000.
				if ( enemyTargetRow[id] > -1 && ( actionTable[enemyTargetRow[id]][4] & 16 ) == 0 )
				{
					byte targetTileXs = (byte) ( actionTable[enemyTargetRow[id]][0] & 0xff );
					byte targetTileYs = (byte) ( actionTable[enemyTargetRow[id]][1] & 0xff );
					int tx = toScreenCoord( 20 * targetTileXs + 10, false );
					int ty = toScreenCoord( 20 * targetTileYs + 10, true );

					ty -= 27;
					drawHealthBar( tx, ty, 20, 10, 3000, 3000 - entityAttackAcc[id] );
				}
			}

			// The badge appears only when enemyPursuing is set and enemyReload exceeds 80.
			if ( enemyPursuing[id] && enemyReload[id] > 80 )
			{
				MidletBridge.drawSprite( x, y, badgeSprites[entityDir[id]] );
			}
		}
		else
		{
			if (enemyKind[id] != 6)
			{
				if (enemyState[id] == 2)
				{
					// The active entity gets a separate state-2 sprite, and the pie below marks
					// its progress.
					if ( id == activeEntity )
					{
						switch (enemyKind[id])
						{
							case 1:
								MidletBridge.drawSprite( x, y, 52 );
								break;

							case 4:
								MidletBridge.drawSprite( x, y, 89 );
								break;

							default:
								MidletBridge.drawSprite( x, y, 158 );
								break;
						}
					}
					else
					{
						switch (enemyKind[id])
						{
							case 1:
								MidletBridge.drawSprite( x, y, 56 );
								break;

							case 4:
								MidletBridge.drawSprite( x, y, 93 );
								break;

							default:
								MidletBridge.drawSprite( x, y, 195 );
								break;
						}
					}
				}
				else
				{
					switch (enemyKind[id])
					{
						case 1:
							MidletBridge.drawSprite( x, y, 53 );
							break;

						case 4:
							MidletBridge.drawSprite( x, y, 90 );
							break;

						default:
							MidletBridge.drawSprite( x, y, 159 );
							break;
					}
				}
			}
			else
			{
				MidletBridge.drawSprite( x, y, 368 );
			}

			// progress pie above the active unit
			if ( id == activeEntity )
			{
				// Maps focusTimer/3000 to 0..90 degrees, e.g. 1500 gives 45, and uses its cosine
				// modulo 360 as the filled arc. A 14-pixel dark disc is drawn first, then a
				// 10-pixel coloured wedge inside it.
				int arc = GameMenuScreen.cosValue( ( focusTimer[id] << 16 ) / 3000 * 90 >> 16 ) % 360;

				graphics.setColor( 0 );
				graphics.fillArc( x - 8, y - 39, 14, 14, 0, 360 );
				graphics.setColor( 43520 );
				graphics.fillArc( x - 6, y - 37, 10, 10, 0, arc );
			}

			redrawTilesInFront( enemyTileX[id], (byte)(enemyTileY[id] + 1), x, true );
		}
	}

    // ---- Enemy movement and the thrown object ----
    /*
     * Runs a tile-based battle on 20-pixel tiles: enemies wander, chase party members or retreat, a
     * thrown object flies, bounces and explodes, and health bars are drawn through the shared lcdui
     * Graphics. Positions are pixels shifted left by 8, and a tile is that pixel value divided by 20.
     * assignTargets picks a party member or a retreat for each enemy, and updateEnemies steps each
     * enemy through its enemyState and enemyMode, walking stored waypoints through moveUnit.
     * updateThrownItem moves the thrown object and, when it explodes, damages party members and enemies by
     * path distance; drawThrownItem renders it. All state sits in static arrays indexed by enemy or by
     * party member 0 to 2.
     */
    private static byte dataMode;
    private static byte bossEnergy;
    private static byte miniPhase;
    public static byte currentMode;
    public static boolean activeFlag;
    private static int[] spriteLayout = new int[3];
    private static int[] partyValues = new int[3];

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
        switch (grenadeState) {
            case 1:
                {
                    int pixelX = grenadeX >> 8;
                    int pixelY = grenadeY >> 8;
                    graphics.setColor(2236962);
                    // The 3x3 square marks the ground point, and sprite 162 is raised above it by
                    // grenadeHeight, e.g. a grenadeHeight of 2560 lifts it 10 pixels.
                    graphics.fillRect(toScreenCoord(pixelX, false) - 1, toScreenCoord(pixelY, true) - 1, 3, 3);
                    MidletBridge.drawSprite(toScreenCoord(pixelX, false) - 1, toScreenCoord(grenadeY - grenadeHeight >> 8, true) - 1, 162);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Advances every active enemy by elapsed milliseconds; dead enemies, enemyState 2 or 3, and
     * enemies on tiles failing isFlagClear are skipped. eventTypes works as a sub-state, so one
     * enemy's behaviour this tick depends on both fields and on the countdown in focusTimer.
     */
    private static void updateEnemies(int elapsed) {
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyHp[enemy] <= 0 || enemyState[enemy] == 3 || enemyState[enemy] == 2 || !isFlagClear(enemyTileX[enemy], enemyTileY[enemy]))
                continue;
            // Enemies with speed 0 never walk: they only count down and change direction, and a
            // row-6 enemy drops back to enemyState 0 when its turn or its look-around ends.
            if (enemyStats[enemyKind[enemy]][0] == 0) {
                enemyWalking[enemy] = false;
                focusTimer[enemy] -= elapsed;

                if (enemyMode[enemy] == 4) {
                    if (focusTimer[enemy] < 0) {
                        focusTimer[enemy] = 1000;

                        lookTurns[enemy]++;

                        if (lookTurns[enemy] > 4) {
                            enemyMode[enemy] = 1;

                            if (enemyKind[enemy] == 6) {
                                enemyState[enemy] = 0;

                            }
                        }
                    }
                } else if (focusTimer[enemy] < 0) {
                    focusTimer[enemy] = nextRandomInRange(1250, 5000);

                    // Rolls again until the result differs from the old direction, so a turn
                    // always changes facing.
                    byte oldDirection = entityDir[enemy];
                    while (oldDirection == entityDir[enemy]) {
                        entityDir[enemy] = (byte)nextRandomInRange(0, 7);

                    }
                    if (enemyKind[enemy] == 6) {
                        retreatCooldown[enemy] = 0;
                        enemyState[enemy] = 0;
                    }
                }
                continue;
            }
            switch (enemyState[enemy]) {
            case 0:
                switch (enemyMode[enemy]) {
                case 0:
                    enemyWalking[enemy] = false;
                    break;

                case 1:
                    enemyWalking[enemy] = false;
                    focusTimer[enemy] -= elapsed;
                    if (focusTimer[enemy] < 0) {
                        focusTimer[enemy] = nextRandomInRange(1250, 5000);

                        // With a wander box and a roll other than 3, up to five random tiles in
                        // the box are tried; a target must be reachable (moveCost not 99), inside
                        // the map, passable, not the current tile and not of tileValue 8. With no
                        // box or a roll of 3 the enemy only turns; if no candidate passes it waits
                        // for the next countdown.
                        if (objGoalX[enemy] > -1 && nextRandomInRange(0, 3) != 3) {
                            byte targetX = (byte)nextRandomInRange(objGoalX[enemy], objPathX[enemy]);
                            byte targetY = (byte)nextRandomInRange(objGoalY[enemy], objPathY[enemy]);
                            boolean found = false;
                            for (byte attempt = 0; attempt < 5; attempt++) {
                                if (moveCost(enemyTileX[enemy], enemyTileY[enemy], targetX, targetY, (byte)4, true) != 99 && targetX >= 0 && targetY >= 0 && targetX < mapWidth && targetY < mapHeight && isPassable(targetX, targetY, true) && (enemyTileX[enemy] != targetX || enemyTileY[enemy] != targetY) && tileValue(targetX, targetY) != 8) {
                                    found = true;
                                    break;
                                }
                                targetX = (byte)nextRandomInRange(objGoalX[enemy], objPathX[enemy]);
                                targetY = (byte)nextRandomInRange(objGoalY[enemy], objPathY[enemy]);
                            }

                            if (found) {
                                findPath(enemyTileX[enemy], enemyTileY[enemy], targetX, targetY);

                                // enemyMode becomes 2 only if storePath accepts the path;
                                // otherwise the enemy keeps waiting.
                                if (storePath(enemy, 1)) {
                                    enemyMode[enemy] = 2;
                                }
                                break;
                            }
                            enemyMode[enemy] = 1;
                            break;
                        }
                        enemyMode[enemy] = 1;
                        byte oldDirection = entityDir[enemy];
                        while (oldDirection == entityDir[enemy])
                            entityDir[enemy] = (byte)nextRandomInRange(0, 7);
                    }
                    break;

                case 2:
                    moveProgress[enemy] += elapsed;
                    enemyWalking[enemy] = true;
                    // Reaching enemyPathLength ends the walk. A waypoint is consumed on the tick the
                    // enemy stands on its tile, and the move toward the next one starts on the
                    // following tick.
                    if (enemyPathLength[enemy] == enemyPathStep[enemy]) {
                        enemyMode[enemy] = 1;
                        break;
                    }
                    byte stepX = enemyPathXs[enemy][enemyPathStep[enemy]];
                    byte stepY = enemyPathYs[enemy][enemyPathStep[enemy]];
                    if (enemyTileX[enemy] == stepX && enemyTileY[enemy] == stepY) {
                        enemyPathStep[enemy]++;
                        break;
                    }
                    entityDir[enemy] = directionOf(enemyTileX[enemy], enemyTileY[enemy], stepX, stepY);
                    moveUnit(enemy, elapsed);
                    break;
                }

                break;

            case 1:
                switch (enemyMode[enemy]) {
                case 0:
                    enemyWalking[enemy] = false;
                    break;

                case 1:
                    enemyWalking[enemy] = false;
                    // A chaseDistance of 99 means assignTargets found no eligible member; the
                    // enemy then waits one countdown and falls back to wandering.
                    if (chaseDistance[enemy] == 99 || chasedMember[enemy] == -1) {
                        enemyPursuing[enemy] = false;
                        focusTimer[enemy] -= elapsed;
                        if (focusTimer[enemy] < 0) {
                            focusTimer[enemy] = nextRandomInRange(1250, 5000);

                            enemyMode[enemy] = 1;
                            enemyState[enemy] = 0;
                        }
                        break;
                    }
                    byte target = chasedMember[enemy];
                    byte goalX = memberTileX[target];
                    byte goalY = memberTileY[target];
                    // With an anchor the goal is the anchor tile minus the offsets of the current
                    // direction, not the member's tile; without one, an unreachable or tileValue-8
                    // goal ends the chase.
                    if (enemyTargetRow[enemy] > -1) {
                        byte anchorX = (byte)(actionTable[enemyTargetRow[enemy]][0] & 0xff);
                        byte anchorY = (byte)(actionTable[enemyTargetRow[enemy]][1] & 0xff);
                        goalX = (byte)(anchorX - facingDx[entityDir[enemy]]);
                        goalY = (byte)(anchorY - facingDy[entityDir[enemy]]);

                    } else if (moveCost(enemyTileX[enemy], enemyTileY[enemy], goalX, goalY, (byte)4, true) == 99 || tileValue(goalX, goalY) == 8) {
                        enemyMode[enemy] = 1;
                        enemyState[enemy] = 0;
                        focusTimer[enemy] = nextRandomInRange(1250, 5000);
                        enemyPursuing[enemy] = false;
                        break;
                    }
                    // Already at the goal: no path is stored and the goal is checked again next
                    // tick.
                    if (enemyTileX[enemy] == goalX && enemyTileY[enemy] == goalY) {
                        break;
                    }
                    findPath(enemyTileX[enemy], enemyTileY[enemy], goalX, goalY);
                    if (storePath(enemy, 1)) {
                        enemyMode[enemy] = 2;

                    }
                    break;

                case 2:
                    enemyWalking[enemy] = true;
                    moveProgress[enemy] += elapsed;
                    // When the nearest member is 2 or fewer path steps away, the enemy stops
                    // walking but stays enemyPursuing.
                    if (chaseDistance[enemy] != 99) {
                        if (chaseDistance[enemy] <= 2) {
                            enemyWalking[enemy] = false;
                            enemyPursuing[enemy] = true;
                            break;
                        }
                        enemyPursuing[enemy] = true;
                    }
                    byte nextX = enemyPathXs[enemy][enemyPathStep[enemy]];
                    byte nextY = enemyPathYs[enemy][enemyPathStep[enemy]];
                    // Reaching a waypoint advances the index and keeps moving in the current
                    // direction this tick; running past enemyPathLength returns to sub-state 1, which
                    // plans a fresh path to the target's current tile.
                    if (enemyTileX[enemy] == nextX && enemyTileY[enemy] == nextY) {
                        enemyPathStep[enemy]++;
                        if (enemyPathStep[enemy] >= enemyPathLength[enemy]) {
                            enemyMode[enemy] = 1;
                            break;
                        }
                        moveUnit(enemy, elapsed);

                        break;
                    }
                    entityDir[enemy] = directionOf(enemyTileX[enemy], enemyTileY[enemy], nextX, nextY);
                    moveUnit(enemy, elapsed);
                    break;

                // Turns every 1000 ms; after the fifth turn it resets the count and waits with a
                // new countdown, staying in enemyState 1.
                case 4:
                    focusTimer[enemy] -= elapsed;
                    if (focusTimer[enemy] < 0) {
                        focusTimer[enemy] = 1000;

                        lookTurns[enemy]++;
                        byte oldDirection = entityDir[enemy];
                        while (oldDirection == entityDir[enemy]) {
                            entityDir[enemy] = (byte)nextRandomInRange(0, 7);

                        }
                        if (lookTurns[enemy] > 4) {
                            lookTurns[enemy] = 0;
                            focusTimer[enemy] = nextRandomInRange(1250, 5000);
                            enemyMode[enemy] = 1;
                        }
                    }
                    break;
                }

                break;
            }
        }
    }

    /**
     * Moves one enemy along entityDir[enemy] at its enemyStats speed times 20 by loading its
     * position into moveX/moveY, calling stepPosition and reading the result back. A tile is the
     * pixel divided by 20, e.g. position 25600 is pixel 100, tile 5.
     */
    private static void moveUnit(int enemy, int elapsed) {
        int speed = enemyStats[enemyKind[enemy]][0] * 20;
        int posX = entityPixelX[enemy];
        int posY = entityPixelY[enemy];
        moveX = posX;
        moveY = posY;
        stepPosition(elapsed, entityDir[enemy], speed, true);
        byte tileX = (byte)(moveX / 20 >> 8);
        byte tileY = (byte)(moveY / 20 >> 8);
        // Compared before enemyTileX and enemyTileY are overwritten below, so followLeader(2) runs once, on
        // the tick the focused enemy changes tile.
        if ((enemyTileX[enemy] != tileX || enemyTileY[enemy] != tileY) && unitOrder[2] == 1 && enemy == unitTarget[0]) {
            unitOrder[2] = 0;
            followLeader((byte)2);

        }
        entityPixelX[enemy] = moveX;
        entityPixelY[enemy] = moveY;
        enemyPixelX[enemy] = moveX >> 8;
        enemyPixelY[enemy] = moveY >> 8;
        enemyTileX[enemy] = (byte)(enemyPixelX[enemy] / 20);
        enemyTileY[enemy] = (byte)(enemyPixelY[enemy] / 20);
    }

    // State 1: the thrown object flies and bounces off walls; state 2: it explodes.
    private static void updateThrownItem(int elapsed) {
        switch (grenadeState) {
        case 1:
            // After 3000 ms of flight the object switches to exploding wherever it is.
            grenadeTimer += elapsed;
            if (grenadeTimer >= 3000) {
                grenadeState = 2;
                grenadeTimer = 0;
                return;
            }
            // Once on the ground, elapsed is cut by a 32nd of the friction, never below 1, so the
            // object rolls ever more slowly.
            grenadeFlightTime += elapsed;
            grenadeHeight -= grenadeFlightTime >> 3;
            if (grenadeHeight <= 0) {
                grenadeHeight = 0;
                grenadeDrag += elapsed;
                elapsed -= grenadeDrag >> 5;
                if (elapsed < 1)
                    elapsed = 1;
            }
            // Moves in steps of at most 5 ms so a large elapsed cannot skip past a wall tile. Each
            // step adds direction times step times grenadeSpeed >> 18, e.g. throwDx 65536, step 5,
            // grenadeSpeed 1000 gives 65536 * 5000 >> 18 = 1250, about 4.9 pixels.
            while (elapsed > 0) {
                int step = elapsed;
                if (elapsed > 5)
                    step = 5;

                elapsed -= step;
                int distance = step * grenadeSpeed;
                int nextX = grenadeX + (grenadeDirX * distance >> 18);
                int nextY = grenadeY + (grenadeDirY * distance >> 18);
                int tileX = (grenadeX >> 8) / 20;
                int tileY = (grenadeY >> 8) / 20;
                int nextTileX = (nextX >> 8) / 20;
                int nextTileY = (nextY >> 8) / 20;
                // Each axis is tested alone against tiles of value 1 or 6; a hit halves grenadeSpeed,
                // adds friction, reverses that axis and keeps the old coordinate, so a corner can
                // bounce both axes.
                if (tileValue((byte)nextTileX, (byte)tileY) == 1 || tileValue((byte)nextTileX, (byte)tileY) == 6) {
                    grenadeSpeed >>= 1;
                    grenadeDrag += elapsed << 1;
                    grenadeDirX = -grenadeDirX;
                    nextX = grenadeX;
                }
                if (tileValue((byte)tileX, (byte)nextTileY) == 1 || tileValue((byte)tileX, (byte)nextTileY) == 6) {
                    grenadeSpeed >>= 1;
                    grenadeDrag += elapsed << 1;
                    grenadeDirY = -grenadeDirY;
                    nextY = grenadeY;
                }
                grenadeX = nextX;
                grenadeY = nextY;

            }

            break;

        case 2:
            grenadeTimer += elapsed;
            // The blast waits 90 ms, then records its position and calls hitTile on the tiles
            // at offsets -1 and 0 on each axis.
            if (grenadeTimer >= 90) {
                addEvent(grenadeX, grenadeY, 800, (byte)0, 880, 0);

                blastTimeLeft = 3000;
                blastCenterX = grenadeX;
                blastCenterY = grenadeY;
                int tileX = (grenadeX >> 8) / 20;
                int tileY = (grenadeY >> 8) / 20;
                for (int dy = -1; dy < 1; dy++) {
                    for (int dx = -1; dx < 1; dx++)
                        hitTile(tileX + dx, tileY + dy);

                }

                // Party members and active enemies within path distance 0 to 3 of the blast tile
                // take blastDamage by that distance, 5, 4, 2 or 1; a distance of 99 is
                // excluded.
                for (byte member = 0; member < 3; member++) {
                    byte distance;
                    if ((distance = moveCost((byte)tileX, (byte)tileY, memberTileX[member], memberTileY[member], (byte)4, false)) != 99 && distance < 4) {
                        damageUnit(member, blastDamage[distance]);

                    }
                }
                for (int enemy = 0; enemy < enemyCount; enemy++) {
                    byte distance;
                    if (enemyHp[enemy] >= 1 && enemyState[enemy] != 3 && enemyState[enemy] != 2 && isFlagClear(enemyTileX[enemy], enemyTileY[enemy])
                            && (distance = moveCost((byte)tileX, (byte)tileY, enemyTileX[enemy], enemyTileY[enemy], (byte)4, false)) != 99 && distance < 4) {
                        applyDamage(enemy, blastDamage[distance]);

                    }
                }
                // grenadeState 0 stops both updating and drawing until a new throw sets it again.
                grenadeState = 0;
                grenadeTimer = 0;
                grenadeX = -1;
                grenadeY = -1;
            }
            break;

        default:
            break;
        }
    }

    // Keeps the position in moveX/moveY out of blocked neighbouring tiles.
    private static void clampMove(int x, int y) {
        // The tile under test comes from moveX/moveY, while the pushed coordinates come from x
        // and y.
        byte tileX = (byte)(moveX / 20 >> 8);
        byte tileY = (byte)(moveY / 20 >> 8);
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
            moveX = x;
            moveY = y;
        }
    }

    /**
     * Frees the enemy's claim on a party member so another enemy can take that slot, and returns a
     * living enemy outside states 2 and 3 to wandering.
     */
    private static void releaseUnit(int enemy) {
        if (chasedMember[enemy] != -1) {
            chaserCount[chasedMember[enemy]]--;
            chasedMember[enemy] = -1;
        }
        if (enemyHp[enemy] > 0 && enemyState[enemy] != 3 && enemyState[enemy] != 2)
            enemyState[enemy] = 0;
    }

    /**
     * For each active enemy, picks the nearest party member by moveCost that has health and fewer
     * than 2 attackers; strict < keeps the lowest index on ties and never picks 99. The distance
     * is kept in chaseDistance for updateEnemies.
     */
    private static void assignTargets() {
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyHp[enemy] >= 1 &&
                enemyState[enemy] != 3 && enemyState[enemy] != 2 && isFlagClear(enemyTileX[enemy], enemyTileY[enemy])) {

                byte nearest = -1;
                byte nearestDistance = 99;

                enemySight[enemy] = 0;
                chaseDistance[enemy] = 99;
                byte fixedDistance = 99;
                // Only in subState 3 is the distance to the fixedX/fixedY tile measured; otherwise
                // it stays 99 and no retreat is planned.
                if (subState == 3) {
                    fixedDistance = moveCost(enemyTileX[enemy], enemyTileY[enemy], (byte)(fixedX / 20 >> 8), (byte)(fixedY / 20 >> 8), (byte)4, false);
                }
                for (byte member = 0; member < 3; member++) {
                    byte distance;
                    if (chaserCount[member] < 2 && unitHealth[member] >= 1 && (distance = moveCost(memberTileX[member], memberTileY[member], enemyTileX[enemy], enemyTileY[enemy], (byte)4, false)) < nearestDistance) {
                        nearestDistance = distance;
                        nearest = member;

                    }
                }
                chaseDistance[enemy] = nearestDistance;
                if (nearestDistance < 4) {
                    byte sight = sightState(enemyTileX[enemy], enemyTileY[enemy], memberTileX[nearest], memberTileY[nearest], entityDir[enemy]);
                    enemySight[enemy] = sight;
                    // A sightState result below 1 may lead to a retreat; only a result of exactly
                    // 1 claims the member, and row 6 or a looking-around enemy never claims one.
                    if (sight < 1) {
                        if (fixedDistance < 4 && retreatCooldown[enemy] <= 0 && enemyState[enemy] == 0 && enemyMode[enemy] != 2) {
                            planRetreat(enemy);

                        }
                    }
                    else if (enemyKind[enemy] != 6 && enemyMode[enemy] != 4 && enemySight[enemy] == 1) {
                        // chaserCount changes only when the target changes, and later enemies in
                        // this loop already see the new count.
                        if (chasedMember[enemy] == -1)
                            chaserCount[nearest]++;
                        else if (chasedMember[enemy] != -1 && chasedMember[enemy] != nearest) {
                            chaserCount[chasedMember[enemy]]--;
                            chaserCount[nearest]++;
                        }
                        chasedMember[enemy] = nearest;
                        // activateEntity runs only for a wandering enemy with no retreat pending.
                        if (retreatCooldown[enemy] <= 0 && enemyState[enemy] == 0)
                            activateEntity(enemy, nearest, false, true);

                    }
                }
                else if (fixedDistance < 4 && retreatCooldown[enemy] <= 0 && enemyState[enemy] == 0 && enemyMode[enemy] != 2) {
                    // Retreat needs the threat within 4 steps, no pending retreat, enemyState 0 and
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
        retreatCooldown[enemy] = 1000;
        byte threatX = (byte)(fixedX / 20 >> 8);
        byte threatY = (byte)(fixedY / 20 >> 8);

        // A sightState of -1 abandons the retreat.
        if (sightState(enemyTileX[enemy], enemyTileY[enemy], threatX, threatY,
                        entityDir[enemy]) == -1)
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
            if (enemyTileX[enemy] - threatX > 0)
                targetX = (byte)(enemyTileX[enemy] + nextRandomInRange(1, 4));
            else
                targetX = (byte)(enemyTileX[enemy] - nextRandomInRange(1, 4));
            if (enemyTileY[enemy] - threatY > 0)
                targetY = (byte)(enemyTileY[enemy] + nextRandomInRange(1, 4));
            else
                targetY = (byte)(enemyTileY[enemy] - nextRandomInRange(1, 4));

        }
        // storePath runs only when findPath returns true; enemyMode 2 then makes updateEnemies
        // walk the stored waypoints.
        if (found &&
            findPath(enemyTileX[enemy], enemyTileY[enemy], targetX, targetY) && storePath(enemy, 1)) {
            enemyMode[enemy] = 2;
        }
    }

    // ---- Enemy attacks, the sprite draw queue and path finding ----
    /*
     * Runs a tile-based skirmish in which three player slots (arrays of length 3) face a variable list
     * of enemy entities (arrays sized elsewhere and indexed below enemyCount). updateEntities ticks
     * each enemy's reload timer, rolls hit chance and damage against the player slot it is locked
     * onto, and can start a projectile sequence for kind 5. activateEntity wakes an enemy and the idle
     * members of its group. findPath runs A* over the tile grid, using isPassable and isBlocked for
     * walls, and storePath copies the result into a per-unit waypoint buffer. Drawing goes through a
     * small queue: buildQueue fills it via enqueueDraw, sortQueue can order it by y, and
     * processQueue draws it.
     */

	/**
	 * slot is a player-slot index. With recurse set, an entity that is not yet active either
	 * triggers its special action (group -1) or wakes every other living, idle, non-mode-4 member
	 * of its group through a call with recurse false, so waking never spreads beyond one level.
	 */
	private static void activateEntity(int entity, byte slot, boolean flag, boolean recurse) {
		if (recurse && enemyState[entity] != 1) {
			if (entityGroup[entity] == -1) {
				triggerSpecialAction(entity, (byte) 0);
			} else {
				for (int other = 0; other < enemyCount; other++) {
					if (entityGroup[other] == entityGroup[entity] && other != entity && enemyHp[other] > 0 && enemyState[other] == 0 && enemyMode[other] != 4) {
						activateEntity(other, slot, flag, false);
					}
				}

			}
		}
		if (unitOrder[2] == 1) {
			unitOrder[2] = 0;
			followLeader((byte) 2);
		} else if (unitOrder[slot] == 2) {
			unitOrder[slot] = 0;
		}
		// Records the slot's current tile as the tile being attacked, the same bookkeeping
		// updateEntities does after each attack.
		attackedTileX[slot] = memberTileX[slot];
		attackedTileY[slot] = memberTileY[slot];
		entityDir[entity] = directionOf(enemyTileX[entity], enemyTileY[entity], memberTileX[slot], memberTileY[slot]);
		if (enemyState[entity] != 1) {
			retreatCooldown[entity] = 1000;
			// A moveCost of 99 marks the slot as out of reach; enemyPursuing only becomes true when it
			// is reachable, and only then does updateEntities count down the reload.
			if (moveCost(enemyTileX[entity], enemyTileY[entity], memberTileX[slot], memberTileY[slot], (byte) 4, false) != 99) {
				enemyPursuing[entity] = true;
			}
			enemyState[entity] = 1;
			enemyMode[entity] = 1;
			if (isFlagClear(enemyTileX[entity], enemyTileY[entity]) && enemyKind[entity] != 6 && nextRandomInRange(0, 2) == 0) {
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
		for (short idx = 0; idx < enemyCount; idx++) {
			// The projectile sequence is advanced at the point in the loop where its owning entity
			// comes up, before that entity's own filters, so it keeps running even if that entity
			// is skipped.
			if (grenadeThrower == idx && grenadeState != 0) {
				updateThrownItem(delta);
			}
			if (enemyHp[idx] >= 0 && enemyKind[idx] != 6 && enemyState[idx] != 3 && enemyState[idx] != 2 && enemyMode[idx] != 4 && isFlagClear(enemyTileX[idx], enemyTileY[idx])) {
				if (GameMenuScreen.currentLevel == 3 && enemyKind[idx] == 4 && enemyState[idx] == 1) {
					enemyState[idx] = 2;
					enemyMode[idx] = 0;
					releaseUnit(idx);
					if (unitTarget[0] == idx) {
						unitTarget[0] = -1;
						isAttacking[0] = false;
					}
				}
				if (retreatCooldown[idx] > 0) {
					retreatCooldown[idx] -= delta;
				}
				// chaseDistance of 99 stands for no usable distance, the same sentinel moveCost returns;
				// an idle entity in that state stops counting down.
				if (enemyState[idx] == 0 && chaseDistance[idx] == 99) {
					enemyPursuing[idx] = false;
				} else if (chaseDistance[idx] != 99 && chasedMember[idx] != -1 && enemyTargetRow[idx] == -1) {
					// A kind-5 entity fires once (entityActed latches), only when no projectile is
					// in flight and slot 0 is reachable.
					if (grenadeState == 0 && enemyKind[idx] == 5 && !entityActed[idx] && moveCost(enemyTileX[idx], enemyTileY[idx], memberTileX[0], memberTileY[0], (byte) 4, false) != 99) {
						grenadeThrower = idx;
						grenadeX = entityPixelX[idx];
						grenadeY = entityPixelY[idx];
						// Speed grows with distance, e.g. chaseDistance 3 gives 3 * 20 * 7 = 420.
						grenadeSpeed = chaseDistance[idx] * 20 * 7;
						grenadeTimer = 0;
						grenadeState = 1;
						grenadeHeight = 5120;
						grenadeFlightTime = 0;
						grenadeDrag = 0;
						grenadeAngle = pickSectorAngle(enemyTileX[idx], enemyTileY[idx], memberTileX[0], memberTileY[0] - 1, false);
						// Offsetting the angle by 90 turns the sine table into a cosine; >> 3 << 8
						// divides the table value by 8 and converts it to 8.8 fixed point.
						grenadeDirX = GameMenuScreen.sinTable[(grenadeAngle + 90) % 360] >> 3 << 8;
						grenadeDirY = GameMenuScreen.sinTable[grenadeAngle] >> 3 << 8;
						entityActed[idx] = true;
					}
					if (enemyPursuing[idx]) {
						enemyReload[idx] -= delta;
						if (enemyReload[idx] < 0) {
							enemyReload[idx] = 0;
						}
					}
					slot = chasedMember[idx];
					if (enemyReload[idx] == 0) {
						// Reload resets to the kind's interval, e.g. kind 0 gives 50 * 10 = 500.
						enemyReload[idx] = enemyStats[enemyKind[idx]][3] * 10;
						int baseChance;
						// Kind 0 at chaseDistance 1 has a base of 50 * 2 - 18 = 82; with difficultyLevel 1 the
						// chance is 82 + 41 = 123, which beats any roll. The chance is halved when
						// the target slot is moving.
						int chance = (baseChance = (enemyStats[enemyKind[idx]][4] << 1) - chaseDistance[idx] * 18) + (difficultyLevel * baseChance >> 1);
						if (isMoving[slot]) {
							chance >>= 1;
						}
						if (nextRandomInRange(0, 100) <= chance) {
							byte roll;
							byte reduced;
							byte damage;
							// Damage is the roll, minus 0 to 2 in fastMode, then halved when the
							// target's animFrame is nonzero. A result of 0 or less skips the rest
							// of this entity, including the facing update below.
							if ((damage = (byte) ((reduced = (byte) ((roll = (byte) nextRandomInRange(1, enemyStats[enemyKind[idx]][2]))
									- (fastMode ? nextRandomInRange(0, 2) : 0))) - (animFrame[slot] != 0 ? reduced >> 1 : 0))) <= 0) {
								continue;
							}
							damageUnit(slot, damage);
							if (unitHealth[slot] < 1) {
								releaseUnit(idx);
							}
							// A slot with no current target turns toward its attacker and, unless
							// already in mode 1, locks onto it. Only non-zero slots then start
							// approaching it.
							if (unitTarget[slot] == -1) {
								facing[slot] = directionOf(memberTileX[slot], memberTileY[slot], enemyTileX[idx], enemyTileY[idx]);
								if (unitMode[slot] != 1) {
									unitMode[slot] = 1;
									isAttacking[slot] = true;
									unitTarget[slot] = idx;
									if (slot != 0) {
										approachTarget(slot);
									}
								}
							}
						} else {
							hitNearbyTile(memberTileX[slot], memberTileY[slot]);
						}
					}
					attackedTileX[slot] = memberTileX[slot];
					attackedTileY[slot] = memberTileY[slot];
					entityDir[idx] = directionOf(enemyTileX[idx], enemyTileY[idx], memberTileX[slot], memberTileY[slot]);
				} else if (chaseDistance[idx] != 99 && chasedMember[idx] != -1 && enemyTargetRow[idx] > -1) {
					enemyPursuing[idx] = true;
					entityDir[idx] = directionOf(enemyTileX[idx], enemyTileY[idx], (byte) (actionTable[enemyTargetRow[idx]][0] & 255), (byte) (actionTable[enemyTargetRow[idx]][1] & 255));
					enemyReload[idx] -= delta;
					if (enemyReload[idx] < 0) {
						enemyReload[idx] = enemyStats[enemyKind[idx]][3] * 10;
					}
					entityAttackAcc[idx] += delta;
					if (entityAttackAcc[idx] > 3000) {
						hitTile(actionTable[enemyTargetRow[idx]][0] & 255, actionTable[enemyTargetRow[idx]][1] & 255);
						actionTable[enemyTargetRow[idx]][4] &= ~2;
						recordEvent((byte) 11);
						for (other = 0; other < enemyCount; other++) {
							// Every other entity on the same row is released from it, then idx
							// itself.
							if (other != idx && enemyTargetRow[other] == enemyTargetRow[idx]) {
								enemyTargetRow[other] = -1;
							}
						}
						enemyTargetRow[idx] = -1;
					}
				}
			}
		}

	}

	/**
	 * Only the permutation moves; the kind, y and argument stay in their original slots.
	 */
	private static void swapQueue(int first, int second) {
		byte tmp = drawOrder[first];
		drawOrder[first] = drawOrder[second];
		drawOrder[second] = tmp;
	}

	// Quicksort of the draw queue by y coordinate.
	private static void sortQueue(int lo, int hi) {
		// The range is half-open, [lo, hi), so one element or none needs no work. The first entry
		// is the pivot, smaller-or-equal keys advance left, and larger ones are swapped toward
		// right. The pivot is then moved to left - 1, between the two halves.
		if (hi > lo + 1) {
			int pivot = drawKeys[drawOrder[lo]];
			int left = lo + 1;
			int right = hi;
			while (left < right) {
				if (drawKeys[drawOrder[left]] <= pivot) {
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
	private static void enqueueDraw(byte kind, int x, int y, byte idx) {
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
		if ((slot = drawCount) == 32) {
			return;
		}
		drawKinds[slot] = kind;
		drawKeys[slot] = y;
		drawArgs[slot] = idx;
		// drawOrder starts as the identity so the queue is drawable unsorted.
		drawOrder[slot] = (byte) slot;
		drawCount++;
	}

	/**
	 * Items are drawn in drawOrder order. Action rows also get drawNodeExtra in a second pass, so those
	 * extras end up above every queued sprite.
	 */
	private static void processQueue() {
		int[] pending = new int[drawCount];
		byte pendingCount = 0;
		for (int i = 0; i < drawCount; i++) {
			byte idx = drawOrder[i];
			byte arg = drawArgs[idx];
			byte kind;
			switch (kind = drawKinds[idx]) {
				case 0:
					drawUnit(arg);
					break;
				case 1:
					drawEntity(arg);
					break;
				case 2:
					drawNode(arg);
					byte slot = pendingCount;
					pendingCount++;
					pending[slot] = arg;
					break;
				case 3:
					if (grenadeState != 0) {
						drawThrownItem();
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
		drawCount = 0;
		enqueueDraw((byte) 0, memberX[2] >> 8, memberY[2] >> 8, (byte) 2);
		enqueueDraw((byte) 0, memberX[1] >> 8, memberY[1] >> 8, (byte) 1);
		enqueueDraw((byte) 0, memberX[0] >> 8, memberY[0] >> 8, (byte) 0);
		for (int i = 0; i < enemyCount; i++) {
			// Kind-6 entities are queued even with no hp left.
			if (enemyHp[i] > 0 || enemyKind[i] == 6) {
				enqueueDraw((byte) 1, entityPixelX[i] >> 8, entityPixelY[i] >> 8, (byte) i);
			}
		}
		for (int i = 0; i < actionCount; i++) {
			byte[] action = actionTable[actionIndices[i] & 255];
			enqueueDraw((byte) 2, (action[0] & 255) * 20, (action[1] & 255) * 20, (byte) i);
		}
		if (subState != 0) {
			enqueueDraw((byte) 4, fixedX >> 8, fixedY >> 8, (byte) 0);
		}
		if (grenadeState != 0) {
			enqueueDraw((byte) 3, grenadeX >> 8, grenadeY >> 8, (byte) 0);
		}
	}

	// A* search over the tile grid using a binary heap as the open list.
	private static boolean findPath(byte startX, byte startY, byte goalX, byte goalY) {
		short start = (short) (startY * mapWidth + startX);
		for (int cell = 0; cell < mapWidth * mapHeight; cell++) {
			nodeState[cell] = 0;
		}
		// The estimate counts whole tiles and is multiplied by 10 wherever it is compared, to
		// match the cost scale; e.g. start (2,3) and goal (5,7) give 3 + 4 = 7, weighing 70.
		nodeEstimate[start] = (byte) (Math.abs(goalX - startX) + Math.abs(goalY - startY));
		nodeCost[start] = 0;
		nodeParent[start] = start;
		nodeState[start] = 2;
		openHeap[1] = start;
		heapSize = 1;
		expandedCount = 0;
		lastNode = start;
		while (heapSize != 0) {
			short cur = openHeap[1];
			byte curY = (byte) (cur / mapWidth);
			byte curX = (byte) (cur % mapWidth);
			nodeState[cur] = 1;
			expandedCount++;
			heapSize--;
			openHeap[1] = openHeap[heapSize + 1];
			// Sift-down after moving the last heap entry to the root.
			short smallest = 1;
			do {
				short pos = smallest;
				if ((pos << 1) + 1 <= heapSize) {
					if (nodeEstimate[openHeap[pos]] * 10 + nodeCost[openHeap[pos]] >= nodeEstimate[openHeap[pos << 1]] * 10 + nodeCost[openHeap[pos << 1]]) {
						smallest = (short) (pos << 1);
					}
					if (nodeEstimate[openHeap[smallest]] * 10 + nodeCost[openHeap[smallest]] >= nodeEstimate[openHeap[(pos << 1) + 1]] * 10 + nodeCost[openHeap[(pos << 1) + 1]]) {
						smallest = (short) ((pos << 1) + 1);
					}
				} else if (pos << 1 <= heapSize && nodeEstimate[openHeap[pos]] * 10 + nodeCost[openHeap[pos]] >= nodeEstimate[openHeap[pos << 1]] * 10 + nodeCost[openHeap[pos << 1]]) {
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
						if (!isBlocked(nx, ny) && (dx != dy && dx != -dy || !isBlocked(nx, curY) && !isBlocked(curX, ny)) && nodeState[neighbor] != 1) {
							int step;
							if (nx != curX && ny != curY) {
								step = 14;
							} else {
								step = 10;
							}
							short newCost = (short) (step + nodeCost[cur]);
							// A cheaper route to an open node finds it by linear search in the
							// heap, then sifts it up.
							if (nodeState[neighbor] == 2) {
								if (newCost < nodeCost[neighbor]) {
									nodeCost[neighbor] = newCost;
									nodeParent[neighbor] = cur;
									for (short pos = 1; pos <= heapSize; pos++) {
										if (openHeap[pos] == neighbor) {
											for (short up = pos; up != 1 && nodeEstimate[openHeap[up]] * 10 + nodeCost[openHeap[up]] < nodeEstimate[openHeap[up >> 1]] * 10 + nodeCost[openHeap[up >> 1]]; up >>= 1) {
												short parent = openHeap[up >> 1];
												openHeap[up >> 1] = openHeap[up];
												openHeap[up] = parent;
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
									nodeState[neighbor] = 1;
									nodeCost[neighbor] = 0;
									nodeEstimate[neighbor] = 0;
									expandedCount++;
									lastNode = neighbor;
									return true;
								}
								short end = (short) (heapSize + 1);
								openHeap[end] = neighbor;
								nodeState[neighbor] = 2;
								nodeCost[neighbor] = newCost;
								nodeEstimate[neighbor] = (byte) (Math.abs(goalX - nx) + Math.abs(goalY - ny));
								nodeParent[neighbor] = cur;
								while (end != 1 && nodeEstimate[openHeap[end]] * 10 + nodeCost[openHeap[end]] <= nodeEstimate[openHeap[end >> 1]] * 10 + nodeCost[openHeap[end >> 1]]) {
									short parent = openHeap[end >> 1];
									openHeap[end >> 1] = openHeap[end];
									openHeap[end] = parent;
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
		if ((excess = len - (kind == 1 ? enemyPathXs[unit].length - 1 : pathXs[unit].length - 1)) > 0) {
			slot = kind == 1 ? enemyPathXs[unit].length - 1 : pathXs[unit].length - 1;
		} else {
			slot = len;
		}
		if (kind == 1) {
			enemyPathLength[unit] = (byte) slot;
			enemyPathStep[unit] = 0;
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
					enemyPathXs[unit][slot] = (byte) (node % mapWidth);
					enemyPathYs[unit][slot] = (byte) (node / mapWidth);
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
	 * Only tile values 0 and 8 with a zero tileTypes flag are walkable; the flag is read only for a
	 * cell index above 0. With checkUnits set, a tile standing under any player slot is refused.
	 */
	private static boolean isPassable(int x, int y, boolean checkUnits) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			int cellIndex = getCellIndex((byte) x, (byte) y);
			byte cellFlag = 0;
			if (cellIndex > 0) {
				cellFlag = tileTypes[cellIndex];
			}
			if ((tileValue((byte) x, (byte) y) != 0 && tileValue((byte) x, (byte) y) != 8) || cellFlag != 0) {
				return false;
			}
			if (checkUnits) {
				for (byte unit = 0; unit < 3; unit++) {
					if (memberTileX[unit] == x && memberTileY[unit] == y) {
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
					if (memberPixelX[other] > px - 40 && memberPixelX[other] < px + 40 && memberPixelY[other] > py - 40 && memberPixelY[other] < py + 40) {
						return false;
					}
					if (unitState2[other] == 2) {
						int pathPx = pathXs[other][pathLength[other] - 1] * 20;
						int pathPy = pathYs[other][pathLength[other] - 1] * 20;
						if (pathPx > x * 20 - 40 && pathPx < x * 20 + 40 && pathPy > y * 20 - 40 && pathPy < y * 20 + 40) {
							return false;
						}
					}
					// The tile is refused when the entity another slot is targeting has no route
					// to it, i.e. moveCost returns 99.
					if (unitTarget[other] != -1) {
						short target = unitTarget[other];
						if (moveCost(x, y, enemyTileX[target], enemyTileY[target], (byte) 4, false) == 99) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

    // ---- Tile hits, particles, timed effects, events and random numbers ----
    /*
     * Keeps a tile map and fixed-size static pools for particles, timed area effects and short
     * animated events, and advances and draws them each frame. Hitting a cell through hitTile
     * sprays debris, then either swaps in a rubble tile or, for two cell types, starts a fire or alarm
     * timer, queues an animated event and may chain into a neighbouring cell. The update methods take
     * the milliseconds elapsed since their last call. The draw methods turn positions, stored as world
     * pixels shifted left by 8, into screen positions through the camera. A small stack of action rows
     * is stepped through its scripts by runScripts once drawn is set.
     */

  private static final byte tileValue(byte x, byte y)
  {
    int tileIndex;
    // The tile byte is masked to 0..255, so ids of 128 and above still index correctly; ids past
    // the end of tileTypes give 0.
    if ((tileIndex = 255 & tileMap[y][x]) >= 0 && tileIndex <= tileTypes.length - 1) {
      return tileTypes[tileIndex];
    }
    return 0;
  }

  private static final byte overlayType(byte cx, byte cy)
  {
    int cellIndex;
    // The bounds tests come first so the tileFlags lookup never leaves the map; off-map, flagged
    // -1 or non-clear cells all cost 1, and cells with no index cost 0.
    if (cx < 0 || cy < 0 || cx >= mapWidth || cy >= mapHeight || tileFlags[cy][cx] == -1 || !isFlagClear(cx, cy)) {
      return 1;
    } else if ((cellIndex = getCellIndex(cx, cy)) < 0) {
      return 0;
    }
    return tileTypes[cellIndex];
  }

  private static final byte heldDirection()
  {
    // Tech 11, or holding both the 1/12 pair and the 3/14 pair, gives 3; otherwise the pairs are
    // checked in priority order. For example, holding only techs 2 and 4 fails the first test and
    // matches the second, giving 7; holding none of the listed techs gives -1.
    if (((!MidletBridge.isKeyHeld(1) && !MidletBridge.isKeyHeld(12)) || (!MidletBridge.isKeyHeld(3) && !MidletBridge.isKeyHeld(14))) && !MidletBridge.isKeyHeld(11)) {
      if (((MidletBridge.isKeyHeld(1) || MidletBridge.isKeyHeld(12)) && (MidletBridge.isKeyHeld(4) || MidletBridge.isKeyHeld(16))) || MidletBridge.isKeyHeld(13)) {
        return 5;
      } else if (((MidletBridge.isKeyHeld(2) || MidletBridge.isKeyHeld(18)) && (MidletBridge.isKeyHeld(4) || MidletBridge.isKeyHeld(16))) || MidletBridge.isKeyHeld(19)) {
        return 7;
      } else if (((MidletBridge.isKeyHeld(2) || MidletBridge.isKeyHeld(18)) && (MidletBridge.isKeyHeld(3) || MidletBridge.isKeyHeld(14))) || MidletBridge.isKeyHeld(17)) {
        return 1;
      } else if (MidletBridge.isKeyHeld(1) || MidletBridge.isKeyHeld(12)) {
        return 4;
      } else if (MidletBridge.isKeyHeld(2) || MidletBridge.isKeyHeld(18)) {
        return 0;
      } else if (MidletBridge.isKeyHeld(3) || MidletBridge.isKeyHeld(14)) {
        return 2;
      } else {
        return (MidletBridge.isKeyHeld(4) || MidletBridge.isKeyHeld(16)) ? (byte)6 : (byte)-1;
      }
    }
    return 3;
  }

  // Hits the cell at the given tile: spawns debris, turns it into rubble or sets off its chain reaction.
  private static final void hitTile(int tileX, int tileY)
  {
    int cellIndex;
    if ((cellIndex = getCellIndex((byte)tileX, (byte)tileY)) < 0) {
      return;
    }
    byte cellType = tileTypes[cellIndex];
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
    if (memberTileX[0] - tileX == 0 && memberTileY[0] - tileY < 0) {
      angle = 0;
    } else if (memberTileX[0] - tileX < 0 && memberTileY[0] - tileY < 0) {
      angle = 45;
    } else if (memberTileX[0] - tileX < 0 && memberTileY[0] - tileY == 0) {
      angle = 90;
    } else if (memberTileX[0] - tileX < 0 && memberTileY[0] - tileY > 0) {
      angle = 135;
    } else if (memberTileX[0] - tileX == 0 && memberTileY[0] - tileY > 0) {
      angle = 180;
    } else if (memberTileX[0] - tileX > 0 && memberTileY[0] - tileY > 0) {
      angle = 225;
    } else if (memberTileX[0] - tileX > 0 && memberTileY[0] - tileY == 0) {
      angle = 270;
    } else {
      angle = 315;
    }
    // Three debris particles within a 45-degree arc starting at that angle, at speed 10.
    spawnBurst(debrisX, debrisY, (byte)1, 45, 3, angle, 10);
    // Cells with no positive value are never chained: at most their tile becomes rubble, and only
    // when breakable or a listed id, not one of three excluded ids, and flag-clear.
    if (cellValue < 1) {
      if ((isTypeSix((byte)tileX, (byte)tileY) || tileMap[tileY][tileX] == findValueIndex(446)) && tileMap[tileY][tileX] != findValueIndex(788)
          && tileMap[tileY][tileX] != findValueIndex(789) && tileMap[tileY][tileX] != findValueIndex(790) && isFlagClear((byte)tileX, (byte)tileY)) {
        int rubbleTile = 537 + nextRandomInRange(0, 1);
        int tileIndex;
        short tileKind;
        // Three tile kinds take their rubble from a run of three ids starting at 553 instead of
        // two starting at 537; the rubble goes into tileFlags, leaving tileMap unchanged.
        if ((tileKind = (tileIndex = (byte)(tileMap[tileY][tileX] & 0xff) & 0xff) != -1 ? tileSprites[tileIndex] : (short)-1) == 775 || tileKind == 776
            || tileKind == 777) {
          rubbleTile = 553 + nextRandomInRange(0, 2);
        }
        tileFlags[tileY][tileX] = (short)findValueIndex(rubbleTile);
        drawTileArea(tileX, tileY);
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
    incrementCell((byte)tileX, (byte)tileY);
    drawTileArea(tileX, tileY);
    if (spreadRight == 1) {
      hitTile(tileX + 1, tileY);
      return;
    }
    if (spreadLeft == 1) {
      hitTile(tileX - 1, tileY);
    }
  }

  private static final int pickSectorAngle(int x1, int y1, int x2, int y2, boolean randomize)
  {
    int dx = x1 - x2;
    int dy = y1 - y2;
    // A dx or dy of zero counts as the non-positive side. The plain result is the diagonal (225,
    // 135, 315 or 45), and randomize picks a random angle within 15 degrees of it.
    if (dx > 0) {
      if (dy > 0) {
        return randomize ? nextRandomInRange(210, 240) : 225;
      } else {
        return randomize ? nextRandomInRange(120, 150) : 135;
      }
    } else if (dy > 0) {
      return randomize ? nextRandomInRange(300, 330) : 315;
    } else {
      return randomize ? nextRandomInRange(30, 60) : 45;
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
    return isY ? coord - camera[1] + 120 : coord - camera[0] + 160;
  }

  private static final void resetEffects()
  {
    // Only the type and position are reset; addEffect rewrites every field when a slot is reused.
    for (int i = 0; i < 400; i++) {
      effectType[i] = 0;
      effectX[i] = -1;
      effectY[i] = -1;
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
          if (unitHealth[u] > 0 && !hitAnimating[u] && (Math.abs(memberX[u] - hitX) >> 8) < 10 && (Math.abs(memberY[u] - hitY) >> 8) < 10) {
            hitAnimating[u] = true;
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
    while (slot < 400 && effectType[slot] != 0) slot++;
    effectCount++;
    effectType[slot] = type;
    effectX[slot] = x;
    effectY[slot] = y;
    effectVelX[slot] = dirX;
    effectVelY[slot] = dirY;
    // A lifeBonus adds time above the base life, which updateEffects treats as a start delay.
    effectLife[slot] = effectBaseLife[type] + lifeBonus;
  }

  private static final void updateEffects(int deltaMs)
  {
    if (effectCount < 1) return;
    for (int i = 0; i < 400; i++) {
      if (effectType[i] != 0) {
        effectLife[i] -= deltaMs;
        // The delay runs out first; the effect neither moves nor dies until its life falls to the
        // base.
        if (effectLife[i] > effectBaseLife[effectType[i]]) continue; // still in its start delay
        if (effectLife[i] <= 0) {
          effectType[i] = 0;
          // Post-decrement compares the old count, so the loop stops early only if the count was
          // already below 1.
          if (effectCount-- < 1) return;
        } else {
          // Velocity is per 256 ms: dirX 512 over 50 ms adds 100 sub-pixels, about 0.4 px.
          effectX[i] += (effectVelX[i] * deltaMs) >> 8;
          effectY[i] += (effectVelY[i] * deltaMs) >> 8;
        }
      }
    }
  }

  private static final void drawEffects()
  {
    if (effectCount < 1) return;
    for (int i = 0; i < 400; i++) {
      if (effectType[i] == 0) continue;
      int screenX = toScreenCoord(effectX[i] >> 8, false);
      int screenY = toScreenCoord(effectY[i] >> 8, true);
      // Convert world coordinates to tile indices
      byte enemyPixelX = (byte)((effectX[i] / 20) >> 8);
      // A world x of 17920 gives 896 after dividing by 20, then 3 after the shift.
      byte enemyPixelY = (byte)((effectY[i] / 20) >> 8);
      // Draw only effects that are on screen, inside the map and over a clear cell
      if (!isOnScreen(screenX, screenY, 40) || enemyPixelX < 0 || enemyPixelX >= mapWidth || enemyPixelY < 0 || enemyPixelY >= mapHeight || !isFlagClear(enemyPixelX, enemyPixelY)) continue;
      switch (effectType[i]) {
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
          int frame1 = (effectLife[i] / 100) % 3;
          if (frame1 > -1) MidletBridge.drawSprite(screenX, screenY, 39 + frame1);
          break;
        case 4:
          // The 8 frames split the base life evenly, 100 ms each for a base of 800. As life counts
          // down, the sprite index goes from 42 to 49 and then falls back toward 42.
          int frame2 = (effectLife[i] / (effectBaseLife[effectType[i]] / 8)) % 8;
          if (frame2 > -1) MidletBridge.drawSprite(screenX, screenY, 42 + frame2);
          break;
        case 6:
          graphics.setColor(0);
          graphics.fillRect(screenX, screenY, 1, 1);
          break;
      }
    }
  }

  private static final void drawMapGameEffects()
  {
    for (int i = 0; i < 400; i++) {
      if (effectType[i] != 0) {
        // The offset comes from mapViewX and mapViewY rather than camera, and the particles are drawn
        // with no screen or tile check.
        int offsetX = -(mapViewX >> 8) + 160;
        int offsetY = -(mapViewY >> 8) + 120;
        int px = (effectX[i] >> 8) + offsetX;
        int py = (effectY[i] >> 8) + offsetY;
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
        vx = (speed + nextRandom() % 3) * GameMenuScreen.sinTable[dX % 360];
        vy = (speed + nextRandom() % 3) * GameMenuScreen.sinTable[dY % 360];
      }
      addEffect(type, x, y, vx, vy, 0);
    }
  }

  private static void clearEventSlots()
  {
    // Only x is reset; a slot counts as free by x alone.
    for (int i = 0; i < 20; i++) {
      eventX[i] = -1;
    }
  }

  private static void addEvent(int x, int y, int type, byte param, int duration, int initialDelay)
  {
    // Undelayed kind-800 events cost 30 bonus in demo mode while unit 0 lives; delayed ones are
    // charged in updateEvents when their delay ends.
    if (MidletBridge.isSoundEnabled() && type == 800 && initialDelay <= 0 && unitHealth[0] > 0) {
      MidletBridge.playSound(-30);
    }
    if (MidletBridge.isVibrationEnabled()) {
      MidletBridge.vibrate(1000);
    }
    eventX[eventHead] = x;
    eventY[eventHead] = y;
    eventAnim[eventHead] = (short)type;
    eventRepeats[eventHead] = param;
    eventLoopTime[eventHead] = (short)duration;
    eventDelay[eventHead] = (short)initialDelay;
    eventLoopElapsed[eventHead] = 0;
    eventHead++;
    if (eventHead >= 20) {
      eventHead = 0;
    }
  }

  private static void updateEvents(int deltaMs)
  {
    for (int i = 0; i < 20; i++) {
      if (eventX[i] > -1) {
        // After the delay, eventLoopElapsed counts up to the loop length, then either restarts with one
        // loop fewer or frees the slot; an 880 ms event with no repeats is freed after 880 ms.
        if (eventDelay[i] <= 0) {
          eventLoopElapsed[i] += deltaMs;
          if (eventLoopElapsed[i] >= eventLoopTime[i]) {
            if (eventRepeats[i] > 0) {
              eventLoopElapsed[i] = 0;
              eventRepeats[i]--;
            } else {
              eventX[i] = -1;
            }
          }
        } else {
          eventDelay[i] -= deltaMs;
          if (eventDelay[i] <= 0 && MidletBridge.isSoundEnabled() && eventAnim[i] == 800 && unitHealth[0] > 0) {
            MidletBridge.playSound(-30);
          }
        }
      }
    }
  }

  private static void drawEvents()
  {
    int halfW = 0, halfH = 0;
    for (int i = 0; i < 20; i++) {
      if (eventX[i] > -1 && eventDelay[i] <= 0 && eventAnim[i] > -1) {
        int frameCount = MidletBridge.frameCount(eventAnim[i]);
        // Each frame lasts the loop length divided by frameCount - 1. With 880 ms and 5 frames,
        // that is 220 ms, so 500 ms in shows frame 2. This needs at least 2 frames and a loop of
        // at least frameCount - 1 ms.
        int animFrame = eventLoopElapsed[i] / (eventLoopTime[i] / (frameCount - 1)) % frameCount;
        int screenX = toScreenCoord(eventX[i] >> 8, false);
        int screenY = toScreenCoord(eventY[i] >> 8, true);
        if (isOnScreen(screenX, screenY, 20)) {
          MidletBridge.drawFrame(screenX, screenY, eventAnim[i], animFrame);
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

  private static void pushScript(int nodeId)
  {
    int top = actionIndex;
    // A full stack or a row already on the stack is ignored; new entries start with count 0 at
    // position 6.
    if (callStackRows.length == top) return;
    for (int i = 0; i < top; i++) {
      if (callStackRows[i] == (byte)nodeId) return;
    }
    callStackRows[top] = (byte)nodeId;
    callStackCounts[top] = 0;
    callStackPos[top] = 6;
    actionIndex++;
  }

  private static final void runScripts(int elapsedMs)
  {
    if (actionIndex == 0 || !drawn) return;
    short pos = callStackPos[actionIndex - 1];
    int actionRow = 255 & callStackRows[actionIndex - 1];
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
      actionRow = 255 & callStackRows[actionIndex - 1];
      time = callStackCounts[actionIndex - 1];
    }
    pos = (short)executeScript(actionRow, pos, elapsedMs);
    // Unless column 6 is 12, 20 or 21, a set 0x4 flag in column 4 is consumed and triggers
    // recordEvent(13).
    if (actionTable[actionRow][6] != 12 && actionTable[actionRow][6] != 20 && actionTable[actionRow][6] != 21) {
      if ((actionTable[actionRow][4] & 0x4) != 0) {
        actionTable[actionRow][4] &= ~4;
        recordEvent((byte)13);
      }
    }
    // The position is saved only while the stack is non-empty after the script step.
    if (actionIndex > 0) {
      callStackPos[actionIndex - 1] = pos;
    }
  }

    // ---- Typed nodes, camera scrolling and the curve mini-game ----
    /*
     * Static game state and per-frame logic for a tile map with a 20-pixel grid. A table of byte rows
     * describes nodes, and countNodes sorts them by type into index lists. tickTimers, updateMarkers,
     * drawNode and drawNodeExtra then walk those lists. updateScroll moves a fixed-point camera toward
     * a focus tile through the actionPhase steps. startTrackGame, updateTrackGame and drawTrackGame run a timed
     * mini-game: a rising and falling curve, markers that scroll across a track, and a shot resource
     * that ends in success or failure. Every method shares the static fields, so countNodes must run
     * after actionTable and actionCount2 are set, and startTrackGame must run before updateTrackGame or drawTrackGame.
     */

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
        timerNodeCount = countA;
        actionCount = countB;
        areaNodeCount = countC;
        // Arrays of empty groups stay null; every loop over them is bounded by a zero count, so
        // they are never read.
        timerNodes = null;
        actionIndices = null;
        areaNodes = null;
        cooldowns = null;
        if (countA > 0) {
            timerNodes = new byte[countA];
        }
        if (countB > 0) {
            actionIndices = new byte[countB];
            cooldowns = new int[countB];
        }
        if (countC > 0) {
            areaNodes = new byte[countC];
        }
        int idxA = 0;
        int idxB = 0;
        int idxC = 0;
        if (GameMenuScreen.currentLevel == 3) {
            otherGoalsLeft++;
        }
        // Second pass: tallies type and flag-4 counts, then stores each row index in its group's
        // array.
        for (int idx = 0; idx < actionCount2; idx++) {
            byte type;
            if ((type = actionTable[idx][6]) == 12) {
                hostagesLeft++;
                if ((actionTable[idx][4] & 4) != 0) {
                    hostagesToRescue++;
                }
            } else if (type == 20) {
                mapGamesLeft++;
                if ((actionTable[idx][4] & 4) != 0) {
                    mapGamesToWin++;
                }
            } else if (type == 21) {
                reelGamesLeft++;
                if ((actionTable[idx][4] & 4) != 0) {
                    reelGamesToWin++;
                }
            } else if ((actionTable[idx][4] & 4) != 0) {
                otherGoalsLeft++;
            }
            if (type == 22) {
                timerNodes[idxA++] = (byte) idx;
            } else if (type == 23) {
                areaNodes[idxC++] = (byte) idx;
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
        areaTimer += dt;
        if (areaTimer > 300) {
            areaTimer = 0;
            for (int k = 0; k < areaNodeCount; k++) {
                int idx = areaNodes[k] & 0xff;
                byte flags;
                if (((flags = actionTable[idx][4]) & 32) != 0) {
                    row = actionTable[idx];
                    int minX = row[7] & 0xff;
                    int minY = row[8] & 0xff;
                    int maxX = row[9] & 0xff;
                    int maxY = row[10] & 0xff;
                    // Units standing inside the area are marked.
                    for (byte slot = 0; slot < 3; slot++) {
                        if (!hitAnimating[slot] && memberTileX[slot] >= minX && memberTileY[slot] >= minY && memberTileX[slot] <= maxX && memberTileY[slot] <= maxY) {
                            hitAnimating[slot] = true;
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
     * Counts down each active (flag 2) type-22 node. On expiry it calls pushScript and reloads
     * the timer, repeating for as long as the node stays active.
     */
    private static final void tickTimers(int dt) {
        byte[] row;
        for (int k = 0; k < timerNodeCount; k++) {
            int rowIndex = timerNodes[k] & 0xff;
            byte flags;
            if (((flags = actionTable[rowIndex][4]) & 2) != 0) {
                int remaining;
                // Bytes 9 and 10 hold the remaining time, bytes 7 and 8 its reload value.
                if ((remaining = ((row = actionTable[rowIndex])[9] & 0xff) << 8 | row[10] & 0xff) > 0) {
                    int next = remaining - dt;
                    row[9] = (byte) (next >> 8 & 0xff);
                    row[10] = (byte) (next & 0xff);
                    if (next <= 0) {
                        // Flag 1 makes the timer repeat; without it, bit 2 is cleared (& -3
                        // removes only that bit), so the node fires once.
                        if ((flags & 1) == 0) {
                            actionTable[rowIndex][4] &= -3;
                        }
                        pushScript(rowIndex);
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
     * (tile * 20 + 10) to screen space, then calls redrawTilesInFront from the tile below.
     */
    private static final void drawNode(int slot) {
        byte[] row;
        short spriteId;
        int rowIndex = actionIndices[slot] & 0xff;
        byte flags = actionTable[rowIndex][4];
        byte type = actionTable[rowIndex][6];
        if ((flags & 2) != 0 || type == 12) {
            row = actionTable[rowIndex];
            if ((spriteId = nodeSprites[type]) < 0) {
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
                MidletBridge.drawSprite(px, py, 38);
            }
            // Type 28 is a bar between its own tile and the end tile in bytes 2 and 3. It is
            // horizontal when the x distance exceeds the y distance, otherwise vertical, with a
            // 4x4 square at each end.
            if (type == 28) {
                byte endTileX = (byte) (row[2] & 0xff);
                byte endTileY = (byte) (row[3] & 0xff);
                int endPx = toScreenCoord(endTileX * 20 + 10, false);
                int endPy = toScreenCoord(endTileY * 20 + 10, true);
                graphics.setColor(11141120);
                if (endPx - px > endPy - py) {
                    graphics.drawLine(px - 10, py, endPx - 10, py);
                    graphics.setColor(10066329);
                    graphics.fillRect(px - 10 - 2, py - 2, 4, 4);
                    graphics.fillRect(endPx - 10 - 2, py - 2, 4, 4);
                } else {
                    graphics.drawLine(px, py - 20, px, endPy - 10);
                    graphics.setColor(10066329);
                    graphics.fillRect(px - 2, py - 20 - 2, 4, 4);
                    graphics.fillRect(px - 2, endPy - 10 - 2, 4, 4);
                }
            } else if (type != 12) {
                if (spriteId == 243) {
                    MidletBridge.drawSprite(px, py + 32, spriteId);
                } else {
                    MidletBridge.drawSprite(px, py, spriteId);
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
                MidletBridge.drawSprite(px, py, frame);
            }
            redrawTilesInFront(tx, (byte) (ty + 1), px, false);
        }
    }

    /**
     * Adds an animated overlay to active nodes whose type is set in animatedNodeTypes, except type 14 with
     * flag 16.
     */
    private static final void drawNodeExtra(int slot) {
        int rowIndex = actionIndices[slot] & 0xff;
        byte flags = actionTable[rowIndex][4];
        byte type = actionTable[rowIndex][6];
        if ((flags & 2) == 0) {
            return;
        }
        if (animatedNodeTypes[type] && (type != 14 || (flags & 16) == 0)) {
            byte[] row;
            byte tx = (byte) ((row = actionTable[rowIndex])[0] & 0xff);
            byte ty = (byte) (row[1] & 0xff);
            if (type == 9) {
                tx++;
                ty++;
            }
            // Six frames at 100 ms each; a value of 1730 gives 17 % 6 = 5.
            int frame = cooldowns[slot] / 100 % 6;
            MidletBridge.drawFrame(toScreenCoord(tx * 20 + 10, false), toScreenCoord(ty * 20 + 10, true), 793, frame);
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
                        cameraX += facingDx[dx] * step;
                        // When a step overshoots the focus, the camera snaps onto it, so it never
                        // oscillates around the target.
                        if (dx == 6 && cameraX >> 8 > focusTileX) {
                            cameraX = focusTileX << 8;
                        } else if (dx == 2 && cameraX >> 8 < focusTileX) {
                            cameraX = focusTileX << 8;
                        }
                    }
                    if (dy > -1) {
                        cameraY += facingDy[dy] * step;
                        if (dy == 4 && cameraY >> 8 < focusTileY) {
                            cameraY = focusTileY << 8;
                        } else if (dy == 0 && cameraY >> 8 > focusTileY) {
                            cameraY = focusTileY << 8;
                        }
                    }
                    if (updateCamera()) {
                        drawWrapped(camera[2], camera[3], camera[0], camera[1]);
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
                GameMenuScreen.pushMessage(MidletBridge.getString(actionCode), actionTarget);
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
    private static final void startTrackGame(int successRow, int failureRow) {
        curveLevel = 0;
        curveTarget = 256;
        historyTimer = 0;
        elapsed = 0;
        finished = false;
        failNode = failureRow;
        successNode = successRow;
        curveRising = true;
        trackLeft = 20;
        trackTop = 40;
        // Gives a track width of 300, so the track runs from x = 20 to the screen edge at 320.
        trackWidth = trackLeft + 320 - 40;
        curveHeight = trackTop + 144;
        for (int idx = 0; idx < 20; idx++) {
            trackMarkers[idx][0] = -1;
        }
        historyHead = 0;
        for (int idx = 0; idx < 64; idx++) {
            // An 8.8 y of -256 is -1 once shifted, which drawTrackGame treats as an unused history
            // point and stops at.
            historyY[idx] = -256;
        }
        phase = 3;
        MidletBridge.playSound(9);
        hitMarker = -1;
        hitFlashTimer = 0;
        if (flags[2]) {
            flags[2] = false;
            showPhaseMessage();
        }
    }

    /**
     * Clears the 320x240 screen and draws, in order, the track rail, the curve history, the
     * markers, the frame tiles from layout and the shot bar.
     */
    private static final void drawTrackGame() {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        int x = trackLeft;
        int y = trackTop + 71;
        MidletBridge.drawSprite(x, y, 754);
        // Repeats the rail sprite every 17 pixels from x = 20 until it reaches the track's right
        // end.
        while (x < trackWidth) {
            MidletBridge.drawSprite(x, y, 753);
            x += 17;
        }
        MidletBridge.drawSprite(160, y, 755);
        MidletBridge.drawSprite(trackWidth - 15, y, 756);
        graphics.setColor(16711680);
        // The curve history is a ring buffer, drawn from the newest point back.
        int idx = historyHead - 1;
        int prevX = trackLeft;
        // The curve is measured up from the track bottom: curveLevel 512 gives y = 184 - 92 = 92,
        // and 900 gives 184 - 161 = 23.
        int prevY = curveHeight - (curveHeight * curveLevel >> 10);
        // Walks back from the newest point, wrapping at zero. It stops once a point lies beyond
        // the right edge or hits the unused -1 height.
        for (int n = 0; n < 64; n++) {
            int px;
            int py;
            if (idx < 0) {
                idx = 63;
            }
            px = (historyX[idx] * trackWidth >> 12) + trackLeft;
            py = historyY[idx] >> 8;
            if (prevX > trackLeft + trackWidth || py < 0) {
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
            // highlight while it is the one just hit, with frames 0 to 3 from hitFlashTimer / 100.
            if (trackMarkers[n][0] > 0) {
                px = (trackMarkers[n][0] * trackWidth >> 12) + trackLeft;
                py = trackMarkers[n][1] >> 8;
                if (trackMarkers[n][2] == 0) {
                    if (n == hitMarker) {
                        MidletBridge.drawFrame(px, py, 812, hitFlashTimer / 100);
                    } else {
                        MidletBridge.drawSprite(px, py, 256);
                    }
                } else {
                    MidletBridge.drawSprite(px, py, 257);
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
            // Rows of two cells are side columns repeated down to y = trackTop + 144. Longer rows
            // repeat their middle cell to fill 16 tiles of 20 pixels: a five-cell row draws 2 + 12
            // + 2 = 16 tiles, or 320 pixels.
            int midGap = (cells = layout[n]).length > 2 ? cells.length - 1 >> 1 : -1;
            int span = 16 - (cells.length - 1);
            for (int c = 0; c < cells.length; c++) {
                // Negative cells are skipped without advancing the column.
                if (cells[c] > -1) {
                    if (c == midGap || midGap <= -1) {
                        if (midGap == -1) {
                            int end = trackTop + 144;
                            for (int yy = row; yy <= end; yy += 20) {
                                MidletBridge.drawSprite(col, yy, cells[0]);
                                MidletBridge.drawSprite(col + 20 * span, yy, cells[1]);
                            }
                            row = end;
                        } else {
                            for (int k = 0; k < span; k++) {
                                MidletBridge.drawSprite(col, row, cells[midGap]);
                                col += 20;
                            }
                        }
                    } else {
                        int ci;
                        MidletBridge.drawSprite(col, row, cells[c]);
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
        if (shotSupply > 32) {
            // The bar length scales with shotSupply against 2048: with a width basis of 200 and
            // shotSupply 1024, the bar is 100 pixels long.
            int len = rowB * shotSupply >> 11;
            MidletBridge.drawSprite(rowA, rowC, 673);
            for (int xx = rowA + 15; xx < rowA + len + 1; xx += 15) {
                MidletBridge.drawSprite(xx, rowC, 672);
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
    private static final void updateTrackGame(int dt) {
        byte level = 3;
        elapsed += dt;
        historyTimer += dt;
        markerSpawnTimer += dt;
        if (hitMarker > -1) {
            hitFlashTimer += dt;
            if (hitFlashTimer >= 400) {
                hitFlashTimer = 0;
                hitMarker = -1;
            }
        }
        // Samples every 100 ms and subtracts rather than resets, so long frames do not drift the
        // sampling rate.
        if (historyTimer > 100) {
            int y = curveHeight - (curveHeight * curveLevel >> 10);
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
        if (markerSpawnTimer > 600) {
            for (byte k = 0; k < 20; k++) {
                if (trackMarkers[k][0] < 0) {
                    trackMarkers[k][0] = 0;
                    int y = curveHeight - (curveHeight * curveLevel >> 10);
                    trackMarkers[k][1] = y << 8;
                    markerSpawnTimer = nextRandomInRange(-200, 200);
                    trackMarkers[k][2] = nextRandomInRange(0, 1);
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
        if (fireRequested && shotSupply > 0) {
            fireRequested = false;
            lastFireTime = elapsed;
            shotSupply -= 32;
            // Hit test at the track centre (x = 170). The first marker within 23 pixels either
            // side counts: kind 0 raises the target by 100 up to 900 and kind 1 lowers it by 100
            // down to 0. A shot with no marker in range only spends the resource.
            int mid = trackLeft + (trackWidth >> 1);
            for (byte k = 0; k < 20; k++) {
                int left;
                if (mid <= (left = (trackMarkers[k][0] * trackWidth >> 12) + trackLeft - 23) || mid >= left + 46) {
                    continue;
                }
                if (trackMarkers[k][2] == 0) {
                    hitMarker = k;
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
            if (trackMarkers[k][0] >= 0) {
                // A marker is freed once its right edge (x + 11) passes the track end; otherwise
                // it advances 3 per ms, the same rate as the history, so markers and curve move
                // together.
                if ((px = (trackMarkers[k][0] * trackWidth >> 12) + trackLeft) + 11 > trackLeft + trackWidth) {
                    trackMarkers[k][0] = -1;
                } else {
                    trackMarkers[k][0] += dt * 3;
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
            if (level < 3 && shotSupply <= 0) {
                stop = 1;
            }
            if (stop == 1) {
                finished = true;
                if (failNode >= 0) {
                    pushScript(failNode);
                }
                // Messages are placed at the position of unit slot 0.
                addMessage(157, memberX[0], memberY[0]);
            }
            if (level == 3) {
                recordEvent((byte) 5);
                finished = true;
                if (successNode >= 0) {
                    pushScript(successNode);
                }
                if (reviveMember >= 0) {
                    // The success unit is restored to 10 plus its healthUpgrade value before
                    // followLeader runs.
                    unitHealth[reviveMember] = 10 + healthUpgrade[reviveMember];
                    followLeader(reviveMember);
                }
                addMessage(156, memberX[0], memberY[0]);
            }
            // On the last campaign level with no success unit, type 12 and type 18 nodes are
            // switched on or off by outcome. While play continues, type 12 is enabled and type 18
            // disabled. On failure the reverse holds, and both are disabled with a state change
            // when reviveMember is -1 and shots are spent.
            if (GameMenuScreen.currentLevel == GameMenuScreen.levelCount - 1) {
                if (reviveMember < 0) {
                    if (stop != 0) {
                        int flag = 0;
                        if (reviveMember == -1 && shotSupply <= 0) {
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
        if (finished) {
            MidletBridge.playSound(10);
            endTrackGame();
        }
    }

    /** Ends the track game: play goes on in phase 1. */
    private static void endTrackGame() {
        phase = 1;
    }

    // ---- Action menu, move-area preview and map overview ----
    /*
     * Runs one tile-map game screen whose state is held entirely in static fields, with `phase`
     * choosing which mode is active: 1 is normal play, 2 shows the action menu, 6 a dialog and 7 a
     * timed move-area preview. The action menu is a cycle of calls. buildMenu fills `actionKinds` and
     * a default highlight, handleInput moves the highlight or runs the chosen entry, drawMenu renders
     * it, and resetMenu clears it. computeMoveArea marks a rectangle of tiles and starts a countdown
     * that updateMoveArea drains before writing the marks into `tileFlags`. drawPreview and drawBoard
     * draw the current shot and a centred overview of the map.
     */
	static {
		startTime = System.currentTimeMillis();
	}
	
	/** Draws the aiming / flight preview of the current shot. */
	private static final void drawPreview() {
		// Case 0 draws nothing; cases 4 and 5 fill the whole 320x240 screen with white.
		switch (subState) {
		case 0:
			break;

		case 1:

			{
				int cx = fixedX >> 8;
				int cy = fixedY >> 8;
				// The +90 degree offset into the same table gives the horizontal component, and
				// the plain angle gives the vertical one.
				int ax = GameMenuScreen.sinTable[(angle + 90) % 360];
				int ay = GameMenuScreen.sinTable[angle];
				// Both components are divided by 8 to get the length of the aim line in whole
				// units.
				int vx = ax >> 3;
				int vy = ay >> 3;

				graphics.setColor(0x00ff00);
				graphics.drawLine(toScreenCoord(cx, false), toScreenCoord(cy, true), toScreenCoord(cx + vx, false),
						toScreenCoord(cy + vy, true));
				// The shown aim vector is stored as fixed-point, so case 2 starts from exactly
				// this direction and length.
				velX = vx << 8;
				velY = vy << 8;
			}
			break;

		case 2:
			{
				int cx = fixedX >> 8;
				int cy = fixedY >> 8;
				int vx = velX >> 8;
				int vy = velY >> 8;
				// length is the length of the aim vector, and velX / length is the unit direction
				// times 256.
				int length = isqrt(vx * vx + vy * vy);
				int dirX = velX / length;
				int dirY = velY / length;
				// part of the aim line covered by the current power
				int powerX = dirX * (projSpeed << 1) * length >> 18;
				// powerY holds the vertical part of the red segment.
				int powerY = dirY * (projSpeed << 1) * length >> 18;
				graphics.setColor(0xff0000);
				graphics.drawLine(toScreenCoord(cx, false), toScreenCoord(cy, true), toScreenCoord(cx + powerX, false),
						toScreenCoord(cy + powerY, true));
				graphics.setColor(0x00ff00);
				// Green covers the rest of the line, from the end of the red power segment to the
				// full aim length.
				graphics.drawLine(toScreenCoord(cx + powerX, false), toScreenCoord(cy + powerY, true),
						toScreenCoord(cx + (velX >> 8), false), toScreenCoord(cy + (velY >> 8), true));
			}
			break;

		case 3:
			{
				int cx = fixedX >> 8;
				int cy = fixedY >> 8;
				graphics.setColor(0x222222);
				// A 3x3 box centred on the ground position acts as the shadow.
				graphics.fillRect(toScreenCoord(cx, false) - 1, toScreenCoord(cy, true) - 1, 3, 3);
				// altitude is taken off the fixed-point y before the shift, so the sprite rises
				// above the shadow as altitude grows.
				MidletBridge.drawSprite(toScreenCoord(cx, false) - 1, toScreenCoord(fixedY - altitude >> 8, true) - 1, 207);
			}
			break;
			
		case 4:
		case 5:
			// The clip is reset first so the flash covers the full screen.
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 320, 240);
		}
	}

	private static void consumeTime(int amount) {
		timeLeft -= amount;
		// Once the count drops below zero, every later call while it stays negative calls setState
		// again.
		if (timeLeft < 0) {
			setState((byte) 3, 178);
			timeLimitOn = false;
		}
	}
	
	private static void buildMenu() {
		// While a pending action has a shot in progress, the menu is not opened and phase is left
		// unchanged.
		if (actionPending && subState != 0) {
			return;
		}
		resetMessages();
		actionKinds[0] = 0;
		if (bonusActive) {
			// diagonal is 1 when the selected line is exactly diagonal or has zero length. (2,3)->(5,6)
			// gives |3| == |3| and diagonal 1; (2,3)->(6,3) gives 4 != 0 and diagonal 0.
			int diagonal = (Math.abs(actionTable[bonusX][0] - actionTable[bonusX][2]) == Math.abs(actionTable[bonusX][1] - actionTable[bonusX][3])) ? 1 : 0;
			actionKinds[1] = 1;
			actionKinds[2] = 2;
			// Entry 3 needs a remaining counter and no shot in flight. On a diagonal line it also
			// needs a nonzero animFrame[0].
			if (throwsLeft > 0 && subState == 0 && (animFrame[0] == 0 && diagonal == 0 || animFrame[0] != 0)) {
				actionKinds[3] = 3;
			}
			if (diagonal == 0) {
				actionKinds[4] = 4;
			} else {
				// Diagonal lines get no move-area entry; computeMoveArea would return early for
				// them anyway.
				actionKinds[4] = -1;
			}
		} else if (!actionPending) {
			actionKinds[1] = 1;
			if (animFrame[0] != 0){
				actionKinds[2] = -1;
			} else {
				actionKinds[2] = 2;
			}
			if (throwsLeft > 0 && subState == 0 && animFrame[0] == 0) {
				actionKinds[3] = 3;
			}
			// Entry 4 needs a target index, actionType 0, a target in state 0 and unitHealth[2]
			// above zero.
			if (unitTarget[0] != -1 && actionType == 0 && enemyState[unitTarget[0]] == 0 && unitHealth[2] > 0) {
				actionKinds[4] = 4;
			} else {
				actionKinds[4] = -1;
			}
		}

		// The default highlight is slot 1 when an action is pending and the wait slot otherwise.
		highlightedAction = actionPending ? actionKinds[1] : actionKinds[0];
		phase = 2;
		MidletBridge.repaint();
	}

	private static void handleInput() {
		// A click runs the highlighted entry; without a click, only the direction keys are
		// handled.
		if (fireRequested) {
			fireRequested = false;
			if (highlightedAction == 0) {
				// Wait returns before resetMenu, so the menu kinds and mode flags stay as they
				// are.
				pendingReset = true;
				if (bonusActive) {
					actionTable[bonusX][4] |= 2;
				}
				MidletBridge.repaint();
				return;
			} else if (bonusActive) {
				applyMove(highlightedAction);
				// applyMove can enter phase 7 through computeMoveArea, and that phase must not be
				// overwritten.
				if (phase != 7) {
					phase = 1;
				}
			} else if (actionPending) {
				if (highlightedAction == 1) {
					startTrackGame(-1, -1);
				} else if (highlightedAction == 2) {
					// Columns 7 and 8 are masked with 255 so that stored bytes 128-255 are read as
					// positive values.
					initReels(actionTable[miniGameRow][7] & 255, actionTable[miniGameRow][8] & 255);
				} else if (highlightedAction == 3) {
					startMapGame(actionTable[miniGameRow][7] & 255, actionTable[miniGameRow][8] & 255);
				}
			} else if (highlightedAction == 1) {
				phase = 6;
				MidletBridge.setSoftkey(1, MidletBridge.getString(73), 0);
				if (flags[3]) {
					flags[3] = false;
					showPhaseMessage();
				}
			} else if (highlightedAction == 2) {
				fastMode = !fastMode;
				phase = 1;
			} else if (highlightedAction == 3) {
				launchProjectile(memberX[0], memberY[0], 0, directionAngles[facing[0]], (byte) 1, 0, 0x1400);
				phase = 1;
			} else if (highlightedAction == 4) {
				sendUnit2ToTarget();
				phase = 1;
			}
			// Every executed entry except wait clears the menu.
			resetMenu();
			return;
		}
		// move the menu selection with the direction keys
		if (Progress.heldDirection() != -1) {
			// Codes 0, 2, 4 and 6 are the four directions. Slot 0 is the centre and slots 3, 4, 1
			// and 2 lie around it; a move happens only when the target slot's kind is not -1. From
			// slot 0, direction 2 moves to slot 4 if it is offered.
			switch (Progress.heldDirection()) {
			case 0:
				if (highlightedAction == actionKinds[0] && actionKinds[3] > -1) {
					highlightedAction = actionKinds[3];
				} else if (highlightedAction == actionKinds[1] && actionKinds[0] > -1) {
					highlightedAction = actionKinds[0];
				} else if (highlightedAction == actionKinds[4] && actionKinds[3] > -1) {
					highlightedAction = actionKinds[3];
				} else if (highlightedAction == actionKinds[2] && actionKinds[3] > -1) {
					highlightedAction = actionKinds[3];
				}
				break;
			case 2:
				if (highlightedAction == actionKinds[0] && actionKinds[4] > -1) {
					highlightedAction = actionKinds[4];
				} else if (highlightedAction == actionKinds[1] && actionKinds[4] > -1) {
					highlightedAction = actionKinds[4];
				} else if (highlightedAction == actionKinds[2] && actionKinds[0] > -1) {
					highlightedAction = actionKinds[0];
				} else if (highlightedAction == actionKinds[3] && actionKinds[4] > -1) {
					highlightedAction = actionKinds[4];
				}
				break;
			case 4:
				if (highlightedAction == actionKinds[0] && actionKinds[1] > -1) {
					highlightedAction = actionKinds[1];
				} else if (highlightedAction == actionKinds[2] && actionKinds[1] > -1) {
					highlightedAction = actionKinds[1];
				} else if (highlightedAction == actionKinds[3] && actionKinds[0] > -1) {
					highlightedAction = actionKinds[0];
				} else if (highlightedAction == actionKinds[4] && actionKinds[1] > -1) {
					highlightedAction = actionKinds[1];
				}
				break;
			case 6:
				if (highlightedAction == actionKinds[0] && actionKinds[2] > -1) {
					highlightedAction = actionKinds[2];
				} else if (highlightedAction == actionKinds[1] && actionKinds[2] > -1) {
					highlightedAction = actionKinds[2];
				} else if (highlightedAction == actionKinds[3] && actionKinds[2] > -1) {
					highlightedAction = actionKinds[2];
				} else if (highlightedAction == actionKinds[4] && actionKinds[0] > -1) {
					highlightedAction = actionKinds[0];
				}
				break;
			default:
				break;
			}
			MidletBridge.repaint();
		}
	}

	private static void applyMove(byte action) {
		// Both branches set bit value 2 in column 4, which drawBoard checks before it draws the
		// row's marker.
		if (action == 4) {
			actionTable[bonusX][4] |= 2;
			computeMoveArea();
		} else {
			actionTable[bonusX][4] |= 2;
			// Clears bits 0, 2 and 3 (mask 0xD) of column 6 and then ORs in the value for the
			// chosen action, so bonusCosts must have at least action+1 entries.
			actionTable[bonusX][6] &= ~0xD;
			actionTable[bonusX][6] |= bonusCosts[action];
			pushScript(bonusX);
		}
	}

	/** Marks the tiles beside the selected line that can be reached from its end. */
	private static void computeMoveArea() {
			byte sx = actionTable[bonusX][0];
			byte sy = actionTable[bonusX][1];
			byte endX = actionTable[bonusX][2];
			byte endY = actionTable[bonusX][3];
			
			// Diagonal or zero-length lines leave phase alone, so handleInput falls back to phase
			// 1.
			if (Math.abs(sx - endX) == Math.abs(sy - endY)) {
				return;
			}
			
			// For a mostly horizontal line, the area is 9 columns starting one right of the start,
			// with 6 rows on the side away from unit 0. With sy = 10 and unit 0 at y 12, rows
			// 11..16 are used.
			if (Math.abs(sx - endX) > Math.abs(sy - endY)) {
				sx++;
				if (sy < memberTileY[0]) {
					moveAreaLeft = (byte) (sx - 4);
					moveAreaRight = (byte) (sx + 5);
					moveAreaTop = (byte) (sy - 6);
					moveAreaBottom = sy;
				} else {
					moveAreaLeft = (byte) (sx - 4);
					moveAreaRight = (byte) (sx + 5);
					moveAreaTop = (byte) (sy + 1);
					moveAreaBottom = (byte) (sy + 7);
				}
			} else {
				// For a mostly vertical line, the area is 9 rows starting one below the start,
				// with 6 columns on the side away from unit 0.
				sy = (byte) (sy + 1);
				if (sx < memberTileX[0]) {
					moveAreaLeft = (byte) (sx - 6);
					moveAreaRight = sx;
					moveAreaTop = (byte) (sy - 4);
					moveAreaBottom = (byte) (sy + 5);
				} else {
					moveAreaLeft = (byte) (sx + 1);
					moveAreaRight = (byte) (sx + 7);
					moveAreaTop = (byte) (sy - 4);
					moveAreaBottom = (byte) (sy + 5);
				}
			}
			// A fresh array is made each call; the rectangle may extend past the map, so each tile
			// is bounds-checked.
			moveAreaMarks = new boolean[mapWidth * mapHeight];
			for (byte y = moveAreaTop; y < moveAreaBottom; y++) {
				for (byte x = moveAreaLeft; x < moveAreaRight; x++) {
					// A tile is marked when its flag is not clear and moveCost from the shifted
					// start does not report 99.
					if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && !isFlagClear(x, y)
							&& moveCost(sx, sy, x, y, (byte) 4, false) != 99) {
						clearFlag(x, y);
						moveAreaMarks[y * mapWidth + x] = true;
					}
				}
			}
			drawCentered(camera[0], camera[1]);
			phase = 7;
			// Starts the countdown that updateMoveArea drains while phase is 7.
			moveAreaTimer = 1500;
		}
	
	private static void updateMoveArea(int deltaMs) {
		moveAreaTimer -= deltaMs;
		// Uses the same rectangle and moveAreaMarks as computeMoveArea, so that method must have run
		// first. Each marked tile gets bit 9 set in tileFlags.
		if (moveAreaTimer < 0) {
			for (byte y = moveAreaTop; y < moveAreaBottom; y++) {
				for (byte x = moveAreaLeft; x < moveAreaRight; x++) {
					if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
						if (moveAreaMarks[y * mapWidth + x]) {
							tileFlags[y][x] |= 1 << 9;
						}
					}
				}
			}
			drawCentered(camera[0], camera[1]);
			
			phase = 1;
		}
	}

	private static void drawMenu() {
 		// Frame 0 of animation 820 packs each anchor as x in the high 16 bits and signed y in the
 		// low 16 bits. They are offsets from the screen centre (160,120): anchor 0 is wait, 1-4
 		// the entries and 5 the counter text.
 		if (!actionPending) {
 			MidletBridge.drawFrame(160, 120, 820, 0);
 		} else {
  			MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 1) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 1) & 0xffff), 3);
 		}

		MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 0) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 0) & 0xffff),
				highlightedAction == 0 ? 7 : 6);
		for (int i = 1; i < actionKinds.length; i++) {
			// Draws the highlight marker under the selected entry before its icon.
			if (highlightedAction == actionKinds[i]){
				MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff), 5);
			}
			if (bonusActive) {
			switch (i) {
			case 1:
				MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff),
						highlightedAction == 1 ? 24 : 15);
				break;
			case 2:
				MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff),
						highlightedAction == 2 ? 19 : 10);
				break;
			case 3:
				MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff),
						highlightedAction == 3 ? 21 : 12);
			
				MidletBridge.setFont(26, 0);
				MidletBridge.drawText(String.valueOf(throwsLeft), 0, 1, 160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820,
						0), 5) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 5) & 0xffff), 3);
				break;
			case 4:
				MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff),
						highlightedAction == 4 ? 25 : 16);
				break;
			default:
				break;
			}
			} else if (actionPending) {
					// In pending mode only slot 1 is drawn, with an icon chosen by the action id
					// stored there.
					switch (actionKinds[1]) {
					case 1:
						MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 1) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 1) & 0xffff),
								highlightedAction == 1 ? 26 : 17);
						break;
					case 2:
						MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 1) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 1) & 0xffff),
								highlightedAction == 2 ? 22 : 13);
						break;
					case 3:
						MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 1) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 1) & 0xffff),
								highlightedAction == 3 ? 18 : 9);
						break;
					default:
						break;
					}
			} else {
				switch (i) {
				case 1:
					MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff),
							highlightedAction == 1 ? 23 : 14);
					break;
				case 2:
					MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff),
							highlightedAction == 2 ? 27 : 29);
					break;
				case 3:
					MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff),
							highlightedAction == 3 ? 21 : 12);
					
					MidletBridge.setFont(26, 0);
					MidletBridge.drawText(String.valueOf(throwsLeft), 0, 1, 160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 5) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), 5) & 0xffff), 3);
					break;
				case 4:
					MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff),
							highlightedAction == 4 ? 28 : 30);
					break;
				default:
					break;
				}
			}
			// Entries disabled with -1 get overlay sprite 4, except in pending mode.
			if (!actionPending && actionKinds[i] == -1) {
				MidletBridge.drawSprite(160 + (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) >> 16), 120 + (short) (MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i) & 0xffff), 4);
			}
		}
	}

	private static void resetMenu() {
		// Slot 0 (wait) is kept; only slots 1 and up are disabled.
		for (int i = 1; i < actionKinds.length; i++) {
			actionKinds[i] = -1;
		}
		bonusActive = actionPending = false;
		MidletBridge.repaint();
	}

	private static final void drawBoard() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		int initStartX = 0;
		// Centres the map. With mapWidth 20 and cellSize 12, (320 - 240) >> 1 gives a 40-pixel
		// left margin.
		initStartX += (320 - (mapWidth * cellSize)) >> 1;
		int initStartY = 0;
		initStartY += (240 - (mapHeight * cellSize)) >> 1;
		
		for (byte sx = 0; sx < mapWidth; sx++) {
			for (byte sy = 0; sy < mapHeight; sy++) {
				int cell = sy * mapWidth + sx;
				// cell % mapWidth and cell / mapWidth give back sx and sy.
				int drawX = initStartX + cellSize * (cell % mapWidth);
				int drawY = initStartY + cellSize * (cell / mapWidth);
				byte t;
				// Tiles with a nonzero value other than 8 are always dark; the rest are light only
				// when their flag is clear.
				if ((t = tileValue(sx, sy)) != 0 && t != (byte) 8) {
					graphics.setColor(0x18427C);
				} else {
					graphics.setColor(isFlagClear(sx, sy) ? 0x72A7E6 : 0x18427C);
				}
				// A clear tile is also drawn dark when the tile below is type 6, or type 1 with a
				// cell type other than 445, and the tile above is not clear. sy > 0 is tested
				// before the tile above is read.
				if (sy < mapHeight - 1 && isFlagClear(sx, sy) && tileValue(sx, sy) != 8 && 
						(tileValue(sx, (byte) (sy + 1)) == 6
							|| tileValue(sx, (byte) (sy + 1)) == 1 &&
									getCellType(sx, (byte) (sy + 1)) != 445) &&
									sy > 0 && !isFlagClear(sx, (byte) (sy - 1))) {
					graphics.setColor(0x18427C);
				}
				graphics.fillRect(drawX, drawY, cellSize, cellSize);
				int decorationId;
				if ((decorationId = getCellType(sx, sy)) == 446 || decorationId == 450 || decorationId == 449) {
					MidletBridge.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 345);
				}
			}
		}

		// All three memberTileX/memberTileY positions are drawn with no state check.
		for (byte k = 0; k < 3; k++) {
			int cell = memberTileY[k] * mapWidth + memberTileX[k];
			int drawX = initStartX + cellSize * (cell % mapWidth);
			int drawY = initStartY + cellSize * (cell / mapWidth);
			MidletBridge.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 347);
		}
		for (short k = 0; k < enemyCount; k++) {
			if (enemyHp[k] > 0 && (enemyState[k] == 0 || 
					enemyState[k] == 1 || 
					enemyState[k] == 2
					)) {
				// A live unit is shown only when both its tile and the tile above it are clear.
				if (isFlagClear(enemyTileX[k], enemyTileY[k]) && isFlagClear(enemyTileX[k], (byte) (enemyTileY[k] - 1))) {
					int cell = enemyTileY[k] * mapWidth + enemyTileX[k];
					int drawX = initStartX + cellSize * (cell % mapWidth);
					int drawY = initStartY + cellSize * (cell / mapWidth);
					MidletBridge.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 348);
				}
			}
		}

		for (short n = 0; n < actionCount; n++) {
			int actionIndex = actionIndices[n] & 255;
			// Rows appear only when bit value 2 of column 4 is set and their start tile is clear;
			// column 6 chooses the marker.
			if ((actionTable[actionIndex][4] & 2) != 0 && isFlagClear(actionTable[actionIndex][0], actionTable[actionIndex][1])) {
				int cell = actionTable[actionIndex][1] * mapWidth + actionTable[actionIndex][0];
				int drawX = initStartX + cellSize * (cell % mapWidth);
				int drawY = initStartY + cellSize * (cell / mapWidth);
				if (actionTable[actionIndex][6] == 12) {
					if ((actionTable[actionIndex][4] & 16) == 0) {
						MidletBridge.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 346);
					}
				} else if (actionTable[actionIndex][6] == 21) {
					MidletBridge.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 344);
				} else if (actionTable[actionIndex][6] == 20) {
					MidletBridge.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 343);
				} else if (actionTable[actionIndex][6] == 18) {
					graphics.setColor(0xaa0000);
					graphics.fillRect(drawX, drawY, cellSize, cellSize);
				}
			}
		}
		// The frame starts 1 pixel outside the map and measures cellSize*mapWidth + 2 by
		// cellSize*mapHeight + 3.
		drawFrame(initStartX - 1, initStartY - 1, initStartX + (cellSize) * mapWidth - initStartX + 2,
				initStartY + (cellSize) * mapHeight - initStartY + 3, (byte) 0);
	}

	private static final void closeMessage() {
		// Waits for a click, then returns to phase 1 and shows text 103.
		if (fireRequested) {
			MidletBridge.repaint();
			fireRequested = false;
			phase = 1;
			MidletBridge.setSoftkey(1, MidletBridge.getString(103), 2);
		}
	}

    // ---- Level score, frames, times and floating messages ----
    /*
     * Scores a finished level by turning weighted counters into a score, 0 to 5 stars and a stored
     * best score, then sets GameMenuScreen.missionScore and switches the renderer to mode 7. It also draws level
     * frames, mm:ss:cc times and phase messages through Renderer and Game. A three-slot ring of
     * floating texts shares the msg arrays: addMessage fills slots in turn, updateMessages moves them
     * up and expires them, drawMessages renders live ones and resetMessages empties them.
     */
    private static int[] slotValues = new int[3];

    // Compute the level score, award newly earned stars and record the best score.
    public static void updateScore() {
        short levelScore;
        short prevBest;

        // Example: counters[0]=1, counters[3]=2 and counters[4]=1 give 50+10-10 = 50, which is
        // below the star threshold.
        levelScore = (short) (counters[0] * 50 + counters[1] * 1 + counters[2] * 1 + counters[3] * 5 + counters[12] * 5 + counters[5] * 1 + counters[4] * -10 + counters[10] * -5);

        if (levelScore > 59) {
            // Scores 60 to 70 give 1 star and 71 to 80 give 2; 101 gives 5 and 111 gives 6, which
            // the next line clips to 5.
            GameMenuScreen.missionStars = (byte) (levelScore == 60 ? 1 : (1 + (levelScore - 61) / 10));
            GameMenuScreen.missionStars = GameMenuScreen.missionStars > 5 ? (byte) 5 : GameMenuScreen.missionStars;
            // GameMenuScreen.missionStars ends as the newly gained stars only: a level that had 2 and now earns
            // 4 stores 4 and adds 2 to totalStars.
            if ((prevBest = levelStars[GameMenuScreen.currentLevel]) < GameMenuScreen.missionStars) {
                levelStars[GameMenuScreen.currentLevel] = GameMenuScreen.missionStars;
                GameMenuScreen.missionStars -= prevBest;
            } else {
                GameMenuScreen.missionStars = 0;
            }
        } else {
            GameMenuScreen.missionStars = 0;
        }

        totalStars += GameMenuScreen.missionStars;

        // bestScores uses currentLevel - 1 where levelStars uses currentLevel; an equal score
        // leaves it unchanged.
        if (!alertActive && (prevBest = bestScores[GameMenuScreen.currentLevel - 1]) < levelScore) {
            bestScores[GameMenuScreen.currentLevel - 1] = levelScore;
        }

        GameMenuScreen.missionScore = levelScore;
        MidletBridge.startTask(7);
    }

    // Draw a frame from border sprites, or plain rectangles when none are loaded.
    public static void drawFrame(int x, int y, int width, int height, byte type) {
        // The fallback draws two outlines, 1 and 2 pixels outside the area, in different colours.
        if (frameSprites == null || frameSprites[type][0] <= -1) {
            graphics.setColor(3882075);
            graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
            graphics.setColor(7172250);
            graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
            return;
        }

        final int spacingX = (type == 0) ? 19 : 27;
        final int spacingY = (type == 0) ? 15 : 21;
        final int offsetX = (type == 0) ? 6 : 9;
        final int offsetY = (type == 0) ? 11 : 27;

        // The clip grows by offsetX and offsetY on each side so that sprites placed on the edges
        // draw into that margin; it replaces any earlier clip.
        graphics.setClip(x - offsetX, y - offsetY, width + (offsetX << 1), height + (offsetY << 1));

        // From here on, width and height are offsets to the last pixel, where the right and bottom
        // edges and the corners sit.
        width--;
        height--;

        // Draw border
        for (int i = 1; i < width / spacingX + 1; i++) {
            MidletBridge.drawSprite(x + spacingX * i, y, frameSprites[type][0]);
        }
        // Edge pieces start one spacing from the corner: width 99 with spacingX 19 gives 5 top
        // pieces at x+19 to x+95. Sides get one extra piece, so height 59 with spacingY 15 places
        // pieces at y to y+60.
        for (int i = 0; i < height / spacingY + 2; i++) {
            MidletBridge.drawSprite(x, y + spacingY * i, frameSprites[type][1]);
            MidletBridge.drawSprite(x + width, y + spacingY * i, frameSprites[type][2]);
        }
        for (int i = 1; i < width / spacingX + 1; i++) {
            MidletBridge.drawSprite(x + spacingX * i, y + height, frameSprites[type][3]);
        }

        // Corners come after the edges, so they are painted over edge pieces at the same spots.
        MidletBridge.drawSprite(x, y, frameSprites[type][4]);
        MidletBridge.drawSprite(x + width, y, frameSprites[type][5]);
        MidletBridge.drawSprite(x, y + height, frameSprites[type][6]);
        MidletBridge.drawSprite(x + width, y + height, frameSprites[type][7]);
    }

    // Draw formatted elapsed time as mm:ss:cc.
    private static void drawTime(int posX, int posY, int time) {
        String timeStr;
        int val;

        timeStr = "";

        // The time is in milliseconds: 83456 gives 1 minute, 23 seconds and 456/10 = 45
        // hundredths, drawn as 01:23:45; minutes are not capped at two digits.
        val = time / 60000;
        time -= val * 60000;
        timeStr = timeStr + (val < 10 ? "0" + val + ":" : val + ":");

        val = time / 1000;
        time -= val * 1000;
        timeStr = timeStr + (val < 10 ? "0" + val + ":" : val + ":");

        val = time / 10;
        timeStr = timeStr + (val < 10 ? "0" + val : "" + val);

        // The 8 sits where drawMessages passes the string length and matches the eight characters
        // of mm:ss:cc.
        MidletBridge.drawText(timeStr, 0, 8, posX, posY, 3);
    }

    // Show the message for the current phase.
    private static void showPhaseMessage() {
        // Phases other than 1 to 6 show nothing.
        switch (phase) {
            case 1:
                if (subState != 0) {
                    GameMenuScreen.pushMessage(MidletBridge.getString(117), -1);
                } else {
                    if (unitOrder[2] == 1) {
                        GameMenuScreen.pushMessage(MidletBridge.getString(118), -1);
                    } else {
                        // Masking with 0xd keeps bits 0, 2 and 3, so string 187 is chosen only
                        // when bit 3 is set and bits 0 and 2 are clear.
                        GameMenuScreen.pushMessage(MidletBridge.formatText(119, new String[]{MidletBridge.getString((MidletBridge.getSoftkeyAnchor(1) & 0xd) == 8 ? 187 : 186)}), -1);
                    }
                }
                break;
            case 2:
                if (bonusActive) {
                    GameMenuScreen.pushMessage(MidletBridge.getString(120), -1);
                } else {
                    if (actionPending) {
                        GameMenuScreen.pushMessage(MidletBridge.getString(121), -1);
                    } else {
                        GameMenuScreen.pushMessage(MidletBridge.getString(122), -1);
                    }
                }
                break;
            case 3:
                GameMenuScreen.pushMessage(MidletBridge.getString(123), -1);
                break;
            case 4:
                GameMenuScreen.pushMessage(MidletBridge.getString(124), -1);
                break;
            case 5:
                GameMenuScreen.pushMessage(MidletBridge.getString(125), -1);
                break;
            case 6:
                GameMenuScreen.pushMessage(MidletBridge.getString(126), -1);
                break;
        }
    }

    // Clear all floating messages.
    private static final void resetMessages() {
        byte i;

        for (i = 0; i < 3; ++i) {
            msgIds[i] = -1;
            msgX[i] = -1;
            msgY[i] = -1;
            delayLeft[i] = 0;
        }

        msgIndex = 0;
    }

    // Queue a floating text message at the given position.
    private static void addMessage(int strRes, int x, int y) {
        // Ids 156 to 160 skip this check and are always queued; other ids are dropped while a live
        // 161 exists or any slot holds 162, 159 or 160.
        if (strRes != 159 && strRes != 160 && strRes != 156 && strRes != 157 && strRes != 158) {
            for (byte i = 0; i < 3; ++i) {
                // Skip while one of these messages is already showing.
                if ((delayLeft[i] > 0 && msgIds[i] == 161)
                        || msgIds[i] == 162
                        || msgIds[i] == 159
                        || msgIds[i] == 160) {
                    return;
                }
            }
        }

        msgIds[msgIndex] = strRes;

        final String msg = MidletBridge.getString(strRes);
        // Shifting by 7 instead of 8 gives half the text width in fixed point: a 40-pixel string
        // yields 5120, so x - msgWidth puts the text's middle at x.
        final int msgWidth = MidletBridge.stringWidth(28, msg, 0, msg.length()) << 7;

        // Center on x and keep inside the level
        msgX[msgIndex] = x - msgWidth;

        // The right limit is mapWidth * 20 in fixed point, since * binds before <<; mapWidth
        // 10 gives 51200, and any excess of msgX + msgWidth over it is taken off msgX.
        if (msgX[msgIndex] < 0) {
            msgX[msgIndex] = 0;
        } else if (msgX[msgIndex] + msgWidth > mapWidth * 20 << 8) {
            msgX[msgIndex] -= msgX[msgIndex] + msgWidth - (mapWidth * 20 << 8);
        }

        delayLeft[msgIndex] = 1500;

        // Shift away from overlapping messages
        for (byte i = 0; i < 3; ++i) {
            // 2560 is 10 units: while a used slot lies within that distance, y grows by 2560 and i
            // is reset, so after the increment the scan repeats from slot 1.
            if (msgY[i] > -1 && msgY[i] + 2560 > y && msgY[i] - 2560 < y) {
                y += 2560;
                i = 0;
            }
        }

        msgY[msgIndex] = y;

        ++msgIndex;

        if (msgIndex >= 3) {
            msgIndex = 0;
        }
    }

    // Move floating messages up and expire them.
    private static void updateMessages(int elapsed) {
        for (byte i = 0; i < 3; ++i) {
            if (delayLeft[i] > 0) {
                delayLeft[i] -= elapsed;
                // A message rises by elapsed * 200 >> 5, about 6.25 fixed-point units per unit of
                // elapsed, so a 1500 lifetime moves it up about 36 units.
                msgY[i] -= elapsed * 10 * 20 >> 5;

                // Expired slots get the free markers back, so the overlap scan in addMessage
                // ignores them.
                if (delayLeft[i] <= 0) {
                    delayLeft[i] = 0;
                    msgX[i] = -1;
                    msgY[i] = -1;
                    msgIds[i] = -1;
                }
            }
        }
    }

    // Render floating text messages.
    private static void drawMessages() {
        byte i;

        for (i = 0; i < 3; ++i) {
            if (delayLeft[i] > 0) {
                final String msg = MidletBridge.getString(msgIds[i]);

                // Font 28 is the same one addMessage measured with, so the centring offset matches
                // the drawn text.
                MidletBridge.setFont(28, 0);

                final int dispX = toScreenCoord(msgX[i] >> 8, false);
                final int dispY = toScreenCoord(msgY[i] >> 8, true);

                MidletBridge.drawText(msg, 0, msg.length(), dispX, dispY, 18);
            }
        }
    }

    // Constrain and apply a clipping rectangle.
    private static void setClip(
            Graphics g,
            int x,
            int y,
            int width,
            int height) {
        // Negative values clamp to 0 and the origin to the screen, then the size is cut at the
        // screen edge: with clipWidth 176, x 170 and width 20 the width becomes 6, while x -5
        // becomes 0 and keeps width 20.
        x = (x < 0) ? 0 : x;
        y = (y < 0) ? 0 : y;
        width = (width < 0) ? 0 : width;
        height = (height < 0) ? 0 : height;
        x = (x > clipWidth) ? clipWidth : x;
        y = (y > clipHeight) ? clipHeight : y;
        width = (x + width > clipWidth) ? (clipWidth - x) : width;
        height = (y + height > clipHeight) ? (clipHeight - y) : height;

        g.setClip(x, y, width, height);
    }

    // ---- Reel, map and throw mini-games ----
    /*
     * Runs three mini-games on shared static state, each driven by a per-frame update that reads the
     * shared fireRequested flag and then clears it. The first is a reel game: initReels fills a grid
     * of random digits and sets phase 4, updateReels scrolls the rows that are still unlocked and
     * locks them one at a time, then compares the middle column, and drawReels renders it. The second
     * is a map game: startMapGame resets the timer and counters and sets phase 5, then loadMapGame parses
     * the tiles and targets. startMapGame must run first because it zeroes the count that loadMapGame
     * builds. After that, updateMapGame cycles through targets and hits them, drawMapGame renders, and
     * finishMapGame reports the result. The third is a throw: launchProjectile seeds its state, and
     * updateProjectile steps it through aim, power, flight and two short timed stages.
     */
    private static byte[] byteTable;
    private static byte[] secondByteTable;
    private static byte[] unitTileData;

    /**
     * Sets up a reel round. matchNode and missNode are what pushScript receives on a match and on a
     * miss; a negative value skips that outcome.
     */
    private static final void initReels(final int newLastY, final int newLastX) {
        Progress.matchNode = newLastY;
        Progress.missNode = newLastX;
        Progress.cellValues = new int[Progress.rowCount][Progress.colCount];
        Progress.rowOffsets = new int[Progress.rowCount];
        for (int r = 0; r < Progress.rowCount; ++r) {
            // Shifting right by one makes the random value non-negative before the modulo, so each
            // row starts at a random sub-cell offset from 0 to 4095.
            Progress.rowOffsets[r] = (nextRandom() >>> 1) % 4096;
            for (int c = 0; c < Progress.colCount; ++c) {
                Progress.cellValues[r][c] = (nextRandom() >>> 1) % 10;
            }
        }
        // Writes one shared digit into one random column of every row, so every row holds that
        // digit at least once and a full middle-column match stays reachable.
        int digit = (nextRandom() >>> 1) % 10;
        for (int i = 0; i < Progress.rowCount; ++i) {
            Progress.cellValues[i][(nextRandom() >>> 1) % Progress.colCount] = digit;
        }
        Progress.elapsedTime = 0;
        Progress.lockedRows = 0;
        Progress.lockTime = 10000 - 5000 / GameMenuScreen.levelCount * GameMenuScreen.currentLevel;
        Progress.lockTimeLeft = Progress.lockTime;
        Progress.reelSpeed = 6 + 6 * GameMenuScreen.currentLevel / GameMenuScreen.levelCount;
        Progress.phase = 4;
        MidletBridge.playSound(9);
        if (flags[0]) {
            flags[0] = false;
            showPhaseMessage();
        }
    }

    /**
     * Each row is 35 px high and each cell 26 px wide. The rows are centred on x = 173 and shifted
     * by rowOffsets * 26 >> 12, so an offset of 2048 moves a row 13 px, which is half a cell.
     */
    private static final void drawReels() {
        Progress.graphics.setClip(0, 0, 320, 240);
        Progress.graphics.setColor(0);
        Progress.graphics.fillRect(0, 0, 320, 240);
        final int frameTop = 27;
        final int frameHeight = (Progress.rowCount * 35) + 8;
        drawFrame(49, frameTop, 222, frameHeight, (byte) 1);
        Progress.graphics.setClip(51, frameTop + 4, 220, frameHeight - 4);
        int y = frameTop + 21;
        final int cellWidth = 26;
        int startX = 173 - (cellWidth * Progress.colCount >> 1);
        for (int i = 0; i < Progress.rowCount; ++i) {
            int x = startX + (Progress.rowOffsets[i] * cellWidth >> 12);
            if (i == Progress.lockedRows) {
                Progress.graphics.setColor(16777215);
                // 26 * colCount reaches 218 from 9 columns upward; the highlight then spans the
                // whole 220 px clip instead of the row width.
                if (cellWidth * Progress.colCount >= 218) {
                    Progress.graphics.fillRect(51, y - (cellWidth >> 1) - 3, 220, 32);
                }
                else {
                    Progress.graphics.fillRect(x - (cellWidth >> 1), y - (cellWidth >> 1) - 3, cellWidth * Progress.colCount - 1, 32);
                }
                Progress.graphics.setColor(Progress.bandColors[0]);
                if (cellWidth * Progress.colCount >= 218) {
                    Progress.graphics.fillRect(162, y - (cellWidth >> 1), 109, cellWidth + 1);
                }
                else {
                    Progress.graphics.fillRect(x + (cellWidth * Progress.colCount - cellWidth >> 1), y - (cellWidth >> 1), cellWidth * Progress.colCount >> 1, cellWidth + 1);
                }
            }
            // the second row is drawn in reverse order
            if (i == 1) {
                for (int col = Progress.colCount - 1; col > 0; --col) {
                    // Sprite 240 marks the middle cell (colCount >> 1) of rows that are already
                    // locked; the other cells get sprite 239.
                    MidletBridge.drawSprite(x, y, (i < Progress.lockedRows && col == Progress.colCount >> 1) ? 240 : 239);
                    MidletBridge.drawSprite(x, y, Progress.paletteB[Progress.cellValues[i][col]]);
                    x += cellWidth;
                }
            }
            else {
                for (int col = 0; col < Progress.colCount; ++col) {
                    MidletBridge.drawSprite(x, y, (i < Progress.lockedRows && col == Progress.colCount >> 1) ? 240 : 239);
                    MidletBridge.drawSprite(x, y, Progress.paletteB[Progress.cellValues[i][col]]);
                    x += cellWidth;
                }
            }
            if (i == Progress.lockedRows) {
                // For an even column count the centre overlay moves 13 px right, half a cell, to
                // sit on the cell at index colCount >> 1.
                MidletBridge.drawSprite(160 + ((Progress.colCount % 2 == 0) ? 13 : 0), y, 241);
                MidletBridge.drawSprite(160 + ((Progress.colCount % 2 == 0) ? 13 : 0), y, 240);
                MidletBridge.drawSprite(160 + ((Progress.colCount % 2 == 0) ? 13 : 0), y, Progress.paletteB[Progress.cellValues[i][Progress.colCount >> 1]]);
            }
            y += 35;
        }
        Progress.graphics.setColor(0);
        // Paints black bars over the left and right frame edges so that cells scrolled past the
        // clip edges are hidden.
        Progress.graphics.fillRect(49, frameTop + 4, 13, frameHeight - 4);
        Progress.graphics.fillRect(258, frameTop + 4, 13, frameHeight - 4);
        Progress.graphics.setClip(0, 0, 320, 240);
        int sy = 164;
        for (int j = 0; j < Progress.bandHeights.length; ++j) {
            Progress.graphics.setColor(Progress.bandColors[j]);
            Progress.graphics.fillRect(0, sy, 320, Progress.bandHeights[j]);
            sy += Progress.bandHeights[j];
        }
        // Three slots at x = 118, 160 and 202 show the locked middle digit of rows 0, 1 and 2; a
        // slot stays empty until its row is locked.
        int slot = -1;
        while (slot <= 1) {
            MidletBridge.drawSprite(160 + slot * 42, 240, 242);
            if (slot + 1 < Progress.lockedRows) {
                MidletBridge.drawSprite(160 + slot * 42 + 1, 148, Progress.markerSprites[Progress.cellValues[slot + 1][Progress.colCount >> 1]]);
            }
            slot++;
        }
        MidletBridge.drawSprite(0, 240, 217);
        for (int k = 0; k < 7; ++k) {
            MidletBridge.drawSprite(17 + k * 42, 240, 216);
        }
        MidletBridge.drawSprite(303, 240, 218);
        drawTime(160, 214, Progress.lockTimeLeft);
    }

    /**
     * Shifts a row one cell to the right and wraps the last cell to the front, so [1,2,3] becomes
     * [3,1,2].
     */
    private static final void rotateRow(final int row) {
        int carried = Progress.cellValues[row][Progress.colCount - 1];
        for (int col = 0; col < Progress.colCount; ++col) {
            final int next = Progress.cellValues[row][col];
            Progress.cellValues[row][col] = carried;
            carried = next;
        }
    }

    /**
     * allLocked is true once every row is locked. From then on the scroll and lock steps do nothing and
     * the result block runs.
     */
    private static final void updateReels(final int delta) {
        final boolean allLocked = Progress.lockedRows == Progress.rowCount;
        Progress.elapsedTime += delta;
        if (Progress.fireRequested || allLocked) {
            Progress.fireRequested = false;
            if (!allLocked) {
                // Locking on fire zeroes the row offset so the row stops cell-aligned. A new
                // countdown starts for the next row; after the last row the remaining time is
                // kept.
                Progress.rowOffsets[Progress.lockedRows] = 0;
                ++Progress.lockedRows;
                Progress.lockTimeLeft = ((Progress.lockedRows < Progress.rowCount) ? Progress.lockTime : Progress.lockTimeLeft);
            }
        }
        // The auto-lock countdown runs only after the first row is locked by fire, so row 0 waits
        // for the player indefinitely.
        if (Progress.lockTimeLeft > 0 && Progress.lockedRows > 0 && Progress.lockedRows < Progress.rowCount) {
            Progress.lockTimeLeft -= delta;
            if (Progress.lockTimeLeft <= 0) {
                Progress.rowOffsets[Progress.lockedRows] = 0;
                ++Progress.lockedRows;
                Progress.lockTimeLeft = ((Progress.lockedRows < Progress.rowCount) ? Progress.lockTime : 0);
            }
        }
        for (int i = 0; i < Progress.rowCount; ++i) {
            if (i >= Progress.lockedRows) {
                // Odd rows scroll one way and even rows the other. At speed 8 and a 50 ms frame, a
                // row moves 400 units per frame and so wraps and rotates about every 10 frames.
                if (i % 2 == 1) {
                    Progress.rowOffsets[i] -= delta * Progress.reelSpeed;
                    if (Progress.rowOffsets[i] < 0) {
                        Progress.rowOffsets[i] += 4096;
                        rotateRow(i);
                    }
                }
                else {
                    Progress.rowOffsets[i] += delta * Progress.reelSpeed;
                    if (Progress.rowOffsets[i] > 4096) {
                        Progress.rowOffsets[i] -= 4096;
                        rotateRow(i);
                    }
                }
            }
        }
        if (allLocked) {
            boolean matched = true;
            for (int i = 1; i < Progress.rowCount; ++i) {
                // The round counts as a match only if every row's middle cell equals row 0's
                // middle cell.
                if (Progress.cellValues[i][Progress.colCount >> 1] != Progress.cellValues[0][Progress.colCount >> 1]) {
                    matched = false;
                    break;
                }
            }
            if (!matched && Progress.missNode >= 0) {
                if (Progress.hintShown) {
                    recordEvent((byte)9);
                }
                pushScript(Progress.missNode);
                addMessage(157, Progress.memberX[0], Progress.memberY[0]);
            }
            if (matched && Progress.matchNode >= 0) {
                recordEvent((byte)8);
                pushScript(Progress.matchNode);
                addMessage(156, Progress.memberX[0], Progress.memberY[0]);
            }
            // On a match, or on a miss while hintShown is set, levels above 0 clear bit value 2 of
            // column 4 in the miniGameRow row of actionTable.
            if (GameMenuScreen.currentLevel > 0 && (matched || (!matched && Progress.hintShown))) {
                Progress.actionTable[Progress.miniGameRow][4] &= ~2;
            }
            MidletBridge.playSound(10);
        }
    }

    /**
     * Draws only while mapGameRunning is true; updateMapGame clears mapGameRunning when the round ends.
     */
    private static final void drawMapGame() {
        if (!Progress.mapGameRunning) {
            return;
        }
        final int originX = 160 - (Progress.mapViewX >> 8);
        final int originY = 120 - (Progress.mapViewY >> 8);
        if (!Progress.mapViewReady) {
            Progress.mapCellSize = 20;
            // On the first draw the cell size is set to 20 px and the view is centred on the map:
            // mapGameWidth * 20 << 7 is half the map width in 8.8 units. For 16 columns that gives
            // 40960, which is 160 px.
            Progress.mapViewX = Progress.mapGameWidth * Progress.mapCellSize << 7;
            Progress.mapViewY = Progress.mapGameHeight * Progress.mapCellSize << 7;
            Progress.mapViewReady = true;
            setupView(320, 240, Progress.mapGameWidth, Progress.mapGameHeight, 0, 0, false, Progress.mapCellSize);
            drawCentered(Progress.mapViewX >> 8, Progress.mapViewY >> 8);
        }
        drawViewport(Progress.mapViewX >> 8, Progress.mapViewY >> 8, 0, 0);
        Progress.graphics.setClip(0, 0, 320, 240);
        // Shows mapGameTimeLeft horizontally centred above the map, then draws sprite 341 on the selected
        // target's cell.
        drawTime((Progress.mapGameWidth * Progress.mapCellSize >> 1) + (Progress.mapCellSize >> 1) + originX, Progress.mapCellSize + originY, Progress.mapGameTimeLeft);
        MidletBridge.drawSprite(Progress.mapTargetX[Progress.selectedMapTarget] * Progress.mapCellSize + originX, Progress.mapTargetY[Progress.selectedMapTarget] * Progress.mapCellSize + originY, 341);
    }

    private static final void startMapGame(final int index, final int seconds) {
        Progress.mapGameIndex = index;
        // Converts seconds to milliseconds. remainingTargets is zeroed here and counted up by loadMapGame,
        // which is why this call has to come first.
        Progress.mapGameTimeLeft = seconds * 1000;
        Progress.wrongTargetsHit = 0;
        Progress.remainingTargets = 0;
        Progress.phase = 5;
        Progress.mapGameRunning = false;
        Progress.mapViewReady = false;
        Progress.targetKeyBits = 0;
        MidletBridge.playSound(9);
        // Task 9 (stepLoadAssets) loads the map table through loadMapGame and the art, then sets
        // mapGameRunning, which drawMapGame waits for.
        MidletBridge.startTask(9);
    }

    public static final void finishMapGame() {
        if (Progress.isWon) {
            recordEvent((byte)6);
            addMessage(156, Progress.memberX[0], Progress.memberY[0]);
        }
        else {
            recordEvent((byte)7);
            // On a loss, each of the three units takes 5 damage and gets a particle within ±2560
            // fixed-point units of unit 0. The last argument grows with the unit index and is
            // always 0 for unit 0.
            for (byte unit = 0; unit < 3; unit++) {
                damageUnit(unit, 5);
                addEvent(Progress.memberX[0] + nextRandomInRange(-2560, 2560), Progress.memberY[0] + nextRandomInRange(-2560, 2560), 800, (byte)0, 880, unit * nextRandomInRange(300, 900));
            }
            addMessage(157, Progress.memberX[0], Progress.memberY[0]);
        }
        if (GameMenuScreen.currentLevel > 0) {
            Progress.actionTable[Progress.miniGameRow][4] &= ~2;
        }
    }

    /**
     * Fills the two border rows above the map data and the two below it. The top centre piece
     * spans columns (mapGameWidth >> 1) - 4 to (mapGameWidth >> 1) + 4, so mapGameWidth must be at least 9 to
     * keep it inside the top rows.
     */
    private static final void buildBorderTiles() {
        final int width = Progress.mapGameWidth;
        int pos = 0;
        for (int col = 0; col < width; ++col) {
            Progress.mapGameTiles[pos + width] = 681;
            if (pos == 0) {
                // pos is still 0 only on the first pass, so that pass writes the left-corner tile
                // to row 0.
                Progress.mapGameTiles[pos++] = 687;
            }
            else if (col == width - 1) {
                Progress.mapGameTiles[pos++] = 688;
            }
            else {
                Progress.mapGameTiles[pos++] = 686;
            }
        }
        Progress.mapGameTiles[width] = 680;
        Progress.mapGameTiles[width + width - 1] = 683;
        pos = (width >> 1) - 4;
        Progress.mapGameTiles[pos++ + width] = 682;
        Progress.mapGameTiles[pos + width] = 690;
        Progress.mapGameTiles[pos++] = 693;
        for (int col = 0; col < 5; ++col) {
            Progress.mapGameTiles[pos + width] = 689;
            Progress.mapGameTiles[pos++] = 692;
        }
        Progress.mapGameTiles[pos + width] = 691;
        Progress.mapGameTiles[pos++] = 694;
        Progress.mapGameTiles[pos + width] = 685;
        // pos now points at the first of the two bottom border rows; both rows get their own corner
        // tiles at each end.
        pos = (Progress.mapGameHeight - 2) * width;
        Progress.mapGameTiles[pos] = 679;
        Progress.mapGameTiles[pos + width - 1] = 674;
        Progress.mapGameTiles[pos + width] = 676;
        Progress.mapGameTiles[pos + width + width - 1] = 677;
        ++pos;
        for (int col = 1; col < width - 1; ++col) {
            Progress.mapGameTiles[pos + width] = 675;
            Progress.mapGameTiles[pos++] = 678;
        }
    }

    /**
     * Reads a level table. It starts one byte past offset, then skips `skip` records. Each record
     * is: a width byte, a height byte, width * height big-endian 16-bit tiles, a count byte, and
     * count target triples.
     */
    public static final void loadMapGame(final byte[] data, final short offset, final int skip) {
        Progress.mapGameWidth = 0;
        Progress.mapGameHeight = 0;
        Progress.mapGameTiles = null;
        Progress.mapTargetCount = 0;
        Progress.mapTargetTypes = null;
        Progress.mapTargetHit = null;
        Progress.mapTargetX = null;
        Progress.mapTargetY = null;
        short pos = (short)(offset + 1);
        // skip the records of the preceding levels
        for (int i = 0; i < skip; ++i) {
            // Record length example: width 10 and height 8 give 10 * 8 * 2 + 2 = 162 bytes up to
            // the count byte. That byte plus 3 bytes per target follow. pos is a short, so table
            // offsets must stay below 32768.
            final short next = (short)(pos + (((data[pos] & 0xFF) * (data[pos + 1] & 0xFF) << 1) + 2));
            pos = (short)(next + ((data[next] & 0xFF) * 3 + 1));
        }
        Progress.mapGameWidth = data[pos];
        // Adds four rows for the border and stores the tile data starting at row 2, leaving two
        // rows above and two below for buildBorderTiles.
        Progress.mapGameHeight = data[pos + 1] + 4;
        pos = (short)(pos + 2);
        Progress.mapGameTiles = new short[Progress.mapGameHeight * Progress.mapGameWidth];
        int dst = Progress.mapGameWidth << 1;
        for (int j = 0; j < (Progress.mapGameHeight - 4) * Progress.mapGameWidth; ++j) {
            Progress.mapGameTiles[dst++] = (short)((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
            pos += 2;
        }
        final int count = data[pos] & 0xFF;
        pos = (short)(pos + 1);
        Progress.mapTargetCount = count;
        Progress.mapTargetTypes = new byte[count];
        Progress.mapTargetHit = new boolean[count];
        Progress.mapTargetX = new byte[count];
        Progress.mapTargetY = new byte[count];
        for (int k = 0; k < count; ++k) {
            Progress.mapTargetX[k] = data[pos];
            // Each target is x, y and type. Its y is shifted down by 2 to match the border rows
            // added above the map.
            Progress.mapTargetY[k] = (byte)(data[pos + 1] + 2);
            Progress.mapTargetTypes[k] = data[pos + 2];
            pos = (short)(pos + 3);
            Progress.mapTargetHit[k] = false;
        }
        Progress.selectedMapTarget = nextRandomInRange(0, Progress.mapTargetCount - 1);
        Progress.targetKeyBits = 0;
        buildBorderTiles();
        // Counts the type-0 targets; all of them must be hit to win.
        for (int k = 0; k < Progress.mapTargetCount; ++k) {
            if (Progress.mapTargetTypes[k] == 0) {
                ++Progress.remainingTargets;
            }
        }
    }

    private static final void updateMapGame(final int delta) {
        boolean ended = false;
        boolean won = false;
        if (Progress.flags[1]) {
            Progress.flags[1] = false;
            showPhaseMessage();
        }
        if (Progress.wrongTargetsHit > 0) {
            // After any type-1 hit the clock drains at ten times real time.
            Progress.mapGameTimeLeft -= delta * 10;
        }
        else {
            Progress.mapGameTimeLeft -= delta;
        }
        if (Progress.mapGameTimeLeft < 0) {
            Progress.mapGameTimeLeft = 0;
        }
        if ((Progress.targetKeyBits & 0x1) != 0x0) {
            Progress.targetKeyBits &= ~1;
            // Walks backwards with wrap-around to the previous target that is not mapTargetHit. The
            // loop is bounded by mapTargetCount, so if every target is mapTargetHit it stops after one full
            // turn.
            for (int n = 0; n < Progress.mapTargetCount; ++n) {
                --Progress.selectedMapTarget;
                if (Progress.selectedMapTarget < 0) {
                    Progress.selectedMapTarget = Progress.mapTargetCount - 1;
                }
                if (!Progress.mapTargetHit[Progress.selectedMapTarget]) {
                    break;
                }
            }
        }
        else if ((Progress.targetKeyBits & 0x2) != 0x0) {
            Progress.targetKeyBits &= ~2;
            for (int n = 0; n < Progress.mapTargetCount; ++n) {
                ++Progress.selectedMapTarget;
                if (Progress.selectedMapTarget == Progress.mapTargetCount) {
                    Progress.selectedMapTarget = 0;
                }
                if (!Progress.mapTargetHit[Progress.selectedMapTarget]) {
                    break;
                }
            }
        }
        if (Progress.fireRequested) {
            Progress.fireRequested = false;
            if (!Progress.mapTargetHit[Progress.selectedMapTarget]) {
                Progress.mapTargetHit[Progress.selectedMapTarget] = true;
                final byte bx = Progress.mapTargetX[Progress.selectedMapTarget];
                final byte by = Progress.mapTargetY[Progress.selectedMapTarget];
                // The target's tile is looked up using viewMapWidth as the row width. The switch
                // swaps known tile values for their hit versions; any other value becomes 708.
                final int index = by * Progress.viewMapWidth + bx;
                int value;
                switch (Progress.mapGameTiles[index]) {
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
                Progress.mapGameTiles[index] = (short)value;
                if (Progress.mapTargetTypes[Progress.selectedMapTarget] == 0) {
                    --Progress.remainingTargets;
                }
                else if (Progress.mapTargetTypes[Progress.selectedMapTarget] == 1) {
                    ++Progress.wrongTargetsHit;
                    spawnBurst(bx * Progress.mapCellSize << 8, by * Progress.mapCellSize << 8, (byte)5, 75, 5, 1, 10);
                }
                else {
                    ended = true;
                    won = false;
                }
                drawCentered(Progress.mapViewX >> 8, Progress.mapViewY >> 8);
            }
        }
        // End checks run in order and later ones override earlier ones. Clearing every type-0
        // target turns a same-frame timeout into a win, while a second type-1 hit turns even a
        // full clear into a loss.
        if (Progress.mapGameTimeLeft <= 0) {
            ended = true;
            won = false;
        }
        if (Progress.remainingTargets == 0) {
            ended = true;
            won = true;
        }
        if (Progress.wrongTargetsHit > 1) {
            ended = true;
            won = false;
        }
        if (ended) {
            if (!won) {
                Progress.isWon = false;
            }
            if (won) {
                Progress.isWon = true;
            }
            // Task 10 (stepStartup) reloads the level art, resumes the view and calls
            // finishMapGame while phase is still 5, then goes back to phase 1. It is started once,
            // while the round was still running.
            if (Progress.mapGameRunning) {
                MidletBridge.startTask(10);
            }
            Progress.mapGameRunning = false;
            MidletBridge.playSound(10);
        }
    }

    /**
     * Turns unit 2 toward the tile of unit 0's target. It then tries up to seven random moves onto
     * a tile next to the square ahead of unit 0, stopping early once isMoving[2] becomes true. If
     * unit 2 is still not moving, it is sent onto unit 0's own tile and given unit 0's target.
     */
    private static final void sendUnit2ToTarget() {
        final short target = unitTarget[0];
        facing[2] = directionOf(memberTileX[2], memberTileY[2], enemyTileX[target], enemyTileY[target]);
        int tries = 0;
        while (!isMoving[2]) {
            final byte tileX = (byte)(memberTileX[0] + nextRandomInRange(-1, 1) + Progress.facingDx[facing[0]]);
            final byte tileY = (byte)(memberTileY[0] + nextRandomInRange(-1, 1) + Progress.facingDy[facing[0]]);
            moveUnitTo((byte)2, tileX, tileY, false);
            if (++tries > 6) {
                break;
            }
        }
        if (!isMoving[2]) {
            moveUnitTo((byte)2, memberTileX[0], memberTileY[0], false);
        }
        unitOrder[2] = 1;
        unitTarget[2] = target;
    }

    /**
     * While sparkTimer is above 0, draws a four-segment jagged line from unit 2 toward the spark
     * target. Each segment is jittered by ±5 px plus 5 to 20 px along unit 2's facing, and the
     * last segment always ends exactly on the target.
     */
    private static final void drawSparks() {
        if (Progress.sparkTimer > 0) {
            Progress.sparkTimer -= MidletBridge.frameTime;

            final int targetX = toScreenCoord(Progress.sparkX, false);
            final int targetY = toScreenCoord(Progress.sparkY, true);
            int x = toScreenCoord(memberPixelX[2], false);
            int y = toScreenCoord(memberPixelY[2], true);

            Progress.graphics.setColor(9498256);
            for (int i = 0; i != 4; ++i) {
                int prevX = x;
                int prevY = y;
                final int dx = nextRandomInRange(-5, 5) + nextRandomInRange(5, 20) * Progress.facingDx[Progress.facing[2]];
                final int dy = nextRandomInRange(-5, 5) + nextRandomInRange(5, 20) * Progress.facingDy[Progress.facing[2]];
                x = x + dx;
                y = y + dy;
                if (i + 1 == 4) {
                    x = targetX;
                    y = targetY;
                }
                Progress.graphics.drawLine(prevX, prevY, x, y);
            }
        }
    }

    /**
     * Uses up one action and resets the flight state. velX takes the sine entry 90 degrees ahead,
     * which gives the cosine. velY indexes the sine table with direction directly, so direction
     * must be 0..359.
     */
    private static final void launchProjectile(final int startX, final int startY, final int speed, final int direction, final byte state, final int timer, final int startAltitude) {
        --Progress.throwsLeft;
        Progress.fixedX = startX;
        Progress.fixedY = startY;
        Progress.projSpeed = speed;
        Progress.throwTimer = timer;
        Progress.movingBack = false;
        Progress.subState = state;
        Progress.altitude = startAltitude;
        Progress.flightTime = 0;
        Progress.groundDrag = 0;
        Progress.angle = direction;
        Progress.velX = (GameMenuScreen.sinTable[(Progress.angle + 90) % 360] >> 3 << 8);
        Progress.velY = (GameMenuScreen.sinTable[Progress.angle] >> 3 << 8);
    }

    /**
     * Substate 1 aims, 2 sets power, 3 flies, and 4 and 5 are short timed stages before returning
     * to 0. Fire advances from 1 to 2 and from 2 to 3.
     */
    private static final void updateProjectile(int delta) {
        switch (Progress.subState) {
            case 1: {
                int step;
                // Turns by delta / 8 degrees per update but at least 1 degree, so turning does not
                // stall at high frame rates; the angle is then wrapped into 0..359.
                if ((step = delta >> 3) == 0) {
                    step = 1;
                }
                if (MidletBridge.isKeyHeld(3)) {
                    Progress.angle -= step;
                }
                else if (MidletBridge.isKeyHeld(4)) {
                    Progress.angle += step;
                }
                while (Progress.angle < 0) {
                    Progress.angle += 360;
                }
                while (Progress.angle >= 360) {
                    Progress.angle -= 360;
                }
                if (Progress.fireRequested) {
                    Progress.fireRequested = false;
                    Progress.subState = 2;
                    return;
                }
                break;
            }
            case 2: {
                int step = delta;
                if (delta == 0) {
                    step = 1;
                }
                if (Progress.movingBack) {
                    Progress.projSpeed -= step;
                }
                else {
                    Progress.projSpeed += step;
                }
                // The power value bounces between 0 and 512: an overshoot to 530 reflects to 494
                // and reverses direction, and a drop below 0 is mirrored and heads up again.
                if (Progress.projSpeed < 0) {
                    Progress.projSpeed *= -1;
                    Progress.movingBack = false;
                }
                else if (Progress.projSpeed > 512) {
                    Progress.projSpeed = 512 - (Progress.projSpeed - 512);
                    Progress.movingBack = true;
                }
                if (Progress.fireRequested) {
                    Progress.fireRequested = false;
                    Progress.subState = 3;
                    return;
                }
                break;
            }
            case 3: {
                // throwTimer continues from the timer value passed at launch. Once the total
                // reaches 3000 ms, flight ends and units near the landing tile are alerted.
                Progress.throwTimer += delta;
                if (Progress.throwTimer >= 3000) {
                    Progress.subState = 4;
                    Progress.throwTimer = 0;
                    alertNearbyUnits((byte)(Progress.fixedX / 20 >> 8), (byte)(Progress.fixedY / 20 >> 8), (byte)0);
                    return;
                }
                // flightTime grows each update, so the altitude drop per update also grows, giving
                // accelerating fall.
                Progress.flightTime += delta;
                Progress.altitude -= Progress.flightTime >> 3;
                if (Progress.altitude <= 0) {
                    Progress.altitude = 0;
                    // On the ground, accumulated friction shrinks the effective time step but
                    // leaves at least 1 ms.
                    Progress.groundDrag += delta;
                    delta -= Progress.groundDrag >> 5;
                    if (delta < 1) {
                        delta = 1;
                    }
                }
                // Moves in sub-steps of at most 5 ms so a fast projectile cannot skip over a 20 px
                // tile between collision checks. Displacement is velocity * (step * speed) >> 18.
                while (delta > 0) {
                    int step = delta;
                    if (delta > 5) {
                        step = 5;
                    }
                    delta -= step;
                    final int travel = step * Progress.projSpeed;
                    int nextX = Progress.fixedX + ((Progress.velX * travel) >> 18);
                    int nextY = Progress.fixedY + ((Progress.velY * travel) >> 18);
                    int tileX = (Progress.fixedX >> 8) / 20;
                    int tileY = (Progress.fixedY >> 8) / 20;
                    int nextTileX = (nextX >> 8) / 20;
                    int nextTileY = (nextY >> 8) / 20;
                    // bounce off walls, low walls only stop it near the ground
                    if (tileValue((byte)nextTileX, (byte)tileY) == 1 || overlayType((byte)nextTileX, (byte)tileY) == 7 || tileValue((byte)nextTileX, (byte)tileY) == 6 || (tileValue((byte)nextTileX, (byte)tileY) == 5 && Progress.altitude < 2560)) {
                        Progress.projSpeed >>= 1;
                        Progress.groundDrag += delta << 1;
                        Progress.velX = -Progress.velX;
                        nextX = Progress.fixedX;
                        nextTileX = (nextX >> 8) / 20;
                    }
                    if (tileValue((byte)tileX, (byte)nextTileY) == 1 || overlayType((byte)tileX, (byte)nextTileY) == 7 || tileValue((byte)tileX, (byte)nextTileY) == 6 || (tileValue((byte)tileX, (byte)nextTileY) == 5 && Progress.altitude < 2560)) {
                        Progress.projSpeed >>= 1;
                        Progress.groundDrag += delta << 1;
                        Progress.velY = -Progress.velY;
                        nextY = Progress.fixedY;
                    }
                    Progress.fixedX = nextX;
                    Progress.fixedY = nextY;
                }
                break;
            }
            case 4: {
                Progress.throwTimer += delta;
                // Stage 4 lasts 90 ms and stage 5 lasts 400 ms; after that the substate returns to
                // 0 and no branch acts.
                if (Progress.throwTimer >= 90) {
                    Progress.subState = 5;
                    Progress.throwTimer = 0;
                }
                break;
            }
            case 5: {
                Progress.throwTimer += delta;
                if (Progress.throwTimer >= 400) {
                    Progress.subState = 0;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    // ---- Scripted world entries ----
    /*
     * Runs the scripted entries of the game world and keeps the static state they change.
     * loadScriptEntries copies a packed block into actionTable. Each entry is a six-byte header (bytes
     * 0–3 a tile rectangle, byte 4 flag bits, byte 5 the opcode count) followed by opcodes sized
     * through opcodeLength from opcodeLengths. queueScriptsAt picks the enabled entries whose rectangle
     * holds a tile and queues them with pushScript. executeScript then runs one opcode at a time,
     * changing tiles, units, camera focus, menus and messages, and returns the next position. All
     * state is static and shared, so entries must be loaded before either method runs.
     */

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
                        for (int k = 0; k < enemyCount; k++) {
                            if (enemyHp[k] > 0 && enemyTileX[k] == (byte) focusTileX && enemyTileY[k] == (byte) focusTileY) {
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
                    GameMenuScreen.pushMessage(MidletBridge.getString(kind), arg != 65535 ? arg : -1);
                    break;
                }
                if (kind == 131) {
                    // The inserted word is text 187 when getSetting(1) masked with 0xd equals 8,
                    // and text 186 otherwise.
                    GameMenuScreen.pushMessage(MidletBridge.formatText(kind, new String[]{MidletBridge.getString((MidletBridge.getSoftkeyAnchor(1) & 0xd) == 8 ? 187 : 186)}), arg != 65535 ? arg : -1);
                    break;
                }
                if (kind == 135) {
                    GameMenuScreen.pushMessage(MidletBridge.getString(135), arg != 65535 ? arg : -1);
                    break;
                }
                if (kind == 137) {
                    GameMenuScreen.pushMessage(MidletBridge.getString(137), arg != 65535 ? arg : -1);
                    break;
                }
                if (kind == 139) {
                    GameMenuScreen.pushMessage(MidletBridge.getString(139), arg != 65535 ? arg : -1);
                    break;
                }
                // Any other kind is pushed only when getText returns a non-empty string for it.
                if (!MidletBridge.getString(kind).equals("")) {
                    GameMenuScreen.pushMessage(MidletBridge.getString(kind), arg != 65535 ? arg : -1);
                    break;
                }
                break;
            }
            case 1: {
                // Call: the position just past the operand is saved for the current slot, and
                // pushScript then queues entry slot. The return value 6 is the offset of the
                // first opcode after the six-byte header, and returning here skips the count at
                // the end.
                int slot = code[pos++] & 0xff;
                callStackPos[actionIndex - 1] = (short) pos;
                callStackCounts[actionIndex - 1]++;
                pushScript(slot);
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
                // memberX[0], 2560 (10 << 8) above memberY[0].
                if (battleActive) {
                    actionTable[index][4] &= ~2;
                    addMessage(159, memberX[0], memberY[0] - 2560);
                    recordEvent((byte) 0);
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
                    tileMap[y][x] = value;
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
                drawTileArea(x, y);
                break;
            }
            case 8:
                for (byte slot = 0; slot < 3; slot++) {
                    // Heals every slot by 5 + (3 - difficultyLevel), capped at 10 + healthUpgrade[slot].
                    // With difficultyLevel 1 the heal is 7, so health 8 with healthUpgrade 2 reaches 15
                    // and is cut to 12.
                    unitHealth[slot] += 5 + (3 - difficultyLevel);
                    if (unitHealth[slot] > 10 + healthUpgrade[slot]) {
                        unitHealth[slot] = 10 + healthUpgrade[slot];
                    }
                }
                break;
            case 9:
                recordEvent((byte) 1);
                addMessage(158, memberX[0], memberY[0] - 2560);
                break;
            case 10:
                // Raises shotSupply by 102, capped at 1024, so 980 becomes 1024 rather than 1082.
                shotSupply += 102;
                if (shotSupply > 1024) {
                    shotSupply = 1024;
                }
                break;
            case 11:
                throwsLeft++;
                break;
            case 12:
                actionTable[index][4] |= 0x10;
                // Marks this entry with 0x10, unties units bound to it and zeroes the cooldown of
                // every action slot that points at it.
                for (int k = 0; k < enemyCount; k++) {
                    if (enemyTargetRow[k] == index) {
                        enemyTargetRow[k] = -1;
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
                recordEvent((byte) 12);
                break;
            case 13:
                // Stores this entry in bonusX and builds the menu.
                bonusX = index;
                bonusActive = true;
                buildMenu();
                break;
            case 14:
                actionTable[index][4] |= 0x10;
                addMessage(156, memberX[0], memberY[0] - 2560);
                break;
            case 18:
                // On level 0, shotSupply is reset to 512 + 102 per shotSupplyUpgrade, so shotSupplyUpgrade 2
                // gives 716; every level caps it at 1024. The menu opens only while shotSupply is
                // positive, with actionKinds[1] set to 1 and this entry stored in miniGameRow.
                if (GameMenuScreen.currentLevel == 0) {
                    shotSupply = 512 + shotSupplyUpgrade * 102;
                }
                if (shotSupply > 1024) {
                    shotSupply = 1024;
                }
                reviveMember = -1;
                if (shotSupply > 0) {
                    miniGameRow = index;
                    actionPending = true;
                    actionKinds[1] = 1;
                    buildMenu();
                    break;
                }
                break;
            case 19:
                // Launches from memberX[0], memberY[0] at the angle for facing[0].
                launchProjectile(memberX[0], memberY[0], 0, directionAngles[facing[0]], (byte) 1, 0, 5120);
                break;
            case 20:
                // Opcodes 20 and 21 open the same menu as opcode 18, without its cost check,
                // setting actionKinds[1] to 3 and 2.
                miniGameRow = index;
                actionPending = true;
                actionKinds[1] = 3;
                buildMenu();
                break;
            case 21:
                miniGameRow = index;
                actionPending = true;
                actionKinds[1] = 2;
                buildMenu();
                break;
            case 22:
                // Skips opcodeLengths[22], which is 4 operand bytes.
                pos += opcodeLengths[op];
                break;
            case 23: {
                // Marks the entry with 0x20 and walks the inclusive rectangle x0..x1, y0..y1. Each
                // visible tile gets an event at its centre, with a random delay whose window moves
                // 50 later per visible tile (50–550 for the first, 100–600 for the second). Every
                // tile, visible or not, goes through hitTile.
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
                        hitTile(x, y);
                    }
                }
                break;
            }
            case 24: {
                int x = code[pos++] & 0xff;
                int y = code[pos++] & 0xff;
                // Stores the tile centre in <<8 scale, so tile (2, 3) gives (50 << 8, 70 << 8). It
                // also sets throwTimer to 3010 and subState to 3.
                fixedX = x * 20 + 10 << 8;
                fixedY = y * 20 + 10 << 8;
                throwTimer = 3010;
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
                // Ends the level: the operand byte becomes MenuScreen.currentStory and screen 49 is
                // shown.
                levelComplete = true;
                MenuScreen.currentStory = code[pos++];
                MidletBridge.startTask(49);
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
                            for (int k = 0; k < enemyCount; k++) {
                                if (enemyHp[k] > 0 && enemyTileX[k] == (byte) tx && enemyTileY[k] == (byte) ty) {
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
                                        recordEvent((byte) 11);
                                        for (int k = 0; k < enemyCount; k++) {
                                            if (enemyTargetRow[k] == unit) {
                                                enemyTargetRow[k] = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the flag, units on the tile are always killed and the next two
                        // bytes give a tile for hitTile.
                        target = 156;
                        for (int k = 0; k < enemyCount; k++) {
                            if (enemyHp[k] > 0 && enemyTileX[k] == (byte) tx && enemyTileY[k] == (byte) ty) {
                                killUnit(k);
                            }
                        }
                        hitTile(code[pos++] & 0xff, code[pos++] & 0xff);
                    }
                    if (MidletBridge.isSoundEnabled()) {
                        MidletBridge.playSound(nextRandomInRange(0, 1) == 0 ? -29 : -32);
                    }
                } else if (actionCode == 164) {
                    if (MidletBridge.isSoundEnabled()) {
                        MidletBridge.playSound(nextRandomInRange(0, 1) == 0 ? -29 : -32);
                    }
                    pos += 5;
                }
                // Every path sets the focus back to memberPixelX[0], memberPixelY[0] with actionPhase 4
                // and phase 8; on the last level (levelCount - 1) the chosen message is dropped.
                phase = 8;
                actionPhase = 4;
                focusTileX = memberPixelX[0];
                focusTileY = memberPixelY[0];
                cameraX = camera[0] << 8;
                cameraY = camera[1] << 8;
                if (GameMenuScreen.currentLevel == GameMenuScreen.levelCount - 1) {
                    target = -1;
                }
                if (target > -1) {
                    addMessage(target, memberX[0], memberY[0]);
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
                    addEvent(memberX[activeSide] + nextRandomInRange(-2560, 2560), memberY[activeSide] + nextRandomInRange(-2560, 2560), 800, (byte) 0, 880,
                            slot * nextRandomInRange(300, 900));
                }
                break;
            case 29: {
                // Sends a living unit that is not in state 2 or 3 toward tile (dirX, dirY);
                // enemyMode becomes 2 only when storePath accepts the path findPath built.
                int dirX = code[pos++] & 0xff;
                int dirY = code[pos++] & 0xff;
                int unit = code[pos++] & 0xff;
                if (enemyHp[unit] > 0 && enemyState[unit] != 2 && enemyState[unit] != 3) {
                    findPath(enemyTileX[unit], enemyTileY[unit], (byte) dirX, (byte) dirY);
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
                // tickValue comes from tileSprites[] at the tile index under memberTileX[0],
                // memberTileY[0].
                int tileIdx = (byte) (tileMap[memberTileY[0]][memberTileX[0]] & 0xff) & 0xff;
                short tickValue = tileSprites[tileIdx];
                byte cx;
                byte cy;
                // With equal spans, the origin tile becomes 789's index when its cell type is 788.
                // Otherwise, with animFrame[0] at 0, it becomes 660's index, or 659's when a
                // horizontal neighbour has tile value 8; in the remaining case it becomes
                // tickValue's index. Reachability is then refilled over the 3-wide, 5-tall block
                // around it.
                if (Math.abs(x0 - x1) == Math.abs(y0 - y1)) {
                    cx = x0;
                    cy = y0;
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
                    cy = y0;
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
                    cx = x0;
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
                            facing[slot] = directionOf(memberTileX[0], memberTileY[0], cx, cy);
                            for (byte step = 1; step < 4; step++) {
                                // For facing 0 the x step is 0 and the y step is +4 before jitter.
                                byte nx = (byte) (memberTileX[slot] + nextRandomInRange(-step, step) + (facingDx[facing[slot]] << 2));
                                byte ny = (byte) (memberTileY[slot] + nextRandomInRange(-step, step) + (facingDy[facing[slot]] << 2));
                                if (moveCost(nx, ny, memberTileX[slot], memberTileY[slot], (byte) 4, true) == 99) {
                                    break;
                                }
                                if (isPassable(nx, ny, true)) {
                                    moveUnitTo(slot, nx, ny, false);
                                    break;
                                }
                            }
                        }
                    }
                    addMessage(150, memberX[0], memberY[0] - 2560);
                }
                // Redraws around camera[0], camera[1] once the tiles have changed.
                drawCentered(camera[0], camera[1]);
                if (op == 33) {
                    // Opcode 33 launches from the tile centre moved by 2560. When the rectangle is
                    // wider than tall it moves along y, plus when memberTileY[0] is below cy and
                    // minus otherwise; in the other case it moves along x by the same rule on
                    // memberTileX[0]. Message 149 follows.
                    int px = cx * 20 + 10 << 8;
                    int py = cy * 20 + 10 << 8;
                    if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) {
                        if (memberTileY[0] < cy) {
                            py += 2560;
                        } else {
                            py -= 2560;
                        }
                    } else if (memberTileX[0] < cx) {
                        px += 2560;
                    } else {
                        px -= 2560;
                    }
                    launchProjectile(px, py, nextRandomInRange(300, 330), pickSectorAngle(memberX[0], memberY[0], px, py, true), (byte) 3, 1500, 2560);
                    addMessage(149, memberX[0], memberY[0] - 2560);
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
    private static final boolean queueScriptsAt(byte side, int x, int y) {
        activeSide = side;
        int[] hits = new int[4];
        int count = 0;
        for (int i = 0; i < actionCount2; i++) {
            byte flags = actionTable[i][4];
            byte type = actionTable[i][6];
            int kind;
            // An entry qualifies only when enabled (bit 2) and carrying neither 0x10 nor 8. On
            // levels above 0, an entry whose first opcode is 8 is skipped while all three slots
            // are at full health (10 + healthUpgrade). Side 0 accepts any such entry; other sides
            // accept only entries starting with opcode 26 or 28, or with opcode 0 of kind 163, 164
            // or 166.
            if ((flags & 2) != 0 && (flags & 0x10) == 0 && (flags & 8) == 0 && (GameMenuScreen.currentLevel <= 0 || type != 8 || unitHealth[0] != 10 + healthUpgrade[0]
                    || unitHealth[1] != 10 + healthUpgrade[1] || unitHealth[2] != 10 + healthUpgrade[2]) && (side == 0 || type == 26 || type == 28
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
                pushScript(hits[i]);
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
                pushScript(hits[i]);
                found = true;
            }
        }
        return found;
    }

    /**
     * Copies entries from data starting at pos and returns the offset just past them. The first
     * byte is the entry count. Each entry is a six-byte header, then one opcode byte plus its
     * opcodeLengths operands for each of the header's byte-5 opcodes.
     */
    private static final short loadScriptEntries(byte[] data, short pos) {
        actionIndex = 0;
        // Null data leaves actionTable as it was and returns pos unchanged.
        if (data == null) {
            return pos;
        }
        short next = (short) (pos + 1);
        actionCount2 = data[pos] & 0xff;
        actionTable = null;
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
        otherGoalsLeft = 0;
        hostagesLeft = 0;
        mapGamesLeft = 0;
        reelGamesLeft = 0;
        hostagesToRescue = 0;
        mapGamesToWin = 0;
        reelGamesToWin = 0;
        countNodes();
        return next;
    }

    /**
     * Returns the operand count opcodeLengths lists for the opcode at pos, not counting the opcode byte;
     * loadScriptEntries adds that byte itself.
     */
    private static final int opcodeLength(byte[] code, int pos) {
        byte op = code[pos];
        byte len;
        if ((len = opcodeLengths[op]) >= 0) {
            return len;
        }
        return len;
    }
}
