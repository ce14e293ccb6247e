/*
 * Streams synthesized speech for one text into a shared AudioTrack. run, on its own thread, writes
 * a silent warm-up buffer and then pulls frames from the engine until it reports completion or
 * this object is canceled. It then pads with silence and releases its reference to the track. When
 * the last frame arrives it places a notification marker at the total frame count, and
 * onMarkerReached, delivered on the main looper, reports completion; a null frame reports an error
 * instead. The listener and the cancel flag are shared with the Player and guarded by this
 * object's monitor.
 */
package dalvavan.library.tts;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

public final class Synthesizer implements AudioTrack.OnPlaybackPositionUpdateListener, Runnable
{
	public interface Listener
	{
		public void onCompletion(Synthesizer synthesizer);

		public void onError(Synthesizer synthesizer);
	}

	/**
	 * Example: if the platform minimum is below 120000 bytes, BUFFER_SIZE is 120000, twice the
	 * engine's expected frame size.
	 */
	private static final int BUFFER_SIZE = Math.max(
			TTSEngine.VT_EXPECTED_BUFFER_SIZE * 2,
			AudioTrack.getMinBufferSize(TTSEngine.VT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));

	private static final int WARMUP_BUFFER_SIZE = TTSEngine.VT_EXPECTED_BUFFER_SIZE;

	@SuppressWarnings("deprecation")
	public static ReferenceCountedAudioTrack createAudioTrack()
	{
		AudioTrack audioTrack =
				new AudioTrack(AudioManager.STREAM_MUSIC,
						TTSEngine.VT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
						BUFFER_SIZE, AudioTrack.MODE_STREAM);
		return new ReferenceCountedAudioTrack(audioTrack);
	}

	private ReferenceCountedAudioTrack mAudioTrack;
	private boolean mCanceled;
	private final TTSEngine mEngine;
	private Listener mListener;
	private final String mText;

	public Synthesizer(TTSEngine engine, String text, ReferenceCountedAudioTrack audioTrack)
	{
		this.mEngine = engine;
		this.mText = text;

		this.mAudioTrack = audioTrack;
		// Holds its own reference, so the track stays valid until run releases it, even after the
		// Player's doStop has released its reference.
		this.mAudioTrack.retain();
		this.mCanceled = false;
	}

	private void callOnCompletion()
	{
		Listener listener;
		synchronized (this)
		{
			listener = mListener;
		}
		// The listener is read under the lock but called outside it, so this object's lock is not
		// held while the Player takes its own lock.
		if (listener != null)
		{
			listener.onCompletion(this);
		}
	}

	private void callOnError()
	{
		Listener listener;
		synchronized (this)
		{
			listener = mListener;
		}
		if (listener != null)
		{
			listener.onError(this);
		}
	}

	private void write(byte[] data)
	{
		TTSLog.info("Synthesizer.write(" + data + "), length = " + data.length);

		if (data.length == 0)
		{
			/* not error */
			TTSLog.warn("Synthesizer.write: the length of the given bytes is zero.");
		}

		// Writes in chunks of at most BUFFER_SIZE. A partial write moves written forward, and the
		// next pass continues from that offset.
		for (int remaining = data.length, written = 0; remaining > 0;)
		{
			int limit = Math.min(BUFFER_SIZE, remaining);
			
			while (true)
			{
				// Cancel or an uninitialized track drops the rest of the data without reporting an
				// error.
				if (isCanceled() || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)
				{
					return;
				}
				
				// Sleeping rather than failing means the write simply continues once resume sets
				// the track playing again.
				if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
				{
					/* we are currently paused, cannot write */
					try
					{
						TTSLog.info("AudioTrack waiting for resume. retry writing in 250ms...");
						Thread.sleep(250);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace(); // currently ignoring
					}
					continue;
				}
				
				TTSLog.info("AudioTrack: writing " + limit + " bytes");
				int ret = mAudioTrack.write(data, written, limit);
								
				TTSLog.info("AudioTrack: written " + ret + " bytes");
				
				if (ret < 0)
				{
					TTSLog.error("write failed. error = " + ret);
					return;
				}
				written += ret;
				remaining -= ret;
				break;
			}
		}
	}

	public void cancel()
	{
		synchronized (this)
		{
			mCanceled = true;
		}
	}

	public boolean isCanceled()
	{
		synchronized (this)
		{
			return mCanceled;
		}
	}

	@Override
	public void onMarkerReached(AudioTrack audioTrack)
	{
		callOnCompletion();
	}

	@Override
	public void onPeriodicNotification(AudioTrack audioTrack)
	{
		/* not used */
	}

	@Override
	public void run()
	{
		// Holding the TTSEngine class lock for the whole run serializes sessions. A new session's
		// run waits until the previous one has called endSynthesize.
		synchronized (TTSEngine.class)
		{
			TTSLog.info(this + ": run");

			// The handler ties marker callbacks to the main looper, so onCompletion reaches the
			// Player there rather than on this thread.
			mAudioTrack.setPlaybackPositionUpdateListener(this, new Handler(Looper.getMainLooper()));
			write(new byte[WARMUP_BUFFER_SIZE]);

			// Counts the warm-up bytes as well, since they were written to the same track before
			// the marker is placed.
			int totalBufferSize = WARMUP_BUFFER_SIZE;

			mEngine.startSynthesize(mText);
			while (!mEngine.isCompleted() && !isCanceled())
			{
				byte[] data = mEngine.synthesizeNextFrame();
				
				if (data == null)
				{
					TTSLog.error("engine returned null");
					callOnError();
					break;
				}

				totalBufferSize += data.length;
				// Example: 60000 warm-up bytes plus frames totalling 100000 bytes make 160000
				// bytes, so the marker goes at frame 80000, where the last synthesized sample
				// ends.
				if (mEngine.isCompleted())
				{
					// 16-bit mono: two bytes per frame
					int sizeInFrames = (totalBufferSize / 2);
					mAudioTrack.setNotificationMarkerPosition(sizeInFrames);
				}
				write(data);
			}

			// Runs after cancel and after errors too; write returns at once when canceled.
			write(new byte[BUFFER_SIZE]);
			
			if (isCanceled())
			{
				TTSLog.info(this + ": canceled");
			}
			mEngine.endSynthesize();
			// Drops this synthesizer's reference. The native track is freed here only if the
			// Player has already released its own.
			mAudioTrack.release();
			mAudioTrack = null;
			TTSLog.info(this + ": exit");
		}
	}

	public void setListener(Listener listener)
	{
		synchronized (this)
		{
			mListener = listener;
		}
	}
}
