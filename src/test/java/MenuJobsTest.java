import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the menus and the game logic, each run from the start in the host: keys go to the
 * engine's Canvas, and the test reads what the current list holds and the record stores; levels
 * are won and lost by play.
 * Keys are MIDP codes: the engine maps -6/-7 to the soft keys 5/6, the arrows to 1-4, digits to
 * 10-19.
 */
public class MenuJobsTest {

	private static final int LSK = -6, RSK = -7, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Screen "types" (ScrollingItemList.screenType) that differ from the screen id. */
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
		Host.await("the splash", () -> Host.state() == 2);
		long splash = System.currentTimeMillis();
		Host.await("the language choice", () -> Host.type() == 19);
		assertTrue(System.currentTimeMillis() - splash >= 3000); // each splash image stays 3 s
		assertEquals(360, GameMenuScreen.sinTable[90]); // the one-time init ran
		assertEquals(MidletBridge.getLanguages().length, Host.list().itemCount());
		Host.key(LSK);
		Host.await("the sound prompt", () -> Host.type() == SOUND);
		assertArrayEquals(new byte[] {0}, record("swlang"));
		Host.key(LSK);
		assertTrue(MidletBridge.isSoundEnabled());
		Host.await("the vibration prompt", () -> Host.type() == VIBRATION);
		Host.key(RSK);
		Host.await("the main menu", () -> Host.type() == MAIN);
		assertFalse(MidletBridge.isVibrationEnabled());
		assertEquals(3, Host.state());
		// no save: New game, More games (/gmg), High scores, Options, Help, About, Exit
		assertArrayEquals(new int[] {42, 55, 14, 27, 30, 29, 31}, Host.ids());
	}

	@Test
	public void newGameLeadsThroughDifficultyLevelListBriefingAndStoryPagesToTheLevel() {
		toMainMenu();
		Host.choose(42);
		Host.await("difficulty", () -> Host.type() == 42);
		assertArrayEquals(new int[] {46, 46, 46}, Host.ids());
		Host.key(DOWN);
		Host.key(LSK);
		Host.await("the level list", () -> Host.type() == LEVELS);
		assertEquals(1, Progress.difficultyLevel);
		assertEquals(16, Host.list().itemCount());
		assertTrue(Host.list().itemAt(1).enabled);
		assertFalse(Host.list().itemAt(2).enabled);
		Host.key(DOWN);
		Host.key(LSK);
		Host.await("the briefing", () -> Host.type() == BRIEFING);
		assertEquals(1, GameMenuScreen.currentLevel);
		assertEquals(11, Host.softkeyAction(0));
		Host.key(LSK);
		// level 1 has story pages: each soft key press turns one
		Host.await("the story", () -> Host.state() == 5);
		assertEquals(5, MenuScreen.currentStory);
		assertTrue(MenuScreen.levelAfterStory);
		for (int page = 0; page < MenuScreen.storyPages[5].length / 2; page++) {
			assertEquals(5, Host.state());
			Host.key(LSK);
		}
		Host.await("the level", () -> Host.state() == 4);
		assertFalse(MenuScreen.levelAfterStory);
		assertEquals(1, GameMenuScreen.currentLevel);
	}

	@Test
	public void newGameOverASaveAsksThenResetsAndSavesProgress() {
		MidletBridge.saveRecord("swat", save(6, 2));
		toMainMenu();
		assertArrayEquals(new int[] {25, 28, 55, 14, 27, 30, 29, 31}, Host.ids());
		Host.choose(28);
		Host.await("the confirmation", () -> Host.type() == 28);
		Host.key(RSK);
		Host.await("back to the main menu", () -> Host.type() == MAIN);
		assertEquals(6, record("swat")[0]);
		Host.choose(28);
		Host.await("the confirmation", () -> Host.type() == 28);
		Host.key(LSK);
		Host.await("difficulty for a new game", () -> Host.type() == 42);
		byte[] swat = record("swat");
		assertEquals(32, swat.length);
		assertEquals(30, record("hisc").length); // each score's low byte, then its high byte
		assertEquals(2, swat[0]);
		assertEquals(0, swat[1]);
		assertEquals(2, GameMenuScreen.unlockedLevels);
		assertArrayEquals(new int[] {46, 46, 46}, Host.ids());
	}

	@Test
	public void continueOpensTheLevelListOnTheLastUnlockedLevel() {
		MidletBridge.saveRecord("swat", save(5, 0));
		toMainMenu();
		Host.choose(25);
		Host.await("the level list", () -> Host.type() == LEVELS);
		assertEquals(4, Host.list().focusIndex);
		assertTrue(Host.list().itemAt(4).enabled);
		assertFalse(Host.list().itemAt(5).enabled);
		assertEquals(23, Host.softkeyAction(1));
	}

	@Test
	public void aWonLevelShowsResultsDetailsUpgradesAndUnlocksAndSavesTheNextLevel() {
		winLevel1();
		short score = GameMenuScreen.missionScore;
		assertTrue("a star: " + score, score >= 60);
		assertEquals(40, Host.softkeyAction(0));
		assertEquals(54, Host.softkeyAction(1));
		assertEquals(1, GameMenuScreen.missionStars);
		assertEquals(1, Progress.levelStars[1]);
		assertEquals(score, Progress.bestScores[0]);
		Host.key(RSK);
		Host.await("the details", () -> Host.type() == 54);
		Host.key(LSK);
		Host.await("the upgrades", () -> Host.type() == UPGRADES);
		assertEquals(4, Host.list().itemCount());
		assertEquals(1, Progress.totalStars);
		Host.key(RIGHT); // the point into the first value
		assertEquals(0, Progress.totalStars);
		Host.key(LSK); // no points left: straight to the unlock
		Host.await("the level list", () -> Host.type() == LEVELS);
		assertEquals(3, GameMenuScreen.unlockedLevels);
		byte[] swat = record("swat");
		assertEquals(3, swat[0]);
		assertEquals(1, swat[2]);
		assertEquals(1, swat[10 + 1]);
		assertEquals(0, swat[31]);
		assertEquals(score, record("hisc")[0]);
	}

	@Test
	public void theLastLevelEndsWithTheStoryPagesAndTheHighScores() {
		toMainMenu();
		Host.toLevel(15);
		assertEquals(15, GameMenuScreen.currentLevel);
		// along row 4 and down column 14 to the extraction point; "Yes" ends the mission
		Host.walk(new int[] {2, 4}, new int[] {14, 4}, new int[] {14, 9});
		Host.await("the extraction question", () -> Host.type() == MESSAGE && Host.softkeyAction(1) == 44);
		Host.key(LSK);
		Host.await("the results", () -> Host.type() == 53);
		assertEquals(47, Host.softkeyAction(0)); // no upgrades after the last level
		Host.key(LSK);
		Host.await("the ending story", () -> Host.state() == 5);
		assertEquals(1, MenuScreen.currentStory);
		Host.turnPages();
		Host.await("the high scores", () -> Host.type() == 15);
		assertEquals(GameMenuScreen.missionScore, record("hisc")[14]);
		assertEquals(23, Host.softkeyAction(0));
		Host.key(LSK);
		Host.await("the main menu", () -> Host.type() == MAIN);
	}

	@Test
	public void aLevelLostOnItsTrapGoesFromItsResultsBackToTheLevelList() {
		toMainMenu();
		Host.toLevel(1);
		Host.walk(new int[] {2, 1}, new int[] {14, 1});
		// the trap's blasts kill the leader: its message, then the story page of a lost leader
		Host.await("the lost leader's message", () -> Host.type() == MESSAGE && Progress.levelOutcome == 3);
		assertEquals(MidletBridge.getString(148), Host.list().itemAt(0).getText());
		Host.key(LSK);
		Host.await("the story page", () -> Host.state() == 5);
		assertEquals(9, MenuScreen.currentStory);
		Host.turnPages();
		Host.await("the results", () -> Host.type() == 53);
		assertTrue(Progress.alertActive);
		assertEquals(MidletBridge.getString(13), ((TextLayout)Host.get(Host.list(), "label")).text);
		assertEquals(25, Host.softkeyAction(0));
		Host.key(LSK);
		Host.await("the level list", () -> Host.type() == LEVELS);
		assertEquals(2, GameMenuScreen.unlockedLevels);
		assertNull(record("swat"));
	}

	@Test
	public void inGameMessagesHaveOneOrTwoAnswersAndTheTimedOneClosesItself() {
		toMainMenu();
		Host.openLevel(1);
		Host.await("the opening hint", () -> Host.type() == MESSAGE);
		assertEquals(43, Host.softkeyAction(0)); // one answer
		assertEquals(0, Host.softkeyAction(1));
		Host.settle();

		// Along row 8, past one hostage of three: the enemy's fall cannot meet the level's goals.
		Host.walk(new int[] {2, 8}, new int[] {13, 8}, new int[] {13, 9});
		Host.await("the extraction question", () -> Host.type() == MESSAGE);
		assertEquals(43, Host.softkeyAction(0)); // two answers: yes, no
		assertEquals(44, Host.softkeyAction(1));
		ScrollingItemList question = Host.list();
		long shown = System.currentTimeMillis();
		Host.waitFrames(10);
		assertTrue(Progress.messageTimer > 0); // the bar counts down
		// closed as "no" after 4 s: the level goes on; stepping off and back asks again
		Host.await("the timed message closes itself", () -> Host.list() != question);
		assertTrue(System.currentTimeMillis() - shown >= 3500);
		assertEquals(0, Progress.levelOutcome);
		Host.await("play", () -> Host.type() == -1);
		Host.walk(new int[] {11, 8}, new int[] {13, 9});
		Host.await("the question again", () -> Host.type() == MESSAGE);
		Host.key(LSK); // "yes" ends the mission
		Host.await("the level won", () -> Progress.levelOutcome == 1);
		assertTrue(Progress.battleActive);
	}

	@Test
	public void pauseMenuHoldsItsEntriesAndEachOneWorks() {
		toMainMenu();
		Host.toLevel(0);
		pause();
		assertArrayEquals(new int[] {12, 33, 34, 35, 38, 36, 37}, Host.ids());
		Host.choose(33);
		Host.await("mission info", () -> Host.softkeyAction(1) == 32 && Host.ids().length == 1);
		Host.key(RSK);
		Host.await("the pause menu", () -> Host.ids().length == 7);
		Host.choose(34);
		Host.await("in-game options", () -> Host.ids().length == 2);
		assertArrayEquals(new int[] {17, 59}, Host.ids());
		Host.key(RSK);
		Host.choose(35);
		Host.await("in-game help", () -> Host.ids().length == 2 && Host.ids()[0] == -1);
		Host.key(RSK);
		Host.choose(38);
		Host.await("restart?", () -> Host.softkeyAction(0) == 11);
		Host.key(RSK);
		Host.choose(12);
		Host.await("back to the game", () -> Host.list() == null && Host.state() == 4);
		pause();
		Host.choose(38);
		Host.await("restart?", () -> Host.softkeyAction(0) == 11);
		Host.key(LSK);
		Host.await("the level again", () -> Host.list() == null && Host.state() == 4);
		pause();
		Host.choose(36);
		Host.await("quit level?", () -> Host.softkeyAction(0) == 7);
		Host.key(LSK);
		Host.await("the main menu", () -> Host.type() == MAIN && Host.state() == 3);
		Host.toLevel(0);
		pause();
		Host.choose(37);
		Host.await("exit?", () -> Host.softkeyAction(0) == 13);
		Host.lastKey(LSK);
		assertNull(MidletBridge.midlet);
	}

	@Test
	public void optionsChangeDifficultySavedSoundVibrationAndLanguage() {
		MidletBridge.saveRecord("swat", save(3, 0));
		toMainMenu();
		Host.choose(27);
		Host.await("options", () -> Host.type() == 27);
		assertArrayEquals(new int[] {42, 17, 59, 20}, Host.ids());
		Host.choose(42);
		Host.await("difficulty", () -> Host.type() == 42);
		assertEquals(0, Host.list().focusIndex);
		Host.key(DOWN);
		Host.key(DOWN);
		Host.key(LSK);
		Host.await("options again", () -> Host.type() == 27);
		assertEquals(2, Progress.difficultyLevel);
		assertEquals(2, record("swat")[1]);

		boolean sound = MidletBridge.isSoundEnabled();
		Host.choose(17);
		Host.await("sound toggled", () -> MidletBridge.isSoundEnabled() != sound);
		assertSame(MidletBridge.getString(sound ? 80 : 79), Host.list().getFocusedItem().getText());
		boolean vibration = MidletBridge.isVibrationEnabled();
		Host.choose(59);
		Host.await("vibration toggled", () -> MidletBridge.isVibrationEnabled() != vibration);
		assertSame(MidletBridge.getString(vibration ? 82 : 81), Host.list().getFocusedItem().getText());

		Host.choose(20);
		Host.await("the language list", () -> Host.type() == 20);
		Host.key(LSK);
		Host.await("options after the language", () -> Host.type() == 27);
		assertArrayEquals(new byte[] {0}, record("swlang"));
	}

	@Test
	public void highScoresAboutHelpAndExitWithConfirmation() {
		toMainMenu();
		Host.choose(14);
		Host.await("high scores", () -> Host.type() == 14);
		assertEquals(15, Host.list().itemCount());
		Host.key(RSK);
		Host.await("the main menu", () -> Host.type() == MAIN);
		Host.choose(29);
		Host.await("about", () -> Host.type() == 29);
		assertTrue(Host.list().itemAt(0).getText().indexOf("1.0.0") >= 0);
		Host.key(RSK);
		Host.choose(30);
		Host.await("help", () -> Host.type() == 30);
		assertEquals(2, Host.list().itemCount());
		Host.key(RSK);
		Host.choose(31);
		Host.await("exit?", () -> Host.type() == 31);
		Host.key(RSK);
		Host.await("the main menu", () -> Host.type() == MAIN);
		Host.choose(31);
		Host.await("exit?", () -> Host.type() == 31);
		Host.lastKey(LSK);
		assertNull(MidletBridge.midlet);
	}

	@Test
	public void moreGamesOpensTheLinkFromGmgAndExits() {
		Host.requestedUrl = null;
		toMainMenu();
		try {
			Host.choose(55);
		} catch (RuntimeException ended) {
		}
		Host.await("the MIDlet ends", () -> MidletBridge.midlet == null);
		assertEquals("http://localhost/games/", Host.requestedUrl);
	}

	@Test
	public void anInterruptInTheMenusShowsContinueAndReturnsToTheSameMenu() {
		toMainMenu();
		Host.choose(27);
		Host.await("options", () -> Host.type() == 27);
		Host.pause();
		Host.resume();
		Host.await("the continue screen", () -> Host.type() == 24);
		assertEquals(12, Host.softkeyAction(0));
		Host.key(LSK);
		Host.await("options again", () -> Host.type() == 27);
	}

	@Test
	public void anInterruptInGameOpensThePauseMenu() {
		toMainMenu();
		Host.toLevel(0);
		Host.pause();
		Host.resume();
		Host.await("the pause menu", () -> Host.type() == PAUSE);
		assertEquals(7, Host.list().itemCount());
		Host.choose(12);
		Host.await("back to the game", () -> Host.list() == null && Host.state() == 4);
	}

	@Test
	public void progressSurvivesARestart() {
		winLevel1();
		short score = GameMenuScreen.missionScore;
		Progress.bestScores[1] = 300; // a best score past one byte
		Host.key(LSK);
		Host.await("the upgrades", () -> Host.type() == UPGRADES);
		Host.key(LSK); // the point is kept for later
		Host.await("the unspent points question", () -> Host.type() == 41);
		Host.key(LSK);
		Host.await("the level list", () -> Host.type() == LEVELS);

		newVm();
		Progress.totalStars = 0;
		Progress.levelStars[1] = 0;
		Progress.bestScores[0] = 0;
		Progress.bestScores[1] = 0;
		Host.restart();
		Host.await("the sound prompt, no language choice", () -> Host.type() == SOUND || Host.type() == 19);
		assertEquals(SOUND, Host.type());
		Host.toMainMenu();
		assertEquals(25, Host.ids()[0]);
		assertEquals(1, Progress.totalStars);
		assertEquals(1, Progress.levelStars[1]);
		assertEquals(score, Progress.bestScores[0]);
		assertEquals(300, Progress.bestScores[1]);
		Host.choose(25);
		Host.await("the level list", () -> Host.type() == LEVELS);
		assertEquals(2, Host.list().focusIndex);
	}

	@Test
	public void theKeySequenceOnTheMainMenuUnlocksAllLevels() {
		toMainMenu();
		for (int key : Host.UNLOCK_ALL_LEVELS) {
			Host.key(key);
		}
		assertEquals(16, GameMenuScreen.unlockedLevels);
		assertEquals(6, Progress.speedUpgrade);
		assertEquals(6, Progress.damageUpgrade[2]);
		assertEquals(6, Progress.healthUpgrade[2]);
		assertNull(record("swat")); // not saved by itself
		Host.choose(42);
		Host.await("difficulty", () -> Host.type() == 42);
		Host.key(LSK);
		Host.await("the level list", () -> Host.type() == LEVELS);
		for (int i = 0; i < 16; i++) {
			assertTrue(Host.list().itemAt(i).enabled);
		}
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	@Test
	public void aStoredLanguageOutsideTheListIsIgnored() {
		MidletBridge.saveRecord("swlang", new byte[] {(byte) MidletBridge.getLanguageCount()});
		Host.start();
		Host.await("the language choice", () -> Host.type() == 19 || Host.type() == SOUND);
		assertEquals(19, Host.type());
	}

	@Test(timeout = 60000)
	public void aCharacterWiderThanTheLineTakesALineOfItsOwn() {
		assertEquals(2, new TextLayout("OK", 1, 47, 0, -1).lineCount);
	}

	@Test
	public void theBackKeyDoesNothingInMenus() {
		toMainMenu();
		Host.choose(27);
		Host.await("options", () -> Host.type() == 27);
		Host.key(-8);
		Host.waitFrames(3);
		assertEquals(27, Host.type());
		Host.key(RSK);
		Host.await("the main menu", () -> Host.type() == MAIN);
	}

	@Test
	public void upgradesStayBetweenTheSavedValueAndTheFreePoints() {
		winLevel1();
		Host.key(LSK);
		Host.await("the upgrades", () -> Host.type() == UPGRADES);
		Host.key(LEFT); // nothing to take back
		assertEquals(1, Progress.totalStars);
		Host.key(RIGHT);
		Host.key(RIGHT); // one point, one step
		assertEquals(0, Progress.totalStars);
		Host.key(LEFT);
		Host.key(LEFT); // back to the saved value, not below
		assertEquals(1, Progress.totalStars);
		Host.key(DOWN);
		Host.key(RIGHT);
		assertEquals(0, Progress.totalStars);
		Host.key(LSK); // no points left: straight to the unlock
		Host.await("the level list", () -> Host.type() == LEVELS);
		assertEquals(0, record("swat")[2]);
		assertEquals(1, record("swat")[3]);
	}

	// ---------------------------------------------------------------- helpers

	/** Puts back the statics a new VM would have; the record stores stay. */
	private static void newVm() {
		try {
			java.lang.reflect.Field f = GameMenuScreen.class.getDeclaredField("hasSavedGame");
			f.setAccessible(true);
			f.set(null, Boolean.FALSE);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		GameMenuScreen.unlockedLevels = 2;
		GameMenuScreen.exitRequested = false;
		GameMenuScreen.currentLevel = 0;
		GameMenuScreen.messageCount = 0;
		GameMenuScreen.hasMessages = false;
		MenuScreen.levelAfterStory = false;
	}

	/** From the start: the main menu. */
	private static void toMainMenu() {
		Host.start();
		Host.toMainMenu();
	}

	/**
	 * Plays level 1 from the start and wins it: the squad walks down past the hostage at (2,6),
	 * along row 9 past those at (6,9) and (10,9) to the extraction point, where "Yes" (the left
	 * soft key) ends the mission: 50 for the win and 5 for each rescue, a star. Then the results.
	 * Should the squad bring down the enemy at (11,5) on the way, the third rescue meets every
	 * goal and wins the level there.
	 */
	private static void winLevel1() {
		toMainMenu();
		Host.toLevel(1);
		Host.walk(new int[] {2, 9}, new int[] {13, 9});
		Host.await("the extraction question or the goals met", () -> Host.type() == MESSAGE && Host.softkeyAction(1) == 44 || Progress.levelOutcome == 1);
		if (Host.type() == MESSAGE) {
			Host.key(LSK);
		}
		Host.await("the results", () -> Host.type() == 53);
		assertEquals(3, Progress.counters[12]);
	}

	/** Opens the pause menu with the left soft key. */
	private static void pause() {
		Host.key(LSK);
		Host.await("the pause menu", () -> Host.type() == PAUSE && Host.ids().length == 7);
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
}
