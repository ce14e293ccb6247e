/*
 * Base for share components that hand content to another app through Android intents. The player
 * reaches them through call(): interface id 1 selects one of ten functions, which read typed
 * parameters from the CallContext and route to property setters and getters or to the subclass
 * hooks isSupported() and share(). Subclasses supply their own interface name and id, build
 * intents from the stored properties, and report outcomes through fireOnShareEvent. The PlayerApp
 * in app is used both to test whether an intent can be handled and to launch it.
 */
package components.uie_Share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dalvavan.player.component.BaseComponent;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.List;

import dalvavan.player.Player;
import dalvavan.player.android.PlayerApp;

public abstract class IShare extends BaseComponent {

	protected PlayerApp app;

	private static final String INTERFACE_NAME = "IShare";

	private final static int INTERFACE_ID = 1;

	/**
	 * The details object must be a Player, or the cast throws ClassCastException; its app is cast
	 * to PlayerApp for package queries and activity launches.
	 */
	protected IShare(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		app = (PlayerApp) ((Player) uieplayerImplementationDetails).getPlayerApp();
	}

	public enum ShareEvent {
		ERROR(-1), CANCEL(0), SENT(1);

		private int code;

		public int getCode() {
			return code;
		}

		/**
		 * Scans every constant for a matching code, so fromCode(1) gives SENT and fromCode(2)
		 * throws IllegalArgumentException.
		 */
		public static final ShareEvent fromCode(final int code) {
			for (final ShareEvent evt : values()) {
				if (evt.code == code)
					return evt;
			}
			throw new IllegalArgumentException("No ShareEvent for code " + code);
		}

		ShareEvent(final int code) {
			this.code = code;
		}
	}

	private static enum IShareFunction {
		SET_STRING, SET_INT, SET_REF, SET_BOOL, GET_STRING, GET_INT, GET_REF, GET_BOOL, IS_SUPPORTED, SHARE;
		
		/**
		 * Overloads the String-based valueOf; indices 0 to 9 map in declaration order, and any
		 * other value, such as 10 or -1, gives null so call() can signal an exception.
		 */
		public static final IShareFunction valueOf(final int ord) {
			final IShareFunction function;
			switch (ord) {
			case 0:
				function = SET_STRING;
				break;
			case 1:
				function = SET_INT;
				break;
			case 2:
				function = SET_REF;
				break;
			case 3:
				function = SET_BOOL;
				break;
			case 4:
				function = GET_STRING;
				break;
			case 5:
				function = GET_INT;
				break;
			case 6:
				function = GET_REF;
				break;
			case 7:
				function = GET_BOOL;
				break;
			case 8:
				function = IS_SUPPORTED;
				break;
			case 9:
				function = SHARE;
				break;
			default:
				function = null;
			}
			return function;
		}
	}

	@Override
	public final int getInterfaceId(final String interfaceName) {
		// The subclass's own name is checked before "IShare", so for an email component
		// "uie_IEmail" resolves to 0 and "IShare" to 1.
		return getComponentName().equals(interfaceName) ? getComponentId()
				: INTERFACE_NAME.equals(interfaceName) ? INTERFACE_ID
						: super.getInterfaceId(interfaceName);
	}

	@Override
	public void call(final int ifxId, final int functionIndex,
			final CallContext callContext) {
		// Only interface 1 is handled here; every other id, including id 0 when a subclass does
		// not override call(), goes to the superclass.
		if (ifxId == IShare.INTERFACE_ID) {
			final IShareFunction func = IShareFunction.valueOf(functionIndex);
			if (func == null) {
				// No such function
				callContext.signalUJMLException();
			} else {
				switch (func) {
				case SET_STRING: {
					// The array first holds the expected type tags; when getParameters returns
					// true the same slots are read back as values, and on false nothing is called.
					final Object[] params = { Component.TYPE_STRING,
							Component.TYPE_STRING };
					if (callContext.getParameters(params)) {
						setString((String) params[0], (String) params[1]);
					}
				}
					break;
				case SET_INT: {
					final Object[] params = { Component.TYPE_STRING,
							Component.TYPE_INTEGER };
					if (callContext.getParameters(params)) {
						setInt((String) params[0], (Integer) params[1]);
					}
				}
					break;
				case SET_REF: {
					final Object[] params = { Component.TYPE_STRING,
							Component.TYPE_REFERENCE };
					if (callContext.getParameters(params)) {
						setRef((String) params[0], (InterfaceReference) params[1]);
					}
				}
					break;
				case SET_BOOL: {
					final Object[] params = { Component.TYPE_STRING,
							Component.TYPE_BOOLEAN };
					if (callContext.getParameters(params)) {
						setBool((String) params[0], (Boolean) params[1]);
					}
				}
					break;
				case GET_STRING: {
					// Each GET case takes a name plus a second value of the property's type and
					// sets the getter's result as the call's return value.
					final Object[] params = { Component.TYPE_STRING,
							Component.TYPE_STRING };
					if (callContext.getParameters(params)) {
						callContext.setReturnValue(getString((String) params[0],
								(String) params[1]));
					}
				}
					break;
				case GET_INT: {
					final Object[] params = { Component.TYPE_STRING,
							Component.TYPE_INTEGER };
					if (callContext.getParameters(params)) {
						callContext.setReturnValue(getInt((String) params[0],
								(Integer) params[1]));
					}
				}
					break;
				case GET_REF: {
					final Object[] params = { Component.TYPE_STRING,
							Component.TYPE_REFERENCE };
					if (callContext.getParameters(params)) {
						callContext.setReturnValue(getRef((String) params[0],
								(InterfaceReference) params[1]));
					}
				}
					break;
				case GET_BOOL: {
					final Object[] params = { Component.TYPE_STRING,
							Component.TYPE_BOOLEAN };
					if (callContext.getParameters(params)) {
						callContext.setReturnValue(getBool((String) params[0],
								(Boolean) params[1]));
					}
				}
					break;
				case IS_SUPPORTED: {
					final Boolean result = isSupported();
					callContext.setReturnValue(result);
					break;
				}
				// Reads no parameters and sets no return value; outcomes come back as share
				// events.
				case SHARE: {
					share();
					break;
				}
				}
			}
		} else {
			super.call(ifxId, functionIndex, callContext);
		}
	}

	/**
	 * True when at least one activity resolves the intent; a null list counts as empty.
	 */
	protected boolean checkForIntent(final Intent intent) {
		final PackageManager pm = app.getPackageManager();
		final List<ResolveInfo> results = pm.queryIntentActivities(intent, 0);
		return results != null && results.size() > 0;
	}

	@Override
	public final void update() {
	}

	protected abstract boolean isSupported();

	protected abstract void share();

	/**
	 * Sends event 0 on interface 1, so ERROR with message "x" fires parameters -1 and "x".
	 */
	protected final void fireOnShareEvent(final ShareEvent shareEvent, final String message) {
		fireShareEvent(0, 1, shareEvent.getCode(), message);
	}

	protected abstract String getComponentName();

	protected abstract int getComponentId();

	protected final void fireShareEvent(final int eventID, final int interfaceID, final Object... parameters) {
		// The event id comes first in this method's parameters but second in fireEvent.
		getServices().fireEvent(interfaceID, eventID, parameters);
	}

	/**
	 * Never returns null: a null or NULL_INSTANCE reference, a component that is not a
	 * components.data.List, or an empty list gives a zero-length array; three entries give a
	 * three-element copy.
	 */
	protected String[] getListData(final InterfaceReference ref) {
		final String[] values;
		if (ref != null && ref != InterfaceReference.NULL_INSTANCE && ref.getComponent() instanceof components.data.List) {
			final components.data.List list = (components.data.List) ref.getComponent();
			if (list.size() > 0) {
				values = new String[list.size()];
				list.copyInto(values);
			} else {
				values = new String[0];
			}
		} else {
			values = new String[0];
		}
		return values;
	}
}
