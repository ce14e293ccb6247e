/*
 * Implements a scriptable list data component. `call` decodes an interface id and function index
 * from the player and routes each request to one of three groups of operations, all acting on the
 * one `ListContainer` held in `container`: path-based operations through `DataHelper` and
 * `XPathHelper`, positional list operations, and typed-list operations. `add` and `insert`
 * normalize incoming values first: a `Hash` or `List` reference is stored as that component's
 * container, and any other component is registered with `addRefInstance`. `remove`, `replace`,
 * `clear`, `loadList` and `release` hand references back through `releaseInstance` or
 * `releaseRefs`. `loadList` and `storeList` persist the container with Java serialization in
 * app-private files named from the key hash.
 */
package components.data;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

import dalvavan.player.android.PlayerApp;

/**
 * The `UseValueOf` suppression covers the explicit `new Integer(...)` boxing used for return
 * values and indices in `call` and `addAll`.
 */
@SuppressLint("UseValueOf")
public class List extends DataComponent {

	/**
	 * Function indices of the List interface (id 1); they match the cases of the `ifxId == 1`
	 * branch of `call`, where load and store sit at 20 and 21.
	 */
	public static final int FUNCTION_LIST_size = 0;

	public static final int FUNCTION_LIST_typeOf = 1;

	public static final int FUNCTION_LIST_remove = 2;

	public static final int FUNCTION_LIST_get = 3;

	public static final int FUNCTION_LIST_clear = 4;

	public static final int FUNCTION_LIST_getInt = 5;

	public static final int FUNCTION_LIST_getBoolean = 6;

	public static final int FUNCTION_LIST_getComponent = 7;

	public static final int FUNCTION_LIST_add = 8;

	public static final int FUNCTION_LIST_addInt = 9;

	public static final int FUNCTION_LIST_addBoolean = 10;

	public static final int FUNCTION_LIST_addComponent = 11;

	public static final int FUNCTION_LIST_insert = 12;

	public static final int FUNCTION_LIST_insertInt = 13;

	public static final int FUNCTION_LIST_insertBoolean = 14;

	public static final int FUNCTION_LIST_insertComponent = 15;

	public static final int FUNCTION_LIST_addAll = 16;

	public static final int FUNCTION_LIST_getNumber = 17;

	public static final int FUNCTION_LIST_addNumber = 18;

	public static final int FUNCTION_LIST_insertNumber = 19;

	private static final int FUNCTION_LIST_load = 20;

	private static final int FUNCTION_lIST_store = 21;

	/**
	 * Function indices of the typed list interfaces (ids 2 to 6), which share one dispatch branch
	 * in `call`; get, add, insert and replace there pick the value type from the interface id.
	 */
	public static final int FUNCTION_TYPEDLIST_size = 0;

	public static final int FUNCTION_TYPEDLIST_typeOf = 1;

	public static final int FUNCTION_TYPEDLIST_remove = 2;

	public static final int FUNCTION_TYPEDLIST_get = 3;

	public static final int FUNCTION_TYPEDLIST_clear = 4;

	public static final int FUNCTION_TYPEDLIST_add = 5;

	public static final int FUNCTION_TYPEDLIST_insert = 6;

	public static final int FUNCTION_TYPEDLIST_replace = 7;

	public static final int FUNCTION_TYPEDLIST_query = 8;

	public static final int FUNCTION_TYPEDLIST_clone = 9;

	/**
	 * Interface ids returned by `getInterfaceId` and passed back as `ifxId` to `call`: 0 selects
	 * the path-based data interface, 1 the untyped list, and every id from 2 upward the typed-list
	 * branch.
	 */
	public static final int INTERFACE_DATA = 0;

	public static final int INTERFACE_LIST = 1;

	public static final int INTERFACE_STRINGLIST = 2;

	public static final int INTERFACE_INTEGERLIST = 3;

	public static final int INTERFACE_BOOLEANLIST = 4;

	public static final int INTERFACE_COMPONENTLIST = 5;

	/**
	 * Both the `uie_IData` and `Data` names give the data interface, and `NumberList` gives 6, the
	 * same value as `INTERFACE_NUMBERLIST`. Any other name, null included, gives -1, which `call`
	 * rejects with an exception.
	 */
	public int getInterfaceId(String name) {
		if ("uie_IData".equals(name)) {
			return INTERFACE_DATA;
		} else if ("Data".equals(name)) {
			return INTERFACE_DATA;
		} else if ("List".equals(name)) {
			return INTERFACE_LIST;
		} else if ("StringList".equals(name)) {
			return INTERFACE_STRINGLIST;
		} else if ("IntegerList".equals(name)) {
			return INTERFACE_INTEGERLIST;
		} else if ("BooleanList".equals(name)) {
			return INTERFACE_BOOLEANLIST;
		} else if ("NumberList".equals(name)) {
			return 6;
		} else if ("ComponentList".equals(name)) {
			return INTERFACE_COMPONENTLIST;
		} else {
			return -1;
		}
	}

	public static final int INTERFACE_NUMBERLIST = 6;

	/**
	 * The single store behind every interface. `loadList` replaces it wholesale and `release` sets
	 * it to null, after which only `markReferenced` and `deepSize` check for null.
	 */
	protected ListContainer container;

	public List(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		container = new ListContainer();
	}

	/**
	 * Parameters are fetched by filling an array with expected type tags and passing it to
	 * `getParameters`, which overwrites the tags with the actual values; when it returns false the
	 * case does nothing and sets no return value. Negative ids throw, 0 and 1 each have their own
	 * switch, and every other id goes to the typed-list switch; an unknown function index throws
	 * in each switch.
	 */
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		if (ifxId >= 0) {
			if (ifxId == 0) {
				switch (functionIndex) {
				case 0:
					callContext.setReturnValue(new Integer(5));
					break;
				case 1:
					callContext.setReturnValue(toString());
					break;
				// Replaces the whole content with the vector that `DataHelper.vectorFromString`
				// builds from the single string argument.
				case 2: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						container.setVector(DataHelper
								.vectorFromString((String) parameters[0]));
					}
					break;
				}
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				// Read operations: the argument is a path resolved against this component by
				// `DataHelper.resolve`, and the result is converted by function (3 string, 4
				// integer, 5 boolean, 6 reference, 7 type code, 17 number).
				case 17: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						Object o = DataHelper.resolve(this,
								(String) parameters[0]);
						switch (functionIndex) {
						case 3:
							callContext.setReturnValue(DataHelper.getObjectAsString(o));
							break;
						case 4:
							callContext.setReturnValue(DataHelper.getObjectAsInteger(o));
							break;
						case 5:
							callContext.setReturnValue(DataHelper.getObjectAsBoolean(o));
							break;
						case 6:							
							callContext.setReturnValue(DataHelper.getObjectAsReference(o, getServices()));
							break;
						case 7:
							callContext.setReturnValue(DataHelper.getType(o));
							break;
						case 17:
							callContext.setReturnValue(DataHelper.getObjectAsNumber(o));
							break;
						}
					}
					break;
				}
				case 8: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(XPathHelper.query(this,
								(String) parameters[0], getServices()));
					}
					break;
				}
				case 9:
					clone(callContext);
					break;
				// Setters 10 to 13 take a path and a value, and return `Boolean.TRUE` or
				// `Boolean.FALSE` depending on whether `DataHelper.set` stored it.
				case 10: {
					Object[] parameters = { Component.TYPE_STRING,
							Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						Boolean returnValue = DataHelper.set(this,
								(String) parameters[0], (String) parameters[1])?Boolean.TRUE:Boolean.FALSE;
						callContext.setReturnValue(returnValue);
					}
					break;
				}
				case 11: {
					Object[] parameters = { Component.TYPE_STRING,
							Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						Boolean returnValue=DataHelper.set(this,
								(String) parameters[0], (Integer) parameters[1])?Boolean.TRUE:Boolean.FALSE;
						callContext.setReturnValue(returnValue);
					}
					break;
				}
				case 12: {
					Object[] parameters = { Component.TYPE_STRING,
							Component.TYPE_BOOLEAN };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(DataHelper.set(this,
								(String) parameters[0], (Boolean) parameters[1])?Boolean.TRUE:Boolean.FALSE);
					}
					break;
				}
				case 13: {
					Object[] parameters = { Component.TYPE_STRING,
							Component.TYPE_REFERENCE };
					if (callContext.getParameters(parameters)) {
						Boolean result=Boolean.FALSE;
						if (DataHelper.set(this,(String) parameters[0],(InterfaceReference) parameters[1])) {
							result=Boolean.TRUE;
							// The stored reference is registered with `addRefInstance` only after
							// `set` succeeds, so a failed set leaves no extra registration.
							getServices().addRefInstance(((InterfaceReference)parameters[1]).getComponent());
						}
						callContext.setReturnValue(result);
					}
					break;
				}
				case 14: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(DataHelper.remove(this,
								(String) parameters[0])?Boolean.TRUE:Boolean.FALSE);
					}
					break;
				}
				// Existence test: TRUE when the path resolves to something whose type code is not
				// -1, so a path that resolves to nothing reports FALSE.
				case 15: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						Object o = DataHelper.resolve(this,
								(String) parameters[0]);
						int type = DataHelper.getType(o);
						callContext.setReturnValue(type==-1?Boolean.FALSE:Boolean.TRUE);
					}
					break;
				}
				// Copies one value between components: parameter 0 is the destination path in this
				// component, parameter 1 the source component, and parameter 2 the path inside the
				// source. A null source component returns FALSE without touching this list.
				case 16: {
					Object[] parameters = { Component.TYPE_STRING,
							Component.TYPE_REFERENCE, Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						Boolean setResult = Boolean.FALSE;
						Component c = ((InterfaceReference) parameters[1])
								.getComponent();
						if (c != null) {
							// `Hash` and `List` sources are read directly with
							// `DataHelper.resolve`; a resolved reference is registered only once
							// `set` has stored it.
							if ((c instanceof Hash) || (c instanceof List)) {
								Object o = DataHelper.resolve(c,
										(String) parameters[2]);
								if (DataHelper.set(this,
										(String) parameters[0], o)) {
									setResult = Boolean.TRUE;
									if (o instanceof InterfaceReference) {
										getServices().addRefInstance(
												((InterfaceReference) o)
														.getComponent());
									}
								}
							} else {
								// Foreign data component: query its type first, then fetch the value through its data interface
								int id = c.getInterfaceId("uie_IData");
								// Falls back to the `Data` name when the source does not know
								// `uie_IData`; in this class both names map to the same id.
								if (id < 0) {
									id = c.getInterfaceId("Data");
								}
								InterfaceReference ref = new InterfaceReference(
										c, id);
								// The type code picks the getter, using this class's own
								// data-interface numbering: 7 returns the type, then 3 fetches a
								// string, 4 an integer, 5 a boolean, 6 a reference for codes 3 to
								// 5, and 17 a number. Code -1, or any code not listed, leaves
								// `result` null, so nothing is set and the call returns FALSE.
								int type = ((Integer) (getServices().call(ref,
										7, new Object[] { parameters[2] },
										Component.TYPE_INTEGER))).intValue();
								Object result = null;
								switch (type) {
								case -1:
									break;
								case 0:
									result = getServices().call(ref, 3,
											new Object[] { parameters[2] },
											Component.TYPE_STRING);
									break;
								case 1:
									result = getServices().call(ref, 4,
											new Object[] { parameters[2] },
											Component.TYPE_INTEGER);
									break;
								case 2:
									result = getServices().call(ref, 5,
											new Object[] { parameters[2] },
											Component.TYPE_BOOLEAN);
									break;
								case 3:
								case 4:
								case 5:
									result = getServices().call(ref, 6,
											new Object[] { parameters[2] },
											Component.TYPE_REFERENCE);
									break;
								case 6:
									result = getServices().call(ref, 17,
											new Object[] { parameters[2] },
											Component.TYPE_STRING);
									break;
								}
								if (result != null) {
									if (DataHelper.set(this,
											(String) parameters[0], result)) {
										setResult = Boolean.TRUE;										
										if (result instanceof InterfaceReference) {
											getServices()
													.addRefInstance(((InterfaceReference) result)
															.getComponent());
										}
									}
								}
							}
						}
						callContext.setReturnValue(setResult);
					}
					break;
				}
				case 18: {
					Object[] parameters = { Component.TYPE_STRING,
							Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						Boolean returnValue;
						boolean isValidNumber = true;
						Number toPut = DataHelper
								.getValidNumber((String) parameters[1], true);
						// `getValidNumber` marks an unparsable string with empty contents. Because
						// `set` is evaluated first in the condition below, the value is still
						// passed to `set`, but the call then reports FALSE.
						if (toPut.getContents().equals(""))
							isValidNumber = false;
						if (DataHelper.set(this, (String) parameters[0], toPut) && isValidNumber)
							returnValue = Boolean.TRUE;
						else
							returnValue = Boolean.FALSE;
						callContext.setReturnValue(returnValue);
					}
					break;
				}
				case 19: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						String key = (String) parameters[0];
						// On this interface indices 19 and 20 load and store; on the List
						// interface the same operations sit at 20 and 21.
						boolean res =loadList(key);
						callContext.setReturnValue(res?Boolean.TRUE:Boolean.FALSE);
					}
					break;
				}
				case 20: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						String key = (String) parameters[0];
						callContext.setReturnValue(storeList(key)?Boolean.TRUE:Boolean.FALSE);
					}
					break;
				}
				default:
					throw new RuntimeException("BAD CALL TO 'uie_IData'");
				}
			} else if (ifxId == 1) {
				switch (functionIndex) {
				case 0:
					callContext.setReturnValue(new Integer(size()));
					break;
				case 1: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(new Integer(typeOf(((Integer) parameters[0]).intValue())));
					}
					break;
				}
				case 2: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						remove(((Integer) parameters[0]));
					}
					break;
				}
				case 3: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(getString(((Integer) parameters[0]).intValue()));
					}
					break;
				}
				case 4:
					clear();
					break;
				case 5: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(getInteger(((Integer) parameters[0]).intValue()));
					}
					break;
				}
				case 6: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(getBoolean(((Integer) parameters[0]).intValue()));
					}
					break;
				}
				case 7: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(getReference(((Integer) parameters[0]).intValue()));
					}
					break;
				}
				// Append family: the expected type tag follows the function (8 string, 9 integer,
				// 10 boolean, 11 reference). Function 18 takes a string that `getValidNumber`
				// turns into a `Number` before `add`.
				case 8:
				case 9:
				case 10:
				case 11:
				case 18: {
					boolean isAddNumber = false;
					Object parameters[] = new Object[1];
					switch (functionIndex) {
					case 8:
						parameters[0] = Component.TYPE_STRING;
						break;
					case 9:
						parameters[0] = Component.TYPE_INTEGER;
						break;
					case 10:
						parameters[0] = Component.TYPE_BOOLEAN;
						break;
					case 11:
						parameters[0] = Component.TYPE_REFERENCE;
						break;
					case 18:
						isAddNumber = true;
						parameters[0] = Component.TYPE_STRING;
						break;
					}
					if (callContext.getParameters(parameters)) {
						if (isAddNumber) {
							String valToAdd = (String) parameters[0];
							Number toPut = DataHelper.getValidNumber(valToAdd,
									true);
							add(toPut);
						} else {
							add(parameters[0]);
						}
					}
					break;
				}
				case 12:
				case 13:
				case 14:
				case 15:
				// Insert family: the parameters are index, value and a replace flag, and the
				// value's type tag is switched per function. Function 19 parses its string into a
				// `Number`; negative and past-the-end indices are handled by `insert`.
				case 19: {
					boolean isNumber = false;
					Object[] parameters = { Component.TYPE_INTEGER,
							Component.TYPE_STRING, Component.TYPE_BOOLEAN };
					switch (functionIndex) {
					case 13:
						parameters[1] = Component.TYPE_INTEGER;
						break;
					case 14:
						parameters[1] = Component.TYPE_BOOLEAN;
						break;
					case 15:
						parameters[1] = Component.TYPE_REFERENCE;
						break;
					case 19:
						isNumber = true;
						parameters[1] = Component.TYPE_STRING;
						break;
					}
					if (callContext.getParameters(parameters)) {
						if (isNumber) {
							String valToAdd = (String) parameters[1];
							Number toPut = DataHelper.getValidNumber(valToAdd,
									true);
							insert(((Integer) parameters[0]), toPut,
									((Boolean) parameters[2]).booleanValue());
						} else {
							insert(((Integer) parameters[0]), parameters[1],
									((Boolean) parameters[2]).booleanValue());
						}
					}
					break;
				}
				case 16: {
					Object[] parameters = { Component.TYPE_INTEGER,
							Component.TYPE_REFERENCE };
					if (callContext.getParameters(parameters)) {
						addAll((Integer) parameters[0],
								(InterfaceReference) parameters[1]);
					}
					break;
				}
				case 17: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(getNumber((Integer) parameters[0]));
					}
					break;
				}
				case 20: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						String key = (String) parameters[0];
						callContext.setReturnValue(loadList(key)?Boolean.TRUE:Boolean.FALSE);
					}
					break;
				}
				case 21: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						String key = (String) parameters[0];
						callContext.setReturnValue(storeList(key)?Boolean.TRUE:Boolean.FALSE);
					}
					break;
				}
				default:
					throw new RuntimeException();
				}
			} else {
				switch (functionIndex) {
				case 0:
					callContext.setReturnValue(new Integer(size()));
					break;
				case 1: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(new Integer(
								typeOf(((Integer) parameters[0]).intValue())));
					}
					break;
				}
				case 2: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						remove(((Integer) parameters[0]));
					}
					break;
				}
				// Typed get chooses the getter from the interface id: 3 integer, 4 boolean, 5
				// reference. Every other id from 2 upward, `StringList` (2) and `NumberList` (6)
				// included, uses the string getter.
				case 3: {
					Object[] parameters = { Component.TYPE_INTEGER };
					if (callContext.getParameters(parameters)) {
						switch (ifxId) {
						case 3:
							callContext.setReturnValue(getInteger(((Integer) parameters[0]).intValue()));
							break;
						case 4:
							callContext.setReturnValue(getBoolean(((Integer) parameters[0]).intValue()));
							break;
						case 5:
							callContext.setReturnValue(getReference(((Integer) parameters[0]).intValue()));
							break;
						default:
							callContext.setReturnValue(getString(((Integer) parameters[0]).intValue()));
						}
					}
					break;
				}
				case 4:
					clear();
					break;
				// Typed add expects a value of the list's own type, using the same id-to-type
				// mapping as get, and then passes it through `add`'s normalization.
				case 5: {
					Object parameters[] = new Object[1];
					switch (ifxId) {
					case 3:
						parameters[0] = Component.TYPE_INTEGER;
						break;
					case 4:
						parameters[0] = Component.TYPE_BOOLEAN;
						break;
					case 5:
						parameters[0] = Component.TYPE_REFERENCE;
						break;
					default:
						parameters[0] = Component.TYPE_STRING;
					}
					if (callContext.getParameters(parameters)) {
						add(parameters[0]);
					}
					break;
				}
				case 6:
				case 7: {
					Object parameters[] = new Object[2];
					parameters[0] = Component.TYPE_INTEGER;
					switch (ifxId) {
					case 3:
						parameters[1] = Component.TYPE_INTEGER;
						break;
					case 4:
						parameters[1] = Component.TYPE_BOOLEAN;
						break;
					case 5:
						parameters[1] = Component.TYPE_REFERENCE;
						break;
					default:
						parameters[1] = Component.TYPE_STRING;
						break;
					}
					if (callContext.getParameters(parameters)) {
						// function 7 is "replace", function 6 is a plain insert
						insert(((Integer) parameters[0]), parameters[1],
								functionIndex == 7);
					}
					break;
				}
				case 8: {
					Object[] parameters = { Component.TYPE_STRING };
					if (callContext.getParameters(parameters)) {
						callContext.setReturnValue(XPathHelper.query(this,
								(String) parameters[0], getServices()));
					}
					break;
				}
				// Copying is left to the inherited `clone(CallContext)`, which data-interface
				// function 9 also uses.
				case 9:
					clone(callContext);
					break;
				default:
					throw new RuntimeException();
				}
			}
		} else {
			throw new RuntimeException("UNKNOWN INTERFACE CALL");
		}
	}

	// Reads a serialized container from the app-private file named after the key's hash
	private boolean loadList(String key) {
		int hash = DataHelper.getKeyHash(key);
		String fName = String.valueOf(hash);
		ObjectInputStream in = null;
		InputStream fis = null;
		PlayerApp player = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
		boolean loadSuccess=false;
		try {
			// `openFileInput` throws when no file exists for this key; that lands in the catch and
			// the method returns false.
			fis = player.openFileInput(fName);
			in = new ObjectInputStream(fis);
			ListContainer loaded = (ListContainer) in.readObject();
			// References in the old content are released only after the new container has been
			// read and cast, so a failed load leaves the list and its references exactly as they
			// were.
			releaseRefs();
			container = loaded;
			loadSuccess=true;
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e2) {
			}
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e3) {
			}
		}
		return loadSuccess;
	}

	// Serializes the container into the app-private file named after the key's hash
	private boolean storeList(String key) {
		// The file name is the decimal form of the key hash, so a hash of -42 gives the file
		// "-42". `loadList` derives the same name, which lets a load with the same key read this
		// file back; `MODE_PRIVATE` replaces any earlier file of that name.
		int hashVal = DataHelper.getKeyHash(key);
		String fName = String.valueOf(hashVal);
		ObjectOutputStream out = null;
		PlayerApp player = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
		boolean res=false;
		try {
			out = new ObjectOutputStream(player.openFileOutput(fName,
					Context.MODE_PRIVATE));
			// The result becomes true only after `writeObject` and `flush` both succeed. Any
			// exception, such as `NotSerializableException` for an element that cannot be
			// serialized, leaves it false.
			out.writeObject(container);
			out.flush();
			res=true;
		} catch (Exception e) {
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception e2) {
				}
		}
		return res;
	}

	public Enumeration getValues() {
		return container.getValues();
	}

	public void copyInto(Object[] values) {
		container.copyInto(values);
	}

	/**
	 * Inserts every element of another list one by one, advancing the index after each so the
	 * copies keep their order; a negative index means append at the end. Example: this list [a,b],
	 * index 1 and source [x,y] insert x at 1, then y at 2, giving [a,x,y,b]. A reference to this
	 * list itself, or to a null component, does nothing.
	 */
	public void addAll(Integer index, InterfaceReference listReference) {
		int idx = index;
		if (idx < 0) {
			idx = size();
		}
		if (listReference.getComponent() != this) {
			Component c = listReference.getComponent();
			if (c != null) {
				if (c instanceof List) {
					// A `List` source is read straight from its container. Each element passes
					// through `insert`, so references it holds to components other than `Hash` or
					// `List` are registered again for this list.
					ListContainer list = ((List) c).container;
					if (list != null) {
						for (int i = 0; i < list.size(); i += 1) {
							insert(new Integer(idx), list.get(i), false);
							idx += 1;
						}
					}
				} else {
					// Any other component is read through its List interface, using the same
					// function numbers as this class: 0 for size, 1 for `typeOf`, then 3, 5, 6, 7
					// or 17 to fetch the element by type.
					int ifx = c.getInterfaceId("List");
					InterfaceReference ref = new InterfaceReference(c, ifx);
					int size = ((Integer) (getServices().call(ref, 0,
							new Object[] {}, Component.TYPE_INTEGER)))
							.intValue();
					for (int i = 0; i < size; i += 1) {
						Object o = null;
						int type = ((Integer) (getServices().call(ref, 1,
								new Object[] { new Integer(i) },
								Component.TYPE_INTEGER))).intValue();
						switch (type) {
						case -1:
							// A -1 type still takes a slot, filled with
							// `InterfaceReference.NULL_INSTANCE`, so the copied positions line up
							// with the source's indices.
							o = InterfaceReference.NULL_INSTANCE;
							break;
						case 0:
							o = getServices().call(ref, 3,
									new Object[] { new Integer(i) },
									Component.TYPE_STRING);
							break;
						case 1:
							o = getServices().call(ref, 5,
									new Object[] { new Integer(i) },
									Component.TYPE_INTEGER);
							break;
						case 2:
							o = getServices().call(ref, 6,
									new Object[] { new Integer(i) },
									Component.TYPE_BOOLEAN);
							break;
						case 3:
						case 4:
						case 5:
							o = getServices().call(ref, 7,
									new Object[] { new Integer(i) },
									Component.TYPE_REFERENCE);
							break;
						case 6:
							o = getServices().call(ref, 17,
									new Object[] { new Integer(i) },
									Component.TYPE_STRING);
							break;
						}
						insert(new Integer(idx), o, false);
						idx += 1;
					}
				}
			}
		}
	}

	/**
	 * Normalizes the value the same way `add` does, then places it at `index`. With `replace`
	 * false the value goes in front of the element at `idx`; with `replace` true that element is
	 * removed, and released if it is a reference, so the size stays the same. A negative `idx`, or
	 * one equal to the size, appends and ignores `replace`. Example: size 3, idx 1 and replace
	 * true swap element 1; idx -1 appends as element 3.
	 */
	public void insert(Integer index, Object o, boolean replace) {
		int idx = index.intValue();
		if (o instanceof InterfaceReference) {
			Component c = ((InterfaceReference) o).getComponent();
			if (c instanceof Hash) {
				o = ((Hash) c).container;
			} else if (c instanceof List) {
				o = ((List) c).container;
			} else {
				getServices().addRefInstance(c);
			}
		} else if (o instanceof String) {
			o = DataHelper.getString((String) o);
		}
		if ((idx >= 0) && (idx != container.size())) {

			// An index past the end calls `setSize(idx)` and then `insertAt` at `idx`, so
			// `replace` has no effect there. Example: with size 2 and idx 5, the container is set
			// to size 5 and o goes in at 5.
			if (idx > container.size()) {
				container.setSize(idx);
			} else if (replace) {
				Object o1 = container.get(idx);
				if (o1 instanceof InterfaceReference) {
					getServices().releaseInstance(
							((InterfaceReference) o1).getComponent());
				}
				container.removeAt(idx);
			}
			container.insertAt(o, idx);
		} else {
			container.add(o);
		}
	}

	public void insert(Integer index, Object object) {
		insert(index, object, false);
	}

	public void replace(Integer index, Object object) {
		insert(index, object, true);
	}

	/**
	 * A reference to a `Hash` or `List` is stored as that component's container. A reference to
	 * any other component is kept as the reference and registered with `addRefInstance`, and a
	 * string first passes through `DataHelper.getString`.
	 */
	public void add(Object o) {
		if (o instanceof InterfaceReference) {
			Component c = ((InterfaceReference) o).getComponent();
			if (c instanceof Hash) {
				o = ((Hash) c).container;
			} else if (c instanceof List) {
				o = ((List) c).container;
			} else {
				getServices().addRefInstance(c);
			}
		} else if (o instanceof String) {
			o = DataHelper.getString((String) o);
		}
		container.add(o);
	}

	public String getString(int index) {
		return container.getString(index);
	}

	public String getNumber(int index) {
		return container.getNumber(index);
	}

	public Integer getInteger(int index) {
		return container.getInteger(index);
	}

	/**
	 * Casts the raw element, so it throws `ClassCastException` when the element at `index` is not
	 * a `Number`.
	 */
	Number getNumberObj(int index) {
		return (Number) container.get(index);
	}

	public Boolean getBoolean(int index) {
		return container.getBoolean(index);
	}

	public InterfaceReference getReference(int index) {
		return container.getReference(index, getServices());
	}

	/**
	 * Returns false without any change for an empty list or an index outside 0 to size-1.
	 * Otherwise the element is removed and released through `releaseInstance` if it is a
	 * reference, and the result tells whether the removed element was non-null.
	 */
	public boolean remove(int index) {
		boolean z;
		if (container.size() <= 0 || index < 0
				|| index >= container.size()) {
			z = false;
		} else {
			Object o = container.get(index);
			container.removeAt(index);
			if (o instanceof InterfaceReference) {
				getServices().releaseInstance(
						((InterfaceReference) o).getComponent());
			}
			z = o != null;
		}
		return z;
	}

	public int typeOf(int index) {
		return container.typeOf(index);
	}

	/**
	 * The size check skips both the release pass and the clear when the list is already empty.
	 */
	public void clear() {
		if (container.size() > 0) {
			releaseRefs();
			container.clear();
		}
	}

	/**
	 * Hands the references held in the container back through the services; `clear`, `loadList`
	 * and `release` call it before discarding content.
	 */
	private void releaseRefs() {
		if (container.size() > 0) {
			container.releaseRefs(getServices());
		}
	}

	public int size() {
		return container.size();
	}

	/**
	 * The container's text is also what data-interface function 1 returns.
	 */
	public String toString() {
		return container.toString();
	}

	/**
	 * References are released while the container is still reachable, before it is set to null;
	 * the superclass release runs last.
	 */
	public void release() {
		releaseRefs();
		container = null;
		super.release();
	}

	/**
	 * Extends the superclass marking to the components held in the container, and skips that step
	 * once `release` has set `container` to null.
	 */
	public void markReferenced() {
		super.markReferenced();
		if (container != null)
			container.markComponents(uieInternal_getPlayer());
	}

	/**
	 * Reports the container's deep size, or 0 once `release` has dropped it.
	 */
	public long deepSize() {
		return (container != null ? container.deepSize() : 0);
	}

}
