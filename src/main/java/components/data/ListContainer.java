/*
 * Keeps an ordered Vector of data values that add, insertAt and setSize create lazily, so reads on
 * a missing vector return 0, null, -1 or an empty enumeration. Values added are registered through
 * addIfComponent, and values removed by removeAt go through removeIfComponent. The typed getters
 * check the index bounds and convert null when the index is out of range. In contrast, get and
 * removeAt pass the index straight to Vector, which throws ArrayIndexOutOfBoundsException.
 * getReference may rewrite a slot in place, and serialization writes type code 5, a count and the
 * values in index order.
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
import java.util.NoSuchElementException;
import java.util.Vector;

public class ListContainer extends DataContainer {
	private static final long serialVersionUID = 1;
	/**
	 * Null until setVector, add, insertAt or setSize supplies or creates it; readObject always
	 * leaves it non-null.
	 */
	private Vector vector;
	
	public void setVector(Vector vector) {
		this.vector = vector;
		if(this.vector!=null && this.vector.size()>0) {
			// Each element already in the adopted vector is registered in index order.
			for(int i = 0; i < this.vector.size(); i++) {
				addIfComponent(this.vector.get(i));
			}
		}
	}
	
	private Vector getVector() {
		return vector;
	}
	
	public void add(Object value) {
		if(this.vector==null) {
			this.vector = new Vector();
		}
		this.vector.addElement(value);
		addIfComponent(value);
	}
	
	public void insertAt(Object value, int index) {
		if(this.vector==null) {
			this.vector = new Vector();
		}
		// The index must lie between 0 and size inclusive; otherwise Vector throws before the
		// value is registered.
		this.vector.insertElementAt(value, index);
		addIfComponent(value);
	}
	
	public Object get(int index) {
		// Returns null only when there is no vector; an out-of-range index throws.
		return this.vector!=null ? this.vector.elementAt(index) : null;
	}
	
	public void removeAt(int index) {
		if(this.vector!=null) {
			// A bad index throws here, before removeIfComponent runs, so the bookkeeping stays
			// unchanged.
			Object value = this.vector.elementAt(index);
			removeIfComponent(value);
			this.vector.removeElementAt(index);
		}
	}
	
	public void clear() {
		if(this.vector!=null) {
			this.vector.removeAllElements();
		}
		
		clearComponents();
	}
	
	public Enumeration getValues() {
		return this.vector!=null ? this.vector.elements() : new Enumeration() {
			public boolean hasMoreElements() {
				return false;
			}

			public Object nextElement() {
				throw new NoSuchElementException();
			}  
		};
	}
	
	public void copyInto(Object values[]) {
		if(this.vector!=null) {
			// The array must hold at least size elements, and it is left untouched when there is
			// no vector.
			this.vector.copyInto(values);
		}
	}
	
	public int typeOf(int index) {
		// Returns -1 both for a missing vector and for an index outside 0..size-1.
		return ( this.vector!=null && index >= 0 && index < this.vector.size() ) ? DataHelper.getType(this.vector.elementAt(index)).intValue() : -1;
	}
	
	public Integer getInteger(int index) {
		Object obj = null;
		if(this.vector!=null && index >= 0 && index < this.vector.size()) {
			obj = this.vector.elementAt(index);
		}
		return DataHelper.getObjectAsInteger(obj);
	}

	public Boolean getBoolean(int index) {
		Object obj = null;
		if(this.vector!=null && index >= 0 && index < this.vector.size()) {
			obj = this.vector.elementAt(index);
		}
		return DataHelper.getObjectAsBoolean(obj);
	}

	public String getString(int index) {
		Object obj = null;
		if(this.vector!=null && index >= 0 && index < this.vector.size()) {
			obj = this.vector.elementAt(index);
		}
		return DataHelper.getObjectAsString(obj);
	}

	public String getNumber(int index) {
		Object obj = null;
		if(this.vector!=null && index >= 0 && index < this.vector.size()) {
			obj = this.vector.elementAt(index);
		}
		return DataHelper.getObjectAsNumber(obj);
	}

	public InterfaceReference getReference(int index, Services services) {
		Object obj = null;
		if(this.vector!=null && index >= 0 && index < this.vector.size()) {
			obj = this.vector.elementAt(index);
		}

		// A non-null obj implies the vector exists and the index is valid, so setElementAt cannot
		// fail here.
		if(obj instanceof DataComponent) {
			if(obj instanceof Hash) {
				services.releaseInstance((Hash)obj);
				HashContainer cont = ((Hash)obj).container;
				this.vector.setElementAt(cont, index);
			} else if(obj instanceof List) {
				services.releaseInstance((List)obj);
				ListContainer cont = ((List)obj).container;
				this.vector.setElementAt(cont, index);
			}
		}
		
		// Recorded before conversion because obj is reassigned on the next line.
		boolean replace = obj instanceof DataStub;
		obj = DataHelper.getObjectAsReference(obj, services);
		// String results are passed through DataHelper.getString
		if (obj instanceof String ) {
			obj=DataHelper.getString((String)obj);
		}
		if(replace) {
			Object container = obj;
			// A reference to a Hash or List is stored as its container. Any other component
			// reference is passed to addRefInstance and stored as the reference, and a stub that
			// converts to null is stored as null.
			if( (obj instanceof InterfaceReference) ) {
				Component c = ((InterfaceReference)obj).getComponent();
				if(c instanceof Hash) {
					container = ((Hash)c).container;
				} else if(c instanceof List) {
					container = ((List)c).container;
				} else {
					services.addRefInstance(c);
				}
			}
			
			this.vector.setElementAt(container, index);
		}
		return (InterfaceReference)obj;
	}
	
	public int size() {
		return this.vector!=null ? this.vector.size() : 0;
	}
	
	public void setSize(int size) {
		if(this.vector==null) {
			this.vector = new Vector();
		}
		// Vector.setSize pads with nulls or truncates. For example, a list of 2 set to size 4
		// holds two nulls at indexes 2 and 3, which toString prints as null.
		this.vector.setSize(size);
	}
	
	public String toString() {
		String result;
		if( (this.vector==null) || (this.vector.size()==0) ) {
			result = "[]";
		} else {
			StringBuffer output = new StringBuffer();
			output.append('[');
			// For example, the elements "x" and Boolean TRUE produce '[' + quote("x") + ',' +
			// "true" + ']'.
			for(int i = 0; i < this.vector.size(); i++) {
				if(i!=0) {
					output.append(',');
				}
				Object value = this.vector.elementAt(i);
				if (value == null) {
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
				} else if (value instanceof List) {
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
			output.append(']');
			result = output.toString();
		}		
		return result;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Stream layout: type code 5, then the size or -1 when there is no vector, then each value
		// through writeValue in index order.
		out.writeInt(5);
		if (vector != null) {
			int size = vector.size();
			out.writeInt(size);
			for (int i = 0; i < size; i++) {
				writeValue(out, vector.get(i));
			}
		} else {
			out.writeInt(-1);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int typeCode = in.readInt();
		if (typeCode != 5) {
			throw new IOException(MessageFormat.format("Unexpected type code, expected: {0}, actual {1}", new Integer[] {
				Integer.valueOf(5), Integer.valueOf(typeCode)
			}));
		}
		// Both a count of -1 and a count of 0 restore an empty, non-null vector; null values are
		// kept as null because Vector allows them.
		vector = new Vector();
		int count = in.readInt();
		if (count != -1) {
			for (int i = 0; i < count; i++) {
				vector.add(i, readValue(in));
			}
		}
	}

	protected Object cloneData() throws CloneNotSupportedException {
		// Vector.clone is shallow, so the clone shares its element objects with this vector.
		return this.vector!=null ? this.vector.clone() : null;
	}

}
