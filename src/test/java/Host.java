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

	/** Waits frame by frame until the condition holds; fails after 600 frames (30 s at 50 ms). */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 600) {
				throw new AssertionError("condition not reached in 600 frames");
			}
			waitFrames(1);
		}
	}

	/** The screen type of the game's menu (menu.pendingCount): 19 language, 6 sound, 7 vibration, ... */
	public static int menu() {
		return (Integer)get(MidletBridge.painter, "menu.pendingCount");
	}

	/**
	 * Reads a field, private ones too, along a dotted path from an object or a class, e.g.
	 * get(MidletBridge.painter, "menu.pendingCount") or get(GameMenuScreen.class, "cheatIndex").
	 */
	public static Object get(Object from, String path) {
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
