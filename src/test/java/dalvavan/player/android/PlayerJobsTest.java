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
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLog;

import testutil.PlayerRunner;
import testutil.Ujbc;

/** The player's jobs beyond one screen, each run by a hand-made application from PlayerApp's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayerJobsTest.ShadowStoppedPlayerApp.class, instrumentedPackages = "dalvavan.player.android")
public class PlayerJobsTest {

    /** notifyStopped ends the process; here it only records that the player stopped. */
    @Implements(PlayerApp.class)
    public static class ShadowStoppedPlayerApp extends ShadowActivityGroup {
        static volatile boolean stopped;

        @Implementation
        public void notifyStopped() {
            stopped = true;
        }
    }

    /** The TRACE messages logged so far. */
    static List<String> traces() {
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
        u.label("box").pushb(0).pushb(0).pushb(1).pushb(1).ret();
        Ujbc.State st = u.state(s, 1);
        st.el(Ujbc.LABEL, -1, 0x07, "label");
        for (int i = 0; i < accelsAndHandlers.length; i += 2) {
            u.label("accel" + i).loadc((String) accelsAndHandlers[i]).ret();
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
        return u -> u.loadc(message).calls(Ujbc.TRACE, 1);
    }

    @Test
    public void navigatesLoadReplacePartitionsBackAndQuits() {
        HttpServer server = PlayerRunner.serve(
                "/h.ujb", page("H", 10, "FIRE", (Consumer<Ujbc>) u -> u.loadc("b.ujb").calls(6, 1), "UNLOAD", trace("unload H")),
                "/b.ujb", page("B", 10, "FIRE", (Consumer<Ujbc>) u -> u.loadc("c.ujb").calls(8, 1), "UNLOAD", trace("unload B")),
                "/c.ujb", page("C", 10, "FIRE", (Consumer<Ujbc>) u -> u.loadc("p.ujb").loadc("p").calls(9, 2),
                        "LEFT", (Consumer<Ujbc>) u -> u.loadc("p").calls(10, 1),
                        "DOWN", (Consumer<Ujbc>) u -> u.calls(7, 0), "UNLOAD", trace("unload C")),
                "/p.ujb", page("P", 60, "UP", (Consumer<Ujbc>) u -> u.calls(11, 0)));
        try {
            ShadowStoppedPlayerApp.stopped = false;
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/h.ujb"));
            r.until("home", () -> r.text("H") != null);
            r.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r.until("load", () -> r.text("B") != null && r.text("H") == null);
            r.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r.until("replace", () -> r.text("C") != null && r.text("B") == null);
            r.key(KeyEvent.KEYCODE_DPAD_CENTER);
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
            assertEquals(List.of("unload H", "unload B", "unload C"), traces());
            // F1 from the menu with no handler and an empty history quits
            RoboMenuItem f1 = new RoboMenuItem(1);
            f1.setGroupId(1);
            r.app.onOptionsItemSelected(f1);
            r.until("quit", () -> ShadowStoppedPlayerApp.stopped);
            assertEquals(List.of("unload H", "unload B", "unload C", "unload H"), traces());
        } finally {
            server.stop(0);
        }
    }

    /** Position of a view relative to the player's frame. */
    static int[] position(View v, View frame) {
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
        u.label("edit").pushb(v).pushb(10).pushb(20).pushb(100).loadc("Name").ret();
        u.label("medit").pushb(w).pushb(20).push(300).push(200).pushb(80).loadc("Notes").ret();
        u.label("box").pushb(0).pushb(0).pushb(1).pushb(1).ret();
        u.label("f2").loadc("F2").ret();
        u.label("f1").loadc("F1").ret();
        u.label("commit").loadv(v).loadc("committed ").calls(Ujbc.STRCAT, 2).calls(Ujbc.TRACE, 1)
                .clear(s).pushb(2).store(s).ret();
        u.label("cancel").loadv(w).loadc("cancelled ").calls(Ujbc.STRCAT, 2).calls(Ujbc.TRACE, 1).ret();
        Ujbc.State one = u.state(s, 1);
        one.el(Ujbc.BOX, -1, 0x0F, "parent");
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
            r.key(KeyEvent.KEYCODE_ENTER);
            r.until("commit", () -> traces().contains("committed new text"));
            r.until("multi-line editor", () -> r.app.editor != null && r.app.editor != single && r.app.editor.isAttachedToWindow());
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
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            String inm = x.getRequestHeaders().getFirst("If-None-Match");
            requests.add(path + " " + inm + " " + x.getRequestHeaders().getFirst("Cookie") + " "
                    + x.getRequestHeaders().getFirst("User-Agent") + " " + x.getRequestHeaders().getFirst("x-ujinn-devcap"));
            Object[] page = pages.get(path);
            if (page == null) {
                x.sendResponseHeaders(404, -1);
            } else if (inm != null && inm.equals(page[1])) {
                x.getResponseHeaders().add("ETag", (String) page[1]);
                x.sendResponseHeaders(304, -1);
            } else {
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
        u.label("exec").loadc("a.dat").calls(12, 1).loadc("n.dat").calls(12, 1).pushb(1).store(s).ret();
        u.execute("exec");
        u.label("box").pushb(0).pushb(0).pushb(1).pushb(1).ret();
        u.label("fire").loadc("FIRE").ret();
        u.label("left").loadc("LEFT").ret();
        u.label("lock").loadc("a.dat").instance("uie_PCache", "uie_IPCache").callc(2, 1).strng(2).calls(Ujbc.TRACE, 1)
                .instance("uie_PCache", "uie_IPCache").callc(4, 0).strng(0).calls(Ujbc.TRACE, 1).ret();
        u.label("discard").loadc("a.dat").instance("uie_PCache", "uie_IPCache").callc(3, 1)
                .loadc("a.dat").calls(23, 1).ret();
        Ujbc.State st = u.state(s, 1);
        st.el(Ujbc.BOX, -1, 0x0F, "box").on(Ujbc.SELECT, "fire", 1, "lock");
        st.el(Ujbc.BOX, -1, 0x0F, "box").on(Ujbc.SELECT, "left", 1, "discard");
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        byte[] a = new byte[1000];
        Map<String, Object[]> pages = Map.of(
                "/j3.ujb", new Object[] { u.build(), "\"h1\"", "no-cache" },
                "/a.dat", new Object[] { a, null, "max-age=3600" },
                "/n.dat", new Object[] { new byte[10], null, "no-store" });
        HttpServer server = recordingServer(requests, pages);
        String home = PlayerRunner.url(server, "/j3.ujb");
        Consumer<PlayerApp> agent = app -> setField(app, "userAgent", "JobsTest/1");
        try {
            PlayerRunner r1 = PlayerRunner.start(home, agent);
            r1.until("prefetches", () -> count(requests, "/a.dat") == 1 && count(requests, "/n.dat") == 1);
            for (String q : requests.subList(1, 3)) {
                assertTrue(q, q.contains(" sid=42 JobsTest/1 "));
                assertTrue(q, q.split(" ")[4].matches("\\d+,\\d+,true,16"));
            }
            r1.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r1.until("lock", () -> traces().size() == 2);
            List<String> first = traces();
            r1.pause();

            // restart: the home page is revalidated with its ETag (304), a.dat comes from the
            // scratchpad, n.dat (no-store) is fetched again
            PlayerRunner r2 = PlayerRunner.start(home, agent);
            r2.until("prefetches", () -> count(requests, "/n.dat") == 2);
            assertTrue(requests.toString(), requests.contains("/j3.ujb \"h1\" sid=42 JobsTest/1 " + requests.get(0).split(" ")[4]));
            assertEquals(1, count(requests, "/a.dat"));
            r2.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r2.until("lock", () -> traces().size() == 4);
            assertEquals("true", first.get(0));
            assertEquals("true", traces().get(2));
            assertTrue(traces().toString(), Integer.parseInt(traces().get(3)) < 1024000 - a.length);
            // unlock and discard a.dat: the space grows by its size
            r2.key(KeyEvent.KEYCODE_DPAD_LEFT);
            r2.runFor(200);
            r2.key(KeyEvent.KEYCODE_DPAD_CENTER);
            r2.until("lock", () -> traces().size() == 6);
            assertEquals("false", traces().get(4));
            assertEquals(Integer.parseInt(traces().get(3)) + a.length, Integer.parseInt(traces().get(5)), 64);
            r2.pause();

            PlayerRunner r3 = PlayerRunner.start(home, agent);
            r3.until("discarded a.dat fetched again", () -> count(requests, "/a.dat") == 2);
        } finally {
            server.stop(0);
        }
    }
}
