package dalvavan.library.audio;

/**
 * Names for the codec and protocol ids that UIEStreamerInfo reports (si[2] and si[4]), and the
 * MIME type sent to MediaPlayer for a codec. The code fixes only two codec ids, 1 (PCM) and 12
 * (WEBMA/MKV), and no protocol id. Any other id gives "" as its name and null as its MIME type,
 * so no Content-Type header is sent.
 */
public final class UIEStreamInfo {
    private static final int CODEC_PCM = 1;
    private static final int CODEC_WEBMA = 12;

    private UIEStreamInfo() {
    }

    public static String getCodecString(int codec) {
        switch (codec) {
        case CODEC_PCM:
            return "PCM";
        case CODEC_WEBMA:
            return "WEBMA/MKV";
        default:
            return "";
        }
    }

    public static String getProtocolString(int protocol) {
        return "";
    }

    /**
     * PCM is sent with its RIFF header, so it is served as WAVE.
     */
    public static String getContentTypeString(int codec) {
        switch (codec) {
        case CODEC_PCM:
            return "audio/wav";
        case CODEC_WEBMA:
            return "audio/webm";
        default:
            return null;
        }
    }
}
