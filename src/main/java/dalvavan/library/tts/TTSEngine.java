/*
 * Wraps the native SAYAKA speech engine. The first instance to load copies the voice database and
 * user dictionary from app assets to storage, reads the licence from assets and loads the engine.
 * Later instances only raise a process-wide load count, and the close that brings the count back
 * to zero unloads the engine. Synthesis runs as startSynthesize, then repeated synthesizeNextFrame
 * calls until isCompleted, then endSynthesize, all under the TTSEngine class lock that the
 * Synthesizer also holds around the whole sequence. Pitch, speed, volume and pause settings are
 * static and shared by every instance.
 */
package dalvavan.library.tts;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kr.co.voiceware.SAYAKA;

public final class TTSEngine implements Closeable
{
	/* constant for SAYAKA */
	private static final String DATABASE_FILENAME = "tts_single_db_sayaka.vtdb";

	/**
	 * Live loads across all instances. Only the step from 0 to 1 in load does native setup, and
	 * only the step from 1 to 0 in unload unloads.
	 */
	private static int _loadCount = 0;
	/**
	 * Set only after every load step succeeds. While it is false, synthesizeNextFrame returns null
	 * and endSynthesize skips the discard call.
	 */
	private static boolean _loadSucceeded = false;

	//===========================================//
	// Global Variables
	//===========================================//
	public static final int VT_EXPECTED_BUFFER_SIZE = 60000;
	private static final int VT_FLAG_DISCARD_FRAMES = 2;
	private static final int VT_FLAG_GET_HEADING_FRAME = 0;
	private static final int VT_FLAG_GET_TAILING_FRAME = 1;
	/**
	 * These values are passed unchanged to every TextToBuffer call; only _volume has a setter.
	 */
	private static int _pause = -1;
	private static int _pitch = -1;
	private static int _speed = -1;
	private static int _volume = 100;
	public static final int VT_AUDIO_FORMAT = 2;
	public static final int VT_CHANNEL_TYPE = 4;
	public static final int VT_SAMPLE_RATE = 16000;

	/* constant for SAYAKA */
	private static final int VT_TEXTTYPE = -1;
	
	/* constant for UserDictionary */
	private static final String USERDICT_FILENAME = "tts_userdict.csv";
	
	private static final int VT_USERDICT_ID = 1;

	private static final String VERIFICATION_FILENAME = "verification.txt";
	
	private boolean mClosed;
	private final Context mContext;

	/**
	 * Guarded by the instance lock, while the rest of the synthesis state uses the class lock. The
	 * Synthesizer's loop polls it between frames.
	 */
	private boolean mCompleted;
	private String mText;
	/**
	 * Reset to 0 by startSynthesize and advanced only after a successful frame.
	 */
	private int mFrameNumber;

	public TTSEngine(Context context)
	{
		TTSLog.info("TTSEngine.<construct>()");
		
		mContext = context;
		mClosed = false;
		
		// Loading happens in the constructor, so every instance has to be closed for the shared
		// count to return to zero.
		load();
	}

    /**
     * Accepts null so the finally block in extractFileFromAssets can pass streams that the success
     * path already closed and nulled.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
		}
    }

	/**
	 * Copies an asset to "<filename>.tmp" in the directory, deletes any existing target and
	 * renames the temp file onto it, so the final name is given to a fully written file. Returns
	 * false on an IOException or a failed rename. It runs on every first load, overwriting earlier
	 * copies.
	 */
	private boolean extractFileFromAssets(String filename, String directory)
	{
		BufferedOutputStream outputStream = null;
		BufferedInputStream inputStream = null;
		try
		{
			TTSLog.info("extracting: " + filename + " into: " + directory);
			AssetManager assets = mContext.getAssets();
			inputStream = new BufferedInputStream(assets.open(filename));
			
			File file = new File(directory + "/" + filename + ".tmp");
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			
			byte[] buffer = new byte[8192];
			for (;;)
			{
				int len = inputStream.read(buffer, 0, buffer.length);
				if (len == -1)
				{
					break;
				}
				outputStream.write(buffer, 0, len);
			}
			
			// Closed and nulled before the rename, so the output is flushed to disk and finally
			// does not close the streams again.
			outputStream.close();
			outputStream = null;
			inputStream.close();
			inputStream = null;
			TTSLog.info("extracted to tmp file: " + filename);
			
			File finalFile = new File(directory + "/" + filename);
			finalFile.delete();
			
			if (!file.renameTo(finalFile))
			{
				TTSLog.error("rename file failed.");
				return false;
			}
			TTSLog.info("extracted success: " + filename);
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeQuietly(outputStream);
			closeQuietly(inputStream);
		}
		return false;
	}

	/**
	 * Prefers app-specific external storage and falls back to the internal cache directory when
	 * getExternalFilesDir returns null. Returns null only when both are unavailable.
	 */
	private String getDBDirectory()
	{
		File storageDir = mContext.getExternalFilesDir(null);
		if (storageDir == null)
		{
			/* external storage not found, use internal one */
			TTSLog.error("TTSEngine: SD-card not found, use internal storage instead");
			storageDir = mContext.getCacheDir(); // application cache directory
		}
		
		if (storageDir == null)
		{
			TTSLog.error("TTSEngine: storage not available.");
			return null;
		}
		return storageDir.getAbsolutePath();
	}

	private String getUserDictPath()
	{
		String dir = getDBDirectory();
		if (dir == null)
		{
			return null;
		}
		return dir + "/" + USERDICT_FILENAME;
	}

	private void load()
	{
		synchronized (TTSEngine.class)
		{
			++_loadCount;
			if (_loadCount == 1)
			{
				// Each step returns early on failure. _loadSucceeded then stays false while
				// _loadCount stays raised, so close is still needed to bring it back down.
				byte[] licence = readLicense();
				if (licence == null)
				{
					TTSLog.error("readLicense failed");
					return;
				}

				if (!setupDBFile())
				{
					TTSLog.error("setupDB failed");
					return;
				}
				
				if (!setupUserDictFile())
				{
					TTSLog.error("setupUserDict failed");
					return;
				}

				TTSLog.info("load TTSEngine: calling SAYAKA.LOADTTS");
				TTSLog.info(" - enginePath = " + getDBDirectory());
				// The engine path is the storage directory with a trailing slash, the same
				// directory the database file was extracted into.
				int ret = SAYAKA.LOADTTS(getDBDirectory() + "/", licence);
				TTSLog.info("LOADTTS: " + ret);
				if (ret != SAYAKA.VT_LOADTTS_SUCCESS)
				{
					TTSLog.error("load TTSEngine: failed. verify build settings.");
					return;
				}
				TTSLog.info("load TTSEngine: success");
				
				TTSLog.info("load userdict: calling SAYAKA.LOADUserDict");
				TTSLog.info(" - userdictPath = " + getUserDictPath());
				// The dictionary is registered under id VT_USERDICT_ID, which is 1.
				ret = SAYAKA.LOADUserDict(VT_USERDICT_ID, getUserDictPath());
				TTSLog.info("LOADUserDict: " + ret);
				if (ret != SAYAKA.VT_LOAD_USERDICT_SUCCESS)
				{
					TTSLog.error("load userdict: failed. verify build settings.");
					return;
				}
				TTSLog.info("load userdict: success");
				
				TTSLog.info("TTSEngine.load() success");
				_loadSucceeded = true;
			}
		}
	}

	private byte[] readLicense()
	{
		byte[] licence = null;
		try
		{

			InputStream inputStream = null;
			String licenceFile = VERIFICATION_FILENAME;

			AssetManager assets = mContext.getAssets();

			licence = new byte[2048];

			inputStream = assets.open(licenceFile);
			inputStream.read(licence);
			inputStream.close();

		}
		catch (IOException e)
		{
			// An IOException from open or read turns the licence into null, which makes load stop
			// early.
			e.printStackTrace();
			licence = null;
		}
		return licence;
	}

	/*
	 * TTS Volume setting API
	 * clamped to the SAYAKA range 0 ~ 500
	 * */
	public static void setVolume(int volume)
	{
		// Example: -20 becomes 0, 750 becomes 500, 120 stays 120. The new value reaches the next
		// TextToBuffer call from any instance.
		volume = Math.max(0, volume);
		volume = Math.min(500, volume);
		synchronized (TTSEngine.class)
		{
			_volume = volume;
		}
	}

	private boolean setupDBFile()
	{
		String directory = getDBDirectory();
		if (directory == null)
		{
			return false;
		}
        new File(directory + "/" + DATABASE_FILENAME);
        return extractFileFromAssets(DATABASE_FILENAME, directory);
	}
	
	private boolean setupUserDictFile()
	{
		String directory = getDBDirectory();
		if (directory == null)
		{
			return false;
		}
		
		return extractFileFromAssets(USERDICT_FILENAME, directory);
	}

	/**
	 * Called only from close, whose mClosed flag limits it to once per instance.
	 */
	private void unload()
	{
		synchronized (TTSEngine.class)
		{
			if (_loadCount > 0)
			{
				--_loadCount;
				if (_loadCount == 0)
				{
					SAYAKA.UNLOADTTS();
					_loadSucceeded = false;
				}
			}
			else
			{
				TTSLog.error("TTSEngine unload() called, but engine not loaded.");
			}
		}
	}

	@Override
	public void close()
	{
		TTSLog.info("TTSEngine.close()");
		
		// The class lock makes the closed check and unload atomic with other instances' load and
		// unload.
		synchronized (TTSEngine.class)
		{
			if (mClosed)
			{
				TTSLog.warn("TTSEngine: already closed");
				return;
			}
			unload();
			mClosed = true;
		}
	}
	
	/**
	 * If synthesis stopped before the engine reported done, after a cancel or a null frame, one
	 * more TextToBuffer call with VT_FLAG_DISCARD_FRAMES drops the remaining frames. Its buffer is
	 * ignored and its errors are only logged. The method always ends by clearing the text and
	 * marking the engine completed.
	 */
	public void endSynthesize()
	{
		synchronized (TTSEngine.class)
		{
			TTSLog.info("TTSEngine.endSynthesize");
			if (!isCompleted() && _loadSucceeded)
			{
				byte[] buffer =
						SAYAKA.TextToBuffer(SAYAKA.VT_BUFFER_API_FMT_S16PCM, mText,
								VT_FLAG_DISCARD_FRAMES, _pitch, _speed, _volume, _pause,
								VT_FLAG_GET_TAILING_FRAME, VT_TEXTTYPE);
				int result = SAYAKA.TextToBufferRTN();
				if (result < 0)
				{
					/* discard error, ignoring this error */
					TTSLog.error("SAYAKA.TextToBuffer(discard_frames) returned error: " + result);
				}
			}
			
			mText = null;
			setCompleted(true);
		}
	}
	
	public boolean isCompleted()
	{
		synchronized (this)
		{
			return mCompleted;
		}
	}

	public void setCompleted(boolean completed)
	{
		synchronized (this)
		{
			mCompleted = completed;
		}
	}
	
	/**
	 * Resets state for a new text and must come before synthesizeNextFrame, whose first call then
	 * asks for the heading frame.
	 */
	public void startSynthesize(String text)
	{
		synchronized (TTSEngine.class)
		{
			TTSLog.info("TTSEngine.startSynthesize");
			TTSLog.info("  volume = " + _volume);
			TTSLog.debug("text = " + text);
			
			mText = text;
			setCompleted(false);
			mFrameNumber = 0;
		}
	}
	
	/**
	 * Returns the next 16-bit PCM frame, or null when closed, when not loaded, or when the native
	 * call gives a negative status or no buffer. A status of VT_BUFFER_API_DONE sets completed,
	 * but the frame from that same call is still returned and has to be played.
	 */
	public byte[] synthesizeNextFrame()
	{
		synchronized (TTSEngine.class)
		{
			TTSLog.info("TTSEngine.synthesizeNextFrame()");
			
			byte[] buffer;
			
			if (mClosed)
			{
				TTSLog.error("TTSEngine.synthesizeNextFrame: already closed");
				return null;
			}
			
			if (!_loadSucceeded)
			{
				TTSLog.error("TTSEngine.synthesizeNextFrame: TTSEngine not loaded");
				return null;
			}

			//----------------------------------------------------------
			final int frameNumber = mFrameNumber;
			// Example: the first call uses VT_FLAG_GET_HEADING_FRAME (0), and every later call
			// uses VT_FLAG_GET_TAILING_FRAME (1).
			final int flags = (frameNumber == 0) ? VT_FLAG_GET_HEADING_FRAME : VT_FLAG_GET_TAILING_FRAME;

			TTSLog.info("SAYAKA.TextToBuffer(get_frame) call. frameNumber = " + frameNumber);
			buffer =
					SAYAKA.TextToBuffer(SAYAKA.VT_BUFFER_API_FMT_S16PCM, mText,
							flags, _pitch, _speed, _volume, _pause,
							VT_FLAG_GET_TAILING_FRAME, VT_TEXTTYPE);
			// The status is read through a separate TextToBufferRTN call right after TextToBuffer,
			// inside the same class lock, so no other synthesis call runs in between.
			int endSynthesizeFlag = SAYAKA.TextToBufferRTN();
			TTSLog.info("SAYAKA.TextToBuffer(get_frame) end. ret = " + endSynthesizeFlag);
			if (endSynthesizeFlag < 0 || buffer == null)
			{
				TTSLog.error("TTSEngine.synthesizeNextFrame: error " + endSynthesizeFlag);
				return null; // error or eof
			}
			++mFrameNumber;
			if (endSynthesizeFlag == SAYAKA.VT_BUFFER_API_DONE)
			{
				setCompleted(true);
			}

			// copy as bytes
			byte[] bytes = Arrays.copyOf(buffer, buffer.length);
			return bytes;
		}
	}
}
