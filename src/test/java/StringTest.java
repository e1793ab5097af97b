import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** getString gives the same String object for an id every time, and "" for an id without text. */
public class StringTest {

	@Test
	public void stringsOfTheChosenLanguage() {
		Host.start();
		Host.waitFor(() -> Host.menu() == 19);
		Host.tap(-6);
		Host.waitFor(() -> Host.menu() == 6);
		String start = MidletBridge.getString(4);
		assertFalse(start.isEmpty());
		assertSame(start, MidletBridge.getString(4));
		assertEquals("", MidletBridge.getString(100000));
		String about = MidletBridge.formatText(45, new String[] {MidletBridge.midlet.getAppProperty("MIDlet-Version")});
		assertTrue(about, about.contains("1.0.0") && !about.contains("{0}"));
	}
}
