/*
 * Stand-in for the map SDK, which no registry serves: the facilities found by an indoor query.
 */
package jp.co.weltalin.android.maps.indoormap;

import java.util.ArrayList;

import jp.co.weltalin.android.maps.viewlayer.Coordinate;

/**
 * The points a query was made with (null when not given) and the facilities found there.
 * Facilities come from the SDK's server, which the stand-in does not reach, so none is ever
 * added.
 */
public class IndoorDataSet {
	public Coordinate point;
	public Coordinate leftUpPoint;
	public Coordinate rightBottomPoint;

	private final ArrayList<IndoorData> mIndoorData = new ArrayList<IndoorData>();

	public int getIndoorDataLength() {
		return mIndoorData.size();
	}

	public IndoorData getIndoorData(int index) {
		return mIndoorData.get(index);
	}

	/**
	 * Gives e.g. "point=35.657398,139.693434 leftUp=null rightBottom=null indoorIds=[]".
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("point=").append(toString(point));
		sb.append(" leftUp=").append(toString(leftUpPoint));
		sb.append(" rightBottom=").append(toString(rightBottomPoint));
		sb.append(" indoorIds=[");
		for (int i = 0; i < mIndoorData.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(mIndoorData.get(i).indoorId);
		}
		sb.append("]");
		return sb.toString();
	}

	private static String toString(Coordinate c) {
		return c == null ? "null" : c.getLatitude() + "," + c.getLongitude();
	}
}
