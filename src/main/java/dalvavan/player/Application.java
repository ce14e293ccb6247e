/*
 * Loads and runs one application, partition or component instance for the player. decode() reads a
 * tagged bytecode stream into a string table, interface tables, functions, templates, variables
 * and ViewStates. Imported variables, functions and templates are resolved from the nearest
 * ancestor that exports them. Each variable is one int in _variableIntIds: either a plain integer
 * value, or, when its top bits match the metadata marker, flags with a Player pool index or an
 * inline boolean bit; the interpreter reads and writes these through the push, pop and parameter
 * methods. Writing a state variable finds the ViewState for the new value in that variable's
 * chain, unprepares the old one, prepares the new one and dispatches its action, while show(),
 * hide(), paint(), event dispatch and a queued z-order pass keep the Android views in step. The
 * prototype constructor clones a decoded component into an instance that shares its read-only data
 * but owns its states, pooled slots and exported functions.
 */
package dalvavan.player;

import android.content.Context;
import android.view.View;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import dalvavan.player.android.ElementView;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;
import dalvavan.player.android.ViewElement;

/**
 * As a Component it is reached from outside through getInterfaceId() and call(). It owns an
 * Android view that prepare(), show(), hide(), paint() and the queued z-order pass keep in step
 * with its prepared ViewStates and its run-time component instances.
 */
public final class Application extends Component {

    /**
     * Kind of application, kept in _applicationType. The main constructor makes only
     * APP_APPLICATION and APP_PARTITION start visible. The prototype constructor always sets
     * APP_COMPONENT_INSTANCE, which is what isComponentInstance() tests. APP_UNKNOWN is the
     * field's initial value.
     */
    final static byte APP_UNKNOWN           = -1;
    final static byte APP_APPLICATION       = 0;
    final static byte APP_PARTITION         = 1;
    final static byte APP_COMPONENT_CLASS   = 2;
    final static byte APP_COMPONENT_INSTANCE= 3;

    /**
     * Builds a component instance from an already decoded prototype. Read-only data (bytecode,
     * strings, names, interface tables, parent) is shared by reference. Everything the instance
     * can change gets its own copy: exported functions, pooled variable slots, ViewStates, the
     * chain and active-state tables, and the template owner slot.
     */
    Application(Player player, Application prototype) {
        super(player);

        // These are shared with the prototype by reference, so writing into these arrays in place
        // would change both applications.
        this._bcode = prototype._bcode;
        this._name = prototype._name;
        this._order = prototype._order;
        this._parent = prototype._parent;
        this._refresh = prototype._refresh;
        this._strings = prototype._strings;
        this._url = prototype._url;
        this._interfaceNames = prototype._interfaceNames;
        this._interfaceFunctionOffsets = prototype._interfaceFunctionOffsets;

        this._applicationType = APP_COMPONENT_INSTANCE;

        // Instances start hidden until show() is called, so updateState() skips its show and
        // z-order steps for them until then.
        this._isVisible = false;

        // functions
        if (prototype._functions != null) {
            // This is a shallow copy: private and imported functions keep the prototype's Code
            // objects, and only the exported entries are swapped for clones below.
            this._functions = new Code[prototype._functions.length];
            for (int i = 0, n = prototype._functions.length; i < n; ++i) {
                this._functions[i] = prototype._functions[i];
            }
        }
        if (prototype._functionNames != null) {
            this._functionNames = new Hashtable();
            for (Enumeration names = prototype._functionNames.keys(); names.hasMoreElements(); ) {
                Object name = names.nextElement();
                Code prototypeFunction = (Code) prototype._functionNames.get(name);
                // _functionNames maps a name to a Code but not to its position, so the exported
                // function's index in _functions is found by an identity scan from the end. The
                // clone is stored at that same index, so call(), which reaches functions through
                // _interfaceFunctionOffsets into _functions, runs the instance's copy rather than
                // the prototype's.
                int iPrototypeFunction = prototype._functions.length;
                while (iPrototypeFunction-- > 0) {
                    if (prototype._functions[iPrototypeFunction] == prototypeFunction) {
                        break;
                    }
                }
                // Each instance gets its own copy of an exported function
                Code cloneFunction = prototypeFunction.duplicate();
                this._functions[iPrototypeFunction] = cloneFunction;
                // The name map points to the clone too. A child of this instance that imports the
                // function through importFunction() therefore gets this copy, and removeYourself()
                // deregisters exactly the clones registered here.
                this._functionNames.put(name, cloneFunction);
                
                // Register as export code
                player.registerCodeOwnerForExportedFunction(cloneFunction, this);
            }
        }

        // The EXECUTE offset is a plain number and is copied; the bytecode in _bcode stays shared.
        _actionOffs = prototype._actionOffs;


        // variables: pooled variables get fresh pool slots, everything else is copied
        final int variables_len = prototype._variableIntIds.length;
        // _variableIntIds is still the empty sentinel here, so this allocates an array exactly as
        // long as the prototype's. Every variable keeps its index, which the shared Code objects'
        // argument and local indices depend on.
        increaseVariableCapacity(variables_len);
        for (int i = 0; i < variables_len; ++i) {
            int nextIntId = prototype._variableIntIds[i];
            // If the top bits are not the marker, the entry is the variable's own int value and is
            // copied as is.
            if ((nextIntId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                this._variableIntIds[i] = nextIntId;
            } else if ((nextIntId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                // Each pooled entry gets a fresh pool slot holding the type's default value, not
                // the prototype's current value. The new id keeps all metadata bits and replaces
                // only the low 20-bit pool index.
                if ((nextIntId & VARIABLE_INTIDS_ARRAY_FLAG) != 0) {
                    // For arrays, the prototype's dimMul table object is reused in the new blob
                    // and only the element storage is new. A zero-length array keeps null
                    // elements, as decodeVariable() creates it. Example: dims {2, 3} give
                    // dimMul[1][0] = 6, so six elements are allocated.
                    int[][]/*dimMul*/ dimMul = (int[][]) player.getPooledVariableArrayBlob(nextIntId & VARIABLE_INTIDS_POOL_INDEX_MASK)[1];
                    int flattenedArrayLength = dimMul[1 /*dimMul*/][0];
                    Object/*generated*/ elements = null;
                    // Int and boolean arrays rely on Java's zero and false defaults. String and
                    // handle arrays are filled with the shared Player.EMPTY_STRING and
                    // InterfaceReference.NULL_INSTANCE, so fresh elements hold these values rather
                    // than Java null.
                    if ((nextIntId & VARIABLE_INTIDS_TYPE_MASK) == VARIABLE_INTIDS_TYPE_INT) {
                        if (flattenedArrayLength != 0) {
                            elements = new int[flattenedArrayLength];
                        }
                    } else if (VARIABLE_INTIDS_TYPE_STRING == (nextIntId & VARIABLE_INTIDS_TYPE_MASK)) {
                        if (flattenedArrayLength != 0) {
                            char[][] typedFlattenedArray = new char[flattenedArrayLength][];
                            for (int iElement = 0; iElement < flattenedArrayLength; ++iElement) {
                                typedFlattenedArray[iElement] = Player.EMPTY_STRING;
                            }
                            elements = typedFlattenedArray;
                        }
                    } else if (VARIABLE_INTIDS_TYPE_BOOLEAN == (nextIntId & VARIABLE_INTIDS_TYPE_MASK)) {
                        if (flattenedArrayLength != 0) {
                            elements = new boolean[flattenedArrayLength];
                        }
                    } else if (VARIABLE_INTIDS_TYPE_HANDLE == (nextIntId & VARIABLE_INTIDS_TYPE_MASK)) {
                        if (flattenedArrayLength != 0) {
                            InterfaceReference[] typedFlattenedArray = new InterfaceReference[flattenedArrayLength];
                            for (int iElement = 0; iElement < flattenedArrayLength; ++iElement) {
                                typedFlattenedArray[iElement] = InterfaceReference.NULL_INSTANCE;
                            }
                            elements = typedFlattenedArray;
                        }
                    }
                    int poolIndex = player.allocateNewPooledVariable(new Object[] {elements, dimMul });
                    this._variableIntIds[i] = nextIntId & VARIABLE_INTIDS_METADATA_MASK | poolIndex;
                } else if ((nextIntId & VARIABLE_INTIDS_TYPE_MASK) == VARIABLE_INTIDS_TYPE_INT) {
                    // Scalars get the same kind of pooled value that decodeVariable() allocates
                    // for their type: a one-element int[] or boolean[] box, an empty string, or
                    // the null reference instance.
                    int poolIndex = player.allocateNewPooledVariable(new int[] { 0 });
                    this._variableIntIds[i] = nextIntId & VARIABLE_INTIDS_METADATA_MASK | poolIndex;
                } else if (VARIABLE_INTIDS_TYPE_STRING == (nextIntId & VARIABLE_INTIDS_TYPE_MASK)) {
                    int poolIndex = player.allocateNewPooledVariable(Player.EMPTY_STRING);
                    // Example: a pooled exported string 0x69500007 (marker, exported, pooled,
                    // string, index 7) given new slot 0x2A becomes 0x6950002A.
                    this._variableIntIds[i] = nextIntId & VARIABLE_INTIDS_METADATA_MASK | poolIndex;
                } else if (VARIABLE_INTIDS_TYPE_BOOLEAN == (nextIntId & VARIABLE_INTIDS_TYPE_MASK)) {
                    int poolIndex = player.allocateNewPooledVariable(new boolean[] { false });
                    this._variableIntIds[i] = nextIntId & VARIABLE_INTIDS_METADATA_MASK | poolIndex;
                } else if (VARIABLE_INTIDS_TYPE_HANDLE == (nextIntId & VARIABLE_INTIDS_TYPE_MASK)) {
                    int poolIndex = player.allocateNewPooledVariable(InterfaceReference.NULL_INSTANCE);
                    this._variableIntIds[i] = nextIntId & VARIABLE_INTIDS_METADATA_MASK | poolIndex;
                }
            } else {
                // Metadata entries without the pooled flag are inline booleans, so their current
                // value in bit 0 is copied along with them.
                this._variableIntIds[i] = nextIntId;
            }
        }
        // Only the names are shared; the exported values themselves were given fresh slots above.
        this._exportedVariableNames = prototype._exportedVariableNames; // shared with the prototype

        // states
        if (prototype._states != null) {
            // Each clone is stored at its prototype's index, so position i maps a prototype state
            // to its copy. duplicateViewStateChain() relies on that mapping.
            this._states = new ViewState[prototype._states.length];
            for (int i = 0, n = prototype._states.length; i < n; ++i) {
                final ViewState/*prototype*/ prototypeViewState = prototype._states[i];
                this._states[i] = prototypeViewState.duplicate(player);
            }
        }

        // templates: same display list, bound to this instance
        if (prototype._templates != null) {
            // Each entry keeps the prototype's display list object and replaces the owner slot
            // with this instance, so getTemplate() on an instance reports the instance as owner.
            this._templates = new Hashtable();
            for (Enumeration names = prototype._templates.keys(); names.hasMoreElements(); ) {
                Object name = names.nextElement();
                Object[]/*{display list, Application}*/ prototypeTemplate = (Object[]) prototype._templates.get(name);
                Object[]/*{display list, Application}*/ clonedTemplate = new Object[] { prototypeTemplate[0], this };
                this._templates.put(name, clonedTemplate);
            }
        }

        // Rebuild the view state chains of each state variable out of the duplicated states
        if (EMPTY_VIEWSTATE_CHAIN != prototype._viewStateChainForVariable) {
            // The table is indexed by variable index, so iChain also selects the matching entry in
            // this._variableIntIds, which has already been rebuilt above.
            this._viewStateChainForVariable = new Object[prototype._viewStateChainForVariable.length];
            for (int iChain = prototype._viewStateChainForVariable.length; iChain-- > 0; ) {
                final int intId = this._variableIntIds[iChain];
                // Exported or imported state variables are shared with other applications. Their
                // cloned states are registered with the player as owned by this instance, which
                // updateState() later asks for.
                boolean viewStatesInThisChainAreShared = (VARIABLE_INTIDS_METADATA_MARKER == (intId & VARIABLE_INTIDS_METADATA_MARKER_MASK)
                                                           && (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) != 0);
                // Array and shared variables hold a ViewState[] (per-element heads or a
                // one-element holder) and get a new array of rebuilt chains. Any other slot holds
                // a single head or null, and a null head yields null.
                if (prototype._viewStateChainForVariable[iChain] instanceof ViewState[]) {
                    final ViewState[] prototypeViewStateArrayChainHeads = (ViewState[]) prototype._viewStateChainForVariable[iChain];
                    ViewState[] newViewStateArrayChainHeads = new ViewState[prototypeViewStateArrayChainHeads.length];
                    for (int iArrayElementHead = prototypeViewStateArrayChainHeads.length; iArrayElementHead-- > 0; ) {
                        newViewStateArrayChainHeads[iArrayElementHead] = duplicateViewStateChain(player, prototypeViewStateArrayChainHeads[iArrayElementHead], prototype, viewStatesInThisChainAreShared);
                    } // next array head
                    this._viewStateChainForVariable[iChain] = newViewStateArrayChainHeads;
                } else {
                    final ViewState/*prototype*/ prototypeViewStateChainHead = (ViewState) prototype._viewStateChainForVariable[iChain];
                    this._viewStateChainForVariable[iChain] = duplicateViewStateChain(player, prototypeViewStateChainHead, prototype, viewStatesInThisChainAreShared);
                }
            } // next VS chain head
        } else {
            this._viewStateChainForVariable = EMPTY_VIEWSTATE_CHAIN;
        }

        // No state is active yet; array and shared variables get empty holders
        if (prototype._activeViewStateForVariable != null) {
            // Table lengths follow the prototype, so the per-element indexing in updateState() and
            // clearStateVariable() stays in range for the instance.
            this._activeViewStateForVariable = new Object[prototype._activeViewStateForVariable.length];
            for (int i = prototype._activeViewStateForVariable.length; i-- > 0; ) {
                if (prototype._activeViewStateForVariable[i] instanceof ViewState[]) {
                    final ViewState[] array = (ViewState[]) prototype._activeViewStateForVariable[i];
                    this._activeViewStateForVariable[i] = new ViewState[array.length];
                }
            }
        }
    }

    private static final int HEADER           = 0x756A6263;
    private static final int MAJOR_VERSION     = 0x03;
    private static final int MINOR_VERSION     = 0x00;
    private static final String COPYRIGHT            = "Copyright DalvaVan Inc.";

    /**
     * Tag value 0 ends every tag loop in decode(), decodeApplication() and decodeViewState().
     */
    private static final byte NULL             = 0;

    /**
     * Each tag loop tests its own subset of tag bytes, so values that repeat across groups never
     * meet in the same switch. For example, APPLICATION and STATE_DISPLAY are both 1, and
     * STATE_EXECUTE and STATE_VARIABLES are both 4. decode() reads PARTITION and COMPONENT,
     * decodeViewState() reads the STATE_ tags, and decodeApplication() reads INTERFACES.
     */
    private static final byte PARTITION        = 2;
    private static final byte STATE_DISPLAY    = 1;
    private static final byte STATE_PLAY       = 3;
    private static final byte STATE_EXECUTE    = 4;
    private static final byte STATE_EVENTS     = 5;
    private static final byte COMPONENT        = 12;
    private static final byte INTERFACES       = 13;

    /**
     * decode() reads APPLICATION. decodeApplication() reads STATES, STRINGS and CODE, together
     * with the FUNCTIONS, TEMPLATES, EXECUTE, STATE_VARIABLES and VARIABLES tags below.
     */
    private static final byte APPLICATION      = 1;
    private static final byte STATES           = 9;
    private static final byte STRINGS          = 10;
    private static final byte CODE             = 16;

    private static final byte FUNCTIONS        = 6;
    private static final byte TEMPLATES        = 7;
    private static final byte EXECUTE          = 8;

    private static final byte STATE_VARIABLES  = 4;
    private static final byte VARIABLES        = 5;

    /**
     * These are the low three bits (MASK_TYPE) of a variable type byte. decodeVariable()
     * translates them into the VARIABLE_INTIDS_TYPE_ bits. For TYPE_ARRAY, a second byte gives the
     * element type, and only int, string, boolean and handle elements are accepted.
     */
    private static final int TYPE_INT          = 0x00;
    private static final int TYPE_STRING       = 0x01;
    private static final int TYPE_BOOLEAN      = 0x02;
    private static final int TYPE_ARRAY        = 0x03;
    private static final int TYPE_HANDLE       = 0x04;
    private static final int TYPE_VOID         = 0x07;
    private static final int MASK_TYPE         = 0x07;

    /**
     * Access bits of a variable, function or template type byte. Private variables and functions
     * carry no name index in the stream; exported and imported ones do.
     */
    private static final byte MASK_ACCESS      = 0x30;
    private static final byte ACCESS_PRIVATE   = 0x00;
    private static final byte ACCESS_IMPORT    = 0x20;
    private static final byte ACCESS_EXPORT    = 0x10;


    private final char[] _url;
    /**
     * The enclosing application. Import lookups for variables, functions and templates walk this
     * chain upward, and the nearest ancestor wins.
     */
    private final Application _parent; /* immutable */
    private final char[] _name; /* immutable */
    private final int _order; /* immutable */
    /**
     * String table from the STRINGS tag. Names, interface names and string state values are read
     * as indices into it, so it has to be decoded before any of them.
     */
    private char[][]/*strings*/ _strings = (char[][]) null;
    private boolean _refresh;

    /**
     * Origin passed to the last show(). It is forwarded to every prepare, unprepare, show and hide
     * of this application's states and instance elements.
     */
    public int _instanceX = 0;
    public int _instanceY = 0;
    private boolean _isVisible = true;
    private byte _applicationType = APP_UNKNOWN;

    
    // null until decoded
    private byte[] _bcode;

    // variables
    private int[] _variableIntIds = EMPTY_VARIABLE_INTIDS;
    /**
     * One slot per state variable, in one of three shapes. It holds the head of a ViewState chain
     * linked through getNext(); or, for exported or imported variables, a one-element ViewState[]
     * holder, which is the object importers share; or, for arrays, a ViewState[] of chain heads
     * indexed by flattened element index. Its length is the state-variable count, which
     * setVariableFromStackPop() uses to tell state variables from the others.
     */
    private Object[] _viewStateChainForVariable = EMPTY_VIEWSTATE_CHAIN;
    /**
     * Names of exported variables in decode order. The n-th name belongs to the n-th variable
     * carrying the exported flag, which varIntIdForExportedVariable() counts to find it.
     */
    private Vector _exportedVariableNames = EMPTY_EXPORTED_VARIABLE_NAMES;
    /**
     * Every decoded function in stream order, indexed by getCodeForFunction() and through the
     * interface offsets.
     */
    private Code[] _functions = null;
    /**
     * Every ViewState in decode order. Drawing, showing and hiding walk it forward; event dispatch
     * and hit testing walk it backward, so later states are asked first.
     */
    private ViewState[] _states = null;

    /**
     * Value of the EXECUTE tag, returned by getActionOffs().
     */
    private int _actionOffs;

    /**
     * InstanceElements for components added at run time by addComponentToDisplayList(); null until
     * the first one is added.
     */
    private Vector _dynamicInstanceElements = null;
    
    /**
     * Exported functions only, keyed by name; importFunction() in child applications looks names
     * up here.
     */
    private Hashtable _functionNames = null;
    /**
     * Child partitions keyed by name string; null until the first child is added.
     */
    private Hashtable _partitions = null;
    /**
     * Maps a template name to {display list, owning Application}. Imported entries are the
     * ancestor's own pair objects.
     */
    private Hashtable _templates = null;
    /**
     * Parallel tables from the INTERFACES tag: interface i is named _interfaceNames[i], and its
     * functions start at _interfaceFunctionOffsets[i] in _functions.
     */
    private char[][] _interfaceNames = (char[][]) null;
    private int[] _interfaceFunctionOffsets = null;
    
    // Active ViewState per state variable, or an array of them for array and shared variables
    private Object[] _activeViewStateForVariable;

    /**
     * findState() compares boolean values by identity, so every state value and every new value
     * has to be one of these two shared objects.
     */
    private static final Object BOOLEAN_FALSE = Player.BOOLEAN_FALSE;
    private static final Object BOOLEAN_TRUE = Player.BOOLEAN_TRUE;
    /**
     * Empty sentinels. The code tests _exportedVariableNames and _viewStateChainForVariable
     * against them by identity before allocating or copying.
     */
    private static final int[] EMPTY_VARIABLE_INTIDS = new int[0];
    private static final Vector EMPTY_EXPORTED_VARIABLE_NAMES = new Vector(0);
    private static final Object[] EMPTY_VIEWSTATE_CHAIN = new Object[0];

    // {chain heads, active states} of the exported variable found by the last import
    static ViewState[][] decodeVariable_tempExportTrackerPair_out = new ViewState[2][];

    /**
     * Layout of an _variableIntIds entry. If the top five bits (MARKER_MASK) are not 01101, the
     * whole int is a plain integer value. Otherwise the bits below hold the resizable, array,
     * exported, imported and pooled flags, then two type bits. The low 20 bits hold a pool index,
     * or 0/1 for an inline boolean. Example: a private inline boolean set to true is 0x68200001.
     */
    static final int VARIABLE_INTIDS_METADATA_MARKER = 0x68000000;
    static final int VARIABLE_INTIDS_METADATA_MARKER_MASK = ~0x07FFFFFF;
    /**
     * Clears only the pool index field and keeps the marker, flags and type. It is used whenever
     * an entry gets a new slot or a new inline boolean value.
     */
    static final int VARIABLE_INTIDS_METADATA_MASK = ~0x000FFFFF;
    static final int VARIABLE_INTIDS_POOLED_FLAG = 0x00400000;
    static final int VARIABLE_INTIDS_TYPE_MASK = 0x00300000;
    static final int VARIABLE_INTIDS_TYPE_INT = 0x00000000;
    static final int VARIABLE_INTIDS_TYPE_STRING = 0x00100000;
    static final int VARIABLE_INTIDS_TYPE_BOOLEAN = 0x00200000;
    static final int VARIABLE_INTIDS_TYPE_HANDLE = 0x00300000;
    static final int VARIABLE_INTIDS_EXPORTED_FLAG = 0x01000000;
    static final int VARIABLE_INTIDS_IMPORTED_FLAG = 0x00800000;
    static final int VARIABLE_INTIDS_ARRAY_FLAG = 0x02000000;
    /**
     * Set for arrays declared with zero elements. Such arrays get no per-element ViewState tables,
     * and clearTemporaryVariables() shrinks them back to zero length.
     */
    static final int VARIABLE_INTIDS_RESIZABLE_ARRAY_FLAG = 0x04000000;
    /**
     * The index field is 20 bits wide, so pool indices up to 1048575 fit before they would reach
     * the type bits when ORed in.
     */
    static final int VARIABLE_INTIDS_POOL_INDEX_MASK = 0x000FFFFF;


    /**
     * Used for every decoded application. _variableIntIds and the other tables stay at their empty
     * defaults until decode() fills them.
     */
    Application(Player player, char[] url, Application parent, char[] name, int order, byte applicationType) {
        super(player);
        this._url = url;
        this._parent = parent;
        this._name = name;
        this._order = order;
        this._applicationType = applicationType;        
        // Component classes and component instances start hidden.
        this._isVisible = (this._applicationType == APP_APPLICATION || APP_PARTITION == this._applicationType);
    }

    boolean isComponentInstance() {
        return APP_COMPONENT_INSTANCE == this._applicationType;
    }

    /**
     * Root application: no parent, no name (getName() substitutes an empty array) and order 0.
     */
    Application(Player player, char[] url) {
        this(player, url, null, null, 0, APP_APPLICATION);
    }
    
    /**
     * Rebuilds one prototype chain out of this instance's clones. Each prototype node is mapped to
     * its index in prototype._states, and the clone at that index in this._states is linked in the
     * same order. Example: prototype chain s4 -> s1 becomes clone chain c4 -> c1. A null head
     * yields null.
     */
    private ViewState duplicateViewStateChain(Player player, ViewState/*prototype*/ prototypeChainHead, Application prototype, boolean viewStatesInThisChainAreShared) {
        final ViewState/*clone*/ headOfClonedChain;
        if (prototypeChainHead == null) {
            headOfClonedChain = null;
        } else {
            int indexOfPrototypeChainHead = prototype.indexOfViewState(prototypeChainHead);
            headOfClonedChain = this._states[indexOfPrototypeChainHead];
            ViewState/*prototype*/ currentPrototypeNode = prototypeChainHead.getNext();
            ViewState/*clone*/ currentCloneNode = headOfClonedChain;
            if (viewStatesInThisChainAreShared) {
                // Shared chains register every clone, the head included, as owned by this
                // instance.
                player.registerCodeOwnerForExportedViewState(currentCloneNode, this);
            }
            while (currentPrototypeNode != null) {
                int indexOfCurrentPrototypeNode = prototype.indexOfViewState(currentPrototypeNode);
                ViewState nextCloneNode = this._states[indexOfCurrentPrototypeNode];
                currentCloneNode.setNext(nextCloneNode);
                currentPrototypeNode = currentPrototypeNode.getNext();
                currentCloneNode = nextCloneNode;
                if (viewStatesInThisChainAreShared) {
                    player.registerCodeOwnerForExportedViewState(currentCloneNode, this);
                }
            }
        }
        return headOfClonedChain;
    }
    /**
     * This is a linear search, so rebuilding a chain of k nodes costs k scans of _states.
     */
    private int indexOfViewState(ViewState/*in prototype*/ viewState) {
        // It's necessary to scan, because there's no backward pointer in ViewState
        for (int i = this._states.length; i-- > 0; ) {
            if (viewState == this._states[i]) {
                return i;
            }
        }
        // Reached only if a chain node is not among the prototype's states.
        throw new RuntimeException();
    }

    /**
     * Tears this application down in order: children first (recursively, through the player), then
     * its states, its scheduled tasks, its own pooled slots and its exported functions.
     * unloadingEntireApplication is passed on to the children and decides whether states are
     * unlinked from chains.
     */
    void removeYourself(Player player, boolean unloadingEntireApplication) {
        // getChildren() returns null when there are no partitions, hence the null test in the loop
        // condition.
        for (Enumeration children = getChildren(); children != null && children.hasMoreElements(); ) {
            final Application child = (Application) children.nextElement();
            player.removeApp(child, unloadingEntireApplication);
        }

        unlinkVariablesFromStates(player, unloadingEntireApplication);
        player.cancelTasksSponsoredBy(this);

        // Release the pooled variables owned by this application (imported ones belong to a parent)
        for (int i = this._variableIntIds.length; i-- > 0; ) {
            // Plain int values and inline booleans hold no slot, and imported entries point at the
            // exporter's slot. Only this application's own pooled entries are released.
            int intId = this._variableIntIds[i];
            if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                continue;
            }
            if ((intId & VARIABLE_INTIDS_POOLED_FLAG) == 0) {
                continue;
            }
            if ((intId & VARIABLE_INTIDS_IMPORTED_FLAG) != 0) {
                continue;
            }
            player.releasePooledVariable(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
        }

        // Release exported functions
        if (this._functionNames != null) {
            // _functionNames holds only exported functions, each of which was registered with the
            // player during decoding or in the prototype constructor.
            for (Enumeration exportedFunctions = this._functionNames.elements(); exportedFunctions.hasMoreElements(); )
            {
                Object exportedFunction = exportedFunctions.nextElement();
                player.deregisterCodeOwnerForExportedFunction(exportedFunction);
            }
        }
    }
    
    public boolean isVisible() { return _isVisible ;}
    public char[] getURL() { return this._url; }
    Application getParent() { return this._parent; }
    /**
     * Callers must handle null, which is returned while no child partition has been added.
     */
    Enumeration getChildren() { return this._partitions != null ? this._partitions.elements() : null; }
    /**
     * Never returns null: an unnamed application yields a new empty array.
     */
    char[] getName() { return this._name == null ? "".toCharArray() : this._name; }
    int getOrder() { return this._order; }
    void setRefresh(boolean refresh) { this._refresh = refresh; }
    boolean isRefresh() { return this._refresh; }
    byte[] getBytes() { return this._bcode; }
    
    /**
     * Children are keyed by name, so adding a second child with the same name replaces the first
     * one in the map.
     */
    void addChildPartition(Application app) {
        if (this._partitions == null) {
            this._partitions = new Hashtable();
        }
        Application application = (Application) this._partitions.put(new String(app.getName()), app);
    }
    
    Application removeChildPartition(String name) {
        return this._partitions != null ? (Application) this._partitions.remove(name) : null;
    }

    /**
     * There is no range check beyond the array's own; indices come from the bytecode.
     */
    char[] getString(int index) { return this._strings[index]; }
    
    /**
     * Links a newly decoded state at the front of its variable's chain, using one of three layouts
     * chosen from the variable's id. Plain ints and non-shared scalars use a bare head; exported
     * or imported scalars use slot 0 of the shared holder; arrays use the per-element head at
     * flattenedDims. Because each state is pushed at the front, a chain lists states in reverse
     * decode order: decoding s1 then s2 gives s2 -> s1.
     */
    void addViewStateToStateVariable(int variableIndex, int flattenedDims, ViewState viewState) {
        int intId = this._variableIntIds[variableIndex];
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            final ViewState chain = (ViewState) this._viewStateChainForVariable[variableIndex];
            viewState.setNext(chain);
            this._viewStateChainForVariable[variableIndex] = viewState;
        } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
            if ((intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) == 0) {
                final ViewState chain = (ViewState) this._viewStateChainForVariable[variableIndex];
                viewState.setNext(chain);
                this._viewStateChainForVariable[variableIndex] = viewState;
            } else {
                final ViewState[]/*chain*/ sharedChain = (ViewState[]) this._viewStateChainForVariable[variableIndex];
                viewState.setNext(sharedChain[0]);
                sharedChain[0] = viewState;
            }
        } else {
            final ViewState[]/*array of chain heads*/ arrayElementChains = (ViewState[]) this._viewStateChainForVariable[variableIndex];
            viewState.setNext(arrayElementChains[flattenedDims]);
            arrayElementChains[flattenedDims] = viewState;
        }
    }
    
    /**
     * Removes every node found in viewStatesAsKeys and returns the new head. The first loop drops
     * matching nodes at the front. The second splices matches out of the rest, staying on the same
     * node after a removal so consecutive matches are handled. Removed nodes get a null next link.
     * Example: A -> B -> C with {A, C} removed returns B, with B.next null.
     */
    private ViewState removeViewStatesFromChainReturnNewHead(Player player, ViewState originalHead, Hashtable viewStatesAsKeys, boolean viewStatesAreShared) {
        ViewState currentHead, next;
        for (currentHead = originalHead; currentHead != null && viewStatesAsKeys.containsKey(currentHead); currentHead = next) {
            if (viewStatesAreShared) {
                player.deregisterCodeOwnerForExportedViewState(currentHead);
            }
            next = currentHead.getNext();
            currentHead.setNext(null);
        }
        ViewState current;
        for (current = currentHead; current != null; ) {
            ViewState candidate = current.getNext();
            if (candidate != null && viewStatesAsKeys.containsKey(candidate)) {
                if (viewStatesAreShared) {
                    player.deregisterCodeOwnerForExportedViewState(candidate);
                }
                ViewState afterCandidate = candidate.getNext();
                current.setNext(afterCandidate);
                candidate.setNext(null);
            } else {
                current = candidate;
            }
        } // next candidate ViewState
        return currentHead;
    }

    /**
     * Removes the given states from one variable's chains and clears the variable's active state
     * if it was one of them. The four branches follow the slot layouts: plain-int head,
     * per-element heads for arrays, bare head for non-shared scalars, and shared holder for
     * exported or imported scalars. Only shared chains deregister removed states from the player.
     */
    private void removeViewStatesFromStateVariable(Player player, int variableIndex, Hashtable viewStatesAsKeys) {
        int intId = this._variableIntIds[variableIndex];
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            boolean viewStatesAreShared = false;

            final ViewState originalHead = (ViewState) this._viewStateChainForVariable[variableIndex];
            this._viewStateChainForVariable[variableIndex] = removeViewStatesFromChainReturnNewHead(player, originalHead, viewStatesAsKeys, viewStatesAreShared);

            if (this._activeViewStateForVariable[variableIndex] != null) {
                if (viewStatesAsKeys.containsKey(this._activeViewStateForVariable[variableIndex])) {
                    this._activeViewStateForVariable[variableIndex] = null;
                }                        
            }
        } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0) {
            final ViewState[]/*array of chain heads*/ chains = (ViewState[]) this._viewStateChainForVariable[variableIndex];
            boolean viewStatesAreShared = (0 != (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)));
            for (int iArrayElement = chains.length; iArrayElement-- > 0; ) {
                final ViewState originalHead = chains[iArrayElement];
                chains[iArrayElement] = removeViewStatesFromChainReturnNewHead(player, originalHead, viewStatesAsKeys, viewStatesAreShared);
                ViewState[] arrayElementsActiveViewStates = (ViewState[]) this._activeViewStateForVariable[variableIndex];
                if (arrayElementsActiveViewStates[iArrayElement] != null) {
                    if (viewStatesAsKeys.containsKey(arrayElementsActiveViewStates[iArrayElement])) {
                        arrayElementsActiveViewStates[iArrayElement] = null;
                    }                        
                }
            } // next array element
        } else if ((intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) == 0) {
            boolean viewStatesAreShared = false;

            final ViewState originalHead = (ViewState) this._viewStateChainForVariable[variableIndex];
            this._viewStateChainForVariable[variableIndex] = removeViewStatesFromChainReturnNewHead(player, originalHead, viewStatesAsKeys, viewStatesAreShared);
            if (this._activeViewStateForVariable[variableIndex] != null) {
                if (viewStatesAsKeys.containsKey(this._activeViewStateForVariable[variableIndex])) {
                    this._activeViewStateForVariable[variableIndex] = null;
                }
            }
        } else {
            boolean viewStatesAreShared = 0 != (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG));
            final ViewState[]/*chain*/ sharedChain = (ViewState[]) this._viewStateChainForVariable[variableIndex];
            final ViewState originalHead = sharedChain[0];
            sharedChain[0] = removeViewStatesFromChainReturnNewHead(player, originalHead, viewStatesAsKeys, viewStatesAreShared);            
            ViewState[] sharedActiveViewState = (ViewState[]) this._activeViewStateForVariable[variableIndex];
            if (sharedActiveViewState[0] != null) {
                if (viewStatesAsKeys.containsKey(sharedActiveViewState[0])) {
                    sharedActiveViewState[0] = null;
                }                        
            }
        }
    }

    /**
     * When only this application goes away, its states are removed from every chain it can see.
     * That includes shared holders imported from an ancestor, so the ancestor no longer reaches
     * them. When the whole application is unloaded, this unlinking is skipped. In both cases every
     * state is disposed, and prepared ones are unprepared first.
     */
    private void unlinkVariablesFromStates(Player player, boolean unloadingEntireApplication) {
        if (this._states != null) {
            if (!unloadingEntireApplication) {
                // Destructively unlink all references to ViewStates from linked lists
    
                // First, find those we want to discard
                Hashtable viewStatesAsKeys = new Hashtable();
                // The Hashtable serves as a set: only containsKey() is used on it during
                // unlinking.
                for (int iViewState = this._states.length; iViewState-- > 0; ) {
                    viewStatesAsKeys.put(this._states[iViewState], this._states[iViewState]);
                }
    
                // Destructively unlink each var/state chain
                for (int iStateVariableIndex = 0; iStateVariableIndex < this._viewStateChainForVariable.length; iStateVariableIndex++) {
                    removeViewStatesFromStateVariable(player, iStateVariableIndex, viewStatesAsKeys);
                }
            }

            // Each state is unprepared, if prepared, before it is disposed.
            for (int i = 0, n = this._states.length; i < n; ++i) {
                final ViewState vs = this._states[i];
                if (vs.isPrepared()) {
                    vs.unprepare(player, isVisible(), _instanceX, _instanceY);
                }
                vs.dispose(player);
            }
        }
    }

    /**
     * Stores a call argument into parameter variableIndex. Plain ints are stored inline unless the
     * value's top bits equal the marker; in that case a new pooled slot is allocated, so the value
     * cannot be mistaken for metadata. Pooled scalars are written through the player, and inline
     * booleans rewrite bit 0.
     */
    void setParameter(Player player, int variableIndex, Object argument) {
        int intId = this._variableIntIds[variableIndex];
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            int integerArgument = ((Integer) argument).intValue();
            // Example: 5 has top bits 00000, so it is stored as 5. 0x68000001 has the marker's top
            // bits, so it goes to a new pool slot instead.
            if ((integerArgument & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                intId = integerArgument;
            } else {
                // The value collides with the metadata marker, so it has to live in the pool
                intId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_INT | player.allocateNewPooledVariable(new int[] { integerArgument });
            }
        } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0) {
            // Array variables cannot take a parameter value.
            throw new RuntimeException();
        } else {
            switch (intId & VARIABLE_INTIDS_TYPE_MASK) {
                case VARIABLE_INTIDS_TYPE_INT: {
                    int integerArgument = ((Integer) argument).intValue();
                    player.setPooledVariableValue(integerArgument, (intId & VARIABLE_INTIDS_POOL_INDEX_MASK)/*pool index*/);
                    break;
                }
                case VARIABLE_INTIDS_TYPE_HANDLE: {
                    InterfaceReference referenceArgument = ((InterfaceReference) argument);
                    player.setPooledVariableValue(referenceArgument, (intId & VARIABLE_INTIDS_POOL_INDEX_MASK)/*pool index*/);
                    break;
                }
                case VARIABLE_INTIDS_TYPE_STRING: {
                    char[] stringArgument = (char[]) argument;
                    player.setPooledVariableValue(stringArgument, (intId & VARIABLE_INTIDS_POOL_INDEX_MASK)/*pool index*/);
                    break;
                }
                case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                    boolean booleanArgument = ((Boolean) argument).booleanValue();
                    if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                        player.setPooledVariableValue(booleanArgument, (intId & VARIABLE_INTIDS_POOL_INDEX_MASK)/*pool index*/);
                    } else {
                        // unpooled booleans keep their value in the low bits
                        intId = (intId & VARIABLE_INTIDS_METADATA_MASK) | (!booleanArgument ? 0 : 1);
                    }
                    break;
                }
            }
        }
        this._variableIntIds[variableIndex] = intId;
    }
    
    /**
     * Pushes a variable's value onto the stack. Scalars push directly, from the entry itself, from
     * the pool, or from bit 0 for an inline boolean. Array reads first pop an index (count and
     * indices, see popIndexIntoFlatArray()) from the same stack, then push the element.
     */
    void pushOntoStackFromVariable(Player player, int variableIndex, Player stack) {
        int intId = this._variableIntIds[variableIndex];
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            stack.pushInt(intId);
        } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
            switch (intId & VARIABLE_INTIDS_TYPE_MASK) {
                case VARIABLE_INTIDS_TYPE_INT: {
                    stack.pushInt(player.getPooledVariableIntValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK));
                    break;
                }
                case VARIABLE_INTIDS_TYPE_HANDLE: {
                    stack.pushReference(player.getPooledVariableReferenceValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK));
                    break;
                }
                case VARIABLE_INTIDS_TYPE_STRING: {
                    stack.pushString(player.getPooledVariableStringValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK));
                    break;
                }
                case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                    if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                        stack.pushBoolean(player.getPooledVariableBooleanValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK));
                    } else {
                        // The pool index field of an inline boolean holds 0 or 1.
                        stack.pushBoolean(1 == (intId & VARIABLE_INTIDS_POOL_INDEX_MASK));
                    }
                    break;
                }
            }
        } else {
            // The blob is {elements, dimMul}; dimMul turns the popped indices into one flat
            // position.
            Object[] arrayBlob = player.getPooledVariableArrayBlob(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
            int[][]/*dimMul*/ dimMul = (int[][]) arrayBlob[1];
            int flattenedIndex = popIndexIntoFlatArray(dimMul, stack);
            switch (intId & VARIABLE_INTIDS_TYPE_MASK) {
                case VARIABLE_INTIDS_TYPE_INT: {
                    int[] ints = (int[]) arrayBlob[0];
                    stack.pushInt(ints[flattenedIndex]);
                    break;
                }
                case VARIABLE_INTIDS_TYPE_HANDLE: {
                    InterfaceReference[] references = (InterfaceReference[]) arrayBlob[0];
                    stack.pushReference(references[flattenedIndex]);
                    break;
                }
                case VARIABLE_INTIDS_TYPE_STRING: {
                    char[][] strings = (char[][]) arrayBlob[0];
                    stack.pushString(strings[flattenedIndex]);
                    break;
                }
                case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                    boolean[] booleans = (boolean[]) arrayBlob[0];
                    stack.pushBoolean(booleans[flattenedIndex]);
                    break;
                }
            }
        }   
    }

    /**
     * Pops a value into a variable and, for state variables, switches the active ViewState. For
     * arrays the index is popped before the value, so the caller pushes the value first, then the
     * indices, then their count. type, flattenedDims, the new value and the shared and array flags
     * are collected here and handed to updateState().
     */
    void setVariableFromStackPop(Player player, int variableIndex, Player stack, Player cgcscheduler) {
        int type = -1;
        int flattenedDims = -1;
        int newIntValue = 0;
        char[] newStringValue = null;
        boolean newBooleanValue = false;
        boolean isShared;
        boolean isArray;

        int intId = this._variableIntIds[variableIndex];
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            type = VARIABLE_INTIDS_TYPE_INT;
            isShared = isArray = false;
            newIntValue = stack.popInt();
            // Same marker-collision rule as setParameter(): a value whose top bits match the
            // marker moves to a new pool slot, and the entry becomes a pooled int id.
            if ((newIntValue & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                intId = newIntValue;
            } else {
                int poolIndex = player.allocateNewPooledVariable(new int[] { newIntValue });
                intId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_INT | poolIndex;
            }
        } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
            type = intId & VARIABLE_INTIDS_TYPE_MASK;
            isArray = false;
            isShared = (0 != (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)));
            switch (type) {
                case VARIABLE_INTIDS_TYPE_INT: {
                    newIntValue = stack.popInt();
                    player.setPooledVariableValue(newIntValue, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    break;
                }
                case VARIABLE_INTIDS_TYPE_HANDLE: {
                    player.setPooledVariableValue(stack.popReference(), intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    break;
                }
                case VARIABLE_INTIDS_TYPE_STRING: {
                    newStringValue = stack.popString();
                    player.setPooledVariableValue(newStringValue, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    break;
                }
                case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                    newBooleanValue = stack.popBoolean();
                    if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                        player.setPooledVariableValue(newBooleanValue, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    } else {
                        // Inline booleans keep their metadata bits and put the new value in bit 0.
                        intId = (intId & VARIABLE_INTIDS_METADATA_MASK) | (newBooleanValue ? 0x00000001 : 0x00000000);
                    }
                    break;
                }
            }
        } else {
            type = intId & VARIABLE_INTIDS_TYPE_MASK;
            Object[] arrayBlob = player.getPooledVariableArrayBlob(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);

            int[][]/*dimMul*/ dimMul = (int[][]) arrayBlob[1];
            flattenedDims = popIndexIntoFlatArray(dimMul, stack);
            isArray = true;
            isShared = 0 != (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG));
            switch (type) {
                case VARIABLE_INTIDS_TYPE_INT: {
                    int[] ints = (int[]) arrayBlob[0];
                    newIntValue = stack.popInt();
                    ints[flattenedDims] = newIntValue;
                    break;
                }
                case VARIABLE_INTIDS_TYPE_HANDLE: {
                    InterfaceReference[] references = (InterfaceReference[]) arrayBlob[0];
                    // A reference is being replaced, so schedule a collection
                    if (null != references[flattenedDims]) {
                        cgcscheduler.scheduleGC();
                    }
                    references[flattenedDims] = stack.popReference();
                    break;
                }
                case VARIABLE_INTIDS_TYPE_STRING: {
                    char[][] strings = (char[][]) arrayBlob[0];
                    newStringValue = stack.popString();
                    strings[flattenedDims] = newStringValue;
                    break;
                }
                case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                    boolean[] booleans = (boolean[]) arrayBlob[0];
                    newBooleanValue = stack.popBoolean();
                    booleans[flattenedDims] = newBooleanValue;
                    break;
                }
            }
        }
        // Only the plain-int and inline-boolean paths change intId. The other paths wrote through
        // the pool, so storing intId back leaves them unchanged.
        this._variableIntIds[variableIndex] = intId;

        // only state variables have view state chains
        if (variableIndex < this._viewStateChainForVariable.length) {
            // The boolean is turned into the shared BOOLEAN_TRUE or BOOLEAN_FALSE object because
            // findState() compares booleans by identity. For non-boolean types this argument is
            // BOOLEAN_FALSE and is not compared.
            updateState(player, variableIndex, flattenedDims, type, newIntValue, newStringValue, newBooleanValue ? BOOLEAN_TRUE : BOOLEAN_FALSE, isShared, isArray);
        }
    } // end setVariableFromStackPop()

    /**
     * Returns the ViewState whose value equals the new value. oldState is kept if it still
     * matches; otherwise candidatesChain is searched from its head and the first match wins, or
     * null is returned when none matches. Because chains are in reverse decode order, of two
     * states for the same value the later-decoded one is found. Example: int chain s7 -> s3 with
     * values 7 and 3, and new value 3, returns s3.
     */
    ViewState findState(Player player, ViewState oldState, ViewState candidatesChain, int type, int newIntValue, char[] newStringValue, Object newBooleanValue) {
        ViewState candidate = oldState;
        switch (type) {
            case VARIABLE_INTIDS_TYPE_INT: {
                if (candidate == null || newIntValue != candidate.getIntValue(player)) {
                    for (candidate = candidatesChain; candidate != null && newIntValue != candidate.getIntValue(player); candidate = candidate.getNext()) {}
                }
                break;
            }
            case VARIABLE_INTIDS_TYPE_STRING: {
                // Strings compare by content through Player.charArraysEqual(), ints by value, and
                // booleans by object identity.
                if (candidate == null || !Player.charArraysEqual(newStringValue, candidate.getStringValue(player))) {
                    for (candidate = candidatesChain; candidate != null && !Player.charArraysEqual(newStringValue, candidate.getStringValue(player)); candidate = candidate.getNext()) {}
                }
                break;
            }
            case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                if (candidate == null || newBooleanValue != candidate.getBooleanValue()) {
                    for (candidate = candidatesChain; candidate != null && newBooleanValue != candidate.getBooleanValue(); candidate = candidate.getNext()) {}
                }
                break;
            }
            default: {
                // Only int, string and boolean state variables have states; decodeViewState()
                // rejects any other type as well.
                throw new RuntimeException();
            }
        }
        return candidate;
    }
        
    /**
     * Applies a new value to a state variable's views. It reads the old active state and the
     * candidate chain from the slot layout chosen by isShared and isArray, finds the new state,
     * and stops if it is the same one. Otherwise it unprepares the old state, records the new one,
     * prepares it with the right code owner, queues a z-order pass when visible, and dispatches
     * the state's action after the delay returned by prepare().
     */
    private void updateState(Player player, int variableIndex, int flattenedDims, int type, int newIntValue, char[] newStringValue, Object newBooleanValue, boolean isShared, boolean isArray) {
        ViewState newState;
        ViewState oldState;
        if (!isArray) {
            if (!isShared) {
                oldState = (ViewState) this._activeViewStateForVariable[variableIndex];
                final ViewState candidatesChain = (ViewState) this._viewStateChainForVariable[variableIndex];
                newState = findState(player, oldState, candidatesChain, type, newIntValue, newStringValue, newBooleanValue);
            } else {
                oldState = ((ViewState[]) this._activeViewStateForVariable[variableIndex])[0];
                newState = findState(player, oldState, ((ViewState[]) this._viewStateChainForVariable[variableIndex])[0]/*candidatesChain*/, type, newIntValue, newStringValue, newBooleanValue);
            }
        } else {
            oldState = ((ViewState[]) this._activeViewStateForVariable[variableIndex])[flattenedDims];
            final ViewState[]/*array of candidate chain heads*/ arrayElementsCandidateChains = (ViewState[]) this._viewStateChainForVariable[variableIndex];
            final ViewState candidatesChain = arrayElementsCandidateChains[flattenedDims];
            newState = findState(player, oldState, candidatesChain, type, newIntValue, newStringValue, newBooleanValue);
        }
        if (oldState != newState) {
            // thisView is null until prepare() has run, so the view is created before any state is
            // attached to it.
            if (thisView == null) {
                prepare();
            }
            // The static ViewElement.currentView is set to this application's view while states
            // are switched, then restored afterwards. A nested update therefore leaves the outer
            // value as it was.
            View currentParent = ViewElement.currentView;
            ViewElement.currentView = thisView;
            
            if (oldState != null) {
                oldState.unprepare(player, isVisible(), _instanceX, _instanceY);
            }
            if (!isArray) {
                if (!isShared) {
                    this._activeViewStateForVariable[variableIndex] = newState;
                } else {
                    ((ViewState[]) this._activeViewStateForVariable[variableIndex])[0] = newState;
                }
            } else {
                ((ViewState[]) this._activeViewStateForVariable[variableIndex])[flattenedDims] = newState;
            }
            if (newState != null) {
                // A shared state may be registered to another application. The player's registry
                // returns that owner, which is passed to prepare() and to the action dispatch
                // instead of this.
                Application codeOwner = isShared ? /*exported*/player.codeOwnerForExportedViewState(newState) : this;
                
                if (isVisible()) 
                {
                    // The first state change on a visible application whose view is not yet
                    // attached calls Component.show() once; showCalled prevents repeats. The flag
                    // is cleared again whenever the view is found attached.
                    if (thisView != null && thisView.getParent() == null)
                	{
	                    if (!showCalled)
	                    {
	                        showCalled = true;
	                        super.show(this._instanceX, this._instanceY);
	                    }
                	}
                    else if (thisView != null)
                    {
                    	showCalled = false;
                    }
                }
                    
                // prepare() returns the delay that is passed to the player together with the
                // state's action.
                int delay = newState.prepare(player, codeOwner, isVisible(), _instanceX, _instanceY);
                
                if (isVisible())
                	checkZOrder("Application.updateState() zOrdering()");
                
                Code action = newState.getAction();
                if (action != null) {
                    player.dispatchTransitionAction(codeOwner, newState, delay, action);
                }
            }
            ViewElement.currentView = currentParent;
        }
    } // end updateState()

    /**
     * Pops count values into consecutive variables starting at firstVariableIndex, first variable
     * first, so the caller pushes the last argument first. Storage per type is the same as in
     * setParameter(), including the marker-collision rule for plain ints. No ViewState is switched
     * here.
     */
    void setParametersFromStackPop(Player player, int firstVariableIndex, int count, Player stack) {
        for (int variableIndex = firstVariableIndex; variableIndex < firstVariableIndex + count; ++variableIndex) {
            int intId = this._variableIntIds[variableIndex];
            if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                int newIntValue = stack.popInt();
                if ((newIntValue & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                    intId = newIntValue;
                } else {
                    int poolIndex = player.allocateNewPooledVariable(new int[] { newIntValue });
                    intId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_INT | poolIndex;
                }
            } else {
                switch (intId & VARIABLE_INTIDS_TYPE_MASK) {
                    case VARIABLE_INTIDS_TYPE_INT: {
                        final int newIntValue = stack.popInt();
                        player.setPooledVariableValue(newIntValue, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        break;
                    }
                    case VARIABLE_INTIDS_TYPE_HANDLE: {
                        player.setPooledVariableValue(stack.popReference(), intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        break;
                    }
                    case VARIABLE_INTIDS_TYPE_STRING: {
                        char[] newStringValue = stack.popString();
                        player.setPooledVariableValue(newStringValue, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        break;
                    }
                    case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                        boolean newBooleanValue = stack.popBoolean();
                        if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                            player.setPooledVariableValue(newBooleanValue, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        } else {
                            intId = (intId & VARIABLE_INTIDS_METADATA_MASK) | (newBooleanValue ? 0x00000001 : 0x00000000);
                        }
                        break;
                    }
                }
            }
            this._variableIntIds[variableIndex] = intId;
        }
    }

    /**
     * Deactivates a state variable without changing its value. For arrays, the element index is
     * popped from the stack. The active slot is set to null and the old state is unprepared. A
     * later assignment of the same value therefore prepares that state again, because findState()
     * then starts from a null old state.
     */
    void clearStateVariable(Player player, int variableIndex, Player stack) {
        final boolean array;
        final boolean shared;
        final int intId = this._variableIntIds[variableIndex];
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            array = shared = false;
        } else {
            array = 0 != (intId & VARIABLE_INTIDS_ARRAY_FLAG);
            shared = (0 != (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)));
        }
        int flattenedDims = -1;
        if (!array) {
            flattenedDims = -1;
        } else {
            int[][] dimMul = (int[][]) player.getPooledVariableArrayBlob(intId & VARIABLE_INTIDS_POOL_INDEX_MASK)[1];
            flattenedDims = popIndexIntoFlatArray(dimMul, stack);
        }
        ViewState oldState;
        if (!array) {
            if (!shared) {
                oldState = (ViewState) this._activeViewStateForVariable[variableIndex];
                this._activeViewStateForVariable[variableIndex] = null;
            } else {
                ViewState[] oldActiveViewStateHolder = (ViewState[]) this._activeViewStateForVariable[variableIndex];
                oldState = oldActiveViewStateHolder[0];
                oldActiveViewStateHolder[0] = null;
            }
        } else {
            oldState = ((ViewState[]) this._activeViewStateForVariable[variableIndex])[flattenedDims];
            ((ViewState[]) this._activeViewStateForVariable[variableIndex])[flattenedDims] = null;
        }

        // The variable's stored value is left as it was; only the view is dropped.
        if (oldState != null) {
            oldState.unprepare(player, isVisible(), _instanceX, _instanceY);
        }
    }

    /**
     * Replaces the array's pool blob with a resized one. The pool index, and with it the
     * variable's id, stays the same.
     */
    void resizeArray(Player player, int variableIndex, int[] newDims, Player cgcscheduler) {
        final int poolIndex = this._variableIntIds[variableIndex] & VARIABLE_INTIDS_POOL_INDEX_MASK;
        final Object[] originalArrayBlob = player.getPooledVariableArrayBlob(poolIndex);
        Object[] resizedArrayBlob = resizeArray(this._variableIntIds[variableIndex] & VARIABLE_INTIDS_TYPE_MASK, originalArrayBlob, newDims, cgcscheduler);
        player.setPooledVariableArrayBlob(resizedArrayBlob, poolIndex);
    }

    /**
     * Builds a new {elements, dimMul} blob for newDims and copies the part of the old array that
     * lies inside both shapes, keeping each element at the same multi-index. It copies one row of
     * the last dimension at a time, then skips padding in the destination and leftover elements in
     * the source. destinationIndex and sourceIndex hold those skip lengths per dimension, not
     * indices. The old dims are read with newDims' dimension count.
     */
    private static final Object[] resizeArray(int variableIntIdsType, Object[] originalArrayBlob, int[] newDims, Player cgcscheduler) {
        int dimCount = newDims.length;
        int[][]/*dimMul*/ newDimMul = generateDimMulFromDims(newDims);
        int[][]/*dimMul*/ originalDimMul = (int[][]) originalArrayBlob[1];
        int lastDimIndex = dimCount - 1;
        final int[] destinationIndex;
        final int[] sourceIndex;
        final int[] intersectionBounds;
        final Object/*to be allocated in this method*/ destinationData;
        final Object/*existing*/ sourceData = originalArrayBlob[0];
        final int destDataLength = newDimMul[1][0];
        {
            Object/*to be allocated in this method*/ data = null;
            final int sourceDataLength =  originalDimMul[1/*dimMul*/][0];
            // The new storage is typed by the variable's element type. A zero-length destination
            // still gets an empty array rather than null.
            switch (variableIntIdsType) {
                case VARIABLE_INTIDS_TYPE_INT: {
                    data = new int[destDataLength];
                    break;
                }
                case VARIABLE_INTIDS_TYPE_HANDLE: {
                    data = new InterfaceReference[destDataLength];

                    // End-of-life turnover of arrays.  If we allocate, the old is expired -> schedule a GC.
                    if (0 != sourceDataLength) {
                         cgcscheduler.scheduleGC();
                    }
                    break;
                }
                case VARIABLE_INTIDS_TYPE_STRING: {
                    char[][] destDataAsStringArray = new char[destDataLength][];
                    // With an empty source no copy runs, so every new string is filled here.
                    // Otherwise only the padding positions are filled, inside the copy loop.
                    if (sourceDataLength == 0) {
                        for (int i = 0; i < destDataLength; i++) {
                            destDataAsStringArray[i] = Player.EMPTY_STRING;
                        }
                    }
                    data = destDataAsStringArray;
                    break;
                }
                case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                    data = new boolean[destDataLength];
                    break;
                }
            }
            destinationData = data;
        } // destinationData assignment

        if (0 != originalDimMul[1][0]) {
            // Copy the intersection of the old and new shapes, row by row; the rest is padding to skip
            intersectionBounds = new int[dimCount];
            destinationIndex = new int[dimCount];
            sourceIndex = new int[dimCount];
            // Last dimension: copy min(new, old) elements per row, then skip the excess. Example:
            // old dims {2, 3} to new {3, 2} gives bound 2, destination skip 0 and source skip 1.
            intersectionBounds[lastDimIndex] = Math.min(newDims[lastDimIndex], originalDimMul[0/*dims*/][lastDimIndex]);
            destinationIndex[lastDimIndex] /*=remainingDestinationJumpLength*/= Math.max(0, newDimMul[0][lastDimIndex] - intersectionBounds[lastDimIndex]);
            sourceIndex[lastDimIndex] /*=remainingSourceJumpLength*/= Math.max(0, originalDimMul[0][lastDimIndex] - intersectionBounds[lastDimIndex]);
            // Outer dimensions skip whole sub-blocks, stride times excess count. In the same
            // example, dimension 0 gets bound 2, destination skip 2 * (3 - 2) = 2 for the extra
            // new row, and source skip 0.
            for (int i = lastDimIndex; i-- > 0; ) {
                intersectionBounds[i] = Math.min(newDimMul[0/*dims*/][i], originalDimMul[0/*dims*/][i]);
                destinationIndex[i] /*remainingDestinationJumpLength*/= newDimMul[1/*dimMul*/][i + 1] * Math.max(0, newDimMul[0/*dims*/][i] - intersectionBounds[i]);
                sourceIndex[i] /*remainingSourceJumpLength*/ = originalDimMul[1/*dimMul*/][i + 1] * Math.max(0, originalDimMul[0/*dims*/][i] - intersectionBounds[i]);
            } // next dimension

            int[] currentIndex = new int[dimCount];
            int iDest = 0;
            int iSource = 0;
            // Trace for {2, 3} to {3, 2}. Copy old 0..1 to new 0..1 and skip one source element;
            // copy old 3..4 to new 2..3 and skip one. The row counter then reaches its bound of 2,
            // so dimension 0 pads two new elements and the loop ends at iDest 6. New rows 0 and 1
            // hold old [r][0..1]; row 2 holds defaults.
            for (; iDest < destDataLength; ) {
                int copySegmentElementCount = intersectionBounds[lastDimIndex];
                System.arraycopy(sourceData, iSource, destinationData, iDest, copySegmentElementCount);
                iDest += copySegmentElementCount;
                iSource += copySegmentElementCount;
                for (int dimIndex = lastDimIndex; ; ) {
                    if (VARIABLE_INTIDS_TYPE_STRING == variableIntIdsType) {
                        char[][] destDataAsStringArray = (char[][]) destinationData;
                        for (int j = destinationIndex[dimIndex]; j-- > 0; ) {
                            destDataAsStringArray[iDest] = Player.EMPTY_STRING;
                            iDest++;
                        }
                    } else if (VARIABLE_INTIDS_TYPE_HANDLE == variableIntIdsType) {
                        InterfaceReference[] destDataAsReferenceArray = (InterfaceReference[]) destinationData;
                        for (int j = destinationIndex[dimIndex]; j-- > 0; ) {
                            destDataAsReferenceArray[iDest] = InterfaceReference.NULL_INSTANCE;
                            iDest++;
                        }
                    } else {
                        iDest += destinationIndex[dimIndex];
                    }
                    iSource += sourceIndex[dimIndex];
                    currentIndex[dimIndex] = 0;
                    // Carry: finishing a row bumps the counter of the next outer dimension. The
                    // inner loop keeps moving outward, applying each dimension's skip, only while
                    // that counter has reached its bound.
                    if (dimIndex-- > 0) {
                        ++currentIndex[dimIndex];
                    }
                    if (!(dimIndex >= 0 && currentIndex[dimIndex] >= intersectionBounds[dimIndex]))
                        break;
                } // next dimension for another row in the intersection rectangle
            } // next row
        }
        return new Object[] { destinationData, newDimMul };
    } // end resizeArray()

    /**
     * Reads dims[dimensionIndex] from the array's dimMul table; for a resizable array this
     * reflects the latest resize.
     */
    int getArrayLength(Player player, int variableIndex, int dimensionIndex) {
        int poolIndex = this._variableIntIds[variableIndex] & VARIABLE_INTIDS_POOL_INDEX_MASK;
        final Object[] arrayBlob = player.getPooledVariableArrayBlob(poolIndex);
        return ((int[][]) arrayBlob[1/*dimMul*/])[0/*dims*/][dimensionIndex];
    }

    /**
     * Resets a range of variables to defaults before reuse. Plain ints become 0; pooled scalars
     * become 0, InterfaceReference.NULL_INSTANCE, Player.EMPTY_STRING or false; inline booleans
     * become false. Arrays declared empty shrink back to zero length in a new blob. Fixed arrays
     * keep their storage and are cleared in place, with a collection scheduled for each handle
     * entry that held a reference. Pool slots are kept, not released.
     */
    void clearTemporaryVariables(Player player, int firstVariableIndex, int count, Player cgcscheduler) {
        for (int variableIndex = firstVariableIndex; variableIndex < firstVariableIndex + count; ++variableIndex) {
            int intId = this._variableIntIds[variableIndex];
            if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                this._variableIntIds[variableIndex] = 0;
            } else {
                int type = intId & VARIABLE_INTIDS_TYPE_MASK;
                if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
                    switch (type) {
                        case VARIABLE_INTIDS_TYPE_INT: {
                            player.setPooledVariableValue(0, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                            break;
                        }
                        case VARIABLE_INTIDS_TYPE_HANDLE: {
                            player.setPooledVariableValue(InterfaceReference.NULL_INSTANCE, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                            break;
                        }
                        case VARIABLE_INTIDS_TYPE_STRING: {
                            player.setPooledVariableValue(Player.EMPTY_STRING, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                            break;
                        }
                        case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                            if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                                player.setPooledVariableValue(false, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                            } else {
                                this._variableIntIds[variableIndex] = (intId & VARIABLE_INTIDS_METADATA_MASK) | 0;
                            }
                            break;
                        }
                    }
                } else {
                    final int poolIndex = intId & VARIABLE_INTIDS_POOL_INDEX_MASK;
                    final Object[] existingArrayBlob = player.getPooledVariableArrayBlob(poolIndex);
                    if ((intId & VARIABLE_INTIDS_RESIZABLE_ARRAY_FLAG) != 0) {
                        // Resizable arrays shrink back to zero length in every dimension
                        Object[] oldArrayBlob = existingArrayBlob;
                        // Keeps the dimension count and sets every length to 0.
                        // generateDimMulFromDims() then gives a flattened length of 0, and the
                        // elements slot is null.
                        int[] zeroLengths = new int[((int[][]) oldArrayBlob[1/*dimMul*/])[0/*dims*/].length];
                        int[][] newDimMul = generateDimMulFromDims(zeroLengths);
                        Object[] newArrayBlob = new Object[] { null, newDimMul };
                        player.setPooledVariableArrayBlob(newArrayBlob, poolIndex);
                    } else {
                        Object elements = existingArrayBlob[0];
                        switch (type) {
                            case VARIABLE_INTIDS_TYPE_INT: {
                                elements = (int[]) elements;
                                final int[] v = (int[]) elements;
                                for (int n = v.length; --n >= 0; ) {
                                    v[n] = 0;
                                }
                                break;
                            }
                            case VARIABLE_INTIDS_TYPE_HANDLE: {
                                elements = (InterfaceReference[]) elements;
                                final InterfaceReference[] v = (InterfaceReference[]) elements;
                                for (int n = v.length; --n >= 0; ) {
                                    if (null != v[n]) {
                                        cgcscheduler.scheduleGC();
                                    }
                                    v[n] = null;
                                }
                                break;
                            }
                            case VARIABLE_INTIDS_TYPE_STRING: {
                                elements = (char[][]) elements;
                                final char[][] v = (char[][]) elements;
                                for (int n = v.length; --n >= 0; ) {
                                    v[n] = Player.EMPTY_STRING;
                                }
                                break;
                            }
                            case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                                elements = (boolean[]) elements;
                                final boolean[] v = (boolean[]) elements;
                                for (int n = v.length; --n >= 0; ) {
                                    v[n] = false;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Variables are appended, so the current length is the index the next decoded variable
     * receives.
     */
    private int nextVarId() { return this._variableIntIds.length; }

    /**
     * Only non-array string variables are accepted. The new value goes straight into the pool
     * slot, with no ViewState update.
     */
    void setVariableStringValue(Player player, int variableIndex, char[] newValue) {
        int intId = this._variableIntIds[variableIndex];
        if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0 || VARIABLE_INTIDS_TYPE_STRING != (intId & VARIABLE_INTIDS_TYPE_MASK)) {
            throw new RuntimeException();
        }
        player.setPooledVariableValue(newValue, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
    }

    char[] getVariableValueAsString(Player player, int variableIndex) {
        int intId = this._variableIntIds[variableIndex];
        if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0 || VARIABLE_INTIDS_TYPE_STRING != (intId & VARIABLE_INTIDS_TYPE_MASK)) {
            throw new RuntimeException();
        }
        return player.getPooledVariableStringValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
    }

    /**
     * Grows by copying into a new array of length + inc; existing ids keep their indices. A zero
     * increment keeps the current array, which may still be the shared empty sentinel.
     */
    private void increaseVariableCapacity(int inc) {
        if (inc != 0) {
            int[] newVariableIntIds = new int[this._variableIntIds.length + inc];
            System.arraycopy(this._variableIntIds, 0, newVariableIntIds, 0, this._variableIntIds.length);
            this._variableIntIds = newVariableIntIds;
        }
    }

    Code getCodeForFunction(int index) { return this._functions[index]; }

    /**
     * Returns {display list, owning Application}, or null when no template of that name exists
     * here. Imported templates are already in this table.
     */
    Object[] getTemplate(String name) {
        return this._templates != null ? (Object[]) this._templates.get(name) : null;
    }

    int getActionOffs() { return this._actionOffs; }

    /**
     * Adds a component at run time. It wraps the component in an InstanceElement with its own
     * ElementView, sized to the player app and with a transparent background. This application's
     * view becomes the element's parent, and the element's view becomes the component's parent.
     * The element is shown at once if this application is visible. Elements are appended, so later
     * ones come later in paint() and z-order and are offered events earlier.
     */
    void addComponentToDisplayList(Player player, Component instance, int x, int y) {
        if (_dynamicInstanceElements == null) {
            _dynamicInstanceElements = new Vector(1);
        }
        InstanceElement dynamicElement = InstanceElement.createDynamicInstanceElement(instance, x, y);
        _dynamicInstanceElements.addElement(dynamicElement);

        // Give the new element a full-size, transparent view of its own
        int width = player.getPlayerApp().getWidth();
        int height = player.getPlayerApp().getHeight();
        ElementView theView = new ElementView((Context) player.getPlayerApp());
        theView.setElement(dynamicElement);
        dynamicElement.thisView = theView;
        dynamicElement.isSubView = false;
        theView.setMinimumWidth(width);
        theView.setMinimumHeight(height);
        theView.setSize(width, height);
        theView.setBackgroundColor(0);
        theView.setVisibility(View.VISIBLE);
        dynamicElement.parentView = thisView;
        instance.parentView = dynamicElement.thisView;

        if (isVisible()) {
            dynamicElement.maybeInvalidateFunctionKeys(player);
            dynamicElement.show(_instanceX, _instanceY, player);
        }
    }

    /**
     * Removes the first element holding instance; hiding it and refreshing function keys happen
     * only while this application is visible. An instance that was never added is ignored.
     */
    void removeComponentFromDisplayList(Player player, Component instance) {
        if (_dynamicInstanceElements != null) {
            for (int i = 0, n = _dynamicInstanceElements.size(); i < n; ++i) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                if (element.holding(instance)) {
                    _dynamicInstanceElements.removeElementAt(i);
                    if (isVisible()) {
                        element.hide(_instanceX, _instanceY, player);
                        element.maybeInvalidateFunctionKeys(player);
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * Linear search of the decoded interface names by content. Returns -1 when none matches or
     * when no INTERFACES tag was read.
     */
    @Override
    public int getInterfaceId(char[] name) {
        if (this._interfaceNames != null) {
            for (int i = 0; i < this._interfaceNames.length; i++) {
                if (Player.charArraysEqual(name, this._interfaceNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    @Override
    public int getInterfaceId(String nameAsString) {
        return getInterfaceId(nameAsString.toCharArray());
    }

    /**
     * Maps the pair (interface, function) to a slot in _functions by adding the interface's
     * offset. Example: interface 1 with offset 4 and functionIndex 2 runs _functions[6], which the
     * player evaluates with this application as owner.
     */
    @Override
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        Code funcCode = getCodeForFunction(_interfaceFunctionOffsets[ifxId] + functionIndex);
        this.uieInternal_getPlayer().evalFunction(this, funcCode);
    }

    /**
     * Draws the run-time instance elements first, then every prepared state in _states order.
     */
    @Override
    public void paint(PaintContext paintContext) {
        if (_dynamicInstanceElements != null) {
            for (int i = 0, n = _dynamicInstanceElements.size(); i < n; ++i) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                element.display(paintContext);
            }
        }
        
        // states
        if (this._states != null) {
            Player player = this.uieInternal_getPlayer();
            for (int i = 0, n = this._states.length; i < n; ++i) {
                final ViewState vs = this._states[i];
                if (vs.isPrepared()) {
                    vs.display(player, paintContext);
                }
            }
        }
    }
    
    /**
     * After Component.prepare(), sizes the layout to the player app's width and height. It falls
     * back to the parent view's size when the width is not positive, or when the height is not
     * positive and the parent has a positive width. Example: a player of 0 x 480 with a 320 x 240
     * parent gives 320 x 240.
     */
    @Override
    public void prepare() {
        super.prepare();
        
        if (thisView != null && parentView != null) 
        {
        	int width = uieInternal_getPlayer().getPlayerApp().getWidth();
            int height = uieInternal_getPlayer().getPlayerApp().getHeight();
            
            // Fall back to the parent's size when the player has none
            if (width <= 0 || (height <= 0 && parentView.getWidth() > 0))
            {
            	width = parentView.getWidth();
            	height = parentView.getHeight();
            }
            
            // The layout is placed at 0, 0 of the parent.
            layoutParams = new UieLayout.LayoutParams(width, height, 0, 0);
            
            if (thisView instanceof ElementView)
                ((ElementView)thisView).setSize(width, height);
        }
    }

    /**
     * Queues a reorder of the child views on the PlayerApp rather than doing it now. When the
     * operation runs, it places instance elements first and prepared states after them, at
     * increasing insert positions. op only labels the queued operation.
     */
    private void checkZOrder(final String op)
    {
    	((PlayerApp)uieInternal_getPlayer().getPlayerApp()).queueViewOperation(
    			new PlayerApp.ViewOperation(){

					@Override
					public void run() 
					{
						// Positions start at 0. The count returned by the instance pass carries on
						// into the state pass.
						int insertOffset = 0;
						// We'll relayout and ZOrder the dynamic instance elements
						if (Application.this._dynamicInstanceElements != null)
						{
							insertOffset = Application.this.checkDynamicInstanceZOrder(insertOffset);
						}
						
						// And any built in states we have
						if (Application.this._states != null)
						{
							insertOffset = Application.this.checkViewStateZOrder(insertOffset);
						}
					}

					@Override
					public String getOperationType()
					{
						return op;
					}

					@Override
					public String getRequestor()
					{
						// Identifies who queued the operation, falling back to the operation
						// object's class name while this application has no view.
						return Application.this.thisView != null ? Application.this.thisView.toString() : getClass().getSimpleName();
					}
    				
    			});
    }
    
    /**
     * Walks instance elements in order, expecting element k (counting only those with both views)
     * at child position insertOffset + k. An element found elsewhere is removed and re-added at
     * that position with a copy of its layout params; if its view is a UieLayout, its descendants
     * are listed first and moved after it. Returns the next free position.
     */
    private int checkDynamicInstanceZOrder(int insertOffset)
    {
		for (int i = 0, n = _dynamicInstanceElements.size(); i < n; ++i) 
		{
		    InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
		    
		    if (element.thisView != null && element.parentView != null)
		    {
		    	UieLayout elemParentView = ((UieLayout)element.parentView);
			    int viewIndex = elemParentView.indexOfChild(element.thisView);
			    if (viewIndex != insertOffset)
			    {
			    	// The view is out of place; collect its descendants so nested display lists move with it
			    	List<View> ancestors = null;
			    	if (element.thisView instanceof UieLayout)
			    	{
			    		ancestors = ((UieLayout)element.thisView).listDescendants();
			    	}
			    	
			    	elemParentView.removeView(element.thisView);
			    	
			    	// Re-add with a fresh copy of the element's layout
		    		if (element.layoutParams == null)
			    	{
			    		dalvavan.player.generic.PlayerApp app = uieInternal_getPlayer().getPlayerApp();
			    		int eX = element.getX();
			    		// Positions above VIEW_OFFSET_LIMIT carry the VIEW_OFFSET shift, which is
			    		// taken off for the layout's x.
			    		if (eX > ViewElement.VIEW_OFFSET_LIMIT)
			    			eX -= ViewElement.VIEW_OFFSET;
			    		
			    		element.layoutParams = new UieLayout.LayoutParams(app.getWidth(), app.getHeight(), eX, element.getY());
			    	}
		    		
		    		// A fresh params object is built each time, so the element's stored
		    		// layoutParams object itself is not handed to the view.
		    		UieLayout.LayoutParams params = new UieLayout.LayoutParams(element.layoutParams.width,element.layoutParams.height,element.layoutParams.x,element.layoutParams.y);
		    		element.thisView.setVisibility(View.VISIBLE);
		    		elemParentView.addView(element.thisView,insertOffset,params);
		    		
		    		// And add all our children (and down search for nested display lists)
		    		if (ancestors != null)
		    		{
		    			((UieLayout)element.thisView).moveDescendants(ancestors,elemParentView,viewIndex,insertOffset);
		    		}
		    		
		    		UieLayout elemThisView = ((UieLayout)element.thisView);
		    		// If the component's view has not been attached yet, it is added as the last
		    		// child of the element's view, and that element view is recorded as its
		    		// parent.
		    		if (element.getComponent() != null && element.getComponent().thisView != null && element.getComponent().thisView.getParent() == null)
		    		{
		    			element.getComponent().parentView = elemThisView;
		    			elemThisView.addView(element.getComponent().thisView,-1,new UieLayout.LayoutParams(2000,2000));
		    		}
			    }
			    
			    insertOffset++;
		    }
		}
		
		return insertOffset;
    }
    
    /**
     * Same reordering for prepared states, continuing from the positions taken by instance
     * elements. A prepared state counts only when both its views are set. An unprepared state
     * whose view is still attached is made invisible instead of removed, and takes no position.
     */
    private int checkViewStateZOrder(final int insertOffsetParam)
    {
    	int insertOffset = insertOffsetParam;
    	for (int i = 0, n = _states.length; i < n; ++i) 
		{
			final ViewState vs = _states[i];
			if (vs.isPrepared() && vs.thisView != null && vs.parentView != null)
			{
				UieLayout elemParentView = ((UieLayout)vs.parentView);
				int viewIndex = elemParentView.indexOfChild(vs.thisView);
				if (viewIndex != insertOffset)
				{
					// The view is out of place; collect its descendants so nested display lists move with it
			    	List<View> ancestors = null;
			    	if (vs.thisView instanceof UieLayout)
			    	{
			    		ancestors = ((UieLayout)vs.thisView).listDescendants();
			    	}
			    	
			    	elemParentView.removeView(vs.thisView);
			    	// Re-add with a fresh copy of the state's layout
			    	if (vs.layoutParams == null)
			    	{
			    		dalvavan.player.generic.PlayerApp app = uieInternal_getPlayer().getPlayerApp();
			    		vs.layoutParams = new UieLayout.LayoutParams(app.getWidth(), app.getHeight(), 0, 0);
			    	}
			    	
			    	UieLayout.LayoutParams params = new UieLayout.LayoutParams(vs.layoutParams.width,vs.layoutParams.height,vs.layoutParams.x,vs.layoutParams.y);
			    	// The view gets the same params copy that addView() receives.
			    	vs.thisView.setLayoutParams(params);
			    	elemParentView.addView(vs.thisView,insertOffset,params);
			    	
			    	if (ancestors != null)
			    	{
			    		((UieLayout)vs.thisView).moveDescendants(ancestors,elemParentView,viewIndex,insertOffset);
			    	}
				}
				
				insertOffset++;
			}
			else if (vs.thisView != null && vs.parentView != null && vs.thisView.getParent() != null)
			{
				// Unprepared states stay attached but invisible, keeping their place in the display list
				vs.thisView.setVisibility(View.INVISIBLE);
			}
		}
    	
    	return insertOffset;
    }

    /**
     * Set by show() and by the first show in updateState(). It is cleared when updateState() finds
     * the view attached, so a later detach lets that show happen again.
     */
    private boolean showCalled = false;
    /**
     * Shows this application at originX, originY. It records the origin and visibility, shows the
     * instance elements and every prepared state, then queues a z-order pass. Unprepared states
     * stay hidden until updateState() prepares them.
     */
    @Override
    public void show(int originX, int originY)
    {
    	super.show(originX, originY);
    	
    	showCalled = true;
    	
    	_instanceX = originX;
        _instanceY = originY;
        _isVisible = true;

        if (_dynamicInstanceElements != null) {
            for (int i = 0, n = _dynamicInstanceElements.size(); i < n; ++i) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                element.show(_instanceX, _instanceY, this.uieInternal_getPlayer());
            }
        }
        
        // Show the prepared ViewStates
        if (_states != null) {
            for (int i = 0, n = _states.length; i < n; ++i) {
                final ViewState vs = _states[i];
                if (vs.isPrepared()) {
                    vs.show(this.uieInternal_getPlayer(), _instanceX, _instanceY, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
                }
            }
        }
        
        checkZOrder("Application.show() zOrdering()");
    }
    
    /**
     * Mirror of show(): marks the application hidden, hides instance elements and prepared states
     * at the recorded origin, and calls Component.hide() last.
     */
    @Override
    public void hide() {
        _isVisible = false;

        if (_dynamicInstanceElements != null) {
            for (int i = 0, n = _dynamicInstanceElements.size(); i < n; ++i) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                element.hide(_instanceX, _instanceY, this.uieInternal_getPlayer());
            }
        }
        
        // Hide the prepared ViewStates
        if (_states != null) {
            for (int i = 0, n = _states.length; i < n; ++i) {
                final ViewState vs = _states[i];
                if (vs.isPrepared()) {
                    vs.hide(this.uieInternal_getPlayer(), _instanceX, _instanceY, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
                }
            }
        }
        super.hide();
    }

    /**
     * Offers a key to prepared states from last to first, then to instance elements from last to
     * first. The first handler returning true ends dispatch.
     */
    boolean runKeySelectEventHandler(
            Player player, Integer keyCode)
    {
        // If we've got ViewStates then we offer them all first
        if (_states != null) {
            for (int i = _states.length; i-- > 0; ) {
                final ViewState vs = _states[i];
                if (vs.isPrepared() && vs.runKeySelectEventHandler(player, this, keyCode)) {
                    return true;
                }
            }
        }
        
        // Now check any dynamic instance elements
        if (_dynamicInstanceElements != null) {
            for (int i = _dynamicInstanceElements.size(); i-- > 0; ) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                if (element.runKeySelectEventHandler(player, keyCode)) {
                    return true;
                }
            }            
        }
        return false;
    }
    
    /**
     * Unlike the event handlers, this collects from every prepared state and every instance
     * element, last first, with no early exit. The results go into the three output vectors.
     */
    void getMouseHitCandidates(
            Player player, int[] mouseCoordinates,
            Vector candidates_out, Vector eventElements_out, Vector/*of Application*/ containingApps_out)
    {
        // If we've got ViewStates then we offer them all first
        if (this._states != null) {
            for (int i = this._states.length; i-- > 0; ) {
                final ViewState vs = this._states[i];
                if (vs.isPrepared()) {
                    // Collect myself and interested children
                    vs.getMouseHitCandidates(player, this, mouseCoordinates, candidates_out, eventElements_out, containingApps_out);
                }
            }
        }
        
        // Now check any dynamic instance elements
        if (_dynamicInstanceElements != null) {
            for (int i = _dynamicInstanceElements.size(); i-- > 0; ) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                // Collect myself and interested children
                element.getMouseHitCandidates(player, mouseCoordinates, candidates_out, eventElements_out, containingApps_out);
            }            
        }
    }
    
    /**
     * Same order and first-true rule as runKeySelectEventHandler(), applied to a pointer position.
     */
    public boolean runPointerEventHandler(Player player, int[] mouseCoordinates) {
        // If we've got ViewStates then we offer them all first
        if (_states != null) {
            for (int i = _states.length; i-- > 0; ) {
                final ViewState vs = _states[i];
                if (vs.isPrepared() && vs.runPointerEventHandler(player, this, mouseCoordinates)) {
                    return true;
                }
            }
        }
        
        // Now check any dynamic instance elements
        if (_dynamicInstanceElements != null) {
            for (int i = _dynamicInstanceElements.size(); i-- > 0; ) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                // Pass the message on down
                if (element.runPointerEventHandler(player, mouseCoordinates)) {
                    return true;
                }
            }            
        }
        return false;
    }

    /**
     * Same order and first-true rule, for events other than key selection.
     */
    boolean runNonSelectEventHandler(
            Player player, int eventType)
    {
        // If we've got ViewStates then we offer them all first
        if (_states != null) {
            for (int i = _states.length; i-- > 0; ) {
                final ViewState vs = _states[i];
                if (vs.isPrepared() && vs.runNonSelectEventHandler(player, this, eventType)) {
                    return true;
                }
            }
        }
        
        // Now check any dynamic instance elements
        if (_dynamicInstanceElements != null) {
            for (int i = _dynamicInstanceElements.size(); i-- > 0; ) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                if (element.runNonSelectEventHandler(player, eventType)) {
                    return true;
                }
            }            
        }
        return false;
    }

    /**
     * Returns the first non-null element for the event type and key, searching prepared states
     * last to first, then instance elements last to first. Returns null when none matches.
     */
    DisplayElement getElement(int eventType, int playerKey) {
        DisplayElement target;

        // If we've got ViewStates then we offer them all first
        if (_states != null) {
            for (int i = _states.length; i-- > 0; ) {
                final ViewState vs = _states[i];
                if (vs.isPrepared()) {
                    target = vs.getElement(eventType, playerKey);
                    if (target != null) {
                        return target;
                    }
                }
            }
        }
        
        // Now check any dynamic instance elements
        if (_dynamicInstanceElements != null) {
            for (int i = _dynamicInstanceElements.size(); i-- > 0; ) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                target = element.getElement(eventType, playerKey);
                if (target != null) {
                    return target;
                }
            }            
        }
        return null;
    }

    // Garbage collection: mark everything this application references
    void cgc_process_application(Player player) {
        // Marks this application, then recurses into each child and clears that child's mark right
        // after its pass returns.
        setMarked();
        
        // Recurse to child apps (partitions and components)
        for (Enumeration children = getChildren(); children != null && children.hasMoreElements(); ) {
            Application a = (Application) children.nextElement();
            a.cgc_process_application(player);
            a.clearMarked();
        }

        // handle variables
        for (int iVariable = this._variableIntIds.length; iVariable-- > 0; ) {
            // Only handle-typed metadata entries can hold references. Scalars are read from the
            // pool, and arrays are scanned element by element; null entries and a null element
            // array are skipped. Imported handles reach the exporter's slot and are marked too.
            int intId = this._variableIntIds[iVariable];
            if (VARIABLE_INTIDS_METADATA_MARKER == (intId & VARIABLE_INTIDS_METADATA_MARKER_MASK)
               && VARIABLE_INTIDS_TYPE_HANDLE == (intId & VARIABLE_INTIDS_TYPE_MASK)) {
                if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
                    InterfaceReference reference = player.getPooledVariableReferenceValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    if (reference != null) {
                        player.cgc_process_interface(reference);
                    }
                } else {
                    Object[] arrayBlob = player.getPooledVariableArrayBlob(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    InterfaceReference[] references = (InterfaceReference[]) arrayBlob[0];
                    if (references != null) {
                        for (int iReference = references.length; iReference-- > 0; ) {
                            if (references[iReference] != null) {
                                player.cgc_process_interface(references[iReference]);
                            }
                        }
                    }
                }
            }
        }
        // Only prepared states are marked; unprepared ones are passed over.
        if (this._states != null) {
            // ViewStates
            for (int i = this._states.length; i-- > 0; ) {
                final ViewState vs = this._states[i];
                if (vs.isPrepared()) {
                    vs.cgc_markReferenced(player);
                }
            }
        }

        // dynamic instance elements
        if (_dynamicInstanceElements != null) {
            for (int i = 0, n = _dynamicInstanceElements.size(); i < n; ++i) {
                InstanceElement element = (InstanceElement) _dynamicInstanceElements.elementAt(i);
                element.cgc_markReferenced(player);
            }
        }
    }// END cgc_process_application()

    // Bytecode decoding
    void decode(Player player, DataInputStream dat) throws IOException {
        // The header is checked before anything else is read, and any mismatch throws IOException.
        if (HEADER != dat.readInt()
                || MAJOR_VERSION != dat.readUnsignedByte()
                || dat.skipBytes(3) != 3
                || !COPYRIGHT.equals(dat.readUTF())) {
            throw new IOException();
        }

        // Reads top-level blocks until tag 0. Application and partition bodies are decoded into
        // this object, component bodies after two header fields, and any other tag is skipped by
        // its length prefix.
        for (int tag = dat.readUnsignedByte(); NULL != tag; tag = dat.readUnsignedByte()) {
            switch (tag) {
                case APPLICATION:
                case PARTITION:
                    decodeApplication(player, dat);
                    break;
                case COMPONENT: {
                    // component header fields, not used
                    dat.readUnsignedByte();
                    decodeUnsigned(dat);
                    decodeApplication(player, dat);
                    break;
                }
                default: {
                    skip(dat);
                    break;
                }
            }
        }
    }


    /**
     * Skips a block whose length is given as an unsigned varint; a short skip throws IOException.
     */
    private static void skip(DataInputStream in) throws IOException {
        int n = decodeUnsigned(in);
        if (n != in.skipBytes(n)) throw new IOException();
    }

    /**
     * Reads the application body tag by tag until tag 0. Order matters because each block uses
     * what earlier ones built. STRINGS must come before INTERFACES and before any named or
     * string-valued item, and state variables before STATES, which look up variable ids.
     * FUNCTIONS, TEMPLATES and STATES also append argument and local variables through
     * decodeVariable(), so variable indices depend on block order.
     */
    private void decodeApplication(Player player, DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        while (NULL != tag) {
            switch (tag) {
                case INTERFACES:
                {
                    // Interface names are looked up in _strings, so STRINGS has to come earlier in
                    // the stream.
                    int len = decodeUnsigned(in);
                    this._interfaceNames = new char[len][];
                    this._interfaceFunctionOffsets = new int[len];
                    for (int i = 0; i < len; i++) {
                        decodeInterface(in, i);
                    }
                    break;
                }
                // Each state reads its variable's id, so the state variables must already be
                // decoded.
                case STATES: {
                    int len = decodeUnsigned(in);
                    this._states = new ViewState[len];
                    for (int i = 0; i < len; ++i) {
                        this._states[i] = decodeViewState(player, in);
                    }
                    break;
                }
                case TEMPLATES: {
                    int len = decodeUnsigned(in);
                    for (int i = 0; i < len; ++i) {
                        decodeTemplate(player, in);
                    }
                    break;
                }
                case STRINGS: {
                    int len = decodeUnsigned(in);
                    this._strings = new char[len][];
                    for (int i = 0; i < len; i++) {
                        this._strings[i] = in.readUTF().toCharArray();
                    }
                    break;
                }
                case FUNCTIONS: {
                    int len = decodeUnsigned(in);
                    this._functions = new Code[len];
                    for (int i = 0; i < len; i++) {
                        this._functions[i] = decodeFunction(player, in);
                    }
                    break;
                }
                case EXECUTE: {
                    this._actionOffs = decodeUnsigned(in);
                    break;
                }
                case VARIABLES: {
                    // This block's variables are appended after everything decoded so far.
                    int firstVarId = nextVarId();
                    int variableCount = decodeUnsigned(in);
                    increaseVariableCapacity(variableCount);
                    for (int i = 0; i < variableCount; ++i) {
                        decodeVariable(player, in, firstVarId + i);
                    }
                    break;
                }
                case STATE_VARIABLES: {
                    int firstVarId = nextVarId();
                    int variableCount = decodeUnsigned(in);
                    increaseVariableCapacity(variableCount);
                    // These tables are sized to this block's count and indexed from 0, so they
                    // line up with the variables only when the state variables are the first ones
                    // decoded. setVariableFromStackPop() and decodeVariable() treat any index
                    // below this length as a state variable.
                    this._viewStateChainForVariable = new Object[variableCount];
                    this._activeViewStateForVariable = new Object[variableCount];
                    for (int i = 0; i < variableCount; ++i) {
                        decodeVariable(player, in, firstVarId + i);
                    }
                    break;
                }
                // The raw bytecode is kept whole in _bcode.
                case CODE: {
                    int len = decodeUnsigned(in);
                    byte[] bcode = new byte[len];
                    in.readFully(bcode);
                    this._bcode = bcode;
                    break;
                }
                default: {
                    skip(in);
                    break;
                }
            }
            tag = in.readUnsignedByte();
        }
    } // end decodeApplication()
    
    /**
     * Reads one interface: its name as a string-table index, then its function count. The offset
     * into _functions is present in the stream only when the count is non-zero; otherwise it is 0.
     */
    private void decodeInterface(DataInputStream in, int ifxId) throws IOException {
        int istr = decodeUnsigned(in);
        this._interfaceNames[ifxId] = this._strings[istr];
        int functionCount = decodeUnsigned(in);
        this._interfaceFunctionOffsets[ifxId] = functionCount > 0 ? decodeUnsigned(in) : 0;
    }

    /**
     * Decodes one variable declaration into _variableIntIds[variableIndex], which
     * increaseVariableCapacity() must already have made room for. The type byte gives access and
     * type, and arrays add an element type and a dimension list. Imports copy an ancestor's id;
     * everything else allocates. Private ints are the plain value 0 and private booleans are
     * inline false, while exported ints and booleans and all strings, handles and arrays get pool
     * slots.
     */
    private void decodeVariable(Player player, DataInputStream in, int variableIndex) throws IOException {
        byte bytecodeVariableType = (byte) in.readUnsignedByte();
        byte access = (byte) (bytecodeVariableType & MASK_ACCESS);
        byte bytecodeDataType;
        int[] dims;
        bytecodeVariableType &= MASK_TYPE;
        if (TYPE_ARRAY == bytecodeVariableType) {
            bytecodeDataType = (byte) in.readUnsignedByte();
            int count = decodeUnsigned(in);
            dims = new int[count];
            for (int i = 0; i < count; ++i) {
                dims[i] = decodeUnsigned(in);
            }
        } else {
            bytecodeDataType = bytecodeVariableType;
            dims = null;
        }

        int varIntId;
        final char[] name;
        if (access == ACCESS_PRIVATE) {
            name = null;
        } else {
            name = this._strings[decodeUnsigned(in)];
        }
        if (access == ACCESS_IMPORT) {
            // Share the parent's variable, marked as imported instead of exported
            int exportedIntId = varIntIdForExportedVariable(name, decodeVariable_tempExportTrackerPair_out);
            // Keeps the exporter's pool index and type but swaps the exported flag for the
            // imported one. Both applications then use the same slot, and removeYourself() here
            // skips releasing it. Example: exported int 0x69400007 becomes 0x68C00007.
            varIntId = VARIABLE_INTIDS_IMPORTED_FLAG | (exportedIntId & ~VARIABLE_INTIDS_EXPORTED_FLAG);
            // An imported state variable shares the exporter's chain holder and active holder
            // objects, so states added or switched through either application are seen by both.
            if (variableIndex < this._viewStateChainForVariable.length) {
                this._viewStateChainForVariable[variableIndex] = decodeVariable_tempExportTrackerPair_out[0/*chain heads*/];
                this._activeViewStateForVariable[variableIndex] = decodeVariable_tempExportTrackerPair_out[1/*active views*/];
            }
        } else {
            // Private ints need no slot, since the entry is the plain value 0. Exported ints are
            // pooled, and importers share that slot through its index.
            if (bytecodeVariableType == TYPE_INT) {
                varIntId = access != ACCESS_EXPORT ? 0 : VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_INT | player.allocateNewPooledVariable(new int[] { 0 });
            } else if (TYPE_BOOLEAN == bytecodeVariableType) {
                // Private booleans live inline as marker | boolean type | 0; exported ones get a
                // pooled one-element boolean[].
                varIntId = access != ACCESS_EXPORT ? (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_TYPE_BOOLEAN | 0) : VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_BOOLEAN | player.allocateNewPooledVariable(new boolean[] { false });
            } else if (TYPE_STRING == bytecodeVariableType) {
                // Strings and handles are pooled whatever their access.
                int poolIndex = player.allocateNewPooledVariable(Player.EMPTY_STRING);
                varIntId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_STRING | poolIndex;
            } else if (TYPE_HANDLE == bytecodeVariableType) {
                int poolIndex = player.allocateNewPooledVariable(InterfaceReference.NULL_INSTANCE);
                varIntId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_HANDLE | poolIndex;
            } else if (TYPE_ARRAY == bytecodeVariableType) {
                // prepare the array type meta-data (dims[], dimMul[][])
                int[][] dimMul = generateDimMulFromDims(dims);

                Object/*generated*/ elements = null;
                // Example: dims {2, 3} give a flattened length of 6 elements.
                int flattenedArrayLength = dimMul[1/*dimMul*/][0];
                if (bytecodeDataType == TYPE_INT) {
                    varIntId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_ARRAY_FLAG | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_INT;
                    if (flattenedArrayLength != 0) {
                        elements = new int[flattenedArrayLength];
                    }
                } else if (TYPE_STRING == bytecodeDataType) {
                    varIntId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_ARRAY_FLAG | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_STRING;
                    if (flattenedArrayLength != 0) {
                        char[][] typedFlattenedArray = new char[flattenedArrayLength][];
                        for (int i = 0; i < flattenedArrayLength; ++i) {
                            typedFlattenedArray[i] = Player.EMPTY_STRING;
                        }
                        elements = typedFlattenedArray;
                    }
                } else if (TYPE_BOOLEAN == bytecodeDataType) {
                    varIntId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_ARRAY_FLAG | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_BOOLEAN;
                    if (flattenedArrayLength != 0) {
                        elements = new boolean[flattenedArrayLength];
                    }
                } else if (TYPE_HANDLE == bytecodeDataType) {
                    varIntId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_ARRAY_FLAG | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_HANDLE;
                    if (flattenedArrayLength != 0) {
                        InterfaceReference[] typedFlattenedArray = new InterfaceReference[flattenedArrayLength];
                        for (int i = 0; i < flattenedArrayLength; ++i) {
                            typedFlattenedArray[i] = InterfaceReference.NULL_INSTANCE;
                        }
                        elements = typedFlattenedArray;
                    }
                } else {
                    throw new RuntimeException();
                }
                // The array's pool value is the blob {elements, dimMul}, and the pool index is
                // ORed into the low bits.
                varIntId |= player.allocateNewPooledVariable(new Object[] { elements, dimMul });
                // A zero-length array gets no per-element ViewState tables, because there are no
                // elements to index.
                if (flattenedArrayLength == 0) {
                    // arrays declared empty are resized at run time
                    varIntId |= VARIABLE_INTIDS_RESIZABLE_ARRAY_FLAG;
                } else {
                    if (variableIndex < this._viewStateChainForVariable.length) {
                        this._viewStateChainForVariable[variableIndex] = new ViewState[flattenedArrayLength];
                        this._activeViewStateForVariable[variableIndex] = new ViewState[flattenedArrayLength];
                    }
                }
            } else {
                throw new RuntimeException();
            }
        }
        if (access == ACCESS_EXPORT) {
            // Remember the name so child applications can import the variable (see varIntIdForExportedVariable())
            varIntId |= VARIABLE_INTIDS_EXPORTED_FLAG;
            if (EMPTY_EXPORTED_VARIABLE_NAMES == this._exportedVariableNames) {
                this._exportedVariableNames = new Vector(1);
            }
            // Names are appended in decode order, which keeps the n-th name aligned with the n-th
            // exported variable.
            this._exportedVariableNames.addElement(name);
            // Shared state variables keep their chain head and active state in one-element holders
            if (variableIndex < this._viewStateChainForVariable.length) {
                // Scalars, and arrays declared empty, still have a null slot here and get
                // one-element holders. Arrays with elements already have their per-element tables.
                if (this._viewStateChainForVariable[variableIndex] == null) {
                    this._viewStateChainForVariable[variableIndex] = new ViewState[1];
                    this._activeViewStateForVariable[variableIndex] = new ViewState[1];
                }
            }
        }
        this._variableIntIds[variableIndex] = varIntId;
    } // end decodeVariable()
    
    /**
     * Example: dims {2, 3, 4} give row 0 {2, 3, 4} and row 1 {24, 12, 4}. Row 1 at index i is the
     * element count of one block at dimension i, so row1[0] is the flattened length and row1[i +
     * 1] is the stride of dimension i. A single dimension {5} gives {5} and {5}.
     */
    private static final int[][] generateDimMulFromDims(int[] dim) {
        // row 0: the dimensions; row 1: element count of the subarray starting at each dimension
        int[] dimsShape = new int[] { 2/*dims+dimMul*/, dim.length };
        int[][] result = (int[][]) Array.newInstance(int.class, dimsShape);
        for (int i = dim.length; i-- > 0; ) {
            result[0/*dims*/][i] = dim[i];
        }
        int subarraySizeSoFar = dim[dim.length - 1];
        result[1/*dimMul*/][dim.length - 1] = subarraySizeSoFar;
        for (int i = dim.length - 1; i-- > 0; ) {
            subarraySizeSoFar *= dim[i];
            result[1/*dimMul*/][i] = subarraySizeSoFar;
        }
        return result;
    } // end generateDimMulFromDims()

    /**
     * Pops the index count, which must equal the number of dimensions, then one index per
     * dimension from outermost to innermost. Each index is bounds-checked against its length, and
     * the result is the sum of index times stride. Example: dims {3, 4} with strides {12, 4}:
     * popping 2, then 2, then 1 gives 2 * 4 + 1 = 9.
     */
    private static final int popIndexIntoFlatArray(int[][]/*dimMul*/ dimMul, Player stack) {
        final int n = stack.popInt();
        if (n != dimMul[0/*dims*/].length) {
            throw new RuntimeException();
        }
        int indexIntoFlatArray = 0;
        for (int i = 1; i < n; ++i) {
            final int dimensionIndex = stack.popInt();
            if (dimensionIndex < 0 || dimensionIndex >= dimMul[0/*dims*/][i - 1])
                throw new ArrayIndexOutOfBoundsException(dimensionIndex);
            indexIntoFlatArray += dimMul[1/*dimMul*/][i] * (dimensionIndex);
        }
        final int minormostDimensionIndex = stack.popInt();
        if (minormostDimensionIndex < 0 || minormostDimensionIndex >= dimMul[0/*dims*/][n - 1])
            throw new ArrayIndexOutOfBoundsException(minormostDimensionIndex);
        indexIntoFlatArray += minormostDimensionIndex * 1;
        return indexIntoFlatArray;
    } // end popIndexIntoFlatArray()
    
    /**
     * Same computation as popIndexIntoFlatArray(), but the count and indices are read as unsigned
     * varints from the stream; used for array state declarations.
     */
    private static final int decodeIndexIntoFlatArray(int[][]/*dimMul*/ dimMul, DataInputStream in) throws IOException {
        final int n = decodeUnsigned(in);
        if (n != dimMul[0/*dims*/].length) {
            throw new RuntimeException();
        }
        int indexIntoFlatArray = 0;
        for (int i = 1; i < n; ++i) {
            final int dimensionIndex = decodeUnsigned(in);
            if (dimensionIndex < 0 || dimensionIndex >= dimMul[0/*dims*/][i - 1])
                throw new ArrayIndexOutOfBoundsException(dimensionIndex);
            indexIntoFlatArray += dimMul[1/*dimMul*/][i] * (dimensionIndex);
        }
        final int minormostDimensionIndex = decodeUnsigned(in);
        if (minormostDimensionIndex < 0 || minormostDimensionIndex >= dimMul[0/*dims*/][n - 1])
            throw new ArrayIndexOutOfBoundsException(minormostDimensionIndex);
        indexIntoFlatArray += minormostDimensionIndex * 1;
        return indexIntoFlatArray;
    }
    
    /**
     * Finds an exported variable by name in the nearest ancestor that exports it and returns that
     * ancestor's id. Within an ancestor, names are scanned from the last, and the matching
     * position n selects the n-th entry carrying the exported flag. For state variables it also
     * stores the chain and active holders in exportedViewStateTrackers_out. If no ancestor
     * matches, it throws.
     */
    private int varIntIdForExportedVariable(char[] name, ViewState[][]/*{chain heads, active states}*/ exportedViewStateTrackers_out) {
        Application p = getParent();
        while (p != null) {
            for (int iExportedName = p._exportedVariableNames.size(); iExportedName-- > 0; ) {
                final char[] exportedName = (char[]) p._exportedVariableNames.elementAt(iExportedName);
                if (Player.charArraysEqual(exportedName, name)) {
                    // The n-th exported name belongs to the n-th exported variable
                    for (int n = p._variableIntIds.length, iExportersVariables = 0, exportVariableIndex = -1; iExportersVariables < n; ++iExportersVariables) {
                        final int intId = p._variableIntIds[iExportersVariables];
                        if (VARIABLE_INTIDS_METADATA_MARKER == (intId & VARIABLE_INTIDS_METADATA_MARKER_MASK)
                           && 0 != (intId & VARIABLE_INTIDS_EXPORTED_FLAG)) {
                            if (++exportVariableIndex == iExportedName) {
                                if (iExportersVariables < p._viewStateChainForVariable.length) {
                                    exportedViewStateTrackers_out[0/*chain heads*/] = (ViewState[]) p._viewStateChainForVariable[iExportersVariables];
                                    exportedViewStateTrackers_out[1/*active views*/] = (ViewState[]) p._activeViewStateForVariable[iExportersVariables];
                                }
                                
                                // Returning the exporter's own id, pool index included, is what
                                // makes the importer share its slot.
                                return p._variableIntIds[iExportersVariables];
                            }
                        }
                    }
                }
            }
            p = p.getParent();
        }
        throw new RuntimeException();
    }
   
    /**
     * Decodes one function declaration. Imported functions resolve to an ancestor's Code after an
     * argument-count check, and their argument type bytes are read only to advance the stream.
     * Other functions declare their arguments, then their locals, as consecutive variables, and
     * the Code records the first argument index and both counts. Exported functions are named in
     * _functionNames and registered with the player as owned by this application.
     */
    private Code decodeFunction(Player player, DataInputStream in) throws IOException {
        int typeAndAccess = in.readUnsignedByte();

        int access = typeAndAccess & MASK_ACCESS;
        String name = null;
        if (access != ACCESS_PRIVATE) {
            name = new String(this._strings[decodeUnsigned(in)]);
        }

        Code function;
        if (access == ACCESS_IMPORT) {
            // find the function in a parent application
            function = importFunction(name);
            int nargs = decodeUnsigned(in);
            if (function == null || function.getArgCount() != nargs) {
                throw new RuntimeException();
            }
            for (int i = 0; i < nargs; i++) {
                // argument types are read but not checked
                int argType = in.readUnsignedByte() & MASK_TYPE;
            }
        } else {
            // decode the arguments
            int argid = nextVarId();
            // Arguments come first, so argument k is variable argid + k, and the locals follow
            // directly at argid + nargs.
            int nargs = decodeUnsigned(in);
            increaseVariableCapacity(nargs);
            for (int i = 0; i < nargs; i++) {
                decodeVariable(player, in, argid + i);
            }
            
            // decode the local variables
            int varid = nextVarId();
            int nvars = decodeUnsigned(in);
            increaseVariableCapacity(nvars);
            for (int i = 0; i < nvars; i++) {
                decodeVariable(player, in, varid + i);
            }
            // create the function
            function = Code.createCode(decodeUnsigned(in), argid, nargs, nvars);
        }

        // add the function to the list of exports
        if (access == ACCESS_EXPORT) {
            if (this._functionNames == null) {
                this._functionNames = new Hashtable();
            }
            this._functionNames.put(name, function);
            
            // Register as export code
            player.registerCodeOwnerForExportedFunction(function, this);
        }
        
        return function;
    } // end decodeFunction()
    
    /**
     * The nearest ancestor exporting the name wins. Returns null when none does, which
     * decodeFunction() turns into an exception.
     */
    private Code importFunction(String name) {
        Application p = getParent();
        while (p != null) {
            if (p._functionNames != null) {
                Code code = (Code) p._functionNames.get(name);
                if (code != null) {
                    return code;
                }
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * Anonymous block used for state actions and element event handlers: zero arguments, its
     * locals appended as variables, then the code offset.
     */
    private Code decodeExecutionBlock(Player player, DataInputStream in) throws IOException {
        // execute blocks have an empty argument list
        int varid = nextVarId();
        // decode the variables
        int nvars = decodeUnsigned(in);
        increaseVariableCapacity(nvars);
        for (int i = 0; i < nvars; ++i) {
            decodeVariable(player, in, varid + i);
        }
        // create the anonymous block
        return Code.createCode(decodeUnsigned(in), varid, 0/*nargs*/, nvars);
    } // end decodeExecutionBlock()

    /**
     * Decodes one template and stores it under its name as {display list, owner}. An imported
     * template is the ancestor's pair object itself, so its owner stays the ancestor; a local one
     * has this application as owner. A later template with the same name replaces an earlier one.
     */
    private void decodeTemplate(Player player, DataInputStream in) throws IOException {
        final int access = in.readUnsignedByte() & MASK_ACCESS;
        // private templates are named too: EXPAND finds a template by its name only
        String name = new String(this._strings[decodeUnsigned(in)]);
        final Object[] template;
        if (access == ACCESS_IMPORT) {
            // the template comes from a parent application
            template = importTemplate(name);
            if (template == null) {
                throw new RuntimeException();
            }
        } else {
            // decode using "this" as the owning application
            final Object[] displayList = decodeDisplayList(player, in);
            // The display list is null when the template declares no elements.
            template = new Object[] { displayList, this };
        }
        if (this._templates == null)
            _templates = new Hashtable();
        this._templates.put(name, template);
    } // end decodeTemplate()

    private Object[]/*{display list, Application}*/ importTemplate(String name) {
        Application p = getParent();
        while (p != null) {
            if (p._templates != null) {
                Object template = p._templates.get(name);
                if (template != null)
                    return (Object[]) template;
            }
            p = p.getParent();
        }
        return null;
    }
    
    /**
     * Decodes one ViewState: the variable it belongs to, the element index for array variables,
     * and the value that activates it. Optional display, play, action and component-event blocks
     * follow until tag 0. The display and play lists are merged into one element list, the state
     * is linked into its variable's chain, and states of shared variables are registered with the
     * player as owned by this application.
     */
    private ViewState decodeViewState(Player player, DataInputStream in) throws IOException {
        final int variableIndex = decodeUnsigned(in);
        final int intId = this._variableIntIds[variableIndex];
        final int flattenedDims;
        final int type;
        // Array states name one element. decodeIndexIntoFlatArray() turns its index list into the
        // flat position used by the per-element chain tables.
        if (VARIABLE_INTIDS_METADATA_MARKER == (intId & VARIABLE_INTIDS_METADATA_MARKER_MASK)) {
            if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0) {
                int poolIndex = intId & VARIABLE_INTIDS_POOL_INDEX_MASK;
                int[][] dimMul = (int[][]) player.getPooledVariableArrayBlob(poolIndex)[1/*dimMul*/];
                flattenedDims = decodeIndexIntoFlatArray(dimMul, in);
            } else {
                flattenedDims = -1;
            }
            type = intId & VARIABLE_INTIDS_TYPE_MASK;
        } else {
            // A plain-int entry carries no type bits, so the states of such variables compare as
            // ints.
            type = VARIABLE_INTIDS_TYPE_INT;
            flattenedDims = -1;
        }

        int intval = 0;
        char[] stringval = null;
        Object/*boolean*/ o = null;
        switch (type) {
            case VARIABLE_INTIDS_TYPE_INT: {
                intval = decodeInteger(in);
                break;
            }
            case VARIABLE_INTIDS_TYPE_STRING: {
                stringval = this._strings[decodeUnsigned(in)];
                break;
            }
            case VARIABLE_INTIDS_TYPE_BOOLEAN: {
                // Stored as the shared boolean object, which findState() compares by identity.
                o = (in.readBoolean() ? BOOLEAN_TRUE : BOOLEAN_FALSE);
                break;
            }
            default: {
                throw new RuntimeException();
            }
        }
        ViewState vs = ViewState.createViewState(player, intval, stringval, o, variableIndex, flattenedDims);

        long[] displayList_types_flags_argMasks_argOffsets = null;
        EventElement[] displayList_eventList = null;
        int[] displayList_generationGap = null;
        int displayElementCount = 0;
        long[] playList_types_flags_argMasks_argOffsets = null;
        int playElementCount = 0;
        for (byte tag = (byte) in.readUnsignedByte(); tag != NULL; tag = (byte) in.readUnsignedByte()) {
            switch (tag) {
                case STATE_DISPLAY: {
                    Object[] displayList = decodeDisplayList(player, in);
                    if (displayList != null) {
                        displayList_types_flags_argMasks_argOffsets = (long[]) displayList[0];
                        displayList_eventList = (EventElement[]) displayList[1];
                        displayList_generationGap = (int[]) displayList[2];
                        displayElementCount = displayList_types_flags_argMasks_argOffsets.length;
                    }
                    break;
                }
                case STATE_PLAY: {
                    playList_types_flags_argMasks_argOffsets = decodePlayList(in);
                    if (playList_types_flags_argMasks_argOffsets != null) {
                        playElementCount = playList_types_flags_argMasks_argOffsets.length;
                    }
                    break;
                }
                case STATE_EXECUTE: {
                    // An offset of 0 means no delay and is stored as -1.
                    final int delayOffset = decodeUnsigned(in);
                    Code action = decodeExecutionBlock(player, in);
                    vs.setAction(delayOffset != 0 ? delayOffset : -1/*no delay*/, action);
                    break;
                }
                case STATE_EVENTS: {
                    vs.setComponentEventHandlers(decodeEventsBlock(player, in));
                    break;
                }
                default: {
                    skip(in);
                    break;
                }
            }
        }

        // The display list and the play list become one element list
        int totalCount = displayElementCount + playElementCount;
        // Example: a display list of 3 elements and a play list of 2 give 5 entries. Display
        // elements sit at 0..2 with their event lists and generation gaps; play elements sit at
        // 3..4 with no event list and gap 0.
        if (totalCount > 0) {
            long[] elementList_types_flags_argMasks_argOffsets = new long[totalCount];
            EventElement[] elementList_eventList = new EventElement[totalCount];
            int[] elementList_generationGap = new int[totalCount];
            if (displayElementCount > 0) {
                System.arraycopy(displayList_types_flags_argMasks_argOffsets, 0, elementList_types_flags_argMasks_argOffsets, 0, displayElementCount);
                System.arraycopy(displayList_eventList, 0, elementList_eventList, 0, displayElementCount);
                System.arraycopy(displayList_generationGap, 0, elementList_generationGap, 0, displayElementCount);
            }
            if (playElementCount > 0) {
                System.arraycopy(playList_types_flags_argMasks_argOffsets, 0, elementList_types_flags_argMasks_argOffsets, displayElementCount, playElementCount);
            }
            // In the 3 + 2 example, entry 2 loses its last flag and entry 3 its first flag, while
            // entry 0 stays first and entry 4 stays last.
            if (displayElementCount > 0 && playElementCount > 0) {
                // joined into one generation: drop the display list's last flag and the play list's first flag
                elementList_types_flags_argMasks_argOffsets[displayElementCount - 1] = ViewState.clearTFAMOElementFlag(elementList_types_flags_argMasks_argOffsets[displayElementCount - 1], (byte) 2);
                elementList_types_flags_argMasks_argOffsets[displayElementCount] = ViewState.clearTFAMOElementFlag(elementList_types_flags_argMasks_argOffsets[displayElementCount], (byte) 1);
            }
            vs.setElements(elementList_types_flags_argMasks_argOffsets, elementList_eventList, elementList_generationGap);
        }

        // The state is linked only after all its blocks are read, so it is complete before
        // findState() can reach it.
        addViewStateToStateVariable(variableIndex, flattenedDims, vs);

        if (VARIABLE_INTIDS_METADATA_MARKER == (intId & VARIABLE_INTIDS_METADATA_MARKER_MASK)
           && (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) != 0) {
            // register the shared states
            player.registerCodeOwnerForExportedViewState(vs, this);
        }
        return vs;
    } // end decodeViewState()
    
    /**
     * Decodes a display list into three parallel arrays: a packed long per element (type, flags,
     * argument mask, argument offset), its event handler chain or null, and its generation gap.
     * Element 0 is flagged first and the final element last; decodeChildElements() adds the flags
     * for nested generations. Returns null for an empty list.
     */
    private Object[]/*{long[], EventElement[], int[]}*/ decodeDisplayList(Player player, DataInputStream in) throws IOException {
        final int totalElementCount = decodeUnsigned(in);
        if (0 == totalElementCount) {
            return null;
        } else {
            long[]/*flag packed*/ elements_types_flags_argMasks_argOffsets = new long[totalElementCount];

            EventElement[] eventList = new EventElement[totalElementCount];
            int[]/*signed*/ generationGap = new int[totalElementCount];

            // A one-element array serves as a cursor shared by all recursion levels. It starts at
            // -1 because decodeChildElements() increments it before reading.
            int[] i = new int[] { -1 };

            elements_types_flags_argMasks_argOffsets[0] = ViewState.setTFAMOElementFlag(elements_types_flags_argMasks_argOffsets[0], (byte) 1); // first
            final int firstGenerationsParentIndex = -1;
            decodeChildElements(player, i, totalElementCount, firstGenerationsParentIndex, in, elements_types_flags_argMasks_argOffsets, eventList, generationGap);
            elements_types_flags_argMasks_argOffsets[totalElementCount - 1] = ViewState.setTFAMOElementFlag(elements_types_flags_argMasks_argOffsets[totalElementCount - 1], (byte) 2); // last
            return new Object[] { elements_types_flags_argMasks_argOffsets, eventList, generationGap };
        }
    } // end decodeDisplayList()
    
    // Decodes the elements of one generation, recursing into child generations.
    // Returns the parent index of the element that ended this generation, or -1 at the end of the list.
    private int decodeChildElements(Player player, final int[]/*[i]*/ i, int totalElementCount, int thisGenerationsParentIndex, DataInputStream in, long[]/*flag packed*/ elements_types_flags_argMasks_argOffsets, EventElement[] eventList, int[]/*signed*/ generationGap) throws IOException {
        // Elements arrive in pre-order, each with an offset back to its parent (0 for top level).
        // Example: A (top), B (child of A, offset 1), C (child of B, offset 1), D (top, offset 0).
        // B and C each open a generation. D's parent -1 lies above C's generation, so C is flagged
        // last, D is decoded, and each of the two levels returning through it adds 1, leaving
        // generationGap[D] = 2.
        i[0]++;
        while (i[0] < totalElementCount) {
            int bytecodeDisplayElementType = in.readUnsignedByte();
            int currentElementParentOffset = decodeUnsigned(in);
            int currentElementParentIndex;
            // Example: element 5 with offset 2 has parent index 3.
            if (currentElementParentOffset == 0) {
                currentElementParentIndex = -1;
            } else {
                currentElementParentIndex = i[0] - currentElementParentOffset;
            }
            // A sibling in the current generation is decoded, and the loop moves on.
            if (thisGenerationsParentIndex == currentElementParentIndex) { // sibling
                decodeDisplayElement(player, in, i[0], bytecodeDisplayElementType, elements_types_flags_argMasks_argOffsets, eventList);
            } else if (i[0] - 1 == currentElementParentIndex) {
                // first child of the previous element
                elements_types_flags_argMasks_argOffsets[i[0]] = ViewState.setTFAMOElementFlag(elements_types_flags_argMasks_argOffsets[i[0]], (byte) 1); // first
                decodeDisplayElement(player, in, i[0], bytecodeDisplayElementType, elements_types_flags_argMasks_argOffsets, eventList);
                // The recursion decodes the rest of this child generation and also the element
                // that ended it, returning that element's parent index.
                final int nextParentIndex = decodeChildElements(player, i, totalElementCount, currentElementParentIndex, in, elements_types_flags_argMasks_argOffsets, eventList, generationGap);
                // If that element does not belong to this generation either, one more level closes
                // before it: this adds 1 to its gap and passes the parent index further up.
                // Otherwise this loop continues after it.
                if (nextParentIndex != thisGenerationsParentIndex) {
                    if (i[0] < totalElementCount) {
                        generationGap[i[0]]++;
                    }
                    return nextParentIndex;
                }
            } else if (currentElementParentIndex < thisGenerationsParentIndex) {
                // back up: the previous element closes this generation
                elements_types_flags_argMasks_argOffsets[i[0] - 1] = ViewState.setTFAMOElementFlag(elements_types_flags_argMasks_argOffsets[i[0] - 1], (byte) 2); // last
                decodeDisplayElement(player, in, i[0], bytecodeDisplayElementType, elements_types_flags_argMasks_argOffsets, eventList);
                // The element just decoded follows one closed generation; each level that passes
                // it further up adds another.
                if (i[0] < totalElementCount) {
                    generationGap[i[0]]++;
                }
                return currentElementParentIndex;
            }
            i[0]++;
        } // next sibling
        return -1; // the end of the list
    } // end decodeChildElements()
    
    /**
     * Fills the packed long at index i with the element type, the argument mask, and an argument
     * offset. The offset is present in the stream only when the mask is non-zero; otherwise it is
     * -1. Then it reads the element's event handler chain, if there is one.
     */
    private void decodeDisplayElement(Player player, DataInputStream in, int i, int bytecodeDisplayElementType, long[]/*flag packed*/ elements_types_flags_argMasks_argOffsets, EventElement[] eventList) throws IOException {
        // The type is stored one higher than in the bytecode; play elements use a different shift
        // (see decodePlayList()).
        elements_types_flags_argMasks_argOffsets[i] = ViewState.setTFAMOElementType(elements_types_flags_argMasks_argOffsets[i], (byte) (bytecodeDisplayElementType + 1));

        // next store the argument mask, needed at runtime
        int mask = decodeUnsigned(in);
        elements_types_flags_argMasks_argOffsets[i] = ViewState.setTFAMOElementArgMask(elements_types_flags_argMasks_argOffsets[i], (short) mask);

        int argOffset = ((mask != 0) ? decodeUnsigned(in) : -1);
        elements_types_flags_argMasks_argOffsets[i] = ViewState.setTFAMOElementArgOffset(elements_types_flags_argMasks_argOffsets[i], argOffset);

        // next the element's event handlers
        int eventListLength = decodeUnsigned(in);
        if (eventListLength != 0) {
            eventList[i] = decodeEventList(player, in, eventListLength);
        }
    } // end decodeDisplayElement()
    
    /**
     * Decodes len handlers into a singly linked chain in stream order: this call reads the first
     * handler, and the recursion reads the rest, which becomes its chain. Each handler has an
     * event type byte, an accelerator-names expression offset (or -1 when no accelerators are
     * declared), and an action block.
     */
    private EventElement decodeEventList(Player player, DataInputStream in, int len) throws IOException {
        byte type = (byte) in.readUnsignedByte();

        int naccels = decodeUnsigned(in);
        int acceleratorNamesExpressionOffset;
        if (naccels != 0) {
            acceleratorNamesExpressionOffset = decodeUnsigned(in);
        } else {
            acceleratorNamesExpressionOffset = -1;
        }

        Code action = decodeExecutionBlock(player, in);
        
        // the remaining handlers are chained behind this one
        EventElement chain = null;
        if (len>1) {
            chain = decodeEventList(player, in, len - 1);
        }
        return new EventElement(type, acceleratorNamesExpressionOffset, action, chain);
    } // end decodeEventList()

    /**
     * Play list elements are flat, with no parent offsets or event handlers. The first and last
     * entries get the first and last flags.
     */
    private long[]/*flag packed*/ decodePlayList(DataInputStream in) throws IOException{
        // decode the play list
        final int totalElementCount = decodeUnsigned(in);
        if (0 == totalElementCount) {
            return null;
        } else {
            long[] elements_types_flags_argMasks_argOffsets = new long[totalElementCount];

            for (int i = 0; i < totalElementCount; i++) {
                // element type
                int bytecodePlayElementType = in.readUnsignedByte();

                // next the argument mask, needed at runtime
                short mask = (short) decodeUnsigned(in);

                // A missing argument offset is 0 here, whereas display elements use -1.
                int argOffset = ((mask != 0) ? decodeUnsigned(in) : 0);

                // play element types follow the display element types
                elements_types_flags_argMasks_argOffsets[i] = ViewState.setTFAMOElementType(elements_types_flags_argMasks_argOffsets[i], (byte) (bytecodePlayElementType + 23));
                // The mask is stored as the short read above, so values wider than 16 bits are cut
                // by that cast.
                elements_types_flags_argMasks_argOffsets[i] = ViewState.setTFAMOElementArgMask(elements_types_flags_argMasks_argOffsets[i], mask);
                elements_types_flags_argMasks_argOffsets[i] = ViewState.setTFAMOElementArgOffset(elements_types_flags_argMasks_argOffsets[i], argOffset);
            }
            elements_types_flags_argMasks_argOffsets[0] = ViewState.setTFAMOElementFlag(elements_types_flags_argMasks_argOffsets[0], (byte) 1); // first
            elements_types_flags_argMasks_argOffsets[totalElementCount - 1] = ViewState.setTFAMOElementFlag(elements_types_flags_argMasks_argOffsets[totalElementCount - 1], (byte) 2); // last
            return elements_types_flags_argMasks_argOffsets;
        }
    } // end decodePlayList()

    /**
     * Reads count component event bindings. Each starts with a size that is read and discarded,
     * followed by the event index, the bytecode offset of the expression that yields the component
     * instance, and the handler with its arguments and locals.
     */
    private Object[][] decodeEventsBlock(Player player, DataInputStream in) throws IOException {
        int count = decodeUnsigned(in);
        Object[][] componentEventHandlers = new Object[count][];
        for (int i = 0; i < count; i++) {
            // skip the size of the block
            decodeUnsigned(in);
            
            // handler reference argument
            int evtIndex = decodeUnsigned(in);
            int instanceExpressionPC = decodeUnsigned(in);
            Code instanceExpression = Code.createCode(instanceExpressionPC);

            // decode the event handler
            Code handler = decodeEvent(player, in);
            
            componentEventHandlers[i] = ViewState.createComponentEventHandler(evtIndex, instanceExpression, handler);
        }
        return componentEventHandlers;
    } // end decodeEventsBlock()

    /**
     * Same argument-then-locals layout as decodeFunction() for non-imported functions, but with no
     * type byte, name or export step.
     */
    private Code decodeEvent(Player player, DataInputStream in) throws IOException {
        // decode the arguments
        int argid = nextVarId();
        int nargs = decodeUnsigned(in);
        increaseVariableCapacity(nargs);
        for (int i = 0; i < nargs; ++i) {
            decodeVariable(player, in, argid + i);
        }

        // decode the local variables
        int varid = nextVarId();
        int nvars = decodeUnsigned(in);
        increaseVariableCapacity(nvars);
        for (int i = 0; i < nvars; ++i) {
            decodeVariable(player, in, varid + i);
        }

        // create the handler
        return Code.createCode(decodeUnsigned(in), argid, nargs, nvars);
    } // end decodeEvent()

    // Length byte (1 to 4) followed by a signed big-endian value
    private static int decodeInteger(DataInputStream in) throws IOException {
        // Example: length 2 with bytes 0xFF 0x38. The first byte is read signed as -1, then (-1 <<
        // 8) | 0x38 = -200. Lengths outside 1..4 throw.
        int len = in.readUnsignedByte();
        if (len == 0 || len > 4) throw new RuntimeException();
        
        int value = in.readByte();
        while (--len > 0) {
            value = (value << 8) | (in.readByte() & 0xFF);
        }
        return value;
    }

    // Big-endian groups of 7 bits; a set high bit means another byte follows
    static int decodeUnsigned(DataInputStream in) throws IOException {
        // Example: bytes 0x81 0x05 give (1 << 7) | 5 = 133. A single byte below 0x80 is its own
        // value.
        byte b = in.readByte();
        int value = b & 0x7F;
        while ((b & 0x80) != 0) {
            b = in.readByte();
            value = (value << 7) | (b & 0x7F);
        }
        return value;
    }
}
