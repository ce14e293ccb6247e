package dalvavan.library.audio;

/**
 * Set-up offered to the host before streaming.
 */
public interface IInit
{
    /** Selects the output, AudioLibraryImpl.destA2DP or AudioLibraryImpl.destSpeaker */
    void setDestination(int destination);
}
