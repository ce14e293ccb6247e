/*
 * Turns one text command line into a command code, plus a list of StreamInfo for addToPlaylist or
 * a position for setPosition. All parsing happens in the constructor; command(), position() and
 * getStreamInfoArray() read its results afterwards. Most commands must equal the whole line,
 * ignoring case. addToPlaylist must start the line and be followed by a pipe, setPosition may
 * appear anywhere, and getConfiguration is a prefix. A null or unrecognised line yields ERROR.
 */
package dalvavan.library.audio;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProcessCommandParameterParser
{
    public static final int                     ERROR = -1;
    public static final int                     ADDTOPLAYLIST = 1;
    public static final int                     GETSTATUS = 2;
    public static final int                     GETCONFIGURATION = 3;
    public static final int                     PLAY = 4;
    public static final int                     PAUSE = 5;
    public static final int                     RESETPLAYLIST = 6;
    public static final int                     SETPOSITION = 8;
    public static final int                     SKIP = 9;
    public static final int                     STOP = 10;
    public static final int                     DISABLEAUDIO = 11;
    public static final int                     ENABLEAUDIO = 12;
    public static final int                     GETPLAYLIST = 13;
    public static final int                     GETMETADATA = 14;
    public static final int                     GETVERSION = 15;
    static final Pattern addToPlaylistPattern = Pattern.compile("\\AaddToPlaylist\\|", Pattern.CASE_INSENSITIVE);
    /**
     * Searched anywhere in the line and tested before the exact-match commands after it, so a line
     * such as "getStatus setPosition" parses as SETPOSITION.
     */
    static final Pattern setPositionPattern = Pattern.compile("setPosition", Pattern.CASE_INSENSITIVE);
    static final Pattern posParamPattern = Pattern.compile("pos=\\\"(\\w+)\\\"", Pattern.CASE_INSENSITIVE);
    static final Pattern provideridPattern = Pattern.compile("providerid=\\\"([0-9]+)\\\"", Pattern.CASE_INSENSITIVE);
    /**
     * The character before "id" must not be r, so in providerid="7" id="3" only id="3" matches. An
     * id= at the very start of a section has no preceding character and is not matched, giving 0.
     */
    static final Pattern idPattern = Pattern.compile("[^r]id=\\\"([0-9]+)\\\"", Pattern.CASE_INSENSITIVE);
    /**
     * Lazy, so the URL ends at the first closing quote.
     */
    static final Pattern urlPattern = Pattern.compile("url=\\\"(.*?)\\\"", Pattern.CASE_INSENSITIVE);
    static final Pattern bitratePattern = Pattern.compile("bitrate=\\\"(\\w+)\\\"", Pattern.CASE_INSENSITIVE);

    private ArrayList<StreamInfo> streamInfoArray = new ArrayList<StreamInfo>();

    /**
     * Copies the list into a new array on each call; the StreamInfo objects themselves are shared.
     */
    public StreamInfo[] getStreamInfoArray()
    {
        return streamInfoArray.toArray(new StreamInfo[streamInfoArray.size()]);
    }

    public int command()
    {
        return mCommand;
    }
    
    public int position()
    {
        return parsedPosition;
    }

    private static final String findOne(Pattern pattern, String source)
    {
        Matcher m = pattern.matcher(source);
        return m.find() ? m.group(1) : "";
    }
    
    /**
     * Returns 0 when nothing matches or the captured text is not a valid int, such as pos="abc" or
     * a digit run beyond Integer.MAX_VALUE; parsing then carries on.
     */
    private static final int findOneInt(Pattern pattern, String source)
    {
        try
        {
            Matcher m = pattern.matcher(source);
            if (m.find())
            {
                return Integer.parseInt(m.group(1));
            }
        }
        catch (NumberFormatException e)
        {
            System.out.println(e.getMessage());
        }
        return 0;
    }
        
    private int mCommand;
    private int parsedPosition;
    
    /**
     * @param line command line to parse
     */
    ProcessCommandParameterParser(String line)
    {
        try
        {
        	if (line.compareToIgnoreCase("enableAudio") == 0) {
        		mCommand = ENABLEAUDIO;
        		return;
        	}
        	if (line.compareToIgnoreCase("disableAudio") == 0) {
        		mCommand = DISABLEAUDIO;
        		return;
        	}
            if (line.compareToIgnoreCase("getMetadata") == 0) {
                mCommand = GETMETADATA;
                return;
            }
            Matcher m = addToPlaylistPattern.matcher(line);
            if (m.find())
            {
                // Example: "addToPlaylist|a|b" leaves "a|b" and splits into two sections, and a
                // URL containing a pipe is cut the same way. A bare "addToPlaylist|" leaves an
                // empty string, which still splits into one empty section, giving one StreamInfo
                // with provider 0, id 0, an empty URL and bitrate 0.
                String[] sections = m.replaceFirst("").split("\\|");

                // Consecutive sections with the same provider and id are grouped into one StreamInfo
                StreamInfo prev = null;
                ArrayList<StreamData> streams = null;
                for (int i = 0; i < sections.length; i++)
                {
                    String s = sections[i];
                    int providerid = findOneInt(provideridPattern, s);
                    int id = findOneInt(idPattern, s);
                    int bitrate = findOneInt(bitratePattern, s);
                    String url = findOne(urlPattern, s);
                    
                    StreamData stream = new StreamData();
                    stream.setUrl(url);                    
                    stream.setTypeData(new StreamTypeInfo());
                    stream.getTypeData().setBitrate(bitrate);
                    
                    StreamInfo info;
                    // Example: sections (provider 1, id 5), (1, 5), (2, 5) give two StreamInfo,
                    // the first holding two StreamData. A later (1, 5) after (2, 5) starts a
                    // third, because only the previous group is compared.
                    if (prev  == null || prev.getProviderId() != providerid || prev.getId() != id)
                    {
                        info = new StreamInfo();
                        info.setProviderId(providerid);
                        info.setId(id);
                        streamInfoArray.add(info);
                        prev = info;
                        streams = new ArrayList<StreamData>();
                    }
                    else
                    {
                        info = prev;
                    }
                    streams.add(stream);
                    // The array is rebuilt from the group's list after each addition, so the
                    // StreamInfo holds every stream grouped so far.
                    info.setStreams(streams.toArray(new StreamData[streams.size()]));
                }                
                mCommand = ADDTOPLAYLIST;
                return;
            }
            if (setPositionPattern.matcher(line).find()) //cmd 8
            {
                // 0 when pos is absent or not a whole number.
                parsedPosition = findOneInt(posParamPattern, line);
                mCommand = SETPOSITION;
                return;
            }
            if (line.compareToIgnoreCase("getStatus") == 0) {
                mCommand = GETSTATUS;
                return;
            }
            if (line.compareToIgnoreCase("pause") == 0) {
                mCommand = PAUSE;
                return;
            }
            if (line.compareToIgnoreCase("play") == 0) {
                mCommand = PLAY;
                return;
            }
            if (line.compareToIgnoreCase("resetPlaylist") == 0) {
                mCommand = RESETPLAYLIST;
                return;
            }
            if (line.compareToIgnoreCase("skip") == 0) {
                mCommand = SKIP;
                return;
            }
            if (line.compareToIgnoreCase("stop") == 0) {
                mCommand = STOP;
                return;
            }
            if (line.compareToIgnoreCase("getPlaylist") == 0) {
                mCommand = GETPLAYLIST;
                return;
            }
            // Case-sensitive prefix in exactly two spellings; anything after it is ignored here.
            if (line.startsWith("getConfiguration") || line.startsWith("getconfiguration")) {
                mCommand = GETCONFIGURATION;
                return;
            }
            if (line.compareToIgnoreCase("getVersion") == 0) {
                mCommand = GETVERSION;
                return;
            }
        }
        catch (NullPointerException npe)
        {
            mCommand = ERROR;
        }
        // Reached only when no branch returned: either nothing matched or a null line threw a
        // NullPointerException.
        mCommand = ERROR;
    }
}
