/*
 * Shows a map screen that layers indoor floor plans, a floor tint, pins, debug circles and
 * polygons, and an optional weather overlay, all driven from an options menu. Map moves and zoom
 * changes call searchYml, which at zoom level 1 or below starts one background YmlSearch over the
 * middle of the screen. The result comes back through endYmlSearch, which rebuilds the indoor
 * floors, circles and polygons. One floor number, commonFloorId, is shared by every facility: the
 * menu and indoor location callbacks change it, and the next search applies it. Location tracking
 * runs through LocationControl, whose callbacks append to an in-memory log and recenter the map.
 */
package jp.co.weltalin.android.maps;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import jp.co.weltalin.android.maps.asyncgetindoorlocation.IndoorLocation;
import jp.co.weltalin.android.maps.indoormap.IndoorData;
import jp.co.weltalin.android.maps.indoormap.IndoorDataSet;
import jp.co.weltalin.android.maps.indoormap.IndoormapOverlay;
import jp.co.weltalin.android.maps.indoormap.YmlSearch;
import jp.co.weltalin.android.maps.routing.LocationControl;
import jp.co.weltalin.android.maps.viewlayer.Coordinate;
import jp.co.weltalin.android.maps.weather.WeatherOverlay;

public class IndoormapTestActivity extends MapActivity
	implements MapViewListener, View.OnClickListener,
	YmlSearch.YmlSearchListener,
	LocationControl.LocationControlListener {
	
	/**
	 * Menu item ids, each one distinct (0 to 25), so onOptionsItemSelected can switch on
	 * item.getItemId() and onPrepareOptionsMenu can look items up with findItem.
	 */
	private static final int MENUITEM_MAP = 0;
	private static final int MENUITEM_AERO = 1;
	private static final int MENUITEM_UNDER = 2;
	private static final int MENUITEM_STYLE = 3;
	private static final int MENUITEM_OSM = 4;
	private static final int MENUITEM_HYBRID = 5;
	private static final int MENUITEM_INDOORMAP_OVERLAY_ADDREMOVE = 6;
	private static final int MENUITEM_INDOORMAP_UP = 7;
	private static final int MENUITEM_INDOORMAP_DOWN = 8;
	private static final int MENUITEM_INDOORMAP_INFO = 9;
	private static final int MENUITEM_INDOORMAP_COLOR_ONOFF = 10;
	private static final int MENUITEM_INDOORMAP_MOVE_SHIBUYA = 11;
	private static final int MENUITEM_INDOORMAP_MOVE_IKSPIARI = 12;
	private static final int MENUITEM_INDOORMAP_MOVE_NAGOYA = 13;	
	private static final int MENUITEM_INDOORMAP_OVERLAY_ONOFF = 14;
	private static final int MENUITEM_INDOORMAP_OVERLAY_REMOVE_ALL = 15;
	private static final int MENUITEM_INDOORMAP_START_GET_CURRENT_LOCATION_WITH_WIFI = 16;
	private static final int MENUITEM_INDOORMAP_STOP_GET_CURRENT_LOCATION = 17;
	private static final int MENUITEM_INDOORMAP_SHOW_CURRENT_LOCATION_LOG = 18;
	private static final int MENUITEM_INDOORMAP_CALL_YML = 19;
	private static final int MENUITEM_INDOORMAP_OVERLAY_ADD_REMOVE_FLOOD = 20;
	private static final int MENUITEM_WEATHER_OVERLAY_ADDREMOVE = 21;
	private static final int MENUITEM_ZOOM_IN = 22;
	private static final int MENUITEM_ZOOM_OUT = 23;
	private static final int MENUITEM_INDOORMAP_MOVE_NEWYORK = 24;
	private static final int MENUITEM_INDOORMAP_START_GET_CURRENT_LOCATION_GPS_ONLY = 25;
	
	/**
	 * Fixed positions in microdegrees, that is degrees times 1,000,000, so 35665721 is latitude
	 * 35.665721. Six of them are pinned in onCreate; NEWYORK is used only by the move menu.
	 */
	private static final GeoPoint MID = new GeoPoint(35665721,139731006);
	private static final GeoPoint UMEDA = new GeoPoint(34700435,135495060);
	private static final GeoPoint NAGOYA = new GeoPoint(35170727,136882603);
	private static final GeoPoint SHIBUYA = new GeoPoint(35658516,139701773);
	private static final GeoPoint IKSPIARI = new GeoPoint(35634428,139885709);
	private static final GeoPoint SHINSEN = new GeoPoint(35657398,139693434);
	private static final GeoPoint NEWYORK = new GeoPoint(40719992,-74010350);

	/**
	 * Created in onCreate; every other method assumes it is set.
	 */
	private MapView mapView = null;
	private WeatherOverlay m_weatherOverlay = null;
	/**
	 * Full-screen tint drawn under the indoor floors, greyed for negative floors by
	 * updateColorOverlay.
	 */
	private ColorOverlay m_indoormapBackgroundOverlay = null;
	private boolean m_colorOverlayOn = true;
	/**
	 * Single floor number applied to every facility found by a search; 0 is the starting floor,
	 * and negative values get the grey tint.
	 */
	private int commonFloorId = 0;
	/**
	 * Null whenever the indoor overlay is not on the map; addOrRemoveIndoormapOverlay uses that
	 * null test to decide between adding and removing.
	 */
	private IndoormapOverlay m_indoormapOverlay = null;
	/**
	 * Facility id to floor id pairs last applied to the indoor overlay, compared against each new
	 * search result to skip rebuilding when nothing changed.
	 */
	private HashMap<Integer, Integer> currentIdList = new HashMap<Integer,Integer>();
	private LocationControl _locationControl = null;
	/**
	 * Grows for the life of the activity with every location start, stop and callback message; the
	 * log menu item shows it in a dialog.
	 */
	private StringBuffer locationLog = new StringBuffer();
	/**
	 * Non-null while a background search is running; searchYml refuses to start another until
	 * endYmlSearch clears it.
	 */
	private YmlSearch ymlSearch = null;

	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		// The map view is built first because the controller, the overlays and the listener all
		// hang off it.
		mapView = new MapView( this, "YOUR_APP_ID" );
		MapController wkmapctl = mapView.getMapController();
		wkmapctl.setCenter( SHINSEN );
		wkmapctl.setZoom( 2 );
		setContentView(mapView);
		// The tint must exist before updateColorOverlay runs. It is added to the overlay list
		// before the indoor overlay, and the pins are added after both.
		m_indoormapBackgroundOverlay = new ColorOverlay(Color.parseColor("#FFFF0000"));
		updateColorOverlay(commonFloorId);
		mapView.getOverlays().add(m_indoormapBackgroundOverlay);
		// With m_indoormapOverlay still null this call takes the add branch, so the indoor overlay
		// starts out present and a first search is requested.
		addOrRemoveIndoormapOverlay();
		
		PinOverlay pinOverlay = new PinOverlay( 2 );
		pinOverlay.addPoint(MID, "MID", "MID");
		pinOverlay.addPoint(UMEDA, "UMEDA", "UMEDA");
		pinOverlay.addPoint(NAGOYA, "NAGOYA", "NAGOYA");
		pinOverlay.addPoint(SHIBUYA, "SHIBUYA", "SHIBUYA");
		pinOverlay.addPoint(IKSPIARI, "IKSPIARI", "IKSPIARI");
		pinOverlay.addPoint(SHINSEN, "SHINSEN", "SHINSEN");
		mapView.getOverlays().add(pinOverlay);
		mapView.addMapViewListener(this);
		
	}
	
	@Override
	public void onResume(){
	    super.onResume(); 
	}
	
	@Override
	public void onPause(){
	    super.onPause(); 		
	}
	
	@Override
	public void onStop(){
		// Location updates are halted whenever the screen stops. If tracking was never started,
		// the else branch of stopGettingCurrentLocation still shows its toast and appends to the
		// log.
		stopGettingCurrentLocation();
	    super.onStop(); 		
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy(); 		
	}
	
	@Override
	protected boolean isRouteDisplayed(){
		return false;
	}
	
	/**
	 * Every pan re-queries the indoor data. Calls made while a search is running, or above zoom
	 * level 1, do nothing inside searchYml.
	 */
	public boolean onChangeMap(MapView v) {
		searchYml();
		return false;
	}

	public boolean onChangeScale(MapView v) {
		searchYml();
		return false;
	}
	
	public void onSendAd() {
	}
	
	/**
	 * Toggles the indoor overlay. Clearing currentIdList on removal makes the next non-empty
	 * search rebuild the floors after the overlay is added again.
	 */
	private void addOrRemoveIndoormapOverlay(){
		if( m_indoormapOverlay == null ){
			m_indoormapOverlay = mapView.createIndoormapOverlay(this);
			mapView.addIndoormapOverlay(m_indoormapOverlay);
			searchYml();
		}
		else
		{
			mapView.removeIndoormapOverlay(m_indoormapOverlay);
			currentIdList.clear();
			m_indoormapOverlay = null;
		}
	}
	
	/**
	 * A search is only requested when the overlay becomes visible, so a hidden overlay is not
	 * refreshed.
	 */
	private void onOrOffIndoormapOverlay(){
		if(m_indoormapOverlay != null) {
			m_indoormapOverlay.setVisible( !m_indoormapOverlay.getVisible() );
			if( m_indoormapOverlay.getVisible() ) {
				searchYml();
			}
		}
	}
	
	/**
	 * Rebuilds floors only when the facility set or the shared floor changed. Because every value
	 * in the map is commonFloorId, a floor change alone makes the comparison fail and forces a
	 * rebuild.
	 */
	private void updateIndoormapOverlay(IndoorDataSet idset){
		if(m_indoormapOverlay != null) {
			HashMap<Integer,Integer> newIdList = getIndoorIdList(idset,commonFloorId);
			//検出指定indoorid一覧を更新し、前回と比較する
			boolean equealsCurrent = equals( currentIdList , newIdList);
			if( !equealsCurrent ){
				// All floors are removed and then re-added, so a facility that left the view also
				// leaves the overlay.
				m_indoormapOverlay.removeAllFloors();
	
				for (Integer indoorid : newIdList.keySet()) {
					m_indoormapOverlay.addFloor( indoorid, commonFloorId, "ids" ) ;
				}
				
				updateColorOverlay(commonFloorId);
				m_indoormapOverlay.updateIndoormap();
				  
				// The new map is stored only after a rebuild, so the next comparison is against
				// what is actually drawn.
				currentIdList = newIdList;
			}
		}
	}
		
	/**
	 * Picks the tint: fully transparent for floor 0 and above or when the tint is switched off,
	 * and grey at alpha 89 of 255 (about 35% opaque) for negative floors, such as floor -1.
	 */
	private void updateColorOverlay(int floorId){
		if(m_indoormapBackgroundOverlay != null && m_colorOverlayOn ){
			if ( floorId >= 0 ){
				m_indoormapBackgroundOverlay.setColor(Color.argb(0,255,255,255));
				
			}
			else{
				m_indoormapBackgroundOverlay.setColor(Color.argb(89,127,127,127));
			}
		}
		else{
			m_indoormapBackgroundOverlay.setColor(Color.argb(0,255,255,255));
		}
	}
	
	/**
	 * Synchronized so the null check and the assignment of ymlSearch happen together, which keeps
	 * at most one search running.
	 */
	private synchronized void searchYml(){
		if( mapView.getZoomLevel() <= 1 && ymlSearch == null ){
			Projection proj = mapView.getProjection();
			int w = mapView.getWidth();
			int h = mapView.getHeight();
			
			GeoPoint centerPoint = mapView.getMapCenter();
			GeoPoint leftUpPoint = proj.fromPixels(0,0);
			GeoPoint rightBottomPoint = proj.fromPixels(w, h);
			// Only the middle half of the screen is searched. For a 480x800 view the box runs from
			// pixel (120,200) to (360,600).
			GeoPoint leftUpPoint2 = proj.fromPixels(w/4 + 0, h/4 + 0);
			GeoPoint rightBottomPoint2 = proj.fromPixels(w - w/4 , h - h/4);

			ymlSearch = new YmlSearch(mapView,centerPoint,leftUpPoint2,rightBottomPoint2);			
			ymlSearch.setYmlSearchListener(this);			
			// Runs the search in the background; its listener callback, endYmlSearch, receives the
			// resulting data set.
			ymlSearch.execute(new String[0]);
		}
	}

	/**
	 * Search callback: a null set only frees the slot, while a result updates floors, circles and
	 * polygons before clearing ymlSearch so searchYml can start the next search. Any exception is
	 * printed and the method returns false.
	 */
	public boolean endYmlSearch(IndoorDataSet idset){
		try {
			if( idset == null ){
				ymlSearch = null;
			}
			else{
				updateIndoormapOverlay(idset);
				updateYmlPoints(mapView, idset);
				updateYmlPolygons(mapView, idset);
				ymlSearch = null;
			}
		} catch (Exception e) {						
			e.printStackTrace();
		}
		return false;		
	}

	/**
	 * Converts degree coordinates to microdegrees, truncating toward zero; latitude 35.658516
	 * becomes 35658516. A null coordinate gives null.
	 */
	private static GeoPoint toGeoPoint(Coordinate c) {
		return c == null ? 
				null :
				new GeoPoint((int)(c.getLatitude()*1E6),
						(int)(c.getLongitude()*1E6));
	}
	
	//put circle into a map, for debug
	private static void updateYmlPoints(MapView mapView, IndoorDataSet ids) {
		//clear
		clearCircleOverlays(mapView);
		int meterRadius = 50;

		// Equals 50 times 2 to the power (zoom minus 1), plus 1. At zoom 1 that is 50/1+1 = 51, at
		// zoom 0 it is 50/2+1 = 26, and at zoom 2 it is 50/0.5+1 = 101.
		meterRadius = (int)(meterRadius / Math.pow(2, (mapView.getZoomLevel() - 1) * -1)) + 1;
		
		//add circle overlay
		if( ids.point != null ) {
			mapView.getOverlays().add(
					new CircleOverlay(
							toGeoPoint(ids.point),
							meterRadius));
		}
		if( ids.leftUpPoint != null ) {
			mapView.getOverlays().add(
					new CircleOverlay(
							toGeoPoint(ids.leftUpPoint),
							meterRadius));
		}
		if( ids.rightBottomPoint != null ) {
			mapView.getOverlays().add(
					new CircleOverlay(
							toGeoPoint(ids.rightBottomPoint),
							meterRadius));
		}
	}
	
	/**
	 * Adds one polygon per shape of every floor of every facility. Ground and basement floors get
	 * a random opaque stroke colour, recomputed on each search; other floor types keep the
	 * overlay's default stroke.
	 */
	private static void updateYmlPolygons(MapView mapView, IndoorDataSet ids) {
		Random random = new Random();
		
		//clear
		clearPolygonOverlays(mapView);
		
		int len = ids.getIndoorDataLength();
		for( int i = 0; i < len; i++ ) {
			IndoorData id = ids.getIndoorData(i);

			for( IndoorData.FloorShape fs : id.floorShapes ) {

				for( IndoorData.Shape shape : fs.shapes ) {
					PolygonOverlay po = new PolygonOverlay(shape.geoPoints);
					if( "ground".equals(fs.type) ) {
						po.setStrokeColor(Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
					} else if( "basement".equals(fs.type) ) {
						po.setStrokeColor(Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
					}
					mapView.getOverlays().add(po);
				}
			}
		}
	}
	
	/**
	 * Matches are collected first and removed in a second loop, so the overlay list is not changed
	 * while it is being iterated.
	 */
	private static void clearPolygonOverlays(MapView v) {
		ArrayList<Overlay> list = new ArrayList<Overlay>();
		for( Overlay overlay : v.getOverlays() )  {
			if( overlay instanceof PolygonOverlay ) {
				list.add(overlay);
			}
		}
		for( Overlay overlay : list ) {
			v.getOverlays().remove(overlay);
		}
	}

	private static void clearCircleOverlays(MapView v) {
		ArrayList<Overlay> list = new ArrayList<Overlay>();
		for( Overlay overlay : v.getOverlays() )  {
			if( overlay instanceof CircleOverlay ) {
				list.add(overlay);
			}
		}
		for( Overlay overlay : list ) {
			v.getOverlays().remove(overlay);
		}
	}

	
	/**
	 * Maps each facility id in the result to the shared floor. A facility id that appears twice
	 * keeps one entry.
	 */
	private static HashMap<Integer,Integer> getIndoorIdList(IndoorDataSet idset,Integer commonFloorId){
		HashMap<Integer,Integer> idlist = new HashMap<Integer,Integer>();	
		int len = idset.getIndoorDataLength();
		for( int i = 0; i < len; i++ ) {
			IndoorData id = idset.getIndoorData(i);
			idlist.put( id.indoorId , commonFloorId );			
		}
		
		return idlist;
	}
	
	/**
	 * Same mapping, but each facility keeps its own default floor.
	 */
	private static HashMap<Integer,Integer> getIndoorIdList(IndoorDataSet idset){
		HashMap<Integer,Integer> idlist = new HashMap<Integer,Integer>();	
		int len = idset.getIndoorDataLength();
		for( int i = 0; i < len; i++ ) {
			IndoorData id = idset.getIndoorData(i);
			idlist.put( id.indoorId , id.defaultFloorId );			
		}
		
		return idlist;
	}
	
	/**
	 * True when both maps have the same size and every key of first maps to an equal value in
	 * second. A key missing from second yields a null bval, which fails the equals test and
	 * returns false.
	 */
	private static boolean equals(HashMap<Integer,Integer> first,HashMap<Integer,Integer> second){
		boolean result = false;
		if( first.size() == second.size() ){
			Integer akey = null;
			Integer aval = null;
			Integer bval = null;
			for (Iterator<Integer> iterator = first.keySet().iterator(); iterator.hasNext();) {
				akey = iterator.next();
				aval = first.get(akey);
				bval = second.get(akey);
				if( !aval.equals(bval) ) {
					return false;
				}
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Takes the first entry of the set as the centre facility, giving null when the set is null or
	 * empty.
	 */
	private static Integer getCenterIndoorId(IndoorDataSet idset) {
		return ( idset == null 
				|| idset.getIndoorDataLength() <= 0 ) ?
						null :
						idset.getIndoorData(0).indoorId;
	}
	
	private static Integer getCenterIndoorId(MapView mapView) {
		// Queries with a null point and applies the same first-entry rule as the overload above.
		IndoorDataSet idset = mapView.getIndoorDataSet(null);
		return ( idset == null 
				|| idset.getIndoorDataLength() <= 0 ) ?
						null :
						idset.getIndoorData(0).indoorId;
	}	
	
	/**
	 * Builds text such as "size=2 : 10 : 20", with ids in the map's iteration order.
	 */
	private static String getIndoorIdsString(HashMap<Integer,Integer> indoorIds){
		StringBuffer sb = new StringBuffer();
		sb.append("size=" + indoorIds.size() );
		for (Integer indoorid : indoorIds.keySet()) {
			sb.append(" : ");
			sb.append( indoorid );
		}
		return sb.toString();
	}
	
	/**
	 * Shows three dialogs comparing the three getIndoorDataSet queries: by centre point, by screen
	 * rectangle, and by both. Each show() opens its own dialog, so all three are stacked with the
	 * last one on top.
	 */
	private void showYmlInfomation(){
		GeoPoint center;
		IndoorDataSet idset;
		Projection proj;
		GeoPoint leftUp,rightBottom;
		AlertDialog.Builder ad;
		String msg;

		//----地図中心座標と施設内地図情報（中心座標）
		center = mapView.getMapCenter();
		idset = mapView.getIndoorDataSet( center );
		ad = new AlertDialog.Builder(this);
		ad.setTitle( "施設内地図情報(中心点)" );
		msg = center.toString() + "\n" + idset.toString();
		ad.setMessage(msg);
		ad.setPositiveButton("OK", null);
		ad.show();
		
		//----施設内地図情報(画面範囲)
		proj = mapView.getProjection();
		leftUp = proj.fromPixels(0, 0);
		rightBottom = proj.fromPixels(mapView.getWidth(), mapView.getHeight());
		idset = mapView.getIndoorDataSet( leftUp, rightBottom );
		ad = new AlertDialog.Builder(this);
		ad.setTitle( "施設内地図情報(画面内)" );
		msg = leftUp.toString() + "\n" + rightBottom.toString() + "\n" + idset.toString();		
		ad.setMessage(msg);
		ad.setPositiveButton("OK", null);
		ad.show();
		
		//----施設内地図情報(画面内＋中心点)
		center = mapView.getMapCenter();
		proj = mapView.getProjection();
		leftUp = proj.fromPixels(0, 0);
		rightBottom = proj.fromPixels(mapView.getWidth(), mapView.getHeight());
		idset = mapView.getIndoorDataSet( center, leftUp, rightBottom );
		ad = new AlertDialog.Builder( this );
		ad.setTitle("施設内地図情報(画面内＋中心点)");
		msg = center.toString() + "\n" + leftUp.toString() + "\n" + rightBottom.toString() + "\n" + idset.toString();
		ad.setMessage( msg );
		ad.setPositiveButton( "OK", null );
		ad.show();	

	}

	/**
	 * OverlayMenues
	 */
	public boolean onCreateOptionsMenu( Menu menu ){
		// Every item uses order 0, so the menu lists them in the order they are added here.
		boolean ret = super.onCreateOptionsMenu(menu);
		menu.add( 0, MENUITEM_ZOOM_IN, 0, "zoomin");
		menu.add( 0, MENUITEM_ZOOM_OUT, 0, "zoomout");
		menu.add( 0, MENUITEM_INDOORMAP_UP, 0, "上の階へ");
		menu.add( 0, MENUITEM_INDOORMAP_DOWN, 0, "下の階へ");
		menu.add( 0, MENUITEM_INDOORMAP_INFO, 0,"施設内地図情報");
		menu.add( 0, MENUITEM_INDOORMAP_OVERLAY_ADDREMOVE, 0, "施設内地図 ADD/REMOVE");
		menu.add( 0, MENUITEM_INDOORMAP_OVERLAY_ONOFF, 0, "施設内地図 ON/OFF");
		menu.add( 0, MENUITEM_INDOORMAP_COLOR_ONOFF, 0, "背景色オーバーレイ ON/OFF");
		menu.add( 0, MENUITEM_INDOORMAP_MOVE_SHIBUYA, 0, "渋谷へ移動");
		menu.add( 0, MENUITEM_INDOORMAP_MOVE_IKSPIARI, 0, "イクスピアリへ移動");
		menu.add( 0, MENUITEM_INDOORMAP_MOVE_NAGOYA, 0, "名古屋へ移動");
		menu.add( 0, MENUITEM_INDOORMAP_MOVE_NEWYORK, 0, "ニューヨークへ移動");
		menu.add( 0, MENUITEM_INDOORMAP_START_GET_CURRENT_LOCATION_WITH_WIFI, 0, "WiFi位置取得開始");
		menu.add( 0, MENUITEM_INDOORMAP_START_GET_CURRENT_LOCATION_GPS_ONLY, 0, "GPSのみ位置取得開始");
		menu.add( 0, MENUITEM_INDOORMAP_STOP_GET_CURRENT_LOCATION, 0, "現在位置取得停止");
		menu.add( 0, MENUITEM_INDOORMAP_SHOW_CURRENT_LOCATION_LOG, 0, "現在位置取得ログ");
		menu.add( 0, MENUITEM_INDOORMAP_CALL_YML, 0, "YML強制コール");
		menu.add( 0, MENUITEM_MAP, 0, "地図");
		menu.add( 0, MENUITEM_AERO, 0, "航空写真");
		menu.add( 0, MENUITEM_UNDER, 0, "地下街");
		menu.add( 0, MENUITEM_STYLE, 0, "スタイル");
		menu.add( 0, MENUITEM_OSM, 0, "OSM");
		menu.add( 0, MENUITEM_HYBRID, 0, "ハイブリッド");
		menu.add( 0, MENUITEM_INDOORMAP_OVERLAY_REMOVE_ALL, 0, "オーバーレイ全部削除");
		menu.add( 0, MENUITEM_INDOORMAP_OVERLAY_ADD_REMOVE_FLOOD, 0, "屋内オーバーレイ追加削除負荷テスト");
		menu.add( 0, MENUITEM_WEATHER_OVERLAY_ADDREMOVE, 0, "雨雲AddRemove");

		
		return ret;		
	}
	
	/**
	 * Each entry is an "on:" or "off:" switch passed with the base style string to the style map
	 * type.
	 */
	private void sytlechnge(){
		List<String> style = new ArrayList<String>();
		style.add("on:city");
		style.add("on:store13");
		style.add("off:store");
		style.add("off:address");
		style.add("on:bistro06");
		style.add("on:bistro01");
		style.add("off:gs");
		mapView.setMapType(MapView.MapTypeStyle,"base:railway", style);
	}
	
	public boolean onOptionsItemSelected( MenuItem item ) {
		AlertDialog.Builder ad;
		String msg;
		
		boolean trueValue = true;
		
		switch ( item.getItemId() ) {
		case MENUITEM_INDOORMAP_OVERLAY_ADDREMOVE:
			addOrRemoveIndoormapOverlay();
			return trueValue;
		case MENUITEM_INDOORMAP_OVERLAY_ONOFF:
			onOrOffIndoormapOverlay();
			return trueValue;
		case MENUITEM_INDOORMAP_UP:
			// The floor changes at once, but the overlay only catches up through searchYml, which
			// does nothing above zoom level 1 or while a search is running.
			commonFloorId++;
			searchYml();
			return trueValue;
		case MENUITEM_INDOORMAP_DOWN:
			commonFloorId--;
			searchYml();
			return trueValue;
		case MENUITEM_INDOORMAP_INFO:
			showYmlInfomation();
			return trueValue;
		case MENUITEM_MAP:
			mapView.setMapType(MapView.MapTypeStandard);
			return trueValue;
		case MENUITEM_AERO:
			mapView.setMapType(MapView.MapTypeSatellite);
			return trueValue;
		case MENUITEM_UNDER:
			mapView.setMapType(MapView.MapTypeUnderground);
			return trueValue;
		case MENUITEM_STYLE:
			sytlechnge();
			return trueValue;
		case MENUITEM_OSM:
			mapView.setMapType(MapView.MapTypeOSM);
			return trueValue;
		case MENUITEM_HYBRID:
			mapView.setMapType(MapView.MapTypeHybrid);
			return trueValue;
		case MENUITEM_INDOORMAP_COLOR_ONOFF:
			// Flips the tint switch. reDraw is needed because changing the colour alone does not
			// move the map and so does not trigger a repaint through the listeners.
			m_colorOverlayOn = (!m_colorOverlayOn) ? true : false;
			updateColorOverlay(commonFloorId);
			mapView.reDraw();
			return trueValue;
		case MENUITEM_INDOORMAP_MOVE_SHIBUYA:
			moveTo(SHIBUYA);
			return trueValue;
		case MENUITEM_INDOORMAP_MOVE_IKSPIARI:
			moveTo(IKSPIARI);
			return trueValue;
		case MENUITEM_INDOORMAP_MOVE_NAGOYA:
			moveTo(NAGOYA);
			return trueValue;
		case MENUITEM_INDOORMAP_MOVE_NEWYORK:
			moveTo(NEWYORK);
			return trueValue;
		case MENUITEM_INDOORMAP_OVERLAY_REMOVE_ALL:
			mapView.removeOverlayAll();
			// removeOverlayAll also drops the indoor and weather overlays, so the references and id cache are
			// reset. The next ADD/REMOVE then creates a fresh overlay.
			m_indoormapOverlay=null;
			m_weatherOverlay=null;
			currentIdList.clear();
			return trueValue;
		case MENUITEM_INDOORMAP_START_GET_CURRENT_LOCATION_WITH_WIFI:
			startGettingCurrentLocation(false);
			return trueValue;
		case MENUITEM_INDOORMAP_START_GET_CURRENT_LOCATION_GPS_ONLY:
			startGettingCurrentLocation(true);
			return trueValue;
		case MENUITEM_INDOORMAP_STOP_GET_CURRENT_LOCATION:
			stopGettingCurrentLocation();
			return trueValue;
		case MENUITEM_INDOORMAP_SHOW_CURRENT_LOCATION_LOG:
			ad = new AlertDialog.Builder( this );
			ad.setTitle("現在位置測位ログ");
			msg = locationLog.toString();
			ad.setMessage( msg );
			ad.setPositiveButton( "OK", null );
			ad.show();	
			return trueValue;
		case MENUITEM_INDOORMAP_CALL_YML:
			searchYml();
			return trueValue;
		case MENUITEM_INDOORMAP_OVERLAY_ADD_REMOVE_FLOOD:
			new Thread(new Runnable() {
				public void run() {
					// Toggles the overlay on the UI thread 100 times, one second apart. An even count
					// leaves it in the add/remove state it started in after about 100 seconds.
					for( int i = 0; i < 100; i++ ) {
					runOnUiThread(new Runnable() {
						public void run() {
							addOrRemoveIndoormapOverlay();
						}
					});
					try {
						Thread.sleep(1000);
					} catch(Exception e) {
						e.printStackTrace();
					}
					}
				}
			}).start();
			return trueValue;
		case MENUITEM_WEATHER_OVERLAY_ADDREMOVE:
			addOrRemoveWeatherOverlay();
			return trueValue;
		// The two zoom items break out of the switch and return false, while every other handled
		// item returns true.
		case MENUITEM_ZOOM_IN:
			mapView.getMapController().zoomIn();
			break;
		case MENUITEM_ZOOM_OUT:
			mapView.getMapController().zoomOut();
			break;
		}
		
		return false;
	}

	/**
	 * Creates the controller lazily on first use with this activity as its listener. If tracking
	 * is already running it only reports that and does not restart.
	 */
	private void startGettingCurrentLocation( boolean gpsOnly ){
		if(_locationControl == null){
			_locationControl = new LocationControl(this, this);
		}
		if(_locationControl.isStartLocation() != true){
			// Polling interval passed to the controller before starting; gpsOnly selects the
			// GPS-only start over the WiFi one.
			_locationControl.setTimer(2000);
			_locationControl.startLocation(gpsOnly);
			Toast.makeText(this.getApplicationContext(), "位置取得を開始しました。", Toast.LENGTH_SHORT).show();
			locationLog.append( "位置取得を開始しました。\n" );
		}
		else{
			Toast.makeText(this.getApplicationContext(), "位置取得を止めてから開始してね☆（ゝω・）vｷｬﾋﾟ", Toast.LENGTH_SHORT).show();
			locationLog.append( "位置取得を止めてから開始してね☆（ゝω・）vｷｬﾋﾟ\n" );
		}
	}
	
	/**
	 * Stops only a running controller and keeps the object for reuse. Otherwise it just reports
	 * that nothing was running.
	 */
	private void stopGettingCurrentLocation(){
		if (_locationControl != null && _locationControl.isStartLocation()){
			_locationControl.stopLocation();
			Toast.makeText(this.getApplicationContext(), "位置取得を停止しました。", Toast.LENGTH_SHORT).show();
			locationLog.append( "位置取得を停止しました。\n" );
		}
		else{
			Toast.makeText(this.getApplicationContext(), "はじまってもいないのに止めるなんて(´・ω・｀)ｼｮﾎﾞｰﾝ", Toast.LENGTH_SHORT).show();
			locationLog.append( "はじまってもいないのに止めるなんて(´・ω・｀)ｼｮﾎﾞｰﾝ\n" );
		}
	}

	public void onYLocationChanged(LocationControl location) {
		try {
			Toast.makeText(this.getApplicationContext(), "onYLocationChanged", Toast.LENGTH_SHORT).show();
			locationLog.append( "onYLocationChanged\n" );
		} catch (Exception e) {
			dialog( "error",toString(e));
		}
	}

	/**
	 * Logs the indoor and outdoor fixes and recentres on the outdoor one. A non-numeric floor
	 * string makes parseInt throw, which the catch shows in an error dialog.
	 */
	public void onYIndoorLocationChanged(LocationControl location, IndoorLocation indoor) {
		try {
			StringBuffer msg = new StringBuffer();
			if( indoor != null ){
				msg.append( "Indoorid=" + indoor.getIndoorid() + ", Floorid=" + indoor.getFloorid() + ", indoorlat=" + indoor.getLatitude() + ", indoorlng=" + indoor.getLongitude());	
				// Only the shared floor is updated here; the floors on screen change at the next
				// search.
				commonFloorId = Integer.parseInt( indoor.getFloorid() );
			}
			else{
				msg.append( "indoor is null" );
			}
			msg.append("\n");

			if( location != null ){
				if( location.getLocation() != null ){
					msg.append("location.getLocation().getLatitude()=" + location.getLocation().getLatitude() + ", " +
							   "location.getLocation().getLongitude()=" + location.getLocation().getLongitude() );
				}
				else{
					msg.append("location.getLocation() is null");
				}
			}
			else{
				msg.append( "location is null" );
			}
			Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			locationLog.append( "onYIndoorLocationChanged: " + msg.toString() + "\n" );
			if( location != null && location.getLocation() != null ){
				// Converts degrees to microdegrees the same way toGeoPoint does before animating
				// the map there.
				moveTo( new GeoPoint( (int)( location.getLocation().getLatitude() * 1E6 ), (int)( location.getLocation().getLongitude() * 1E6 ) ) );
			}
		} catch (Exception e) {
			dialog("error", toString(e));
		}
	}

	public void onYLocationError(LocationControl location) {
		try {
			String msg = "onYLocationError: " + new Date();
			Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			locationLog.append( msg + "\n" );
		} catch (Exception e) {
			dialog("error", toString(e));
		}		
	}
	
	private void moveTo( GeoPoint gp ) {
		mapView.getMapController().animateTo(gp);
	}
	
	/**
	 * Titles show the neighbouring floor numbers, e.g. with commonFloorId 0 they read up to 1 and
	 * down to -1. findItem finds both items because onCreateOptionsMenu added them.
	 */
	public boolean onPrepareOptionsMenu( Menu menu){
		MenuItem miup =null;
		miup	= menu.findItem(MENUITEM_INDOORMAP_UP);
		miup.setTitle("上階" + ( commonFloorId + 1 )+"へ" );
		
		MenuItem midown = null;
		midown = menu.findItem(MENUITEM_INDOORMAP_DOWN);
		midown.setTitle("下階" + ( commonFloorId - 1 )+"へ" );
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Toggles the weather overlay by the same null test as the indoor one; adding it also requests
	 * a search.
	 */
	private void addOrRemoveWeatherOverlay(){
		if( m_weatherOverlay == null ){
			m_weatherOverlay = new WeatherOverlay(this);
			mapView.getOverlays().add( m_weatherOverlay );
			searchYml();
		}
		else
		{
			mapView.getOverlays().remove(m_weatherOverlay);
			m_weatherOverlay = null;
		}
	}
	
	/**
	 * Prints the full stack trace into a string so it can be shown in a dialog.
	 */
	private static String toString(Exception e){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	private void dialog( String title, String msg ) {
		AlertDialog.Builder ad = new AlertDialog.Builder( this );
		ad.setTitle( title );
		ad.setMessage( msg );
		ad.setPositiveButton( "OK", null );
		ad.show();
	}
	
}
