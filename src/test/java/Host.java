import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs RMIDlet in MicroEmulator inside the test JVM without a window, booted the way
 * org.microemu.app.Headless boots it: a 320x240 resizable device, record stores in memory, the
 * MIDlet's properties from src/main/jad/RMIDlet.jad and the system class loader, so tests read
 * the program's statics (MidletBridge.painter, ...) directly. Surefire gives each test class its
 * own JVM. Keys go through the host's display (its event thread) to the engine's Canvas.
 */
public final class Host {

	/** The main menu's key sequence (MIDP codes) that unlocks all levels. */
	public static final int[] UNLOCK_ALL_LEVELS = {-2, -3, -2, '3', '7', '9', -1, -2};

	/** The URL of the last MIDlet.platformRequest, or null. */
	public static volatile String requestedUrl;

	private static Common emulator;
	private static final Object lock = new Object();
	private static long frames;

	private Host() {
	}

	/** Starts the MIDlet (MicroEmulator on the first call) and waits for its first painted frame. */
	public static void start() {
		if (emulator == null) {
			final NoUiDisplayComponent screen = new NoUiDisplayComponent();
			screen.addDisplayRepaintListener(new DisplayRepaintListener() {
				public void repaintInvoked(MutableImage image) {
					synchronized (lock) {
						frames++;
						lock.notifyAll();
					}
				}
			});
			EmulatorContext context = new EmulatorContext() {
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return screen;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					return org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					requestedUrl = url;
					return false;
				}
			};
			emulator = new Common(context);
			List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240",
					"--appclassloader", "system", "--propertiesjad", new File("src/main/jad/RMIDlet.jad").getAbsolutePath(), "RMIDlet"));
			emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		waitFrames(1);
	}

	/** Destroys the running MIDlet and starts a new one; the record stores stay. */
	public static void restart() {
		start();
	}

	/** The host pauses the MIDlet (pauseApp), as when its window is minimised. */
	public static void pause() {
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
	}

	/** The host resumes the MIDlet (startApp) and waits for a painted frame. */
	public static void resume() {
		try {
			org.microemu.MIDletBridge.getMIDletAccess().startApp();
		} catch (MIDletStateChangeException e) {
			throw new IllegalStateException(e);
		}
		waitFrames(1);
	}

	/** The host's current Displayable. */
	public static Displayable current() {
		return display().getCurrent();
	}

	/** Presses a key (MIDP key code, e.g. Canvas.KEY_NUM5, -6 left soft key) and returns once the Canvas has handled it. */
	public static void press(int keyCode) {
		display().keyPressed(keyCode);
		sync();
	}

	/** Releases a key and returns once the Canvas has handled it. */
	public static void release(int keyCode) {
		display().keyReleased(keyCode);
		sync();
	}

	/** Presses and releases a key, then waits two frames. */
	public static void tap(int keyCode) {
		press(keyCode);
		release(keyCode);
		waitFrames(2);
	}

	/** Waits until n more frames have been painted (at most 10 s each). */
	public static void waitFrames(int n) {
		synchronized (lock) {
			long until = frames + n;
			while (frames < until) {
				long before = frames;
				try {
					lock.wait(10000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				if (frames == before) {
					throw new IllegalStateException("no frame painted for 10 s");
				}
			}
		}
	}

	/**
	 * Waits frame by frame (at most 600, 30 s at 50 ms) until the check holds; a check that throws
	 * is not yet true. The check runs between frames, so it sees a whole screen.
	 */
	public static void await(String what, BooleanSupplier check) {
		for (int i = 0; i < 600; i++) {
			try {
				synchronized (frameLock()) {
					if (check.getAsBoolean()) {
						return;
					}
				}
			} catch (RuntimeException notYet) {
			}
			waitFrames(1);
		}
		ScrollingItemList list = list();
		throw new AssertionError("timed out waiting for " + what + " (type " + type() + ", state " + state() + ", first item "
				+ (list == null || list.itemCount() == 0 ? null : list.itemAt(0).getText()) + ", phase " + Progress.phase + ")");
	}

	/** Presses and releases a key once no task runs (the engine gives the game no key during a task). */
	public static void key(int code) {
		await("the end of the running task", () -> ((Integer)get(MidletBridge.class, "task")).intValue() < 0);
		tap(code);
	}

	/** Presses a key that ends the MIDlet: the host has nothing left to wait on afterwards. */
	public static void lastKey(int code) {
		try {
			key(code);
		} catch (RuntimeException ended) {
		}
	}

	/** The menu list on screen, or null. */
	public static ScrollingItemList list() {
		return MidletBridge.painter == null ? null : (ScrollingItemList)get(MidletBridge.painter, "currentMenu");
	}

	/**
	 * The screen type of the list on screen (its screenType): 19 language, 6 sound, 7 vibration,
	 * 0 main menu, 1 levels, 2 briefing, 3 upgrades, 4 message, 5 pause, else the screen id; -1
	 * with no list.
	 */
	public static int type() {
		ScrollingItemList list = list();
		return list == null ? -1 : list.screenType;
	}

	/** The game's screen state: 1 start, 2 splash, 3 menus, 4 in game, 5 story pages. */
	public static int state() {
		return MidletBridge.painter == null ? 0 : ((Integer)get(MidletBridge.painter, "screenState")).intValue();
	}

	/** The ids of the list's items. */
	public static int[] ids() {
		synchronized (frameLock()) {
			ScrollingItemList list = list();
			int[] ids = new int[list.itemCount()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = list.itemAt(i).itemId;
			}
			return ids;
		}
	}

	/** The action of soft key 0 or 1 of the list on screen; 0 when the key is not set. */
	public static int softkeyAction(int key) {
		int flags;
		synchronized (frameLock()) {
			flags = ((int[])get(list(), "softkeyFlags"))[key];
		}
		return (flags & 0x10000) == 0 ? 0 : (short)(flags & 0xFFFF);
	}

	/** Moves the focus to the item with that id and presses the left soft key. */
	public static void choose(int id) {
		await("a list", () -> list() != null);
		int index = -1;
		int[] ids = ids();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				index = i;
			}
		}
		if (index < 0) {
			throw new AssertionError("no item " + id + " in " + Arrays.toString(ids));
		}
		for (int n = 0; n < 20 && list().focusIndex != index; n++) {
			key(list().focusIndex < index ? -2 : -1);
		}
		if (list().focusIndex != index) {
			throw new AssertionError("item " + id + " not focused");
		}
		key(-6);
	}

	/** From the start (or the main menu): the first language, no sound, no vibration: the main menu. */
	public static void toMainMenu() {
		await("the language choice, the sound prompt or the main menu", () -> type() == 19 || type() == 6 || type() == 0);
		if (type() == 19) {
			key(-6);
		}
		if (type() != 0) {
			await("the sound prompt", () -> type() == 6);
			key(-7);
			await("the vibration prompt", () -> type() == 7);
			key(-7);
		}
		await("the main menu", () -> type() == 0);
	}

	/**
	 * Plays level n (0-15) from the main menu, a running level or its results: quits a running level
	 * through the pause menu, unlocks all levels with the main menu's key sequence when n is past the
	 * unlocked ones, opens the level list (Continue, or New game on the first difficulty), chooses
	 * the level, goes through its briefing and story pages and answers its opening messages.
	 */
	public static void toLevel(int n) {
		openLevel(n);
		settle();
	}

	/** As toLevel, up to the level's first frames: its opening messages are still to answer. */
	public static void openLevel(int n) {
		for (int i = 0; i < 600 && type() != 0 && type() != 1; i++) {
			if (state() == 4 && type() == -1 && Progress.levelOutcome == 0 && !Progress.levelComplete) {
				key(-6);
				await("the pause menu", () -> type() == 5);
				choose(36);
				await("quit level?", () -> softkeyAction(0) == 7);
				key(-6);
			} else if (type() == 4 || type() == 53 || state() == 5) {
				key(-6); // a lost level's last message, story page and results
				waitFrames(10);
			} else {
				waitFrames(1);
			}
		}
		await("the main menu or the level list", () -> type() == 0 || type() == 1);
		if (type() == 0) {
			if (n >= GameMenuScreen.unlockedLevels) {
				for (int code : UNLOCK_ALL_LEVELS) {
					key(code);
				}
			}
			boolean saved = ids()[0] == 25;
			choose(saved ? 25 : 42);
			if (!saved) {
				await("difficulty", () -> type() == 42);
				key(-6);
			}
		}
		await("the level list", () -> type() == 1);
		for (int i = 0; i < 20 && list().focusIndex != n; i++) {
			key(list().focusIndex < n ? -2 : -1);
		}
		key(-6);
		await("the briefing", () -> type() == 2);
		key(-6);
		await("the level or its story", () -> state() == 4 || state() == 5);
		if (state() == 5) {
			turnPages();
		}
		await("the level", () -> state() == 4);
	}

	/** Turns the story pages of the screen on show (MenuScreen.currentStory), one left soft key press a page. */
	public static void turnPages() {
		for (int page = MenuScreen.storyPages[MenuScreen.currentStory].length / 2; page > 0; page--) {
			key(-6);
		}
	}

	/** Answers the level's messages with the left soft key until the game runs on its own (gameplay phase 1). */
	public static void settle() {
		int calm = 0;
		for (int i = 0; i < 600 && calm < 10; i++) {
			if (type() == 4) {
				key(-6);
				calm = 0;
			} else {
				waitFrames(1);
				calm = state() == 4 && type() == -1 && Progress.phase == 1 ? calm + 1 : 0;
			}
		}
		if (calm < 10) {
			throw new AssertionError("the level does not run (type " + type() + ", state " + state() + ", phase " + Progress.phase + ")");
		}
	}

	/** The leader's tile, {x, y}. */
	public static int[] leader() {
		synchronized (frameLock()) {
			return new int[] {((byte[])get(Progress.class, "memberTileX"))[0], ((byte[])get(Progress.class, "memberTileY"))[0]};
		}
	}

	/**
	 * Walks the leader through the tiles {x, y} in turn, holding the keypad's direction keys, the
	 * x axis first. Stops early at a message box or once the level is no longer in play.
	 */
	public static void walk(int[]... tiles) {
		for (int[] to : tiles) {
			for (int i = 0; i < 60 && Progress.phase == 1 && state() == 4 && type() == -1 && !Arrays.equals(leader(), to); i++) {
				int[] at = leader();
				int code = at[0] < to[0] ? '6' : at[0] > to[0] ? '4' : at[1] < to[1] ? '8' : '2';
				press(code);
				waitFrames(3);
				release(code);
				waitFrames(1);
			}
		}
	}

	/**
	 * Reads a field, private ones too, along a dotted path from an object or a class, e.g.
	 * get(MidletBridge.painter, "menu.screenType") or get(GameMenuScreen.class, "hasSavedGame").
	 * It reads between frames.
	 */
	public static Object get(Object from, String path) {
		synchronized (frameLock()) {
			return field(from, path);
		}
	}

	/**
	 * The engine's canvas: each update, paint and key holds its lock, so what is read under it
	 * lies between two frames.
	 */
	private static Object frameLock() {
		Object canvas = field(MidletBridge.class, "canvas");
		return canvas == null ? lock : canvas;
	}

	private static Object field(Object from, String path) {
		try {
			for (String name : path.split("\\.")) {
				Class<?> c = from instanceof Class ? (Class<?>)from : from.getClass();
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				from = f.get(from instanceof Class ? null : from);
			}
			return from;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(path, e);
		}
	}

	private static DisplayAccess display() {
		return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Returns once the host's event thread has handled everything queued before. */
	private static void sync() {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
