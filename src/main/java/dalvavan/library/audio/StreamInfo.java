/*
 * Holds one stream request (provider id, id, length, position, status code, stream index and an
 * array of StreamData) and renders it as nested XML-like tags. Each scalar sits in its own named
 * StreamInfoIntItem, so toString emits it through that item's own toString, and the class is
 * itself such an item named "streaminfo".
 */
package dalvavan.library.audio;

import java.util.ArrayList;

public class StreamInfo extends StreamInfoIntItem {
    private StreamInfoIntItem mProviderId = new StreamInfoIntItem("providerid", 0);
    private StreamInfoIntItem mId = new StreamInfoIntItem("id", 0);
    /**
     * Null until one of the setStreams overloads runs.
     */
    private StreamData[] mStreams;
    private StreamInfoIntItem mLength = new StreamInfoIntItem("length", 0);
    private StreamInfoIntItem mPos = new StreamInfoIntItem("pos", 0);
    private StreamInfoIntItem mStatusCode = new StreamInfoIntItem("statuscode", 0);
    private StreamInfoIntItem mStreamIndex = new StreamInfoIntItem("streamindex", 0);

    public StreamInfo() {
        super("streaminfo");
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<" + name + ">");

        sb.append(mProviderId.toString());
        sb.append(mId.toString());
        sb.append(mLength.toString());
        sb.append(mPos.toString());
        sb.append(mStatusCode.toString());
        sb.append(mStreamIndex.toString());

        sb.append("<streams>");
        // A null array is swapped for an empty one, so an instance without streams still prints an
        // empty streams element.
        for (StreamData sd : mStreams != null ? mStreams : new StreamData[0]) {
            sb.append(sd.toString());
        }
        sb.append("</streams>");

        sb.append("</" + name + ">");

        return sb.toString();
    }

    public void setProviderId(int providerId) {
        mProviderId.set(providerId);
    }

    public int getProviderId() {
        return mProviderId.get();
    }

    public void setId(int id) {
        mId.set(id);
    }

    public int getId() {
        return mId.get();
    }

    /**
     * Copies the list into a fresh array, so later changes to the list do not reach this instance;
     * an empty list gives a zero-length array.
     */
    public void setStreams(ArrayList<StreamData> streams) {
        mStreams = new StreamData[streams.size()];
        for (int i = 0; i < streams.size(); i++) {
            mStreams[i] = streams.get(i);
        }
    }

    /**
     * Keeps the caller's array itself rather than a copy, so changes to its elements show through
     * this instance.
     */
    public void setStreams(StreamData[] streams) {
        mStreams = streams;
    }

    /**
     * Fills the caller's list in place, discarding whatever it held before.
     */
    public void getStreams(ArrayList<StreamData> streams) {
        streams.clear();
        for (int i = 0; i < mStreams.length; i++)
            streams.add(mStreams[i]);
    }

    public StreamData[] getStreams() {
        return mStreams;
    }

    public void setLength(int length) {
        mLength.set(length);
    }

    public int getLength() {
        return mLength.get();
    }

    public void setPos(int pos) {
        mPos.set(pos);
    }

    public int getPos() {
        return mPos.get();
    }

    public void setStreamIndex(int streamIndex) {
        mStreamIndex.set(streamIndex);
    }

    public int getStreamIndex() {
        return mStreamIndex.get();
    }

    public void setStatusCode(int statusCode) {
        mStatusCode.set(statusCode);
    }

    public int getStatusCode() {
        return mStatusCode.get();
    }

    /**
     * Streams go through the array overload, so both instances end up sharing one array.
     */
    public void copyFields(StreamInfo from) {
        setProviderId(from.getProviderId());
        setId(from.getId());
        setStreams(from.getStreams());
        setLength(from.getLength());
        setPos(from.getPos());
        setStreamIndex(from.getStreamIndex());
    }
}
