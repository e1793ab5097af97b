/**
 * Republishes MidletBridge.debugEnabled as a single constant copied at class load.
 */
public final class Settings
{

    public static final boolean debugEnabled = MidletBridge.debugEnabled;
}
