package se.pridatra.android.client.debug;

/**
 * Build-time debug switches. All are off in a release build; the code they guard only logs or
 * shows debug details.
 */
public final class AppConfig {

	/** General debug output. */
	public static final boolean debug = false;

	public static final boolean DEBUG = debug;

	public static final boolean debugEnabled = debug;

	/** Request and search logging. */
	public static final boolean debugLogging = false;

	public static final boolean logEnabled = false;

	public static final boolean loggingEnabled = false;

	public static final boolean verbose = false;

	public static final boolean soundLogging = false;

	public static final boolean logMap = false;

	public static final boolean logMemory = false;

	public static final boolean logTraffic = false;

	public static final boolean debugTiles = false;

	public static final boolean adDebug = false;

	private AppConfig() {
	}
}
