package dalvavan.player;

import com.dalvavan.player.component.ByteArray;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Image;

/**
 * One cached resource of the player: its resolved URL, its content (bytes, decoded content,
 * BROKEN_RES after a failed read, or null while loading) and the count of its users.
 * RemoteObjects are compared by identity.
 */
public class RemoteObject implements Image, ByteArray {
    /**
     * Content of a resource whose read or decoding failed.
     */
    public static final Object BROKEN_RES = new Object();

    // source of the ids given to objects created without one
    private static int _nextID = 0;

    private final String _url;
    private final boolean _decodeRequired;
    private volatile Object _content;

    // all users, and among them the resource elements
    private int _count;
    private int _resourceElementCount;

    private boolean _pclFetchOnly;
    private boolean _lockInPersistentCache;
    private Component _fetchListener;
    private int _id;

    public RemoteObject(String url, boolean decodeRequired) {
        _url = url;
        _decodeRequired = decodeRequired;
    }

    public String getURL() {
        return _url;
    }

    /**
     * True if the bytes read must be decoded (into an image or a sound) before use.
     */
    public boolean isDecodeRequired() {
        return _decodeRequired;
    }

    public Object getContent() {
        return _content;
    }

    public void setContent(Object content) {
        _content = content;
    }

    // implementation of Image
    public Object getAvailableContent() {
        final Object content = _content;
        return (content != BROKEN_RES) ? content : null;
    }

    // implementation of ByteArray
    public byte[] data() {
        final Object content = _content;
        return (content instanceof byte[]) ? (byte[]) content : null;
    }

    public int length() {
        final byte[] data = data();
        return (data != null) ? data.length : 0;
    }

    /**
     * Adds a user and returns the count of users before it. Resource elements only preload the
     * content, so they are also counted on their own.
     */
    public synchronized int incrCount(boolean resourceElement) {
        if (resourceElement) {
            _resourceElementCount++;
        }
        return _count++;
    }

    /**
     * Removes a user and returns the count of users left.
     */
    public synchronized int decrCount(boolean resourceElement) {
        if (resourceElement) {
            _resourceElementCount--;
        }
        return --_count;
    }

    public synchronized int getCount() {
        return _count;
    }

    /**
     * True while a user other than a resource element holds the object, so arrived content is
     * to be shown or played.
     */
    public synchronized boolean isActive() {
        return _count - _resourceElementCount > 0;
    }

    public void setPCLFetchOnly(boolean pclFetchOnly) {
        _pclFetchOnly = pclFetchOnly;
    }

    /**
     * True if the object is only fetched into the persistent cache.
     */
    public boolean getPCLFetchOnly() {
        return _pclFetchOnly;
    }

    public void setLockInPersistentCache(boolean lockInPersistentCache) {
        _lockInPersistentCache = lockInPersistentCache;
    }

    public boolean getLockInPersistentCache() {
        return _lockInPersistentCache;
    }

    public void setFetchListener(Component fetchListener) {
        _fetchListener = fetchListener;
    }

    /**
     * The component told about the progress of a persistent cache fetch.
     */
    public Component getFetchListener() {
        return _fetchListener;
    }

    /**
     * A negative id gives the object a new id of its own.
     */
    public void setID(int id) {
        if (id < 0) {
            synchronized (RemoteObject.class) {
                id = _nextID++;
            }
        }
        _id = id;
    }

    public int getID() {
        return _id;
    }

    public Integer getIntegerID() {
        return new Integer(_id);
    }
}
