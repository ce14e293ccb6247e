/*
 * Implements a string-keyed map component that the player drives through `call`, which picks a
 * branch by interface id and function index. There are three branches: the generic Data interface,
 * which works on paths through `DataHelper` and `XPathHelper`; the untyped Hash interface; and a
 * shared branch for the typed hash interfaces. Every branch reads and writes the one
 * `HashContainer` in `container`. `put` and `remove` keep component reference counts in step
 * through `getServices()`: they add a reference for a stored `InterfaceReference` and release any
 * component that is replaced or removed. `loadHash` and `storeHash` serialize the whole container
 * to an app-private file whose name is derived from a hash of the given name.
 */
package components.data;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import dalvavan.player.android.PlayerApp;

/**
 * The lint check is suppressed because the dispatch code boxes its integer results with `new
 * Integer(...)`.
 */
@SuppressLint("UseValueOf")
public class Hash extends DataComponent {
	
	 /**
	  * A placeholder object stored in place of null values.
	  */
	 public static final Object NULL = new Object();
	
    /**
     * This is the only backing store of the component. `loadHash` replaces it as a whole and
     * `release` sets it to null. Only `markReferenced` and `deepSize` check for null, so the other
     * members must not be used after `release`.
     */
    protected HashContainer container = new HashContainer();

    /**
     * `getInterfaceId` returns these ids and `call` matches on them. Ids 2 to 6 all go to the
     * final typed branch, which reads the id again only to choose parameter and return types.
     */
    public static final int INTERFACE_DATA = 0;
    public static final int INTERFACE_HASH = 1;
    public static final int INTERFACE_STRINGHASH = 2;
    public static final int INTERFACE_INTEGERHASH = 3;
    public static final int INTERFACE_BOOLEANHASH = 4;
    public static final int INTERFACE_COMPONENTHASH = 5;
    public static final int INTERFACE_NUMBERHASH=6;
    
    /**
     * These are the function indexes of the Hash interface. `putAll` also uses
     * `FUNCTION_HASH_keys`, `typeOf`, `get`, `getInt`, `getBoolean`, `getNumber` and
     * `getComponent` as indexes when it calls a source component, so a source must number those
     * functions the same way.
     */
    public static final int FUNCTION_HASH_keys = 0;
    public static final int FUNCTION_HASH_size = 1;
    public static final int FUNCTION_HASH_has = 2;
    public static final int FUNCTION_HASH_remove = 3;
    public static final int FUNCTION_HASH_typeOf = 4;
    public static final int FUNCTION_HASH_get = 5;
    public static final int FUNCTION_HASH_clear = 6;

    public static final int FUNCTION_HASH_getInt = 7;
    public static final int FUNCTION_HASH_getBoolean = 8;
    public static final int FUNCTION_HASH_getComponent = 9;

    public static final int FUNCTION_HASH_put = 10;
    public static final int FUNCTION_HASH_putInteger = 11;
    public static final int FUNCTION_HASH_putBoolean = 12;
    public static final int FUNCTION_HASH_putComponent = 13;

    public static final int FUNCTION_HASH_putAll = 14;
    public static final int FUNCTION_HASH_getNumber=15;
    public static final int FUNCTION_HASH_putNumber=16;

    public static final int FUNCTION_HASH_load=17;
    public static final int FUNCTION_HASH_store=18;
    
    /**
     * The typed interfaces share indexes 0 to 6 with the Hash interface. Their single `put` is at
     * 7, followed by `query` and `clone`, which the Hash interface lacks.
     */
    public static final int FUNCTION_TYPEDHASH_keys = 0;
    public static final int FUNCTION_TYPEDHASH_size = 1;
    public static final int FUNCTION_TYPEDHASH_has = 2;
    public static final int FUNCTION_TYPEDHASH_remove = 3;
    public static final int FUNCTION_TYPEDHASH_typeOf = 4;
    public static final int FUNCTION_TYPEDHASH_get = 5;
    public static final int FUNCTION_TYPEDHASH_clear = 6;

    public static final int FUNCTION_TYPEDHASH_put = 7;

    public static final int FUNCTION_TYPEDHASH_query = 8;
    public static final int FUNCTION_TYPEDHASH_clone = 9;

    public Hash(Object playerInternal)
    {
        super(playerInternal);
    }

    /**
     * Data has two accepted names. Any unknown name returns -1, and `call` rejects a negative id
     * with a `RuntimeException`.
     */
    public int getInterfaceId(String interfaceName)
    {
        if ("uie_IData".equals(interfaceName) || "Data".equals(interfaceName)) return INTERFACE_DATA;
        if ("Hash".equals(interfaceName)) return INTERFACE_HASH;
	else if ("StringHash".equals(interfaceName)) return INTERFACE_STRINGHASH;
	else if ("IntegerHash".equals(interfaceName)) return INTERFACE_INTEGERHASH;
	else if ("BooleanHash".equals(interfaceName)) return INTERFACE_BOOLEANHASH;
	else if ("ComponentHash".equals(interfaceName)) return INTERFACE_COMPONENTHASH;
	else if ("NumberHash".equals(interfaceName)) return INTERFACE_NUMBERHASH;
        return (-1);
    }

    public void call(int interfaceId, int functionIndex, CallContext context)
    {
        if (interfaceId < 0) throw new RuntimeException();

        if (interfaceId == INTERFACE_DATA)
        {
            // The Data interface uses bare numeric indexes, and the case comments name each one.
            // Its `load` and `store` sit at 19 and 20 here, not at 17 and 18 as in the Hash
            // interface.
            switch (functionIndex)
            {
                case 2: // replace the contents from a string
                {
                    // `prms` holds the expected type tokens. After a successful `getParameters`
                    // call the code reads the converted arguments back from the same slots. When
                    // the call fails, no return value is set.
                    Object[] prms = new Object[] { TYPE_STRING };
                    if (context.getParameters(prms)) {
                        // The parsed table replaces the whole current table rather than being
                        // merged into it.
                        container.setHashTable(DataHelper.hashFromString((String)prms[0]));
                    }
                    break;
                }

                case 1: // string form of the contents
                    context.setReturnValue(this.toString());
                    break;

                // Index 9 of Data and `FUNCTION_TYPEDHASH_clone` both go to the same
                // `clone(context)`.
                case 9: // clone
                    clone(context);
                    break;

                case 3: // getString
                case 4: // getInteger
                case 5: // getBoolean
                case 6: // getReference
                case 7: // getType
                case 17: // getNumber
                {
                    Object[] prms = new Object[] { TYPE_STRING };
                    if (context.getParameters(prms))
                    {
                        // The path is resolved once from this hash, and the inner switch only
                        // chooses how to convert the result. So an unresolved path goes through
                        // the same converters as a found value.
                        Object o = DataHelper.resolve(this, (String)prms[0]);
                        switch (functionIndex)
                        {
                            case 7:
                                context.setReturnValue(DataHelper.getType(o));
                                break;
                            case 4:
                                context.setReturnValue(DataHelper.getObjectAsInteger(o));
                                break;
                            case 5:
                                context.setReturnValue(DataHelper.getObjectAsBoolean(o));
                                break;
                            case 3:
                                context.setReturnValue(DataHelper.getObjectAsString(o));
                                break;
                            case 17:
                                context.setReturnValue(DataHelper.getObjectAsNumber(o));
                                break;
                            case 6:
                                // Turning a value into a reference needs the player services, so
                                // it is the only converter that takes `getServices()`.
                                context.setReturnValue(DataHelper.getObjectAsReference(o,
                                        getServices()));
                                break;
                        }
                    }
                    break;
                }

                case 11: // setInteger [path, value]
                case 12: // setBoolean [path, value]
                case 13: // setReference [path, value]
                {
                    // The second slot is a placeholder. The switch below fills it with the type
                    // token that matches the setter, so `getParameters` converts the value
                    // accordingly.
                    Object[] prms = new Object[] { TYPE_STRING, null };
                    switch (functionIndex)
                    {
                        case 11:
                            prms[1] = TYPE_INTEGER;
                            break;
                        case 12:
                            prms[1] = TYPE_BOOLEAN;
                            break;
                        case 13:
                            prms[1] = TYPE_REFERENCE;
                            break;
                    }
                    if (context.getParameters(prms))
                    {
                        boolean ok = false;
                        // `ok` stays false only when `DataHelper.set` reports failure. The three
                        // cases always cover every index that can reach this block.
                        switch (functionIndex)
                        {
                            case 11:
                                ok = DataHelper.set(this, (String)prms[0], (Integer)prms[1]);
                                break;
                            case 12:
                                ok = DataHelper.set(this, (String)prms[0], (Boolean)prms[1]);
                                break;
                            case 13:
                                ok = DataHelper.set(this, (String)prms[0], (InterfaceReference)prms[1]);
                                break;
                        }
                        context.setReturnValue(ok ? Boolean.TRUE : Boolean.FALSE);
                    }
                    break;
                }

                case 8: // query
                {
                    Object[] prms = new Object[] { TYPE_STRING };
                    if (context.getParameters(prms))
                    {
                        // `query` is handled the same way as `FUNCTION_TYPEDHASH_query`, so the
                        // Data and typed interfaces answer queries identically.
                        context.setReturnValue(XPathHelper.query(this, (String)prms[0], getServices()));
                    }
                    break;
                }

                case 10: // setString [path, value]
                {
                    Object[] prms = new Object[] { TYPE_STRING, TYPE_STRING };
                    if (context.getParameters(prms))
                    {
                        context.setReturnValue(
                                DataHelper.set(this, (String)prms[0], (String)prms[1]) ? Boolean.TRUE : Boolean.FALSE);
                    }
                    break;
                }

                case 14: // remove
                {
                    Object[] prms = new Object[] { TYPE_STRING };
                    if (context.getParameters(prms))
                    {
                        context.setReturnValue(
                                DataHelper.remove(this, (String)prms[0]) ? Boolean.TRUE : Boolean.FALSE
                        );
                    }
                    break;
                }

                case 15:{ // true when the path resolves to a value
                	Object[] prms = new Object[] { TYPE_STRING };
                	if (context.getParameters(prms)){
                		String path = (String) prms[0];
                		Object o = DataHelper.resolve(this, path);
                		// `DataHelper.getType` returns -1 for a value it cannot type. That is the
                		// only result treated as absent, the same rule `FUNCTION_HASH_has` applies
                		// through `typeOf`.
                		int t = DataHelper.getType(o);
                		context.setReturnValue(t==-1?Boolean.FALSE : Boolean.TRUE);
                	}                	
                    break;              	
                }
                
                
                case 16: { // putFrom [path, source, sourcePath]
                	Object[] prms = new Object[] { TYPE_STRING, TYPE_REFERENCE, TYPE_STRING };
                	if (context.getParameters(prms)) {
                		Boolean res = Boolean.FALSE;
                		// The source reference may point to no component. In that case `res` stays
                		// `FALSE` and nothing is written.
                		Component fromC = ((InterfaceReference) prms[1]).getComponent();
                		if (fromC != null) {
                			// A Hash or List source is read directly by resolving the path inside
                			// it. Any other component is read through its Data interface by remote
                			// calls, as below.
                			if (fromC instanceof Hash || fromC instanceof List) {
                				Object o = DataHelper.resolve(fromC, (String)prms[2]);
                	            if (DataHelper.set(this, (String)prms[0], o)) {
                	                res= Boolean.TRUE;
                	                if (o instanceof InterfaceReference) {
                	                	// After a reference is stored, the component it points to
                	                	// gets one more holder registered. Without this, the
                	                	// source could be released while this hash still points at
                	                	// it.
                	                	getServices().addRefInstance(((InterfaceReference) o).getComponent());
                	                }
                	            }
                			} else {
                				Object o = null;
                				// look up the Data interface of the source component
                				int ifx = fromC.getInterfaceId("uie_IData");
                				
                				if (ifx <0 ) ifx = fromC.getInterfaceId("Data");
                				InterfaceReference ref = new InterfaceReference(fromC, ifx);
                				// Index 7 is the same type query this class answers in its Data
                				// branch. The returned type code selects which getter index to
                				// call next.
                				int type = (Integer) getServices().call(ref, 7, new Object [] { prms[2] }, TYPE_INTEGER);
                	
                				switch (type) {
                				case 0 : { // string
                					o = getServices().call(ref, 3, new Object [] { prms[2] }, TYPE_STRING);
                					break;
                				}
                				case 6 : { // number
                					// Numbers travel as strings through index 17, just as this
                					// class's own `getNumber` returns a string.
                					o = getServices().call(ref, 17, new Object [] { prms[2] }, TYPE_STRING);
                					break;
                				}
                				case 1 : { // integer
                					o = getServices().call(ref, 4, new Object [] { prms[2] }, TYPE_INTEGER);
                					break;
                				}
                				case 2 : { // boolean
                					o = getServices().call(ref, 5, new Object [] { prms[2] }, TYPE_BOOLEAN);
                					break;
                				}
                				case 3 : 
                				case 4 : 
                				case 5 : { // component, hash or list
                					o = getServices().call(ref, 6, new Object [] { prms[2] }, TYPE_REFERENCE);
                					break;
                				}
                				}
                				
                				// `o` stays null for a type code not listed above, such as -1 for
                				// a missing path. The putFrom then returns `FALSE` without writing
                				// anything.
                				if (o != null && DataHelper.set(this, (String)prms[0], o)) {
                					res = Boolean.TRUE;
                					if (o instanceof InterfaceReference) {
                						getServices().addRefInstance(((InterfaceReference) o).getComponent());
                					}
                				}
                			}
                		}
                		context.setReturnValue(res);
                	}
                	break;
                }
                
                case 18:{ // setNumber [path, number]
                	Object[] prms = new Object [] {TYPE_STRING, TYPE_STRING};
                	boolean ok = false;
                	if (context.getParameters(prms)){
                		String str_no = (String)prms[1];
                		// The string is parsed with `DataHelper.getValidNumber` before storing, so
                		// the stored value is a `Number` object, not the raw text.
                		Number no = DataHelper.getValidNumber(str_no, true);
                		ok = DataHelper.set(this, (String) prms[0], no);
                		// The check runs after `set`. A `Number` whose `getContents()` is empty is
                		// therefore already written under the path, yet the call reports `FALSE`.
                		if (no.getContents().equals("")) ok = false;
                		context.setReturnValue(ok? Boolean.TRUE : Boolean.FALSE);
                	}
                	break;
                	
                }
                
                case 19:{ // load
                	Object [] params = new Object[] {TYPE_STRING};
                	if (context.getParameters(params)){
                		String fName = (String) params [0];
                		// This call sets its boolean only when `getParameters` succeeds.
                		context.setReturnValue(loadHash(fName)? Boolean.TRUE : Boolean.FALSE);
                	}
                	break;
                }

                case 20:{ // store
                	Object [] params = new Object[] {TYPE_STRING};
                	boolean ok = false;
                	if (context.getParameters(params)){
                		String fName = (String) params [0];
                		ok = storeHash(fName);
                	}
                	// Unlike `load`, `store` always sets a return value, giving `FALSE` when the
                	// parameters could not be read.
                	context.setReturnValue(ok? Boolean.TRUE : Boolean.FALSE);
                	break;
                }

                case 0:
                    context.setReturnValue(new Integer(4));
                    break;
                
                default:
                    throw new RuntimeException();
            }
        } 
        else if (interfaceId == INTERFACE_HASH) {
        	switch (functionIndex) {
	    	// This runs the same file load and store helpers as Data indexes 19 and 20.
	    	case FUNCTION_HASH_load:{
            	Object [] params = new Object[] {TYPE_STRING};
            	if (context.getParameters(params)){
            		String fName = (String) params [0];
                		context.setReturnValue(loadHash(fName)? Boolean.TRUE : Boolean.FALSE);
            	}
            	break;
            	
	    	}
	    	case FUNCTION_HASH_store:{
            	Object [] params = new Object[] {TYPE_STRING};
            	if (context.getParameters(params)){
            		String fName = (String) params [0];
                		context.setReturnValue(storeHash(fName)? Boolean.TRUE : Boolean.FALSE);
            	}
            	break;            	
	    	}
	            case FUNCTION_HASH_keys:
	            {
	            	// The new key list is returned wrapped with interface id 1 here. The typed
	            	// branch wraps it with id 0 instead.
	            	List list = getKeys();
	                InterfaceReference ref = new InterfaceReference(list, 1);
	                context.setReturnValue(ref);
	                break;
	            }
	
	            case FUNCTION_HASH_size:
	                context.setReturnValue(new Integer(size()));
	                break;
	
	                case FUNCTION_HASH_clear:
	                // `clear` releases every stored component reference before emptying the table.
	                clear();
	                break;
	
	            // All three puts start with `TYPE_STRING` for the value. Only `putInteger` and
	            // `putBoolean` swap the token, so `put` stores plain strings.
	            case FUNCTION_HASH_putInteger: // (String key, integer)
	            case FUNCTION_HASH_putBoolean: // (String key, Boolean)
	            case FUNCTION_HASH_put: // (String key, String value)
	            {
	                Object[] prms = { TYPE_STRING, TYPE_STRING };
	                if (functionIndex == FUNCTION_HASH_putInteger)
	                    prms[1] = TYPE_INTEGER;
	                else if (functionIndex == FUNCTION_HASH_putBoolean)
	                    prms[1] = TYPE_BOOLEAN;
	                if (context.getParameters(prms))
	                {
	                    put((String)prms[0], prms[1]);
	                }
	                break;
	            }
	            case FUNCTION_HASH_putNumber:{
	            	Object [] prms = {TYPE_STRING, TYPE_STRING};
	            	if (context.getParameters(prms)){
	            		String no = (String)prms[1];
	            		// `putNumber` stores the parsed `Number` object, the same form that
	            		// `getNumber` and `getNumberObj` expect to read back.
	            		Number no_obj = DataHelper.getValidNumber(no, true);
	            		put ((String)prms[0], no_obj);
	            	}
	            	break;
	            	
	            }
	
	            case FUNCTION_HASH_putComponent: // (String key, Hash or List)
	            {
	                Object[] prms = { TYPE_STRING, TYPE_REFERENCE };
	                if (context.getParameters(prms))
	                {
	                    // `put` turns a reference to a Hash or List into that component's
	                    // container, so the nested data, not the wrapper, is what is stored.
	                    put((String)prms[0], prms[1]);
	                }
	                break;
	            }
	
	            case FUNCTION_HASH_has:
	            {
	                Object[] prms = { TYPE_STRING };
	                if (context.getParameters(prms))
	                {
	                    // Presence is judged by type, so a key stored with a null value counts as
	                    // absent, because `typeOf` maps `NULL` to null.
	                    context.setReturnValue(typeOf((String)prms[0]) != -1 ? Boolean.TRUE : Boolean.FALSE);
	                }
	                break;
	            }
	
	            case FUNCTION_HASH_remove:
	            {
	                Object[] prms = { TYPE_STRING };
	                if (context.getParameters(prms))
	                {
	                    context.setReturnValue(remove((String)prms[0]) ? Boolean.TRUE : Boolean.FALSE);
	                }
	                break;
	            }
	
	            case FUNCTION_HASH_typeOf:
	            {
	                Object[] prms = { TYPE_STRING };
	                if (context.getParameters(prms))
	                {
	                    // The result is the raw `DataHelper` type code, with -1 when the key is
	                    // missing.
	                    context.setReturnValue(new Integer(typeOf((String)prms[0])));
	                }
	                break;
	            }
	
	            case FUNCTION_HASH_get:
	            {
	                Object[] prms = { TYPE_STRING };
	                if (context.getParameters(prms))
	                {
	                    // `FUNCTION_HASH_get` is string-valued. Typed reads go through `getInt`,
	                    // `getBoolean`, `getNumber` and `getComponent`.
	                    context.setReturnValue(getString((String)prms[0]));
	                }
	                break;
	            }
	
	            case FUNCTION_HASH_getInt:
	            {
	                Object[] prms = { TYPE_STRING };
	                if (context.getParameters(prms))
	                {
	                    context.setReturnValue(getInteger((String)prms[0]));
	                }
	                break;
	            }
	            case FUNCTION_HASH_getNumber:{
	            	Object [] prms = {TYPE_STRING};
	            	if (context.getParameters(prms)){
	            		context.setReturnValue(getNumber((String)prms[0]));
	            	}
	            	break;
	            	
	            }
	
	            case FUNCTION_HASH_getBoolean:
	            {
	                Object[] prms = { TYPE_STRING };
	                if (context.getParameters(prms))
	                {
	                    context.setReturnValue(getBoolean((String)prms[0]));
	                }
	                break;
	            }
	
	            case FUNCTION_HASH_getComponent:
	            {
	                Object[] prms = { TYPE_STRING };
	                if (context.getParameters(prms))
	                {
	                	context.setReturnValue(
	                            getReference((String)prms[0]));
	                }
	                break;
	            }
	
	            case FUNCTION_HASH_putAll:
	            {
	                Object[] prms = { TYPE_REFERENCE };
	                if (context.getParameters(prms))
	                {
	                    // `putAll` copies every entry of the referenced component into this one.
	                    // Existing keys are overwritten and other keys are kept.
	                    putAll((InterfaceReference)prms[0]);
	                }
	                break;
	            }                                 
	
	            default:
	                throw new RuntimeException();
        	}
        }
        else
        {
            // This branch handles every non-negative id other than 0 and 1. Ids 2 to 6 are the
            // typed hash interfaces.
            switch (functionIndex)
            {
                case FUNCTION_TYPEDHASH_keys:
                {
                    List list = getKeys();
                    InterfaceReference ref = new InterfaceReference(list, 0);
                    context.setReturnValue(ref);
                    break;
                }

                case FUNCTION_TYPEDHASH_size:
                    context.setReturnValue(new Integer(size()));
                    break;

                case FUNCTION_TYPEDHASH_clear:
                    clear();
                    break;

                case FUNCTION_TYPEDHASH_put:
                {
                    Object[] prms = { TYPE_STRING, TYPE_STRING };
                    // Any typed interface not listed takes the value as a string; NumberHash
                    // stores it parsed, as putNumber does.
                    switch (interfaceId)
                    {
                        case INTERFACE_INTEGERHASH: prms[1] = TYPE_INTEGER; break;
                        case INTERFACE_BOOLEANHASH: prms[1] = TYPE_BOOLEAN; break;
                        case INTERFACE_COMPONENTHASH: prms[1] = TYPE_REFERENCE; break;
                    }
                    if (context.getParameters(prms))
                    {
                        // NumberHash takes its value as a string and stores it parsed into a
                        // `Number`. The other typed hashes store the converted parameter as is.
                        put((String)prms[0], interfaceId == INTERFACE_NUMBERHASH ? DataHelper.getValidNumber((String)prms[1], true) : prms[1]);
                    }
                    break;
                }

                case FUNCTION_TYPEDHASH_has:
                {
                    Object[] prms = { TYPE_STRING };
                    if (context.getParameters(prms))
                    {
                        context.setReturnValue(typeOf((String)prms[0]) != -1 ? Boolean.TRUE : Boolean.FALSE);
                    }
                    break;
                }

                case FUNCTION_TYPEDHASH_remove:
                {
                    Object[] prms = { TYPE_STRING };
                    if (context.getParameters(prms))
                    {
                        context.setReturnValue(remove((String)prms[0]) ? Boolean.TRUE : Boolean.FALSE);
                    }
                    break;
                }

                case FUNCTION_TYPEDHASH_typeOf:
                {
                    Object[] prms = { TYPE_STRING };
                    if (context.getParameters(prms))
                    {
                        context.setReturnValue(new Integer(typeOf((String)prms[0])));
                    }
                    break;
                }

                case FUNCTION_TYPEDHASH_get:
                {
                    Object[] prms = { TYPE_STRING };
                    if (context.getParameters(prms))
                    {
                        // Only the five listed interfaces set a return value.
                        switch (interfaceId)
                        {
                            case INTERFACE_STRINGHASH:
                                context.setReturnValue(getString((String)prms[0]));
                                break;
                            case INTERFACE_INTEGERHASH:
                                context.setReturnValue(getInteger((String)prms[0]));
                                break;
                            case INTERFACE_BOOLEANHASH:
                                context.setReturnValue(getBoolean((String)prms[0]));
                                break;
                            case INTERFACE_COMPONENTHASH:
                                context.setReturnValue(getReference((String)prms[0]));
                                break;
                            case INTERFACE_NUMBERHASH:
                                context.setReturnValue(getNumber((String)prms[0]));
                                break;
                        }
                    }
                    break;
                }

                case FUNCTION_TYPEDHASH_query:
                {
                    Object[] prms = { TYPE_STRING };
                    if (context.getParameters(prms))
                    {
                        // The query runs over the whole hash, whichever typed interface made the
                        // call.
                        context.setReturnValue(XPathHelper.query(this, (String)prms[0], getServices()));
                    }
                    break;
                }
                case FUNCTION_TYPEDHASH_clone: {
                	clone (context);
                	break;
                }
                default:
                    throw new RuntimeException();
            }
        }
    }
    /**
     * The file name is the decimal form of `DataHelper.getKeyHash(fName)`. For example, a key hash
     * of -42 gives the file "-42". Two names with equal key hashes therefore share one file. Any
     * exception is swallowed and reported as false.
     */
    private boolean storeHash(String fName)  {
    	int hashVal = DataHelper.getKeyHash(fName);
    	String name = String.valueOf(hashVal);
    	PlayerApp app = (PlayerApp)uieInternal_getPlayer().getPlayerApp();
    	boolean res = false;
    	ObjectOutputStream out=null;
    	try{
    		 // `MODE_PRIVATE` writes a file private to the app and replaces any earlier file of
    		 // that name. The whole container is written as a single object.
    		 out = new ObjectOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE));
    		out.writeObject(container);
    		out.flush();
    		res =true;
    	} catch (Exception e){
    		
    	} finally {
    		// Closing the object stream also closes the file stream beneath it. A failure on close
    		// does not change `res`, because `res` was set before the `finally` block ran.
    		if (out!=null)
				try {
					out.close();
				} catch (Exception e2) {
					
				}
    	}
    	return res;
    }
    
    /**
     * The name hashing matches `storeHash`, so loading with the same name finds the file stored
     * earlier. Returns false on any failure, including a missing file or a stored object that is
     * not a `HashContainer`.
     */
    private boolean loadHash(String fName)  {
    	String name = String.valueOf(DataHelper.getKeyHash(fName));
    	boolean res = false;
    	PlayerApp app = (PlayerApp)uieInternal_getPlayer().getPlayerApp();
    	ObjectInputStream in = null;
    	FileInputStream fin = null;
    	try{    		
    		fin = app.openFileInput(name);
    		in = new ObjectInputStream(fin);
    		HashContainer loaded = (HashContainer)in.readObject();
    		// References held by the old contents are released only after the file has been fully
    		// read and cast. A failed load therefore leaves the current table and its references
    		// as they were.
    		releaseRefs();
    		container = loaded;
			res = true;
    	} catch (Exception e ){

		} finally {
			// If building the `ObjectInputStream` failed, only the raw file stream exists and is
			// closed here. Otherwise closing `in` closes `fin` as well.
			if (in==null && fin!=null)
				try {
					fin.close();
				} catch (Exception e2) {
				}
			if (in!=null)
				try {
					in.close();
				} catch (Exception e2) {
					
				}
		}
    	return res;
    }
    
    
    public void putAll(InterfaceReference ref)
    {
	// Copying a hash into itself is skipped, because each `put` would first remove the entry it is
	// reading.
	if (ref.getComponent() == this) return;
	
	InterfaceReference keys;
	Integer typeISet;
	Component c = ref.getComponent();
	if ( c== null) return;
	
	if (c instanceof Hash) {
		// A Hash source is read straight from its container, with no service calls. Values go in
		// as stored, including nested containers and the `NULL` sentinel.
		HashContainer ht = ((Hash)c).container;
		if (ht != null) {
			for (Enumeration e = ht.getKeys(); e.hasMoreElements(); ) 
			{       
				String key = (String) e.nextElement();
				put(key, ht.get(key));
			}			
		}
		return;
	}
	
	// The source is assumed to answer `FUNCTION_HASH_keys` with a reference to a list of key
	// strings.
	keys = (InterfaceReference)getServices().call(ref, FUNCTION_HASH_keys, new Object[] {}, TYPE_REFERENCE);
	
	// get the list
	c = keys.getComponent();
	if (c == null) return;
	// The keys are read through the list's own List interface. If that interface is missing,
	// nothing is copied.
	int ifx = c.getInterfaceId("List");
	if (ifx <0) return;
	keys = new InterfaceReference(c, ifx);
	// list size
	int no =((Integer) getServices().call(keys, 0, new Object [] {}, TYPE_INTEGER)).intValue();
	
	// Each key costs two service calls: one for its type and one for a getter chosen by that type.
	// So a source with n keys needs 2n + 2 calls in all.
	for (int i=0;i< no; i++){
    		// list element at index i
    		String key =(String) getServices().call(keys, 3, new Object [] { new Integer(i)}, TYPE_STRING);
    		typeISet = (Integer) getServices().call(ref, FUNCTION_HASH_typeOf, new Object[] { key }, TYPE_INTEGER);
    		
    		Object o = null;
    		switch (typeISet) {
    			// A missing or untyped key is copied as the null reference instance. A type code
    			// not listed here leaves `o` null, which `put` stores as `NULL`.
    			case -1:
    				o = InterfaceReference.NULL_INSTANCE;
    				break;
    			case 0: // string
    				o = getServices().call(ref, FUNCTION_HASH_get, new Object[] {key}, TYPE_STRING);
    				break;
    			case 1: // integer
    				o = getServices().call(ref, FUNCTION_HASH_getInt, new Object[] {key}, TYPE_INTEGER);
    				break;
    			case 2: // boolean
    				o = getServices().call(ref, FUNCTION_HASH_getBoolean, new Object[] {key}, TYPE_BOOLEAN);
    				break;
    			case 6: // number
    				o = getServices().call(ref, FUNCTION_HASH_getNumber, new Object[] {key}, TYPE_STRING);
    				break;
    			case 3:
    			case 4:
    			case 5: // component, hash or list
    				o = getServices().call(ref, FUNCTION_HASH_getComponent, new Object[] {key}, TYPE_REFERENCE);
    				break;
    		}
    		put (key, o);
    	}
    	return;
    }

    public int size()
    {
        return container.size();
    }

    public List getKeys()
    {
        // A new List instance comes from the services, and the keys are copied into it as strings
        // through `toString`.
        List list = (List)getServices().createInstance("List");
        // For an empty hash the list's container is left untouched.
        if (container.size() > 0)
        {
        	Vector v = new Vector();
        	Enumeration e = container.getKeys();
        	while (e.hasMoreElements()) {
        		v.addElement(e.nextElement().toString());
        	}
        	
            list.container.setVector(v);
        }
        // `releaseInstance` is called on the new list before it is returned. The callers in `call`
        // then wrap it in an `InterfaceReference` as the return value.
        getServices().releaseInstance(list);
        return list;
    }

    public void release()
    {
        // References are released while the container still exists. After this point `container`
        // is null, so `markReferenced` and `deepSize` must check for it.
        releaseRefs();
        container = null;
        super.release();
    }

    public void clear()
    {
        // An empty table needs no work, so the release and clear steps are skipped.
        if (container.size() > 0)
        {
            releaseRefs();
            container.clear();
        }
    }

    private void releaseRefs()
    {
        if (container.size() > 0)
        {
            // `container.releaseRefs` does the per-value release, using the services passed in.
            container.releaseRefs(getServices());
        }
    }

    public Integer getInteger(String key)
    {
        return container.getInteger(key);
    }

    public String getString(String key)
    {
        return container.getString(key);
    }

    public Boolean getBoolean(String key)
    {
        return container.getBoolean(key);
    }
    
    public String getNumber(String key){
    	return container.getNumber(key);
    }
    
    /**
     * This method is package-private. It returns null for an empty table, a missing key or a
     * stored null. A stored value that is not a `Number` fails the cast with a
     * `ClassCastException`.
     */
    Number getNumberObj(String key){
    	Object number= null;
    	if (container.size()>0){
    		number = container.get(key);
    		if (number == NULL) number = null; 		
    	}
    	return (Number) number;
    }

    public InterfaceReference getReference(String key)
    {
        return container.getReference(key, getServices());
    }

    public int typeOf(String key)
    {
        Object o = null;
        // With an empty table `o` stays null and the result is the type of null. `has` relies on
        // that being -1.
        if (container.size() > 0)
        {
            o = container.get(key);
            if (o ==NULL) {
            	o =null;
            }
        }
        return DataHelper.getType(o);
    }

    public void put(String key, Object value)
    {
        if (container.size() > 0)
        {
            // Removing the key first releases any component under it before the new value goes in.
            remove(key);
        }
        // A null value is stored as the `NULL` sentinel, so the key still counts in `size` and
        // `containsKey`.
        if (value == null) value = NULL;

        if (value instanceof String)
        {
        	// String values and the key both pass through `DataHelper.getString` before they are
        	// stored.
        	value = DataHelper.getString((String)value);
        }

	key = DataHelper.getString(key);

        Object setValue = value;
        // A reference to a Hash or List stores that component's container object itself, not a
        // copy. Later edits through the source component then show here too, for as long as it
        // keeps the same container.
        if (value instanceof InterfaceReference && value != InterfaceReference.NULL_INSTANCE)
        {
            Component c = ((InterfaceReference)value).getComponent();
		if (c instanceof Hash)
		{
			setValue = ((Hash)c).container;
		}
		else if (c instanceof List)
		{
			setValue = ((List)c).container;
		}
        }
        
        Object oldValue = container.put(key, setValue);

        // Only references that stay as references get an added holder. Unwrapped containers are
        // not counted this way.
        if (setValue instanceof InterfaceReference)
                getServices().addRefInstance(((InterfaceReference)setValue).getComponent());
        
        // A value still present under the normalized key after the earlier remove is released
        // here, whether it was a reference or a component.
        if (oldValue instanceof InterfaceReference) oldValue = ((InterfaceReference)oldValue).getComponent();
        if (oldValue instanceof Component)
                getServices().releaseInstance((Component)oldValue);
        
    }

    public boolean containsKey(String key)
    {
        // An empty table answers false without asking the container.
        return container.size() > 0 ? container.containsKey(key) : false;
    }

    public boolean remove(String key)
    {
        boolean b = false;
        if (container.size() > 0)
        {
            Object old = container.remove(key);
            // The result is true only when something was stored. A key holding `NULL` counts as
            // present, because the sentinel is not null.
            b = old != null;
            // A removed reference or component is released so that this hash stops holding it.
            if (old instanceof InterfaceReference) old = ((InterfaceReference)old).getComponent();
            if (old instanceof Component)
                getServices().releaseInstance((Component)old);
        }
        return b;
    }

    public String toString() {
    	return container.toString();
    }
    
    public void markReferenced() {
    	super.markReferenced();
    	// After `release` the container is null, and only the base marking is done.
    	if (container!=null)
    	container.markComponents(uieInternal_getPlayer());
    }
    
    public long deepSize() {
    	// This reports 0 after `release` instead of failing on the null container.
    	return container!=null?container.deepSize():0;
    }
}
