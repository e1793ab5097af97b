/*
 * Static state and drawing for a tile-map play screen. Map size, the tile grid, three fixed-size
 * per-unit arrays and a set of id-indexed entity arrays all live in static fields shared by every
 * method. Tile-geometry helpers (directionOf, wrapDirection, directionTile, moveCost,
 * isInBlockedArea) work in tile coordinates and read the map and actionTable. The drawing methods
 * turn world pixel positions into screen positions with toScreenCoord and draw sprites through
 * Utils. They then call drawRangeOverlay to repaint the tiles lying in front of a sprite. The
 * static graphics field must be set before any drawing method runs, because drawRangeOverlay
 * changes its clip.
 */
import javax.microedition.lcdui.Graphics;

public final class Progress
{

	private static byte mapWidth;
	private static byte mapHeight;

	public static byte[][] tileMap = null;
	private static short[][] tileFlags = null;
	private static int[] camera = new int[4];
	/**
	 * Eight entries, indexed by a facing value 0..7 (facing in drawUnit, entityDir in drawUnitAt),
	 * so every direction has its own badge.
	 */
	public static final short[] badgeSprites = {363, 365, 366, 362, 360, 361, 359, 364};
	/**
	 * Indexed by entityDir; directions 0..3 share the first sprite and 4..7 the second, and
	 * frameIds and cannonSpritesAlt below follow the same split.
	 */
	public static final short[] frameIdsB = {160, 160, 160, 160, 161, 161, 161, 161};
	public static final short[] frameIds = {54, 54, 54, 54, 55, 55, 55, 55};
	public static final short[] cannonSpritesAlt = {91, 91, 91, 91, 92, 92, 92, 92};
	private static int frameCounter = 0;
	private static int pendingMoves;
	private static Graphics graphics;
	public static short funds;
	public static int score;
	/**
	 * drawUnit clamps unitHealth to 0..12 before indexing this table, so it holds one sprite per
	 * health step.
	 */
	public static final short[] spriteIds = {243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255};
	private static int activeEntity = -1;
	private static byte actionCounter;
	/**
	 * Arrays of length 3 indexed by unit id in drawUnit; drawSelectionMarker reads slots 0 and 2
	 * of unitTarget, dying, isFrozen and flags2 directly.
	 */
	private static int[] enemyX = new int[3];
	private static int[] unitTileX = new int[3];
	private static int[] unitTileY = new int[3];
	private static byte[] unitTileX2 = new byte[3];
	private static byte[] unitTileY2 = new byte[3];
	private static boolean[] dying = new boolean[3];
	private static byte[] facing = new byte[3];
	private static byte[] flags2 = new byte[3];
	private static boolean[] enemyDead = new boolean[3];
	private static byte[] animFrame = new byte[3];
	private static boolean[] isFrozen = new boolean[3];
	private static int[] unitTimers = new int[3];
	private static short[] unitTarget = new short[3];
	private static short bestTarget;
	private static short cursorY;
	private static int alarmTimer2;
	private static boolean fastMode = false;
	private static int[] unitHealth = new int[3];
	public static byte[] difficulty2 = new byte[3];
	private static int[] roadCost = new int[3];
	private static byte actionType;
	/**
	 * Rotates or mirrors the offset from a to b into the frame of direction d, then reads a 9x9
	 * table. Even d uses solidTiles with column offset 4 and odd d uses passableTiles with offset
	 * 6; the row offset is always 2. Example: d=0, a=(5,5), b=(6,7) gives dx=1, dy=2, col=5,
	 * row=4, so it returns solidTiles[41]. Any offset outside the grid yields -1.
	 */
	private static byte directionTile(byte ax, byte ay, byte bx, byte by, byte d) {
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
	/**
	 * Each bannerIds table has eight rows indexed by facing direction and four columns that are
	 * animation frames, chosen by a counter divided by 150, modulo 4.
	 */
	private static short[][] bannerIds1 = {{310, 311, 312, 313}, {306, 307, 308, 309}, {314, 315, 316, 317}, {294, 295, 296, 297}, {298, 299, 300, 301}, {290, 291, 292, 293}, {286, 287, 288, 289}, {302, 303, 304, 305}};
	private static short[][] bannerIds2 = {{429, 430, 431, 432}, {425, 426, 427, 428}, {433, 434, 435, 436}, {413, 414, 415, 416}, {417, 418, 419, 420}, {409, 410, 411, 412}, {405, 406, 407, 408}, {421, 422, 423, 424}};
	private static short[][] bannerIds3 = {{394, 395, 396, 397}, {390, 391, 392, 393}, {398, 399, 400, 401}, {378, 379, 380, 381}, {382, 383, 384, 385}, {374, 375, 376, 377}, {370, 371, 372, 373}, {386, 387, 388, 389}};
	private static short[][] bannerIds4 = {{187, 188, 189, 190}, {183, 184, 185, 186}, {191, 192, 193, 194}, {171, 172, 173, 174}, {175, 176, 177, 178}, {167, 168, 169, 170}, {163, 164, 165, 166}, {179, 180, 181, 182}};
	private static short[][] bannerIds5 = {{81, 82, 83, 84}, {77, 78, 79, 80}, {85, 86, 87, 88}, {65, 66, 67, 68}, {69, 70, 71, 72}, {61, 62, 63, 64}, {57, 58, 59, 60}, {73, 74, 75, 76}};
	private static short[][] bannerIds6 = {{118, 119, 120, 121}, {114, 115, 116, 117}, {122, 123, 124, 125}, {102, 103, 104, 105}, {106, 107, 108, 109}, {98, 99, 100, 101}, {94, 95, 96, 97}, {110, 111, 112, 113}};
	private static short[][] bannerIds7 = {{150, 151, 152, 153}, {146, 147, 148, 149}, {154, 155, 156, 157}, {134, 135, 136, 137}, {138, 139, 140, 141}, {130, 131, 132, 133}, {126, 127, 128, 129}, {142, 143, 144, 145}};
	/**
	 * Evaluated once when the class loads; in the shown code it only decides whether the status
	 * bar sits at the top or the bottom of the screen.
	 */
	private static final boolean debugBuild = Utils.getDifficulty() != 1;
	/**
	 * Rows indexed by unitKind 0..6. drawUnitAt uses column 1 plus difficulty3*3 as a gauge
	 * maximum, doubled for kind 4 on the last level; e.g. kind 0 with difficulty3=2 gives 10+6=16.
	 */
	private static final byte[][] unitStats = {{18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50}, {0, 30, 2, 0, 50}};
	/**
	 * These arrays stay null until assigned; drawUnitAt indexes all of them with the same entity
	 * id, so they must have equal lengths.
	 */
	private static int[] unitKind;
	private static int[] cellX;
	private static int[] cellY;
	private static byte[] unitTileXs;
	private static byte[] unitTileYs;
	private static byte[] entityDir;
	private static int[] moveProgress;
	private static int[] focusTimer;
	private static byte[] unitState;
	private static byte[] enemyMode;
	private static short[] unitTargetIndex;
	private static int[] entityAttackAcc;
	private static int[] unitHp;
	private static boolean[] enemyFlag;
	private static boolean[] enemyHidden;
	private static int[] distA;
	private static int[] distB;
	/**
	 * actionIndices holds actionCount and bonusIndices holds bonusCount row numbers into
	 * actionTable, both read as unsigned bytes.
	 */
	private static byte[] actionIndices;
	private static byte[] bonusIndices;
	private static int actionCount;
	private static int bonusCount;
	private static byte[][] actionTable;
	public static int bonusCount2;
	public static boolean bonusOn;
	public static byte difficulty3;
	// walks a line between the two tiles and returns 99 when it is blocked
	private static byte moveCost(byte fromX, byte fromY, byte toX, byte toY, byte maxDist, boolean force) { byte dx = (byte) Math.abs((int)(fromX - toX)); byte dy = (byte) Math.abs((int)(fromY - toY)); if (!force && (dx > maxDist || dy > maxDist)) return 99; int swap = toY - fromY; int d; if (swap < 0) {d = -1; swap = -swap;} else {d = 1;} int swap2 = toX - fromX; byte cost; if (swap2 < 0) {cost = -1; swap2 = -swap2;} else {cost = 1;} swap <<= 1; swap2 <<= 1; int r; if (swap2 > swap) { r = swap - (swap2 >> 1); while (fromX != toX) { if (r >= 0) { fromY += d; r -= swap2; } fromX += cost; r += swap; if (force) { if (isInBlockedArea(fromX, fromY)) return 99;} else { byte tc = tileValue(fromX, fromY); if (tc == 1 || tc == 7 || tc == 6) return 99; } } return (byte) (dx + (dy * 40) / 100); } else { r = swap2 - (swap >> 1); while (fromY != toY) { if (r >= 0) { fromX += cost; r -= swap; } fromY += d; r += swap2; if (force) { if (isInBlockedArea(fromX, fromY)) return 99; } else { if (tileValue(fromX, fromY) == 1 || getTileCost(fromX, fromY) == 7 || tileValue(fromX, fromY) == 6) return 99; } } return (byte) (dy + (dx * 40) / 100); } }
	/**
	 * Returns true when the tile lies inside an inclusive rectangle. That is either a bonus row
	 * with flag bit 0x20 in byte 4 and unsigned corners in bytes 7..10, or an action row whose
	 * byte 6 is 28 with flag bit 2, using signed corners in bytes 0..3. moveCost calls this
	 * instead of reading tile values when force is set.
	 */
	private static boolean isInBlockedArea(byte tx, byte ty)
	{
		for (int i = 0; i < bonusCount; i++) {
			int idx = bonusIndices[i] & 0xFF;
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
	 * Draws one of the three units at pixel position unitTileX/unitTileY, with the health sprite,
	 * base sprite 38, then direction banners and the foreground tiles in front of it.
	 */
	private static void drawUnit(int id)
	{
		int x = toScreenCoord( unitTileX[id], false );
		int y = toScreenCoord( unitTileY[id], true );
		// Clamps health into the spriteIds range, so 15 becomes 12 and -3 becomes 0.
		int h = unitHealth[id] > spriteIds.length - 1 ? spriteIds.length - 1 : unitHealth[id] < 0 ? 0 : unitHealth[id];

		if ( animFrame[id] != 0 )
		{
			// A nonzero animFrame replaces one coordinate with the centre of the unit's tile
			// (unitTileY2 or unitTileX2), snapping that axis to the grid.
			if ( animFrame[id] == 2 )
			{
				y = toScreenCoord( 20 * unitTileY2[id] + 10, true );
			}
			else if ( animFrame[id] == 1 )
			{
				x = toScreenCoord( 20 * unitTileX2[id] + 10, false );
			}

			if ( h == -1 )
			{
				drawGauge( x, y - 32, 20, 10, 10 + ((int) difficulty2[id]), (int) unitHealth[id] );
			}
			else
			{
				Utils.drawSprite( x, y + 32-5, spriteIds[h] );
			}
		}
		else
		{
			if ( h == -1 )
			{
				if ( unitHealth[id] <= 0 )
				{
					Utils.drawSprite( x, y, 243 );
				}
				else
				{
					drawGauge( x, y - 32, 20, 10, 10 + ((int) difficulty2[id]), unitHealth[id] );
				}
			}
			else
			{
				Utils.drawSprite( x, y, spriteIds[h] );
			}

			Utils.drawSprite( x, y, 38 );

			if ( unitHealth[id] > 0 )
			{
				// Animation frame from roadCost, e.g. 450/150=3, so frame 3; it advances only
				// while dying is set, otherwise the first frame is used.
				int fr = roadCost[id] / 150 % 4;

				if ( !dying[id] )
				{
					fr = 0;
				}

				Utils.drawSprite( x, y, bannerIds1[facing[id]][fr] );
				Utils.drawSprite( x, y, bannerIds2[facing[id]][fr] );

				// The third banner layer appears only in fastMode.
				if ( fastMode )
				{
					Utils.drawSprite( x, y, bannerIds3[facing[id]][fr] );
				}

				// The badge shows only while the unit is frozen and its timer is above 80.
				if( isFrozen[id] && unitTimers[id] > 80 )
				{
					Utils.drawSprite( x, y, badgeSprites[ facing[id] ] );
				}

				// Repaints the columns left of, under and right of the unit starting one row
				// below, so that foreground tiles overlap the sprite.
				drawRangeOverlay(unitTileX2[id], (byte)(unitTileY2[id] + 1), x, false);
				drawRangeOverlay((byte)(unitTileX2[id] - 1), (byte)(unitTileY2[id] + 1), x, false);
				drawRangeOverlay((byte)(unitTileX2[id] + 1), (byte)(unitTileY2[id] + 1), x, false);
			}
			else
			{
				Utils.drawSprite( x, y, bannerIds1[facing[id]][0] );
				Utils.drawSprite( x, y, bannerIds2[facing[id]][0] );
			}
		}
	}

	// redraws the tiles below a sprite so that they cover it again
	private static void drawRangeOverlay(byte bx, byte by, int screenX, boolean skipFirst)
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

			// With skipFirst the columns bx-1..bx+1 are scanned, otherwise only bx.
			for ( int dx = skipFirst ? -1 : 0; dx < ( skipFirst ? 2 : 1 ); dx++ )
			{
				byte col = (byte) ( bx + dx );
				byte tileRow = (byte) ( by + row );

				if ( col < 0 || col >= mapWidth || tileRow < 0 || tileRow >= mapHeight )
				{
					break;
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

						if ( tileMap[tileRow + g][col] != findValueIndex(450) && ( col <= 1 || tileMap[tileRow + g][bx - 1] != findValueIndex(450) ) && ( col >= mapWidth - 1 || tileMap[tileRow + g][bx + 1] != findValueIndex(450) ) )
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

				int cost = getCellType( col, tileRow );

				// Only tiles whose value is 1 or 5, or that isTypeSix accepts, are redrawn, and
				// cell type 786 is never drawn.
				if ( ( tileValue( col, tileRow ) == 1 || tileValue( col, tileRow ) == 5 || isTypeSix( col, tileRow ) ) && cost != 786 )
				{
					Utils.drawSprite( toScreenCoord( 20 * col, false ), toScreenCoord( 20 * tileRow, true ), cost );

					visible = true;
				}

				// Also redraws the cell values of the left, centre and right neighbours except the
				// listed ids, but only a centre hit keeps the downward walk going.
				for ( int i3 = -1; i3 < 2; i3++ )
				{
					if ( col + i3 < 0 || col + i3 >= mapWidth || tileRow < 0 || tileRow >= mapHeight || !isFlagClear( (byte) ( col + i3 ), tileRow ) )
					{
						break;
					}

					int treeIdx;

					if ( ( treeIdx = getCellValue( (byte) ( col + i3 ), tileRow ) ) > 0 && treeIdx != 445 && treeIdx != 476 && treeIdx != 607 && treeIdx != 608 && treeIdx != 609 )
					{
						Utils.drawSprite( toScreenCoord( 20 * ( col + i3 ), false ), toScreenCoord( 20 * tileRow, true ), treeIdx );

						if ( i3 == 0 )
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
	 * actionTable row bestTarget, and any other value uses cursorY as a linear tile index. Nothing
	 * is drawn when all three are -1 or flags2[2] is 1.
	 */
	private static void drawSelectionMarker()
	{
		if ( unitTarget[0] == -1 && cursorY == -1 && bestTarget == -1 )
		{
			return;
		}

		if ( flags2[2] == 1 )
		{
			return;
		}

		int trg = 0;
		int trg2 = 0;
		int i = 0;
		int i2 = 0;

		if ( actionType == 0 || actionType == 1 )
		{
			i = unitTarget[0];

			if ( unitTarget[0] == -1 || unitHp[unitTarget[0]] < 1 )
			{
				return;
			}
		}
		else if ( actionType == 3 )
		{
			i = bestTarget;
		}
		else
		{
			i = cursorY;
		}

		switch ( actionType )
		{
			case 0:
				trg2 = toScreenCoord( cellX[i], false );
				trg = toScreenCoord( cellY[i] - 10 + 4, true );
				// Pulse offset: the angle is (1000-alarmTimer2)/1000 of 180 degrees in 16.16 fixed
				// point, so alarmTimer2=500 gives 90 degrees; its cosine shifted right by 6, plus
				// 6, spaces the four arrows.
				int s = ( Game.cosDegrees( ( 1000 - alarmTimer2 << 16 ) / 1000 * 180 >> 16 ) >> 6 ) + 6;

				if ( dying[0] || isFrozen[0] )
				{
					// The spacing doubles while unit 0 is dying or frozen and is capped at 18
					// pixels.
					s <<= 1;
				}

				if ( s > 18 )
				{
					s = 18;
				}

				Utils.drawSprite( trg2 + s, trg, 270 );
				Utils.drawSprite( trg2 - s, trg, 273 );
				Utils.drawSprite( trg2, trg + s, 272 );
				Utils.drawSprite( trg2, trg - s, 271 );

				return;
			case 3:
				// Centre of the action row's tile from unsigned bytes 0 and 1, then falls into
				// case 1, which overrides the position only when actionType is 1.
				trg2 = toScreenCoord( 20 * ( actionTable[i][0] & 0xff ) + 10, false );
				trg = toScreenCoord( 20 * ( actionTable[i][1] & 0xff ) + 10, true );
				// falls through to draw the marker
			case 1:
				if ( actionType == 1 )
				{
					trg2 = toScreenCoord( cellX[i], false );
					trg = toScreenCoord( cellY[i], true );
				}

				Utils.drawSprite( trg2, trg, 274 );
				Utils.drawSprite( trg2, trg, 275 );
				Utils.drawSprite( trg2, trg, 276 );
				Utils.drawSprite( trg2, trg, 277 );
				return;
			case 2:
				// Splits the linear index into tile coordinates; e.g. mapWidth 16 and i=37 give
				// (5,2).
				int tx = i % mapWidth;
				int ty = i / mapWidth;
				int tx2 = toScreenCoord( 20 * tx + 10, false );
				int ty2 = toScreenCoord( 20 * ty + 10, true );

				// Cell values 778 and 780 spread the four corners over a 2x2 block reaching up and
				// right, or up and left; any other cell puts all four on one tile.
				if ( ( i2 = getCellValue( (byte) tx, (byte) ty ) ) == 778 )
				{
					Utils.drawSprite( tx2 + 20, ty2 - 20, 278 );
					Utils.drawSprite( tx2, ty2 - 20, 279 );
					Utils.drawSprite( tx2 + 20, ty2, 280 );
					Utils.drawSprite( tx2, ty2, 281 );
					break;
				}

				if ( i2 == 780 )
				{
					Utils.drawSprite( tx2, ty2 - 20, 278 );
					Utils.drawSprite( tx2 - 20, ty2 - 20, 279 );
					Utils.drawSprite( tx2, ty2, 280 );
					Utils.drawSprite( tx2 - 20, ty2, 281 );
					break;
				}

				Utils.drawSprite( tx2, ty2, 278 );
				Utils.drawSprite( tx2, ty2, 279 );
				Utils.drawSprite( tx2, ty2, 280 );
				Utils.drawSprite( tx2, ty2, 281 );
				break;
			default:
				break;
		}
	}

	private static void drawStatusBar()
	{
		// The status bar sits at y 10 or 230, and the counter text moves 6 pixels down or up to
		// match.
		int i = debugBuild ? 10 : 230;

		Utils.setFont( 26, 0 );
		Utils.drawString( String.valueOf( actionCounter ), 0, 1, 318, i + ( debugBuild ? 6 : -6 ), 40 );
		// The icon sits 10 pixels left of the right-aligned counter text, using the width measured
		// with the current font.
		Utils.drawSprite( 320 - Utils.stringWidth( Utils.getFont(), String.valueOf( actionCounter ), 0, 1 ) - 10, i, 283 );

		// The timer is drawn only while bonusOn is set and bonusCount2 is positive.
		if ( bonusOn && bonusCount2 > 0 )
		{
			drawTime( 30, i, bonusCount2 );
		}
	}

	/**
	 * Draws an entity in one of three ways: a dead sprite by kind and direction when hp is below
	 * 1, the full animated body for states other than 2 and 3, or a fixed pose for states 2 and 3.
	 */
	private static void drawUnitAt( int id )
	{
		int x = toScreenCoord( cellX[id], false );
		int y = toScreenCoord( cellY[id], true );

		if ( unitHp[id] < 1 )
		{
			switch (unitKind[id])
			{
				case 1:
					Utils.drawSprite( x, y, frameIds[entityDir[id]] );
					break;

				case 4:
					Utils.drawSprite( x, y, cannonSpritesAlt[entityDir[id]] );
					break;

				case 6:
					Utils.drawSprite( x, y, 369 );
					break;

				default:
					Utils.drawSprite( x, y, frameIdsB[entityDir[id]] );
					break;
			}

			drawRangeOverlay( unitTileXs[id], unitTileYs[id], x, true );
			drawRangeOverlay( unitTileXs[id], (byte)(unitTileYs[id] + 1), x, true );
		}
		else if ( unitState[id] != 2 && unitState[id] != 3 )
		{
			Utils.drawSprite( x, y, 38 );
			// Same frame rule as drawUnit, driven by moveProgress and animated only while
			// enemyHidden is set.
			int i = moveProgress[id] / 150 % 4;

			if ( !enemyHidden[id] )
			{
				i = 0;
			}

			switch (unitKind[id])
			{
				case 1:
					Utils.drawSprite( x, y, bannerIds4[entityDir[id]][i] );
					Utils.drawSprite( x, y, bannerIds6[entityDir[id]][i] );
					break;

				case 4:
					Utils.drawSprite( x, y, bannerIds4[entityDir[id]][i] );
					Utils.drawSprite( x, y, bannerIds7[entityDir[id]][i] );
					break;

				case 6:
					Utils.drawSprite( x, y, 368 );
					break;

				default:
					Utils.drawSprite( x, y, bannerIds4[entityDir[id]][i] );
					Utils.drawSprite( x, y, bannerIds5[entityDir[id]][i] );
					break;
			}

			if ( enemyMode[id] == 4 )
			{
				// Orbit angle is focusTimer/1000 of a full turn in 16.16 fixed point; e.g. 250
				// gives 90 degrees, and sprite 404 is used for the first half-turn, 403 for the
				// second.
				int j = ( Math.abs( focusTimer[id] << 16 ) / 1000 * 360 >> 16) % 360;

				Utils.drawSprite( x + ( Game.sinDegrees( j ) >> 5 ), y + ( Game.cosDegrees( j ) >> 6 ) - 20, 403 + ( j < 180 ? 1 : 0) );
			}

			drawRangeOverlay( unitTileXs[id], (byte)(unitTileYs[id] + 1), x, true );

			// Extra marker on the entity named by unitTarget[2] while flags2[2] is 1.
			if ( flags2[2] == 1 && id == unitTarget[2] )
			{
				Utils.drawSprite( x, y, 342 );
			}

			if ( enemyMode[id] != 4 )
			{
				if ( distB[id] > 0 )
				{
					Utils.drawSprite( x, y, 50 );
				}
			}

			if ( unitState[id] == 1 )
			{
				drawGauge( x, y - 32, 20, 10, (unitStats[unitKind[id]][1] + difficulty3 * 3) << ( Game.level == Game.levelCount - 1 && unitKind[id] == 4 ? 1 : 0), unitHp[id] );

				// When the unit targets an action row without flag bit 16, a second gauge over
				// that tile shows 3000 minus entityAttackAcc out of 3000.
				if ( unitTargetIndex[id] > -1 && ( actionTable[unitTargetIndex[id]][4] & 16 ) == 0 )
				{
					byte targetTileXs = (byte) ( actionTable[unitTargetIndex[id]][0] & 0xff );
					byte targetTileYs = (byte) ( actionTable[unitTargetIndex[id]][1] & 0xff );
					int tx = toScreenCoord( 20 * targetTileXs + 10, false );
					int ty = toScreenCoord( 20 * targetTileYs + 10, true );

					ty -= 27;
					drawGauge( tx, ty, 20, 10, 3000, 3000 - entityAttackAcc[id] );
				}
			}

			// The badge appears only when enemyFlag is set and distA exceeds 80.
			if ( enemyFlag[id] && distA[id] > 80 )
			{
				Utils.drawSprite( x, y, badgeSprites[entityDir[id]] );
			}
		}
		else
		{
			if (unitKind[id] != 6)
			{
				if (unitState[id] == 2)
				{
					// The active entity gets a separate state-2 sprite, and the pie below marks
					// its progress.
					if ( id == activeEntity )
					{
						switch (unitKind[id])
						{
							case 1:
								Utils.drawSprite( x, y, 52 );
								break;

							case 4:
								Utils.drawSprite( x, y, 89 );
								break;

							default:
								Utils.drawSprite( x, y, 158 );
								break;
						}
					}
					else
					{
						switch (unitKind[id])
						{
							case 1:
								Utils.drawSprite( x, y, 56 );
								break;

							case 4:
								Utils.drawSprite( x, y, 93 );
								break;

							default:
								Utils.drawSprite( x, y, 195 );
								break;
						}
					}
				}
				else
				{
					switch (unitKind[id])
					{
						case 1:
							Utils.drawSprite( x, y, 53 );
							break;

						case 4:
							Utils.drawSprite( x, y, 90 );
							break;

						default:
							Utils.drawSprite( x, y, 159 );
							break;
					}
				}
			}
			else
			{
				Utils.drawSprite( x, y, 368 );
			}

			// progress pie above the active unit
			if ( id == activeEntity )
			{
				// Maps focusTimer/3000 to 0..90 degrees, e.g. 1500 gives 45, and uses its cosine
				// modulo 360 as the filled arc. A 14-pixel dark disc is drawn first, then a
				// 10-pixel coloured wedge inside it.
				int arc = Game.cosDegrees( ( focusTimer[id] << 16 ) / 3000 * 90 >> 16 ) % 360;

				graphics.setColor( 0 );
				graphics.fillArc( x - 8, y - 39, 14, 14, 0, 360 );
				graphics.setColor( 43520 );
				graphics.fillArc( x - 6, y - 37, 10, 10, 0, arc );
			}

			drawRangeOverlay( unitTileXs[id], (byte)(unitTileYs[id] + 1), x, true );
		}
	}
}
