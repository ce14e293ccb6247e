package components.uie_StatusBarNotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dalvavan.player.android.R;
import com.dalvavan.player.component.BaseComponent;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.InterfaceReference;

import components.data.Hash;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import dalvavan.player.android.PlayerApp;

/**
 * Script-facing component that builds one status bar notification and later sends or cancels it.
 * Boolean settings from its property store are mirrored into the private fields below and applied
 * only at send time.
 */
public class uie_StatusBarNotification extends BaseComponent {
	// General Constants
	public static final String TAG = "uie";
	static final String INTERFACE_NAME = "uie_IStatusBarNotification";
	public static final int INTERFACE_ID = 0;
	private static final String EMPTY_STRING = "";
	
	// Function call identifiers
	private static final int CREATE_NOTIFICATION = 0;
	private static final int SET_EVENT_INFO = 1;
	private static final int SEND_NOTIFICATION = 2;
	private static final int CANCEL_NOTIFICATION = 3;

	// Misc settings
	boolean eventInfoSet = false;
	/**
	 * These defaults are written to the property store in the constructor, so every setting key
	 * exists as a property from the start.
	 */
	private boolean playDefaultSound = false;
	private boolean playDefaultLight = false;
	private boolean flagAlertOnce = false;
	private boolean flagAutoCancel = true;
	private boolean flagForeGroundService = false;
	private boolean flagInsistent = false;
	private boolean flagOngoing = false;
	private boolean flagNoClear = false;
	private boolean playDefaultVibrate = false;

	// Dealing with the notification
	private int appID;
	/**
	 * Only one notification per instance; each CREATE_NOTIFICATION call that builds one replaces it,
	 * and send and cancel always act on the latest one.
	 */
	private Notification notification;

	/**
	 * Holds the appIntent for the application, used to connect
	 * the notification to the application
	 */
	final Intent contentIntent = new Intent();

	/**
	 * Enumeration for the settings available
	 * for the component to use
	 * 
	 */
	enum Settings {
		PLAY_DEFAULT_SOUND("sbnotif.default_sound", Boolean.class), 
		PLAY_DEFAULT_VIBRATE("sbnotif.default_vibrate", Boolean.class), 
		PLAY_DEFAULT_LIGHT("sbnotif.default_lights", Boolean.class), 
		FLAG_ONGOING("sbnotif.flag_ongoing_event", Boolean.class), 
		FLAG_INSISTENT("sbnotif.flag_insistent", Boolean.class), 
		FLAG_ALERT_ONCE("sbnotif.flag_alert_once", Boolean.class), 
		FLAG_NO_CLEAR("sbnotif.flag_no_clear", Boolean.class), 
		FLAG_AUTO_CANCEL("sbnotif.flag_auto_cancel", Boolean.class),
		FLAG_FOREGROUND_SERVICE("sbnotif.flag_foreground_service", Boolean.class);

		private String key;
		private Class<?> type;

		/**
		 * Built once when the class loads. It maps a property key such as "sbnotif.flag_insistent"
		 * back to its constant.
		 */
		private static final Map<String, Settings> map = new HashMap<String, Settings>();

		static {
			// Iterate through the available Enums
			for (Settings s : EnumSet.allOf(Settings.class)) {
				// Store the newly found Enum
				map.put(s.getKey(), s);
			}
		}

		Settings(String key, Class<?> type) {
			this.key = key;
			this.type = type;
		}

		public String getKey() {
			return key;
		}

		public Class<?> getType() {
			return type;
		}

		/**
		 * 
		 * Returns the Enum that this key represents
		 * 
		 * @param key The key to be looked up
		 * 
		 * @return The Enum that represents the key provided, or null
		 * if the key was not found
		 * 
		 */
		public static Settings valueOfKey(String key) {
			return map.get(key);
		}
	};
/* ************************************************ Constructor and Initializer */
	public uie_StatusBarNotification(Object uieplayerImplementationDetails) {
		// The defaults are pushed into the property store after the base class is set up, because
		// each write goes through the property hooks below.
		super(uieplayerImplementationDetails);
		// Initialize the default flags too
		addDefaultFlags();
	}

	/**
	 * Adds the default flags or reloads the current set of flags
	 */
	private void addDefaultFlags() {
		setProperty(Settings.FLAG_ALERT_ONCE, flagAlertOnce);
		setProperty(Settings.FLAG_AUTO_CANCEL, flagAutoCancel);
		setProperty(Settings.FLAG_FOREGROUND_SERVICE, flagForeGroundService);
		setProperty(Settings.FLAG_INSISTENT, flagInsistent);
		setProperty(Settings.FLAG_NO_CLEAR, flagNoClear);
		setProperty(Settings.FLAG_ONGOING, flagOngoing);
		setProperty(Settings.PLAY_DEFAULT_LIGHT, playDefaultLight);
		setProperty(Settings.PLAY_DEFAULT_SOUND, playDefaultSound);
		setProperty(Settings.PLAY_DEFAULT_VIBRATE, playDefaultVibrate);
	}

	// This is just a wrapper for setting keys
	@Override
	public void init(InterfaceReference data, InterfaceReference style,
			InterfaceReference context) {
		// Data is loaded before style, so when a key appears in both, the style value is the one
		// left in the store. The error array returned by loadKeys is not used here.
		loadKeys(data);
		loadKeys(style);
		super.init(data, style, context);
	}

	@Override
	public int getInterfaceId(String ifxName) {
		return INTERFACE_NAME.equals(ifxName) ? INTERFACE_ID : super.getInterfaceId(ifxName);
	}
	
	@Override
	public void update() {}
/* End Constructor and Init */
	
	
/* ************************************************ */
/* ************************************************ Functions Available to use */
	@Override
	public void call(final int ifxId, final int fnId, final CallContext context) {
		boolean noValidIcon = false;
		
		// Make sure this is for our interface
		if (ifxId == 0) {
			// Use this activity for the context
			PlayerApp activity = (PlayerApp) uieInternal_getPlayer()
					.getPlayerApp();

			// Calls are expected in this order: create, set event info, then send or cancel. Send
			// and cancel do nothing until both of the first two have run.
			switch (fnId) {
				case CREATE_NOTIFICATION: {
					Object[] parameters;
					String iconName;

					// Notification is to display an icon, so grab the name of
					// the icon from the method
					parameters = new Object[] { TYPE_STRING, TYPE_STRING, TYPE_STRING, TYPE_INTEGER };
					// If the four parameters do not parse, no notification is built and the
					// previous one stays in place.
					if (context.getParameters(parameters)) {
						boolean useCurrTime = false;
						Class<R.drawable> resclass;
						Field resField;
						long when = 0;
						int drawableId = -1;
						iconName = (String) parameters[0];

						if (iconName != null && !iconName.equals(EMPTY_STRING)) {
							// Look up the passed resource name
							resclass = R.drawable.class;

							// The icon is looked up by field name in R.drawable. Any reflection
							// failure leaves drawableId at -1.
							try {
								// Get the resource
								resField = resclass.getField(iconName);
								// Get the id of the resource
								drawableId = resField.getInt(null);

							} catch (SecurityException e) {
							} catch (NoSuchFieldException e) {
							} catch (IllegalArgumentException e) {
							} catch (IllegalAccessException e) {
							}

							// Both -1 and 0 count as no icon.
							if (drawableId <= 0)
								noValidIcon = true;

						} else {
							noValidIcon = true;
						}

						// Without a valid icon, nothing is built and the previous notification
						// stays in place, as when the parameters do not parse.
						if (!noValidIcon) {
							// Make sure the time was valid as well
							try {
								/*
								 * For people sending in the time in milliseconds, a bad time
								 * should be left to the current time, -1 is an error,
								 * we should change it to current time for non-existent
								 * or bad string formats occur use the current time;
								 */
								when = Long.parseLong((String) parameters[2]);
							} catch (NumberFormatException n) {
								// Long.parseLong also throws this for a null string, so a missing
								// time falls back to the current time.
								useCurrTime = true;
							}

							appID = (Integer) parameters[3];

							// Zero or a negative id is replaced by a random int, which may itself
							// be zero or negative. Cancel needs this same id later.
							if (appID <= 0) {
								appID = new Random().nextInt();
							}

							// "-1" is the explicit request for the current time. Other values are
							// taken as epoch milliseconds.
							if (when == -1)
								useCurrTime = true;

							// Setup the time for the notification
							if (useCurrTime)
								when = System.currentTimeMillis();
							// The new notification needs its own event info before it is sent.
							eventInfoSet = false;

							// Create the notification with everything we were passed in
							notification = new Notification(drawableId, // icon to be
								// displayed in the
								// status bar
								(String) parameters[1] /*
														 * text to be displayed
														 * in status bar when
														 * notification appears
														 */, when);
						}
					}
					break;
				}
				case SET_EVENT_INFO: {
					Object[] parameters;
					String title, desc, className;
					PendingIntent appIntent;

					// Grab the message sent in via the interface
					title = EMPTY_STRING;
					// Null parameters fall back to empty strings, so the calls below never receive
					// null text.
					desc = EMPTY_STRING;
					className = EMPTY_STRING;
					parameters = new Object[] { TYPE_STRING, TYPE_STRING, TYPE_STRING 
							};
					if (context.getParameters(parameters)) {
						// Make sure that a title was passed
						if (parameters[0] != null)
							title = (String) parameters[0];
						if (parameters[1] != null)
							desc = (String) parameters[1];
						if (parameters[2] != null)
							className = (String) parameters[2];
						// Without a notification nothing is attached, but eventInfoSet is still
						// set below. Send and cancel then rely on their own null check.
						if (notification != null) {
							// Change the text to be what was passed in, and setup
							// the Intent to call main
							if (!className.equals(EMPTY_STRING)) {
								// handle the override app intent
								PackageManager packageManager;
								Intent appLookup;
								String packageNameLookUp = null, activityClassName;
								ActivityInfo activityInfo;

								packageManager = activity.getApplicationContext()
										.getPackageManager();

								// Look-up the package name and activity name via className
								appLookup = new Intent(Intent.ACTION_MAIN);
								appLookup.addCategory(Intent.CATEGORY_DEFAULT);

								// Only activities that answer ACTION_MAIN with CATEGORY_DEFAULT
								// are searched. If several share the class name, the last match
								// wins.
								for (ResolveInfo resolveInfo : packageManager
										.queryIntentActivities(appLookup, 0)) {
									activityInfo = resolveInfo.activityInfo;
									// Match the activity by its class name
									activityClassName = activityInfo.name;
									if (className.equals(activityClassName)) {
										packageNameLookUp = activityInfo.packageName;
									}

								}
								// if the activity was found, add it to the intent
								if (packageNameLookUp != null) {
									// contentIntent is reused across calls. When no match is
									// found, it keeps whatever target an earlier call gave it.
									contentIntent.setClassName(
											packageNameLookUp,
											className);
								}
							}

							// Add the activity to launch when clicking on the
							// notification
							appIntent = PendingIntent.getActivity(activity, 0,
									contentIntent, 0 /*
														 * pending flags, we
														 * probably don't need to
														 * set any
														 */);

							// Add the notification
							notification.setLatestEventInfo(activity,
									title /*
											 * The content title when viewing the
											 * status bar
											 */, desc /*
														 * The content text when
														 * viewing the status bar
														 */, appIntent);
							// The latest event information has been set, notification send is
							// possible now
						}
						// This is set whenever the parameters parse, even if no notification
						// existed at that moment.
						eventInfoSet = true;
					}

					break;
				}
				case SEND_NOTIFICATION: {	
					// Send notification
					if (notification != null && eventInfoSet) {
						// Flags and defaults are applied at every send and are only ever ORed in.
						// A setting switched off later does not clear its bit until a new
						// notification is created.
						NotificationManager mNotificationManager = (NotificationManager) activity
								.getSystemService(Activity.NOTIFICATION_SERVICE);

						// setup flags
						setFlags();
						
						// setup defaults
						setDefaults();
						
						// notify with the previously constructed notification
						mNotificationManager.notify(appID, notification);	
					}

					break;
				}
				case CANCEL_NOTIFICATION: {
					// Cancel notification
					if (notification != null && eventInfoSet) {
						NotificationManager mNotificationManager = (NotificationManager) activity
								.getSystemService(Activity.NOTIFICATION_SERVICE);
						// Only the notification under the current appID is cancelled. One sent
						// under an earlier id is left showing.
						mNotificationManager.cancel(appID);
					}

					break;
				}
				// Unknown function ids are reported back to the script as an exception.
				default: {
					// Invalid request type
					context.signalUJMLException();
					break;
				}
			}

		} else {
			// Not within this component's range, allow superclass to handle
			super.call(ifxId, fnId, context);
		}
	}

	/**
	 * Sets the defaults for the notification,
	 * lights, sound, vibrate
	 */
	private void setDefaults() {
		// Configure everything to display with the defaults
		if (playDefaultLight)
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (playDefaultSound)
			notification.defaults |= Notification.DEFAULT_SOUND;
		if (playDefaultVibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
	}
	/**
	 * Sets the flags for the notification, if any
	 */
	private void setFlags() {
		if (flagAlertOnce)
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		if (flagAutoCancel)
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (flagForeGroundService)
			notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		if (flagInsistent)
			notification.flags |= Notification.FLAG_INSISTENT;
		if (flagNoClear)
			notification.flags |= Notification.FLAG_NO_CLEAR;
		if (flagOngoing)
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
	}
	/* End Functions Available to use */
	
	/**
	 * Cleans up the virtual component, free resources
	 */
	@Override
	public void release() {
		// Cancel the notification and dispose of it
		if (notification != null && eventInfoSet) {
			// The posted notification is removed before the base class releases. eventInfoSet is
			// not reset here.
			NotificationManager mNotificationManager = (NotificationManager) ((PlayerApp) (uieInternal_getPlayer()
					.getPlayerApp())).getSystemService(Activity.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(appID);
		}
		super.release();
		notification = null;
	}
/* End Destructor */
	
	
/* ************************************************* Settings Changing */
	@Override
	protected void propertyAdded(String name, Object property) {
		super.propertyAdded(name, property);
		// Property values for known keys must be Booleans; any other type fails the cast in
		// getSetting.
		getSetting(name, property);		
	}
	
	@Override
	protected void propertyChanged(String name, Object oldProp, Object newProp) {
		super.propertyChanged(name, oldProp, newProp);
		getSetting(name, newProp);		
	}
	
	/**
	 * Keys that are not in Settings are ignored, so properties that belong to the base class pass
	 * through untouched.
	 */
	private void getSetting(String name, Object prop) {
		// Make sure this property exists
		Settings setting = Settings.valueOfKey(name);

		if (setting != null) {
			/*
			 * Depending on which setting we now have, use the
			 * private settings variable and use the
			 * new value that has been passed in
			 */
			switch (setting) {
				case PLAY_DEFAULT_SOUND: {
					playDefaultSound = (Boolean) prop;
					break;
				}
	
				case PLAY_DEFAULT_VIBRATE: {
					playDefaultVibrate = (Boolean) prop;
					break;
				}
				case PLAY_DEFAULT_LIGHT: {
					playDefaultLight = (Boolean) prop;
					break;
				}
				case FLAG_ALERT_ONCE: {
					flagAlertOnce = (Boolean) prop;
					break;
				}
				case FLAG_AUTO_CANCEL: {
					flagAutoCancel = (Boolean) prop;
					break;
				}
				case FLAG_FOREGROUND_SERVICE: {
					flagForeGroundService = (Boolean) prop;
					break;
				}
				case FLAG_INSISTENT: {
					flagInsistent = (Boolean) prop;
					break;
				}
				case FLAG_NO_CLEAR: {
					flagNoClear= (Boolean) prop;
					break;
				}
				case FLAG_ONGOING: {
					flagOngoing = (Boolean) prop;
					break;
				}
			}
		}
	}
	
	/**
	 * Writes to the store only when the key is absent or holds a different value. A null from
	 * getBool means absent.
	 */
	private void setProperty(Settings proceedure, boolean enabled) {
		String key = proceedure.getKey();
		Boolean value = super.getBool(key, null);
		
		// If the key is not already a property, or its value differs, set it
		if (value == null || value != enabled) {
			super.setBool(key, enabled);
		}
	}
/* End Setting Changing */
	
	
/* ****************************************************************************************************************
 * START ERROR CHECKING AND KEY LOADING
 * */
	/**
	 * Loads all the keys and values that are valid
	 * for this component
	 * 
	 * @param interfaceReference The content to be loaded
	 * 
	 * @return Any errors that occurred, or null
	 */
	@SuppressWarnings("rawtypes")
	private Object[] loadKeys(InterfaceReference interfaceReference) {
		// Used for returning any errors detected
		Object[] exception = null;

		// The hash that was passed to this component
		Hash hash = (Hash) interfaceReference.getComponent();

		// The properties, in this case, that should exist within the Hash
		Class type;
		Object value;

		
		// Loop through all the settings and make sure that the types match
		// that we expect
		for (Settings setting : Settings.values()) {
			
			// Fetch the key from the setting
			String key = setting.getKey();

			/*
			 * Make sure that the key passed in exists.
			 * Used for error checking against duplicate keys, and
			 * for determining if this key even needs to be
			 * checked further.
			 */
			if (hash.containsKey(key)) {
				type = setting.getType();

				if (type == Boolean.class) {
					/*
					 * Before putting this value into the private settings,
					 * make sure that no duplicates of this key
					 * exist
					 */
					value = super.getBool(key, null);
					// Only the first problem is kept; later errors are skipped once exception is
					// non-null.
					if (exception == null && value != null) {
						exception = new Object[] { ERROR_INVALID, "Duplicate key found: " + key };
					}
					// The value is stored before its type is checked, so a mistyped entry is still
					// written.
					setBool(key, hash.getBoolean(key));

					if (exception == null && hash.typeOf(key) != 2) {
						exception = new Object[] { ERROR_INVALID, "Expected '" + key + "' to be of type boolean" };
	
					}
				} else if (type == Integer.class) {
					value = super.getInt(key, null);
					if (exception == null && value != null) {
						exception = new Object[] { ERROR_INVALID, "Duplicate key found: " + key };
					}
					setInt(key, hash.getInteger(key));

					if (exception == null && hash.typeOf(key) != 2) {
						exception = new Object[] { ERROR_INVALID, "Expected '" + key + "' to be of type integer" };

					}
				} else if (setting.getType() == String.class) {
					value = super.getString(key, null);
					if (exception == null && value != null) {
						exception = new Object[] { ERROR_INVALID, "Duplicate key found: " + key };
					}
					setString(key, hash.getString(key));

					if (exception == null && hash.typeOf(key) != 2) {
						exception = new Object[] { ERROR_INVALID, "Expected '" + key + "' to be of type string" };

					}
				} else {
					if (exception == null)
						exception = new Object[] { 
								ERROR_INVALID,
								"Detected a type of data for key '" + key + "' that is not supported" 
						};
				}
			}
		}

		// Returns null when every present key loaded cleanly, otherwise the first error as
		// {ERROR_INVALID, message}.
		return exception;
	}
/* END KEY LOADING AND ERROR CHECKING */
}
