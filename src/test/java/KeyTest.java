import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** MIDP key codes become the game's key codes; hasTech tells the held keys. */
public class KeyTest {

	static int focus() {
		return (Integer)Host.get(MidletBridge.painter, "currentMenu.focusIndex");
	}

	@Test
	public void softKeysDirectionsAndHeldKeys() {
		Host.start();
		Host.waitFor(() -> Host.menu() == 19);
		Host.tap(-6);
		Host.waitFor(() -> Host.menu() == 6);
		// the left soft key (game key 5) answers yes to sound, the right one (6) no to vibration
		Host.tap(-6);
		Host.waitFor(() -> Host.menu() == 7);
		assertTrue(MidletBridge.isSoundEnabled());
		Host.tap(-7);
		Host.waitFor(() -> Host.menu() == 0);
		assertFalse(MidletBridge.isVibrationEnabled());
		// down (game key 2) and up (1) move the main menu's focus
		int first = focus();
		Host.tap(-2);
		assertEquals(first + 1, focus());
		Host.tap(-1);
		assertEquals(first, focus());
		// keypad 1 and 9 are game keys 11 and 19, held until released; left is 3
		Host.press(Canvas.KEY_NUM1);
		Host.press(Canvas.KEY_NUM9);
		Host.press(-3);
		assertTrue(MidletBridge.hasTech(11));
		assertTrue(MidletBridge.hasTech(19));
		assertTrue(MidletBridge.hasTech(3));
		Host.release(Canvas.KEY_NUM1);
		Host.release(-3);
		assertFalse(MidletBridge.hasTech(11));
		assertTrue(MidletBridge.hasTech(19));
		assertFalse(MidletBridge.hasTech(3));
	}
}
