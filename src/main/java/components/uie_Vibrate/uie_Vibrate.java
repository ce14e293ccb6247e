package components.uie_Vibrate;

import android.content.Context;
import android.os.Vibrator;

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
	
	private static final String interfaceName = "uie_Vibrate";
	private static final int interfaceId = 0;

	public uie_Vibrate(Object uieplayerImplementationDetails) 
	{
		super(uieplayerImplementationDetails);
		this.activity = (PlayerApp)uieInternal_getPlayer().getPlayerApp();

		// The service may be null, and then both functions do nothing.
		vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	// called when component is being removed.
	public void release() 
	{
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
			if (vibrator != null)
			{
				vibrator.vibrate(duration);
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
	}
}
