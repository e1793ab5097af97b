import javax.microedition.lcdui.Graphics;

public final class Game {

    public static Menu currentForm = null;
    public static boolean custodyStoryShown = false;
    
    public static int getDefault() {
        return 0;
    }
    
    private static byte stepIndex = 0;
    public static int currentStory = 0;
    
    /**
     * Row height follows the screen height: above 320 gives 25, above 220 gives 20, above 160
     * gives 15, and anything smaller gives 10. A 240-pixel screen gets 20.
     */
    private static final int itemHeight = Utils.screenHeight > 320 ? 25 : Utils.screenHeight > 220 ? 20 : Utils.screenHeight >160 ? 15 : 10;
    
    public static final byte[][] levelStories = 
    {
        {1,5}, {5,4}
    };
    
    /**
     * Shows the text/image pair at stepIndex for currentStory. Once stepIndex passes the end of
     * the row, it clears the tutorial flags, picks the next state by level, and resets stepIndex
     * to 0.
     */
    public static void showScreen()
    {
        if(stepIndex >= storyPages[currentStory].length)
        {
            Progress.tutorialActive = false;
            Progress.tutorialPending = false;
            if(currentStory == 9)
            {
                Progress.currentStage = 1;
                Progress.loadStage((byte)1, -1);
                Progress.startStage();
            }
            else
            if(currentStory == 1)
                Utils.setState(52);
            else
            if(levelAfterStory)
            {
                Utils.setState(51);
                // Cleared here so state 51 is used for one finished tutorial only.
                levelAfterStory = false;
            }
            else
                Utils.setState(50);
            stepIndex = 0;
            return;
        }
        Utils.beginForm();
        Utils.setSoftkey(0, Utils.getText(100), 0);
        currentForm = new Menu();
        currentForm.setOption(9, 26);
        currentForm.setTitle("", -1, 1);
        currentForm.setProperty(5, 0);
        currentForm.setProperty(6, 0);
        currentForm.setOption(11, 4);
        currentForm.setOption(12, 4);
        currentForm.addItem(new MenuItem(Utils.getText(storyPages[currentStory][stepIndex]), -1, currentForm, -1));
        // The image id sits right after its text id. A non-negative one reserves room above the
        // text for the picture.
        if(storyPages[currentStory][stepIndex + 1] > -1)
        {
            currentForm.setProperty(3, 0);
            currentForm.setProperty(4, 0);
            // Insets are half the row height less 4, e.g. 6 for a 20-pixel row. The text-only
            // layout below uses 16 instead.
            currentForm.setProperty(16, (itemHeight >> 1) - 4);
            currentForm.setProperty(17, (itemHeight >> 1) - 4);
            // Top space is row height plus image height, e.g. 20 + 40 = 60. Property 11 gets what
            // remains of metric 5.
            currentForm.setProperty(9, 0 + itemHeight + Utils.getImageSize(storyPages[currentStory][stepIndex + 1], 1));
            currentForm.setProperty(11, currentForm.getMetric(5) - currentForm.getProperty(9));
        } 
        else
        {
            currentForm.setProperty(3, 32);
            currentForm.setProperty(4, 64);
            currentForm.setProperty(16, itemHeight - 4);
            currentForm.setProperty(17, itemHeight - 4);
        }
        Utils.setFormMode(2);
        Utils.endForm();
    }
    
    public static int paint()
    {
        Graphics g = Utils.getGraphics();
        g.setColor(0x0);
        g.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
        // Reads stepIndex + 1, so stepIndex must stay even and inside the row. showScreen resets
        // it in the same call that finds it past the end.
        if(storyPages[currentStory][stepIndex + 1] > -1)
            Utils.drawImage(160, 0 + itemHeight + (Utils.getImageSize(storyPages[currentStory][stepIndex + 1], 1) >> 1), storyPages[currentStory][stepIndex + 1]);
        // currentForm is null until showScreen first builds a form.
        if(currentForm != null)
            currentForm.paint();
        return 0;
    }

    public static void handleKey(int keyCode) {
        switch(keyCode)
        {
            case 5:
            case 7:
            case 15:
                // Moves a whole text/image pair forward before rebuilding, so showScreen either
                // shows the next pair or finishes.
                stepIndex += 2;
                showScreen();
                break;
            default:
                // Other keys go to the form, so showScreen must have run first.
                currentForm.processKey(keyCode);
                break;
        }
    }
    
    // Each row holds pairs of text id and image id; a negative image id means text only.
    public static final short[][] storyPages = 
    {
        {189, -5}, {190, -6}, {191, -7}, {192, -8}, {193, -9},
        {171, -1, 172, -1, 194, -10}, {195, -11}, {196, -12}, {197, -13}, {198, -14}, {199, -15}, {200, -16},
        {201, -17}, {202, -18}, {203, -19}, {204, -20}, {205, -21}
    };
    
    public static boolean levelAfterStory = false;
}
