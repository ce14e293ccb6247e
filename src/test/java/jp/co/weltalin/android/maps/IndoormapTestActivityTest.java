/*
 * Drives the indoor map test activity under Robolectric: each test builds it, takes the MapView
 * that is the content view's first child, and mostly picks options-menu items by number through
 * select, which idles the main looper so posted toasts, dialogs and overlay changes have run.
 * Checks read the overlay list, the map center in millionths of a degree, toasts, dialogs and
 * pixels drawn by pixelAt.
 */
package jp.co.weltalin.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.weltalin.android.maps.indoormap.IndoormapOverlay;
import jp.co.weltalin.android.maps.routing.LocationControl;
import jp.co.weltalin.android.maps.weather.WeatherOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The indoor map test screen started as an activity, driven through its options menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndoormapTestActivityTest {

	/**
	 * Draws the whole map into a new ARGB bitmap of its current size and returns one pixel, so the
	 * map must already be laid out with a nonzero width and height.
	 */
	private static int pixelAt(MapView map, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	/**
	 * Hands the menu item to the activity, then idles the main looper so the work it posted has
	 * run; returns whether the activity reported the item handled.
	 */
	private static boolean select(IndoormapTestActivity activity, RoboMenu menu, int id) {
		boolean handled = activity.onOptionsItemSelected(menu.findItem(id));
		ShadowLooper.idleMainLooper();
		return handled;
	}

	@Test
	public void weatherIsShownOnThePressAfterRemoveAll() {
		IndoormapTestActivity activity = Robolectric.buildActivity(IndoormapTestActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Picking item 21 again after item 15 cleared all overlays must add the weather overlay
		// back as the last one.
		select(activity, menu, 21);
		select(activity, menu, 15);
		select(activity, menu, 21);
		List<Overlay> overlays = ((MapView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).getOverlays();
		assertTrue(overlays.get(overlays.size() - 1) instanceof WeatherOverlay);
	}

	@Test
	public void loadTestChangesTheMapOnlyOnTheMainThread() throws InterruptedException {
		IndoormapTestActivity activity = Robolectric.buildActivity(IndoormapTestActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		List<Overlay> overlays = ((MapView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).getOverlays();
		// Calls the activity directly rather than through select, so the main looper is not idled
		// yet.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(20)));
		// The load test's thread has made its first toggle by now, but only the main thread runs it.
		Thread.sleep(500);
		assertTrue(overlays.get(1) instanceof IndoormapOverlay);
		// Idling runs the queued toggle: the list keeps two entries, but index 1 is no longer the
		// indoor overlay.
		ShadowLooper.idleMainLooper();
		assertEquals(2, overlays.size());
		assertFalse(overlays.get(1) instanceof IndoormapOverlay);
	}

	@Test
	public void indoorUpdateBeforeAFixKeepsTheMapAndShowsNoError() {
		IndoormapTestActivity activity = Robolectric.buildActivity(IndoormapTestActivity.class).setup().get();
		MapView map = (MapView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		activity.onYIndoorLocationChanged(new LocationControl(activity, activity), null);
		ShadowLooper.idleMainLooper();
		assertEquals("indoor is null\nlocation.getLocation() is null", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("35657398,139693434", map.getMapCenter().toString());
	}

	@Test
	public void showsTheMapAndRunsTheMenu() {
		ActivityController<IndoormapTestActivity> controller =
				Robolectric.buildActivity(IndoormapTestActivity.class).setup();
		IndoormapTestActivity activity = controller.get();
		MapView map = (MapView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		// An exact 480 by 800 layout puts the map's center pixel at (240, 400), so (240, 392) is 8
		// pixels above it.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);

		// Colour overlay, indoor overlay and six pins, the SHINSEN pin (green) at the center.
		List<Overlay> overlays = map.getOverlays();
		assertEquals(3, overlays.size());
		assertTrue(overlays.get(0) instanceof ColorOverlay);
		IndoormapOverlay indoor = (IndoormapOverlay)overlays.get(1);
		assertTrue(overlays.get(2) instanceof PinOverlay);
		assertEquals("35657398,139693434", map.getMapCenter().toString());
		assertEquals(Color.GREEN, pixelAt(map, 240, 392));

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(26, menu.size());

		// Zoom and floors
		assertFalse(select(activity, menu, 22));
		// Item 22 is not reported handled and the zoom level is 1; item 23 then raises it to 2.
		assertEquals(1, map.getZoomLevel());
		select(activity, menu, 23);
		assertEquals(2, map.getZoomLevel());
		select(activity, menu, 7);
		select(activity, menu, 8);
		select(activity, menu, 8);
		// After one press of item 7 and two of item 8, onPrepareOptionsMenu retitles them with
		// floors 0 and -2, one above and one below the floor now shown.
		activity.onPrepareOptionsMenu(menu);
		assertEquals("上階0へ", menu.findItem(7).getTitle().toString());
		assertEquals("下階-2へ", menu.findItem(8).getTitle().toString());

		// The background colour follows the floor when switched off and on again: grey below ground.
		select(activity, menu, 10);
		select(activity, menu, 10);
		int grey = pixelAt(map, 10, 10);
		assertTrue(Color.red(grey) < 235 && Color.red(grey) > 127);
		select(activity, menu, 10);
		// A third press gives the plain background, the same rgb(240, 238, 232) that item 3 gives
		// later.
		assertEquals(Color.rgb(240, 238, 232), pixelAt(map, 10, 10));

		// Information dialogs
		int dialogs = ShadowDialog.getShownDialogs().size();
		assertTrue(select(activity, menu, 9));
		// Item 9 shows three dialogs; the last lists the center, top-left and bottom-right, first
		// in millionths and then in degrees. For example, 35663798 - 35657398 = 6400 and 139693434
		// - 139689594 = 3840, which over 400 and 240 pixels is 16 millionths of a degree per pixel
		// on both axes.
		assertEquals(dialogs + 3, ShadowDialog.getShownDialogs().size());
		assertEquals("35657398,139693434\n35663798,139689594\n35650998,139697274\n"
				+ "point=35.657398,139.693434 leftUp=35.663798,139.689594 rightBottom=35.650998,139.697274 indoorIds=[]",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Indoor overlay on/off, removed and added again
		select(activity, menu, 14);
		// Item 14 only hides the indoor overlay; item 6 takes it out of the list, and a second
		// press appends an indoor overlay again.
		assertFalse(indoor.getVisible());
		select(activity, menu, 6);
		assertFalse(overlays.contains(indoor));
		select(activity, menu, 6);
		assertTrue(overlays.get(overlays.size() - 1) instanceof IndoormapOverlay);

		// Moves and map types
		select(activity, menu, 11);
		assertEquals("35658516,139701773", map.getMapCenter().toString());
		select(activity, menu, 24);
		assertEquals("40719992,-74010350", map.getMapCenter().toString());
		select(activity, menu, 1);
		// Item 1 changes the colour of the top-right corner, and item 3 restores the plain
		// background.
		assertEquals(Color.rgb(48, 64, 48), pixelAt(map, 479, 0));
		select(activity, menu, 3);
		assertEquals(Color.rgb(240, 238, 232), pixelAt(map, 479, 0));

		// Weather overlay, then all overlays removed
		select(activity, menu, 21);
		assertTrue(overlays.get(overlays.size() - 1) instanceof WeatherOverlay);
		select(activity, menu, 15);
		assertTrue(overlays.isEmpty());

		// Positioning with WiFi: a fix is reported, a second start is refused, then it stops.
		shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The network provider is enabled first so that item 16 can start positioning.
		select(activity, menu, 16);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.6);
		fix.setLongitude(139.7);
		shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(LocationManager.NETWORK_PROVIDER, fix);
		// Idling after the simulated fix lets the listener's callback show its toast.
		ShadowLooper.idleMainLooper();
		assertEquals("onYLocationChanged", ShadowToast.getTextOfLatestToast());
		// Item 25 is the second start, which is refused; item 17 then stops positioning.
		select(activity, menu, 25);
		select(activity, menu, 17);
		assertEquals("位置取得を停止しました。", ShadowToast.getTextOfLatestToast());
		// Item 18 shows a log of the four messages so far, in order, each ended by a newline.
		select(activity, menu, 18);
		assertEquals("位置取得を開始しました。\nonYLocationChanged\n位置取得を止めてから開始してね☆（ゝω・）vｷｬﾋﾟ\n位置取得を停止しました。\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		controller.pause().stop();
	}
}
