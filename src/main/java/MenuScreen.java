/*
 * Shows a story as a series of pages, each a text string with an optional image, and builds a new
 * ScrollingItemList for every page. showScreen builds the page at stepIndex of
 * storyPages[currentStory]. paint clears the screen and draws the page image behind the form.
 * handleKey moves two entries ahead on a confirm key and passes any other key to the form.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	/**
	 * Each row holds pairs of string id and image id, where -1 means no image; row 5 has three
	 * pages and every other row has one.
	 */
	public static final short[][] storyPages = {
			{189, 37}, {190, 38}, {191, 39}, {192, 40}, {193, 41}, {171, -1, 172, -1, 
					194, 42}, {195, 43}, {196, 44}, {197, 45}, {198, 46}, {199, 47}, {200, 48},
			{201, 49}, {202, 50}, {203, 51}, {204, 52}, {205, 53},};
	public static final byte[][] levelStories = {{1, 5}, {5, 4},};
	public static boolean custodyStoryShown = false;
	public static ScrollingItemList currentForm = null;
	public static boolean levelAfterStory;
	public static int currentStory;
	private static byte stepIndex;
	/**
	 * Line spacing by screen height: 25 above 320, 20 above 220, 15 above 160, else 10; a
	 * 240-pixel screen gets 20.
	 */
	private static final int itemHeight = MidletBridge.screenHeight > 320 ? 25 : MidletBridge.screenHeight > 220 ? 20 : MidletBridge.screenHeight > 160 ? 15 : 10;

	public static void showScreen()
	{
		// Past the last pair the sequence ends: the save flags are cleared, stepIndex is reset for
		// next time, and the screen chosen by currentStory or levelAfterStory is opened.
		if (stepIndex >= storyPages[currentStory].length) {
			Progress.drawn = false;
			Progress.dirty = false;
			if (currentStory == 9) {
				Progress.phase = 1;
				Progress.setState((byte) 1, -1);
				Progress.updateScore();
			} else if (currentStory == 1) {
				MidletBridge.startTask(52);
			} else {
				if (levelAfterStory) {
					MidletBridge.startTask(51);
					levelAfterStory = false;
				} else {
					MidletBridge.startTask(50);
				}
			}

			stepIndex = 0;

			return;
		}

		MidletBridge.clearSoftkeys();
		MidletBridge.setSoftkey(0, MidletBridge.getString(100), 0);
		currentForm = new ScrollingItemList();

		currentForm.setItemStyle(9, 47);
		currentForm.setLabel("", -1, 1);
		currentForm.setMenuStyle(5, 0);
		currentForm.setMenuStyle(6, 0);

		currentForm.setItemStyle(11, 4);
		currentForm.setItemStyle(12, 4);
		currentForm.addItem(new MenuItem(MidletBridge.getString(storyPages[currentStory][stepIndex]), -1, currentForm, -1));

		if (storyPages[currentStory][stepIndex + 1] > -1) {
			currentForm.setMenuStyle(3, 0);
			currentForm.setMenuStyle(4, 0);
			currentForm.setMenuStyle(16, (itemHeight >> 1) - 4);
			currentForm.setMenuStyle(17, (itemHeight >> 1) - 4);
			// Style 9 reserves itemHeight plus the image height above the text; the next call
			// reads style 9 back, so this order is required.
			currentForm.setMenuStyle(9, 0 + itemHeight + MidletBridge.getImageMetric(storyPages[currentStory][stepIndex + 1], 1));
			currentForm.setMenuStyle(11, currentForm.getDimension(5) - currentForm.getStyle(9));
		} else {
			currentForm.setMenuStyle(3, 32);
			currentForm.setMenuStyle(4, 64);
			currentForm.setMenuStyle(16, itemHeight - 4);
			currentForm.setMenuStyle(17, itemHeight - 4);
		}

		MidletBridge.setSoftkeyMode(2);
		MidletBridge.repaint();
	}

	public static int getDefault()
	{
		return 0;
	}

	public static int paint()
	{
		final Graphics graphics;
		(graphics = MidletBridge.getGraphics()).setColor(0);
		graphics.fillRect(0, 0, MidletBridge.screenWidth, MidletBridge.screenHeight);

		if (storyPages[currentStory][stepIndex + 1] > -1) {
			// The image is drawn at x 64, at y equal to itemHeight plus half the image height.
			MidletBridge.drawSprite(64, 0 + itemHeight + (MidletBridge.getImageMetric(storyPages[currentStory][stepIndex + 1], 1) >> 1), storyPages[currentStory][stepIndex + 1]);
		}

		if (currentForm != null) {
			currentForm.paint();
		}

		return 0;
	}

	public static void handleKey(int keyPressed)
	{
		switch (keyPressed) {
		case 5:
		case 7:
		case 15:
			// Each confirm moves to the next string and image pair; showScreen then builds that
			// page or ends the story.
			stepIndex += 2;
			showScreen();
			break;

		default:
			currentForm.handleKey(keyPressed);
			break;
		}
	}
}
