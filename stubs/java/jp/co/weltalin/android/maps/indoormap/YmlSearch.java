/*
 * Stand-in for the map SDK, which no registry serves: the search for facilities with indoor
 * maps around a point.
 */
package jp.co.weltalin.android.maps.indoormap;

import android.os.Handler;
import android.os.Looper;

import jp.co.weltalin.android.maps.GeoPoint;
import jp.co.weltalin.android.maps.MapView;

/**
 * Asks the SDK's server for the facilities in a box. The stand-in reaches no server, so every
 * search fails: the listener gets a null result on the main thread.
 */
public class YmlSearch {

	/**
	 * Gets the result of a search; null means the search failed.
	 */
	public interface YmlSearchListener {
		public boolean endYmlSearch(IndoorDataSet idset);
	}

	private YmlSearchListener mListener;

	public YmlSearch(MapView mapView, GeoPoint center, GeoPoint leftUp, GeoPoint rightBottom) {
	}

	public void setYmlSearchListener(YmlSearchListener listener) {
		mListener = listener;
	}

	public void execute(String... params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.endYmlSearch(null);
				}
			}
		});
	}
}
