import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the MIDlet's full-screen canvas and frame loop, tasks, drawing, text, resources,
 * record stores and sound. Everything is static; the one game-logic object is {@link #painter}.
 * Resources are read from the jar: /lang/list.txt, /lang/*.txt, /res/<id>.bin, /res/art.txt,
 * /res/blank.png and /res/silence.wav.
 */
public final class MidletBridge {

	public static int screenWidth;
	public static int screenHeight;
	public static MIDlet midlet;
	/** Milliseconds of the last frame, set before painter.update(). */
	public static int frameTime;
	public static GameMenuScreen painter;
	public static final boolean debugEnabled = false;

	private static Screen canvas;
	private static Display display;
	private static Thread loop;
	private static int tickInterval = 50;
	private static boolean exiting;

	// the running task: handleCommand(task, step) once a frame; task -1 when none runs
	private static int task = -1;
	private static int step;
	private static boolean taskStarted;

	private static Graphics graphics;
	private static Graphics drawTarget;

	private static final boolean[] held = new boolean[25];

	private static final String[] softkeyLabels = new String[2];
	private static final int[] softkeyModes = new int[2];
	private static int layoutMode = 2;

	private static int fontId;
	private static final int[] colours = {0xFFFFFF, 0x000000};

	private static String[][] languageTable;
	private static String[][] languages;
	private static int languageIndex;
	private static String[] strings;

	private static final Hashtable resources = new Hashtable();
	private static Hashtable art;
	private static final int[] DEFAULT_ART = {1, 1, 0, 0, 2};
	private static Image blank;
	private static boolean blankTried;

	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static Player music;
	private static Player effect;

	/**
	 * The full-screen canvas. Its thread runs the frame loop: frameTime, then painter.update or,
	 * while a task runs, one task step, then a repaint. The painter is only called while holding this canvas' lock, because
	 * paint and keys arrive on the host's event thread.
	 */
	private static final class Screen extends Canvas implements Runnable {

		Screen() {
			setFullScreenMode(true);
		}

		public void run() {
			long last = System.currentTimeMillis();
			while (loop == Thread.currentThread()) {
				long now = System.currentTimeMillis();
				synchronized (this) {
					frameTime = (int)(now - last);
					last = now;
					// while a task runs (the loading screen) the game is not updated
					if (task < 0) {
						painter.update(frameTime);
					} else {
						taskStarted = false;
						int next = painter.handleCommand(task, step);
						// a task started inside handleCommand replaces the one that just ran
						if (!taskStarted) {
							if (next > 0) {
								step = next;
							} else {
								task = -1;
							}
						}
					}
				}
				repaint();
				long wait = tickInterval - (System.currentTimeMillis() - now);
				try {
					Thread.sleep(wait > 0 ? wait : 1);
				} catch (InterruptedException e) {
				}
			}
		}

		protected synchronized void paint(Graphics g) {
			graphics = g;
			painter.onEvent(0, task >= 0 ? 2 : 1);
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < 2; i++) {
				if (softkeyLabels[i] != null) {
					painter.drawText(i, softkeyLabels[i], softkeyModes[i], i == 0 ? 2 : screenWidth - 2, screenHeight - 1, getSoftkeyAnchor(i));
				}
			}
		}

		/** The game gets no key while a task runs (the loading screen), so a key cannot start it again. */
		protected void keyPressed(int keyCode) {
			int code = gameKey(keyCode);
			if (code > 0) {
				held[code] = true;
				synchronized (this) {
					if (task < 0) {
						painter.onKeyPressed(code);
					}
				}
			}
		}

		protected void keyReleased(int keyCode) {
			held[gameKey(keyCode)] = false;
		}

		/** MIDP key code to game key: 1-4 directions, 5/6 soft keys, 7 fire, 10-19 keypad, 20 *, 21 #, 24 back; 0 for others. */
		private int gameKey(int keyCode) {
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				return keyCode - KEY_NUM0 + 10;
			}
			switch (keyCode) {
			case KEY_STAR:
				return 20;
			case KEY_POUND:
				return 21;
			case -6:
				return 5;
			case -7:
				return 6;
			case -8:
				return 24;
			}
			try {
				switch (getGameAction(keyCode)) {
				case UP:
					return 1;
				case DOWN:
					return 2;
				case LEFT:
					return 3;
				case RIGHT:
					return 4;
				case FIRE:
					return 7;
				}
			} catch (Exception e) {
			}
			return 0;
		}
	}

	/** MIDlet lifecycle: 1 first start, 2 pause, 3 resume; forwarded to painter.onLifecycle. */
	public static void setState(int state) {
		if (state == 1) {
			exiting = false;
			task = -1;
			display = Display.getDisplay(midlet);
			canvas = new Screen();
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			painter = new GameMenuScreen();
		} else if (exiting) {
			return;
		}
		if (state == 2) {
			loop = null;
			stopSound();
		}
		synchronized (canvas) {
			painter.onLifecycle(state);
		}
		if (state != 2) {
			display.setCurrent(canvas);
			loop = new Thread(canvas);
			loop.start();
		}
	}

	public static void shutdown() {
		loop = null;
		stopSound();
		midlet = null;
	}

	public static void exit() {
		MIDlet m = midlet;
		if (m != null) {
			shutdown();
			m.notifyDestroyed();
		}
	}

	public static void setExiting(boolean on) {
		exiting = on;
	}

	public static void repaint() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	public static void setTickInterval(int ms) {
		tickInterval = ms;
	}

	/** painter.handleCommand(taskId, step) runs once a frame from step 0 with each returned step until it returns 0 or less. */
	public static void startTask(int taskId) {
		task = taskId;
		step = 0;
		taskStarted = true;
	}

	public static Graphics getGraphics() {
		return graphics;
	}

	/** Engine drawing goes to g, or to the frame again with null. */
	public static void setDrawTarget(Graphics g) {
		drawTarget = g;
	}

	private static Graphics target() {
		return drawTarget != null ? drawTarget : graphics;
	}

	/** All art is the one blank placeholder, placed by the metrics. */
	private static void drawArt(int left, int top) {
		if (blank == null && !blankTried) {
			blankTried = true;
			try {
				blank = Image.createImage("/res/blank.png");
			} catch (Exception e) {
			}
		}
		if (blank != null) {
			target().drawImage(blank, left, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws the sprite with its hot-spot on (x, y). */
	public static void drawSprite(int x, int y, int spriteId) {
		int[] metrics = art(spriteId);
		drawArt(x - metrics[2], y - metrics[3]);
	}

	/** Draws the sprite's box placed on (x, y) by a MIDP anchor. */
	public static void drawAnchoredSprite(int x, int y, int anchor, int spriteId) {
		int[] metrics = art(spriteId);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= metrics[0] / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= metrics[0];
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= metrics[1] / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= metrics[1];
		}
		drawArt(x, y);
	}

	/** which: 0 width, 1 height, 2 hot-spot x, 3 hot-spot y. */
	public static int getImageMetric(int spriteId, int which) {
		return art(spriteId)[which];
	}

	public static void drawFrame(int x, int y, int animId, int frame) {
		drawSprite(x, y, animId);
	}

	/** The list's row frame: nothing is drawn, the rectangle is stored into rect. */
	public static void drawFrame(int x, int y, int w, int h, int[] rect) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = w;
		rect[3] = h;
	}

	public static int frameCount(int animId) {
		return art(animId)[4];
	}

	public static int getFrame(int animId, int frame) {
		return animId;
	}

	/** Anchor point index of the frame, packed as x << 16 | (y & 0xFFFF). */
	public static int getAnchor(int frameRef, int index) {
		int[] metrics = art(frameRef);
		int i = 5 + index * 2;
		return i + 1 < metrics.length ? metrics[i] << 16 | metrics[i + 1] & 0xFFFF : 0;
	}

	/** Metrics of an art id from /res/art.txt: w, h, hot-spot x, hot-spot y, frames, anchors. */
	private static int[] art(int id) {
		if (art == null) {
			art = new Hashtable();
			String[] lines = lines("/res/art.txt");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].replace('\t', ' ').trim();
				int at;
				while ((at = line.indexOf("  ")) >= 0) {
					line = line.substring(0, at) + line.substring(at + 1);
				}
				String[] fields = split(line, ' ');
				if (fields.length < 6 || fields[0].startsWith("#")) {
					continue;
				}
				int[] values = new int[fields.length - 2];
				for (int j = 0; j < values.length; j++) {
					values[j] = Integer.parseInt(fields[j + 2]);
				}
				int[] metrics = new int[values.length < 5 ? 5 : values.length];
				if (fields[0].equals("a")) {
					// frames w h hotX hotY anchors... becomes w h hotX hotY frames anchors...
					System.arraycopy(values, 1, metrics, 0, 4);
					metrics[4] = values[0];
					System.arraycopy(values, 5, metrics, 5, values.length - 5);
				} else {
					System.arraycopy(values, 0, metrics, 0, 4);
					metrics[4] = 1;
				}
				art.put(new Integer(Integer.parseInt(fields[1])), metrics);
			}
		}
		int[] metrics = (int[])art.get(new Integer(id));
		return metrics != null ? metrics : DEFAULT_ART;
	}

	private static Font font(int id) {
		return id == 46 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/** Selects the font; the style does not change it. The colour slots go back to white and black. */
	public static void setFont(int id, int style) {
		fontId = id;
		colours[0] = 0xFFFFFF;
		colours[1] = 0x000000;
	}

	public static int getFont() {
		return fontId;
	}

	public static int stringWidth(int id, String s, int off, int len) {
		return font(id).substringWidth(s, off, len);
	}

	public static int lineHeight(int id) {
		return font(id).getHeight();
	}

	/** Draws s[off, off+len) in the current font and colour slot 0; a VCENTER anchor centres the line on y. */
	public static void drawText(String s, int off, int len, int x, int y, int anchor) {
		Font font = font(fontId);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		Graphics g = target();
		g.setFont(font);
		g.setColor(colours[0]);
		g.drawSubstring(s, off, len, x, y, anchor);
	}

	/** Text colour slots: 0 the text, 1 the second colour. */
	public static void setTextColour(int slot, int rgb) {
		colours[slot] = rgb;
	}

	/** The text of id in the current language, the same String object every time; "" for none. */
	public static String getString(int textId) {
		if (strings == null) {
			setLanguage(languageIndex);
		}
		return textId >= 0 && textId < strings.length && strings[textId] != null ? strings[textId] : "";
	}

	/** The text with {0}, {1}, ... replaced by args. */
	public static String formatText(int textId, String[] args) {
		String s = getString(textId);
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at;
			while ((at = s.indexOf(key)) >= 0) {
				s = s.substring(0, at) + args[i] + s.substring(at + key.length());
			}
		}
		return s;
	}

	/** Rows of /lang/list.txt: name, locale, confirm label, menu title, file. */
	private static String[][] languageTable() {
		if (languageTable == null) {
			String[] lines = lines("/lang/list.txt");
			Vector rows = new Vector();
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].trim().length() > 0) {
					rows.addElement(split(lines[i], '|'));
				}
			}
			languageTable = new String[rows.size()][];
			rows.copyInto(languageTable);
		}
		return languageTable;
	}

	public static int getLanguageCount() {
		return languageTable().length;
	}

	public static int getLanguageIndex() {
		return languageIndex;
	}

	/** Null until loadLanguageList(); then one row per language: name, locale, confirm label, menu title. */
	public static String[][] getLanguages() {
		return languages;
	}

	public static void loadLanguageList() {
		String[][] table = languageTable();
		languages = new String[table.length][4];
		for (int i = 0; i < table.length; i++) {
			System.arraycopy(table[i], 0, languages[i], 0, 4);
		}
	}

	/** Reads the strings of language index: lines id=text, with \n for a line break. */
	public static void setLanguage(int index) {
		languageIndex = index;
		String[] lines = index < getLanguageCount() ? lines(languageTable()[index][4]) : new String[0];
		strings = new String[0];
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			if (eq > 0) {
				int id = Integer.parseInt(lines[i].substring(0, eq).trim());
				if (id >= strings.length) {
					String[] grown = new String[id + 1];
					System.arraycopy(strings, 0, grown, 0, strings.length);
					strings = grown;
				}
				String text = lines[i].substring(eq + 1);
				int at;
				while ((at = text.indexOf("\\n")) >= 0) {
					text = text.substring(0, at) + '\n' + text.substring(at + 2);
				}
				strings[id] = text;
			}
		}
	}

	public static void clearSoftkeys() {
		softkeyLabels[0] = null;
		softkeyLabels[1] = null;
	}

	/** label null hides the soft key; mode 0 text, 1 arrow icon, 2 in-game icon. */
	public static void setSoftkey(int index, String label, int mode) {
		softkeyLabels[index] = label;
		softkeyModes[index] = mode;
	}

	public static void setSoftkeyMode(int mode) {
		layoutMode = mode;
	}

	/** Soft key 0 (game key 5) sits bottom left, soft key 1 (game key 6) bottom right. */
	public static int getSoftkeyAnchor(int index) {
		return Graphics.BOTTOM | (index == 0 ? Graphics.LEFT : Graphics.RIGHT);
	}

	/** 1 soft key bar on top, 2 at the bottom. */
	public static int getLayoutMode() {
		return layoutMode;
	}

	public static int getBarHeight() {
		return GameMenuScreen.getItemSpacing();
	}

	/** True while the game key is held down. */
	public static boolean isKeyHeld(int gameKey) {
		return held[gameKey];
	}

	/** The bytes of /res/<id>.bin, kept until freeResource; an empty array when there is no such file. */
	public static Object loadResource(int resId) {
		Integer key = new Integer(resId);
		Object data = resources.get(key);
		if (data == null) {
			data = read("/res/" + resId + ".bin");
			if (data == null) {
				data = new byte[0];
			}
			resources.put(key, data);
		}
		return data;
	}

	public static Object getResource(int resId) {
		return loadResource(resId);
	}

	public static void freeResource(int resId) {
		resources.remove(new Integer(resId));
	}

	private static byte[] read(String path) {
		try {
			InputStream in = MidletBridge.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The lines of a UTF-8 text resource; none when it is missing. */
	private static String[] lines(String path) {
		byte[] data = read(path);
		if (data == null) {
			return new String[0];
		}
		try {
			String[] lines = split(new String(data, "UTF-8"), '\n');
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].endsWith("\r")) {
					lines[i] = lines[i].substring(0, lines[i].length() - 1);
				}
			}
			return lines;
		} catch (Exception e) {
			return new String[0];
		}
	}

	private static String[] split(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, at));
			start = at + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** The record store's first record; null when it does not exist. */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean on) {
		soundEnabled = on;
		if (!on) {
			stopSound();
		}
	}

	/** Plays /res/silence.wav; null when sound is off or there is no audio device. */
	private static Player play(int loops) {
		if (!soundEnabled) {
			return null;
		}
		try {
			Player p = Manager.createPlayer(MidletBridge.class.getResourceAsStream("/res/silence.wav"), "audio/x-wav");
			p.setLoopCount(loops);
			p.start();
			return p;
		} catch (Throwable t) {
			return null;
		}
	}

	private static void close(Player p) {
		try {
			p.close();
		} catch (Throwable t) {
		}
	}

	/** A one-shot sound; negative ids are ignored. */
	public static void playSound(int soundId) {
		if (soundId >= 0) {
			close(effect);
			effect = play(1);
		}
	}

	/** Background music; loops -1 repeats it forever. */
	public static void playMusic(int musicId, int loops) {
		close(music);
		music = play(loops);
	}

	public static void stopSound() {
		close(music);
		close(effect);
		music = null;
		effect = null;
	}

	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public static void setVibrationEnabled(boolean on) {
		vibrationEnabled = on;
	}

	public static void vibrate(int ms) {
		if (display != null) {
			display.vibrate(ms);
		}
	}

	public static void debugJump(int value) {
	}
}
