/*
 * Stand-in for the SAYAKA text-to-speech engine (a native vendor library), which no registry
 * serves. It has only the static members TTSEngine calls. The engine load checks a licence, so
 * LOADTTS always refuses it; with no engine loaded, the dictionary load and every TextToBuffer
 * call fail too.
 */
package kr.co.voiceware;

public final class SAYAKA
{
	public static final int VT_LOADTTS_SUCCESS = 0;
	public static final int VT_LOAD_USERDICT_SUCCESS = 1;
	public static final int VT_BUFFER_API_FMT_S16PCM = 0;
	public static final int VT_BUFFER_API_DONE = 1;

	/** Returned when no engine is loaded */
	private static final int VT_ERROR = -1;

	/** Result of the last TextToBuffer call */
	private static int _lastResult = VT_ERROR;

	private SAYAKA()
	{
	}

	/**
	 * The licence cannot be verified here, so the load is always refused.
	 */
	public static int LOADTTS(String dbPath, byte[] licence)
	{
		return VT_ERROR;
	}

	/**
	 * A user dictionary needs a loaded engine, so this always fails.
	 */
	public static int LOADUserDict(int dictIdx, String csvPath)
	{
		return VT_ERROR;
	}

	public static void UNLOADTTS()
	{
	}

	/**
	 * No engine is loaded, so no frame is produced: returns null and TextToBufferRTN reports an
	 * error.
	 */
	public static synchronized byte[] TextToBuffer(int fmt, String text, int flag, int pitch,
			int speed, int volume, int pause, int dictIdx, int textType)
	{
		_lastResult = VT_ERROR;
		return null;
	}

	public static synchronized int TextToBufferRTN()
	{
		return _lastResult;
	}
}
