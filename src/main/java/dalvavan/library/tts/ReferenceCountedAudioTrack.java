/*
 * Wraps an AudioTrack with an owner count, so the Player and the synthesizer thread can each
 * release it on their own. The native track is released when the count reaches zero. All other
 * methods forward straight to the track without locking.
 */
package dalvavan.library.tts;

import android.media.AudioTrack;
import android.os.Handler;

@SuppressWarnings("deprecation")
public final class ReferenceCountedAudioTrack
{
	private final AudioTrack mAudioTrack;
	private int mRefCount;
	
	ReferenceCountedAudioTrack(AudioTrack audioTrack)
	{
		TTSLog.info("ReferenceCountedAudioTrack.<construct>(), audioTrack = " + audioTrack);
		mAudioTrack = audioTrack;
		// The creator holds the first reference, and each retain needs one matching release.
		mRefCount = 1;
	}
	
	@Override
	protected void finalize()
	{
		// Only logs a nonzero count; finalize never releases the track itself.
		if (mRefCount != 0)
		{
			TTSLog.error("ReferenceCountedAudioTrack: illegal refCount at finalize");
		}
	}
	
	public int getPlayState()
	{
		return mAudioTrack.getPlayState();
	}

	public int getState()
	{
		return mAudioTrack.getState();
	}

	public void pause()
	{
		mAudioTrack.pause();
	}

	public void play()
	{
		mAudioTrack.play();
	}
	
	public void release()
	{
		TTSLog.info("ReferenceCountedAudioTrack.release()");
		synchronized (this)
		{
			--mRefCount;
			// Only the step to zero frees the track. Example: 1 after Player creation, 2 after the
			// Synthesizer retains; the first release gives 1, and the second gives 0 and frees it.
			if (mRefCount == 0)
			{
				TTSLog.info("release AudioTrack " + mAudioTrack);
				mAudioTrack.release();
			}
		}
	}
	
	public void retain()
	{
		TTSLog.info("ReferenceCountedAudioTrack.retain()");
		synchronized (this)
		{
			++mRefCount;
		}
	}

	public void setNotificationMarkerPosition(int markerInFrames)
	{
		mAudioTrack.setNotificationMarkerPosition(markerInFrames);
	}
	
	public void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener listener, Handler handler)
	{
		mAudioTrack.setPlaybackPositionUpdateListener(listener, handler);
	}

	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes)
	{
		return mAudioTrack.write(audioData, offsetInBytes, sizeInBytes);
	}
}
