/*
 * Starts a fresh micro server for each test, with a listener that records its connection events,
 * and talks to it over a shadow Bluetooth socket in RPC records. Most tests send an HTTP-style
 * request through procedure 1 and decode the status, headers and body with Xdr.HttpReply. Others
 * use the asynchronous request procedures 2 to 4 and the file copy procedures 13 to 15. The server
 * answers requests for its own host itself: system info, calendar events read from the test
 * provider here, contact images, and app links to a voice assistant activity. Any other host is
 * proxied, here to a local HTTP server. tearDown stops the server together with the client each
 * test leaves in the field.
 */
package com.dalvavan.microserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelUuid;
import android.provider.CalendarContract;

import com.dalvavan.microserver.applink.AppLinkVAssistActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import testutil.MicroServerClient;
import testutil.Xdr;

/** The micro server from its start, with a head unit's RPC calls over Bluetooth SPP. */
@RunWith(RobolectricTestRunner.class)
public class MicroServerTest {
	/**
	 * Requests to this host are served by the micro server's own modules; any other host goes
	 * through the proxy.
	 */
	private static final String MS = "http://microserver.localdomain";
	/**
	 * The listener can run on a thread other than the test's, so the list is synchronized.
	 */
	private final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
	private MicroServer ms;
	private MicroServerClient client;

	@Before
	public void setUp() {
		// Each test gets its own server, and the listener records every connection event in order.
		ms = MicroServerClient.startServer(new MicroServerSPPConnectionListner() {
			@Override
			public void onConnectionEvent(int event) {
				events.add(event);
			}
		});
	}

	@After
	public void tearDown() throws IOException {
		// Stops the server together with the client the test connected, so no socket outlives the
		// test.
		MicroServerClient.stop(ms, client);
	}

	private Xdr.HttpReply get(String url) throws IOException {
		// Procedure 1 is the synchronous request; method 0 is GET, while the proxy test sends
		// method 1 and the far end sees a POST.
		return new Xdr.HttpReply(client.call(1, Xdr.httpRequest(0, url, "")));
	}

	@Test
	public void connectionListensAcceptsReportsAndDisconnectSPPCloses() throws Exception {
		// The RFCOMM socket behind the shadow server socket is read by reflection so its
		// connection type and service UUID can be checked.
		Object socket = ReflectionHelpers.getField(MicroServerClient.serverSocket(ms), "mSocket");
		assertEquals(BluetoothSocket.TYPE_RFCOMM, ((BluetoothSocket) socket).getConnectionType());
		assertEquals(new ParcelUuid(UUID.fromString("AC615FA2-D7E5-4819-BE95-5C9C056DBEC2")),
				ReflectionHelpers.getField(socket, "mUuid"));

		client = MicroServerClient.connect(ms);
		MicroServerClient.await(() -> events.contains(MicroServerSPPConnectionListner.CONNECTED));

		ms.disconnectSPP();
		try {
			// Once the server has dropped the link, writing into the socket's input feed fails.
			shadowOf(client.socket).getInputStreamFeeder().write(1);
			fail("the server's end of the SPP socket is still open");
		} catch (IOException expected) {
		}
		// DISCONNECTED is awaited only once both ends are closed, and CONNECTED must still be the
		// first event recorded.
		client.close();
		MicroServerClient.await(() -> events.contains(MicroServerSPPConnectionListner.DISCONNECTED));
		assertFalse(ms.isSPPConnected());
		assertEquals(MicroServerSPPConnectionListner.CONNECTED, (int) events.get(0));
	}

	@Test
	public void rpcFramingAnswersEachCallAndFailsWithAcceptStat1() throws Exception {
		client = MicroServerClient.connect(ms);
		byte[] args = Xdr.httpRequest(0, MS + "/systeminfo/version.xml", "");
		// reply takes version, procedure and arguments, and returns the whole record, whose first
		// word, the transaction id, is skipped.
		Xdr ok = new Xdr(client.reply(1, 1, args));
		ok.getInt();
		assertEquals(1, ok.getInt());	// REPLY
		assertEquals(0, ok.getInt());	// MSG_ACCEPTED
		assertEquals(0, ok.getInt());	// verifier AUTH_NONE
		assertEquals(0, ok.getInt());
		assertEquals(0, ok.getInt());	// SUCCESS
		// The result starts after the six header words (24 bytes); its second word is the HTTP
		// status.
		assertEquals(0, ok.getInt());
		assertEquals(200, ok.getInt());

		// A reply without a result is just the six 4-byte words, 24 bytes, and the accept state is
		// its last word, at byte offset 20.
		assertEquals(24, client.reply(2, 1, args).length);	// wrong version
		assertAcceptStat1(client.reply(2, 1, args));
		byte[] noProc = client.reply(1, 16, args);		// no such procedure: PROC_UNAVAIL
		assertEquals(24, noProc.length);
		assertEquals(3, java.nio.ByteBuffer.wrap(noProc).getInt(20));
		assertAcceptStat1(client.reply(1, 1, Xdr.httpRequest(0, MS + "/systeminfo/version.json", "")));	// the module fails
		assertEquals(200, get(MS + "/systeminfo/version.xml").status);	// the connection still serves
	}

	@Test
	public void callsSentBackToBackAreEachAnswered() throws Exception {
		client = MicroServerClient.connect(ms);
		byte[] args = Xdr.httpRequest(0, MS + "/systeminfo/version.xml", "");
		// Both calls are written before any reply is read, and each reply must carry SUCCESS at
		// offset 20 with the HTTP result after its 24-byte header.
		for (byte[] reply : client.replies(1, 1, args, args)) {
			assertEquals(0, java.nio.ByteBuffer.wrap(reply).getInt(20));
			assertEquals(200, new Xdr.HttpReply(java.util.Arrays.copyOfRange(reply, 24, reply.length)).status);
		}
	}

	private static void assertAcceptStat1(byte[] reply) {
		assertEquals(24, reply.length);
		assertEquals(1, java.nio.ByteBuffer.wrap(reply).getInt(20));
	}

	@Test
	public void systemInfoVersionXml() throws Exception {
		client = MicroServerClient.connect(ms);
		Xdr.HttpReply r = get(MS + "/systeminfo/version.xml");
		assertEquals(200, r.status);
		assertEquals(1, r.lastChunk);
		// The revision goes on past the dot, so only its start is matched.
		assertTrue(r.text(), r.text().contains("<cmdname>version</cmdname><retcode>0</retcode><version><major>3</major><minor>0</minor><revision>102."));
		assertTrue(r.text(), r.text().contains("<name>AudioLibrary</name><version><major>2</major>"));
	}

	/** Instances of the calendar provider: rows in Event.EVENT_PROJECTION order, within [begin, end] of the URI. */
	public static class CalendarProvider extends ContentProvider {
		/**
		 * Static, so the test can fill the rows before Robolectric creates the provider instance.
		 */
		static final List<Object[]> rows = new ArrayList<>();

		static void add(String title, Calendar begin, int minutes) {
			long b = begin.getTimeInMillis();
			// Each row takes the next number as both of its first two values, then begin and end
			// in milliseconds (60 minutes adds 3,600,000), the title, UTC, 0 and two texts built
			// from the title; the test reads the Room text back as Location.
			rows.add(new Object[] {rows.size() + 1, rows.size() + 1, b, b + minutes * 60000L, title, "UTC", 0, "Room " + title, "About " + title});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The range comes from path segments 2 and 3 of the instances URI, and a row is
			// returned when it overlaps that range, ends included.
			long start = Long.parseLong(uri.getPathSegments().get(2));
			long end = Long.parseLong(uri.getPathSegments().get(3));
			MatrixCursor c = new MatrixCursor(projection);
			for (Object[] row : rows) {
				if ((long) row[2] <= end && (long) row[3] >= start) {
					c.addRow(row);
				}
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	private static Calendar at(int y, int m, int d, int h) {
		Calendar c = Calendar.getInstance();
		// clear drops the current time, so minutes, seconds and milliseconds are zero; months here
		// count from 1, while Calendar's count from 0, hence m - 1.
		c.clear();
		c.set(y, m - 1, d, h, 0);
		return c;
	}

	@Test
	public void calendarEventsByDateAndDayWithLimitAndOffset() throws Exception {
		CalendarProvider.rows.clear();
		CalendarProvider.add("Meeting", at(2024, 5, 10, 10), 60);
		CalendarProvider.add("Dentist", at(2024, 5, 10, 15), 60);
		CalendarProvider.add("Run", at(2024, 5, 11, 9), 30);
		// Lunch is set for tomorrow at noon in local time, so day=1 finds it on any run date; its
		// minutes and seconds stay those of now.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.add(Calendar.DATE, 1);
		CalendarProvider.add("Lunch", noon, 60);
		// Registering under the calendar authority makes the server's calendar queries reach this
		// provider.
		Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
		client = MicroServerClient.connect(ms);

		// A single date selects that local day, and both of its events come back in start order.
		JSONObject day = new JSONObject(get(MS + "/calendar/events.json?date=20240510").text());
		assertEquals(0, day.getInt("Status"));
		assertEquals(2, day.getInt("Total"));
		JSONArray e = day.getJSONArray("Events");
		assertEquals("Meeting", e.getJSONObject(0).getString("Title"));
		assertEquals(10, e.getJSONObject(0).getJSONObject("StartDate").getInt("Hour"));
		assertEquals(11, e.getJSONObject(0).getJSONObject("EndDate").getInt("Hour"));
		assertEquals("Room Meeting", e.getJSONObject(0).getString("Location"));
		assertEquals("Dentist", e.getJSONObject(1).getString("Title"));

		// Two dates cover both days, 3 events in all; limit 1 with offset 1 picks the second one,
		// Dentist, and the acquisition period ends on the later day.
		JSONObject page = new JSONObject(get(MS + "/calendar/events.json?date=20240510,20240511&limit=1&offset=1").text());
		assertEquals(3, page.getInt("Total"));
		assertEquals(1, page.getInt("Count"));
		assertEquals(1, page.getInt("Offset"));
		assertEquals("Dentist", page.getJSONArray("Events").getJSONObject(0).getString("Title"));
		assertEquals(11, page.getJSONObject("AcquisitionPeriod").getJSONObject("EndDate").getInt("Day"));

		// day counts days from today, so day=1 is tomorrow, and each event reports its
		// DaysFromToday.
		JSONObject tomorrow = new JSONObject(get(MS + "/calendar/events.json?day=1").text());
		assertEquals(1, tomorrow.getInt("Count"));
		assertEquals("Lunch", tomorrow.getJSONArray("Events").getJSONObject(0).getString("Title"));
		assertEquals(1, tomorrow.getJSONArray("Events").getJSONObject(0).getJSONObject("StartDate").getInt("DaysFromToday"));
		// Giving date and day together is rejected with Status 2.
		assertEquals(2, new JSONObject(get(MS + "/calendar/events.json?date=20240510&day=1").text()).getInt("Status"));

		// The same query also answers as ujbc and ujml, and the day list 0,1 reaches tomorrow's
		// Lunch.
		assertTrue(new String(get(MS + "/calendar/events.ujbc?date=20240510").body, StandardCharsets.UTF_8).contains("Dentist"));
		String ujml = get(MS + "/calendar/events.ujml?day=0,1").text();
		assertTrue(ujml, ujml.contains("Lunch") && ujml.contains("Events"));
	}

	@Test
	public void calendarDateThatIsNotEightDigitsIsAnInvalidParameter() throws Exception {
		client = MicroServerClient.connect(ms);
		// A date must be eight digits, so both a short form and a dashed form give Status 2.
		assertEquals(2, new JSONObject(get(MS + "/calendar/events.json?date=2024-5-1").text()).getInt("Status"));
		assertEquals(2, new JSONObject(get(MS + "/calendar/events.json?date=2024-05-01").text()).getInt("Status"));
	}

	@Test
	public void contactsImageIsScaledToWidthAndHeight() throws Exception {
		client = MicroServerClient.connect(ms);
		// The image at the content URI comes back scaled to exactly the requested 20 by 10.
		Xdr.HttpReply r = get(MS + "/contacts/image.png?uri=content://media/external/images/media/7&width=20&height=10");
		assertEquals(200, r.status);
		android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(r.body, 0, r.body.length);
		assertEquals(20, b.getWidth());
		assertEquals(10, b.getHeight());
	}

	@Test
	public void appLinkLaunchIsAnsweredByVAssistActivityAndCanBeCancelled() throws Exception {
		client = MicroServerClient.connect(ms);
		Application app = RuntimeEnvironment.getApplication();
		// Launch answers 200 at once and starts the link activity; while the assistant's reply is
		// awaited, the response status is 1.
		assertEquals(200, get(MS + "/applink/launch/vassist?action=com.example.ASK&param=q:string=hi&reply_letters=2").status);
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals("com.dalvavan.microserver.applink.ACTION_VASSIST", launch.getAction());
		assertEquals(1, new JSONObject(get(MS + "/applink/response.json").text()).getInt("status"));

		ActivityController<AppLinkVAssistActivity> c = Robolectric.buildActivity(AppLinkVAssistActivity.class, launch).setup();
		// Running the main looper lets the activity start the action it was asked for.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals("com.example.ASK", ask.getAction());
		assertEquals("hi", ask.getStringExtra("q"));
		// The assistant's result arrives as a JSON string in the extra_json_data extra.
		shadowOf(c.get()).receiveResult(ask, Activity.RESULT_OK,
				new Intent().putExtra("extra_json_data", "{\"reply\":\"abcdefgh\"}"));
		assertTrue(c.get().isFinishing());

		JSONObject done = new JSONObject(get(MS + "/applink/response.json").text());
		assertEquals(0, done.getInt("status"));
		JSONArray lines = done.getJSONObject("responsedata").getJSONArray("reply");	// wrapped at 2 letters (4 half-width)
		assertEquals(3, lines.length());
		// Eight letters at four half-width units a line give three lines, with a hyphen where a
		// word is cut: abc- holds three letters and the hyphen.
		assertEquals("abc-", lines.getString(0));
		// A finished reply is handed out only once; asking again gives -2.
		assertEquals(-2, new JSONObject(get(MS + "/applink/response.json").text()).getInt("status"));

		assertEquals(200, get(MS + "/applink/launch/vassist?action=com.example.ASK").status);
		assertEquals(200, get(MS + "/applink/cancel").status);
		// Cancelling a pending launch leaves status 4.
		assertEquals(4, new JSONObject(get(MS + "/applink/response.json").text()).getInt("status"));
	}

	@Test
	public void calendarDayOrLimitThatIsNotANumberIsAnInvalidParameter() throws Exception {
		Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
		client = MicroServerClient.connect(ms);
		// day and limit must be numbers, so text in either gives Status 2.
		assertEquals(2, new JSONObject(get(MS + "/calendar/events.json?day=tomorrow").text()).getInt("Status"));
		assertEquals(2, new JSONObject(get(MS + "/calendar/events.json?date=20240510&limit=all").text()).getInt("Status"));
	}

	/** Launches the voice assistant link with the given query and gives the activity it asks the JSON reply. */
	private void vassistReplies(String query, String json) throws Exception {
		client = MicroServerClient.connect(ms);
		assertEquals(200, get(MS + "/applink/launch/vassist?" + query).status);
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<AppLinkVAssistActivity> c = Robolectric.buildActivity(AppLinkVAssistActivity.class, launch).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("extra_json_data", json));
	}

	@Test
	public void appLinkReplyOfFullWidthLettersWrapsAtOneLetterAndKeepsAPipe() throws Exception {
		vassistReplies("action=com.example.ASK&reply_letters=1", "{\"reply\":\"ＡＢ|Ｃ\"}");
		JSONObject done = new JSONObject(get(MS + "/applink/response.json").text());
		// A full-width letter takes two half-width units, so with reply_letters=1 each letter gets
		// a line of its own, and the pipe is kept as an item rather than dropped.
		assertEquals("[\"Ａ\",\"Ｂ\",\"|\",\"Ｃ\"]", done.getJSONObject("responsedata").getJSONArray("reply").toString());
	}

	@Test
	public void appLinkReplyFieldWithAnAmpersandKeepsItsNameAsAUjbcKey() throws Exception {
		vassistReplies("action=com.example.ASK", "{\"Q&A\":\"yes\"}");
		// In ujbc the reply fields appear under keys prefixed with responsedata., and an ampersand
		// in a field name is kept as it is.
		assertTrue(new String(get(MS + "/applink/response.ujbc").body, StandardCharsets.UTF_8).contains("responsedata.Q&A"));
	}

	@Test
	public void appLinkVAssistActivitySkipsAnIntParamThatIsNotANumberAndFinishesWhenNoAppTakesTheAction() throws Exception {
		client = MicroServerClient.connect(ms);
		// An int param whose value is not a number is skipped, and an action that no app takes
		// makes the activity finish with status 3.
		assertEquals(200, get(MS + "/applink/launch/vassist?action=com.example.MISSING&param=count:int=two").status);
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// With checkActivities on, starting an intent that nothing resolves throws, as on a device
		// with no app for the action.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ActivityController<AppLinkVAssistActivity> c = Robolectric.buildActivity(AppLinkVAssistActivity.class, launch).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		assertEquals(3, new JSONObject(get(MS + "/applink/response.json").text()).getInt("status"));
	}

	@Test
	public void otherUrlsAreProxiedWithGetPostAndCookies() throws Exception {
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// A loopback HTTP server on a free port records each request's method, URI, body length
		// and three headers, and sets a cookie in its answer.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			byte[] in = x.getRequestBody().readAllBytes();
			seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + in.length + " " + x.getRequestHeaders().getFirst("X-Microserver-Version")
					+ " " + x.getRequestHeaders().getFirst("X-Test") + " " + x.getRequestHeaders().getFirst("Cookie"));
			x.getResponseHeaders().add("Set-Cookie", "sid=abc");
			byte[] out = ("got " + in.length).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(201, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		http.start();
		try {
			client = MicroServerClient.connect(ms);
			String base = "http://127.0.0.1:" + http.getAddress().getPort();
			// The extra header pair X-Test: 1 is passed through, and the reply brings back status
			// 201, the body and the Set-Cookie header.
			Xdr.HttpReply g = new Xdr.HttpReply(client.call(1, Xdr.httpRequest(0, base + "/a?b=1", "", "X-Test", "1")));
			assertEquals(201, g.status);
			assertEquals("got 0", g.text());
			assertEquals("sid=abc", g.headers.get("Set-Cookie"));

			char[] big = new char[6000];	// the call record spans several reads of the stack
			java.util.Arrays.fill(big, 'x');
			Xdr.HttpReply p = new Xdr.HttpReply(client.call(1, Xdr.httpRequest(1, base + "/p", new String(big))));
			assertEquals(201, p.status);
			assertEquals("got 6000", p.text());
			// The proxy adds a version header to each request, and the cookie set by the first
			// answer is sent with the second request.
			assertTrue(seen.get(0), seen.get(0).matches("GET /a\\?b=1 0 G\\.ARPEGGiO/3\\.0\\.102\\.\\S+ API/20131111 1 null"));
			assertTrue(seen.get(1), seen.get(1).matches("POST /p 6000 G\\.ARPEGGiO/.* null sid=abc"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void proxiedErrorStatusComesBackWithItsBody() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			byte[] out = "no such page".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(404, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		http.start();
		try {
			client = MicroServerClient.connect(ms);
			// An error status from the far end comes back unchanged, together with its body.
			Xdr.HttpReply r = get("http://127.0.0.1:" + http.getAddress().getPort() + "/gone");
			assertEquals(404, r.status);
			assertEquals("no such page", r.text());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void asyncHttpStartGetAndCancel() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool lets the slow handler block without holding up other requests.
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.createContext("/slow", x -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		http.start();
		try {
			client = MicroServerClient.connect(ms);
			// Procedure 2 starts the request and answers at once with its id.
			int id = new Xdr(client.call(2, Xdr.httpRequest(0, MS + "/systeminfo/version.xml", ""))).getInt();
			Xdr.HttpReply[] r = new Xdr.HttpReply[1];
			// Procedure 3 gives status 0 while the request is still running, so the test polls
			// until a status arrives.
			MicroServerClient.await(() -> {
				try {
					r[0] = new Xdr.HttpReply(client.call(3, new Xdr().putInt(id).toBytes()));
				} catch (IOException e) {
					throw new AssertionError(e);
				}
				return r[0].status != 0;
			});
			assertEquals(200, r[0].status);
			assertTrue(r[0].text().contains("<cmdname>version</cmdname>"));
			assertEquals(0, new Xdr.HttpReply(client.call(3, new Xdr().putInt(id).toBytes())).status);	// delivered once
			// Cancelling a request that has finished and been delivered gives -1.
			assertEquals(-1, new Xdr(client.call(4, new Xdr().putInt(id).toBytes())).getInt());

			int slow = new Xdr(client.call(2, Xdr.httpRequest(0, "http://127.0.0.1:" + http.getAddress().getPort() + "/slow", ""))).getInt();
			// Ids are handed out in sequence, so the next request gets id + 1.
			assertEquals(id + 1, slow);
			assertEquals(0, new Xdr.HttpReply(client.call(3, new Xdr().putInt(slow).toBytes())).status);	// still running
			// Cancelling the running request gives 0 the first time and -1 after that.
			assertEquals(0, new Xdr(client.call(4, new Xdr().putInt(slow).toBytes())).getInt());
			assertEquals(-1, new Xdr(client.call(4, new Xdr().putInt(slow).toBytes())).getInt());
		} finally {
			// Releasing the latch in finally lets the blocked handler end, so the HTTP server can
			// stop.
			release.countDown();
			http.stop(0);
		}
	}

	private static byte[] copyFile(String name, int direction, byte[] data) {
		// A copy request is the file name, the direction (0 to the phone, 1 back from it) and the
		// data as opaque.
		return new Xdr().putString(name).putInt(direction).putOpaque(data).toBytes();
	}

	@Test
	public void copyFileToThePhoneAndBackWithCancel() throws Exception {
		client = MicroServerClient.connect(ms);
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		// Procedure 13 starts a copy and returns its id; procedure 14 returns the next chunk as
		// error, last-chunk flag and data.
		int put = new Xdr(client.call(13, copyFile("copied.bin", 0, data))).getInt();
		Xdr chunk = new Xdr(client.call(14, new Xdr().putInt(put).toBytes()));
		assertEquals(0, chunk.getInt());	// err
		assertEquals(1, chunk.getInt());	// lastChunk
		assertEquals(0, chunk.getOpaque().length);
		// The copied file lands in the app's private files, where openFileInput finds it.
		try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("copied.bin")) {
			assertArrayEquals(data, in.readAllBytes());
		}

		int back = new Xdr(client.call(13, copyFile("copied.bin", 1, new byte[0]))).getInt();
		chunk = new Xdr(client.call(14, new Xdr().putInt(back).toBytes()));
		assertEquals(0, chunk.getInt());
		assertEquals(1, chunk.getInt());
		assertArrayEquals(data, chunk.getOpaque());

		int missing = new Xdr(client.call(13, copyFile("missing.bin", 1, new byte[0]))).getInt();
		chunk = new Xdr(client.call(14, new Xdr().putInt(missing).toBytes()));
		// A missing source file shows up as error 4 in the chunk.
		assertEquals(4, chunk.getInt());

		int cancelled = new Xdr(client.call(13, copyFile("copied.bin", 1, new byte[0]))).getInt();
		// Procedure 15 cancels a copy: 0 the first time, -1 once it is gone.
		assertEquals(0, new Xdr(client.call(15, new Xdr().putInt(cancelled).toBytes())).getInt());
		assertEquals(-1, new Xdr(client.call(15, new Xdr().putInt(cancelled).toBytes())).getInt());
		chunk = new Xdr(client.call(14, new Xdr().putInt(cancelled).toBytes()));	// nothing left to get
		// After a cancel, a get answers with no error, no last-chunk flag and no data.
		assertEquals(0, chunk.getInt());
		assertEquals(0, chunk.getInt());
		assertEquals(0, chunk.getOpaque().length);
	}
}
