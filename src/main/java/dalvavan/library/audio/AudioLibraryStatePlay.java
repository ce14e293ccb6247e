/*
 * Play state: keeps all inherited behaviour except play, which returns -1, so a repeated play
 * request changes nothing.
 */
package dalvavan.library.audio;

final class AudioLibraryStatePlay extends AudioLibraryStates
{
/** 
 * AudioCube library - Play state
 */
    public AudioLibraryStatePlay()
    {
        super(IState.PLAY_STATE, IState.PLAY_STATE_STRING);
    }
    
    public int play(StreamInfo streamInfo)
    {
        // Ignore request
        return -1;
    }
    
}
