/*
 * Stand-in for the map SDK, which no registry serves: the indoor map data of one facility.
 */
package jp.co.weltalin.android.maps.indoormap;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.maps.GeoPoint;

/**
 * One facility: its id, the floor shown first, and the outlines of its floors. The data comes
 * from the SDK's server.
 */
public class IndoorData {
	public int indoorId;
	public int defaultFloorId;
	public List<FloorShape> floorShapes = new ArrayList<FloorShape>();

	/**
	 * The outlines of one kind of floor, e.g. type "ground" or "basement".
	 */
	public static class FloorShape {
		public String type;
		public List<Shape> shapes = new ArrayList<Shape>();
	}

	/**
	 * One closed outline.
	 */
	public static class Shape {
		public List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	}
}
