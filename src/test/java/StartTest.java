import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest {

	@Test
	public void theEngineCanvasIsCurrentAt320x240() {
		Host.start();
		Displayable current = Host.current();
		assertTrue(current instanceof Canvas);
		assertEquals(320, current.getWidth());
		assertEquals(240, current.getHeight());
		assertEquals(320, MidletBridge.screenWidth);
		assertEquals(240, MidletBridge.screenHeight);
		assertEquals("1.0.0", MidletBridge.midlet.getAppProperty("MIDlet-Version"));
	}
}
