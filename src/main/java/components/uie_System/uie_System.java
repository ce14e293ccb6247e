/*
 * Serves device and system queries to the player as the "uie_ISystem" interface, id 0. The player
 * resolves that name through getInterfaceId; call maps a function index to a Function, and
 * processFunction reads any parameters from the CallContext and sets a return value. The
 * constructor registers the component with the player services as an event listener. Later,
 * callback handles the resume event by taking the launch intent's URI text after the scheme and
 * firing it as EVENT_ON_RESUME. Carrier detection tries the carriers content provider first, then
 * several TelephonyManager values in a fixed order.
 */
package components.uie_System;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.util.List;

import dalvavan.player.Player;
import dalvavan.player.android.PlayerApp;

public class uie_System extends Component
{
	private enum Function
	{
		RUN_APPLICATION, 
		GET_ARGS, 
		GET_IP_ADDRESS,
		REGISTER_FOR_MESSAGES,
		DISABLE_SCREENSAVE,
		RUN_APPLICATION_BY_SCHEME,
		IS_APPLICATION_AVAILABLE_BY_SCHEME,
		GET_CARRIER,
		HAS_PHONE_CAPABILITY,
		IS_AIRPLANE_MODE_ON,
		IS_HIGH_RESOLUTION_DISPLAY,
		INSTALL_CERT,
		IS_APPLICATION_AVAILABLE_BY_SCHEME_WITH_PARAM,
		;
		
		/**
		 * The explicit switch, not ordinal(), fixes which index picks which constant, so the index
		 * numbers come from these cases rather than declaration order. An index outside 0..12,
		 * such as 13 or -1, gives null.
		 */
		public static Function valueOf(int ord)
		{
			Function function;
			
			switch(ord)
			{
			case 0:
				function = RUN_APPLICATION;
				break;
			case 1:
				function = GET_ARGS;
				break;
			case 2:
				function = GET_IP_ADDRESS;
				break;
			case 3:
				function = REGISTER_FOR_MESSAGES;
				break;
			case 4:
				function = DISABLE_SCREENSAVE;
				break;
			case 5:
				function = RUN_APPLICATION_BY_SCHEME;
				break;
			case 6:
				function = IS_APPLICATION_AVAILABLE_BY_SCHEME;
				break;
			case 7:
				function = GET_CARRIER;
				break;
			case 8:
				function = HAS_PHONE_CAPABILITY;
				break;
			case 9:
				function = IS_AIRPLANE_MODE_ON;
				break;
			case 10:
				function = IS_HIGH_RESOLUTION_DISPLAY;
				break;
			case 11:
				function = INSTALL_CERT;
				break;
			case 12:
				function = IS_APPLICATION_AVAILABLE_BY_SCHEME_WITH_PARAM;
				break;
			default:
				function = null;
				break;				
			}
			
			return function;
		}
	}
	
	private static final String INTERFACE_NAME = "uie_ISystem";
	private static final int INTERFACE_ID = 0;
	
	/**
	 * The query asks for every column of the carrier rows whose "current" column equals 1.
	 */
	private static final String[] CARRIERS_COLUMNS = { "*" };
	private static final String CARRIERS_QUERY = "current=1";
	
	/**
	 * Carrier names are matched against these substrings case-insensitively, so a name such as
	 * "VZW LTE" matches the short form.
	 */
	private static final String CARRIER_UKNOWN = "Unknown";
	private static final String CARRIER_VERIZON = "Verizon";
	private static final String CARRIER_VERIZON_SHORT = "VZW";
	private static final String CARRIER_VERIZON_MMS = "vtext.com";
	
	/**
	 * UIE_SYSTEM_CALLBACK is the only callback code that callback acts on; the other code is sent
	 * once through services().extra in the constructor.
	 */
	public static final int UIE_SYSTEM_CALLBACK = 7;
	public static final int REGISTER_UIE_SYSTEM_EVENT_LISTENER = 43;
	
	/**
	 * Return codes for INSTALL_CERT; callback also returns them, 0 for a handled resume and -1
	 * otherwise.
	 */
	private static final int ADD_CERT_SUCCESS = 0;
	private static final int ADD_CERT_FAIL = -1;
	
	private PlayerApp		app;

	/**
	 * Event ids fired on interface 0; callback expects one of them in parameters[0].
	 */
	private static final int EVENT_IP_ADDRESS = 0;
	private static final int EVENT_ON_RESUME = 1;
	private static final int EVENT_ON_MESSAGE_RECEIVED = 2;
	private static final int EVENT_ON_FLIP_RECEIVED = 3;
	private static final int EVENT_ON_CERT_INSTALL = 4;

	/**
	 * Gives other code the event id that callback handles as a resume.
	 */
	public static int getOnResumeEvent()
	{
		return EVENT_ON_RESUME;
	}
	
	public uie_System(Object uieplayerImplementationDetails)
	{
		super(uieplayerImplementationDetails);
		app = (PlayerApp) ((Player) uieplayerImplementationDetails).getPlayerApp();
		// Sends this component and a true flag under REGISTER_UIE_SYSTEM_EVENT_LISTENER.
		Object[] parameters = { this, new Boolean(true) };
		getServices().extra(REGISTER_UIE_SYSTEM_EVENT_LISTENER, parameters);
	}
	
	@Override
	public void release()
	{
	}
	
	@Override
	public int getInterfaceId(String interfaceName)
	{
		int id = -1;
		
		// equals on the constant is null-safe, so a null or unknown name gives -1.
		if (INTERFACE_NAME.equals(interfaceName))
		{
			id = INTERFACE_ID;
		}
		
		return id;
	}
	
	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext)
	{
		// A call for any other interface id does nothing: no exception and no return value.
		if (ifxId == INTERFACE_ID)
		{
			Function func = Function.valueOf(functionIndex);
			
			if (func == null)
			{
				callContext.signalUJMLException();
			}
			else
			{
				processFunction(func, callContext);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void processFunction(Function func, CallContext callContext)
	{
		switch (func)
		{
		
		case GET_CARRIER:
			{
				String result = getCarrier();
				callContext.setReturnValue(result);
			}
			break;
		case HAS_PHONE_CAPABILITY:
			{
				// True whenever getLine1Number is non-null, even if it is an empty string.
				Boolean ret = false;
				TelephonyManager tm = (TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE);
				String number = tm.getLine1Number();
				ret = (number != null );
				callContext.setReturnValue(ret);
			}
			break;
		
		case IS_AIRPLANE_MODE_ON:
			{
				// Returned as the Integer 1 or 0, not as a Boolean.
				Integer ret = 0;
				if(isAirplaneModeOn())
					ret = 1;
				callContext.setReturnValue(ret);
			}
			break;
			
		case INSTALL_CERT:
			{
				// INSTALL_CERT reads no parameters; it fires EVENT_ON_CERT_INSTALL with
				// ADD_CERT_FAIL and returns that same -1.
				int res = ADD_CERT_FAIL;
				getServices().fireEvent(INTERFACE_ID, EVENT_ON_CERT_INSTALL, new Object[]{res});
				callContext.setReturnValue(res);
			}
			break;
		case RUN_APPLICATION_BY_SCHEME:
			{
				Integer ret = 0;
				
				Object[] parameters =
				{
						TYPE_STRING, TYPE_STRING
				};
				
				// The result is -1 only when no activity handles the URI; a failed parameter read
				// or a null scheme still returns 0.
				if (callContext.getParameters(parameters))
				{
					String scheme = (String) parameters[0];
					if(scheme != null)
					{
						if(!scheme.endsWith("://"))
						{
							scheme = scheme + "://";
						}
						String parameter = (String) parameters[1];
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						Uri data = Uri.parse(scheme + (parameter != null ? parameter : ""));
						intent.setData(data);
						
						try
						{
						        app.startActivity(intent);
						}
						catch(ActivityNotFoundException e)
						{
							ret = -1;
						}
					}
				}
				callContext.setReturnValue(ret);
			}
			break;
			
		case IS_APPLICATION_AVAILABLE_BY_SCHEME:
			{
				boolean res = false;
				
				Object[] parameters =
				{
						TYPE_STRING
				};
				
				if (callContext.getParameters(parameters))
				{
					String scheme = (String) parameters[0];
					if(scheme != null)
					{
						// With a null param the tested URI is just the scheme followed by "://".
						res = isApplicationAvailableBySchemeWithParam(scheme, null);
					}
				}
				callContext.setReturnValue(res);
		  	}
			break;
			
			
			case IS_APPLICATION_AVAILABLE_BY_SCHEME_WITH_PARAM:
			{
				boolean res = false;
				
				Object[] parameters =
				{
						TYPE_STRING, TYPE_STRING
				};
				
				if (callContext.getParameters(parameters))
				{
					String scheme = (String) parameters[0];
					if(scheme != null)
					{
						String param = (String) parameters[1];
						res = isApplicationAvailableBySchemeWithParam(scheme, param);
					}
				}
				callContext.setReturnValue(res);
		  	}
			break;
		// Function values with no case here set no return value.
		default:
			break;
		}
	}

  private boolean isAirplaneModeOn() {
    // A missing setting reads as 0, which means off; any nonzero value means on.
    boolean modeOn = Settings.System.getInt(app.getContentResolver(), 
                                            Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    return modeOn;
  }
	
	/**
	 * Only two results are possible: "Verizon" or "Unknown".
	 */
	private String getCarrier()
	{
		String carrier = CARRIER_UKNOWN;
		
		if(isVerizon() == true)
		{
			carrier = CARRIER_VERIZON;
		}
		
		return carrier;
	}
	
	private boolean isVerizon()
	{	
		// endSearch turns true once a source gives a usable answer, which skips every later
		// source. The order is: carriers table, non-CDMA phone type, SIM operator name when the
		// SIM is ready, network operator name, and last the SIM country.
		boolean endSearch = false;
		boolean found = false;
		
		Cursor cursor = null;
		// Without permission to read the table, the SecurityException leaves cursor null, and
		// detection falls through to TelephonyManager.
		try
		{
			cursor = this.app.getContentResolver().query(Uri.parse("content://telephony/carriers"), CARRIERS_COLUMNS, CARRIERS_QUERY, null, null);
		}
		catch(SecurityException ex)
		{
		}
		if(cursor != null)
		{
			try
			{
				if(cursor.moveToFirst())
				{
					do
					{
						// Any non-null column in a current row ends the search even when nothing
						// matches; the scan stops at the first matching column or row.
						for(int i = 0; i < cursor.getColumnCount() && found == false; i++)
						{
							String name = cursor.getString(i);
							if(name != null)
							{
								endSearch = true;
								name = name.toLowerCase();
								if(name.contains(CARRIER_VERIZON.toLowerCase()) == true ||
										name.contains(CARRIER_VERIZON_SHORT.toLowerCase()) == true ||
												name.contains(CARRIER_VERIZON_MMS.toLowerCase()) == true)
								{
									found = true;
								}
							}
						}
					}
					while(found == false && cursor.moveToNext() == true);
				}
			}
			catch(Exception ex)
			{
			}
			finally
			{
				// Errors while reading rows are swallowed, but the cursor is still closed here.
				cursor.close();
			}
		}
		
		TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Reached only when the table matched nothing, so a non-CDMA phone ends the search with
		// found still false.
		if(endSearch == false && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
		{
			endSearch = true;
		}
		
		if(endSearch == false && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
		{
			String name = telephonyManager.getSimOperatorName();
			if(name != null && name.length() > 0)
			{
				endSearch = true;
				name = name.toLowerCase();
				if(name.contains(CARRIER_VERIZON.toLowerCase()) == true ||
				name.contains(CARRIER_VERIZON_SHORT.toLowerCase()) == true ||
				name.contains(CARRIER_VERIZON_MMS.toLowerCase()) == true)
				{
					found = true;
				}
			}
		}
		
		if(endSearch == false)
		{
			String name = telephonyManager.getNetworkOperatorName();
			if(name != null && name.length() > 0)
			{
				endSearch = true;
				name = name.toLowerCase();
				if(name.contains(CARRIER_VERIZON.toLowerCase()) == true ||
				name.contains(CARRIER_VERIZON_SHORT.toLowerCase()) == true ||
				name.contains(CARRIER_VERIZON_MMS.toLowerCase()) == true)
				{
					found = true;
				}
			}
		}
		
		if(endSearch == false)
		{
			// A CDMA phone that gave no name at all is treated as Verizon if its SIM country is
			// "us" or "usa".
			String name = telephonyManager.getSimCountryIso();
			if(name != null && name.length() > 0)
			{
				name = name.toLowerCase();
				if(name.equalsIgnoreCase("us") == true ||
				name.equalsIgnoreCase("usa") == true)
				{
					found = true;
				}
			}
		}
		
		return found;
	}

	private boolean isApplicationAvailableBySchemeWithParam(String scheme, String param)
	{
		boolean isAvailable = false;
		
		if(scheme != null)
		{
			String uriString = scheme;
			if(!uriString.endsWith("://"))
			{
				uriString += "://";
			}
			if(param != null)
			{
				uriString += param;
			}
			Uri data = Uri.parse(uriString);
			Intent intent = new Intent(); 
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(data);
			PackageManager packageManager = app.getPackageManager();
			// Any activity that resolves the VIEW intent with the default category counts as
			// available.
			List<ResolveInfo> appInfoList = packageManager.queryIntentActivities(intent, 0);
			if(appInfoList.size() > 0)
			{
				isAvailable = true;
			}
		}
		
		return isAvailable;
	}
	
	@Override
	public int callback(int callbackCode, Object parameter)
	{
		// Any other callback code or event returns ADD_CERT_FAIL; only a handled resume returns
		// ADD_CERT_SUCCESS.
		int result = ADD_CERT_FAIL;
		
		if(UIE_SYSTEM_CALLBACK == callbackCode)
		{
			// The parameter must be an Object[] whose first element is an Integer event id.
			Object[] parameters = (Object[]) parameter;
			int event = (Integer) parameters[0];
			
			switch(event)
			{
			case EVENT_ON_RESUME:
				{
					String ret = "";
					Intent myintent = app.getIntent();
					boolean check = true;
					
					// Before API 14 the launched-from-history flag marks an intent that was already handled
					if(Build.VERSION.SDK_INT < 14){
						if((myintent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 ){
							check = true;
						} 
						else 
						{
							check = false;
						}	
						// Setting the flag makes the next resume on these API levels skip this
						// intent.
						myintent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					}
					
					if(myintent != null && check)
					{
						ret = myintent.getDataString();
						if(ret != null)
						{
							Uri data = myintent.getData();
							if(data != null)
							{
								String scheme = data.getScheme();
								if(scheme != null)
								{
									ret = ret.substring(scheme.length() + 1, ret.length());
									if(ret.startsWith("//"))
									{
										ret = ret.substring(2);
									}
								}
							}
						}
						else
						{
							ret = "";
						}
						// Replacing the data with an empty URI makes a later resume produce ""
						// instead of repeating the launch data.
						if(Build.VERSION.SDK_INT >= 14){
							Uri uri = Uri.parse("");
							myintent.setData(uri);
						}
					}
					
					// The event fires on every resume, carrying "" when no data was taken.
					this.getServices().fireEvent(INTERFACE_ID, EVENT_ON_RESUME, new Object[]{ret});
					result = ADD_CERT_SUCCESS;
				}
				break;				
			}
		}
		
		return result;
	}
}
