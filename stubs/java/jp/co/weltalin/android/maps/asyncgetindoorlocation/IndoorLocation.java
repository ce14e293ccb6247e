/*
 * Stand-in for the map SDK, which no registry serves: a position inside a facility.
 */
package jp.co.weltalin.android.maps.asyncgetindoorlocation;

/**
 * The facility, the floor and the position in degrees that the SDK's indoor positioning server
 * reports.
 */
public interface IndoorLocation {
	public String getIndoorid();
	public String getFloorid();
	public double getLatitude();
	public double getLongitude();
}
