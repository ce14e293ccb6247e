/*
 * Base for the state objects. Each state code maps to one shared instance in a static table filled
 * by init, and all instances share one static player, the remembered stream and
 * stateBeforeDisabled. Transition methods drive the player and return the next state code, or -1
 * to refuse; the caller switches state only on positive results. Subclasses override methods to
 * refuse or to stay put.
 */
package dalvavan.library.audio;

import java.util.HashMap;

public abstract class AudioLibraryStates implements IState
{
    protected final int defaultState;
    protected final String friendlyName;
    // mediaPlayer is the player element of AudioCube
    protected static UIEMediaPlayer mediaPlayer;
    // currentPlayingStream keeps a reference to the stream that is currently playing
    protected static StreamInfo currentPlayingStream;
    protected static int stateBeforeDisabled;
    // states is a Map used to keep references to various state of AudioCube
    private static HashMap<Integer, AudioLibraryStates> states;

    /**
     * Must run before getInstance; each call replaces all six instances and clears the remembered
     * stream and stateBeforeDisabled.
     */
    public static void init(UIEMediaPlayer mp)
    {
        if (states == null)
        {
            states = new HashMap<Integer, AudioLibraryStates>();
        }
        // states gets the information corresponding to all possible stated of AudioCube
        states.put(new Integer(IState.PLAY_STATE), new AudioLibraryStatePlay());
        states.put(new Integer(IState.PAUSE_STATE), new AudioLibraryStatePause());
        states.put(new Integer(IState.STOP_STATE), new AudioLibraryStateStop());
        states.put(new Integer(IState.READY_STATE), new AudioLibraryStateReady());
        states.put(new Integer(IState.INITIALIZING_STATE), new AudioLibraryStateInitializing());
        states.put(new Integer(IState.DISABLED_STATE), new AudioLibraryStateDisabled());
        mediaPlayer = mp;
        stateBeforeDisabled = 0;
        currentPlayingStream = null;
    }
    
    /**
     * Returns null for any code init did not register.
     */
    public static AudioLibraryStates getInstance(int st)
    {
        return states.get(new Integer(st));
    }

    public AudioLibraryStates(int defaultState, String name)
    {
        this.defaultState = defaultState;
        this.friendlyName = name;
    }

    public final int getState()
    {
        return defaultState;
    }

    public final String getName()
    {
        return friendlyName;
    }

    public final void resetPlaylist()
    {
        currentPlayingStream = null;
    }

    /**
     * A null argument replays the remembered stream. Example: play(s) succeeds, stores s and
     * returns 110; after a stop, play(null) restarts s; after resetPlaylist, play(null) returns
     * -1. The stream is remembered only when the player returns 0.
     */
    public int play(StreamInfo streamInfo)
    {
        int st;
        if (streamInfo == null)
        {
            streamInfo = currentPlayingStream;
        }

        if ((streamInfo != null) && (mediaPlayer.play(streamInfo) == 0))
        {
            currentPlayingStream = streamInfo;
            st = IState.INITIALIZING_STATE;
        }
        else
        {
            st = -1;
        }
        return st;
    }
    
    public int reset()
    {
        mediaPlayer.reset();
        return IState.READY_STATE;
    }
    
    public int pause()
    {
        mediaPlayer.pause();
        return IState.PAUSE_STATE;
    }
    
    public int stop()
    {
        mediaPlayer.stop();
        return IState.STOP_STATE;
    }
    
    public int seek(int sec)
    {
        mediaPlayer.seekTo(sec);
        return defaultState;
    }
    
    public int enableAudio()
    {
        return defaultState;
    }
    
    /**
     * Stops the player and records STOP as the state to return to, whatever the current state.
     */
    public int disableAudio() 
    {
        mediaPlayer.stop();
        stateBeforeDisabled = IState.STOP_STATE;
        return IState.DISABLED_STATE;
    }
    
    public String[] info()
    {
        return mediaPlayer.info();
    }

    public byte[][] getStreamMetadata() {
        return mediaPlayer.getStreamMetadata();
    }

    public void setVolume(float leftVolume, float rightVolume)
    {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }
}
