/*
 * Runs a bytecode-driven player: it loads applications and partitions from URLs, interprets their
 * bytecode on a shared operand stack, sends user and system events to them, and keeps a resource
 * cache backed by a persistent store. Work flows through two queues. run() is the reader thread:
 * it takes URL/target pairs from _readList, fetches and optionally decodes the data, and posts the
 * result back. evalLoop() drains a time-ordered ring of EvalTask nodes and runs each one in
 * runTask under the player lock. The public queue* methods post tasks to that ring, while the
 * process* methods run the same task at once on the caller's thread. Painting, component creation
 * and a mark-and-sweep collector for script components all use _appList, which stays sorted by
 * application order; a QUIT task stops both threads.
 */
package dalvavan.player;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;

import components.com_dalvavan_Properties.com_dalvavan_PropertiesFactory;
import components.data.DataParserFactory;
import components.data.HashFactory;
import components.data.ListFactory;
import components.uie_ActionSheet.uie_ActionSheetFactory;
import components.uie_ActivityIndicator.uie_ActivityIndicatorFactory;
import components.uie_Alert.uie_AlertFactory;
import components.uie_Bytes.uie_BytesFactory;
import components.uie_BytesWriter.uie_BytesWriterFactory;
import components.uie_DateTime2.uie_DateTime2Factory;
import components.uie_Dialog.uie_DialogFactory;
import components.uie_HttpCookieMgr.uie_HttpCookieFactory;
import components.uie_HttpCookieMgr.uie_HttpCookieMgrFactory;
import components.uie_Location.uie_LocationFactory;
import components.uie_MapView.uie_MapViewFactory;
import components.uie_MapView.uie_YahooMapViewFactory;
import components.uie_Media.uie_MediaFactory;
import components.uie_NativeMenu.uie_NativeMenuFactory;
import components.uie_PCache.uie_PCache;
import components.uie_PathFinder.uie_PathFinderFactory;
import components.uie_PathRenderer.uie_PathRendererFactory;
import components.uie_Picklist.uie_PicklistFactory;
import components.uie_PlayerEvents.uie_PlayerEventsFactory;
import components.uie_Selector.uie_DateSelectorFactory;
import components.uie_Selector.uie_SelectorFactory;
import components.uie_Share.uie_EmailFactory;
import components.uie_Share.uie_SmsFactory;
import components.uie_Share.uie_TwitterFactory;
import components.uie_StatusBarNotification.uie_StatusBarNotificationFactory;
import components.uie_Strings.uie_StringsFactory;
import components.uie_Switch.uie_SwitchFactory;
import components.uie_System.uie_System;
import components.uie_System.uie_SystemFactory;
import components.uie_TextBox.uie_TextBoxFactory;
import components.uie_Vibrate.uie_VibrateFactory;
import components.uie_ViewManager.uie_ViewManagerFactory;
import components.uie_WebView.uie_WebViewFactory;
import components.ux_File.ux_FileFactory;
import components.ux_NavSystem.ux_NavSystemFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import dalvavan.player.android.UieLayout;
import dalvavan.player.generic.PlayerApp;
import dalvavan.player.generic.ResourceListener;

/**
 * Player is itself a Component. createComponentInstance returns it for the name uie_Display,
 * getInterfaceId answers only uie_IDisplay, and call() lets scripts add components to, or remove
 * them from, the caller's display list. Runnable.run() is the body of the reader thread that
 * start() launches.
 */
public final class Player extends Component implements Runnable
{
    // System properties for int:
    public static final int PROP_INT_SCREEN_WIDTH = 0;
    /**
     * Integer property ids that have no case in FUNCTION_GET_INT_PROP, such as screen size and
     * colour depth, fall through to _device.getIntProperty.
     */
    public static final int PROP_INT_SCREEN_HEIGHT = 1;
    public static final int PROP_INT_COLOR_DEPTH = 2;

    /**
     * The four on-select ids are answered from the _onSelect* fields, which setSelectedCoordinates
     * fills. getMouseCoordinates reads the same fields for native callers.
     */
    public static final int PROP_INT_ONSELECT_X_ABS = 3;
    public static final int PROP_INT_ONSELECT_Y_ABS = 4;
    public static final int PROP_INT_ONSELECT_X_REL = 5;
    public static final int PROP_INT_ONSELECT_Y_REL = 6;

    public static final int PROP_INT_FN_KEY_COUNT = 7;

    /**
     * Pointer ids are answered from the _onPointer* fields. POINTER_EVENT_TYPE returns _eventData
     * when it is an Integer and -1 otherwise. POINTER_STATE reads 1 between a down event and an up
     * event.
     */
    public static final int PROP_INT_POINTER_EVENT_TYPE = 10;
    public static final int PROP_INT_POINTER_X_ABS = 11;
    public static final int PROP_INT_POINTER_Y_ABS = 12;
    public static final int PROP_INT_POINTER_X_REL = 13;
    public static final int PROP_INT_POINTER_Y_REL = 14;
    public static final int PROP_INT_POINTER_STATE = 15;
    
    /**
     * Density and resolution have no case in FUNCTION_GET_INT_PROP, so the device supplies them.
     */
    public static final int PROP_INT_DENSITY = 25;
    public static final int PROP_INT_WIDTH_RESOLUTION = 26;
    public static final int PROP_INT_HEIGHT_RESOLUTION = 27;
    
    /**
     * Ids from 10000 upward form a system range. Of these, only SYSTEM_INSTANCES is answered here,
     * as the number of components tracked in _components; the device answers the rest.
     */
    static final int PROP_INT_SYSTEM_FIRST = 10000;
    public static final int PROP_INT_SYSTEM_INSTANCES = 10000;
    public static final int PROP_INT_SYSTEM_HEAP_USED = 10001;
    public static final int PROP_INT_SYSTEM_HEAP_FREE = 10002;
    public static final int PROP_INT_SYSTEM_HEAP_TOTAL = 10003;
    
    public static final int PROP_INT_CACHE_INFO = 10004;
    public static final int PROP_INT_COMPONENTS_INFO = 10005;
    public static final int PROP_INT_EDIT_BOX_MAX_SIZE = 10006;
    
    // System properties for boolean:
    public static final int PROP_BOOL_IS_COLOR = 0;
    public static final int PROP_BOOL_HAS_STYLUS = 1;
    public static final int PROP_BOOL_HAS_WHEEL = 2;
    public static final int PROP_BOOL_HAS_TRANS = 3;

    // System properties for string:
    public static final int PROP_STR_LOCALE = 0;
    /**
     * String property ids other than PROP_STR_RTF_HOTSPOT are answered by
     * _device.getStringProperty, and the result is pushed as a char array.
     */
    public static final int PROP_STR_IMAGE_EXT = 1;
    public static final int PROP_STR_SOUND_EXT = 2;
    public static final int PROP_STR_DEVICE_ID = 3;

    public static final int PROP_STR_RTF_HOTSPOT = 1000;  // Rich Text - hotspot property reference

    /**
     * Ids only have to be unique within one property kind. The value 100 is also
     * PROP_NETWORK_RESPONSE_CODE, and the int, boolean and string groups each start again at 0.
     */
    public static final int PROP_STR_PLATFORM = 100;
    public static final int PROP_STR_PLAYER = 23;
    
    public static final int PROP_STR_SCREENTYPE = 24;
    
    public static final int PROP_STR_TEL_NUMBER = 201;
    public static final int PROP_STR_UDID = 202;

    public static final int PROP_NETWORK_RESPONSE_CODE = 100;

    // Features
    public static final int FEATURE_POLYGON_BG = 0;
    /**
     * Feature ids for the static isSupported, which reports true only for MODAL_EDIT,
     * UTC_DATETIME, UNLOAD_EVENT and PACKAGES. The script function FUNCTION_IS_SUPPORTED asks
     * _device.isSupported instead.
     */
    public static final int FEATURE_OVAL = 1;
    public static final int FEATURE_PROPERTY_BAG = 2;
    public static final int FEATURE_STYLUS_EVENT_XY = 3;
    public static final int FEATURE_BROWSE_TO = 4;
	public static final int FEATURE_PHONE_TO = 5;
	public static final int FEATURE_SOUND = 6;
    public static final int FEATURE_PERSIST_CACHE = 7;
    public static final int FEATURE_MODAL_EDIT = 8;
    public static final int FEATURE_UTC_DATETIME = 9;
    public static final int FEATURE_UNLOAD_EVENT = 10;
    public static final int FEATURE_PACKAGES = 11;
    public static final int FEATURE_IMG_PNG = 26;
    public static final int FEATURE_IMG_JPG = 27;
    public static final int FEATURE_IMG_GIF = 30;
    public static final int FEATURE_SND_WAV = 31;
    public static final int FEATURE_SND_MID = 32;
    public static final int FEATURE_SND_AU = 33;
    public static final int FEATURE_SND_MLD = 34;
    public static final int FEATURE_SND_RNG = 35;
    public static final int FEATURE_SND_MP3 = 36;
    public static final int FEATURE_SND_QCP = 38;
    public static final int FEATURE_SND_MMF = 39;
    public static final int FEATURE_IMAGE_ALPHA = 40;
    public static final int FEATURE_ROUND_RECT_ARC = 41;
    public static final int FEATURE_IMAGE_SCALING = 42;
    public static final int FEATURE_COLOR_ALPHA = 43;
    public static final int FEATURE_BOX_CLIP = 23;

    // Keys
    public static final int KEY_NONE = 0x80000000;

    /**
     * F1 and F2 are KEY_NONE plus 1 and 2, so like KEY_NONE they are negative as ints. BACKSPACE
     * and UNLOAD are negative as well.
     */
    public static final int KEY_F1 = 0x80000001;
    public static final int KEY_BACKSPACE = 0xFFFFFED3;
    public static final int KEY_UNLOAD = 0xFFFFFED4;
    
    public static final int KEY_F2 = 0x80000002;

    /**
     * Accelerator names that getKeyMapValue turns into key codes. validateFunctionKeys looks up F1
     * and F2, and every unload path sends the UNLOAD key to the applications first.
     */
    public static final String ACCEL_UNLOAD = "UNLOAD";
    public static final String ACCEL_F1 = "F1";
    public static final String ACCEL_F2 = "F2";
    public static final String ACCEL_LEFT = "LEFT";
    public static final String ACCEL_RIGHT = "RIGHT";
    public static final String ACCEL_UP = "UP";
    public static final String ACCEL_DOWN = "DOWN";
    public static final String ACCEL_FIRE = "FIRE";
    public static final String ACCEL_STAR = "STAR";
    public static final String ACCEL_POUND = "POUND";
    public static final String ACCEL_BACKSPACE = "BACKSPACE";
    public static final String ACCEL_BACK = "BACK";
    public static final String ACCEL_GAME_A = "GAME_A";
    public static final String ACCEL_GAME_B = "GAME_B";
    public static final String ACCEL_GAME_C = "GAME_C";
    public static final String ACCEL_GAME_D = "GAME_D";
    public static final String ACCEL_SPACE = "SPACE";

    /**
     * On-select pointer kinds travel in the same movement-type slot of a POINTER_EVENT task as the
     * POINTER_MOVEMENT values below.
     */
    public static final int POINTER_ON_SELECT_DOWN = 3;
    public static final int POINTER_ON_SELECT_UP = 4;

    /**
     * MOVED and ENTER share the value 2. runPointerEventHandler singles out only DOWN (0) and UP
     * (1), which set and clear the pointer state.
     */
    public static final int POINTER_MOVEMENT_MOVED = 2;
    public static final int POINTER_MOVEMENT_DOWN = 0;
    public static final int POINTER_MOVEMENT_UP = 1;
    public static final int POINTER_MOVEMENT_ENTER = 2;
    public static final int POINTER_MOVEMENT_LEAVE = 3;

    // Resource flags
    static final byte MASK_ACCESS = 0x30;
    static final byte ACCESS_PRIVATE = 0x00;
    static final byte ACCESS_EXPORT = 0x10;
    static final byte ACCESS_IMPORT = 0x20;
    
    // Debug flags
    public static final int DEBUG_LOG_TIME = 0x01;
    public static final int DEBUG_LOG_HEAP = 0x02;
    
    // Value types
    static final int MASK_TYPE = 0x07;
    static final int TYPE_INT = 0;
    static final int TYPE_STRING = 1;
    static final int TYPE_BOOLEAN = 2;
    static final int TYPE_ARRAY = 3;
    static final int TYPE_HANDLE = 4;
    static final int TYPE_VOID = 7;
    
    /**
     * A discard call with exactly this string clears the whole in-memory cache instead of being
     * resolved as a URL.
     */
    public static final String DISCARD_ALL = "/*";
    
    /**
     * Lifecycle shared by both threads: INIT until start(), STARTED while running, FROZEN between
     * pause() and resume(), and SHUTDOWN once a QUIT task runs. Nothing moves the state out of
     * SHUTDOWN.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_FROZEN = 2;
    private static final int STATE_SHUTDOWN = 3;
    
    /**
     * Event codes carried in _intData1 of NON_SELECT_EVENT tasks and passed to each application's
     * runNonSelectEventHandler. RESOURCE_OK and RESOURCE_FAIL also choose the outcome of
     * RESOURCE_NOTIFICATION tasks.
     */
    static final byte EVENT_SELECT = 0;
    static final byte EVENT_REQUEST_FAIL = 1;
    static final byte EVENT_REQUEST_START = 2;
    static final byte EVENT_REQUEST_OK = 3;
    static final byte EVENT_SOUND_PLAY = 4;
    static final byte EVENT_SOUND_STOP = 5;
    static final byte EVENT_RESOURCE_OK = 10;
    static final byte EVENT_RESOURCE_FAIL = 11;
    static final byte EVENT_KEY_DOWN = 12;
    static final byte EVENT_KEY_UP = 13;
    static final byte EVENT_POINTER = 14;
    
    /**
     * Positions accepted by FUNCTION_GET_STR_EVENT_DATA. Either one returns _eventData as chars:
     * the URL for request events, or the accelerator name for key events.
     */
    static final int EVENT_STR_REQUEST_URL = 0;
    static final int EVENT_STR_ONKEY = 1;
    
    /**
     * The only interface id that getInterfaceId and call accept.
     */
    static final int INTERFACEID_IDisplay = 0;
    
    static final byte VARIABLE_MASK_TYPE_RESIZABLE = -128; // 0x80
    
    /**
     * Codes passed, together with the RemoteObject's id, to the fetch listener's callback while a
     * fetchAndHold request runs.
     */
    private static final int PCL_CALLBACK_FETCHSUCCEEDED = 0;
    private static final int PCL_CALLBACK_FETCHFAILED = 1;
    private static final int PCL_CALLBACK_FETCHSTARTED = 2;
    
    // Package file header
    private static final int PKG_MAGIC = 0x82FA59B3;
    private static final int PKG_VERSION = 0x10000;
    
    // Property bag file format
    private static final int PBAG_FILE_VERSION = 10005;
    private static final long ALIGN_TO = 4L;
    private static final long ALIGN_MASK = ~3L;
    
    // Park-Miller random generator parameters
    private static final int LCG_A = 16807;
    private static final int LCG_M = 0x7FFFFFFF;
    private static final int LCG_Q = 127773;
    private static final int LCG_R = 2836;
    
    private static final int QUANTITY = 20;
    
    /**
     * start, pause, resume and workerStop write it and both threads read it, hence volatile.
     * workerSuspend, workerResume and workerStop change it while holding _workerHead; start sets
     * it before either thread exists.
     */
    private volatile int _state = STATE_INIT;
    
    /**
     * The top-level application. decodeLoad replaces it when a parentless application finishes
     * loading, and cgc starts marking from it.
     */
    private Application _app;
    
    /**
     * URLs of replaced top-level applications. decodeLoad pushes one unless the newcomer is a
     * refresh, and unloadApplication pops the last one to go back.
     */
    private final Vector _history = new Vector(1);	// of char[]
    
    /**
     * Every loaded application and partition, kept in ascending getOrder by decodeLoad. Event
     * dispatch searches it from the end; painting walks it from the start.
     */
    private final Vector _appList = new Vector(1);	// of Application
    
    private final PlayerApp _device;
    
    /**
     * Whole days since the epoch when the player was built. FUNCTION_MSEC reports milliseconds
     * since the start of that day.
     */
    private final int _startDate = currentDate();
    
    /**
     * Maximum length of _inactiveCacheMap, passed to cacheListTrim whenever an entry becomes
     * inactive.
     */
    private final int _cacheLen;
    
    /**
     * Static, so the most recently constructed Player decides the value for every caller of
     * isRespectingCacheHeaders.
     */
    private static boolean respectCacheHeaders = true;
    
    private static final String RESPECT_CACHE_CONTROL = "RespectCacheHeaders";
    
    private static final String CACHE_SSL = "CacheSSL";
    
    /**
     * Also static and set in the constructor. read() consults it only when cache headers are not
     * respected.
     */
    private static boolean cacheSSLResponse = false;
    
    private static final int STACK_LENGTH_INITIAL = 16;
    
    /**
     * Maps an exported function's Code to the application that owns it, so OP_CALL runs the
     * function in that application instead of the caller.
     */
    Hashtable _appForExportedFunction = new Hashtable();
    
    private int _workerMillis;    // start of epoch for worker clock
    /**
     * Sentinel of a circular singly linked list sorted by _when; the queue is empty when the head
     * points to itself.
     */
    private final EvalTask _workerHead; // origin of delay queue
    
    /**
     * Untyped opcodes have bit 3 clear. PUSH takes a four-byte immediate, PUSHB takes one signed
     * byte, and PUSHT, PUSHF and PUSHN take none.
     */
    private static final int OP_RET     = 0x00;
    private static final int OP_PUSH    = 0x01;
    private static final int OP_PUSHB   = 0x02;
    private static final int OP_PUSHT   = 0x03;
    private static final int OP_PUSHF   = 0x04;
    private static final int OP_PUSHN   = 0x05;
    
    /**
     * A typed opcode keeps its operation in the top five bits, which MASK_OP selects, and an
     * operand type or variant in the low three bits.
     */
    private static final int MASK_OP = 0xf8;
    /**
     * Arithmetic takes two ints from _istack and leaves one. ADD and MULT are symmetric; SUB, DIV
     * and MOD use the top value as the left operand.
     */
    private static final int OP_ADD = 0x10;
    private static final int OP_SUB = 0x11;
    private static final int OP_MULT = 0x12;
    private static final int OP_DIV = 0x13;
    private static final int OP_MOD = 0x14;
    private static final int OP_MIN = 0x15;
    private static final int OP_MAX = 0x16;
    private static final int OP_STRNG = 0x18;
    /**
     * Comparisons read ints from _istack and write a shared Boolean into _ostack at the same slot.
     * AND, OR and NOT work on those Booleans by identity.
     */
    private static final int OP_EQ = 0x20;
    private static final int OP_LT = 0x21;
    private static final int OP_GT = 0x22;
    private static final int OP_AND = 0x23;
    private static final int OP_OR = 0x24;
    private static final int OP_NOT = 0x25;
    private static final int OP_NULL = 0x26;
    /**
     * POP has bit 3 set, so the typed switch handles it, and it drops the top slot whatever the
     * slot's type.
     */
    private static final int OP_POP = 0x08;
    private static final int OP_CLEAR = 0x28;
    
    private static final int OP_STORE = 0x48;
    private static final int OP_LOADV = 0x68;
    private static final int OP_CALL = 0x88;
    private static final int OP_CALLS = 0xa8;
    private static final int OP_CALLX = 0xc8;
    
    /**
     * MASK_OP_TYPED selects bit 3, which routes an instruction to the typed switch. MASK_OP_IND
     * selects bit 4, which marks the indirect form.
     */
    private static final int MASK_OP_TYPED = 0x08;
    private static final int MASK_OP_IND = 0x10;
    private static final int OP_STOREI = 0x58;
    private static final int OP_LOADVI = 0x78;
    private static final int OP_CALLI = 0x98;
    private static final int OP_CALLSI = 0xb8;
    private static final int OP_CALLXI = 0xd8;
    
    private static final int OP_CLEARI = 0x38;
    
    /**
     * A component call pops an InterfaceReference after the function index and argument count.
     * CALLCI 0xf8 equals MASK_OP, so masking leaves it unchanged.
     */
    private static final int OP_CALLC = 0xe8;
    private static final int OP_CALLCI = 0xf8;
    
    /**
     * LOADC pushes a string constant chosen by an unsigned byte index. LOADCI takes the index from
     * _istack, so it can reach constants beyond 255.
     */
    private static final int OP_LOADC = 0x60;
    
    private static final int OP_LOADCI = 0x70;
    
    /**
     * Jump offsets are relative to the pc just after the operand. JMPF and JMPFI jump only when
     * the popped Boolean is false.
     */
    private static final int OP_JMP = 0x61;
    private static final int OP_JMPF = 0x62;
    
    private static final int OP_JMPI = 0x71;
    private static final int OP_JMPFI = 0x72;
    
    /**
     * FIRE raises an event on the running component instance. FIREI takes its three operands from
     * _istack instead of the bytecode.
     */
    private static final int OP_FIRE = 0x65;
    
    private static final int OP_FIREI = 0x75;
    
    /**
     * As a signed byte, 0x80 is -128, and -128 & 0x08 is 0. NOP therefore matches in the untyped
     * switch even though its high bit is set.
     */
    private static final int OP_NOP = (byte) 0x80; // opcodes are read as signed bytes
    
    /**
     * Slots for script variables, addressed by index. Ints and booleans live in one-element
     * arrays, so the setters change them in place; strings, references and array blobs replace the
     * whole slot.
     */
    private Vector _variablePool = new Vector(256);
    /**
     * Stack of released slot indexes, with _freeListMarker as its count. Allocation reuses the
     * most recently released slot first.
     */
    private int[] _freeList = new int[256];
    private int _freeListMarker = 0;
    /**
     * Put into released slots so that the old value is no longer reachable through the pool.
     */
    private static Object VARIABLE_POOL_EMPTY_SLOT_MARKER = new Object();

    /**
     * Returns the index of a slot now holding initialValue. The slot comes from the free list when
     * that list has entries, and is appended to the pool otherwise. Example: allocating A and B
     * returns 0 and 1; after releasing 0, allocating C returns 0 again.
     */
    int allocateNewPooledVariable(Object initialValue)
    {
        int variablePoolIndex = -1;
        
        if (_freeListMarker>0)
        {
            _freeListMarker--;
            variablePoolIndex = _freeList[_freeListMarker];
        }
        
        if (-1 == variablePoolIndex)
        {
            // Use a fresh spot in the variable pool
            variablePoolIndex = _variablePool.size();
            _variablePool.addElement(initialValue);
        }
        else
        {
            // Use a spot which was used by a released variable
            _variablePool.setElementAt(initialValue, variablePoolIndex);
        }
        
        return variablePoolIndex;
    }
    
    /**
     * Pushes the index onto the free list and blanks the slot, so a later
     * allocateNewPooledVariable can reuse it.
     */
    void releasePooledVariable(int variablePoolIndex)
    {
        // When full, the free list grows by 256 entries.
        if (_freeListMarker>=_freeList.length)
        {
            // Grow the free list
            int[] newFreeList = new int[_freeListMarker+256];
            System.arraycopy(_freeList, 0, newFreeList, 0, _freeList.length);
            _freeList = newFreeList;
        }
        
        // Add the freed variable slot to the free slot list
        _freeList[_freeListMarker] = variablePoolIndex;
        _freeListMarker++;
        
        // Clear the released variable spot
        _variablePool.setElementAt(VARIABLE_POOL_EMPTY_SLOT_MARKER, variablePoolIndex);
    }

    /**
     * The slot must hold the int[] box it was allocated with; any other type raises
     * ClassCastException on the cast.
     */
    void setPooledVariableValue(int newValue, int variablePoolIndex)
    {
        int[] slot = (int[]) _variablePool.elementAt(variablePoolIndex);
        slot[0] = newValue;
    }
    
    void setPooledVariableValue(boolean newValue, int variablePoolIndex)
    {
        boolean[] slot = (boolean[]) _variablePool.elementAt(variablePoolIndex);
        slot[0] = newValue;
    }
    
    /**
     * Replaces the slot with the new char array instead of writing through a box.
     */
    void setPooledVariableValue(char[] newValue, int variablePoolIndex)
    {
        _variablePool.setElementAt(newValue, variablePoolIndex);
    }
    
    void setPooledVariableValue(InterfaceReference newValue, int variablePoolIndex)
    {
        // Schedule GC because we are overwriting a references and because it is likely to become a dead object
        if (null != _variablePool.elementAt(variablePoolIndex))
        {
            scheduleGC();
        }
        
        // Set the new value
        _variablePool.setElementAt(newValue, variablePoolIndex);
    }
    
    /**
     * Swaps in a whole array variable's backing Object[] at once.
     */
    void setPooledVariableArrayBlob(Object[] replacementBlob, int variablePoolIndex)
    {
        // Set the new value
        _variablePool.setElementAt(replacementBlob, variablePoolIndex);
    }

    /**
     * Reads element 0 of the int[] box stored in the slot.
     */
    int getPooledVariableIntValue(int variablePoolIndex)
    {
        int[] cnt = (int[]) _variablePool.elementAt(variablePoolIndex);
        return cnt[0];
    }
    
    boolean getPooledVariableBooleanValue(int variablePoolIndex)
    {
        boolean[] cnt = (boolean[]) _variablePool.elementAt(variablePoolIndex);
        return cnt[0];
    }
    
    char[] getPooledVariableStringValue(int variablePoolIndex)
    {
        return (char[]) _variablePool.elementAt(variablePoolIndex);
    }
    
    InterfaceReference getPooledVariableReferenceValue(int variablePoolIndex)
    {
        return (InterfaceReference) _variablePool.elementAt(variablePoolIndex);
    }
    
    Object[] getPooledVariableArrayBlob(int variablePoolIndex)
    {
        return (Object[]) _variablePool.elementAt(variablePoolIndex);
    }

    /**
     * Bounding box of screen areas that need repainting. addToDirtyRect widens it; runTask reads
     * it and zeroes it after each task.
     */
    private int _dirtyRectLeft;
    private int _dirtyRectTop;
    private int _dirtyRectRight;
    private int _dirtyRectBottom;
    
    // Percentage threshold for recycling cached bitmaps
    private int _bitmap_recycle_percent;
    
    /**
     * The edit element bound to the native editor, and the application whose variable it edits.
     * setEdit sets both and clearEdit clears both.
     */
    private EditListener _editElement;
    private Application _editElementContainingApp;

    /**
     * Data for the running handler: accelerator chars for key events, URL chars for request
     * events, or an Integer pointer movement type. runTask sets it to null before each task and
     * again after the action runs.
     */
    Object _eventData;
    
    /**
     * Last pointer position. runPointerEventHandler sets the absolute pair; setPointerCoordinates
     * sets all four.
     */
    private int _onPointerX_ABS;
    private int _onPointerY_ABS;
    private int _onPointerX_REL;
    private int _onPointerY_REL;

    /**
     * State of the current element walk. Each ElementIterator_* entry point saves these fields and
     * restores them around its nested walk.
     */
    private DisplayElement[] _elementIterator_elements;
    
    /**
     * One packed long per element. ViewState unpacks each into type, flags, argument mask and
     * argument offset.
     */
    private long[] _elements_types_flags_argMasks_argOffsets;
    
    private EventElement[] _elementIterator_eventLists;

    private int[] _elementIterator_generationGaps;

    private int _elementIterator_i;
    
    private int _elementIterator_length;
    
    /**
     * Components registered for system events and for player events. Each Vector is created on
     * first registration.
     */
    private Vector _uieSystemListeners;

    private Vector _playerEventListeners;

    /**
     * Shared Boolean objects. Booleans on the operand stack and in bags are compared by identity
     * with these two, so any other Boolean instance reads as false in popBoolean.
     */
    static final Object BOOLEAN_FALSE = new Boolean(false);
    
    static final Object BOOLEAN_TRUE = new Boolean(true);
    
    /**
     * Shared empty char array, used as the default string result.
     */
    static final char[] EMPTY_STRING = "".toCharArray();

    /**
     * One unit of work for the worker, linked into the delay queue that _workerHead anchors.
     */
    private static final class EvalTask
    {
        /**
         * Task kinds that runTask switches on; any kind without a case throws there.
         */
        static final int DECODE_LOAD_APP_OR_PARTITION = 0;

        static final int DELAYED_TRANSITION_SCRIPT_EXECUTION = 1;

        static final int KEY_SELECT_EVENT = 3;

        static final int EDIT_COMMIT = 4;

        static final int MOUSE_SELECT_EVENT = 5;

        static final int NON_SELECT_EVENT = 6;

        static final int POINTER_EVENT = 16;

        static final int RESOURCE_NOTIFICATION = 7;

        static final int URL_READ_COMPLETE = 8;

        static final int REPAINT = 9;

        static final int QUIT = 10;

        static final int COMPONENT_EVENT = 14;

        static final int COMPONENT_CALLBACK = 15;
        
        /**
         * The object whose lifetime the task depends on. cancelTasksSponsoredBy sets it to null,
         * and evalLoop then drops the task without running it.
         */
        Object _sponsor;
        /**
         * Next node in the circular queue; set to null once the task has been taken.
         */
        EvalTask _next;
        /**
         * Due time in milliseconds on the worker clock, relative to _workerMillis. workerSuspend
         * rebases it to the delay that remains.
         */
        int _when; // delay timestamp

        final int _type;
        
        /**
         * The meaning of the payload depends on _type; for example, URL_READ_COMPLETE carries the
         * RemoteObject and its result. _intData1 carries packed coordinates or an event code.
         */
        final Object _oData1;
        final Object _oData2;
        final Object _oData3;
        final int _intData1;
        
        EvalTask(final int type, final Object sponsor, final Object oData1,
                final Object oData2, Object oData3, final int intData1)
        {
            _type = type;
            _sponsor = sponsor;
            _oData1 = oData1;
            _oData2 = oData2;
            _oData3 = oData3;
            _intData1 = intData1;
        }
    }
    
    /**
     * Parallel operand stacks that share the single index _stackPoint. Ints go to _istack and
     * objects (strings, Booleans, references) go to _ostack, so each slot is used by one of the
     * two arrays.
     */
    private int[] _istack;
    private Object[] _ostack;
    /**
     * Next free slot. _stackLength is the current capacity of both arrays.
     */
    private int _stackPoint;
    private int _stackLength;
    
    /**
     * Reader queue of alternating entries: a URL string, then its target, which is a RemoteObject
     * or READER_DISCARD. Guarded by its own monitor.
     */
    private final Vector _readList = new Vector(1);
    
    /**
     * Content stored after a failed read. It lets callers tell a failure apart from a load still
     * pending, which reads as null.
     */
    private static final Object BROKEN_RES = RemoteObject.BROKEN_RES;
    /**
     * Reader target meaning "remove this URL from persistent storage" instead of "fetch it".
     */
    private static final Object READER_DISCARD = new Object();
    
    /**
     * Open property bags by name. Each bag is a Vector indexed by key.
     */
    private final Hashtable _bags = new Hashtable();
    
    /**
     * Listeners waiting for a RemoteObject's content, as one Vector per object.
     * notifyResourceListeners removes the entry when it delivers.
     */
    private final Hashtable _resMap;
    /**
     * Keys are URLs after _device.resolveRelativePath.
     */
    private final Hashtable _cacheMap;   // Map of RemoteObjects by URL
    private final Vector _inactiveCacheMap;	// Vector of inactive RemoteObjects
    
    // UJML Component Factories:
    //  - key is the name of the component
    //  - value can be an Application (for ujml factories) or an instance of
    //    the Factory interface (for native factories)
    private Hashtable mComponentFactories = new Hashtable();
    
    /**
     * Holds one entry per successful lockComponentFactory call, so a factory stays cached until
     * every lock has been undone.
     */
    private Vector mFactoryLocks = new Vector(1);
    
    /**
     * scheduleGC sets it and cgc clears it. cgc_ifScheduled checks it after each task.
     */
    private boolean _cgc_scheduled = false;
    
    /**
     * Every component created through createComponentInstance; this is the set that cgc sweeps.
     */
    private final Vector _components = new Vector(10);
    
    /**
     * Components kept alive across collections. addSingletonReference creates the Vector on first
     * use.
     */
    private Vector singletonComponents = null;
    
    /**
     * False while the native editor may not match _editElement. validateEdit brings the two in
     * line and sets it back to true.
     */
    private boolean _validEdit = true;
    
    /**
     * Value type tags stored with each bag file entry.
     */
    private static final int T_EMPTY = 0;
    private static final int T_INT = 1;
    private static final int T_BOOLEAN = 2;
    private static final int T_STRING = 3;
    
    /**
     * System function ids, used as the operand of CALLS. An id with no case raises a
     * RuntimeException.
     */
    private static final int FUNCTION_STRCAT = 0;
    private static final int FUNCTION_STREQ = 1;
    private static final int FUNCTION_STRLEN = 2;
    private static final int FUNCTION_MSEC = 3;
    private static final int FUNCTION_SRAND = 4;
    private static final int FUNCTION_URL_ENCODE = 5;
    private static final int FUNCTION_LOAD_APP = 6;
    private static final int FUNCTION_UNLOAD_APP = 7;
    private static final int FUNCTION_REPLACE_APP = 8;
    private static final int FUNCTION_LOAD_PART = 9;
    private static final int FUNCTION_UNLOAD_PART = 10;
    private static final int FUNCTION_UNLOAD_SELF = 11;
    private static final int FUNCTION_PREFETCH = 12;
    private static final int FUNCTION_SUBSTRING = 13;
    private static final int FUNCTION_STRING2INT = 14;
    
    private static final int FUNCTION_GET_INT_PROP = 15;
    private static final int FUNCTION_GET_STR_PROP = 16;
    
    private static final int FUNCTION_GET_TEXT_WIDTH = 17;
    private static final int FUNCTION_GET_TEXT_HEIGHT = 18;
    
    private static final int FUNCTION_GET_MTEXT_HEIGHT = 76;
    
    private static final int FUNCTION_GET_BOOL_PROP = 20;
    
    private static final int FUNCTION_BROWSE_TO = 21;
    private static final int FUNCTION_PHONE_TO = 22;
    
    private static final int FUNCTION_DISCARD = 23;
    
    private static final int FUNCTION_TRACE = 24;
    
    private static final int FUNCTION_BAG_LOAD = 25;
    private static final int FUNCTION_BAG_SET_STRING = 26;
    private static final int FUNCTION_BAG_SET_INT = 27;
    private static final int FUNCTION_BAG_SET_BOOL = 28;
    private static final int FUNCTION_BAG_GET_STRING = 29;
    private static final int FUNCTION_BAG_GET_INT = 30;
    private static final int FUNCTION_BAG_GET_BOOL = 31;
    private static final int FUNCTION_BAG_STORE = 32;
    private static final int FUNCTION_BAG_REMOVE_KEY = 33;
    private static final int FUNCTION_BAG_REMOVE = 34;
    private static final int FUNCTION_BAG_CLOSE = 35;
    
    private static final int FUNCTION_IS_SUPPORTED = 36;

    private static final int FUNCTION_CURRENT_DATE = 37;
    
    private static final int FUNCTION_GET_STR_EVENT_DATA = 74;

    private static final int FUNCTION_STR_CHAR_AT = 81;

    // package private functions begin
    private static final int FUNCTION_IS_EXTENSION_AVAILABLE = 84;

    private static final int FUNCTION_CREATE_INSTANCE = 85;
    
    private static final int FUNCTION_GET_SELF = 86;
    
    private static final int FUNCTION_INSTANCE_OF = 87;
    
    private static final int FUNCTION_CAST_INTERFACE = 88;
    
    private static final int FUNCTION_IS_SAME_INSTANCE = 89;
    
    private static final int FUNCTION_RESIZE_ARRAY = 90;
    
    private static final int FUNCTION_GET_ARRAY_LENGTH = 91;
    // package private functions end
    
    private final boolean[] _fnUpdate = new boolean[2];
    
    /**
     * _fnUpdate flags F1 and F2 (index 0 and 1) as stale; _fnLabel holds the labels last sent to
     * the device.
     */
    private final String[] _fnLabel = new String[2];
    
    /**
     * Coordinates of the last selection, absolute and relative, reported through the on-select
     * properties.
     */
    private int _onSelectX_ABS = 0;
    
    private int _onSelectY_ABS = 0;
    
    private int _onSelectX_REL = 0;
    
    private int _onSelectY_REL = 0;
    /**
     * True after a pointer down and false after a pointer up; other movement types leave it
     * unchanged.
     */
    private boolean _onPointerState = false;
    
    /**
     * Maps an exported ViewState to the application whose code owns it.
     */
    Hashtable _codeOwnerForExportedViewState = new Hashtable();
    
    /**
     * The platform sets hotspotTag, and it is copied into pointer up and down tasks. runTask moves
     * it into _propRTFHotspot, where scripts can read it.
     */
    private String hotspotTag = null;
    private String _propRTFHotspot = null;
    
    /**
     * Target recorded by setPointerTargetDetails during pointer dispatch and read back through the
     * matching getters.
     */
    private DisplayElement _pointerTargetDisplayElement = null;
    private EventElement _pointerTargetEventElement = null;
    private Application _pointerTargetContainingApp = null;
    
    private DisplayElement _onSelectTargetDisplayElement = null;
    
    /**
     * pause clears it, so repaintAll adds no dirty region and queues no REPAINT task until resume.
     */
    private boolean willRepaint = true;
    
    /**
     * Forwards to the device, which decides how the error is shown.
     */
    public void showError(String category, Throwable ex)
    {
        _device.displayError(category, ex);
    }

    /**
     * Reads RespectCacheHeaders, CacheSSL and bitmap_recycle_percent from the app properties. A
     * non-numeric percent makes Integer.parseInt throw from this constructor.
     */
    public Player(PlayerApp device, int cacheLen)
    {
        // Player has no parent component.
        super(null);
        _device = device;
        _cacheLen = cacheLen;
        
        // The dirty box starts as the whole screen, so the first completed task repaints
        // everything.
        _dirtyRectLeft = 0;
        _dirtyRectTop = 0;
        _dirtyRectRight = _device.getWidth() + 0;
        _dirtyRectBottom = _device.getHeight() + 0;
        
        _resMap = new Hashtable();
        _cacheMap = new Hashtable();
        _inactiveCacheMap = new Vector(1);

        // Epoch of the worker clock; task due times are stored relative to it.
        _workerMillis = currentTimeMillis(0);
        // Sentinel with type -1. runTask never receives it, because workerQueueTake only returns
        // nodes after the head.
        _workerHead = new EvalTask(-1, null, null, null, null, 0);
        _workerHead._next = _workerHead; // initialize to empty ring

        // Both stacks start with 16 slots and double in stackResize.
        _istack = new int[STACK_LENGTH_INITIAL];
        _ostack = new Object[STACK_LENGTH_INITIAL];
        _stackPoint = 0;
        _stackLength = STACK_LENGTH_INITIAL;

        // The value is compared with "true" ignoring case, so "TRUE" or "True" enable the flag and
        // any other value disables it. The default is true.
        String str = _device.getAppProperty(RESPECT_CACHE_CONTROL, BOOLEAN_TRUE.toString());
        
        respectCacheHeaders = (str.toLowerCase()).equalsIgnoreCase(BOOLEAN_TRUE.toString());
        
        // CacheSSL follows the same rule but defaults to false.
        str = _device.getAppProperty(CACHE_SSL, BOOLEAN_FALSE.toString());
        
        cacheSSLResponse = (str.toLowerCase()).equalsIgnoreCase(BOOLEAN_TRUE.toString());
        
        // The cast requires the device to be the Android PlayerApp. The default of 0 turns bitmap
        // recycling off, because checkBitmapAreaEligibility returns false for 0.
        String recyclepercent = ((dalvavan.player.android.PlayerApp)_device).getAppProperty("bitmap_recycle_percent", "0");
        _bitmap_recycle_percent = Integer.parseInt(recyclepercent);
    }

    /**
     * Integer division by 86400000 gives whole days since the epoch in UTC.
     */
    private static int currentDate()
    {
        return (int)(System.currentTimeMillis() / (24l * 60l * 60l * 1000l));
    }

    /**
     * Milliseconds since the start of the given day. With 0 this is the epoch time cut to 32 bits,
     * which the worker only uses in differences. With _startDate the value stays below 86400000
     * during the first day.
     */
    private static int currentTimeMillis(final int date)
    {
        return (int)(System.currentTimeMillis() - (date * (24l * 60l * 60l * 1000l)));
    }

    public PlayerApp getPlayerApp()
    {
        return _device;
    }

    public Application getApp()
    {
        return _app;
    }

    /**
     * Sets STARTED, queues an optional persistent-storage discard and a keymap load, requests the
     * home application, then starts the reader thread and the device's worker thread. Pairs and
     * tasks queued before the threads start wait in their queues.
     */
    public void start(final String homeUrl, final String discardUrl,
            final String keymapUrl)
    {
        // Set before anything is queued, so queueDelayedTask measures delays against the worker
        // clock.
        _state = STATE_STARTED;
        
        if (discardUrl != null)
        {
            queueRead(discardUrl, READER_DISCARD);
        }

        final Application app = new Application(this, homeUrl.toCharArray());
        
        // A refresh load does not push the previous top-level URL onto _history when it replaces
        // it.
        app.setRefresh(true);
        
        // The keymap is fetched without decoding. Its KeyMapping listener receives it through
        // onKeymapArrived.
        if (keymapUrl != null && keymapUrl.length() > 0)
        {
            prepareContent(keymapUrl, new KeyMapping(), false);
        }
        
        // Decoding is requested, so the home bytecode passes through decodeContent before a
        // DECODE_LOAD task hands it to decodeLoad.
        prepareContent(homeUrl, app, true);
        
        (new Thread(this)).start();
        // The device creates this worker thread; it is separate from the reader thread started
        // just above.
        _device.createWorkerThread().start();
    }

    /**
     * Stops repaint requests and freezes the worker clock; queued tasks keep the delay they had
     * left.
     */
    public void pause()
    {
        willRepaint = false;
        workerSuspend();
    }

    /**
     * Allows repaint requests again and restarts the worker clock from now.
     */
    public void resume()
    {
        willRepaint = true;
        workerResume();
    }
    
    /**
     * Trims the inactive cache when forced, or when the JVM reports less than 50 KB free. The
     * reader calls it before each fetch.
     */
    private void releaseMemory(final boolean force)
    {
        if (force || Runtime.getRuntime().freeMemory() < 50L * 1024L)
        {
            cacheTrim();
        }
    }

    private int _debugLog;
    
    public void setDebugLog(final int debugLog)
    {
        this._debugLog = debugLog;
    }

    /**
     * Static capability check. Every other id, including the image and sound formats, reports
     * false here.
     */
    public static boolean isSupported(final int id)
    {
        boolean _isSupport = false;

        switch (id)
        {
        case FEATURE_MODAL_EDIT:
        case FEATURE_UTC_DATETIME:
        case FEATURE_UNLOAD_EVENT:
        case FEATURE_PACKAGES:
            _isSupport = true;
            break;
        default:
            _isSupport = false;
            break;
        }
        return _isSupport;
    }

    /**
     * Binding a different element marks the editor as stale. The native editor itself is updated
     * later, in validateEdit.
     */
    public void setEdit(Application containingApp, EditListener elem)
    {
        if (elem != _editElement)
        {
            this._editElementContainingApp = containingApp;
            _editElement = elem;
            _validEdit = false;
        }
    }

    /**
     * Acts only on the element currently bound: its variable receives the editor's text, and
     * validateEdit then hides the editor because no element remains bound.
     */
    public void clearEdit(EditListener elem)
    {
        if (elem == _editElement)
        {
            if (_editElement!=null)
            {
                _editElement.setEditVariableStringValue(this, this._editElementContainingApp,
                    _device.getEditorText().toCharArray());
            }
            
            _editElementContainingApp = null;
            _editElement = null;
            _validEdit = false;
            validateEdit();
        }
    }
    
    /**
     * Shows or hides the native editor to match _editElement, and does nothing when the editor is
     * already valid. runTask calls it after leaving its synchronized block.
     */
    private synchronized void validateEdit()
    {
        if (!_validEdit)
        {
            char[] editLabel;
            char[] editText;
            boolean multiLine;
            
            if (_editElement != null)
            {
                editLabel = _editElement.getEditLabel();
                
                multiLine = false;
                
                // A height above 25 gets a multi-line editor; a height of exactly 25 stays
                // single-line.
                if (_editElement.getEditHeight() > 25)
                {
                    multiLine = true;
                }
                
                editText = _editElement.getEditVariableValue(this, _editElementContainingApp);
                
                // Without a label or current text the editor is not shown, but the state still
                // becomes valid.
                if (editText != null && editLabel != null)
                {
                    _device.showEditor(_editElement, _editElement.getEditX(), _editElement.getEditY(),
                        new String(editLabel), new String(editText), _editElement.getEditHeight(),
                        _editElement.getEditWidth(), multiLine);
                }
            }
            else
            {
                // No element is bound, so any visible editor is hidden.
                _device.hideEditor();
            }
            
            _validEdit = true;
        }
    }
    
    /**
     * Maps an element type byte to the element class that renders it. A type without a case, such
     * as 0, gets a plain DisplayElement.
     */
    static DisplayElement createElement(final byte type, final short argMask)
    {
        DisplayElement elem = null;
        
        switch (type)
        {
        case 1:
        case 10:
            elem = new LabelElement();
            break;
        case 2:
            elem = new ImageElement();
            break;
        case 3:
            elem = new BoxElement();
            break;
        case 4:
            elem = new OvalElement();
            break;
        // Type 6 gives a plain DisplayElement when no arguments are set, and a MultiElement
        // otherwise.
        case 6:
            elem = (argMask == 0) ? new DisplayElement()
                    : (new MultiElement());
            break;
        case 5:
        case 7:
            elem = new LineElement();
            break;
        case 8:
        case 9:
        case 11:
        case 19:
        case 22:
            elem = new MultiElement();
            break;
        case 23:
            elem = new MediaElement();
            break;
        case 21:
            elem = new InstanceElement();
            break;
        default:
            elem = new DisplayElement();
            break;
        }
        
        return elem;
    }
    
    int getKeyMapValue(String sLabel)
    {
        return _device.getKeyMapValue(sLabel);
    }
    
    /**
     * Asks each application, from the last in _appList to the first, and returns the first match,
     * or null when none has it.
     */
    private DisplayElement getElement(final int iType, final int iElement)
    {
        DisplayElement elem = null;
        Application app = null;
        
        for (int i = _appList.size(); --i >= 0;)
        {
            app = (Application) _appList.elementAt(i);
            
            if ((elem = app.getElement(iType, iElement)) != null)
            {
                return elem;
            }
        }
        
        return null;
    }
    
    /**
     * Stores the selection point that the ONSELECT properties and getMouseCoordinates report.
     */
    void setSelectedCoordinates(final int x_ABS, final int y_ABS,
            final int x_REL, final int y_REL)
    {
        _onSelectX_ABS = x_ABS;
        _onSelectY_ABS = y_ABS;
        _onSelectX_REL = x_REL;
        _onSelectY_REL = y_REL;
    }
    
    /**
     * Index 0 is F1 and index 1 is F2. The label is checked again on the next
     * validateFunctionKeys.
     */
    void invalidateFunctionKey(final int i)
    {
        _fnUpdate[i] = true;
    }
    
    /**
     * For each stale key, looks up the element bound to its accelerator and takes its edit label.
     * Returns true when any label changed, so updateFunctionKeys resends both labels.
     */
    private synchronized boolean validateFunctionKeys()
    {
        boolean update = false;
        String sLabel = null;
        int key = 0;
        DisplayElement elem = null;
        
        for (int i = 0, n = _fnUpdate.length; i < n; ++i)
        {
            if (_fnUpdate[i])
            {
                if (i == 0)
                    key = getKeyMapValue(ACCEL_F1);
                else
                    key = getKeyMapValue(ACCEL_F2);
                
                // Looks up type 0 with the key code as the element id. Only an element that is an
                // EditListener supplies a label.
                elem = getElement(0, key);
                if (elem instanceof EditListener)
                {
                    sLabel = new String(((EditListener) elem).getEditLabel());
                }
                else
                {
                    sLabel = null;
                }
                
                if (_fnLabel[i] == null || !_fnLabel[i].equals(sLabel))
                {
                    _fnLabel[i] = sLabel;
                    update = true;
                }
                _fnUpdate[i] = false;
            }
        }
        
        return update;
    }
    
    private void updateFunctionKeys()
    {
        _device.setFunctionLabels(_fnLabel);
    }

    /**
     * Only widens the box to include the given corners. Example: after runTask zeroes the box, a
     * call with (10,20,50,60) gives left 0, top 0, right 50 and bottom 60, so the repaint covers
     * 50 by 60 from the origin.
     */
    public void addToDirtyRect(int px1, int py1, int px2, int py2)
    {
        if (px1 < _dirtyRectLeft)
        {
            _dirtyRectLeft = px1;
        }
        
        if (py1 < _dirtyRectTop)
        {
            _dirtyRectTop = py1;
        }
        
        if (px2 > _dirtyRectRight)
        {
            _dirtyRectRight = px2;
        }
        
        if (py2 > _dirtyRectBottom)
        {
            _dirtyRectBottom = py2;
        }
    }

    /**
     * Posts a run of an event handler together with its arguments. handlersViewState is the
     * sponsor, so cancelling that view state's tasks drops the event before it runs.
     */
    public void queueComponentEvent(Application app, Code action, ViewState handlersViewState, Object[] args)
    {
        queueTask(new EvalTask(EvalTask.COMPONENT_EVENT, handlersViewState, app, action, args, 0));
    }
    
    /**
     * Posts a callback that the worker dispatches to target. The player is the sponsor, so
     * cancelling a view state's tasks does not drop it.
     */
    public void queueComponentCallback(Component target, Object callbackDetails)
    {
        queueTask(new EvalTask(EvalTask.COMPONENT_CALLBACK, this, target, callbackDetails, null, 0));
    }

    /**
     * Runs one task. Under the player lock it switches on the type, may run a script action, and
     * takes and zeroes the dirty box. Outside the lock it refreshes function keys and the editor
     * when needed, repaints, and collects if a collection is scheduled. Any Throwable is reported
     * through showError.
     */
    private void runTask(final EvalTask task)
    {
        try
        {
            boolean isValidationRequired = false;
            Object result;
            RemoteObject ro;
            int px1;
            int py1;
            int pw;
            int ph;

            synchronized (this)
            {
                // Tasks still in the queue after QUIT do nothing.
                if (_state == STATE_SHUTDOWN)
                {
                    return;
                }

                // each event's data is set by its own task below
                _eventData = null;

                // could be null
                Application actionApp = null;
                Code actionCode = null;
                int actionOffs = -1;

                switch (task._type)
                {
                // decodeLoad turns the bytes into an application or partition; its initial action
                // at getActionOffs then runs in the common block below.
                case EvalTask.DECODE_LOAD_APP_OR_PARTITION:
                {
                    // decode the arrived bytecode and run its initial action
                    Application appOrPartition = (Application) task._oData1;
                    byte[] data = (byte[]) task._oData2;
                    // A failed decode reports an error and returns, skipping the repaint and
                    // collection steps at the end.
                    if (!decodeLoad(appOrPartition, data))
                    {
                        showError("Load Error", new IOException("no application at " + new String(appOrPartition.getURL())));
                        return;
                    }
                    actionApp = appOrPartition;
                    actionOffs = appOrPartition.getActionOffs();
                    break;
                }
                // Callbacks run outside the script interpreter, but they still request a function
                // key and editor refresh.
                case EvalTask.COMPONENT_CALLBACK:
                {
                    Component target = (Component) task._oData1;
                    Object callbackDetails = task._oData2;
                    target.dispatchCallback(callbackDetails);
                    
                    isValidationRequired = true;
                    break;
                }
                // The arguments are copied into the handler's parameters before the common block
                // below evaluates it. A null handler still marks validation, because actionApp is
                // set.
                case EvalTask.COMPONENT_EVENT:
                {
                    // component event handler - call on.handler(args)
                    actionApp = (Application) task._oData1;
                    actionCode = (Code) task._oData2;
                    Object[] args = (Object[]) task._oData3;
                    if (actionCode != null)
                    {
                        final int expectedArgumentCount = actionCode.getArgCount();
                        final int actualArgumentCount = (args != null) ? args.length : 0;
                        // A wrong argument count throws, and the outer catch reports it as an
                        // evaluation error.
                        if (expectedArgumentCount != actualArgumentCount)
                        {
                            throw new RuntimeException();
                        }
                        for (int counter = 0; counter < actualArgumentCount; counter++)
                        {
                            actionCode.setParameter(this, actionApp, counter, args[counter]);
                        }
                    }
                    break;
                }
                // Nothing to run here. The task exists so that the dirty box set by repaintAll is
                // painted at the end of runTask.
                case EvalTask.REPAINT:
                {
                    // re-render screen when associated data has been updated
                    break;
                }
                // Runs an action that dispatchTransitionAction scheduled earlier with a delay.
                case EvalTask.DELAYED_TRANSITION_SCRIPT_EXECUTION:
                {
                    // timer expired or async transition action headed for
                    // execution
                    actionApp = (Application) task._oData1;
                    actionCode = (Code) task._oData2;

                    break;
                }
                // The element chooses the handler for the OK or FAIL code in _intData1. It may
                // return null, in which case no code runs.
                case EvalTask.RESOURCE_NOTIFICATION:
                {
                    // resource arrived or failed to load - run the element's
                    // resource notification handler
                    Application containingApp = (Application) task._oData1;
                    MultiElement resourceElement = (MultiElement) task._oData2;
                    int resourceNotificationEventType = task._intData1;
                    actionApp = containingApp;
                    actionCode = resourceElement.resourceNotification(this, resourceNotificationEventType);

                    break;
                }
                // Stores the result in the RemoteObject and notifies waiting listeners first.
                // Successful content of an active object then also goes to the device.
                case EvalTask.URL_READ_COMPLETE:
                {
                    // data has been read from URL (or from persistence cache)
                    // and should be cached and handed off to appropriate
                    // recipient
                    ro = (RemoteObject) task._oData1;
                    result = task._oData2;
                    ro.setContent(result);
                    notifyResourceListeners(ro);

                    // Failed reads and inactive entries are not passed to the device.
                    if (result != BROKEN_RES && ro.isActive())
                    {
                        _device.handleResource(ro);
                    }

                    break;
                }
                // _eventData holds the accelerator name for the handlers. When no application
                // handles the key and it is the F1 key, the player goes back through
                // unloadApplication.
                case EvalTask.KEY_SELECT_EVENT:
                {
                    // user event - call on.key(<key-id>)
                    _eventData = task._oData1;
                    
                    if (runKeySelectEventHandler((Integer) task._oData2))
                    {
                        isValidationRequired = true;
                    }
                    else if (((Integer) task._oData2).intValue() == getKeyMapValue(ACCEL_F1))
                    {
                        unloadApplication();
                    }
                    
                    break;
                }
                // Ignored when no editor is bound. Otherwise the committed text is stored, the
                // binding is cleared, and the key is offered to the key handlers.
                case EvalTask.EDIT_COMMIT:
                {
                    // commit the edited text, then run the key handler
                    if (_editElement != null)
                    {
                        char[] editText = (char[]) task._oData1;
                        _editElement.setEditVariableStringValue(this, this._editElementContainingApp, editText);
                        clearEdit(_editElement);
                        runKeySelectEventHandler((Integer) task._oData2);
                        isValidationRequired = true;
                    }
                    break;
                }
                // The low 16 bits hold x and the high 16 bits hold y, each read as a signed short.
                // Example: x = -5 and y = 300 pack as 0x012CFFFB and unpack back to -5 and 300.
                case EvalTask.MOUSE_SELECT_EVENT:
                {
                    // user event - mouse click at packed x/y coordinates
                    int[] mouseCoordinates = new int[2];
                    mouseCoordinates[0] = (short) task._intData1;
                    mouseCoordinates[1] = (short) (task._intData1 >> 0x10);
                    if (runMouseSelectEventHandler(mouseCoordinates))
                    {
                        isValidationRequired = true;
                    }
                    break;
                }
                // Uses the same packing as mouse events. _oData3 carries the movement type, and
                // _oData1 carries the hotspot tag, which is null for moves and on-select events.
                case EvalTask.POINTER_EVENT:
                {
                    // pointer event: x, y and movement type
                    int[] params = new int[3];
                    params[0] = (short) task._intData1;
                    params[1] = (short) (task._intData1 >> 0x10);
                    Integer move_type = (Integer)task._oData3; 
                    params[2] = move_type;
                    
                    // Kept until the next pointer task replaces it, so handlers read the tag
                    // through PROP_STR_RTF_HOTSPOT.
                    _propRTFHotspot = (String)task._oData1;
                    if (runPointerEventHandler(params))
                        isValidationRequired = true;
                    
                    break;
                }
                // Key up and down, sound and request events share this path; _eventData gives
                // handlers the chars that came with the event, or null.
                case EvalTask.NON_SELECT_EVENT:
                {
                    _eventData = task._oData1;
                    final int what = task._intData1;
                    // call script associated with non-select (e.g.,
                    // onmodal or onreturn) event along with provided
                    // data (could be null)
                    if (runNonSelectEventHandler(what))
                        isValidationRequired = true;

                    break;
                }
                // Removes the top application, collects, stops both threads and notifies the
                // device. Returns early, so no repaint follows.
                case EvalTask.QUIT:
                {
                    if (_app != null)
                        removeApp(_app, true);
                    
                    _app = null;
                    
                    cgc_ifScheduled();
                    
                    // The state becomes SHUTDOWN, so the next take in evalLoop returns null, and
                    // the reader exits once readerStop wakes it.
                    workerStop();
                    readerStop();
                    
                    _device.notifyStopped();
                    
                    return;
                }
                default:
                {
                    throw new RuntimeException();
                }
                } // switch

                // Any task that names an application marks validation. A handler Code runs through
                // evalBlock and an offset through evalExpression. The stack is cleared in every
                // branch, so a failed script leaves no operands behind.
                if (actionApp != null)
                {
                    if (actionCode != null)
                    {
                        try
                        {
                            evalBlock(actionApp, actionCode);
                        }
                        finally
                        {
                            _eventData = null;
                            clearStack();
                        }
                    }
                    else if (-1 != actionOffs)
                    {
                        try
                        {
                            evalExpression(actionApp, actionOffs);
                        }
                        finally
                        {
                            _eventData = null;
                            clearStack();
                        }
                    }
                    else
                    {
                        _eventData = null;
                        clearStack();
                    }
                    
                    isValidationRequired = true;
                }
                // Copied and zeroed while still under the lock, so later additions go into a fresh
                // box.
                px1 = _dirtyRectLeft;
                py1 = _dirtyRectTop;
                pw = (_dirtyRectRight - _dirtyRectLeft);
                ph = (_dirtyRectBottom - _dirtyRectTop);
                
                _dirtyRectLeft = 0;
                _dirtyRectTop = 0;
                _dirtyRectRight = 0;
                _dirtyRectBottom = 0;
            }

            // Validate Edit box might cause another event (clear edit).
            if (isValidationRequired)
            {
                // Function key labels are sent to the device only when one actually changed.
                boolean bUpdate = validateFunctionKeys();
                if (bUpdate)
                {
                    updateFunctionKeys();
                }
                
                validateEdit();
            }
            
            // An empty box, with zero width or height, skips the repaint.
            if (pw > 0 && ph > 0)
            {
                _device.repaintNow(px1, py1, pw, ph);
            }
            
            // Collection runs after painting, and only when something called scheduleGC.
            cgc_ifScheduled();
        }
        catch (final Throwable ex)
        {
            showError("Eval Error", ex);
        }
    }

    /**
     * Offers the key to applications from the last in _appList to the first; the first one that
     * handles it ends the search.
     */
    private boolean runKeySelectEventHandler(Integer keyCode)
    {
        int iApp = _appList.size();

        while (iApp-- > 0)
        {
            Application app = (Application) _appList.elementAt(iApp);

            if (app.runKeySelectEventHandler(this, keyCode))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects hit candidates from every application, last to first, into three parallel vectors.
     * It then offers the click to the candidates from the last collected to the first, until one
     * handles it.
     */
    private boolean runMouseSelectEventHandler(int[] mouseCoordinates)
    {
        Vector candidateElements = new Vector(1);
        Vector eventElements = new Vector(1);
        Vector containingApps = new Vector(1);
        
        { // begin block to determine mouse hit candidates
            int iApp = _appList.size();
            
            while (iApp-- > 0)
            {
                Application app = (Application) _appList.elementAt(iApp);
                
                app.getMouseHitCandidates(this, mouseCoordinates, candidateElements,
                        eventElements, containingApps);
            } // end while loop
        } // end block to determine mouse hit candidates
        
        { // begin mouse target selection
            int iCandidate = candidateElements.size();
            
            while (iCandidate-- > 0)
            {
                DisplayElement candidate = (DisplayElement) candidateElements.elementAt(iCandidate);
                
                if (candidate.runMouseSelectEventHandler(this, (Application) containingApps.elementAt(iCandidate),
                        (EventElement) eventElements.elementAt(iCandidate), mouseCoordinates))
                {
                    return true;
                }
            } // end while loop
        } // end mouse target selection
        
        return false;
    }
    
    /**
     * params holds x, y and the movement type. Updates the pointer state and absolute position,
     * then offers the event to applications from last to first.
     */
    private boolean runPointerEventHandler(int[] params)
    {
        if (params[2] == 0)
        {
            this._onPointerState = true;
        }
        else if (params[2] == 1)
        {
            this._onPointerState = false;
        }
        
        this._onPointerX_ABS = params[0];
        this._onPointerY_ABS = params[1];
        
        int iApp = _appList.size();

        while (iApp-- > 0)
        {
            Application app = (Application) _appList.elementAt(iApp);

            if (app.runPointerEventHandler(this, params))
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Recorded during pointer dispatch. The getters return whatever was set last, or null before
     * the first call.
     */
    void setPointerTargetDetails(DisplayElement displayElement, EventElement eventElement, Application containingApp)
    {
        _pointerTargetDisplayElement = displayElement;
        _pointerTargetEventElement = eventElement;
        _pointerTargetContainingApp = containingApp;
    }

    DisplayElement getPointerTargetDisplayElement()
    {
        return _pointerTargetDisplayElement;
    }

    EventElement getPointerTargetEventElement()
    {
        return _pointerTargetEventElement;
    }

    Application getPointerTargetContainingApp()
    {
        return _pointerTargetContainingApp;
    }

    /**
     * Makes PROP_INT_POINTER_EVENT_TYPE report e_type until runTask clears _eventData.
     */
    void setPointerMovementType(int e_type)
    {
        this._eventData = new Integer(e_type);
    }

    void setPointerCoordinates(final int x_ABS, final int y_ABS, final int x_REL, final int y_REL)
    {
        _onPointerX_ABS = x_ABS;
        _onPointerY_ABS = y_ABS;
        _onPointerX_REL = x_REL;
        _onPointerY_REL = y_REL;
    }
    
    void setOnSelectTargetDisplayElement(DisplayElement target)
    {
        _onSelectTargetDisplayElement = target;
    }
    
    DisplayElement getOnSelectTargetDisplayElement()
    {
        return _onSelectTargetDisplayElement;
    }
    
    /**
     * Same last-to-first search as for key events, with the event code in place of a key.
     */
    private boolean runNonSelectEventHandler(int what)
    {
        int iApp = _appList.size();
        
        while (iApp-- > 0)
        {
            Application app = (Application) _appList.elementAt(iApp);
            
            if (app.runNonSelectEventHandler(this, what))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Entries stay in the table until deregistered.
     */
    void registerCodeOwnerForExportedViewState(final ViewState exportedViewState, Application codeOwner)
    {
        _codeOwnerForExportedViewState.put(exportedViewState, codeOwner);
    }

    void deregisterCodeOwnerForExportedViewState(final ViewState exportedViewState)
    {
        _codeOwnerForExportedViewState.remove(exportedViewState);
    }

    Application codeOwnerForExportedViewState(final ViewState exportedViewState)
    {
        return (Application) _codeOwnerForExportedViewState.get(exportedViewState);
    }
    
    /**
     * A positive delay queues the action with newState as sponsor, so cancelling that state's
     * tasks drops it. A delay of zero or less runs the action at once on the current thread.
     */
    void dispatchTransitionAction(final Application app,
            final ViewState newState, final int delay, final Code action)
    {
        if (delay > 0)
        {
            final EvalTask task = new EvalTask(EvalTask.DELAYED_TRANSITION_SCRIPT_EXECUTION,
                    newState, app, action, null, 0);
            queueDelayedTask(task, delay);
        }
        else
        {
            evalBlock(app, action);
        }
    }
    
    /**
     * Pops the call's arguments into the function's parameters before evaluating the body.
     */
    void evalFunction(final Application app, final Code code)
    {
        code.popArguments(this, app, this);
        
        evalBlock(app, code);
    }

    /**
     * Runs from the code's offset up to OP_RET, then lets the code clean up its locals.
     */
    void evalBlock(final Application app, final Code code)
    {
        evalExpression(app, code.getOffset());
        
        code.cleanup(this, app, this);
    }

    /**
     * Interprets app's bytecode from pc until OP_RET. Each byte is read as signed; bit 3 decides
     * whether the untyped switch or the typed switch below handles it, and an unknown opcode
     * throws RuntimeException.
     */
    void evalExpression(final Application app, int pc)
    {
        final byte[] bcode = app.getBytes();
        
        int ttt;
        int pc0;
        int num_args;
        
        for (int inst = 0;;)
        {
            inst = bcode[pc++];
            
            // untyped instructions
            if ((inst & MASK_OP_TYPED) == 0)
            {
                switch (inst)
                {
                case OP_RET:
                    return;
                // Example: immediate bytes 00 00 01 2C push 300.
                case OP_PUSH:
                    if (_stackPoint == _stackLength)
                    {
                        stackResize();
                    }
                    // 32-bit big-endian immediate
                    ttt = (bcode[pc++] & 0xff) << 24;
                    ttt |= (bcode[pc++] & 0xff) << 16;
                    ttt |= (bcode[pc++] & 0xff) << 8;
                    ttt |= bcode[pc++] & 0xff;
                    _istack[_stackPoint++] = ttt;
                    continue;
                case OP_PUSHB:
                    if (_stackPoint == _stackLength)
                    {
                        stackResize();
                    }
                    // Sign-extended, so the byte 0xFF pushes -1.
                    _istack[_stackPoint++] = bcode[pc++]; // signed byte immediate
                    continue;
                // Booleans go to _ostack as the shared objects; the int slot at the same index is
                // left as it was.
                case OP_PUSHT:
                    if (_stackPoint == _stackLength)
                    {
                        stackResize();
                    }
                    _ostack[_stackPoint++] = BOOLEAN_TRUE;
                    continue;
                case OP_PUSHF:
                    if (_stackPoint == _stackLength)
                    {
                        stackResize();
                    }
                    _ostack[_stackPoint++] = BOOLEAN_FALSE;
                    continue;
                // pushReference grows the stack itself, unlike the inline capacity checks above.
                case OP_PUSHN:
                    pushReference(InterfaceReference.NULL_INSTANCE);
                    continue;
                case OP_ADD:
                    _istack[_stackPoint - 2] = _istack[_stackPoint - 2]
                            + _istack[_stackPoint - 1];
                    --_stackPoint;
                    continue;
                // Example: pushing 3 and then 10 leaves 10 - 3 = 7, because the top value is the
                // left operand. DIV and MOD use the same order.
                case OP_SUB:
                    _istack[_stackPoint - 2] = _istack[_stackPoint - 1]
                            - _istack[_stackPoint - 2];
                    --_stackPoint;
                    continue;
                case OP_MULT:
                    _istack[_stackPoint - 2] = _istack[_stackPoint - 2]
                            * _istack[_stackPoint - 1];
                    --_stackPoint;
                    continue;
                // Integer division truncates toward zero. A zero divisor throws
                // ArithmeticException, which runTask reports.
                case OP_DIV:
                    _istack[_stackPoint - 2] = _istack[_stackPoint - 1]
                            / _istack[_stackPoint - 2];
                    --_stackPoint;
                    continue;
                case OP_MOD:
                    _istack[_stackPoint - 2] = _istack[_stackPoint - 1]
                            % _istack[_stackPoint - 2];
                    --_stackPoint;
                    continue;
                // Keeps the smaller of the two ints; MAX below keeps the larger.
                case OP_MIN:
                    ttt = _istack[_stackPoint - 2];
                    _istack[_stackPoint - 2] = (_istack[_stackPoint - 1] < ttt) ? _istack[_stackPoint - 1]
                            : ttt;
                    --_stackPoint;
                    continue;
                case OP_MAX:
                    ttt = _istack[_stackPoint - 2];
                    _istack[_stackPoint - 2] = (_istack[_stackPoint - 1] > ttt) ? _istack[_stackPoint - 1]
                            : ttt;
                    --_stackPoint;
                    continue;
                // The Boolean result replaces the lower operand's _ostack slot.
                case OP_EQ:
                    _ostack[_stackPoint - 2] = ((_istack[_stackPoint - 2] == _istack[_stackPoint - 1]) ? BOOLEAN_TRUE
                            : BOOLEAN_FALSE);
                    --_stackPoint;
                    continue;
                // True when the top value is less than the one beneath it. Example: pushing 5 and
                // then 2 tests 2 < 5, which is true.
                case OP_LT:
                    _ostack[_stackPoint - 2] = ((_istack[_stackPoint - 1] < _istack[_stackPoint - 2]) ? BOOLEAN_TRUE
                            : BOOLEAN_FALSE);
                    --_stackPoint;
                    continue;
                case OP_GT:
                    _ostack[_stackPoint - 2] = ((_istack[_stackPoint - 1] > _istack[_stackPoint - 2]) ? BOOLEAN_TRUE
                            : BOOLEAN_FALSE);
                    --_stackPoint;
                    continue;
                // True only when both operands are BOOLEAN_TRUE by identity. The vacated top slot
                // is set to null.
                case OP_AND:
                    _ostack[_stackPoint - 2] = (((BOOLEAN_TRUE == _ostack[_stackPoint - 1]) && (BOOLEAN_TRUE == _ostack[_stackPoint - 2])) ? BOOLEAN_TRUE
                            : BOOLEAN_FALSE);
                    _ostack[_stackPoint - 1] = null;
                    --_stackPoint;
                    continue;
                case OP_OR:
                    _ostack[_stackPoint - 2] = (((BOOLEAN_TRUE == _ostack[_stackPoint - 1]) || (BOOLEAN_TRUE == _ostack[_stackPoint - 2])) ? BOOLEAN_TRUE
                            : BOOLEAN_FALSE);
                    _ostack[_stackPoint - 1] = null;
                    --_stackPoint;
                    continue;
                // Anything other than BOOLEAN_FALSE, including null, becomes false.
                case OP_NOT:
                    _ostack[_stackPoint - 1] = ((BOOLEAN_FALSE == _ostack[_stackPoint - 1]) ? BOOLEAN_TRUE
                            : BOOLEAN_FALSE);
                    continue;
                // Pops a reference and pushes true when it names no component. popReference reads
                // a null slot as the null reference.
                case OP_NULL:
                {
                    InterfaceReference ih = popReference();
                    boolean result = (ih.getComponent() == null) ? true : false;
                    _ostack[_stackPoint++] = result ? BOOLEAN_TRUE : BOOLEAN_FALSE;
                    continue;
                }
                // A byte operand reaches only constants 0 to 255; LOADCI reaches the others
                // through an int operand.
                case OP_LOADC:
                    if (_stackPoint == _stackLength)
                    {
                        stackResize();
                    }

                    _ostack[_stackPoint++] = app.getString(bcode[pc++] & 0xff);
                    continue;
                case OP_LOADCI:
                    num_args = _istack[--_stackPoint];
                    _ostack[_stackPoint++] = app.getString(num_args);
                    continue;
                // Example: with pc at 20 after the offset byte, an offset of -5 continues at 15.
                case OP_JMP:
                    ttt = bcode[pc++]; // decode with signed extend
                    pc += ttt;
                    continue;
                // The offset is read before the pop, so pc is already past it whether or not the
                // jump is taken.
                case OP_JMPF:
                    ttt = bcode[pc++]; // decode with signed extend
                    if (!popBoolean())
                    {
                        pc += ttt;
                    }
                    continue;
                // Indirect jumps take a full-int offset from _istack.
                case OP_JMPI:
                    ttt = _istack[--_stackPoint];
                    pc += ttt;
                    continue;
                case OP_JMPFI:
                    ttt = _istack[--_stackPoint];
                    if (!popBoolean())
                    {
                        pc0 = pc;
                        pc0 += ttt;
                        pc = pc0;
                    }
                    continue;
                // Each of the three operand bytes is read as signed, giving the range -128 to 127.
                // FIREI takes full ints from _istack instead.
                case OP_FIRE:
                {
                    // fire ifx.handler(args): ordinal, argument count, interface id
                    ttt = bcode[pc++];
                    num_args = bcode[pc++];
                    int ifxId = bcode[pc++];
                    fireEvent(app, ifxId, ttt, num_args);
                    continue;
                }
                case OP_FIREI:
                {
                    // stack order is ordinal, argument count, interface id
                    ttt = _istack[--_stackPoint];
                    num_args = _istack[--_stackPoint];
                    int ifxId = _istack[--_stackPoint];
                    fireEvent(app, ifxId, ttt, num_args);
                    continue;
                }
                case OP_NOP:
                {
                    // do nothing
                    continue;
                }
                default:
                {
                    throw new RuntimeException();
                }
                }
            }

            // typed instructions
            switch (inst & MASK_OP)
            {
            // Typed instructions: inst & MASK_OP gives the family. For example, CALL read as -120
            // masks back to 0x88.
            case OP_POP:
            {
                pop();
                continue;
            }
            // The low three bits name the operand type. A string is already on the stack and is
            // left as it is; array, void and other types throw.
            case OP_STRNG:
            {
                final int num = inst & MASK_TYPE;
                
                if (num == TYPE_INT)
                {
                    pushStringNoResize(String.valueOf(popInt()).toCharArray());
                }
                else if (num == TYPE_STRING)
                {
                    // null operation.
                }
                else if (num == TYPE_BOOLEAN)
                {
                    pushStringNoResize(String.valueOf(popBoolean()).toCharArray());
                }
                else if (num == TYPE_HANDLE)
                {
                    // A live reference prints as its component, then ':', then the interface id.
                    // The null reference prints only String.valueOf of its component.
                    final InterfaceReference reference = popReference();
                    final Component instance = reference.getComponent();
                    
                    if (!InterfaceReference.NULL_INSTANCE.equals(reference))
                    {
                        pushStringNoResize((instance + ":" + reference.getInterfaceId()).toCharArray());
                    }
                    else
                    {
                        pushStringNoResize(String.valueOf(instance).toCharArray());
                    }
                }
                else
                {
                    throw new RuntimeException();
                }
                continue;
            }
            // The variable index is an unsigned byte operand, or an int popped from _istack for
            // the indirect form; app.pushOntoStackFromVariable then performs the push.
            case OP_LOADV:
            case OP_LOADVI:
                ttt = (inst & MASK_OP_IND) != 0 ? popInt()
                        : (bcode[pc++] & 0xff);
                app.pushOntoStackFromVariable(this, ttt, this);
                continue;
            // The application pops the top value and stores it in variable ttt.
            case OP_STORE:
            case OP_STOREI:
                ttt = (inst & MASK_OP_IND) != 0 ? popInt()
                        : (bcode[pc++] & 0xff);
                app.setVariableFromStackPop(this, ttt, this, this);
                continue;
            // Clears variable ttt in the application's state.
            case OP_CLEAR:
            case OP_CLEARI:
                ttt = (inst & MASK_OP_IND) != 0 ? popInt()
                        : (bcode[pc++] & 0xff);
                app.clearStateVariable(this, ttt, this);
                continue;
            case OP_CALL:
            case OP_CALLI:
            case OP_CALLS:
            case OP_CALLSI:
                if ((inst & MASK_OP_IND) != 0)
                {
                    ttt = popInt();
                    num_args = popInt();
                }
                else
                {
                    ttt = bcode[pc++] & 0xff;
                    num_args = bcode[pc++] & 0xff;
                }

                // Clearing the indirect bit turns CALLI into CALL and CALLSI into CALLS, so one
                // test covers both forms.
                if (((inst & MASK_OP) & ~MASK_OP_IND) == OP_CALL)
                {
                    // local application functions
                    Code fncode = app.getCodeForFunction(ttt);
                    
                    // A wrong argument count throws before any argument is popped.
                    if (fncode.getArgCount() != num_args)
                    {
                        throw new RuntimeException();
                    }
                    
                    // An exported function runs in the application that registered it, so its
                    // variables resolve there.
                    Application fnApp = (Application) _appForExportedFunction.get(fncode);
                    
                    if (fnApp == null)
                    {
                        fnApp = app;
                    }
                    
                    evalFunction(fnApp, fncode);
                }
                else
                {
                    // system functions
                    switch (ttt)
                    {

                    // Strings are appended in pop order, so the value on top comes first. Example:
                    // "a" on top of "b" yields "ab".
                    case FUNCTION_STRCAT:
                    {
                        final StringBuffer sbuf = new StringBuffer();
                        for (int i = 0; i < num_args; ++i)
                        {
                            sbuf.append(popString());
                        }
                        
                        pushString(stringBufferToCharArray(sbuf));
                        continue;
                    }
                    // Pushes true when both strings hold the same characters, and also when both
                    // are null.
                    case FUNCTION_STREQ:
                    {
                        char[] string1 = popString();
                        char[] string2 = popString();
                        pushBoolean(charArraysEqual(string1, string2));
                        continue;
                    }
                    case FUNCTION_STRLEN:
                    {
                        pushInt(popString().length);
                        continue;
                    }
                    // Milliseconds since the start of the day the player was created.
                    case FUNCTION_MSEC:
                    {
                        pushInt(currentTimeMillis(_startDate));
                        continue;
                    }
                    // Pops a seed and pushes the generator's next value; a seed of 0 is treated as
                    // 1.
                    case FUNCTION_SRAND:
                    {
                        pushInt(srand(popInt()));
                        continue;
                    }
                    case FUNCTION_URL_ENCODE:
                    {
                        pushString(_device.urlEncode(new String(popString())).toCharArray());
                        continue;
                    }
                    // The URL is resolved against the calling application's URL. Once decoded, the
                    // new application replaces the top one, and the old URL goes onto the history
                    // stack.
                    case FUNCTION_LOAD_APP:
                    {
                        char[] url = parseURL(app.getURL(), popString());
                        
                        prepareContent(url, new Application(this, url), true);
                        continue;
                    }
                    case FUNCTION_UNLOAD_APP:
                    {
                        unloadApplication();
                        continue;
                    }
                    // Like LOAD_APP, but marked as a refresh, so the replaced application's URL is
                    // not added to the history.
                    case FUNCTION_REPLACE_APP:
                    {
                        char[] url = parseURL(app.getURL(), popString());
                        Application replacement = new Application(this, url);
                        
                        replacement.setRefresh(true);
                        
                        prepareContent(url, replacement, true);
                        continue;
                    }
                    // Pops the name, then the URL, then a priority only when more than two
                    // arguments were passed; the priority defaults to 0. The partition becomes a
                    // child of the calling application.
                    case FUNCTION_LOAD_PART:
                    {
                        char[] partitionName = popString();
                        char[] partitionURL = parseURL(app.getURL(), popString());
                        int prior = (num_args > 2) ? popInt() : 0;
                        
                        Application partition = new Application(this, partitionURL, app, partitionName, prior, (byte) 1);
                        
                        prepareContent(partitionURL, partition, true);
                        continue;
                    }
                    // Removes the caller's child partition with that name; an unknown name does
                    // nothing.
                    case FUNCTION_UNLOAD_PART:
                    {
                        char[] partitionName = popString();
                        unloadPartition(app, partitionName);
                        continue;
                    }
                    // A top-level caller unloads as UNLOAD_APP does, while a partition asks its
                    // parent to remove it.
                    case FUNCTION_UNLOAD_SELF:
                    {
                        Application parent = app.getParent();
                        if (parent == null)
                        {
                            unloadApplication();
                        }
                        else
                        {
                            unloadPartition(parent, app.getName());
                        }
                        continue;
                    }
                    // Creates the cache entry and starts the read without a user count. The entry
                    // therefore sits in the inactive list, where trimming can evict it.
                    case FUNCTION_PREFETCH:
                    {
                        String sUrl = new String(parseURL(app.getURL(), popString()));
                        
                        // Start caching without holding a user reference
                        getRemoteObject(sUrl, false, null,true);
                        continue;
                    }
                    // Pops the string, the start and the end, and clamps the end to the length.
                    // Example: "hello" with 1 and 3 gives "el"; 1 and 99 gives "ello"; 3 and 3
                    // gives an empty string.
                    case FUNCTION_SUBSTRING:
                    {
                        char[] string = popString();
                        // -- zero based indexing in script
                        int index0 = popInt();
                        int index1 = popInt();
                        char[] result = null;
                        if (index0 < 0 || index0 >= index1 || index0 >= string.length || index1 < 0)
                        {
                            result = new char[0];
                        }
                        else
                        {
                            if (index1 > string.length)
                            {
                                index1 = string.length;
                            }
                            result = new char[index1 - index0];
                            System.arraycopy(string, index0, result, 0, index1 - index0);
                        }
                        pushString(result);
                        continue;
                    }
                    // Text that does not parse, including empty text, pushes 0.
                    case FUNCTION_STRING2INT:
                    {
                        char[] string = popString();
                        try
                        {
                            pushInt(Integer.valueOf(new String(string)));
                        }
                        catch (final NumberFormatException ex)
                        {
                            pushInt(0);
                        }
                        continue;
                    }
                    // Pushes the character code at the zero-based index; an index outside the
                    // string throws from the array access.
                    case FUNCTION_STR_CHAR_AT:
                    {
                        char[] string = popString();
                        // -- zero based indexing in script
                        int index = popInt();
                        pushInt(string[index]);
                        continue;
                    }
                    // Selection, pointer and instance-count ids are answered from player state;
                    // every other id goes to the device.
                    case FUNCTION_GET_INT_PROP:
                    {
                        
                        int prop_id = popInt();
                        
                        switch (prop_id)
                        {
                        case PROP_INT_ONSELECT_X_ABS:
                            pushInt(_onSelectX_ABS);
                            continue;
                        case PROP_INT_ONSELECT_Y_ABS:
                            pushInt(_onSelectY_ABS);
                            continue;
                        case PROP_INT_ONSELECT_X_REL:
                            pushInt(_onSelectX_REL);
                            continue;
                        case PROP_INT_ONSELECT_Y_REL:
                            pushInt(_onSelectY_REL);
                            continue;
                            
                        case PROP_INT_SYSTEM_INSTANCES:
                            pushInt(_components.size());
                            continue;
                        
                        case PROP_INT_POINTER_X_ABS:
                            pushInt(this._onPointerX_ABS);
                            continue;
                        case PROP_INT_POINTER_Y_ABS:
                            pushInt(this._onPointerY_ABS);
                            continue;
                        case PROP_INT_POINTER_X_REL:
                            pushInt(this._onPointerX_REL);
                            continue;
                        case PROP_INT_POINTER_Y_REL:
                            pushInt(this._onPointerY_REL);
                            continue;
                        case PROP_INT_POINTER_STATE:
                            pushInt(_onPointerState == true ? 1 : 0);
                            continue;
                        case PROP_INT_POINTER_EVENT_TYPE:
                            pushInt(_eventData instanceof Integer ? ((Integer)_eventData).intValue() : -1);
                            continue;
                            
                        default:
                            {
                                pushInt(_device.getIntProperty(prop_id));
                                continue;
                            }
                        }
                    }
                    case FUNCTION_GET_STR_PROP:
                    {
                        int prop_id = popInt();
                        switch (prop_id)
                        {
                        // Pushes an empty string when the last pointer up or down task brought no
                        // hotspot tag.
                        case PROP_STR_RTF_HOTSPOT:
                            if (_propRTFHotspot == null) pushString(EMPTY_STRING);
                            else push(_propRTFHotspot.toCharArray());
                            continue;
                        default:
                            String val = _device.getStringProperty(prop_id);
                            pushString(val.toCharArray());
                            continue;
                        }
                    }
                    // Pops the string, size, style and face, in that order, before measuring.
                    case FUNCTION_GET_TEXT_WIDTH:
                    {
                        char[] string = popString();
                        int size = popInt();
                        int style = popInt();
                        int face = popInt();
                        int w = _device.getTextWidth(new String(string),
                            size, style, face);
                        pushInt(w);
                        continue;
                    }
                    case FUNCTION_GET_TEXT_HEIGHT:
                    {
                        int size = popInt();
                        int style = popInt();
                        int face = popInt();
                        int h = _device.getFontHeight(size, style, face);
                        pushInt(h);
                        continue;
                    }
                    // Pops the string, width, size, style and face, in that order.
                    case FUNCTION_GET_MTEXT_HEIGHT:
                    {
                        char[] string = popString();
                        int w = popInt();
                        int size = popInt();
                        int style = popInt();
                        int face = popInt();
                        int h = _device.getMultilineTextHeight(new String(string), w, size,
                            style, face);
                        pushInt(h);
                        continue;
                    }
                    case FUNCTION_GET_BOOL_PROP:
                    {
                        boolean result = _device.getBooleanProperty(popInt());
                        pushBoolean(result);
                        continue;
                    }
                    // The target is resolved against the calling application's URL before the
                    // device opens it.
                    case FUNCTION_BROWSE_TO:
                    {
                        char[] url = parseURL(app.getURL(),popString());
                        _device.browseTo(new String(url));
                        continue;
                    }
                    case FUNCTION_PHONE_TO:
                    {
                        _device.phoneTo(new String(popString()));
                        continue;
                    }
                    case FUNCTION_DISCARD:
                    {
                        char[] url = popString();
                        
                        if (charArraysEqual(DISCARD_ALL.toCharArray(), url))
                        {
                            cacheClear();
                        }
                        else
                        {
                            if (!String.valueOf(url).startsWith("*"))
                            {
                                url = parseURL(app.getURL(), url);
                            }
                            
                            cacheRemove(url);
                        }
                        
                        // also remove from persistent storage
                        queueRead(new String(url), READER_DISCARD);
                        continue;
                    }
                    // Writes the string to the Android log at verbose level, under the tag TRACE.
                    case FUNCTION_TRACE:
                    {
                        char[] string = popString();
                        Log.v("TRACE", new String(string));
                        continue;
                    }
                    // Pushes false, and reports an error, when the device fails to load the bag.
                    case FUNCTION_BAG_LOAD:
                    {
                        pushBoolean(bagLoad(new String(popString())));
                        continue;
                    }
                    // Pops the bag name, the key and then the string value. Pushes false when the
                    // bag is not open or the key is negative.
                    case FUNCTION_BAG_SET_STRING:
                    {
                        pushBoolean(bagSet(new String(popString()), popInt(), new String(
                            popString())));
                        continue;
                    }
                    case FUNCTION_BAG_SET_INT:
                    {
                        pushBoolean(bagSet(new String(popString()), popInt(), new Integer(
                            popInt())));
                        continue;
                    }
                    case FUNCTION_BAG_SET_BOOL:
                    {
                        pushBoolean(bagSet(new String(popString()), popInt(), (popBoolean() ? BOOLEAN_TRUE
                                : BOOLEAN_FALSE)));
                        continue;
                    }
                    // Pops the name and key, then a default when three arguments were given. The
                    // stored value is used only if it has the matching type; otherwise the
                    // default, or an empty string, is pushed.
                    case FUNCTION_BAG_GET_STRING:
                    {
                        Object val = bagGet(new String(popString()), popInt());
                        char[] cs = ((num_args == 3) ? popString() : EMPTY_STRING);
                        if (val instanceof String)
                        {
                            cs = ((String) val).toCharArray();
                        }
                        pushString(cs);
                        continue;
                    }
                    case FUNCTION_BAG_GET_INT:
                    {
                        Object val = bagGet(new String(popString()), popInt());
                        int i = ((num_args == 3) ? popInt() : 0);
                        if (val instanceof Integer)
                        {
                            i = ((Integer) val).intValue();
                        }
                        pushInt(i);
                        continue;
                    }
                    // Thanks to the short-circuit &&, the default is popped only when there are
                    // three arguments. A stored value that is not one of the shared Booleans
                    // leaves the default in place.
                    case FUNCTION_BAG_GET_BOOL:
                    {
                        Object val = bagGet(new String(popString()), popInt());
                        boolean b = ((num_args == 3) && popBoolean());
                        if (val == BOOLEAN_TRUE)
                        {
                            b = true;
                        }
                        else if (val == BOOLEAN_FALSE)
                        {
                            b = false;
                        }
                        pushBoolean(b);
                        continue;
                    }
                    case FUNCTION_BAG_STORE:
                    {
                        pushBoolean(bagStore(new String(popString())));
                        continue;
                    }
                    case FUNCTION_BAG_REMOVE_KEY:
                    {
                        pushBoolean(bagRemoveKey(new String(popString()), popInt()));
                        continue;
                    }
                    case FUNCTION_BAG_REMOVE:
                    {
                        pushBoolean(bagRemove(new String(popString())));
                        continue;
                    }
                    case FUNCTION_BAG_CLOSE:
                    {
                        pushBoolean(bagClose(new String(popString())));
                        continue;
                    }
                    // Asks the device, unlike the static isSupported of this class.
                    case FUNCTION_IS_SUPPORTED:
                    {
                        boolean result = _device.isSupported(popInt());
                        pushBoolean(result);
                        continue;
                    }
                    // Consumes the name and always pushes false.
                    case FUNCTION_IS_EXTENSION_AVAILABLE:
                    {
                        popString();
                        pushBoolean(false);
                        continue;
                    }
                    case FUNCTION_CURRENT_DATE:
                    {
                        pushInt(currentDate());
                        continue;
                    }
                    // For the two known positions, a non-null _eventData is returned as chars.
                    // Other positions, or no data, give an empty string.
                    case FUNCTION_GET_STR_EVENT_DATA:
                    {
                        final int pos = popInt();
                        
                        final char[] data = (
                            _eventData != null &&
                            (pos == EVENT_STR_REQUEST_URL ||
                            pos == EVENT_STR_ONKEY)
                            ? (char[])_eventData
                            : EMPTY_STRING
                        );
                        
                        pushString(data);
                        continue;
                    }
                    // An unknown name gives a reference whose component is null. The reference
                    // carries interface id -1 until CAST_INTERFACE produces one with a real id.
                    case FUNCTION_CREATE_INSTANCE:
                    {
                        final String componentNameAsString = new String(popString()); 
                        final Component instance = createComponentInstance(componentNameAsString);
                        InterfaceReference reference = new InterfaceReference(instance, -1);
                        pushReference(reference);
                        continue;
                    }
                    // Pushes a null component unless the running application is a component
                    // instance.
                    case FUNCTION_GET_SELF:
                    {
                        Application application = app.isComponentInstance() ? app : null;
                        InterfaceReference reference = new InterfaceReference(application, -1);
                        pushReference(reference);
                        continue;
                    }
                    // Pops the reference and then the interface name. True when the component
                    // exists and exposes that interface.
                    case FUNCTION_INSTANCE_OF:
                    {
                        final InterfaceReference reference = popReference();
                        final char[] interfaceName = popString();
                        final Component instance = reference.getComponent();
                        boolean isInstanceOf = (
                            instance != null &&
                            instance.getInterfaceId(interfaceName) >= 0
                        );
                        pushBoolean(isInstanceOf);
                        continue;
                    }
                    // Yields NULL_INSTANCE when the component is null or lacks the interface, and
                    // otherwise a reference that carries the interface id.
                    case FUNCTION_CAST_INTERFACE:
                    {
                        final InterfaceReference reference = popReference();
                        final char[] interfaceName = popString();
                        final Component instance = reference.getComponent();
                        final int interfaceId = instance != null ? instance.getInterfaceId(interfaceName) : -1;
                        final InterfaceReference cast = (
                            -1 == interfaceId ? 
                                InterfaceReference.NULL_INSTANCE : 
                                    new InterfaceReference(instance, interfaceId));
                        pushReference(cast);
                        continue;
                    }
                    // Compares components by identity, so two casts of one instance to different
                    // interfaces still count as the same instance.
                    case FUNCTION_IS_SAME_INSTANCE:
                    {
                        final InterfaceReference reference1 = popReference();
                        final InterfaceReference reference2 = popReference();
                        final Component instance1 = reference1.getComponent();
                        final Component instance2 = reference2.getComponent();
                        boolean isSameInstance = (instance1 == instance2);
                        pushBoolean(isSameInstance);
                        continue;
                    }
                    // Pops the variable index, then num_args - 1 new dimension sizes. Example:
                    // three arguments give a list of two sizes.
                    case FUNCTION_RESIZE_ARRAY:
                    {
                        final int varIndex = popInt();
                        int[] newDim = new int[num_args - 1];
                        for (int i = 0; i < num_args - 1; i++)
                        {
                            // Read new dimension array
                            newDim[i] = popInt();
                        }
                        app.resizeArray(this, varIndex, newDim, this);
                        continue;
                    }
                    // Pops the variable index and then the dimension whose length is pushed.
                    case FUNCTION_GET_ARRAY_LENGTH:
                    {
                        final int varIndex = popInt();
                        final int dimensionIndex = popInt();
                        final int length = app.getArrayLength(this, varIndex, dimensionIndex);
                        pushInt(length);
                        continue;
                    }
                    default:
                    {
                        throw new RuntimeException();
                    }
                    } // switch func
                }
                continue;
            // The reference popped after the operands selects the component, and the call context
            // runs the function and pushes its result. A NullPointerException during the call
            // becomes a RuntimeException.
            case OP_CALLC:
            case OP_CALLCI:
            {
                // component function.(args)
                if ((inst & MASK_OP_IND) != 0)
                {
                    ttt = popInt();
                    num_args = popInt();
                }
                else
                {
                    ttt = bcode[pc++] & 0xff;
                    num_args = bcode[pc++] & 0xff;
                }
                
                final InterfaceReference ih = popReference();
                final PlayerComponentCallContext callContext = new PlayerComponentCallContext(this, app);
                
                try
                {
                    callContext.callAndPushResult(ih, ttt);
                }
                catch (final NullPointerException e)
                {
                    throw new RuntimeException();
                }
                
                continue;
            }
            }
            // Typed families without a case end up here.
            throw new RuntimeException();
        }
    }
    
    /**
     * OP_CALL looks up the registered owner when a function is called.
     */
    void registerCodeOwnerForExportedFunction(final Code exportedFunction,
            Application app)
    {
        _appForExportedFunction.put(exportedFunction, app);
    }
    
    void deregisterCodeOwnerForExportedFunction(final Object exportedFunction)
    {
        _appForExportedFunction.remove(exportedFunction);
    }

    /**
     * Decodes bytecode into app and places it. A parentless application sends the unload key to
     * the current top application, removes it, may record its URL, and becomes _app. A partition
     * replaces any sibling with the same name under its parent. Returns false without touching the
     * application list when decoding fails.
     */
    private boolean decodeLoad(final Application app, final byte[] data)
    {
        byte[] xdata = data;

        if (decodeByteCode(app, xdata))
        {
            final Application parent = app.getParent();
            if (parent == null)
            {
                if (this._app != null)
                {
                    // The unload key reaches the outgoing application's handlers before it is
                    // removed; processKeyPress runs them synchronously on this thread.
                    processKeyPress(getKeyMapValue(ACCEL_UNLOAD));
                    
                    removeApp(this._app, true);
                    if (!app.isRefresh())
                    {
                        _history.addElement(this._app.getURL());
                    }
                }
                this._app = app;
            }
            else
            {
                unloadPartition(parent, app.getName());
                parent.addChildPartition(app);
            }
            
            // insert keeping the list ordered by application order
            int j = _appList.size();
            
            // Scans back past entries with a larger order, so the new entry lands after all
            // entries of equal order. Example: orders 0,1,1,3 and a new order of 1 insert at index
            // 3, giving 0,1,1,1,3.
            while (--j >= 0)
            {
                if(app.getOrder() < ((Application)_appList.elementAt(j)).getOrder())
                    continue;
                
                break;
            }
            
            _appList.insertElementAt(app, ++j);
            return true;
        }
        return false;
    }

    /**
     * Detaches the named child from parent and removes it from the application list without
     * top-level cleanup.
     */
    private void unloadPartition(Application parent, char[] name)
    {
        final Application part = parent.removeChildPartition(new String(name));
        if (part != null)
        {
            removeApp(part, false);
        }
    }

    /**
     * Lets the application release its own resources, drops it from _appList, and schedules a
     * collection.
     */
    void removeApp(Application app, boolean topLevel)
    {

        app.removeYourself(this, topLevel);

        _appList.removeElement(app);

        scheduleGC();
    }

    /**
     * Goes back: reloads the most recent history URL as a refresh, so it is not pushed again, or
     * quits when the history is empty.
     */
    private void unloadApplication()
    {
        char[] url;
        Application app;

        final int size = _history.size() - 1;
        if (size >= 0)
        {
            url = (char[]) _history.elementAt(size);
            _history.removeElementAt(size);

            app = new Application(this, url);
            app.setRefresh(true);
            prepareContent(url, app, true);
        }
        else
        {
            queueQuit();
        }
        scheduleGC();
    }
    
    /**
     * Requests url on behalf of listener; decode makes the reader run decodeContent on the fetched
     * bytes. Returns the shared cache entry.
     */
    RemoteObject prepareContent(final char[] url, final Object listener,
            boolean decode)
    {
        return prepareContent(new String(url), listener, decode);
    }
    
    public RemoteObject prepareContent(final String url, final Object listener,
            boolean decode)
    {
        return getRemoteObject(url, true, listener, decode);
    }

    /**
     * Drops listener's interest in res. When the user count reaches zero, a pending read is
     * cancelled for MultiElement and ImageElement listeners. The entry is then evicted if a
     * MultiElement held it or its read was cancelled; otherwise it becomes the newest inactive
     * entry and the inactive list is trimmed to _cacheLen.
     */
    public void unprepareContent(RemoteObject res, Object listener)
    {
        removeResourceListener(res, listener);
        boolean wasTask = (listener instanceof MultiElement);
        boolean cancelled = false;

        if (res.decrCount(wasTask) == 0) // user count drops to zero
        {
            final String url = res.getURL();

            if (wasTask)
            {
                cancelled = cancelRead(res);
            }
            else if (listener instanceof ImageElement)
            {
                cancelled = cancelRead(res);
            }

            // Only the entry still registered under its URL is affected; an entry that has since
            // been replaced is left alone.
            if (_cacheMap.get(url) == res)
            {
                if (wasTask || cancelled)
                {
                    removeOneObjectFromCaches(url);
                }
                else
                {
                    // insert this item into inactiveCache
                    _inactiveCacheMap.insertElementAt(res, 0);
                    // check size of cache and trim if necessary
                    cacheListTrim(_cacheLen);
                }
            }
        }
    }
    
    /**
     * Builds a standalone entry that is not placed in _cacheMap. Its read is locked into the
     * persistent store and reports start, success or failure to listener.callback together with
     * id. The check below reports at once when content is already present.
     */
    public RemoteObject fetchAndHold(String url, Component listener, int id)
    {
        RemoteObject ro = new RemoteObject(url, false);
        
        ro.setPCLFetchOnly(true);
        ro.setLockInPersistentCache(true);
        ro.setFetchListener(listener);
        ro.setID(id);
        
        queueRead(url, ro);
        
        // Check if the RO is in storage. Otherwise RO waits for worker thread to take it from the queue.
        if (listener != null)
        {
            Object result = ro.getContent();
            if (null != result)
            {
                if (result != BROKEN_RES)
                    listener.callback(PCL_CALLBACK_FETCHSUCCEEDED, ro.getIntegerID());
                else
                    listener.callback(PCL_CALLBACK_FETCHFAILED, ro.getIntegerID());
            }
        }

        return ro;
    }

    /**
     * Returns the cache entry for the resolved URL, creating it and queuing its read when it is
     * new. A user request raises the entry's count; a non-user request puts a new entry at the
     * front of the inactive list. Content that is already present goes to the listener at once;
     * otherwise the listener waits in _resMap.
     */
    private RemoteObject getRemoteObject(final String url, final boolean user,
            final Object listener, boolean decode)
    {
        RemoteObject ro = null;
        Object result = null;
     
        boolean resourceElement = false;
        
        // A resource element listener arrives as a pair: the MultiElement and its containing
        // Application.
        if (listener instanceof Object[] && ((Object[])listener)[0] instanceof MultiElement)
        {
            resourceElement = true;
        }
        
        final String resolvedUrl = _device.resolveRelativePath(url);
        ro = (RemoteObject) _cacheMap.get(resolvedUrl);
        
        if (ro != null) // item is in the cacheMap
        {
            if (user)
            {
                // A count rising from zero means the entry was inactive, so it leaves the inactive
                // list.
                if (ro.incrCount(resourceElement) == 0) // user count rises from zero
                {
                    // item is currently in inactiveCacheMap 
                    // remove this item from inactiveCacheMap
                    _inactiveCacheMap.removeElement(ro);
                }
            }
        }
        else
        // new item
        {
            ro = new RemoteObject(resolvedUrl, decode);
            _cacheMap.put(resolvedUrl, ro);

            if (user)
            {
                ro.incrCount(resourceElement);
            }
            else
            {
                _inactiveCacheMap.insertElementAt(ro, 0);
                cacheListTrim(_cacheLen);
            }

            // For http URLs the bundled archive copy is read synchronously, so content can be
            // available at once. The read is queued anyway, and its URL_READ_COMPLETE result later
            // replaces that content.
            String pack = archivePath(resolvedUrl);
            final String path = pack;
            if (pack != null)
            {
                InputStream in = null;
                try
                {
                    in = _device.getResourceAsStream(path);
                    if (in != null)
                    {
                        // Archive errors are ignored; the queued read in finally still runs.
                        ro.setContent(ro.isDecodeRequired() ? decodeContent(resolvedUrl, readFromStream(in)) : readFromStream(in));
                    }
                }
                catch (Throwable ig)
                {
                }
                finally
                {
                    // Queued in finally, so a fresh read happens even when the archive copy
                    // loaded.
                    queueRead(resolvedUrl, ro);
                    
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                }
            }
            else
            {
                queueRead(resolvedUrl, ro);
            }
        } // end else
        
        if (listener != null)
        {
            result = ro.getContent();
            if (null != result)
            {
                // An application listener gets nothing here when the content is a failure; only
                // success queues the decode.
                if (listener instanceof Application)
                {
                    Application app1 = (Application) listener;
                    if (result != BROKEN_RES)
                    {
                        queueForDecodeLoad(app1, (byte[]) result);
                    }
                }
                else if (resourceElement)
                {
                    // The resource element is notified through a RESOURCE_NOTIFICATION task
                    // instead of a direct call.
                    final MultiElement resourceElement2 = (MultiElement) ((Object[])listener)[0];
                    final Application containingApp = (Application) ((Object[])listener)[1];
                    notifyResource(result == BROKEN_RES ? EVENT_RESOURCE_FAIL : EVENT_RESOURCE_OK, containingApp, resourceElement2);
                }
                else if (listener instanceof Component)
                {
                    ((Component)listener).onIncomingResourceArrived(ro);
                    if (listener instanceof ResourceListener)
                    {
                        ((ResourceListener)listener).loaded(ro);
                    }
                }
                else if (listener instanceof ResourceListener)
                {
                    ((ResourceListener)listener).loaded(ro);
                }
            }
            else
            {
                // Content not present yet: notifyResourceListeners will tell the listener later.
                addResourceListener(ro, listener);
            }
        }
    
        return ro;
    }

    /**
     * The sponsor is the parent application for a partition and the player for a top-level load,
     * so cancelling a parent's tasks drops its pending partition loads.
     */
    private void queueForDecodeLoad(final Application app, final byte[] data)
    {
        Component component = null;
        component = app.getParent();
        if (component == null)
        {
            component = this;
        }
        
        queueTask(new EvalTask(EvalTask.DECODE_LOAD_APP_OR_PARTITION, component, app, data, null, 0));
    }

    /**
     * Adds the URL and its target as one pair and wakes the reader.
     */
    private void queueRead(final String url, final Object obj)
    {
        synchronized (_readList)
        {
            _readList.addElement(url);
            _readList.addElement(obj);
            _readList.notifyAll();
        }
    }

    /**
     * Finds the target's last queued pair and removes both of its entries. Returns false when the
     * reader has already taken it.
     */
    private boolean cancelRead(final Object obj)
    {
        boolean result = false;
        int i;
        synchronized (_readList)
        {
            // The target sits just after its URL, so index i - 1 is the matching URL.
            if ((i = _readList.lastIndexOf(obj)) != -1)
            {
                _readList.removeElementAt(i);
                _readList.removeElementAt(i - 1);
                result = true;
            }
        }
        return result;
    }

    /**
     * Listeners accumulate per RemoteObject in arrival order, and the same listener can be added
     * more than once.
     */
    private void addResourceListener(final RemoteObject res, final Object listener)
    {
        Vector list = (Vector) _resMap.get(res);
        if (list == null)
        {
            list = new Vector(1);
            _resMap.put(res, list);
        }
        list.addElement(listener);
    }

    /**
     * MultiElement listeners are stored inside Object[] pairs, so they are matched by the pair's
     * first element, and every such pair is removed. Any other listener removes one equal entry.
     */
    private void removeResourceListener(final RemoteObject res, final Object listener)
    {
        final Vector list = (Vector) _resMap.get(res);
        if (list != null)
        {
            if (listener instanceof MultiElement)
            {
                for (int i = list.size(); --i >= 0;)
                {
                    Object task = list.elementAt(i);
                    
                    if (task instanceof Object[])
                    {
                        if (((Object[]) task)[0] == listener)
                        {
                            list.removeElementAt(i);
                        }
                    }
                }
            }
            else
            {
                list.removeElement(listener);
            }
            
            if (list.size() == 0)
            {
                _resMap.remove(res);
            }
        }
    }

    /**
     * Removes the whole listener list before delivering, so listeners added during delivery wait
     * for the next result. Applications get unprepareContent and then a decode task or an error;
     * resource elements get a notification; components and KeyMappings get their arrival callback;
     * ResourceListeners also get loaded().
     */
    private void notifyResourceListeners(final RemoteObject res)
    {
        Vector list = (Vector) _resMap.remove(res);
        if (list != null)
        {
            final Object result = res.getContent();
            for (int i = 0, n = list.size(); i < n; ++i)
            {
                final Object task = list.elementAt(i);
                
                if (task instanceof Application)
                {
                    Application app = (Application) task;
                    // The application's interest ends once the content is delivered, which may
                    // move the entry to the inactive list.
                    unprepareContent(res, app);
                    if (result != BROKEN_RES)
                    {
                        queueForDecodeLoad(app, (byte[]) result);
                    }
                    else
                    {
                        showError("Load Error", new IOException("no application at " + res.getURL()));
                    }
                }
                else if (task instanceof Object[] && ((Object[]) task)[0] instanceof MultiElement)
                {
                    MultiElement element = (MultiElement) ((Object[]) task)[0];
                    final Application containingApp = (Application) ((Object[]) task)[1];
                    notifyResource(result == BROKEN_RES ? EVENT_RESOURCE_FAIL : EVENT_RESOURCE_OK, containingApp, element);
                }
                else if (task instanceof Component)
                {
                    ((Component)task).onIncomingResourceArrived(res);
                }
                else if (task instanceof KeyMapping)
                {
                    ((KeyMapping)task).onKeymapArrived(res);
                }
                // Checked separately, so a Component or KeyMapping that is also a ResourceListener
                // gets both calls.
                if (task instanceof ResourceListener)
                {
                    ((ResourceListener)task).loaded(res);
                }
            }
        }
    }

    /**
     * Decodes bytecode into a factory application and caches it under componentName, unless a
     * factory with that name already resolves, native ones included.
     */
    void decodeUjmlComponentFactory(
        final char[] componentName,
        final char[] sourceUrl,
        final byte[] bytecode)
    {
        Application app = new Application(
            this,
            sourceUrl,
            null,
            componentName,
            0,
            (byte) 2);
        
        if (decodeByteCode(app, bytecode))
        {
            final String componentNameAsString = new String(componentName);
            
            // getComponentFactory may load and cache a native factory, which then takes precedence
            // over this bytecode.
            if (getComponentFactory(componentNameAsString) == null)
            {
                mComponentFactories.put(componentNameAsString, app);
            }
        }
    }
    
    /**
     * An IOException during decoding returns false; any other exception passes to the caller.
     */
    private boolean decodeByteCode(Application app, byte[] bytecode)
    {
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(bytecode));
        
        boolean result = false;
        
        try
        {
            app.decode(this, in);
            result = true;
        }
        catch (final IOException ex)
        {
        }
        
        return result;
    }

    /**
     * Empties the memory cache. Entries with no users may have their bitmaps recycled; entries
     * still in use lose their content but are not recycled. The map is then emptied.
     */
    private void cacheClear()
    {
        RemoteObject ro;
        Object res;
        String s;              
        
        // visit all cached objects
        final Enumeration keys = _cacheMap.keys();
        
        while (keys.hasMoreElements())
        {
            s = (String) keys.nextElement();
            
            res = _cacheMap.get(s);
            if (res != null)
            {
                if (res instanceof RemoteObject)
                {
                    ro = (RemoteObject) res;
                               
                    if (ro.getCount() == 0)
                    {
                        removeBitmapData(ro);
                    }
                    else
                    {
                        ro.setContent(null);
                    }
                }
            }
        }
        
        _cacheMap.clear();
        cacheListTrim(0);
    }
    
    /**
     * True when the bitmap covers at least percent of the player area, or when percent is -1; a
     * percent of 0 always gives false. Example: a 240x400 bitmap on a 480x800 screen is 96000 of
     * 384000, or 25%, so it is eligible at a threshold of 25 but not at 26.
     */
    private boolean checkBitmapAreaEligibility(Bitmap b, int percent)
    {
        if (b != null && percent != 0)
        {
            int playerViewHeight = _device.getHeight();
            int playerViewWidth = _device.getWidth();
            float area_percentage_factor = (float) b.getWidth() * b.getHeight();
            int playerArea = playerViewHeight * playerViewWidth;
            
            int bitmappercent = (int)((area_percentage_factor/playerArea) * 100);
            if (bitmappercent >= percent || percent == -1)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Recycles an eligible bitmap and clears the entry's content, since a recycled Bitmap cannot
     * be drawn again.
     */
    private void removeBitmapData(RemoteObject ro)
    {
        if (ro.getContent() instanceof Bitmap)
        {
            Bitmap b = (Bitmap)ro.getContent();
            if (checkBitmapAreaEligibility(b, _bitmap_recycle_percent))
            {
                b.recycle();
                ro.setContent(null);                                
            }
        }
    }
    
    /**
     * Evicts a RemoteObject only when it has no users. Entries of any other class are removed
     * unconditionally.
     */
    private void removeOneObjectFromCaches(String s)
    {
        Object res = _cacheMap.get(s);
        if (res != null)
        {
            if (res instanceof RemoteObject)
            {
                RemoteObject ro = (RemoteObject) res;
                
                final int refcount = ro.getCount();
                if (refcount == 0)
                {
                    //Remove bitmap if small enough
                    removeBitmapData(ro);
                    
                    _cacheMap.remove(s);
                    _inactiveCacheMap.removeElement(res);
                }
            }
            else
            {
                _cacheMap.remove(s);
                _inactiveCacheMap.removeElement(res);
            }
        }
    }
    
    private void cacheRemove(final char[] data)
    {
        String s = String.valueOf(data);
        boolean match = true;
        
        if (s.startsWith("*"))
        {
            s = s.substring(1);
            discardSome(s, match);
        }
        else if (s.endsWith("*"))
        {
            s = s.substring(0, s.length() - 1);
            match = false;
            discardSome(s, match);
        }
        else
        {
            s = new String(data);
            removeOneObjectFromCaches(s);
        }
    }

    /**
     * head true matches suffixes; head false matches prefixes.
     */
    private void discardSome(final String data, final boolean head)
    {
        String s;
        
        // visit all cached objects
        final Enumeration keys = _cacheMap.keys();
        while (keys.hasMoreElements())
        {
            s = (String) keys.nextElement();
            
            if ((s.endsWith(data) && head) || (s.startsWith(data) && !head))
            {
                removeOneObjectFromCaches(s);
            }
        }
    }
    
    /**
     * Evicts every inactive entry that has no users.
     */
    private void cacheTrim()
    {
        cacheListTrim(0);
    }

    /**
     * Walks the inactive list from its end, which holds the oldest entries, down to index length.
     * Entries still in use are skipped and stay in the list. Example: 7 entries trimmed to length
     * 5 visit indexes 6 and 5.
     */
    private void cacheListTrim(final int length)
    {
        RemoteObject ro;
        String s;
        int i = this._inactiveCacheMap.size();
        
        while (--i >= length)
        {
            ro = (RemoteObject) this._inactiveCacheMap.elementAt(i);
            s = ro.getURL();
            
            removeOneObjectFromCaches(s);
        }
    }

    /**
     * Worker loop: takes due tasks until the queue returns null, on shutdown or interruption.
     */
    public void evalLoop()
    {
        while (true)
        {
            final EvalTask task = workerQueueTake();
            if (task == null)
            {
                break;
            }
            // A cancelled task has a null sponsor and is dropped.
            if (task._sponsor != null)
            {
                runTask(task);
            }
        }
    }

    /**
     * Queues the task to run now, after any tasks already due at the same time.
     */
    private void queueTask(final EvalTask newNode)
    {
        queueDelayedTask(newNode, 0);
    }

    /**
     * Inserts the task in due-time order, after existing tasks with the same or an earlier time,
     * so tasks due at the same time run first-in first-out. The worker is woken only when the task
     * becomes the first in line, since only then may its current wait be too long.
     */
    private void queueDelayedTask(final EvalTask newNode, final int delay)
    {
        final EvalTask head = _workerHead;

        synchronized (head)
        {
            int now = 0;
            // Outside STARTED the clock reads zero, matching the rebased times that workerSuspend
            // sets and the fresh epoch that workerResume starts.
            if (_state == STATE_STARTED)
            {
                now = currentTimeMillis(0) - _workerMillis;
            }
            newNode._when = now + delay;

            // find place to insert new node
            EvalTask afterNode = head;
            for (EvalTask node = afterNode._next; (node != head)
                    && (node._when <= newNode._when); node = node._next)
            {
                afterNode = node;
            }

            newNode._next = afterNode._next;
            afterNode._next = newNode;
            if (afterNode == head)
            {
                head.notifyAll();
            }
        } // end sync block
    }

    /**
     * Cancels any pending tasks that are sponsored by the specified object.
     */
    void cancelTasksSponsoredBy(final Object sponsor)
    {
        // Cancelled nodes stay linked and are discarded when evalLoop takes them.
        synchronized (_workerHead)
        {
            for (EvalTask current = _workerHead._next; current != _workerHead; current = current._next)
            {
                if (current._sponsor == sponsor)
                {
                    current._sponsor = null;
                }
            }
        }
    }

    /**
     * Blocks until the first task is due or the state becomes SHUTDOWN; while FROZEN it waits
     * without taking anything. Returns null on shutdown or interruption.
     */
    private EvalTask workerQueueTake()
    {
        final EvalTask head = _workerHead;
        synchronized (head)
        {
            try
            {
                for (;;)
                {
                    switch (_state)
                    {
                    case STATE_SHUTDOWN:
                        return null;
                    case STATE_FROZEN:
                        // wait for transition to start or shutdown
                        head.wait(1000000L);
                        break;
                    default:
                        if (head._next != head)
                        {
                            EvalTask node = head._next;
                            // A task due within 1 ms is taken now rather than waiting again.
                            final int delay = node._when
                                    - (currentTimeMillis(0) - _workerMillis);
                            if (delay <= 1)
                            {
                                head._next = node._next;
                                node._next = null;
                                return node;
                            }
                            head.wait(delay);
                        }
                        else
                        {
                            // Empty queue: waits until queueDelayedTask inserts at the front or
                            // the state changes, since both notify the head.
                            head.wait(1000000L);
                        }
                        break; // recheck state
                    }
                }
            }
            catch (final InterruptedException ex)
            {
            }
            return null;
        }
    }

    /**
     * Freezes the clock by subtracting the elapsed time from each due time. Example: a task due at
     * 5000 with 3000 elapsed becomes 2000, and after workerResume it runs 2000 ms later.
     */
    private void workerSuspend()
    {
        final EvalTask head = _workerHead;
        synchronized (head)
        {
            if (_state == STATE_STARTED)
            {
                _state = STATE_FROZEN;

                // update queued instances with remaining delay
                final int delay = currentTimeMillis(0) - _workerMillis;
                // Each remaining due time becomes relative to the new epoch that workerResume will
                // set.
                for (EvalTask node = head._next; node != head; node = node._next)
                {
                    node._when -= delay;
                }
                head.notifyAll();
            }
        }
    }

    private void workerResume()
    {
        final EvalTask head = _workerHead;
        synchronized (head)
        {
            if (_state == STATE_FROZEN)
            {
                _workerMillis = currentTimeMillis(0);
                _state = STATE_STARTED;
                head.notifyAll();
            }
        }
    }

    /**
     * Also wakes a worker waiting in workerQueueTake, so that it returns null.
     */
    private void workerStop()
    {
        final EvalTask head = _workerHead;
        synchronized (head)
        {
            _state = STATE_SHUTDOWN;
            head.notifyAll();
        }
    }

    /**
     * Grows the stacks when full, then writes the int.
     */
    public void pushInt(int value)
    {
        if (_stackPoint == _stackLength)
        {
            stackResize();
        }
        _istack[_stackPoint++] = value;
    }

    /**
     * Leaves the _ostack side of the slot as it is; int slots are never cleared.
     */
    public int popInt()
    {
        return _istack[--_stackPoint];
    }

    public void pushBoolean(boolean value)
    {
        if (_stackPoint == _stackLength)
        {
            stackResize();
        }
        _ostack[_stackPoint++] = value ? BOOLEAN_TRUE : BOOLEAN_FALSE;
    }

    /**
     * Sets the slot to null so the stack holds no stale reference. Any object other than
     * BOOLEAN_TRUE counts as false.
     */
    public boolean popBoolean()
    {
        boolean value = BOOLEAN_TRUE == _ostack[--_stackPoint];
        _ostack[_stackPoint] = null;
        return value;
    }

    /**
     * The caller must know a slot is free, as OP_STRNG does right after a pop.
     */
    private void pushStringNoResize(char[] value)
    {
        _ostack[_stackPoint++] = value;
    }

    public void pushString(char[] value)
    {
        if (_stackPoint == _stackLength)
        {
            stackResize();
        }
        pushStringNoResize(value);
    }

    public char[] popString()
    {
        char[] result = (char[]) _ostack[--_stackPoint];
        _ostack[_stackPoint] = null;
        return result;
    }

    /**
     * Doubles the capacity. It is called only when _stackPoint equals _stackLength, so 16 becomes
     * 32, then 64.
     */
    private void stackResize()
    {
        int newSize = _stackPoint * 2;
        int[] newIStack = new int[newSize];
        System.arraycopy(_istack, 0, newIStack, 0, _stackPoint);
        _istack = newIStack;
        Object[] newOStack = new Object[newSize];
        System.arraycopy(_ostack, 0, newOStack, 0, _stackPoint);
        _ostack = newOStack;
        _stackLength = newSize;
    }

    /**
     * Current stack depth.
     */
    int getEvalStackIndex()
    {
        return _stackPoint;
    }

    public void pushReference(InterfaceReference reference)
    {
        push(reference);
    }

    /**
     * A null slot, such as one holding an int, reads as the null reference and is left as it is.
     */
    public InterfaceReference popReference()
    {
        InterfaceReference reference = (InterfaceReference) _ostack[--_stackPoint];
        if (reference == null)
        {
            reference = InterfaceReference.NULL_INSTANCE;
        }
        else
        {
            _ostack[_stackPoint] = null;
        }
        return reference;
    }

    private void push(Object val)
    {
        if (_stackPoint == _stackLength)
        {
            stackResize();
        }
        _ostack[_stackPoint++] = val;
    }

    /**
     * Sets every object slot to null, not only those below _stackPoint, and resets the depth.
     */
    private void clearStack()
    {
        for (int i = _ostack.length; --i >= 0;)
        {
            _ostack[i] = null;
        }
        _stackPoint = 0;
    }

    /**
     * Drops the top slot of either type, setting its object side to null.
     */
    void pop()
    {
        _ostack[--_stackPoint] = null;
    }

    /**
     * A null object slot means the value is an int, so the int is boxed instead. Example: a slot
     * holding 7 on the int side with a null object side returns Integer 7.
     */
    public Object popBoxed()
    {
        Object o = _ostack[--_stackPoint];
        if (o != null)
        {
            _ostack[_stackPoint] = null;
        }
        else
        {
            o = new Integer(_istack[_stackPoint]);
        }
        return o;
    }

    // pops one value for every bit set in the mask
    void trimValues(int excess)
    {
        // Each pass clears the lowest set bit: 0b1011 becomes 0b1010, then 0b1000, then 0, so
        // three values are popped.
        for (; excess != 0; excess &= excess - 1)
        {
            pop();
        }
    }

    // one step of the Park-Miller minimal standard generator (Schrage's method)
    private static int srand(int seed)
    {
        if (seed == 0)
        {
            seed = 1;
        }
        // Example: seed 1 gives high 0 and low 1 and returns 16807. Seed 127773 gives high 1 and
        // low 0, which yields -2836 and becomes 2147480811 after adding M.
        int high = seed / LCG_Q;
        int low = seed % LCG_Q;
        seed = low * LCG_A - high * LCG_R;
        return seed < 0 ? seed + LCG_M : seed;
    }

    /**
     * The same array, or two nulls, counts as equal; a single null or differing lengths does not.
     */
    static final boolean charArraysEqual(char[] a, char[] b)
    {
        if (a == b)
        {
            return true;
        }
        if (a == null || b == null || a.length != b.length)
        {
            return false;
        }
        for (int i = a.length; --i >= 0;)
        {
            if (a[i] != b[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves specChars against contextChars when the spec has no ':'. A spec with a scheme is
     * returned as it is, and an empty or null spec returns the context.
     */
    public static char[] parseURL(char[] contextChars, char[] specChars)
    {
        if (specChars != null && specChars.length != 0)
        {
            // only relative URLs (without a scheme) are resolved against the context
            if (indexOf(specChars, ':', 0) == -1)
            {
                StringBuffer sbuf = new StringBuffer(contextChars.length);
                sbuf.append(contextChars);
                boolean relative = specChars[0] != '/';
                // scheme ends at the first host character after "://", so the slashes of "//" are
                // never taken as path separators.
                int scheme = indexOf(contextChars, ':', 0) + 1;
                if (scheme > 0 && '/' == contextChars[scheme] && '/' == contextChars[scheme + 1])
                {
                    scheme += 2;
                }
                if (relative)
                {
                    // When no slash follows the scheme, the whole context is kept and the spec is
                    // appended after a new '/'.
                    int i = lastIndexOf(contextChars, '/');
                    if (i >= scheme)
                    {
                        sbuf.setLength(i);
                    }
                    sbuf.append('/');
                }
                else
                {
                    // An absolute spec keeps the context only up to its first path slash.
                    int i = indexOf(contextChars, '/', scheme);
                    if (i != -1)
                    {
                        sbuf.setLength(i);
                    }
                }
                sbuf.append(specChars);
                specChars = stringBufferToCharArray(sbuf);
            }
        }
        else
        {
            specChars = contextChars;
        }
        return specChars;
    }

    private static char[] stringBufferToCharArray(StringBuffer sbuf)
    {
        int charCount = sbuf.length();
        char[] result = new char[charCount];
        sbuf.getChars(0, charCount, result, 0);
        return result;
    }

    /**
     * Returns the first index of target at or after startIndex, or -1 when there is none.
     */
    private static int indexOf(char[] chars, char target, int startIndex)
    {
        for (int i = startIndex, n = chars.length; i < n; ++i)
        {
            if (target == chars[i])
            {
                return i;
            }
        }
        return -1;
    }

    private static int lastIndexOf(char[] chars, char target)
    {
        for (int i = chars.length; --i >= 0;)
        {
            if (target == chars[i])
            {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasExtension(String s, String ext)
    {
        return hasExtension(s, ext, '?');
    }

    /**
     * Compares ext, ignoring case, with the text just before delim, or before the end when delim
     * is absent, and requires a '.' in front of it. Example: "a/b.png?x=1" with "png" is true;
     * "png" alone is false because nothing precedes the extension.
     */
    public static boolean hasExtension(String s, String ext, char delim)
    {
        int i = s.lastIndexOf(delim);
        if (i == -1)
        {
            i = s.length();
        }
        int n = ext.length();
        i -= n;
        if (i <= 0 || s.charAt(i - 1) != '.' || !s.regionMatches(true, i, ext, 0, n))
        {
            return false;
        }
        return true;
    }

    /**
     * True only when both arrays hold at least len bytes and those bytes match.
     */
    private static boolean isEqual(byte[] data1, byte[] data2, int len)
    {
        boolean result = false;
        if (data1 != null && data2 != null)
        {
            if (data1.length >= len && data2.length >= len)
            {
                result = true;
                for (int i = 0; i < len && result; i++)
                {
                    if (data1[i] != data2[i])
                    {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each signature test compares only the leading bytes with a fixed table.
     */
    public static boolean isPNG(byte[] data)
    {
        byte[] bytePNGSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        return isEqual(data, bytePNGSignature, bytePNGSignature.length);
    }

    public static boolean isGIF(byte[] data)
    {
        byte[] byteGIFSignature = {71, 73, 70};
        return isEqual(data, byteGIFSignature, byteGIFSignature.length);
    }

    public static boolean isJPG(byte[] data)
    {
        byte[] byteJPGSignature = {-1, -40};
        return isEqual(data, byteJPGSignature, byteJPGSignature.length);
    }

    public static boolean isMID(byte[] data)
    {
        byte[] byteMIDSignature = {77, 84, 104, 100, 0, 0, 0, 6};
        return isEqual(data, byteMIDSignature, byteMIDSignature.length);
    }

    public static boolean isMLD(byte[] data)
    {
        byte[] byteMLDSignature = {109, 101, 108, 111};
        return isEqual(data, byteMLDSignature, byteMLDSignature.length);
    }

    /**
     * The frame check needs more than four bytes; shorter data can still match through the tag
     * test.
     */
    public static boolean isMP3(byte[] data)
    {
        boolean result;
        // MPEG frame sync, otherwise an ID3 tag
        if (data.length > 4 && -1 == data[0] && 0xe0 == (data[1] & 0xe0))
        {
            result = true;
        }
        else
        {
            byte[] byteID3Signature = {73, 68, 51};
            result = isEqual(data, byteID3Signature, byteID3Signature.length);
        }
        return result;
    }

    /**
     * The first four bytes are compared with the same table that isWAV uses, so data accepted here
     * is also accepted by isWAV. Bytes 8 to 11 are what tell the two apart.
     */
    public static boolean isQCP(byte[] data)
    {
        boolean result = false;
        byte[] byteQCP03Signature = {82, 73, 70, 70};
        boolean isRiff = isEqual(data, byteQCP03Signature, byteQCP03Signature.length);
        if (isRiff && data.length >= 12 && data[8] == 81 && data[9] == 76 && data[10] == 67 && data[11] == 77)
        {
            result = true;
        }
        return result;
    }

    public static boolean isWAV(byte[] data)
    {
        byte[] byteWAVSignature = {82, 73, 70, 70};
        return isEqual(data, byteWAVSignature, byteWAVSignature.length);
    }

    // Path of the resource inside the application archive, or null for non-http URLs
    static String archivePath(String url)
    {
        int i = url.indexOf(':') + 1;
        if (i != 0)
        {
            if (!url.startsWith("http"))
            {
                url = null;
            }
            else
            {
                if (url.startsWith("//", i))
                {
                    i += 2;
                }
                i = url.indexOf('/', i);
                if (i == -1)
                {
                    url = null;
                }
                else
                {
                    int j = url.indexOf('?', i);
                    if (j == -1)
                    {
                        j = url.length();
                    }
                    url = url.substring(i, j);
                }
            }
        }
        return url;
    }

    /**
     * Returns null when the URL has no archive path or the archive does not contain it. The stream
     * is closed even when reading fails.
     */
    private byte[] readFromArchive(String url) throws Exception
    {
        byte[] data = null;
        String path = archivePath(url);
        if (path != null)
        {
            InputStream in = _device.getResourceAsStream(path);
            if (in != null)
            {
                try
                {
                    data = readFromStream(in);
                }
                finally
                {
                    in.close();
                }
            }
        }
        return data;
    }

    /**
     * Reads to the end of the stream in 128-byte chunks. available() only sizes the initial
     * buffer, which is at least 512 bytes.
     */
    public static byte[] readFromStream(InputStream in) throws IOException
    {
        byte[] buf = new byte[128];
        ByteArrayOutputStream out;
        if (in.available() > 512)
        {
            out = new ByteArrayOutputStream(in.available());
        }
        else
        {
            out = new ByteArrayOutputStream(512);
        }
        for (;;)
        {
            int n = in.read(buf);
            if (n == -1)
            {
                return out.toByteArray();
            }
            out.write(buf, 0, n);
        }
    }

    public static final boolean isRespectingCacheHeaders()
    {
        return respectCacheHeaders;
    }

    public static final boolean isCachingSSLData()
    {
        return cacheSSLResponse;
    }

    /**
     * Reader thread. It repeatedly takes the oldest URL and target. For READER_DISCARD it removes
     * the URL from storage; otherwise it reads and optionally decodes the data, posts start, OK or
     * failure events, and queues a URL_READ_COMPLETE task. It exits at SHUTDOWN or on
     * interruption.
     */
    @Override
    public void run()
    {
        for (;;)
        {
            String url;
            Object obj;

            try
            {
                synchronized (_readList)
                {
                    for (;;)
                    {
                        // Checked each time the thread wakes; readerStop triggers a wake after
                        // shutdown.
                        if (_state == STATE_SHUTDOWN)
                        {
                            return; // don't waste computing
                        }
                        if (!_readList.isEmpty())
                        {
                            break;
                        }
                        _readList.wait();
                    }
                    // Pairs are taken in the order queued: the URL first, then its target.
                    url = (String) _readList.elementAt(0);
                    _readList.removeElementAt(0);
                    obj = _readList.elementAt(0);
                    _readList.removeElementAt(0);
                }
            }
            catch (final InterruptedException ex)
            {
                break;
            }
            
            RemoteObject target = null;
            if (obj instanceof RemoteObject)
            {
                target = (RemoteObject)obj;
            }
            
            boolean bPCLFetchOnly = false;
            boolean bLockInCache = false;
            
            try
            {
                if (target != null)
                {
                    bPCLFetchOnly = target.getPCLFetchOnly();
                    bLockInCache = target.getLockInPersistentCache();
                }
                
                // Discards only touch persistent storage and send no events.
                if (obj == READER_DISCARD)
                {
                    _device.spRemove(url);
                    continue;
                }
                
                // The URL chars become _eventData for the request handlers.
                queueEvent(EVENT_REQUEST_START, url.toCharArray());
                
                if (bPCLFetchOnly)
                {
                    if (null != target)
                    {
                        target.getFetchListener().callback(PCL_CALLBACK_FETCHSTARTED, target.getIntegerID());
                    }
                }
                
                // Memory is checked under the player lock, since cacheTrim changes maps the worker
                // also uses.
                synchronized (this)
                {
                    releaseMemory(false);
                }
                
                Object data = null;
                try
                {
                    // Decoding follows the flag the cache entry was created with, so a URL
                    // requested both with and without decoding keeps its first choice.
                    if (target.isDecodeRequired())
                    {
                        data = decodeContent(url, read(url, bLockInCache));
                    }
                    else
                    {
                        data = read(url, bLockInCache);
                    }
                    
                    queueEvent(EVENT_REQUEST_OK, url.toCharArray());
                    
                    if (bPCLFetchOnly)
                    {
                        if (null != target)
                        {
                            target.getFetchListener().callback(PCL_CALLBACK_FETCHSUCCEEDED, target.getIntegerID());
                        }
                    }
                }
                finally
                {
                    // A failure leaves data null, so the entry is completed with BROKEN_RES and
                    // listeners see a failure; the exception still reaches the catch below.
                    if (data == null)
                    {
                        data = BROKEN_RES;
                    }
                    
                    queueUrlReadCompletion(target, data);
                }
            }
            catch (final Throwable ex)
            {
                // A locked item that could not be persisted. The request event reports OK while
                // the fetch listener is told the fetch failed; the entry has already been
                // completed with BROKEN_RES.
                if ("uiePCF".equals(ex.getMessage()))
                {
                    // the item could not be stored in the persistent cache
                    queueEvent(EVENT_REQUEST_OK, url.toCharArray());
                    
                    if (bPCLFetchOnly)
                    {
                        if (null != target)
                        {
                            target.getFetchListener().callback(PCL_CALLBACK_FETCHFAILED, target.getIntegerID());
                        }
                    }
                    
                    continue;
                }            
                
                queueEvent(EVENT_REQUEST_FAIL, url.toCharArray());
                
                if (bPCLFetchOnly)
                {
                    if (null != target)
                    {
                        target.getFetchListener().callback(PCL_CALLBACK_FETCHFAILED, target.getIntegerID());
                    }
                }
            }
        }
    }

    /**
     * Returns the content for url: the persisted copy, or failing that the archive copy. When
     * cache headers mark it expired, or it is missing, the network is asked, with the stored
     * validators when headers are respected. A fetched response is persisted unless the URL
     * contains _nocache or no-store applies, and a package is split into its items instead.
     * Returned data has the cache headers removed when headers are respected.
     */
    private byte[] read(String url, boolean isLocked) throws Exception
    {
        byte[] data = _device.spGet(url);
        if (data == null)
        {
            data = readFromArchive(url);
        }
        byte[] resultData = null;
        String noCache = null;
        String expires = null;
        String etag = null;
        
        // Stored copies carry the headers as prefixes, which are removed one after another: ETag
        // first, then TTL, then no-cache.
        if (respectCacheHeaders)
        {
            // strip the cache control headers stored with the cached copy
            resultData = data;
            if (data != null)
            {
                StringBuffer buff = new StringBuffer();
                data = HttpCacheControlHelper.removeCacheControl(data, HttpCacheControlHelper.ETAG_BYTES, buff);
                if (buff.length() > 0)
                {
                    etag = buff.toString();
                    buff.delete(0, buff.length());
                }
                data = HttpCacheControlHelper.removeCacheControl(data, HttpCacheControlHelper.TTL_BYTES, buff);
                if (buff.length() > 0)
                {
                    expires = buff.toString();
                    buff.delete(0, buff.length());
                }
                data = HttpCacheControlHelper.removeCacheControl(data, HttpCacheControlHelper.NO_CACHE_BYTES, buff);
                if (buff.length() > 0)
                {
                    noCache = buff.toString();
                }
                // A no-cache value other than exactly no-store is treated as an expiry time.
                if (noCache != null && !noCache.equals("no-store"))
                {
                    expires = noCache;
                }
            }
            // Expired content is kept in resultData for a possible 304, and the fetch below is
            // forced.
            if (expires != null && HttpCacheControlHelper.isExpired(expires))
            {
                resultData = data;
                data = null;
            }
        }
        
        if (data == null)
        {
            StringBuffer urlBuff = new StringBuffer(url);
            if (respectCacheHeaders)
            {
                if (noCache != null)
                {
                    urlBuff.insert(0, '}').insert(0, noCache).insert(0, "{!NOCACHE ");
                }
                if (expires != null)
                {
                    urlBuff.insert(0, '}').insert(0, expires).insert(0, "{!TTL ");
                }
                if (etag != null)
                {
                    urlBuff.insert(0, '}').insert(0, etag).insert(0, "{!ETAG ");
                }
            }
            data = _device.readUrl(urlBuff.toString());
            boolean noStore = false;
            if (respectCacheHeaders)
            {
                StringBuffer buff = new StringBuffer();
                byte[] newData = HttpCacheControlHelper.removeCacheControl(data, HttpCacheControlHelper.ETAG_BYTES, buff);
                if (buff.length() > 0)
                {
                    etag = buff.toString();
                }
                newData = HttpCacheControlHelper.removeCacheControl(newData, HttpCacheControlHelper.TTL_BYTES, buff);
                if (buff.length() > 0)
                {
                    expires = buff.toString();
                }
                newData = HttpCacheControlHelper.removeCacheControl(newData, HttpCacheControlHelper.NO_CACHE_BYTES, buff);
                if (buff.length() > 0)
                {
                    noCache = buff.toString();
                }
                // no-store anywhere in the no-cache value blocks storage of this response.
                noStore = noCache != null && noCache.length() > 0 && noCache.indexOf("no-store") != -1;
                
                // A bare 304 marker means the content has not changed. The old content is reused
                // with the new headers prepended in reverse, so ETag ends up first, matching the
                // stripping order above.
                if (newData.length == HttpCacheControlHelper.HTTP_RESPONSE_CODE_304.length
                        && isEqual(newData, HttpCacheControlHelper.HTTP_RESPONSE_CODE_304,
                                HttpCacheControlHelper.HTTP_RESPONSE_CODE_304.length))
                {
                    // not modified: reuse the cached copy with the new headers
                    data = resultData;
                    if (noCache != null)
                    {
                        data = HttpCacheControlHelper.prependCacheControl(data, HttpCacheControlHelper.NO_CACHE_BYTES, noCache.getBytes());
                    }
                    if (expires != null)
                    {
                        data = HttpCacheControlHelper.prependCacheControl(data, HttpCacheControlHelper.TTL_BYTES, expires.getBytes());
                    }
                    if (etag != null)
                    {
                        data = HttpCacheControlHelper.prependCacheControl(data, HttpCacheControlHelper.ETAG_BYTES, etag.getBytes());
                    }
                }
                else if (noStore)
                {
                    // A no-store response is returned but not persisted.
                    data = newData;
                    resultData = null;
                }
                else
                {
                    // resultData is what the caller receives, while data, which still carries the
                    // headers, is what gets persisted.
                    resultData = newData;
                }
            }
            else if (!cacheSSLResponse)
            {
                // Without header handling and with CacheSSL off, a no-cache marker is stripped and
                // blocks storage. With CacheSSL on, the response is stored and returned unchanged.
                StringBuffer buff = new StringBuffer();
                data = HttpCacheControlHelper.removeCacheControl(data, HttpCacheControlHelper.NO_CACHE_BYTES, buff);
                noStore = buff.length() > 0;
            }
            
            // cacheData keeps the response with its headers for spPut.
            byte[] cacheData = data;
            if (respectCacheHeaders && resultData != null)
            {
                data = resultData;
            }
            
            // A failed spPut matters only for locked items, where it throws uiePCF.
            if (url.indexOf("_nocache") == -1 && !noStore)
            {
                boolean bPutSucceeded = true;
                // A package is split into its items, which pkgDecompose stores; its default item
                // becomes the returned data.
                if (pkgIsPackage(data))
                {
                    data = pkgDecompose(url.toCharArray(), new DataInputStream(new ByteArrayInputStream(data)));
                }
                else
                {
                    bPutSucceeded = _device.spPut(url, cacheData);
                }
                if (!bPutSucceeded && isLocked)
                {
                    throw new Exception("uiePCF");
                }
            }
        }
        
        // Locking happens even when the data came from storage without a fetch.
        if (isLocked)
        {
            _device.spLock(url);
        }
        return data;
    }

    /**
     * Content shorter than four bytes, or without the marker, is decoded by the device.
     */
    private Object decodeContent(String url, byte[] bs) throws Exception
    {
        // compiled bytecode ("ujbc") is passed through undecoded
        if (bs.length < 4 || bs[0] != 'u' || bs[1] != 'j' || bs[2] != 'b' || bs[3] != 'c')
        {
            return _device.decodeContent(url, bs);
        }
        return bs;
    }

    // variable length unsigned value, 7 bits per byte, high bit marks continuation
    private int decodeUnsigned(DataInputStream in) throws IOException
    {
        // Example: the bytes 0x81 0x05 give 1, then (1 << 7) | 5 = 133. A single byte below 0x80
        // is its own value.
        byte b = in.readByte();
        int value = b & 0x7f;
        while ((b & 0x80) != 0)
        {
            b = in.readByte();
            value = value << 7 | b & 0x7f;
        }
        return value;
    }

    /**
     * Checks only the first four bytes against the package header, without reading further.
     */
    private boolean pkgIsPackage(byte[] data)
    {
        return data != null && data.length >= 4 && data[0] == -126 && data[1] == -6 && data[2] == 89 && data[3] == -77;
    }

    /**
     * Reads a package: header fields, an item table of names, positions and lengths, then the
     * content. Every item except the default one is stored under its name resolved against the
     * package URL, unless a copy is already stored. The default item is stored under the package
     * URL itself and returned; the result is null when defid names no item.
     */
    byte[] pkgDecompose(char[] thisPackageURL, DataInputStream dat) throws Exception
    {
        if (PKG_MAGIC != dat.readInt())
        {
            throw new IOException();
        }
        // One field is skipped before the version check; after the version, only defid and nitems
        // are kept from the fields that follow.
        decodeUnsigned(dat);
        if (PKG_VERSION != decodeUnsigned(dat))
        {
            throw new IOException();
        }
        decodeUnsigned(dat);
        // defid is the index of the item that is returned as the package's own content.
        int defid = decodeUnsigned(dat);
        dat.readUTF();
        decodeUnsigned(dat);
        int nitems = decodeUnsigned(dat);
        // The item count may not exceed the remaining bytes, which bounds the size of the table
        // arrays.
        if (nitems < 0 || nitems > dat.available())
        {
            throw new IOException();
        }
        char[][] itemNames = new char[nitems][];
        int[] itemPositions = new int[nitems];
        int[] itemLengths = new int[nitems];
        int cContentBytes = 0;
        
        for (int i = 0; i < nitems; ++i)
        {
            decodeUnsigned(dat);
            itemNames[i] = dat.readUTF().toCharArray();
            itemPositions[i] = decodeUnsigned(dat);
            itemLengths[i] = decodeUnsigned(dat);
            cContentBytes += itemLengths[i];
            decodeUnsigned(dat);
        }
        
        // Marks the start of the content so each item can be read by resetting and skipping to its
        // offset; the whole item table must be read before this point.
        dat.mark(cContentBytes);
        final int contentAvailable = dat.available();
        char[] defaultItem = null;
        byte[] defaultData = null;
        
        for (int i = 0; i < nitems; ++i)
        {
            // Rejects negative values and items that end past the content. Example: with 100
            // content bytes, position 90 and length 20 throw.
            if (itemPositions[i] < 0 || itemLengths[i] < 0
                    || itemPositions[i] > contentAvailable
                    || itemLengths[i] > contentAvailable - itemPositions[i])
            {
                throw new IOException();
            }
            // Every item is read again from the mark, so items may appear in any order within the
            // content.
            dat.reset();
            if (dat.skipBytes(itemPositions[i]) != itemPositions[i])
            {
                throw new IOException();
            }
            byte[] data = new byte[itemLengths[i]];
            dat.readFully(data);
            char[] url = parseURL(thisPackageURL, itemNames[i]);
            // Existing stored copies are kept, so a package does not overwrite items that are
            // already persisted.
            if (i != defid)
            {
                if (_device.spGet(new String(url)) == null)
                {
                    _device.spPut(new String(url), data);
                }
            }
            else
            {
                defaultData = data;
                defaultItem = thisPackageURL;
            }
        }
        
        if (defaultData != null && _device.spGet(new String(defaultItem)) == null)
        {
            _device.spPut(new String(defaultItem), defaultData);
        }
        return defaultData;
    }

    private String parsePackageURL(String context, String spec)
    {
        if (spec != null && spec.length() != 0)
        {
            if (spec.indexOf(':') == -1)
            {
                StringBuffer sbuf = new StringBuffer(context);
                int scheme = context.indexOf(':') + 1;
                if (scheme > 0 && context.startsWith("//", scheme))
                {
                    scheme += 2;
                }
                int i = context.lastIndexOf('/');
                if (i >= scheme)
                {
                    sbuf.setLength(i);
                }
                sbuf.append('/');
                // skip leading dots and slashes of the spec
                for (i = 0; i < spec.length() && (spec.charAt(i) == '.' || spec.charAt(i) == '/'); i++)
                {
                }
                sbuf.append(spec.substring(i));
                spec = sbuf.toString();
            }
        }
        else
        {
            spec = context;
        }
        return spec;
    }

    public int pcacheGetAvailableSpace()
    {
        return _device.spGetAvailableSpace();
    }

    /**
     * The URL is resolved against the top application's URL, so a top application must be loaded.
     */
    public boolean pcacheItemLock(String url)
    {
        return _device.spLock(new String(parseURL(_app.getURL(), url.toCharArray())));
    }

    public void pcacheItemUnlock(String url)
    {
        _device.spUnlock(new String(parseURL(_app.getURL(), url.toCharArray())));
    }

    /**
     * Rounds up to a multiple of 4: 6 becomes 8, and 8 stays 8.
     */
    private static int forceAlign(long x)
    {
        return (int) ((x + ALIGN_TO - 1L) & ALIGN_MASK);
    }

    /**
     * Replaces any open bag with the same name. A null result from the device, or a file with
     * another version, opens as an empty bag.
     */
    public boolean bagLoad(String name)
    {
        try
        {
            _bags.put(name, bagDecode(_device.bagLoad(name)));
            return true;
        }
        catch (Exception ex)
        {
            showError("bagLoad " + name, ex);
            return false;
        }
    }

    /**
     * Returns null for a bag that is not open, for a negative or out-of-range key, and for a
     * removed key.
     */
    public Object bagGet(String name, int key)
    {
        Vector bag = (Vector) _bags.get(name);
        return (bag != null && key >= 0 && key < bag.size()) ? bag.elementAt(key) : null;
    }

    /**
     * Grows the bag to fit the key, leaving new gaps null. Example: setting key 5 in an empty bag
     * gives size 6.
     */
    public boolean bagSet(String name, int key, Object value)
    {
        Vector bag = (Vector) _bags.get(name);
        if (bag != null && key >= 0)
        {
            if (key >= bag.size())
            {
                bag.setSize(key + 1);
            }
            bag.setElementAt(value, key);
            return true;
        }
        return false;
    }

    /**
     * Succeeds for any non-negative key of an open bag, even one beyond its size.
     */
    private boolean bagRemoveKey(String name, int key)
    {
        Vector bag = (Vector) _bags.get(name);
        if (bag != null && key >= 0)
        {
            if (key < bag.size())
            {
                bag.setElementAt(null, key);
            }
            return true;
        }
        return false;
    }

    /**
     * Encodes the whole bag and hands it to the device; errors are reported and return false.
     */
    public synchronized boolean bagStore(String name)
    {
        Vector bag = (Vector) _bags.get(name);
        if (bag != null)
        {
            try
            {
                _device.bagStore(name, bagEncode(bag));
                return true;
            }
            catch (Exception ex)
            {
                showError("bagStore " + name, ex);
            }
        }
        return false;
    }

    /**
     * Closes the in-memory bag before deleting its stored file.
     */
    public boolean bagRemove(String name)
    {
        try
        {
            bagClose(name);
            _device.bagRemove(name);
            return true;
        }
        catch (Exception ex)
        {
            showError("bagRemove " + name, ex);
            return false;
        }
    }

    /**
     * Forgets the in-memory bag without storing it, so unsaved changes are lost.
     */
    public boolean bagClose(String name)
    {
        _bags.remove(name);
        return true;
    }

    // Bag file: little-endian version, entry count, then key/type/value entries
    private static byte[] bagEncode(Vector bag) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        // DataOutputStream writes big-endian, so each value is byte-reversed first and ends up
        // little-endian in the file.
        out.writeShort(reversedShort(PBAG_FILE_VERSION));
        
        // Null keys are not written; this first pass counts the entries for the header.
        int n = bag.size();
        int count = 0;
        for (int key = 0; key < n; key++)
        {
            if (bag.elementAt(key) != null)
            {
                count++;
            }
        }
        out.writeShort(reversedShort(count));
        
        for (int key = 0; key < n; key++)
        {
            Object obj = bag.elementAt(key);
            if (obj != null)
            {
                out.writeShort(reversedShort(key));
                if (obj == BOOLEAN_FALSE)
                {
                    out.writeShort(reversedShort(T_BOOLEAN));
                    out.writeShort(reversedShort(0));
                }
                else if (obj == BOOLEAN_TRUE)
                {
                    out.writeShort(reversedShort(T_BOOLEAN));
                    out.writeShort(reversedShort(1));
                }
                else if (obj instanceof Integer)
                {
                    int val = ((Integer) obj).intValue();
                    out.writeShort(reversedShort(T_INT));
                    out.writeInt(reversedInt(val));
                }
                else
                {
                    // A string stores its length in chars, then its UTF-16LE bytes padded to a
                    // multiple of 4. Example: "abc" is 6 bytes plus 2 bytes of padding; "ab" needs
                    // no padding.
                    out.writeShort(reversedShort(T_STRING));
                    out.writeShort(reversedShort(((String) obj).length()));
                    out.write(((String) obj).getBytes("UTF-16LE"));
                    int size = ((String) obj).length() * 2;
                    int diffa = forceAlign(size) - size;
                    byte[] padding = new byte[diffa];
                    out.write(padding);
                }
            }
        }
        return baos.toByteArray();
    }

    /**
     * Rebuilds the bag by key. An unknown type tag leaves that key null.
     */
    private static Vector bagDecode(byte[] data) throws IOException
    {
        Vector bag = new Vector(1);
        if (data != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A version mismatch yields an empty bag without reading further.
            if (reversedShort(in.readShort()) == PBAG_FILE_VERSION)
            {
                int n = reversedShort(in.readShort());
                for (int i = 0; i < n; i++)
                {
                    Object o = null;
                    int key = reversedShort(in.readShort());
                    int type = reversedShort(in.readShort());
                    // Keys may arrive in any order; the vector grows to the largest key seen.
                    if (key >= bag.size())
                    {
                        bag.setSize(key + 1);
                    }
                    switch (type)
                    {
                    case T_INT:
                        o = new Integer(reversedInt(in.readInt()));
                        break;
                    case T_BOOLEAN:
                    {
                        short val = reversedShort(in.readShort());
                        o = val == 0 ? BOOLEAN_FALSE : BOOLEAN_TRUE;
                        break;
                    }
                    case T_STRING:
                    {
                        // The length is in chars and is doubled to give bytes; the padding to 4 is
                        // skipped after the text.
                        short size = reversedShort(in.readShort());
                        if (size != 0)
                        {
                            size *= 2;
                            byte[] strdata = new byte[size];
                            in.read(strdata, 0, size);
                            o = new String(strdata, "UTF-16LE");
                            int diffa = forceAlign(size) - size;
                            in.skipBytes(diffa);
                        }
                        else
                        {
                            o = new String();
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    bag.setElementAt(o, key);
                }
            }
        }
        return bag;
    }

    /**
     * Example: 10005 is 0x2715, which is written as the bytes 15 27.
     */
    private static short reversedShort(int val)
    {
        return Short.reverseBytes((short) val);
    }

    private static int reversedInt(int val)
    {
        return Integer.reverseBytes(val);
    }

    int getDefaultFontSize()
    {
        return _device.getDefaultFontSize();
    }

    /**
     * Returns the cached factory, or loads a native one by name and caches it. Returns null when
     * neither exists.
     */
    private Object getComponentFactory(String componentName)
    {
        Object factory = mComponentFactories.get(componentName);
        if (factory == null)
        {
            factory = tryLoadingNativeComponentFactory(componentName);
            if (factory != null)
            {
                mComponentFactories.put(componentName, factory);
            }
        }
        return factory;
    }

    /**
     * Maps a component name to a new native factory, or returns null for an unknown name.
     */
    private Object tryLoadingNativeComponentFactory(String componentName)
    {
        if (componentName.equals("uie_Bytes")) return new uie_BytesFactory();
        if (componentName.equals("uie_BytesWriter")) return new uie_BytesWriterFactory();
        if (componentName.equals("uie_DateSelector")) return new uie_DateSelectorFactory();
        if (componentName.equals("uie_Selector")) return new uie_SelectorFactory();
        if (componentName.equals("uie_TextBox")) return new uie_TextBoxFactory();
        if (componentName.equals("uie_PlayerEvents")) return new uie_PlayerEventsFactory();
        if (componentName.equals("com_dalvavan_Properties")) return new com_dalvavan_PropertiesFactory();
        if (componentName.equals("uie_DateTime2")) return new uie_DateTime2Factory();
        if (componentName.equals("uie_Media")) return new uie_MediaFactory();
        if (componentName.equals("uie_Alert")) return new uie_AlertFactory();
        if (componentName.equals("uie_Strings")) return new uie_StringsFactory();
        if (componentName.equals("uie_Sms")) return new uie_SmsFactory();
        if (componentName.equals("uie_Twitter")) return new uie_TwitterFactory();
        if (componentName.equals("uie_Email")) return new uie_EmailFactory();
        if (componentName.equals("uie_StatusBarNotification")) return new uie_StatusBarNotificationFactory();
        if (componentName.equals("uie_Location")) return new uie_LocationFactory();
        if (componentName.equals("uie_Vibrate")) return new uie_VibrateFactory();
        if (componentName.equals("uie_NativeMenu")) return new uie_NativeMenuFactory();
        if (componentName.equals("DataParser")) return new DataParserFactory();
        if (componentName.equals("Hash")) return new HashFactory();
        if (componentName.equals("List")) return new ListFactory();
        if (componentName.equals("uie_Dialog")) return new uie_DialogFactory();
        if (componentName.equals("uie_Switch")) return new uie_SwitchFactory();
        if (componentName.equals("uie_PathFinder")) return new uie_PathFinderFactory();
        if (componentName.equals("uie_PathRenderer")) return new uie_PathRendererFactory();
        if (componentName.equals("uie_ViewManager")) return new uie_ViewManagerFactory();
        if (componentName.equals("uie_ActivityIndicator")) return new uie_ActivityIndicatorFactory();
        if (componentName.equals("uie_WebView")) return new uie_WebViewFactory();
        if (componentName.equals("uie_YahooMapView")) return new uie_YahooMapViewFactory();
        if (componentName.equals("uie_MapView")) return new uie_MapViewFactory();
        if (componentName.equals("uie_System")) return new uie_SystemFactory();
        if (componentName.equals("ux_File")) return new ux_FileFactory();
        if (componentName.equals("ux_NavSystem")) return new ux_NavSystemFactory();
        if (componentName.equals("uie_HttpCookieMgr")) return new uie_HttpCookieMgrFactory();
        if (componentName.equals("uie_HttpCookie")) return new uie_HttpCookieFactory();
        if (componentName.equals("uie_ActionSheet")) return new uie_ActionSheetFactory();
        if (componentName.equals("uie_Picklist")) return new uie_PicklistFactory();
        return null;
    }

    /**
     * Records one lock per call; returns false when no factory exists for the name.
     */
    boolean lockComponentFactory(char[] componentName)
    {
        Object factory = getComponentFactory(new String(componentName));
        if (factory != null)
        {
            mFactoryLocks.addElement(factory);
            return true;
        }
        return false;
    }

    /**
     * Removes one lock. When none remain, the factory is dropped from the cache, and a bytecode
     * factory also removes itself.
     */
    void unlockComponentFactory(String componentName)
    {
        Object factory = getComponentFactory(componentName);
        if (factory != null)
        {
            mFactoryLocks.removeElement(factory);
            if (!mFactoryLocks.contains(factory))
            {
                mComponentFactories.remove(componentName);
                if (factory instanceof Application)
                {
                    ((Application) factory).removeYourself(this, false);
                }
            }
        }
    }

    /**
     * uie_Display returns the player itself, with no registration for collection. uie_PCache and
     * factory-made instances are added to _components so they can be collected. Returns null when
     * no factory exists.
     */
    public Component createComponentInstance(String componentName)
    {
        Component result = null;
        if (componentName.equals("uie_Display"))
        {
            result = this;
        }
        else if (componentName.equals("uie_PCache"))
        {
            result = new uie_PCache(this);
            cgc_add_component(result);
        }
        else
        {
            Object factory = getComponentFactory(componentName);
            if (factory != null)
            {
                // A bytecode factory is an Application template. The new instance runs its initial
                // action now, on the current thread, before it is returned.
                if (factory instanceof Application)
                {
                    Application instance = new Application(this, (Application) factory);
                    evalExpression(instance, instance.getActionOffs());
                    result = instance;
                }
                else
                {
                    result = ((Factory) factory).createInstance(this);
                }
                // Tracked for collection, so an instance that no script references is released at
                // the next cgc.
                cgc_add_component(result);
            }
        }
        return result;
    }

    /**
     * Only component instances may fire events; any other application throws.
     */
    void fireEvent(Application sourceInstance, int ifxId, int eventIndex, int nargs)
    {
        if (!sourceInstance.isComponentInstance())
        {
            throw new RuntimeException();
        }
        sourceInstance.fireEvent(ifxId, eventIndex, nargs, this);
    }

    /**
     * Does nothing with either argument.
     */
    public void log(String st, Throwable t)
    {
    }

    /**
     * Font and text metrics are passed to the device unchanged.
     */
    public final int _getFontHeight(int size, int style, int face)
    {
        return _device.getFontHeight(size, style, face);
    }

    public final int _getFontBaseline(int size, int style, int face)
    {
        return _device.getFontBaseline(size, style, face);
    }

    public final int _getTextWidth(String string, int size, int style, int face)
    {
        return _device.getTextWidth(string, size, style, face);
    }

    public final int _getMultilineTextHeight(String string, int width, int size, int style, int face)
    {
        return _device.getMultilineTextHeight(string, width, size, style, face);
    }

    public final int _countFittingCharacters(String string, int width, int size, int style, int face)
    {
        return _device.countFittingCharacters(string, width, size, style, face);
    }

    @Override
    public int getInterfaceId(String ifxName)
    {
        return ifxName.equals("uie_IDisplay") ? INTERFACEID_IDisplay : -1;
    }

    /**
     * Interface 0 offers two functions. Function 0 pops a reference, then x and y, and adds the
     * component to the caller's base application display list at that position. Function 1 pops a
     * reference and removes that component. Anything else signals a script exception through the
     * context.
     */
    @Override
    public void call(int ifxId, int functionIndex, CallContext callContext)
    {
        if (ifxId != INTERFACEID_IDisplay)
        {
            callContext.signalUJMLException();
        }
        else if (functionIndex == 0)
        {
            // add a component to the caller's display list at x, y
            InterfaceReference reference = popReference();
            int x = popInt();
            int y = popInt();
            PlayerComponentCallContext pccc = (PlayerComponentCallContext) callContext;
            pccc.mCallersBaseApp.addComponentToDisplayList(this, reference.getComponent(), x, y);
        }
        else if (functionIndex == 1)
        {
            // remove a component from the caller's display list
            InterfaceReference reference = popReference();
            PlayerComponentCallContext pccc = (PlayerComponentCallContext) callContext;
            pccc.mCallersBaseApp.removeComponentFromDisplayList(this, reference.getComponent());
        }
        else
        {
            callContext.signalUJMLException();
        }
    }

    private void queueUrlReadCompletion(RemoteObject ro, Object result)
    {
        queueTask(new EvalTask(EvalTask.URL_READ_COMPLETE, this, ro, result, null, 0));
    }

    /**
     * The element is the sponsor, so cancelling the element's tasks drops the pending
     * notification.
     */
    void notifyResource(final int event, final Application containingApp, final MultiElement element)
    {
        queueTask(new EvalTask(EvalTask.RESOURCE_NOTIFICATION, element, containingApp, element, null, event));
    }

    /**
     * Non-select events are sponsored by the player, and their data becomes _eventData.
     */
    private void queueEvent(final int type, final Object data)
    {
        queueTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, data, null, null, type));
    }

    /**
     * Wakes the reader so it sees SHUTDOWN and exits.
     */
    private void readerStop()
    {
        synchronized (_readList)
        {
            _readList.notifyAll();
        }
    }

    public void notifySoundPlaying()
    {
        queueEvent(EVENT_SOUND_PLAY, null);
    }

    public void notifySoundStopped()
    {
        queueEvent(EVENT_SOUND_STOP, null);
    }

    /**
     * Player event 1 is delivered to the registered player listeners on the caller's thread.
     */
    public void notifyResize()
    {
        firePlayerEvent(1, null);
    }

    public void notifyResume()
    {
        fireUIESystemEvent(uie_System.getOnResumeEvent(), null);
    }
    
    /**
     * Queues the unload key first, so applications handle it before QUIT tears them down.
     */
    public void queueQuit()
    {
        queueKeyPress(getKeyMapValue(ACCEL_UNLOAD));
        queueTask(new EvalTask(EvalTask.QUIT, this, null, null, null, 0));
    }
    
    /**
     * Same as queueQuit, but runs on the calling thread and bypasses the worker queue.
     */
    public void processQuit()
    {
        processKeyPress(getKeyMapValue(ACCEL_UNLOAD));
        runTask(new EvalTask(EvalTask.QUIT, this, null, null, null, 0));
    }
    
    /**
     * Queued key tasks carry the accelerator name for _eventData and the key code for dispatch.
     */
    public void queueKeyPress(final int kcode)
    {
        queueTask(new EvalTask(EvalTask.KEY_SELECT_EVENT, this, _device.getAccel(kcode).toCharArray(), new Integer(kcode), null, 0));
    }
    
    public void queueKeyDown(final int kcode)
    {
        queueTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, _device.getAccel(kcode).toCharArray(), null, null, EVENT_KEY_DOWN));
    }
    
    public void queueKeyUp(final int kcode)
    {
        queueTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, _device.getAccel(kcode).toCharArray(), null, null, EVENT_KEY_UP));
    }
    
    /**
     * The process* variants run the task directly with runTask instead of queuing it.
     */
    public void processKeyPress(final int kcode)
    {
        runTask(new EvalTask(EvalTask.KEY_SELECT_EVENT, this, _device.getAccel(kcode).toCharArray(), new Integer(kcode), null, 0));
    }
    
    public void processKeyDown(final int kcode)
    {
        runTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, _device.getAccel(kcode).toCharArray(), null, null, EVENT_KEY_DOWN));
    }
    
    public void processKeyUp(final int kcode)
    {
        runTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, _device.getAccel(kcode).toCharArray(), null, null, EVENT_KEY_UP));
    }
    
    /**
     * The top application is the sponsor, so when there is no top application evalLoop skips the
     * task.
     */
    public void queueEditKeyPress(final int kcode, final String text)
    {
        queueTask(new EvalTask(EvalTask.EDIT_COMMIT, _app, text.toCharArray(), new Integer(kcode), null, 0));
    }
    
    public void queueMouseClick(int x, int y)
    {
        // Packs y into the high 16 bits and x into the low 16 bits; runTask unpacks both as signed
        // shorts.
        int xy = (y << 16) | (x & 0xffff);
        
        queueTask(new EvalTask(EvalTask.MOUSE_SELECT_EVENT, this, null, null, null, xy));
    }
    
    public void processMouseClick(int x, int y)
    {
        int xy = (y << 16) | (x & 0xffff);
        
        runTask(new EvalTask(EvalTask.MOUSE_SELECT_EVENT, this, null, null, null, xy));
    }
    
    /**
     * Kept until replaced and attached to every later pointer up and down task.
     */
    public void setHotspotTag(String sTag)
    {
        hotspotTag = sTag;
    }
    
    public void queuePointerUp(int x, int y)
    {
        
        int xy = (y << 16) | (x & 0xffff);
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, this.hotspotTag, null, new Integer(POINTER_MOVEMENT_UP), xy));
    }
    
    public void queuePointerDown(int x, int y)
    {
        int xy = (y << 16) | (x & 0xffff);
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, this.hotspotTag, null, new Integer(POINTER_MOVEMENT_DOWN), xy));
    }
    
    /**
     * Moves carry no hotspot tag, so PROP_STR_RTF_HOTSPOT reads as empty while they are handled.
     */
    public void queuePointerMoved(int x, int y)
    {
        int xy = (y << 16) | (x & 0xffff);
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, null, null, new Integer(POINTER_MOVEMENT_MOVED), xy));
    }
    
    public void queuePointerOnSelectDown(int x, int y)
    {
        int xy = (y << 16) | (x & 0xffff);
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, null, null, new Integer(POINTER_ON_SELECT_DOWN), xy));
    }
    
    public void queuePointerOnSelectUp(int x, int y)
    {
        int xy = (y << 16) | (x & 0xffff);
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, null, null, new Integer(POINTER_ON_SELECT_UP), xy));
    }
    
    void playSound(final RemoteObject resource)
    {
        _device.playSound(resource);
    }
    
    void stopSound(final RemoteObject resource)
    {
        _device.stopSound(resource);
    }
    
    /**
     * Unless paused, marks the whole screen dirty and queues a REPAINT task that paints it.
     */
    public void repaintAll()
    {
        if (willRepaint)
        {
            addToDirtyRect(0, 0, _device.getWidth() + 0, _device.getHeight() + 0);
            queueTask(new EvalTask(EvalTask.REPAINT, this, null, null, null, 0));
        }
    }

    /**
     * First keeps each application's view at child index i + 1 of its parent UieLayout, matching
     * the order of _appList. It then paints the applications from first to last.
     */
    public void display(PaintContext paintContext)
    {
        // keep each application's view at its list position within the
        // parent layout, then paint all applications in order:
        for (int i = 0, napps = _appList.size(); i < napps; ++i)
        {
            Application app = (Application) _appList.elementAt(i);
            if (app.thisView != null && app.parentView != null)
            {
                UieLayout pView = ((UieLayout) app.parentView);
                int viewIndex = pView.indexOfChild(app.thisView);
                // A view that is not in its slot is removed and added again there. It keeps its
                // old layout params, or, when it was not in this parent or had no params, uses the
                // application's stored params, created at full screen size on first need.
                if (viewIndex != i + 1)
                {
                    List<View> ancestors = null;
                    if (app.thisView instanceof UieLayout)
                    {
                        // Descendants are listed before the move and relocated along with the
                        // view.
                        ancestors = ((UieLayout)app.thisView).listDescendants();
                    }

                    ViewGroup.LayoutParams lp = null;
                    if (viewIndex != -1)
                    {
                        lp = app.thisView.getLayoutParams();
                        pView.removeView(app.thisView);
                    }
                    else if (app.thisView.getParent() != null)
                    {
                        ((ViewGroup)app.thisView.getParent()).removeView(app.thisView);
                    }
                    if (lp == null)
                    {
                        if (app.layoutParams == null)
                        {
                            app.layoutParams = new UieLayout.LayoutParams(_device.getWidth(),_device.getHeight(),0,0);
                        }
                        lp = app.layoutParams;
                        app.thisView.setLayoutParams(lp);
                    }
                    pView.addView(app.thisView, i + 1, lp);
                    if (ancestors != null)
                    {
                        ((UieLayout)app.thisView).moveDescendants(ancestors, pView,viewIndex,i+1);
                    }
                }
            }
        }

        // Painting follows _appList order, which is ascending application order.
        for (int i = 0, napps = _appList.size(); i < napps; ++i)
        {
            Application app = (Application) _appList.elementAt(i);
            
            app.paint(paintContext);
        }
    }
    
    int getPlayerKeyCount(final char[] key)
    {
        return _device.getPlayerKeyCount(new String(key));
    }
    
    Integer getNthPlayerKey(final char[] key, int nIdx)
    {
        return _device.getNthPlayerKey(new String(key), nIdx);
    }

    /**
     * Marks the referenced component, ignoring references with no component.
     */
    void cgc_process_interface(final InterfaceReference interfaceReference)
    {
        Component c = interfaceReference.getComponent();
        
        if (null != c)
        {
            cgc_process_component(c);
        }
    }
    
    /**
     * Marks c only once. An application continues through cgc_process_application, and any other
     * component through markReferenced. The mark check stops cycles.
     */
    public void cgc_process_component(final Component c)
    {
        if (!c.isMarked())
        {
            c.setMarked();
            Application a = null;
            
            if (c instanceof Application)
            {
                a = (Application) c;
                a.cgc_process_application(this);
            }
            else
            {
                c.markReferenced();
            }
        }
    }
    
    /**
     * Keeps alive components referenced only by pending work: the arguments of COMPONENT_EVENT
     * tasks and the targets of COMPONENT_CALLBACK tasks are marked.
     */
    private void cgc_process_queued_evaltasks()
    {
        final EvalTask head = _workerHead;
        
        synchronized (head)
        {
            for (EvalTask task = head._next; task != head; task = task._next)
            {
                if (EvalTask.COMPONENT_EVENT == task._type)
                {
                    // visit all interface references in data payload associated with the component event
                    if (null!=task._oData3)
                    {
                        Object[] args = (Object[]) task._oData3;
                        for (int counter = args.length; counter-- > 0;)
                        {
                            if (args[counter] instanceof InterfaceReference)
                            {
                                cgc_process_interface((InterfaceReference)args[counter]);
                            }
                        }
                    }
                }
                else if (EvalTask.COMPONENT_CALLBACK == task._type)
                {
                    Component callbackTarget = (Component)task._oData1;
                    cgc_process_component(callbackTarget);
                }
            }
        }
    }
    
    /**
     * Sweeps entry j. An unmarked application is removed from the application list and an unmarked
     * component is released, and both leave _components; marked entries are unmarked for the next
     * cycle.
     */
    void collect(int j)
    {
        Component c = (Component) _components.elementAt(j);
        if (c instanceof Application)
        {
            Application app = (Application) c;
            
            if (!c.isMarked())
            {
                app.getName();
                removeApp(app, false);
                _components.removeElementAt(j);
            }
            else
            {
                app.clearMarked();

            }
        }
        else
        {
            if (!c.isMarked())
            {
                c.release();
                _components.removeElementAt(j);
            }
            else
            {
                c.clearMarked();
            }
        }
    }
    
    /**
     * Mark and sweep over _components, run only when the list is non-empty. The roots are the top
     * application, queued tasks and singletons. With no top application nothing is marked, so
     * tracked components that are not already marked are swept.
     */
    void cgc()
    {
        int n = _components.size();
        if (n>0)
        {
            _cgc_scheduled = false;
            
            if (_app != null)
            {
                _app.clearMarked();
                _app.cgc_process_application(this);
                cgc_process_queued_evaltasks();
                markSingletons();
            }
            
            // Walking backward keeps removeElementAt(j) from shifting entries that have not been
            // visited yet.
            for (int j = n - 1; j >= 0; --j)
            {
                collect(j);
            }
        }
    }
    
    /**
     * Registers a singleton component so that it is treated as referenced
     * during garbage collection.
     */
    public void addSingletonReference(final Component singleton)
    {
        if (null == singletonComponents)
        {
            singletonComponents = new Vector(5);
        }
        
        // Each singleton is listed only once.
        if (!singletonComponents.contains(singleton))
        {
            singletonComponents.addElement(singleton);
        }
    }
    
    private void markSingletons()
    {
        if (null != singletonComponents)
        {
            for (int counter=0; counter < singletonComponents.size(); ++counter)
            {
                cgc_process_component((Component)singletonComponents.elementAt(counter));
            }
        }
    }
    
    /**
     * runTask calls this after each task, so collection happens between tasks.
     */
    void cgc_ifScheduled()
    {
        if (_cgc_scheduled)
        {
            cgc();
        }
    }
    
    /**
     * Only sets the flag; the collection itself runs at the next cgc_ifScheduled.
     */
    void scheduleGC()
    {
        _cgc_scheduled = true;
    }
    
    void cgc_add_component(final Component comp)
    {
        _components.addElement(comp);
    }
    
    /**
     * Returns one of the selection coordinates, or 0 for any other id.
     */
    public int getMouseCoordinates(final int cmd)
    {
        int i = 0;
        
        switch (cmd)
        {
        case PROP_INT_ONSELECT_X_ABS:
            i = _onSelectX_ABS;
            break;
        case PROP_INT_ONSELECT_Y_ABS:
            i = _onSelectY_ABS;
            break;
        case PROP_INT_ONSELECT_X_REL:
            i = _onSelectX_REL;
            break;
        case PROP_INT_ONSELECT_Y_REL:
            i = _onSelectY_REL;
            break;
        }
        return i;
    }

    /**
     * Adds or removes comp once; registering it twice, or removing a component that is not
     * registered, changes nothing.
     */
    public void registerUIESystemEventListener(final Component comp,
            final boolean register)
    {
        if (_uieSystemListeners == null)
        {
            _uieSystemListeners = new Vector();
        }
        int i = _uieSystemListeners.indexOf(comp);
        if (register && i < 0)
        {
            _uieSystemListeners.addElement(comp);
        }
        else if (!register && i >= 0)
        {
            _uieSystemListeners.removeElementAt(i);
        }
    }

    /**
     * Delivers on the caller's thread, to listeners in registration order.
     */
    public void fireUIESystemEvent(final int cmd, final Object data)
    {
        if (_uieSystemListeners != null)
        {
            for (int i = 0, n = _uieSystemListeners.size(); i < n; i++)
            {
                Component comp = (Component) _uieSystemListeners.elementAt(i);
                comp.onUIESystemEvent(cmd, data);
            }
        }
    }
    /**
     * Same add-once and remove-once rules as the system event listeners.
     */
    public void registerPlayerEventListener(final Component comp, final boolean register)
    {
        if (_playerEventListeners == null)
        {
            _playerEventListeners = new Vector();
        }
        int i = _playerEventListeners.indexOf(comp);
        if (register && i < 0)
        {
            _playerEventListeners.addElement(comp);
        }
        else if (!register && i >= 0)
        {
            _playerEventListeners.removeElementAt(i);
        }
    }

    public void firePlayerEvent(final int cmd, final Object data)
    {
        if (_playerEventListeners != null)
        {
            for (int i = 0, n = _playerEventListeners.size(); i < n; i++)
            {
                Component comp = (Component) _playerEventListeners.elementAt(i);
                comp.onPlayerEvent(cmd, data);
            }
        }
    }
    
    /**
     * Nested walks over child elements share one set of iterator fields. Each entry point
     * therefore saves them, installs the given arrays with the index at -1, runs the
     * DisplayElement walk, and then restores the caller's iteration.
     */
    void ElementIterator_prepareChildElements(final DisplayElement[] elements, final long[] elements_types_flags_argMasks_argOffsets, final EventElement[] eventLists, final int[] generationGaps, final Application containingApp, final int x, final int y)
    {
        // save the current iteration state, iterate the given elements, then restore it
        DisplayElement[] previousElements = _elementIterator_elements;
        long[] previous_elements_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] previous_elementIterator_eventLists = _elementIterator_eventLists;
        int[] previous_elementIterator_generationGaps = _elementIterator_generationGaps;
        int previous_elementIterator_i=_elementIterator_i;
        int previous_elementIterator_length=_elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventLists;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        // The length comes from the packed array, which must hold one entry per element.
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;

        DisplayElement.prepareChildElements(this, this, containingApp, x, y);
        _elementIterator_elements = previousElements;
        _elements_types_flags_argMasks_argOffsets = previous_elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = previous_elementIterator_eventLists;
        _elementIterator_generationGaps = previous_elementIterator_generationGaps;
        _elementIterator_i = previous_elementIterator_i;
        _elementIterator_length = previous_elementIterator_length;
    }

    /**
     * Same save-and-restore pattern, for showing children with the given position and region
     * coordinates.
     */
    void ElementIterator_showChildElements(final DisplayElement[] elements, final long[] elements_types_flags_argMasks_argOffsets, final EventElement[] eventLists, final int[] generationGaps, final int x, final int y, final int px1, final int py1, final int px2, final int py2)
    {
        // save the current iteration state, iterate the given elements, then restore it
        DisplayElement[] previousElements = _elementIterator_elements;
        long[] previous_elements_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] previous_elementIterator_eventLists = _elementIterator_eventLists;
        int[] previous_elementIterator_generationGaps = _elementIterator_generationGaps;
        int previous_elementIterator_i=_elementIterator_i;
        int previous_elementIterator_length=_elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventLists;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;

        DisplayElement.showChildElements(this, this, x, y, px1, py1, px2, py2);
        _elementIterator_elements = previousElements;
        _elements_types_flags_argMasks_argOffsets = previous_elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = previous_elementIterator_eventLists;
        _elementIterator_generationGaps = previous_elementIterator_generationGaps;
        _elementIterator_i = previous_elementIterator_i;
        _elementIterator_length = previous_elementIterator_length;
    }

    /**
     * Same pattern, for painting children into paintContext.
     */
    void ElementIterator_displayChildElements(
        DisplayElement[] elements,
        long [] elements_types_flags_argMasks_argOffsets,
        EventElement[] eventElements,
        int[] generationGaps,
        PaintContext paintContext)
    {
        // save the current iteration state, iterate the given elements, then restore it
        DisplayElement[] previousElements = _elementIterator_elements;
        long[] previous_elements_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] previous_elementIterator_eventLists = _elementIterator_eventLists;
        int[] previous_elementIterator_generationGaps = _elementIterator_generationGaps;
        int previous_elementIterator_i=_elementIterator_i;
        int previous_elementIterator_length=_elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventElements;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;

        DisplayElement.displayChildElements(this, this, paintContext);
        _elementIterator_elements = previousElements;
        _elements_types_flags_argMasks_argOffsets = previous_elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = previous_elementIterator_eventLists;
        _elementIterator_generationGaps = previous_elementIterator_generationGaps;
        _elementIterator_i = previous_elementIterator_i;
        _elementIterator_length = previous_elementIterator_length;
    }
    
    /**
     * Same pattern, for hiding children.
     */
    void ElementIterator_hideChildElements(final DisplayElement[] elements, final long[] elements_types_flags_argMasks_argOffsets, final EventElement[] eventLists, final int[] generationGaps, final int x, final int y, final int px1, final int py1, final int px2, final int py2)
    {
        // save the current iteration state, iterate the given elements, then restore it
        DisplayElement[] previousElements = _elementIterator_elements;
        long[] previous_elements_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] previous_elementIterator_eventLists = _elementIterator_eventLists;
        int[] previous_elementIterator_generationGaps = _elementIterator_generationGaps;
        int previous_elementIterator_i=_elementIterator_i;
        int previous_elementIterator_length=_elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventLists;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;

        DisplayElement.hideChildElements(this, this, x, y, px1, py1, px2, py2);
        _elementIterator_elements = previousElements;
        _elements_types_flags_argMasks_argOffsets = previous_elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = previous_elementIterator_eventLists;
        _elementIterator_generationGaps = previous_elementIterator_generationGaps;
        _elementIterator_i = previous_elementIterator_i;
        _elementIterator_length = previous_elementIterator_length;
    }
    
    /**
     * Same pattern, for gathering mouse hit candidates into the three output vectors.
     */
    void ElementIterator_getMouseHitCandidates(final DisplayElement[] elements, final long[] elements_types_flags_argMasks_argOffsets, final EventElement[] eventLists, final int[] generationGaps, final Application containingApp, final int[] mouseCoordinates, final Vector candidates_out, final Vector eventElements_out, final Vector containingApps_out)
    {
        // save the current iteration state, iterate the given elements, then restore it
        DisplayElement[] previousElements = _elementIterator_elements;
        long[] previous_elements_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] previous_elementIterator_eventLists = _elementIterator_eventLists;
        int[] previous_elementIterator_generationGaps = _elementIterator_generationGaps;
        int previous_elementIterator_i=_elementIterator_i;
        int previous_elementIterator_length=_elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventLists;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;

        DisplayElement.getMouseHitCandidatesFromChildElements(this, this, containingApp, mouseCoordinates, candidates_out, eventElements_out, containingApps_out);
        _elementIterator_elements = previousElements;
        _elements_types_flags_argMasks_argOffsets = previous_elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = previous_elementIterator_eventLists;
        _elementIterator_generationGaps = previous_elementIterator_generationGaps;
        _elementIterator_i = previous_elementIterator_i;
        _elementIterator_length = previous_elementIterator_length;
    }

    /**
     * True while another element follows the current index. Starting from -1, a length of 3 yields
     * the indexes 0, 1 and 2.
     */
    boolean ElementIterator_hasMoreElements()
    {
        return _elementIterator_i + 1 < _elementIterator_length;
    }

    /**
     * Must be called before the first currentElement, since the index starts at -1.
     */
    void ElementIterator_advanceToNextElement()
    {
        _elementIterator_i++;
    }

    DisplayElement ElementIterator_currentElement()
    {
        return _elementIterator_elements[_elementIterator_i];
    }

    /**
     * Replaces the element in the caller's own array, not in a copy.
     */
    void ElementIterator_setElement(DisplayElement newElement)
    {
        _elementIterator_elements[_elementIterator_i] = newElement;
    }

    /**
     * Type, flags, argument mask and offset are all unpacked from the current packed long.
     */
    byte ElementIterator_type()
    {
        return ViewState.elementTypeFromTFAMO(_elements_types_flags_argMasks_argOffsets[_elementIterator_i]);
    }
    
    /**
     * Bit 0 of the flags marks the first child.
     */
    boolean ElementIterator_currentIsFirstChild()
    {
        return (ElementIterator_flags() & 1) != 0;  
    }
    
    byte ElementIterator_flags()
    {
        return ViewState.elementFlagsFromTFAMO(_elements_types_flags_argMasks_argOffsets[_elementIterator_i]);
    }
    
    short ElementIterator_argMask()
    {
        return ViewState.elementArgMaskFromTFAMO(_elements_types_flags_argMasks_argOffsets[_elementIterator_i]);
    }
    
    int ElementIterator_argOffset()
    {
        return ViewState.elementArgOffsetFromTFAMO(_elements_types_flags_argMasks_argOffsets[_elementIterator_i]);
    }
    
    /**
     * Event list of the element at the current index.
     */
    EventElement ElementIterator_eventList()
    {
        return _elementIterator_eventLists[_elementIterator_i];
    }

    int ElementIterator_generationGap()
    {
        return _elementIterator_generationGaps[_elementIterator_i];
    }
}
