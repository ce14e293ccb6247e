/*
 * Singleton front end of an Android audio streaming library. It keeps one process-wide playlist in
 * strmInfoArray, whose head entry is the stream that play, pause, skip and status act on, and it
 * forwards playback actions to the shared state machine stm. Most public methods log and call a
 * private Core method; most Core methods first refuse work when stm reports the disabled state,
 * then map stm's negative returns onto RET_* codes. processCommand offers the same operations
 * through a numbered command string and wraps each result in an XML reply. getInstance must be
 * called first, since it creates stm and the phone listener that pauses or stops playback while
 * the phone rings.
 */
package dalvavan.library.audio;

import android.content.Context;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only one instance exists, created by getInstance; the playlist, state machine and telephony
 * manager are static, so every caller shares them.
 */
public final class AudioLibraryImpl implements IInit, IAudio, IProcessCmd, IState {
    private static final String TAG = "AudioLibraryImpl";

    /**
     * Capability bits combined with OR; getCaps() & CAPS_AUTOMATIC_RESUME_AFTER_PHONE_CALL decides
     * whether a ringing phone pauses playback (bit set) or stops it (bit clear).
     */
    public static final int CAPS_NONE = 0x0000;
    public static final int CAPS_AUTOMATIC_RESUME_AFTER_PHONE_CALL = 0x0001;

    public static final int destA2DP = 0;
    public static final int destSpeaker = 1;

    /**
     * Result codes returned by the public API and written into the retcode element of
     * processCommand replies; RET_CODE_DISABLED is what most calls return while the library is
     * disabled.
     */
    public static final int RET_SUCCESS = 0;
    public static final int RET_INVALID_ARGS = 1;
    public static final int RET_DRIVER_NOT_FOUND = 2;
    public static final int RET_OPEN_FAILED = 3;
    public static final int RET_UNKNOWN_ERROR = 4;
    public static final int RET_START_FAILED = 5;
    public static final int RET_PAUSE_FAILED = 6;
    public static final int RET_INVALID_URL = 7;
    public static final int RET_INVALID_OPERAION = 8;
    public static final int RET_NO_COVERAGE = 9;
    public static final int RET_DEVICE_UNAVAILABLE = 10;
    public static final int RET_SET_POSITION_FAILED = 11;
    /**
     * A state value rather than a result: stm.getState() reports 500 while disabled, the same id
     * AudioLibraryStateDisabled passes to its parent.
     */
    public static final int RET_DISABLED = 500;
    public static final int RET_CODE_DISABLED = 12;

    /**
     * State values reported by stm.getState(), which getStatus also returns as its result.
     */
    public static final int RET_INITIALIZING = 110;
    public static final int RET_PLAY = 100;
    public static final int RET_PAUSE = 200;
    public static final int RET_STOP = 300;
    public static final int RET_READY = 400;

    private static final int AUDIO_LIBRARY_VERSION_MAJOR = 2;
    private static final int AUDIO_LIBRARY_VERSION_MINOR = 1;
    private static final String AUDIO_LIBRARY_VERSION_REVISION = "3.ff3e20a9a86c5c197e76733d9aa903760aa803da";

    /**
     * Fixed reply for any command that fails to parse or run; it names the command unknown and
     * carries retcode 1.
     */
    private static final String invalidArgsReturnString = "<return><cmd><cmdname>unknown</cmdname><retcode>" + RET_INVALID_ARGS + "</retcode><data></data></cmd></return>";
    @Deprecated
    public static final int PRVID_RESERVED = 0;
    @Deprecated
    public static final int PRVID_IHEART_RADIO = 1;
    @Deprecated
    public static final int PRVID_NPR = 2;
    @Deprecated
    public static final int PRVID_SUONO_DOLCE = 3;

    public static final int CODING_TYPE_NORMAL = 0;
    public static final int CODING_TYPE_SHOUTCAST = 1;
    public static final int CODING_TYPE_AAC = 2;

    private static AudioLibraryImpl instance = null;
    private static final String scheme = "uie-audio";
    /**
     * Playlist shared by all callers; index 0 is the current stream, skip removes it, and
     * resetPlaylist empties the list.
     */
    static ArrayList<StreamInfo> strmInfoArray = new ArrayList<StreamInfo>();
    private static TelephonyManager mTelManager;
    static AudioLibraryStateMachine stm;
    private int mCaps;
    /**
     * Set to 1 when a ringing phone paused playback, so that the next idle call state restarts the
     * head stream; it is cleared once used.
     */
    static int mRequestResume;

    //
    // delegation of state change event
    //
    private StateChangeListener stateChangeListener = null;

    public interface StateChangeListener {
        public void onStateChanged(int st, int stopReason);
    }

    /**
     * Holds a single listener; a later call replaces the earlier one, and passing null stops
     * delivery.
     */
    public void setOnStateChangedListener(StateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * Delivers the event about 500 ms later on a new Timer's background thread, not on the
     * caller's thread. Each call makes its own Timer, and the task cancels it so the timer thread
     * can end after this one run. The listener is read when the task runs, so one that was set or
     * cleared in the meantime is the one used.
     */
    public void notifyStateChange(final int st, final int stopReason) {
        final Timer timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override public void run() {
                        timer.cancel();
                        if (stateChangeListener != null) {
                            Log.i(TAG, "notifyStateChange st=" + st + ", stopReason=" + stopReason);
                            stateChangeListener.onStateChanged(st, stopReason);
                        }
                    } 
                }
                , 500 
                );
    }

    //
    // private constructor
    //
    private AudioLibraryImpl() {
        Log.i(TAG, "AudioLibraryImpl constructor");
        Log.i(TAG, "AudioLibrary Version: " + getVersion());
        mCaps = CAPS_AUTOMATIC_RESUME_AFTER_PHONE_CALL;
    }

    /* 
     * deprecated method; does nothing
     */
    @Deprecated public static void setLogLevel(int level) {
    }

    /* 
     * This method get a instance of AudioLibraryImpl class.
     *
     * @param context the context
     * @return AudioLibraryImpl instance
     */
    public static AudioLibraryImpl getInstance(Context context) {
        // Only the first call builds anything; the context passed on later calls is ignored.
        if (instance == null) {
            instance = new AudioLibraryImpl();

            IntentFilter intentFilter = new IntentFilter();

            Log.i(TAG, "call getInstance");
            // The state machine is given the instance, so it is built after the constructor has
            // returned.
            stm = new AudioLibraryStateMachine(context, instance);

            mTelManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The phone listener is registered once and stays for the life of the process.
            mTelManager.listen(new PhoneStateListener() {
                @Override public void onCallStateChanged(int state, String number) {
                    switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Only a playing stream is interrupted. Example: caps 0x0001 gives 0x0001
                        // & 0x0001 = 1, so the stream is paused and marked for resume; caps 0x0000
                        // gives 0, so the stream is stopped and not resumed.
                        if (stm.getState() == RET_PLAY) {
                            if ((instance.getCaps() & CAPS_AUTOMATIC_RESUME_AFTER_PHONE_CALL) == 0) {
                                Log.i(TAG, "phone is ringing. stop stream");
                                stm.stop(true);
                            } else {
                                Log.i(TAG, "phone is ringing. pause stream");
                                mRequestResume = 1;
                                stm.pause(true);
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // On hang-up, playback resumes only if the ringing branch paused it and
                        // the resume bit is still set; if the bit was cleared during the call, the
                        // pending request is dropped.
                        if ((instance.getCaps() & CAPS_AUTOMATIC_RESUME_AFTER_PHONE_CALL) > 0) {
                            if (mRequestResume == 1) {
                                Log.i(TAG, "phone is off. play stream");
                                mRequestResume = 0;
                                // The playlist may have been reset during the call, in which case
                                // the resume is skipped with a warning.
                                if (!strmInfoArray.isEmpty()) {
                                    stm.play(strmInfoArray.get(0));
                                } else {
                                    Log.w(TAG,"strmInfoArray is empty, hence could not resume playback.");
                                }
                            }
                        } else {
                            mRequestResume = 0;
                        }
                        break;
                    }
                }
            },PhoneStateListener.LISTEN_CALL_STATE);

        }
        return instance;
    }

    //
    // private core functions
    //
    private int addToPlaylistCore(StreamInfo streamInfo[]) {
        int result;
        // A disabled library refuses additions. An empty array returns RET_INVALID_ARGS at once;
        // otherwise the elements are appended after the current entries, in array order.
        if (stm.getState() == RET_DISABLED) {
            result = RET_CODE_DISABLED;
        } else {
            if (streamInfo.length == 0)
                return RET_INVALID_ARGS;

            try {
                for (StreamInfo info : streamInfo) {
                    strmInfoArray.add(info);
                }
                result = RET_SUCCESS;
            } catch (IllegalArgumentException e) {
                result = RET_INVALID_ARGS;
            }
        }
        return result;
    }

    /**
     * Returns the live shared list, not a copy, so any caller that changes it changes the
     * playlist.
     */
    private ArrayList<StreamInfo> getPlaylistCore() {
        return strmInfoArray;
    }

    private int disableAudioCore() {
        int retCode = RET_SUCCESS;
        // Disabling twice returns RET_CODE_DISABLED instead of calling into stm a second time.
        if (stm.getState() == RET_DISABLED) {
            retCode = RET_CODE_DISABLED;
        } else {
            if (stm.disableAudio() < 0)
                retCode = RET_INVALID_OPERAION;
        }
        return retCode;
    }

    private int enableAudioCore() {
        int retCode = RET_SUCCESS;
        // There is no disabled check here, because enabling is the way out of that state; a
        // negative stm result becomes RET_INVALID_OPERAION.
        if (stm.enableAudio() < 0)
            retCode = RET_INVALID_OPERAION;
        return retCode;
    }

    private int getStatusCore(StreamInfo streamInfo) {
        int result;

        // When a StreamInfo is given and the playlist is not empty, the head entry's fields are
        // copied into it. The return value is the raw state code, such as RET_PLAY (100) or
        // RET_DISABLED (500), not a RET_* result.
        if (streamInfo != null) {
            if (strmInfoArray.size() > 0) {
                streamInfo.copyFields(strmInfoArray.get(0)); 
            }
        }
        result = stm.getState();

        return result;
    }

    /**
     * Always plays the head of the playlist; an empty playlist and a negative stm.play result both
     * give RET_START_FAILED.
     */
    static int playCore() {
        int result = RET_SUCCESS;
        if (stm.getState() == RET_DISABLED) {
            result = RET_CODE_DISABLED;
        } else {
            if (strmInfoArray.size() > 0) {
                StreamInfo streamInfo = strmInfoArray.get(0);
                if (stm.play(streamInfo) < 0) {
                    result = RET_START_FAILED;
                }
            } else
                result = RET_START_FAILED;
        }
        return result;
    }

    private int pauseCore(StreamInfo streamInfo) {
        int result;

        if (stm.getState() == RET_DISABLED) {
            result = RET_CODE_DISABLED;
        } else { 
            // The caller's StreamInfo receives the head entry only when the pause succeeded.
            if (stm.pause(true) < 0) {
                result = RET_PAUSE_FAILED;
            } else {

                if (streamInfo != null) {
                    if (strmInfoArray.size() > 0)
                        streamInfo.copyFields(strmInfoArray.get(0)); 
                }

                result = RET_SUCCESS;
            }
        }

        return result;
    }

    private int resetPlaylistCore() {
        // The local list is cleared before stm is told. The method returns RET_SUCCESS even while
        // disabled.
        int result = RET_SUCCESS;
        strmInfoArray.clear();
        stm.resetPlaylist();
        return result;
    }

    private int setPositionCore(StreamInfo streamInfo) {
        int result;

        if (stm.getState() == RET_DISABLED) {
            result = RET_CODE_DISABLED;
        } else { 
            // Seeks to the position held by streamInfo, so the argument must not be null.
            if (stm.seek(streamInfo.getPos()) < 0) {
                result = RET_SET_POSITION_FAILED;
            } else {
                result = RET_SUCCESS;
            }
        }
        return result;
    }

    private int skipCore() {
        Log.i(TAG, "skipCore");
        int result; 

        if (stm.getState() == RET_DISABLED) {
            result = RET_CODE_DISABLED;
        } else {
            // The head is dropped even when playback is idle, so the next play starts from the
            // following entry.
            if (!strmInfoArray.isEmpty())
                strmInfoArray.remove(0);

            result = RET_SUCCESS;
            // Only a playing or initializing stream is restarted: it is stopped, and the new head,
            // if there is one, is played. Example: a playlist [A, B] playing A becomes [B] with B
            // playing, while a playlist [A] playing A becomes empty and stopped. Paused, ready and
            // stopped states only lose the head.
            switch (stm.getState()) {
            case RET_PLAY:
            case RET_INITIALIZING:
                stm.stop(true);
                if (!strmInfoArray.isEmpty()) {
                    if (stm.play(strmInfoArray.get(0)) < 0) {
                        result = RET_START_FAILED;
                    }
                }
            case RET_READY:
            case RET_PAUSE:
            case RET_STOP:
                break;
            default:
                break;
            }
        }
        return result;
    }

    private int stopCore() {
        int result;

        if (stm.getState() == RET_DISABLED) {
            result = RET_CODE_DISABLED;
        } else {
            if (stm.stop(true) < 0) {
                result = RET_PAUSE_FAILED;
            } else {
                result = RET_SUCCESS;
            }
        }
        return result;
    }

    private String[] InfoCore() {
        return stm.info();
    }

    /**
     * Builds <metadata><title>…</title><artist>…</artist></metadata>, with stm's item 0 as the
     * title and item 1 as the artist; a missing item leaves its element empty. One charset,
     * detected over both items together, decodes each item.
     */
    private String getStreamMetadataCore() {
        String ret = "<metadata>";
        byte metadata[][] = stm.getStreamMetadata();
        String metadataCharEncoding = null;

        if (metadata != null) {
            metadataCharEncoding = getMetadataCharEncoding(metadata);
        }

        ret += "<title>";
        if (metadata[0] != null) {
            ret += normalizeMetadataItem(metadata[0], metadataCharEncoding);
        }
        ret += "</title>";
        ret += "<artist>";
        if (metadata[1] != null) {
            ret += normalizeMetadataItem(metadata[1], metadataCharEncoding);
        }
        ret += "</artist>";
        ret += "</metadata>";

        return ret;
    }

    /**
     * Returns the first candidate charset under which decoding the concatenated items and encoding
     * them again gives back the same bytes, or null when no candidate matches or there are no
     * bytes. Earlier entries win when several match; for example, plain ASCII bytes round-trip
     * under UTF-8, so UTF-8 is picked.
     */
    private String getMetadataCharEncoding(byte[][] inMetadataBytes) {
        String source_encoding[] = { "UTF-8", "UTF-16LE", "Shift_JIS", "EUC-JP" };
        String ret = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // Null items are skipped, so a missing field does not block detection for the other
            // one.
            for (int i=0; i < inMetadataBytes.length; i++) {
                if (inMetadataBytes[i] != null) {
                    baos.write(inMetadataBytes[i]);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "EXCEPTION(getMetadataCharEncoding): " + e);
        }
        byte concat_metadata[] = baos.toByteArray();

        if (concat_metadata.length > 0) {
            for (int i=0; i<source_encoding.length; i++) {
                try {
                    Charset charset = Charset.forName(source_encoding[i]);
                    String s = new String(concat_metadata, source_encoding[i]);
                    ByteBuffer b = charset.encode(s);
                    // Comparing lengths first rules out most mismatches before the byte-by-byte
                    // comparison.
                    if (b.limit() == concat_metadata.length) {
                        byte[] reverted_byte = new byte[b.limit()];
                        if (reverted_byte != null) {
                            b.get(reverted_byte, 0, b.limit());
                            if (Arrays.equals(reverted_byte, concat_metadata)) {
                                Log.i(TAG, "FOUND CHARSET: " + source_encoding[i]);
                                ret = new String(source_encoding[i]);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // An unsupported charset or a failed conversion just moves on to the next
                    // candidate.
                    Log.i(TAG, "EXCEPTION(getMetadataCharEncoding): " + e);
                }
            }
        }

        return ret;
    }

    /**
     * Decodes with the detected charset, falling back to the platform default charset when none
     * was found or decoding throws. It then escapes the five XML special characters so the text
     * can sit inside the reply XML. Example: Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
     */
    private String normalizeMetadataItem (byte[] inBytes, String encoding) {
        String ret = null;

        if (encoding != null) {
            try {
                ret = new String(inBytes, encoding); 

            } catch (Exception e) {
                Log.i(TAG, "EXCEPTION(normalizeMetadataItem): " + e);
            }
        }

        if (ret == null) {
            ret = new String(inBytes); 
        }

        // '&' must be replaced first. Otherwise the '&' in the entities added below would be
        // escaped again, for example into "&amp;quot;".
        if (ret.indexOf('&') > -1) {
            ret = ret.replace("&", "&amp;");
        }
        if (ret.indexOf('"') > -1) {
            ret = ret.replace("\"", "&quot;");
        }
        if (ret.indexOf('\'') > -1) {
            ret = ret.replace("'", "&apos;");
        }
        if (ret.indexOf('<') > -1) {
            ret = ret.replace("<", "&lt;");
        }
        if (ret.indexOf('>') > -1) {
            ret = ret.replace(">", "&gt;");
        }

        return ret;
    }

    //
    // public interface
    //
    @Override public int addToPlaylist(StreamInfo streamInfo[]) {
        return addToPlaylistCore(streamInfo);
    }

    /**
     * Wraps one URL and coding type (a CODING_TYPE_* value) into a single-stream StreamInfo and
     * appends it through the array overload; the result code of that call is discarded.
     */
    public void addToPlaylist(String url, int codingType) {
        StreamInfo strInfo[] = new StreamInfo[1];
        strInfo[0] = new StreamInfo();
        StreamData data[] = new StreamData[1];
        data[0] = new StreamData();
        data[0].setUrl(url);
        strInfo[0].setStreams(data);

        strInfo[0].getStreams()[0].setTypeData(new StreamTypeInfo());
        strInfo[0].getStreams()[0].getTypeData().setCodingType(codingType);

        addToPlaylist(strInfo);
    }

    @Override public StreamInfo[] getPlaylist() {
        Log.i(TAG, "call getPlaylist");
        ArrayList<StreamInfo> streams = getPlaylistCore();

        // Copies the references into a new array, so changing the array leaves the playlist alone,
        // though the StreamInfo objects themselves are shared.
        StreamInfo[] strInfo = new StreamInfo[streams.size()];
        for (int i = 0; i < strInfo.length; i++) {
            strInfo[i] = streams.get(i);
        }
        return strInfo;
    }

    @Override public int disableAudio() {
        Log.i(TAG, "call disableAudio");
        int ret = disableAudioCore();
        Log.i(TAG, "disableAudio returns " + ret);
        return ret;
    } 

    @Override public int enableAudio() {
        Log.i(TAG, "call enableAudio");
        int ret = enableAudioCore();
        Log.i(TAG, "enableAudio returns " + ret);
        return ret;
    }

    @Deprecated @Override public StreamTypeInfo[] getConfiguration(String protocol) {
        Log.i(TAG, "getConfiguration is deprecated");
        return null;
    }

    @Override public int getStatus(StreamInfo streamInfo) {
        return getStatusCore(streamInfo);
    }

    @Override public int play() {
        Log.i(TAG, "play");

        int ret = playCore();
        Log.i(TAG, "play returns " + ret);
        return ret;
    }

    @Override public int pause(StreamInfo streamInfo) {
        Log.i(TAG, "pause");
        return pauseCore(streamInfo);
    }

    @Override public int resetPlaylist() {
        Log.i(TAG, "resetPlaylist");
        int ret = resetPlaylistCore();
        Log.i(TAG, "resetPlaylist returns " + ret);
        return ret;
    }

    @Override public int setPosition(StreamInfo streamInfo) {
        Log.i(TAG, "setPosition");
        return setPositionCore(streamInfo);
    }

    @Override public int skip(StreamInfo streamInfo) {
        Log.i(TAG, "skip");

        int ret = skipCore();

        // The caller's StreamInfo gets the new head after the skip; if the playlist is now empty,
        // it is left unchanged.
        if (streamInfo != null && !strmInfoArray.isEmpty())
            streamInfo.copyFields(strmInfoArray.get(0));

        return ret;
    }

    @Override public int stop(StreamInfo streamInfo) {
        Log.i(TAG, "stop");
        return stopCore();
    }

    @Override public String getMetadata() {
        Log.i(TAG, "getMetadata");
        String ret = "";
        byte[][] metadata = stm.getStreamMetadata();
        // Returns an empty string unless stm has a title or an artist and info()[0] is non-empty;
        // otherwise the result is info()[0], a colon and the escaped metadata XML.
        if (metadata[0] != null || metadata[1] != null) {
            String[] info = stm.info();
            if (info[0].length() > 0) {
                ret = info[0] + ":" + getStreamMetadataCore();
            }
        }
        return ret;
    }

    @Override public String[] info() {
        Log.i(TAG, "info");
        return InfoCore();
    }

    @Override public String getVersion() {
        // The result has the form major.minor.revision, here 2.1 followed by the revision string.
        String version = AUDIO_LIBRARY_VERSION_MAJOR + "." + AUDIO_LIBRARY_VERSION_MINOR;
        if (AUDIO_LIBRARY_VERSION_REVISION != null) {
            version = version + "." + AUDIO_LIBRARY_VERSION_REVISION;
        } 
        return version;
    }

    @Override public void setCaps(int caps) {
        // Capabilities are held by stm; before getInstance has created it, setCaps does nothing
        // and getCaps reports 0 (CAPS_NONE).
        if (stm != null) {
            stm.setCaps(caps);
        }
    }

    @Override public int getCaps() {
        int ret = 0;
        if (stm != null) {
            ret = stm.getCaps();
        }
        return ret;
    }

    @Override public void setDestination(int destination) {
        Log.i(TAG, "call setDestination");
    }

    @Deprecated @Override public String getScheme() {
        Log.i(TAG, "call getScheme");
        Log.i(TAG, "getScheme returns " + scheme);
        return scheme;
    }

    @Deprecated @Override public String processCommand(URI uri, String header, String command) {
        return processCommand(command);
    }

    /**
     * Parses the string, dispatches on the command number and returns
     * <return><cmd>…</cmd></return>, whose inner part normally holds cmdname, retcode and data
     * elements. An unknown number, an empty addToPlaylist, or an IndexOutOfBounds, NullPointer or
     * IllegalArgument exception while running a command yields invalidArgsReturnString instead;
     * other exceptions propagate to the caller.
     */
    @Override public String processCommand(String processCmdString) {
        Log.i(TAG, "call New processCommand:" + processCmdString);

        ProcessCommandParameterParser pcpp = new ProcessCommandParameterParser(processCmdString);

        int pCmdNum = pcpp.command();
        int retCode = RET_SUCCESS;
        String ret = null;
        StringBuffer xmlSb = new StringBuffer();

        Log.i(TAG, "New processCommand number is " + pCmdNum);

        try {
            if (pCmdNum == 1) {
                // Command 1 (addToPlaylist) appends the parsed entries straight to the shared
                // playlist and echoes each one in the reply.
                StreamInfo[] streamInfo = pcpp.getStreamInfoArray();

                if (streamInfo.length == 0) {
                    throw new IllegalArgumentException();
                }

                retCode = RET_SUCCESS;
                xmlSb.append("<cmdname>addToPlaylist</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");
                xmlSb.append("<data>");
                xmlSb.append("<streaminfos><playlist>");
                for (StreamInfo curStmInfo : streamInfo) {
                    xmlSb.append(curStmInfo.toString());
                    strmInfoArray.add(curStmInfo);
                }
                xmlSb.append("</playlist></streaminfos>");
                xmlSb.append("</data>");
            } else if (pCmdNum == 11) {
                retCode = disableAudioCore();
                xmlSb.append("<cmdname>disableAudio</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");
                xmlSb.append("<data></data>");
            } else if (pCmdNum == 12) {
                retCode = enableAudioCore();
                xmlSb.append("<cmdname>enableAudio</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");
                xmlSb.append("<data></data>");
            } else if (pCmdNum == 3) {
                xmlSb.append("<cmdname>getConfiguration</cmdname>");
                // This reply carries no retcode element.
                xmlSb.append("<data></data>");
            } else if (pCmdNum == 13) {
                ArrayList<StreamInfo> streamInfo = getPlaylistCore();

                xmlSb.append("<cmdname>getPlaylist</cmdname>");
                xmlSb.append("<data>");
                xmlSb.append("<streaminfos><playlist>");
                for (StreamInfo curStmInfo : streamInfo) {
                    xmlSb.append(curStmInfo.toString());
                }
                xmlSb.append("</playlist></streaminfos></data>");
            } else if (pCmdNum == 2) {
                // With an empty playlist, the reply carries retcode 0 and empty data. Otherwise
                // retcode is the current state code, which is also stored as the head entry's
                // status before that entry is serialized.
                StreamInfo curStmInfo = null; 
                retCode = 0;// success
                if (strmInfoArray.size() > 0) {
                    curStmInfo = strmInfoArray.get(0);
                    retCode = getStatusCore(curStmInfo);
                }
                xmlSb.append("<cmdname>getStatus</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");
                xmlSb.append("<data>");
                if (curStmInfo != null) {              
                    curStmInfo.setStatusCode(retCode);
                    xmlSb.append(curStmInfo.toString());
                }
                xmlSb.append("</data>");
            } else if (pCmdNum == 4) {
                retCode = playCore();
                xmlSb.append("<cmdname>play</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");
                xmlSb.append("<data></data>");
            } else if (pCmdNum == 5) {
                // With an empty playlist, no pause is attempted and retcode stays RET_SUCCESS.
                StreamInfo curStmInfo = null;
                if (!strmInfoArray.isEmpty()) {
                    curStmInfo = strmInfoArray.get(0);
                    retCode = pauseCore(curStmInfo);
                }
                xmlSb.append("<cmdname>pause</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");

                xmlSb.append("<data>");
                if (curStmInfo != null) {              
                    xmlSb.append(curStmInfo.toString());
                }
                xmlSb.append("</data>");
            } else if (pCmdNum == 6) {
                retCode = resetPlaylistCore();
                xmlSb.append("<cmdname>resetPlaylist</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");
                xmlSb.append("<data></data>");
            } else if (pCmdNum == 8) {
                StreamInfo curStmInfo = null;
                // The parsed position is written into the head entry before seeking, so it stays
                // there whether or not the seek succeeds; with an empty playlist, the seek is
                // skipped and success is reported.
                if (!strmInfoArray.isEmpty()) {
                    curStmInfo = strmInfoArray.get(0);
                    curStmInfo.setPos(pcpp.position());
                    retCode = setPositionCore(curStmInfo);
                }
                xmlSb.append("<cmdname>setPosition</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");

                xmlSb.append("<data>");
                if (curStmInfo != null) {              
                    xmlSb.append(curStmInfo.toString());
                }
                xmlSb.append("</data>");
            } else if (pCmdNum == 9) {
                retCode = skipCore();
                xmlSb.append("<cmdname>skip</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");

                // The data element shows the new head after the skip.
                xmlSb.append("<data>");
                if (!strmInfoArray.isEmpty()) {
                    StreamInfo curStmInfo = strmInfoArray.get(0);
                    xmlSb.append(curStmInfo.toString());
                }
                xmlSb.append("</data>");
            } else if (pCmdNum == 10) {
                retCode = stopCore();
                xmlSb.append("<cmdname>stop</cmdname>");
                xmlSb.append("<retcode>" + String.valueOf(retCode) + "</retcode>");

                xmlSb.append("<data>");
                if (!strmInfoArray.isEmpty()) {
                    StreamInfo curStmInfo = strmInfoArray.get(0);
                    xmlSb.append(curStmInfo.toString());
                }
                xmlSb.append("</data>");
            } else if (pCmdNum == 14) {
                // With an empty playlist, the cmd element is left empty. Otherwise the metadata
                // element sits beside data, not inside it, and retcode is always 0.
                if (!strmInfoArray.isEmpty()) {
                    xmlSb.append("<cmdname>getMetadata</cmdname>");
                    xmlSb.append("<retcode>0</retcode>");
                    xmlSb.append(getStreamMetadataCore());
                    xmlSb.append("<data>");
                    if (!strmInfoArray.isEmpty()) {
                        StreamInfo curStmInfo = strmInfoArray.get(0);
                        xmlSb.append(curStmInfo.toString());
                    }
                    xmlSb.append("</data>");
                }
            } else if (pCmdNum == 15) {
                // bldcfg needs at least three entries; with fewer, the IndexOutOfBoundsException
                // produces the invalid-args reply.
                String bldcfg[] = stm.getBuildConfiguration();
                xmlSb.append("<cmdname>getVersion</cmdname>");
                xmlSb.append("<retcode>0</retcode>");
                xmlSb.append("<version>");
                xmlSb.append("<major>" + AUDIO_LIBRARY_VERSION_MAJOR + "</major>");
                xmlSb.append("<minor>" + AUDIO_LIBRARY_VERSION_MINOR + "</minor>");
                xmlSb.append("<revision>" + AUDIO_LIBRARY_VERSION_REVISION + "</revision>");
                xmlSb.append("</version>");
                xmlSb.append("<buildconf>");
                xmlSb.append("<date>" + bldcfg[0] + "</date>");
                xmlSb.append("<time>" + bldcfg[1] + "</time>");
                xmlSb.append("<options>");
                xmlSb.append("<option>" + bldcfg[2] + "</option>");
                xmlSb.append("</options>");
                xmlSb.append("</buildconf>");
            } else {
                // Unknown command numbers reuse the IndexOutOfBounds handler to produce the
                // invalid-args reply.
                throw new IndexOutOfBoundsException();
            }

        } catch (IndexOutOfBoundsException e) {
            ret = invalidArgsReturnString;
        } catch (NullPointerException e) {
            ret = invalidArgsReturnString;
        } catch (IllegalArgumentException e) {
            ret = invalidArgsReturnString;
        }

        // ret is still null only when no exception was caught.
        if (ret == null) {
            ret = "<return><cmd>" + xmlSb.toString() + "</cmd></return>";
        }

        Log.i(TAG, "processCommand returns " + ret);

        return ret;
    }

}
