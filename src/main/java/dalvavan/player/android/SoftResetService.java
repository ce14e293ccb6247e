/*
 * Ends the app process once it has stayed in the background past a deadline. BeginReset arms a
 * repeating wall-clock alarm that starts this service every 1000 ms. Each start checks that a
 * thread named uieworker still exists and reads optional limits, in minutes, from the intent.
 * Bound clients call Paused and Resumed through LocalBinder; these toggle a flag shared under
 * inBackgroundLock and fix the background deadline. While paused, an alarm past the deadlines
 * cancels itself and kills the process. A missing worker thread or two disabled limits only cancel
 * the alarm.
 */
package dalvavan.player.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.Time;

import java.util.Calendar;
import java.util.Map;

public class SoftResetService extends IntentService {
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Set by Paused and cleared by Resumed; onHandleIntent considers killing only while it is
     * true.
     */
    private Boolean inBackground = false;
    private final Object inBackgroundLock = new Object();
    private Time time = new Time();
    private Time bgtime = new Time();

    /**
     * Scratch copy of launchtime plus launchDuration, recomputed on every alarm so that launchtime
     * itself is never shifted.
     */
    private Time launchTimeCopy = new Time();

	/**
	 * Taken when this service object is constructed; the launch deadline counts from here.
	 */
	private Time launchtime = new Time();
	private volatile long bgDuration;
	private volatile long launchDuration;

    public SoftResetService() {
        super("SoftResetService");
        this.launchtime.setToNow();
        this.bgDuration = -1;
        this.launchDuration = -1;
    }
    
	public static void BeginReset(Context context){			
		Intent intent = new Intent(context, SoftResetService.class);
		// CancelReset builds an equal intent with the same request code 0, so it gets a matching
		// PendingIntent and can cancel this alarm.
		PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC,System.currentTimeMillis(),1000, pintent);	
	}
	
	public static void CancelReset(Context context){		
		Intent cancel = new Intent(context, SoftResetService.class);
		PendingIntent pintent = PendingIntent.getService(context, 0, cancel, 0);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pintent);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		boolean appRunning = false;
		//see if our default worker thread still exists, if it doesnt, turn off the alarm
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		for(Map.Entry<Thread, StackTraceElement[]> element: threads.entrySet()){
			Thread t = element.getKey();
			if(t.getName().equals("uieworker")){
				appRunning = true;
				break;
			}
		}
		if(!appRunning){
			CancelReset(this);
			return;
		}
	
		// A value of -1 disables a limit; a value received once is kept for later alarms handled
		// by this instance, whose intents carry no extras.
		Object b = intent.getSerializableExtra("softreset_time_since_backgrounded");
		if(b != null)
			this.bgDuration = (Long)b;
		
		Object l = intent.getSerializableExtra("softreset_time_since_launch");
		if(l != null)
			this.launchDuration = (Long)l;
		
		if(this.bgDuration < 0 && this.launchDuration < 0)
		{
			CancelReset(this);
			return;
		}
		boolean killProcess = false;
		
		if(this.launchDuration >= 0)
		{
			launchTimeCopy.set(this.launchtime);
			addToTime(launchTimeCopy, this.launchDuration);
		}
		
		synchronized(inBackgroundLock)
		{
			if(inBackground)
			{ 
				time.setToNow();
				
				// With both limits set, the process dies only after both deadlines have passed.
				// Example: a 30-minute launch limit from 10:00 gives 10:30, and a 5-minute
				// background limit after pausing at 10:20 gives 10:25. An alarm at 10:26 keeps the
				// process, and one just after 10:30 ends it.
				if(this.launchDuration >= 0 && this.bgDuration >= 0)
				{
					if(time.after(launchTimeCopy))
					{
						if(time.after(bgtime))
							killProcess = true;
						else
							killProcess = false;
					}
					else {/*no kill!*/}

				}
				else if(this.launchDuration >= 0)
				{
					if(time.after(launchTimeCopy))
						killProcess = true;
				}
				else
				{
					if(this.bgDuration >= 0 && time.after(bgtime))
						killProcess = true;
					
				}
			}
		}
		
		if(killProcess)
		{
			// The alarm is cancelled before the kill so the repeating alarm stops firing once the
			// process is gone.
			CancelReset(this);
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
	}
	
	  public class LocalBinder extends Binder {
		  SoftResetService getService() {
	            // Return this instance so clients can call public methods
	            return SoftResetService.this;
	        }
	    }
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    /** method for clients */
    public void Resumed() {
    	synchronized(inBackgroundLock){
    		inBackground = false;
    	}
    }
    
    public void Paused() {
    	synchronized(inBackgroundLock){
    		inBackground = true;
    		
    		// A negative background limit leaves bgtime untouched, so only the launch limit can
    		// trigger a kill.
    		if(this.bgDuration >= 0)
    		{
    			bgtime.setToNow();
    			addToTime(bgtime, this.bgDuration);
    		}
    	}
    }
    
    /**
     * Adds duration minutes to time by copying its fields into a Calendar, which rolls over hours,
     * days and months, and then writing the result back. For example, 23:50 on the last day of a
     * month plus 20 minutes becomes 00:10 on the first of the next month.
     */
    private void addToTime(Time time, long duration){

    	Calendar cal = Calendar.getInstance();
    	cal.set(time.year, time.month, time.monthDay,time.hour,time.minute,time.second);
    	
        // Calendar.add takes an int, so a longer duration is added in Integer.MAX_VALUE-minute
        // steps, followed by the remainder.
        if (duration > Integer.MAX_VALUE) 
        {
        	long cycles = duration / Integer.MAX_VALUE;
            for (long i = 0; i < cycles; i += 1) 
            {
                cal.add(Calendar.MINUTE,Integer.MAX_VALUE);
            }		            
            cal.add(Calendar.MINUTE, (int) (duration % Integer.MAX_VALUE));
            
        } 
        else 
        {
            cal.add(Calendar.MINUTE, (int)duration);
        }
        
        // now set the time to the futuretime
        int seconds = cal.get(Calendar.SECOND);
        int minutes = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        
        time.set(seconds, minutes,hour,day,month,year);
		

    }
}
