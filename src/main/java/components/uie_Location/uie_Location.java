/*
 * Bridges script calls to the Android LocationManager and delivers fixes, errors and debug
 * messages back as player events. call() dispatches numbered functions to init, start, stop, close
 * and the parameter and info handlers, each answering through the CallContext return value. Fixes
 * reach onLocationChanged, get the debug offsets added, are decoded by sendLocation into
 * micro-degree and degree/minute/second fields, and are reported by setting _callbackOperation and
 * asking getServices().extra to run callback() on the player thread. A watchdog thread from
 * startTimeout re-sends a held fix or raises a timeout error, while geofence settings let a fix
 * outside the region pause updates on a timer. init must run before start, and _status moves
 * between UNINITIALIZED, STOPPED and STARTED.
 */
package components.uie_Location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import dalvavan.player.android.AndroidInterruptEventHandler;
import dalvavan.player.android.IAndroidInterrupt;
import dalvavan.player.android.PlayerApp;

/**
  Geofence and power save parameters:

  G/SetParam uie_Location.UIE_LOCATION_REGION_CENTER_LAT  - the center
  latitude of a geofence region, in micro degrees (degrees * 1000000).
  
  G/SetParam uie_Location.UIE_LOCATION_REGION_CENTER_LON  - the center
  longitude of a geofence region, in micro degrees (degrees * 1000000).

  G/SetParam uie_Location.UIE_LOCATION_REGION_RADIUS - the radius of a
  circular geofence region (the center of which is defined using the
  latitude and longitude operations above). SetParam takes kilometers,
  GetParam returns meters.

  G/SetParam uie_Location.UIE_LOCATION_ENABLE_POWER_SAVE - set to 1 to
  enable a low power state while the device is outside the geofence
  region, 0 to disable it. A geofence must be defined for this operation
  to take effect. While outside the region, location updates are paused
  for a time based on the distance to the region.

  GetParam uie_Location.UIE_LOCATION_POWER_SAVE_MODE - get the state 
  of the geofence. One of the following states will be returned:
   * NORMAL = 0
   * OUT_OF_REGION_TIMER = 1 ----------------- Low Power Mode
   * OUT_OF_REGION_GEOFENCE = 2 -------------- Low Power Mode
   * OUT_OF_REGION_SIGNIFICANT_CHANGE = 3 ---- not used
   * IN_REGION_TIMER = 4 ---------------------- not used
   * IN_REGION_BACKGROUND = 5 ----------------- Low Power Mode
   * IN_REGION_CACHE = 6 ---------------------- not used
   * NO_LOCATION_TIMER = 7 --------------------- not used

@class uie_Location
@brief Obtaining information about your location
@domain utility
*/
//===========================================================================
//  uie_Location component
//===========================================================================
public class uie_Location extends Component implements LocationListener, IAndroidInterrupt {

 	/**
	@var STATIC_CONSTANT
	@description Location method, or operation status
	@value UIE_LOCATION_OK  0 - Operation or operation status.
	@value UIE_LOCATION_ERROR  -1 - Operation or operation status.
	@value UIE_LOCATION_MODE  0 - Location method
	@value UIE_LOCATION_ACCURACY  1 - Location method
	@value UIE_LOCATION_COST  2 - Location method
	@value UIE_LOCATION_MIN_DISTANCE_NOTIFY  3 - Location method
	@value UIE_LOCATION_MIN_TIME_INTERVAL_NOTIFY  4 - Location method
	@value UIE_LOCATION_DEVICE_LBS_READY_STATUS  5 - Location method
	@value UIE_LOCATION_TIMEOUT  6 - Location method
	@value UIE_LOCATION_QOS  8 - Location method
	@value UIE_LOCATION_CARRIER  9 - Location method
	@value UIE_LOCATION_POWER_CONSUMPTION  14 - Location method
	@value UIE_LOCATION_REGION_CENTER_LAT  16 - Location method
	@value UIE_LOCATION_REGION_CENTER_LON  17 - Location method
	@value UIE_LOCATION_REGION_RADIUS  18 - Location method
	@value UIE_LOCATION_ENABLE_POWER_SAVE  19 - Location method
	@value UIE_LOCATION_POWER_SAVE_MODE  20 - Location method 
	@value UIE_LOCATION_PDE  7 - Location method
	@value UIE_LOCATION_CREDENTIALS_ID  10 - Location method
	@value UIE_LOCATION_CREDENTIALS_PW  11 - Location method
	@value UIE_LOCATION_MODE_ONE_SHOT  0 - Location mode
	@value UIE_LOCATION_MODE_NETWORK_ASSIST_TRACKING  1 - Location mode
	@value UIE_LOCATION_MODE_LOCAL_TRACKING  2 - Location mode
	@value UIE_LOCATION_MODE_ONE_SHOT_NETWORK_ASSIST  0 - Location mode
	@value UIE_LOCATION_MODE_ONE_SHOT_LOCAL  3 - Location mode
	@value UIE_LOCATION_MODE_ONE_SHOT_STANDALONE  4 - Location mode
	@value UIE_LOCATION_MODE_STANDALONE_TRACKING  5 - Location mode
	@value UIE_LOCATION_MODE_ONE_SHOT_DUAL  6 - Location mode
	@value UIE_LOCATION_MODE_DUAL_TRACKING  7 - Location mode
	@value UIE_LOCATION_ACCURACY_COARSE  0 - Location accuracy
	@value UIE_LOCATION_ACCURACY_LEVEL_0  0 - Location accuracy
	@value UIE_LOCATION_ACCURACY_LEVEL_1  1 - Location accuracy
	@value UIE_LOCATION_ACCURACY_LEVEL_2  2 - Location accuracy
	@value UIE_LOCATION_ACCURACY_LEVEL_3  3 - Location accuracy
	@value UIE_LOCATION_ACCURACY_LEVEL_4  4 - Location accuracy
	@value UIE_LOCATION_ACCURACY_FINE  4 - Location accuracy
	@value UIE_LOCATION_COST_NO  0 - Location cost
	@value UIE_LOCATION_COST_PERMITTED  1 - Location cost
	@value UIE_LOCATION_DEVICE_LBS_READY_UNKNOWN  -1 - Location device LBS status
	@value UIE_LOCATION_DEVICE_LBS_READY_NO  0 - Location device LBS status
	@value UIE_LOCATION_DEVICE_LBS_READY_YES  1 - Location device LBS status
	@value UIE_LOCATION_DEVICE_LBS_READY_NOT_CAPABLE  2 - Location device LBS status
	@value UIE_LOCATION_POWER_CONSUMPTION_NO_REQUIREMENT  0 - Location power configuration
	@value UIE_LOCATION_POWER_CONSUMPTION_LOW  1 - Location power configuration
	@value UIE_LOCATION_POWER_CONSUMPTION_MEDIUM  2 - Location power configuration
	@value UIE_LOCATION_POWER_CONSUMPTION_HIGH  3 - Location power configuration
	@value UIE_LOCATION_LATITUDE  0 - Location information
	@value UIE_LOCATION_LONGITUDE  1 - Location information
	@value UIE_LOCATION_ALTITUDE  2 - Location information
	@value UIE_LOCATION_HEADING  3 - Location information
	@value UIE_LOCATION_SPEED  4 - Location information
	@value UIE_LOCATION_TIMESTAMP  5 - Location information
	@value UIE_LOCATION_STATUS  6 - Location information
	@value UIE_LOCATION_LATITUDE_DEG  7 - Location information
	@value UIE_LOCATION_LATITUDE_MIN  8 - Location information
	@value UIE_LOCATION_LATITUDE_SEC  9 - Location information
	@value UIE_LOCATION_LATITUDE_MIL_SEC  10 - Location information
	@value UIE_LOCATION_LONGITUDE_DEG  11 - Location information
	@value UIE_LOCATION_LONGITUDE_MIN  12 - Location information
	@value UIE_LOCATION_LONGITUDE_SEC  13 - Location information
	@value UIE_LOCATION_LONGITUDE_MIL_SEC  14 - Location information
	@value UIE_LOCATION_UNCERTAINTY_HORIZONTAL  15 - Location information
	@value UIE_LOCATION_UNCERTAINTY_VERTICAL  16 - Location information
	@value UIE_LOCATION_LATITUDE_DECIMAL_MIN  17 - Location information
	@value UIE_LOCATION_LONGITUDE_DECIMAL_MIN  18 - Location information
	@value UIE_LOCATION_PLATFORM_SPECIFIC_ERROR_CODE  19 - Location information
	@value UIE_LOCATION_STATUS_UNINITIALIZED  0 - Location status
	@value UIE_LOCATION_STATUS_STOPPED  1 - Location status
	@value UIE_LOCATION_STATUS_STARTED  2 - Location status
	@value UIE_LOCATION_CARRIER_NO_REQUIREMENT  0 - Location carrier configuration
	@value UIE_LOCATION_CARRIER_VZW  1 - Location carrier configuration
	@value UIE_LOCATION_ERROR_UNKNOWN  -1 - Location error
	@value UIE_LOCATION_ERROR_LBS_NOT_SUPPORTED  0 - Location error
	@value UIE_LOCATION_ERROR_LBS_NOT_PERMITTED  1 - Location error
	@value UIE_LOCATION_ERROR_LBS_TIMEOUT  2 - Location error
	@value UIE_LOCATION_ERROR_NOT_INITIALIZED  3 - Location error
	@value UIE_LOCATION_ERROR_LINK_FAILED  4 - Location error
	@value UIE_LOCATION_ERROR_ROAMING  5 - Location error
	*/

	final int UIE_LOCATION_OK									= 0;
	/**
	 * Returned by start and stop(CallContext) when the component has not been initialised; every
	 * other handler returns 0 or the requested value.
	 */
	final int UIE_LOCATION_ERROR									= -1;
	final int UIE_LOCATION_MODE									= 0;
	final int UIE_LOCATION_ACCURACY  							= 1;
	final int UIE_LOCATION_COST									= 2;
	final int UIE_LOCATION_MIN_DISTANCE_NOTIFY					= 3;
	final int UIE_LOCATION_MIN_TIME_INTERVAL_NOTIFY				= 4;
	final int UIE_LOCATION_DEVICE_LBS_READY_STATUS				= 5;
	final int UIE_LOCATION_TIMEOUT								= 6;
	final int UIE_LOCATION_QOS									= 8;
	final int UIE_LOCATION_CARRIER								= 9;
	final int UIE_LOCATION_POWER_CONSUMPTION						= 14;

	/**
	 * Parameter ids for the geofence; center values travel as micro-degrees, the radius is set in
	 * kilometres and read back in metres.
	 */
	final int UIE_LOCATION_REGION_CENTER_LAT 					= 16;
	final int UIE_LOCATION_REGION_CENTER_LON 					= 17;
	final int UIE_LOCATION_REGION_RADIUS 						= 18;
	final int UIE_LOCATION_ENABLE_POWER_SAVE 					= 19;
	final int UIE_LOCATION_POWER_SAVE_MODE						= 20;

	/**
	 * setParam and getParam have no case for these ids and isParamSupported answers false for
	 * them, so setting one is ignored and reading one gives 0.
	 */
	final int UIE_LOCATION_PDE									= 7;
	final int UIE_LOCATION_CREDENTIALS_ID						= 10;
	final int UIE_LOCATION_CREDENTIALS_PW						= 11;

	/**
	 * Mode ids read by start(); ONE_SHOT and ONE_SHOT_NETWORK_ASSIST share 0, so both select the
	 * network provider without tracking.
	 */
	final int UIE_LOCATION_MODE_ONE_SHOT							= 0;
	final int UIE_LOCATION_MODE_NETWORK_ASSIST_TRACKING			= 1;
	final int UIE_LOCATION_MODE_LOCAL_TRACKING					= 2;
	final int UIE_LOCATION_MODE_ONE_SHOT_NETWORK_ASSIST			= 0;
	final int UIE_LOCATION_MODE_ONE_SHOT_LOCAL					= 3;
	final int UIE_LOCATION_MODE_ONE_SHOT_STANDALONE				= 4;
	final int UIE_LOCATION_MODE_STANDALONE_TRACKING				= 5;

	final int UIE_LOCATION_MODE_ONE_SHOT_DUAL					= 6;
	final int UIE_LOCATION_MODE_DUAL_TRACKING					= 7;

	/**
	 * getCriteria maps only 0 to coarse accuracy; every other value, including levels 1 to 3,
	 * requests fine accuracy.
	 */
	final int UIE_LOCATION_ACCURACY_COARSE						= 0;
	final int UIE_LOCATION_ACCURACY_LEVEL_0						= 0;
	final int UIE_LOCATION_ACCURACY_LEVEL_1						= 1;
	final int UIE_LOCATION_ACCURACY_LEVEL_2						= 2;
	final int UIE_LOCATION_ACCURACY_LEVEL_3						= 3;
	final int UIE_LOCATION_ACCURACY_LEVEL_4						= 4;
	final int UIE_LOCATION_ACCURACY_FINE							= 4;

	final int UIE_LOCATION_COST_NO								= 0;
	final int UIE_LOCATION_COST_PERMITTED						= 1;

	/**
	 * getLBSReadyStatus only ever produces YES or NO; UNKNOWN and NOT_CAPABLE are never assigned
	 * in this class.
	 */
	final int UIE_LOCATION_DEVICE_LBS_READY_UNKNOWN				= -1;
	final int UIE_LOCATION_DEVICE_LBS_READY_NO					= 0;
	final int UIE_LOCATION_DEVICE_LBS_READY_YES					= 1;
	final int UIE_LOCATION_DEVICE_LBS_READY_NOT_CAPABLE			= 2;

	final int UIE_LOCATION_POWER_CONSUMPTION_NO_REQUIREMENT		= 0;
	final int UIE_LOCATION_POWER_CONSUMPTION_LOW					= 1;
	final int UIE_LOCATION_POWER_CONSUMPTION_MEDIUM				= 2;
	final int UIE_LOCATION_POWER_CONSUMPTION_HIGH				= 3;

	/**
	 * Info ids accepted by getInfo; PLATFORM_SPECIFIC_ERROR_CODE has no case there and is reported
	 * unsupported, so it reads as 0.
	 */
	final int UIE_LOCATION_LATITUDE								= 0;
	final int UIE_LOCATION_LONGITUDE								= 1;
	final int UIE_LOCATION_ALTITUDE								= 2;
	final int UIE_LOCATION_HEADING								= 3;
	final int UIE_LOCATION_SPEED									= 4;
	final int UIE_LOCATION_TIMESTAMP								= 5;
	final int UIE_LOCATION_STATUS								= 6;
	final int UIE_LOCATION_LATITUDE_DEG							= 7;
	final int UIE_LOCATION_LATITUDE_MIN							= 8;
	final int UIE_LOCATION_LATITUDE_SEC							= 9;
	final int UIE_LOCATION_LATITUDE_MIL_SEC						= 10;
	final int UIE_LOCATION_LONGITUDE_DEG							= 11;
	final int UIE_LOCATION_LONGITUDE_MIN							= 12;
	final int UIE_LOCATION_LONGITUDE_SEC							= 13;
	final int UIE_LOCATION_LONGITUDE_MIL_SEC						= 14;
	final int UIE_LOCATION_UNCERTAINTY_HORIZONTAL				= 15;
	final int UIE_LOCATION_UNCERTAINTY_VERTICAL					= 16;
	final int UIE_LOCATION_LATITUDE_DECIMAL_MIN					= 17;
	final int UIE_LOCATION_LONGITUDE_DECIMAL_MIN					= 18;
	final int UIE_LOCATION_PLATFORM_SPECIFIC_ERROR_CODE			= 19;

	final int UIE_LOCATION_STATUS_UNINITIALIZED					= 0;
	final int UIE_LOCATION_STATUS_STOPPED						= 1;
	final int UIE_LOCATION_STATUS_STARTED						= 2;

	final int UIE_LOCATION_CARRIER_NO_REQUIREMENT				= 0;
	final int UIE_LOCATION_CARRIER_VZW							= 1;

	final int UIE_LOCATION_ERROR_UNKNOWN							= -1;
	final int UIE_LOCATION_ERROR_LBS_NOT_SUPPORTED				= 0;
	final int UIE_LOCATION_ERROR_LBS_NOT_PERMITTED				= 1;
	final int UIE_LOCATION_ERROR_LBS_TIMEOUT						= 2;
	final int UIE_LOCATION_ERROR_NOT_INITIALIZED					= 3;
	final int UIE_LOCATION_ERROR_LINK_FAILED						= 4;
	final int UIE_LOCATION_ERROR_ROAMING							= 5;   /* Device is roaming */

	/**
	 * Event indices passed to fireEvent; the matching callback operations below are these values
	 * plus one.
	 */
	final int UIE_LOCATION_EVENT_ONLOCATIONUPDATE				= 0;
	final int UIE_LOCATION_EVENT_ONERRORMSG						= 1;
	final int UIE_LOCATION_EVENT_ONDEBUGMSG						= 2;

	/**
	 * App property keys read through getAppProperty; the offsets they name are integer
	 * micro-degrees.
	 */
	private static final String DEBUG_OFFSET_PROPERTIES = "lbs.enable.offset.properies";
	private static final String DEBUG_LAT_OFFSET_PROPERTY = "lbs.lat.debug.offset";
	private static final String DEBUG_LON_OFFSET_PROPERTY = "lbs.lon.debug.offset";

	// provider name used internally for the dual (gps + network) modes
	private static final String DUAL_MODE_PROVIDER = "both";
	/**
	 * One action string is used for both the broadcast intent and the receiver filter, so the
	 * receiver only reacts to the proximity alerts registered here.
	 */
	private static final String PROX_ALERT_INTENT = "com.uie.lbs.ProximityAlert";

	/**
	 * Code handed to getServices().extra and checked in callback(); callback ignores any other
	 * code.
	 */
	private static final int CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD = 5;
	private static final int interfaceId = 0;
	/**
	 * getInterfaceId maps this name to interfaceId 0, the only interface call() accepts.
	 */
	private static final String interfaceName = "uie_ILocation";
	
	/*
	 * Callback operations handled by callback(): the matching event index + 1.
	 */
	final int UIE_LOCATION_CALLBACK_OP_NOP = 0;
	/**
	 * Offsetting by one keeps 0 free for NOP, so an unset operation never fires an event.
	 */
	final int UIE_LOCATION_CALLBACK_OP_ON_LOCATION_UPDATE =  UIE_LOCATION_EVENT_ONLOCATIONUPDATE + 1;
	final int UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG =  UIE_LOCATION_EVENT_ONERRORMSG + 1;
	final int UIE_LOCATION_CALLBACK_OP_ON_DEBUG_MSG =  UIE_LOCATION_EVENT_ONDEBUGMSG + 1;

	// one of the UIE_LOCATION_MODE_* values
	private int _mode = UIE_LOCATION_MODE_ONE_SHOT;

	// either UIE_LOCATION_ACCURACY_COARSE or UIE_LOCATION_ACCURACY_FINE
	private int	_accuracy = UIE_LOCATION_ACCURACY_COARSE;

	// either UIE_LOCATION_COST_PERMITTED or UIE_LOCATION_COST_NO
	private int	_cost = UIE_LOCATION_COST_PERMITTED;

	// default minimum time between location updates in milliseconds
	private static final int MIN_TIME_NOTIFY_DEFAULT = 10000;

	// minimum distance in meters between two new locations
	private int	_minDistanceNotify = 5;

	/**
	 * Held in milliseconds; setParam takes seconds and multiplies by 1000, getParam divides back,
	 * so setting 15 stores 15000 and reads back 15.
	 */
	private int _minTimeIntervalNotify = MIN_TIME_NOTIFY_DEFAULT;

	// either UIE_LOCATION_DEVICE_LBS_READY_YES or UIE_LOCATION_DEVICE_LBS_READY_NO or UIE_LOCATION_DEVICE_LBS_READY_NOT_CAPABLE or UIE_LOCATION_DEVICE_LBS_READY_UNKNOWN
	private int _deviceLBSReadyStatus = UIE_LOCATION_DEVICE_LBS_READY_NO;

	// Timeout for location response in milliseconds or -1 for none
	private int _timeout = -1;

	// one of the UIE_LOCATION_POWER_CONSUMPTION_* values
	private int _powerConsumption = UIE_LOCATION_POWER_CONSUMPTION_LOW;

	/**
	 * Monitor the timeout thread waits on; stopTimeout notifies it so the thread wakes before its
	 * full sleep and sees it should exit.
	 */
	private Object _threadNotifier = new Object();
	
	// Longitude and latitude of proximity location (defaults are invalid).
	private double proxiCtrLat, proxiCtrLong;
	/**
	 * Radius in metres, -1 until set; the center fields use Double.MIN_VALUE as their unset
	 * marker.
	 */
	private int proxiRadius;
	/**
	 * Power save is only enabled by the exact value 1; checkForLowPowerMode treats any other value
	 * as off.
	 */
	private int powerSaveOn;
	/**
	 * When true, start() registers a proximity alert rather than requesting location updates, and
	 * updates begin only when the region is entered.
	 */
	private boolean proxiOn;
	/**
	 * Set when a pause removes the proximity alert, so the next resume restarts even though
	 * _status may not be STARTED.
	 */
	private boolean proximityPaused;
	
	// Fields used in the geofencing low power mode.
	private PowerSaveMode internalMode;
	/**
	 * Recomputed by checkForLowPowerMode after each geofence or power save change;
	 * onLocationChanged only pauses updates when it is true.
	 */
	private boolean lowPowerAvailable;
	/**
	 * Daemon timer created on first use by startLowPowerMode and kept until release().
	 */
	private Timer lowPowerTimer;
	/**
	 * The one pending wake-up task; replacing or stopping it goes through LowPowerTimerTask.stop
	 * so an older task cannot resume updates.
	 */
	private LowPowerTimerTask currentTask;
	
	/**
	 * Metres from the region center within which the shortest low power wait is used.
	 */
	private static final int LOW_POWER_MIN_DISTANCE = 3000;
	/**
	 * Upper bound, in seconds, on one low power wait.
	 */
	private static final float LOW_POWER_MAX_TIME = 3600;
	/**
	 * Wait in seconds used when the fix is within LOW_POWER_MIN_DISTANCE of the center.
	 */
	private static final float LOW_POWER_MIN_TIME = 300;

	// either UIE_LOCATION_CARRIER_VZW or UIE_LOCATION_CARRIER_NO_REQUIREMENT
	private int	_carrier; 

	// runs the timeout mechanism
	private boolean _timeoutRunning;
	/**
	 * The running thread checks that this field still points at itself, so clearing or replacing
	 * it retires the old thread.
	 */
	private Thread _timeoutThread;

	// the UIE_LOCATION_STATUS_* states
	private int _status;

	/**
	 * Selects which event callback() fires; it is set just before getServices().extra, and
	 * callback() acts on whatever value it finds when it runs.
	 */
	private int _callbackOperation;

	// last known altitude in meters
	private int	_altitude;
	// last known travel direction heading from true north in degrees
	private float _heading;
	// last known speed in meters/second
	private int _speed;
	// last known date/time
	private int _timestamp;
	/**
	 * sendLocation copies the horizontal accuracy into both fields, so the vertical value always
	 * equals the horizontal one.
	 */
	private int _uncertaintyHorizontal, _uncertaintyVertical;

	/**
	 * Both coordinates are written and read under the _longitude monitor, so callback never mixes
	 * fields from two fixes.
	 */
	private pos _latitude;
	private pos _longitude;

	/**
	 * In dual mode, the fix currently judged best; processLocation compares each new fix against
	 * it.
	 */
	private Location _location;
	/**
	 * A fix set aside in dual mode; the timeout thread sends it instead of a timeout error if
	 * nothing better arrives.
	 */
	private Location _mostRecentUnusedLocation;
	
	// true for the *_TRACKING modes
	private boolean _trackingMode;
	/**
	 * True when the chosen provider name is DUAL_MODE_PROVIDER; updates are then requested from
	 * both GPS and network with this one listener.
	 */
	private boolean _dualMode;
	/**
	 * Provider picked by start(); null when no provider fits, which ends start with an error
	 * event.
	 */
	private String _locationProviderName;

	// error code returned as one of the parameters for the callback
	private int	_errorCode = UIE_LOCATION_ERROR_UNKNOWN;

	/**
	 * Code sent in a debug event when callback() receives no parameter.
	 */
	private int _debugCode;

	/**
	 * Fallback text for error and debug events when callback() gets a null parameter; an empty
	 * string is sent when this is null.
	 */
	private String _msg;

	// client/server developer mode offsets in degrees
	private double _debugLatOffset;
	/**
	 * Offsets in degrees added to every fix and subtracted from the geofence center when the
	 * proximity alert is registered, keeping both in the same shifted frame.
	 */
	private double _debugLongOffset;

	// Used if needing to check proximity.
	private PendingIntent proximityIntent;
	/**
	 * Reused for every registration; the PendingIntent built from it is created once and kept in
	 * proximityIntent.
	 */
	private final Intent intent;
	private final IntentFilter filter;
	/**
	 * Registered and unregistered together with proximityIntent, which serves as the flag that
	 * registration is active.
	 */
	private BroadcastReceiver proxiRecvr;

	/**
	 * Obtained once in the constructor from the player app's system services.
	 */
	private LocationManager _locationManager;
	private PlayerApp _activity;

    /**
     * When true, init loads the offsets from app properties and script calls to
     * setDebugLocationOffset are ignored.
     */
    private boolean useOffsetFromProperties;
	/**
	 * Scale between degrees and the micro-degree integers used by scripts; 37.5 degrees
	 * corresponds to 37500000.
	 */
	private static final double LOC_MULTIPLIER  = 1000000;


	@Override
	public void release() {
		// stop(true) removes the proximity alert, both timers' work and all updates before the
		// timer thread itself is cancelled.
		stop(true);
		if (lowPowerTimer != null) {
			lowPowerTimer.cancel();
			lowPowerTimer = null;
		}
		
		
		// After unsubscribing, onEvent no longer receives pause and resume notifications for this
		// instance.
		AndroidInterruptEventHandler.INSTANCE.unsubscribeInterruptObject(this);
	}

	/**
	Default constructor

	@constructor uie_Location
	@description Default constructor.
	*/
	public uie_Location(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		internalMode = PowerSaveMode.NORMAL;
		lowPowerAvailable = false;
		currentTask = null;
		
		
		_altitude = _timestamp = _speed = _carrier = 0;
		_heading = 0;
		_uncertaintyHorizontal = _uncertaintyVertical = 0;

		_latitude = new pos();
		_longitude = new pos();
        // Double.MIN_VALUE marks an unset center; checkForLowPowerMode, startProximityEvents and
        // checkInsideRadius all test for it.
        proxiCtrLat = proxiCtrLong = Double.MIN_VALUE;
        proxiRadius = -1;

		_status = UIE_LOCATION_STATUS_UNINITIALIZED;
		_callbackOperation = UIE_LOCATION_CALLBACK_OP_NOP;

		_timeoutRunning = false;

        // The player app must be a PlayerApp; it supplies app properties, the UI thread and the
        // location system service.
        _activity = (PlayerApp)this.uieInternal_getPlayer().getPlayerApp();
		_locationManager = (LocationManager)_activity.getSystemService(Context.LOCATION_SERVICE);

		// Create a BroadcastReceiver for ACTION_PROXIMITY_ALERT intents.
		proxiRecvr = new ProximityIntentReceiver();

		// Create a relative intent and an intent filter to filter on that intent broadcast.
		intent = new Intent(PROX_ALERT_INTENT);
		filter = new IntentFilter(PROX_ALERT_INTENT);

		_debugLatOffset = _debugLongOffset = 0;
		
		// Subscribing routes app pause and resume notifications to onEvent.
		AndroidInterruptEventHandler.INSTANCE.subscribeInterruptObject(this);

        // Boolean.valueOf is true only for the text true ignoring case; any other value, including
        // the default, leaves offsets under script control.
        String debugOffsetFromProperties = _activity.getAppProperty(DEBUG_OFFSET_PROPERTIES, "false");
        useOffsetFromProperties = Boolean.valueOf(debugOffsetFromProperties);
	}

	public int getInterfaceId(String ifxName) {
		// Exact name match gives interface 0; any other name gives -1.
		if (interfaceName.compareTo(ifxName) == 0)
			return interfaceId;
		return -1;
	}

	public void call(int ifxId, int functionIndex, CallContext callContext) {
		// A wrong interface id or an unknown function index both signal a script exception instead
		// of returning a value.
		if ( ifxId != interfaceId ) {						// Interface ID of the function coming in
			callContext.signalUJMLException();
		}
		else {
			switch( functionIndex ) {
			case 0:								/*	function index String init() */
				init(callContext);
				break;
			case 1:								/*	function index int start() */
		          // The return value is set at once, before the posted start runs on the UI
		          // thread, so 0 only means the request was queued; when uninitialised it returns
		          // -1 and start still fires the NOT_INITIALIZED error event.
		          int result = 0;
		          if(_status == UIE_LOCATION_STATUS_UNINITIALIZED)
		          {
		             // issue not initialized error
		             result = UIE_LOCATION_ERROR;
		          }
		          runOnUIThread(new Runnable()
		          {
		              public void run()
		              {
		              start(false);
		              }
		           });

		          callContext.setReturnValue(result);
				break;
			case 2:								/*	function index int stop() */
				stop(callContext);
				break;
			case 3:								/*	function index int close() */
				close(callContext);
				break;
			case 4:								/*	function index int setParam( int parameterId, Object parameterValue ) */
				setParam( callContext );
				break;
			case 5:								/*	function index int getParam( int parameterId ) */
				getParam(callContext);
				break;
			case 6:								/*	function index boolean isParamSupported( int parameterId ) */
				isParamSupported(callContext);
				break;
			case 7:								/*	function index int getInfo( int infoId ) */
				getInfo(callContext);
				break;
			case 8:								/*	function index boolean isInfoSupported( int infoId ) */
				isInfoSupported(callContext);
				break;
			case 9:								/*	function index int setStringParam( int parameterId, String parameterValue ) */
				setStringParam(callContext);
				break;
			case 10:							/*	function index String getStringParam( int parameterId ) */
				getStringParam(callContext);
				break;
			case 11:							/*	function index void setDebugLocationOffset(int latOffset, int longOffset) */
	            // Ignored while offsets come from app properties.
	            if (!useOffsetFromProperties) {
	                setDebugLocationOffset(callContext);
	            }
				break;
			case 12:							/*	function index int getDistanceBetweenPoints(int lat1, int lon1, int lat2, int lon2); */
				// Four micro-degree integers give two points; if reading them fails the result is
				// 0. For example (0,0) to (0,1000000) is one degree of longitude at the equator,
				// roughly 111000 metres.
				Object[] parameters = new Object[4];
				parameters[0] = TYPE_INTEGER;
				parameters[1] = TYPE_INTEGER;
				parameters[2] = TYPE_INTEGER;
				parameters[3] = TYPE_INTEGER;
				int diff = 0;
				if(callContext.getParameters(parameters)){
					double latBegin = ((Integer)parameters[0]).intValue() / LOC_MULTIPLIER;
					double longBegin = ((Integer)parameters[1]).intValue() / LOC_MULTIPLIER;
					double latEnd = ((Integer)parameters[2]).intValue() / LOC_MULTIPLIER;
					double longENd = ((Integer)parameters[3]).intValue() / LOC_MULTIPLIER;
					diff = this.getDistance(latBegin, longBegin, latEnd, longENd);
				}

				callContext.setReturnValue(diff);
				break;
				
			default:
				callContext.signalUJMLException();
				break;
			}
		}
	}
	
	/**
	 * Builds two Locations labelled begin and end and uses Location.distanceTo, truncating the
	 * metres to int, so 1234.9 m becomes 1234.
	 */
	private int getDistance(double latBegin, double longBegin, double latEnd, double longEnd) {
		Location p1 = new Location("begin");
		p1.setLatitude(latBegin);
		p1.setLongitude(longBegin);
		Location p2 = new Location("end");
		p2.setLatitude(latEnd);
		p2.setLongitude(longEnd);
		float distInMeters =  p1.distanceTo(p2);
		return (int)distInMeters;
	}

	/**
	 * setDefaults clears the offsets first, so offsets read from properties afterwards win; the
	 * return value is set before they are parsed.
	 */
	private void init(CallContext cc){
        int result = 0;

		setDefaults();
		_status = UIE_LOCATION_STATUS_STOPPED;
		cc.setReturnValue(result);
        if(this.useOffsetFromProperties){
            String offset = _activity.getAppProperty(DEBUG_LAT_OFFSET_PROPERTY, "0");
            try {
                // The property holds integer micro-degrees, so 1500000 becomes 1.5 degrees; text
                // such as 1.5 fails to parse and leaves no offset.
                _debugLatOffset = Integer.parseInt(offset);
                _debugLatOffset = _debugLatOffset / LOC_MULTIPLIER;
            } catch (NumberFormatException nfe) {
                // not a number: no offset
                _debugLatOffset = .0;
            }
    
            String appProperty = _activity.getAppProperty(DEBUG_LON_OFFSET_PROPERTY, "0");
            try {
                _debugLongOffset = Integer.parseInt(appProperty);
                _debugLongOffset = _debugLongOffset / LOC_MULTIPLIER;
            } catch (NumberFormatException nfe) {
                // not a number: no offset
                _debugLongOffset = .0;
            }
		}
	}

	/**
	 * invokedByProxiEnterEvent is true only from the proximity receiver on entering the region, so
	 * updates begin instead of re-arming the alert.
	 */
	private void start(boolean invokedByProxiEnterEvent) {
		
		// Uninitialised: only an error event is raised and nothing is requested.
		if(_status == UIE_LOCATION_STATUS_UNINITIALIZED) {
			_errorCode =UIE_LOCATION_ERROR_NOT_INITIALIZED;
			_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
			getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
		}
		else if(_status != UIE_LOCATION_STATUS_STARTED) {
			Criteria criteria = getCriteria();

			_trackingMode = false;
			_dualMode = false;

			// Tracking cases set the flag and then fall through into their one-shot case to pick
			// the same provider; unlisted mode values use the network provider.
			switch(_mode) {
				case UIE_LOCATION_MODE_LOCAL_TRACKING:
					_trackingMode = true;
					
				case UIE_LOCATION_MODE_ONE_SHOT_LOCAL:
					_locationProviderName = LocationManager.NETWORK_PROVIDER;

					break;

				case UIE_LOCATION_MODE_NETWORK_ASSIST_TRACKING:
					_trackingMode = true;
					
				case UIE_LOCATION_MODE_ONE_SHOT_NETWORK_ASSIST:
					_locationProviderName = LocationManager.NETWORK_PROVIDER;

					break;

				case UIE_LOCATION_MODE_STANDALONE_TRACKING:
					_trackingMode = true;
					
				case UIE_LOCATION_MODE_ONE_SHOT_STANDALONE:
					_locationProviderName = LocationManager.GPS_PROVIDER;

					break;

                case UIE_LOCATION_MODE_DUAL_TRACKING:
                    _trackingMode = true;
                    
                case UIE_LOCATION_MODE_ONE_SHOT_DUAL:
                    _locationProviderName = DUAL_MODE_PROVIDER;

                    break;

                default:
                    _locationProviderName = LocationManager.NETWORK_PROVIDER;
                    break;
			}

			boolean providerDisabled = false;

			try {
				// Dual mode relaxes accuracy and needs both GPS and network present, meeting the
				// criteria and enabled; otherwise the name is cleared and providerDisabled records
				// whether the failing one was switched off.
				if((_mode == UIE_LOCATION_MODE_ONE_SHOT_DUAL) || (_mode == UIE_LOCATION_MODE_DUAL_TRACKING)){
					criteria.setAccuracy(Criteria.NO_REQUIREMENT);
					LocationProvider gpsLocPrv = _locationManager.getProvider(LocationManager.GPS_PROVIDER);
					if ((gpsLocPrv != null) && (gpsLocPrv.meetsCriteria(criteria)) &&
							_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						LocationProvider nwLocPrv = _locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
						if ((nwLocPrv == null) || (nwLocPrv.meetsCriteria(criteria) == false) ||
								(_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false)) {
							if(_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false) {
								providerDisabled = true;							
							}
							_locationProviderName = null;
						}
					}
					else{
						if(_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
							providerDisabled = true;							
						}
						_locationProviderName = null;
					}
				}
				else{ // single provider; fall back to the best enabled one
					// If the chosen provider is missing, unsuitable or disabled, getBestProvider
					// picks the best enabled one for the criteria, which may be null.
					LocationProvider locProv = _locationManager.getProvider(_locationProviderName);
					if(locProv == null || locProv.meetsCriteria(criteria) == false || _locationManager.isProviderEnabled(_locationProviderName) == false) {
						if(_locationManager.isProviderEnabled(_locationProviderName) == false) {
							providerDisabled = true;
						}
						_locationProviderName = _locationManager.getBestProvider(criteria, true);
					}
				}

				if(_locationProviderName != null) {
					
					// With proximity on, a script start only arms the proximity alert and leaves
					// _status unchanged; updates begin from the receiver on entry.
					if(!invokedByProxiEnterEvent && proxiOn) {
						// Do not want to start/resume receiving location updates if proximity is on.
						startProximityEvents();
					}
					else {
						// Status is set before any fix is sent so getInfo reports STARTED while
						// the first event is delivered.
						_status = UIE_LOCATION_STATUS_STARTED;
						_dualMode = DUAL_MODE_PROVIDER.equals(_locationProviderName);
						
						// A last known fix younger than 120000 ms is sent at once; a fix 90 s old
						// is sent, one 150 s old is skipped. Dual mode prefers the GPS fix.
						if(_trackingMode){
							Location aLocation;
							
							if(_dualMode){
								aLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if(aLocation == null){
									aLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								}
							}
							else{
								aLocation = _locationManager.getLastKnownLocation(_locationProviderName);
							}
							if(aLocation != null && (System.currentTimeMillis()-aLocation.getTime() < 120000)){
								this.applyDebugLocationOffset(aLocation);
								sendLocation(aLocation);
							}
						}

						if(_dualMode == false){
							// The same listener receives every provider's updates, paced by the
							// minimum time and distance settings.
							_locationManager.requestLocationUpdates(_locationProviderName, _minTimeIntervalNotify, _minDistanceNotify, this);
						}
						else{
							_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTimeIntervalNotify, _minDistanceNotify, this);
							_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTimeIntervalNotify, _minDistanceNotify, this);
						}
				
						// Starts the watchdog only if a timeout was set.
						startTimeout();
					}
				} else {
					// A disabled provider reports LBS_NOT_PERMITTED, any other failure UNKNOWN;
					// the message text goes as the callback parameter.
					if(providerDisabled) {
						_errorCode =UIE_LOCATION_ERROR_LBS_NOT_PERMITTED;
					}else {
						_errorCode =UIE_LOCATION_ERROR_UNKNOWN;
					}
					_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
					getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, "Location provider disabled by user");
				}
			} catch(Exception pe){
				// Any exception from the provider calls leaves the component STOPPED and raises an
				// UNKNOWN error event.
				_status = UIE_LOCATION_STATUS_STOPPED;

				_errorCode =UIE_LOCATION_ERROR_UNKNOWN;
				_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
				getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
			}
		}
	}

	/**
	 * Only called with the UIThread.
	 */
	private void startProximityEvents() {
		// Only want to register the receiver once.
		if(proximityIntent == null) {
			// the player app is the Activity
			Activity main = (Activity) this.uieInternal_getPlayer().getPlayerApp();
			// Create a PendingIntent that will perform a broadcast.
			proximityIntent = PendingIntent.getBroadcast(main, 0, intent, 0);
			// Establish receiver.
			main.registerReceiver(proxiRecvr, filter);
		}
		
		
		// The PendingIntent and receiver are created only on the first call; the alert uses
		// expiration -1 so it does not expire, and it is re-added on each call.
		if(proximityIntent != null) {
		    // Make the registration.
		    if(proxiCtrLat != Double.MIN_VALUE && proxiCtrLong != Double.MIN_VALUE)
		    {
		        // The center is shifted opposite to the debug offsets because fixes are shifted
		        // forward, so alert and fixes agree.
		        if(_debugLatOffset == 0 && _debugLongOffset == 0){
		            _locationManager.addProximityAlert(proxiCtrLat, proxiCtrLong, proxiRadius, -1, proximityIntent);
		        }
		        else{
		            _locationManager.addProximityAlert(proxiCtrLat - _debugLatOffset, proxiCtrLong - _debugLongOffset, proxiRadius, -1, proximityIntent);
		        }
		    }
		    else
		    {
		        // With no center set, the alert is registered at latitude 0, longitude 0 with the
		        // stored radius.
		        _locationManager.addProximityAlert(0, 0, proxiRadius, -1, proximityIntent);
		    }
			
			// Reported through getParam POWER_SAVE_MODE while waiting for the region to be
			// entered.
			internalMode = PowerSaveMode.OUT_OF_REGION_GEOFENCE;
		}
	}
	
	private void stopProximityEvents() {
		// Callers check proximityIntent is non-null first; clearing it afterwards lets the next
		// start re-register both the alert and receiver.
		_locationManager.removeProximityAlert(proximityIntent);
		((Activity) this.uieInternal_getPlayer().getPlayerApp()).unregisterReceiver(proxiRecvr);
		proximityIntent = null;
	}
	
	private void restartFullPowerMode() {
		// Mode is reset at once, while the provider work is posted to the UI thread and reuses the
		// provider name and dual flag chosen by the last start.
		internalMode = PowerSaveMode.NORMAL;
		
		// Captured because inside the Runnable this refers to the Runnable, not to the listener.
		final uie_Location location = this;
		this.runOnUIThread(new Runnable() {
			public void run() {
				try {
					if(proxiOn) {
						// Start proximity events instead of location updates.
						startProximityEvents();
					}
					else{
						if(_dualMode == false){
							_locationManager.requestLocationUpdates(_locationProviderName, _minTimeIntervalNotify, _minDistanceNotify, location);
						}
						else{
							_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTimeIntervalNotify, _minDistanceNotify, location);
							_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTimeIntervalNotify, _minDistanceNotify, location);
						}
					}
					startTimeout();
				} catch(Exception pe){
					// Failure to re-request updates leaves the component STOPPED with an UNKNOWN
					// error event.
					_status = UIE_LOCATION_STATUS_STOPPED;
					
					_errorCode =UIE_LOCATION_ERROR_UNKNOWN;
					_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
					getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
				}
			}
		});
	}

	private Criteria getCriteria() {
		// Altitude, bearing and speed are never required; cost is allowed only for COST_PERMITTED,
		// power maps LOW, MEDIUM and HIGH with others meaning no requirement, and accuracy is
		// coarse only for 0.
		Criteria criteria = new Criteria();

		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);

		switch(_cost) {
			case UIE_LOCATION_COST_PERMITTED:
				criteria.setCostAllowed(true);
				break;

			default:
				criteria.setCostAllowed(false);
		}
		
		switch(_powerConsumption) {
			case UIE_LOCATION_POWER_CONSUMPTION_LOW:
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				break;

			case UIE_LOCATION_POWER_CONSUMPTION_MEDIUM:
				criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
				break;

			case UIE_LOCATION_POWER_CONSUMPTION_HIGH:
				criteria.setPowerRequirement(Criteria.POWER_HIGH);
				break;

			default:
				criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		}

		
		switch(_accuracy) {
			case UIE_LOCATION_ACCURACY_COARSE:
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				break;

			default:
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
		}

		return criteria;
	}

	private void startTimeout() {
		// A timeout of 0 or less, including the default -1, starts no watchdog; a running one is
		// replaced.
		if(_timeout > 0) {
			if(_timeoutRunning || _timeoutThread != null) {
				stopTimeout();
			}

			_timeoutRunning = true;

			// The window is never shorter than the update interval plus one: timeout 5000 with
			// interval 10000 gives 10001, timeout 30000 gives 30000.
			final int localTimeoutMillis = _timeout > _minTimeIntervalNotify ? _timeout : _minTimeIntervalNotify + 1;
			_timeoutThread = new Thread(new Runnable() {
				@Override
				public void run() {
					long start = System.currentTimeMillis();
					long sleep = localTimeoutMillis;

					// Exits once stopTimeout clears the flag or the field points at another
					// thread.
					while(_timeoutRunning && _timeoutThread == Thread.currentThread()) {
						try { synchronized(_threadNotifier) { _threadNotifier.wait(sleep); } }

						catch(InterruptedException e) {
							// woken early; the elapsed time is checked below
						} finally {
							if(_timeoutRunning && _timeoutThread == Thread.currentThread()) {
								// Remaining time in the window; after waking 4000 ms into a 10001
								// ms window the next wait is 6001.
								sleep = localTimeoutMillis - (System.currentTimeMillis() - start);

								// On expiry a held dual-mode fix is sent, otherwise a TIMEOUT
								// error fires; the window then restarts, so it keeps firing each
								// period until a fix stops it.
								if(sleep <= 0) {
									if(_mostRecentUnusedLocation != null) {
										_location = _mostRecentUnusedLocation;
										_mostRecentUnusedLocation = null;
										sendLocation(_location);
									}
									else{
										_errorCode =UIE_LOCATION_ERROR_LBS_TIMEOUT;
										_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
										getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
									}

									start = System.currentTimeMillis();
									sleep = localTimeoutMillis;
								}
							}
						}
					}
				}
			});

			_timeoutThread.start();
		}
	}

	private void stopTimeout() {
		// Clearing the flag and field then notifying makes the waiting thread wake and leave its
		// loop without waiting out its sleep.
		_timeoutRunning = false;

		if(_timeoutThread != null) {
			synchronized(_threadNotifier) { _threadNotifier.notify(); }
			_timeoutThread = null;
		}
	}

	private void stop(CallContext cc){		
		int result = 0;

		// Uninitialised returns -1 with an error event; STARTED stops fully; an already stopped
		// component returns 0 and does nothing.
		if(_status == UIE_LOCATION_STATUS_UNINITIALIZED) {
			result = UIE_LOCATION_ERROR;
			_errorCode =UIE_LOCATION_ERROR_NOT_INITIALIZED;
			_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
			getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
		}
		else if(_status == UIE_LOCATION_STATUS_STARTED) {
			stop(true);
		}
		
		cc.setReturnValue(result);		
	}
	
	private void stop(boolean stopProximityCheck) {
		// Don't want to stop receiving proximity events unless we say so.
		if(stopProximityCheck && proximityIntent != null) {
			stopProximityEvents();
		}
		if(stopProximityCheck) {
			proximityPaused = false;
		}
		stopTimeout();
		stopLowPowerTimer();
		
		// Removes every update request for this listener, covering both providers in dual mode.
		_locationManager.removeUpdates(this);

		_status = UIE_LOCATION_STATUS_STOPPED;
		// Clearing both fixes lets the next dual-mode selection start fresh.
		_location = _mostRecentUnusedLocation = null;
	}

	private void close(CallContext cc){
		stop(true);
		// Back to UNINITIALIZED, so start fails until init is called again.
		_status = UIE_LOCATION_STATUS_UNINITIALIZED;

		int result = 0;

		cc.setReturnValue(result);
	}

	private void getParam(CallContext cc) {
		
		// A failed parameter read or an unknown id gives 0.
		int result = 0;
		Object params [] = { TYPE_INTEGER };
		if(cc.getParameters(params)) {
			switch(((Integer)params[0]).intValue()) {
				case UIE_LOCATION_MODE:
					result = _mode;
	                break;

				case UIE_LOCATION_ACCURACY:
					result = _accuracy;
	                break;

				case UIE_LOCATION_COST:
					result = _cost;
	                break;

				case UIE_LOCATION_MIN_DISTANCE_NOTIFY:
					result = _minDistanceNotify;
	                break;

				case UIE_LOCATION_MIN_TIME_INTERVAL_NOTIFY:
					// Stored milliseconds are reported in seconds: 10000 reads as 10.
					result = _minTimeIntervalNotify/1000;
	                break;

				case UIE_LOCATION_DEVICE_LBS_READY_STATUS:
					result = getLBSReadyStatus();
	                break;

				case UIE_LOCATION_TIMEOUT:
					// Integer division makes the unset value -1 read as 0.
					result = _timeout/1000;
	                break;

				case UIE_LOCATION_POWER_CONSUMPTION:
					result = _powerConsumption;
	                break;

				case UIE_LOCATION_CARRIER:
					result = _carrier;
	                break;
                
	            case UIE_LOCATION_REGION_CENTER_LAT:
	                    // An unset center reads as 0 because Double.MIN_VALUE times a million
	                    // truncates to 0.
	                    result = (int)(proxiCtrLat * LOC_MULTIPLIER);
	                        break;
	                    
	                case UIE_LOCATION_REGION_CENTER_LON:
	                    result = (int)(proxiCtrLong * LOC_MULTIPLIER);
	                        break;
	                    
	                case UIE_LOCATION_REGION_RADIUS:
	                    // Metres; -1 when no radius has been set.
	                    result = proxiRadius;
	                        break;
	                    
                case UIE_LOCATION_ENABLE_POWER_SAVE:
                    result = powerSaveOn;
                        break;
                        
                case UIE_LOCATION_POWER_SAVE_MODE:
                    result = internalMode.getValue();
                        break;
                                    

				default:
					result = 0;
			}
		}

		cc.setReturnValue(result);
	}

	private int getLBSReadyStatus() {
		// Recomputed on every query from the enabled providers: YES when more than one is enabled
		// or the single one is not the passive provider, otherwise NO.
		_deviceLBSReadyStatus = UIE_LOCATION_DEVICE_LBS_READY_NO;

		List<String> allProviders = _locationManager.getProviders(true);
		if(allProviders != null && allProviders.size() > 0) {
			if(allProviders.size() > 1 || !allProviders.get(0).equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)) {
				_deviceLBSReadyStatus = UIE_LOCATION_DEVICE_LBS_READY_YES;
			}
		}

		return _deviceLBSReadyStatus;
	}

	private void setParam(CallContext cc){

		// Always returns 0; unknown ids are ignored, and values are stored without range checks,
		// taking effect at the next start.
		int result = 0;

		Object [] parameters = new Object [] {TYPE_INTEGER, TYPE_INTEGER};
		if(cc.getParameters(parameters)) {
			int key = ((Integer)parameters [0]).intValue();
			int value = ((Integer)parameters [1]).intValue();

			switch(key) {
				case UIE_LOCATION_MODE:
					_mode = value;
					break;

				case UIE_LOCATION_ACCURACY:
					_accuracy = value;
					break;

				case UIE_LOCATION_COST:
					_cost = value;
					break;

				case UIE_LOCATION_MIN_DISTANCE_NOTIFY:
					_minDistanceNotify = value;
					break;

				case UIE_LOCATION_MIN_TIME_INTERVAL_NOTIFY:
					// Seconds to milliseconds: 15 becomes 15000; values above 2147483 seconds
					// overflow int.
					_minTimeIntervalNotify = value * 1000;
					break;

				case UIE_LOCATION_TIMEOUT:
					// Zero or a negative value disables the watchdog, since startTimeout needs a
					// positive value.
					_timeout = value * 1000;
					break;

				case UIE_LOCATION_POWER_CONSUMPTION:
					_powerConsumption = value;
					break;

				case UIE_LOCATION_REGION_CENTER_LAT:
                    // Micro-degrees to degrees: 48856600 becomes 48.8566.
                    proxiCtrLat = (double) value / LOC_MULTIPLIER;
                    checkForLowPowerMode();
                        break;
                    
                case UIE_LOCATION_REGION_CENTER_LON:
                    proxiCtrLong = (double) value / LOC_MULTIPLIER;
                    checkForLowPowerMode();
                        break;
                    
                case UIE_LOCATION_REGION_RADIUS:
                    // Kilometres to metres: 2 becomes 2000.
                    proxiRadius = value * 1000;
                    checkForLowPowerMode();
                            break;
                        
                case UIE_LOCATION_ENABLE_POWER_SAVE:
                    powerSaveOn = value;
                    checkForLowPowerMode();
                    break;
			}
		}
		
		cc.setReturnValue(result);
	}
	
	private void checkForLowPowerMode() {
		// Power save is available only with both center values set, a positive radius and
		// powerSaveOn equal to 1; called after each change so the settings can arrive in any
		// order.
		if(proxiCtrLat != Double.MIN_VALUE && proxiCtrLong != Double.MIN_VALUE && proxiRadius > 0 && powerSaveOn == 1) {
			lowPowerAvailable = true;
		}
		else {
			lowPowerAvailable = false;
			if(internalMode == PowerSaveMode.OUT_OF_REGION_TIMER && _status == UIE_LOCATION_STATUS_STARTED && internalMode == PowerSaveMode.OUT_OF_REGION_TIMER) {
				// Power save no longer applies: leave the low power timer state.
				startNormalPowerMode();
			}
		}					
	}
	
	private void startLowPowerMode(Location aLocation) {
		// Start timer if this is the first time.
		if(lowPowerTimer == null) {
			// A daemon timer does not keep the process alive.
			lowPowerTimer = new Timer(true);
			
		}
		
		// The code below MUST be executed.
		if(currentTask != null && !currentTask.stop()) {
			
		}
		
		// _status stays STARTED while paused, so a later resume or timer expiry restarts updates.
		internalMode = PowerSaveMode.OUT_OF_REGION_TIMER;
		
		// Stops the watchdog so no timeout error fires while updates are paused on purpose.
		stopTimeout();
		
		// No longer need updates.
		_locationManager.removeUpdates(this);
		
		// The timer task later calls startNormalPowerMode to re-request updates.
		long waitTime = findWaitTime(aLocation);
		LowPowerTimerTask task = new LowPowerTimerTask();
		currentTask = task;
		lowPowerTimer.schedule(task, waitTime);
	}
	
	private void startNormalPowerMode() {
		// Cancels any pending wake-up first so it cannot restart updates a second time.
		stopLowPowerTimer();
		restartFullPowerMode();
	}
	
	private void stopLowPowerTimer() {
		if(lowPowerTimer != null) {
			// Stopped tasks are purged from the queue while the timer itself is kept for reuse.
			synchronized (lowPowerTimer) {
				if(currentTask != null) {
					if(!currentTask.stop()) {
						
					}
					
					currentTask = null;
				}
				
				lowPowerTimer.purge();
			}	
		}
	}
	
	private boolean checkInsideRadius(Location aLocation) {
		// False when no center is set; the test is strictly less than, so a fix exactly on the
		// radius counts as outside.
		boolean within = false;
		
		if(proxiCtrLat != Double.MIN_VALUE && proxiCtrLong != Double.MIN_VALUE)
		{
		    int meters = getDistance(aLocation.getLatitude(), aLocation.getLongitude(), proxiCtrLat, proxiCtrLong);
	        within = meters < proxiRadius;				
		}
		
		return within;
	}
	
	private long findWaitTime(Location aLocation) {
	    // Within 3000 m the wait is 300 s; farther, it is the time to cover the distance at 180
	    // km/h, capped at 3600 s. 9000 m gives 180 s, 200 km gives 4000 s capped to 3600, returned
	    // in milliseconds.
	    int meters = getDistance(aLocation.getLatitude(), aLocation.getLongitude(), proxiCtrLat, proxiCtrLong);
		float delayTime = LOW_POWER_MIN_TIME;
		int minRadius = LOW_POWER_MIN_DISTANCE;

		if(meters > minRadius) {
		    float km = meters / 1000.0f;
		    // hours needed to reach the region at 180 km/h
		    float time = km / 180;
			delayTime = time * 60 * 60;
			if(!(delayTime < LOW_POWER_MAX_TIME)) {
			    delayTime = LOW_POWER_MAX_TIME;			    
			}
		}
		
		return (long) (delayTime * 1000);
	}
	
	private void isParamSupported(CallContext cc) {

		// True for exactly fourteen ids; the PDE, credential and QOS ids report false.
		boolean result = false;

		Object [] params = new Object [] {TYPE_INTEGER};
		if(cc.getParameters(params)) {
			switch(((Integer)params [0]).intValue()) {
				case UIE_LOCATION_MODE:
				case UIE_LOCATION_ACCURACY:
				case UIE_LOCATION_COST:
				case UIE_LOCATION_MIN_DISTANCE_NOTIFY:
				case UIE_LOCATION_MIN_TIME_INTERVAL_NOTIFY:
				case UIE_LOCATION_DEVICE_LBS_READY_STATUS:
				case UIE_LOCATION_TIMEOUT:
				case UIE_LOCATION_CARRIER:
				case UIE_LOCATION_POWER_CONSUMPTION:
				case UIE_LOCATION_REGION_CENTER_LAT:
				case UIE_LOCATION_REGION_CENTER_LON:
				case UIE_LOCATION_REGION_RADIUS:
				case UIE_LOCATION_ENABLE_POWER_SAVE:
				case UIE_LOCATION_POWER_SAVE_MODE:
					result = true;
		            break;
				default:
					result = false;
			}
		}

		cc.setReturnValue(result);
	}

	private void getInfo(CallContext cc){

		// Values come from the last sendLocation, or zeros from setDefaults before any fix.
		int result = 0;

		Object [] parameters = new Object [] {TYPE_INTEGER};
		
		if(cc.getParameters(parameters)) {
			switch(((Integer)parameters [0]).intValue()) {
				case UIE_LOCATION_LATITUDE:
					result = _latitude._microDeg;
					break;

				case UIE_LOCATION_LONGITUDE:
					result = _longitude._microDeg;
					break;

				case UIE_LOCATION_ALTITUDE:
					result = _altitude;
					break;

				case UIE_LOCATION_HEADING:
					// Degrees scaled by a million: a bearing of 90.5 reads as 90500000, while the
					// update event sends whole degrees.
					result = (int)(_heading * LOC_MULTIPLIER);
	                break;

				case UIE_LOCATION_SPEED:
					result = _speed;
	                break;

				case UIE_LOCATION_TIMESTAMP:
					// Seconds since the epoch, truncated from the fix time in milliseconds.
					result = _timestamp;
	                break;

				case UIE_LOCATION_STATUS:
					result = _status;
	                break;

				case UIE_LOCATION_LATITUDE_DEG:
					result = _latitude._deg;
	                break;

				case UIE_LOCATION_LATITUDE_MIN:
					result = _latitude._min;
	                break;

				case UIE_LOCATION_LATITUDE_SEC:
					result = _latitude._sec;
	                break;

				case UIE_LOCATION_LATITUDE_MIL_SEC:
					result = _latitude._milSec;
	                break;

				case UIE_LOCATION_LONGITUDE_DEG:
					result = _longitude._deg;
	                break;

				case UIE_LOCATION_LONGITUDE_MIN:
					result = _longitude._min;
	                break;

				case UIE_LOCATION_LONGITUDE_SEC:
					result = _longitude._sec;
	                break;

				case UIE_LOCATION_LONGITUDE_MIL_SEC:
					result = _longitude._milSec;
	                break;

				case UIE_LOCATION_UNCERTAINTY_HORIZONTAL:
					result = _uncertaintyHorizontal;
	                break;

				case UIE_LOCATION_UNCERTAINTY_VERTICAL:
					result = _uncertaintyVertical;
	                break;

				case UIE_LOCATION_LATITUDE_DECIMAL_MIN:
					result = _latitude._decimalMin;
	                break;

				case UIE_LOCATION_LONGITUDE_DECIMAL_MIN:
					result = _longitude._decimalMin;
	                break;

				default:
					result = 0;
			}
		}

		cc.setReturnValue(result);
	}

	private void isInfoSupported(CallContext cc){

		// Every info id but PLATFORM_SPECIFIC_ERROR_CODE is reported as supported.
		boolean result = false;

		Object [] parameters = new Object [] {TYPE_INTEGER};
		if(cc.getParameters(parameters)) {
			switch(((Integer)parameters [0]).intValue()) {
				case UIE_LOCATION_LATITUDE:
				case UIE_LOCATION_LONGITUDE:
				case UIE_LOCATION_ALTITUDE:
				case UIE_LOCATION_HEADING:
				case UIE_LOCATION_SPEED:
				case UIE_LOCATION_TIMESTAMP:
				case UIE_LOCATION_STATUS:
				case UIE_LOCATION_LATITUDE_DEG:
				case UIE_LOCATION_LATITUDE_MIN:
				case UIE_LOCATION_LATITUDE_SEC:
				case UIE_LOCATION_LATITUDE_MIL_SEC:
				case UIE_LOCATION_LONGITUDE_DEG:
				case UIE_LOCATION_LONGITUDE_MIN:
				case UIE_LOCATION_LONGITUDE_SEC:
				case UIE_LOCATION_LONGITUDE_MIL_SEC:
				case UIE_LOCATION_UNCERTAINTY_HORIZONTAL:
				case UIE_LOCATION_UNCERTAINTY_VERTICAL:
				case UIE_LOCATION_LATITUDE_DECIMAL_MIN:
				case UIE_LOCATION_LONGITUDE_DECIMAL_MIN:
					result = true;
		            break;

				default:
					result = false;
			}
		}

		cc.setReturnValue(result);
	}

	private void setStringParam(CallContext cc) {
		int result = 0;
        Object [] params = {TYPE_INTEGER, TYPE_STRING};
        if(cc.getParameters(params))
        {
        }
		cc.setReturnValue(result);
	}

	private void getStringParam(CallContext cc) {
		String result = "";
        Object [] params = {TYPE_INTEGER};
        if(cc.getParameters(params))
        {
        }
		cc.setReturnValue(new String(result));
	}

	private int setDefaults() {
		// These defaults differ from the field initialisers: cost becomes NO, power NO_REQUIREMENT
		// and LBS status YES. Geofence and power save settings are left unchanged.
		_carrier = UIE_LOCATION_CARRIER_NO_REQUIREMENT;
		_mode = UIE_LOCATION_MODE_ONE_SHOT;
		_accuracy = UIE_LOCATION_ACCURACY_COARSE;
		_cost = UIE_LOCATION_COST_NO;
		_powerConsumption = UIE_LOCATION_POWER_CONSUMPTION_NO_REQUIREMENT;

		_minDistanceNotify = 5;
		_minTimeIntervalNotify = MIN_TIME_NOTIFY_DEFAULT;
		_deviceLBSReadyStatus = UIE_LOCATION_DEVICE_LBS_READY_YES;

		_timeout = -1;

		_debugLatOffset = _debugLongOffset = 0;

		// Running zero through the decoder clears every field of both coordinates.
		decimalDeg2DegMinSec(0, _latitude);
		decimalDeg2DegMinSec(0, _longitude);

		_speed=_altitude=_timestamp=0;
		_heading = 0; 

		return UIE_LOCATION_OK;
	}


	private void setDebugLocationOffset(CallContext cc) {
		Object [] parameters = new Object [] {TYPE_INTEGER, TYPE_INTEGER};
		if(cc.getParameters(parameters)) {
			// Micro-degree integers become degrees: 1000000 becomes 1.0; a failed read leaves the
			// offsets unchanged.
			_debugLatOffset = ((Integer)parameters [0]).intValue();
			_debugLatOffset = (_debugLatOffset/LOC_MULTIPLIER);  //our units for lat/lon are micro; adjust

			_debugLongOffset = ((Integer)parameters [1]).intValue();
			_debugLongOffset = (_debugLongOffset/LOC_MULTIPLIER); //our units for lat/lon are micro; adjust
		}
	}

	private void applyDebugLocationOffset(Location aLocation){
		// Changes the passed Location in place; with both offsets zero it is left untouched.
		if(_debugLatOffset != 0 || _debugLongOffset != 0){
			aLocation.setLatitude(aLocation.getLatitude() + _debugLatOffset);
			aLocation.setLongitude(aLocation.getLongitude() + _debugLongOffset);
		}
	}

	@Override
	public int callback(int callbackCode, Object parameter) {
		// Runs on the player thread after getServices().extra; the selected operation decides
		// which event fires, and the result is always OK.
		if(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD == callbackCode) {
	        switch( _callbackOperation ) {
	            case UIE_LOCATION_CALLBACK_OP_ON_LOCATION_UPDATE:
	                {
	                    Object [] param = new Object [6];
					    // Same lock as sendLocation so the six values come from one fix.
					    synchronized(_longitude) {
		                    param[0] = _latitude._microDeg;
		                    param[1] = _longitude._microDeg;
		                    param[2] = _altitude;
		                    param[3] = (int)_heading;
		                    param[4] = _speed;
		                    param[5] = _timestamp;
						}
	                    getServices().fireEvent(interfaceId, UIE_LOCATION_EVENT_ONLOCATIONUPDATE, param);
	                }
	                break;
	            case UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG:
	                {
	                    Object [] param = new Object [2];
	                    param[0] = _errorCode;
                        // Text passed with the request wins over _msg.
                        if(parameter != null)
                        {
                            param [1] = new String (parameter.toString());
                        }
                        else{
						param [1] = new String (_msg != null ? _msg : "");                            
                        }
	                    getServices().fireEvent(interfaceId, UIE_LOCATION_EVENT_ONERRORMSG, param);
	                }
	                break;
	            case UIE_LOCATION_CALLBACK_OP_ON_DEBUG_MSG:
	                {
	                    Object [] param = new Object [2];
	                    // A parameter must be a list holding an Integer code then a String
	                    // message.
	                    if(parameter != null)
	                    {
	                        @SuppressWarnings("unchecked")
							ArrayList<Object> p = (ArrayList<Object>) parameter;
	                        param [0] = (Integer)p.get(0);
	                        param [1] = (String)p.get(1);
	                    }
	                    else
	                    {
	                        param [0] = _debugCode;
	                        param [1] = new String (_msg != null ? _msg : "");
	                    }
	                    getServices().fireEvent(interfaceId, UIE_LOCATION_EVENT_ONDEBUGMSG, param);
	                }
	        }
		}

		return UIE_LOCATION_OK;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Offsets are applied first so the region test and stored fix use the shifted coordinates.
		applyDebugLocationOffset(location);
		
		// One-shot modes stop after the first fix, removing updates and the proximity alert, but
		// still report this fix.
		if(!_trackingMode) {
			stop(true);
		}
		else if(lowPowerAvailable && !checkInsideRadius(location)) {
			// Outside the region, updates are paused before the fix is processed; internalMode is
			// no longer NORMAL, so processLocation does not restart the watchdog.
			startLowPowerMode(location);
		}
		
		processLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only OUT_OF_SERVICE raises an error event; other statuses and enable or disable changes
		// are ignored.
		switch(status) {
			case LocationProvider.OUT_OF_SERVICE:
				_errorCode = UIE_LOCATION_ERROR_UNKNOWN;
				_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
				getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, "Provider OUT_OF_SERVICE");				
				break;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onEvent(short event) {
		// The value 1 means resume; any other value is handled as a pause.
		if(event == 1) { // resumed
			// Resuming restarts when updates were running or the proximity alert was removed by a
			// pause.
			if(_status == UIE_LOCATION_STATUS_STARTED || proximityPaused) {
				proximityPaused = false;
				startNormalPowerMode();
			}
		}
		else { 
			// A pause removes all location work but leaves _status as it was, so the resume branch
			// can tell updates should restart.
			stopTimeout();
			stopLowPowerTimer();
			_locationManager.removeUpdates(this);

			if(proximityIntent != null) {
				stopProximityEvents();
				proximityPaused = true;
			}
			
			internalMode = PowerSaveMode.IN_REGION_BACKGROUND;
		}
	}

	private void processLocation(Location location) {
		// A null fix is ignored and leaves the watchdog running.
		if(location != null) {
			stopTimeout();
			
			// Dual mode keeps the more accurate fix; a smaller accuracy radius wins, so a kept 10
			// m fix holds a new 30 m one aside, while a new 5 m fix replaces it.
			if(_dualMode){
				_mostRecentUnusedLocation = null;
				
				// If either fix lacks accuracy, a missing or accuracy-less kept fix is replaced;
				// otherwise the new fix, which lacks accuracy, is held aside.
				if(location.hasAccuracy() == false || _location == null || _location.hasAccuracy() == false){
					if(_location == null || _location.hasAccuracy() == false){
						_location = location;
					}
					else{
						_mostRecentUnusedLocation = location;					
					}
				}
				else {
					if(_location.getAccuracy() < location.getAccuracy()){
						_mostRecentUnusedLocation = location;
					}
					else{
						_location = location;
					}
				}

				// A held fix newer than the kept one takes over once the kept one is older than
				// the larger of timeout and update interval: a 15 s old kept fix against a 10000
				// ms interval is replaced.
				if(_mostRecentUnusedLocation != null && _location.getTime() < _mostRecentUnusedLocation.getTime()){
	 				int i = _timeout > _minTimeIntervalNotify ? _timeout : _minTimeIntervalNotify;
					long time = System.currentTimeMillis();
					
					if(time - (_location.getTime()) > i){
						_location = location;
						_mostRecentUnusedLocation = null;
					}
				}
				else{
					_mostRecentUnusedLocation = null;
				}

				// The dual-mode choice, not necessarily the newest fix, is what gets reported.
				location = _location;
			}

			sendLocation(location);

			// only tracking mode in normal power state keeps a timeout running
			if(_trackingMode && internalMode == PowerSaveMode.NORMAL) {
				startTimeout();
			}
		}
	}

	private void sendLocation(Location location) {
		// Null is ignored; otherwise the fix is decoded under the coordinate lock and an update
		// event is requested.
		if(location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();

			synchronized(_longitude)
			{
				decimalDeg2DegMinSec(longitude, _longitude);
				decimalDeg2DegMinSec(latitude, _latitude);

				double altitude = location.getAltitude();
				// Altitude in metres and speed in m/s are truncated to whole numbers.
				_altitude = (int)altitude;
				float speed = location.getSpeed();
				_speed = (int)speed;
				_heading = location.getBearing();
				// Fix time in milliseconds becomes whole seconds.
				_timestamp = (int) (location.getTime()/1000);

				float uncertaintyHorizontal = location.getAccuracy();
				_uncertaintyHorizontal = (int)uncertaintyHorizontal;
				_uncertaintyVertical = _uncertaintyHorizontal;
			}
			_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_LOCATION_UPDATE;
			getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
		}
	}

	private void decimalDeg2DegMinSec(double decimalDeg, pos _coord)	{
		// 37.7749 decodes to 37 degrees, 46 minutes, decimal minutes 4940, 29 seconds, about 640
		// milliseconds and 37774900 micro-degrees.
		_coord._val = decimalDeg;

		_coord._deg = (int) decimalDeg;

		double dRemDeg = decimalDeg - _coord._deg;

		// For negatives the sign stays on degrees and the rest is positive; between -1 and 0
		// degrees is 0, so the sign moves to minutes and smaller fields.
		if(_coord._deg < 0)
			dRemDeg = -dRemDeg;

		double dTemp = dRemDeg * 60;

		_coord._min = (int) dTemp;
		
		double dRemMin = dTemp - _coord._min;

		double dRemMin10000 = dRemMin * 10000.0;
		
		_coord._decimalMin = (int) dRemMin10000;
		
		// Decimal minutes are rounded to the nearest ten-thousandth of a minute, while seconds and
		// milliseconds are truncated.
		if(dRemMin10000 - _coord._decimalMin >= 0.5)
			_coord._decimalMin++;

		dTemp = dRemMin * 60;
		
		_coord._sec = (int) dTemp;
		
		double dRemSec = dTemp - _coord._sec;

		_coord._milSec = (int) (dRemSec * 1000.0);

		_coord._microDeg = (int) (decimalDeg * LOC_MULTIPLIER);
	}

	/**
	 * Holds one coordinate in several forms at once, all filled by decimalDeg2DegMinSec.
	 */
	private class pos {
		double _val;
		int _deg,_min,_sec,_microDeg,_decimalMin,_milSec;

		public pos() {
			_val = 0.0;
			_deg = _min = _decimalMin = _sec = _milSec = _microDeg = 0;
		}

		@Override
		public String toString() {
			// Text form of the value, degrees, minutes, seconds and micro-degrees.
			StringBuilder buff = new StringBuilder("val = ");
			buff.append(_val).append("; degrees = ").append(_deg);
			buff.append("; minutes = ").append(_min).append("; seconds = ");
			buff.append(_sec).append(" (micro = ").append(_microDeg).append("(");
			return buff.toString();
		}
	}
	
	/**
	 * Broadcast receiver to handle ACTION_PROXIMITY_ALERT intents.
	 */
	private class ProximityIntentReceiver extends BroadcastReceiver {
		/**
		 * Boolean extra telling whether the alert is for entering the region.
		 */
		String key = LocationManager.KEY_PROXIMITY_ENTERING;
				
		/*
		 * Entering the region starts location updates; any other alert is
		 * treated as leaving it and stops them, keeping the proximity alert.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false and is handled as leaving.
            Boolean entering = intent.getBooleanExtra(key, false);

	    	if (entering) {
				// start(true) begins updates without re-arming the alert; it does nothing if
				// already STARTED and fails if uninitialised.
				start(true);
	    	} else {
	    		// stop(false) halts updates and timers but keeps the alert so re-entry restarts
	    		// them.
	    		stop(false);
	    	}
		}
	}
    
    protected void runOnUIThread(Runnable task) {
        // Activity.runOnUiThread runs the task at once when already on the UI thread, otherwise it
        // is queued there.
        _activity.runOnUiThread(task);
    }
    
	/**
	 * Numeric states reported by getParam POWER_SAVE_MODE; getValue returns the number given to
	 * each constant.
	 */
	private enum PowerSaveMode {
		NORMAL(0),	// Provided updates with normal Android implementation.
		OUT_OF_REGION_TIMER(1),
		OUT_OF_REGION_GEOFENCE(2),
		OUT_OF_REGION_SIGNIFICANT_CHANGE(3),
		IN_REGION_TIMER(4),
		IN_REGION_BACKGROUND(5),
		IN_REGION_CACHE(6),
		NO_LOCATION_TIMER(7);
		
		private int val;
		
		PowerSaveMode(int ord) {
			val = ord;
		}
		
		public int getValue() {
			return val;
		}
	}
	
	/**
	 * One scheduled wake-up from low power mode; the stopped flag keeps a task that already ran or
	 * was cancelled from resuming updates again.
	 */
	private class LowPowerTimerTask extends TimerTask {
		private boolean stopped;
		
		@Override
		public void run() {
			// Clearing currentTask first means stopLowPowerTimer, reached through
			// startNormalPowerMode, will not try to stop this running task.
			if(currentTask == this) {
				currentTask = null;
			}
			
			if(!stopped) {
				// Runs on the timer thread; the restart itself is posted to the UI thread.
				startNormalPowerMode();
			}
			
			stopped = true;
		}
		
		public boolean stop() {
			// TimerTask.cancel returns false if the task already ran or was cancelled; the stopped
			// flag is then set so a late run does nothing.
			boolean cancelSucceeded = this.cancel();
			if(!cancelSucceeded && !stopped) {
				stopped = true;
			}
			
			if(currentTask == this) {
				currentTask = null;
			}
			
			return cancelSucceeded;
		}
	}
	
  
}
