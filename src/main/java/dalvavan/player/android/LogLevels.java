/*
 * Compile-time logging switches, all set false, plus LOG_LEVEL at Integer.MAX_VALUE and the tag
 * "uie".
 */
package dalvavan.player.android;

public class LogLevels {
	public static final boolean VERBOSE = false;
	public static final boolean DEBUG = false;
	public static final boolean INFO = false;
	public static final boolean WARN = false;
	public static final boolean ERROR = false;

	public static final int LOG_LEVEL = Integer.MAX_VALUE;
	public static final String LOG_TAG = "uie";
}
