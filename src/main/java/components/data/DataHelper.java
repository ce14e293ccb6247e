package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.Services;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers shared by Hash, List and their containers: value types and conversions, paths
 * into nested data, and the text form of the data.
 * 
 * The text form is the one HashContainer and ListContainer write: {"key":value,...} and
 * [value,...], strings quoted with backslash escapes, integers, numbers and booleans bare, and
 * null for no value. Nested hashes and lists are kept as DataStub text until they are reached.
 * 
 * A path names a value inside nested data: steps separated by '.' or '/', each a key, or an
 * index written as [n] (a bare number also indexes a list). The empty path names the root.
 * Example: "items[2].name".
 */
public final class DataHelper {

	private static final String NUMBER_PATTERN = "[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?";
	private static final String INTEGER_PATTERN = "[+-]?\\d+";

	private DataHelper() {
	}

	// ---------------------
	// types and conversions
	// ---------------------

	/**
	 * Type code of a value: -1 no value (null, Hash.NULL, NULL_INSTANCE), 0 string, 1 integer,
	 * 2 boolean, 3 other component, 4 hash, 5 list, 6 number. A DataStub has the type of its text.
	 */
	public static Integer getType(Object o) {
		int type = -1;
		if (o instanceof InterfaceReference) {
			o = ((InterfaceReference)o).getComponent();
		}
		if (o instanceof String) {
			type = InterfaceReference.API_STRING;
		} else if (o instanceof Integer) {
			type = InterfaceReference.API_INTEGER;
		} else if (o instanceof Boolean) {
			type = InterfaceReference.API_BOOL;
		} else if (o instanceof Number) {
			type = InterfaceReference.API_FLOAT;
		} else if (o instanceof Hash || o instanceof HashContainer) {
			type = InterfaceReference.API_HASH;
		} else if (o instanceof List || o instanceof ListContainer) {
			type = InterfaceReference.API_LIST;
		} else if (o instanceof DataStub) {
			String text = ((DataStub)o).contents != null ? ((DataStub)o).contents.trim() : "";
			if (text.startsWith("{")) {
				type = InterfaceReference.API_HASH;
			} else if (text.startsWith("[")) {
				type = InterfaceReference.API_LIST;
			}
		} else if (o instanceof Component) {
			type = InterfaceReference.API_COMPONENT;
		}
		return Integer.valueOf(type);
	}

	/**
	 * The value as a string. Numbers and stubs give their text, integers and booleans their
	 * decimal or true/false form, a hash or list its text form. No value gives "".
	 */
	public static String getObjectAsString(Object o) {
		if (o instanceof InterfaceReference) {
			o = ((InterfaceReference)o).getComponent();
		}
		String result = "";
		if (o instanceof String) {
			result = (String)o;
		} else if (o instanceof Number) {
			result = ((Number)o).contents;
		} else if (o instanceof DataStub) {
			result = ((DataStub)o).contents;
		} else if (o instanceof Integer || o instanceof Boolean || o instanceof DataContainer
				|| o instanceof DataComponent) {
			result = o.toString();
		}
		return result != null ? result : "";
	}

	/**
	 * The value as an Integer. Booleans give 1 or 0, text is parsed (a fraction is cut off), and
	 * anything else gives 0.
	 */
	public static Integer getObjectAsInteger(Object o) {
		if (o instanceof Integer) {
			return (Integer)o;
		}
		int result = 0;
		if (o instanceof Boolean) {
			result = ((Boolean)o).booleanValue() ? 1 : 0;
		} else if (o instanceof String || o instanceof Number) {
			result = (int)parseDouble(o.toString());
		}
		return Integer.valueOf(result);
	}

	/**
	 * The value as a Boolean. Integers and numbers are true when not 0, text when it reads "true"
	 * or a number other than 0. Anything else is false.
	 */
	public static Boolean getObjectAsBoolean(Object o) {
		if (o instanceof Boolean) {
			return (Boolean)o;
		}
		boolean result = false;
		if (o instanceof Integer) {
			result = ((Integer)o).intValue() != 0;
		} else if (o instanceof String || o instanceof Number) {
			String text = o.toString().trim();
			result = "true".equalsIgnoreCase(text) || parseDouble(text) != 0;
		}
		return Boolean.valueOf(result);
	}

	/**
	 * The value as the text of a number. Text that is not a valid number, and any value other than
	 * a number, integer or string, gives "".
	 */
	public static String getObjectAsNumber(Object o) {
		String result = "";
		if (o instanceof Number) {
			result = ((Number)o).contents;
		} else if (o instanceof Integer) {
			result = o.toString();
		} else if (o instanceof String) {
			result = getValidNumber((String)o, true).contents;
		}
		return result;
	}

	/**
	 * The value as a reference. A container or a stub becomes a new Hash or List sharing (or
	 * holding the parsed) data; a component gets a reference to its Data interface. Any other value
	 * gives NULL_INSTANCE.
	 */
	public static InterfaceReference getObjectAsReference(Object o, Services services) {
		if (o instanceof InterfaceReference) {
			return (InterfaceReference)o;
		}
		if (o instanceof DataStub) {
			o = containerFromString(((DataStub)o).contents);
		}
		InterfaceReference ref = InterfaceReference.NULL_INSTANCE;
		if (o instanceof HashContainer) {
			Hash hash = (Hash)services.createInstance("Hash");
			hash.container = (HashContainer)o;
			ref = new InterfaceReference(hash, 0);
			// As in DataComponent.clone, the instance is released once the reference is built.
			services.releaseInstance(hash);
		} else if (o instanceof ListContainer) {
			List list = (List)services.createInstance("List");
			list.container = (ListContainer)o;
			ref = new InterfaceReference(list, 0);
			services.releaseInstance(list);
		} else if (o instanceof Component) {
			ref = new InterfaceReference((Component)o, 0);
		}
		return ref;
	}

	/**
	 * Checks the text of a number. The result holds the trimmed text, or "" when it is not a
	 * number; it is never null.
	 * 
	 * @param allowFraction
	 *            true to accept a fraction and an exponent, false for whole numbers only
	 */
	public static Number getValidNumber(String text, boolean allowFraction) {
		String s = text != null ? text.trim() : "";
		return new Number(s.matches(allowFraction ? NUMBER_PATTERN : INTEGER_PATTERN) ? s : "");
	}

	/**
	 * The hash of a storage name, used as the name of the file it is stored in.
	 */
	public static int getKeyHash(String name) {
		return name.hashCode();
	}

	/**
	 * The shared copy of a string, so equal keys and values held in many hashes and lists take
	 * the memory of one.
	 */
	public static String getString(String s) {
		return s != null ? s.intern() : null;
	}

	private static double parseDouble(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------
	// paths
	// ---------------------

	/**
	 * The value at a path under root (a Hash, List or their container). Returns root itself for
	 * the empty path, and null when the path leads nowhere. Stubs passed on the way are replaced by
	 * their parsed containers.
	 */
	public static Object resolve(Object root, String path) {
		Vector steps = parsePath(path);
		if (steps == null) {
			return null;
		}
		Object value = root;
		for (int i = 0; i < steps.size(); i++) {
			DataContainer container = containerOf(value);
			if (container == null) {
				return null;
			}
			value = child(container, steps.elementAt(i));
		}
		return value;
	}

	/**
	 * Stores a value at a path under root. Missing hashes and lists on the way are created (a list
	 * when the next step is an index). A list index below 0 appends, and one past the end pads the
	 * list with nulls. A Hash or List value is stored as its container, and a replaced reference is
	 * released. Returns false when the path cannot hold a value.
	 */
	public static boolean set(DataComponent root, String path, Object value) {
		Vector steps = parsePath(path);
		if (steps == null || steps.size() == 0) {
			return false;
		}
		DataContainer container = containerOf(root);
		for (int i = 0; i < steps.size() - 1; i++) {
			if (container == null) {
				return false;
			}
			Object step = steps.elementAt(i);
			Object next = child(container, step);
			if (next == null || next == Hash.NULL) {
				next = (steps.elementAt(i + 1) instanceof Integer) ? (Object)new ListContainer() : new HashContainer();
				if (!store(container, step, next)) {
					return false;
				}
			}
			container = containerOf(next);
		}
		if (container == null) {
			return false;
		}
		if (value instanceof InterfaceReference) {
			Component c = ((InterfaceReference)value).getComponent();
			if (c instanceof Hash || c instanceof List) {
				value = c;
			}
		}
		if (value instanceof Hash) {
			value = ((Hash)value).container;
		} else if (value instanceof List) {
			value = ((List)value).container;
		} else if (value instanceof String) {
			value = getString((String)value);
		}
		Object old = replaced(container, steps.lastElement());
		if (!store(container, steps.lastElement(), value)) {
			return false;
		}
		release(root, old);
		return true;
	}

	/**
	 * Removes the value at a path under root and releases it if it is a reference. Returns false
	 * when there is nothing at the path.
	 */
	public static boolean remove(DataComponent root, String path) {
		Vector steps = parsePath(path);
		if (steps == null || steps.size() == 0) {
			return false;
		}
		Object parent = root;
		for (int i = 0; i < steps.size() - 1; i++) {
			DataContainer container = containerOf(parent);
			if (container == null) {
				return false;
			}
			parent = child(container, steps.elementAt(i));
		}
		DataContainer container = containerOf(parent);
		Object step = steps.lastElement();
		Object old = null;
		if (container instanceof HashContainer && step instanceof String) {
			old = ((HashContainer)container).remove(getString((String)step));
			if (old == null) {
				return false;
			}
		} else if (container instanceof ListContainer) {
			ListContainer list = (ListContainer)container;
			int index = indexOf(step);
			if (index < 0 || index >= list.size()) {
				return false;
			}
			old = list.get(index);
			list.removeAt(index);
		} else {
			return false;
		}
		release(root, old);
		return true;
	}

	/**
	 * Splits a path into steps: a String per key, an Integer per [n] index. Returns null for an
	 * index that is not a number or not closed.
	 */
	private static Vector parsePath(String path) {
		Vector steps = new Vector();
		if (path == null) {
			return steps;
		}
		StringBuffer name = new StringBuffer();
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '.' || c == '/') {
				addName(steps, name);
			} else if (c == '[') {
				addName(steps, name);
				int end = path.indexOf(']', i);
				if (end < 0) {
					return null;
				}
				try {
					steps.addElement(Integer.valueOf(path.substring(i + 1, end).trim()));
				} catch (NumberFormatException e) {
					return null;
				}
				i = end;
			} else {
				name.append(c);
			}
		}
		addName(steps, name);
		return steps;
	}

	private static void addName(Vector steps, StringBuffer name) {
		if (name.length() > 0) {
			steps.addElement(name.toString());
			name.setLength(0);
		}
	}

	/**
	 * The list index a step names, or -1 when it names none.
	 */
	private static int indexOf(Object step) {
		if (step instanceof Integer) {
			return ((Integer)step).intValue();
		}
		try {
			return Integer.parseInt((String)step);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The container a value holds or refers to, or null for a value that is not a hash or list.
	 */
	private static DataContainer containerOf(Object o) {
		if (o instanceof InterfaceReference) {
			o = ((InterfaceReference)o).getComponent();
		}
		if (o instanceof Hash) {
			return ((Hash)o).container;
		} else if (o instanceof List) {
			return ((List)o).container;
		} else if (o instanceof DataContainer) {
			return (DataContainer)o;
		}
		return null;
	}

	/**
	 * The value a step names in a container, or null. A stub found there is parsed and put in its
	 * place.
	 */
	private static Object child(DataContainer container, Object step) {
		Object value = null;
		if (container instanceof HashContainer) {
			if (step instanceof String) {
				value = ((HashContainer)container).get((String)step);
			}
		} else if (container instanceof ListContainer) {
			ListContainer list = (ListContainer)container;
			int index = indexOf(step);
			if (index >= 0 && index < list.size()) {
				value = list.get(index);
			}
		}
		if (value instanceof DataStub) {
			DataContainer parsed = containerFromString(((DataStub)value).contents);
			if (parsed != null) {
				store(container, step, parsed);
				value = parsed;
			}
		}
		return value;
	}

	/**
	 * The value a store at this step replaces, or null when it replaces none.
	 */
	private static Object replaced(DataContainer container, Object step) {
		if (container instanceof HashContainer) {
			return step instanceof String ? ((HashContainer)container).get(getString((String)step)) : null;
		}
		ListContainer list = (ListContainer)container;
		int index = indexOf(step);
		return (index >= 0 && index < list.size()) ? list.get(index) : null;
	}

	/**
	 * Puts a value at a step of a container, replacing the value there. Returns false when the
	 * step does not fit the container (an index into a hash, a key into a list).
	 */
	private static boolean store(DataContainer container, Object step, Object value) {
		if (container instanceof HashContainer) {
			if (!(step instanceof String)) {
				return false;
			}
			HashContainer hash = (HashContainer)container;
			String key = getString((String)step);
			hash.remove(key);
			hash.put(key, value != null ? value : Hash.NULL);
		} else {
			ListContainer list = (ListContainer)container;
			int index = indexOf(step);
			if (index < 0 && !(step instanceof Integer)) {
				return false;
			}
			if (index < 0 || index == list.size()) {
				list.add(value);
			} else if (index > list.size()) {
				list.setSize(index);
				list.add(value);
			} else {
				list.removeAt(index);
				list.insertAt(value, index);
			}
		}
		return true;
	}

	private static void release(DataComponent root, Object old) {
		if (old instanceof InterfaceReference) {
			old = ((InterfaceReference)old).getComponent();
		}
		if (old instanceof Component) {
			root.getServices().releaseInstance((Component)old);
		}
	}

	// ---------------------
	// text form
	// ---------------------

	/**
	 * The string as a quoted literal of the text form.
	 */
	public static String quote(String s) {
		StringBuffer out = new StringBuffer(s.length() + 2);
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				default:
					if (c < 0x20) {
						String hex = Integer.toHexString(c);
						out.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
					} else {
						out.append(c);
					}
			}
		}
		out.append('"');
		return out.toString();
	}

	/**
	 * The table of a hash text, or null when the text is not a hash.
	 */
	public static Hashtable hashFromString(String text) {
		Object value = parse(text);
		return value instanceof Hashtable ? (Hashtable)value : null;
	}

	/**
	 * The elements of a list text, or null when the text is not a list.
	 */
	public static Vector vectorFromString(String text) {
		Object value = parse(text);
		return value instanceof Vector ? (Vector)value : null;
	}

	/**
	 * A new Hash or List holding the parsed text, or NULL_INSTANCE when the text is neither.
	 */
	public static InterfaceReference referenceFromString(String text, Services services) {
		return getObjectAsReference(containerFromString(text), services);
	}

	private static DataContainer containerFromString(String text) {
		Object value = parse(text);
		if (value instanceof Hashtable) {
			HashContainer hash = new HashContainer();
			hash.setHashTable((Hashtable)value);
			return hash;
		} else if (value instanceof Vector) {
			ListContainer list = new ListContainer();
			list.setVector((Vector)value);
			return list;
		}
		return null;
	}

	/**
	 * Parses a hash or list text into a Hashtable or Vector, one level deep: nested hashes and
	 * lists become DataStubs. Returns null for any other or malformed text.
	 */
	private static Object parse(String text) {
		if (text == null) {
			return null;
		}
		int[] pos = { 0 };
		try {
			Object result = null;
			skipSpace(text, pos);
			char c = peek(text, pos);
			if (c == '{') {
				result = parseHash(text, pos);
			} else if (c == '[') {
				result = parseVector(text, pos);
			}
			skipSpace(text, pos);
			return pos[0] == text.length() ? result : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Hashtable parseHash(String text, int[] pos) {
		Hashtable table = new Hashtable();
		pos[0]++;
		skipSpace(text, pos);
		if (peek(text, pos) == '}') {
			pos[0]++;
			return table;
		}
		while (true) {
			skipSpace(text, pos);
			String key = getString(parseString(text, pos));
			skipSpace(text, pos);
			expect(text, pos, ':');
			Object value = parseValue(text, pos);
			table.put(key, value != null ? value : Hash.NULL);
			skipSpace(text, pos);
			if (peek(text, pos) == '}') {
				pos[0]++;
				return table;
			}
			expect(text, pos, ',');
		}
	}

	private static Vector parseVector(String text, int[] pos) {
		Vector vector = new Vector();
		pos[0]++;
		skipSpace(text, pos);
		if (peek(text, pos) == ']') {
			pos[0]++;
			return vector;
		}
		while (true) {
			vector.addElement(parseValue(text, pos));
			skipSpace(text, pos);
			if (peek(text, pos) == ']') {
				pos[0]++;
				return vector;
			}
			expect(text, pos, ',');
		}
	}

	/**
	 * Parses one value: a string, integer, number, boolean, null, or a nested hash or list kept as
	 * a DataStub.
	 */
	private static Object parseValue(String text, int[] pos) {
		skipSpace(text, pos);
		char c = peek(text, pos);
		if (c == '{' || c == '[') {
			int start = pos[0];
			skipContainer(text, pos);
			DataStub stub = new DataStub();
			stub.contents = text.substring(start, pos[0]);
			return stub;
		} else if (c == '"') {
			return getString(parseString(text, pos));
		} else if (text.startsWith("true", pos[0])) {
			pos[0] += 4;
			return Boolean.TRUE;
		} else if (text.startsWith("false", pos[0])) {
			pos[0] += 5;
			return Boolean.FALSE;
		} else if (text.startsWith("null", pos[0])) {
			pos[0] += 4;
			return null;
		}
		int start = pos[0];
		while ("+-.0123456789eE".indexOf(peek(text, pos)) >= 0 && pos[0] < text.length()) {
			pos[0]++;
		}
		String token = text.substring(start, pos[0]);
		if (token.matches(INTEGER_PATTERN)) {
			try {
				return Integer.valueOf(token.startsWith("+") ? token.substring(1) : token);
			} catch (NumberFormatException e) {
				// too large for an integer: kept as a number
			}
		}
		if (getValidNumber(token, true).contents.length() == 0) {
			throw new IllegalArgumentException(token);
		}
		return new Number(token);
	}

	/**
	 * Moves past a nested hash or list, counting brackets outside strings.
	 */
	private static void skipContainer(String text, int[] pos) {
		int depth = 0;
		do {
			char c = peek(text, pos);
			if (c == '"') {
				parseString(text, pos);
				continue;
			}
			if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				depth--;
			} else if (pos[0] >= text.length()) {
				throw new IllegalArgumentException("unterminated");
			}
			pos[0]++;
		} while (depth > 0);
	}

	private static String parseString(String text, int[] pos) {
		expect(text, pos, '"');
		StringBuffer out = new StringBuffer();
		while (true) {
			if (pos[0] >= text.length()) {
				throw new IllegalArgumentException("unterminated string");
			}
			char c = text.charAt(pos[0]++);
			if (c == '"') {
				return out.toString();
			}
			if (c == '\\') {
				if (pos[0] >= text.length()) {
					throw new IllegalArgumentException("unterminated string");
				}
				c = text.charAt(pos[0]++);
				switch (c) {
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'u':
						if (pos[0] + 4 > text.length()) {
							throw new IllegalArgumentException("bad escape");
						}
						c = (char)Integer.parseInt(text.substring(pos[0], pos[0] + 4), 16);
						pos[0] += 4;
						break;
					default:
						// '"', '\\' and '/' stand for themselves
				}
			}
			out.append(c);
		}
	}

	private static void expect(String text, int[] pos, char c) {
		if (peek(text, pos) != c || pos[0] >= text.length()) {
			throw new IllegalArgumentException("expected " + c);
		}
		pos[0]++;
	}

	/**
	 * The character at the position, or 0 at the end of the text.
	 */
	private static char peek(String text, int[] pos) {
		return pos[0] < text.length() ? text.charAt(pos[0]) : 0;
	}

	private static void skipSpace(String text, int[] pos) {
		while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0]))) {
			pos[0]++;
		}
	}
}
