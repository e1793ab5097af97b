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
	private static byte pendingLevelA = GameState.levelA;
	private static byte pendingLevelB = GameState.levelB;
	
	private static byte[] pendingPointsA = {GameState.pointsA[0], GameState.pointsA[1], GameState.pointsA[2]};
	private static byte[] pendingPointsB = {GameState.pointsB[0], GameState.pointsB[1], GameState.pointsB[2]};
	
	static {
		int[] palette = {2074112, 6975089, 0};
	}
	
	/**
	 * Resets the working copies to the committed values, so any uncommitted edits are dropped and
	 * the points they took are refunded; this runs for every new row.
	 */
	private static void loadStats() {
		GameState.pointsToSpend += pendingLevelA - GameState.levelA + pendingLevelB - GameState.levelB
			+ pendingPointsA[0] - GameState.pointsA[0] + pendingPointsA[1] - GameState.pointsA[1] + pendingPointsA[2] - GameState.pointsA[2]
			+ pendingPointsB[0] - GameState.pointsB[0] + pendingPointsB[1] - GameState.pointsB[1] + pendingPointsB[2] - GameState.pointsB[2];
		pendingLevelA = GameState.levelA;
		pendingLevelB = GameState.levelB;
			pendingPointsB[0] = GameState.pointsB[0];
			pendingPointsB[1] = GameState.pointsB[1];
			pendingPointsB[2] = GameState.pointsB[2];
			pendingPointsA[0] = GameState.pointsA[0];
			pendingPointsA[1] = GameState.pointsA[1];
			pendingPointsA[2] = GameState.pointsA[2];
		
	}
	/**
	 * Commits the working copies; they become the new floor that later decreases cannot go below.
	 */
	public static void saveStats() {
		GameState.levelA = pendingLevelA;
		GameState.levelB = pendingLevelB;
		
			GameState.pointsA[0] = pendingPointsA[0];
			GameState.pointsA[1] = pendingPointsA[1];
			GameState.pointsA[2] = pendingPointsA[2];
			GameState.pointsB[0] = pendingPointsB[0];
			GameState.pointsB[1] = pendingPointsB[1];
			GameState.pointsB[2] = pendingPointsB[2];
		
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
		int labelWidth = GameEngine.textWidth(GameEngine.getFont(), this.label, 0, this.label.length());
		
		int screenWidth = GameEngine.screenWidth;
		
		// The wider of strings 53 and 54, plus 4, so the right-hand labels line up; widths 30 and
		// 24 give 34.
		int captionWidth = GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(53), 0, GameEngine.getString(53).length()) > GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(54), 0, GameEngine.getString(54).length())
				? GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(53), 0, GameEngine.getString(53).length()) + 4
				: GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(54), 0, GameEngine.getString(54).length()) + 4;
		if (selected) {
			g.setColor(0x535683);
		} else {
			g.setColor(0x333453);
		}
		
		g.fillRect(x, y, 37 + labelWidth, 13);
		g.fillRect(x, y + 11, screenWidth, 24);
		
		GameEngine.drawImage(37 + labelWidth, y, selected ? 373 : 372);
		
		if (this.iconId > -1) {
			GameEngine.drawImage(x + 2, y + 2, this.iconId);
			GameEngine.drawText(this.label, 0, this.label.length(), 37, y, Graphics.TOP | Graphics.LEFT);
		} else {
			GameEngine.drawText(this.label, 0, this.label.length(), 2, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		
		// Rows are matched by reference, so the label must be the very instance that getString
		// returned.
		if (this.label == GameEngine.getString(47)) {
			// A filled segment uses 371 when committed and 370 when added since the last commit.
			// On the selected bar, the next empty segment shows 368 only while points remain.
			for (int i = 0; i < 6; i++) {
				int icon;
				if (cursor == 0) {
					if (pendingLevelA >= i + 1) {
						icon = GameState.levelA < i + 1 ? 370 : 371;
					} else icon = i == pendingLevelA ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = pendingLevelA < i + 1 ? 367 : (GameState.levelA < i + 1 ? 370 : 371);
				// Segment i sits at x 41 + 9i, so the six segments start at 41 through 86. The
				// lower bar is drawn 9 pixels below.
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (cursor == 1) {
					if (pendingLevelB >= i + 1) {
						icon = GameState.levelB < i + 1 ? 370 : 371;
					} else icon = i == pendingLevelB ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = pendingLevelB < i + 1 ? 367 : (GameState.levelB < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
			GameEngine.drawText(GameEngine.getString(51), 0, GameEngine.getString(51).length(), screenWidth - captionWidth, y + 11, Graphics.TOP | Graphics.LEFT);
			GameEngine.drawText(GameEngine.getString(52), 0, GameEngine.getString(52).length(), screenWidth - captionWidth, y + 35 - 2, Graphics.BOTTOM | Graphics.LEFT);
			// This row draws strings 51 and 52 instead of 53 and 54, and returns early.
			return;
		} else if (this.label == GameEngine.getString(48)) {
			for (int i = 0; i < 6; i++) {
				int icon;
				if (cursor == 2) {
					if (pendingPointsA[0] >= i + 1) {
						icon = GameState.pointsA[0] < i + 1 ? 370 : 371;
					} else icon = i == pendingPointsA[0] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = pendingPointsA[0] < i + 1 ? 367 : (GameState.pointsA[0] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (cursor == 3) {
					if (pendingPointsB[0] >= i + 1) {
						icon = GameState.pointsB[0] < i + 1 ? 370 : 371;
					} else icon = i == pendingPointsB[0] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = pendingPointsB[0] < i + 1 ? 367 : (GameState.pointsB[0] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
			
		} else if (this.label == GameEngine.getString(49)) {
			for (int i = 0; i < 6; i++) {
				int icon;
				if (cursor == 4) {
					if (pendingPointsA[1] >= i + 1) {
						icon = GameState.pointsA[1] < i + 1 ? 370 : 371;
					} else icon = i == pendingPointsA[1] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = pendingPointsA[1] < i + 1 ? 367 : (GameState.pointsA[1] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (cursor == 5) {
					if (pendingPointsB[1] >= i + 1) {
						icon = GameState.pointsB[1] < i + 1 ? 370 : 371;
					} else icon = i == pendingPointsB[1] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = pendingPointsB[1] < i + 1 ? 367 : (GameState.pointsB[1] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
		} else if (this.label == GameEngine.getString(50)) {
			for (int i = 0; i < 6; i++) {
				int icon;
				if (cursor == 6) {
					if (pendingPointsA[2] >= i + 1) {
						icon = GameState.pointsA[2] < i + 1 ? 370 : 371;
					} else icon = i == pendingPointsA[2] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = pendingPointsA[2] < i + 1 ? 367 : (GameState.pointsA[2] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (cursor == 7) {
					if (pendingPointsB[2] >= i + 1) {
						icon = GameState.pointsB[2] < i + 1 ? 370 : 371;
					} else icon = i == pendingPointsB[2] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = pendingPointsB[2] < i + 1 ? 367 : (GameState.pointsB[2] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
		}
        GameEngine.drawText(GameEngine.getString(53), 0, GameEngine.getString(53).length(), screenWidth - captionWidth, y + 11, Graphics.TOP | Graphics.LEFT);
        GameEngine.drawText(GameEngine.getString(54), 0, GameEngine.getString(54).length(), screenWidth - captionWidth, y + 35 - 2, Graphics.BOTTOM | Graphics.LEFT);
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
			if (cursor == 0 && pendingLevelA > GameState.levelA) {
				pendingLevelA--;
				GameState.pointsToSpend++;
			} else if (cursor == 1 && pendingLevelB > GameState.levelB) {
				pendingLevelB--;
				GameState.pointsToSpend++;
			} else
				if (cursor == 2 && pendingPointsA[0] > GameState.pointsA[0]) {
					pendingPointsA[0]--;
					GameState.pointsToSpend++;
				} else if (cursor == 3 && pendingPointsB[0] > GameState.pointsB[0]) {
					pendingPointsB[0]--;
					GameState.pointsToSpend++;
				} else if (cursor == 4 && pendingPointsA[1] > GameState.pointsA[1]) {
					pendingPointsA[1]--;
					GameState.pointsToSpend++;
				} else if (cursor == 5 && pendingPointsB[1] > GameState.pointsB[1]) {
					pendingPointsB[1]--;
					GameState.pointsToSpend++;
				} else if (cursor == 6 && pendingPointsA[2] > GameState.pointsA[2]) {
					pendingPointsA[2]--;
					GameState.pointsToSpend++;
				} else if (cursor == 7 && pendingPointsB[2] > GameState.pointsB[2]) {
					pendingPointsB[2]--;
					GameState.pointsToSpend++;
				}
			break;
		}
		case 4:
		case 16: {
			// Spends one point on the bar under the cursor, capped at six segments; nothing
			// changes when no points remain.
			if (GameState.pointsToSpend > 0) {
				if (cursor == 0 && pendingLevelA < 6) {
					pendingLevelA++;
					GameState.pointsToSpend--;
				} else if (cursor == 1 && pendingLevelB < 6) {
					pendingLevelB++;
					GameState.pointsToSpend--;
				} else
					if (cursor == 2 && pendingPointsA[0] < 6) {
						pendingPointsA[0]++;
						GameState.pointsToSpend--;
					} else if (cursor == 3 && pendingPointsB[0] < 6) {
						pendingPointsB[0]++;
						GameState.pointsToSpend--;
					} else if (cursor == 4 && pendingPointsA[1] < 6) {
							pendingPointsA[1]++;
							GameState.pointsToSpend--;
						} else if (cursor == 5 && pendingPointsB[1] < 6) {
							pendingPointsB[1]++;
							GameState.pointsToSpend--;
						}else if (cursor == 6 && pendingPointsA[2] < 6) {
							pendingPointsA[2]++;
							GameState.pointsToSpend--;
						} else if (cursor == 7 && pendingPointsB[2] < 6) {
							pendingPointsB[2]++;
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
