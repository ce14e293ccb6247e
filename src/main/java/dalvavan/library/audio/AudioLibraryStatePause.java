package dalvavan.library.audio;

/**
 * Pausing released the player, so play restarts the current stream and stop uses the default.
 */
final class AudioLibraryStatePause extends AudioLibraryStates
{
/** 
 * AudioCube library - Pause state
 */
    public AudioLibraryStatePause()
    {
        super(IState.PAUSE_STATE, IState.PAUSE_STATE_STRING);
    }

    /**
     * Already paused, so this returns PAUSE without touching the player.
     */
    public int pause()
    {
        // Stay in same state
        return IState.PAUSE_STATE;
    }

}
