package components.data;

/**
 * A nested Hash or List value kept as its unparsed text. It is parsed only when the value is
 * reached through a path or a reference, and then replaced by the parsed container.
 */
public class DataStub {

	/** The text of the value, e.g. "{\"a\":1}" or "[1,2]". */
	String contents;

	public String toString() {
		return contents;
	}
}
