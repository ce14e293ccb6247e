package components.data;

/**
 * A number kept as its text, so no precision is lost between parsing and printing. It is written
 * unquoted in the string form of a Hash or List, and as its text on the stream.
 */
public class Number {

	/** The text of the number; empty when the source was not a valid number. */
	String contents;

	public Number(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}

	/**
	 * The text of the number, so a list element compares by its contents.
	 */
	public String toString() {
		return contents;
	}
}
