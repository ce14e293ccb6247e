/*
 * Plays one text entry at a time. play stops any earlier session, builds a reference-counted
 * AudioTrack and a Synthesizer, and runs the Synthesizer on a new thread that writes PCM into the
 * track. Pause and resume only toggle the track and the STOP/PLAY/PAUSE status; the synthesizer
 * keeps running, and its write loop waits while the track is not playing. All state is guarded by
 * this object's monitor. Synthesizer callbacks end the session through doStop, and callbacks from
 * a synthesizer that is no longer current are ignored.
 */
package dalvavan.library.tts;

import android.content.Context;

public final class Player implements Synthesizer.Listener
{
	/**
	 * playInfo is null whenever retCode is not 0.
	 */
	public static final class PlayResult
	{
		public final int retCode;
		public final PlayInfo playInfo;
		
		public PlayResult(int retCode, PlayInfo playInfo)
		{
			this.retCode = retCode;
			this.playInfo = playInfo;
		}
	}
	
	public static enum Status
	{
		STOP,
		PLAY,
		PAUSE
	}
	
	private final TTSEngine mEngine;
	
	private ReferenceCountedAudioTrack mAudioTrack;
	private Status mStatus;
	private Synthesizer mSynthesizer;
	private Thread mSynthesizerThread;
	
	/**
	 * Kept non-null while the status is PLAY or PAUSE. doPlay sets it together with PLAY, and
	 * doStop clears it with STOP.
	 */
	private TextEntry mCurrentEntry;
	
	public Player(Context context, TTSEngine engine)
	{
		TTSLog.info("TTSPlayer.<construct>()");
		
		this.mEngine = engine;
		
		this.mStatus = Status.STOP;
		
		this.mSynthesizer = null;
		this.mAudioTrack = null;
		this.mSynthesizerThread = null;
		
		this.mCurrentEntry = null; /* must NULL if STOP state */
	}
	
	private PlayInfo doGetPlayInfo()
	{
		TTSLog.info("TTSPlayer.doGetPlayInfo()");
		synchronized (this)
		{
			if (mStatus == Status.STOP)
			{
				return null;
			}
			
			if (mCurrentEntry == null)
			{
				TTSLog.error("doGetPlayInfo: mCurrentEntry null but playing or pausing, invalid state");
				return null;
			}
			
			final String entryId = mCurrentEntry.getEntryId();
			
			// fixed values, playback position is not tracked
			int duration = 1;
			int current = 0;
			return new PlayInfo(entryId, duration, current);
		}
	}
	
	private int doPause()
	{
		TTSLog.info("TTSPlayer.doPause()");
		
		synchronized (this)
		{
			// Only PLAY can be paused. From STOP or PAUSE it returns 5 and changes nothing.
			if (mStatus != Status.PLAY)
			{
				TTSLog.warn("doPause called, but not playing");
				return 5;
			}
			
			if (mAudioTrack != null)
			{
				mAudioTrack.pause();
			}
			mStatus = Status.PAUSE;
			return 0;
		}
	}
	
	private PlayResult doPlay(TextEntry currentEntry)
	{
		TTSLog.info("TTSPlayer.doPlay(" + currentEntry.getEntryId() + ")");

		synchronized (this)
		{
			if (currentEntry.getState() != TextEntry.State.TEXT_READY)
			{
				TTSLog.warn("doPlay: text not ready");
				return new PlayResult(4, null);
			}
			
			// Tears down the previous synthesizer, thread and track first. doStop also nulls
			// mCurrentEntry, so it has to run before the new entry is stored.
			doStop();
			
			mStatus = Status.PLAY;
			
			// The track starts with one reference, owned by the Player. The Synthesizer
			// constructor retains a second one, so the native track is freed only after both
			// doStop and the synthesizer's run have released it.
			mAudioTrack = Synthesizer.createAudioTrack();
			mSynthesizer = new Synthesizer(mEngine, currentEntry.getText(), mAudioTrack);
			mSynthesizer.setListener(this);
			mSynthesizerThread = new Thread(mSynthesizer);
			mCurrentEntry = currentEntry;

			// Set playing before the thread starts, because Synthesizer.write sleeps in 250 ms
			// steps for as long as the play state is not PLAYING.
			mAudioTrack.play();
			mSynthesizerThread.start();
			
			// Reentrant call under the same lock, after mCurrentEntry is set, so it returns info
			// for the new entry.
			PlayInfo info = doGetPlayInfo();
			return new PlayResult(0, info);
		}
	}
	
	private PlayResult doResume()
	{
		TTSLog.info("TTSPlayer.doResume()");
		
		synchronized (this)
		{
			if (mStatus != Status.PAUSE)
			{
				TTSLog.warn("doResume called, but not pausing");
				return new PlayResult(5, null);
			}
			
			if (mAudioTrack != null)
			{
				mAudioTrack.play();
			}
			
			mStatus = Status.PLAY;
			PlayInfo info = doGetPlayInfo();
			return new PlayResult(0, info);
		}
	}
	
	private void doStop()
	{
		TTSLog.info("TTSPlayer.doStop()");
		
		synchronized (this)
		{
			mStatus = Status.STOP;
			
			if (mSynthesizer != null)
			{
				// Clearing the listener first stops a canceled synthesizer from calling back into
				// this Player. cancel only sets a flag that the synthesizer thread polls.
				mSynthesizer.setListener(null);
				mSynthesizer.cancel();
				mSynthesizer = null;
			}
			
			if (mAudioTrack != null)
			{
				// Drops only the Player's reference. The synthesizer thread keeps its own until
				// run finishes.
				mAudioTrack.pause();
				mAudioTrack.release();
				mAudioTrack = null;
			}
			
			if (mSynthesizerThread != null)
			{
				mSynthesizerThread.interrupt();
				mSynthesizerThread = null;
			}
			
			mCurrentEntry = null;
		}
	}
	
	public PlayInfo getPlayInfo()
	{
		TTSLog.info("TTSPlayer.getPlayInfo()");
		
		return doGetPlayInfo();
	}
	
	public Status getStatus()
	{
		synchronized (this)
		{
			return mStatus;
		}
	}
	
	@Override
	public void onCompletion(Synthesizer synthesizer)
	{
		synchronized (this)
		{
			// onCompletion arrives on the main looper, so it can come after a newer play. The
			// identity check drops callbacks from a replaced synthesizer.
			if (synthesizer != mSynthesizer)
			{
				/* synthesizer already replaced/canceled */
				return;
			}
			TTSLog.info("TTSPlayer.onCompletion()");
			doStop();
		}
	}
	
	@Override
	public void onError(Synthesizer synthesizer)
	{
		synchronized (this)
		{
			if (synthesizer != mSynthesizer)
			{
				/* synthesizer already replaced or canceled */
				return;
			}
			TTSLog.info("TTSPlayer.onSynthesizeError()");
			
			TTSLog.error("TTSPlayer.onSynthesizeError called, stopping");
			doStop();
		}
	}
	
	public int pause()
	{
		TTSLog.info("TTSPlayer.pause()");
		return doPause();
	}
	
	public PlayResult play(TextEntry entry)
	{
		TTSLog.info("TTSPlayer.play(" + entry.getEntryId() + ")");
		return doPlay(entry);
	}
	
	public PlayResult resume()
	{
		TTSLog.info("TTSPlayer.resume()");
		return doResume();
	}

	/**
	 * Returns 0 even when nothing was playing, since doStop has no failure path.
	 */
	public int stop()
	{
		TTSLog.info("TTSPlayer.stop()");
		doStop();
		return 0;
	}
}
