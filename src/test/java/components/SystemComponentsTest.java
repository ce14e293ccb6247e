/*
 * Runs system, device and cache components inside small applications built with ComponentApp and
 * started with PlayerRunner under Robolectric, then checks the text those applications write. Each
 * test creates components into numbered handle slots and queues gets, whose answers are appended
 * as pipe-separated values in call order, and calls, whose answers are not. It then ends the start
 * code and adds event handlers with on(...); each handler loads the argument variables it returns
 * and appends them. The test starts the player, drives the platform through Robolectric shadows,
 * reflection or local HTTP servers, and waits until the text has the expected prefix or suffix.
 * Tests that start a player stop it, or their HTTP server, in a finally block.
 */
package components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.webkit.CookieManager;

import com.dalvavan.microserver.MicroServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import testutil.ComponentApp;
import testutil.MicroServerClient;
import testutil.PlayerRunner;
import testutil.Ujbc;

/**
 * System, device and cache components called by a running application.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemComponentsTest {

    /**
     * Delegates to ComponentApp.until, so tests can write until(r, text) when they wait for an
     * exact text.
     */
    private static void until(PlayerRunner r, String shown) {
        ComponentApp.until(r, shown);
    }

    @Test
    public void systemAnswersAndReportsResume() {
        // The argument is the number of handle slots the application uses; only slot 0 is used
        // here.
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_System", "uie_ISystem");
        a.get(Ujbc.INT, 0, 5, "nosuchscheme", "x");
        a.get(Ujbc.BOOL, 0, 6, "nosuchscheme");
        a.get(Ujbc.BOOL, 0, 12, "nosuchscheme", "x");
        a.get(Ujbc.STR, 0, 7);
        a.get(Ujbc.INT, 0, 9);
        a.end();
        // Handler for event 1 of slot 0, which carries one string. The returned array holds that
        // argument's variable, which is loaded and appended so that the resume payload ends the
        // text.
        int[] resume = a.on(0, 1, Ujbc.STR);
        a.u.loadv(resume[0]);
        a.add(Ujbc.STR);
        a.show();
        PlayerRunner r = a.start();
        try {
            r.until("start", () -> String.valueOf(ComponentApp.text(r)).startsWith("|0|false|false|Unknown|0"));
            assertEquals("nosuchscheme://x", shadowOf(r.app).getNextStartedActivity().getDataString());
            r.app.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme://hello")));
            ReflectionHelpers.callInstanceMethod(r.app, "onResume");
            r.until("resume", () -> String.valueOf(ComponentApp.text(r)).endsWith("|hello"));
        } finally {
            a.stop();
        }
    }

    /** Data of the form scheme:payload, without slashes, reaches the application whole on resume. */
    @Test
    public void systemReportsResumeDataWithoutSlashes() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_System", "uie_ISystem");
        a.end();
        int[] resume = a.on(0, 1, Ujbc.STR);
        a.u.loadv(resume[0]);
        a.add(Ujbc.STR);
        a.show();
        PlayerRunner r = a.start();
        try {
            // With no slashes the whole part after the colon, "hello", is still what the handler
            // appends.
            r.app.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme:hello")));
            ReflectionHelpers.callInstanceMethod(r.app, "onResume");
            r.until("resume", () -> String.valueOf(ComponentApp.text(r)).endsWith("|hello"));
        } finally {
            a.stop();
        }
    }

    @Test
    public void playerEventsReportResize() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_PlayerEvents", "uie_PlayerEvents");
        a.add("started");
        a.end();
        // Event 0 of this component carries no arguments; its handler only appends "resized".
        a.on(0, 0);
        a.add("resized");
        a.show();
        PlayerRunner r = a.start();
        try {
            r.until("start", () -> String.valueOf(ComponentApp.text(r)).startsWith("|started"));
            // Measuring and laying out the decor view at exactly 400 by 600 pixels gives the
            // window a new size, and that new size is what fires the resize event.
            View root = r.app.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 400, 600);
            r.until("resize", () -> String.valueOf(ComponentApp.text(r)).startsWith("|started|resized"));
        } finally {
            a.stop();
        }
    }

    @Test
    public void fileAndNavSystemAnswer() {
        // Three slots: 0 holds the file component, 1 a handle that it returns, and 2 the NavSystem
        // component.
        ComponentApp a = new ComponentApp(3);
        a.create(0, "ux_File", "ux_IFile");
        a.get(Ujbc.INT, 0, 0);
        a.get(Ujbc.STR, 0, 8);
        // Function 5 returns a handle for the named file and stores it in slot 1, so the two gets
        // that follow ask slot 1 about uieplayer.properties.
        a.call(0, 5, "uieplayer.properties").u.store(a.h(1));
        a.get(Ujbc.INT, 1, 1, 0);
        a.get(Ujbc.INT, 1, 1, 9);
        // Slot 1 is replaced by the handle for a file that does not exist, and its function 2 then
        // answers 0.
        a.call(0, 5, "no/such.file").u.store(a.h(1));
        a.get(Ujbc.INT, 1, 2);
        a.create(2, "ux_NavSystem", "ux_INavSystem");
        a.get(Ujbc.INT, 2, 0);
        a.get(Ujbc.INT, 2, 1, 5);
        a.get(Ujbc.INT, 2, 1, 3);
        a.get(Ujbc.INT, 2, 4, 2);
        a.get(Ujbc.INT, 2, 4, 1);
        a.get(Ujbc.BOOL, 2, 12);
        // Calling function 11 with true turns function 12's answer from false to true; these are
        // the last two values of the expected text.
        a.call(2, 11, true);
        a.get(Ujbc.BOOL, 2, 12);
        // Twelve gets give the twelve values in the order of the gets; the calls to functions 5
        // and 11 add nothing.
        a.expect("|0||117|46|0|0|1|-2|-2|0|false|true");
    }

    /** A device that connects over SPP changes the tether state, and the application hears of it. */
    @Test
    public void navSystemReportsTetherChanges() throws IOException {
        // The shadowed default Bluetooth adapter is switched on before the player starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ComponentApp a = new ComponentApp(1);
        a.create(0, "ux_NavSystem", "ux_INavSystem");
        a.get(Ujbc.INT, 0, 0);
        a.get(Ujbc.INT, 0, 1, 5);
        a.end();
        // Event 0 carries three ints and a string. The handler appends only the first two ints and
        // then a fresh answer of function 1 for 5, which was 1 at start and is 2 after the
        // connection.
        int[] tether = a.on(0, 0, Ujbc.INT, Ujbc.INT, Ujbc.INT, Ujbc.STR);
        a.u.loadv(tether[0]);
        a.add(Ujbc.INT);
        a.u.loadv(tether[1]);
        a.add(Ujbc.INT);
        a.get(Ujbc.INT, 0, 1, 5);
        a.show();
        PlayerRunner r = a.start();
        MicroServer ms = MicroServer.getInstance();
        MicroServerClient client = null;
        try {
            until(r, "|0|1");
            // A client connecting through the micro server is what changes the tether state and
            // fires event 0.
            client = MicroServerClient.connect(ms);
            // each player started in this process has started the micro server's connection monitor
            r.until("connected", () -> String.valueOf(ComponentApp.text(r)).startsWith("|0|1|5|2|2"));
        } finally {
            // Runs even when connect never ran, in which case client is still null.
            MicroServerClient.stop(ms, client);
            a.stop();
        }
    }

    @Test
    public void locationReachesTheApplication() {
        // Two Location slots: slot 0 sends updates, and slot 1 is only listened to for its event
        // 1.
        ComponentApp a = new ComponentApp(2);
        a.create(0, "uie_Location", "uie_ILocation");
        a.get(Ujbc.INT, 0, 0);
        a.get(Ujbc.INT, 0, 4, 0, 5);
        a.get(Ujbc.INT, 0, 5, 0);
        a.get(Ujbc.INT, 0, 12, 0, 0, 0, 1000000);
        a.get(Ujbc.INT, 0, 1);
        a.create(1, "uie_Location", "uie_ILocation");
        a.get(Ujbc.INT, 1, 1);
        a.end();
        // Event 0 carries six ints. The two that are appended are the fix's latitude and longitude
        // times one million, so 35.5 and 139.25 show as 35500000 and 139250000; the get that
        // follows appends 2.
        int[] update = a.on(0, 0, Ujbc.INT, Ujbc.INT, Ujbc.INT, Ujbc.INT, Ujbc.INT, Ujbc.INT);
        a.u.loadv(update[0]);
        a.add(Ujbc.INT);
        a.u.loadv(update[1]);
        a.add(Ujbc.INT);
        a.get(Ujbc.INT, 0, 7, 6);
        a.show();
        // Slot 1's event 1 carries an int and a string, and only the int is appended. Six gets
        // give six start values, so the seventh value, 3, comes from this handler.
        int[] error = a.on(1, 1, Ujbc.INT, Ujbc.STR);
        a.u.loadv(error[0]);
        a.add(Ujbc.INT);
        a.show();
        PlayerRunner r = a.start();
        try {
            until(r, "|0|0|5|111319|0|-1|3");
            Location fix = gpsFix();
            // The LocationManager shadow hands the fix to the registered listeners as a device
            // would.
            shadowOf((LocationManager) r.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            until(r, "|0|0|5|111319|0|-1|3|35500000|139250000|2");
        } finally {
            a.stop();
        }
    }

    /** A GPS fix at 35.5, 139.25, taken now. */
    private static Location gpsFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Location that the application stopped does not come back when the player returns from the background. */
    @Test
    public void locationStoppedByTheApplicationStaysStoppedOnResume() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_Location", "uie_ILocation");
        a.get(Ujbc.INT, 0, 0);
        a.get(Ujbc.INT, 0, 4, 0, 5);
        a.get(Ujbc.INT, 0, 1);
        a.end();
        // Only update[0], the latitude, is appended. Function 2 is then called inside the handler,
        // and that is the application's stop; its answer, 0, is appended, so the first fix adds
        // "35500000|0".
        int[] update = a.on(0, 0, Ujbc.INT, Ujbc.INT, Ujbc.INT, Ujbc.INT, Ujbc.INT, Ujbc.INT);
        a.u.loadv(update[0]);
        a.add(Ujbc.INT);
        a.get(Ujbc.INT, 0, 2);
        a.show();
        PlayerRunner r = a.start();
        try {
            until(r, "|0|0|0");
            Location fix = gpsFix();
            LocationManager locations = (LocationManager) r.app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).simulateLocation(fix);
            until(r, "|0|0|0|35500000|0");
            // A pause and a resume of the player are the trip to the background that must not
            // restart updates.
            r.pause();
            r.resume();
            // The second fix is one second later than the first, so it is a new fix.
            fix.setTime(fix.getTime() + 1000);
            shadowOf(locations).simulateLocation(fix);
            // After settling, the text must be unchanged, which means no handler ran for the
            // second fix.
            r.settle();
            assertEquals("|0|0|0|35500000|0", ComponentApp.text(r));
        } finally {
            a.stop();
        }
    }

    @Test
    public void vibrateStartsAndStops() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_Vibrate", "uie_Vibrate");
        // Asks for 60000 ms; the shadow vibrator records that length and reports it as still
        // running.
        a.call(0, 0, 60000);
        a.add("on");
        a.end();
        PlayerRunner r = a.start();
        try {
            until(r, "|on");
            Vibrator vibrator = (Vibrator) r.app.getSystemService(Context.VIBRATOR_SERVICE);
            assertEquals(60000, shadowOf(vibrator).getMilliseconds());
            assertEquals(true, shadowOf(vibrator).isVibrating());
        } finally {
            a.stop();
        }
    }

    /** A vibration that is stopped and one whose time has passed each tell of their end. */
    @Test
    public void vibrateTellsOfItsEnd() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_Vibrate", "uie_Vibrate");
        // Starts a 60000 ms vibration, stops it with function 1, then starts one of 50 ms. Event 0
        // fires once for the stop and once when the 50 ms are up, giving two "end"s.
        a.call(0, 0, 60000).call(0, 1).call(0, 0, 50);
        a.end();
        a.on(0, 0);
        a.add("end").show();
        PlayerRunner r = a.start();
        try {
            until(r, "|end|end");
        } finally {
            a.stop();
        }
    }

    @Test
    public void nativeMenuShowsCommandsAndReportsSelection() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_NativeMenu", "uie_INativeMenu");
        // Adds Open, then Close and c; the gets in between answer about the commands added so far.
        a.call(0, 5, 0, "Open");
        a.get(Ujbc.INT, 0, 0);
        a.call(0, 5, 0, "Close");
        a.call(0, 5, 1, "c");
        a.get(Ujbc.INT, 0, 0);
        a.get(Ujbc.STR, 0, 4, 1, 1);
        a.get(Ujbc.INT, 0, 7, true);
        a.end();
        int[] menu = a.on(0, 0, Ujbc.INT);
        a.u.loadv(menu[0]);
        a.add(Ujbc.INT);
        a.show();
        PlayerRunner r = a.start();
        try {
            until(r, "|0|1|c|0");
            // RoboMenu stands in for the options menu the system builds. onPrepareOptionsMenu
            // fills it with two items, and choosing the second, Close, fires event 0 with 1.
            RoboMenu options = new RoboMenu(r.app);
            r.app.onPrepareOptionsMenu(options);
            assertEquals(2, options.size());
            assertEquals("Close", options.getItem(1).getTitle().toString());
            r.app.onOptionsItemSelected(options.getItem(1));
            until(r, "|0|1|c|0|1");
        } finally {
            a.stop();
        }
    }

    /** A cookie set by one fetch is sent with the next; after deleteAllCookies it is not. */
    @Test
    public void cookiesFromAFetchAreDeleted() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Slots 0 to 2 each fetch one file, and slot 3 is the cookie manager.
        ComponentApp a = new ComponentApp(4);
        a.create(0, "DataParser", "DataParser");
        a.create(1, "DataParser", "DataParser");
        a.create(2, "DataParser", "DataParser");
        a.create(3, "uie_HttpCookieMgr", "uie_IHttpCookieMgr");
        // The fetches are chained. a.txt is fetched at start, b.txt in a's handler, and c.txt in
        // b's handler after function 3 of the cookie manager has run, so each request follows the
        // previous response.
        a.call(0, 2, "a.txt");
        a.end();
        a.on(0, 0, Ujbc.STR, Ujbc.HANDLE);
        a.call(1, 2, "b.txt");
        a.show();
        a.on(1, 0, Ujbc.STR, Ujbc.HANDLE);
        a.get(Ujbc.BOOL, 3, 3);
        a.call(2, 2, "c.txt");
        a.show();
        a.on(2, 0, Ujbc.STR, Ujbc.HANDLE);
        a.add("done");
        a.show();
        byte[] app = a.u.build();
        // The HTTP handler runs on the server's threads while the test thread reads, hence the
        // concurrent map. A request without a cookie header is recorded as "", which the check on
        // c.txt relies on.
        java.util.Map<String, String> sent = new java.util.concurrent.ConcurrentHashMap<>();
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Only /app.ujbc gets the application bytes; every other path gets "[1]".
            byte[] body = path.equals("/app.ujbc") ? app : "[1]".getBytes();
            String cookie = x.getRequestHeaders().getFirst("cookie");
            sent.put(path, cookie == null ? "" : cookie);
            // Only a.txt sets a cookie, so b.txt carries a=1 only if the player kept it.
            if (path.equals("/a.txt")) x.getResponseHeaders().add("Set-Cookie", "a=1; Path=/");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            PlayerRunner r = PlayerRunner.start(base + "/app.ujbc");
            // true is function 3's answer, appended in b's handler, and done is appended in c's
            // handler.
            until(r, "|true|done");
            assertEquals("a=1", sent.get("/b.txt"));
            assertEquals("", sent.get("/c.txt"));
            // The platform cookie store must hold nothing for the server after the deletion.
            assertNull(CookieManager.getInstance().getCookie(base + "/a.txt"));
        } finally {
            server.stop(0);
        }
    }

    /** deleteCookies returns when a cookie was sent with a value only, without a name. */
    @Test
    public void deletingValueOnlyCookieReturns() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ComponentApp a = new ComponentApp(2);
        a.create(0, "DataParser", "DataParser");
        a.create(1, "uie_HttpCookieMgr", "uie_IHttpCookieMgr");
        a.call(0, 2, "a.txt");
        a.end();
        a.on(0, 0, Ujbc.STR, Ujbc.HANDLE);
        // Function 2 of the cookie manager is given the URL of a.txt, whose response set the
        // nameless cookie. "done" is appended only after it returns, so a hang leaves the text
        // without it.
        a.get(Ujbc.BOOL, 1, 2, base + "/a.txt");
        a.add("done");
        a.show();
        byte[] app = a.u.build();
        server.createContext("/", x -> {
            boolean isApp = x.getRequestURI().getPath().equals("/app.ujbc");
            byte[] body = isApp ? app : "[1]".getBytes();
            // Every response except the application's sets "v1", a cookie with no name=value form.
            if (!isApp) x.getResponseHeaders().add("Set-Cookie", "v1");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            PlayerRunner r = PlayerRunner.start(base + "/app.ujbc");
            r.until("deleted", () -> String.valueOf(ComponentApp.text(r)).endsWith("|done"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pcacheFetchesAndHolds() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_PCache", "uie_IPCache");
        // Function 1 asks for held.txt with 7. Its int answer is appended at once, which is the
        // first "|7".
        a.call(0, 1, "held.txt", 7);
        a.add(Ujbc.INT);
        a.end();
        // Event 0's int is appended when the component reports back, giving the second 7.
        int[] done = a.on(0, 0, Ujbc.INT);
        a.u.loadv(done[0]);
        a.add(Ujbc.INT);
        // held.txt is then reported as held and other.txt as not, the true and false that follow.
        a.get(Ujbc.BOOL, 0, 2, "held.txt");
        a.get(Ujbc.BOOL, 0, 2, "other.txt");
        a.call(0, 4);
        a.add(Ujbc.INT);
        a.call(0, 3, "held.txt");
        a.show();
        // the reply waits until the handler's state is on: an event fired before it is dropped
        CountDownLatch handlerOn = new CountDownLatch(1);
        // The player's server takes /held.txt from this supplier. The supplier blocks until the
        // latch is released, or for at most 20 s, and then returns 1000 zero bytes.
        PlayerRunner r = a.start("/held.txt", (Supplier<byte[]>) () -> {
            try {
                handlerOn.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new byte[1000];
        });
        try {
            // The latch is released only after the first 7 appears, so the reply cannot arrive
            // before then.
            ComponentApp.until(r, "|7");
            handlerOn.countDown();
            r.until("fetched", () -> String.valueOf(ComponentApp.text(r)).startsWith("|7|7|true|false|"));
        } finally {
            a.stop();
        }
    }
}
