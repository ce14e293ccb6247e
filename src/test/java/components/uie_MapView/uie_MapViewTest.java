/*
 * Builds a small player program with Ujbc for each test, serves it from a local HTTP server and
 * runs it in a PlayerRunner under Robolectric. The tests then tap boxes and press the map, and
 * read back the log label. app emits an "exec" routine that creates the component, sizes and
 * centres it and adds the three annotation hashes. It also emits one "box"/"args" pair per action
 * and three event handlers, each of which appends to the log and sets t again. start serves the
 * program and waits for the label. run taps a range of boxes, while find and pins inspect the real
 * Android views.
 */
package components.uie_MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;


import jp.co.weltalin.android.maps.GeoPoint;

import testutil.PlayerRunner;
import testutil.Ujbc;

/**
 * The map component made by name by a hand-made application, shown by an instance element at
 * 0,0 (300x300, centred on annotation A), with a row of boxes below that each run one function
 * and append "name=result;" to a log label. The map events append "sel:title;", "callout:title;"
 * and "long:lat,lon;".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = uie_MapViewTest.ShadowSdkSandboxActivityAuthority.class)
public class uie_MapViewTest {

	/**
	 * Launching the map's sub-activity through LocalActivityManager asks the platform whether the
	 * intent is for the SDK sandbox, a package service call that Robolectric does not serve. No
	 * intent here is.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Returning false keeps the sub-activity launch on the ordinary path instead of the
			// service call.
			return false;
		}
	}

	/**
	 * Side of each action box in pixels; box spacing is a fixed 50, and run taps at BOX / 2 so the
	 * taps stay centred.
	 */
	private static final int BOX = 40;
	/**
	 * Degrees times a million, as the test's user=35010000 for a location of 35.01 shows.
	 */
	private static final int LAT = 35000000, LON = 139000000;

	/** Annotations: lat, lon, tag, group, title, callout */
	private static final Object[][] ANNOTATIONS = {
		{ LAT, LON, 1, 1, "A", 2 },
		{ LAT + 20000, LON + 20000, 2, 1, "B", 0 },
		{ LAT - 20000, LON - 20000, 1, 2, "C", 0 },
	};

	/**
	 * actions: name, fn, arguments in push order ("'" string, "@n" annotation n's Hash, int),
	 * result ("0" int, "1" string, "2" bool, "L" size of a List, "-" none), target ("m" the
	 * map interface, "c" IComponent).
	 */
	private static byte[] app(String component, String[][] actions) {
		Ujbc u = new Ujbc();
		// exec stores 1 in s and t only after every annotation is added; the elements are
		// registered under state(s, 1) and state(t, 1).
		int s = u.stateVar(Ujbc.INT);
		int t = u.stateVar(Ujbc.INT);
		int m = u.var(Ujbc.HANDLE);
		int c = u.var(Ujbc.HANDLE);
		// One Hash per ANNOTATIONS row, in row order, so the argument "@1" is B's Hash.
		int[] h = { u.var(Ujbc.HANDLE), u.var(Ujbc.HANDLE), u.var(Ujbc.HANDLE) };
		int log = u.var(Ujbc.STR);
		// The map handle m takes annotations and map functions, while its IComponent cast c takes
		// the property settings below.
		u.label("exec").instance(component, "uie_IMapView").store(m).loadc("IComponent").loadv(m).calls(Ujbc.CAST_INTERFACE, 2).store(c);
		setInt(u, c, "sys.width", 300);
		setInt(u, c, "sys.height", 300);
		setInt(u, c, "mapview.center.lat", LAT);
		setInt(u, c, "mapview.center.lon", LON);
		setInt(u, c, "mapview.span.lat", 100000);
		setInt(u, c, "mapview.span.lon", 100000);
		// Each row's six values go to the keys in column order; the branch picks the call by Java
		// type, and title is the only String column.
		for (int i = 0; i < ANNOTATIONS.length; i++) {
			Object[] a = ANNOTATIONS[i];
			u.instance("Hash", "Hash").store(h[i]);
			String[] keys = { "lat", "lon", "tag", "group", "title", "callout" };
			for (int k = 0; k < keys.length; k++) {
				if (a[k] instanceof String) {
					u.loadc((String)a[k]).loadc(keys[k]).loadv(h[i]).callc(10, 2);
				} else {
					u.push((Integer)a[k]).loadc(keys[k]).loadv(h[i]).callc(11, 2);
				}
			}
			u.loadv(h[i]).loadv(m).callc(0, 1);
		}
		// The log starts as an empty string, and t is set last so the label state is entered once
		// setup is done.
		u.loadc("").store(log).pushb(1).store(s).pushb(1).store(t).ret();
		u.execute("exec");
		u.label("inst").loadv(m).ret();
		u.label("text").loadv(log).pushb(0).push(500).ret();
		for (int i = 0; i < actions.length; i++) {
			String[] a = actions[i];
			// Boxes run eight to a row below the 300 px map, e.g. box 12 sits at x 200 (12 % 8 ×
			// 50), y 410 (360 + 12 / 8 × 50).
			u.label("box" + i).push(i % 8 * 50).push(360 + i / 8 * 50).pushb(BOX).pushb(BOX).push(0xFF000000).push(0xFFCCCCCC).ret();
			u.label("args" + i).loadc(";");
			if (a[3].equals("L")) {
				u.loadc("List");
			}
			if (a[2] != null) {
				// A leading quote pushes the rest as a string, "T" uses pusht, "@n" pushes
				// annotation n's Hash, and anything else must parse as an int or parseInt throws.
				for (String arg : a[2].split(",")) {
					if (arg.startsWith("'")) u.loadc(arg.substring(1));
					else if (arg.equals("T")) u.pusht();
					else if (arg.startsWith("@")) u.loadv(h[Integer.parseInt(arg.substring(1))]);
					else u.push(Integer.parseInt(arg));
				}
			}
			u.loadv(a[4].equals("m") ? m : c).callc(Integer.parseInt(a[1]), 0);
			if (a[3].equals("L")) {
				u.calls(Ujbc.CAST_INTERFACE, 2).callc(0, 0).strng(Ujbc.INT);
			} else if (a[3].equals("-")) {
				u.loadc("");
			} else {
				u.strng(Integer.parseInt(a[3]));
			}
			// Each append clears t and stores 1 again, the same order exec uses, so the label
			// under state(t, 1) is entered anew after every change.
			u.loadc(a[0] + "=").loadv(log).calls(Ujbc.STRCAT, 4).store(log).clear(t).pushb(1).store(t).ret();
		}
		Ujbc.State st = u.state(s, 1);
		// Event numbers 0, 1 and 2 are bound to handlers with one handle, two ints, and a handle
		// plus an int.
		int[] sel = st.onComponentEvent(0, "inst", "onSel", Ujbc.HANDLE);
		int[] pos = st.onComponentEvent(1, "inst", "onLong", Ujbc.INT, Ujbc.INT);
		int[] callout = st.onComponentEvent(2, "inst", "onCallout", Ujbc.HANDLE, Ujbc.INT);
		// Reads the selected annotation's title from its Hash and appends "sel:title;".
		u.label("onSel").loadc(";").loadc("title").loadc("Hash").loadv(sel[0]).calls(Ujbc.CAST_INTERFACE, 2).callc(5, 1)
				.loadc("sel:").loadv(log).calls(Ujbc.STRCAT, 4).store(log).clear(t).pushb(1).store(t).ret();
		u.label("onCallout").loadc(";").loadc("title").loadc("Hash").loadv(callout[0]).calls(Ujbc.CAST_INTERFACE, 2).callc(5, 1)
				.loadc("callout:").loadv(log).calls(Ujbc.STRCAT, 4).store(log).clear(t).pushb(1).store(t).ret();
		// The values are pushed in reverse, so the joined text reads "long:" pos[0] "," pos[1]
		// ";", and pos[0] is logged as the latitude.
		u.label("onLong").loadc(";").loadv(pos[1]).strng(Ujbc.INT).loadc(",").loadv(pos[0]).strng(Ujbc.INT)
				.loadc("long:").loadv(log).calls(Ujbc.STRCAT, 6).store(log).clear(t).pushb(1).store(t).ret();
		st.el(Ujbc.INSTANCE, -1, 0x01, "inst");
		for (int i = 0; i < actions.length; i++) {
			st.el(Ujbc.BOX, -1, 0x3F, "box" + i).on(Ujbc.SELECT, "args" + i);
		}
		u.state(t, 1).el(Ujbc.LABEL, -1, 0x07, "text");
		return u.build();
	}

	/**
	 * Pushes the value, the key, then the IComponent handle, the same order the "type" action uses
	 * with the same function.
	 */
	private static void setInt(Ujbc u, int c, String key, int value) {
		u.push(value).loadc(key).loadv(c).callc(2, 2);
	}

	/**
	 * The first shown element with text is taken as the log; this stays null until one appears,
	 * which start waits for.
	 */
	private static String log(PlayerRunner r) {
		for (PlayerRunner.Shown x : r.screen()) {
			if (x.text() != null) {
				return x.text();
			}
		}
		return null;
	}

	private static String run(PlayerRunner r, int from, int to) {
		for (int i = from; i <= to; i++) {
			r.tap(i % 8 * 50 + BOX / 2, 360 + i / 8 * 50 + BOX / 2);
		}
		return log(r);
	}

	/**
	 * Depth-first over the view tree; matches are collected in tree order, so get(0) is the first
	 * one found.
	 */
	private static <T> List<T> find(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				find(((ViewGroup)v).getChildAt(i), type, out);
			}
		}
		return out;
	}

	private static PlayerRunner start(HttpServer server, String component, String[][] actions) {
		// The program is built anew for each request from the component name and actions passed
		// in.
		server.createContext("/map.ujb", x -> {
			byte[] body = app(component, actions);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/map.ujb"));
		r.until("the map", () -> log(r) != null);
		return r;
	}

	private static int pins(jp.co.weltalin.android.maps.MapView map) {
		int n = 0;
		for (jp.co.weltalin.android.maps.Overlay o : map.getOverlays()) {
			// Only YahooAnnotation overlays are counted; other overlay types on the map are
			// ignored.
			n += o instanceof YahooAnnotation ? 1 : 0;
		}
		return n;
	}

	/** Long press at x, y of the map: the press is held for the long-press time. */
	private static void longPress(PlayerRunner r, int x, int y) {
		r.touch(MotionEvent.ACTION_DOWN, x, y);
		// Holding for the long-press timeout between down and up lets the long-press callback run
		// before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		r.touch(MotionEvent.ACTION_UP, x, y);
		r.settle();
	}

	@Test
	public void yahooMapShowsAndQueriesAnnotationsAndReportsTouches() throws Exception {
		// A solid green pin image makes the group image detectable by one pixel.
		Bitmap green = Bitmap.createBitmap(24, 36, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		green.compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpServer server = PlayerRunner.serve("/pin.png", png.toByteArray());
		String[][] actions = {
			{ "all", "2", null, "L", "m" },
			{ "tag1", "4", "1", "L", "m" },
			{ "group1", "5", "1", "L", "m" },
			{ "hide1", "6", "1", "-", "m" },
			{ "show1", "13", "1", "-", "m" },
			{ "image2", "12", "'pin.png,2", "-", "m" },
			{ "image", "3", "2", "1", "m" },
			{ "default2", "12", "',2", "-", "m" },
			{ "remove", "8", "@1", "2", "m" },
			{ "removeTag1", "11", "1", "2", "m" },
			{ "removeGroup5", "10", "5", "2", "m" },
			{ "all", "2", null, "L", "m" },
			{ "type", "2", "1,'mapview.maptype", "-", "c" },
			{ "location", "4", "T,'mapview.user.showlocation", "-", "c" },
			{ "update", "9", null, "-", "c" },
			{ "lat", "6", "0,'mapview.center.lat", "0", "c" },
			{ "span", "6", "0,'mapview.span.lat", "0", "c" },
			{ "user", "6", "0,'mapview.user.lat", "0", "c" },
		};
		PlayerRunner r = start(server, "uie_YahooMapView", actions);
		jp.co.weltalin.android.maps.MapView map = find(r.app.getFrame(), jp.co.weltalin.android.maps.MapView.class, new ArrayList<>()).get(0);
		assertEquals(300, map.getWidth());
		// The device's position, as the map's activity sees it
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.01);
		here.setLongitude(139.0);
		LocationManager lm = (LocationManager)map.getContext().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(here);
		// All three annotations, tag 1 is A and C, and group 1 is A and B, which gives 3, 2 and 2.
		assertEquals("all=3;tag1=2;group1=2;", run(r, 0, 2));
		assertEquals(3, pins(map));
		// Box 3 leaves one of the three pins.
		run(r, 3, 3);
		assertEquals(1, pins(map));
		// Box 4 shows the pins again, and box 5 gives group 2 the served image.
		run(r, 4, 5);
		assertEquals(3, pins(map));
		// C's pin (group 2) is drawn with the group image once it has loaded
		r.until("group image", () -> r.pixel(111, 170) == Color.GREEN);
		String url = PlayerRunner.url(server, "/pin.png");
		// Only the last "image=" entry is compared, and it holds the full served URL.
		assertEquals("image=" + url + ";", run(r, 6, 6).substring(log(r).lastIndexOf("image=")));
		run(r, 7, 7);
		assertNotEquals(Color.GREEN, r.pixel(111, 170));

		// A tap on A's pin, on its callout, then a long press
		r.tap(150, 140);
		r.tap(150, 100);
		// The projection is read before the press, giving the coordinates the long-press log must
		// show.
		GeoPoint pressed = map.getProjection().fromPixels(100, 250);
		longPress(r, 100, 250);
		assertTrue(log(r), log(r).endsWith("sel:A;callout:A;long:" + pressed.getLatitudeE6() + "," + pressed.getLongitudeE6() + ";"));

		{ String l = run(r, 8, 11); assertTrue(l, l.endsWith("remove=true;removeTag1=true;removeGroup5=false;all=0;")); }
		assertEquals(0, pins(map));
		{ String l = run(r, 12, 17); assertTrue(l, l.endsWith("lat=" + LAT + ";span=" + map.getLatitudeSpan() + ";user=35010000;")); }
		assertEquals(Color.rgb(48, 64, 48), r.pixel(5, 5));
		server.stop(0);
	}

	@Test
	public void googleMapIsMadeAsUieMapViewAndReportsTouches() throws Exception {
		HttpServer server = PlayerRunner.serve();
		String[][] actions = {
			{ "group1", "5", "1", "L", "m" },
			{ "type", "2", "1,'mapview.maptype", "-", "c" },
			{ "update", "9", null, "-", "c" },
		};
		PlayerRunner r = start(server, "uie_MapView", actions);
		com.google.android.maps.MapView map = find(r.app.getFrame(), com.google.android.maps.MapView.class, new ArrayList<>()).get(0);
		assertEquals(300, map.getHeight());
		com.google.android.maps.GeoPoint pressed = map.getProjection().fromPixels(100, 250);
		longPress(r, 100, 250);
		// The long press comes first here, so "long:" leads the log ahead of "sel:A;".
		r.tap(150, 140);
		String l = run(r, 0, 2);
		assertEquals("long:" + pressed.getLatitudeE6() + "," + pressed.getLongitudeE6() + ";sel:A;group1=2;type=;update=;", l);
		// Selecting A also opens an alert dialog titled with A's title.
		assertEquals("A", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(Color.rgb(40, 60, 40), r.pixel(290, 5));
		server.stop(0);
	}
}
