/*
 * Runs PlayerApp jobs that go beyond one screen: navigation between served applications and
 * partitions, quitting, text editors, HTTP fetching with the scratchpad across restarts, property
 * bags, sounds, images, device intents, soft reset, pausing and encryption. Each test builds an
 * application with Ujbc (page builds a one-label application with key handlers), serves it through
 * PlayerRunner.serve or recordingServer, starts the player, and checks screen text, the TRACE
 * lines collected by traces, recorded requests or Robolectric shadows. fieldValue and setField
 * reach private PlayerApp fields, mostly from the hooks passed to PlayerRunner.start. Each test
 * stops its own server in a finally block.
 */
package dalvavan.player.android;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import testutil.PlayerRunner;
import testutil.Ujbc;

/** The player's jobs beyond one screen, each run by a hand-made application from PlayerApp's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerJobsTest {

    /** The TRACE messages logged so far. */
    static List<String> traces() {
        // Reads the shared log for the TRACE tag anew on every call, so the list keeps growing
        // across restarts within one test. Tests therefore wait on a total such as size() == 4
        // rather than clearing it.
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("TRACE")) out.add(i.msg);
        return out;
    }

    /**
     * An application showing the label text at 10,y, with one element per accelerator whose
     * SELECT handler is the given code (which ends with RET added here).
     */
    static byte[] page(String text, int y, Object... accelsAndHandlers) {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT);
        u.label("exec").pushb(1).store(s).ret();
        u.execute("exec");
        u.label("label").loadc(text).pushb(10).pushb(y).ret();
        // A 1x1 box at 0,0 is reused by every handler element as a carrier.
        u.label("box").pushb(0).pushb(0).pushb(1).pushb(1).ret();
        Ujbc.State st = u.state(s, 1);
        st.el(Ujbc.LABEL, -1, 0x07, "label");
        // accelsAndHandlers alternates a key name with a Consumer<Ujbc>. An odd length fails on
        // index i + 1, and anything other than a Consumer fails the cast.
        for (int i = 0; i < accelsAndHandlers.length; i += 2) {
            u.label("accel" + i).loadc((String) accelsAndHandlers[i]).ret();
            // The label is set before the consumer emits its code, so the handler's instructions
            // belong to handler<i>. The index is always even (handler0, handler2, and so on), and
            // ret is added after the consumer's code.
            u.label("handler" + i);
            @SuppressWarnings("unchecked")
            Consumer<Ujbc> handler = (Consumer<Ujbc>) accelsAndHandlers[i + 1];
            handler.accept(u);
            u.ret();
            st.el(Ujbc.BOX, -1, 0x0F, "box").on(Ujbc.SELECT, "accel" + i, 1, "handler" + i);
        }
        return u.build();
    }

    static Consumer<Ujbc> trace(String message) {
        // Pushes the message and calls TRACE with one argument, which then appears in traces().
        return u -> u.loadc(message).calls(Ujbc.TRACE, 1);
    }

    @Test
    public void navigatesLoadReplacePartitionsBackAndQuits() throws Exception {
        // On H, FIRE loads b.ujb. On B, FIRE moves to c.ujb in a way that drops B from the
        // history. On C, FIRE pushes the URL and the name p to add a partition, LEFT unloads
        // partition p and DOWN goes back. On P, UP unloads P itself. P's label sits at y 60 so it
        // can share the screen with C's label at y 10.
        HttpServer server = PlayerRunner.serve(
                "/h.ujb", page("H", 10, "FIRE", (Consumer<Ujbc>) u -> u.loadc("b.ujb").calls(6, 1), "UNLOAD", trace("unload H")),
                "/b.ujb", page("B", 10, "FIRE", (Consumer<Ujbc>) u -> u.loadc("c.ujb").calls(8, 1), "UNLOAD", trace("unload B")),
                "/c.ujb", page("C", 10, "FIRE", (Consumer<Ujbc>) u -> u.loadc("p.ujb").loadc("p").calls(9, 2),
                        "LEFT", (Consumer<Ujbc>) u -> u.loadc("p").calls(10, 1),
                        "DOWN", (Consumer<Ujbc>) u -> u.calls(7, 0), "UNLOAD", trace("unload C")),
                "/p.ujb", page("P", 60, "UP", (Consumer<Ujbc>) u -> u.calls(11, 0)));
        try {
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/h.ujb"));
            r.until("home", () -> r.text("H") != null);
            r.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r.until("load", () -> r.text("B") != null && r.text("H") == null);
            r.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r.until("replace", () -> r.text("C") != null && r.text("B") == null);
            r.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // A partition is shown alongside the application that opened it, so P and C are both
            // on screen.
            r.until("partition", () -> r.text("P") != null && r.text("C") != null);
            r.key(KeyEvent.KEYCODE_DPAD_UP);
            r.until("unload self", () -> r.text("P") == null && r.text("C") != null);
            r.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r.until("partition again", () -> r.text("P") != null);
            r.key(KeyEvent.KEYCODE_DPAD_LEFT);
            r.until("unload partition", () -> r.text("P") == null && r.text("C") != null);
            // back: B was replaced, so H is next in the history
            r.key(KeyEvent.KEYCODE_DPAD_DOWN);
            r.until("back", () -> r.text("H") != null && r.text("C") == null);
            // Each of H, B and C has run its UNLOAD handler once, in that order: H when B loaded,
            // B when C took its place, and C when going back reached H.
            assertEquals(List.of("unload H", "unload B", "unload C"), traces());
            quitWithF1(r);
            // Quitting from H runs H's UNLOAD handler a second time.
            assertEquals(List.of("unload H", "unload B", "unload C", "unload H"), traces());
        } finally {
            server.stop(0);
        }
    }

    /** F1 from the menu with no handler and an empty history quits: waits until the player has stopped. */
    static void quitWithF1(PlayerRunner r) throws Exception {
        // notifyStopped ends the process after flushing the scratchpad, so the scratchpad's lock is
        // held for good: the player stops there.
        // (players stopped by earlier tests stay there too)
        java.util.function.LongSupplier stopped = () -> Thread.getAllStackTraces().values().stream()
                .filter(t -> java.util.Arrays.toString(t).contains("PlayerApp.notifyStopped")).count();
        // The baseline count lets the loop below wait for one more thread stuck in notifyStopped
        // rather than being fooled by one left behind earlier.
        long before = stopped.getAsLong();
        // Holding spMap's monitor from a daemon thread before quitting makes the quitting player
        // block at the flush inside notifyStopped, where its stack can be seen, instead of ending
        // the JVM that runs the tests.
        Object scratchpad = fieldValue(r.app, "spMap");
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (scratchpad) {
                held.countDown();
                while (true) java.util.concurrent.locks.LockSupport.park();
            }
        });
        // Daemon so that the thread, parked forever with the lock held, never keeps the JVM alive.
        holder.setDaemon(true);
        holder.start();
        // Waits until the lock is really held; otherwise the player could flush first and end the
        // process.
        held.await();
        // A menu item with id 1 in group 1 is what this helper sends as F1.
        RoboMenuItem f1 = new RoboMenuItem(1);
        f1.setGroupId(1);
        r.app.onOptionsItemSelected(f1);
        // (no more drawing: the stopped worker keeps the player's lock)
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 seconds for the count to rise.
        while (stopped.getAsLong() == before) {
            assertTrue("quit", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    @Test
    public void quitsAfterAFailedHomeLoad() throws Exception {
        // No paths are served, so /none.ujb cannot load and the error toast appears. Quitting must
        // still work from that state.
        HttpServer server = PlayerRunner.serve();
        try {
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/none.ujb"));
            r.until("the load error", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
            quitWithF1(r);
        } finally {
            server.stop(0);
        }
    }

    /** Position of a view relative to the player's frame. */
    static int[] position(View v, View frame) {
        // Adds up the left and top offsets of v and each ancestor up to, but not including, frame,
        // stopping at the root if frame is never met. For example, an editor at 10,20 inside a
        // parent at 40,100 gives 50,120.
        int x = 0, y = 0;
        for (View p = v; p != null && p != frame; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            x += p.getLeft();
            y += p.getTop();
        }
        return new int[] { x, y };
    }

    @Test
    public void editorsCommitWithEnterAndCancelWithBack() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT);
        int v = u.var(Ujbc.STR), w = u.var(Ujbc.STR);
        u.label("exec").loadc("old").store(v).loadc("old2").store(w).pushb(1).store(s).ret();
        u.execute("exec");
        u.label("parent").pushb(40).pushb(100).pushb(120).pushb(60).ret();
        // The variable index itself is pushed (pushb(v), not loadv), followed by x 10, y 20, width
        // 100 and the title Name. The test later finds the committed text in v.
        u.label("edit").pushb(v).pushb(10).pushb(20).pushb(100).loadc("Name").ret();
        // The multi-line editor adds a height: x 20, y 300, width 200, height 80, which the checks
        // below read back as position 20,300 and height 80.
        u.label("medit").pushb(w).pushb(20).push(300).push(200).pushb(80).loadc("Notes").ret();
        u.label("box").pushb(0).pushb(0).pushb(1).pushb(1).ret();
        u.label("f2").loadc("F2").ret();
        u.label("f1").loadc("F1").ret();
        // commit traces v after Enter has stored the typed text into it, then moves to state 2,
        // which replaces the single-line editor with the multi-line one.
        u.label("commit").loadv(v).loadc("committed ").calls(Ujbc.STRCAT, 2).calls(Ujbc.TRACE, 1)
                .clear(s).pushb(2).store(s).ret();
        // cancel traces w, which must still hold old2 because Back throws away the typed change.
        u.label("cancel").loadv(w).loadc("cancelled ").calls(Ujbc.STRCAT, 2).calls(Ujbc.TRACE, 1).ret();
        Ujbc.State one = u.state(s, 1);
        one.el(Ujbc.BOX, -1, 0x0F, "parent");
        // Parent 0 is this state's first element, the parent box, so the editor's 10,20 becomes
        // 50,120 on the frame.
        one.el(Ujbc.EDIT, 0, 0x1F, "edit");
        one.el(Ujbc.BOX, -1, 0x0F, "box").on(Ujbc.SELECT, "f2", 1, "commit");
        Ujbc.State two = u.state(s, 2);
        two.el(Ujbc.MEDIT, -1, 0x3F, "medit");
        two.el(Ujbc.BOX, -1, 0x0F, "box").on(Ujbc.SELECT, "f1", 1, "cancel");
        HttpServer server = PlayerRunner.serve("/e.ujb", u.build());
        try {
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/e.ujb"));
            r.until("editor", () -> r.app.editor != null && r.app.editor.isAttachedToWindow());
            CustomEditText single = (CustomEditText) r.app.editor;
            assertEquals("old", single.getText().toString());
            assertArrayEquals(new int[] { 50, 120 }, position(single, r.app.getFrame()));
            single.setText("new text");
            // Enter commits the editor and runs the handler bound to F2; Back, further down, runs
            // the one bound to F1.
            r.key(KeyEvent.KEYCODE_ENTER);
            r.until("commit", () -> traces().contains("committed new text"));
            r.until("multi-line editor", () -> r.app.editor != null && r.app.editor != single && r.app.editor.isAttachedToWindow());
            // The first editor must be detached once state 2 replaces it.
            assertNull(single.getParent());
            CustomEditText multi = (CustomEditText) r.app.editor;
            assertArrayEquals(new int[] { 20, 300 }, position(multi, r.app.getFrame()));
            assertEquals(80, multi.getHeight());
            multi.setText("changed");
            r.key(KeyEvent.KEYCODE_BACK);
            r.until("cancel", () -> traces().contains("cancelled old2"));
            r.until("editor hidden", () -> multi.getParent() == null);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStateThatOnlyAddsAnEditorShowsIt() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT), v = u.var(Ujbc.STR);
        u.label("exec").loadc("typed").store(v).pushb(1).store(s).ret();
        u.execute("exec");
        u.label("fire").loadc("FIRE").ret();
        u.label("go").pushb(2).store(s).ret();
        u.label("edit").pushb(v).pushb(10).pushb(20).pushb(100).loadc("Name").ret();
        // State 1 holds only a key carrier. FIRE moves to state 2, which holds nothing but an
        // editor, and that editor must still be created, attached and filled with typed.
        u.state(s, 1).el(Ujbc.BOX, -1, 0, null).on(Ujbc.SELECT, "fire", 1, "go");
        u.state(s, 2).el(Ujbc.EDIT, -1, 0x1F, "edit");
        HttpServer server = PlayerRunner.serve("/e.ujb", u.build());
        try {
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/e.ujb"));
            r.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r.until("editor", () -> r.app.editor != null && r.app.editor.isAttachedToWindow());
            assertEquals("typed", ((CustomEditText) r.app.editor).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    static Object fieldValue(Object target, String name) {
        try {
            // The field is looked up on PlayerApp itself rather than on target's runtime class.
            // Reflection failures become IllegalStateException, so callers inside lambdas need not
            // handle checked exceptions.
            Field f = PlayerApp.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setField(Object target, String name, Object value) {
        try {
            Field f = PlayerApp.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server that records each request as "path if-none-match cookie user-agent devcap". */
    static HttpServer recordingServer(List<String> requests, Map<String, Object[]> pages) throws Exception {
        // Port 0 lets the system pick a free port. The server is then handed to PlayerRunner.url
        // like the ones from PlayerRunner.serve.
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            String inm = x.getRequestHeaders().getFirst("If-None-Match");
            // Missing headers are recorded as the text null, so a first request reads like path
            // null null agent devcap.
            requests.add(path + " " + inm + " " + x.getRequestHeaders().getFirst("Cookie") + " "
                    + x.getRequestHeaders().getFirst("User-Agent") + " " + x.getRequestHeaders().getFirst("x-ujinn-devcap"));
            Object[] page = pages.get(path);
            if (page == null) {
                x.sendResponseHeaders(404, -1);
            } else if (inm != null && inm.equals(page[1])) {
                x.getResponseHeaders().add("ETag", (String) page[1]);
                x.sendResponseHeaders(304, -1);
            } else {
                // page holds the body, the ETag (which may be null) and the Cache-Control value.
                // Every 200 also sets the cookie sid=42, which later requests must send back.
                if (page[1] != null) x.getResponseHeaders().add("ETag", (String) page[1]);
                x.getResponseHeaders().add("Cache-Control", (String) page[2]);
                x.getResponseHeaders().add("Set-Cookie", "sid=42");
                byte[] body = (byte[]) page[0];
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        return server;
    }

    static long count(List<String> requests, String prefix) {
        return requests.stream().filter(q -> q.startsWith(prefix)).count();
    }

    @Test
    public void fetchesOverHttpAndKeepsTheScratchpadAcrossRestarts() throws Exception {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT);
        // At start, exec calls 12 on a.dat and on n.dat before entering state 1; the test refers
        // to these two fetches as prefetches.
        u.label("exec").loadc("a.dat").calls(12, 1).loadc("n.dat").calls(12, 1).pushb(1).store(s).ret();
        u.execute("exec");
        u.label("box").pushb(0).pushb(0).pushb(1).pushb(1).ret();
        u.label("fire").loadc("FIRE").ret();
        u.label("left").loadc("LEFT").ret();
        // FIRE runs this code. It calls function 2 of uie_IPCache on a.dat and traces its boolean,
        // then calls function 4 with no argument and traces the number. The checks below expect
        // true or false for a.dat, and a number that grows by a.length once a.dat is discarded.
        u.label("lock").loadc("a.dat").instance("uie_PCache", "uie_IPCache").callc(2, 1).strng(2).calls(Ujbc.TRACE, 1)
                .instance("uie_PCache", "uie_IPCache").callc(4, 0).strng(0).calls(Ujbc.TRACE, 1).ret();
        u.label("discard").loadc("a.dat").instance("uie_PCache", "uie_IPCache").callc(3, 1)
                .loadc("a.dat").calls(23, 1).ret();
        Ujbc.State st = u.state(s, 1);
        st.el(Ujbc.BOX, -1, 0x0F, "box").on(Ujbc.SELECT, "fire", 1, "lock");
        st.el(Ujbc.BOX, -1, 0x0F, "box").on(Ujbc.SELECT, "left", 1, "discard");
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        byte[] a = new byte[1000];
        // j3.ujb has ETag h1 and no-cache, a.dat has max-age=3600, and n.dat has no-store, which
        // gives the three outcomes expected at the second start.
        Map<String, Object[]> pages = Map.of(
                "/j3.ujb", new Object[] { u.build(), "\"h1\"", "no-cache" },
                "/a.dat", new Object[] { a, null, "max-age=3600" },
                "/n.dat", new Object[] { new byte[10], null, "no-store" });
        HttpServer server = recordingServer(requests, pages);
        String home = PlayerRunner.url(server, "/j3.ujb");
        // Sets the private userAgent field in the start hook, so every request carries JobsTest/1.
        Consumer<PlayerApp> agent = app -> setField(app, "userAgent", "JobsTest/1");
        try {
            PlayerRunner r1 = PlayerRunner.start(home, agent);
            r1.until("prefetches", () -> count(requests, "/a.dat") == 1 && count(requests, "/n.dat") == 1);
            // Request 0 is the home page, sent before any cookie was set. Entries 1 and 2 are the
            // two prefetches, which must carry sid=42 and the agent, and whose fifth field must
            // have the form number,number,true,16.
            for (String q : requests.subList(1, 3)) {
                assertTrue(q, q.contains(" sid=42 JobsTest/1 "));
                assertTrue(q, q.split(" ")[4].matches("\\d+,\\d+,true,16"));
            }
            r1.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r1.until("lock", () -> traces().size() == 2);
            List<String> first = traces();
            // The first player is paused before the second one starts in the same test.
            r1.pause();

            // restart: the home page is revalidated with its ETag (304), a.dat comes from the
            // scratchpad, n.dat (no-store) is fetched again
            PlayerRunner r2 = PlayerRunner.start(home, agent);
            r2.until("prefetches", () -> count(requests, "/n.dat") == 2);
            // The revalidation must now send the ETag and the cookie, and repeat the first
            // request's fifth field unchanged.
            assertTrue(requests.toString(), requests.contains("/j3.ujb \"h1\" sid=42 JobsTest/1 " + requests.get(0).split(" ")[4]));
            assertEquals(1, count(requests, "/a.dat"));
            r2.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r2.until("lock", () -> traces().size() == 4);
            assertEquals("true", first.get(0));
            assertEquals("true", traces().get(2));
            // While a.dat is held, the number traced must stay below 1024000 minus a.dat's 1000
            // bytes.
            assertTrue(traces().toString(), Integer.parseInt(traces().get(3)) < 1024000 - a.length);
            // unlock and discard a.dat: the space grows by its size
            r2.key(KeyEvent.KEYCODE_DPAD_LEFT);
            // runFor(200) gives the LEFT handler time to finish before FIRE asks again.
            r2.runFor(200);
            r2.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r2.until("lock", () -> traces().size() == 6);
            assertEquals("false", traces().get(4));
            // The delta of 64 allows for bookkeeping around the entry. For example, 1022000 before
            // discarding must become a value from 1022936 to 1023064.
            assertEquals(Integer.parseInt(traces().get(3)) + a.length, Integer.parseInt(traces().get(5)), 64);
            r2.pause();

            PlayerRunner r3 = PlayerRunner.start(home, agent);
            // Once discarded, a.dat is no longer kept, so the third start fetches it a second
            // time.
            r3.until("discarded a.dat fetched again", () -> count(requests, "/a.dat") == 2);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theCacheSSLPropertyDecidesWhetherHttpsRepliesMayBeStored() {
        // readUrl marks HTTPS replies no-store unless isCachingSSLData(). No HTTPS fetch can run here
        // (android-all's org.apache.http.conn.ssl.SSLSocketFactory displaces httpclient's), so the
        // test reads the switch that readUrl asks.
        HttpServer server = PlayerRunner.serve("/h.ujb", page("H", 10));
        try {
            // Runs once with CacheSSL unset and once with true; the static switch must follow the
            // props of the player started last.
            for (String cacheSSL : new String[] { null, "true" }) {
                PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/h.ujb"), a -> {
                    if (cacheSSL != null) ((java.util.Properties) fieldValue(a, "props")).setProperty("CacheSSL", cacheSSL);
                });
                r.until("home", () -> r.text("H") != null);
                assertEquals(cacheSSL != null, dalvavan.player.Player.isCachingSSLData());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void propertyBagsStoreAndReadBackAfterARestart() {
        Ujbc u = new Ujbc();
        u.label("exec").loadc("prefs").calls(25, 1).pop()
                .pushb(2).loadc("prefs").calls(31, 2).jmpf("first")
                .pushb(0).loadc("prefs").calls(29, 2).calls(Ujbc.TRACE, 1)
                .pushb(1).loadc("prefs").calls(30, 2).strng(0).calls(Ujbc.TRACE, 1)
                .pushb(1).loadc("prefs").calls(33, 2).pop()
                .pushb(5).pushb(1).loadc("prefs").calls(30, 3).strng(0).calls(Ujbc.TRACE, 1)
                .loadc("prefs").calls(35, 1).pop()
                .loadc("closed").pushb(0).loadc("prefs").calls(29, 3).calls(Ujbc.TRACE, 1)
                .loadc("prefs").calls(34, 1).pop().ret()
                .label("first")
                .loadc("hello").pushb(0).loadc("prefs").calls(26, 3).pop()
                .pushb(7).pushb(1).loadc("prefs").calls(27, 3).pop()
                .pusht().pushb(2).loadc("prefs").calls(28, 3).pop()
                .loadc("prefs").calls(32, 1).strng(2).calls(Ujbc.TRACE, 1).ret();
        u.execute("exec");
        HttpServer server = PlayerRunner.serve("/bag.ujb", u.build());
        try {
            PlayerRunner r1 = PlayerRunner.start(PlayerRunner.url(server, "/bag.ujb"));
            // On the first start, the check on index 2 fails and execution jumps to first, which
            // stores hello, 7 and true and traces the result of the last call as true.
            r1.until("stored", () -> traces().size() == 1);
            assertEquals("true", traces().get(0));
            // The second start of the same URL finds the stored bag and takes the reading path:
            // hello and 7 come back. After one call, index 1 reads as the default 5; after
            // another, index 0 reads as the default closed. After the final call no uie_prefs.upb
            // file may remain.
            PlayerRunner r2 = PlayerRunner.start(PlayerRunner.url(server, "/bag.ujb"));
            r2.until("read back", () -> traces().size() == 5);
            assertEquals(List.of("true", "hello", "7", "5", "closed"), traces());
            assertFalse(r2.app.getFileStreamPath("uie_prefs.upb").exists());
        } finally {
            server.stop(0);
        }
    }

    static byte[] wav(int tag) {
        // A 64-byte buffer that starts with RIFF and carries a tag in its last byte, which the
        // media info provider reads back to tell which sound was played.
        byte[] b = new byte[64];
        System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
        b[63] = (byte) tag;
        return b;
    }

    @Test
    public void soundsPlayThroughTheDeviceAndReportTheirEvents() {
        List<Integer> played = Collections.synchronizedList(new ArrayList<>());
        // The provider is asked about each data source it gets. It reads the file path from the
        // private dataSource field, records byte 63 of that file, and reports a 100 ms sound with
        // no preparation delay so that playback ends.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                Field path = ds.getClass().getDeclaredField("dataSource");
                path.setAccessible(true);
                played.add((int) Files.readAllBytes(new java.io.File((String) path.get(ds)).toPath())[63]);
            } catch (ReflectiveOperationException | java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT);
        u.label("exec").pushb(1).store(s).ret();
        u.execute("exec");
        u.label("s1").loadc("one.wav").ret();
        u.label("s2").loadc("two.wav").ret();
        u.label("box").pushb(0).pushb(0).pushb(1).pushb(1).ret();
        u.label("playing").loadc("playing").calls(Ujbc.TRACE, 1).ret();
        u.label("stopped").loadc("stopped").calls(Ujbc.TRACE, 1).ret();
        Ujbc.State st = u.state(s, 1);
        // Events 4 and 5 on the box trace playing and stopped, and the state has two play entries,
        // one for s1 and one for s2.
        st.el(Ujbc.BOX, -1, 0x0F, "box").on(4, "playing").on(5, "stopped");
        st.play(0, 1, "s1").play(0, 1, "s2");
        HttpServer server = PlayerRunner.serve("/snd.ujb", u.build(), "/one.wav", wav(1), "/two.wav", wav(2));
        try {
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/snd.ujb"));
            // Each sound must report both events. played is sorted because the two sounds may be
            // handed over in either order.
            r.until("both played", () -> Collections.frequency(traces(), "stopped") == 2);
            assertEquals(2, Collections.frequency(traces(), "playing"));
            assertEquals(List.of(1, 2), played.stream().sorted().toList());
        } finally {
            server.stop(0);
        }
    }

    static byte[] image(int color, Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    @Test
    public void showsPngJpegDrawableByNameAndALateImage() throws Exception {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT);
        u.label("exec").pushb(1).store(s).ret();
        u.execute("exec");
        // Four 40x40 images sit at x 10, 70, 130 and 190, y 40. The pixels checked at x 30, 90,
        // 150 and 210, y 60, are their centres.
        String[] urls = { "p.png", "j.jpg", "list_tile.9.png", "late.png" };
        Ujbc.State st = u.state(s, 1);
        for (int i = 0; i < urls.length; i++) {
            u.label("i" + i).loadc(urls[i]).push(10 + 60 * i).pushb(40).pushb(40).pushb(40).ret();
            st.el(Ujbc.IMAGE, -1, 0x79, "i" + i);
        }
        byte[] late = image(Color.BLUE, Bitmap.CompressFormat.PNG);
        HttpServer server = PlayerRunner.serve("/img.ujb", u.build(), "/p.png", image(Color.GREEN, Bitmap.CompressFormat.PNG),
                "/j.jpg", image(Color.RED, Bitmap.CompressFormat.JPEG), "/list_tile.9.png", image(Color.BLACK, Bitmap.CompressFormat.PNG));
        // late.png is answered only after 700 ms, so the player must draw that image after the
        // rest of the screen is already up.
        server.createContext("/late.png", x -> {
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            x.sendResponseHeaders(200, late.length);
            x.getResponseBody().write(late);
            x.close();
        });
        try {
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/img.ujb"));
            // JPEG is lossy, so red is only required to exceed 240 instead of matching exactly.
            r.until("png and jpeg", () -> r.pixel(30, 60) == Color.GREEN && Color.red(r.pixel(90, 60)) > 240);
            // the nine-patch resource of that name is drawn stretched, not the served bytes
            r.until("nine-patch by name", () -> r.pixel(150, 60) == Color.rgb(208, 216, 224));
            r.until("late image", () -> r.pixel(210, 60) == Color.BLUE);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void browsesDialsTracesAndGivesDeviceProperties() {
        Ujbc u = new Ujbc();
        // exec asks the player to browse page.html and dial 5551234, then traces five device
        // values and a boolean. These are matched below against the frame size, the density, the
        // locale, the Android release and true.
        u.label("exec").loadc("page.html").calls(21, 1).loadc("5551234").calls(22, 1)
                .pushb(0).calls(15, 1).strng(0).calls(Ujbc.TRACE, 1)
                .pushb(1).calls(15, 1).strng(0).calls(Ujbc.TRACE, 1)
                .pushb(25).calls(15, 1).strng(0).calls(Ujbc.TRACE, 1)
                .pushb(0).calls(16, 1).calls(Ujbc.TRACE, 1)
                .pushb(100).calls(16, 1).calls(Ujbc.TRACE, 1)
                .pushb(1).calls(20, 1).strng(2).calls(Ujbc.TRACE, 1).ret();
        u.execute("exec");
        HttpServer server = PlayerRunner.serve("/dev.ujb", u.build());
        try {
            String url = PlayerRunner.url(server, "/dev.ujb");
            PlayerRunner r = PlayerRunner.start(url);
            r.until("traces", () -> traces().size() == 6);
            // started activities come back latest first
            Intent dial = shadowOf(r.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(Uri.parse("tel:5551234"), dial.getData());
            Intent browse = shadowOf(r.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            // The relative page.html is resolved against the application's own URL.
            assertEquals(Uri.parse(url.replace("dev.ujb", "page.html")), browse.getData());
            View player = r.app.getFrame();
            android.util.DisplayMetrics dm = r.app.getResources().getDisplayMetrics();
            assertEquals(List.of("" + player.getWidth(), "" + player.getHeight(), "" + dm.densityDpi,
                    java.util.Locale.getDefault().getLanguage() + "-" + java.util.Locale.getDefault().getCountry(),
                    "Android " + android.os.Build.VERSION.RELEASE, "true"), traces());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void softResetEndsTheProcessOnlyInTheBackground() {
        // The service is created directly and registered for binding, so the start request sent by
        // the player can be read from the shadow application.
        SoftResetService service = Robolectric.setupService(SoftResetService.class);
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, SoftResetService.class), service.onBind(null));
        HttpServer server = PlayerRunner.serve("/h.ujb", page("H", 10));
        try {
            // softreset_time_since_launch set to 0 makes the launch limit already passed by the
            // first check.
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/h.ujb"), app -> {
                ((java.util.Properties) fieldValue(app, "props")).setProperty("softreset_time_since_launch", "0");
            });
            r.until("home", () -> r.text("H") != null);
            Intent started = shadowOf(application).getNextStartedService();
            assertEquals(0L, started.getSerializableExtra("softreset_time_since_launch"));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // The alarm repeats every 1000 ms and carries the tick intent that is handed to the
            // service below.
            assertEquals(1000, alarm.getIntervalMs());
            Intent tick = shadowOf(alarm.operation).getSavedIntent();
            int pid = android.os.Process.myPid();
            // The first intent records the launch. The main looper is then advanced 1.1 s so that
            // at least one whole second has passed.
            service.onHandleIntent(started);
            // the launch limit (0 minutes, whole seconds) has passed, but the app is in the foreground
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
            service.onHandleIntent(tick);
            // While the player is in the foreground the tick must not kill the process; after
            // pause the same tick must.
            assertFalse(ShadowProcess.wasKilled(pid));
            r.pause();
            service.onHandleIntent(tick);
            assertTrue(ShadowProcess.wasKilled(pid));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pauseSuspendsTheWorkerAndDelayedTransitionsKeepTheirTime() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT);
        u.label("exec").pushb(1).store(s).ret();
        u.execute("exec");
        u.label("delay").push(1500).ret();
        u.label("next").pushb(2).store(s).ret();
        u.label("done").loadc("done").pushb(10).pushb(10).ret();
        u.label("wait").loadc("wait").pushb(10).pushb(10).ret();
        u.state(s, 1).exec("delay", "next").el(Ujbc.LABEL, -1, 0x07, "wait");
        u.state(s, 2).el(Ujbc.LABEL, -1, 0x07, "done");
        HttpServer server = PlayerRunner.serve("/d.ujb", u.build());
        try {
            long started = System.currentTimeMillis();
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/d.ujb"));
            r.until("waiting", () -> r.text("wait") != null);
            long shown = System.currentTimeMillis();
            r.runFor(500);
            r.pause();
            long paused = System.currentTimeMillis();
            // Sleeping 2000 ms, longer than the whole 1500 ms delay, shows that the delay was
            // held. step runs the player once, and wait must still be on screen.
            sleep(2000);
            r.step();
            assertNotNull(r.text("wait"));
            r.resume();
            long resumed = System.currentTimeMillis();
            r.until("done", () -> r.text("done") != null);
            // the delay ran before the pause for at least paused - shown and at most paused - started
            long rest = System.currentTimeMillis() - resumed;
            // Example: with started 0, shown 300 and paused 800, the delay had run 500 to 800 ms,
            // so rest must lie between 1500 - 800 - 50 = 650 and 1500 - 500 + 400 = 1400.
            assertTrue("rest " + rest, rest >= 1500 - (paused - started) - 50 && rest <= 1500 - (paused - shown) + 400);
        } finally {
            server.stop(0);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void encryptAndDecryptGiveBackTheData() throws Exception {
        HttpServer server = PlayerRunner.serve("/h.ujb", page("H", 10));
        try {
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/h.ujb"));
            // The text includes ü so that the round trip also covers a character outside ASCII,
            // and the encrypted form must differ from the clear text.
            String secret = r.app.encrypt("key", "clear text ü");
            assertNotEquals("clear text ü", secret);
            assertEquals("clear text ü", r.app.decrypt("key", secret));
        } finally {
            server.stop(0);
        }
    }
}
