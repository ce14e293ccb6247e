package dalvavan.library.audio;

/**
 * One URL of a stream with its type information. Serialises as a streamdata element holding the
 * url element and then the streamtypeinfo element.
 */
public class StreamData {
    private String mUrl;
    private StreamTypeInfo mTypeData;

    public StreamData() {
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTypeData(StreamTypeInfo typeData) {
        mTypeData = typeData;
    }

    public StreamTypeInfo getTypeData() {
        return mTypeData;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<streamdata>");
        sb.append("<url>" + mUrl + "</url>");
        sb.append(mTypeData.toString());
        sb.append("</streamdata>");
        return sb.toString();
    }
}
