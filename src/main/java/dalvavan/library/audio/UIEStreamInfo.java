package dalvavan.library.audio;

/**
 * Names for the codec and protocol ids that UIEStreamerInfo reports (si[2] and si[4]), and the
 * MIME type sent to MediaPlayer for a codec. An unknown id gives "" as its name and null as its
 * MIME type, so no Content-Type header is sent.
 */
public final class UIEStreamInfo {
    private static final int CODEC_PCM = 1;
    private static final int CODEC_MP3 = 2;
    private static final int CODEC_AAC = 3;
    private static final int CODEC_WEBMA = 12;

    private static final int PROTOCOL_HTTP = 1;
    private static final int PROTOCOL_SHOUTCAST = 2;

    private UIEStreamInfo() {
    }

    public static String getCodecString(int codec) {
        switch (codec) {
        case CODEC_PCM:
            return "PCM";
        case CODEC_MP3:
            return "MP3";
        case CODEC_AAC:
            return "AAC";
        case CODEC_WEBMA:
            return "WEBMA/MKV";
        default:
            return "";
        }
    }

    public static String getProtocolString(int protocol) {
        switch (protocol) {
        case PROTOCOL_HTTP:
            return "HTTP";
        case PROTOCOL_SHOUTCAST:
            return "SHOUTCAST";
        default:
            return "";
        }
    }

    /**
     * PCM is sent with its RIFF header, so it is served as WAVE.
     */
    public static String getContentTypeString(int codec) {
        switch (codec) {
        case CODEC_PCM:
            return "audio/wav";
        case CODEC_MP3:
            return "audio/mpeg";
        case CODEC_AAC:
            return "audio/aac";
        case CODEC_WEBMA:
            return "audio/webm";
        default:
            return null;
        }
    }
}
