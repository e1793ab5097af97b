/*
 * Keeps eight working stat levels in static fields shared by every row: speed, supply, and three
 * weapon/armor pairs, each pair shown as the top and bottom bar of one row. The constructor calls
 * loadSettings, which refunds unsaved points and copies the committed values from GameState. onKey
 * then moves the static selection cursor (0 to 7) and shifts points between
 * GameState.pointsToSpend and the selected level, within the committed value and 6. paint picks
 * which pair to draw by matching the row title against strings 47 to 50. Confirm keys copy the
 * working values back to GameState through saveSettings.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stat-allocation row on the upgrade screen. Each row draws two
 * six-segment bars, and the player moves spare points between the
 * eight stats with the cursor keys.
 */
public final class UpgradeRow extends MenuButton {
	
	/**
	 * Besides being drawn, this title decides which pair of bars the row paints, by reference
	 * comparison in paint.
	 */
	private String title;
	private int iconId;
	
	/**
	 * Cursor over the eight bars: selection / 2 picks the row (strings 47 to 50), even values are
	 * the top bar and odd values the bottom bar.
	 */
	public static byte selection = 0;
	/**
	 * Working copies edited by the keys. GameState holds the committed values, and only saveSettings
	 * writes them back.
	 */
	private static byte speedLevel = GameState.levelA;
	private static byte supplyLevel = GameState.levelB;
	
	/**
	 * Index k is the top bar (weapon) and bottom bar (armor) of the row titled by string 48 + k,
	 * checked against pointsA[k] and pointsB[k].
	 */
	private static byte[] weaponLevels = {GameState.pointsA[0], GameState.pointsA[1], GameState.pointsA[2]};
	private static byte[] armorLevels = {GameState.pointsB[0], GameState.pointsB[1], GameState.pointsB[2]};
	
	static {
		int[] palette = {2074112, 6975089, 0};
	}
	
	/**
	 * Resets the working copies to the committed values, so any uncommitted edits are dropped and
	 * the points they took are refunded; this runs for every new row.
	 */
	private static void loadSettings() {
		// Each working value minus its committed value is the number of points spent but not yet
		// saved. For example, speedLevel 4 against levelA 2 gives back 2 points.
		GameState.pointsToSpend += speedLevel - GameState.levelA + supplyLevel - GameState.levelB
			+ weaponLevels[0] - GameState.pointsA[0] + weaponLevels[1] - GameState.pointsA[1] + weaponLevels[2] - GameState.pointsA[2]
			+ armorLevels[0] - GameState.pointsB[0] + armorLevels[1] - GameState.pointsB[1] + armorLevels[2] - GameState.pointsB[2];
		speedLevel = GameState.levelA;
		supplyLevel = GameState.levelB;
			armorLevels[0] = GameState.pointsB[0];
			armorLevels[1] = GameState.pointsB[1];
			armorLevels[2] = GameState.pointsB[2];
			weaponLevels[0] = GameState.pointsA[0];
			weaponLevels[1] = GameState.pointsA[1];
			weaponLevels[2] = GameState.pointsA[2];
		
	}
	/**
	 * After this the committed values equal the working ones, so onKey's lower limits rise and
	 * saved points can no longer be taken back.
	 */
	public static void saveSettings() {
		GameState.levelA = speedLevel;
		GameState.levelB = supplyLevel;
		
			GameState.pointsA[0] = weaponLevels[0];
			GameState.pointsA[1] = weaponLevels[1];
			GameState.pointsA[2] = weaponLevels[2];
			GameState.pointsB[0] = armorLevels[0];
			GameState.pointsB[1] = armorLevels[1];
			GameState.pointsB[2] = armorLevels[2];
		
	}
	
	public UpgradeRow(String title, int iconId, Scene scene) {
		super(title, iconId, scene, 48);
		loadSettings();
		this.iconId = iconId;
		this.title = title;
		this.setProperty(7, 0);
	}
	
	public final void paint(int x, int y, boolean selected) {
		Graphics g = GameEngine.getGraphics();
		
		GameEngine.setFont(47, 3);
		int labelWidth = GameEngine.textWidth(GameEngine.getFont(), this.title, 0, this.title.length());
		
		int screenWidth = GameEngine.screenWidth;
		
		// The wider of captions 53 and 54 plus 4 pixels, so captions placed at screenWidth -
		// captionWidth start at one x and fit before the right edge.
		int captionWidth = GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(53), 0, GameEngine.getString(53).length()) > GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(54), 0, GameEngine.getString(54).length())
				? GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(53), 0, GameEngine.getString(53).length()) + 4
				: GameEngine.textWidth(GameEngine.getFont(), GameEngine.getString(54), 0, GameEngine.getString(54).length()) + 4;
		if (selected) {
			g.setColor(0x535683);
		} else {
			g.setColor(0x333453);
		}
		
		// A 13-pixel tab as wide as the title plus 37, then a 24-pixel full-width band from y + 11
		// that holds the bars; the two overlap by 2 pixels.
		g.fillRect(x, y, 37 + labelWidth, 13);
		g.fillRect(x, y + 11, screenWidth, 24);
		
		GameEngine.drawImage(37 + labelWidth, y, selected ? 373 : 372);
		
		// With an icon, the title starts at x 37 beside it; without one it starts at 2, two pixels
		// lower.
		if (this.iconId > -1) {
			GameEngine.drawImage(x + 2, y + 2, this.iconId);
			GameEngine.drawText(this.title, 0, this.title.length(), 37, y, Graphics.TOP | Graphics.LEFT);
		} else {
			GameEngine.drawText(this.title, 0, this.title.length(), 2, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		
		// Rows are matched by reference, so the title must be the very instance that getString
		// returned.
		if (this.title == GameEngine.getString(47)) {
			// Segment i stands for level i + 1, 9 pixels apart from x 41. For a selected bar,
			// filled segments show 370 if above the committed level, otherwise 371. The next empty
			// one shows 368 while points remain, otherwise 369. Any other empty segment shows 369.
			// Unselected bars show 367 for empty segments. Example: committed 2, working 4, one
			// point left: 371, 371, 370, 370, 368, 369.
			for (int i = 0; i < 6; i++) {
				int icon;
				if (selection == 0) {
					if (speedLevel >= i + 1) {
						icon = GameState.levelA < i + 1 ? 370 : 371;
					} else icon = i == speedLevel ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = speedLevel < i + 1 ? 367 : (GameState.levelA < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (selection == 1) {
					if (supplyLevel >= i + 1) {
						icon = GameState.levelB < i + 1 ? 370 : 371;
					} else icon = i == supplyLevel ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = supplyLevel < i + 1 ? 367 : (GameState.levelB < i + 1 ? 370 : 371);
				// The bottom bar sits 9 pixels under the top one.
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
			// The speed row uses captions 51 and 52 and returns here, so only the other rows reach
			// captions 53 and 54 below.
			GameEngine.drawText(GameEngine.getString(51), 0, GameEngine.getString(51).length(), screenWidth - captionWidth, y + 11, Graphics.TOP | Graphics.LEFT);
			GameEngine.drawText(GameEngine.getString(52), 0, GameEngine.getString(52).length(), screenWidth - captionWidth, y + 35 - 2, Graphics.BOTTOM | Graphics.LEFT);
			return;
		} else if (this.title == GameEngine.getString(48)) {
			for (int i = 0; i < 6; i++) {
				int icon;
				if (selection == 2) {
					if (weaponLevels[0] >= i + 1) {
						icon = GameState.pointsA[0] < i + 1 ? 370 : 371;
					} else icon = i == weaponLevels[0] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = weaponLevels[0] < i + 1 ? 367 : (GameState.pointsA[0] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (selection == 3) {
					if (armorLevels[0] >= i + 1) {
						icon = GameState.pointsB[0] < i + 1 ? 370 : 371;
					} else icon = i == armorLevels[0] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = armorLevels[0] < i + 1 ? 367 : (GameState.pointsB[0] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
			
		} else if (this.title == GameEngine.getString(49)) {
			for (int i = 0; i < 6; i++) {
				int icon;
				if (selection == 4) {
					if (weaponLevels[1] >= i + 1) {
						icon = GameState.pointsA[1] < i + 1 ? 370 : 371;
					} else icon = i == weaponLevels[1] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = weaponLevels[1] < i + 1 ? 367 : (GameState.pointsA[1] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (selection == 5) {
					if (armorLevels[1] >= i + 1) {
						icon = GameState.pointsB[1] < i + 1 ? 370 : 371;
					} else icon = i == armorLevels[1] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = armorLevels[1] < i + 1 ? 367 : (GameState.pointsB[1] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
		} else if (this.title == GameEngine.getString(50)) {
			for (int i = 0; i < 6; i++) {
				int icon;
				if (selection == 6) {
					if (weaponLevels[2] >= i + 1) {
						icon = GameState.pointsA[2] < i + 1 ? 370 : 371;
					} else icon = i == weaponLevels[2] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = weaponLevels[2] < i + 1 ? 367 : (GameState.pointsA[2] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4, icon);
				if (selection == 7) {
					if (armorLevels[2] >= i + 1) {
						icon = GameState.pointsB[2] < i + 1 ? 370 : 371;
					} else icon = i == armorLevels[2] ? (GameState.pointsToSpend > 0 ? 368 : 369) : 369;
				} else icon = armorLevels[2] < i + 1 ? 367 : (GameState.pointsB[2] < i + 1 ? 370 : 371);
				GameEngine.drawImage(41 + i * 9, y + 11 + 4 + 7 + 2, icon);
			}
		}
        // Also drawn for a row whose title matches none of strings 47 to 50; such a row shows no
        // bars.
        GameEngine.drawText(GameEngine.getString(53), 0, GameEngine.getString(53).length(), screenWidth - captionWidth, y + 11, Graphics.TOP | Graphics.LEFT);
        GameEngine.drawText(GameEngine.getString(54), 0, GameEngine.getString(54).length(), screenWidth - captionWidth, y + 35 - 2, Graphics.BOTTOM | Graphics.LEFT);
	}
	/**
	 * Up returns true only when the cursor lands on an even value above 0, such as 3 to 2. Down
	 * returns true whenever it lands on an odd value, including pressing down while already at 7.
	 * Moves such as 2 to 1 or 1 to 2 return false, as do all other keys.
	 */
	public final boolean onKey(int keyCode) {
		switch (keyCode) {
		case 1:
		case 12: {
			if (selection > 0) selection--;
			if ((selection & 1) == 0 && selection > 0) return true;
			break;
		}
		case 2:
		case 18: {
			if (selection < 7) selection++;
			if ((selection & 1) != 0) return true;
			break;
		}
		case 3:
		case 14: {
			// A bar cannot drop below its committed value, so only points spent since the last
			// save or load are refunded.
			if (selection == 0 && speedLevel > GameState.levelA) {
				speedLevel--;
				GameState.pointsToSpend++;
			} else if (selection == 1 && supplyLevel > GameState.levelB) {
				supplyLevel--;
				GameState.pointsToSpend++;
			} else
				if (selection == 2 && weaponLevels[0] > GameState.pointsA[0]) {
					weaponLevels[0]--;
					GameState.pointsToSpend++;
				} else if (selection == 3 && armorLevels[0] > GameState.pointsB[0]) {
					armorLevels[0]--;
					GameState.pointsToSpend++;
				} else if (selection == 4 && weaponLevels[1] > GameState.pointsA[1]) {
					weaponLevels[1]--;
					GameState.pointsToSpend++;
				} else if (selection == 5 && armorLevels[1] > GameState.pointsB[1]) {
					armorLevels[1]--;
					GameState.pointsToSpend++;
				} else if (selection == 6 && weaponLevels[2] > GameState.pointsA[2]) {
					weaponLevels[2]--;
					GameState.pointsToSpend++;
				} else if (selection == 7 && armorLevels[2] > GameState.pointsB[2]) {
					armorLevels[2]--;
					GameState.pointsToSpend++;
				}
			break;
		}
		case 4:
		case 16: {
			// Raising a bar needs a spare point and stops at 6, the number of segments drawn.
			if (GameState.pointsToSpend > 0) {
				if (selection == 0 && speedLevel < 6) {
					speedLevel++;
					GameState.pointsToSpend--;
				} else if (selection == 1 && supplyLevel < 6) {
					supplyLevel++;
					GameState.pointsToSpend--;
				} else
					if (selection == 2 && weaponLevels[0] < 6) {
						weaponLevels[0]++;
						GameState.pointsToSpend--;
					} else if (selection == 3 && armorLevels[0] < 6) {
						armorLevels[0]++;
						GameState.pointsToSpend--;
					} else if (selection == 4 && weaponLevels[1] < 6) {
							weaponLevels[1]++;
							GameState.pointsToSpend--;
						} else if (selection == 5 && armorLevels[1] < 6) {
							armorLevels[1]++;
							GameState.pointsToSpend--;
						}else if (selection == 6 && weaponLevels[2] < 6) {
							weaponLevels[2]++;
							GameState.pointsToSpend--;
						} else if (selection == 7 && armorLevels[2] < 6) {
							armorLevels[2]++;
							GameState.pointsToSpend--;
						}
			}
			break;
		}
		case 5:
		case 7:
		case 15:
			// Confirm commits the working values but still returns false.
			saveSettings();
			break;
		}
		return false;
	}
}
