import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Record stores: what saveRecord writes, loadRecord reads back, also after a restart. */
public class RecordTest {

	@Test
	public void recordStoreRoundTrip() {
		Host.start();
		assertNull(MidletBridge.loadRecord("test"));
		MidletBridge.saveRecord("test", new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, MidletBridge.loadRecord("test"));
		MidletBridge.saveRecord("test", new byte[] {4, 5});
		assertArrayEquals(new byte[] {4, 5}, MidletBridge.loadRecord("test"));
		Host.restart();
		assertArrayEquals(new byte[] {4, 5}, MidletBridge.loadRecord("test"));
	}
}
