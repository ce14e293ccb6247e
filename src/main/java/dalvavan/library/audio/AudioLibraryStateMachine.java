/*
 * Drives one audio player by handing each request to the current AudioLibraryStates object and
 * switching to the code it returns when that code is positive. Audio focus changes, call-state
 * changes, unplug broadcasts and player callbacks feed the same transitions. Each accepted change
 * goes to the client with a numeric stop reason, which later events read to decide whether to
 * resume: 201 after a transient focus loss, 202 after a ringing call. Focus and the unplug
 * receiver are taken in play and given back on stop, error and completion.
 */
package dalvavan.library.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class AudioLibraryStateMachine implements IState, IStopReason
{
    private static final String TAG = "AudioLibraryStateMachine";

    private UIEMediaPlayer mediaPlayer;
    private AudioLibraryImpl mClient;
    private AudioLibraryStates mState;
    /**
     * Last stop reason: 0 after play, 101 user stop, 102 focus lost, 103 ringing with pausing
     * disabled, 104 player error, 200 user pause, 201 transient focus loss, 202 ringing; player
     * completion leaves it unchanged.
     */
    private int mStopReason;
    /**
     * Capability bits; only the lowest bit (value 1) is read here, and it picks pause over stop
     * when the phone rings. Starts at 1.
     */
    private int mCaps;
    /**
     * Guards unregisterReceiver, which Android rejects for a receiver that is not registered.
     */
    private boolean mBroadcastReceiverRegistered;
    private AudioManager mAudioManager;
    private Context mContext;
    private static TelephonyManager mTelManager;
    
    // Audio Focus change listener
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i(TAG, "OnAudioFocusChangeListener.onAudioFocusChange(" + String.valueOf(focusChange) + ")");
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Regained focus undoes ducking while playing or starting; otherwise playback
                // resumes only when the last reason is 201, so a user pause (200) stays paused.
                if ((AudioLibraryStateMachine.this.getState() == IState.PLAY_STATE) || (AudioLibraryStateMachine.this.getState() == IState.INITIALIZING_STATE)) {
                    Log.i(TAG, "OnAudioFocusChangeListener.onAudioFocusChange - set volume to 1.0.");
                    AudioLibraryStateMachine.this.setVolume(1.0f, 1.0f);

                } else if (AudioLibraryStateMachine.this.mStopReason == 201) {
                    Log.i(TAG, "OnAudioFocusChangeListener.onAudioFocusChange - resume playback.");
                    AudioLibraryStateMachine.this.play(null);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Reason 102 is not 201, so a later gain will not resume; stop also releases focus
                // again.
                mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                if ((getState() == IState.PLAY_STATE) || (getState() == IState.INITIALIZING_STATE)) {
                    Log.i(TAG, "OnAudioFocusChangeListener.onAudioFocusChange - audio interruption happened.");
                    mStopReason = 102;
                    stop(false);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if ((getState() == IState.PLAY_STATE) || (getState() == IState.INITIALIZING_STATE)) {
                    Log.i(TAG, "OnAudioFocusChangeListener.onAudioFocusChange - audio interruption happened.");
                    // Set before pause(false), which leaves the reason alone, so the gain branch
                    // can resume.
                    mStopReason = 201;
                    pause(false);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if ((getState() == IState.PLAY_STATE) || (getState() == IState.INITIALIZING_STATE)) {
                    Log.i(TAG, "OnAudioFocusChangeListener.onAudioFocusChange - set volume to 0.1.");
                    // Ducks both channels to 0.1 without a state change; a later gain restores
                    // 1.0.
                    AudioLibraryStateMachine.this.setVolume(0.1f, 0.1f);
                }
                break;
            }
        }
    };

    private BroadcastReceiver mAudioRouteChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.i(TAG, "The audio route changed, stop audio streaming if needed");
                int state = getState();
                // Only PLAY, PAUSE and INITIALIZING react; other states ignore the broadcast.
                if ((state == IState.PLAY_STATE) || (state == IState.PAUSE_STATE) || (state == IState.INITIALIZING_STATE)) {
                    // The user unplugged: reason 101, so neither the micro server's replay (on 0)
                    // nor a focus gain (on 201) starts the stream again on the speaker.
                    stop(true);
                }
            }
        }
    };

    public AudioLibraryStateMachine(Context context, AudioLibraryImpl client)
    {
        this.mediaPlayer = new UIEMediaPlayer(context);
        this.mClient = client;
        this.mStopReason = 0;
        mCaps = 1;
        mBroadcastReceiverRegistered = false;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mContext = context;

        mTelManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        mTelManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Only a stream in PLAY is interrupted; with the lowest caps bit set it
                        // pauses as 202 so the idle branch can resume it, otherwise it stops as
                        // 103.
                        if (getState() == IState.PLAY_STATE) {
                            if ((mCaps & 1) == 0) {
                                Log.i(TAG, "phone is ringing. stop stream");
                                mStopReason = 103;
                                stop(false);
                            } else {
                                Log.i(TAG, "phone is ringing. pause stream");
                                mStopReason = 202;
                                pause(false);
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Resumes only if pausing is allowed and the reason is still 202 from the
                        // ringing branch.
                        if ((mCaps & 1) > 0) {
                            if (mStopReason == 202) {
                                Log.i(TAG, "phone is off. play stream");
                                play(null);
                            }
                        }
                        break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

        // Must come before changeStateTo, which reads the table that init fills; init also clears
        // the remembered stream shared by every instance.
        AudioLibraryStates.init(mediaPlayer);
        changeStateTo(IState.READY_STATE);
        notifyStateChange();

        // Register callbacks to the player
        mediaPlayer.setOnErrorListener(new Runnable() {
            // Player reported that it encountered an error
            @Override
            public void run() {
                Log.d(TAG, "onErrorListener");
                // State and reason 104 are both set before notifying, so the client sees them
                // together.
                changeStateTo(IState.STOP_STATE);
                mStopReason =  104;
                releaseFocusAndRouteReceiver();
                notifyStateChange();
            }
        });

        mediaPlayer.setOnPreparedListener(new Runnable() {
            // Player reported that it is ready for start playing
            @Override
            public void run() {
                Log.d(TAG, "onPreparedListener");
                changeStateTo(IState.PLAY_STATE);
                notifyStateChange();
            }
        });

        mediaPlayer.setOnCompletionListener(new Runnable() {
            // Player reported playeback completed or that stream was interrupted
            @Override
            public void run() {
                Log.d(TAG, "onCompletionListener");
                // Keeps the current stop reason, which is 0 unless something set it after play().
                changeStateTo(IState.STOP_STATE);
                releaseFocusAndRouteReceiver();
                notifyStateChange();
            }
        });
    }

    /**
     * Clears the reason and requests focus before asking the state. The base state logic returns
     * 110 (INITIALIZING) when the player accepts the given or remembered stream, and -1 otherwise,
     * as PLAY always does. The receiver is registered and the client told only on success.
     */
    public int play(StreamInfo streamInfo)
    {
        Log.d(TAG, "play() on " + mState.getName());
        mStopReason = 0;

        // Request Audio Focus
        mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        
        int st;
        // Shares the instance lock with the other transitions; receiver registration and the
        // client call run outside it.
        synchronized (this)
        {
            st = mState.play(streamInfo);
            if (st > 0)
            {
                changeStateTo(st);
            }
        }
        if (st > 0)
        {
            // Monitoring for audio route changes
            IntentFilter audioIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            mContext.registerReceiver(mAudioRouteChangeReceiver, audioIntentFilter);
            mBroadcastReceiverRegistered = true;
            notifyStateChange();
        }
        
        return st;
    }

    /**
     * Any positive result switches state and notifies, including READY's 400 for staying put.
     * userAction records 200 only in that case, while system pauses set their reason before
     * calling.
     */
    public int pause(boolean userAction)
    {
        Log.d(TAG, "pause() on " + mState.getName());
        int st;
        synchronized (this)
        {
            st = mState.pause();
            if (st > 0)
            {
                changeStateTo(st);
                if (userAction)
                	this.mStopReason = 200;
            }
        }
        if (st > 0)
        {
            notifyStateChange();
        }
        
        return st;
    }

    /**
     * Focus and the receiver are released even when the state refuses with -1; userAction records
     * 101 only when the stop is accepted.
     */
    public int stop(boolean userAction)
    {
        Log.d(TAG, "stop() on " + mState.getName());
        int st;
        synchronized (this)
        {
            st = mState.stop();
            if (st > 0)
            {
                changeStateTo(st);
                if (userAction)
                	this.mStopReason = 101;
            }
            
            releaseFocusAndRouteReceiver();
            
            Log.d(TAG, "AL now abandon audio focus");
        }
        if (st > 0)
        {
            notifyStateChange();
        }
        
        return st;
    }

    /**
     * Java monitors are reentrant, so stop can call this while holding the lock.
     */
    private synchronized void releaseFocusAndRouteReceiver()
    {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }
        if (mBroadcastReceiverRegistered) {
            mContext.unregisterReceiver(mAudioRouteChangeReceiver);
            mBroadcastReceiverRegistered = false;
        }
    }

    public String[] info()
    {
        return mState.info();
    }

    public int seek(int sec)
    {
        Log.d(TAG, "seek() on " + mState.getName());
        return mState.seek(sec);
    }

    /**
     * The base state stops the player, records STOP as the state before disabling and returns 500;
     * focus and the receiver stay as they are.
     */
    public int disableAudio()
    {
        Log.d(TAG, "disableAudio() on " + mState.getName());
        int st;
        synchronized (this)
        {
            st = mState.disableAudio();
            if (st > 0)
            {
                changeStateTo(st);
            }
        }
        if (st > 0)
        {
            notifyStateChange();
        }
        
        return st;
    }

    /**
     * The base state returns its own code, so the state stays the same but the client is still
     * notified.
     */
    public int enableAudio()
    {
        Log.d(TAG, "enableAudio() on " + mState.getName());
        int st;
        synchronized (this)
        {
            st = mState.enableAudio();
            if (st > 0)
            {
                changeStateTo(st);
            }
        }
        if (st > 0)
        {
            notifyStateChange();
        }
        
        return st;
    }

    public void setVolume(float leftVolume, float rightVolume)
    {
        Log.d(TAG, "setVolume() on " + mState.getName());
        mState.setVolume(leftVolume, rightVolume);
    }
    
    public int getState()
    {
        return mState.getState();
    }

    public void resetPlaylist()
    {
        mState.resetPlaylist();
    }
    
    /**
     * st must be one of the six codes init registered; any other code gives a null state, and the
     * log line then throws.
     */
    void changeStateTo(int st)
    {
        mState = AudioLibraryStates.getInstance(st);
        Log.d(TAG, "state -> " + mState.getName());
    }
    
    void notifyStateChange()
    {
        mClient.notifyStateChange(mState.getState(), mStopReason);
    }
    
    public byte[][] getStreamMetadata() {
        return mState.getStreamMetadata();
    }
    
    public String[] getBuildConfiguration() {
        return mediaPlayer.getBuildConfiguration();
    }
    
    public void setCaps(int caps) {
        mCaps = caps;
    }
    
    public int getCaps() {
        return mCaps;
    }
}
