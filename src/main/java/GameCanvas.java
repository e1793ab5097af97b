/*
 * Runs the game's front end around the play loop: a splash sequence, one reusable menu rebuilt for
 * each screen, step-by-step resource loading for levels and story scenes, key routing, and the
 * records swlang, swat and hisc for language, progress and high scores. The host drives it through
 * onLifecycle, onEvent, update, onKeyPressed and handleCommand, while onPaint and drawText draw
 * menu parts and soft-key labels for their caller. screenState picks the path: 1 before the
 * splash, 2 during it, 3 for menus, 4 in play through GameState and 5 for scenes through Levels.
 * handleCommand runs long commands in numbered steps and returns a step number that the command's
 * next call receives, as the chains 100, 101, … 199 show. onCommand turns menu actions into such
 * commands or into screens.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

    /**
     * Only guards the time-offset call in command 50, step 199.
     */
    public static final boolean debugBuild = false;
    /**
     * Level music, chosen as musicTracks[currentLevel % 3]; level 4, for instance, gets 45.
     */
    public static final int[] musicTracks = new int[]{44, 45, 46};

    /**
     * Non-null while a menu owns input, so onKeyPressed and update serve only the menu. buildMenu
     * sets it to menu; showStartMenu, command 49 and command 2 clear it.
     */
    private MenuScreen currentMenu = null;
    /**
     * The only MenuScreen instance; every screen id rebuilds it in place, so a reference to it
     * outlives any one screen.
     */
    private MenuScreen menu = new MenuScreen();
    /**
     * 1 until the splash starts, 2 during the splash, 3 for menu screens, 4 while a level runs and
     * 5 while Levels plays a scene; onPaint, onEvent, update and onKeyPressed all branch on it.
     */
    private int screenState = 1;

    /**
     * Set by loadMoreGamesUrl; when true the main menu gains an entry with action 55, which opens
     * moreGamesUrl and exits.
     */
    private static boolean hasMoreGamesUrl = false;
    private static String moreGamesUrl = null;
    /**
     * Count of cheatCode keys matched in a row on the main menu.
     */
    private byte cheatIndex = 0;
    // Key sequence on the main menu that unlocks every level and upgrade.
    private static final byte[] cheatCode = new byte[]{2, 3, 2, 13, 17, 19, 1, 2};

    /**
     * Image ids repeated left to right, one every 50 px, for the hill layer behind the main menu.
     */
    private static final short[] hillTiles = new short[]{374, 375, 376};
    /**
     * Main-menu scroll positions. hillScrollX is kept within -100..50 px, the two lower layers
     * within 0..67 px, and each jumps back to its upper bound when it leaves that window.
     */
    private int hillScrollX;
    private int backScrollX;
    private int frontScrollX;
    /**
     * Milliseconds of the last frame. Written from Platform.frameTime while the main menu paints
     * and read by update for the slide speed, so the slide uses the value of the last painted
     * frame.
     */
    private int frameDelta;
    /**
     * Time summed over main-menu frames; / 100 % 6 turns it into a six-frame animation at 100 ms
     * per frame.
     */
    private static int animTicks;

    /**
     * True while the main-menu highlight slides out and back in; part 8 of onPaint draws the
     * moving bar and part 10 holds back the label meanwhile.
     */
    private static boolean sliding;
    /**
     * Item the highlight is drawn for. It lags behind the menu's selection during a slide and is
     * switched in update once the bar has left the screen.
     */
    private MenuItem selectedItem = null;
    /**
     * Left edge of the sliding bar in pixels.
     */
    private static int slideX;
    /**
     * Where the returning bar stops, worked out from the new label's width.
     */
    private static int slideEndX;
    /**
     * Low 32 bits of the clock at the last loading frame; seeded by startUp.
     */
    private int lastTickMillis = 0;
    /**
     * Graphics of the current frame, refreshed at the top of onEvent.
     */
    private static Graphics canvasGraphics;

    /**
     * Screen id that command 60 rebuilds after pause notice 24 has been shown by onLifecycle(3).
     */
    private static int nextScreen;
    /**
     * True once progress exists: loadProgress sets it for a record with more than 2 unlocked
     * levels, saveProgress always sets it, command 16 clears it. Several menus swap entries and
     * actions on it.
     */
    private static boolean hasSavedGame;

    /**
     * Splash images after /vive.png are imagePrefix + index + ".png", e.g. /d0.png, /d1.png.
     */
    private static String imagePrefix = "/d";
    /**
     * Minimum time each splash image stays up.
     */
    private static int splashDelayMs = 3000;
    /**
     * Fill colour around splash images other than /d0.png.
     */
    private static int bgColor = 16777215;

    /**
     * Splash position: -2 before the first load, -1 for /vive.png, then 0, 1, … for the numbered
     * images.
     */
    private int splashIndex;
    private long splashStartMillis;
    private Image splashImage;

    /**
     * Levels playable from the top of the list; entries 0 to unlockedLevels - 1 are enabled in
     * screen 25. Starts at 2, rises by one when the last open level is finished in command 47, and
     * is capped at levelCount on load.
     */
    public static byte unlockedLevels = 2;
    /**
     * Cleared when play ends; decides in command 8 whether GameState.start or GameState.resume
     * runs.
     */
    public boolean inGame = false;
    /**
     * Set by onLifecycle(3) or key 5 in play; tickGame turns it into command 56 on the next frame.
     */
    public static boolean exitRequested;
    /**
     * Index into every per-level table below, 0..15; set from the level list by action 45.
     */
    public static byte currentLevel = 0;
    /**
     * Shown by result screens 53 and 54; missionStars also picks the loss path on screen 53's soft
     * key.
     */
    public static short missionScore = 0;
    public static byte missionStars;

    /**
     * Size of every per-level table; highScores and the high-score list cover only levels 1..15.
     */
    public static final byte levelCount = 16;
    /**
     * Resource id of each level's data; stepLevel also loads and frees the id after it.
     */
    public static final short[] levelDataIds = new short[]{81, 50, 55, 57, 59, 61, 53, 63, 65, 67, 69, 71, 73, 75, 77, 79};

    /**
     * Text ids of level names; the high-score list reads them from index 1 because level 0 has no
     * score.
     */
    private static final short[] levelTitleIds = new short[]{29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44};
    private static final short[] levelBriefingIds = new short[]{56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71};
    /**
     * Copied into GameState.specialLevel when a level loads; levels 2 and 10 are true.
     */
    private static final boolean[] timedLevels = new boolean[]{false, false, true, false, false, false, false, false, false, false, true, false, false, false, false, false};
    /**
     * Copied into GameState.hardLevel; true for levels 4, 5, 7, 9, 10, 12, 14 and 15.
     */
    private static final boolean[] bonusLevels = new boolean[]{false, false, false, false, true, true, false, true, false, true, true, false, true, false, true, true};
    /**
     * Image ids drawn by drawLevelPanel, indexed by level or by level-list entry.
     */
    private static final short[] levelIconIds = new short[]{402, 399, 396, 401, 403, 400, 394, 397, 394, 398, 396, 395, 403, 401, 397, 394};

    /**
     * Message queue of up to three entries, oldest at index 0: pushMessage appends, popMessage
     * shifts out the front, clearMessages empties it before a level.
     */
    public static String[] messageTexts = new String[3];
    public static int[] messageIcons = new int[3];
    /**
     * Entries in use, which is also the next free slot for pushMessage.
     */
    public static int messageCount;
    /**
     * Tells tickGame to show message screen 39 instead of updating the game.
     */
    public static boolean hasMessages = false;
    /**
     * Filled by buildSinTable in startUp; reads 0 before that.
     */
    public static short[] sinTable = new short[360];

    // "/gmg" holds a flag character followed by the link opened from the main menu.
    private static void loadMoreGamesUrl() {
        // Any exception is swallowed, leaving hasMoreGamesUrl false or whatever had been set
        // before the failure; a missing resource returns with both fields unchanged.
        try {
            InputStream resourceAsStream = Platform.midlet.getClass().getResourceAsStream("/gmg");
            if (resourceAsStream == null) {
                return;
            } else {
                DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
                // Only a first byte of 't' turns the entry on; the -1 of an empty resource becomes
                // a char that never matches.
                byte flag = (byte)dataInputStream.read();
                hasMoreGamesUrl = String.valueOf((char)flag).equals("t");
                StringBuffer sb = new StringBuffer(200);

                int read = 0;
                // Every further byte becomes one char, so the text must be single-byte; trim then
                // strips line ends around the link.
                while((read = dataInputStream.read()) != -1) {
                    sb.append((char)read);
                }
                dataInputStream.close();
                moreGamesUrl = sb.toString().trim();
                // An enabled flag with an empty link or the word null, in any letter case,
                // disables the entry again.
                if(hasMoreGamesUrl && (moreGamesUrl == null || moreGamesUrl.trim().equals("") || moreGamesUrl.toLowerCase().equals("null")))
                {
                    moreGamesUrl = "";
                    hasMoreGamesUrl = false;
                    return;
                } else return;
            }            
        } catch (Exception ex) {}
    
    }

    // Reads the first palette colour (PLTE chunk) of the current splash image.
    private int readSplashPaletteColor() {
        // Stays 0 when the image is missing, has no palette or reading fails.
        int result = 0;
        DataInputStream stream = null;
        try {
            String path = new StringBuffer().append(imagePrefix).append(String.valueOf(splashIndex)).append(".png").toString();
            stream = new DataInputStream(Platform.midlet.getClass().getResourceAsStream(path));
            // The 8-byte PNG signature comes first.
            stream.skip(8);
            int skipLength = 0;
            // Each pass skips the previous chunk's data plus its 4-byte CRC, then reads the next
            // length and type; the first pass skips nothing. The loop stops with the stream at the
            // start of the palette data, and an image without one hits end of stream and leaves
            // result 0.
            for (int chunkType = 0; chunkType != 1347179589; chunkType = stream.readInt()) {
                stream.skip(skipLength);
                skipLength = stream.readInt() + 4;
            }
            // Packs the first palette entry's red, green and blue bytes as 0xRRGGBB, the form
            // setColor takes.
            for (int i = 0; i < 3; i++) {
                result = (result << 8) + stream.readUnsignedByte();
            }            
        } catch (Exception ex) {
        } finally {
            // A file that ends before its palette is closed as well.
            try {
                stream.close();
            } catch (Exception ex) {}
        }
        return result;
    }

    /**
     * Rebuilds the shared menu for screenId and makes it current. The last MenuItem argument and
     * the fourth setSoftKey argument carry values that line up with onCommand's action codes, e.g.
     * 45 on level entries, with -1 on entries that only show text. After the switch a common tail
     * adds state-dependent layout, seeds selectedItem and repaints.
     */
    private void buildMenu(int screenId) {
        this.menu.clear();
        this.menu.clearSoftKey(0);
        this.menu.clearSoftKey(1);
        this.menu.header = null;
        this.menu.footer = null;
        // One MenuScreen serves every screen and is fully reset here. type starts as the screen
        // id. Some cases replace it with a category number that onPaint, handleMenuKey and
        // onLifecycle switch on.
        this.menu.type = screenId;
        this.selectedItem = null;
        this.menu.locked = false;
        
        // Base style and layout set for every screen before the cases override parts of them.
        this.menu.setStyle(9, 48);
        this.menu.setLayout(12, 47);

        int languageIndex;
        int noIcon = -1;

        switch (screenId) {
            // High scores: 14 puts its action-23 key on soft key 1, 15 (reached through command 52
            // after the ending) on soft key 0. levelCount - 1 = 15 rows, one per level from index
            // 1, each read from highScores[i].
            case 14:
            case 15:
                this.menu.setTitle(Platform.getText(20), noIcon, 1);
                if (screenId == 14) {
                    this.menu.setSoftKey(1, Platform.getText(73), 0, 23, true);
                } else {
                    this.menu.setSoftKey(0, Platform.getText(100), 0, 23, true);
                }
                for (int i = 0; i < levelCount - 1; i++) {
                    this.menu.addItem(new MenuItem(new StringBuffer().append(Platform.getText(levelTitleIds[i + 1])).append(Platform.getText(188)).append(": ").append(Integer.toString(GameState.highScores[i])).toString(), noIcon, this.menu, -1));
                }
                break;

            // Language list: 19 on first start, 20 from the options. Columns 0 to 3 of each
            // localeEntries row are used as the entry name, a string matched against the device
            // locale, a soft-key label and a title.
            case 19:
            case 20:
                languageIndex = Platform.getLanguage();
                String[][] localeEntries = Platform.getLanguages();
                if (screenId == 19) {
                    // On first start the device locale is cut to two letters, e.g. "en-US" to
                    // "en", and the last row whose column 1 starts with it wins; with no locale
                    // property, row 0 is used.
                    String locale = System.getProperty("microedition.locale");
                    if (locale != null) {
                        if (locale.length() > 2) {
                            locale = locale.substring(0, 2);
                        }
                        for (int i = 0; i < localeEntries.length; i++) {
                            if (localeEntries[i][1].startsWith(locale)) {
                                languageIndex = i;
                            }
                        }
                    } else {
                        languageIndex = 0;
                    }
                    this.menu.setTitle(" ", noIcon, 1);
                } else {
                    this.menu.setTitle(localeEntries[languageIndex][3], noIcon, 1);
                }
                this.menu.setSoftKey(0, localeEntries[languageIndex][2], 0, -2, true);
                if (screenId == 20) {
                    this.menu.setSoftKey(1, Platform.getText(73), 0, 27, true);
                }
                // One entry per language, each with action 2, which onCommand forwards to command
                // 2 to store and apply the choice.
                for (int i = 0; i < localeEntries.length; i++) {
                    MenuItem item = new MenuItem(localeEntries[i][0], noIcon, this.menu, 2);
                    if (screenId == 19) {
                        // On first start each entry carries its own soft-key text from column 2.
                        item.softKeyLabel = localeEntries[i][2];
                    }
                    this.menu.addItem(item);
                }
                // The current or detected language gets the style 6 highlight and the selection.
                this.menu.getItem(languageIndex).setStyle(11, 6);
                this.menu.getItem(languageIndex).setStyle(12, 6);
                this.menu.setSelectedIndex(languageIndex);
                break;

            case 21:
                // Sound prompt: its soft keys carry actions 3 and 4, sound on and sound off, and
                // type 6 makes onPaint draw image 447 at the centre.
                this.menu.type = 6;
                this.menu.setTitle(Platform.getText(15), noIcon, 1);
                this.menu.setSoftKey(0, Platform.getText(101), 0, 3, false);
                this.menu.setSoftKey(1, Platform.getText(102), 0, 4, false);
                this.menu.setStyle(11, 4);
                this.menu.setStyle(12, 4);
                this.menu.addItem(new MenuItem(Platform.getText(17), noIcon, this.menu, -1));
                break;

            case 23:
                this.menu.type = 0;
                this.menu.setTitle(null, 385, 1);
                this.menu.setSoftKey(0, Platform.getText(72), 0, -2, true);
                this.menu.setStyle(1, 4);
                this.menu.setLayout(14, 7);
                this.menu.setLayout(15, 7);
                // With a save, entries with actions 25 (level list) and 28 (a confirm screen
                // before a reset) lead; without one a single entry with action 42 opens the
                // difficulty screen.
                if (hasSavedGame) {
                    this.menu.addItem(new MenuItem(Platform.getText(83), noIcon, this.menu, 25));
                    this.menu.addItem(new MenuItem(Platform.getText(21), noIcon, this.menu, 28));
                } else {
                    this.menu.addItem(new MenuItem(Platform.getText(21), noIcon, this.menu, 42));
                }
                // The link entry appears only when loadMoreGamesUrl accepted a link, so the
                // indexes of the entries below it shift by one.
                if (hasMoreGamesUrl) {
                    this.menu.addItem(new MenuItem(Platform.getText(9), noIcon, this.menu, 55));
                }
                this.menu.addItem(new MenuItem(Platform.getText(20), noIcon, this.menu, 14));
                this.menu.addItem(new MenuItem(Platform.getText(75), noIcon, this.menu, 27));
                this.menu.addItem(new MenuItem(Platform.getText(76), noIcon, this.menu, 30));
                this.menu.addItem(new MenuItem(Platform.getText(23), noIcon, this.menu, 29));
                this.menu.addItem(new MenuItem(Platform.getText(74), noIcon, this.menu, 31));
                // Item 0 starts highlighted; handleMenuKey moves the highlight as the selection
                // changes.
                this.menu.getItem(0).setStyle(11, 6);
                this.menu.getItem(0).setStyle(12, 6);
                break;

            case 24:
                // Pause notice built by onLifecycle(3); its soft key sends action 12, which in
                // menu state runs command 60 and goes back to nextScreen.
                this.menu.setTitle(Platform.getText(83), noIcon, 1);
                this.menu.setSoftKey(0, Platform.getText(100), 0, 12, true);
                break;

            case 25:
                // Level list, type 1: locked entries use image 373 and are disabled, and the back
                // key goes to the main menu with a save, else to difficulty.
                this.menu.type = 1;
                this.menu.setTitle(Platform.getText(10), noIcon, 1);
                this.menu.setSoftKey(0, Platform.getText(72), 0, -2, true);
                this.menu.setSoftKey(1, Platform.getText(73), 0, hasSavedGame ? 23 : 42, true);
                this.menu.setLayout(17, 62);
                // Two loops, open levels then locked ones; for unlockedLevels 3, entries 0–2 are
                // enabled and 3–15 disabled. getItem(i) matches level i because entries are added
                // in level order.
                for (int i = 0; i < unlockedLevels; i++) {
                    MenuItem item = new MenuItem(Platform.getText(levelTitleIds[i]), noIcon, this.menu, 45);
                    this.menu.addItem(item);
                }
                for (int i = unlockedLevels; i < levelCount; i++) {
                    MenuItem item = new MenuItem(Platform.getText(levelTitleIds[i]), 373, this.menu, 45);
                    this.menu.addItem(item);
                    this.menu.getItem(i).enabled = false;
                }
                // The newest open level is highlighted, and selected only when a save exists, so a
                // first start keeps the menu's default selection.
                this.menu.getItem(unlockedLevels - 1).setStyle(11, 6);
                this.menu.getItem(unlockedLevels - 1).setStyle(12, 6);
                if (hasSavedGame) {
                    this.menu.setSelectedIndex(unlockedLevels - 1);
                }
                break;

            case 26:
                // Briefing, type 2, for currentLevel; soft key 0 sends action 11, which plays the
                // level's scene or starts the level.
                this.menu.type = 2;
                this.menu.setTitle(Platform.getText(11), noIcon, 1);
                this.menu.setSoftKey(0, Platform.getText(4), 0, 11, true);
                this.menu.setSoftKey(1, Platform.getText(73), 0, 25, true);
                this.menu.setLayout(16, 87);
                this.menu.setLayout(17, 10);
                this.menu.addItem(new MenuItem(Platform.getText(levelBriefingIds[currentLevel]), noIcon, this.menu, -1));
                break;

            case 27:
                this.menu.setTitle(Platform.getText(75), noIcon, 1);
                this.menu.setSoftKey(0, Platform.getText(72), 0, -2, true);
                this.menu.setSoftKey(1, Platform.getText(73), 0, 23, true);
                // Options: the difficulty entry (action 42) appears only with a save, so item 0 is
                // the sound entry when there is none.
                if (hasSavedGame) {
                    this.menu.addItem(new MenuItem(Platform.getText(25), noIcon, this.menu, 42));
                }
                // Label follows the current sound setting; command 17 flips the setting and swaps
                // this label in place.
                this.menu.addItem(new MenuItem(Platform.getText(Platform.isSoundOn() ? 79 : 80), noIcon, this.menu, 17));
                this.menu.addItem(new MenuItem(Platform.getText(7), noIcon, this.menu, 20));
                this.menu.getItem(0).setStyle(11, 6);
                this.menu.getItem(0).setStyle(12, 6);
                break;

            case 28:
                this.menu.setTitle(Platform.getText(24), noIcon, 1);
                // Reset confirmation: yes runs command 16, which wipes and saves progress; no
                // returns to the main menu.
                this.menu.setSoftKey(0, Platform.getText(101), 0, 16, false);
                this.menu.setSoftKey(1, Platform.getText(102), 0, 23, true);
                this.menu.setStyle(11, 4);
                this.menu.setStyle(12, 4);
                this.menu.addItem(new MenuItem(Platform.getText(22), noIcon, this.menu, -1));
                break;

            case 29:
                this.menu.setTitle(Platform.getText(23), noIcon, 1);
                this.menu.setSoftKey(1, Platform.getText(73), 0, 23, true);
                // The version string comes from the MIDlet-Version attribute of the application
                // descriptor.
                this.menu.addItem(new MenuItem(Platform.formatText(45, new String[]{Platform.midlet.getAppProperty("MIDlet-Version")}), noIcon, this.menu, -1));
                break;

            case 30:
                this.menu.setTitle(Platform.getText(76), noIcon, 1);
                this.menu.setSoftKey(1, Platform.getText(73), 0, 23, true);
                // Graphics.RIGHT is 8 and 13 is LEFT | RIGHT | HCENTER, so text 187 is chosen when
                // soft key 1 is anchored right and 186 otherwise.
                this.menu.addItem(new MenuItem(Platform.formatText(86, new String[]{Platform.getText((Platform.getSoftKeyAnchor(1) & 13) == 8 ? 187 : 186)}), noIcon, this.menu, -1));
                this.menu.addItem(new MenuItem(Platform.getText(87), noIcon, this.menu, -1));
                break;

            case 31:
                this.menu.setTitle(Platform.getText(74), noIcon, 1);
                // Exit confirmation: yes sends action 13, which calls Platform.exit.
                this.menu.setSoftKey(0, Platform.getText(101), 0, 13, false);
                this.menu.setSoftKey(1, Platform.getText(102), 0, 23, true);
                this.menu.setStyle(11, 4);
                this.menu.setStyle(12, 4);
                this.menu.addItem(new MenuItem(Platform.getText(85), noIcon, this.menu, -1));
                break;

            case 32:
                // In-game pause menu, type 5, drawn over the game view: the first entry resumes
                // through action 12, the others open sub-screens 33–38, whose back keys return
                // here through action 32.
                this.menu.type = 5;
                this.menu.setTitle(null, noIcon, 1);
                this.menu.setSoftKey(0, Platform.getText(72), 0, -2, true);
                this.menu.setLayout(10, 228);
                this.menu.addItem(new MenuItem(Platform.getText(83), noIcon, this.menu, 12));
                this.menu.addItem(new MenuItem(Platform.getText(84), noIcon, this.menu, 33));
                this.menu.addItem(new MenuItem(Platform.getText(75), noIcon, this.menu, 34));
                this.menu.addItem(new MenuItem(Platform.getText(76), noIcon, this.menu, 35));
                this.menu.addItem(new MenuItem(Platform.getText(77), noIcon, this.menu, 38));
                this.menu.addItem(new MenuItem(Platform.getText(78), noIcon, this.menu, 36));
                this.menu.addItem(new MenuItem(Platform.getText(74), noIcon, this.menu, 37));
                break;

            case 33:
                // Sub-screens share type 5 with the pause menu, so the common tail sizes them as
                // overlays too.
                this.menu.type = 5;
                this.menu.setTitle(Platform.getText(84), noIcon, 1);
                this.menu.setSoftKey(1, Platform.getText(73), 0, 32, true);
                this.menu.setLayout(10, 228);
                this.menu.addItem(new MenuItem(Platform.getText(levelBriefingIds[currentLevel]), noIcon, this.menu, -1));
                break;

            case 34:
                this.menu.type = 5;
                this.menu.setTitle(Platform.getText(75), noIcon, 1);
                this.menu.setSoftKey(0, Platform.getText(72), 0, -2, true);
                this.menu.setSoftKey(1, Platform.getText(73), 0, 32, true);
                this.menu.setLayout(10, 228);
                this.menu.addItem(new MenuItem(Platform.getText(Platform.isSoundOn() ? 79 : 80), noIcon, this.menu, 17));
                break;

            case 35:
                this.menu.type = 5;
                this.menu.setTitle(Platform.getText(76), noIcon, 1);
                this.menu.setSoftKey(1, Platform.getText(73), 0, 32, true);
                this.menu.setLayout(10, 228);
                this.menu.addItem(new MenuItem(Platform.formatText(86, new String[]{Platform.getText((Platform.getSoftKeyAnchor(1) & 13) == 8 ? 187 : 186)}), noIcon, this.menu, -1));
                this.menu.addItem(new MenuItem(Platform.getText(87), noIcon, this.menu, -1));
                break;

            case 36:
                this.menu.type = 5;
                this.menu.setTitle(Platform.getText(78), noIcon, 1);
                // Yes sends action 7; command 7 takes handleCommand's shared tail and leaves play
                // for the menus.
                this.menu.setSoftKey(0, Platform.getText(101), 0, 7, false);
                this.menu.setSoftKey(1, Platform.getText(102), 0, 32, true);
                this.menu.setLayout(10, 228);
                this.menu.setStyle(11, 4);
                this.menu.setStyle(12, 4);
                this.menu.addItem(new MenuItem(Platform.getText(85), noIcon, this.menu, -1));
                break;

            case 37:
                this.menu.type = 5;
                this.menu.setTitle(Platform.getText(74), noIcon, 1);
                this.menu.setSoftKey(0, Platform.getText(101), 0, 13, false);
                this.menu.setSoftKey(1, Platform.getText(102), 0, 32, true);
                this.menu.setLayout(10, 228);
                this.menu.setStyle(11, 4);
                this.menu.setStyle(12, 4);
                this.menu.addItem(new MenuItem(Platform.getText(85), noIcon, this.menu, -1));
                break;

            case 38:
                this.menu.type = 5;
                this.menu.setTitle(Platform.getText(77), noIcon, 1);
                // Yes sends action 11, which clears inGame and so starts the current level afresh,
                // with its scene first if sceneTable lists one.
                this.menu.setSoftKey(0, Platform.getText(101), 0, 11, false);
                this.menu.setSoftKey(1, Platform.getText(102), 0, 32, true);
                this.menu.setLayout(10, 228);
                this.menu.setStyle(11, 4);
                this.menu.setStyle(12, 4);
                this.menu.addItem(new MenuItem(Platform.getText(85), noIcon, this.menu, -1));
                break;

            case 39:
                // Message screen, type 4: it shows only messageTexts[0]; actions 43 and 44 later
                // pop that entry and rebuild the screen for the next.
                this.menu.type = 4;
                this.menu.setLayout(10, 192);
                this.menu.setLayout(4, 64);
                this.menu.setTitle("", noIcon, 1);
                this.menu.setStyle(11, 4);
                this.menu.setStyle(12, 4);
                // The same message condition as the timer in update, without the
                // currentLevel check. Such messages get two soft keys, others a single one.
                if (GameState.messageState == 2 && GameState.messageId != 164) {
                    this.menu.setSoftKey(0, Platform.getText(101), 0, 43, true);
                    this.menu.setSoftKey(1, Platform.getText(102), 0, 44, true);
                } else {
                    this.menu.setSoftKey(0, Platform.getText(100), 0, 43, true);
                }
                // Marks the message shown and restarts the 4000 ms auto-dismiss timer that update
                // advances.
                GameState.messageShown = true;
                GameState.messageTimer = 0;
                this.menu.setLayout(2, 0);
                this.menu.addItem(new MenuItem(messageTexts[0], messageIcons[0], this.menu, -1));
                // Long messages get a 224 limit on layout 11, short ones layout 3 set to 32, the
                // same sizing the common tail gives type 5 screens.
                if (this.menu.getContentHeight() > 224) {
                    this.menu.setLayout(11, 224);
                } else {
                    this.menu.setLayout(3, 32);
                }
                break;

            case 40:
                // Upgrade shop, type 3: TextItem scrolling starts at 0, layout 6 is sized from the
                // credits label plus 16 px so onPaint can draw the credit count there, and soft
                // key 0 sends action 47 to leave through command 47.
                TextItem.scrollOffset = 0;
                this.menu.type = 3;
                this.menu.setTitle(Platform.getText(14), noIcon, 1);
                this.menu.setLayout(6, new MenuItem(Platform.getText(46), noIcon, this.menu, noIcon).getWidth() + 16);
                this.menu.setSoftKey(0, Platform.getText(4), 0, 47, true);
                this.menu.setLayout(14, 0);
                this.menu.setLayout(15, 0);
                this.menu.setLayout(17, 0);
                this.menu.setStyle(11, 8);
                this.menu.addItem(new TextItem(Platform.getText(47), 364, this.menu));
                this.menu.addItem(new TextItem(Platform.getText(48), 362, this.menu));
                this.menu.addItem(new TextItem(Platform.getText(49), 365, this.menu));
                this.menu.addItem(new TextItem(Platform.getText(50), 363, this.menu));
                break;

            case 41:
                this.menu.setTitle(Platform.getText(14), noIcon, 1);
                // Spend confirmation: yes also sends action 47, no goes back to the shop.
                this.menu.setSoftKey(0, Platform.getText(101), 0, 47, false);
                this.menu.setSoftKey(1, Platform.getText(102), 0, 40, true);
                this.menu.setStyle(11, 4);
                this.menu.setStyle(12, 4);
                this.menu.addItem(new MenuItem(Platform.getText(85), noIcon, this.menu, -1));
                this.menu.addItem(new MenuItem(Platform.formatText(46, new String[]{Integer.toString(GameState.credits)}), noIcon, this.menu, -1));
                break;

            case 42:
                this.menu.setTitle(Platform.getText(25), noIcon, 1);
                // With a save, choosing a difficulty runs command 58, which saves it and returns
                // to options; without one, action 46 stores it and opens the level list.
                this.menu.setSoftKey(0, Platform.getText(72), 0, hasSavedGame ? 58 : 46, true);
                this.menu.setSoftKey(1, Platform.getText(73), 0, hasSavedGame ? 27 : 23, true);
                this.menu.addItem(new MenuItem(Platform.getText(26), noIcon, this.menu, hasSavedGame ? 58 : 46));
                this.menu.addItem(new MenuItem(Platform.getText(27), noIcon, this.menu, hasSavedGame ? 58 : 46));
                this.menu.addItem(new MenuItem(Platform.getText(28), noIcon, this.menu, hasSavedGame ? 58 : 46));
                // The saved difficulty or, on first start, the first entry is highlighted, so
                // GameState.difficulty has to be 0..2 here.
                this.menu.getItem(hasSavedGame ? GameState.difficulty : 0).setStyle(11, 6);
                this.menu.getItem(hasSavedGame ? GameState.difficulty : 0).setStyle(12, 6);
                if (hasSavedGame) {
                    this.menu.setSelectedIndex(GameState.difficulty);
                }
                break;

            case 53:
            case 54:
                // Results: 53 shows score and stars with a soft key to the detailed 54, which puts
                // per-stat lines before them.
                this.menu.setTitle(Platform.getText(GameState.levelWon ? 13 : 12), noIcon, 1);
                // A win returns to the level list. A loss goes to screen 40, or to 47 when it was
                // the last level or neither stars nor credits remain.
                this.menu.setSoftKey(0, Platform.getText(4), 0, GameState.levelWon ? 25 : (currentLevel != levelCount - 1 && (missionStars != 0 || GameState.credits != 0) ? 40 : 47), true);
                String text = "";
                if (screenId == 54) {
                    if (Platform.screenHeight > 320) {
                        // Each line pairs a stat count with its point weight, e.g. stats[0]
                        // counted at 50 points each and stats[4] at -10; screens taller than 320
                        // px get blank lines between rows.
                        text = new StringBuffer().append("").append(Platform.getText(88)).append("\n \n").append(GameState.stats[0]).append(" x 50\n \n").append(Platform.getText(89)).append("\n \n").append(GameState.stats[2]).append(" x 1\n \n").append(Platform.getText(90)).append("\n \n").append(GameState.stats[3]).append(" x 5\n \n").append(Platform.getText(91)).append("\n \n").append(GameState.stats[12]).append(" x 5\n \n").append(Platform.getText(92)).append("\n \n").append(GameState.stats[1]).append(" x 1\n \n").append(Platform.getText(93)).append("\n \n").append(GameState.stats[5]).append(" x 1\n \n").append(Platform.getText(95)).append("\n \n").append(GameState.stats[4]).append(" x -10\n \n").append(Platform.getText(96)).append("\n \n").append(GameState.stats[10]).append(" x -5\n \n").append("\n").toString();
                    } else {
                        text = new StringBuffer().append("").append(Platform.getText(88)).append("\n").append(GameState.stats[0]).append(" x 50\n").append(Platform.getText(89)).append("\n").append(GameState.stats[2]).append(" x 1\n").append(Platform.getText(90)).append("\n").append(GameState.stats[3]).append(" x 5\n").append(Platform.getText(91)).append("\n").append(GameState.stats[12]).append(" x 5\n").append(Platform.getText(92)).append("\n").append(GameState.stats[1]).append(" x 1\n").append(Platform.getText(93)).append("\n").append(GameState.stats[5]).append(" x 1\n").append(Platform.getText(95)).append("\n").append(GameState.stats[4]).append(" x -10\n").append(Platform.getText(96)).append("\n").append(GameState.stats[10]).append(" x -5\n").append("\n").toString();
                    }
                } else {
                    this.menu.setSoftKey(1, Platform.getText(5), 0, 54, true);
                }
                if (Platform.screenHeight > 320) {
                    text = new StringBuffer().append(text).append(Platform.getText(97)).append("\n \n").append(missionScore).append("\n \n \n").append(Platform.getText(98)).append("\n \n").append(missionStars).toString();
                } else {
                    text = new StringBuffer().append(text).append(Platform.getText(97)).append("\n").append(missionScore).append("\n \n").append(Platform.getText(98)).append("\n").append(missionStars).toString();
                }
                this.menu.addItem(new MenuItem(text, noIcon, this.menu, -1));
                break;

            default:
                break;
        }
        // In menu state, screens other than overlays get layout 2 reset to 0, and all but the main
        // menu also get layout 7 set to 10.
        if (this.screenState == 3 && this.menu.type != 5 && this.menu.type != 4) {
            if (this.menu.type != 0) {
                this.menu.setLayout(7, 10);
            }
            this.menu.setLayout(2, 0);
        } else if (this.menu.type == 5) {
            this.menu.setStyle(12, 4);
            if (this.menu.getContentHeight() > 224) {
                this.menu.setLayout(11, 224);
            } else {
                this.menu.setLayout(3, 32);
            }
            this.menu.setLayout(4, 64);
        }
        // Outside play the highlight starts on the current selection, so update sees no change and
        // starts no slide.
        if (this.screenState != 4) {
            this.selectedItem = this.menu.getSelectedItem();
        }
        // currentMenu must point at the menu before refresh so update and onKeyPressed route to
        // it.
        this.currentMenu = this.menu;
        this.menu.refresh();
        Platform.setSoftKeyCount(2);
        Platform.repaint();
    }

    /**
     * Drops the current menu so keys reach the game and sets the two play soft keys; when
     * GameState.state is 6 the second one shows text 73 with 0 instead of text 103 with 2.
     */
    private void showStartMenu() {
        this.currentMenu = null;
        Platform.clearSoftKeys();
        Platform.setSoftKey(0, Platform.getText(99), 1);
        if (GameState.state != 6) {
            Platform.setSoftKey(1, Platform.getText(103), 2);
        } else {
            Platform.setSoftKey(1, Platform.getText(73), 0);
        }
        Platform.setSoftKeyCount(2);
        Platform.repaint();
    }

    /**
     * Runs before the menu sees each key and always returns false, so onKeyPressed always passes
     * the key on to the menu as well. It tracks the unlock sequence on the main menu, moves the
     * highlight style on menu-state screens, and in the shop enables the spend key.
     */
    private boolean handleMenuKey(int key, MenuScreen screen) {
        if (screen.type == 5 || screen.type == 3) {
            // In the shop, keys 15, 7 or 5 turn soft key 0 into action 41, the spend confirmation,
            // but only with credits left and some upgrade below 6.
            if (screen.type == 3 && (key == 15 || key == 7 || key == 5) && GameState.credits > 0 && !allUpgradesMaxed()) {
                screen.setSoftKey(0, Platform.getText(4), 0, 41, true);
            }
        } else {
            if (screen.type == 0) {
                // Each correct key advances cheatIndex; a wrong key resets it to 0 without being
                // tested against the first code. Keys 2, 2, 3, 2 leave it at 0 after the second 2,
                // so the 3 does not count and the last 2 starts over at 1.
                if (cheatCode[this.cheatIndex] == key) {
                    this.cheatIndex++;
                    if (this.cheatIndex == cheatCode.length) {
                        this.cheatIndex = 0;
                        // Opens all 16 levels and sets every upgrade to 6, the value allUpgradesMaxed
                        // checks. Nothing of this reaches the record store until the next
                        // saveProgress.
                        unlockedLevels = levelCount;
                        GameState.primaryUpgrade = 6;
                        GameState.secondaryUpgrade = 6;
                        for (byte idx = 0; idx < 3; idx++) {
                            GameState.primaryUpgrades[idx] = 6;
                            GameState.secondaryUpgrades[idx] = 6;
                        }
                    }
                } else {
                    this.cheatIndex = 0;
                }
            }
            if (this.screenState == 3) {
                int idx;
                // onKeyPressed calls this before the menu handles the key, so selectedIndex still
                // holds the old entry. The style 6 highlight goes onto the neighbour the selection
                // is about to move to: the previous entry for keys 1 and 12, the next for 2 and
                // 18.
                if (key == 1 || key == 12) {
                    // For selectedIndex 3 and key 1, items 1..last drop to style 1 and item 2 gets
                    // style 6.
                    for (idx = screen.getItemCount() - 1; idx > 0; idx--) {
                        screen.getItem(idx).setStyle(11, 1);
                        screen.getItem(idx).setStyle(12, 1);
                    }                
                    for (idx = screen.getItemCount() - 1; idx > 0; idx--) {
                        if (idx > 0 && idx == screen.selectedIndex) {
                            screen.getItem(idx - 1).setStyle(11, 6);
                            screen.getItem(idx - 1).setStyle(12, 6);
                        } else if (idx == 0 && idx == screen.selectedIndex) {
                            screen.getItem(idx).setStyle(11, 6);
                            screen.getItem(idx).setStyle(12, 6);
                        }
                    }
                } else if (key == 2 || key == 18) {
                    // For selectedIndex 3 and key 2, items 0..last-1 drop to style 1 and item 4
                    // gets style 6.
                    for (idx = 0; idx < screen.getItemCount() - 1; idx++) {
                        screen.getItem(idx).setStyle(11, 1);
                        screen.getItem(idx).setStyle(12, 1);
                    }
                    for (idx = 0; idx < screen.getItemCount() - 1; idx++) {
                        if (idx < screen.getItemCount() - 1 && idx == screen.selectedIndex) {
                            screen.getItem(idx + 1).setStyle(11, 6);
                            screen.getItem(idx + 1).setStyle(12, 6);
                        } else if (idx == screen.getItemCount() - 1 && idx == screen.selectedIndex) {
                            screen.getItem(idx).setStyle(11, 6);
                            screen.getItem(idx).setStyle(12, 6);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when both single upgrades and all six array entries are at least 6, the value the
     * unlock sequence sets.
     */
    private static boolean allUpgradesMaxed() {
        if (GameState.primaryUpgrade >= 6 && GameState.secondaryUpgrade >= 6) {
            for (byte idx = 0; idx < 3; idx++) {
                if (GameState.primaryUpgrades[idx] < 6) {
                    return false;
                }
                if (GameState.secondaryUpgrades[idx] < 6) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Draws one part of a menu for its caller: part 1 the background, 10 item text, 8 the item
     * highlight, 6 and 7 an image at the top or bottom of the given box. The screen's type decides
     * the look. Each part drawn here ends with false, while states 1 and 5 and parts left alone
     * return true.
     */
    public final boolean onPaint(MenuScreen screen, MenuItem item, int part, int x, int y, int w, int h) {
        if (this.screenState == 1) {
            return true;
        }
        if (this.screenState == 5) {
            return true;
        }
        if (part == 2) {
            return false;
        }
        // Part 9 is handed back only on overlay menus; elsewhere it returns false with nothing
        // drawn.
        if (part == 9 && screen.type != 5) {
            return false;
        }
        int tileIdx;
        int scrollOffset;
        int bottomPad;
        if (part == 1) {
            canvasGraphics.setColor(0);
            // Full-screen menus clear the whole screen; overlays clear only their box, leaving the
            // game view around it.
            if (screen.type != 4 && screen.type != 5) {
                canvasGraphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
            } else {
                canvasGraphics.fillRect(x, y, w, h);
            }
            tileIdx = 0;
            if (screen.type != 4 && screen.type != 5) {
                if (screen.type == 0) {
                    this.frameDelta = Platform.frameTime;
                    // Scroll positions are fixed point with 14 fractional bits. The product binds
                    // before the shift, so a 50 ms frame moves hillScrollX by 50·25·16 = 20000, about
                    // 1.2 px.
                    this.hillScrollX -= this.frameDelta * 25 << 4;
                    scrollOffset = this.hillScrollX >> 14;
                    // bottomPad lifts the hills by a quarter of the height beyond 133 px, e.g. h =
                    // 240 gives (240 - 133) >> 2 = 26, the shift binding after the subtractions.
                    bottomPad = h > 133 ? h - 80 - 27 - 26 >> 2 : 0;
                    // Leaving -100..50 px resets to 50 px, 819200 being 50 << 14.
                    if (scrollOffset < -100 || scrollOffset > 50) {
                        this.hillScrollX = 819200;
                        scrollOffset = 50;
                    }
                    // 50 px tiles from -50 to 150 px past the right edge, so any offset in the
                    // allowed window leaves no gap; tile ids cycle through hillTiles.
                    for (int idx = -50; idx < Platform.screenWidth + 150; idx += 50) {
                        Platform.drawImage(idx + scrollOffset, y + h - bottomPad - 27 - 26 - 80, hillTiles[tileIdx]);
                        if (tileIdx < 2) {
                            tileIdx++;
                        } else {
                            tileIdx = 0;
                        }
                    }
                    // The two lower layers scroll at twice and four times the hill speed.
                    this.backScrollX -= this.frameDelta * 50 << 4;
                    this.frontScrollX -= this.frameDelta * 100 << 4;
                    int layer1 = this.backScrollX >> 14;
                    int layer2 = this.frontScrollX >> 14;
                    // 1097728 is 67 << 14, the 67 px tile spacing of these layers, so each layer
                    // loops by one tile.
                    if (layer1 < 0 || layer1 > 67) {
                        this.backScrollX = 1097728;
                        layer1 = 67;
                    }
                    if (layer2 < 0 || layer2 > 67) {
                        this.frontScrollX = 1097728;
                        layer2 = 67;
                    }
                    for (int idx = -67; idx < Platform.screenWidth + 67; idx += 67) {
                        Platform.drawImage(idx + layer1, Platform.screenHeight, 378);
                        Platform.drawImage(idx + layer2, Platform.screenHeight, 377);
                    }
                    animTicks += this.frameDelta;
                    // Frame animTicks / 100 % 6 of animation 841; 1250 ms, for instance, gives 12
                    // % 6 = frame 0.
                    Platform.drawFrame(x, Platform.screenHeight, 841, animTicks / 100 % 6);
                } else if (this.screenState == 3) {
                    // Other menu screens: image 805 centred 15 px below the middle and, except on
                    // the main menu, a header row of image 360, image 359 every 60 px and image
                    // 361 at the right edge.
                    Platform.drawImage(x + w >> 1, 15 + (y + h >> 1), 805);
                    if (screen.type != 0) {
                        Platform.drawImage(0, 0, 360);
                        for (int idx = 10; idx < w; idx += 60) {
                            Platform.drawImage(idx, y, 359);
                        }
                        Platform.drawImage(Platform.screenWidth - 1, y, 361);
                    }
                    if (screen.type == 3) {
                        // Shop: the credits text sits above the list, at the list position minus
                        // layout 6 plus 8.
                        Platform.drawString(Platform.formatText(46, new String[]{Integer.toString(GameState.credits)}), 0, Platform.formatText(46, new String[]{Integer.toString(GameState.credits)}).length(), x + 2, screen.getPosition(2) - screen.getLayout(6) + 8, Graphics.TOP | Graphics.LEFT);
                    } else if (screen.type == 1) {
                        // The box spans 80% of the width, e.g. 192 px of 240, and shows the
                        // levelIconIds image of the highlighted entry, so selectedIndex must stay
                        // below 16.
                        drawLevelPanel(x + (w - (w * 80 / 100)) >> 1, y + h - screen.getLayout(17) + 10, w * 80 / 100, levelIconIds[screen.selectedIndex]);
                    } else if (screen.type == 2) {
                        // Briefing: the upper-case level name on a coloured tag with image 372
                        // after it, then an outlined black box holding the level panel.
                        String upperLabel = Platform.getText(levelTitleIds[currentLevel]).toUpperCase();
                        int textWidth = Platform.stringWidth(Platform.getFont(), upperLabel, 0, upperLabel.length());
                        canvasGraphics.setColor(5461635);
                        canvasGraphics.fillRect(x + screen.getLayout(14), 27, x + screen.getLayout(14) + textWidth + 2, 11);
                        Platform.drawImage(textWidth + (x + (screen.getLayout(14) << 1)) + 2, 27, 372);
                        Platform.drawString(upperLabel, 0, upperLabel.length(), x + screen.getLayout(14) + 2, 27, Graphics.TOP | Graphics.LEFT);
                        canvasGraphics.drawRect(x + screen.getLayout(14), 38, (x + w) - (screen.getLayout(14) << 1) - 1, (h - 38) - screen.getLayout(17));
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(x + screen.getLayout(14) + 1, 38 + 1, (x + w) - (screen.getLayout(14) << 1) - 2, ((h - 38) - screen.getLayout(17)) - 1);
                        drawLevelPanel(x + (screen.getLayout(14) << 1), 49, ((x + w) - (screen.getLayout(14) << 2)) - 1, levelIconIds[currentLevel]);
                    } else if (screen.type == 6 || screen.type == 7) {
                        if (screen.type == 6) {
                            Platform.drawImage(Platform.screenWidth >> 1, Platform.screenHeight >> 1, 447);
                        } else if (screen.type == 7) {
                            Platform.drawImage(Platform.screenWidth >> 1, Platform.screenHeight >> 1, 804);
                        }
                    }
                }
            } else {
                // Overlays, types 4 and 5, paint the game view under the menu.
                GameState.paintView(x, y, w, h, (byte)0);
                // Timed messages get a bar that shrinks from 4000 as messageTimer grows; the clip
                // is widened to the screen for it and then restored to the box.
                if (screen.type == 4 && GameState.messageState == 2 && currentLevel > 0 && GameState.messageId != 164) {
                    canvasGraphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
                    GameState.drawProgressBar(Platform.screenWidth >> 1, Platform.screenHeight > 128 ? 20 : 5, Platform.screenWidth - 30, 25, 4000, 4000 - GameState.messageTimer);
                    canvasGraphics.setClip(x, y, w, h);
                }
            }
            if (screen.type != 4 && screen.type != 5) {
                canvasGraphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
                // Full-screen menus end with a bottom strip of image 356 repeated every 44 px.
                for (int idx = 0; idx < Platform.screenWidth; idx += 44) {
                    Platform.drawImage(idx, Platform.screenHeight - 1, 356);
                }
            }
            return false;
        }
        if (part == 10) {
            if (screen.type != 5 && screen.type != 3) {
                // Rows under 21 px are drawn on a 21 px band centred on the row, e.g. h = 15
                // starts 3 px higher, plus the 1 px offset.
                scrollOffset = 1 + (h < 21 ? y - (21 - h >> 1) : y);
                bottomPad = h < 21 ? 21 : h;
                canvasGraphics.setClip(x, scrollOffset, w, bottomPad);
                String displayText = null;
                // Labels are upper-cased and drawn in the font set by setFont(48, 3), which
                // drawText also uses.
                if (item == screen.getHighlightedItem()) {
                    Platform.setFont(48, 3);
                    displayText = item.getText().toUpperCase();
                }
                // textWidth includes 5 px of padding beyond the measured label.
                int textWidth = Platform.stringWidth(Platform.getFont(), displayText, 0, displayText.length()) + 5;
                if (screen.type == 0) {
                    // Main menu: the bar of image 379, repeated 380 tiles every 23 px and end
                    // image 381 is right-aligned, with the label 2 px from the edge; while
                    // sliding, part 8 draws the bar instead and no label is shown.
                    if (!sliding) {
                        slideX = (x + w) - textWidth;
                        Platform.drawImage(slideX - 7, scrollOffset + (bottomPad >> 1), 379);
                        canvasGraphics.setClip(slideX, scrollOffset, textWidth, bottomPad);
                        for (int idx = slideX; idx < slideX + textWidth; idx += 23) {
                            Platform.drawImage(idx, scrollOffset + (bottomPad >> 1), 380);
                        }
                        canvasGraphics.setClip(0, scrollOffset, Platform.screenWidth, bottomPad);
                        Platform.drawImage(slideX + textWidth, scrollOffset + (bottomPad >> 1), 381);
                        Platform.drawString(displayText, 0, displayText.length(), (x + w) - 2, (scrollOffset + (bottomPad >> 1)) - 1, Graphics.VCENTER | Graphics.RIGHT);
                    }
                } else {
                    int barX;
                    int barWidth;
                    // Other menus centre the bar and the label in the row.
                    int adjustedLeft = x + (w - textWidth >> 1);
                    // Locked entries get extra room for the lock icon.
                    if (screen.type != 1 || item.enabled) {
                        barX = adjustedLeft;
                        barWidth = textWidth;
                    } else {
                        barX = adjustedLeft - 11;
                        barWidth = textWidth + 11;
                    }
                    Platform.drawImage(barX - 7, scrollOffset + (bottomPad >> 1), 379);
                    canvasGraphics.setClip(barX, scrollOffset, barWidth, bottomPad);
                    for (int idx = barX; idx < barX + barWidth; idx += 23) {
                        Platform.drawImage(idx, scrollOffset + (bottomPad >> 1), 380);
                    }
                    
                    canvasGraphics.setClip(x, scrollOffset, w, bottomPad);
                    Platform.drawImage(barX + barWidth, scrollOffset + (bottomPad >> 1), 381);
                    if (screen.type == 1 && !item.enabled) {
                        // The lock image sits 6 px into the widened bar, vertically centred for
                        // its 11 px height.
                        Platform.drawImage(barX + 2 + 4, scrollOffset + ((bottomPad - 11) >> 1) - 1, 373);
                    }
                    Platform.drawString(displayText, 0, displayText.length(), x + (w >> 1), (scrollOffset + (bottomPad >> 1)) - 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            return false;
        }
        if (part == 8) {
            if (screen.type == 0) {
                // During a slide the old item's bar is drawn from slideX past the right edge on a
                // band at least 21 px tall, and true is returned.
                if (screen.getSelectedItem() != null && item == this.selectedItem && sliding) {
                    scrollOffset = Math.abs(21 - h);
                    bottomPad = y - (scrollOffset >> 1);
                    canvasGraphics.setClip(x, bottomPad, w, h + scrollOffset);
                    Platform.drawImage(slideX - 7, bottomPad + 10, 379);
                    for (int idx = slideX; idx < Platform.screenWidth + 23; idx += 23) {
                        Platform.drawImage(idx, bottomPad + 10, 380);
                    }
                    canvasGraphics.setClip(x, bottomPad, w, h + scrollOffset);
                    return true;
                }
            } else if (screen.type != 5) {
                // Shop rows get no highlight drawn here.
                if (screen.type == 3) {
                    return true;
                }
            } else if (item == screen.getSelectedItem()) {
                Platform.setFont(48, 3);
                String displayText = item.getText().toUpperCase();
                Platform.drawString(displayText, 0, displayText.length(), x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
                return false;
            }
        }
        if (part == 6 && (screen.type == 0 || screen.type == 1)) {
            // Image 355 at the top of the box, only on the main menu and level list; drawText
            // picks the same image for TOP anchors.
            canvasGraphics.setClip(x, y - 2, w, h);
            Platform.drawImage(x + (w >> 1), (y + 4) - 2, 355);
            return false;
        }
        if (part == 7 && (screen.type == 0 || screen.type == 1)) {
            // Image 354 at the bottom of the box, under the same two screen types.
            canvasGraphics.setClip(x, y + 4, w, h);
            Platform.drawImage(x + (w >> 1), (y + 4 + h) - 5, 354);
            return false;
        }
        return true;
    }

    /**
     * Draws a 42 px tall box on a 13 px grid with an image centred in it. The last parameter is
     * passed to Platform.drawImage as that image; callers pass levelIconIds entries.
     */
    private static void drawLevelPanel(int x, int y, int w, int iconId) {
        int borderColor = 4408675;
        int gridColor = 2829379;
        int availableWidth = w;
        int innerWidth = w;
        // Shrink the width to a multiple of the 13 pixel grid.
        while (innerWidth % 13 != 0) {
            availableWidth--;
            innerWidth = availableWidth;
        }
        // Centres the trimmed width: w = 192 trims to 182 (14 × 13), so the panel starts at x + 5.
        int offsetX = x + (w - availableWidth >> 1);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(offsetX, y, innerWidth, 42);
        canvasGraphics.setColor(gridColor);
        canvasGraphics.drawLine(offsetX, y + 13, offsetX + innerWidth, y + 13);
        canvasGraphics.drawLine(offsetX, (y + 42) - 1 - 13, offsetX + innerWidth, (y + 42) - 1 - 13);
        // Vertical lines every 13 px, the last on the right edge.
        for (int currentX = offsetX + 13; currentX < offsetX + innerWidth + 13; currentX += 13) {
            canvasGraphics.drawLine(currentX, y, currentX, y + 42);
        }
        canvasGraphics.setColor(borderColor);
        // The border starts one row above and is 43 px tall, enclosing the fill.
        canvasGraphics.drawRect(offsetX, y - 1, innerWidth, 43);
        // The icon is centred on the panel, 21 px being half of 42.
        Platform.drawImage(offsetX + (innerWidth >> 1), y + 21, iconId);
    }

    public final void onKeyPressed(int keyCode) {
        // Menus get keys first. Otherwise screenState picks the handler: 2 ignores keys, 4 goes to the
        // game, 5 to Levels.
        if (this.currentMenu != null) {
            if (this.handleMenuKey(keyCode, this.currentMenu)) {
                return;
            }
            this.currentMenu.keyPressed(keyCode);
            return;
        }
        // With no current menu, state 2 drops keys, and states 1 and 3 do too by falling past
        // every branch.
        if (screenState == 2) {
            return;
        }
        if (screenState == 4) {
            forwardKey(keyCode);
            return;
        }
        if (screenState == 5) {
            Levels.keyPressed(keyCode);
            return;
        }
    }

    /**
     * Advances one frame and returns what the game or Levels update returns, else 0. A current
     * menu is refreshed and animated first, except a message screen while exitRequested is set,
     * which falls through so tickGame can open the pause menu.
     */
    public final int update(int delta) {
        if (this.currentMenu != null && (!exitRequested || this.currentMenu.type != 4)) {
            this.currentMenu.refresh();
            this.currentMenu.animate();
            if (this.currentMenu.type == 4 && GameState.messageState == 2 && GameState.messageId != 164 && currentLevel > 0) {
                GameState.messageTimer += Platform.frameTime;
                // A message with a progress bar dismisses itself after 4000 ms through action 44,
                // the same action its second soft key sends. onPaint draws the bar under the
                // same four conditions, so keep them in step.
                if (GameState.messageTimer > 4000) {
                    GameState.messageTimer = 0;
                    Platform.game.onCommand(44);
                }
            } else if (this.currentMenu.type == 0 && this.currentMenu.getSelectedItem() != null) {
                if (this.currentMenu.getSelectedItem() != this.selectedItem) {
                    sliding = true;
                    // The highlight slides right by (frameDelta·7) >> 4 px per frame, e.g. 21 px for
                    // a 50 ms frame. Only after it leaves the screen does selectedItem follow the
                    // new selection, so the old label slides out before the new one comes in.
                    slideX += this.frameDelta * 7 >> 4;
                    if (slideX > Platform.screenWidth) {
                        this.selectedItem = this.currentMenu.getSelectedItem();
                        String upperLabel = this.selectedItem.getText().toUpperCase();
                        // The stop point leaves the upper-case label 5 px from the right edge. It
                        // uses the same font and upper-casing as onPaint so the bar and the text
                        // stop together.
                        slideEndX = (Platform.screenWidth - 5) - Platform.stringWidth(Platform.getFont(), upperLabel, 0, upperLabel.length());
                    }
                } else if (sliding) {
                    // Slides back left at the same speed and stops exactly on slideEndX, which ends
                    // the animation.
                    slideX -= this.frameDelta * 7 >> 4;
                    if (slideX <= slideEndX) {
                        slideX = slideEndX;
                        sliding = false;
                    }
                }
            }
            return 0;
        }
        // Splash frames do nothing here; onEvent draws and advances them.
        if (this.screenState == 2) {
            return 0;
        } else if (this.screenState == 4) {
            return tickGame(delta);
        } else {
            if (this.screenState == 5) {
                return Levels.update();
            }
            return 0;
        }
    }

    /**
     * Paint and event entry point: in the splash state it draws and advances splash images;
     * otherwise eventType 1 paints game, scene or menu, and eventType 2 draws the loading
     * animation outside states 1 and 2.
     */
    public final int onEvent(int direction, int eventType) {
        // canvasGraphics is refreshed on every onEvent call. drawLevelPanel, onPaint and drawText all
        // draw through it, so they rely on onEvent having run first.
        canvasGraphics = Platform.getGraphics();
        if (this.screenState == 2) {
            // splashIndex starts at -2. The first step loads /vive.png at -1, then /d0.png,
            // /d1.png and so on, each shown for at least splashDelayMs ms.
            if (this.splashIndex < -1) {
                this.loadSplashImage(false);
            } else {
                // Only /d0.png, index 0, takes its background from its own palette; /vive.png and
                // later images use bgColor.
                int color = this.splashIndex == 0 ? this.readSplashPaletteColor() : bgColor;
                canvasGraphics.setColor(color);
                canvasGraphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
                this.drawSplash();
                // loadSplashImage advances to the next image and, once none can be created, leaves
                // the splash for command 0.
                if (System.currentTimeMillis() - this.splashStartMillis > splashDelayMs) {
                    this.loadSplashImage(false);
                }
            }
            return 0;
        } else {
            int result;
            if (eventType == 1) {
                if (this.screenState == 4) {
                    // A non-zero result from the game's paint is returned before any menu is drawn
                    // over it.
                    result = GameState.paint();
                    if (result != 0) {
                        return result;
                    }
                } else if (this.screenState != 3 && this.screenState == 5 && (result = Levels.paint()) != 0) {
                    return result;
                }
                // The menu is painted on top of the game view, and never in state 5.
                if (this.currentMenu != null && this.screenState != 5) {
                    this.currentMenu.paint();
                }
                return 0;
            } else {
                if (eventType == 2 && this.screenState != 1 && this.screenState != 2) {
                    this.drawLoading();                    
                    return 0;
                }
                return 0;
            }
        }
    }

    /**
     * Draws a soft-key element for its caller: mode 1 an image, mode 2 image 280 only in GameState
     * states 1 and 2, other modes the label, which on full-screen menus in menu state sits on a 14
     * px tab along the bottom edge.
     */
    public final void drawText(int softKey, String text, int mode, int x, int y, int anchor) {
        if (mode == 1) {
            // Graphics.TOP is 16. This picks image 355 when the anchor holds TOP, and 354
            // otherwise.
            int image = (anchor & Graphics.TOP) == Graphics.TOP ? 355 : 354;
            Platform.drawAnchoredImage(x, y, anchor, image);
            return;
        } else if (mode == 2) {
            if (GameState.state != 1 && GameState.state != 2) {
                return;
            } else {
                Platform.drawAnchoredImage(x, y, anchor, 280);
                return;
            }
        } else {
            Platform.setFont(48, 3);
            int textWidth = Platform.stringWidth(Platform.getFont(), text, 0, text.length());
            if (this.screenState != 3 || this.menu.type == 5 || this.menu.type == 4) {
                Platform.drawString(text, 0, text.length(), x, y, anchor);
                return;
            } else {
                // Graphics.LEFT is 4: a left soft key's tab runs from the left edge to the end of
                // its text with image 357 after it; otherwise the tab runs from the text's left
                // end to the right edge with image 358 before it.
                int align = Platform.getSoftKeyAnchor(softKey) & 13;
                if (align == 4) {
                    canvasGraphics.setColor(3882075);
                    canvasGraphics.fillRect(0, Platform.screenHeight - 1 - 14, x + textWidth, 14);
                    canvasGraphics.setColor(7172250);
                    canvasGraphics.drawLine(0, Platform.screenHeight - 1 - 14, x + textWidth - 1, Platform.screenHeight - 1 - 14);
                    Platform.drawImage(x + textWidth, Platform.screenHeight - 1, 357);
                } else {
                    canvasGraphics.setColor(3882075);
                    canvasGraphics.fillRect(x - textWidth, Platform.screenHeight - 1 - 14, Platform.screenWidth - x + textWidth, 14);
                    canvasGraphics.setColor(7172250);
                    canvasGraphics.drawLine(x - textWidth + 1, Platform.screenHeight - 1 - 14, Platform.screenWidth, Platform.screenHeight - 1 - 14);
                    Platform.drawImage(x - textWidth, Platform.screenHeight - 1, 358);
                }
                Platform.drawString(text, 0, text.length(), x, y, anchor);
                return;
            }
        }
    }

    public static int getItemSpacing() {
        return 14;
    }

    /**
     * cmd 1 starts the game: GameState.state 0, start-up resources and sine table, then command 1.
     * cmd 3 pauses: in play it defers to the pause menu through exitRequested; on most menus it
     * stops sound and shows notice 24, remembering the screen to rebuild.
     */
    public final void onLifecycle(int cmd) {
        if (cmd == 1) {
            GameState.state = 0;
            startUp();
            Platform.runCommand(1);
        }
        if (cmd == 3) {
            if (this.screenState == 4) {
                // tickGame sees this on the next frame and runs command 56.
                exitRequested = true;
                return;
            }
            // The language picker 19, screens of type 6 and 7 and notice 24 itself are left as
            // they are.
            if (this.screenState == 3 && this.menu.type != 19 && this.menu.type != 6 && this.menu.type != 7 && this.menu.type != 24) {
                // menu.type holds either a screen id or, where buildMenu replaced it, a category;
                // 0–3 map back to screens 23, 25, 26 and 40 so command 60 can rebuild them, e.g.
                // the level list, type 1, comes back as 25. Other values are already screen ids.
                nextScreen = this.menu.type;
                switch (nextScreen) {
                    case 0: nextScreen = 23; break;
                    case 1: nextScreen = 25; break;
                    case 2: nextScreen = 26; break;
                    case 3: TextItem.reset(); nextScreen = 40; break;
                }
                Platform.stopSound();
                this.buildMenu(24);
            }
        }
    }

    /**
     * Commands 7 and the unmatched steps of a few others share the tail after the switch, which
     * leaves play for a menu; -1 comes back for steps a chain does not know.
     */
    public final int handleCommand(int commandId, int step) {
        byte[] language;
        int result;
        switch (commandId) {
            case 0:
                if (step == 0) {
                    // A stored swlang byte within range is applied and command 2 loads the rest;
                    // otherwise the language list is prepared and step 1 shows picker 19.
                    if ((language = Platform.loadRecord("swlang")) != null && language[0] >= 0 && language[0] < Platform.getLanguageCount()) {
                        Platform.setLanguage(language[0]);
                        Platform.runCommand(2);
                        return 0;
                    }
                    Platform.initLanguages();
                    Platform.loadResource(38);
                    return 1;
                }
                if (step == 1) {
                    this.buildMenu(19);
                    return 0;
                }
                break;
            case 1:
                if (step == 0) {
                    // Start-up chain: the more-games link, then the splash (state 2, index -2),
                    // then menu resources and saved progress.
                    loadMoreGamesUrl();
                    return 1;
                }
                if (step == 1) {
                    this.splashIndex = -2;
                    this.screenState = 2;
                    return 2;
                }
                if (step == 2) {
                    this.enterMainMenu();
                    loadProgress();
                    return 0;
                }
                break;
            case 2:
                if (step == 0) {
                    // Resources 41, 39 and 40 are freed here and loaded again in step 1 after the
                    // new language is set.
                    Platform.freeResource(41);
                    Platform.freeResource(39);
                    Platform.freeResource(40);
                    return 1;
                }
                if (step == 1) {
                    if (this.currentMenu != null) {
                        // The picker's selected index is the language number, since its entries
                        // follow getLanguages' order.
                        int lang = this.currentMenu.selectedIndex;
                        Platform.saveRecord("swlang", new byte[]{(byte)lang});
                        Platform.setLanguage(lang);
                    }
                    Platform.loadResource(41);
                    Platform.loadResource(39);
                    Platform.loadResource(40);
                    return 2;
                }
                if (step == 2) {
                    // From the first-start picker, or with no menu after a stored language, the
                    // sound prompt 21 follows; from the options picker, options 27.
                    if (this.currentMenu == null || this.currentMenu.type == 19) {
                        this.currentMenu = null;
                        this.buildMenu(21);
                    } else {
                        this.buildMenu(27);
                    }
                    return 0;
                }
                break;
            case 3:
            case 4:
                if (step == 0) {
                    // 3 turns sound on and plays sound 0, 4 turns it off; step 1 then opens the
                    // main menu in menu state with track 43.
                    Platform.setSound(commandId == 3);
                    if (Platform.isSoundOn()) {
                        Platform.playSound(0);
                    }
                    return 1;
                }
                if (step == 1) {
                    this.screenState = 3;
                    this.buildMenu(23);
                    Platform.playMusic(43, -1);
                    return 0;
                }
                Platform.playMusic(43, -1);
                return 0;
            case 5:
            case 6:
                Platform.playMusic(43, -1);
                return 0;
            case 8:
            case 51:
                // Starting a level: 51 also frees the story scene's resources. Step 0 moves to 100
                // and stepLevel loads the level.
                if (step == 0) {
                    Platform.stopSound();
                    if (commandId == 51) {
                        this.loadStoryResources(false);
                    }
                    return 100;
                } else if (step >= 100 && step < 200) {
                    // 199 becomes 1, so the step after the load is the step 1 branch below, which
                    // starts or resumes play.
                    return (result = this.stepLevel(step)) == 199 ? 1 : result;
                } else {
                    if (step == 1) {
                        // inGame tells a fresh start from a resume. It is cleared whenever play
                        // ends on the level list, the main menu or a reset.
                        if (!this.inGame) {
                            this.inGame = true;
                            exitRequested = false;
                            GameState.start();
                        } else {
                            GameState.resume();
                        }
                        // Play state, play soft keys, and the level's track unless a pause is
                        // already pending.
                        this.screenState = 4;
                        this.showStartMenu();
                        if (!exitRequested) {
                            Platform.playMusic(musicTracks[currentLevel % musicTracks.length], -1);
                        }
                        return 0;
                    }
                }
                return 0;
            case 9:
            case 59:
                return this.stepLoadAssets(step);
            case 10:
                // Command 10 clears restartPending before reloading through stepStartup.
                GameState.restartPending = false;
                return this.stepStartup(step);
            case 16:
                // saveProgress sets hasSavedGame, so it is cleared only after the save; the menus
                // then behave as on a first start.
                resetProgress();
                saveProgress();
                hasSavedGame = false;
                this.inGame = false;
                this.buildMenu(42);
                return 0;
            case 58:
                if (step == 0) {
                    // Stores the difficulty chosen on screen 42 and saves it at once.
                    GameState.difficulty = (byte)this.currentMenu.selectedIndex;
                    saveProgress();
                    return 1;
                }
                if (step == 1) {
                    this.buildMenu(27);
                    return 0;
                }
                // fall through
            case 17:
                // Sound toggle: flips the setting and relabels the selected entry, keeping its
                // text width. Turning sound on plays sound 0 and returns 1 so step 1 restarts the
                // menu music; turning it off returns 0.
                MenuItem selected = this.currentMenu.getSelectedItem();
                if (step == 0) {
                    Platform.setSound(!Platform.isSoundOn());
                    selected = this.currentMenu.getSelectedItem();
                    String toggleLabel = Platform.getText(Platform.isSoundOn() ? 79 : 80);
                    selected.setText(toggleLabel, selected.textBlock.width);
                    if (Platform.isSoundOn()) {
                        Platform.playSound(0);
                        return 1;
                    }
                } else if (step == 1) {
                    if (!exitRequested) {
                        Platform.playMusic(43, -1);
                    }
                    return 0;
                }
                return 0;
            case 20:
                // Language list from options: step 0 frees resource 38 only when no language table
                // is loaded and step 1 rebuilds it; any other call builds screen 20 at once.
                if (Platform.getLanguages() == null && step == 0) {
                    Platform.freeResource(38);
                    return 1;
                } else if (step == 1) {
                    Platform.initLanguages();
                    Platform.loadResource(38);
                    return 2;
                } else {
                    this.buildMenu(20);
                    return 0;
                }
            case 29:
            case 30:
                this.buildMenu(commandId);
                return 0;
            case 55:
                if (step == 0) {
                    // Asks the platform to open the link, then exits; the exit also runs when the
                    // request throws.
                    try {
                        Platform.setExiting(true);
                        Platform.midlet.platformRequest(moreGamesUrl);
                        Platform.exit();
                    } catch (Exception ex) {}
                    Platform.exit();
                    return 0;
                }
                // fall through
            case 47:
                if (step == 0) {
                    // Finishing the last open level opens the next one, e.g. currentLevel 3 with
                    // unlockedLevels 4 makes it 5; finishing level 15 opens nothing.
                    if (currentLevel < levelCount - 1 && currentLevel + 1 == unlockedLevels) {
                        unlockedLevels++;
                    }
                    saveProgress();
                    return 1;
                } else if (step == 1) {
                    this.inGame = false;
                    // After level 15 the closing scene 1 plays; otherwise the level list returns.
                    if (currentLevel == levelCount - 1) {
                        Levels.sceneId = 1;
                        Platform.runCommand(49);
                    } else {
                        this.buildMenu(25);
                    }
                    return 0;
                }
                return 0;
            case 49:
                // Enter a story scene: stop sound and load its resources, then hand control to
                // Levels in state 5.
                if (step == 0) {
                    Platform.stopSound();
                    this.loadStoryResources(true);
                    return 1;
                } else if (step == 1) {
                    this.screenState = 5;
                    this.currentMenu = null;
                    Levels.start();
                    Platform.playMusic(43, -1);
                    return 0;
                } else {
                    return 0;
                }
            case 50:
                // Back from a scene into play: like stepLevel's chain, but 103 jumps to 105, so
                // step 104 and its loadLevel and initLevel are skipped. At 199 play resumes with
                // game state 1 unless it is 8.
                switch (step) {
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
                        Platform.repaint();
                        this.screenState = 4;
                        GameState.paused = false;
                        GameState.resume();
                        if (GameState.state != 8) {
                            GameState.state = 1;
                        }
                        Platform.setSoftKey(0, Platform.getText(99), 1);
                        Platform.setSoftKey(1, Platform.getText(103), 2);
                        if (Platform.isSoundOn()) {
                            Platform.playMusic(musicTracks[currentLevel % musicTracks.length], -1);
                        }
                        if (Levels.sceneId == 13 && debugBuild) {
                            Platform.setTimeOffset(-10);
                        }
                        return 0;
                    default:
                }
                return -1;
            case 52:
                // After the ending scene: free it, load menu resources and show high-score screen
                // 15.
                if (step == 0) {
                    this.loadStoryResources(false);
                    return 1;
                } else if (step == 1) {
                    Platform.stopSound();
                    this.enterMainMenu();
                    return 2;
                } else if (step == 2) {
                    this.screenState = 3;
                    this.buildMenu(15);
                    Platform.playMusic(43, -1);
                    return 0;
                } else {
                    return 0;
                }
            case 56:
                // Pause menu 32 one step later, with sound stopped.
                if (step == 0) {
                    return 1;
                } else if (step == 1) {
                    this.buildMenu(32);
                    Platform.stopSound();
                    return 0;
                } else {
                    return 0;
                }
            case 57:
                // Resume play: steps 0 and 1 pass straight through, step 2 restores the play soft
                // keys and step 3 the level music.
                if (step == 0) {
                    return 1;
                } else if (step == 1) {
                    return 2;
                } else if (step == 2) {
                    this.showStartMenu();
                    return 3;
                } else if (step == 3) {
                    if (!exitRequested) {
                        Platform.playMusic(musicTracks[currentLevel % musicTracks.length], -1);
                    }
                    return 0;
                } else {
                    return 0;
                }
            case 60:
                if (step == 0) {
                    // Back from notice 24 to the screen onLifecycle stored in nextScreen.
                    exitRequested = false;
                    this.buildMenu(nextScreen);
                    return 1;
                } else if (step == 1) {
                    Platform.playMusic(43, -1);
                    return 0;
                } else {
                    break;
                }
            case 7:
                break;
            default:
                return 0;
        }
        // Shared tail for leaving play: load menu resources, then pick a screen by
        // GameState.endReason: 1 results 53; 2 the shop after a loss or the level list after a
        // win; anything else the main menu.
        if (step == 0) {
            Platform.stopSound();
            this.enterMainMenu();
            return 1;
        } else if (step == 1) {
            this.screenState = 3;
            exitRequested = false;
            if (GameState.endReason == 1) {
                this.buildMenu(53);
            } else if (GameState.endReason == 2) {
                if (!GameState.levelWon) {
                    this.buildMenu(40);
                } else {
                    this.inGame = false;
                    this.buildMenu(25);
                }
            } else {
                this.inGame = false;
                this.buildMenu(23);
            }
            Platform.playMusic(43, -1);
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Maps a menu action to work: long tasks become commands through runCommand, screen ids
     * rebuild the menu directly, and a few actions act at once.
     */
    public final void onCommand(int actionCode) {
        switch (actionCode) {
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
                Platform.runCommand(actionCode);
                return;

            case 11:
                this.inGame = false;
                Platform.repaint();
                int sceneIndex = 0;
                // sceneTable rows pair a level with a scene; the first row for currentLevel plays
                // that scene before the level through command 49, and with no row command 8 starts
                // the level directly.
                while (sceneIndex < Levels.sceneTable.length) {
                    if (currentLevel == Levels.sceneTable[sceneIndex][0]) {
                        Levels.sceneId = Levels.sceneTable[sceneIndex][1];
                        Levels.fromLevel = true;
                        Platform.runCommand(49);
                        break;
                    }
                    sceneIndex++;
                }
                if (sceneIndex >= Levels.sceneTable.length) {
                    Levels.fromLevel = false;
                    Platform.runCommand(8);
                    return;
                }
                break;

            case 12:
                exitRequested = false;
                // Resume from the in-game pause menu uses command 57, from notice 24 command 60.
                if (this.screenState == 4) {
                    Platform.runCommand(57);
                } else if (this.screenState == 3) {
                    Platform.runCommand(60);
                }
                Platform.repaint();
                return;

            case 13:
                Platform.exit();
                return;

            case 23:
                // The main menu drops the reference to the last splash image.
                this.splashImage = null;
                // fall through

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
                this.buildMenu(actionCode);
                return;

            case 18:
                return;

            case 43:
            case 44:
                // Both keys close the message; a timed message moves to state 3, and 44 also
                // clears messageShown. popMessage then shows the next entry or returns to play.
                if (GameState.messageState == 2) {
                    GameState.messageState = 3;
                }
                if (actionCode == 44) {
                    GameState.messageShown = false;
                }
                this.popMessage();
                return;

            case 45:
                // The level list's selected index is the level, since entries are added in level
                // order.
                currentLevel = (byte)this.menu.selectedIndex;
                this.buildMenu(26);
                return;

            case 46:
                // The difficulty screen's index likewise becomes the difficulty, then the level
                // list opens.
                GameState.difficulty = (byte)this.menu.selectedIndex;
                this.buildMenu(25);
                break;

            case 55:
                Platform.runCommand(55);
                return;

            default:
                break;
        }
    }

    // Save layout: unlocked levels, difficulty, upgrades, level states, hint flags, credits.
    private static void loadProgress() {
        byte[] data;
        
        // Offsets in swat: byte 0 unlocked levels, 1 difficulty, 2–3 the two upgrades, 4–9 the
        // upgrade arrays, 10–25 level states, 26–30 hint flags, 31 credits, 32 bytes in all.
        if ((data = Platform.loadRecord("swat")) != null) {
            try {
                // A record shorter than expected throws part way; the exception is swallowed and
                // fields read so far keep their new values.
                int idx = 0;
                unlockedLevels = data[idx++];
                // Only a count above the default 2 sets hasSavedGame, so a record with nothing
                // extra opened still leaves it false.
                if (unlockedLevels > 2) {
                    hasSavedGame = true;
                }
                // Capping comes after the hasSavedGame test, so a larger count still counts as a
                // save.
                if (unlockedLevels > levelCount) {
                    unlockedLevels = levelCount;
                }
                GameState.difficulty = data[idx++];
                GameState.primaryUpgrade = data[idx++];
                GameState.secondaryUpgrade = data[idx++];
                GameState.primaryUpgrades[0] = data[idx++];
                GameState.primaryUpgrades[1] = data[idx++];
                GameState.primaryUpgrades[2] = data[idx++];
                GameState.secondaryUpgrades[0] = data[idx++];
                GameState.secondaryUpgrades[1] = data[idx++];
                GameState.secondaryUpgrades[2] = data[idx++];
                for (byte i = 0; i < levelCount; i++) {
                    GameState.levelStates[i] = data[idx++];
                }
                byte[] scores;
                // highScores[i] belongs to level i + 1 and is stored in "hisc" as its low byte,
                // with the high bytes after all the low ones, so 0–65535 survive a save and load.
                if ((scores = Platform.loadRecord("hisc")) != null) { 
                    for (byte i = 0; i < levelCount - 1; i++) {
                        // E.g. scores[i] = 44 and scores[i + 15] = 1 give 44 | 256 = 300.
                        GameState.highScores[i] = (short)(scores[i] & 255 | (scores[i + levelCount - 1] & 255) << 8);
                    }
                }
                for (int i = 0; i < 5; i++) {
                    GameState.hintsEnabled[i] = data[idx++] == 1;
                }
                GameState.credits = data[idx];
                return;
            } catch (Exception ex) {
                return;
            }
        } else {
            // No record: defaults in memory, nothing written.
            resetProgress();
        }
    }

    private static void saveProgress() {
        // 10 fixed bytes + 16 level states + 5 hints + 1 credit byte = 32, the layout loadProgress
        // reads.
        int length = 10 + levelCount;
        length += 6;
        byte[] data = new byte[length];
        int idx = 0;
        data[idx++] = unlockedLevels;
        data[idx++] = GameState.difficulty;
        data[idx++] = GameState.primaryUpgrade;
        data[idx++] = GameState.secondaryUpgrade;
        data[idx++] = GameState.primaryUpgrades[0];
        data[idx++] = GameState.primaryUpgrades[1];
        data[idx++] = GameState.primaryUpgrades[2];
        data[idx++] = GameState.secondaryUpgrades[0];
        data[idx++] = GameState.secondaryUpgrades[1];
        data[idx++] = GameState.secondaryUpgrades[2];
        for (byte i = 0; i < levelCount; i++) {
            data[idx++] = GameState.levelStates[i];
        }
        for (int i = 0; i < 5; i++) {
            data[idx++] = (byte)(GameState.hintsEnabled[i] ? 1 : 0);
        }
        data[idx] = GameState.credits;
        Platform.saveRecord("swat", data);
        hasSavedGame = true;
        // Each score's low byte, then its high byte in the second half, matching loadProgress.
        byte[] scores = new byte[2 * (levelCount - 1)];
        idx = 0;
        for (byte i = 0; i < levelCount - 1; i++) {
            // For a score of 300, byte i gets 44 and byte i + 15 gets 1.
            scores[i + levelCount - 1] = (byte)(GameState.highScores[i] >> 8);
            scores[idx++] = (byte)GameState.highScores[i];
        }
        Platform.saveRecord("hisc", scores);
    }

    /**
     * Defaults for a new game: two open levels, no upgrades, hints on, zero credits and scores.
     * Memory only; command 16 follows it with saveProgress.
     */
    private static final void resetProgress() {
        unlockedLevels = 2;
        GameState.difficulty = 0;
        GameState.primaryUpgrade = 0;
        GameState.secondaryUpgrade = 0;
        GameState.primaryUpgrades[0] = 0;
        GameState.primaryUpgrades[1] = 0;
        GameState.primaryUpgrades[2] = 0;
        GameState.secondaryUpgrades[0] = 0;
        GameState.secondaryUpgrades[1] = 0;
        GameState.secondaryUpgrades[2] = 0;
        for (byte i = 0; i < levelCount; i++) {
            GameState.levelStates[i] = 0;
        }
        for (byte i = 0; i < 5; i++) {
            GameState.hintsEnabled[i] = true;
        }
        GameState.credits = 0;
        for (byte i = 0; i < levelCount - 1; i++) {
            GameState.highScores[i] = 0;
        }
    }

    private void drawLoading() {
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
        // Both times are truncated to int, and int subtraction wraps the same way, so the
        // difference stays right. frameDelta is shared with the main-menu animation, which overwrites
        // it with Platform.frameTime while painting.
        this.frameDelta += (int)System.currentTimeMillis() - this.lastTickMillis;
        this.lastTickMillis = (int)System.currentTimeMillis();
        // Wrapping at 800 ms keeps frameDelta / 100 in 0..7, eight frames of 100 ms each.
        if (this.frameDelta >= 800) {
            this.frameDelta = 0;
        }
        // Frame frameDelta / 100 of animation 832, centred on the screen.
        Platform.drawFrame(Platform.screenWidth >> 1, Platform.screenHeight >> 1, 832, this.frameDelta / 100);
    }

    /**
     * Advances to the next splash image and restarts its timer; with first, /d0.png loads without
     * moving the index or the timer. When the image can't be created the splash ends: state 3,
     * command 0, image dropped.
     */
    private void loadSplashImage(boolean first) {
        String path;
        try { 
            if (first) {
                path = "/d0.png";
            } else {
                this.splashIndex++;
                if (this.splashIndex == -1) {
                    path = "/vive.png";
                } else {
                    path = new StringBuffer().append(imagePrefix).append(String.valueOf(this.splashIndex)).append(".png").toString();
                }  
                this.splashStartMillis = System.currentTimeMillis();
            }
            this.splashImage = Image.createImage(path);
            if (this.splashImage != null) {
                return;
            }
        } catch (Exception ex) {}
        this.screenState = 3;
        Platform.runCommand(0);
        this.splashImage = null;
    }

    private void drawSplash() {
        // Centres the current splash image.
        canvasGraphics.drawImage(this.splashImage, Platform.screenWidth >> 1, Platform.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Level reload for command 10: frees resources 29, 32, 30, 31 and the game, follows
     * stepLevel's chain with 104 skipped, and at 199 resumes play, finishing a demo first when the
     * game is in state 5.
     */
    private int stepStartup(int step) {
        switch (step) {
            case 0:
                Platform.freeResource(29);
                Platform.freeResource(32);
                Platform.freeResource(30);
                Platform.freeResource(31);
                GameState.release();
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
                Platform.repaint();
                GameState.paused = false;
                GameState.resume();
                if (GameState.state == 5) {
                    GameState.finishDemo();
                }
                GameState.state = 1;
                return 0;
            
            default:
                return -1;
        }
    }

    /**
     * Asset loading for commands 9 and 59: frees play resources, loads the level data, builds the
     * map from it only in game state 5, frees it, then loads resources 29, 32, 30, 37, 31 and sets
     * GameState.loaded.
     */
    private int stepLoadAssets(int step) {
        switch (step) {
            case 0:
                freeLevelResources();
                GameState.release();
                return 1;

            case 1:
                Platform.loadResource(levelDataIds[currentLevel]);
                if (GameState.state == 5) {
                    return 2;
                }
                return 3;

            case 2:
                GameState.loadMap((byte[])Platform.getResource(levelDataIds[currentLevel]), GameState.mapWidth, GameState.mapHeight);
                return 3;

            case 3:
                Platform.freeResource(levelDataIds[currentLevel]);
                return 4;

            case 4:
                Platform.loadResource(29);
                Platform.loadResource(32);
                Platform.loadResource(30);
                Platform.loadResource(37);
                Platform.loadResource(31);
                GameState.loaded = true;
                return 0;

            default:
                return -1;
        }
    }

    /**
     * Numbered steps of level loading, 100 to 199: free, two pass-through steps, load level data,
     * build the level, then load play resources; 199 marks the end for the callers.
     */
    private int stepLevel(int step) {
        short resourceId;
        switch (step) {
            case 100:
                GameState.release();
                freeLevelResources();
                Platform.freeResource(28);
                Platform.freeResource(26);
                Platform.freeResource(27);
                Platform.freeResource(35);
                Platform.freeResource(36);
                Platform.freeResource(39);
                // 101 and 102 only pass the chain on to 103.
                return 101;

            case 101:
                return 102;

            case 102:
                return 103;

            // Each level owns two consecutive resources, levelDataIds[i] and levelDataIds[i] + 1. Both are
            // needed only while step 104 builds the level, and it frees them.
            case 103:
                Platform.loadResource(resourceId = levelDataIds[currentLevel]);
                Platform.loadResource(resourceId + 1);
                Platform.loadResource(52);
                return 104;

            case 104:
                clearMessages();
                GameState.loadLevel(currentLevel);
                GameState.initLevel(currentLevel);
                resourceId = levelDataIds[currentLevel];
                GameState.effectsEnabled = true;
                // Effects are turned off for levels 3, 11 and 12, whose data ids are 57, 71 and
                // 73.
                if (resourceId == 71 || resourceId == 73 || resourceId == 57) {
                    GameState.effectsEnabled = false;
                }
                if (timedLevels != null) {
                    GameState.specialLevel = timedLevels[currentLevel];
                    // The limit falls 2 minutes per difficulty step from 10 minutes: difficulty 2
                    // gives 600000 - 240000 = 360000 ms.
                    GameState.timeLimit = 600000 - (GameState.difficulty * 2 * 60 * 1000);
                }
                GameState.hardLevel = false;
                if (bonusLevels[currentLevel]) {
                    GameState.hardLevel = true;
                }
                Platform.freeResource(resourceId);
                Platform.freeResource(resourceId + 1);
                Platform.freeResource(52);
                return 105;

            // Steps 105 and 106 load exactly the nine resources freeLevelResources frees; keep the two
            // lists in step.
            case 105:
                Platform.loadResource(23);
                Platform.loadResource(21);
                Platform.loadResource(0);
                Platform.loadResource(22);
                return 106;

            case 106:
                Platform.loadResource(18);
                Platform.loadResource(20);
                Platform.loadResource(37);
                Platform.loadResource(33);
                Platform.loadResource(34);
                return 199;

            default:
                return -1;
        }
    }

    /**
     * Frees the nine resources loaded by steps 105 and 106 of stepLevel.
     */
    private static void freeLevelResources() {
        Platform.freeResource(23);
        Platform.freeResource(22);
        Platform.freeResource(0);
        Platform.freeResource(21);
        Platform.freeResource(18);
        Platform.freeResource(20);
        Platform.freeResource(37);
        Platform.freeResource(33);
        Platform.freeResource(34);
    }

    private void enterMainMenu() {
        // Menu entry after play or start-up: the game and play resources are released before menu
        // resources load.
        GameState.release();
        freeLevelResources();
        // Loads menu resources 39, 28, 26, 27 and 35, which step 100 of stepLevel frees
        // before a level.
        Platform.loadResource(39);
        Platform.loadResource(28);
        Platform.loadResource(26);
        Platform.loadResource(27);
        Platform.loadResource(35);
    }

    private void loadStoryResources(boolean entering) {
        // entering also releases the game and play resources and loads resource 27.
        if (entering) {
            GameState.release();
            freeLevelResources();
            Platform.loadResource(27);
        }
        // The scene's resource is sceneId + 1. entering loads it along with resource 42; otherwise
        // both are freed.
        int baseId = Levels.sceneId + 1;
        if (entering) {
            Platform.loadResource(42);
            Platform.loadResource(baseId);
        } else {
            Platform.freeResource(42);
            Platform.freeResource(baseId);
        }
    }

    /**
     * Loads resources 36, 25, 24, 48, 47 and 49, sets a 50 ms frame delay and builds the sine
     * table; seeding lastTickMillis keeps drawLoading's first delta small.
     */
    private void startUp() {
        Platform.loadResource(36);
        Platform.loadResource(25);
        Platform.loadResource(24);
        this.lastTickMillis = (int)System.currentTimeMillis();
        Platform.setFrameDelay(50);
        Platform.loadResource(48);
        Platform.loadResource(47);
        Platform.loadResource(49);
        buildSinTable();
    }

    private int tickGame(int delta) {
        // exitRequested is checked before hasMessages, so a pause request comes before queued
        // messages.
        if (exitRequested || hasMessages) {
            if (exitRequested) {
                Platform.runCommand(56);
                Platform.repaint();
            } else if (hasMessages) {
                this.buildMenu(39);
            }
            return 0;
        }
        // Normal frames return GameState.update's result.
        return GameState.update();
    }

    private static void forwardKey(int keyCode) {
        switch (keyCode) {
            // Key 5 in game sets exitRequested, the same as onLifecycle(3).
            case 5:
                exitRequested = true;
                return;
            default:
                // Every other key goes to the game.
                GameState.keyPressed(keyCode);
                return;
        }
    }

    private static void clearMessages() {
        // Resets all three slots to null text and icon -1 and empties the queue.
        messageCount = 2;        
        for (byte i = 0; i < 3; i++) {
            messageTexts[i] = null;
            messageIcons[i] = -1;
        }
        messageCount = 0;
        hasMessages = false;
    }

    private void popMessage() {
        int value;
        if (messageCount > 0) {
            // Shifts the queue left by one, e.g. with three entries [1] and [2] move to [0] and
            // [1], then clears the slots from the new end up.
            for (value = 0; value < messageCount - 1; value++) {
                messageTexts[value] = messageTexts[value + 1];
                messageIcons[value] = messageIcons[value + 1];
            }
            for (; value < 3; value++) {
                messageTexts[value] = null;
                messageIcons[value] = -1;
            }
            messageCount--;
            // More entries: the next one shows at once.
            if (messageCount > 0) {
                hasMessages = true;
                this.buildMenu(39);
                return;
            }
            hasMessages = false;
            this.showStartMenu();
            // Queue empty: play soft keys return and the last event is consumed, reset to -1. When
            // endReason is 3, event 148 plays scene 9 and any other event sets game state 1.
            value = GameState.lastEvent;
            GameState.lastEvent = -1;
            if (GameState.endReason == 3) {
                if (value == 148) {
                    Levels.sceneId = 9;
                    Platform.runCommand(49);
                    return;
                }
                GameState.changeState((byte)1, -1);
            }
        }
    }

    /**
     * Three entries fit, so a fourth must not be added before one is popped. Negative icon ids are
     * stored as -1.
     */
    public static final void pushMessage(String text, int iconId) {
        // A message queued during a level shows on the next game frame through tickGame.
        int icon = -1;
        if (iconId >= 0) {
            icon = iconId;
        }
        hasMessages = true;
        messageTexts[messageCount] = text;
        messageIcons[messageCount++] = icon;
    }

    // Fixed-point sine table built by incremental rotation, one entry per degree.
    private static void buildSinTable() {
        // Rotates (x, y) by about one degree per step, 1/57 of a radian, from radius 20520;
        // entries are y / 57 and 20520 / 57 = 360, so they run roughly as 360 × sin(i degrees),
        // with integer truncation drifting slightly.
        int i = 0;  
        int x = 20520;
        int y = 0; 
        while(i < 360) {
            int value = y / 57;
            x -= value;
            y += x / 57;
            sinTable[i++] = (short)value;
        }        
    }

    public static final short cosValue(int i) {
        // Valid for i from -90 to 359; a single subtraction wraps the quarter-turn shift, e.g.
        // cosValue(300) reads entry 30. Like sinValue, it returns 0 until startUp has built the table.
        return sinTable[i+90 >= 360 ? i + 90 - 360 : i + 90];
    }

    public static final int sinValue(int i) {
        // Adding 720 keeps Java's % non-negative for any i down to -720, e.g. sinValue(-30) reads entry
        // 330.
        return sinTable[(i+720)%360];
    }

}
