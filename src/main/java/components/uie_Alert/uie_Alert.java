/*
 * Gives the player a timer alarm and an alert switch through call(), which dispatches on the
 * function constants. A pending alarm is kept as an absolute epoch-millisecond time under
 * "alarmTimeLong" in the "AlarmTimePref" preferences, shared with UieAlertAlarmReceiver; zero
 * means none. registerTimerAlarm stores that time, posts onTimerAlarm on a main-thread Handler and
 * sets an AlarmManager wake-up broadcast. onTimerAlarm zeroes the stored time before it fires
 * event 1, so a later run that finds zero fires nothing. The constructor re-arms any saved alarm.
 */
package components.uie_Alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.Player;
import dalvavan.player.android.PlayerApp;

/**
 * uie_Alert component implementation.
 */
public class uie_Alert extends Component {

    /**
     * Wake lock timeout in milliseconds used by onTimerAlarm.
     */
    private static final long WAKELOCKTIME = 6000;
    public static final String ACTION_NOTIFY_ON_TIMER_ALARM = "dalvavan.player.android.ACTION_NOTIFY_ON_TIMER_ALARM";

    private Toast toast;
    private String _midlet;

    private static final String[] InterfaceName = {
        "uie_Alert", 
    };
    /**
     * Index of "uie_Alert" in InterfaceName, which getInterfaceId returns and call() matches.
     */
    private static final int InterfaceId = 0;

    // Function indices
    private static final int FUNCTION_enableAlerts = 0;
    private static final int FUNCTION_getSMSConnection = 1;
    private static final int FUNCTION_setTimerAlarm = 2;
    private static final int FUNCTION_clearTimerAlarm = 3;
    private static final int FUNCTION_setAlarmString = 4;
    private static final int FUNCTION_getAlarmString = 5;

    private static final int[] RESTRICTED_PORTS = { 2805, 2923, 2948, 2949,
                                                   5502, 5503, 5508, 5511, 5512,
                                                   9200, 9201, 9202, 9203, 9207,
                                                   49996, 49999 };
    private static final String SMS_CONNECTION_PREFIX= "sms://:";

    private static final int DEFAULT_PORT = 50000;
    private static final int MIN_PORT = 0;
    private static final int MAX_PORT = 65535;
    private static final int PORT_RANGE = (MAX_PORT - MIN_PORT) + 1;
    private static final int MAX_RETRIES = 10;

    /**
     * Returned unchanged by function getSMSConnection; starts as the empty string.
     */
    private String _smsConnectionName = "";
    private boolean _enableEvents;
	private PlayerApp _activity;

	/**
	 * Created on first use in registerTimerAlarm; release() drops it after removing any pending
	 * post.
	 */
	private Handler handler = null;
	private PendingIntent alarmIntent;
	private AlarmManager alarms;
	/**
	 * A single Runnable instance, so removeCallbacks can cancel exactly the post made earlier.
	 */
	private Runnable postAlarm = new Runnable()
	{
		public void run()
		{
			onTimerAlarm();
		}
	};

    /**
     * Restores a pending timer alarm saved in the preferences.
     * 
     * @param playerImplementationDetails
     *          the player instance.
     */
    public uie_Alert(Object playerImplementationDetails) {
        super(playerImplementationDetails);
        Player player = (Player)playerImplementationDetails;
        _midlet = player.getPlayerApp().getClass().getName();
		_activity = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
		
	    SharedPreferences pref = _activity.getSharedPreferences("AlarmTimePref", 
		    Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    long lS = pref.getLong("alarmTimeLong", 0);
		if(lS > 0){
			// Example: a saved time 30 seconds from now, or one already past, is re-armed for 5
			// seconds from now; a time 10 minutes out is re-armed unchanged.
			if(lS < System.currentTimeMillis() + 60000)
				registerTimerAlarm(System.currentTimeMillis() + 5000);
			else
				registerTimerAlarm(lS);
		}
    }

    /**
     * After release() method of this component is called, The instance never
     * used again. In release(), you must do operations for releasing resource
     * such as memory, thread, IO.
     */
    @Override
    public void release() {
		// Removing the pending post keeps onTimerAlarm from firing events on a released component.
		if(handler != null){
			handler.removeCallbacks(postAlarm);
			handler = null;
		}
        closeMessageConnection();
        super.release();
    }

    /**
     * The call() method is called when the component method is called from
     * other component or ujml files. In call method, must do MethodIndex
     * division and invoke concrete method.
     * 
     * @param ifxId
     *      Id number of the interface.
     * @param functionIndex
     *      Function number defined in the interface.
     * @param callContext
     */
    @Override
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        switch (ifxId) {
        case InterfaceId:
            call_uie_Alert(functionIndex, callContext);
            break;
        default:
            // Only interface 0 exists; any other id raises a script exception.
            callContext.signalUJMLException();
            break;
        }
    }

    private void call_uie_Alert(int functionIndex, CallContext cc) {
        switch (functionIndex) {
        case FUNCTION_enableAlerts: {
            Object[] parameters = {Component.TYPE_BOOLEAN};
            // When the parameters cannot be read, the switch is left as it was.
            if (cc.getParameters(parameters)) {
                _enableEvents = ((Boolean) parameters[0]).booleanValue();
                if (_enableEvents) {
                    openMessageConnection();
                } else {
                    closeMessageConnection();
                }
            }
            break;
        }
        case FUNCTION_getSMSConnection: {
            String connectionName = getSmsConnectionName();
            cc.setReturnValue(connectionName);
            break;
        }
        case FUNCTION_setTimerAlarm: {
            Object[] parameters = {Component.TYPE_INTEGER};
            if (cc.getParameters(parameters)) {
                // Widening to long first makes seconds*1000 a 64-bit product; for example
                // 3,000,000 seconds gives 3,000,000,000, beyond the int range.
                long seconds = (((Integer) parameters[0])).intValue();
                registerTimerAlarm(seconds*1000);
            }
            break;
        }
        case FUNCTION_setAlarmString: {
            break;
        }
 		case FUNCTION_getAlarmString: {
           cc.setReturnValue("");
            break;
        }
       case FUNCTION_clearTimerAlarm:
           // A zero time clears the stored time and any pending post, then arms nothing new.
           registerTimerAlarm(0);
            break;
        default:
            cc.signalUJMLException();
            break;
        }
    }

    @Override
    public int getInterfaceId(String interfaceName) {
        int index;
        // Linear search; the match's position is the interface id, and -1 means the name is
        // unknown.
        for (index = 0; index < InterfaceName.length; index++) {
            if (InterfaceName[index].compareTo(interfaceName) == 0) {
                return index;
            }
        }
        return -1;
    }

	/**
	 * The service call gets a two-slot array and writes its answer into slot 1, which is returned
	 * as is and stays null if nothing is written.
	 */
	private String getJadProperty(String name){
		Object[] obParam = new Object[2];
		obParam[0] = name;
		obParam[1] = null;
		getServices().extra(21, obParam);
		return (String)obParam[1];
	}
    
	/**
	 * waitS is an absolute epoch time in milliseconds, with 0 meaning clear. Example: now
	 * 1,000,000 and waitS 1,030,000 post onTimerAlarm after 30,000 ms; a waitS at or before now
	 * posts nothing but still sets the system alarm and stores the time.
	 */
	private void registerTimerAlarm(long waitS){
		long lL = System.currentTimeMillis();
	    SharedPreferences pref = _activity.getSharedPreferences("AlarmTimePref", 
		    Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    // The stored time is zeroed before anything else, so it stays zero when waitS is 0.
	    editor.putLong("alarmTimeLong", 0);
	    editor.commit();
		if(handler != null)
			try{ handler.removeCallbacks(postAlarm); }catch(Exception e){}
		if(waitS != 0){
			if(waitS > lL){
				final long postDelay = (waitS - lL);
				// The Handler is bound to the main Looper so postAlarm runs on the UI thread. The
				// field is assigned synchronously.
				if(handler == null)
					handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(postAlarm, postDelay);
				
			}
	        alarms = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
	        String ALARM_ACTION = "dalvavan.player.android.ACTION_NOTIFY_ALARM_TRIGGERED";
	        Intent intentToFire = new Intent(ALARM_ACTION);
	        alarmIntent = PendingIntent.getBroadcast(_activity, 0, intentToFire, 0);
	        // RTC_WAKEUP reads waitS as wall-clock time and wakes the device when it fires.
	        alarms.set(AlarmManager.RTC_WAKEUP,waitS, alarmIntent);
		    pref = _activity.getSharedPreferences("AlarmTimePref", 
			    Context.MODE_PRIVATE);
		    editor = pref.edit();
		    // The saved value is the alarm time itself, which the constructor and the boot
		    // receiver re-arm.
		    editor.putLong("alarmTimeLong", waitS);
		    editor.commit();
		    long lS = pref.getLong("alarmTimeLong", 0);
			}
	}

	protected void runOnUIThread(Runnable r)
	{
		// Forwards to the activity's own UI-thread runner.
		_activity.runOnUiThread(r);
	}

    private String getSmsConnectionName() {
        return _smsConnectionName;
    }

    
    /**
     * Linear scan of RESTRICTED_PORTS for an exact match.
     */
    private boolean isRestrictedPort(int portNumber) {
        for (int index = 0; index < RESTRICTED_PORTS.length; index++) {
            if (RESTRICTED_PORTS[index] == portNumber) {
                return true;
            }
        }
        return false;
    }

    private void openMessageConnection() {
    }

    private void closeMessageConnection() {
    }

    private void showError(String title, Throwable e) {
        // Example: title "Send" and an IOException whose message is "x" give "Send [class
        // java.io.IOException]x", sent as event 2.
        String message = title + " [" + e.getClass().toString() + "]" +
                                      e.getMessage();
        onError(message);
    }
    
    private void onMessageReceived(String msg) {
        Object[] parms = {msg};
        // Event 0 carries the message text as its single parameter.
        getServices().fireEvent(InterfaceId, 0, parms);
    }

    private void onTimerAlarm() {
	    SharedPreferences pref = _activity.getSharedPreferences("AlarmTimePref", 
		    Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    long startTime = pref.getLong("alarmTimeLong", 0);
		// A zero here means the alarm was cleared or already handled, so no event or wake lock
		// follows.
		if(startTime != 0){
		    editor.putLong("alarmTimeLong", 0);
		    editor.commit();
	        PowerManager pm = (PowerManager) _activity.getSystemService(Context.POWER_SERVICE);
	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, ACTION_NOTIFY_ON_TIMER_ALARM + " WAKELOCK");
	        wl.acquire(WAKELOCKTIME);
			// Event 1 takes no parameters.
			getServices().fireEvent(InterfaceId, 1, null);
		}
    }

    private void onError(String msg) {
        Object[] parms = {msg};
        // Event 2 carries the error text.
        getServices().fireEvent(InterfaceId, 2, parms);
    }
}
