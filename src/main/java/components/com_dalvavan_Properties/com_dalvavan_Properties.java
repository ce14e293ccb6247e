/*
 * Answers one script-callable function that looks up a string property by namespace and key, with
 * a fallback default. The call method checks the interface id, reads the three string arguments
 * and hands them to getProperty. getProperty picks a source from the namespace: the host services
 * lookup, Java system properties, or the always-empty muglet lookup; "any" tries them in that
 * order. The build version is static, so one setBuildVersion call is shared by every instance.
 */
package components.com_dalvavan_Properties;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

public class com_dalvavan_Properties extends Component {
	private static final int interfaceId = 0;
	private static final String interfaceName = "com_dalvavan_Properties";

	private final int GET_APP_PROPERTY = 21;

	/** version property Version(String)*/
	private static String mVersion = null;

	public int getInterfaceId(String ifxName) {
		// Returns 0 only for an exact, case-sensitive name match, otherwise -1.
		return interfaceName.compareTo(ifxName) == 0 ? interfaceId : -1;
	}

	public com_dalvavan_Properties(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

	//
	// @brief set the build version code.
	//
	// @param version Build version code
	//
	public static void setBuildVersion(String version)
	{
		mVersion = version;
	}

	public void call(int ifxId, int functionIndex, CallContext callContext) {
		if (ifxId != interfaceId) {
			// A mismatched interface id raises the script exception and sets no return value.
			callContext.signalUJMLException();
			return;
		}
		switch (functionIndex) {
		case 0:
			// Function 0 takes namespace, key and default in that order; if the arguments cannot
			// be read, no return value is set, and any other function index does nothing.
			Object[] parms = { TYPE_STRING, TYPE_STRING, TYPE_STRING };
			if (callContext.getParameters(parms))
				callContext.setReturnValue(getProperty((String) parms[0],
						(String) parms[1], (String) parms[2]));
			break;
		}
	}

	protected String getProperty(String namespace, String key, String defval) {
		String val = null;
		if (namespace.equals("app") || namespace.equals("jad")) {
			val = getJadProperty(key);
		} else if (namespace.equals("env") || namespace.equals("system")) {
			val = getSystemProperty(key);
		} else if (namespace.equals("muglet")) {
			val = getMugletProperty(key);
		} else if (namespace.equals("any")) {
			// In case setting nothing to get the value in order of JAD->System->Muglet
			val = getJadProperty(key);
			if (val == null) {
				val = getSystemProperty(key);
				if (val == null) {
					val = getMugletProperty(key);
				}
			}
			// For "any", a key such as "PLAYER.VERSION" replaces whatever the lookups found with
			// mVersion; if setBuildVersion was never called, that is null and defval is returned.
			if(key.equalsIgnoreCase("player.version")) {
				val = mVersion;
			}
		}
		if (val == null) {
			val = defval;
		}
		return val;
	}

	protected String getJadProperty(String key) {
		Object[] obParam = { key, null };
		// The services call fills slot 1 as its output, which stays null when the key is unknown.
		getServices().extra(GET_APP_PROPERTY, obParam);
		return (String) obParam[1];
	}

	protected String getSystemProperty(String key) {
		return System.getProperty(key);
	}

	// not supported in Javaland
	protected String getMugletProperty(String key) {
		// Always null, so "muglet" lookups end with the caller's default.
		return null;
	}

}
