import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shipped resources (src/main/resources, made by tools/make_resources.py and by hand) as the
 * program reads them: the 16 levels through the gameplay loaders and every string id the program's
 * files use.
 */
public class ResourcesTest {

	/** Level layout resource ids (GameMenuScreen.levelDataIds); the entities are at id + 1. */
	private static final int[] LEVELS = {80, 49, 54, 56, 58, 60, 52, 62, 64, 66, 68, 70, 72, 74, 76, 78};

	/**
	 * String ids the program's files use: literal ids, level names and briefings, story pages,
	 * and the gameplay event ids (including those the shipped level data stores).
	 */
	private static final int[][] STRING_IDS = {{4, 5}, {7, 7}, {9, 18}, {20, 54}, {56, 93}, {95, 109}, {117, 126},
			{131, 131}, {135, 135}, {137, 137}, {139, 141}, {145, 167}, {169, 169}, {171, 172}, {178, 178},
			{186, 205}};

	@Test
	public void everyLevelLoadsThroughTheGameplayLoaders() {
		for (int level = 0; level < LEVELS.length; level++) {
			byte[] layout = (byte[])MidletBridge.loadResource(LEVELS[level]);
			byte[] entities = (byte[])MidletBridge.loadResource(LEVELS[level] + 1);
			assertTrue("level " + level, layout.length > 2 && entities.length > 0);
			Progress.loadLevel(level);
			Progress.loadEntities(level);
			assertEquals("level " + level + " layout size", 2 + 2 * layout[0] * layout[1], Progress.mapGameOffset);
			Progress.loadMapGame(layout, Progress.mapGameOffset, 0);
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
}
