/*
 * Works out a bit mask of device quirks once, when the class loads, from Build.MANUFACTURER and
 * Build.MODEL, and lets callers test its bits with getProperty. Lookups use exact, case-sensitive
 * map keys. A matching model entry replaces the manufacturer mask outright rather than adding to
 * it. Example: on SDK level Jelly Bean or later, the first manufacturer entry yields 0x1 | 0x10 =
 * 0x11, but if the model also matches an entry returning only USE_AUDIOTRACK_FOR_PCM, the mask
 * becomes 0x1.
 */
package dalvavan.library.audio;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

@TargetApi(4)
public final class DeviceProperties {
	private static final String TAG = "AudioLibraryDeviceProperties";
	
	/**
	 * The flags are distinct single bits (0x1, 0x2, 0x4, 0x8, 0x10), so they combine with OR.
	 */
	public static final long USE_AUDIOTRACK_FOR_PCM = 0x1;
	public static final long MEDIAPLAYER_RECONNECT_REQUIRED = 0x1 << 1;
	public static final long REQUIRED_TO_HANDLE_HEAD_REQUEST = 0x1 << 2;
	public static final long MP3_INITIAL_BUFFER_256K = 0x1 << 3;
	public static final long USE_MEDIA_CODEC_FOR_MP3 = 0x1 << 4;
	
	private static long mDeviceProperties = 0;
	
	/**
	 * property() runs at lookup time, so an entry can vary its flags by Build.VERSION.SDK_INT.
	 */
	private static abstract class Model {
		public abstract long property();
	};
	
	static
	{
		Log.d(TAG, "BUILD.VERSION.CODENAME=" + Build.VERSION.CODENAME);
		Log.d(TAG, "BUILD.VERSION.RELEASE=" + Build.VERSION.RELEASE);
		Log.d(TAG, "BUILD.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		Log.d(TAG, "BUILD.DEVICE=" + Build.DEVICE);
		Log.d(TAG, "BUILD.DISPLAY=" + Build.DISPLAY);
		Log.d(TAG, "BUILD.MODEL=" + Build.MODEL);
		Log.d(TAG, "Build.MANUFACTURER=" + Build.MANUFACTURER);
		
		final HashMap<String, Model> models = new HashMap<String, Model>();
		final HashMap<String, Model> manufacturers = new HashMap<String, Model>();
		
		final Model SamsungGalaxy = new Model() {
			public long property() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					return (USE_AUDIOTRACK_FOR_PCM | USE_MEDIA_CODEC_FOR_MP3);
				}
				return USE_AUDIOTRACK_FOR_PCM;
			}
		};
		
		manufacturers.put("samsung", SamsungGalaxy);
		
		final Model SonyXperia = new Model() {
			public long property() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					return (REQUIRED_TO_HANDLE_HEAD_REQUEST);
				}
				return 0;
			}
		};
		
		manufacturers.put("Sony", SonyXperia);
		
		models.put("IS03", new Model() {
			public long property() {
				return (USE_AUDIOTRACK_FOR_PCM | REQUIRED_TO_HANDLE_HEAD_REQUEST);
			}
		});
		
		models.put("IS05", new Model() {
			public long property() {
				return (USE_AUDIOTRACK_FOR_PCM | REQUIRED_TO_HANDLE_HEAD_REQUEST);
			}
		});
		
		models.put("IS11LG", new Model() {
			public long property() {
				return USE_AUDIOTRACK_FOR_PCM;
			}
		});
		
		models.put("ISW11K", new Model() {
			public long property() {
				return MEDIAPLAYER_RECONNECT_REQUIRED;
			}
		});

		models.put("ISW11M", new Model() {
			public long property() {
				return USE_AUDIOTRACK_FOR_PCM;
			}
		});

		mDeviceProperties = 0;
		
		// A model-specific entry takes precedence over the manufacturer entry
		Model m = manufacturers.get(Build.MANUFACTURER);
		if (m != null) {
			mDeviceProperties = m.property();
		}
		
		m = models.get(Build.MODEL);
		if (m != null) {
			mDeviceProperties = m.property();
		}
		
		if ((mDeviceProperties & USE_AUDIOTRACK_FOR_PCM) != 0) {
			Log.d(TAG,"USE_AUDIOTRACK_FOR_PCM");
		}
		if ((mDeviceProperties & MEDIAPLAYER_RECONNECT_REQUIRED) != 0) {
			Log.d(TAG,"MEDIAPLAYER_RECONNECT_REQUIRED");
		}
		if ((mDeviceProperties & REQUIRED_TO_HANDLE_HEAD_REQUEST) != 0) {
			Log.d(TAG,"REQUIRED_TO_HANDLE_HEAD_REQUEST");
		}
		if ((mDeviceProperties & MP3_INITIAL_BUFFER_256K) != 0) {
			Log.d(TAG,"MP3_INITIAL_BUFFER_256K");
		}
		if ((mDeviceProperties & USE_MEDIA_CODEC_FOR_MP3) != 0) {
			Log.d(TAG,"USE_MEDIA_CODEC_FOR_MP3");
		}
	}
	
	public static boolean getProperty(long proptype) {
		// True if any bit of the argument is set; with a mask of 0x1,
		// getProperty(USE_AUDIOTRACK_FOR_PCM | MEDIAPLAYER_RECONNECT_REQUIRED) returns true.
		return (mDeviceProperties & proptype) != 0 ? true : false;
	}
}
