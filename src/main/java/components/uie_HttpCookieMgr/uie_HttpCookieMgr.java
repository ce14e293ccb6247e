/*
 * Manages the WebView cookie store through Android's CookieManager as a player component reachable
 * by the name uie_IHttpCookieMgr. call matches function IDs 0 to 3, reading typed parameters from
 * the CallContext and writing a Boolean result back. Deleting by URL overwrites each cookie
 * returned for that URL with an expired copy, then reports whether any cookie is still returned.
 * Deleting all clears the whole store. Both delete paths call CookieSyncManager.sync before
 * touching the store.
 */
package components.uie_HttpCookieMgr;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

public class uie_HttpCookieMgr extends Component {
	
	// Interface IDs
	private static final int DEFAULT_IFX_ID = 0;
	
	// Function IDs of IHttpCookieMgr
	protected static final int FUNCTION_SET_COOKIE = 0;
	protected static final int FUNCTION_GET_COOKIES = 1;
	protected static final int FUNCTION_DELETE_COOKIES = 2;
	protected static final int FUNCTION_DELETE_ALL_COOKIES = 3;
	
	public uie_HttpCookieMgr(Object implementationDetails) {
		super(implementationDetails);
	}

	@Override
	public int getInterfaceId(String arg) {
		if ("uie_IHttpCookieMgr".equals(arg)) {
			return DEFAULT_IFX_ID;
		}
		return -1;
	}

	@Override
	public void call(int interfaceId, int functionId, CallContext cc) {
		if (interfaceId == DEFAULT_IFX_ID) {
			switch(functionId) {
			case FUNCTION_SET_COOKIE :
			{
				Object [] p = {TYPE_REFERENCE};
				if (cc.getParameters(p)) {
				}
			} break;
			case FUNCTION_GET_COOKIES : 
			{
				Object [] p = {TYPE_STRING};
				if (cc.getParameters(p)) {
				}
			} break;
			case FUNCTION_DELETE_COOKIES :
			{
				Object [] p = {TYPE_STRING};
				if (cc.getParameters(p)) {
					Boolean ret = true;
					String url = (String) p[0];
					
					_deleteCookiesByUrl(url);
					
					// Reads the cookies back after the expired copies were set. The result is true
					// only when CookieManager returns null for the URL, so an empty string or any
					// leftover cookie gives false.
					CookieSyncManager.getInstance().sync();
					CookieManager cm = CookieManager.getInstance();
					String cook_str = cm.getCookie(url);
					ret = (cook_str == null);
					
					cc.setReturnValue(ret);
				}
			} break;
			case FUNCTION_DELETE_ALL_COOKIES :
			{
				// Returns true in every case, without checking the store afterwards.
				Boolean ret = true;
				
				_deleteAllCookies();
				
				cc.setReturnValue(ret);
			} break;
			default:
				cc.signalUJMLException();
			}
		}
	}
	
	private void _deleteCookiesByUrl (String in_url) {
		CookieSyncManager.getInstance().sync();
		CookieManager cm = CookieManager.getInstance();
		String cook_str = cm.getCookie(in_url);
		if (cook_str != null) {
			// Splits on a semicolon plus at most one whitespace character, so "a=1; b=2; c"
			// becomes "a=1", "b=2" and "c", which are rewritten as "a=null", "b=null" and "c" with
			// an expires attribute appended.
			String regExp = ";\\s{0,1}";
			String[] cookie_list = cook_str.split(regExp);
			for (String cookie : cookie_list) {
				// A piece without "=" is a value-only cookie, which is set again as it is.
				int eq = cookie.indexOf("=");
				String tag = (eq < 0) ? cookie : cookie.substring(0, eq) + "=null";
				String val = tag + ";expires=01-Jan-2001 00:00:00 GMT ";
				cm.setCookie(in_url, val);
			}
		}		
	}
	
	private void _deleteAllCookies() {
		CookieSyncManager.getInstance().sync();
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
	}

}
