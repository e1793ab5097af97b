import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game jobs, run in the host: each test starts a level the way the level list does (task
 * 8 loads the level's resources through Progress.loadLevel/loadEntities and starts it), sends
 * keys through the engine's canvas and reads the gameplay state of Progress. The levels are the
 * shipped ones (tools/make_resources.py): a 16x12 room, the squad at (2,2), (1,2), (2,1).
 * Tests that end the level run last (names starting with z).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {

	private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;
	private static final int UP_RIGHT = Canvas.KEY_NUM3, FIRE = Canvas.KEY_NUM5, LEFT_SOFT = -6, RIGHT_SOFT = -7, RIGHT_ARROW = -4;

	@BeforeClass
	public static void boot() {
		Host.start();
		Host.waitFrames(100);
	}

	// ---- helpers ----

	private static Field field(String name) throws Exception {
		Field f = Progress.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String name) throws Exception {
		return field(name).get(null);
	}

	private static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/** Calls a gameplay method while the engine's frame loop is held (it runs under the canvas lock). */
	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = Progress.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		synchronized (Host.current()) {
			return m.invoke(null, args);
		}
	}

	private static int leaderX() throws Exception {
		return ((byte[]) get("unitTileX2"))[0];
	}

	private static int leaderY() throws Exception {
		return ((byte[]) get("unitTileY2"))[0];
	}

	private static void hold(int key, int frames) {
		Host.press(key);
		Host.waitFrames(frames);
		Host.release(key);
		Host.waitFrames(1);
	}

	/** Closes the in-game message boxes (left soft key = OK). */
	private static void dismissMessages() {
		for (int i = 0; i < 10 && GameMenuScreen.pendingCount > 0; i++) {
			Host.tap(LEFT_SOFT);
			Host.waitFrames(2);
		}
	}

	/** Starts level n through task 8, as the level list does, and closes its opening hint. */
	private static void play(int level) throws Exception {
		synchronized (Host.current()) {
			MidletBridge.painter.inGame = false;
			Progress.phase = 0;
			GameMenuScreen.currentLevel = (byte) level;
			MidletBridge.startTask(8);
		}
		for (int i = 0; i < 100 && !(Progress.phase == 1 && MidletBridge.painter.inGame); i++) {
			Host.waitFrames(1);
		}
		assertEquals("level " + level + " started (" + diagnosis() + ")", 1, Progress.phase);
		Host.waitFrames(3);
		dismissMessages();
	}

	private static String diagnosis() throws Exception {
		Field task = MidletBridge.class.getDeclaredField("task");
		Field step = MidletBridge.class.getDeclaredField("step");
		Field screen = GameMenuScreen.class.getDeclaredField("screenState");
		task.setAccessible(true);
		step.setAccessible(true);
		screen.setAccessible(true);
		return "task " + task.get(null) + " step " + step.get(null) + ", screen state " + screen.get(MidletBridge.painter) + ", messages "
				+ GameMenuScreen.pendingCount + ", in game " + MidletBridge.painter.inGame + ", phase " + Progress.phase + ", leader " + leaderX() + "," + leaderY();
	}

	/** Opens the in-game action menu with the right soft key. */
	private static void openMenu() throws Exception {
		dismissMessages();
		Host.tap(RIGHT_SOFT);
		assertTrue("the action menu opens", waitFor("menu", 20, new Check() {
			public boolean ok() {
				return Progress.phase == 2;
			}
		}));
	}

	/** Moves the action-menu highlight with a direction key until it is on entry kind. */
	private static void select(int key, int kind) throws Exception {
		for (int i = 0; i < 5 && getInt("bonusType") != kind; i++) {
			dismissMessages();
			hold(key, 2);
		}
		assertEquals(kind, getInt("bonusType"));
	}

	/** Walks the leader with the direction keys until it stands on (x, y) or stops moving. */
	private static void walkTo(int x, int y) throws Exception {
		for (int i = 0; i < 40 && (leaderX() != x || leaderY() != y) && Progress.phase == 1; i++) {
			dismissMessages();
			hold(leaderX() < x ? RIGHT : leaderX() > x ? LEFT : leaderY() < y ? DOWN : UP, 3);
		}
	}

	private static boolean waitFor(String what, int frames, Check check) throws Exception {
		for (int i = 0; i < frames; i++) {
			if (check.ok()) {
				return true;
			}
			Host.waitFrames(1);
		}
		return check.ok();
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	private static boolean messageShown(int id) throws Exception {
		for (int m : (int[]) get("msgIds")) {
			if (m == id) {
				return true;
			}
		}
		return false;
	}

	// ---- the squad ----

	@Test
	public void a_squadMovesStraightDiagonallyAndARepeatedPressSendsTheSquadOut() throws Exception {
		play(1);
		assertEquals(2, leaderX());
		assertEquals(2, leaderY());
		hold(RIGHT, 8);
		Host.waitFrames(10);
		final int x = leaderX();
		assertTrue("moved right", x > 2);
		assertEquals(2, leaderY());
		hold(UP_RIGHT, 8);
		assertTrue("diagonal moves on both axes", waitFor("diagonal", 20, new Check() {
			public boolean ok() throws Exception {
				return leaderX() > x && leaderY() < 2;
			}
		}));
		// A second press of the same direction within 500 ms sends the followers out that way.
		Host.tap(DOWN);
		Host.tap(DOWN);
		byte[] requests = (byte[]) get("flags2");
		assertTrue("followers sent out", requests[1] == 2 || requests[2] == 2);
		assertTrue("floating message 162", messageShown(162));
	}

	@Test
	public void b_squadPicksATargetAndFights() throws Exception {
		play(1);
		walkTo(8, 5);
		assertTrue("target picked", waitFor("target", 40, new Check() {
			public boolean ok() throws Exception {
				return ((short[]) get("unitTarget"))[0] != -1;
			}
		}));
		final int target = ((short[]) get("unitTarget"))[0];
		final int hp = ((int[]) get("unitHp"))[target];
		assertTrue(hp > 0);
		Host.tap(FIRE);
		assertTrue("the enemy takes damage and dies", waitFor("kill", 200, new Check() {
			public boolean ok() throws Exception {
				return ((int[]) get("unitHp"))[target] < 1;
			}
		}));
		assertTrue("the kill is tallied", Progress.counters[2] > 0);
	}

	@Test
	public void c_squadUnitsTakeDamageAndDie() throws Exception {
		play(3);
		int[] health = (int[]) get("unitHealth");
		int before = health[1];
		call("damageUnit", new Class<?>[] {byte.class, int.class}, (byte) 1, 4);
		assertEquals(before - 4, health[1]);
		call("damageUnit", new Class<?>[] {byte.class, int.class}, (byte) 1, 100);
		assertTrue(health[1] < 1);
		assertEquals("a lost squad member is tallied", 1, Progress.counters[10]);
		assertEquals("the level goes on", 0, Progress.autoAdvance);
	}

	@Test
	public void d_goalsCountDown() throws Exception {
		play(1);
		// Level 1 holds one hostage goal (a type-12 entry with the goal flag).
		int goals = getInt("cooldownB");
		assertTrue(goals > 0);
		call("recordKill", new Class<?>[] {byte.class}, (byte) 11);
		assertEquals(goals - 1, getInt("cooldownB"));
		assertEquals(1, Progress.counters[11]);
	}

	@Test
	public void e_hudFloatingMessagesAndTheActionMenu() throws Exception {
		play(1);
		call("addMessage", new Class<?>[] {int.class, int.class, int.class}, 151, 40 << 8, 40 << 8);
		assertTrue(messageShown(151));
		assertTrue("the message floats for a while", ((int[]) get("delayLeft"))[0] + ((int[]) get("delayLeft"))[1] + ((int[]) get("delayLeft"))[2] > 0);
		Host.waitFrames(3);
		// The right soft key opens the action menu: wait, map overview, fast mode, throw.
		openMenu();
		byte[] kinds = (byte[]) get("actionKinds");
		assertEquals(0, kinds[0]);
		assertEquals(1, kinds[1]);
		assertEquals(2, kinds[2]);
		assertEquals(3, kinds[3]);
		boolean fast = ((Boolean) get("fastMode")).booleanValue();
		select(RIGHT, 2);
		Host.tap(FIRE);
		Host.waitFrames(2);
		assertEquals(1, Progress.phase);
		assertEquals(!fast, ((Boolean) get("fastMode")).booleanValue());
		// The HUD and the view are drawn every frame without failing.
		Host.waitFrames(5);
	}

	// ---- the mini-games from the action menu ----

	@Test
	public void f_mapOverviewFromTheActionMenu() throws Exception {
		play(1);
		openMenu();
		select(UP, 1);
		Host.tap(FIRE);
		assertEquals(6, Progress.phase);
		Host.waitFrames(3);
		dismissMessages();
		Host.tap(RIGHT_SOFT);
		assertTrue("back to play", waitFor("phase 1", 40, new Check() {
			public boolean ok() {
				return Progress.phase == 1;
			}
		}));
	}

	@Test
	public void g_throwFromTheActionMenu() throws Exception {
		play(1);
		int throwsLeft = getInt("actionCounter");
		assertTrue(throwsLeft > 0);
		openMenu();
		select(DOWN, 3);
		Host.tap(FIRE);
		assertTrue("aiming", getInt("subState") != 0);
		for (int i = 0; i < 6 && getInt("subState") != 0; i++) {
			Host.tap(FIRE);
			Host.waitFrames(15);
		}
		assertTrue("thrown and landed", waitFor("landed", 200, new Check() {
			public boolean ok() throws Exception {
				return getInt("subState") == 0;
			}
		}));
		assertEquals(throwsLeft - 1, getInt("actionCounter"));
	}

	/** Walks onto the level's mini-game spot, where the action menu opens with the game offered. */
	private static void openOffer(int level, int x, int y, int kind) throws Exception {
		play(level);
		walkTo(x, y);
		assertTrue("the action menu offers the game (" + diagnosis() + ")", waitFor("offer", 40, new Check() {
			public boolean ok() {
				return Progress.phase == 2;
			}
		}));
		assertTrue(((Boolean) get("actionPending")).booleanValue());
		assertEquals(kind, ((byte[]) get("actionKinds"))[1]);
		select(UP, kind);
		Host.tap(FIRE);
	}

	@Test
	public void h_reelGameFromTheActionMenu() throws Exception {
		openOffer(4, 8, 6, 2);
		assertTrue(waitFor("reels", 20, new Check() {
			public boolean ok() {
				return Progress.phase == 4;
			}
		}));
		Host.waitFrames(3);
		dismissMessages();
		// Each fire locks one reel; with all three locked the middle column is scored.
		for (int i = 0; i < 3; i++) {
			Host.tap(FIRE);
			Host.waitFrames(3);
		}
		assertEquals(3, getInt("routeLen"));
		assertTrue("scored as a match (8) or a miss (157 message)", Progress.counters[8] > 0 || messageShown(157));
		// The outcome entry pans the camera to the safe and back (phase 8), with its messages;
		// then play goes on, the round scored once (a match also finds the evidence, 1).
		for (int i = 0; i < 100 && Progress.phase != 1; i++) {
			dismissMessages();
			Host.waitFrames(1);
		}
		assertEquals("back to the level", 1, Progress.phase);
		Host.waitFrames(5);
		assertEquals(1, Progress.phase);
		assertTrue("scored once", Progress.counters[8] <= 1);
		assertEquals(Progress.counters[8], Progress.counters[1]);
	}

	@Test
	public void i_mapGameFromTheActionMenu() throws Exception {
		openOffer(5, 9, 3, 3);
		assertTrue(waitFor("map game", 20, new Check() {
			public boolean ok() {
				return Progress.phase == 5;
			}
		}));
		// Task 9 loads the map table from the level resource and the art, then the map is drawn.
		assertTrue("assets loaded", waitFor("loaded", 100, new Check() {
			public boolean ok() {
				return Progress.bossDead;
			}
		}));
		Host.waitFrames(3);
		dismissMessages();
		// Hit every must-hit target (type 0), skipping the others with the right arrow (next
		// target): that wins the round.
		for (int i = 0; i < 10 && Progress.phase == 5 && Progress.bossDead; i++) {
			if (((byte[]) get("bossTypes"))[getInt("bossScore")] == 0 && !((boolean[]) get("bossActive"))[getInt("bossScore")]) {
				Host.tap(FIRE);
			} else {
				Host.tap(RIGHT_ARROW);
			}
		}
		// Task 10 reloads the level art, finishMapGame reports the result, and play goes on.
		assertTrue("back to the level", waitFor("phase 1", 200, new Check() {
			public boolean ok() {
				return Progress.phase == 1;
			}
		}));
		assertEquals("map game won", 1, Progress.counters[6]);
	}

	@Test
	public void j_scrollingTrackGameFromTheActionMenu() throws Exception {
		openOffer(6, 4, 8, 1);
		assertTrue(waitFor("track game", 20, new Check() {
			public boolean ok() {
				return Progress.phase == 3;
			}
		}));
		Host.waitFrames(3);
		dismissMessages();
		int shots = getInt("costIndex");
		Host.tap(FIRE);
		Host.waitFrames(3);
		assertTrue("a shot spends the resource", getInt("costIndex") < shots);
		// Once the shots are spent the game ends and play goes on.
		for (int i = 0; i < 40 && Progress.phase == 3; i++) {
			Host.tap(FIRE);
		}
		assertTrue("back to the level", waitFor("phase 1", 40, new Check() {
			public boolean ok() {
				return Progress.phase == 1;
			}
		}));
	}

	@Test
	public void k_scriptedStoryPageMidLevel() throws Exception {
		play(2);
		walkTo(8, 2);
		assertTrue("the story page opens", waitFor("story", 60, new Check() {
			public boolean ok() {
				return Progress.levelComplete;
			}
		}));
		assertEquals(2, MenuScreen.currentScreen);
	}

	// ---- the level ends ----

	@Test
	public void z1_timeLimitRunsOut() throws Exception {
		play(1);
		synchronized (Host.current()) {
			Progress.bonusOn = true;
			Progress.bonusCount2 = 300;
		}
		assertTrue("time is up", waitFor("time", 60, new Check() {
			public boolean ok() {
				return Progress.autoAdvance == 3;
			}
		}));
		assertEquals(178, Progress.score);
		assertFalse(Progress.bonusOn);
	}

	@Test
	public void z2_leaderDeathLosesTheLevel() throws Exception {
		play(1);
		((int[]) get("unitHealth"))[0] = 0;
		assertTrue("lost", waitFor("lost", 60, new Check() {
			public boolean ok() {
				return Progress.autoAdvance == 3;
			}
		}));
		assertEquals(148, Progress.score);
		assertTrue(Progress.alertActive);
	}

	@Test
	public void z3_levelWonScoresStarsAndShowsTheResults() throws Exception {
		play(7);
		int stars = Progress.totalStars;
		// Every goal of the level but its kills is met, and 10 objects were taken (weight 5); the
		// last kill completes the level.
		synchronized (Host.current()) {
			field("cooldownA").setByte(null, (byte) 1);
			field("cooldownB").setByte(null, (byte) 0);
			field("cooldownC").setByte(null, (byte) 0);
			field("cooldownE").setByte(null, (byte) 0);
			Progress.counters[3] = 10;
		}
		call("recordKill", new Class<?>[] {byte.class}, (byte) 2);
		assertEquals(1, Progress.autoAdvance);
		assertEquals(1, Progress.counters[0]);
		assertTrue(messageShown(159));
		// Once the floating message has gone, the level is scored: 50 for the win + 10 x 5 + 1
		// kill = 101, which is 5 stars.
		assertTrue("scored", waitFor("scored", 100, new Check() {
			public boolean ok() {
				return GameMenuScreen.highScore == 101;
			}
		}));
		assertEquals(5, GameMenuScreen.highLevel);
		assertEquals(5, Progress.levelStars[7]);
		assertEquals(stars + 5, Progress.totalStars);
		assertEquals(101, Progress.bestScores[6]);
		final Field screen = GameMenuScreen.class.getDeclaredField("screenState");
		screen.setAccessible(true);
		assertTrue("the results screen (" + diagnosis() + ")", waitFor("results", 100, new Check() {
			public boolean ok() throws Exception {
				return ((Number) screen.get(MidletBridge.painter)).intValue() == 3;
			}
		}));
	}
}
