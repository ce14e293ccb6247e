package components.uie_Vibrate;

import android.content.Context;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.android.PlayerApp;

/**
 * Serves "uie_Vibrate" (id 0): function 0 starts vibrating and function 1 stops it.
 */
public class uie_Vibrate extends Component 
{
	private final PlayerApp activity;
	private Vibrator vibrator;
	// The timer ends the running vibration (vibrateEnd, null when none runs) after its duration.
	private Timer timer;
	private TimerTask vibrateEnd;
	
	private static final String interfaceName = "uie_Vibrate";
	private static final int interfaceId = 0;

	public uie_Vibrate(Object uieplayerImplementationDetails) 
	{
		super(uieplayerImplementationDetails);
		this.activity = (PlayerApp)uieInternal_getPlayer().getPlayerApp();

		// Without a vibrator start reports onError, and stop does nothing.
		vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	// called when component is being removed.
	public void release() 
	{
		if (timer != null) timer.cancel();
	}

	public int getInterfaceId(String ifxName) 
	{
		if (interfaceName.compareTo(ifxName) == 0) 
		{ 
			return interfaceId; 
		}

		return -1;
	}

	final static private int CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD = 5;

	final int UIE_VIBRATE_EVENT_ON_VIBRATE_END = 0;
	final int UIE_VIBRATE_EVENT_ON_ERROR = 1;

	public void call(int ifxId, int functionIndex, CallContext cc) 
	{
		// A wrong interface id raises a UJML exception instead of being ignored.
		if (ifxId != interfaceId) 
		{  
			cc.signalUJMLException();
		} 
		else 
		{
			switch(functionIndex) 
			{
				case 0: 
					startVibrate(cc); 
					break;
					
				case 1:
					stopVibrate(cc);
					break;
					
				default:
					cc.signalUJMLException();
					break;
			} //switch end
		} //else end
	}

	private void startVibrate(CallContext cc) 
	{
		Object[] params = { TYPE_INTEGER };

		if (cc.getParameters(params) == true) 
		{
			// The duration is passed to Vibrator.vibrate in milliseconds. If the parameter cannot
			// be read, nothing happens.
			Integer duration = (Integer) params[0];
			if (vibrator != null && vibrator.hasVibrator())
			{
				vibrator.vibrate(duration);
				endAfter(duration);
			}
			else
			{
				getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, new Integer(UIE_VIBRATE_EVENT_ON_ERROR));
			}
		}
	}

	/**
	 * Takes no script parameters and cancels any ongoing vibration.
	 */
	private void stopVibrate(CallContext cc) 
	{
		if(vibrator != null)
		{
			vibrator.cancel();
		}
		ended(vibrateEnd);
	}

	/**
	 * A new vibration replaces the running one, whose end is then not told.
	 */
	private synchronized void endAfter(int duration)
	{
		if (vibrateEnd != null) vibrateEnd.cancel();
		if (timer == null) timer = new Timer(true);
		vibrateEnd = new TimerTask() { public void run() { ended(this); } };
		timer.schedule(vibrateEnd, duration);
	}

	/**
	 * Tells onVibrateEnd, on the player's primary thread, if the vibration is still the running one.
	 */
	private synchronized void ended(TimerTask end)
	{
		if (end != null && end == vibrateEnd)
		{
			end.cancel();
			vibrateEnd = null;
			getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, new Integer(UIE_VIBRATE_EVENT_ON_VIBRATE_END));
		}
	}

	@Override
	public int callback(int callbackCode, Object parameter)
	{
		// The parameter is the event to fire.
		if (CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD == callbackCode)
		{
			getServices().fireEvent(interfaceId, ((Integer) parameter).intValue(), null);
		}
		return 0;
	}
}
