package dalvavan.library.audio;

/**
 * Format, bitrate, bit depth and coding type (a CODING_TYPE_ value of AudioLibraryImpl) of one
 * stream. The format is "mp3" and the other values 0 until they are set.
 */
public class StreamTypeInfo {
    private String mFormat = "mp3";
    private int mBitrate = 0;
    private int mBitdepth = 0;
    private int mCodingType = 0;

    public StreamTypeInfo() {
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void setCodingType(int codingType) {
        mCodingType = codingType;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<streamtypeinfo>");
        sb.append("<format>" + mFormat + "</format>");
        sb.append("<bitrate>" + mBitrate + "</bitrate>");
        sb.append("<bitdepth>" + mBitdepth + "</bitdepth>");
        sb.append("<codingtype>" + mCodingType + "</codingtype>");
        sb.append("</streamtypeinfo>");
        return sb.toString();
    }
}
