/*
 * Keeps a string-keyed Hashtable of data values for a data component. The table is created lazily,
 * so most reads treat a missing table as empty and return false, 0, null or -1. Values that enter
 * through setHashTable or put go to addIfComponent, and values taken out by remove go to
 * removeIfComponent, which keeps the inherited component bookkeeping in step with the table. Typed
 * getters map the Hash.NULL marker back to null before converting through DataHelper, and
 * getReference may rewrite the stored entry in place.
 */
package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.Services;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class HashContainer extends DataContainer {
	private static final long serialVersionUID = 1;
	/**
	 * Null until setHashTable or put supplies or creates it; readObject always leaves it non-null.
	 * Keys are Strings, since writeObject casts each key to String.
	 */
	private Hashtable hash;
	
	public void setHashTable(Hashtable hash) {
		this.hash = hash;
		// The given table is adopted by reference, and each value already in it is registered; a
		// null or empty table registers nothing.
		if(this.hash!=null && this.hash.size()>0) {
			for(Enumeration values = this.hash.elements(); values.hasMoreElements();) {
				addIfComponent(values.nextElement());
			}
		}
	}
	
	private Hashtable getHashTable() {
		return this.hash;
	}

	public Enumeration getKeys() {
		// With no table, an empty enumeration is returned whose nextElement throws
		// NoSuchElementException, as an exhausted enumeration does.
		return this.hash!=null ? this.hash.keys() : new Enumeration() {
			public boolean hasMoreElements() {
				return false;
			}

			public Object nextElement() {
				throw new NoSuchElementException();
			}  
		};
	}
	
	public Enumeration getValues() {
		return this.hash!=null ? this.hash.elements() : new Enumeration() {
			public boolean hasMoreElements() {
				return false;
			}

			public Object nextElement() {
				throw new NoSuchElementException();
			}  
		};
	}
	
	public boolean containsKey(String key) {
		return this.hash!=null ? this.hash.containsKey(key) : false;
	}

	public int size() {
		return this.hash!=null ? this.hash.size() : 0;
	}

	public Object put(String key, Object value) {
		if(this.hash==null) {
			// Hashtable rejects null keys and values with NullPointerException, so an absent value
			// has to be stored as Hash.NULL.
			this.hash = new Hashtable();
		}
		addIfComponent(value);
		return this.hash.put(key, value);
	}
	
	public Object get(String key) {
		return this.hash!=null ? this.hash.get(key) : null;
	}

	public Object remove(String key) {
		Object value = null;
		if(this.hash!=null) {
			// Returns null both when there is no table and when the key is unknown.
			value = this.hash.remove(key);
			removeIfComponent(value);
		}
		return value;
	}

	public void clear() {
		if(this.hash!=null) {
			this.hash.clear();
		}
		// Runs even when no table exists, so component bookkeeping is reset either way.
		clearComponents();
	}
	
	public int typeOf(String key) {
		int type;
		if(this.hash==null) {
			type = -1;
		} else {
			// The raw value goes to DataHelper.getType unchanged, so a missing key passes null and
			// a stored Hash.NULL is passed as the marker itself.
			Object obj = this.hash.get(key);
			type = DataHelper.getType(obj);
		}
		return type;
	}
	
	public Integer getInteger(String key) {
		Object obj = null;
		if(this.hash!=null) {
			obj = this.hash.get(key);
			// A missing key and the Hash.NULL marker both reach DataHelper as null.
			if(obj==Hash.NULL) {
				obj = null;
			}
		}
		return DataHelper.getObjectAsInteger(obj);
	}

	public Boolean getBoolean(String key) {
		Object obj = null;
		if(this.hash!=null) {
			obj = this.hash.get(key);
			if(obj==Hash.NULL) {
				obj = null;
			}
		}
		return DataHelper.getObjectAsBoolean(obj);
	}

	public String getString(String key) {
		Object obj = null;
		if(this.hash!=null) {
			obj = this.hash.get(key);
			if(obj==Hash.NULL) {
				obj = null;
			}
		}
		return DataHelper.getObjectAsString(obj);
	}

	public String getNumber(String key) {
		Object obj = null;
		if(this.hash!=null) {
			obj = this.hash.get(key);
			if(obj==Hash.NULL) {
				obj = null;
			}
		}
		return DataHelper.getObjectAsNumber(obj);
	}

	public InterfaceReference getReference(String key, Services services) {
		Object obj = null;
		if(this.hash!=null) {
			obj = this.hash.get(key);
			if(obj==Hash.NULL) {
				obj = null;
			}
		}		
		
		// A non-null obj implies the table exists, so the put calls below cannot hit a null table.
		if(obj instanceof DataComponent) {
			if(obj instanceof Hash) {
				services.releaseInstance((Hash)obj);
				HashContainer cont = ((Hash)obj).container;
				this.hash.put(DataHelper.getString(key), cont);
			} else if(obj instanceof List) {
				services.releaseInstance((List)obj);
				ListContainer cont = ((List)obj).container;
				this.hash.put(DataHelper.getString(key), cont);
			}
		}
		
		// Captured before obj is overwritten by the conversion, because the stub test must use the
		// original stored value.
		boolean replace = obj instanceof DataStub;
		obj = DataHelper.getObjectAsReference(obj, services);
		if(replace) {
			if(obj==null) {
				// Hashtable cannot hold null, so a stub that converts to null is stored as the
				// marker.
				obj = Hash.NULL;
			}
			
			String string = DataHelper.getString(key);
			Object val = obj;
			// NULL_INSTANCE is excluded so that it is stored as is rather than unwrapped; a
			// reference to a Hash or List is stored as that component's container.
			if( (val instanceof InterfaceReference) && val!=InterfaceReference.NULL_INSTANCE ) {
				Component c = ((InterfaceReference)val).getComponent();
				if(c instanceof Hash) {
					val = ((Hash)c).container;
				} else if(c instanceof List) {
					val = ((List)c).container;
				}
			}
			this.hash.put(string, val);
			
			// Only a reference that was not unwrapped into a container is passed to
			// addRefInstance.
			if( (val instanceof InterfaceReference) ) {
				services.addRefInstance( ((InterfaceReference)val).getComponent());
			}
			
		}
		return (InterfaceReference)obj;
	}

	public String toString() {
		String result;
		if ((this.hash==null) || (this.hash.size()==0)) {
			result = "{}";
		} else {
			StringBuffer output = new StringBuffer();
			output.append('{');
			// Keys are copied first and each value is looked up afterwards, so the output follows
			// Hashtable enumeration order. For example, key "a" mapped to Boolean TRUE appends
			// quote("a"), ':' and "true".
			String[] keys = new String[hash.size()];
			int cnt = 0;
			for(Enumeration keyEnum = hash.keys(); keyEnum.hasMoreElements();) {
				keys[cnt++] = keyEnum.nextElement().toString();
			}
			for (int i = 0; i < keys.length; i++) {
				if (i != 0) {
					output.append(',');
				}
				String key = keys[i];
				output.append(DataHelper.quote(key));
				output.append(':');

				Object value = this.hash.get(key);
				if ((value == null) || (value == Hash.NULL)) {
					output.append("null");
				} else if (value instanceof String) {
					output.append(DataHelper.quote((String)value));
				} else if (value instanceof Number) {
					output.append(((Number)value).getContents());
				} else if (value instanceof DataStub) {
					output.append(((DataStub)value).contents);
				} else if (value instanceof Integer) {
					output.append(value);
				} else if (value instanceof Boolean) {
					output.append(((Boolean)value).toString());
				} else {
					if (value instanceof List) {
						output.append(value.toString());
					} else if (value instanceof Hash) {
						output.append(value.toString());
					} else if (value instanceof DataContainer) {
						output.append(value.toString());
					} else if ((value instanceof InterfaceReference) && (((InterfaceReference)value).getComponent() instanceof List || ((InterfaceReference)value).getComponent() instanceof Hash)) {
						output.append(((InterfaceReference)value).getComponent().toString());
					} else {
						output.append("null");
					}
				}
			}
			output.append('}');
			result = output.toString();
		}
		return result;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Stream layout: type code 4, then the entry count or -1 when there is no table, then each
		// key through writeString followed by its value through writeValue.
		out.writeInt(4);
		if (this.hash != null) {
			out.writeInt(hash.size());
			Enumeration keys = hash.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				writeString(out, key);
				Object value = hash.get(key);
				writeValue(out, value);
			}
		} else {
			out.writeInt(-1);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int typeCode = in.readInt();
		if (typeCode != 4) {
			throw new IOException(MessageFormat.format("Unexpected type code, expected: {0}, actual {1}", new Integer[] {
				Integer.valueOf(4), Integer.valueOf(typeCode)
			}));
		}
		// Both a count of -1 and a count of 0 restore an empty, non-null table.
		this.hash = new Hashtable();
		int count = in.readInt();
		if (count != -1) {
			for (int i = 0; i < count; i++) {
				String key = readString(in);
				Object value = readValue(in);
				// A value read back as null is stored as Hash.NULL because Hashtable rejects null.
				hash.put(key, value != null ? value : Hash.NULL);
			}
		}
	}

	protected Object cloneData() throws CloneNotSupportedException {
		// Hashtable.clone is shallow, so the clone shares its value objects with this table.
		return this.hash!=null ? this.hash.clone() : null;
	}

}
