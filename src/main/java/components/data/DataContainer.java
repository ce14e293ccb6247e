package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.Services;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dalvavan.player.Player;

/**
 * trackedComponents is transient, so the list of tracked components is not serialized. After
 * deserialization it is null until addIfComponent runs again.
 */
public abstract class DataContainer implements Cloneable, Serializable {
	private static final long serialVersionUID = 2L;

	private static final int FRACTION = 350;
	/**
	 * DataStub type codes for the stream. -2 is written as a string; -3 is never written and is
	 * rejected when read.
	 */
	private static final int DATATYPE_STUB_STR = -2;
	private static final int DATATYPE_STUB_BYTES = -3;

	/** list of components inside a Hash or List */
	transient private Vector trackedComponents;
	
	// ---------------------
	// methods used by DataComponents
	// ---------------------

	/**
	 * Automatically mark disconnected components or other Data objects (e.g. Hash/List).
	 * 
	 * Only references are handled:
	 *  - Optional Reference is stored as an InterfaceReference and auto-added on set()
	 *  - Resolved item is added if it is a Player Component or instance of internal DataContainer
	 * 
	 * @param player
	 */
	public final void markComponents(Player player) {
		if (trackedComponents != null) {
			for (int i = 0; i < trackedComponents.size(); i++) {
				Object item = trackedComponents.get(i);
				// References are unwrapped before the type test. This way a referenced component
				// is marked too, and a referenced container is recursed into.
				if (item instanceof InterfaceReference) item = ((InterfaceReference)item).getComponent();
				if (item instanceof Component) {
					player.cgc_process_component((Component)item);
				}
				else if (item instanceof DataContainer) {
					((DataContainer)item).markComponents(player);
				}
			}
		}
	}
	
	/**
	 * Resolves the size of this DataContainer recursively.
	 */
	public long deepSize() {
		long size = 0;
		
		// Example: key "ab" holding the String "xyz" counts 2*2 + 3*2 = 10 bytes.
		if(this instanceof HashContainer && ((HashContainer)this).size() > 0) {
			HashContainer table = (HashContainer)this;
			Enumeration keys = table.getKeys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				
				// 2 bytes for each char
				long tsize = (key.length() * 2) + getSize(table.get(key));
				size += tsize;
			}
		}
		else if(this instanceof ListContainer && ((ListContainer)this).size() > 0) {
			ListContainer vector = (ListContainer)this;
			for(int i = 0; i < vector.size(); ++i) {
				long tsize = getSize(vector.get(i));
				size += tsize;
			}
		}
		return size;
	}
	
	/**
	 * DataComponent is tested before its superclass Component. Integer counts 4, Boolean 1, a
	 * plain Component 1, and NULL_INSTANCE 0. Anything else, including null, counts 0.
	 */
	private static long getSize(Object val) {
		long size = 0;
		
		if(val instanceof String) {
			// 2 bytes for each char
			size = ((String)val).length() * 2L;
		}
		else if(val instanceof DataStub) {
			// 2 bytes for each char
			size = (((DataStub)val).contents != null ? ((DataStub)val).contents.length() : 0) * 2L;
		}
		else if(val instanceof DataComponent) {
			// nested components can have any data they want, and may not properly block access to it.
			// we should handle as best possible.
			size = ((DataComponent)val).deepSize();
		}
		else if(val instanceof DataContainer) {
			size = ((DataContainer)val).deepSize();
		}
		else if(val instanceof InterfaceReference) {
			if(val != InterfaceReference.NULL_INSTANCE) {
				size = getSize(((InterfaceReference)val).getComponent());
			}
			else { // reference set to null
				size = 0;
			}
		}
		else if(val instanceof Component) {
			size = 1;
		}
		else if(val instanceof Integer) {
			size = 4;
		}
		else if(val instanceof Boolean) {
			size = 1;
		}
		return size;
	}	
	
	/**
	 * Clone the instance. The cloneData() method must clone the elements
	 * if there is at least one element.
	 * 
	 * @return
	 * @throws CloneNotSupportedException
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone is shallow. The table or vector is then replaced by cloneData and each value
		// by cloneValue, so the copy shares no nested containers or Number objects with the
		// source.
		DataContainer obj = (DataContainer)super.clone();
		obj.trackedComponents = null;
		
		if(this instanceof HashContainer) {
			HashContainer hashContainer = (HashContainer)obj;
			if(hashContainer.size() > 0) {
				Hashtable hash = (Hashtable)hashContainer.cloneData();
				
				Enumeration ekeys = hash.keys();
				while(ekeys.hasMoreElements()){
					Object key = ekeys.nextElement();
					Object val = hash.get(key);
					
					Object newVal = cloneValue(val);
					
					// A slot is only rewritten when cloneValue produced a new object.
					if(val != newVal) {
						hash.put(key, newVal);
					}
				}
				hashContainer.setHashTable(hash);
			}
		}
		else if(this instanceof ListContainer) {
			ListContainer listContainer = (ListContainer)obj;
			if(listContainer.size() > 0){
				Vector vector = (Vector)listContainer.cloneData();
				
				for(int i = 0; i < vector.size(); ++i) {
					Object val = vector.get(i);
					
					Object newVal = cloneValue(val);
					
					if(val != newVal) {
						vector.set(i, newVal);
					}
				}
				listContainer.setVector(vector);
			}
		}
		return obj;
	}
	
	private Object cloneValue(Object val) throws CloneNotSupportedException {
		// A reference to a Hash or List with a container becomes a cloned container, not a
		// reference. Any other reference becomes the bare component it points to.
		if(val instanceof Number) { // are numbers mutable?
			val = new Number(((Number)val).contents);
		}
		else if(val instanceof DataContainer) { // covers List/Hash
			val = ((DataContainer)val).clone();
		}
		else if(val instanceof InterfaceReference) {
			val = ((InterfaceReference)val).getComponent();
			if(val instanceof Hash && ((Hash)val).container != null) {
				val = ((Hash)val).container.clone();
			}
			else if(val instanceof List) {
				if(((List)val).container != null) {
					val = ((List)val).container.clone();
				}
			}
		}
		return val;
	}

	protected abstract Object cloneData() throws CloneNotSupportedException;

	// ---------------------
	// serialization methods common to Hash and List
	// ---------------------

	protected final void writeString(ObjectOutputStream out, String val) throws IOException {
		out.writeObject(val);
	}
	
	/**
	 * NOTE: any DataContainer that are encountered will turn into Hash or List (data only versions). Components inside of the
	 * DataContainers will be null.
	 * 
	 * @param out
	 * @param val
	 * @throws IOException
	 */
	protected final void writeValue(ObjectOutputStream out, Object val) throws IOException {
		// Hash and List are tested before Component, since both are components. Type codes: 0
		// String, 1 int, 2 boolean, 3 Component, 4 Hash, 5 List, 6 Number, -2 DataStub, -1
		// anything else.
		if(val instanceof Hash) {
			out.writeInt(4); // type of Hash
			HashContainer container = ((Hash)val).container;
			out.writeObject(container);
		}
		else if(val instanceof List) {
			out.writeInt(5); // type of List
			ListContainer container = ((List)val).container;
			out.writeObject(container);
		}
		else if(val instanceof HashContainer) { // skip nulls in Components, but write out all of the nested data
			out.writeInt(4); // type of Hash
			out.writeObject(val);
		}
		else if(val instanceof ListContainer) {
			out.writeInt(5); // type of List
			out.writeObject(val);
		}
		else if(val instanceof Component) { // skip the Component field in the data
			// Only the code is written, with no payload. readValue has no case 3, so it reads
			// nothing and yields null.
			out.writeInt(3); // type of Component
			// TODO why not write null after it??
		}
		else if(val instanceof DataStub) {
			// convert the DataStub until it is ready to be deserialized as a DataStub
			out.writeInt(DATATYPE_STUB_STR);
			DataStub stub = (DataStub)val;
			writeString(out, stub.contents);
		}
		else if(val instanceof String) {
			out.writeInt(0); // type of String
			writeString(out, (String)val);
		}
		else if(val instanceof Integer) {
			out.writeInt(1); // type of int
			out.writeInt(((Integer)val).intValue());
		}
		else if(val instanceof Boolean) {
			out.writeInt(2); // type of boolean
			out.writeBoolean(((Boolean)val).booleanValue());
		}
		else if(val instanceof Number) {
			out.writeInt(6); // type of Number
			writeString(out, ((Number)val).contents);
		}
		else {
			// TODO what's the difference between null and a component that has no data?
			out.writeInt(-1); // null or an unserializable object or InterfaceReference
		}
	}

	protected final String readString(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String result = (String)in.readObject();
		return result;
	}

	protected final Object readValue(ObjectInputStream in) throws IOException, ClassNotFoundException {
		Object result = null;

		// These codes must stay in step with writeValue. Codes 3 and -1 carry no payload and come
		// back as null.
		int typeCode = in.readInt();
		switch (typeCode) {
			case DATATYPE_STUB_STR:
			{
				DataStub newDataStub = new DataStub();
				String contents = readString(in);
				newDataStub.contents = contents;
						
				result = (Object)newDataStub;
			}
			break;
				
			case DATATYPE_STUB_BYTES:
			throw new IOException("DataStub byte data found but expecting String");

			case 0: { // String
				result = (Object)readString(in);
			}
			break;

			case 1: { // int
				result = new Integer(in.readInt());
			}
			break;

			case 2: { // boolean
				result = new Boolean(in.readBoolean());
			}
			break;

			case 4: // Hash
				result = in.readObject();
				break;

			case 5: // List
				result = in.readObject();
				break;

			case 6: { // Number == String
				String numStr = readString(in);
				result = (Object) new Number(numStr);
			}
			break;

			default: {
				// Anything else: read nothing --> null
			}
		}

		return result;
	}

	// ---------------------
	// helper methods for child DataContainers
	// ---------------------

	protected final void addIfComponent(Object val) {
		// Tracked entries are what markComponents walks and releaseRefs releases.
		if (val instanceof InterfaceReference || val instanceof Component  ||
			val instanceof DataContainer ) {
			if(trackedComponents == null) {
				trackedComponents = new Vector(1);
			}
			trackedComponents.addElement(val);
		}
	}
	
	protected final void removeIfComponent(Object val) {
		if(trackedComponents != null && (val instanceof InterfaceReference || val instanceof Component  ||
					   val instanceof DataContainer) ) {
			// removeElement drops only the first equal entry. A value added twice stays tracked
			// once.
			trackedComponents.removeElement(val);
		}
	}
	
	/**
	 * Called when the instance is destroyed.
	 */
	public final void releaseRefs(Services services) {
		if(trackedComponents != null) {
			for (int i = 0; i < trackedComponents.size(); i++) {
				Object val = trackedComponents.elementAt(i);
				if (val instanceof InterfaceReference) {
					// Only InterfaceReference entries are released. Bare components and containers
					// are left alone.
					services.releaseInstance(((InterfaceReference) val).getComponent());
				}
			}
		}
	}

	protected final void clearComponents() {
		if(trackedComponents != null) {
			// This empties the tracking list without releasing anything.
			trackedComponents.removeAllElements();
		}
	}

}
