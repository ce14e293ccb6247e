/*
 * Runs a player engine inside an Android activity group and serves the platform callbacks it
 * needs: canvas drawing, text measuring, HTTP fetches with cache markers, sound, a size-limited
 * scratchpad cache and file stores. onCreate builds the layout and loads properties, fonts and
 * metrics, and the Player itself is created and started on the first onSizeChanged, once the view
 * size is known. Drawing callbacks use renderCanvas, which render sets while player.display runs
 * under the player lock. View work from other threads is queued and drained on the UI thread by a
 * handler, and repaintNow blocks until the queue has run and the draw is done.
 */
package dalvavan.player.android;

import android.app.ActivityGroup;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Image;
import com.dalvavan.player.component.PaintContext;

import components.com_dalvavan_Properties.com_dalvavan_Properties;
import components.uie_ActionSheet.ContextMenuListener;
import components.uie_NativeMenu.uie_NativeMenu;
import components.uie_System.uie_System;
import components.uie_TextBox.uie_TextBox;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import dalvavan.player.EditListener;
import dalvavan.player.HttpCacheControlHelper;
import dalvavan.player.KeyMapping;
import dalvavan.player.LabelElement;
import dalvavan.player.Player;
import dalvavan.player.RemoteObject;
import dalvavan.player.android.util.EncryptionUtils;
import dalvavan.player.android.util.RichTextHelper;
import dalvavan.player.android.util.TouchInterceptor;
import dalvavan.player.android.util.Utility;
import dalvavan.player.generic.EncryptionException;

public final class PlayerApp extends ActivityGroup implements dalvavan.player.generic.PlayerApp, Runnable {

	// Drawing/rendering related items.

    private final Queue<ViewOperation> viewOperationQueue = new LinkedList<ViewOperation>();
	/**
	 * Progress of one repaintNow handshake: PROCESSING_QUEUE once the invalidate is queued,
	 * RENDERING when the UI thread runs it, and DONE when render finishes or the follow-up
	 * runnable finds that no draw happened; each move to DONE notifies the player monitor.
	 */
	private RenderingState renderState = RenderingState.DONE;

	/**
	 * Bound SoftResetService, null until onServiceConnected; while it is null, onPause records the
	 * pause in softResetQueuePause so it can be delivered on connection.
	 */
	private SoftResetService mService;
	
	/**
	 * A Canvas for drawing into a bitmap for caching purposes.
	 */
	private Canvas canvasBuffer;
	/**
	 * When non-null, display copies this bitmap to the screen instead of rendering, and repaintNow
	 * first clears and re-renders the dirty rectangle into canvasBuffer so the copy stays current.
	 */
	private Bitmap bitmapBuffer;

	/**
	 * Paint that repaintNow draws over the dirty rectangle of canvasBuffer before rendering into
	 * it again.
	 */
	private Paint canvasErasePaint;
	private Paint canvasPaint;

	/**
	 * Only non-null while a {@link Player#display(dalvavan.player.generic.PlayerApp)} is active.
	 */
	private Canvas renderCanvas;

	/**
	 * Only used in image().
	 */
	private Paint imageMethodPaint = new Paint();
	/**
	 * Reused by image() for every bitmap draw to avoid allocating per call, so image() must not
	 * run on two threads at once.
	 */
	private Rect imageMethodSrcRect = new Rect();
	private Rect imageMethodDstRect = new Rect();

	protected Player player;
	protected MicroServer userver;
	/**
	 * Visible window frame last passed to setKeyboardState, or (-1, -1, -1, -1) while the keyboard
	 * is hidden. Only its width and height are compared to detect a change.
	 */
	private Rect sizeWithKeyboard = new Rect(-1, -1, -1, -1);
	private boolean keyboardVisible = false;
	
	/**
	 * Current player view size, -1 until the first onSizeChanged. While the soft keyboard is
	 * shown, onSizeChanged puts back the size from before the keyboard, so the player keeps laying
	 * out at full height.
	 */
	private int viewWidth = -1;
	private int viewHeight = -1;

	/**
	 * Static copies of viewWidth and viewHeight kept in step by onSizeChanged;
	 * setBitmapPurgeableOptions compares image area against them.
	 */
	public static int playerViewWidth = 0;
	public static int playerViewHeight = 0;

	/**
	 * Root layout passed to setContentView; it holds the player view, and invalidateHierarchy
	 * walks it when hardware acceleration is on.
	 */
	private UieLayout frame;
	private View view;
	
	/**
	 * Created in onCreate on the main thread, so its messages, and the runnables repaintNow posts
	 * to it, run on the UI thread.
	 */
	private Handler viewOperationHandler;
	/**
	 * Filled from the uieplayer.properties asset in onCreate; if that asset cannot be read it
	 * stays empty and every getAppProperty returns its default.
	 */
	private final Properties props = new Properties();

	/**
	 * Titles for the two function keys, shown as options menu items when no native menu is
	 * registered. Reads and writes synchronize on the array itself, and onPrepareOptionsMenu works
	 * on a copy.
	 */
	private final String[] itemTitle = new String[2];

	private String homeUrl;
	private int cacheLen;
	private String userAgent;
	/**
	 * In milliseconds after onCreate, which multiplies the seconds property by 1000, so 30 becomes
	 * 30000. A negative value, the default, makes readUrl use CONN_TIMEOUT and READ_TIMEOUT; 0 is
	 * passed to HttpClient unchanged, where it means no timeout.
	 */
	private int connectionTimeout = -1;
	/**
	 * Built by createPlayer as width,height,isColor,colorDepth and sent in the x-ujinn-devcap
	 * request header; a 480 by 800 view gives "480,800,true,16". It is built once, so later
	 * resizes do not change it.
	 */
	private String devcap;
	private String locale;
	/**
	 * Density bucket name chosen by getDeviceMetrics from screenTypes; it stays null when
	 * densityDpi matches none of the listed values, and is returned as string property 24.
	 */
	private String screenType;
	private int widthResolution;
	private int heightResolution;
	private int density;
	private boolean isColor;
	private int colorDepth;
	/**
	 * 0 turns purgeable decoding off, -1 makes every bitmap decoded by decodeContent purgeable,
	 * and any other value is the minimum percentage of the player view an image must cover to be
	 * made purgeable.
	 */
	private int bitmapPurgePercent;
	/**
	 * True while the scratchpad is held in memory. spLoad sets it on first access and spFlush
	 * clears it after a successful write, so the next access reads the file again.
	 */
	private boolean spLoaded;
	/**
	 * Total bytes held by all scratchpad entries; spLockedSize counts the locked ones only, and
	 * their difference is what eviction can free.
	 */
	private int spSize;
	private int spLockedSize;
	/**
	 * Background log thread, created by the first _trace call and stopped in onDestroy.
	 */
	private TraceRunner runner;

	/**
	 * Set by registerOptionsMenuCommands. While non-null, the options menu is built from
	 * nativeMenuItems and selections go to its callback instead of becoming function key presses.
	 */
	private uie_NativeMenu nativeMenu;
	private uie_NativeMenu.NativeMenuItem[] nativeMenuItems;

	/**
	 * The edit box currently shown, from when the UI thread runs showEditor's runnable until
	 * hideEditor's runnable removes it.
	 */
	protected EditText editor;
	/**
	 * Layout the editor was added to, kept so hideEditor removes the editor from the same parent.
	 */
	private UieLayout editorContainer;
	public static CustomEditText currentFocusedEditView = null;
	/**
	 * Set in onCreate from the keyboard_auto_scroll property; Boolean.valueOf makes only a
	 * case-insensitive "true" count.
	 */
	public static boolean isKeyboardAutoScroll = false;
	
	// Threading related items.
	public static final String UIEWORKER_THREAD_NAME = "uieworker";
	/**
	 * Requested stack size for the worker thread, 64 KiB.
	 */
	private static final int WORKER_STACK_SIZE = 65536;
	/**
	 * Screen position of the player view recorded when the player is created. While the keyboard
	 * is visible, touch points are made relative to this stored origin instead of the view's
	 * current position.
	 */
	private int baseX;
	private int baseY;

	// Resume support
	public static final String ACTION_NOTIFY_ON_RESUME = "dalvavan.player.android.ACTION_NOTIFY_ON_RESUME";
	/**
	 * 10 seconds; the wake lock taken in onResume releases itself after this time.
	 */
	private static final long WAKELOCKTIME = 1000 * 10;

	// Flag used to indicate if a pause occured before onServiceConnected was called
	private boolean softResetQueuePause;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			SoftResetService.LocalBinder binder = (SoftResetService.LocalBinder)service;
			
			mService = binder.getService();
			
			// onPause may run before the bind completes; the pause it could not deliver then is
			// passed on here and the flag cleared.
			if( softResetQueuePause == true )
			{
				mService.Paused();
				softResetQueuePause = false;
			}
		}	
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
		}		
	};
	
	// Lifecycle items
	
	public static final String PROP_HTTP_TIMEOUT = "http_connection_timeout_seconds";
	public static final String PROP_BITMAP_PURGEPERCENT = "bitmap_purge_percent";
	public static final String PROP_BITMAP_RECYCLEPERCENT = "bitmap_recycle_percent";
	public static final String PROP_KEYBOARD_AUTO_SCROLL = "keyboard_auto_scroll";
	
	// Touch screen items.
	
	private boolean gotDown = false;

	/**
	 * Tags pushed by setRTFHotSpotTag; each pointer down or up pops one and gives it to the player
	 * as the hotspot tag, or gives null when the stack is empty. Moves leave it untouched.
	 */
	private Stack<String> rtfHotSpotTag = new Stack<String>();
	
	// Player properties
	
	/**
	 * Property for setting the home page in uieplayer.properties
	 */
	private static final String PROP_HOME = "uieplayer.home";

	/**
	 * Property for setting the UJinn-X-CacheLen value in uieplayer.properties
	 */
	private static final String PROP_CACHE = "UJinn-X-CacheLen";

	/**
	 * Property for setting the HTTP user agent in uieplayer.properties
	 */
	private static final String PROP_USER_AGENT = "http_user_agent";
	
	/**
	 * These two keys name both the properties read by initSoftReset and the Intent extras handed
	 * to SoftResetService.
	 */
	public static final String PROP_SOFT_RESET_BACKGROUND = "softreset_time_since_backgrounded";
	public static final String PROP_SOFT_RESET_LAUNCH = "softreset_time_since_launch";
	/**
	 * Name of properties file within the "assets" project folder.
	 */
	private static final String PROPS_FILENAME = "uieplayer.properties";
	
	public static final String PROP_TEXT_SHADOW_COLOR = "TextShadowColor";
	
	// Scratchpad items
	/**
	 * Default path name of the scratchpad file.
	 */
	private static final String SP_NAME = "_scratch.dat";

	/**
	 * Magic header word identifying the scratchpad file.
	 */
	private static final int SP_MAGIC = 0x534C7634;

	/**
	 * Default maximum scratchpad size.
	 */	
	private static final int DEFAULT_SP_SIZE = 1000 * 1024;

	/**
	 * Scratchpad entries by url. spList holds the same urls ordered most recently used first, and
	 * spLocked the urls that spPut's eviction skips; every scratchpad method works on all three
	 * while synchronized on spMap.
	 */
	private final Map<String, byte[]> spMap = new HashMap<String, byte[]>();
	private final List<String> spList = new ArrayList<String>();
	/**
	 * Capacity of 1000 * 1024 = 1,024,000 bytes; spPut refuses data larger than this minus the
	 * locked bytes.
	 */
	private final int spMaxSize = DEFAULT_SP_SIZE;
	private final Set<String> spLocked = new HashSet<String>();

	// Various player items.
	private static final String DEFAULT_HOME = "";
	private static final int DEFAULT_CACHE = 1;
	private static final String DEFAULT_KEYMAP = null;

	private static final String PLATFORM = "Android " + Build.VERSION.RELEASE;
	/**
	 * Value put in Message.arg1 by repaintNow and checked by ViewOperationHandler before it drains
	 * the queue.
	 */
	private static final int VIEW_OPERATION = 1;

	// Options menu items.
	private static final int GROUP_FN = 1;
	/**
	 * Function label items get ids starting at ID_F1, so onOptionsItemSelected can map an id back
	 * to a key code: the label at index 1 gets id 2 and becomes VK_F1 + 1, which is VK_F2.
	 */
	private static final int ID_F1 = 1;

	/**
	 * Set by the delayed reflection check in onCreate; when true, repaintNow invalidates the whole
	 * view tree instead of only the player view.
	 */
	private static boolean hardwareAccelerated = false;
	
	/**
	 * A fraction of the screen height, not a percentage. checkKeyboardState treats the keyboard as
	 * shown when the visible frame is more than this fraction shorter than the view; on an
	 * 800-pixel-high screen that means more than 80 pixels.
	 */
	private static final float KEYBOARD_HEIGHT_PERCENT_LIMIT = 0.10f;
	
	private static final int HIGH_SCREEN_DPI = 240;
	private static final int MEDIUM_SCREEN_DPI = 160;
	private static final int LOW_SCREEN_DPI = 120;
	private static final int NO_SCREEN_DPI = 0;
	private static final int TV_SCREEN_DPI = 213;
	private static final int XHIGH_SCREEN_DPI = 320;
	private static final int XXHIGH_SCREEN_DPI = 480;
	/**
	 * Indexed by getDeviceMetrics: 0 for 120 dpi, 1 for 160, 2 for 240, 3 for 320, 4 for 0, 5 for
	 * 213 and 6 for 480.
	 */
	private static final String[] screenTypes = new String[] {"ldpi", "mdpi", "hdpi", "xhdpi", "nodpi", "tvdpi", "xxhdpi"};
	/**
	 * Asset paths of the fonts loaded in onCreate; findTypeface falls back to the system Sans face
	 * for any style whose typeface failed to load.
	 */
	public static final String DEFAULT_NORMAL = "font/Roboto-Regular.ttf";
	public static final String DEFAULT_BOLD = "font/Roboto-Bold.ttf";
	public static final String DEFAULT_BOLDITALIC ="font/Roboto-BoldItalic.ttf";
	public static final String DEFAULT_ITALIC = "font/Roboto-Italic.ttf";
	
	private static Typeface TypefaceDefaultNormal = null;
	private static Typeface TypefaceDefaultBold = null;
	private static Typeface TypefaceDefaultBoldItalic = null;
	private static Typeface TypefaceDefaultItalic = null;

	/**
	 * Joined as "build.revision" in onSizeChanged and passed to com_dalvavan_Properties as the
	 * build version.
	 */
	private static int buildNumber = 0;
	private static int revisionNumber = 0;
	
	// HTTP-related items. 
	
	private static final int READ_TIMEOUT = 1000 * 60;

	/**
	 * Connection timeout of 40 seconds.
	 */
	private static final int CONN_TIMEOUT = 1000 * 40;

	private static final boolean virtualCanvas = false;
	
	public final void listViews(String tag) {
	}
	public static final List<String> listViews(UieLayout root, String tag) {
		return null;
	}


	/**
	 * The requester for a given activity request code.
	 */
	private SparseArray<Component> mActivityRequesters = new SparseArray<Component>();
	
	/**
	 * Delegates notified after the queued view operations have been processed.
	 */
	private List<VersionedViewDelegate> viewOpListeners = new ArrayList<VersionedViewDelegate>();
	
    /**
     * Handler that holds the activity through a WeakReference, so a message still queued does not
     * keep a finished activity from being collected; for a VIEW_OPERATION message it drains the
     * operation queue, and once the activity is gone it does nothing.
     */
    private static class ViewOperationHandler extends Handler {    	

    	private final WeakReference<PlayerApp> weakRef;
    	
    	public ViewOperationHandler(PlayerApp playerApp) {
    		weakRef = new WeakReference<PlayerApp>(playerApp);
    	}
    	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PlayerApp playerApp = weakRef.get();
			if (msg.arg1 == VIEW_OPERATION && playerApp != null) {
				playerApp.processViewOperationQueue();
			}
		}
    }

    private enum RenderingState {
    	PROCESSING_QUEUE,
    	RENDERING,
    	DONE
    }

    // An interface that can process a view operation.
    public interface ViewOperation extends Runnable {
    	/**
    	 * Descriptions of a queued operation and of who queued it; the repaint operation reports
    	 * "invalidate()" and "PlayerApp".
    	 */
    	public abstract String getOperationType();
    	public abstract String getRequestor();
    }

	/**
	 * Clips that are playing, one per RemoteObject. Each clip's thread removes its own entry when
	 * it ends, which lets playSound start that resource again.
	 */
	private final Map<RemoteObject, AudioClip> clipMap = new HashMap<RemoteObject, AudioClip>();

	public PlayerApp() {
		super();
	}

	/**
	 * Builds the window content, registers the view manager and loads settings. The Player is not
	 * created here; onSizeChanged creates it once the view has a size.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		// Cancel all notifications on startup.
		NotificationManager mgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancelAll();

		// The cookie sync manager must exist before readUrl calls
		// CookieSyncManager.getInstance().sync().
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		
		Window window = getWindow();
		
		window.setFormat(PixelFormat.TRANSPARENT);

		// Built here because onCreate runs on the main thread and a Handler made without a Looper
		// argument binds to the current thread's Looper.
		viewOperationHandler = new ViewOperationHandler(this);
		frame = new UieLayout(this);		
		
		frame.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));		

		view = new PlayerView(this);
		view.setLayoutParams(new UieLayout.LayoutParams(
			UieLayout.LayoutParams.MATCH_PARENT,
			UieLayout.LayoutParams.MATCH_PARENT,
			0,
			0));

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		
		frame.addView(view);

		setContentView(frame);
		Handler handler = new Handler();
		// The check runs 500 ms later on the main thread. isHardwareAccelerated is looked up by
		// reflection so the code also runs below API level 14, where the method is missing; any
		// failure leaves the flag false.
		handler.postDelayed(new Runnable() {
		public void run() {    
			// Detect through reflection whether the view is hardware accelerated.
			if (Build.VERSION.SDK_INT >= 14){
				try {
					Method method = PlayerApp.this.frame.getClass().getMethod("isHardwareAccelerated");
					Object ret = method.invoke(PlayerApp.this.frame, (Object[])null);			
					if (ret != null && ret instanceof Boolean)
						hardwareAccelerated = (Boolean)ret;
				} catch (Exception e) {
					//no method? don't crash.
				}
			}
		}
		}, 500);
		//Register the view manager.
		ViewManager.initViewManager(this);
		//Retrieve our application properties.
		try {
			// The stream is closed in finally even when load throws.
			InputStream stream = this.getAssets().open(PROPS_FILENAME);
			try {
				props.load(stream);
			} finally {
				stream.close();
			}
		} catch (Exception ex) {
			// OK to ignore.
		}

		// Load application properties.
		homeUrl = getAppProperty(PROP_HOME, DEFAULT_HOME);
		// An absent or non-numeric value gives DEFAULT_CACHE, 1, which is passed to the Player
		// constructor.
		cacheLen = getAppProperty(PROP_CACHE, DEFAULT_CACHE);
		userAgent = getAppProperty(PROP_USER_AGENT);
		this.connectionTimeout = getAppProperty(PROP_HTTP_TIMEOUT, -1);
		bitmapPurgePercent = getAppProperty(PROP_BITMAP_PURGEPERCENT, 0);
		// Seconds to milliseconds; 0 and negative values are left as they are.
		if (connectionTimeout > 0)
			connectionTimeout*=1000;

		getDeviceMetrics();
		
		isKeyboardAutoScroll = Boolean.valueOf(getAppProperty(PROP_KEYBOARD_AUTO_SCROLL, "false"));	

		// All four loads share one try, so a failure leaves that typeface and every later one
		// null; findTypeface then uses the system Sans face for those styles.
		try {
			// Load the default Roboto fonts from the assets.
			TypefaceDefaultNormal = Typeface.createFromAsset(
                        getApplicationContext().getAssets(), 
                        DEFAULT_NORMAL);
			TypefaceDefaultBold = Typeface.createFromAsset(
                  getApplicationContext().getAssets(),
                  DEFAULT_BOLD);
			TypefaceDefaultBoldItalic = Typeface.createFromAsset(
                  getApplicationContext().getAssets(),
                  DEFAULT_BOLDITALIC);

			TypefaceDefaultItalic = Typeface.createFromAsset(
                  getApplicationContext().getAssets(),
                  DEFAULT_ITALIC);
		} catch (Exception ex) {
			// Fall back to the system fonts.
		}
	}
	
    
	/**
	 * Reads both soft-reset properties, which must parse as longs, using -1 for a missing one. If
	 * either is 0 or more, any pending reset is cancelled, the service is bound and started with
	 * both values as extras, and the reset is begun; with neither set nothing is started.
	 * onSizeChanged calls this after the player starts.
	 */
	private void initSoftReset()
	{
		long bgmin_value = -1;
		long launchmin_value = -1;
		
		String softresetmin = getAppProperty(PlayerApp.PROP_SOFT_RESET_BACKGROUND);
		
		if( softresetmin != null )
		{
			bgmin_value = Long.parseLong(softresetmin);
		}
		
		softresetmin = getAppProperty(PlayerApp.PROP_SOFT_RESET_LAUNCH);
		
		if( softresetmin != null )
		{
			launchmin_value = Long.parseLong(softresetmin);
		}
		
		if( bgmin_value >= 0 || launchmin_value >= 0 )
		{
			SoftResetService.CancelReset(this);
			
			Intent intent = new Intent(this, SoftResetService.class);
			intent.putExtra(PlayerApp.PROP_SOFT_RESET_BACKGROUND, Long.valueOf(bgmin_value));
			intent.putExtra(PlayerApp.PROP_SOFT_RESET_LAUNCH, Long.valueOf(launchmin_value));
			
			// Binding hands mService to mConnection later, on the main thread, which is why
			// onPause may still find it null.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			
			startService(intent);
			SoftResetService.BeginReset(this);
		}	
		
	}
	public static final boolean isHardwareAccelerated(){
		return hardwareAccelerated;
	}
	/**
	 * Stores the screen's pixel size and densityDpi, and maps the density to a bucket name;
	 * densities not listed in the switch leave screenType as it was.
	 */
	private void getDeviceMetrics()
    {
    	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		widthResolution = dm.widthPixels;
		heightResolution = dm.heightPixels;

		density = dm.densityDpi;

		switch (density) {

		case NO_SCREEN_DPI:
			screenType = screenTypes[4];
			break;

		case LOW_SCREEN_DPI:
			screenType = screenTypes[0];
			break;

		case MEDIUM_SCREEN_DPI:
			screenType = screenTypes[1];
			break;

		case HIGH_SCREEN_DPI:
			screenType = screenTypes[2];
			break;

		case TV_SCREEN_DPI:
			screenType = screenTypes[5];
			break;

		case XHIGH_SCREEN_DPI:
			screenType = screenTypes[3];
			break;
			
		case XXHIGH_SCREEN_DPI:
			screenType = screenTypes[6];
			break;
		}

    }

	/**
	 * Rebuilds the GROUP_FN items each time the menu opens. With a native menu, item i gets id i,
	 * its label, its icon when the icon id is 0 or more, and the first character of its shortcut;
	 * otherwise each non-empty function label at index i gets id i + ID_F1. Returns true when
	 * items were added or the superclass asks for the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final String[] copy;
		synchronized (itemTitle) {
			// Copied under the lock so a concurrent setFunctionLabels cannot change the titles
			// while the menu is built.
			copy = itemTitle.clone();
		}

		// Old items are removed first, otherwise each opening would add them again.
		menu.removeGroup(GROUP_FN);

		boolean added = false;
		int size = menu.size();

		if (nativeMenu != null) {
			for ( int i = 0; i < nativeMenuItems.length; i++) {
				MenuItem menuItem = menu.add(GROUP_FN, i, Menu.NONE, nativeMenuItems[i].getLabel());
				if ( nativeMenuItems[i].getIconId() >=0 ) {
					try {
						// An icon id that cannot be set is ignored and the item shows without an
						// icon.
						menuItem.setIcon(nativeMenuItems[i].getIconId());
					} catch (Exception ex) { 
						
					}
				}
				
				String shortcut = nativeMenuItems[i].getShortcut();
				if ( shortcut != null && shortcut.length() > 0 ) menuItem.setAlphabeticShortcut(shortcut.charAt(0));			
			}
		} else {
			for (int i = copy.length; --i >= 0;) {
				String title = copy[i];
	
				if (title != null && title.length() > 0) {
					menu.add(GROUP_FN, i + ID_F1, Menu.NONE, title);
				}
			}
		}

		added = menu.size() > size;
		return super.onPrepareOptionsMenu(menu) || added;
	}

	/**
	 * With a native menu every selection goes to its callback with the item id, which is the
	 * item's index. Otherwise a GROUP_FN item becomes a key press of VK_F1 plus its offset, so id
	 * 1 gives VK_F1 and id 2 gives VK_F2; other items go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		if (nativeMenu != null) {
			Integer parameter = item.getItemId();
			nativeMenu.callback(8, parameter); 
			done = true;
		} else {
			if (player != null && item.getGroupId() == GROUP_FN) {
				int kp = VK_F1 + (item.getItemId() - ID_F1);
				player.queueKeyPress(kp);
				done = true;
			} else {
				done = super.onOptionsItemSelected(item);
			}
		}
		return done;
	}

	/**
	 * PARAM[0] is the native menu and PARAM[1] its items; null switches back to the function label
	 * menu.
	 */
	public void registerOptionsMenuCommands(Object[] PARAM) {
		if (PARAM == null) {
			this.nativeMenu = null;
		} else {
			this.nativeMenu = (uie_NativeMenu)PARAM[0];
			this.nativeMenuItems = (uie_NativeMenu.NativeMenuItem[])PARAM[1];
		}
	}
	
	/**
	 * A mapped key sends both a key down and a key press to the player and consumes the event.
	 * Keys that keyConvert maps to KEY_NONE, such as the volume or menu keys, go to the superclass
	 * so the system still handles them.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (player != null) {
			int pkey = keyConvert(keyCode, event);
			if (pkey != KEY_NONE) {
				player.queueKeyDown(pkey);
				player.queueKeyPress(pkey);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lets the superclass dispatch the event, but always reports it as not handled.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		super.dispatchKeyEvent(event);		
		return false;
	}
	
	/**
	 * Only a key up is queued here, since the press was already queued with the key down.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (player != null) {
			int pkey = keyConvert(keyCode, event);
			if (pkey != KEY_NONE) {
				player.queueKeyUp(pkey);
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	private List<TouchInterceptor> touchInterceptors;
	/**
	 * The list is created on the first add; null and duplicate interceptors are ignored.
	 */
	public void addTouchInterceptor(TouchInterceptor touchInterceptor){
		if (touchInterceptor != null) {
			if (touchInterceptors == null)
				touchInterceptors = new ArrayList<TouchInterceptor>();
			if (!touchInterceptors.contains(touchInterceptor))
				touchInterceptors.add(touchInterceptor);
		}
	}
	public void removeTouchInterceptor(TouchInterceptor touchInterceptor){
		if (touchInterceptors != null)
			touchInterceptors.remove(touchInterceptor);
	}
	/**
	 * Notifies all touch interceptors. This gives an opportunity to handle touch events differently (intercept a drag, etc.)
	 */

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Interceptors are asked in registration order and the first that returns true consumes
		// the event, so the rest and the normal view dispatch do not see it.
		boolean intercepted = false;
		if (touchInterceptors != null && touchInterceptors.size() > 0) {
			for(TouchInterceptor interceptor: touchInterceptors)
				if (interceptor.handleTouchEvent(ev)) {
					intercepted = true;
					break;
				}
		}
		return intercepted ? true : super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Moves and ups without a preceding down are dropped but reported as handled. Every other
	 * event is passed to processTouchEvent; with a player present, downs, ups and moves are
	 * consumed and focus is put back on the player view.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// Ignore moves and ups that were not preceded by a down.
		if (gotDown == false) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					return true;
			}
		}
		if (event.getY() < 0.0f)
		{
			// Negative y values are mirrored back to positive.
			event.setLocation(event.getX(), -(event.getY()));
		}
		else
		// If a TouchEvent is received, the current event view is no longer valid
		{
			ViewElement.currentEventViewId = -1;
		}
		
		processTouchEvent(event.getAction(), event.getX(), event.getY());
		
		if (player != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Use <code>MotionEvent.ACTION_POINTER_DOWN</code> if multiple
					// touch is enabled in the future
					gotDown = true;
					view.requestFocus();
					return true;
				case MotionEvent.ACTION_UP:
					// Use <code>MotionEvent.ACTION_POINTER_UP</code> if multiple
					// touch is enabled in the future
					gotDown = false;
					view.requestFocus();
					return true;
				case MotionEvent.ACTION_MOVE:
					view.requestFocus();
					return true;
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Rounds the point to whole pixels and makes it relative to the player view: to its current
	 * screen position normally, or to baseX and baseY while the keyboard is shown. For example a
	 * touch at (100.6, 250.2) with the view at (0, 75) becomes (101, 175). Downs and ups queue
	 * both a pointer event and a select event.
	 */
	public final void processTouchEvent(int action, float evtX, float evtY) {
		
		if (player != null) {
			final int[] pos = new int[2];
			view.getLocationOnScreen(pos);
			
			int x = Math.round(evtX);
			int y = Math.round(evtY);
			
			if(keyboardVisible)
			{
				x = x - baseX;
				y = y - baseY;
			}
			else
			{
				x = x - pos[0];
				y = y - pos[1];
			}
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Each down and up consumes one pending hotspot tag, so a single pushed tag goes
				// to the down and the following up gets null.
				if (rtfHotSpotTag.isEmpty())
					player.setHotspotTag(null);
				else
					player.setHotspotTag(rtfHotSpotTag.pop());
				player.queuePointerDown(x, y);
				player.queuePointerOnSelectDown(x, y);
				break;					
			case MotionEvent.ACTION_UP:
				if (rtfHotSpotTag.isEmpty())
					player.setHotspotTag(null);
				else
					player.setHotspotTag(rtfHotSpotTag.pop());
				player.queuePointerUp(x, y);
				player.queuePointerOnSelectUp(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				player.queuePointerMoved(x,y);
				break;
			}
		}
	}

	/**
	 * Null tags are ignored and take no slot on the stack.
	 */
	public void setRTFHotSpotTag(String tag) {
		if (tag != null)
			rtfHotSpotTag.push(tag);
	}
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Pauses the micro server and the player, writes the scratchpad to its file and stops all
	 * sounds, then tells the interrupt handlers (0 here, 1 in onResume) and the soft-reset
	 * service. Scratchpad and sounds are handled only once a player exists.
	 */
	protected void onPause() {
		super.onPause();
		if (userver != null)
			userver.onPause();
		
		if (player != null) {
			player.pause();
			spFlush();
			stopAllSound();
		}
		AndroidInterruptEventHandler.INSTANCE.NotifyAll((short)0);
		
		// Before the service has bound, the pause is recorded and later delivered by
		// onServiceConnected.
		if( mService != null )
			mService.Paused();
		else
			softResetQueuePause = true;

	}

	/**
	 * Turns the screen on at full brightness for up to WAKELOCKTIME through a wake lock that
	 * releases itself, then resumes the player and notifies it, the interrupt handlers and the
	 * soft-reset service. A resume before binding is not queued, unlike a pause.
	 */
	protected void onResume() {
		super.onResume();
		if (userver != null)
			userver.onResume();
		if (player != null) {
			PowerManager pMgr = (PowerManager) this.getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wLock = pMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, ACTION_NOTIFY_ON_RESUME+ " WAKELOCK");
			wLock.acquire(WAKELOCKTIME);
			player.resume();			
			player.notifyResume();
		}
		AndroidInterruptEventHandler.INSTANCE.NotifyAll((short)1);
		
		if( mService != null )
			mService.Resumed();
	}

	/**
	 * setIntent makes later getIntent calls return the new intent instead of the one that first
	 * started the activity.
	 */
	protected void onNewIntent(Intent intent) {
		this.setIntent(intent);
		super.onNewIntent(intent);				
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	protected void onStart() {
		super.onStart();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * The service is cancelled, unbound and stopped only if it bound; then the micro server,
	 * player and trace thread are shut down.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		if( mService != null )
		{
			SoftResetService.CancelReset(this);
			
			unbindService(mConnection);
			
			Intent intent = new Intent(this, SoftResetService.class);
			stopService(intent);
		}
		
		if (userver != null)
			userver.stop();
		if(player!=null)
			player.processQuit();
		if (runner != null)
			runner.stop();

		
	}

	/**
	 * Fixes colour to true with depth 16, builds devcap from the current view size, and forms the
	 * locale from the configuration: "en" with country "US" gives "en-US", while an empty country
	 * leaves "en". The player is given this activity and cacheLen.
	 */
	private void createPlayer() {
		isColor = true;
		colorDepth = 16;

		devcap = viewWidth + "," + viewHeight + "," + isColor + "," + colorDepth;
		Configuration config = getResources().getConfiguration();
		String language = config.locale.getLanguage();
		String country = config.locale.getCountry();
		if (!"".equals(country)) {
			language = language + "-" + country;
		}
		locale = language;

		player = new Player(this, cacheLen);
	}
	public UieLayout getFrame()
	{
		return this.frame;
	}
	/**
	 * Under the player lock, copies bitmapBuffer when there is one and otherwise renders the whole
	 * view; any error is reported through the player instead of escaping the draw.
	 */
	protected void display(Canvas canvas) {
		assert player != null;
		try {
			synchronized (player) {
				if (bitmapBuffer != null) {
					canvas.drawBitmap(bitmapBuffer, 0, 0, null);
				} else {
					render(canvas, 0, 0, viewWidth, viewHeight);
				}
			}
		} catch (Throwable ex) {
			player.showError("Paint Error", ex);
		}
	}

	/**
	 * Records the new view size. On the first call the player is created and started.
	 * Afterwards, when the height shrinks at the same width because of the soft keyboard,
	 * the previous size is kept; otherwise the player is notified of the resize.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		//store the old dimentions (to shrink, if applicable)
		int origViewWidth = viewWidth;
		int origViewHeight = viewHeight;
		
		// store new width & height :

		viewWidth = w;
		viewHeight = h;
		
		playerViewWidth = w;
		playerViewHeight = h;

		// Old sizes of 0 mark the first layout of the view; this branch creates, starts and wires
		// up the player.
		if (oldw == 0 && oldh == 0) {

			assert player == null;
			createPlayer();
			player.start(homeUrl, null, DEFAULT_KEYMAP);
			
			//this needs to go after a player has started
			initSoftReset();

			// Records the view's screen position as the touch origin used while the keyboard is
			// shown.
			final int[] loc = new int[2];
			view.getLocationOnScreen(loc);

			baseX = loc[0];
			baseY = loc[1];
			
			// Instantiate a System object and notify the player that the View is
			// ready.
			uie_System system = (uie_System)player.createComponentInstance("uie_System");
			player.notifyResume();

			String version = Integer.toString(buildNumber) + "." + Integer.toString(revisionNumber);
			com_dalvavan_Properties.setBuildVersion(version);			

			// The micro server is started after the player; onPause and onResume forward to it
			// once it exists.
			userver = MicroServer.getInstance();
			userver.setParameter(this.getApplicationContext(), null);
			
			userver.start();
			
		} else {
			
			// For later size changes, the visible window frame shows whether the soft keyboard
			// caused the change.
			final Rect r = new Rect();
			frame.getWindowVisibleDisplayFrame(r);

			final boolean wasVisible = checkKeyboardState(r, origViewWidth, origViewHeight);

			// When the width is the same and the height shrank or came back because of the
			// keyboard, the old size is kept and the player is not told. A 480 by 800 view shrunk
			// to 480 by 450 stays 480 by 800; when the keyboard closes and the height returns to
			// 800, wasVisible differs from the new state and 800 is kept again. Any other change
			// reports a resize.
			if(oldw == w && origViewHeight >= viewHeight && (keyboardVisible || keyboardVisible != wasVisible)) {
				viewWidth = origViewWidth;
				viewHeight = origViewHeight;
				playerViewWidth = origViewWidth;
				playerViewHeight = origViewHeight;
			}
			else
				player.notifyResize();
		}
	}
	
	/**
	 * @param r the rectangle describing the visible portion of the screen including the keyboard.
	 * @param origViewWidth the complete width of the screen. 
	 * @param origViewHeight the complete height of the screen.
	 * @return whether the keyboard was visible before this check
	 */
	protected boolean checkKeyboardState(Rect r, int origViewWidth, int origViewHeight)
	{
		//true if the keyboard was previously set to visible
		final boolean origVisibility = keyboardVisible;

		// Keyboard-related work.

		final boolean vis = origViewWidth == r.width() && origViewHeight - r.height() > KEYBOARD_HEIGHT_PERCENT_LIMIT * heightResolution;
		// Example: with the view at 480 by 800 on an 800-pixel screen, a visible frame of 480 by
		// 400 is 400 pixels shorter, more than 0.10 * 800 = 80, so the keyboard counts as shown
		// and r is stored; otherwise the hidden marker rectangle is stored.
		setKeyboardState(vis, !vis ? new Rect(-1, -1, -1, -1) : r); 

		return origVisibility;
	}

	/**
	 * Set to the current <code>Canvas</code> while a paint operation is active.
	 */
	public void setRenderCanvas(Canvas canvas) {
		renderCanvas = canvas;
	}

	/**
	 * Get the current render <code>Canvas</code>.
	 */
	public Canvas getRenderCanvas() {
		return renderCanvas;
	}

	/**
	 * Render the Android device into the specified <code>Canvas</code>.
	 */
	private void render(Canvas canvas, int x, int y, int w, int h) {
		// The clip is saved, limited to the region and restored in finally, so a display that
		// throws still leaves the canvas balanced and renderCanvas cleared.
		synchronized (player) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(x, y, x + w, y + h);
			renderCanvas = canvas;
			try {
				player.display(this);
			} finally {
				renderCanvas = null;
				canvas.restore();
			}
			
			// Marks the repaint as finished and wakes a repaintNow waiting on the player monitor;
			// notify is allowed here because the lock is held.
			renderState = RenderingState.DONE;
			player.notify();
		}
	}
	
	// Debugging methods

	/*
	 * Writes a trace message to the log from a background thread.
	 */
	public void _trace(char[] msg) {
		// Starts the trace thread on the first message; messages are logged in the order they are
		// queued.
		if(runner==null){
			runner = new TraceRunner();
			runner.start();
		} 
		runner.addMessage(msg);
	}
	public static final void setDump(String requestor) {
	}

	// Activity result handling

	public synchronized boolean startActivityForResult(Intent intent,
			int requestCode, Component requester) {
		// Starts the activity only when the request code is free and the intent is non-null, and
		// returns false otherwise; the requester is remembered so onActivityResult can route the
		// reply to it.
		boolean result = false;

		if(mActivityRequesters.get(requestCode) == null && intent != null) {

			super.startActivityForResult(intent, requestCode);
			mActivityRequesters.put(requestCode, requester);
			result = true;

		}
		return result;

	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A result whose request code has no requester is dropped without calling the superclass;
		// a routed one frees its code for reuse.
		if(mActivityRequesters.get(requestCode) != null) {
			mActivityRequesters.get(requestCode).onActivityResult(requestCode, resultCode, data);
			mActivityRequesters.remove(requestCode);
		}
		
	}

	/**
	 * The returned thread is not started; once started it runs run() below.
	 */
	public Thread createWorkerThread() {
		Thread t = new Thread(null, this, UIEWORKER_THREAD_NAME, WORKER_STACK_SIZE);
		return t;
	}

	/**
	 * Body of the worker thread from createWorkerThread; it lasts until the player's eval loop
	 * returns.
	 */
	public void run() {
		player.evalLoop();
	}

	// Properties-related methods

	public String getAppProperty(String key) {
		return props.getProperty(key);
	}

	public String getAppProperty(String key, String def) {
		return props.getProperty(key, def);
	}

	/**
	 * An absent property or one that is not a decimal integer gives defval, so "abc" with defval
	 * -1 gives -1.
	 */
	private int getAppProperty(String name, int defval) {
		int result = defval;
		String sv = props.getProperty(name);

		if (sv != null) {
			try {
				result = Integer.parseInt(sv);
			} catch (NumberFormatException ex) {
			}
		}
		return result;
	}

	// Miscellaneous "properties" support

	public boolean isSupported(int feature) {
		boolean result;

		// Feature ids listed here are reported as supported by this platform; any other id is
		// answered by Player.isSupported.
		switch (feature) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 23:
		case 26:
		case 27:
		case 30:
		case 31:
		case 32:
		case 36:
		case 40:
		case 41:
		case 42:
		case 43:
			result = true;
			break;
		default:
			result = Player.isSupported(feature);
			break;
		}

		return result;
	}
	
	public boolean getBooleanProperty(int pindex) {
		boolean result = false;

		// Unlisted indexes give false; index 0 reports colour support from isColor.
		switch (pindex) {
		case 0:
			result = this.isColor;
			break;
		case 1:
		case 3:
			result = true;
			break;
		case 2:
			result = false;
			break;
		default:
			break;
		}

		return result;
	}

	public int getIntProperty(int pindex) {
		int result = 0;

		// Unlisted indexes give 0. Index 7 is the number of function labels, 2.
		switch (pindex) {
		case 0:
			result = this.viewWidth;
			break;
		case 1:
			result = this.viewHeight;
			break;
		case 2:
			result = this.colorDepth;
			break;
		case 7:
			result = itemTitle.length;
			break;
		case 10006:
			result = 999;
			break;
		case 25:
			result = density;
			break;
		case 26:
			result = widthResolution;
			break;
		case 27:
			result = heightResolution;
			break;
		default:
			break;
		}

		return result;
	}

	public String getStringProperty(int pindex) {
		String result = "";

		// Unlisted indexes give an empty string, and both device values below are turned from null
		// into an empty string.
		switch (pindex) {
		case 100:
			result = PLATFORM;
			break;
		case 0:
			result = locale;
			break;
		case 1:
			result = "png";
			break;
		case 2:
			result = "mid";
			break;
		case 3:
			result = Build.MODEL;
			break;
		case 23:
			result = "Android";
			break;
		case 24:
			result = screenType;
			break;
		case 201:
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			result = telephonyManager.getLine1Number();
			if (result == null)
				result = "";
			break;
		case 202:
			 result = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
			 if (result == null)
				 result = "";
			break;		
		}
		return result;
	}
	// Public methods
	
	public int getHeight() { return viewHeight; }
	public int getWidth() { return viewWidth; }

	/**
	 * Requests a repaint of the region including specified rectangle bounds.
	 */
	public void repaintNow(final int x, final int y, final int w, final int h) {
		// Must not run on the UI thread, which it waits for. When a buffer canvas exists, the
		// region is cleared and re-rendered into it first. Then an invalidate is queued and this
		// thread waits twice: on the queue until the UI thread has drained it, and on the player
		// until the draw finishes. Delegates are notified last, on this thread.
		if (canvasBuffer != null) {
			synchronized (player) {
				canvasBuffer.drawRect(x, y, x + w, y + h, canvasErasePaint);
				render(canvasBuffer, x, y, w, h);
			}
		}
		// Invalidate must be called on the main UI thread.
		synchronized (viewOperationQueue) {
			renderState = RenderingState.PROCESSING_QUEUE;
			// Runs on the UI thread inside processViewOperationQueue, which already holds the
			// player lock.
			viewOperationQueue.add(new ViewOperation() {
				public void run() {
					synchronized (player) {
						renderState = RenderingState.RENDERING;
					}
					// With hardware acceleration every view in the frame is invalidated; otherwise
					// only the dirty rectangle of the player view.
					if(hardwareAccelerated)
						invalidateHierarchy(frame, x, y, w, h);
					else
						view.invalidate(x, y, x + w, y + h);
					// Runs after any draw the invalidate scheduled. If no draw happened, this ends
					// the wait in repaintNow().
					viewOperationHandler.post(new Runnable() {
						public void run() {
							synchronized (player) {
								if (renderState == RenderingState.RENDERING) {
									renderState = RenderingState.DONE;
									player.notify();
								}
							}
						}
					});
				}
				public String getOperationType() { return "invalidate()"; }
				public String getRequestor() { return "PlayerApp"; }
			});
			// The message makes the handler drain the queue on the UI thread, including operations
			// queued earlier by queueViewOperation.
			Message msg = new Message();
			msg.arg1 = VIEW_OPERATION;
			viewOperationHandler.sendMessage(msg);
			try {
				// wait releases the queue lock so the UI thread can take it and drain the queue;
				// processViewOperationQueue's notify ends the wait.
				viewOperationQueue.wait();
			} catch (InterruptedException ex) {
			}
			// If the draw has not finished, wait until render or the posted runnable sets DONE; if
			// it already finished there is nothing to wait for.
			synchronized (player) {
				if (renderState == RenderingState.RENDERING) {
					try {
						player.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
			notifyPostViewOps();
		}
	}
	/**
	 * Sets a delegate that must receive notification when the view has performed its operations.
	 */
	public void addPostViewOps(VersionedViewDelegate versionedViewDelegate){
		// A delegate added twice is notified once.
		if (!viewOpListeners.contains(versionedViewDelegate))
			viewOpListeners.add(versionedViewDelegate);
		
	}
	/**
	 * Removes the specified delegate from  the notification list.
	 */
	public void removePostViewOps(VersionedViewDelegate versionedViewDelegate){
		viewOpListeners.remove(versionedViewDelegate);
	}

	/**
	 * Notifies all delegates that the view Operation have been processed.
	 */
	private void notifyPostViewOps(){
		for(VersionedViewDelegate delegate: viewOpListeners)
			delegate.notifyViewOpsDone();
	}
	
	/**
	 * Recursively invalidates the given area on the view and all its descendants.
	 */
	private void invalidateHierarchy(View root, int x, int y, int w, int h){
		// The rectangle is shifted into each child's coordinates by its left and top edges: for a
		// region at (100, 200) and a child at (40, 50), the child is invalidated at (60, 150) with
		// the same size. The root is invalidated after its children.
		if(root instanceof ViewGroup){
			ViewGroup parent = (ViewGroup)root;
			for(int i = 0; i < parent.getChildCount(); i++){
				View child = parent.getChildAt(i);
				invalidateHierarchy(child,x - child.getLeft(),y - child.getTop(),w , h);	
			}
		}
		root.invalidate(x,y, x+w, y+h);
	}

	public void setFunctionLabels(String[] fnLabel) {
		int i, count;
		// Fills both title slots: labels beyond the second are dropped and missing ones become
		// null, so ["Back"] gives ["Back", null].
		int nlabels = fnLabel.length;
		synchronized (itemTitle) {
			count = itemTitle.length;
			for (i = count; --i >= 0;) {
				itemTitle[i] = i < nlabels ? fnLabel[i] : null;
			}
		}
	}

	public void displayError(final String title, final Throwable ex) {
		// Called from the worker thread too, so the message is shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// The toast shows the title, a colon and the exception's message.
				Toast.makeText(PlayerApp.this, title + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	public void notifyStopped() {
		// The scratchpad is written before the activity finishes and the process exits.
		spFlush();
		finish();
		System.exit(0);
	}
	
	public void showEditor(EditListener listener, final int x, final int y, String title, final String text, final int Height, final int Width,
			final boolean multiLine) {

		// The font size is worked out on the calling thread from the default size 0, which the
		// FONTSIZE properties may map to a real size.
		final int fontSize = getFontSize(getDefaultFontSize(), 0, 0);
		
		final View view;
		// The editor goes into the edit element's parent view; an edit element's own view is
		// never shown.
		if (listener != null && listener instanceof ViewElement && ((ViewElement)listener).parentView != null) {
			view = ((ViewElement)listener).parentView;
		} else {
			view = ViewElement.currentView;
		}
		
		// The editor is built and added on the UI thread; this method returns before that happens.
		runOnUiThread(new Runnable() {
			public void run() {
				
				editor = new CustomEditText(PlayerApp.this);				
				
				int inputype = (InputType.TYPE_CLASS_TEXT);
				int areaHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
				
				// Multi-line editors take the given height and align text to the top; single-line
				// ones wrap their content height.
				if (multiLine) {
					inputype |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
					areaHeight = Height;
					
					editor.setGravity(Gravity.TOP);
				}	
				editor.setInputType(inputype);

				editor.setTextSize(fontSize);
				editor.setBackgroundDrawable(new ColorDrawable(0x00000000)); //transparent color
				editor.setPadding(0, 0,0, 0);
				editor.setText(text, TextView.BufferType.NORMAL);

				UieLayout container;
				// The chosen view must be a UieLayout; anything else, including null, throws on
				// the UI thread.
				if (view instanceof UieLayout) {
					container = (UieLayout)view;
				} else {
					throw new IllegalStateException();
				}
				
				UieLayout.LayoutParams editorLayoutParams = new UieLayout.LayoutParams(Width, areaHeight);

				int eX = x;

				// Values above 15000 are shifted down by 20000 before use; for example, 20050
				// becomes 50. The position is absolute: the container's addView makes it
				// relative to the view that really holds the editor.
				if(eX > ViewElement.VIEW_OFFSET_LIMIT)
					eX = eX - ViewElement.VIEW_OFFSET;
				
				editorLayoutParams.x = eX;
				editorLayoutParams.y = y;

				editor.setLayoutParams(editorLayoutParams);
				container.addView(editor);
				// Remembered so hideEditor removes the editor from this container.
				editorContainer = container;
				
				editor.requestFocus();
				InputMethodManager mgr = (InputMethodManager)editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open for the new editor.
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
	}

	public String getEditorText() {
		// Returns an empty string when no editor is shown.
		String buff = "";
		if (editor != null) {
			synchronized (editor) {
				buff = editor.getText().toString();
			}
		}
		return buff;
	}

	public void hideEditor() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Does nothing if the editor is already gone; the soft keyboard is closed before
				// the editor is removed and the field cleared.
				if (editor != null) {
					InputMethodManager iMM = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					iMM.hideSoftInputFromWindow(editor.getWindowToken(),0);				
					
					editor.clearFocus();
					
					editorContainer.removeView(editor);
					editor = null;
				}
			}
		});
	}
	protected void handleEditKeyPress(final EditText editView, boolean commit) {
		// A cancel maps to the key value of the F1 accelerator and a commit to that of F2; the
		// editor's current text is queued with it.
		int i = 0;
		if (!commit)
			i = getKeyMapValue("F1");
		else
			i = getKeyMapValue("F2");
		player.queueEditKeyPress(i, editView.getText().toString());
	}
	// Handle browser function

	public void browseTo(String url) {
		// Hands the url to whichever app views it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	// Handle phone  function

	public void phoneTo(String num) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
		startActivity(intent);
	}

	/**
	 * Captures the base name of a nine-patch file: "img/button_bg.9.png" gives "button_bg".
	 * convertUrlToResourceString returns an empty string when nothing matches.
	 */
	static Pattern fileNameOnly = Pattern.compile("([\\w_]+)\\.9\\.png");
	
	public static String convertUrlToResourceString(String imageURL) {
		String newResourceString = "";
		Matcher m = fileNameOnly.matcher(imageURL);
		if(m.find())
			newResourceString = m.group(1);
		return newResourceString;
	}
	
	public void setBitmapPurgeableOptions(BitmapFactory.Options bmpOpts) {
		// Expects outWidth and outHeight already filled by a bounds-only decode. A 480 by 400
		// image on a 480 by 800 view covers 50 percent, so with a setting of 40 it is made
		// purgeable and with 60 it is not.
		if (bitmapPurgePercent != 0) {
			int imgSize = bmpOpts.outHeight * bmpOpts.outWidth;
			int playerWindowSize = playerViewHeight * playerViewWidth;
			
			int percentageScreenUsed = (int)(((float)imgSize/(float)playerWindowSize)*100);

			if ((percentageScreenUsed >= bitmapPurgePercent) || bitmapPurgePercent == -1) {
				bmpOpts.inPurgeable = true;
				bmpOpts.inInputShareable = true;
			}
		}
	}
	
	// Content handling

	@SuppressWarnings("deprecation")
	public Object decodeContent(String refId, byte[] data) throws Exception {
		// PNG, GIF and JPEG data becomes a Drawable or Bitmap; MIDI, MP3 and WAV data is written
		// to a private file and the File returned; anything else gives null. For names containing
		// ".9.png", a drawable resource of the same base name in the app package is preferred over
		// the downloaded bytes.
		Object ret = null;

		if (Player.isPNG(data) || Player.isGIF(data) || Player.isJPG(data)) {

			if (refId.contains(".9.png")) {
				String fileOnly = PlayerApp.convertUrlToResourceString(refId);
				try {

					int id = getResources().getIdentifier(fileOnly, "drawable", getPackageName());
					if (id != 0)
						ret = getResources().getDrawable(id);

				} catch (Exception e) {
					// Capture a null pointer if it arises and ignore
				}

				if (ret == null) {

					BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
				    // The first decode only reads the dimensions, which setBitmapPurgeableOptions
				    // needs before the real decode allocates pixels.
				    bmpOpts.inJustDecodeBounds = true;

					BitmapFactory.decodeByteArray(data, 0, data.length, bmpOpts);
					setBitmapPurgeableOptions(bmpOpts);

					bmpOpts.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bmpOpts);
					
					// Find out if the bitmap is a true nine-patch
					byte[] chunk = bitmap.getNinePatchChunk();
					// A bitmap with a valid nine-patch chunk becomes a stretchable
					// NinePatchDrawable with zero padding; otherwise the plain bitmap is returned.
					boolean result = NinePatch.isNinePatchChunk(chunk); 

					if (result)
						ret = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(0, 0, 0, 0), null);
					else
						ret = bitmap;
				}

			} else {
				BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
			    bmpOpts.inJustDecodeBounds = true;

				BitmapFactory.decodeByteArray(data, 0, data.length, bmpOpts);
				setBitmapPurgeableOptions(bmpOpts);
				
				// Decoded at full resolution, without downsampling.
				bmpOpts.inSampleSize = 1;
				
				bmpOpts.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bmpOpts);

				ret = bitmap;

			}
			
		} else if ((ret = soundExt(data)) != null) {
			// There is one file per sound, named "uieplayer", a hash of its reference and the
			// extension, so a later sound does not overwrite an earlier one.
			String filename = "uieplayer"+Integer.toHexString(refId.hashCode())+ret;

			// The File is returned as the content; playSound later reads it by its path.
			File file = getFileStreamPath(filename);
			ret = file;
			file.deleteOnExit();

			// File stream is scoped for this method scope only.
			OutputStream out = openFileOutput(filename, MODE_WORLD_READABLE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		}

		return ret;
	}

	public boolean handleResource(RemoteObject res) throws Exception {
		boolean result;
		// Images trigger a full repaint and sound files start playing; anything else, including
		// null content, is reported as not handled.
		Object content = res.getAvailableContent();
		if (content instanceof Bitmap || content instanceof Drawable) {
			result = true;
			player.repaintAll();
		} else if (content instanceof File) {
			playSound(res);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	// Sounds

	private static final String EXT_MID = ".mid";
	private static final String EXT_MP3 = ".mp3";
	private static final String EXT_WAV = ".wav";

	private static String soundExt(byte[] data) {
		// Checked in the order MIDI, MP3, WAV; a null result is also decodeContent's sign that the
		// data is not sound.
		String ret = null;
		if (Player.isMID(data)) {
			ret = EXT_MID;
		} else if (Player.isMP3(data)) {
			ret = EXT_MP3;
		} else if(Player.isWAV(data)){
			ret = EXT_WAV;
		}
		return ret;
	}

	public void playSound(RemoteObject res) {
		// A resource already in clipMap is not started again while its clip is playing.
		if (res.getAvailableContent() != null) {
			AudioClip clip = null;
			synchronized (clipMap) {
				if (clipMap.get(res) == null) {
					clip = new AudioClip(res);
					clipMap.put(res, clip);
				}
			}
			// If the clip was actually created and added to the map, kick off the
			// playing of it on its thread.
			if (clip!=null) {
				clip.play();
			}
		}
	}
	public void stopSound(RemoteObject res) {
		// Only signals the clip; its own thread stops and releases the media player.
		AudioClip clip;
		synchronized (clipMap) {
			clip = clipMap.get(res);
		}
		if (clip != null) {
			clip.stop();
		}
	}

	private void stopAllSound() {
		List<AudioClip> list;
		// A copy is taken under the lock because clip threads remove their own entries from the
		// map when they end.
		synchronized (clipMap) {
			list = new ArrayList<AudioClip>(clipMap.values());
		}
		for (AudioClip clip: list) {
			clip.stop();
		}
	}

	// helper class.

	private class AudioClip implements Runnable,
				MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
				MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

		/**
		 * Poll interval in ms, both while waiting for playback to start and while checking that it
		 * still advances.
		 */
		private static final long POLL_MILLIS = 250;

		private final RemoteObject res;
		/**
		 * Written by stop on another thread and read by the playing thread, hence volatile.
		 */
		private volatile boolean done;
		private final Object lock = new Object();

		public AudioClip(RemoteObject res) {
			assert res.getAvailableContent() instanceof File;
			this.res = res;
		}
		public void play() {
			// Each clip plays on its own thread, which ends when run returns.
			new Thread(this).start();
		}
		public void stop() {
			// notify cuts short the current 250 ms wait so the clip stops promptly.
			done = true;
			synchronized (lock) {
				lock.notify();
			}
		}
		public void run() {
			MediaPlayer mp = null;
			try {
				String filename = ((File)res.getAvailableContent()).getAbsolutePath();
				mp = new MediaPlayer();
				mp.setDataSource(filename);
				mp.setOnBufferingUpdateListener(this);
				mp.setOnCompletionListener(this);
				mp.setOnErrorListener(this);
				mp.setOnPreparedListener(this);
				// The player is told before prepare, so it hears of the sound even if preparing
				// then fails.
				player.notifySoundPlaying();				

				// prepare is synchronous, so start below runs on a prepared media player.
				mp.prepare();				

				mp.start();

				synchronized (lock) {
					// Waits until playback is seen to start, or until stop is called.
					while (!done && !mp.isPlaying() && mp.getCurrentPosition() == 0) {
						lock.wait(POLL_MILLIS);
					}
				}
				// Poll until stopped, playback ends, or the position stops advancing.
				synchronized (lock) {
					// Ends on stop, on playback end, or on a stall: a position of 1200 ms that is
					// still 1200 ms after 250 ms ends the loop.
					while (!done && mp.isPlaying()) {
						int pos = mp.getCurrentPosition();
						lock.wait(POLL_MILLIS);
						if (mp.getCurrentPosition() == pos) {
							break;
						}
					}
				}
				mp.stop();
				mp.release();

			} catch (Exception ex) {
				if (mp != null)
					mp.release();
				player.showError("Sound Error", ex);
			}
			// Runs after success or a caught failure, so the resource can be played again and the
			// player is told the sound stopped.
			synchronized (clipMap) {
				clipMap.remove(res); 
			}
			player.notifySoundStopped();			
		}
		// ALL NOT USED.
		public void onBufferingUpdate(MediaPlayer mp, int percent) { }
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
		public void onCompletion(MediaPlayer mp) { }
		public void onPrepared(MediaPlayer mp) { }
	}

	public InputStream getResourceAsStream(String reference) {
		// Returns null when the asset does not exist. For example "/img/../a.png" normalizes to
		// "/a.png" and is opened as the asset "a.png".
		InputStream ret = null;		
		try {
			String newRef = resolveRelativePath(reference);
			
			if (newRef.startsWith("/")) {
				newRef = newRef.substring("/".length());
			}
			ret = this.getAssets().open(newRef);
		} catch (IOException ex) {
			// OK to ignore.
		}
		return ret;
	}
	
	/**
	 * Uses java.net.URI to resolve relative paths
	 */
	public String resolveRelativePath(String path) {
		// Only paths containing ".." are rewritten. "a/b/../c/" normalizes to "a/c/" and loses the
		// trailing slash, giving "a/c"; a path with "://" keeps it. A path that is not a valid URI
		// is returned unchanged.
		if (path != null && path.contains("..")) {
			try {
				URI uri = new URI(path);
				
				StringBuffer normalizedPath = new StringBuffer(uri.normalize().toString());
				
				// Drop a trailing slash unless the path contains "://"
				if (!path.contains("://") &&  normalizedPath.charAt(normalizedPath.length()-1) == '/')
					normalizedPath.deleteCharAt(normalizedPath.length()-1);
				path = normalizedPath.toString();
			} catch (URISyntaxException e) {
				//we had a URISyntaxException (invalid url) leave it as it is
				
			}
		}
		return path;
	}
	// Networked byte array access.
	public byte[] readUrl(String url) throws IOException {
		
		// When cache headers are respected, the url may start with markers such as "{!ETAG
		// abc}{!TTL t}"; they are taken off in the order ETAG, TTL, NOCACHE and each only at the
		// very start, so markers must appear in that order.
		boolean usingCache = Player.isRespectingCacheHeaders();
		byte[] result;
		String ETag = null;
		String TTL = null;
		String nocache = null;
		int response;
		
		if(usingCache){
			
			StringBuilder urlBuff = new StringBuilder(url);
			ETag = removeCacheControl(urlBuff, "{!ETAG ");
			TTL = removeCacheControl(urlBuff, "{!TTL ");
			nocache = removeCacheControl(urlBuff, "{!NOCACHE ");
			url = urlBuff.toString();
		}
		
		// Fails at once without a network instead of waiting for a connection timeout.
		if (!Utility.isNetworkConnected(this))
			throw new IOException("No network connection");

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		CookieSyncManager.getInstance().sync();
		CookieManager cookieManager = CookieManager.getInstance();

		// A negative setting uses 40 s to connect and 60 s to read; otherwise the configured value
		// applies to both.
		if (connectionTimeout < 0) {
			HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		} else {
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, connectionTimeout);
		}

		HttpUriRequest req = new HttpGet(url);
		// Sends the cookies stored for this url, along with the locale and the device
		// capabilities.
		req.setHeader("cookie", cookieManager.getCookie(url));
		req.setHeader("accept-language", locale);
		req.setHeader("x-ujinn-devcap", devcap);

		if (null != userAgent && userAgent.length() > 0) {
			req.setHeader("User-Agent", userAgent);
		}
		
		boolean hasReqCacheCtl = false;
		
		// An ETag marker becomes If-None-Match; the NOCACHE date is preferred over the TTL date
		// for If-Modified-Since. Sending either makes a 304 reply acceptable later.
		if (Player.isRespectingCacheHeaders()) {

			if (ETag != null) {
				req.setHeader("If-None-Match", ETag);
				hasReqCacheCtl = true;
			}
			if (nocache != null){
				//Use the nocache date for the If-Modified-Since
				req.addHeader("If-Modified-Since", nocache);
				hasReqCacheCtl = true;
			}
			else if (TTL != null) {
				//A TTL date has been specified for the resource, provide it as a if-modified-since header.
				req.addHeader("If-Modified-Since", TTL);
				hasReqCacheCtl = true;
			} 
		}
		// Taken before the request; no-cache and max-age times are counted from it.
		Calendar reqTime  = Calendar.getInstance();
		HttpResponse httpResponse;
		StatusLine statusLine;
		try {
			httpResponse = httpClient.execute(req);
			statusLine = httpResponse.getStatusLine();
			response = statusLine.getStatusCode();
			result = null;
			// Only a 200 reply has its body read; for any other status result stays null until the
			// cache logic replaces it.
			if (response == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				try {
					result = EntityUtils.toByteArray(entity);
				} finally {
					entity.consumeContent();
				}
			}
		} finally {
			// The client is shut down after every request, whether it succeeded or threw.
			httpClient.getConnectionManager().shutdown();
		}

		if (Player.isRespectingCacheHeaders()) {
			
			boolean noStore = false;
			boolean maxAge = false;

			// On 200 the TTL and NOCACHE dates sent in the url are dropped so only the response
			// headers count; on 304 the result becomes the 304 marker and the url's TTL is kept
			// unless a header replaces it.
			if(response == HttpStatus.SC_OK || (hasReqCacheCtl && response == HttpStatus.SC_NOT_MODIFIED) ){
				// A 304 is only accepted when cache control headers were sent.
				if(response == HttpStatus.SC_OK){	
					TTL = null;
					nocache =  null;					
				}
				else 
					result = HttpCacheControlHelper.HTTP_RESPONSE_CODE_304;
				
				Header[] headers = httpResponse.getHeaders("Cache-Control");
				for(Header header: headers){
					
					// Directives are lowercased and split on commas. no-store overrides the rest;
					// no-cache stores the request time; s-maxage sets the TTL only until a max-age
					// is seen, and max-age sets it whenever present. "max-age=60" gives the
					// request time plus 60 seconds.
					String headerVal = header.getValue().toLowerCase();
					StringTokenizer tokens = new StringTokenizer(headerVal, ",");
					
					while(tokens.hasMoreTokens()){
						
						String val = tokens.nextToken().trim();
						
						if(val.contains("no-store")){
							noStore = true;
						} 
						else if(val.contains("no-cache")){
							nocache = HttpCacheControlHelper.formatHttpDate(reqTime.getTime());
						} 
						else if(val.contains("s-maxage") && !maxAge){//sharedcache s-maxage directive
							TTL = HttpCacheControlHelper.formatHttpDate(HttpCacheControlHelper.getDatePlusDeltaSeconds(val,reqTime).getTime());
						}
						else if(val.contains("max-age")){
							TTL = HttpCacheControlHelper.formatHttpDate(HttpCacheControlHelper.getDatePlusDeltaSeconds(val,reqTime).getTime());
							maxAge = true;
						}
					}
					
				}
				// Use the Expires header if no cache-control max-age was given.
				if (TTL == null){
					// Expires is used only when no TTL came from Cache-Control or, on a 304, from
					// the url.
					Header expiresHeader = httpResponse.getFirstHeader("Expires");
					if(expiresHeader!=null)
						TTL = HttpCacheControlHelper.formatHttpDate(HttpCacheControlHelper.parseHttpDate(expiresHeader.getValue()));
				}
				
				// The ETag marker from the url is replaced by the response's, or dropped when the
				// response has none.
				ETag = null;
				Header ETagHeader = httpResponse.getFirstHeader("ETag");
				if(ETagHeader!=null)
					ETag = ETagHeader.getValue();
				
				/* Check for the caching SSL flag and make sure assets are set to no-store */
				if ( !(Player.isCachingSSLData()) ) {
					// Unless SSL data may be cached, anything fetched over HTTPS is marked
					// no-store.
					if ( req.getURI().getScheme().equalsIgnoreCase("HTTPS") ){
						noStore = true;
					}
				}
				
				// no-store is added alone; otherwise up to three markers are added in the order
				// no-cache, TTL, ETag, each call working on the previous call's result.
				if(noStore){
					result = HttpCacheControlHelper.prependCacheControl(result, HttpCacheControlHelper.NO_CACHE_BYTES,"no-store".getBytes());
				}
				else{
					if(nocache !=null)
						result = HttpCacheControlHelper.prependCacheControl(result, HttpCacheControlHelper.NO_CACHE_BYTES,nocache.getBytes());
					if(TTL !=null)
						result = HttpCacheControlHelper.prependCacheControl(result,HttpCacheControlHelper.TTL_BYTES,TTL.getBytes());
					if(ETag !=null)
						result = HttpCacheControlHelper.prependCacheControl(result,HttpCacheControlHelper.ETAG_BYTES,ETag.getBytes());
				}
			}
		}
		else {
			/* Even if cache headers are not respected,
			 * HTTPS data is marked no-store unless SSL data may be cached */
			if ( !(Player.isCachingSSLData()) ) {
				if ( req.getURI().getScheme().equalsIgnoreCase("HTTPS") ){
					result = HttpCacheControlHelper.prependCacheControl(result, HttpCacheControlHelper.NO_CACHE_BYTES,"no-store".getBytes());
				}
			}
		}

		// Other statuses throw only now, after the cache handling, so no cookies are stored from
		// them.
		if (response != HttpStatus.SC_OK && !(hasReqCacheCtl && response == HttpStatus.SC_NOT_MODIFIED))
			throw new IOException(statusLine.toString());

		// Deal with cookies, if any.
		Header[] setCookies = httpResponse.getHeaders("Set-Cookie");

		// Cookies are stored under the url with its markers removed.
		for (Header setCookie: setCookies) {
			cookieManager.setCookie(url, setCookie.getValue());
		}
		return result;
	}

	private String removeCacheControl(StringBuilder urlBuff, String ctrl){
		
		String val = null;		
		// For "{!TTL x}/a" and ctrl "{!TTL ", "x" is returned and the buffer becomes "/a". A
		// marker not at the start is left in place and null returned; a marker must be closed by
		// "}".
		if(urlBuff.indexOf(ctrl) == 0){
						
			int pos = urlBuff.indexOf("}");
			val = urlBuff.substring(ctrl.length(), pos);
			urlBuff.delete(0, pos + 1);
		}
		return val;
	}
	
	public String urlEncode(String s) {
		return Uri.encode(s);
	}
	
	// Scratchpad support

	private void spLoad() {
		// Loads at most once per load cycle; callers hold the spMap lock.
		if (!spLoaded) {
			spLoaded = true;
			spBuild();
			// The file is written again on flush.
			deleteFile(SP_NAME);
		}
	}

	private void spFlush() {
		synchronized (spMap) {
			if (spLoaded) {
				spPersist();
				// If the file could not be written, the entries stay in memory.
				if (spList.isEmpty() || getFileStreamPath(SP_NAME).exists()) {
					spReset();
					spLoaded = false;
				}
			}
		}
	}

	private void spBuild() {
		// File layout: an int magic word, a short entry count, a short count of locked entries,
		// then for each entry a UTF url, an int length and the bytes. A file with another magic
		// word loads nothing.
		try {
			DataInputStream in;
			try {
				in = new DataInputStream(openFileInput(SP_NAME));
			} catch (FileNotFoundException ex) {
				in = null;
			}
			if (in != null) {
				try {
					if (in.readInt() == SP_MAGIC) {
						int n = in.readShort();
						int locked = in.readShort();

						for (int i = 0; i < n; ++i) {
							String url = in.readUTF();
							int len = in.readInt();
							byte[] data = new byte[len];
							in.readFully(data);

							spList.add(url);
							spMap.put(url, data);
							spSize += data.length;
							// Locked entries are written first, so an index below the locked count
							// marks one.
							if (i < locked) {
								spLocked.add(url);
								spLockedSize += data.length;
							}
						}
					}
				} finally {
					in.close();
				}
			}
		}
		catch (Throwable th) {
			// Discard a partially loaded scratchpad.
			spReset();
		}
	}

	private void spPersist() {
		// With no entries nothing is written; spLoad already deleted the old file.
		int n = spList.size();
		if (n != 0) {
			try {
				// The old file is removed first so a failed write leaves no stale copy.
				deleteFile(SP_NAME);

				DataOutputStream out = new DataOutputStream(
						openFileOutput(SP_NAME, 0));
				try {
					out.writeInt(SP_MAGIC);
					out.writeShort(n);
					int locked = spLocked.size();
					out.writeShort(locked);

					// Locked urls are written first so spBuild can recognize them by position:
					// spList [c, b, a] with a locked is written as [a, c, b] with a locked count
					// of 1. Order among locked entries follows the set, not recency.
					List<String> list = new ArrayList<String>(spList);
					list.removeAll(spLocked);
					list.addAll(0, spLocked);
					for (int i = 0; i < n; ++i) {
						String url = list.get(i);
						byte[] data = spMap.get(url);
						if (data == null) {
							data = new byte[0];
						}
						out.writeUTF(url);
						out.writeInt(data.length);
						out.write(data);
					}
				} finally {
					out.close();
				}
			} catch (Throwable th) {
				Log.w("PlayerApp", "Scratchpad could not be written", th);
				// A partial file is removed, so spFlush finds no file and keeps the entries in
				// memory.
				deleteFile(SP_NAME);
			}
		}
	}

	private void spReset() {
		spMap.clear();
		spList.clear();
		spSize = 0;
		spLocked.clear();
		spLockedSize = 0;
	}

	public byte[] spGet(String url) throws IOException {
		// The stored array itself is returned. A hit moves the url to the front of spList, making
		// it the last candidate for eviction.
		byte[] ret = null;
		synchronized (spMap) {
			spLoad();
			if ((ret = spMap.get(url)) != null) {
				int index = spList.indexOf(url);
				if (index > 0) {
					spList.remove(index);
					spList.add(0, url);
				}
			}
		}
		return ret;
	}

	public boolean spPut(String url, byte[] data) throws IOException {
		// Initial limit is DEFAULT_SP_SIZE. Any locked items are kept.
		// If specified data exceeds this, it must not be be stored.
		// Otherwise, remove some items (locked items treated as nocollect)
		// and update <code>spSize</code>.
		boolean stored = false;

		synchronized (spMap) {
			spLoad();
			// Data that would not fit even after evicting every unlocked entry is refused and
			// false returned; with 100,000 locked bytes, anything over 924,000 bytes is refused.
			if (data.length <= spMaxSize - spLockedSize) {
				// A url put again replaces its entry and keeps its lock.
				byte[] old = spMap.remove(url);
				if (old != null) {
					spList.remove(url);
					spSize -= old.length;
					if (spLocked.contains(url)) {
						spLockedSize += data.length - old.length;
					}
				}
				// The putting of the item must succeed, possibly after
				// removing items from the store.
				int excess = data.length - spGetAvailableSpace();
				for (int i = spList.size(); --i >= 0 && excess > 0;) {
					String key = spList.get(i);
					if (!spLocked.contains(key)) {
						spList.remove(i);
						int len = spMap.remove(key).length;
						spSize -= len;
						excess -= len;
					}
				}
				// The new entry goes to the front as the most recently used.
				spMap.put(url, data);
				spList.add(0, url);
				spSize += data.length;
				stored = true;
			}
		}
		return stored;
	}

	public void spRemove(String url) throws IOException {
		synchronized (spMap) {
			spLoad();
			if ("/*".equals(url)) {
				spReset();
			} else {

				// If the url is a shell-style pattern, do a recursive remove.
				if (url.startsWith("*")) {
					spRemoveMatching(url.substring(1), true);
				} else if (url.endsWith("*")) {
					spRemoveMatching(url.substring(0, url.length() - 1), false);
				} else {
					// Remove entry. An existing entry could have been locked, so
					// the locked size must be adjusted if that entry was locked.
					byte[] data = spMap.remove(url);
					if (data != null) {
						spList.remove(url);
						spSize -= data.length;
						if (spLocked.remove(url)) {
							spLockedSize -= data.length;
						}
					}
				}
			}
		}
	}

	private void spRemoveMatching(String match, boolean tailMatch) {
		// Remove all entry whose key matches specified pattern.
		// An existing entry could have been locked, so the locked size must
		// be adjusted if that entry was locked.
		for (int i = spList.size(); --i >= 0;) {
			// Walks backwards so removing by index does not skip the next entry.
			String key = spList.get(i);
			if (tailMatch && key.endsWith(match) ||
					!tailMatch && key.startsWith(match)) {
				spList.remove(i);
				int len = spMap.remove(key).length;
				spSize -= len;
				if (spLocked.remove(key)) {
					spLockedSize -= len;
				}
			}
		}
	}

	public int spGetAvailableSpace() {
		synchronized (spMap) {
			spLoad();
			return spMaxSize - spSize;
		}
	}

	public boolean spLock(String url) {
		boolean found = true;
		synchronized (spMap) {
			spLoad();
			if ("/*".equals(url)) {
				spLocked.addAll(spList);
				spLockedSize = spSize;
			} else {
				byte[] data = spMap.get(url);
				// Locking an entry twice counts its size once, since the set add then returns
				// false. An unknown url returns false.
				if (data != null && spLocked.add(url)) {
					spLockedSize += data.length;
				}
				if (data == null) {
					found = false;
				}
			}
		}
		return found;
	}

	public void spUnlock(String url) {
		synchronized (spMap) {
			spLoad();
			if ("/*".equals(url)) {
				spLocked.clear();
				spLockedSize = 0;
			} else {
				if (spLocked.remove(url)) {
					spLockedSize -= spMap.get(url).length;
				}
			}
		}
	}

	// File stores

	private byte[] fileLoad(String name) throws IOException {
		// Returns null when the file does not exist. A read error deletes the file before the
		// exception is rethrown, so a damaged file is not read again.
		byte[] ret;
		try {
			InputStream in = openFileInput(name);
			try {
				ret = Player.readFromStream(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException ex) {
			ret = null;
		} catch (IOException ex) {
			deleteFile(name);
			throw ex;
		}
		return ret;
	}

	private void fileReplace(String name, byte[] data) throws IOException {
		// The file is deleted first and deleted again if writing fails, so a half-written file
		// does not remain.
		deleteFile(name);
		boolean done = false;

		OutputStream out = openFileOutput(name, 0);
		try {
			out.write(data);
			done = true;
		} finally {
			out.close();
			if (!done) {
				deleteFile(name);
			}
		}
	}

	private final boolean fileRemove(String name) {
		return deleteFile(name);
	}

	// UPB file storage.

	public byte[] bagLoad(String name) throws IOException {
		// A bag name maps to a private file, so "prefs" becomes "uie_prefs.upb".
		return fileLoad("uie_"+name+".upb");
	}

	public void bagStore(String name, byte[] data) throws IOException {
		fileReplace("uie_"+name+".upb", data);
	}

	public void bagRemove(String name) {
		fileRemove("uie_"+name+".upb");
	}

	// Section for AccelMap (and AccelBook) related functions.
	private static final int VK_OFFSET = 0xffff;
	/**
	 * F1 and F2 sit just above Integer.MIN_VALUE. The others equal the PK values keyConvert
	 * produces for the matching keys: VK_FIRE is 0xFFFF + 0x17, and KEYCODE_DPAD_CENTER is 23, so
	 * it equals PK_FIRE.
	 */
	private static final int VK_F1 = Integer.MIN_VALUE + 1;
	private static final int VK_F2 = Integer.MIN_VALUE + 2;
	private static final int VK_FIRE = VK_OFFSET + 0x0017;
	private static final int VK_LEFT = VK_OFFSET + 0x0015;
	private static final int VK_RIGHT = VK_OFFSET + 0x0016;
	private static final int VK_UP = VK_OFFSET + 0x0013;
	private static final int VK_DOWN = VK_OFFSET + 0x0014;
	private static final int VK_BACK = VK_OFFSET + 0x0004;
	private static final int VK_BACKSPACE = VK_OFFSET + 0x043;
	private static final int VK_UNLOAD = -300;

	static {
		// Runs once when the class loads, before any accelerator lookup through KeyMapping.
		KeyMapping.registerAccel("F1", VK_F1);
		KeyMapping.registerAccel("F2", VK_F2);
		KeyMapping.registerAccel("FIRE", VK_FIRE);
		KeyMapping.registerAccel("LEFT", VK_LEFT);
		KeyMapping.registerAccel("RIGHT", VK_RIGHT);
		KeyMapping.registerAccel("UP", VK_UP);
		KeyMapping.registerAccel("DOWN", VK_DOWN);
		KeyMapping.registerAccel("BACK", VK_BACK);
		KeyMapping.registerAccel("BACKSPACE", VK_BACKSPACE);
		KeyMapping.registerAccel("UNLOAD", VK_UNLOAD);
	}

	public String getAccel(int vk) {
		return KeyMapping.getAccel(vk);
	}
	
	public boolean hasAccel(int vk) {
		return KeyMapping.hasAccel(vk);
	}

	public int getPlayerKeyCount(String accel) {
		return KeyMapping.getPlayerKeyCount(accel);
	}

	public int getNthPlayerKey(String accel, int index) {
		return KeyMapping.getNthPlayerKey(accel, index);
	}

	public int getKeyMapValue(String accel) {
		return KeyMapping.getKeyMapValue(accel);
	}

	// Internal support stuff
	
	// Key mapping
	private static final int PK_OFFSET = 0xFFFF;
	private static final int PK_BACK = PK_OFFSET + KeyEvent.KEYCODE_BACK;
	private static final int PK_DOWN = PK_OFFSET + KeyEvent.KEYCODE_DPAD_DOWN;
	private static final int PK_LEFT = PK_OFFSET + KeyEvent.KEYCODE_DPAD_LEFT;
	private static final int PK_RIGHT = PK_OFFSET + KeyEvent.KEYCODE_DPAD_RIGHT;
	private static final int PK_UP = PK_OFFSET + KeyEvent.KEYCODE_DPAD_UP;
	private static final int PK_FIRE = PK_OFFSET + KeyEvent.KEYCODE_DPAD_CENTER;
	private static final int PK_BACKSPACE = PK_OFFSET + KeyEvent.KEYCODE_DEL;
	private static final int PK_SPACE = ' ';
	/**
	 * Integer.MIN_VALUE, the result for keys the player should not see; VK_F1 is one higher, so
	 * the two do not collide.
	 */
	private static final int KEY_NONE = 0x80000000;

	private int keyConvert(int keyCode, KeyEvent event) {
		// Navigation, back, enter and delete become PK_OFFSET plus a key code, with enter sharing
		// FIRE with the centre key, and space becomes ' '. Digits, letters and a few symbols
		// become their Unicode character under the current meta state, so shift with 'a' gives
		// 'A'. Other positive codes are negated, so 60 gives -60; the ignored keys give KEY_NONE.
		int result = KEY_NONE;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			result = PK_FIRE;
			break;

		case KeyEvent.KEYCODE_ENTER:
			result = PK_FIRE;
			break;

		case KeyEvent.KEYCODE_DEL:
			result = PK_BACKSPACE;
			break;

		case KeyEvent.KEYCODE_SPACE:
			result = PK_SPACE;
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			result = PK_LEFT;
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			result = PK_RIGHT;
			break;
			
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_CLOSE:
		case KeyEvent.KEYCODE_MEDIA_EJECT:
		case KeyEvent.KEYCODE_MEDIA_RECORD:
			// ignore these keys
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			result = PK_DOWN;
			break;

		case KeyEvent.KEYCODE_BACK:
			result = PK_BACK;
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			result = PK_UP;
			break;

		default:
			if ((keyCode >= 7 && keyCode <= 16) || // '1'...'0'
					(keyCode >= 29 && keyCode <= 54) || // a..z
					(keyCode == 55) || // comma
					(keyCode == 76) || // forward slash
					(keyCode == 56) || // full stop (period)
					(keyCode == 77)) { // at sign
				// Alphanumeric.
				result = event.getUnicodeChar(event.getMetaState());
			} else if(keyCode > 0){ // default
				result = -keyCode;
			}
			break;
		}

		return result;
	}

	// Font handling

	public int getDefaultFontSize() {
		// With 0, getFontSize looks the size up in the FONTSIZE properties and falls back to 0,
		// which leaves the paint's default text size.
		return 0;
	}

	public int getFontBaseline(int size, int style, int face) {
		return getFontBaseline(getTextPaint(size, style, face));
	}

	public int getFontHeight(int size, int style, int face) {
		return getFontHeight(getTextPaint(size, style, face));
	}

	public int getTextWidth(String string, int size, int style, int face) {
		int ret = 0;
		// Style bit 0x10 marks rich text, measured by RichTextHelper; plain text is measured in an
		// unattached text view with unconstrained measure specs, plus one pixel.
		if((style & 0x10) == 0x10){
			RichTextHelper textHelper  = new RichTextHelper(this);
			ret  = textHelper.getRichTextWidth(string, size, style, face);
		}
		else {
			CustomTextView theView = new CustomTextView(this);
			LabelElement.processAndSetCustomTextView(theView,this,string,style);
			LabelElement.setCustomTextViewFont(theView, this, size, style, face);

			theView.setMinimumWidth(ret);
			theView.setLayoutParams(new UieLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			));

			theView.setVisibility(View.INVISIBLE);
			theView.measure(0,0);

			ret = theView.getMeasuredWidth() + 1;
		}


		// A margin of size / 10 in integer division is added, so size 24 adds 2 and size 9 adds
		// nothing.
		return ret + (int)Math.ceil(size / 10);
	}

	public int getMultilineTextHeight(String string, int width, int size, int style, int face) {
		// Measures the text wrapped at the given width in an unattached text view and returns the
		// height of its layout.
		CustomTextView theView = new CustomTextView(this);
		LabelElement.processAndSetCustomTextView(theView,this,string,style);
		LabelElement.setCustomTextViewFont(theView, this, size, style, face);

		theView.setMinimumWidth(width);
		theView.setWidth(width);
		theView.setVisibility(View.INVISIBLE);
		theView.measure(0,0);

		return theView.getLayout().getHeight();
	}
	
	public int countFittingCharacters(String string, int width, int size, int style, int face) {

		// Counts how many leading characters fit within width in this font.
		Paint paint = getTextPaint(size, style, face);
        return paint.breakText(string, true, width, null);
	}

	public int layout(String s, int w, int h, int size, int style, int face, int dy,  Vector vec) {
		return layout(s, w, h, getTextPaint(size, style, face), dy, vec);
	}
	
	/**
	 * Breaks s into lines no wider than w, preferring to break at a space, until the next line
	 * would pass h, and returns the line count times dy. For example "ab cd" where four characters
	 * fit gives "ab" (the break moves back to the space) and then "cd", returning 2 * dy.
	 */
	private static int layout(String s, int w, int h, Paint paint, int dy, Vector vec) {
		// The caller's Vector is filled through the List interface; it may be null when only the
		// height is wanted.
		final List<String> list = vec;
        int iy = 0;
        int start=0;
        int newln=-1;
        final int len=s.length();
        while (start < len && iy+dy <= h) {
        	// The next newline is searched once the previous one has been passed; the end of the
        	// text counts as one.
        	if (newln<start) {
        		newln=s.indexOf('\n', start);
        		if (newln==-1) {
        			newln=len;
        		}
        	}
        	int end=start;
        	if (w >= 0) {
        		end+=paint.breakText(s.substring(start, newln), true, w, null);
        		
        	}
        	// Stops when not even one character fits on a non-empty line; a negative w also stops
        	// here except on empty lines.
        	if (end==start && end!=newln) {
        		break;
        	}
			// A break that fell inside a line moves back to the last space after start; without a
			// space the word is cut at the width.
			if (end < newln) {
				for (int isp=end; isp>start; isp--)
					if (s.charAt(isp)==' ') {
						end=isp;
						break;
					}
			}
        	if (null != list) {
        		list.add(s.substring(start, end));
        	}
        	start=end;
        	// A newline is consumed, and leading spaces of the next line are skipped below.
        	if (start==newln) {
        		start++;
        	}
			while (start<len && s.charAt(start)==' ') {
				start++;
			}
			iy+=dy;
        }
		return iy;
	}

	private int getFontBaseline(Paint paint) {
		// top is negative above the baseline, so a top of -28 places the baseline 28 pixels below
		// the text's top.
		paint.getFontMetricsInt(fmiScratch);
		return -fmiScratch.top;
	}

	private int getFontHeight(Paint paint) {
		// A top of -28 and a bottom of 8 give a height of 36.
		paint.getFontMetricsInt(fmiScratch);
		return fmiScratch.bottom - fmiScratch.top;
	}

	/**
	 * Shared by both font metric helpers, which therefore must not run on two threads at once.
	 */
	private final Paint.FontMetricsInt fmiScratch = new Paint.FontMetricsInt();

    private static final int TEXT_PAINT_FLAGS =
        Paint.SUBPIXEL_TEXT_FLAG |
        Paint.ANTI_ALIAS_FLAG;

	public final android.graphics.Paint getTextPaint(int size, int style, int face) {
		int flags = TEXT_PAINT_FLAGS;
		// Style bit 4 adds underline; bits 1 and 2 select bold and italic in findTypeface.
		if ((style & 4) != 0) {
			flags |= Paint.UNDERLINE_TEXT_FLAG;
		}
		Paint paint = new Paint(flags);
		paint.setTypeface(findTypeface(style, face));

		int fontsize = getFontSize(size, style, face);
		
		// A size of 0 or less keeps the paint's default text size.
		if(fontsize>0)
			paint.setTextSize(fontsize);
		return paint;
	}
	
	// Values used by getFontSize to reuse the last result.
	private int lastSize = -1;
	private int lastStyle = -1;
	private int lastFace = -1;
	private int lastFontSize = -1;

	public final int getFontSize(int size, int style, int face) {
		int fontsize;
		if (size == lastSize && style == lastStyle && face == lastFace) {
			fontsize = lastFontSize;
		} else {
			// A density scale above 1.3 selects "hdpi" keys and one below 0.8 "ldpi"; otherwise
			// the dimension part is empty.
			float scale = this.getResources().getDisplayMetrics().density;
			String dimension = "";
			if (scale > 1.3) {
				dimension = "hdpi";
			}

			if (scale < 0.8) {
				dimension = "ldpi";
			}
			// A negative size is taken as a pixel size as is, so -14 gives 14.
			if (size < 0) {
				fontsize = -size;
			} else {
				// Lookups go from most to least specific: with dimension, face, style and size;
				// without dimension; then with "*" for the style, with and without dimension; else
				// the size itself. For face 0, style 1, size 12 on hdpi the first key is
				// "FONTSIZE_hdpi_0_1_12". Values of 0 or less count as unset.
				fontsize = getAppProperty("FONTSIZE_" + dimension + "_" + String.valueOf(face) + "_" + String.valueOf(style) + "_"
						+ String.valueOf(size), -1);
				if (fontsize <= 0) {
					fontsize = getAppProperty("FONTSIZE_" + String.valueOf(face) + "_" + String.valueOf(style) + "_" + String.valueOf(size), -1);
					if (fontsize <= 0) {
						fontsize = getAppProperty("FONTSIZE_" + dimension + "_" + String.valueOf(face) + "_" + "*" + "_" + String.valueOf(size), -1);
						if (fontsize <= 0) {
							fontsize = getAppProperty("FONTSIZE_" + String.valueOf(face) + "_" + "*" + "_" + String.valueOf(size), -1);
							if (fontsize <= 0) {
								fontsize = size;
							}
						}
					}
				}
			}
			lastFontSize = fontsize;
		}
		return fontsize;
	}

	// Typeface objects are cached in the Typeface class, so this won't
	// generate excessive allocation.

	public static Typeface findTypeface(int style, int face) {
		assert face == 0;
		Typeface ret;
		// Only the two low style bits matter: 1 bold, 2 italic, 3 both, 0 normal. The face is not
		// used.
		switch (style&3) {
		case 1:
			ret = TypefaceDefaultBold != null ? TypefaceDefaultBold : Typeface.create("Sans", Typeface.BOLD);
			break;

		case 2:
			ret = TypefaceDefaultItalic != null ? TypefaceDefaultItalic : Typeface.create("Sans", Typeface.ITALIC);
			break;

		case 3:
			ret = TypefaceDefaultBoldItalic != null ? TypefaceDefaultBoldItalic : Typeface.create("Sans", Typeface.BOLD_ITALIC);
			break;

		default:
			ret = TypefaceDefaultNormal != null ? TypefaceDefaultNormal : Typeface.create("Sans", Typeface.NORMAL);
			break;
		}
		return ret;
	}

	public int getDefaultFontSizeEx() {
		return getFontSize(getDefaultFontSize(),0,0);
	}

	// Paint context support

	public Object getClip(PaintContext pc) {
		// Valid only during render, when renderCanvas is set; getClip and setClip let a caller
		// save and restore the clip bounds.
		return renderCanvas.getClipBounds();
	}

	public void setClip(PaintContext pc, Object priorClip) {
		// REPLACE sets the clip to the saved bounds outright instead of intersecting it with the
		// current clip.
		renderCanvas.clipRect((Rect)priorClip, Region.Op.REPLACE);
	}

	/**
	 * @param src The source image object to paint
	 * @param alpha_value The alpha value to apply to the pixels of this image in the range 0 (no alpha) to 255 (full alpha)
	 */
	public void image(Image src, int srcX, int srcY, int srcW, int srcH, int x, int y, int w, int h,
						int alpha_value, boolean hasTransparency) {		
		// Drawables are stretched to the target rectangle and ignore the source rectangle and
		// alpha; bitmaps use both.
		Object content = src.getAvailableContent();
		if(content instanceof Drawable){
			Drawable drawable = (Drawable)content;						
			drawable.setBounds(x, y, x + w, y + h);
			drawable.draw(renderCanvas);
		} else if(content instanceof Bitmap){
			final Bitmap bitmap = (Bitmap)content;
			
			// 32767 stands for the image's own size.
			if (srcH == 32767 || srcW == 32767)
			{				
				// A 100 by 50 bitmap with srcW 32767 gets the source rectangle (srcX, srcY, srcX +
				// 100, srcY + 50).
				srcW= bitmap.getWidth();
				srcH= bitmap.getHeight();
			}
			
			imageMethodSrcRect.set(srcX, srcY, srcX + srcW, srcY + srcH);
			imageMethodDstRect.set(x, y, x + w, y + h);
			imageMethodPaint.setAlpha(alpha_value);
			imageMethodPaint.setXfermode(SRC_OVER);
			// Filtering smooths the bitmap when source and destination sizes differ.
			imageMethodPaint.setFilterBitmap(true);

			renderCanvas.drawBitmap(bitmap, imageMethodSrcRect, imageMethodDstRect,
					imageMethodPaint);
		}
	}
	/**
	 * Returns true if the "image" method supports the alpha-value parameter.
	 * @see image
	 */
	public boolean imageAlphaIsSupported() {
		// Feature 40 is in isSupported's own list, so this returns true, as does feature 42 below.
		return isSupported(40);
	}

	/**
	 * Returns true if the "image" method supports arbitrary size rendering and clipping.
	 * @see image
	 */
	public boolean imageScalingIsSupported() {
		return isSupported(42);
	}

	// Drawing methods
	
	public static final boolean hasAlpha(int color) {
		// The alpha component is in the most-significant byte.
		return (color & 0xff000000) != 0;
	}
	
	/**
	 * A new Paint per call, which fills by default; callers set STROKE where they want an outline.
	 */
	private static final Paint getPaint(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		return paint;
	}

	/**
	 * @param strokeColor The ARGB colour to render the line with
	 */
	public void line(int x1, int y1, int x2, int y2, int strokeColor) {
		// hasAlpha tests only that the alpha byte is non-zero: 0x00FF0000 is skipped as fully
		// transparent, while 0x80FF0000 is drawn at about half opacity.
		if(hasAlpha(strokeColor)){
			renderCanvas.drawLine(x1, y1, x2, y2, getPaint(strokeColor));
		}
	}


	/**
	 * @param strokeColor The ARGB colour to render the outline of the oval
	 * @param fillColor The ARGB colour for the inside of the oval
	 */
	public void oval(int x, int y, int w, int h, int strokeColor, int fillColor) {
		// The fill is drawn before the outline so the outline stays on top; a transparent colour
		// skips its pass.
		if(hasAlpha(fillColor)){
			RectF rect = new RectF(x, y, x + w, y + h);

			Paint fill = getPaint(fillColor);
			fill.setStyle(Paint.Style.FILL);
			renderCanvas.drawOval(rect, fill);
		}
		
		if(hasAlpha(strokeColor)){
			RectF rect = new RectF(x, y, x + w, y + h);

			Paint paint = getPaint(strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			renderCanvas.drawOval(rect, paint);
			
		}		
	}

	public boolean ovalIsSupported() {
		return isSupported(1);
	}
	
	public void polygon(int[] pointsX, int[] pointsY, int strokeColor, int fillColor) {
		// pointsY must have at least as many entries as pointsX; empty arrays draw nothing, and
		// the path is closed back to the first point.
		int count = pointsX.length;
		
		if(count != 0) {			
			Path path = createPath(pointsX, pointsY);
			path.close();
			

			if(hasAlpha(fillColor)){				
				Paint paintCol = getPaint(fillColor);
				paintCol.setStyle(Paint.Style.FILL);	
				renderCanvas.drawPath(path, paintCol);
			}
			
			if(hasAlpha(strokeColor)){
				Paint paint = getPaint(strokeColor);
				paint.setStyle(Paint.Style.STROKE);
				renderCanvas.drawPath(path, paint);	    			 
			}
		}
	}

	private static Path createPath(int[] pointsX, int[] pointsY){

		int count = pointsX.length;
		assert count != 0;

		Path path  = new Path();
		path.incReserve(count);
		// The first point starts the path and each later point adds a straight segment.
		path.moveTo(pointsX[0],pointsY[0]);
		
		for (int index = 1; index < count; index++) {
			path.lineTo(pointsX[index], pointsY[index]);
		}

		return path;
	}

	/**
	 * Returns true if the "polygon" method supports filled polygons
	 * @see #polygon
	 */

	public boolean filledPolygonIsSupported() {
		return isSupported(0);
	}
	
	public void polyline(int[] pointsX, int[] pointsY, int strokeColor) {
		
		int count = pointsX.length;
		
		if(hasAlpha(strokeColor) && count != 0){

			Paint paint = getPaint(strokeColor);
			
			// A single point is drawn as a dot; two or more become an open stroked path.
			if(count == 1){					
				renderCanvas.drawPoint(pointsX[0], pointsY[0], paint);
			}
			else {
				paint.setStyle(Paint.Style.STROKE); //uses fill by default
				renderCanvas.drawPath(createPath(pointsX, pointsY), paint);
			}
		}		
	}
		
	/**
	 * @param strokeColor The ARGB colour to render the outline of the rectangle
	 * @param fillColor The ARGB colour for the inside of the rectangle
	 */
	public void rectangle(int x, int y, int w, int h, int strokeColor, int fillColor) {				
		// Nothing is drawn for zero or negative sizes.
		if (w > 0 && h > 0) {
			if(hasAlpha(fillColor)){
				Paint paint = getPaint(fillColor);
				paint.setStyle(Paint.Style.FILL);
				renderCanvas.drawRect(x, y, x + w, y + h, paint);
			}
			if(hasAlpha(strokeColor)){
				Paint paint = getPaint(strokeColor);
				paint.setStyle(Paint.Style.STROKE);
				// The outline is inset by one pixel so it stays inside w by h: with x 10 and w 5
				// the fill reaches 15 but the stroke runs from 10 to 14.
				renderCanvas.drawRect(x, y, x + w - 1, y + h - 1, paint);
			}
		}
	}
	
	/**
	 * @param strokeColor The ARGB colour to render the outline of the rectangle
	 * @param fillColor The ARGB colour for the inside of the rectangle
	 */
	public void roundRectangle(int x, int y, int w, int h, int rounding_x, int rounding_y, int strokeColor, int fillColor) {
		RectF rect = new RectF(x, y, x+w, y+h);
		// The rounding values are halved to get corner radii, so 20 gives a radius of 10.
		float rx = (float)rounding_x/2f;
		float ry = (float)rounding_y/2f;

		if(hasAlpha(fillColor)){				
			Paint paintCol = getPaint(fillColor);
			paintCol.setStyle(Paint.Style.FILL);

			renderCanvas.drawRoundRect(rect, rx, ry, paintCol);
		}
		
		if(hasAlpha(strokeColor)){
			Paint paint = getPaint(strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			renderCanvas.drawRoundRect(rect, rx, ry, paint);	    			 
		}
	}

	/**
	 * Returns true if the "roundRectangle" method is supported
	 * @see roundRectangle
	 */

	public boolean roundRectangleIsSupported() {
		return isSupported(41);
	}

	/**
	 * @param x The x start position of the text painting area
	 * @param y The y start position of the text painting area
	 * @param size The font size to render this text at
	 * @param style The style bitmask
	 * @param face The font face
	 * @param penColor The ARGB colour to render the text with
	 * @param penShadowColor The ARGB colour of the outline drawn around the text
	 */
	public void text(String text, int size, int style, int face, int x, int y, int penColor, int penShadowColor) {

		//Don't go and process the text if the alpha is set to false.
		if(hasAlpha(penColor)){
			Paint paint = getTextPaint(size, style, face);
			paint.setColor(penColor);
			// y is the top of the text; the baseline sits the font's top distance below it.
			int ascent = getFontBaseline(paint)+y;

			// Rich text, style bit 0x10, is reduced to its plain string before drawing.
			if((style & 0x10) == 0x10){
				text = RichTextHelper.getStringFromHtml(text);
			}

			// Draw outline around the text if provided
			if ( hasAlpha(penShadowColor) ) {
				paint.setColor(penShadowColor);
				// The outline is drawn four times at the diagonal one-pixel offsets, then the main
				// text goes on top in penColor.
				for (int xoffset = -1; xoffset <= 1; xoffset += 2)
				{
					for (int yoffset = -1; yoffset <= 1; yoffset += 2)
					{
						renderCanvas.drawText(text,0,text.length(),x+xoffset,ascent+yoffset,paint);
					}
				}
				paint.setColor(penColor);
			}

			renderCanvas.drawText(text,0,text.length(),x,ascent,paint);
		}
	}

	/**
	 * Draws the text wrapped on word boundaries to fit the given width.
	 * @param width The width available for the wrapped text (in pixels)
	 * @see text for details on the rest of the parameters
	 */ 
	public void wrappedText(String text, int width, int size, int style, int face, int x, int y, int penColor, int penShadowColor) {
		//Don't go and process the text if the alpha is set to false.
		if(hasAlpha(penColor)){
			Paint paint = getTextPaint(size, style, face);
			paint.setColor(penColor);

			int fontHeight = getFontHeight(paint);
			Vector vec = new Vector();
			
			// Unlimited height keeps every line; each is drawn one font height below the previous
			// one.
			layout(text, width, Integer.MAX_VALUE, paint, fontHeight, vec);

			int ascent = getFontBaseline(paint)+y;
			String displayStr = null;
			for(int i = 0, n = vec.size();i < n ; i++){	

				displayStr = ((String)vec.elementAt(i));
	
				// Draw outline around the text if provided
				if ( hasAlpha(penShadowColor) ) {
					paint.setColor(penShadowColor);
					
					for (int xoffset = -1; xoffset <= 1; xoffset += 2)
					{
						for (int yoffset = -1; yoffset <= 1; yoffset += 2)
						{
							renderCanvas.drawText(displayStr,0,displayStr.length(),x+xoffset,ascent+yoffset,paint);
						}
					}
					paint.setColor(penColor);
				}
				
				renderCanvas.drawText(displayStr,0,displayStr.length(),x,ascent,paint);
				ascent+=fontHeight;			
			}
		}			
	}

	// Clipping methods
	/**
	 * Always reports an intersection.
	 */
	public boolean intersects(int x, int y, int width, int height) {
		return true;
	}

	/** Reduce the current clipping to its intersection with the argument rectangle. */
	public void reduceClip(int x, int y, int w, int h) {
		// Intersects with the current clip, so the clip can only shrink until restoreClip.
		renderCanvas.clipRect(x, y, x + w, y + h);
	}
	
	/** Restore the clipping to what it was last to restore */
	public void restoreClip() {
		// Returns to the most recently saved clip and saves it again, so the save count is
		// unchanged and render's own restore still matches its save.
		renderCanvas.restore();
		renderCanvas.save(Canvas.CLIP_SAVE_FLAG);
	}

	private static final Xfermode SRC_OVER = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

	// Sub-activity handling

	private int nextSubActivityId = 1;

	public ActivityHolder createSubActivity(Intent intent) {
		// Ids run "#sub-1", "#sub-2" and so on, so each sub-activity of this activity gets a
		// distinct id.
		String id = "#sub-" + nextSubActivityId;
		++nextSubActivityId;
		Window window = this.getLocalActivityManager().startActivity(id, intent);
		return new ActivityHolder(this.getLocalActivityManager().getActivity(id), id, window);
	}

	public void destroySubActivity(ActivityHolder holder) {
		this.getLocalActivityManager().destroyActivity(holder.getId(), true);
	}

	// Public-package-protected methods
	
	/**
	 * Queues an operation to be run the next time the view operation queue is processed.
	 */
	public final void queueViewOperation(ViewOperation viewOperation) {
		// Only queues; the operation runs the next time the UI thread drains the queue, for
		// example after repaintNow's message.
		synchronized (viewOperationQueue) {
			viewOperationQueue.add(viewOperation);
		}
	}

	public final void dumpQueuedOperations() {
	}

	protected final void processViewOperationQueue() {
		// Takes the player lock first so operations do not interleave with a render; all queued
		// operations run, then a pending soft keyboard state is applied, then a waiting repaintNow
		// is woken.
		synchronized (player) {
			synchronized (viewOperationQueue) {
				ViewOperation viewOperation;
				while ((viewOperation=viewOperationQueue.poll())!=null) {
					viewOperation.run();
				}
				
				// Apply any pending soft keyboard state.
				if(uie_TextBox.isPendingKeyboardState()){
					uie_TextBox.setSoftKeyboardState();					
				}
				
				viewOperationQueue.notify();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////
	// Security / Hashing / Encryption stuff

	public String encrypt(String key, String clear) throws EncryptionException {
		return EncryptionUtils.getInstance().encrypt(key, clear);
	}

	public String decrypt(String key, String text) throws EncryptionException {
		return EncryptionUtils.getInstance().decrypt(key, text);
	}

	/////////////////////////////////////////////////////////////
	// Keyboard listeners

	private List<KeyboardListener> keyboardListeners;
	
	public void setKeyboardState(boolean visible, Rect visRect){
		
		// Listeners hear only changes in visibility or in the visible frame's size; a shown event
		// carries the new frame.
		if(visRect.width() != sizeWithKeyboard.width() || visRect.height() != sizeWithKeyboard.height() || visible != keyboardVisible ){
		
			keyboardVisible = visible;
			sizeWithKeyboard = visRect;

			if(keyboardListeners!=null){
				for(KeyboardListener listener: keyboardListeners){
					if(keyboardVisible){
						listener.keyboardShown(sizeWithKeyboard);
					}
					else
						listener.keyboardHidden();
				}
			}
		}
	}

	/**
	 * Registers a keyboard interested in "is visible" events.
	 * If no keyboard listener are registered, it doesn't make sense to keep track and notify of the visibility state.  
	 * @param listener
	 */

	public void registerKeyboardListener(KeyboardListener listener){
		// The list is created on the first registration, and a listener is added only once.
		if(keyboardListeners == null)
			keyboardListeners = new ArrayList<KeyboardListener>();
		if(!keyboardListeners.contains(listener)){
			keyboardListeners.add(listener);
		}
	}

	/**
	 * Unregisters a keyboard interested in being notified of "is visible" notifications.
	 * @param listener
	 */

	public void unregisterKeyboardListener(KeyboardListener listener){
		if(keyboardListeners!=null){
		keyboardListeners.remove(listener);
		}
   }

	public Rect getVisibleRect(){
		// Holds the hidden marker (-1, -1, -1, -1) while the keyboard is not shown.
		return sizeWithKeyboard;
	}

	public boolean isKeyboardVisible() {
		return keyboardVisible;
	}	
	/**
	 * Logs trace messages on its own thread, so callers of _trace only queue them.
	 */
	private class TraceRunner implements Runnable {
		private LinkedBlockingQueue<String> traceMessages;
		private Thread traceThread;
		public void start() {
			traceThread = new Thread(this, "traceThread");
			// No capacity is given, so offer fails only past Integer.MAX_VALUE waiting messages.
			traceMessages = new LinkedBlockingQueue<String>();
			traceThread.start();
		}
		public void stop() {
			// Clearing runner ends the loop; the extra message wakes a thread blocked in take so
			// it can see that, and join waits for it to finish.
			runner = null;
			traceMessages.clear();
			traceMessages.offer("exiting");
			if (traceThread.isAlive()){
				try {
					traceThread.join();
				} catch (InterruptedException ex) {}
			}
		}
		public void addMessage(char[] msg) {
			if (msg != null) {
				if(!traceMessages.offer(new String(msg)))
						Log.w("TRACE","TRACE queue is full - "+new String(msg));
			}
		}

		public void run() {
			String msg;
			// runner is checked again after each message, so after stop the woken thread exits
			// without logging the wake-up message.
			while (runner != null) {
				try {

					msg = traceMessages.take();
					while (runner != null) {
						Log.v("TRACE", msg);
						msg = traceMessages.take();
					}
				} catch (InterruptedException ex) {}
			}
		}
	}
	/**
	 * While set, context menu creation, selection and closing are forwarded to this listener.
	 */
	private ContextMenuListener mContextMenuListener = null;
	public void setActivityListener(ContextMenuListener listener){
		 mContextMenuListener = listener;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The listener decides whether the item was handled; without one the superclass does.
		return mContextMenuListener != null ?  mContextMenuListener.onContextItemSelected(item) : super.onContextItemSelected(item); 
	}
	

	@Override	
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);		
		if( mContextMenuListener != null ){
			mContextMenuListener.onContextMenuClosed(menu);
		}
	}
	

	@Override	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (mContextMenuListener != null)
			mContextMenuListener.onCreateContextMenu(menu, v, menuInfo);
		
	}
  
 }
