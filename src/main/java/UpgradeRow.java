import javax.microedition.lcdui.Graphics;

/**
 * Stat-allocation row on the upgrade screen. Each row draws two
 * six-segment bars, and the player moves spare points between the
 * eight stats with the cursor keys.
 */
public final class UpgradeRow extends MenuButton {
	
	private String label;
	private int iconId;
	
	/**
	 * Selected bar, from 0 to 7. Even values are a row's upper bar and odd values its lower bar;
	 * row 47 owns 0 and 1, row 48 owns 2 and 3, and so on.
	 */
	public static byte cursor = 0;
	/**
	 * Working copies edited by the keys. GameState holds the committed values, and only saveStats
	 * writes them back.
	 */
	private static byte savedLevelA = GameState.levelA;
	private static byte savedLevelB = GameState.levelB;
	
	private static byte[] savedPointsA = {GameState.pointsA[0], GameState.pointsA[1], GameState.pointsA[2]};
	private static byte[] savedPointsB = {GameState.pointsB[0], GameState.pointsB[1], GameState.pointsB[2]};
	
	static {
		int[] palette = {2074112, 6975089, 0};
	}
	
	/**
	 * Resets the working copies to the committed values, so any uncommitted edits are dropped and
	 * the points they took are refunded; this runs for every new row.
	 */
	private static void loadStats() {
		GameState.pointsToSpend += savedLevelA - GameState.levelA + savedLevelB - GameState.levelB
			+ savedPointsA[0] - GameState.pointsA[0] + savedPointsA[1] - GameState.pointsA[1] + savedPointsA[2] - GameState.pointsA[2]
			+ savedPointsB[0] - GameState.pointsB[0] + savedPointsB[1] - GameState.pointsB[1] + savedPointsB[2] - GameState.pointsB[2];
		savedLevelA = GameState.levelA;
		savedLevelB = GameState.levelB;
			savedPointsB[0] = GameState.pointsB[0];
			savedPointsB[1] = GameState.pointsB[1];
			savedPointsB[2] = GameState.pointsB[2];
			savedPointsA[0] = GameState.pointsA[0];
			savedPointsA[1] = GameState.pointsA[1];
			savedPointsA[2] = GameState.pointsA[2];
		
	}
	/**
	 * Commits the working copies; they become the new floor that later decreases cannot go below.
	 */
	public static void saveStats() {
		GameState.levelA = savedLevelA;
		GameState.levelB = savedLevelB;
		
			GameState.pointsA[0] = savedPointsA[0];
			GameState.pointsA[1] = savedPointsA[1];
			GameState.pointsA[2] = savedPointsA[2];
			GameState.pointsB[0] = savedPointsB[0];
			GameState.pointsB[1] = savedPointsB[1];
			GameState.pointsB[2] = savedPointsB[2];
		
	}
	
	public UpgradeRow(String label, int iconId, Scene scene) {
		super(label, iconId, scene, 48);
		loadStats();
		this.iconId = iconId;
		this.label = label;
		this.setProperty(7, 0);
	}
	
	public final void drawRow(int x, int y, boolean selected) {
		Graphics g = GameEngine.getGraphics();
		
		GameEngine.setFont(47, 3);
		int w = GameEngine.textWidth(GameEngine.getFont(), this.label, 0, this.label.length());
		
		int screenWidth = GameEngine.screenWidth;
		
		// The wider of strings 53 and 54, plus 4, so the right-hand labels line up; widths 30 and
		// 24 give 34.
		int w1 = GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(53), 0, GameEngine.getString(53).length()) > GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(54), 0, GameEngine.getString(54).length())
				? GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(53), 0, GameEngine.getString(53).length()) + 4
				: GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(54), 0, GameEngine.getString(54).length()) + 4;
		if (selected) {
			g.setColor(0x535683);
		} else {
			g.setColor(0x333453);
		}
		
		g.fillRect(x, y, 37 + w, 13);
		g.fillRect(x, y + 11, screenWidth, 24);
		
		GameEngine.drawImage(37 + w, y, selected ? 373 : 372);
		
		if (this.iconId > -1) {
			GameEngine.drawImage(x + 2, y + 2, this.iconId);
			GameEngine.drawText(this.label, 0, this.label.length(), 37, y, 20);
		} else {
			GameEngine.drawText(this.label, 0, this.label.length(), 2, y + 2, 20);
		}
		
		int spare = 0;
		// Rows are matched by reference, so the label must be the very instance that getString
		// returned.
		if (this.label == GameEngine.getString(47)) {
			// A filled segment uses 371 when committed and 370 when added since the last commit.
			// On the selected bar, the next empty segment shows 368 only while points remain.
			for (int i = 0; i < 6; i++) {
				int icon;
				if (cursor == 0) {
					if (savedLevelA >= i + 1) {
						icon = GameState.levelA < i + 1 ? 370 : 371;
					} else icon = i == savedLevelA ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = savedLevelA < i + 1 ? 367 : (GameState.levelA < i + 1 ? 370 : 371);
				// Segment i sits at x 41 + 9i, so the six segments start at 41 through 86. The
				// lower bar is drawn 9 pixels below.
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (cursor == 1) {
					if (savedLevelB >= i + 1) {
						icon = GameState.levelB < i + 1 ? 370 : 371;
					} else icon = i == savedLevelB ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = savedLevelB < i + 1 ? 367 : (GameState.levelB < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
			GameEngine.drawText(GameEngine.getString(51), 0, GameEngine.getString(51).length(), screenWidth - w1, y + 11, 20);
			GameEngine.drawText(GameEngine.getString(52), 0, GameEngine.getString(52).length(), screenWidth - w1, y + 35 - 2, 36);
			// This row draws strings 51 and 52 instead of 53 and 54, and returns early.
			return;
		} else if (this.label == GameEngine.getString(48)) {
			for (int i = 0; i < 6; i++) {
				int icon;
				if (cursor == 2) {
					if (savedPointsA[0] >= i + 1) {
						icon = GameState.pointsA[0] < i + 1 ? 370 : 371;
					} else icon = i == savedPointsA[0] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = savedPointsA[0] < i + 1 ? 367 : (GameState.pointsA[0] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (cursor == 3) {
					if (savedPointsB[0] >= i + 1) {
						icon = GameState.pointsB[0] < i + 1 ? 370 : 371;
					} else icon = i == savedPointsB[0] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = savedPointsB[0] < i + 1 ? 367 : (GameState.pointsB[0] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
			
		} else if (this.label == GameEngine.getString(49)) {
			for (int i = 0; i < 6; i++) {
				int icon;
				if (cursor == 4) {
					if (savedPointsA[1] >= i + 1) {
						icon = GameState.pointsA[1] < i + 1 ? 370 : 371;
					} else icon = i == savedPointsA[1] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = savedPointsA[1] < i + 1 ? 367 : (GameState.pointsA[1] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (cursor == 5) {
					if (savedPointsB[1] >= i + 1) {
						icon = GameState.pointsB[1] < i + 1 ? 370 : 371;
					} else icon = i == savedPointsB[1] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = savedPointsB[1] < i + 1 ? 367 : (GameState.pointsB[1] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
		} else if (this.label == GameEngine.getString(50)) {
			for (int i = 0; i < 6; i++) {
				int icon;
				if (cursor == 6) {
					if (savedPointsA[2] >= i + 1) {
						icon = GameState.pointsA[2] < i + 1 ? 370 : 371;
					} else icon = i == savedPointsA[2] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = savedPointsA[2] < i + 1 ? 367 : (GameState.pointsA[2] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (cursor == 7) {
					if (savedPointsB[2] >= i + 1) {
						icon = GameState.pointsB[2] < i + 1 ? 370 : 371;
					} else icon = i == savedPointsB[2] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = savedPointsB[2] < i + 1 ? 367 : (GameState.pointsB[2] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
		}
        GameEngine.drawText(GameEngine.getString(53), 0, GameEngine.getString(53).length(), screenWidth - w1, y + 11, 20);
        GameEngine.drawText(GameEngine.getString(54), 0, GameEngine.getString(54).length(), screenWidth - w1, y + 35 - 2, 36);
	}
	public final boolean handleKey(int keyCode) {
		switch (keyCode) {
		case 1:
		case 12: {
			if (cursor > 0) cursor--;
			// Up reports the key as handled only when the cursor lands on a nonzero upper bar;
			// otherwise false is returned.
			if ((cursor & 1) == 0 && cursor > 0) return true;
			break;
		}
		case 2:
		case 18: {
			if (cursor < 7) cursor++;
			// Down reports the key as handled when the cursor lands on a lower bar, including
			// staying at 7.
			if ((cursor & 1) != 0) return true;
			break;
		}
		case 3:
		case 14: {
			// Refunds one point for the bar under the cursor, never going below its committed
			// value.
			if (cursor == 0 && savedLevelA > GameState.levelA) {
				savedLevelA--;
				GameState.pointsToSpend++;
			} else if (cursor == 1 && savedLevelB > GameState.levelB) {
				savedLevelB--;
				GameState.pointsToSpend++;
			} else
				if (cursor == 2 && savedPointsA[0] > GameState.pointsA[0]) {
					savedPointsA[0]--;
					GameState.pointsToSpend++;
				} else if (cursor == 3 && savedPointsB[0] > GameState.pointsB[0]) {
					savedPointsB[0]--;
					GameState.pointsToSpend++;
				} else if (cursor == 4 && savedPointsA[1] > GameState.pointsA[1]) {
					savedPointsA[1]--;
					GameState.pointsToSpend++;
				} else if (cursor == 5 && savedPointsB[1] > GameState.pointsB[1]) {
					savedPointsB[1]--;
					GameState.pointsToSpend++;
				} else if (cursor == 6 && savedPointsA[2] > GameState.pointsA[2]) {
					savedPointsA[2]--;
					GameState.pointsToSpend++;
				} else if (cursor == 7 && savedPointsB[2] > GameState.pointsB[2]) {
					savedPointsB[2]--;
					GameState.pointsToSpend++;
				}
			break;
		}
		case 4:
		case 16: {
			// Spends one point on the bar under the cursor, capped at six segments; nothing
			// changes when no points remain.
			if (GameState.pointsToSpend > 0) {
				if (cursor == 0 && savedLevelA < 6) {
					savedLevelA++;
					GameState.pointsToSpend--;
				} else if (cursor == 1 && savedLevelB < 6) {
					savedLevelB++;
					GameState.pointsToSpend--;
				} else
					if (cursor == 2 && savedPointsA[0] < 6) {
						savedPointsA[0]++;
						GameState.pointsToSpend--;
					} else if (cursor == 3 && savedPointsB[0] < 6) {
						savedPointsB[0]++;
						GameState.pointsToSpend--;
					} else if (cursor == 4 && savedPointsA[1] < 6) {
							savedPointsA[1]++;
							GameState.pointsToSpend--;
						} else if (cursor == 5 && savedPointsB[1] < 6) {
							savedPointsB[1]++;
							GameState.pointsToSpend--;
						}else if (cursor == 6 && savedPointsA[2] < 6) {
							savedPointsA[2]++;
							GameState.pointsToSpend--;
						} else if (cursor == 7 && savedPointsB[2] < 6) {
							savedPointsB[2]++;
							GameState.pointsToSpend--;
						}
			}
			break;
		}
		case 5:
		case 7:
		case 15:
			// Confirm keys commit the edits and leave the cursor where it is.
			saveStats();
			break;
		}
		return false;
	}
}
