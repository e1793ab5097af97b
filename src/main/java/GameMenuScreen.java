/*
 * Runs the game's front end around the play screen: splash images, language, sound and vibration
 * prompts, the main and pause menus, level loading, the in-game message queue and saved progress.
 * The platform drives it through onLifecycle, onEvent for painting, update for ticks, onKeyPressed
 * and onCommand. handleCommand advances long jobs one step per call and returns the next step.
 * screenState, shared by all of these, picks the mode: 2 splash, 3 menus, 4 play, 5 story screen.
 * Every menu is rebuilt into the one ScrollingItemList by buildMenu, and onPaint draws its custom
 * parts, keyed on menu.screenType.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen {

    public static final boolean debugBuild = false;
    /**
     * The list that currently gets keys and painting. It is either null or menu itself, and is
     * null while the game, splash or story screen owns the display.
     */
    private ScrollingItemList currentMenu = null;
    /**
     * The single list instance used for every menu. buildMenu clears and refills it rather than
     * making a new one.
     */
    private ScrollingItemList menu = new ScrollingItemList();
    /**
     * Display mode read by painting, ticking and key handling: 2 splash, 3 menus, 4 play, 5 story
     * screen. It starts at 1, where onPaint leaves all drawing to the list.
     */
    private int screenState = 1;
    /**
     * Set by loadMoreGamesUrl. When true, the main menu gains an item for command 55, which hands
     * moreGamesUrl to the platform.
     */
    private static boolean hasMoreGamesUrl = false;
    private static String moreGamesUrl = null;
    /**
     * A clock reading truncated to int, used by drawLoading to measure the time between loading
     * frames.
     */
    private int lastTickMillis;
    /**
     * Milliseconds accumulated while the main menu is drawn. Each 100 of them advances the
     * six-frame animation at its foot.
     */
    private static int animTicks;
    /**
     * Fetched at the start of every onEvent and reused by the draw helpers, which rely on that
     * fetch having run in the same event.
     */
    private static Graphics canvasGraphics;
    /**
     * How many keys of cheatCode have been matched in a row. Any mismatch resets it to 0.
     */
    private byte cheatIndex;
    private static final byte[] cheatCode = new byte[]{2, 3, 2, 13, 17, 19, 1, 2};
    /**
     * Menu build id saved by onLifecycle on suspension and reopened by task 60.
     */
    private static int nextScreen;
    /**
     * True while the main-menu highlight bar is moving between items. update moves slideX, and
     * onPaint skips the normal focused bar until the slide ends.
     */
    private static boolean sliding;
    /**
     * Set when progress is saved or when a loaded record has more than two unlocked levels, and
     * cleared by task 16. It switches main-menu items, difficulty routing and the level-select
     * focus.
     */
    private static boolean hasSavedGame = false;
    /**
     * Sprite ids drawn in turn, repeating, along the hill strip of the main-menu background.
     */
    private static final short[] hillTiles = new short[]{374, 375, 376};
    /**
     * Numbered splash images are read as this prefix, the index and ".png".
     */
    private static String imagePrefix = "/d";
    /**
     * Each splash image stays up for just over this many milliseconds before onEvent loads the
     * next.
     */
    private static int splashDelayMs = 3000;
    /**
     * Fill colour behind every splash image except image 0.
     */
    private static int bgColor = 16777215;
    /**
     * Scroll positions in fixed point. onPaint subtracts frameDelta times a speed, shifted left 4,
     * each frame and reads pixels by shifting right 14.
     */
    private int hillScrollX;
    private int backScrollX;
    private int frontScrollX;
    /**
     * Has two uses. On the main menu it holds the last frame time, for scrolling and the highlight
     * slide. While loading, it accumulates elapsed milliseconds for the spinner.
     */
    private int frameDelta;
    private int splashIndex;
    /**
     * When the current splash image was loaded. onEvent compares it with splashDelayMs.
     */
    private long splashStartMillis;
    private Image splashImage;
    /**
     * Count of selectable levels. It starts at 2, is capped at levelCount when loaded, and is
     * stored as the first byte of the progress record.
     */
    public static byte unlockedLevels = 2;
    /**
     * Level music is picked by currentLevel modulo 3, so levels 0, 3 and 6 share the first track.
     */
    public static final int[] musicTracks = new int[]{43, 44, 45};
    /**
     * Set by key 5 during play, or by suspension during play. tickGame then starts task 56 for the
     * pause menu, and tasks 8, 17 and 57 skip starting music while it holds.
     */
    public static boolean exitRequested;
    /**
     * True once a level has started. Task 8 uses it to choose between a fresh start and resuming
     * the view.
     */
    public boolean inGame = false;
    /**
     * The main-menu item whose highlight bar is drawn. It lags the list's selection until the
     * slide-out passes the screen edge.
     */
    private MenuItem selectedItem = null;
    private static int slideX;
    private static int slideEndX;

    /**
     * Index into the per-level tables below, 0 to levelCount - 1. Command 45 sets it from the
     * level-select focus.
     */
    public static byte currentLevel = 0;
    
    /**
     * Score and stars of the last mission, shown on the result menus 53 and 54.
     */
    public static short missionScore = 0;
    public static byte missionStars = 0;
    
    public static final byte levelCount = 16;
    /**
     * Resource id of each level's data. stepLevel also loads the id plus one alongside it.
     */
    public static final short[] levelDataIds = new short[] { 80, 49, 54, 56, 58, 60, 52, 62, 64, 66, 68, 70, 72, 74, 76, 78 };
    private static final short[] levelTitleIds = new short[] { 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44 };
    private static final short[] levelBriefingIds = new short[] { 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71 };
    
    /**
     * Levels whose time limit is switched on in stepLevel step 104.
     */
    private static final boolean[] timedLevels = new boolean[] { 
      false, false, true, false, false, false, false, false, false, false, true,  false, false, false, false, false 
    };
    /**
     * Levels that start with Progress.hintShown already set to true.
     */
    private static final boolean[] bonusLevels = new boolean[] { false, false, false, false, true,  true,  false, true,  false, true,  true,  false, true,  false, true,  true };
    /**
     * Sprite shown inside the level panel, indexed by the level-select focus or by currentLevel on
     * the briefing.
     */
    private static final short[] levelIconIds = new short[] { 402, 399, 396, 401, 403, 400, 394, 397, 394, 398, 396, 395, 403, 401, 397, 394 };
    
    /**
     * A queue of up to three messages, with messageCount entries filled from index 0. Empty slots
     * hold null and an icon of -1.
     */
    public static String[] messageTexts = new String[3];
    public static int[] messageIcons = new int[3];
    /**
     * Entries in use. pushMessage increments it and popMessage decrements it.
     */
    public static int messageCount = 0;
    /**
     * Raised by each push. While it is set, tickGame stops updating play and shows the first
     * message as menu 39.
     */
    public static boolean hasMessages = false;

    /**
     * Filled once by buildSinTable in startUp. sinValue and cosValue index it in whole degrees.
     */
    public static short[] sinTable = new short[360];

    // Reads the first palette colour (PLTE chunk) of the current splash PNG.
    private int readSplashPaletteColor() {
        // The three colour bytes are packed with the first one highest, in bits 16 to 23. If the
        // stream fails before the palette is reached, 0 is returned.
        int result = 0;
        DataInputStream dataIn = null;

        try {
            int skipLen = 0;
            String path = imagePrefix + String.valueOf(splashIndex) + ".png";
            (dataIn = new DataInputStream(MidletBridge.midlet.getClass().getResourceAsStream(path))).skip(8L);

            // Walks the chunk list after the 8 header bytes skipped at open. skipLen holds the
            // previous chunk's length plus 4, so each skip passes that chunk's data and its
            // trailing 4-byte check field before the next length and type are read. The first pass
            // skips 0, as no chunk has been read yet.
            for(int chunkType = 0; chunkType != 1347179589; chunkType = dataIn.readInt()) {
                dataIn.skip(skipLen);
                skipLen = dataIn.readInt() + 4;
            }

            // The loop exits with the stream at the start of the chunk's data, so these three
            // bytes are the first palette entry.
            for(int byteCount = 0; byteCount < 3; ++byteCount) {
                result = (result << 8) + dataIn.readUnsignedByte();
            }
        } catch (Exception exception) {
        } finally {
            // A file that ends before its palette is closed as well.
            try {
                // A missing or short resource makes the reads throw and the method returns
                // whatever was packed so far. A failure in close is swallowed as well.
                dataIn.close();
            } catch (Exception exception) {
            }
        }

        return result;
    }

    /**
     * The resource's first byte is a flag, and hasMoreGamesUrl is set only when it is 't'. The
     * remaining bytes, read as single-byte chars and trimmed, become moreGamesUrl. A missing
     * resource leaves both fields unchanged.
     */
    private static void loadMoreGamesUrl() {
        try {
            InputStream is;
            if ((is = MidletBridge.midlet.getClass().getResourceAsStream("/gmg")) == null) {
                return;
            }

            DataInputStream dis = new DataInputStream(is);
            // read() returns -1 at the end of the stream, and that casts to a char other than 't',
            // so an empty resource clears the flag.
            hasMoreGamesUrl = String.valueOf((char)(byte)dis.read()).equals("t");
            StringBuffer sb = new StringBuffer(200);
            int i = 0;

            // The buffer starts at 200 chars but grows past that as needed.
            while((i = dis.read()) != -1) {
                sb.append((char)i);
            }

            dis.close();
            moreGamesUrl = sb.toString().trim();

            // A link that is blank or the literal "null" counts as no link, so the flag is cleared
            // as well.
            if (hasMoreGamesUrl && (moreGamesUrl == null || moreGamesUrl.trim().equals("") || moreGamesUrl.toLowerCase().equals("null"))) {
                moreGamesUrl = "";
                hasMoreGamesUrl = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Step machine for task 10. Step 0 frees the map-game resources. Step 102 of stepLevel leads
     * to 103, which maps straight to 105, so the level data load and setup in steps 103 and 104 do
     * not run here and only the play resources are reloaded. Step 199 resets the view and returns
     * play to phase 1. Unknown steps return -1.
     */
    private int stepStartup(int step) {
        switch(step) {
        case 0:
            MidletBridge.freeResource(28);
            MidletBridge.freeResource(31);
            MidletBridge.freeResource(29);
            MidletBridge.freeResource(30);
            Progress.releaseImages();
            return 100;
        case 100:
        case 101:
        case 102:
        case 105:
        case 106:
            return this.stepLevel(step);
        case 103:
            return 105;
        case 199:
            MidletBridge.repaint();
            Progress.levelComplete = false;
            Progress.resetView();
            // Phase 5 is the one in which stepLoadAssets decodes a map game, and leaving it calls
            // finishMapGame before phase is set to 1.
            if(Progress.phase == 5) {
                Progress.finishMapGame();
            }

            Progress.phase = 1;
            return 0;
        default:
            return -1;
        }
    }

    /**
     * Steps 0..4. Step 2, which decodes saved state, runs only when Progress.phase is 5. The
     * level text resource is freed in step 3 on either path.
     */
    private int stepLoadAssets(int step) {
        switch(step) {
        case 0:
            freeLevelResources();
            Progress.releaseImages();
            return 1;
        case 1:
            // The level data must stay loaded through step 2, which reads it as a byte array. Step
            // 3 frees it on both paths.
            MidletBridge.loadResource(levelDataIds[currentLevel]);
            if(Progress.phase == 5) {
                return 2;
            }

            return 3;
        case 2:
            byte[] data = (byte[])MidletBridge.getResource(levelDataIds[currentLevel]);
            Progress.loadMapGame(data, Progress.mapGameOffset, Progress.mapGameIndex);
            return 3;
        case 3:
            MidletBridge.freeResource(levelDataIds[currentLevel]);
            return 4;
        case 4:
            // Loads the map-game resources that stepStartup frees, plus 36, then marks the map
            // game as running.
            MidletBridge.loadResource(28);
            MidletBridge.loadResource(31);
            MidletBridge.loadResource(29);
            MidletBridge.loadResource(36);
            MidletBridge.loadResource(30);
            Progress.mapGameRunning = true;
            return 0;
        default:
            return -1;
        }
    }

    /**
     * Shared level-loading steps for tasks 8, 10 and 50. 100 frees menu and level resources, 101
     * and 102 only pass on, 103 loads the level data, 104 builds the level, and 105 and 106 load
     * the play resources. Returning 199 tells the caller that loading is done. Each call does one
     * step and returns the next, and -1 means an unknown step.
     */
    private int stepLevel(int step) {
        short dataId;
        switch(step) {
        case 100:
            Progress.releaseImages();
            freeLevelResources();
            MidletBridge.freeResource(27);
            MidletBridge.freeResource(25);
            MidletBridge.freeResource(26);
            MidletBridge.freeResource(34);
            MidletBridge.freeResource(35);
            MidletBridge.freeResource(38);
            return 101;
        case 101:
            return 102;
        case 102:
            return 103;
        case 103:
            // dataId, dataId + 1 and resource 51 are loaded for Progress.loadLevel and
            // loadEntities in step 104, which frees all three afterwards.
            MidletBridge.loadResource(dataId = levelDataIds[currentLevel]);
            MidletBridge.loadResource(dataId + 1);
            MidletBridge.loadResource(51);
            return 104;
        case 104:
            clearMessages();
            Progress.loadLevel(currentLevel);
            Progress.loadEntities(currentLevel);
            dataId = levelDataIds[currentLevel];
            Progress.hostilesRequired = true;
            // Data ids 70, 72 and 56 belong to level indices 11, 12 and 3, the levels where
            // hostilesRequired is cleared.
            if(dataId == 70 || dataId == 72 || dataId == 56) {
                Progress.hostilesRequired = false;
            }

            if(timedLevels != null) {
                Progress.timeLimitOn = timedLevels[currentLevel];
                // The limit drops two minutes per difficulty step: 600000 ms at difficulty 0,
                // 480000 at 1 and 360000 at 2.
                Progress.timeLeft = 600000 - Progress.difficultyLevel * 2 * 60 * 1000;
            }

            Progress.hintShown = false;
            if(bonusLevels[currentLevel]) {
                Progress.hintShown = true;
            }

            MidletBridge.freeResource(dataId);
            MidletBridge.freeResource(dataId + 1);
            MidletBridge.freeResource(51);
            return 105;
        case 105:
            MidletBridge.loadResource(22);
            MidletBridge.loadResource(20);
            MidletBridge.loadResource(0);
            MidletBridge.loadResource(21);
            return 106;
        case 106:
            MidletBridge.loadResource(18);
            MidletBridge.loadResource(19);
            MidletBridge.loadResource(36);
            MidletBridge.loadResource(32);
            MidletBridge.loadResource(33);
            return 199;
        default:
            return -1;
        }
    }

    /**
     * Frees the nine resources that stepLevel loads in steps 105 and 106. Every menu, story and
     * level transition calls it before loading its own set.
     */
    private static void freeLevelResources() {
        MidletBridge.freeResource(22);
        MidletBridge.freeResource(21);
        MidletBridge.freeResource(0);
        MidletBridge.freeResource(20);
        MidletBridge.freeResource(18);
        MidletBridge.freeResource(19);
        MidletBridge.freeResource(36);
        MidletBridge.freeResource(32);
        MidletBridge.freeResource(33);
    }

    /**
     * Swaps play resources for menu ones. Images and level resources go first, then 38, 27, 25, 26
     * and 34 are loaded. stepLevel step 100 frees 27, 25, 26, 34, 35 and 38 again.
     */
    private void enterMainMenu() {
        Progress.releaseImages();
        freeLevelResources();
        MidletBridge.loadResource(38);
        MidletBridge.loadResource(27);
        MidletBridge.loadResource(25);
        MidletBridge.loadResource(26);
        MidletBridge.loadResource(34);
    }

    /**
     * The story screen's resource sits at 1 + MenuScreen.currentStory. It is loaded when load is
     * true and freed otherwise.
     */
    private void loadStoryResources(boolean load) {
        // Loading first clears images and level resources and adds 26. Freeing leaves 26 alone for
        // the next menu or level step to release.
        if(load) {
            Progress.releaseImages();
            freeLevelResources();
            MidletBridge.loadResource(26);
        }

        // MenuScreen.currentStory must not change between the load and the free, or a different
        // resource would be freed.
        int storyResource = 1 + MenuScreen.currentStory;
        if(load) {
            MidletBridge.loadResource(41);
            MidletBridge.loadResource(storyResource);
        } else {
            MidletBridge.freeResource(41);
            MidletBridge.freeResource(storyResource);
        }

    }

    /**
     * Runs once at launch from onLifecycle. It loads resources, seeds lastTickMillis for
     * drawLoading, sets a 50 ms tick and builds the sine table before anything reads it.
     */
    private void startUp() {
        MidletBridge.loadResource(35);
        MidletBridge.loadResource(24);
        MidletBridge.loadResource(23);
        // drawLoading truncates its readings the same way, so the int difference between two
        // readings still gives the elapsed time.
        this.lastTickMillis = (int)System.currentTimeMillis();
        MidletBridge.setTickInterval(50);
        MidletBridge.loadResource(47);
        MidletBridge.loadResource(46);
        MidletBridge.loadResource(48);
        buildSinTable();
    }

    /**
     * While play runs, it returns Progress.update()'s result. An exit request wins over queued
     * messages: it starts task 56, which opens the pause menu, and returns 0. Otherwise the first
     * queued message is shown as menu 39. update keeps calling this while a message menu is up
     * only once exitRequested is set, so a pause request can still reach task 56.
     */
    private int tickGame(int delta) {
        if(!exitRequested && !hasMessages) {
            return Progress.update();
        } else {
            if(exitRequested) {
                MidletBridge.startTask(56);
                MidletBridge.repaint();
            } else if(hasMessages) {
                this.buildMenu(39);
            }

            return 0;
        }
    }

    /**
     * Key 5 during play raises exitRequested, so the next tick opens the pause menu. Any other key
     * goes to Progress.handleKey.
     */
    private static void forwardKey(int key) {
        switch(key) {
        case 5:
            exitRequested = true;
            return;
        default:
            Progress.handleKey(key);
        }
    }

    /**
     * Empties all three slots and marks the queue empty. stepLevel step 104 calls it, so a new
     * level starts with no leftover messages.
     */
    private static void clearMessages() {
        messageCount = 2;
        for(byte i = 0; i < 3; ++i) {
            messageTexts[i] = null;
            messageIcons[i] = -1;
        }

        messageCount = 0;
        hasMessages = false;
    }

    /**
     * Shifts the queue left by one slot, then either shows the next message or hands the screen
     * back to play. Once the last message is gone, outcome 3 with pending text 148 starts story 9
     * through task 49, and any other outcome 3 sets Progress state 1.
     */
    private void popMessage() {
        if(messageCount > 0) {
            int index;
            // Example with two entries: slot 0 takes slot 1, the second loop nulls slots 1 and 2,
            // and the count drops to 1.
            for(index = 0; index < messageCount - 1; ++index) {
                messageTexts[index] = messageTexts[index + 1];
                messageIcons[index] = messageIcons[index + 1];
            }

            for(; index < 3; ++index) {
                messageTexts[index] = null;
                messageIcons[index] = -1;
            }

            --messageCount;
            if(messageCount > 0) {
                hasMessages = true;
                this.buildMenu(39);
            } else {
                hasMessages = false;
                this.showStartMenu();
                // The outcome text id is read and reset before branching, so it takes effect only
                // once.
                int pending = Progress.outcomeTextId;
                Progress.outcomeTextId = -1;
                if(Progress.levelOutcome == 3) {
                    if(pending == 148) {
                        MenuScreen.currentStory = 9;
                        MidletBridge.startTask(49);
                    } else {
                        Progress.setState((byte)1, -1);
                    }
                }
            }
        }

    }

    /**
     * Precondition: fewer than 3 entries are queued. A fourth push indexes past the arrays and
     * throws. Negative icon ids are stored as -1.
     */
    public static final void pushMessage(String text, int icon) {
        int storedIcon = -1;
        if(icon >= 0) {
            storedIcon = icon;
        }

        hasMessages = true;
        // hasMessages is raised before the slot is filled, so the next tick shows the message.
        messageTexts[messageCount] = text;
        messageIcons[messageCount++] = storedIcon;
    }

    // Fills the table by stepping a simple integer oscillator one degree at a time.
    private static void buildSinTable() {
        // Position moves by velocity / 57 and velocity falls by position / 57, and each entry
        // stores position / 57. First steps: entry 0 is 0 and position moves by 20520 / 57 = 360;
        // entry 1 is 360 / 57 = 6, velocity becomes 20514 and position moves by 359 to 719; entry
        // 2 is 719 / 57 = 12.
        int velocity = 20520;
        int i = 0;

        for(int position = 0; i < 360; position += velocity / 57) {
            sinTable[i++] = (short)(position / 57);
            velocity -= position / 57;
        }

    }

    /**
     * Precondition: angle is 0 to 359. The 90-degree shift wraps once, so 300 reads entry 30.
     */
    public static final short cosValue(int angle) {
        if(angle + 90 >= 360) {
            angle += 90 - 360;
        } else {
            angle += 90;
        }

        return sinTable[angle];
    }

    /**
     * Adding 720 before the modulo keeps angles down to -720 in range: sinValue(-30) reads entry
     * 330.
     */
    public static final int sinValue(int angle) {
        return sinTable[(angle + 720) % 360];
    }

    /**
     * Rebuilds the shared menu for the given screen type. menu.screenType is reused as a layout
     * tag: 0 main, 1 level select, 2 level briefing, 3 upgrades, 4 message, 5 in-game pause, 6 and
     * 7 sound and vibration prompts. The drawing and key code branch on this tag.
     */
    private void buildMenu(int type) {
        this.menu.clearItems();
        this.menu.clearSoftkey(0);
        this.menu.clearSoftkey(1);
        this.menu.menuStyle = null;
        this.menu.itemStyle = null;
        this.menu.screenType = type;
        this.selectedItem = null;
        this.menu.wrapAround = false;
        this.menu.setItemStyle(9, 47);
        this.menu.setMenuStyle(12, 46);
        switch(type) {
        case 14:
        case 15:
            // Lists the best scores of levels 1 to 15. Title index i + 1 pairs with bestScores[i],
            // so bestScores has one entry fewer than levelCount and level 0 has no score. Type 14
            // has a back softkey to the main menu, and type 15 has a softkey 0 that opens it.
            this.menu.setLabel(MidletBridge.getString(20), -1, 1);
            if(type == 14) {
                this.menu.setSoftkey(1, MidletBridge.getString(73), 0, 23, true);
            } else {
                this.menu.setSoftkey(0, MidletBridge.getString(100), 0, 23, true);
            }

            for(int i = 0; i < levelCount - 1; ++i) {
                this.menu.addItem(new MenuItem(MidletBridge.getString(levelTitleIds[i + 1]) + MidletBridge.getString(188) + ": " + Integer.toString(Progress.bestScores[i]), -1, this.menu, -1));
            }
            break;
        case 19:
        case 20: {
            // Type 19 is the first-run picker, which guesses the language from the device locale.
            // Type 20 is opened from settings and starts from the language in use.
            int localeIndex = MidletBridge.getLanguageIndex();
            String[][] locales = MidletBridge.getLanguages();
            String loc;
            if(type == 19) {
                // The locale is cut to two characters. Each language whose code column starts with
                // them replaces the choice, so the last match wins. With no match the current
                // index stays, and with no locale property it is 0.
                if((loc = System.getProperty("microedition.locale")) != null) {
                    if(loc.length() > 2) {
                        loc = loc.substring(0, 2);
                    }

                    for(int i = 0; i < locales.length; ++i) {
                        if(locales[i][1].startsWith(loc)) {
                            localeIndex = i;
                        }
                    }
                } else {
                    localeIndex = 0;
                }

                this.menu.setLabel(" ", -1, 1);
            } else {
                this.menu.setLabel(locales[localeIndex][3], -1, 1);
            }

            // Softkey text comes from the chosen row's third column. Items on the first-run picker
            // also carry their own softkey text from that column.
            this.menu.setSoftkey(0, locales[localeIndex][2], 0, -2, true);
            if(type == 20) {
                this.menu.setSoftkey(1, MidletBridge.getString(73), 0, 27, true);
            }

            for(int i = 0; i < locales.length; ++i) {
                MenuItem item = new MenuItem(locales[i][0], -1, this.menu, 2);
                if(type == 19) {
                    item.softkeyLabel = locales[i][2];
                }

                this.menu.addItem(item);
            }

            // Params 11 and 12 are set to 4 on the highlighted row and to 1 on the rest.
            // handleMenuKey keeps the same scheme as the focus moves.
            this.menu.itemAt(localeIndex).setParam(11, 4);
            this.menu.itemAt(localeIndex).setParam(12, 4);
            this.menu.setFocus(localeIndex);
            break;
        }
        case 21:
            // Types 21 and 22 are the sound and vibration prompts. Their two softkeys send
            // commands 3 and 4, which become tasks setting sound on or off, and then 5 and 6 for
            // vibration.
            this.menu.screenType = 6;
            this.menu.setLabel(MidletBridge.getString(15), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(101), 0, 3, false);
            this.menu.setSoftkey(1, MidletBridge.getString(102), 0, 4, false);
            this.menu.setItemStyle(11, 4);
            this.menu.setItemStyle(12, 4);
            this.menu.addItem(new MenuItem(MidletBridge.getString(17), -1, this.menu, -1));
            break;
        case 22:
            this.menu.screenType = 7;
            this.menu.setLabel(MidletBridge.getString(16), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(101), 0, 5, false);
            this.menu.setSoftkey(1, MidletBridge.getString(102), 0, 6, false);
            this.menu.setItemStyle(11, 4);
            this.menu.setItemStyle(12, 4);
            this.menu.addItem(new MenuItem(MidletBridge.getString(18), -1, this.menu, -1));
            break;
        case 23:
            // With a save, the main menu starts with items for commands 25 (level select) and 28
            // (the prompt to wipe progress). Without one, a single item goes straight to
            // difficulty, 42. The first row gets the highlight either way.
            this.menu.screenType = 0;
            this.menu.setLabel(null, 385, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(72), 0, -2, true);
            this.menu.setItemStyle(1, 4);
            this.menu.setMenuStyle(14, 5);
            this.menu.setMenuStyle(15, 5);
            if(hasSavedGame) {
                this.menu.addItem(new MenuItem(MidletBridge.getString(83), -1, this.menu, 25));
                this.menu.addItem(new MenuItem(MidletBridge.getString(21), -1, this.menu, 28));
            } else {
                this.menu.addItem(new MenuItem(MidletBridge.getString(21), -1, this.menu, 42));
            }

            // The item for command 55 appears only when loadMoreGamesUrl found a usable link.
            if(hasMoreGamesUrl) {
                this.menu.addItem(new MenuItem(MidletBridge.getString(9), -1, this.menu, 55));
            }

            this.menu.addItem(new MenuItem(MidletBridge.getString(20), -1, this.menu, 14));
            this.menu.addItem(new MenuItem(MidletBridge.getString(75), -1, this.menu, 27));
            this.menu.addItem(new MenuItem(MidletBridge.getString(76), -1, this.menu, 30));
            this.menu.addItem(new MenuItem(MidletBridge.getString(23), -1, this.menu, 29));
            this.menu.addItem(new MenuItem(MidletBridge.getString(74), -1, this.menu, 31));
            this.menu.itemAt(0).setParam(11, 4);
            this.menu.itemAt(0).setParam(12, 4);
            break;
        case 24:
            this.menu.setLabel(MidletBridge.getString(83), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(100), 0, 12, true);
            break;
        case 25:
            this.menu.screenType = 1;
            this.menu.setLabel(MidletBridge.getString(10), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(72), 0, -2, true);
            this.menu.setSoftkey(1, MidletBridge.getString(73), 0, hasSavedGame ? 23 : 42, true);
            this.menu.setMenuStyle(17, 45);

            int i;
            // Levels from unlockedLevels upward are added but flagged disabled, which
            // onPaint reads to draw them locked and widened. unlockedLevels must be at least
            // 1 for the focus index below.
            for(i = 0; i < unlockedLevels; ++i) {
                MenuItem item = new MenuItem(MidletBridge.getString(levelTitleIds[i]), -1, this.menu, 45);
                this.menu.addItem(item);
            }

            // locked levels get the padlock icon
            for(i = unlockedLevels; i < levelCount; ++i) {
                MenuItem lockedItem = new MenuItem(MidletBridge.getString(levelTitleIds[i]), 373, this.menu, 45);
                this.menu.addItem(lockedItem);
                this.menu.itemAt(i).enabled = false;
            }

            // The newest unlocked level, at index unlockedLevels - 1, gets the highlight. Focus
            // moves there only when a save exists; otherwise it stays where the list put it.
            this.menu.itemAt(unlockedLevels - 1).setParam(11, 4);
            this.menu.itemAt(unlockedLevels - 1).setParam(12, 4);
            if(hasSavedGame) {
                this.menu.setFocus(unlockedLevels - 1);
            }
            break;
        case 26:
            // Briefing for currentLevel. Softkey 0 sends command 11, which starts the level, and
            // softkey 1 returns to level select.
            this.menu.screenType = 2;
            this.menu.setLabel(MidletBridge.getString(11), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(4), 0, 11, true);
            this.menu.setSoftkey(1, MidletBridge.getString(73), 0, 25, true);
            this.menu.setMenuStyle(16, 63);
            this.menu.setMenuStyle(17, 7);
            this.menu.addItem(new MenuItem(MidletBridge.getString(levelBriefingIds[currentLevel]), -1, this.menu, -1));
            break;
        case 27:
            this.menu.setLabel(MidletBridge.getString(75), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(72), 0, -2, true);
            this.menu.setSoftkey(1, MidletBridge.getString(73), 0, 23, true);
            if(hasSavedGame) {
                this.menu.addItem(new MenuItem(MidletBridge.getString(25), -1, this.menu, 42));
            }

            // Item texts show the current state, and tasks 17 and 59 rewrite them in place when
            // toggled.
            this.menu.addItem(new MenuItem(MidletBridge.getString(MidletBridge.isSoundEnabled()?79:80), -1, this.menu, 17));
            this.menu.addItem(new MenuItem(MidletBridge.getString(MidletBridge.isVibrationEnabled()?81:82), -1, this.menu, 59));
            this.menu.addItem(new MenuItem(MidletBridge.getString(7), -1, this.menu, 20));
            this.menu.itemAt(0).setParam(11, 4);
            this.menu.itemAt(0).setParam(12, 4);
            break;
        case 28:
            this.menu.setLabel(MidletBridge.getString(24), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(101), 0, 16, false);
            this.menu.setSoftkey(1, MidletBridge.getString(102), 0, 23, true);
            this.menu.setItemStyle(11, 4);
            this.menu.setItemStyle(12, 4);
            this.menu.addItem(new MenuItem(MidletBridge.getString(22), -1, this.menu, -1));
            break;
        case 29:
            this.menu.setLabel(MidletBridge.getString(23), -1, 1);
            this.menu.setSoftkey(1, MidletBridge.getString(73), 0, 23, true);
            // The MIDlet-Version property from the application descriptor is filled into text 45.
            this.menu.addItem(new MenuItem(MidletBridge.formatText(45, new String[]{MidletBridge.midlet.getAppProperty("MIDlet-Version")}), -1, this.menu, -1));
            break;
        case 30:
            this.menu.setLabel(MidletBridge.getString(76), -1, 1);
            this.menu.setSoftkey(1, MidletBridge.getString(73), 0, 23, true);
            // Text 187 is used when softkey 1 is anchored on the right and 186 otherwise, so text
            // 86 names the side where that key sits.
            String actionKeySide = MidletBridge.getString((MidletBridge.getSoftkeyAnchor(1) & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT?187:186);
            this.menu.addItem(new MenuItem(MidletBridge.formatText(86, new String[]{actionKeySide}), -1, this.menu, -1));
            this.menu.addItem(new MenuItem(MidletBridge.getString(87), -1, this.menu, -1));
            break;
        case 31:
            this.menu.setLabel(MidletBridge.getString(74), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(101), 0, 13, false);
            this.menu.setSoftkey(1, MidletBridge.getString(102), 0, 23, true);
            this.menu.setItemStyle(11, 4);
            this.menu.setItemStyle(12, 4);
            this.menu.addItem(new MenuItem(MidletBridge.getString(85), -1, this.menu, -1));
            break;
        case 32:
            // Types 32 to 38 are the in-game pause menu and its pages, all tagged 5. onPaint draws
            // them in a framed box over the game instead of the full menu background.
            this.menu.screenType = 5;
            this.menu.setLabel(null, -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(72), 0, -2, true);
            this.menu.setMenuStyle(10, 122);
            this.menu.addItem(new MenuItem(MidletBridge.getString(83), -1, this.menu, 12));
            this.menu.addItem(new MenuItem(MidletBridge.getString(84), -1, this.menu, 33));
            this.menu.addItem(new MenuItem(MidletBridge.getString(75), -1, this.menu, 34));
            this.menu.addItem(new MenuItem(MidletBridge.getString(76), -1, this.menu, 35));
            this.menu.addItem(new MenuItem(MidletBridge.getString(77), -1, this.menu, 38));
            this.menu.addItem(new MenuItem(MidletBridge.getString(78), -1, this.menu, 36));
            this.menu.addItem(new MenuItem(MidletBridge.getString(74), -1, this.menu, 37));
            break;
        case 33:
            this.menu.screenType = 5;
            this.menu.setLabel(MidletBridge.getString(84), -1, 1);
            this.menu.setSoftkey(1, MidletBridge.getString(73), 0, 32, true);
            this.menu.setMenuStyle(10, 122);
            this.menu.addItem(new MenuItem(MidletBridge.getString(levelBriefingIds[currentLevel]), -1, this.menu, -1));
            break;
        case 34:
            this.menu.screenType = 5;
            this.menu.setLabel(MidletBridge.getString(75), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(72), 0, -2, true);
            this.menu.setSoftkey(1, MidletBridge.getString(73), 0, 32, true);
            this.menu.setMenuStyle(10, 122);
            this.menu.addItem(new MenuItem(MidletBridge.getString(MidletBridge.isSoundEnabled()?79:80), -1, this.menu, 17));
            this.menu.addItem(new MenuItem(MidletBridge.getString(MidletBridge.isVibrationEnabled()?81:82), -1, this.menu, 59));
            break;
        case 35:
            this.menu.screenType = 5;
            this.menu.setLabel(MidletBridge.getString(76), -1, 1);
            this.menu.setSoftkey(1, MidletBridge.getString(73), 0, 32, true);
            this.menu.setMenuStyle(10, 122);
            String pauseActionKeySide = MidletBridge.getString((MidletBridge.getSoftkeyAnchor(1) & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT?187:186);
            this.menu.addItem(new MenuItem(MidletBridge.formatText(86, new String[]{pauseActionKeySide}), -1, this.menu, -1));
            this.menu.addItem(new MenuItem(MidletBridge.getString(87), -1, this.menu, -1));
            break;
        case 36:
            this.menu.screenType = 5;
            this.menu.setLabel(MidletBridge.getString(78), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(101), 0, 7, false);
            this.menu.setSoftkey(1, MidletBridge.getString(102), 0, 32, true);
            this.menu.setMenuStyle(10, 122);
            this.menu.setItemStyle(11, 4);
            this.menu.setItemStyle(12, 4);
            this.menu.addItem(new MenuItem(MidletBridge.getString(85), -1, this.menu, -1));
            break;
        case 37:
            this.menu.screenType = 5;
            this.menu.setLabel(MidletBridge.getString(74), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(101), 0, 13, false);
            this.menu.setSoftkey(1, MidletBridge.getString(102), 0, 32, true);
            this.menu.setMenuStyle(10, 122);
            this.menu.setItemStyle(11, 4);
            this.menu.setItemStyle(12, 4);
            this.menu.addItem(new MenuItem(MidletBridge.getString(85), -1, this.menu, -1));
            break;
        case 38:
            this.menu.screenType = 5;
            this.menu.setLabel(MidletBridge.getString(77), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(101), 0, 11, false);
            this.menu.setSoftkey(1, MidletBridge.getString(102), 0, 32, true);
            this.menu.setMenuStyle(10, 122);
            this.menu.setItemStyle(11, 4);
            this.menu.setItemStyle(12, 4);
            this.menu.addItem(new MenuItem(MidletBridge.getString(85), -1, this.menu, -1));
            break;
        case 39:
            // Message box. Two choices appear only in action phase 2 when actionCode is not 164;
            // otherwise there is one softkey. Both commands, 43 and 44, pop the message. Content
            // taller than 112 pixels sets style 11 to 112, else style 3 is set to 32.
            this.menu.screenType = 4;
            this.menu.setMenuStyle(10, 102);
            this.menu.setMenuStyle(4, 64);
            this.menu.setLabel("", -1, 1);
            this.menu.setItemStyle(11, 4);
            this.menu.setItemStyle(12, 4);
            if(Progress.actionPhase == 2 && Progress.actionCode != 164) {
                this.menu.setSoftkey(0, MidletBridge.getString(101), 0, 43, true);
                this.menu.setSoftkey(1, MidletBridge.getString(102), 0, 44, true);
            } else {
                this.menu.setSoftkey(0, MidletBridge.getString(100), 0, 43, true);
            }

            // battleActive is set and the timer reset, so update's 4000 ms countdown starts fresh.
            // Command 44 clears battleActive again.
            Progress.battleActive = true;
            Progress.messageTimer = 0;
            this.menu.setMenuStyle(2, 0);
            this.menu.addItem(new MenuItem(messageTexts[0], messageIcons[0], this.menu, -1));
            if(this.menu.getContentHeight() > 112) {
                this.menu.setMenuStyle(11, 112);
            } else {
                this.menu.setMenuStyle(3, 32);
            }
            break;
        case 40:
            // Upgrade screen with four ColorPickerItem rows and the selection reset to the first.
            // handleMenuKey switches softkey 0 from command 47 to 41 once a key is pressed while
            // stars remain to spend.
            ColorPickerItem.selection = 0;
            this.menu.screenType = 3;
            this.menu.setLabel(MidletBridge.getString(14), -1, 1);
            MenuItem sampleItem = new MenuItem(MidletBridge.getString(46), -1, this.menu, -1);
            // The sample item is only measured, so that style 6 becomes one row's height plus 8.
            this.menu.setMenuStyle(6, sampleItem.getHeight() + 8);
            this.menu.setSoftkey(0, MidletBridge.getString(4), 0, 47, true);
            this.menu.setMenuStyle(14, 0);
            this.menu.setMenuStyle(15, 0);
            this.menu.setMenuStyle(17, 0);
            this.menu.setItemStyle(11, 4);
            this.menu.addItem(new ColorPickerItem(MidletBridge.getString(47), 364, this.menu));
            this.menu.addItem(new ColorPickerItem(MidletBridge.getString(48), 362, this.menu));
            this.menu.addItem(new ColorPickerItem(MidletBridge.getString(49), 365, this.menu));
            this.menu.addItem(new ColorPickerItem(MidletBridge.getString(50), 363, this.menu));
            break;
        case 41:
            this.menu.setLabel(MidletBridge.getString(14), -1, 1);
            this.menu.setSoftkey(0, MidletBridge.getString(101), 0, 47, false);
            this.menu.setSoftkey(1, MidletBridge.getString(102), 0, 40, true);
            this.menu.setItemStyle(11, 4);
            this.menu.setItemStyle(12, 4);
            this.menu.addItem(new MenuItem(MidletBridge.getString(85), -1, this.menu, -1));
            this.menu.addItem(new MenuItem(MidletBridge.formatText(46, new String[]{Integer.toString(Progress.totalStars)}), -1, this.menu, -1));
            break;
        case 42:
            this.menu.setLabel(MidletBridge.getString(25), -1, 1);
            // With a save, picking a difficulty runs task 58, which stores it and returns to
            // settings. Without one, command 46 sets it and opens level select.
            this.menu.setSoftkey(0, MidletBridge.getString(72), 0, hasSavedGame?58:46, true);
            this.menu.setSoftkey(1, MidletBridge.getString(73), 0, hasSavedGame?27:23, true);
            this.menu.addItem(new MenuItem(MidletBridge.getString(26), -1, this.menu, hasSavedGame?58:46));
            this.menu.addItem(new MenuItem(MidletBridge.getString(27), -1, this.menu, hasSavedGame?58:46));
            this.menu.addItem(new MenuItem(MidletBridge.getString(28), -1, this.menu, hasSavedGame?58:46));
            // difficultyLevel must be 0 to 2 here, because it indexes one of the three items.
            this.menu.itemAt(hasSavedGame?Progress.difficultyLevel:0).setParam(11, 4);
            this.menu.itemAt(hasSavedGame?Progress.difficultyLevel:0).setParam(12, 4);
            if(hasSavedGame) {
                this.menu.setFocus(Progress.difficultyLevel);
            }
            break;
        case 53:
        case 54: {
            // Type 53 shows the score and stars with a softkey 1 to command 54. Type 54 adds a
            // per-counter tally above them.
            this.menu.setLabel(MidletBridge.getString(Progress.alertActive?13:12), -1, 1);
            // Continue routes to level select after a failure. On the last level, or with no stars
            // gained and no upgrade points, it goes straight to command 47 and skips the upgrade
            // screen 40.
            this.menu.setSoftkey(0, MidletBridge.getString(4), 0, Progress.alertActive?25:(currentLevel == levelCount - 1 || missionStars == 0 && Progress.totalStars == 0?47:40), true);
            String tally = "";
            if (type == 54) {
                // Screens taller than 320 pixels get blank lines between each label and its value.
                if(MidletBridge.screenHeight > 320) {
                    tally = "" + MidletBridge.getString(88) + "\n \n" + Progress.counters[0] + " x 50\n \n" + MidletBridge.getString(89) + "\n \n" + Progress.counters[2] + " x 1\n \n" + MidletBridge.getString(90) + "\n \n" + Progress.counters[3] + " x 5\n \n" + MidletBridge.getString(91) + "\n \n" + Progress.counters[12] + " x 5\n \n" + MidletBridge.getString(92) + "\n \n" + Progress.counters[1] + " x 1\n \n" + MidletBridge.getString(93) + "\n \n" + Progress.counters[5] + " x 1\n \n" + MidletBridge.getString(95) + "\n \n" + Progress.counters[4] + " x -10\n \n" + MidletBridge.getString(96) + "\n \n" + Progress.counters[10] + " x -5\n \n" + "\n";
                } else {
                    tally = "" + MidletBridge.getString(88) + "\n" + Progress.counters[0] + " x 50\n" + MidletBridge.getString(89) + "\n" + Progress.counters[2] + " x 1\n" + MidletBridge.getString(90) + "\n" + Progress.counters[3] + " x 5\n" + MidletBridge.getString(91) + "\n" + Progress.counters[12] + " x 5\n" + MidletBridge.getString(92) + "\n" + Progress.counters[1] + " x 1\n" + MidletBridge.getString(93) + "\n" + Progress.counters[5] + " x 1\n" + MidletBridge.getString(95) + "\n" + Progress.counters[4] + " x -10\n" + MidletBridge.getString(96) + "\n" + Progress.counters[10] + " x -5\n" + "\n";
                }
            } else {
                this.menu.setSoftkey(1, MidletBridge.getString(5), 0, 54, true);
            }

            String info;
            if(MidletBridge.screenHeight > 320) {
                info = tally + MidletBridge.getString(97) + "\n" + " \n" + missionScore + "\n" + " \n" + " \n" + MidletBridge.getString(98) + "\n" + " \n" + missionStars;
            } else {
                info = tally + MidletBridge.getString(97) + "\n" + missionScore + "\n" + " \n" + MidletBridge.getString(98) + "\n" + missionStars;
            }

            this.menu.addItem(new MenuItem(info, -1, this.menu, -1));
            break;
        }
        default:
            break;
        }

        // Full-screen menus shown in menu state get that layout's style tweaks. The pause pages
        // get the same height cap as the message box, plus style 4 at 64.
        if(this.screenState == 3 && this.menu.screenType != 5 && this.menu.screenType != 4) {
            if(this.menu.screenType != 0) {
                this.menu.setMenuStyle(7, 7);
            }

            this.menu.setMenuStyle(2, 0);
        } else if(this.menu.screenType == 5) {
            this.menu.setItemStyle(12, 4);
            if(this.menu.getContentHeight() > 112) {
                this.menu.setMenuStyle(11, 112);
            } else {
                this.menu.setMenuStyle(3, 32);
            }

            this.menu.setMenuStyle(4, 64);
        }

        // Outside play, selectedItem starts as the list's selection, so the main menu begins with
        // no slide running.
        if(this.screenState != 4) {
            this.selectedItem = this.menu.getSelectedItem();
        }

        // Setting currentMenu hands keys, ticks and painting to the list. showStartMenu clears it
        // to give them back to the game.
        this.currentMenu = this.menu;
        this.menu.paintSoftkeys();
        MidletBridge.setSoftkeyMode(2);
        MidletBridge.repaint();
    }

    /**
     * Gives the screen back to play. It drops the menu and sets the in-game softkeys; when
     * Progress.phase is 6, softkey 1 gets a different text and a third argument of 0.
     */
    private void showStartMenu() {
        this.currentMenu = null;
        MidletBridge.clearSoftkeys();
        MidletBridge.setSoftkey(0, MidletBridge.getString(99), 1);
        if(Progress.phase != 6) {
            MidletBridge.setSoftkey(1, MidletBridge.getString(103), 2);
        } else {
            MidletBridge.setSoftkey(1, MidletBridge.getString(73), 0);
        }

        MidletBridge.setSoftkeyMode(2);
        MidletBridge.repaint();
    }

    /**
     * True only when speed, shot supply and all three damage and health upgrades are at 6 or more.
     * The first one below 6 returns false.
     */
    private static boolean allUpgradesMaxed() {
        if(Progress.speedUpgrade < 6) {
            return false;
        } else if(Progress.shotSupplyUpgrade < 6) {
            return false;
        } else {
            for(byte i = 0; i < 3; ++i) {
                if(Progress.damageUpgrade[i] < 6) {
                    return false;
                }

                if(Progress.healthUpgrade[i] < 6) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Returns true only for key 24, which swallows the key so the list never sees it. For any
     * other key it does side work before the list moves the focus: tracking the key sequence on
     * the main menu, moving the 11/12 highlight one row ahead, and enabling the upgrade confirm.
     */
    private boolean handleMenuKey(int keyCode, ScrollingItemList menu) {
        if(keyCode == 24) {
            return true;
        } else {
            if(menu.screenType != 5 && menu.screenType != 3) {
                if(menu.screenType == 0) {
                    // key sequence on the main menu unlocks every level and upgrade
                    if(cheatCode[this.cheatIndex] == keyCode) {
                        // Example: after 2, 3, 2 the index is 3. A wrong key then resets it to 0,
                        // and that key is not checked again as a new start.
                        ++this.cheatIndex;
                        if(this.cheatIndex == cheatCode.length) {
                            this.cheatIndex = 0;
                            unlockedLevels = levelCount;
                            Progress.speedUpgrade = 6;
                            Progress.shotSupplyUpgrade = 6;

                            for(byte i = 0; i < 3; ++i) {
                                Progress.damageUpgrade[i] = 6;
                                Progress.healthUpgrade[i] = 6;
                            }
                        }
                    } else {
                        this.cheatIndex = 0;
                    }
                }

                if(this.screenState == 3) {
                    // Keys 1 and 12 move up, and keys 2 and 18 move down. This runs before the
                    // list handles the key, so the highlight goes to the row next to the current
                    // focus.
                    if(keyCode != 1 && keyCode != 12) {
                        if(keyCode == 2 || keyCode == 18) {
                            // Example with four rows and focus 1: rows 0 to 2 are reset to 1, then
                            // row 2 is set to 4.
                            for(int index = 0; index < menu.itemCount() - 1; ++index) {
                                menu.itemAt(index).setParam(11, 1);
                                menu.itemAt(index).setParam(12, 1);
                            }

                            for(int index = 0; index < menu.itemCount() - 1; ++index) {
                                if(index < menu.itemCount() - 1 && index == menu.focusIndex) {
                                    menu.itemAt(index + 1).setParam(11, 4);
                                    menu.itemAt(index + 1).setParam(12, 4);
                                } else if(index == menu.itemCount() - 1 && index == menu.focusIndex) {
                                    menu.itemAt(index).setParam(11, 4);
                                    menu.itemAt(index).setParam(12, 4);
                                }
                            }
                        }
                    } else {
                        // Upward: rows from the last one down to 1 are reset, then the row above
                        // the focus gets 4. With focus 2, row 1 is highlighted.
                        for(int index = menu.itemCount() - 1; index > 0; --index) {
                            menu.itemAt(index).setParam(11, 1);
                            menu.itemAt(index).setParam(12, 1);
                        }

                        for(int index = menu.itemCount() - 1; index > 0; --index) {
                            if(index > 0 && index == menu.focusIndex) {
                                menu.itemAt(index - 1).setParam(11, 4);
                                menu.itemAt(index - 1).setParam(12, 4);
                            } else if(index == 0 && index == menu.focusIndex) {
                                menu.itemAt(index).setParam(11, 4);
                                menu.itemAt(index).setParam(12, 4);
                            }
                        }
                    }
                }
            } else if(menu.screenType == 3 && (keyCode == 15 || keyCode == 7 || keyCode == 5) && Progress.totalStars > 0 && !allUpgradesMaxed()) {
                menu.setSoftkey(0, MidletBridge.getString(4), 0, 41, true);
            }

            // Returning false lets the list process the key itself.
            return false;
        }
    }

    /**
     * screenState 2 is the splash sequence. splashIndex below -1 means nothing has loaded yet.
     * Image 0 gets its background colour from its own palette.
     */
    public final int onEvent(int eventType, int paintMode) {
        // Graphics is refreshed on every event, before any draw helper uses canvasGraphics.
        canvasGraphics = MidletBridge.getGraphics();
        int result;
        if(this.screenState == 2) {
            // After task 1 sets splashIndex to -2, the next event loads the first image. Later
            // events redraw it and move on once splashDelayMs has passed.
            if(this.splashIndex < -1) {
                this.loadSplashImage(false);
            } else {
                Graphics g;
                (g = canvasGraphics).setColor(this.splashIndex == 0?this.readSplashPaletteColor():bgColor);
                g.fillRect(0, 0, MidletBridge.screenWidth, MidletBridge.screenHeight);
                this.drawSplash();
                if(System.currentTimeMillis() - this.splashStartMillis > splashDelayMs) {
                    this.loadSplashImage(false);
                }
            }

            return 0;
        } else {
            // Paint mode 1 draws the game or the story screen first and returns early if either
            // reports a non-zero value, then draws the menu on top unless the story screen is up.
            // Mode 2 draws the loading spinner in every state but 1 and 2.
            if(paintMode == 1) {
                if(this.screenState == 4) {
                    if((result = Progress.render()) != 0) {
                        return result;
                    }
                } else if(this.screenState != 3 && this.screenState == 5 && (result = MenuScreen.paint()) != 0) {
                    return result;
                }

                if(this.currentMenu != null && this.screenState != 5) {
                    this.currentMenu.paint();
                }
            } else if(paintMode == 2 && this.screenState != 1 && this.screenState != 2) {
                this.drawLoading();
            }

            return 0;
        }
    }

    /**
     * Per-tick work. While a menu is up and no pause request is replacing a message box, it
     * scrolls the label, runs the timed choice on message boxes and drives the main-menu highlight
     * slide. Otherwise play ticks through tickGame, and the story screen returns
     * MenuScreen.getDefault().
     */
    public final int update(int delta) {
        if(this.currentMenu != null && (!exitRequested || this.currentMenu.screenType != 4)) {
            this.currentMenu.paintSoftkeys();
            this.currentMenu.updateLabelScroll();
            // An unanswered choice on any level after the first sends command 44 once 4000 ms of
            // frame time have added up.
            if(this.currentMenu.screenType == 4 && Progress.actionPhase == 2 && Progress.actionCode != 164 && currentLevel > 0) {
                Progress.messageTimer += MidletBridge.frameTime;
                if(Progress.messageTimer > 4000) {
                    Progress.messageTimer = 0;
                    MidletBridge.painter.onCommand(44);
                }
            } else if(this.currentMenu.screenType == 0 && this.currentMenu.getSelectedItem() != null) {
                String s;
                if(this.currentMenu.getSelectedItem() != this.selectedItem) {
                    // slide the old highlight out before showing the new one
                    sliding = true;
                    // The bar moves 7/16 pixel per millisecond, so a 50 ms frame adds 21 to
                    // slideX. Once it is past the screen width, the new item is taken and
                    // slideEndX is set so its text ends 4 pixels from the right edge.
                    slideX += this.frameDelta * 7 >> 4;
                    if(slideX > MidletBridge.screenWidth) {
                        this.selectedItem = this.currentMenu.getSelectedItem();
                        s = this.selectedItem.getText().toUpperCase();
                        slideEndX = MidletBridge.screenWidth - 4 - MidletBridge.stringWidth(MidletBridge.getFont(), s, 0, s.length());
                    }
                } else if(sliding) {
                    // The slide back stops exactly at slideEndX and clears sliding, after which
                    // onPaint draws the focused bar normally.
                    slideX -= this.frameDelta * 7 >> 4;
                    if(slideX <= slideEndX) {
                        slideX = slideEndX;
                        sliding = false;
                    }
                }
            }

            return 0;
        } else if(this.screenState == 2) {
            return 0;
        } else if(this.screenState == 4) {
            return this.tickGame(delta);
        } else {
            return this.screenState == 5?MenuScreen.getDefault():0;
        }
    }

    /**
     * Modes 1 and 2 draw softkey sprites. The arrow sprite depends on the TOP bit of anchor, and
     * format 2 is drawn only in game states 1 and 2. Any other value draws the label, backed by a
     * bar on full-screen menus.
     */
    public final void drawText(int softkey, String text, int mode, int x, int y, int anchor) {
        if(mode == 1) {
            MidletBridge.drawAnchoredSprite(x, y, anchor, (anchor & Graphics.TOP) == Graphics.TOP?354:353);
        } else if(mode == 2) {
            if(Progress.phase == 1 || Progress.phase == 2) {
                MidletBridge.drawAnchoredSprite(x, y, anchor, 279);
            }
        } else {
            MidletBridge.setFont(47, 3);
            // Font 47/3 is set before measuring, so the width matches the drawn text.
            int textWidth = MidletBridge.stringWidth(MidletBridge.getFont(), text, 0, text.length());
            // The bar is drawn only on full-screen menus: menu state, and neither message nor
            // pause. A left-anchored softkey gets a bar from the left edge to the end of its text,
            // and a right one a bar from its text start to the right edge, each closed by an end
            // sprite.
            if(this.screenState == 3 && this.menu.screenType != 5 && this.menu.screenType != 4) {
                if((MidletBridge.getSoftkeyAnchor(softkey) & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.LEFT) {
                    canvasGraphics.setColor(3882075);
                    canvasGraphics.fillRect(0, MidletBridge.screenHeight - 1 - 10, x + textWidth, 10);
                    canvasGraphics.setColor(7172250);
                    canvasGraphics.drawLine(0, MidletBridge.screenHeight - 1 - 10, x + textWidth - 1, MidletBridge.screenHeight - 1 - 10);
                    MidletBridge.drawSprite(x + textWidth, MidletBridge.screenHeight - 1, 357);
                } else {
                    canvasGraphics.setColor(3882075);
                    canvasGraphics.fillRect(x - textWidth, MidletBridge.screenHeight - 1 - 10, MidletBridge.screenWidth - x + textWidth, 10);
                    canvasGraphics.setColor(7172250);
                    canvasGraphics.drawLine(x - textWidth + 1, MidletBridge.screenHeight - 1 - 10, MidletBridge.screenWidth, MidletBridge.screenHeight - 1 - 10);
                    MidletBridge.drawSprite(x - textWidth, MidletBridge.screenHeight - 1, 358);
                }
            }

            MidletBridge.drawText(text, 0, text.length(), x, y, anchor);
        }

    }

    public static int getItemSpacing() {
        return 10;
    }

    /**
     * Returns true to let the list do its default drawing, and false when this method has painted
     * the part itself. stage 1 is the background, 10 the focused row, 8 a normal row, and 6 and
     * 7 the scroll arrows.
     */
    public final boolean onPaint(ScrollingItemList menu, MenuItem item, int stage, int x, int y, int w, int h) {
        if(this.screenState == 1) {
            return true;
        } else if(this.screenState == 5) {
            return true;
        } else if(stage == 2) {
            return false;
        } else if(stage == 9 && menu.screenType != 5) {
            return false;
        } else if(stage == 1) {
            canvasGraphics.setColor(0);
            // Message and pause menus clear only their own box, leaving the game drawn before them
            // visible around it. Other menus clear the whole screen.
            if(menu.screenType != 4 && menu.screenType != 5) {
                canvasGraphics.fillRect(0, 0, MidletBridge.screenWidth, MidletBridge.screenHeight);
            } else {
                canvasGraphics.fillRect(x, y, w, h);
            }

            if(menu.screenType != 4 && menu.screenType != 5) {
                if(menu.screenType == 0) {
                    int hillTile = 0;
                    // frameDelta is captured here each frame, and update uses it for the highlight
                    // slide.
                    this.frameDelta = MidletBridge.frameTime;
                    // Speeds 25, 50 and 100, shifted left 4 and read back shifted right 14, give
                    // 400/16384 pixel per ms for the hills, about one pixel every 41 ms. The back
                    // strip moves twice as fast and the front strip four times as fast.
                    this.hillScrollX -= this.frameDelta * 25 << 4;
                    int hillOffset = this.hillScrollX >> 14;
                    // raise lifts the hills by a quarter of the height above 93 pixels: h = 133
                    // gives (133 - 93) >> 2 = 10.
                    int raise = h > 93 ? h - 56 - 19 - 18 >> 2 : 0;
                    // wrap the scroll position once it leaves its tile range
                    if(hillOffset < -70 || hillOffset > 35) {
                        // 573440 >> 14 is 35, so a reset restarts the strip at offset 35, and it
                        // scrolls left toward -70.
                        this.hillScrollX = 573440;
                        hillOffset = 35;
                    }

                    // Tiles sit 35 pixels apart, from -35 to 105 past the right edge, cycling
                    // through the three hillTiles sprites.
                    for(int tileX = -35; tileX < MidletBridge.screenWidth + 105; tileX += 35) {
                        MidletBridge.drawSprite(tileX + hillOffset, y + h - raise - 19 - 18 - 56, hillTiles[hillTile]);
                        if(hillTile < 2) {
                            ++hillTile;
                        } else {
                            hillTile = 0;
                        }
                    }

                    this.backScrollX -= this.frameDelta * 50 << 4;
                    this.frontScrollX -= this.frameDelta * 100 << 4;
                    int backOffset = this.backScrollX >> 14;
                    int frontOffset = this.frontScrollX >> 14;
                    if(backOffset < 0 || backOffset > 47) {
                        // 770048 >> 14 is 47, the spacing of these two strips, so each reset
                        // restarts one tile to the right.
                        this.backScrollX = 770048;
                        backOffset = 47;
                    }

                    if(frontOffset < 0 || frontOffset > 47) {
                        this.frontScrollX = 770048;
                        frontOffset = 47;
                    }

                    for(int tileX = -47; tileX < MidletBridge.screenWidth + 47; tileX += 47) {
                        MidletBridge.drawSprite(tileX + backOffset, MidletBridge.screenHeight, 378);
                        MidletBridge.drawSprite(tileX + frontOffset, MidletBridge.screenHeight, 377);
                    }

                    // Frames change every 100 ms and repeat after six, so animTicks of 250 shows
                    // frame 2.
                    animTicks += this.frameDelta;
                    int frame = animTicks / 100 % 6;
                    MidletBridge.drawFrame(x, MidletBridge.screenHeight, 880, frame);
                } else if(this.screenState == 3) {
                    // Other full-screen menus draw a centre sprite and a header row: a left piece,
                    // middle tiles 42 pixels apart and a right piece.
                    MidletBridge.drawSprite(x + w >> 1, 11 + (y + h >> 1), 355);
                    if(menu.screenType != 0) {
                        MidletBridge.drawSprite(0, 0, 360);

                        for(int tileX = 7; tileX < w; tileX += 42) {
                            MidletBridge.drawSprite(tileX, y, 359);
                        }

                        MidletBridge.drawSprite(MidletBridge.screenWidth - 1, y, 361);
                    }

                    if(menu.screenType == 3) {
                        String msg = MidletBridge.formatText(46, new String[]{Integer.toString(Progress.totalStars)});
                        MidletBridge.drawText(msg, 0, msg.length(), x + 2, menu.getDimension(2) - menu.getStyle(6) + 8, Graphics.TOP | Graphics.LEFT);
                    } else if(menu.screenType == 1) {
                        // Level select draws an 80 percent wide panel below the list with the
                        // focused level's icon. With x = 0 and w = 200, the panel is 160 wide and
                        // starts at 20.
                        GameMenuScreen.drawLevelPanel(x + (w - w * 80 / 100) >> 1, y + h - menu.getStyle(17) + 7, w * 80 / 100, levelIconIds[menu.focusIndex]);
                    } else if(menu.screenType == 2) {
                        // The briefing draws the level name in upper case on a tab, then a framed
                        // black box with the level's panel inside.
                        String upperName = MidletBridge.getString(levelTitleIds[currentLevel]).toUpperCase();
                        int nameWidth = MidletBridge.stringWidth(MidletBridge.getFont(), upperName, 0, upperName.length());
                        canvasGraphics.setColor(5461635);
                        canvasGraphics.fillRect(x + menu.getStyle(14), 20, x + menu.getStyle(14) + nameWidth + 2, 8);
                        MidletBridge.drawSprite(x + (menu.getStyle(14) << 1) + nameWidth + 2, 20, 372);
                        MidletBridge.drawText(upperName, 0, upperName.length(), x + menu.getStyle(14) + 2, 20, Graphics.TOP | Graphics.LEFT);
                        canvasGraphics.drawRect(x + menu.getStyle(14), 28, x + w - (menu.getStyle(14) << 1) - 1, h - 28 - menu.getStyle(17));
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(x + menu.getStyle(14) + 1, 29, x + w - (menu.getStyle(14) << 1) - 2, h - 28 - menu.getStyle(17) - 1);
                        GameMenuScreen.drawLevelPanel(x + (menu.getStyle(14) << 1), 36, x + w - (menu.getStyle(14) << 2) - 1, levelIconIds[currentLevel]);
                    } else if(menu.screenType == 6 || menu.screenType == 7) {
                        if(menu.screenType == 6) {
                            // The sound and vibration prompts each show one sprite centred on the
                            // screen.
                            MidletBridge.drawSprite(MidletBridge.screenWidth >> 1, MidletBridge.screenHeight >> 1, 447);
                        } else if(menu.screenType == 7) {
                            MidletBridge.drawSprite(MidletBridge.screenWidth >> 1, MidletBridge.screenHeight >> 1, 804);
                        }
                    }
                }
            } else {
                // Message and pause boxes are drawn by Progress.drawFrame. A timed choice adds a
                // bar of 4000 minus messageTimer out of 4000, which empties as the countdown runs.
                Progress.drawFrame(x, y, w, h, (byte)0);
                if(menu.screenType == 4 && Progress.actionPhase == 2 && currentLevel > 0 && Progress.actionCode != 164) {
                    // The clip is opened to the full screen for the bar, then set back to the box.
                    canvasGraphics.setClip(0, 0, MidletBridge.screenWidth, MidletBridge.screenHeight);
                    Progress.drawHealthBar(MidletBridge.screenWidth >> 1, MidletBridge.screenHeight > 128?14:3, MidletBridge.screenWidth - 30, 19, 4000, 4000 - Progress.messageTimer);
                    canvasGraphics.setClip(x, y, w, h);
                }
            }

            if(menu.screenType != 4 && menu.screenType != 5) {
                canvasGraphics.setClip(0, 0, MidletBridge.screenWidth, MidletBridge.screenHeight);

                // A footer strip, tiled every 31 pixels along the bottom edge, closes every
                // full-screen menu.
                for(int tileX = 0; tileX < MidletBridge.screenWidth; tileX += 31) {
                    MidletBridge.drawSprite(tileX, MidletBridge.screenHeight - 1, 356);
                }
            }

            // Returning false stops the list's own background from being drawn.
            return false;
        } else {
            String text;
            if(stage == 10) {
                if(menu.screenType != 5 && menu.screenType != 3) {
                    // rows are at least 15 pixels high, centred on the item
                    int rowY = 1 + (h < 15 ? y - (15 - h >> 1) : y);
                    // Example: h = 11 gives rowY = y - 1, since (15 - 11) >> 1 is 2 and 1 is added
                    // back, and rowH becomes 15.
                    int rowH = h < 15 ? 15 : h;

                    canvasGraphics.setClip(x, rowY, w, rowH);
                    text = null;
                    if(item == menu.getFocusedItem()) {
                        MidletBridge.setFont(47, 3);
                        text = item.getText();
                        text = text.toUpperCase();
                    }

                    // Only the focused item sets text. The list is assumed to call stage 10
                    // only for the focused row.
                    int lineWidth = MidletBridge.stringWidth(MidletBridge.getFont(), text, 0, text.length()) + 4;
                    // On the main menu the bar is right-aligned and drawn only when no slide runs.
                    // During a slide, stage 8 draws the moving bar instead.
                    if(menu.screenType == 0) {
                        if(!sliding) {
                            slideX = x + w - lineWidth;
                            // Each bar is a left cap, 16-pixel middle tiles clipped to the text
                            // width, and a right cap.
                            MidletBridge.drawSprite(slideX - 5, rowY + (rowH >> 1), 379);
                            canvasGraphics.setClip(slideX, rowY, lineWidth, rowH);

                            for(int tileX = slideX; tileX < slideX + lineWidth; tileX += 16) {
                                MidletBridge.drawSprite(tileX, rowY + (rowH >> 1), 380);
                            }

                            canvasGraphics.setClip(0, rowY, MidletBridge.screenWidth, rowH);
                            MidletBridge.drawSprite(slideX + lineWidth, rowY + (rowH >> 1), 381);
                            MidletBridge.drawText(text, 0, text.length(), x + w - 2, rowY + (rowH >> 1) - 1, Graphics.VCENTER | Graphics.RIGHT);
                        }
                    } else {
                        int rowOffset = 0;
                        int textX = x + (w - lineWidth >> 1);
                        // Locked level rows widen the bar by 9 pixels to the left, to fit the lock
                        // sprite drawn at textX + 5.
                        if(menu.screenType == 1 && !item.enabled) {
                            lineWidth += 9;
                            textX -= 9;
                        }

                        MidletBridge.drawSprite(textX - 5, rowY + (rowH >> 1), 379);
                        canvasGraphics.setClip(textX, rowY, lineWidth, rowH);

                        for(int tileX = textX; tileX < textX + lineWidth; tileX += 16) {
                            MidletBridge.drawSprite(tileX, rowY + (rowH >> 1), 380);
                        }

                        canvasGraphics.setClip(x, rowY, w, rowH);
                        MidletBridge.drawSprite(textX + lineWidth, rowY + (rowH >> 1), 381);
                        if(menu.screenType == 1 && !item.enabled) {
                            MidletBridge.drawSprite(textX + 2 + 3, rowY + (rowH - 9 >> 1) - 1, 373);
                        }

                        MidletBridge.drawText(text, 0, text.length(), x + (w >> 1), rowY + (rowH >> 1) - 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                return false;
            } else if(stage == 8) {
                if(menu.screenType == 0) {
                    // While the slide runs, the previously selected row keeps drawing its bar from
                    // slideX to past the right edge.
                    if(menu.getSelectedItem() != null && item == this.selectedItem && sliding) {
                        // extra widens the clip so that a row shorter than 15 pixels still fits
                        // the bar, centred on the row.
                        int extra = Math.abs(15 - h);
                        int rowY = y - (extra >> 1);
                        canvasGraphics.setClip(x, rowY, w, h + extra);
                        MidletBridge.drawSprite(slideX - 5, rowY + 7, 379);

                        for(int tileX = slideX; tileX < MidletBridge.screenWidth + 16; tileX += 16) {
                            MidletBridge.drawSprite(tileX, rowY + 7, 380);
                        }

                        canvasGraphics.setClip(x, rowY, w, h + extra);
                        // Returning true lets the list draw the row's text over the bar.
                        return true;
                    }
                } else if(menu.screenType != 5) {
                    if(menu.screenType != 3) {

                    }
                } else if(item == menu.getSelectedItem()) {
                    MidletBridge.setFont(47, 3);
                    text = item.getText();
                    text = text.toUpperCase();
                    MidletBridge.drawText(text, 0, text.length(), x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    return false;
                }

                // Every other row is drawn by the list as usual.
                return true;
            } else {
                // Scroll arrows are drawn only on the main menu and level select. They use the
                // same pair of sprites, 354 and 353, that drawText picks by anchor.
                if(stage == 6 && (menu.screenType == 0 || menu.screenType == 1)) {
                    canvasGraphics.setClip(x, y - 2, w, h);
                    MidletBridge.drawSprite(x + (w >> 1), y + 3 - 2, 354);
                    return false;
                } else if(stage == 7 && (menu.screenType == 0 || menu.screenType == 1)) {
                    canvasGraphics.setClip(x, y + 4, w, h);
                    MidletBridge.drawSprite(x + (w >> 1), y + 4 + h - 3, 353);
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Draws a 31-pixel-high grid of 10-pixel cells, its width rounded down to a multiple of 10 and
     * centred in w, with iconId in the middle. Example: w = 157 gives a 150-wide block starting 3
     * pixels in.
     */
    private static void drawLevelPanel(int x, int y, int w, int iconId) {
        int borderColor = 4408675;
        int gridColor = 2829379;

        // width rounded down to whole 10-pixel cells
        int blockW;
        for(blockW = w; blockW % 10 != 0; --blockW) {
            ;
        }

        int panelX = x + (w - blockW >> 1);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(panelX, y, blockW, 31);
        canvasGraphics.setColor(gridColor);
        // Two horizontal lines split the 31 rows at 10 and 20 pixels down.
        canvasGraphics.drawLine(panelX, y + 10, panelX + blockW, y + 10);
        canvasGraphics.drawLine(panelX, y + 31 - 1 - 10, panelX + blockW, y + 31 - 1 - 10);

        for(int col = panelX + 10; col < blockW + 10; col += 10) {
            canvasGraphics.drawLine(col, y, col, y + 31);
        }

        canvasGraphics.setColor(borderColor);
        canvasGraphics.drawRect(panelX, y - 1, blockW, 32);
        MidletBridge.drawSprite(panelX + (blockW >> 1), y + 15, iconId);
    }

    /**
     * Runs one step of the multi-step task commandId. step is the current step, and the return
     * value is the step to run next, with 0 ending the task. Steps that fall out of the switch
     * reach the shared handlers after it.
     */
    public final int handleCommand(int commandId, int step) {
        // Cases that break out of this label, tasks 3 to 6 past their own steps, reach the
        // vibration tail at the end. Cases that break out of the switch, 7 and 60 past step 1,
        // reach the level-exit handlers just after it.
        vibrationSetup: {
            switch(commandId) {
            case 0:
                if(step == 0) {
                    byte[] cached;
                    // A saved language byte in range skips the picker: the language is applied and
                    // task 2 reloads the text resources. Otherwise the list is loaded and the
                    // picker opens at step 1.
                    if((cached = MidletBridge.loadRecord("swlang")) != null && cached[0] >= 0 && cached[0] < MidletBridge.getLanguageCount()) {
                        MidletBridge.setLanguage(cached[0]);
                        MidletBridge.startTask(2);
                        return 0;
                    }

                    MidletBridge.loadLanguageList();
                    MidletBridge.loadResource(37);
                    return 1;
                }

                if(step == 1) {
                    this.buildMenu(19);
                }

                return 0;
            case 1:
                if(step == 0) {
                    loadMoreGamesUrl();
                    return 1;
                }

                if(step == 1) {
                    // -2 makes the next onEvent load the first splash image.
                    this.splashIndex = -2;
                    this.screenState = 2;
                    return 2;
                }

                if(step == 2) {
                    // This runs while the splash shows, so menu resources and saved progress are
                    // ready when the splash ends.
                    this.enterMainMenu();
                    loadProgress();
                    return 0;
                }

                return 0;
            case 2:
                if(step == 0) {
                    // Text resources are freed, then reloaded after the language is switched, so
                    // the strings come back in the new language.
                    MidletBridge.freeResource(40);
                    MidletBridge.freeResource(38);
                    MidletBridge.freeResource(39);
                    return 1;
                }

                if(step == 1) {
                    if(this.currentMenu != null) {
                        // The picker's focus index is the language index. It is saved as a single
                        // byte in record swlang for the next launch.
                        int langIndex = this.currentMenu.focusIndex;
                        MidletBridge.saveRecord("swlang", new byte[]{(byte)langIndex});
                        MidletBridge.setLanguage(langIndex);
                    }

                    MidletBridge.loadResource(40);
                    MidletBridge.loadResource(38);
                    MidletBridge.loadResource(39);
                    return 2;
                }

                if(step == 2) {
                    // From settings, type 20, it returns to settings. On first run, or when a
                    // saved language skipped the picker, it continues to the sound prompt.
                    if(this.currentMenu != null && this.currentMenu.screenType != 19) {
                        this.buildMenu(27);
                    } else {
                        this.currentMenu = null;
                        this.buildMenu(21);
                    }

                    return 0;
                }

                return 0;
            case 3:
            case 4:
                if(step == 0) {
                    // Command 3 turns sound on and 4 turns it off, then the vibration prompt
                    // follows.
                    MidletBridge.setSoundEnabled(commandId == 3);
                    if(MidletBridge.isSoundEnabled()) {
                        MidletBridge.playSound(0);
                    }

                    return 1;
                }

                if(step == 1) {
                    this.buildMenu(22);
                    return 0;
                }

                break vibrationSetup;
            case 5:
            case 6:
                break vibrationSetup;
            case 7:
                break;
            case 8:
            case 51:
                // Tasks 8 and 51 share the level load, and 51 first frees the story resources.
                // Step 199 from stepLevel is remapped to step 1 here to enter play.
                if(step == 0) {
                    MidletBridge.stopSound();
                    if(commandId == 51) {
                        this.loadStoryResources(false);
                    }

                    return 100;
                }

                if(step >= 100 && step < 200) {
                    int nextStep;
                    if((nextStep = this.stepLevel(step)) == 199) {
                        nextStep = 1;
                    }

                    return nextStep;
                }

                if(step == 1) {
                    // A first entry starts the level; a re-entry only resets the view.
                    if(!this.inGame) {
                        this.inGame = true;
                        exitRequested = false;
                        Progress.startLevel();
                    } else {
                        Progress.resetView();
                    }

                    this.screenState = 4;
                    this.showStartMenu();
                    if(!exitRequested) {
                        // currentLevel % 3 chooses the track, so level 4 plays musicTracks[1].
                        // Music is skipped when a pause request arrived during loading.
                        MidletBridge.playMusic(musicTracks[currentLevel % musicTracks.length], -1);
                    }

                    return 0;
                }

                return 0;
            case 9:
                return this.stepLoadAssets(step);
            case 10:
                Progress.mapViewReady = false;
                return this.stepStartup(step);
            case 16:
                // Wipes and saves progress. saveProgress sets hasSavedGame, so it is cleared again
                // before difficulty selection.
                resetProgress();
                saveProgress();
                hasSavedGame = false;
                this.inGame = false;
                this.buildMenu(42);
                return 0;
            case 58:
                if(step == 0) {
                    // The difficulty menu's focus, 0 to 2, becomes the new difficulty and is saved
                    // at once.
                    Progress.difficultyLevel = (byte)this.currentMenu.focusIndex;
                    saveProgress();
                    return 1;
                }

                if(step == 1) {
                    this.buildMenu(27);
                    return 0;
                }
                // falls through
            case 17:
                this.currentMenu.getSelectedItem();
                if(step == 0) {
                    // Toggles sound and rewrites the selected item's text in place, keeping its
                    // icon. Turning it on plays sound 0 and, at step 1, restarts menu music unless
                    // a pause is pending.
                    MidletBridge.setSoundEnabled(!MidletBridge.isSoundEnabled());
                    MenuItem toggled = this.currentMenu.getSelectedItem();
                    toggled.setText(MidletBridge.getString(MidletBridge.isSoundEnabled()?79:80), toggled.textLayout.iconIndex);
                    if(MidletBridge.isSoundEnabled()) {
                        MidletBridge.playSound(0);
                        return 1;
                    }

                    return 0;
                }

                if(step == 1) {
                    if(!exitRequested) {
                        MidletBridge.playMusic(42, -1);
                    }

                    return 0;
                }

                return 0;
            case 20:
                // With no language list loaded, the text resource is freed and the list loaded
                // first. Otherwise the settings picker opens straight away.
                if(MidletBridge.getLanguages() == null && step == 0) {
                    MidletBridge.freeResource(37);
                    return 1;
                }

                if(step == 1) {
                    MidletBridge.loadLanguageList();
                    MidletBridge.loadResource(37);
                    return 2;
                }

                this.buildMenu(20);
                return 0;
            case 29:
            case 30:
                this.buildMenu(commandId);
                return 0;
            case 55:
                if(step == 0) {
                    try {
                        MidletBridge.setExiting(true);
                        // moreGamesUrl is handed to the platform before the exit. The exit is also
                        // called after the catch, so it happens whether or not the request throws.
                        MidletBridge.midlet.platformRequest(moreGamesUrl);
                        MidletBridge.exit();
                    } catch (Exception ex) {
                    }

                    MidletBridge.exit();
                    return 0;
                }
                // falls through
            case 47:
                if(step == 0) {
                    // Finishing the newest open level unlocks the next: with unlockedLevels at 3,
                    // completing level 2 raises it to 4. Replaying an older level, or finishing
                    // the last one, unlocks nothing.
                    if(currentLevel < levelCount - 1 && currentLevel + 1 == unlockedLevels) {
                        ++unlockedLevels;
                    }

                    saveProgress();
                    return 1;
                }

                if(step == 1) {
                    this.inGame = false;
                    // After the last level, story 1 plays through task 49 instead of level select.
                    if(currentLevel == levelCount - 1) {
                        MenuScreen.currentStory = 1;
                        MidletBridge.startTask(49);
                    } else {
                        this.buildMenu(25);
                    }

                    return 0;
                }

                return 0;
            case 49:
                if(step == 0) {
                    MidletBridge.stopSound();
                    // Story resources replace the current ones before screenState 5 hands painting
                    // and keys to MenuScreen.
                    this.loadStoryResources(true);
                    return 1;
                }

                if(step == 1) {
                    this.screenState = 5;
                    this.currentMenu = null;
                    MenuScreen.showScreen();
                    MidletBridge.playMusic(42, -1);
                    return 0;
                }

                return 0;
            case 50:
                // Like stepStartup, but story resources are freed first and phase 8 is kept. Step
                // 103 maps straight to 105 here too, so the level data is not reloaded.
                switch(step) {
                case 0:
                    this.loadStoryResources(false);
                    return 100;
                case 100:
                case 101:
                case 102:
                case 105:
                case 106:
                    return this.stepLevel(step);
                case 103:
                    return 105;
                case 199:
                    MidletBridge.repaint();
                    this.screenState = 4;
                    Progress.levelComplete = false;
                    Progress.resetView();
                    if(Progress.phase != 8) {
                        Progress.phase = 1;
                    }

                    MidletBridge.setSoftkey(0, MidletBridge.getString(99), 1);
                    MidletBridge.setSoftkey(1, MidletBridge.getString(103), 2);
                    if(MidletBridge.isSoundEnabled()) {
                        MidletBridge.playMusic(musicTracks[currentLevel % musicTracks.length], -1);
                    }

                    if(MenuScreen.currentStory == 13 && debugBuild) {
                        MidletBridge.debugJump(-11);
                    }

                    return 0;
                default:
                    return -1;
                }
            case 52:
                if(step == 0) {
                    // Leaves a story for the menus, opening the score list in its type 15 form.
                    this.loadStoryResources(false);
                    return 1;
                }

                if(step == 1) {
                    MidletBridge.stopSound();
                    this.enterMainMenu();
                    return 2;
                }

                if(step == 2) {
                    this.screenState = 3;
                    this.buildMenu(15);
                    MidletBridge.playMusic(42, -1);
                    return 0;
                }

                return 0;
            case 56:
                // The pause menu opens one step later, with sound stopped.
                if(step == 0) {
                    return 1;
                }

                if(step == 1) {
                    this.buildMenu(32);
                    MidletBridge.stopSound();
                    return 0;
                }

                return 0;
            case 57:
                // Resume from pause: after two idle steps play regains the screen, and music
                // restarts unless another pause was requested.
                if(step == 0) {
                    return 1;
                }

                if(step == 1) {
                    return 2;
                }

                if(step == 2) {
                    this.showStartMenu();
                    return 3;
                }

                if(step == 3) {
                    if(!exitRequested) {
                        MidletBridge.playMusic(musicTracks[currentLevel % musicTracks.length], -1);
                    }

                    return 0;
                }

                return 0;
            case 59:
                if(step == 0) {
                    // Vibration is toggled and the item text rewritten. Turning it on confirms
                    // with a 1000 ms vibration.
                    MidletBridge.setVibrationEnabled(!MidletBridge.isVibrationEnabled());
                    MenuItem item = this.currentMenu.getSelectedItem();
                    item.setText(MidletBridge.getString(MidletBridge.isVibrationEnabled()?81:82), item.textLayout.iconIndex);
                    if(MidletBridge.isVibrationEnabled()) {
                        MidletBridge.vibrate(1000);
                    }

                    return 0;
                }

                return 0;
            case 60:
                if(step == 0) {
                    // Reopens the menu remembered by onLifecycle in nextScreen.
                    exitRequested = false;
                    this.buildMenu(nextScreen);
                    return 1;
                }

                if(step == 1) {
                    MidletBridge.playMusic(42, -1);
                    return 0;
                }

                break;
            case 61:
                MidletBridge.stopSound();
                // Suspension shows menu 24, whose softkey sends command 12 to resume through task
                // 60.
                this.buildMenu(24);
                return 0;
            default:
                return 0;
            }

            // leave a finished level and return to the matching menu
            if(step == 0) {
                MidletBridge.stopSound();
                this.enterMainMenu();
                return 1;
            }

            if(step == 1) {
                this.screenState = 3;
                exitRequested = false;
                // Outcome 1 opens result menu 53. Outcome 2 opens the upgrade screen, unless
                // alertActive sends the player to level select. Any other outcome returns to the
                // main menu.
                if(Progress.levelOutcome == 1) {
                    this.buildMenu(53);
                } else if(Progress.levelOutcome == 2) {
                    if(!Progress.alertActive) {
                        this.buildMenu(40);
                    } else {
                        this.inGame = false;
                        this.buildMenu(25);
                    }
                } else {
                    this.inGame = false;
                    this.buildMenu(23);
                }

                MidletBridge.playMusic(42, -1);
                return 0;
            }

            return 0;
        }

        // Tail of the setup prompts: command 5 enables vibration and 6 disables it, then the main
        // menu opens in menu state with menu music.
        MidletBridge.setVibrationEnabled(commandId == 5);
        this.screenState = 3;
        this.buildMenu(23);
        MidletBridge.playMusic(42, -1);
        return 0;
    }

    /**
     * Maps a command to an immediate action. Listed ids become multi-step tasks with the same
     * number, menu ids are rebuilt directly by buildMenu, and the rest act at once. The two number
     * spaces overlap: 23 is both the command and the build id of the main menu.
     */
    public final void onCommand(int commandId) {
        switch(commandId) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 16:
        case 17:
        case 20:
        case 30:
        case 47:
        case 49:
        case 58:
        case 59:
            MidletBridge.startTask(commandId);
            return;
        case 11: {
            this.inGame = false;
            MidletBridge.repaint();
            // show the story screen bound to this level, if any
            byte row;
            // levelStories rows pair a level with a story screen. The first match shows that screen.
            // With no match, the level loads directly through task 8.
            for(row = 0; row < MenuScreen.levelStories.length; ++row) {
                if(currentLevel == MenuScreen.levelStories[row][0]) {
                    MenuScreen.currentStory = MenuScreen.levelStories[row][1];
                    MenuScreen.levelAfterStory = true;
                    MidletBridge.startTask(49);
                    break;
                }
            }

            // row reaches the table length only when no row matched.
            if(row >= MenuScreen.levelStories.length) {
                MenuScreen.levelAfterStory = false;
                MidletBridge.startTask(8);
                return;
            }

            break;
        }
        case 12:
            exitRequested = false;
            // Command 12 resumes: from play through task 57, and from a suspended menu through
            // task 60.
            if(this.screenState == 4) {
                MidletBridge.startTask(57);
            } else if(this.screenState == 3) {
                MidletBridge.startTask(60);
            }

            MidletBridge.repaint();
            return;
        case 13:
            MidletBridge.exit();
            return;
        case 23:
            // Opening the main menu drops the splash image reference.
            this.splashImage = null;
            // falls through
        case 14:
        case 15:
        case 21:
        case 22:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 40:
        case 41:
        case 42:
        case 53:
        case 54:
            this.buildMenu(commandId);
            return;
        case 18:
            return;
        case 43:
        case 44:
            // Answering a choice moves action phase 2 on to 3. Command 44 also clears
            // battleActive, and both pop the message.
            if(Progress.actionPhase == 2) {
                Progress.actionPhase = 3;
            }

            if(commandId == 44) {
                Progress.battleActive = false;
            }

            this.popMessage();
            return;
        case 45:
            // The level-select focus becomes currentLevel before the briefing is built.
            currentLevel = (byte)this.menu.focusIndex;
            this.buildMenu(26);
            return;
        case 46:
            Progress.difficultyLevel = (byte)this.menu.focusIndex;
            this.buildMenu(25);
            break;
        case 55:
            MidletBridge.startTask(55);
            return;
        default:
            break;
        }
    }

    /**
     * Keys go to the menu when one is up, after handleMenuKey's side work, unless it swallows
     * them. Otherwise they go to the game or the story screen, and they are ignored during the
     * splash.
     */
    public final void onKeyPressed(int keyCode) {
        if(this.currentMenu != null) {
            if(!this.handleMenuKey(keyCode, this.currentMenu)) {
                this.currentMenu.handleKey(keyCode);
            }

        } else {
            if(this.screenState == 2) {
                return;
            }

            if(this.screenState == 4) {
                forwardKey(keyCode);
            } else if(this.screenState == 5) {
                MenuScreen.handleKey(keyCode);
            }

        }
    }

    /**
     * State 1 is launch: play phase 0, startUp, then task 1 for the splash. State 3 suspends:
     * during play it sets exitRequested for the pause menu, while an ordinary menu is remembered
     * in nextScreen and task 61 shows menu 24.
     */
    public final void onLifecycle(int state) {
        if(state == 1) {
            Progress.phase = 0;
            this.startUp();
            MidletBridge.startTask(1);
        }

        if(state == 3) {
            if(this.screenState == 4) {
                exitRequested = true;
                return;
            }

            // The language picker, the sound and vibration prompts and menu 24 itself are not
            // remembered, so suspending there does not start task 61.
            if(this.screenState == 3 && this.menu.screenType != 19 && this.menu.screenType != 6 && this.menu.screenType != 7 && this.menu.screenType != 24) {
                nextScreen = this.menu.screenType;
                // Layout tags are mapped back to the build ids that made them: 0 to 23, 1 to 25, 2
                // to 26 and 3 to 40. Other tags equal the id they were built with.
                switch(nextScreen) {
                case 0:
                    nextScreen = 23;
                    break;
                case 1:
                    nextScreen = 25;
                    break;
                case 2:
                    nextScreen = 26;
                    break;
                case 3:
                    ColorPickerItem.saveSettings();
                    nextScreen = 40;
                    break;
                default:
                    break;
                }

                MidletBridge.startTask(61);
            }
        }

    }

    /**
     * Outside the intro, each call advances splashIndex: -1 loads "/vive.png", then 0, 1, … load
     * the numbered images. The first image that fails to load ends the splash sequence and starts
     * task 0.
     */
    private void loadSplashImage(boolean isIntro) {
        try {
            String path;
            if(isIntro) {
                path = "/d0.png";
            } else {
                ++this.splashIndex;
                if(this.splashIndex == -1) {
                    path = "/vive.png";
                } else {
                    path = imagePrefix + String.valueOf(this.splashIndex) + ".png";
                }

                // The display time counts from this load.
                this.splashStartMillis = System.currentTimeMillis();
            }

            this.splashImage = Image.createImage(path);
            if(this.splashImage != null) {
                return;
            }
        } catch (Exception exception) {
            ;
        }

        this.screenState = 3;
        MidletBridge.startTask(0);
        this.splashImage = null;
    }

    private void drawSplash() {
        canvasGraphics.drawImage(this.splashImage, MidletBridge.screenWidth >> 1, MidletBridge.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * frameDelta adds the milliseconds since the last call and wraps at 800, so frameDelta / 100
     * runs through frames 0 to 7: 350 ms shows frame 3.
     */
    private void drawLoading() {
        Graphics g;
        (g = canvasGraphics).setColor(0);
        g.fillRect(0, 0, MidletBridge.screenWidth, MidletBridge.screenHeight);
        this.frameDelta += (int)System.currentTimeMillis() - this.lastTickMillis;
        this.lastTickMillis = (int)System.currentTimeMillis();
        if(this.frameDelta >= 800) {
            this.frameDelta = 0;
        }

        MidletBridge.drawFrame(MidletBridge.screenWidth >> 1, MidletBridge.screenHeight >> 1, 871, this.frameDelta / 100);
    }

    /**
     * Reads record swat in the layout saveProgress writes: unlocked count, difficulty, eight
     * upgrade bytes at indices 2 to 9, 16 star bytes from 10, five flag bytes from 26 and
     * totalStars at 31.
     */
    private static void loadProgress() {
        byte[] data;
        byte[] hiScores;
        if((data = MidletBridge.loadRecord("swat")) != null) {
            try {
                unlockedLevels = data[0];
                // More than 2 unlocked levels marks a saved game, as 2 is the value resetProgress
                // sets.
                if(unlockedLevels > 2) {
                    hasSavedGame = true;
                }

                if(unlockedLevels > levelCount) {
                    unlockedLevels = levelCount;
                }

                Progress.difficultyLevel = data[1];
                Progress.speedUpgrade = data[2];
                Progress.shotSupplyUpgrade = data[3];
                Progress.damageUpgrade[0] = data[4];
                Progress.damageUpgrade[1] = data[5];
                Progress.damageUpgrade[2] = data[6];
                Progress.healthUpgrade[0] = data[7];
                Progress.healthUpgrade[1] = data[8];
                byte offset = 10;
                Progress.healthUpgrade[2] = data[9];

                for(byte i = 0; i < levelCount; ++i) {
                    Progress.levelStars[i] = data[offset++];
                }

                if((hiScores = MidletBridge.loadRecord("hisc")) != null) {
                    for(byte i = 0; i < levelCount - 1; ++i) {
                        // Each score is stored as its low byte, with the high bytes after all the
                        // low ones, and read back unsigned, so it spans 0..65535.
                        Progress.bestScores[i] = (short)(hiScores[i] & 255 | (hiScores[i + levelCount - 1] & 255) << 8);
                    }
                }

                for(byte i = 0; i < 5; ++i) {
                    Progress.flags[i] = data[offset++] == 1;
                }

                Progress.totalStars = data[offset];
                return;
            } catch (Exception ex) {
                return;
            }
        }

        // With no record at all, progress is reset to its defaults.
        resetProgress();
    }

    private static void saveProgress() {
        // 9 + 3 + 1 + 3 + 16 is 32 bytes, filled exactly by indices 0 to 31.
        byte[] data = new byte[9 + 3 + 1 + 3 + levelCount];
        data[0] = unlockedLevels;
        data[1] = Progress.difficultyLevel;
        data[2] = Progress.speedUpgrade;
        data[3] = Progress.shotSupplyUpgrade;
        data[4] = Progress.damageUpgrade[0];
        data[5] = Progress.damageUpgrade[1];
        data[6] = Progress.damageUpgrade[2];
        data[7] = Progress.healthUpgrade[0];
        data[8] = Progress.healthUpgrade[1];
        byte offset = 10;
        data[9] = Progress.healthUpgrade[2];

        for(byte i = 0; i < levelCount; ++i) {
            data[offset++] = Progress.levelStars[i];
        }

        for(byte i = 0; i < 5; ++i) {
            data[offset++] = (byte)(Progress.flags[i]?1:0);
        }

        data[offset] = Progress.totalStars;
        MidletBridge.saveRecord("swat", data);
        // Any save counts as a saved game, even one written right after resetProgress.
        hasSavedGame = true;
        // 30 bytes: the low bytes of the 15 scores at 0 to 14 and their high bytes at 15 to 29.
        byte[] scores = new byte[2 * (levelCount - 1)];
        byte scoreIndex = 0;

        for(byte i = 0; i < levelCount - 1; ++i) {
            // The low byte of each score, then its high byte in the second half, so a score of
            // 300 reads back as 300.
            scores[i + levelCount - 1] = (byte)(Progress.bestScores[i] >> 8);
            scores[scoreIndex++] = (byte)Progress.bestScores[i];
        }

        MidletBridge.saveRecord("hisc", scores);
    }

    /**
     * Defaults: two unlocked levels, difficulty 0, all upgrades, stars and best scores at 0, and
     * every flag true. hasSavedGame is left for the caller.
     */
    private static final void resetProgress() {
        unlockedLevels = 2;
        Progress.difficultyLevel = 0;
        Progress.speedUpgrade = 0;
        Progress.shotSupplyUpgrade = 0;
        Progress.damageUpgrade[0] = 0;
        Progress.damageUpgrade[1] = 0;
        Progress.damageUpgrade[2] = 0;
        Progress.healthUpgrade[0] = 0;
        Progress.healthUpgrade[1] = 0;
        Progress.healthUpgrade[2] = 0;

        byte i;
        for(i = 0; i < levelCount; ++i) {
            Progress.levelStars[i] = 0;
        }

        for(i = 0; i < 5; ++i) {
            Progress.flags[i] = true;
        }

        Progress.totalStars = 0;

        for(i = 0; i < levelCount - 1; ++i) {
            Progress.bestScores[i] = 0;
        }

    }
}
