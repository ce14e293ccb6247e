/*
 * Stop state; every inherited transition applies unchanged, so play here restarts the stream.
 */
package dalvavan.library.audio;

final class AudioLibraryStateStop extends AudioLibraryStates
{
/** 
 * AudioCube library - Stop state
 */
    public AudioLibraryStateStop()
    {
        super(IState.STOP_STATE, IState.STOP_STATE_STRING);
    }

}
