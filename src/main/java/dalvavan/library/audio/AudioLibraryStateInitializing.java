/*
 * Initializing state with id 110, matching RET_INITIALIZING: seek and play return -1, and all
 * other calls keep the AudioLibraryStates behavior.
 */
package dalvavan.library.audio;

//----------------------------------------
//State for Initializing
//----------------------------------------
final class AudioLibraryStateInitializing extends AudioLibraryStates {
    public AudioLibraryStateInitializing() {
        super(110, "INITIALIZING");
    }

    //----------------------------------------------------------
    // API
    //----------------------------------------------------------
    @Override public int seek(int sec) {
        return -1;
    }

    //
    // stream controll
    //
    @Override public int play(StreamInfo strmInfo) {
        return -1;
    }
}
