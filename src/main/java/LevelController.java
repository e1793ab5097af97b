import javax.microedition.lcdui.Graphics;

/**
 * Slideshow controller: shows a sequence of text pages, each with an
 * optional image, and moves on to the next screen when the sequence ends.
 */
public final class LevelController {
	
	public static int currentScreen;
	
	public static boolean showingHint = false;
	
	/**
	 * Each entry holds [textKey, imageId] pairs; an imageId of -1 means
	 * the page has no image.
	 */
	public static final short[][] screenTable = {
		{189, 38},
		{190, 39},
		{191, 40},
		{192, 41},
		{193, 42},
		{171,-1,172,-1, 194, 43},
		{195, 44},
		{196, 45},
		{197, 46},
		{198, 47},
		{199, 48},
		{200, 49},
		{201, 50},
		{202, 51},
		{203, 52},
		{204, 53},
		{205, 54},
	};
	public static final byte[][] levelScreenTable = {
		{1, 5},
		{5, 4},
	};

	public static boolean active = false;
	/**
	 * Even index into the current screenTable row. It moves two entries per page, so every row needs
	 * an even length.
	 */
	private static byte stepIndex;
	
	/**
	 * Fixed at class initialisation, so screenHeight must be set before this class is first used;
	 * a height of 240 or 320 gives 20, and 321 gives 25.
	 */
	private static final int itemHeight = GameEngine.screenHeight > 320 ? 25 : (GameEngine.screenHeight > 220 ? 20 : (GameEngine.screenHeight > 160 ? 15 : 10));

	
	public static Scene currentScene = null;
	
	public static void runStep() {
		// Past the last pair, stepIndex goes back to 0 so the sequence restarts next time, and the
		// next screen is chosen. Screens 9 and 1 take priority and leave showingHint set.
		if (stepIndex >= screenTable[currentScreen].length) {
			GameState.levelWon = false;
			GameState.levelFailed = false;
			if (currentScreen == 9) {
				GameState.stage = 1;
				GameState.setStage((byte)1, -1);
				GameState.resetPoints();
			} else if (currentScreen == 1) {
				GameEngine.setScreen(52);
			} else if (showingHint) {
				GameEngine.setScreen(51);
				showingHint = false;
			} else 			GameEngine.setScreen(50);
			stepIndex = 0;
			return;
		}
		GameEngine.beginFrame();
		GameEngine.showText(0, GameEngine.getString(100), 0);
		currentScene = new Scene();
		currentScene.setAttr(9, 47);
		currentScene.setTitle("", -1, 1);
				currentScene.setProp(5, 0);
				currentScene.setProp(6, 0);
				currentScene.setAttr(11, 4);
				currentScene.setAttr(12, 4);
				currentScene.addButton(new MenuButton(GameEngine.getString(screenTable[currentScreen][stepIndex]), -1, currentScene, -1));
				// With an image, the text starts below it by one row plus the image height;
				// itemHeight 20 gives props 16 and 17 the value 6 instead of 16.
				if (screenTable[currentScreen][stepIndex + 1] > -1) {
					currentScene.setProp(3, 0);
					currentScene.setProp(4, 0);
					currentScene.setProp(16, (itemHeight >> 1) - 4);
					currentScene.setProp(17, (itemHeight >> 1) - 4);
					currentScene.setProp(9, getOffset() + itemHeight + GameEngine.sizeOf(screenTable[currentScreen][stepIndex + 1], 1));
					currentScene.setProp(11, currentScene.getAttr(5) - currentScene.getAttrOffset(9));
				} else {
					currentScene.setProp(3, 32);
					currentScene.setProp(4, 64);
					currentScene.setProp(16, itemHeight - 4);
					currentScene.setProp(17, itemHeight - 4);
				}
		
		GameEngine.setMode(2);
		GameEngine.endFrame();
	}
	
	public static int getOffset() {
		return 0;
	}
	
	public static int drawScene() {
		Graphics g = GameEngine.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		if (screenTable[currentScreen][stepIndex + 1] > -1) {
			GameEngine.drawImage(88, getOffset() + itemHeight + (GameEngine.sizeOf(screenTable[currentScreen][stepIndex + 1], 1) >> 1), screenTable[currentScreen][stepIndex + 1]);
		}
		if (currentScene != null) currentScene.paint();
		return 0;
	}
	
	public static void handleKey(int keyCode) {
		switch (keyCode) {
			case 5:
			case 7:
			case 15:
				// Confirm keys move on one page. Other keys go to currentScene, which runStep must
				// already have created.
				stepIndex += 2;
				runStep();
				return;
		}
		currentScene.handleKey(keyCode);
	}
}
