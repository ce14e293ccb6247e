package dalvavan.library.audio;

/**
 * These are the playlist and playback operations offered to the host. Stop and disable both end
 * the current streaming.
 */
public interface IAudio
{
    /** Adds the given streams to the playlist */
    int addToPlaylist(StreamInfo[] streaminfo);
    
    /** Stops current audio streaming, if any */
    int disableAudio();
    
    /** Allows starting a new stream */
    int enableAudio();

    /** get configuration */
    StreamTypeInfo[] getConfiguration(String param);
    
    /** getPlaylist */
    StreamInfo[] getPlaylist();
    
    /** play()
     * Start streaming audio */
    int play();
    
    /** Clears the playlist */
    int resetPlaylist();
    
    /** Sets the current playing position in the playlist */
    int setPosition(StreamInfo stinfo);
    
    /** Request audio library to stream the next message */
    int skip(StreamInfo stinfo);
    
    /** Stops current audio streaming, if any */
    int stop(StreamInfo stinfo);

    /** getStatus */
    int getStatus(StreamInfo stinfo);
    String getVersion();
    
    String[] info();

    // get & set capability
    void setCaps(int caps);
    int getCaps();
    
    /** getMetadata */
	String getMetadata();
}
