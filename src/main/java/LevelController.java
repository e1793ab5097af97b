import javax.microedition.lcdui.Graphics;

/**
 * Slideshow controller: shows a sequence of text pages, each with an
 * optional image, and moves on to the next screen when the sequence ends.
 */
public final class LevelController {
	
	public static int currentStory;
	
	public static boolean levelAfterStory = false;
	
	/**
	 * Each entry holds [textKey, imageId] pairs; an imageId of -1 means
	 * the page has no image.
	 */
	public static final short[][] storyPages = {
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
	public static final byte[][] levelStories = {
		{1, 5},
		{5, 4},
	};

	public static boolean custodyStoryShown = false;
	/**
	 * Even index into the current storyPages row. It moves two entries per page, so every row needs
	 * an even length.
	 */
	private static byte stepIndex;
	
	/**
	 * Fixed at class initialisation, so screenHeight must be set before this class is first used;
	 * a height of 240 or 320 gives 20, and 321 gives 25.
	 */
	private static final int itemHeight = GameEngine.screenHeight > 320 ? 25 : (GameEngine.screenHeight > 220 ? 20 : (GameEngine.screenHeight > 160 ? 15 : 10));

	
	public static Scene currentForm = null;
	
	public static void showScreen() {
		// Past the last pair, stepIndex goes back to 0 so the sequence restarts next time, and the
		// next screen is chosen. Screens 9 and 1 take priority and leave levelAfterStory set.
		if (stepIndex >= storyPages[currentStory].length) {
			GameState.levelWon = false;
			GameState.levelFailed = false;
			if (currentStory == 9) {
				GameState.stage = 1;
				GameState.setStage((byte)1, -1);
				GameState.resetPoints();
			} else if (currentStory == 1) {
				GameEngine.setScreen(52);
			} else if (levelAfterStory) {
				GameEngine.setScreen(51);
				levelAfterStory = false;
			} else 			GameEngine.setScreen(50);
			stepIndex = 0;
			return;
		}
		GameEngine.beginFrame();
		GameEngine.showText(0, GameEngine.getString(100), 0);
		currentForm = new Scene();
		currentForm.setAttr(9, 47);
		currentForm.setTitle("", -1, 1);
				currentForm.setProp(5, 0);
				currentForm.setProp(6, 0);
				currentForm.setAttr(11, 4);
				currentForm.setAttr(12, 4);
				currentForm.addButton(new MenuButton(GameEngine.getString(storyPages[currentStory][stepIndex]), -1, currentForm, -1));
				// With an image, the text starts below it by one row plus the image height;
				// itemHeight 20 gives props 16 and 17 the value 6 instead of 16.
				if (storyPages[currentStory][stepIndex + 1] > -1) {
					currentForm.setProp(3, 0);
					currentForm.setProp(4, 0);
					currentForm.setProp(16, (itemHeight >> 1) - 4);
					currentForm.setProp(17, (itemHeight >> 1) - 4);
					currentForm.setProp(9, getDefault() + itemHeight + GameEngine.sizeOf(storyPages[currentStory][stepIndex + 1], 1));
					currentForm.setProp(11, currentForm.getAttr(5) - currentForm.getAttrOffset(9));
				} else {
					currentForm.setProp(3, 32);
					currentForm.setProp(4, 64);
					currentForm.setProp(16, itemHeight - 4);
					currentForm.setProp(17, itemHeight - 4);
				}
		
		GameEngine.setMode(2);
		GameEngine.endFrame();
	}
	
	public static int getDefault() {
		return 0;
	}
	
	public static int paint() {
		Graphics g = GameEngine.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		if (storyPages[currentStory][stepIndex + 1] > -1) {
			GameEngine.drawImage(88, getDefault() + itemHeight + (GameEngine.sizeOf(storyPages[currentStory][stepIndex + 1], 1) >> 1), storyPages[currentStory][stepIndex + 1]);
		}
		if (currentForm != null) currentForm.paint();
		return 0;
	}
	
	public static void handleKey(int keyCode) {
		switch (keyCode) {
			case 5:
			case 7:
			case 15:
				// Confirm keys move on one page. Other keys go to currentForm, which showScreen must
				// already have created.
				stepIndex += 2;
				showScreen();
				return;
		}
		currentForm.handleKey(keyCode);
	}
}
