/*
 * Level-filtered wrapper over android.util.Log with tag TTS: a message prints when its level
 * constant is at most the stored level, so the default INFO hides debug output.
 */
package dalvavan.library.tts;

import android.util.Log;

public final class TTSLog {

	private static int _logLevel = TTSLibrary.TTS_LOGLEVEL_INFO;
	private static final String TAG = "TTS";
	
	private TTSLog()
	{
		
	}
	
	public static void debug(String msg) {
		if (TTSLibrary.TTS_LOGLEVEL_DEBUG <= _logLevel) {
			Log.d(TAG, msg);
		}
	}

	public static void error(String msg) {
		// Only a negative level silences errors as well.
		if (_logLevel >= 0) {
			Log.e(TAG, msg);
		}
	}

	public static void info(String msg) {
		if (TTSLibrary.TTS_LOGLEVEL_INFO <= _logLevel) {
			Log.i(TAG, msg);
		}
	}
	
	public static void setLogLevel(int level) {
		_logLevel = level;
	}

	public static void warn(String msg) {
		if (TTSLibrary.TTS_LOGLEVEL_WARN <= _logLevel) {
			Log.w(TAG, msg);
		}
	}
}
