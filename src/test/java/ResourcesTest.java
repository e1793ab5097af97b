import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assume;
import org.junit.Test;

/**
 * The shipped resources (src/main/resources, made by tools/make_resources.py and by hand) as the
 * program reads them: the 16 levels through the gameplay loaders, every string id the program's
 * files use, the art metrics the layout reads, the "More games" link and the splash palette.
 */
public class ResourcesTest {

	/** Level layout resource ids (GameMenuScreen.levelTextIds); the entities are at id + 1. */
	private static final int[] LEVELS = {80, 49, 54, 56, 58, 60, 52, 62, 64, 66, 68, 70, 72, 74, 76, 78};

	/**
	 * String ids the program's files use: literal ids, level names and briefings, story pages,
	 * and the gameplay event ids (including those the shipped level data stores).
	 */
	private static final int[][] STRING_IDS = {{4, 5}, {7, 7}, {9, 18}, {20, 54}, {56, 93}, {95, 109}, {117, 126},
			{131, 131}, {135, 135}, {137, 137}, {139, 141}, {145, 167}, {169, 169}, {171, 172}, {176, 176}, {178, 178},
			{186, 205}};

	@Test
	public void everyLevelLoadsThroughTheGameplayLoaders() throws Exception {
		Class<?> progress;
		try {
			progress = Class.forName("Progress");
		} catch (ClassNotFoundException e) {
			Assume.assumeNoException("Progress is not in the build yet", e);
			return;
		}
		Method loadLevel = progress.getMethod("loadLevel", int.class);
		Method loadEntities = progress.getMethod("loadEntities", int.class);
		Method loadMapGame = progress.getMethod("loadMapGame", byte[].class, short.class, int.class);
		for (int level = 0; level < LEVELS.length; level++) {
			byte[] layout = (byte[])MidletBridge.loadResource(LEVELS[level]);
			byte[] entities = (byte[])MidletBridge.loadResource(LEVELS[level] + 1);
			assertTrue("level " + level, layout.length > 2 && entities.length > 0);
			loadLevel.invoke(null, level);
			loadEntities.invoke(null, level);
			short funds = progress.getField("funds").getShort(null);
			assertEquals("level " + level + " layout size", 2 + 2 * layout[0] * layout[1], funds);
			loadMapGame.invoke(null, layout, funds, 0);
		}
	}

	@Test
	public void everyStringIdHasAText() {
		MidletBridge.loadLanguageList();
		assertEquals(1, MidletBridge.getLanguageCount());
		assertEquals("English", MidletBridge.getLanguages()[0][0]);
		for (int i = 0; i < STRING_IDS.length; i++) {
			for (int id = STRING_IDS[i][0]; id <= STRING_IDS[i][1]; id++) {
				assertFalse("text " + id, MidletBridge.getString(id).trim().length() == 0);
			}
		}
		int[] formatted = {45, 46, 86, 119, 131};
		for (int i = 0; i < formatted.length; i++) {
			assertTrue("text " + formatted[i], MidletBridge.getString(formatted[i]).indexOf("{0}") >= 0);
		}
		assertTrue(MidletBridge.formatText(46, new String[] {"7"}).indexOf('7') >= 0);
		assertTrue(MidletBridge.getString(21) == MidletBridge.getString(21));
	}

	@Test
	public void artMetricsPlaceTheMenus() {
		assertTrue(MidletBridge.getImageMetric(353, 1) > 1 && MidletBridge.getImageMetric(354, 0) > 1);
		assertTrue(MidletBridge.getImageMetric(373, 1) > 1 && MidletBridge.getImageMetric(362, 0) > 1);
		assertEquals(8, MidletBridge.frameCount(871));
		assertEquals(6, MidletBridge.frameCount(880));
		assertTrue(MidletBridge.frameCount(800) >= 2);
		Set<Integer> anchors = new HashSet<Integer>();
		for (int i = 0; i <= 5; i++) {
			anchors.add(MidletBridge.getAnchor(MidletBridge.getFrame(820, 0), i));
		}
		assertEquals("anchors 0..5 of animation 820 are distinct", 6, anchors.size());
	}

	@Test
	public void moreGamesLinkAndSplashPalette() throws Exception {
		InputStream in = ResourcesTest.class.getResourceAsStream("/gmg");
		StringBuffer link = new StringBuffer();
		for (int c; (c = in.read()) != -1;) {
			link.append((char)c);
		}
		in.close();
		assertTrue(link.toString().trim().startsWith("thttp://localhost/"));
		assertTrue(ResourcesTest.class.getResource("/vive.png") != null);
		assertTrue(ResourcesTest.class.getResource("/res/blank.png") != null);
		assertTrue(ResourcesTest.class.getResource("/res/silence.wav") != null);
		// The splash code's reading of /d0.png: skip the signature, walk the chunks to PLTE.
		DataInputStream png = new DataInputStream(ResourcesTest.class.getResourceAsStream("/d0.png"));
		png.skip(8);
		int skip = 0;
		for (int type = 0; type != 0x504C5445; type = png.readInt()) {
			png.skip(skip);
			skip = png.readInt() + 4;
		}
		assertEquals(0xFFFFFF, png.readUnsignedByte() << 16 | png.readUnsignedByte() << 8 | png.readUnsignedByte());
		png.close();
	}
}
