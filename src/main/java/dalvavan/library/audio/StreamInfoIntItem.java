package dalvavan.library.audio;

/**
 * A named int value. It serialises as an element named by name, holding the value, for example
 * <id>0</id>.
 */
public class StreamInfoIntItem {
    protected String name;
    private int mValue;

    public StreamInfoIntItem(String name, int value) {
        this.name = name;
        mValue = value;
    }

    public StreamInfoIntItem(String name) {
        this(name, 0);
    }

    public void set(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }

    @Override
    public String toString() {
        return "<" + name + ">" + mValue + "</" + name + ">";
    }
}
