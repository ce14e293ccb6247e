/*
 * Gives a player component a typed property store reachable through one interface named
 * "IComponent", whose id is 1. The call method maps a function index to the init, set, get or
 * update path, reading its arguments from the CallContext and handing back any get result through
 * it. The init method copies the listed system keys from a data hash and then a style hash into
 * keyMap, and reports at most one problem through the ON_INIT event. The setters all go through
 * put, which updates keyMap and then calls one of three overridable hooks; subclasses supply
 * update.
 */
package com.dalvavan.player.component;

import components.data.Hash;

import java.util.Hashtable;

public abstract class BaseComponent extends Component {

	/**
	 * An enumeration of event indices: values builds a new array on each call, and getEvent
	 * searches that array in order.
	 */
	public static class Event {
		
		public static final Event ON_INIT = new Event(0);
		public static final Event ON_CHANGE = new Event(1);

		private int eventIndex;

		private Event(int eventIndex) {
			this.eventIndex = eventIndex;
		}

		public int eventIndex() {
			return eventIndex;
		}

		public static Event[] values() {
			return new Event[] { ON_INIT, ON_CHANGE };
		}

		/**
		 * For example, getEvent(1) returns ON_CHANGE, while getEvent(2) throws because no event
		 * has index 2.
		 */
		public static Event getEvent(int eventIndex) {
			Event[] values = values();
			for (int i = 0; i < values.length; i++) {
				Event event = values[i];
				if (event.eventIndex() == eventIndex) {
					return event;
				}
			}
			throw new IllegalArgumentException("There is no event for index " + eventIndex);
		}

	}

	/**
	 * Function indices 0 to 9, one for each branch of call; getFunction throws for any other
	 * index.
	 */
	public static class Function {

		public static final Function INIT = new Function(0);
		public static final Function SET_STRING = new Function(1);
		public static final Function SET_INT = new Function(2);
		public static final Function SET_REF = new Function(3);
		public static final Function SET_BOOL = new Function(4);
		public static final Function GET_STRING = new Function(5);
		public static final Function GET_INT = new Function(6);
		public static final Function GET_REF = new Function(7);
		public static final Function GET_BOOL = new Function(8);
		public static final Function UPDATE = new Function(9);

		private int functionIndex;

		private Function(int functionIndex) {
			this.functionIndex = functionIndex;
		}

		public int functionIndex() {
			return functionIndex;
		}

		public static Function[] values() {
			return new Function[] { INIT, SET_STRING, SET_INT, SET_REF, SET_BOOL, GET_STRING, GET_INT,
				GET_REF, GET_BOOL, UPDATE};
		}

		public static Function getFunction(int functionIndex) {
			Function[] values = values();
			for (int i = 0; i < values.length; i++) {
				Function function = values[i];
				if (function.functionIndex() == functionIndex) {
					return function;
				}
			}
			throw new IllegalArgumentException("There is no function for index " + functionIndex);
		}

	}
	
	/**
	 * Returned by getInterfaceId for a matching name and used as the interface id of every event
	 * this class fires.
	 */
	private static final int INTERFACE_ID = 1;
	private static final String INTERFACE_NAME = "IComponent";
	/**
	 * The width that the application desires.
	 */
	public static final ComponentKey SYS_WIDTH = new ComponentKey(Integer.class, "sys.width", false);
	/**
	 * The height that the application desires.
	 */
	public static final ComponentKey SYS_HEIGHT = new ComponentKey(Integer.class, "sys.height", false);
	/**
	 * Indicates if the application wants the component to be enabled.
	 */
	public static final ComponentKey SYS_ENABLED = new ComponentKey(Boolean.class, "sys.enabled", false);
	public static final ComponentKey SYS_SELECTABLE = new ComponentKey(Boolean.class, "sys.selectable", false);
	public static final ComponentKey SYS_STYLE_BG_COLOR = new ComponentKey(String.class,
		"sys.style.background.color", false);
	public static final ComponentKey SYS_STYLE_BG_IMAGE = new ComponentKey(String.class,
		"sys.style.background.image", false);
	public static final ComponentKey SYS_STYLE_FONT_FACE = new ComponentKey(String.class,
		"sys.style.font.face", false);
	public static final ComponentKey SYS_STYLE_FONT_STYLE = new ComponentKey(String.class,
		"sys.style.font.style", false);
	public static final ComponentKey SYS_STYLE_FONT_SIZE = new ComponentKey(String.class,
		"sys.style.font.size", false);
	public static final ComponentKey SYS_STYLE_BORDER_WIDTH = new ComponentKey(String.class,
		"sys.style.border.width", false);
	public static final ComponentKey SYS_STYLE_BORDER_STYLE = new ComponentKey(String.class,
		"sys.style.border.style", false);

	/**
	 * These codes become the first element of the two-element error arrays built by loadKeys,
	 * which init passes to onInit.
	 */
	protected static final Integer SUCCESS = new Integer(1); // No error
	protected static final Integer ERROR_UNKNOWN = new Integer(0); // Unknown error
	protected static final Integer ERROR_INVALID = new Integer(-1); // Invalid key or value
	protected static final Integer ERROR_MISSING = new Integer(-2); // Required key not found

	/**
	 * These are the only keys init loads from the data and style hashes; any other key enters
	 * keyMap only through the setters.
	 */
	private ComponentKey[] keys = { SYS_WIDTH, SYS_HEIGHT, SYS_ENABLED, SYS_SELECTABLE, SYS_STYLE_BG_COLOR,
		SYS_STYLE_BG_IMAGE, SYS_STYLE_FONT_FACE, SYS_STYLE_FONT_STYLE, SYS_STYLE_FONT_SIZE,
		SYS_STYLE_BORDER_WIDTH, SYS_STYLE_BORDER_STYLE };

	/**
	 * Shared by loadKeys, put and the getters, so values loaded by init and values set later
	 * overwrite one another. Hashtable rejects null, which is why put removes a key instead of
	 * storing null.
	 */
	private Hashtable keyMap = new Hashtable();

	public BaseComponent(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

	/**
	 * The match is exact and case-sensitive; any other name gives -1.
	 */
	public int getInterfaceId(String interfaceName) {
		return INTERFACE_NAME.equals(interfaceName) ? INTERFACE_ID : -1;
	}

	/**
	 * Each branch lists the argument types it expects and acts only when getParameters returns
	 * true, reading the arguments from the array slots in order. When it returns false, nothing is
	 * called and no return value is set.
	 */
	public void call(int ifxId, int functionIndex, CallContext callContext) {

		// An index outside 0 to 9 throws IllegalArgumentException here, before any branch runs.
		Function function = Function.getFunction(functionIndex);

		if (function.equals(Function.INIT)) {

			Object[] parameters = new Object[] { TYPE_REFERENCE, TYPE_REFERENCE, TYPE_REFERENCE };
			if (callContext.getParameters(parameters)) {
				InterfaceReference data = (InterfaceReference) parameters[0];
				InterfaceReference style = (InterfaceReference) parameters[1];
				InterfaceReference context = (InterfaceReference) parameters[2];
				init(data, style, context);
			}

		} else if (function.equals(Function.SET_STRING)) {

			Object[] parameters = new Object[] { TYPE_STRING, TYPE_STRING };
			if (callContext.getParameters(parameters)) {
				String key = (String) parameters[0];
				String value = (String) parameters[1];
				setString(key, value);
			}

		} else if (function.equals(Function.SET_INT)) {

			Object[] parameters = new Object[] { TYPE_STRING, TYPE_INTEGER };
			if (callContext.getParameters(parameters)) {
				String key = (String) parameters[0];
				Integer value = (Integer) parameters[1];
				setInt(key, value);
			}

		} else if (function.equals(Function.SET_REF)) {

			Object[] parameters = new Object[] { TYPE_STRING, TYPE_REFERENCE };
			if (callContext.getParameters(parameters)) {
				String key = (String) parameters[0];
				InterfaceReference value = (InterfaceReference) parameters[1];
				setRef(key, value);
			}

		} else if (function.equals(Function.SET_BOOL)) {

			Object[] parameters = new Object[] { TYPE_STRING, TYPE_BOOLEAN };
			if (callContext.getParameters(parameters)) {
				String key = (String) parameters[0];
				Boolean value = (Boolean) parameters[1];
				setBool(key, value);
			}

		} else if (function.equals(Function.GET_STRING)) {

			Object[] parameters = new Object[] { TYPE_STRING, TYPE_STRING };
			if (callContext.getParameters(parameters)) {
				String key = (String) parameters[0];
				String defaultString = (String) parameters[1];
				// The caller's default goes through unchanged, so the caller gets it back when the
				// key is absent or holds a value of another type.
				String value = getString(key, defaultString);
				callContext.setReturnValue(value);
			}

		} else if (function.equals(Function.GET_INT)) {

			Object[] parameters = new Object[] { TYPE_STRING, TYPE_INTEGER };
			if (callContext.getParameters(parameters)) {
				String key = (String) parameters[0];
				Integer defaultInteger = (Integer) parameters[1];
				Integer value = getInt(key, defaultInteger);
				callContext.setReturnValue(value);
			}

		} else if (function.equals(Function.GET_REF)) {

			Object[] parameters = new Object[] { TYPE_STRING, TYPE_REFERENCE };
			if (callContext.getParameters(parameters)) {
				String key = (String) parameters[0];
				InterfaceReference defaultReference = (InterfaceReference) parameters[1];
				InterfaceReference value = getRef(key, defaultReference);
				callContext.setReturnValue(value);
			}

		} else if (function.equals(Function.GET_BOOL)) {

			Object[] parameters = new Object[] { TYPE_STRING, TYPE_BOOLEAN };
			if (callContext.getParameters(parameters)) {
				String key = (String) parameters[0];
				Boolean defaultBoolean = (Boolean) parameters[1];
				Boolean value = getBool(key, defaultBoolean);
				callContext.setReturnValue(value);
			}
		} else if (function.equals(Function.UPDATE)) {

			// UPDATE reads no arguments and sets no return value.
			update();
			
		} else {

			callContext.signalUJMLException();

		}
	}

	/**
	 * Fires event index 0 on interface 1 with the code and message as its two arguments; init
	 * calls it only when loading found a problem.
	 */
	public void onInit(Integer code, String description) {
		getServices().fireEvent(INTERFACE_ID, Event.ON_INIT.eventIndex(),
			new Object[] { code, description });
	}

	public void onChange(String name, String value) {
		getServices().fireEvent(INTERFACE_ID, Event.ON_CHANGE.eventIndex(),
			new Object[] { name, value });
	}

	public void init(InterfaceReference data, InterfaceReference style,
		InterfaceReference context) {
		// Load the parameters.
		Object[] dataError = loadKeys(keys, (Hash) data.getComponent());
		// Load the style.
		Object[] styleError = loadKeys(keys, (Hash) style.getComponent());

		// Notify the application if an error occurred.
		if (dataError != null) {
			// The data error takes precedence. The style is loaded before this check, so its
			// values are already in keyMap even when the data failed.
			onInit((Integer) dataError[0], (String) dataError[1]);
		} else {
			if (styleError != null) {
				onInit((Integer) styleError[0], (String) styleError[1]);
			}
		}

	}

	/**
	 * Returns null when the hash is null or no problem is found; otherwise it returns {code,
	 * message} for the first problem met, while loading of the remaining keys continues.
	 */
	public Object[] loadKeys(ComponentKey[] cKeys, Hash hashValues) {
		Object[] error = null;
		if (hashValues == null) {
			return null;
		}
		for (int i = 0; i < cKeys.length; i++) {
			String key = cKeys[i].getKey();
			// This check runs before the value is stored, and only for a key the hash holds. When
			// init loads the style after the data, a key set by both is reported as a duplicate.
			// This error does not replace an earlier one, and the new value still replaces the old.
			if (keyMap.containsKey(key) && hashValues.containsKey(key) && error == null) {
				error = new Object[] { ERROR_INVALID, "Duplicate key found: " + key };
			}
			if (hashValues.containsKey(key)) {
				// Value types: 0 string, 1 integer, 2 boolean, 3 reference
				int valueType = hashValues.typeOf(key);
				// A type code outside 0 to 3 leaves the key unstored. The check below still runs,
				// but the first error has already been recorded.
				if (valueType == 2) {
					keyMap.put(key, hashValues.getBoolean(key));
				} else if (valueType == 1) {
					keyMap.put(key, hashValues.getInteger(key));
				} else if (valueType == 3) {
					keyMap.put(key, hashValues.getReference(key));
				} else if (valueType == 0) {
					keyMap.put(key, hashValues.getString(key));
				} else {
					// Only the first problem found is kept; later ones never replace it.
					if (error == null) {
						error = new Object[] { ERROR_INVALID,
							"Detected a type of data for key '" + key
								+ "' that is not supported" };
					}
				}

				// A value of the wrong type is still stored. For example, sys.width given as the
				// string "100" is stored as a String and yields "Expected 'sys.width' to be of
				// type integer"; getInt("sys.width", d) then returns d.
				Class expectedType = cKeys[i].getType();
				if (expectedType.equals(Boolean.class)) {
					if (valueType != 2) {
						if (error == null) {
							error = new Object[] { ERROR_INVALID,
								"Expected '" + key + "' to be of type boolean" };
						}
					}
				} else if (expectedType.equals(Integer.class)) {
					if (valueType != 1) {
						if (error == null) {
							error = new Object[] { ERROR_INVALID,
								"Expected '" + key + "' to be of type integer" };
						}
					}
				} else if (expectedType.equals(InterfaceReference.class)) {
					if (valueType != 3) {
						if (error == null) {
							error = new Object[] { ERROR_INVALID,
								"Expected '" + key + "' to be of type reference" };
						}
					}
				} else if (expectedType.equals(String.class)) {
					if (valueType != 0) {
						if (error == null) {
							error = new Object[] { ERROR_INVALID,
								"Expected '" + key + "' to be of type string" };
						}
					}
				} else {
					if (error == null) {
						error = new Object[] { ERROR_UNKNOWN,
							"The expected type for key '" + key
								+ "'is not a supported type" };
					}
				}

			} else {
				// An absent optional key is not an error, and any value keyMap already holds for
				// it stays.
				if (cKeys[i].isRequired()) {
					if (error == null) {
						error = new Object[] { ERROR_MISSING, "Expected value for key '" + key + "'" };
					}
				}
			}
		}

		return error;

	}

	/**
	 * The old value is read before the change so that the hook can receive it. A null value picks
	 * propertyRemoved even when the key was absent, with oldValue null; otherwise an absent old
	 * value picks propertyAdded. propertyChanged fires even when the new value equals the old.
	 */
	private void put(String key, Object value) {
		Object oldValue = get(key);
		if (value == null) {
			keyMap.remove(key);
		} else {
			keyMap.put(key, value);
		}
		if (value == null) {
			propertyRemoved(key, oldValue);
		} else if (oldValue == null) {
			propertyAdded(key, value);
		} else {
			propertyChanged(key, oldValue, value);
		}
	}

	private Object get(String key) {
		return keyMap.get(key);
	}

	public void setString(String key, String value) {
		put(key, value);
	}

	public void setInt(String key, Integer value) {
		put(key, value);
	}

	public void setRef(String key, InterfaceReference value) {
		put(key, value);
	}

	public void setBool(String key, Boolean value) {
		put(key, value);
	}

	/**
	 * Returns the default unless the key is present and holds a String; each of the other getters
	 * follows the same rule for its own type.
	 */
	public String getString(String key, String defaultString) {
		if (containsKey(key)) {
			Object value = get(key);
			if (String.class.isInstance(value)) {
				return (String) value;
			}
		}
		return defaultString;
	}

	public Integer getInt(String key, Integer defaultInteger) {
		if (containsKey(key)) {
			Object value = get(key);
			if (Integer.class.isInstance(value)) {
				return (Integer) value;
			}
		}
		return defaultInteger;
	}

	public InterfaceReference getRef(String key, InterfaceReference defaultReference) {
		if (containsKey(key)) {
			Object value = get(key);
			if (InterfaceReference.class.isInstance(value)) {
				return (InterfaceReference) value;
			}
		}
		return defaultReference;
	}

	public Boolean getBool(String key, Boolean defaultBoolean) {
		if (containsKey(key)) {
			Object value = get(key);
			if (Boolean.class.isInstance(value)) {
				return (Boolean) value;
			}
		}
		return defaultBoolean;
	}
	
	public boolean containsKey(String key) {
		return keyMap.containsKey(key);
	}

	/**
	 * These hooks do nothing by default. Only put calls them, so values loaded by init never
	 * trigger them.
	 */
	protected void propertyAdded(String key, Object value) {

	}

	protected void propertyChanged(String key, Object oldValue, Object newValue) {

	}

	protected void propertyRemoved(String key, Object oldValue) {

	}
	
	/**
	 * Subclasses implement this; call invokes it for the UPDATE function.
	 */
	public abstract void update();

}
