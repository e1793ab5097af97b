import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * J2ME entry point. Bootstraps the game by setting the MIDlet reference
 * on MidletBridge and kicking the state machine into state 1.
 */
public class RMIDlet extends MIDlet {
	
	@Override
	public void startApp() throws MIDletStateChangeException {
		// A null midlet marks the first start; later startApp calls are resumes and must not
		// bootstrap the engine a second time.
		if (MidletBridge.midlet == null) {
			MidletBridge.midlet = this;
			MidletBridge.setState(1);
		} else {
			// resumed after a pause
			MidletBridge.setState(3);
		}
	}
	
	@Override
	public void pauseApp() {
		MidletBridge.setState(2);
		notifyPaused();
	}
	
	@Override
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		MidletBridge.shutdown();
	}
}
