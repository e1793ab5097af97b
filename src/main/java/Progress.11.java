/*
 * Runs one tile-map game screen whose state is held entirely in static fields, with `phase`
 * choosing which mode is active: 1 is normal play, 2 shows the action menu, 6 a dialog and 7 a
 * timed move-area preview. The action menu is a cycle of calls. buildMenu fills `actionKinds` and
 * a default highlight, handleInput moves the highlight or runs the chosen entry, drawMenu renders
 * it, and resetMenu clears it. computeMoveArea marks a rectangle of tiles and starts a countdown
 * that advanceStep drains before writing the marks into `tileFlags`. drawPreview and drawBoard
 * draw the current shot and a centred overview of the map.
 */
import javax.microedition.lcdui.Graphics;

/** the game*/
public final class Progress {
	/**
	 * Values used in this code: 1 normal play, 2 menu open, 6 dialog shown, 7 move-area countdown
	 * running.
	 */
	public static int phase;
	private static byte mapWidth, mapHeight;
	public static byte tileMap[][] = null;
	private static short tileFlags[][] = null;
	/**
	 * Only entries 0 and 1 are read here; they are passed to drawCentered whenever the map
	 * markings change.
	 */
	private static int camera[] = new int[4];
	public static boolean flags[] = new boolean[5];
	/**
	 * Indexed by the 0..7 value in `facing`; gives the launch angle in degrees in 45-degree steps.
	 */
	private static final short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};
	public static final short frameIds[] = {54, 54, 54, 54, 55, 55, 55, 55};
	private static int cellSize;
	private static int frameCounter = 0;
	private static byte cursorIndex, cooldownE;
	private static Graphics graphics;
	public static Graphics screenGraphics;
	private static byte m_actionCounter;
	private static int enemyX[] = new int[3];
	private static int enemyY[] = new int[3];
	private static byte unitTileX2[] = new byte[3];
	private static byte unitTileY2[] = new byte[3];
	private static byte facing[] = new byte[3];
	private static byte animFrame[] = new byte[3];
	private static int unitTimers[] = new int[3];
	private static short unitTarget[] = new short[3];
	/**
	 * handleInput and closeMessage each consume a click once and clear this flag, so one press
	 * acts only once.
	 */
	private static boolean m_leftClick, m_wait;
	private static byte pathStep[];
	private static boolean fastMode = false;
	private static int unitHealth[] = new int[3];
	private static byte moveDx[] = new byte[4];
	private static byte lastAttackInfo[] = new byte[4];
	private static byte actionType;
	private static final byte[] dirDeltaY = {0, -1, -1, -1, 0, 1, 1, 1};
	private static final byte dirDy[] = {1, 1, 0, -1, -1, -1, 0, 1};
	private static final byte costTable[] = {20, 50, 30, 40, 40};
	private static final byte attackRanges[] = {2, 1, 1, -99};
	private static final byte attackBounds[] = {4, 2, 2, 3};
	private static final byte damageSteps[] = {2, 3, 4, -1};
	private static byte[] entityGroup;
	private static byte[] unitTileXs;
	private static byte[] unitTileYs;
	private static byte[] unitState;
	private static int[] unitHp;
	private static int unitCount;
	private static long startTime;
	static {
		startTime = System.currentTimeMillis();
	}
	private static byte actionIndices[];
	private static int actionCount;
	private static byte actionTable[][];
	/**
	 * projX, projY, velX and velY are fixed-point with 8 fractional bits, so `>> 8` gives whole
	 * units; subState picks the drawPreview case.
	 */
	private static int subState, projX, projY, velX, velY, projSpeed, angle, altitude;
	public static int bonusCount2;
	public static boolean bonusOn;
	/**
	 * Slot i holds action id i when the entry is offered and -1 when it is not; buildMenu always
	 * sets slot 0 to 0 (wait).
	 */
	private static byte[] actionKinds;
	/**
	 * Id of the highlighted menu entry; 0 means wait.
	 */
	private static byte bonusType;
	private static int bonusX, bonusY;
	private static boolean bonusActive, actionPending;
	private static final int[] bonusCosts;
	/**
	 * Bounds of the move-area rectangle: x runs over [flagA, flagC) and y over [flagB, flagD),
	 * both half-open.
	 */
	private static byte flagA, flagB, flagC, flagD;
	/**
	 * Row-major marks with index y * mapWidth + x, filled by computeMoveArea and read by
	 * advanceStep.
	 */
	private static boolean[] flagsArray;
	/**
	 * Countdown for phase 7; advanceStep commits the marks once this drops below zero.
	 */
	static private int flagCount;
	
	/** Draws the aiming / flight preview of the current shot. */
	private static final void drawPreview() {
		// Case 0 draws nothing; cases 4 and 5 fill the whole 320x240 screen with white.
		switch (subState) {
		case 0:
			break;

		case 1:

			{
				int cx = projX >> 8;
				int cy = projY >> 8;
				// The +90 degree offset into the same table gives the horizontal component, and
				// the plain angle gives the vertical one.
				int ax = GameScreen.sinTable[(angle + 90) % 360];
				int ay = GameScreen.sinTable[angle];
				// Both components are divided by 8 to get the length of the aim line in whole
				// units.
				int gspd = ax >> 3;
				int dy = ay >> 3;
				int vx = gspd;
				int vy = dy;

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
				int cx = projX >> 8;
				int cy = projY >> 8;
				int vx = velX >> 8;
				int vy = velY >> 8;
				// dx is the length of the aim vector, and velX / dx is the unit direction times
				// 256.
				int dx = isqrt(vx * vx + vy * vy);
				int ax = velX / dx;
				int ay = velY / dx;
				// part of the aim line covered by the current power
				int dy = ax * (projSpeed << 1) * dx >> 18;
				// ax is reused here to hold the vertical part of the red segment.
				ax = ay * (projSpeed << 1) * dx >> 18;
				graphics.setColor(0xff0000);
				graphics.drawLine(toScreenCoord(cx, false), toScreenCoord(cy, true), toScreenCoord(cx + dy, false),
						toScreenCoord(cy + ax, true));
				graphics.setColor(0x00ff00);
				// Green covers the rest of the line, from the end of the red power segment to the
				// full aim length.
				graphics.drawLine(toScreenCoord(cx + dy, false), toScreenCoord(cy + ax, true),
						toScreenCoord(cx + (velX >> 8), false), toScreenCoord(cy + (velY >> 8), true));
			}
			break;

		case 3:
			{
				int cx = projX >> 8;
				int cy = projY >> 8;
				graphics.setColor(0x222222);
				// A 3x3 box centred on the ground position acts as the shadow.
				graphics.fillRect(toScreenCoord(cx, false) - 1, toScreenCoord(cy, true) - 1, 3, 3);
				// altitude is taken off the fixed-point y before the shift, so the sprite rises
				// above the shadow as altitude grows.
				Utils.drawSprite(toScreenCoord(cx, false) - 1, toScreenCoord(projY - altitude >> 8, true) - 1, 207);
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
		bonusCount2 -= amount;
		// Once the count drops below zero, every later call while it stays negative calls setState
		// again.
		if (bonusCount2 < 0) {
			setState((byte) 3, 178);
			bonusOn = false;
		}
	}
	
	private static void buildMenu() {
		// While a pending action has a shot in progress, the menu is not opened and phase is left
		// unchanged.
		if (actionPending && subState != 0) {
			return;
		}
		clearMessages();
		actionKinds[0] = 0;
		if (bonusActive) {
			// eqD is 1 when the selected line is exactly diagonal or has zero length. (2,3)->(5,6)
			// gives |3| == |3| and eqD 1; (2,3)->(6,3) gives 4 != 0 and eqD 0.
			int eqD = (Math.abs(actionTable[bonusX][0] - actionTable[bonusX][2]) == Math.abs(actionTable[bonusX][1] - actionTable[bonusX][3])) ? 1 : 0;
			actionKinds[1] = 1;
			actionKinds[2] = 2;
			// Entry 3 needs a remaining counter and no shot in flight. On a diagonal line it also
			// needs a nonzero animFrame[0].
			if (m_actionCounter > 0 && subState == 0 && (animFrame[0] == 0 && eqD == 0 || animFrame[0] != 0)) {
				actionKinds[3] = 3;
			}
			if (eqD == 0) {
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
			if (m_actionCounter > 0 && subState == 0 && animFrame[0] == 0) {
				actionKinds[3] = 3;
			}
			// Entry 4 needs a target index, actionType 0, a target in state 0 and unitHealth[2]
			// above zero.
			if (unitTarget[0] != -1 && actionType == 0 && unitState[unitTarget[0]] == 0 && unitHealth[2] > 0) {
				actionKinds[4] = 4;
			} else {
				actionKinds[4] = -1;
			}
		}

		// The default highlight is slot 1 when an action is pending and the wait slot otherwise.
		bonusType = actionPending ? actionKinds[1] : actionKinds[0];
		phase = 2;
		Utils.requestRepaint();
	}

	private static void handleInput() {
		// A click runs the highlighted entry; without a click, only the direction keys are
		// handled.
		if (m_leftClick) {
			m_leftClick = false;
			if (bonusType == 0) {
				// Wait returns before resetMenu, so the menu kinds and mode flags stay as they
				// are.
				m_wait = true;
				if (bonusActive) {
					actionTable[bonusX][4] |= 2;
				}
				Utils.requestRepaint();
				return;
			} else if (bonusActive) {
				applyMove(bonusType);
				// applyMove can enter phase 7 through computeMoveArea, and that phase must not be
				// overwritten.
				if (phase != 7) {
					phase = 1;
				}
			} else if (actionPending) {
				if (bonusType == 1) {
					initLevel(-1, -1);
				} else if (bonusType == 2) {
					// Columns 7 and 8 are masked with 255 so that stored bytes 128-255 are read as
					// positive values.
					initReels(actionTable[bonusY][7] & 255, actionTable[bonusY][8] & 255);
				} else if (bonusType == 3) {
					startLevel(actionTable[bonusY][7] & 255, actionTable[bonusY][8] & 255);
				}
			} else if (bonusType == 1) {
				phase = 6;
				Utils.showDialog(1, Utils.getText(73), 0);
				if (flags[3]) {
					flags[3] = false;
					showStateMessage();
				}
			} else if (bonusType == 2) {
				fastMode = !fastMode;
				phase = 1;
			} else if (bonusType == 3) {
				launchProjectile(enemyX[0], enemyY[0], 0, directionAngles[facing[0]], (byte) 1, 0, 0x1400);
				phase = 1;
			} else if (bonusType == 4) {
				updateWanderer();
				phase = 1;
			}
			// Every executed entry except wait clears the menu.
			resetMenu();
			return;
		}
		// move the menu selection with the direction keys
		if (Progress.pickSpecialType() != -1) {
			// Codes 0, 2, 4 and 6 are the four directions. Slot 0 is the centre and slots 3, 4, 1
			// and 2 lie around it; a move happens only when the target slot's kind is not -1. From
			// slot 0, direction 2 moves to slot 4 if it is offered.
			switch (Progress.pickSpecialType()) {
			case 0:
				if (bonusType == actionKinds[0] && actionKinds[3] > -1) {
					bonusType = actionKinds[3];
				} else if (bonusType == actionKinds[1] && actionKinds[0] > -1) {
					bonusType = actionKinds[0];
				} else if (bonusType == actionKinds[4] && actionKinds[3] > -1) {
					bonusType = actionKinds[3];
				} else if (bonusType == actionKinds[2] && actionKinds[3] > -1) {
					bonusType = actionKinds[3];
				}
				break;
			case 2:
				if (bonusType == actionKinds[0] && actionKinds[4] > -1) {
					bonusType = actionKinds[4];
				} else if (bonusType == actionKinds[1] && actionKinds[4] > -1) {
					bonusType = actionKinds[4];
				} else if (bonusType == actionKinds[2] && actionKinds[0] > -1) {
					bonusType = actionKinds[0];
				} else if (bonusType == actionKinds[3] && actionKinds[4] > -1) {
					bonusType = actionKinds[4];
				}
				break;
			case 4:
				if (bonusType == actionKinds[0] && actionKinds[1] > -1) {
					bonusType = actionKinds[1];
				} else if (bonusType == actionKinds[2] && actionKinds[1] > -1) {
					bonusType = actionKinds[1];
				} else if (bonusType == actionKinds[3] && actionKinds[0] > -1) {
					bonusType = actionKinds[0];
				} else if (bonusType == actionKinds[4] && actionKinds[1] > -1) {
					bonusType = actionKinds[1];
				}
				break;
			case 6:
				if (bonusType == actionKinds[0] && actionKinds[2] > -1) {
					bonusType = actionKinds[2];
				} else if (bonusType == actionKinds[1] && actionKinds[2] > -1) {
					bonusType = actionKinds[2];
				} else if (bonusType == actionKinds[3] && actionKinds[2] > -1) {
					bonusType = actionKinds[2];
				} else if (bonusType == actionKinds[4] && actionKinds[0] > -1) {
					bonusType = actionKinds[0];
				}
				break;
			default:
				break;
			}
			Utils.requestRepaint();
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
			addPathNode(bonusX);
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
				if (sy < unitTileY2[0]) {
					flagA = (byte) (sx - 4);
					flagC = (byte) (sx + 5);
					flagB = (byte) (sy - 6);
					flagD = (byte) (sy);
				} else {
					flagA = (byte) (sx - 4);
					flagC = (byte) (sx + 5);
					flagB = (byte) (sy + 1);
					flagD = (byte) (sy + 7);
				}
			} else {
				// For a mostly vertical line, the area is 9 rows starting one below the start,
				// with 6 columns on the side away from unit 0.
				sy = (byte) (sy + 1);
				if (sx < unitTileX2[0]) {
					flagA = (byte) (sx - 6);
					flagC = (byte) (sx);
					flagB = (byte) (sy - 4);
					flagD = (byte) (sy + 5);
				} else {
					flagA = (byte) (sx + 1);
					flagC = (byte) (sx + 7);
					flagB = (byte) (sy - 4);
					flagD = (byte) (sy + 5);
				}
			}
			// A fresh array is made each call; the rectangle may extend past the map, so each tile
			// is bounds-checked.
			flagsArray = new boolean[mapWidth * mapHeight];
			for (byte y = flagB; y < flagD; y++) {
				for (byte x = flagA; x < flagC; x++) {
					// A tile is marked when its flag is not clear and moveCost from the shifted
					// start does not report 99.
					if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && !isFlagClear(x, y)
							&& moveCost(sx, sy, x, y, (byte) 4, false) != 99) {
						markTile(x, y);
						flagsArray[y * mapWidth + x] = true;
					}
				}
			}
			drawCentered(camera[0], camera[1]);
			phase = 7;
			// Starts the countdown that advanceStep drains while phase is 7.
			flagCount = 1500;
		}
	
	private static void advanceStep(int amount) {
		flagCount -= amount;
		// Uses the same rectangle and flagsArray as computeMoveArea, so that method must have run
		// first. Each marked tile gets bit 9 set in tileFlags.
		if (flagCount < 0) {
			for (byte y1 = flagB; y1 < flagD; y1++) {
				for (byte x = flagA; x < flagC; x++) {
					if (x >= 0 && x < mapWidth && y1 >= 0 && y1 < mapHeight) {
						if (flagsArray[y1 * mapWidth + x]) {
							tileFlags[y1][x] |= 1 << 9;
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
 			Utils.drawAnimation(160, 120, 820, 0);
 		} else {
  			Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), 1) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), 1) & 0xffff), 3);
 		}

		Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), 0) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), 0) & 0xffff),
				bonusType == 0 ? 7 : 6);
		for (int i = 1; i < actionKinds.length; i++) {
			// Draws the highlight marker under the selected entry before its icon.
			if (bonusType == actionKinds[i]){
				Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff), 5);
			}
			if (bonusActive) {
			switch (i) {
			case 1:
				Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff),
						bonusType == 1 ? 24 : 15);
				break;
			case 2:
				Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff),
						bonusType == 2 ? 19 : 10);
				break;
			case 3:
				Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff),
						bonusType == 3 ? 21 : 12);
			
				Utils.setFont(26, 0);
				Utils.drawString(String.valueOf(m_actionCounter), 0, 1, 160 + (Utils.getAnchor(Utils.getFrame(820,
						0), 5) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), 5) & 0xffff), 3);
				break;
			case 4:
				Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff),
						bonusType == 4 ? 25 : 16);
				break;
			default:
				break;
			}
			} else if (actionPending) {
					// In pending mode only slot 1 is drawn, with an icon chosen by the action id
					// stored there.
					switch (actionKinds[1]) {
					case 1:
						Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), 1) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), 1) & 0xffff),
								bonusType == 1 ? 26 : 17);
						break;
					case 2:
						Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), 1) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), 1) & 0xffff),
								bonusType == 2 ? 22 : 13);
						break;
					case 3:
						Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), 1) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), 1) & 0xffff),
								bonusType == 3 ? 18 : 9);
						break;
					default:
						break;
					}
			} else {
				switch (i) {
				case 1:
					Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff),
							bonusType == 1 ? 23 : 14);
					break;
				case 2:
					Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff),
							bonusType == 2 ? 27 : 29);
					break;
				case 3:
					Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff),
							bonusType == 3 ? 21 : 12);
					
					Utils.setFont(26, 0);
					Utils.drawString(String.valueOf(m_actionCounter), 0, 1, 160 + (Utils.getAnchor(Utils.getFrame(820, 0), 5) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), 5) & 0xffff), 3);
					break;
				case 4:
					Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff),
							bonusType == 4 ? 28 : 30);
					break;
				default:
					break;
				}
			}
			// Entries disabled with -1 get overlay sprite 4, except in pending mode.
			if (!actionPending && actionKinds[i] == -1) {
				Utils.drawSprite(160 + (Utils.getAnchor(Utils.getFrame(820, 0), i) >> 16), 120 + (short) (Utils.getAnchor(Utils.getFrame(820, 0), i) & 0xffff), 4);
			}
		}
	}

	private static void resetMenu() {
		// Slot 0 (wait) is kept; only slots 1 and up are disabled.
		for (int i = 1; i < actionKinds.length; i++) {
			actionKinds[i] = -1;
		}
		bonusActive = actionPending = false;
		Utils.requestRepaint();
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
					Utils.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 345);
				}
			}
		}

		// All three unitTileX2/unitTileY2 positions are drawn with no state check.
		for (byte k = 0; k < 3; k++) {
			int cell = unitTileY2[k] * mapWidth + unitTileX2[k];
			int drawX = initStartX + cellSize * (cell % mapWidth);
			int drawY = initStartY + cellSize * (cell / mapWidth);
			Utils.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 347);
		}
		for (short k = 0; k < unitCount; k++) {
			if (unitHp[k] > 0 && (unitState[k] == 0 || 
					unitState[k] == 1 || 
					unitState[k] == 2
					)) {
				// A live unit is shown only when both its tile and the tile above it are clear.
				if (isFlagClear(unitTileXs[k], unitTileYs[k]) && isFlagClear(unitTileXs[k], (byte) (unitTileYs[k] - 1))) {
					int cell = unitTileYs[k] * mapWidth + unitTileXs[k];
					int drawX = initStartX + cellSize * (cell % mapWidth);
					int drawY = initStartY + cellSize * (cell / mapWidth);
					Utils.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 348);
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
						Utils.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 346);
					}
				} else if (actionTable[actionIndex][6] == 21) {
					Utils.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 344);
				} else if (actionTable[actionIndex][6] == 20) {
					Utils.drawSprite(drawX + (cellSize >> 1), drawY + (cellSize >> 1), 343);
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
		if (m_leftClick) {
			Utils.requestRepaint();
			m_leftClick = false;
			phase = 1;
			Utils.showDialog(1, Utils.getText(103), 2);
		}
	}
}
