package dalvavan.player.android;

import android.app.Activity;
import android.view.Window;

/**
 * A sub-activity started by PlayerApp.createSubActivity, with the id it is known by in the
 * activity group and its window.
 */
public class ActivityHolder {
	private final Activity activity;
	private final String id;

	public ActivityHolder(Activity activity, String id, Window window) {
		this.activity = activity;
		this.id = id;
	}

	public Activity getActivity() {
		return activity;
	}

	public String getId() {
		return id;
	}
}
