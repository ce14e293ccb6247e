/*
 * Disabled state with id 500: seek, play, pause and stop return -1, which AudioLibraryImpl maps to
 * failure codes, and disableAudio returns 500 again.
 */
package dalvavan.library.audio;

//----------------------------------------
//State for Disabled
//----------------------------------------
final class AudioLibraryStateDisabled extends AudioLibraryStates {
    public AudioLibraryStateDisabled() {
        super(500, "DISABLED");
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

    @Override public int pause() {
        return -1;
    }

    @Override public int stop() {
        return -1;
    }

    @Override public int disableAudio() {
        return 500;
    }

    @Override public int enableAudio() {
        // Returns the inherited stateBeforeDisabled value instead of a fixed state code.
        return stateBeforeDisabled;
    }
}
