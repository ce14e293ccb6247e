/*
 * Public entry point that owns one TTSServer and forwards query-string commands to it, returning
 * its XML reply. Every instance method locks this object. After close drops the server, later
 * commands return null. The static setters change the log level and the volume for the whole
 * process rather than per instance.
 */
package dalvavan.library.tts;

import android.content.Context;

import java.io.Closeable;

public final class TTSLibrary implements Closeable {

	public static final int TTS_ERROR_NONE = 0;
	public static final int TTS_ERROR_AUDIO = 1;
	public static final int TTS_ERROR_INVALID_COMMAND = 2;
	public static final int TTS_ERROR_INVALID_PARAMETER = 3;
	public static final int TTS_ERROR_INVALID_ID = 4;
	public static final int TTS_ERROR_INVALID_STATE = 5;
	public static final int TTS_ERROR_VOICE_NOT_READY = 6;
	public static final int TTS_ERROR_VOICE_ERROR = 7;
	public static final int TTS_ERROR_BUG = -1;

	public static final int TTS_STATUS_PLAYING = 0;
	public static final int TTS_STATUS_PAUSED = 1;
	public static final int TTS_STATUS_STPPED = 2;

	public static final int TTS_LOGLEVEL_DEBUG = 3;
	public static final int TTS_LOGLEVEL_INFO = 2;
	public static final int TTS_LOGLEVEL_WARN = 1;
	public static final int TTS_LOGLEVEL_ERROR = 0;

	/**
	 * Null once close has run, so it doubles as the closed flag.
	 */
	private TTSServer mServer;

	public TTSLibrary(final Context ctx) {
		mServer = new TTSServer(ctx);
	}

	public static void setLogLevel(int level) {
		TTSLog.setLogLevel(level);
	}

	public static void setVolume(int volume) {
		TTSEngine.setVolume(volume);
	}

	/**
	 * A second call finds mServer null and does nothing.
	 */
	public void close() {
		synchronized (this) {
			if (mServer == null) {
				return;
			}
			mServer.close();
			mServer = null;
		}
	}
	
	public boolean isClosed()
	{
		synchronized (this) {
			return mServer == null;
		}
	}

	public String processCommand(String cmdString) {
		synchronized (this) {
			if (mServer == null) {
				return null;
			}
			return mServer.processCommand(cmdString);
		}
	}
}
