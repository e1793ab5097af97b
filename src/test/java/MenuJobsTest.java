import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the menus and the game logic (issue 5), each run from the start in the host: keys go
 * to the engine's Canvas, and the test reads what the current list holds and the record stores.
 * Keys are MIDP codes: the engine maps -6/-7 to the soft keys 5/6, the arrows to 1-4, digits to
 * 10-19.
 */
public class MenuJobsTest {

	private static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Screen "types" (ScrollingItemList.pendingCount) that differ from the screen id. */
	private static final int MAIN = 0, LEVELS = 1, BRIEFING = 2, UPGRADES = 3, MESSAGE = 4, PAUSE = 5, SOUND = 6, VIBRATION = 7;

	/**
	 * Each test starts the MIDlet as a phone would after installing it. The host keeps the
	 * classes loaded between starts, which a phone does not: the statics the game logic expects
	 * fresh at class load are put back first.
	 */
	@BeforeClass
	public static void host() {
		Host.start(); // the record stores exist once the host runs
	}

	@Before
	public void freshInstall() throws Exception {
		for (String name : new String[] {"swat", "hisc", "swlang"}) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Throwable absent) {
			}
		}
		newVm();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void startGoesFromSplashThroughLanguageSoundAndVibrationToTheMainMenu() {
		Host.start();
		await("the splash", () -> state() == 2);
		long splash = System.currentTimeMillis();
		await("the language choice", () -> type() == 19);
		assertTrue(System.currentTimeMillis() - splash >= 3000); // each splash image stays 3 s
		assertEquals(360, GameMenuScreen.sinTable[90]); // the one-time init ran
		assertEquals(MidletBridge.getLanguages().length, menu().itemCount());
		key(LSK);
		await("the sound prompt", () -> type() == SOUND);
		assertArrayEquals(new byte[] {0}, record("swlang"));
		key(LSK);
		assertTrue(MidletBridge.isSoundEnabled());
		await("the vibration prompt", () -> type() == VIBRATION);
		key(RSK);
		await("the main menu", () -> type() == MAIN);
		assertFalse(MidletBridge.isVibrationEnabled());
		assertEquals(3, state());
		// no save: New game, More games (/gmg), High scores, Options, Help, About, Exit
		assertArrayEquals(new int[] {42, 55, 14, 27, 30, 29, 31}, ids());
	}

	@Test
	public void aStoredLanguageSkipsTheLanguageChoice() {
		MidletBridge.saveRecord("swlang", new byte[] {0});
		Host.start();
		await("the sound prompt", () -> type() == SOUND || type() == 19);
		assertEquals(SOUND, type());
	}

	@Test
	public void newGameLeadsThroughDifficultyLevelListAndBriefingToTheLevel() {
		toMainMenu();
		choose(42);
		await("difficulty", () -> type() == 42);
		assertArrayEquals(new int[] {46, 46, 46}, ids());
		key(DOWN);
		key(LSK);
		await("the level list", () -> type() == LEVELS);
		assertEquals(1, Progress.difficulty3);
		assertEquals(16, menu().itemCount());
		assertTrue(menu().itemAt(1).visible);
		assertFalse(menu().itemAt(2).visible);
		key(LSK);
		await("the briefing", () -> type() == BRIEFING);
		assertEquals(0, GameMenuScreen.currentLevel);
		assertEquals(11, softkeyAction(0));
		key(LSK);
		await("the level", () -> state() == 4);
		assertNull(menu());
		assertEquals(0, GameMenuScreen.currentLevel);
	}

	@Test
	public void aLevelWithAStoryShowsItsPagesBeforeItStarts() {
		toLevel(1, false);
		assertEquals(5, MenuScreen.currentScreen);
		assertTrue(MenuScreen.showingHint);
		for (int page = 0; page < MenuScreen.screenTable[5].length / 2; page++) {
			assertEquals(5, state());
			key(LSK);
		}
		await("the level", () -> state() == 4);
		assertFalse(MenuScreen.showingHint);
	}

	@Test
	public void newGameOverASaveAsksThenResetsAndSavesProgress() {
		MidletBridge.saveRecord("swat", save(6, 2));
		toMainMenu();
		assertArrayEquals(new int[] {25, 28, 55, 14, 27, 30, 29, 31}, ids());
		choose(28);
		await("the confirmation", () -> type() == 28);
		key(RSK);
		await("back to the main menu", () -> type() == MAIN);
		assertEquals(6, record("swat")[0]);
		choose(28);
		await("the confirmation", () -> type() == 28);
		key(LSK);
		await("difficulty for a new game", () -> type() == 42);
		byte[] swat = record("swat");
		assertEquals(32, swat.length);
		assertEquals(15, record("hisc").length);
		assertEquals(2, swat[0]);
		assertEquals(0, swat[1]);
		assertEquals(2, GameMenuScreen.unlockedLevels);
		assertArrayEquals(new int[] {46, 46, 46}, ids());
	}

	@Test
	public void continueOpensTheLevelListOnTheLastUnlockedLevel() {
		MidletBridge.saveRecord("swat", save(5, 0));
		toMainMenu();
		choose(25);
		await("the level list", () -> type() == LEVELS);
		assertEquals(4, menu().focusIndex);
		assertTrue(menu().itemAt(4).visible);
		assertFalse(menu().itemAt(5).visible);
		assertEquals(23, softkeyAction(1));
	}

	@Test
	public void aWonLevelShowsResultsDetailsUpgradesAndUnlocksAndSavesTheNextLevel() {
		toLevel(1, true);
		winLevel();
		assertEquals(40, softkeyAction(0));
		assertEquals(54, softkeyAction(1));
		assertEquals(4, GameMenuScreen.highLevel);
		assertEquals(100, GameMenuScreen.highScore);
		key(RSK);
		await("the details", () -> type() == 54);
		key(LSK);
		await("the upgrades", () -> type() == UPGRADES);
		assertEquals(4, menu().itemCount());
		assertEquals(4, Progress.totalStars);
		key(RIGHT); // one point into the first value
		assertEquals(3, Progress.totalStars);
		key(LSK); // points are left: asks first
		await("the unspent points question", () -> type() == 41);
		assertEquals(1, Progress.movementBonus);
		key(LSK);
		await("the level list", () -> type() == LEVELS);
		assertEquals(3, GameMenuScreen.unlockedLevels);
		byte[] swat = record("swat");
		assertEquals(3, swat[0]);
		assertEquals(1, swat[2]);
		assertEquals(4, swat[10 + 1]);
		assertEquals(3, swat[31]);
		assertEquals(100, record("hisc")[0]);
	}

	@Test
	public void theLastLevelEndsWithTheStoryPagesAndTheHighScores() {
		toMainMenu();
		for (int code : new int[] {DOWN, LEFT, DOWN, '3', '7', '9', UP, DOWN}) {
			key(code); // all levels open
		}
		choose(42);
		await("difficulty", () -> type() == 42);
		key(LSK);
		await("the level list", () -> type() == LEVELS);
		choose(45); // the last row: level 16
		await("the briefing", () -> type() == BRIEFING);
		assertEquals(15, GameMenuScreen.currentLevel);
		key(LSK);
		await("the level", () -> state() == 4);
		settle();
		winLevel();
		assertEquals(47, softkeyAction(0)); // no upgrades after the last level
		key(LSK);
		await("the ending story", () -> state() == 5);
		assertEquals(1, MenuScreen.currentScreen);
		for (int page = 0; page < MenuScreen.screenTable[1].length / 2; page++) {
			key(LSK);
		}
		await("the high scores", () -> type() == 15);
		assertEquals(100, record("hisc")[14]);
		assertEquals(23, softkeyAction(0));
		key(LSK);
		await("the main menu", () -> type() == MAIN);
	}

	@Test
	public void aLostLevelGoesFromItsResultsBackToTheLevelList() {
		toLevel(1, true);
		synchronized (Host.current()) {
			Progress.alertActive = true; // the level failed
			Progress.setState((byte) 1, -1);
		}
		await("the results", () -> type() == 53);
		assertEquals(MidletBridge.getString(13), field(menu(), "label") == null ? null : ((TextLayout)field(menu(), "label")).text);
		assertEquals(25, softkeyAction(0));
		key(LSK);
		await("the level list", () -> type() == LEVELS);
		assertEquals(2, GameMenuScreen.unlockedLevels);
		assertNull(record("swat"));
	}

	@Test
	public void inGameMessagesHaveOneOrTwoAnswersAndTheTimedOneClosesItself() {
		toLevel(1, true);
		message(0, 158, "one answer");
		assertEquals(43, softkeyAction(0));
		assertEquals(0, softkeyAction(1));
		key(LSK);
		await("back to the game", () -> menu() == null);

		message(2, 163, "two answers");
		assertEquals(43, softkeyAction(0));
		assertEquals(44, softkeyAction(1));
		key(LSK);
		await("back to the game", () -> menu() == null);
		assertEquals(3, Progress.actionPhase);
		assertTrue(Progress.battleActive); // "yes" (43)

		message(2, 166, "timed");
		long shown = System.currentTimeMillis();
		Host.waitFrames(10);
		assertTrue(Progress.messageTimer > 0); // the bar counts down
		await("the timed message closes itself", () -> menu() == null);
		assertTrue(System.currentTimeMillis() - shown >= 3500);
		assertEquals(3, Progress.actionPhase);
		assertFalse(Progress.battleActive); // closed as "no" (44)
		assertEquals(4, state());
	}

	@Test
	public void pauseMenuHoldsItsEntriesAndEachOneWorks() {
		toLevel(0, true);
		pause();
		assertArrayEquals(new int[] {12, 33, 34, 35, 38, 36, 37}, ids());
		choose(33);
		await("mission info", () -> softkeyAction(1) == 32 && ids().length == 1);
		key(RSK);
		await("the pause menu", () -> ids().length == 7);
		choose(34);
		await("in-game options", () -> ids().length == 2);
		assertArrayEquals(new int[] {17, 59}, ids());
		key(RSK);
		choose(35);
		await("in-game help", () -> ids().length == 2 && ids()[0] == -1);
		key(RSK);
		choose(38);
		await("restart?", () -> softkeyAction(0) == 11);
		key(RSK);
		choose(12);
		await("back to the game", () -> menu() == null && state() == 4);
		pause();
		choose(38);
		await("restart?", () -> softkeyAction(0) == 11);
		key(LSK);
		await("the level again", () -> menu() == null && state() == 4);
		pause();
		choose(36);
		await("quit level?", () -> softkeyAction(0) == 7);
		key(LSK);
		await("the main menu", () -> type() == MAIN && state() == 3);
		toLevel(0, true);
		pause();
		choose(37);
		await("exit?", () -> softkeyAction(0) == 13);
		pressLastKey(LSK);
		assertNull(MidletBridge.midlet);
	}

	@Test
	public void optionsChangeDifficultySavedSoundVibrationAndLanguage() {
		MidletBridge.saveRecord("swat", save(3, 0));
		toMainMenu();
		choose(27);
		await("options", () -> type() == 27);
		assertArrayEquals(new int[] {42, 17, 59, 20}, ids());
		choose(42);
		await("difficulty", () -> type() == 42);
		assertEquals(0, menu().focusIndex);
		key(DOWN);
		key(DOWN);
		key(LSK);
		await("options again", () -> type() == 27);
		assertEquals(2, Progress.difficulty3);
		assertEquals(2, record("swat")[1]);

		boolean sound = MidletBridge.isSoundEnabled();
		choose(17);
		await("sound toggled", () -> MidletBridge.isSoundEnabled() != sound);
		assertSame(MidletBridge.getString(sound ? 80 : 79), menu().getFocusedItem().getText());
		boolean vibration = MidletBridge.isVibrationEnabled();
		choose(59);
		await("vibration toggled", () -> MidletBridge.isVibrationEnabled() != vibration);
		assertSame(MidletBridge.getString(vibration ? 82 : 81), menu().getFocusedItem().getText());

		choose(20);
		await("the language list", () -> type() == 20);
		key(LSK);
		await("options after the language", () -> type() == 27);
		assertArrayEquals(new byte[] {0}, record("swlang"));
	}

	@Test
	public void highScoresAboutHelpAndExitWithConfirmation() {
		toMainMenu();
		choose(14);
		await("high scores", () -> type() == 14);
		assertEquals(15, menu().itemCount());
		key(RSK);
		await("the main menu", () -> type() == MAIN);
		choose(29);
		await("about", () -> type() == 29);
		assertTrue(menu().itemAt(0).getText().indexOf(MidletBridge.midlet.getAppProperty("MIDlet-Version")) >= 0);
		key(RSK);
		choose(30);
		await("help", () -> type() == 30);
		assertEquals(2, menu().itemCount());
		key(RSK);
		choose(31);
		await("exit?", () -> type() == 31);
		key(RSK);
		await("the main menu", () -> type() == MAIN);
		choose(31);
		await("exit?", () -> type() == 31);
		pressLastKey(LSK);
		assertNull(MidletBridge.midlet);
	}

	@Test
	public void moreGamesOpensTheLinkFromGmgAndExits() {
		Host.requestedUrl = null;
		toMainMenu();
		choose(55, true);
		await("the MIDlet ends", () -> MidletBridge.midlet == null);
		assertEquals("http://localhost/games/", Host.requestedUrl);
	}

	@Test
	public void anInterruptInTheMenusShowsContinueAndReturnsToTheSameMenu() {
		toMainMenu();
		choose(27);
		await("options", () -> type() == 27);
		Host.pause();
		Host.resume();
		await("the continue screen", () -> type() == 24);
		assertEquals(12, softkeyAction(0));
		key(LSK);
		await("options again", () -> type() == 27);
	}

	@Test
	public void anInterruptInGameOpensThePauseMenu() {
		toLevel(0, true);
		Host.pause();
		Host.resume();
		await("the pause menu", () -> type() == PAUSE);
		assertEquals(7, menu().itemCount());
		choose(12);
		await("back to the game", () -> menu() == null && state() == 4);
	}

	@Test
	public void progressSurvivesARestart() {
		toLevel(1, true);
		winLevel();
		key(LSK);
		await("the upgrades", () -> type() == UPGRADES);
		key(RIGHT);
		key(LSK);
		await("the unspent points question", () -> type() == 41);
		key(LSK);
		await("the level list", () -> type() == LEVELS);

		newVm();
		Progress.totalStars = 0;
		Progress.levelStars[1] = 0;
		Progress.bestScores[0] = 0;
		Progress.movementBonus = 0;
		Host.restart();
		await("the sound prompt, no language choice", () -> type() == SOUND || type() == 19);
		assertEquals(SOUND, type());
		key(LSK);
		await("the vibration prompt", () -> type() == VIBRATION);
		key(LSK);
		await("the main menu", () -> type() == MAIN);
		assertEquals(25, ids()[0]);
		assertEquals(3, Progress.totalStars);
		assertEquals(4, Progress.levelStars[1]);
		assertEquals(100, Progress.bestScores[0]);
		assertEquals(1, Progress.movementBonus);
		choose(25);
		await("the level list", () -> type() == LEVELS);
		assertEquals(2, menu().focusIndex);
	}

	@Test
	public void theKeySequenceOnTheMainMenuUnlocksAllLevels() {
		toMainMenu();
		for (int key : new int[] {DOWN, LEFT, DOWN, '3', '7', '9', UP, DOWN}) {
			key(key);
		}
		assertEquals(16, GameMenuScreen.unlockedLevels);
		assertEquals(6, Progress.movementBonus);
		assertEquals(6, Progress.roadX[2]);
		assertEquals(6, Progress.difficulty2[2]);
		assertNull(record("swat")); // not saved by itself
		choose(42);
		await("difficulty", () -> type() == 42);
		key(LSK);
		await("the level list", () -> type() == LEVELS);
		for (int i = 0; i < 16; i++) {
			assertTrue(menu().itemAt(i).visible);
		}
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	@Test
	public void theStartBuildsTheSineTableTheGameplayReads() {
		toMainMenu();
		assertEquals(0, GameMenuScreen.sinTable[0]);
		assertEquals(360, GameMenuScreen.sinTable[90]);
		assertTrue(GameMenuScreen.sinTable[270] <= -359);
		assertEquals(360, GameMenuScreen.sinValue(90));
		assertEquals(360, GameMenuScreen.cosValue(0));
	}

	@Test
	public void aStoredLanguageOutsideTheListIsIgnored() {
		MidletBridge.saveRecord("swlang", new byte[] {(byte) MidletBridge.getLanguageCount()});
		Host.start();
		await("the language choice", () -> type() == 19 || type() == SOUND);
		assertEquals(19, type());
	}

	@Test
	public void theBackKeyDoesNothingInMenus() {
		toMainMenu();
		choose(27);
		await("options", () -> type() == 27);
		key(-8);
		Host.waitFrames(3);
		assertEquals(27, type());
		key(RSK);
		await("the main menu", () -> type() == MAIN);
	}

	@Test
	public void upgradesStayBetweenTheSavedValueAndSixAndWithinTheFreePoints() {
		toLevel(1, true);
		winLevel();
		key(LSK);
		await("the upgrades", () -> type() == UPGRADES);
		key(LEFT); // nothing to take back
		assertEquals(4, Progress.totalStars);
		for (int i = 0; i < 6; i++) {
			key(RIGHT);
		}
		assertEquals(0, Progress.totalStars); // 4 points, 4 steps
		key(LEFT);
		assertEquals(1, Progress.totalStars);
		key(DOWN);
		key(RIGHT);
		assertEquals(0, Progress.totalStars);
		key(LSK); // no points left: straight to the unlock
		await("the level list", () -> type() == LEVELS);
		assertEquals(3, record("swat")[2]);
		assertEquals(1, record("swat")[3]);
	}

	@Test
	public void messagesQueueAndShowInTurn() {
		toLevel(1, true);
		synchronized (Host.current()) {
			Progress.actionPhase = 0;
			GameMenuScreen.pushPendingName("first", -1);
			GameMenuScreen.pushPendingName("second", -1);
		}
		await("the first message", () -> type() == MESSAGE);
		assertEquals("first", menu().itemAt(0).getText());
		key(LSK);
		await("the second message", () -> type() == MESSAGE && "second".equals(menu().itemAt(0).getText()));
		key(LSK);
		await("back to the game", () -> menu() == null);
		assertEquals(0, GameMenuScreen.pendingCount);
	}

	// ---------------------------------------------------------------- helpers

	/** Puts back the statics a new VM would have; the record stores stay. */
	private static void newVm() {
		setStatic("hasSavedGame", Boolean.FALSE);
		GameMenuScreen.unlockedLevels = 2;
		GameMenuScreen.exitRequested = false;
		GameMenuScreen.currentLevel = 0;
		GameMenuScreen.pendingCount = 0;
		GameMenuScreen.hasPendingNames = false;
		MenuScreen.showingHint = false;
	}

	/** Starts and answers the prompts: the main menu. */
	private static void toMainMenu() {
		Host.start();
		await("the language choice or the sound prompt", () -> type() == 19 || type() == SOUND);
		if (type() == 19) {
			key(LSK);
		}
		await("the sound prompt", () -> type() == SOUND);
		key(RSK);
		await("the vibration prompt", () -> type() == VIBRATION);
		key(RSK);
		await("the main menu", () -> type() == MAIN);
	}

	/** New game, first difficulty, the given level (0 or 1) and its briefing; past its story pages if asked. */
	private static void toLevel(int level, boolean skipStory) {
		toMainMenu();
		choose(42);
		await("difficulty", () -> type() == 42);
		key(LSK);
		await("the level list", () -> type() == LEVELS);
		if (level == 1) {
			key(DOWN);
		}
		key(LSK);
		await("the briefing", () -> type() == BRIEFING);
		key(LSK);
		await("the level or its story", () -> state() == 4 || state() == 5);
		if (skipStory) {
			for (int page = 0; state() == 5 && page < MenuScreen.screenTable[MenuScreen.currentScreen].length / 2; page++) {
				key(LSK);
			}
			await("the level", () -> state() == 4);
			synchronized (Host.current()) {
				java.util.Arrays.fill(Progress.flags, false); // the hints were seen before
			}
			settle();
		}
	}

	/** Answers the level's opening messages until the game runs on its own (gameplay phase 1). */
	private static void settle() {
		int calm = 0;
		for (int i = 0; i < 600 && calm < 10; i++) {
			if (type() == MESSAGE) {
				key(LSK);
				calm = 0;
			} else {
				Host.waitFrames(1);
				calm = state() == 4 && menu() == null && Progress.phase == 1 ? calm + 1 : 0;
			}
		}
		assertEquals("the level runs", 10, calm);
	}

	/** Ends the running level (not level 0) as the gameplay does: score 100, 4 stars. */
	private static void winLevel() {
		synchronized (Host.current()) {
			java.util.Arrays.fill(Progress.counters, (byte) 0);
			Progress.counters[0] = 2;
			Progress.setState((byte) 1, -1);
		}
		await("the results", () -> type() == 53);
	}

	/** Opens the pause menu with the left soft key. */
	private static void pause() {
		key(LSK);
		await("the pause menu", () -> type() == PAUSE && ids().length == 7);
	}

	/** Queues an in-game message as the gameplay does (its action state, the action's text). */
	private static void message(int phase, int textId, String what) {
		synchronized (Host.current()) {
			Progress.actionPhase = (byte) phase;
			Progress.actionCode = textId;
			GameMenuScreen.pushPendingName(MidletBridge.getString(textId), -1);
		}
		await(what, () -> type() == MESSAGE && menu().itemAt(0).getText() == MidletBridge.getString(textId));
	}

	/** Presses and releases a key once no task runs: the engine gives the game no key during a task. */
	private static void key(int code) {
		await("the end of the running task", () -> idle());
		Host.tap(code);
	}

	private static boolean idle() {
		try {
			Field task = MidletBridge.class.getDeclaredField("task");
			task.setAccessible(true);
			return task.getInt(null) < 0;
		} catch (Exception noSuchField) {
			return true;
		}
	}

	/** Presses a key that ends the MIDlet: the host has nothing left to wait on afterwards. */
	private static void pressLastKey(int key) {
		try {
			key(key);
		} catch (RuntimeException ended) {
		}
	}

	private static void choose(int id) {
		choose(id, false);
	}

	/** Moves the focus to the item with that id and presses the left soft key. */
	private static void choose(int id, boolean ends) {
		int index = -1;
		int[] ids = ids();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				index = i;
			}
		}
		assertTrue("no item " + id, index >= 0);
		for (int n = 0; n < 20 && menu().focusIndex != index; n++) {
			key(menu().focusIndex < index ? DOWN : UP);
		}
		assertEquals(index, menu().focusIndex);
		if (ends) {
			pressLastKey(LSK);
		} else {
			key(LSK);
		}
	}

	private static ScrollingItemList menu() {
		return (ScrollingItemList)field(MidletBridge.painter, "currentMenu");
	}

	/** The current list's type: the screen id, or one of the tags MAIN ... VIBRATION; -1 with no list. */
	private static int type() {
		ScrollingItemList menu = MidletBridge.painter == null ? null : menu();
		return menu == null ? -1 : menu.pendingCount;
	}

	/** 1 start, 2 splash, 3 menus, 4 in game, 5 story pages. */
	private static int state() {
		return MidletBridge.painter == null ? 0 : ((Integer)field(MidletBridge.painter, "screenState")).intValue();
	}

	private static int[] ids() {
		ScrollingItemList menu = menu();
		int[] ids = new int[menu.itemCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = menu.itemAt(i).itemId;
		}
		return ids;
	}

	/** The action of soft key 0 or 1 of the current list; 0 when the key is not set. */
	private static int softkeyAction(int key) {
		int flags = ((int[])field(menu(), "softkeyFlags"))[key];
		return (flags & 0x10000) == 0 ? 0 : (short)(flags & 0xFFFF);
	}

	private static byte[] record(String name) {
		return MidletBridge.loadRecord(name);
	}

	/** A "swat" record as the game writes it: unlocked levels, difficulty, the rest 0 and all tips on. */
	private static byte[] save(int unlocked, int difficulty) {
		byte[] data = new byte[32];
		data[0] = (byte)unlocked;
		data[1] = (byte)difficulty;
		for (int i = 26; i <= 30; i++) {
			data[i] = 1;
		}
		return data;
	}

	private interface Check {
		boolean ok();
	}

	/** Waits up to 20 s of frames for the check. */
	private static void await(String what, Check check) {
		for (int i = 0; i < 400; i++) {
			try {
				if (check.ok()) {
					return;
				}
			} catch (RuntimeException notYet) {
			}
			Host.waitFrames(1);
		}
		ScrollingItemList menu = menu();
		fail("timed out waiting for " + what + " (type " + type() + ", state " + state() + ", first item "
				+ (menu == null || menu.itemCount() == 0 ? null : menu.itemAt(0).getText()) + ")");
	}

	private static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setStatic(String name, Object value) {
		try {
			Field f = GameMenuScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
