package dalvavan.library.audio;

final class AudioLibraryStateReady extends AudioLibraryStates
{
/** 
 * AudioCube library - Ready state
 */
    public AudioLibraryStateReady()
    {
        super(IState.READY_STATE, IState.READY_STATE_STRING);
    }

    /**
     * Nothing is loaded in READY, so seek is rejected.
     */
    public int seek(int sec)
    {
        return -1;
    }

    /**
     * This returns READY without touching the player, so callers still get a positive code and a
     * notification.
     */
    public int pause()
    {
        // Stay in same state
        return IState.READY_STATE;
    }

    public int stop()
    {
        // Stay in same state
        return IState.READY_STATE;
    }
    
}
