/*
 * Exposes a cookie component to the player under the interface name uie_IHttpCookie, which maps to
 * interface ID 0. The player first resolves that name through getInterfaceId, then passes the ID,
 * a function ID and a CallContext to call. Function IDs 0 to 15 are matched there as the setters
 * and getters for domain, expiry, HTTP-only, secure, name, path, value and port list.
 */
package components.uie_HttpCookieMgr;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

public class uie_HttpCookie extends Component {
	
	// Interface IDs
	private static final int DEFAULT_IFX_ID = 0;
		
	// Function IDs of IHttpCookie
	protected static final int FUNCTION_SET_DOMAIN = 0;
	protected static final int FUNCTION_SET_EXPIRES = 1;
	protected static final int FUNCTION_SET_HTTP_ONLY = 2;
	protected static final int FUNCTION_SET_SECURE = 3;
	protected static final int FUNCTION_SET_NAME = 4;
	protected static final int FUNCTION_SET_PATH = 5;
	protected static final int FUNCTION_SET_VALUE = 6;
	protected static final int FUNCTION_SET_PORTLIST = 7;
	protected static final int FUNCTION_GET_DOAIN = 8;
	protected static final int FUNCTION_GET_EXPIRES = 9;
	protected static final int FUNCTION_IS_HTTP_ONLY = 10;
	protected static final int FUNCTION_IS_SECURE = 11;
	protected static final int FUNCTION_GET_NAME = 12;
	protected static final int FUNCTION_GET_PATH = 13;
	protected static final int FUNCTION_GET_VALUE = 14;
	protected static final int FUNCTION_GET_PORTLIST = 15;
	

	public uie_HttpCookie(Object implementationDetails) {
		super(implementationDetails);
	}
	
	@Override
	public int getInterfaceId(String arg) {
		if ("uie_IHttpCookie".equals(arg)) {
			return DEFAULT_IFX_ID;
		}
		return -1;
	}

	@Override
	public void call(int interfaceId, int functionId, CallContext cc) {
		// A call on an unknown interface ID returns without signalling anything, whereas an
		// unknown function ID on interface 0 reaches the default branch.
		if (interfaceId == DEFAULT_IFX_ID) {
			switch (functionId) {
			case FUNCTION_SET_DOMAIN :
				break;
			case FUNCTION_SET_EXPIRES :
				break;
			case FUNCTION_SET_HTTP_ONLY :
				break;
			case FUNCTION_SET_SECURE :
				break;
			case FUNCTION_SET_NAME :
				break;
			case FUNCTION_SET_PATH :
				break;
			case FUNCTION_SET_VALUE :
				break;
			case FUNCTION_SET_PORTLIST :
				break;
			case FUNCTION_GET_DOAIN :
				break;
			case FUNCTION_GET_EXPIRES :
				break;
			case FUNCTION_IS_HTTP_ONLY :
				break;
			case FUNCTION_IS_SECURE :
				break;
			case FUNCTION_GET_NAME :
				break;
			case FUNCTION_GET_PATH :
				break;
			case FUNCTION_GET_VALUE :
				break;
			case FUNCTION_GET_PORTLIST :
				break;
			default:
				cc.signalUJMLException();
			}	
		}
	}

}
