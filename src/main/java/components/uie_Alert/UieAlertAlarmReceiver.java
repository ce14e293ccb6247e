/*
 * Receives the alarm broadcast and the boot-completed broadcast for the alert component, and first
 * takes a timed screen wake lock for either one. Both paths read the pending alarm time saved
 * under "alarmTimeLong" in the "AlarmTimePref" preferences, where a value above zero means an
 * alarm is pending. On the alarm action it brings the player activity forward. After boot it
 * re-arms the AlarmManager with the saved time, moved to at least one minute from now.
 */
package components.uie_Alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import dalvavan.player.android.PlayerApp;

public class UieAlertAlarmReceiver extends BroadcastReceiver {

    /**
     * Same literal the component uses when it builds its alarm PendingIntent, so the alarm
     * broadcast matches the first check in onReceive.
     */
    public static final String ACTION_NOTIFY_ALARM_TRIGGERED = "dalvavan.player.android.ACTION_NOTIFY_ALARM_TRIGGERED";
    /**
     * Wake lock timeout in milliseconds (two minutes); the timed acquire lets the lock lapse
     * without an explicit release.
     */
    private static final long WAKELOCKTIME = 120000;
    /**
     * Smallest gap, in milliseconds, between now and an alarm re-armed after boot.
     */
    private static final long BOOTWAIT =  60000;

    /**
     * Wakes the device; on an alarm brings the player to the front, on boot
     * re-registers a pending alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, ACTION_NOTIFY_ALARM_TRIGGERED + " WAKELOCK");
        wl.acquire(WAKELOCKTIME);

        if(intent.getAction().equals(ACTION_NOTIFY_ALARM_TRIGGERED)) {
		    SharedPreferences pref = context.getSharedPreferences("AlarmTimePref", 
			    Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = pref.edit();
		    long lS = pref.getLong("alarmTimeLong", 0);
			if(lS > 0){
				Intent intent2 = new Intent(context, PlayerApp.class);
				intent2.addFlags(Intent.FLAG_FROM_BACKGROUND);
				intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// NEW_TASK is required because the activity is started from a receiver context
				// rather than an activity.
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				context.startActivity(intent2);
			}
        }

        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
		    SharedPreferences pref = context.getSharedPreferences("AlarmTimePref", 
			    Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = pref.edit();
		    long lS = pref.getLong("alarmTimeLong", 0);
			if(lS > 0){
				// Example: a saved time that has already passed, or falls within the next minute,
				// is replaced by now plus 60000 ms.
				if(lS < System.currentTimeMillis() + BOOTWAIT)
					lS = System.currentTimeMillis() + BOOTWAIT;
		        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				String ALARM_ACTION = "dalvavan.player.android.ACTION_NOTIFY_ALARM_TRIGGERED";
				Intent intentToFire = new Intent(ALARM_ACTION);
				// Request code 0 and the same action give the PendingIntent the component
				// registers, so setting it replaces that alarm instead of adding a second one.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);
				alarms.set(AlarmManager.RTC_WAKEUP, lS, alarmIntent);
			}
        }
    }
}
