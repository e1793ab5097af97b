import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game jobs, run in the host: each test plays a level chosen from the level list
 * (Host.toLevel, all levels unlocked by the main menu's key sequence), sends keys through the
 * engine's canvas and reads the gameplay state of Progress. The levels are the shipped ones
 * (tools/make_resources.py): a 16x12 room, the squad at (2,2), (1,2), (2,1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {

	private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, RIGHT = Canvas.KEY_NUM6, UP_RIGHT = Canvas.KEY_NUM3;
	private static final int FIRE = Canvas.KEY_NUM5, NEXT_TARGET = Canvas.KEY_POUND, LEFT_SOFT = -6, RIGHT_SOFT = -7, RIGHT_ARROW = -4;

	@BeforeClass
	public static void boot() {
		Host.start();
		Host.toMainMenu();
	}

	// ---- helpers ----

	private static Object get(String name) {
		return Host.get(Progress.class, name);
	}

	private static int getInt(String name) {
		return ((Number)get(name)).intValue();
	}

	private static void hold(int key, int frames) {
		Host.press(key);
		Host.waitFrames(frames);
		Host.release(key);
		Host.waitFrames(1);
	}

	/** Closes the in-game message boxes (left soft key = OK). */
	private static void dismissMessages() {
		for (int i = 0; i < 10 && GameMenuScreen.messageCount > 0; i++) {
			Host.key(LEFT_SOFT);
			Host.waitFrames(2);
		}
	}

	/** Opens the in-game action menu with the right soft key. */
	private static void openMenu() {
		dismissMessages();
		Host.tap(RIGHT_SOFT);
		Host.await("the action menu", () -> Progress.phase == 2);
	}

	/** Moves the action-menu highlight with a direction key until it is on entry kind. */
	private static void select(int key, int kind) {
		for (int i = 0; i < 5 && getInt("highlightedAction") != kind; i++) {
			dismissMessages();
			hold(key, 2);
		}
		assertEquals(kind, getInt("highlightedAction"));
	}

	private static boolean messageShown(int id) {
		for (int m : (int[])get("msgIds")) {
			if (m == id) {
				return true;
			}
		}
		return false;
	}

	private static int[] unitHealth() {
		return (int[])get("unitHealth");
	}

	/** The tile-table index of the object layer's cell (x, y), without its marker and state bits. */
	private static int cell(int x, int y) {
		return ((short[][])get("tileFlags"))[y][x] & 0xFF;
	}

	// ---- the squad ----

	@Test
	public void a_squadMovesStraightDiagonallyAndARepeatedPressSendsTheSquadOut() {
		Host.toLevel(1);
		assertEquals(2, Host.leader()[0]);
		assertEquals(2, Host.leader()[1]);
		hold(RIGHT, 8);
		Host.waitFrames(10);
		final int x = Host.leader()[0];
		assertTrue("moved right", x > 2);
		assertEquals(2, Host.leader()[1]);
		hold(UP_RIGHT, 8);
		Host.await("a diagonal move on both axes", () -> Host.leader()[0] > x && Host.leader()[1] < 2);
		// A second press of the same direction within 500 ms sends the followers out that way.
		Host.tap(DOWN);
		Host.tap(DOWN);
		byte[] requests = (byte[])get("unitOrder");
		assertTrue("followers sent out", requests[1] == 2 || requests[2] == 2);
		assertTrue("floating message 162", messageShown(162));
		int[] delay = (int[])get("delayLeft");
		assertTrue("the message floats for a while", delay[0] + delay[1] + delay[2] > 0);
	}

	@Test
	public void b_squadPicksATargetAndFights() {
		// Level 1's one enemy stands at (11,5); at (7,2) it comes into the leader's range, ahead
		// of the squad, and whoever of the squad targets it fights it.
		Host.toLevel(1);
		final int enemy = 0;
		assertEquals(11, ((byte[])get("enemyTileX"))[enemy]);
		assertEquals(5, ((byte[])get("enemyTileY"))[enemy]);
		Host.walk(new int[] {7, 2});
		Host.await("a member of the squad targets the enemy", () -> {
			short[] targets = (short[])get("unitTarget");
			return targets[0] == enemy || targets[1] == enemy || targets[2] == enemy;
		});
		assertTrue(((int[])get("enemyHp"))[enemy] > 0);
		Host.tap(FIRE);
		Host.await("the enemy takes damage and dies", () -> ((int[])get("enemyHp"))[enemy] < 1);
		assertTrue("the kill is tallied", Progress.counters[2] > 0);
	}

	@Test
	public void c_squadUnitsTakeDamageAndDieAndTheLeadersDeathLosesTheLevel() {
		// Level 3's minefield: each of the tiles (3,2), (4,2), (5,2) hits the whole squad for 6.
		Host.toLevel(3);
		final int full = unitHealth()[1];
		Host.walk(new int[] {3, 2});
		Host.await("damage", () -> unitHealth()[1] == full - 6);
		assertEquals(full - 6, unitHealth()[0]);
		assertEquals(0, Progress.levelOutcome);
		Host.walk(new int[] {5, 2});
		Host.await("the level lost", () -> Progress.levelOutcome == 3);
		assertTrue(unitHealth()[0] < 1);
		assertEquals("the lost leader is tallied", 1, Progress.counters[10]);
		assertEquals(148, Progress.outcomeTextId);
		assertTrue(Progress.alertActive);
	}

	@Test
	public void d_goalsCountDown() {
		// Level 1 holds three hostage goals; the one at (2,6) is rescued by walking onto it.
		Host.toLevel(1);
		int goals = getInt("hostagesLeft");
		assertEquals(3, goals);
		Host.walk(new int[] {2, 6});
		Host.await("a goal met", () -> getInt("hostagesLeft") == goals - 1);
		assertEquals(1, Progress.counters[12]);
	}

	@Test
	public void e_theActionMenuHoldsItsEntriesAndTogglesFastMode() {
		Host.toLevel(1);
		// The right soft key opens the action menu: wait, map overview, fast mode, throw.
		openMenu();
		byte[] kinds = (byte[])get("actionKinds");
		assertEquals(0, kinds[0]);
		assertEquals(1, kinds[1]);
		assertEquals(2, kinds[2]);
		assertEquals(3, kinds[3]);
		boolean fast = ((Boolean)get("fastMode")).booleanValue();
		select(RIGHT, 2);
		Host.tap(FIRE);
		Host.waitFrames(2);
		assertEquals(1, Progress.phase);
		assertEquals(!fast, ((Boolean)get("fastMode")).booleanValue());
	}

	@Test
	public void f_theLeaderPicksAnObjectWithTheKeysAndShootsItsChain() {
		// Level 0: a fire at (3,4), a chain at (3,6) that spreads right onto an explosive at (4,6).
		Host.toLevel(0);
		assertEquals(6, cell(3, 6));
		assertEquals(8, cell(4, 6));
		Host.await("an object as the target", () -> getInt("actionType") == 2);
		for (int i = 0; i < 4 && getInt("selectedCell") != 6 * 16 + 3; i++) {
			Host.tap(NEXT_TARGET);
		}
		assertEquals("the chain is the target", 6 * 16 + 3, getInt("selectedCell"));
		Host.tap(FIRE);
		Host.await("the chain hit", () -> cell(3, 6) == 7);
		assertEquals("its neighbour hit too", 9, cell(4, 6));
		assertEquals("the fire stands", 2, cell(3, 4));
	}

	// ---- the mini-games from the action menu ----

	@Test
	public void g_mapOverviewFromTheActionMenu() {
		Host.toLevel(1);
		openMenu();
		select(UP, 1);
		Host.tap(FIRE);
		assertEquals(6, Progress.phase);
		Host.waitFrames(3);
		dismissMessages();
		Host.tap(RIGHT_SOFT);
		Host.await("back to play", () -> Progress.phase == 1);
	}

	@Test
	public void h_throwFromTheActionMenu() {
		Host.toLevel(7);
		int throwsLeft = getInt("throwsLeft");
		assertTrue(throwsLeft > 0);
		openMenu();
		select(DOWN, 3);
		Host.tap(FIRE);
		assertTrue("aiming", getInt("subState") != 0);
		for (int i = 0; i < 6 && getInt("subState") != 0; i++) {
			Host.tap(FIRE);
			Host.waitFrames(15);
		}
		Host.await("thrown and landed", () -> getInt("subState") == 0);
		assertEquals(throwsLeft - 1, getInt("throwsLeft"));
	}

	/** Walks onto the level's mini-game spot, where the action menu opens with the game offered. */
	private static void openOffer(int level, int x, int y, int kind) {
		Host.toLevel(level);
		Host.walk(new int[] {x, y});
		Host.await("the action menu offers the game", () -> Progress.phase == 2);
		assertTrue(((Boolean)get("actionPending")).booleanValue());
		assertEquals(kind, ((byte[])get("actionKinds"))[1]);
		select(UP, kind);
		Host.tap(FIRE);
	}

	@Test
	public void i_reelGameFromTheActionMenu() {
		openOffer(4, 8, 6, 2);
		Host.await("the reels", () -> Progress.phase == 4);
		Host.waitFrames(3);
		dismissMessages();
		// Each fire locks one reel; with all three locked the middle column is scored.
		for (int i = 0; i < 3; i++) {
			Host.tap(FIRE);
			Host.waitFrames(3);
		}
		assertEquals(3, getInt("lockedRows"));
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
	public void j_mapGameFromTheActionMenu() {
		openOffer(5, 9, 3, 3);
		Host.await("the map game", () -> Progress.phase == 5);
		// Task 9 loads the map table from the level resource and the art, then the map is drawn.
		Host.await("its assets loaded", () -> Progress.mapGameRunning);
		Host.waitFrames(3);
		dismissMessages();
		// Hit every must-hit target (type 0), skipping the others with the right arrow (next
		// target): that wins the round.
		for (int i = 0; i < 10 && Progress.phase == 5 && Progress.mapGameRunning; i++) {
			if (((byte[])get("mapTargetTypes"))[getInt("selectedMapTarget")] == 0 && !((boolean[])get("mapTargetHit"))[getInt("selectedMapTarget")]) {
				Host.tap(FIRE);
			} else {
				Host.tap(RIGHT_ARROW);
			}
		}
		// Task 10 reloads the level art, finishMapGame reports the result, and play goes on.
		Host.await("back to the level", () -> Progress.phase == 1);
		assertEquals("map game won", 1, Progress.counters[6]);
	}

	@Test
	public void k_scrollingTrackGameFromTheActionMenu() {
		openOffer(6, 4, 8, 1);
		Host.await("the track game", () -> Progress.phase == 3);
		Host.waitFrames(3);
		dismissMessages();
		int shots = getInt("shotSupply");
		Host.tap(FIRE);
		Host.waitFrames(3);
		assertTrue("a shot spends the resource", getInt("shotSupply") < shots);
		// Once the shots are spent the game ends and play goes on.
		for (int i = 0; i < 40 && Progress.phase == 3; i++) {
			Host.tap(FIRE);
		}
		Host.await("back to the level", () -> Progress.phase == 1);
	}

	@Test
	public void l_scriptedStoryPageMidLevel() {
		Host.toLevel(2);
		Host.walk(new int[] {8, 2});
		Host.await("the story page", () -> Progress.levelComplete);
		assertEquals(2, MenuScreen.currentStory);
	}

	@Test
	public void m_timeLimitRunsOut() {
		// Level 2 is timed; its clock (10 minutes) is shortened to 300 ms.
		Host.toLevel(2);
		assertTrue(Progress.timeLimitOn);
		synchronized (Host.current()) {
			Progress.timeLeft = 300;
		}
		Host.await("time is up", () -> Progress.levelOutcome == 3);
		assertEquals(178, Progress.outcomeTextId);
		assertFalse(Progress.timeLimitOn);
	}
}
