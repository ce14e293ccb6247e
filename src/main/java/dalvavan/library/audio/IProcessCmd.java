package dalvavan.library.audio;

import java.net.URI;

/**
 * Commands given as text lines. The reply is always an XML string.
 */
public interface IProcessCmd
{
    /** The URI scheme that names this library */
    @Deprecated
    String getScheme();

    /** Runs the command line given as command; uri and header are ignored */
    @Deprecated
    String processCommand(URI uri, String header, String command);

    /** Runs one command line and returns the reply */
    String processCommand(String processCmdString);

    /** Pauses current audio streaming, if any */
    int pause(StreamInfo stinfo);
}
