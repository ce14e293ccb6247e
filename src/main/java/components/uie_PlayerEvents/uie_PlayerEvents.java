/*
 * Forwards player-level events into the component event queue. The constructor registers the
 * instance as a listener through the services extra hook, and release() deregisters it with the
 * same code. Player callbacks arrive through callback(), where only a resize produces a component
 * event. No script-callable functions are exposed.
 */
package components.uie_PlayerEvents;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

public class uie_PlayerEvents extends Component
{
	public final static int REGISTER_PLAYER_EVENTS_LISTENER = 34;
	public final static int PLAYER_EVENTS_CALLBACK = 6;
	public final static int PLAYER_EVENT_RESIZE     = 1;
	public final static int PLAYER_EVENT_RESUME     = 2;

	private static final int interfaceId = 0;
	private static final String interfaceName = "uie_PlayerEvents";
	
	// Constructor: registers this component as a player events listener
	public uie_PlayerEvents(Object uieplayerImplementationDetails) {
	
		super(uieplayerImplementationDetails);
	
		// The parameters are this listener plus true to register; release() sends false with the
		// same request code.
		Object[] parameters = new Object[] {
				this,
				new Boolean(true)
				};
	
		getServices().extra(REGISTER_PLAYER_EVENTS_LISTENER, parameters);
	
	}
	
	@Override
	public void release() {
	
		Object[] parameters = new Object[] {
				this,
				new Boolean(false)
				};
	
		getServices().extra(REGISTER_PLAYER_EVENTS_LISTENER, parameters);
	
	}
	
	@Override
	public int getInterfaceId(String ifxName) {
	
		if(interfaceName.compareTo(ifxName) == 0) {
			return interfaceId;
		}
	
		return -1;
	}
	
	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext) {
	
		callContext.signalUJMLException();
	}
	
	@Override
	public int callback(int callbackCode, Object parameter) {
	
		log("callback() code="+callbackCode);
	
		int result = -1;
	
		if(PLAYER_EVENTS_CALLBACK == callbackCode) {
	
			Object[] parmArray = (Object[])parameter;
	
			// Element 0 of the parameter array carries the event code, unboxed from Integer.
			int event = (Integer)parmArray[0];
	
			// Only resize fires event 0 and returns 0. Resume and any other code leave the result
			// at -1.
			switch(event) {
	
				case PLAYER_EVENT_RESIZE:
					getServices().fireEvent(0, 0, null);
					result = 0;
					break;
			}
		}
	
	
		return result;
	}
	
	private void log(String logEntry) {
	}
	
}
