/*
 * Keeps the map, camera and per-unit tables as static state and renders the tile map into an
 * off-screen image that is used as a wrap-around buffer. loadObjects parses a level's unit records
 * from a byte array into parallel per-unit arrays. setupView must run before any drawing, because
 * it creates the buffer and sets clipWidth, clipHeight, animTicks and gfx. After that,
 * drawViewport fills the buffer once through drawCentered and on later calls copies it to the
 * screen in four clipped pieces, while drawWrapped and drawTileArea redraw only strips or small
 * areas through drawTiles. updateCamera clamps the view centre to the map and reports whether it
 * moved, and setState stores a pending code and value that updateState later acts on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Progress {

    private static byte mapWidth;
    private static byte mapHeight;
    /**
     * Indexed [y][x]. drawTiles masks each entry with 255 and looks it up in spriteByTile.
     */
    public static byte[][] tileMap = (byte[][]) null;
    private static short[][] tileFlags = (short[][]) null;
    /**
     * Slots 0 and 1 hold the current view centre in pixels; slots 2 and 3 hold the previous
     * centre, which updateCamera saves.
     */
    private static int[] camera = new int[4];
    public static boolean[] flags = new boolean[5];
    public static byte[] dirDx2 = {1, 1, 0, -1, -1, -1, 0, 1};
    public static final short[] frameIds = {54, 54, 54, 54, 55, 55, 55, 55};
    private static int frameCounter = 0;
    private static byte cooldownA;
    private static Graphics graphics;
    /**
     * Maps a tile byte to a sprite id in the first drawTiles pass. A tile byte at or beyond the
     * array's length draws nothing.
     */
    private static short[] spriteByTile;
    public static byte autoAdvance;
    public static int score;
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
    private static int endX;
    private static int endY;
    private static int extraCols;
    /**
     * Number of extra tile rows that drawTiles scans on each side of a rectangle; extraCols does
     * the same for columns.
     */
    private static int elapsedTicks;
    private static int mapWidth2;
    private static int mapHeight2;
    /**
     * False means the back buffer must be fully redrawn before it can be copied to the screen.
     */
    public static boolean dirty = false;
    public static Image spriteSheet;
    public static Graphics gfx;
    /**
     * When true, drawTiles builds tiles from tileMap in two passes; when false, it reads
     * precomputed sprite ids from imageCache.
     */
    private static boolean soundOn;
    /**
     * Used by drawTiles and drawTileArea as the tile size in pixels, so it must not be zero or the
     * divisions throw.
     */
    private static int animTicks;
    public static final short[] spriteIds = {243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255};
    private static int[] unitTileX = new int[3];
    private static int[] unitTileY = new int[3];
    private static int[] unitTimers = new int[3];
    /**
     * One row per unit kind, indexed by unitKind. loadObjects reads column 1 as the base hit
     * points.
     */
    private static final byte[][] unitStats = {{18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50}, {0, 30, 2, 0, 50}};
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
    private static byte[] unitDirs;
    private static byte[] entityDir;
    private static int[] moveProgress;
    private static int[] focusTimer;
    private static byte[] attackCounter;
    private static int followPixelX;
    private static int followPixelY;
    private static byte bonusLevel;
    private static int comboE;
    private static boolean[] entityActed;
    private static byte[] unitState;
    private static byte[] enemyMode;
    private static short[] unitTargetIndex;
    private static int[] entityAttackAcc;
    private static int[] unitHp;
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
    private static long startTime = System.currentTimeMillis();
    public static byte actionPhase;
    private static int cameraX;
    private static int cameraY;
    private static byte[][] actionTable;
    private static int actionCount2;
    private static int[][] costMatrix = new int[20][3];
    private static short[] imageCache;
    public static boolean hasBoss;
    public static byte difficulty3;

    /**
     * Reads a unit count byte at offset, then one record per unit: tileX, tileY, kind, group, mode
     * and a flag byte, plus four objective bytes when flag bit 2 is set. It returns the offset
     * just past the last record. actionTable and actionCount2 must already be filled for the
     * target search to work, and kind must index a row of unitStats.
     */
    private static short loadObjects(byte[] data, short offset) {
        short pos = (short) (offset + 1);
        // The count is a signed byte, so a value above 127 reads as negative and the array
        // allocations below throw.
        unitCount = data[offset];
        cooldownA = (byte) unitCount;
        unitState = new byte[unitCount];
        enemyMode = new byte[unitCount];
        moveProgress = new int[unitCount];
        focusTimer = new int[unitCount];
        attackCounter = new byte[unitCount];
        dataB = new byte[unitCount];
        unitDirs = new byte[unitCount];
        distB = new int[unitCount];
        dataA = new byte[unitCount];
        unitTileXs = new byte[unitCount];
        unitTileYs = new byte[unitCount];
        cellX = new int[unitCount];
        cellY = new int[unitCount];
        unitKind = new int[unitCount];
        entityGroup = new byte[unitCount];
        entityPixelX = new int[unitCount];
        entityPixelY = new int[unitCount];
        objGoalX = new byte[unitCount];
        objGoalY = new byte[unitCount];
        objPathX = new byte[unitCount];
        objPathY = new byte[unitCount];
        unitHp = new int[unitCount];
        objFlagA = new boolean[unitCount];
        entityDir = new byte[unitCount];
        enemyFlag = new boolean[unitCount];
        enemyHidden = new boolean[unitCount];
        distA = new int[unitCount];
        unitTargetIndex = new short[unitCount];
        entityAttackAcc = new int[unitCount];
        gridA = new byte[unitCount][16];
        gridB = new byte[unitCount][16];
        dataC = new byte[unitCount];
        dataD = new byte[unitCount];
        entityActed = new boolean[unitCount];
        // These per-level trackers are reset every time units are loaded.
        bonusLevel = 0;
        comboE = -1;
        followPixelX = -1;
        followPixelY = -1;
        for (int i = 0; i < unitCount; i++) {
            unitTileXs[i] = data[pos++];
            unitTileYs[i] = data[pos++];
            // Units start at the centre of a 20-pixel cell. For example, tile (3,5) gives cell
            // centre (70,110).
            cellX[i] = (unitTileXs[i] * 20) + 10;
            cellY[i] = (unitTileYs[i] * 20) + 10;
            // Positions are stored with 8 fractional bits, so 70 becomes 17920.
            entityPixelX[i] = cellX[i] << 8;
            entityPixelY[i] = cellY[i] << 8;
            unitKind[i] = data[pos++];
            entityGroup[i] = data[pos++];
            enemyMode[i] = data[pos++];
            // -1 means the unit has no target; it is kept when flag bit 1 is clear or when no
            // entry qualifies.
            unitTargetIndex[i] = -1;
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
                        int dx = Math.abs(unitTileXs[i] - actionTable[j][0]);
                        int dy = Math.abs(unitTileYs[i] - actionTable[j][1]);
                        // The cast to byte wraps distances above 127 to negative values, and such
                        // values then compare as closer.
                        byte dist = (byte) isqrt(dx * dx + dy * dy);
                        if (dist < bestDist) {
                            unitTargetIndex[i] = j;
                            if (GameScreen.currentLevel == GameScreen.levelCount - 1) {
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
            unitState[i] = 0;
            dataA[i] = -1;
            dataB[i] = 99;
            entityDir[i] = (byte) nextRandomInRange(0, 7);
            // Mode 0 is stored as mode 2. Mode 3 is stored as mode 0 with unitState 2 and is
            // passed to releaseUnit straight away.
            if (enemyMode[i] == 0) {
                enemyMode[i] = 2;
            } else if (enemyMode[i] == 3) {
                unitState[i] = 2;
                enemyMode[i] = 0;
                releaseUnit(i);
            }
            // Hit points are the kind's base value plus 3 per difficulty step. For example, kind 4
            // at difficulty 2 gives 30 + 6 = 36, doubled to 72 on the last level.
            unitHp[i] = unitStats[unitKind[i]][1] + (difficulty3 * 3);
            if (GameScreen.currentLevel == GameScreen.levelCount - 1 && unitKind[i] == 4) {
                unitHp[i] <<= 1;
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
        switch (autoAdvance) {
            case 1:
                if (GameScreen.currentLevel == 0) {
                    alertActive = true;
                    autoAdvance = 2;
                    Engine.startPhase(7);
                    return;
                }
                updateScore();
                return;
            case 3:
                // Code 3 keeps alertActive set on every call. It sends a level event only when
                // score is 0 or more, so -1 means no event.
                alertActive = true;
                if (score > -1) {
                    GameScreen.onEvent(Engine.getLevelResourceId(score), -1);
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
        autoAdvance = state;
        score = value;
    }

    private static void setupView(int viewW, int viewH, int mapW, int mapH, int extra, int elapsedIn, boolean soundIn, int animIn) {
        // Without a boss, the next drawViewport call does a full redraw. With a boss, the current
        // dirty flag is kept.
        if (!hasBoss) {
            dirty = false;
        }
        clipWidth = viewW;
        clipHeight = viewH;
        endX = viewW >> 1;
        endY = viewH >> 1;
        extraCols = extra;
        elapsedTicks = elapsedIn;
        mapWidth2 = mapW;
        mapHeight2 = mapH;
        soundOn = soundIn;
        animTicks = animIn;
        // The buffer is exactly the view size. drawTiles and drawViewport wrap coordinates modulo
        // this size.
        spriteSheet = Image.createImage(viewW, viewH);
        if (spriteSheet == null) {
            spriteSheet = Image.createImage(viewW, viewH);
        }
        if (spriteSheet == null) {
            return;
        }
        gfx = spriteSheet.getGraphics();
        // The buffer starts filled with black, so areas that drawTiles skips show as black.
        gfx.setColor(0);
        gfx.fillRect(0, 0, viewW, viewH);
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
        if (spriteSheet == null) {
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
        int left = worldX - endX;
        int top = worldY - endY;
        int right = worldX + endX;
        int bottom = worldY + endY;
        if (left <= 0 && top <= 0) {
            // Both edges wrap before the buffer start. The buffer from its origin fills the
            // lower-right of the screen, and the copies shifted back by the buffer size fill the
            // left and top strips.
            graphics.setClip(dstX + (-left), dstY + (-top), clipWidth + left, clipHeight + top);
            graphics.drawImage(spriteSheet, dstX + (-left), dstY + (-top), 0);
            graphics.setClip(dstX, dstY + (-top), -left, clipHeight + top);
            graphics.drawImage(spriteSheet, (dstX + (-clipWidth)) - left, dstY + (-top), 0);
            graphics.setClip(dstX, dstY, -left, -top);
            graphics.drawImage(spriteSheet, (dstX + (-clipWidth)) - left, ((dstY + (-clipHeight)) - top) + 0, 0);
            graphics.setClip(dstX + (-left), dstY, clipWidth + left, -top);
            graphics.drawImage(spriteSheet, dstX + (-left), ((dstY + (-clipHeight)) - top) + 0, 0);
        } else if (left <= 0 && bottom >= clipHeight) {
            // overY is how far the view runs past the buffer bottom. The piece drawn up by overY
            // fills the top of the screen, and the buffer's top overY rows fill the bottom.
            int overY = bottom - clipHeight;
            graphics.setClip(dstX + (-left), dstY, clipWidth + left, clipHeight - overY);
            graphics.drawImage(spriteSheet, dstX + (-left), dstY + (-overY), 0);
            graphics.setClip(dstX, dstY, -left, clipHeight - overY);
            graphics.drawImage(spriteSheet, (dstX + (-clipWidth)) - left, dstY + (-overY), 0);
            graphics.setClip(dstX, (clipHeight - overY) + dstY, -left, overY);
            graphics.drawImage(spriteSheet, (dstX + (-clipWidth)) - left, (clipHeight - overY) + dstY, 0);
            graphics.setClip(dstX + (-left), (clipHeight - overY) + dstY, clipWidth + left, overY);
            graphics.drawImage(spriteSheet, dstX + (-left), (clipHeight - overY) + dstY, 0);
        } else if (right >= clipWidth && top <= 0) {
            // The mirror case of the one above, with the view running past the right edge and
            // starting above the top.
            int overX = right - clipWidth;
            graphics.setClip(dstX, dstY + (-top), clipWidth - overX, clipHeight + top);
            graphics.drawImage(spriteSheet, dstX + (-overX), dstY + (-top), 0);
            graphics.setClip((clipWidth - overX) + dstX, dstY + (-top), overX, clipHeight + top);
            graphics.drawImage(spriteSheet, (clipWidth - overX) + dstX, dstY + (-top), 0);
            graphics.setClip((clipWidth - overX) + dstX, dstY, overX, -top);
            graphics.drawImage(spriteSheet, (clipWidth - overX) + dstX, ((dstY + (-clipHeight)) - top) + 0, 0);
            graphics.setClip(dstX, dstY, clipWidth - overX, -top);
            graphics.drawImage(spriteSheet, dstX + (-overX), ((dstY + (-clipHeight)) - top) + 0, 0);
        } else {
            // For example, with worldX 180 and width 320: left is 20, right is 340 and overX2 is
            // 20. Buffer columns 20 to 319 land on screen 0 to 299, and columns 0 to 19 land on
            // screen 300 to 319.
            int overX2 = right - clipWidth;
            int overY2 = bottom - clipHeight;
            graphics.setClip(dstX, dstY, clipWidth - overX2, clipHeight - overY2);
            graphics.drawImage(spriteSheet, dstX + (-overX2), dstY + (-overY2), 0);
            graphics.setClip((clipWidth - overX2) + dstX, dstY, overX2, clipHeight - overY2);
            graphics.drawImage(spriteSheet, (clipWidth - overX2) + dstX, dstY + (-overY2), 0);
            graphics.setClip((clipWidth - overX2) + dstX, (clipHeight - overY2) + dstY, overX2, overY2);
            graphics.drawImage(spriteSheet, (clipWidth - overX2) + dstX, (clipHeight - overY2) + dstY, 0);
            graphics.setClip(dstX, (clipHeight - overY2) + dstY, clipWidth - overX2, overY2);
            graphics.drawImage(spriteSheet, dstX + (-overX2), (clipHeight - overY2) + dstY, 0);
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
        int tx = unitTileX[0];
        int ty = unitTileY[0];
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
        Engine.setDrawTarget(gfx);
        // Integer division truncates toward zero, so for negative coordinates startCol and
        // startRow begin one tile earlier.
        int tx0 = x0 / animTicks;
        int ty0 = y0 / animTicks;
        int tx1 = x1 / animTicks;
        int ty1 = y1 / animTicks;
        // The margins let tiles whose sprites overhang by their offsets still be drawn into the
        // rectangle.
        int spanX = (tx1 - tx0) + (extraCols << 1);
        int spanY = (ty1 - ty0) + (elapsedTicks << 1);
        int startCol = x0 < 0 ? -1 - extraCols : -extraCols;
        int startRow = y0 < 0 ? -1 - elapsedTicks : -elapsedTicks;
        // Pass 0 draws base tiles and pass 1 draws overlays. Without tileMap mode, pass is forced
        // to 1 so the loop runs only once.
        for (int pass = 0; pass < 2; pass++) {
            if (!soundOn) {
                pass = 1;
            }
            for (int row = startRow; row <= spanY; row++) {
                for (int col = startCol; col <= spanX; col++) {
                    int tileX = tx0 + col;
                    int tileY = ty0 + row;
                    int tileVal;
                    if (soundOn) {
                        int cellFlags = -1;
                        int cellVal;
                        if (tileX < 0 || tileY < 0 || tileX >= mapWidth2 || tileY >= mapHeight2) {
                            cellVal = -1;
                        } else {
                            cellVal = tileMap[tileY][tileX] & 255;
                            cellFlags = getCellValue((byte) tileX, (byte) tileY);
                            // An overlay is suppressed when the cell below it satisfies isTypeSix.
                            if (tileY < mapHeight - 1 && isTypeSix((byte) tileX, (byte) (tileY + 1))) {
                                cellFlags = -1;
                            }
                        }
                        int tileVal2 = pass == 0 ? (byte) cellVal : cellFlags;
                        if (pass == 0) {
                            int idx;
                            if ((idx = tileVal2 & 255) < spriteByTile.length) {
                                tileVal2 = spriteByTile[idx];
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
                    } else if (tileX < 0 || tileY < 0 || tileX >= mapWidth2 || tileY >= mapHeight2) {
                        // Cells outside the map draw sprite 712 in this mode, but draw nothing in
                        // tileMap mode.
                        tileVal = 712;
                    } else {
                        // imageCache is stored row-major with mapWidth2 entries per row.
                        tileVal = imageCache[(tileY * mapWidth2) + tileX];
                    }
                    // A negative id means nothing is drawn in this cell.
                    if (tileVal < 0) {
                        continue;
                    } else {
                        // Fields 0 to 3 of the sprite give its width, height and the X and Y
                        // offsets of its top-left corner.
                        int offX = Engine.getFieldValue(tileVal, 2);
                        int offY = Engine.getFieldValue(tileVal, 3);
                        int tileW = Engine.getFieldValue(tileVal, 0);
                        int tileH = Engine.getFieldValue(tileVal, 1);
                        int pixX = (tileX * animTicks) - offX;
                        int pixY = (tileY * animTicks) - offY;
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
                                setClipClamped(gfx, baseX + skipX, baseY + skipY, drawW, drawH);
                                Engine.drawSprite(baseX + offX, baseY + offY, tileVal);
                                // repeat the tile on the opposite edges where it crosses the buffer border
                                byte wraps = 0;
                                // For example, with clipWidth 320, baseX 310, skipX 0 and drawW
                                // 20, the sprite ends at 330. The 10 pixels past the edge are
                                // drawn again at x -10 and clipped to x 0 to 9.
                                if ((baseX + skipX) + drawW >= clipWidth) {
                                    if (baseX + skipX < clipWidth) {
                                        int prevClip = (baseX + skipX) + drawW;
                                        setClipClamped(gfx, 0, baseY + skipY, prevClip - clipWidth, drawH);
                                    } else {
                                        setClipClamped(gfx, (baseX + skipX) - clipWidth, baseY + skipY, drawW, drawH);
                                    }
                                    Engine.drawSprite((baseX - clipWidth) + offX, baseY + offY, tileVal);
                                    wraps = 1;
                                }
                                if ((baseY + skipY) + drawH >= clipHeight) {
                                    if (baseY + skipY < clipHeight) {
                                        int prevClip2 = (baseY + skipY) + drawH;
                                        setClipClamped(gfx, baseX + skipX, 0, drawW, prevClip2 - clipHeight);
                                    } else {
                                        setClipClamped(gfx, baseX + skipX, (baseY + skipY) - clipHeight, drawW, drawH);
                                    }
                                    Engine.drawSprite(baseX + offX, (baseY - clipHeight) + offY, tileVal);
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
                                    setClipClamped(gfx, srcX, srcY, srcW, srcH);
                                    Engine.drawSprite((baseX - clipWidth) + offX, (baseY - clipHeight) + offY, tileVal);
                                }
                            }
                        }
                    }
                }
            }
        }
        Engine.setDrawTarget(null);
    }

    /**
     * Redraws a 3 by 3 tile block centred on the given tile, cut to the current view. For example,
     * with 20-pixel tiles, tile (5,4) covers x 80 to 140 and y 60 to 120.
     */
    private static void drawTileArea(int tileCol, int tileRow) {
        Engine.setDrawTarget(gfx);
        int viewLeft = camera[0] - endX;
        int viewRight = (camera[0] + endX) - 1;
        int viewTop = camera[1] - endY;
        int viewBottom = (camera[1] + endY) - 1;
        int px0 = (tileCol * animTicks) - animTicks;
        int py0 = (tileRow * animTicks) - animTicks;
        int px1 = (px0 + animTicks) + (animTicks << 1);
        int py1 = (py0 + animTicks) + (animTicks << 1);
        // Nothing is drawn when the block lies outside the view the camera shows.
        if (px0 >= viewRight || py0 >= viewBottom || px1 <= viewLeft || py1 <= viewTop) {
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

}
