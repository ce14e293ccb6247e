/*
 * Starts PlayerApp on small bytecode applications built with Ujbc and checks what the player does
 * with them: loading and refusing files, drawing elements, keys and the options menu, taps and
 * pointer events, delayed state changes, native and bytecode components, functions and templates.
 * run serves the built bytes from a local HttpServer and starts the player through PlayerRunner,
 * and tests then wait on screen text, pixels, toasts or the menu. The helpers ints, show and
 * screen emit code fragments shared by several applications. The server field keeps the current
 * test's server so that stopServer can shut it down afterwards.
 */
package dalvavan.player.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import testutil.PlayerRunner;
import testutil.Ujbc;

/**
 * The jobs of starting PlayerApp and running an application: start, display, keys, touch,
 * states, components, functions and templates. Each application is hand-made with Ujbc; state 1
 * of state variable s shows string variable out as a label at 10,10, and "show" code re-enters
 * state 1 so that the label shows the new value.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerAppTest {
    private HttpServer server;

    @After
    public void stopServer() {
        // The null check covers tests that never serve anything; stop(0) closes the server without
        // waiting for exchanges still in progress.
        if (server != null) server.stop(0);
    }

    /** Pushes int values (PUSHB for small ones). */
    static Ujbc ints(Ujbc u, int... values) {
        // Values in -128..127 take the one-byte PUSHB form, so 20 goes through pushb. 200, and
        // colours such as 0xFF000000 (a negative int far below -128), take the full push.
        for (int v : values) {
            if (v >= -128 && v < 128) u.pushb(v); else u.push(v);
        }
        return u;
    }

    /** Code that shows the string on top of the stack in the label: STORE out, re-enter state 1. */
    static Ujbc show(Ujbc u, int s, int out) {
        // The string must already be on the stack for store(out). s is cleared before 1 is stored
        // so that state 1 is entered anew even though s already held 1, and that re-entry is what
        // makes the label code read the new value of out.
        return u.store(out).clear(s).pushb(1).store(s);
    }

    /** State 1 of s with the label of out at 10,10; execution starts by showing "start". */
    static Ujbc.State screen(Ujbc u, int s, int out) {
        // The exec entry pushes the constant start and falls into the show code, so the first
        // screen reads start. execute registers this label as the code run when the application
        // starts.
        show(u.label("exec").loadc("start"), s, out).ret();
        u.execute("exec");
        // The label element's code returns the text, then x 10 and y 10.
        u.label("outLabel").loadv(out).pushb(10).pushb(10).ret();
        // The returned State lets callers add more elements to the same state 1, as the key, touch
        // and component tests do.
        Ujbc.State st = u.state(s, 1);
        st.el(Ujbc.LABEL, -1, 0x07, "outLabel");
        return st;
    }

    /**
     * Builds the path-and-body list for PlayerRunner.serve with the application first at /app.ujb,
     * followed by any extra pairs such as /pic.png and its bytes. It then starts the player on the
     * application's URL.
     */
    private PlayerRunner run(byte[] app, Object... more) {
        Object[] paths = new Object[more.length + 2];
        paths[0] = "/app.ujb";
        paths[1] = app;
        System.arraycopy(more, 0, paths, 2, more.length);
        server = PlayerRunner.serve(paths);
        return PlayerRunner.start(PlayerRunner.url(server, "/app.ujb"));
    }

    private static void waitText(PlayerRunner r, String text) {
        // The first argument to until describes the awaited condition by quoting the expected
        // text.
        r.until("\"" + text + "\" on the screen", () -> r.text(text) != null);
    }

    // ---- 1. start ----

    @Test
    public void startsTheHomeApplicationFromTheAssets() {
        // uieplayer.properties names http://localhost/home.ujb; the asset home.ujb answers for it
        PlayerRunner r = PlayerRunner.start(null);
        // The box colour checked here comes from the asset application, since this test serves
        // nothing.
        waitText(r, "Hello");
        PlayerRunner.Shown box = r.kind("BoxElement").get(0);
        assertEquals(0xFF3366CC, box.centrePixel());
    }

    @Test
    public void refusesAFileThatIsNotUjbcAndShowsTheError() {
        // An HTML body is served where bytecode is expected; the toast must name the URL that
        // failed, and nothing may be drawn.
        PlayerRunner r = run("<html>not an application</html>".getBytes(StandardCharsets.UTF_8));
        r.until("an error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(PlayerRunner.url(server, "/app.ujb")));
        assertTrue(r.screen().isEmpty());
    }

    @Test
    public void refusesAUjbcFileWithABadHeaderAndRunsNothing() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT), out = u.var(Ujbc.STR);
        screen(u, s, out);
        byte[] app = u.build();
        // Only this one byte is changed after build, so the rest of the file is well formed and
        // the refusal can come only from the header check. The toast must start with Load Error.
        app[4] = 9; // major version
        PlayerRunner r = run(app);
        r.until("an error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Load Error"));
        assertTrue(r.screen().isEmpty());
    }

    // ---- 2. display ----

    @Test
    public void showsElementsWithTheirPositionsSizesAndColours() throws Exception {
        // An 8x8 all-green PNG is served as /pic.png so that the image element's centre pixel can
        // be compared exactly with Color.GREEN.
        Bitmap png = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.GREEN);
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, pngBytes);

        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT);
        u.label("exec").pushb(1).store(s).ret();
        u.execute("exec");
        // The box code returns x, y, width, height and two colours. The test later expects
        // 0xFF3366CC at the centre and another colour on the left edge at 20,90, so the second
        // colour is the fill and the first is the border.
        ints(u.label("box"), 20, 40, 200, 100, 0xFF000000, 0xFF3366CC).ret();
        ints(u.label("label").loadc("Hi"), 30, 150, 0xFFFF0000).ret();
        ints(u.label("mlabel").loadc("one two three"), 30, 200, 100, 60, 0xFF0000FF, 0xFFFFFF00).ret();
        ints(u.label("image").loadc("/pic.png"), 300, 40, 40, 40).ret();
        ints(u.label("oval"), 300, 100, 60, 30, 0xFF000000, 0xFFFF00FF).ret();
        // The polyline runs from 10,300 to 110,300 and then down to 110,350 with width 3. The
        // checks at 60,300 and 110,325 fall on the middle of each segment.
        ints(u.label("line"), 10, 300, 110, 300, 110, 350, 3, 0xFF00FF00).ret();
        // The polygon is a triangle with corners 200,300, 260,300 and 230,360. The point 230,320
        // lies inside it, where the fill 0xFF00FFFF is expected.
        ints(u.label("polygon"), 200, 300, 260, 300, 230, 360, 3, 0xFF000000, 0xFF00FFFF).ret();
        // The trailing true from pusht, together with the 0x7F mask, is what sets this box apart
        // from child, which the checks below treat as clipped by it.
        ints(u.label("clip"), 300, 400, 50, 50, 0xFF000000, 0xFFFFFFFF).pusht().ret();
        ints(u.label("child"), 10, 10, 100, 20, 0xFFFF0000, 0xFFFF0000).ret();
        Ujbc.State st = u.state(s, 1);
        st.el(Ujbc.BOX, -1, 0x3F, "box");
        st.el(Ujbc.LABEL, -1, 0x0F, "label");
        st.el(Ujbc.MLABEL, -1, 0x7F, "mlabel");
        st.el(Ujbc.IMAGE, -1, 0x79, "image");
        st.el(Ujbc.OVAL, -1, 0x3F, "oval");
        st.el(Ujbc.POLYLINE, -1, 0x03, "line");
        st.el(Ujbc.POLYGON, -1, 0x07, "polygon");
        // next() gives the index that the following element will receive, so clip holds this box's
        // index and child can name it as parent instead of -1.
        int clip = st.next();
        st.el(Ujbc.BOX, -1, 0x7F, "clip");
        // The child's 10,10 is an offset from the clip box at 300,400, so it starts at 310,410.
        st.el(Ujbc.BOX, clip, 0x3F, "child");
        PlayerRunner r = run(u.build(), "/pic.png", pngBytes.toByteArray());
        // The image comes from a separate fetch, so the test waits for its green centre at 320,60
        // before making the assertions below.
        r.until("the image", () -> r.pixel(320, 60) == Color.GREEN);

        assertShown(r.kind("BoxElement").get(0), 20, 40, 200, 100, 0xFF3366CC);
        assertNotEquals(0xFF3366CC, r.pixel(20, 90)); // border
        PlayerRunner.Shown label = r.text("Hi");
        assertEquals(30, label.x());
        assertEquals(150, label.y());
        assertEquals(0xFFFF0000, (int) label.textColor());
        PlayerRunner.Shown mlabel = r.text("one two three");
        // On the multi-line label the first colour is the text colour and the second is the
        // background seen at its centre.
        assertShown(mlabel, 30, 200, 100, 60, 0xFFFFFF00);
        assertEquals(0xFF0000FF, (int) mlabel.textColor());
        assertShown(r.kind("ImageElement").get(0), 300, 40, 40, 40, Color.GREEN);
        assertShown(r.kind("OvalElement").get(0), 300, 100, 60, 30, 0xFFFF00FF);
        assertGreen(r.pixel(60, 300)); // polyline
        assertGreen(r.pixel(110, 325));
        assertEquals(0xFF00FFFF, r.pixel(230, 320)); // polygon
        // the red child box reaches x 410 but its clipping parent ends at 350
        assertEquals(Color.RED, r.pixel(340, 420));
        assertNotEquals(Color.RED, r.pixel(370, 420));
    }

    private static void assertGreen(int pixel) {
        // Allows for anti-aliased shades: a pixel counts as green when its green channel is more
        // than twice both red and blue. For example, 0xFF20A010 passes because 160 > 64 and 160 >
        // 32.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 2 * Color.red(pixel) && Color.green(pixel) > 2 * Color.blue(pixel));
    }

    private static void assertShown(PlayerRunner.Shown s, int x, int y, int w, int h, int centre) {
        // Compares one formatted string so that a failure shows position, size and centre colour
        // together, for example 20,40 200x100 #ff3366cc.
        assertEquals(s.toString(), x + "," + y + " " + w + "x" + h + " #" + Integer.toHexString(centre),
                s.x() + "," + s.y() + " " + s.w() + "x" + s.h() + " #" + Integer.toHexString(s.centrePixel()));
    }

    // ---- 3. keys ----

    @Test
    public void keysRunTheHandlerWhoseAcceleratorMatchesAndTheMenuShowsSoftKeys() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT), out = u.var(Ujbc.STR);
        Ujbc.State st = screen(u, s, out);
        u.label("fire").loadc("FIRE").ret();
        u.label("five").loadc("5").ret();
        u.label("f1").loadc("F1").ret();
        u.label("f2").loadc("F2").ret();
        u.label("f1Label").loadc("Menu one").ret();
        u.label("f2Label").loadc("Menu two").ret();
        show(u.label("onFire").loadc("fire"), s, out).ret();
        show(u.label("onFive").loadc("five"), s, out).ret();
        show(u.label("onF1").loadc("one"), s, out).ret();
        show(u.label("onF2").loadc("two"), s, out).ret();
        // Elements with no code and mask 0 only carry a SELECT handler. on(SELECT, accel, 1,
        // handler) ties the handler to the key name returned by the accelerator label, such as
        // FIRE or 5.
        st.el(Ujbc.BOX, -1, 0, null).on(Ujbc.SELECT, "fire", 1, "onFire");
        st.el(Ujbc.BOX, -1, 0, null).on(Ujbc.SELECT, "five", 1, "onFive");
        // FN elements bound to F1 and F2 become menu soft keys, and their label code supplies the
        // item titles.
        st.el(Ujbc.FN, -1, 0x01, "f1Label").on(Ujbc.SELECT, "f1", 1, "onF1");
        st.el(Ujbc.FN, -1, 0x01, "f2Label").on(Ujbc.SELECT, "f2", 1, "onF2");
        PlayerRunner r = run(u.build());
        waitText(r, "start");

        // DPAD_CENTER matches the FIRE accelerator and KEYCODE_5 matches 5; each handler replaces
        // the label text.
        r.key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitText(r, "fire");
        r.key(KeyEvent.KEYCODE_5);
        waitText(r, "five");

        Menu menu = new RoboMenu(r.app);
        assertTrue(r.app.onPrepareOptionsMenu(menu));
        // The menu lists the soft keys in reverse order: item 0 is F2 (Menu two) and item 1 is F1
        // (Menu one), so selecting item 0 must show two.
        assertEquals(2, menu.size());
        assertEquals("Menu one", menu.getItem(1).getTitle().toString());
        assertEquals("Menu two", menu.getItem(0).getTitle().toString());
        r.app.onOptionsItemSelected(menu.getItem(0));
        r.settle();
        waitText(r, "two");
        r.app.onOptionsItemSelected(menu.getItem(1));
        r.settle();
        waitText(r, "one");
    }

    // ---- 4. touch ----

    @Test
    public void aTapRunsTheSelectHandlerAndPointerEventsReachPointerHandlers() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT), out = u.var(Ujbc.STR), log = u.var(Ujbc.STR);
        Ujbc.State st = screen(u, s, out);
        // button covers 100..200 by 100..150 and receives SELECT; pad covers 100..300 by 300..500
        // and receives pointer events. The tap at 150,120 falls inside button only.
        ints(u.label("button"), 100, 100, 100, 50, 0xFF000000, 0xFF00FF00).ret();
        ints(u.label("pad"), 100, 300, 200, 200, 0xFF000000, 0xFF0000FF).ret();
        show(u.label("onTap").loadc("tapped"), s, out).ret();
        // log += " " type "@" x "," y, from the pointer event type (10) and position (11, 12);
        // shown when the pointer is up (type 1)
        u.label("onPointer").pushb(12).calls(Ujbc.GET_INT_PROP, 1).strng(Ujbc.INT).loadc(",")
                .pushb(11).calls(Ujbc.GET_INT_PROP, 1).strng(Ujbc.INT).loadc("@")
                .pushb(10).calls(Ujbc.GET_INT_PROP, 1).strng(Ujbc.INT).loadc(" ").loadv(log).calls(Ujbc.STRCAT, 7)
                .store(log)
                .pushb(1).pushb(10).calls(Ujbc.GET_INT_PROP, 1).op(0x20).jmpf("notUp").loadv(log);
        // show is appended with no value of its own, so the loadv(log) just before it is what gets
        // shown. The notUp label placed after it lets the jump skip the show entirely.
        show(u, s, out).label("notUp").ret();
        st.el(Ujbc.BOX, -1, 0x3F, "button").on(Ujbc.SELECT, "onTap");
        st.el(Ujbc.BOX, -1, 0x3F, "pad").on(Ujbc.POINTER, "onPointer");
        PlayerRunner r = run(u.build());
        waitText(r, "start");

        r.tap(150, 120);
        waitText(r, "tapped");

        // The pad spans x 100..300. Down at 110,310 logs type 0; the move to 150,320 stays inside
        // and logs nothing; 350 is past the right edge and logs 3; coming back to 160,330 logs 2;
        // the up logs 1 and shows the log. Each entry starts with a space, which is why the
        // expected text does too.
        r.touch(MotionEvent.ACTION_DOWN, 110, 310);
        r.touch(MotionEvent.ACTION_MOVE, 150, 320); // within the pad: no event
        r.touch(MotionEvent.ACTION_MOVE, 350, 320); // leaves (3)
        r.touch(MotionEvent.ACTION_MOVE, 160, 330); // enters (2)
        r.touch(MotionEvent.ACTION_UP, 170, 340);
        waitText(r, " 0@110,310 3@350,320 2@160,330 1@170,340");
    }

    @Test
    public void aDelayedTransitionAfterAPointerEventGetsNoEventData() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT), out = u.var(Ujbc.STR);
        Ujbc.State st = screen(u, s, out);
        ints(u.label("pad"), 100, 300, 200, 200, 0xFF000000, 0xFF0000FF).ret();
        // A pointer event on the pad moves to state 2. Its exec entry waits 50 (delay) and then
        // runs onTwo, which asks for event string data 0. The label must read exactly data:, with
        // nothing appended, because the delayed transition carries no event.
        u.label("toTwo").pushb(2).store(s).ret();
        u.label("delay").pushb(50).ret();
        u.label("onTwo").pushb(0).calls(Ujbc.GET_STR_EVENT_DATA, 1).loadc("data:").calls(Ujbc.STRCAT, 2);
        show(u, s, out).ret();
        st.el(Ujbc.BOX, -1, 0x3F, "pad").on(Ujbc.POINTER, "toTwo");
        u.state(s, 2).exec("delay", "onTwo");
        PlayerRunner r = run(u.build());
        waitText(r, "start");
        r.touch(MotionEvent.ACTION_DOWN, 110, 310);
        waitText(r, "data:");
    }

    // ---- 5. states ----

    @Test
    public void storingAStateVariableSwapsTheDisplayAndADelayedTransitionFires() {
        // A 600 ms delay is long enough for the elapsed-time check below to tell a fired delay
        // apart from an immediate switch.
        Ujbc u = oneThenTwoAfter(600);
        long started = System.currentTimeMillis();
        PlayerRunner r = run(u.build());
        waitText(r, "one");
        assertNull(r.text("two"));

        waitText(r, "two");
        assertTrue(System.currentTimeMillis() - started >= 600);
        assertNull(r.text("one"));
    }

    /** State 1 shows "one" and moves to state 2, which shows "two", after delayMs. */
    private static Ujbc oneThenTwoAfter(int delayMs) {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT);
        u.label("exec").pushb(1).store(s).ret();
        u.execute("exec");
        u.label("one").loadc("one").ret();
        u.label("two").loadc("two").ret();
        // push rather than pushb, because delays such as 300 or 600 don't fit in a byte.
        u.label("delay").push(delayMs).ret();
        u.label("toTwo").pushb(2).store(s).ret();
        // exec(delay, toTwo) arranges the timed transition: the delay code returns milliseconds,
        // and toTwo then stores 2 into s.
        u.state(s, 1).exec("delay", "toTwo").el(Ujbc.LABEL, -1, 0x01, "one");
        u.state(s, 2).el(Ujbc.LABEL, -1, 0x01, "two");
        return u;
    }

    @Test
    public void aRepaintThatDrawsNothingDoesNotStopTheApplication() {
        Ujbc u = oneThenTwoAfter(300);
        // Served directly instead of through run because this start needs the extra hook that
        // hides the view before anything draws.
        server = PlayerRunner.serve("/app.ujb", u.build());
        // the player's own view (the frame's first child) is hidden, so its invalidates draw nothing
        PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/app.ujb"),
                a -> a.getFrame().getChildAt(0).setVisibility(android.view.View.INVISIBLE));
        // Reaching two shows that the delayed transition still ran even though every repaint drew
        // nothing.
        waitText(r, "two");
    }

    // ---- 6. components ----

    @Test
    public void callcCallsNativeComponentsAndPushesTheirResults() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT), out = u.var(Ujbc.STR);
        Ujbc.State st = screen(u, s, out);
        u.label("fire").loadc("FIRE").ret();
        // uie_IStrings.toUpperCase("abc") + " " + uie_ISystem.isAirplaneModeOn()
        u.label("call").instance("uie_System", "uie_ISystem").callc(9, 0).strng(Ujbc.BOOL).loadc(" ")
                .loadc("abc").instance("uie_Strings", "uie_IStrings").callc(3, 1).calls(Ujbc.STRCAT, 3);
        // STRCAT of 3 joins from the top of the stack down. The upper-cased abc comes first, then
        // the space, then the boolean turned into a string, giving ABC false.
        show(u, s, out).ret();
        st.el(Ujbc.BOX, -1, 0, null).on(Ujbc.SELECT, "fire", 1, "call");
        PlayerRunner r = run(u.build());
        waitText(r, "start");
        r.key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitText(r, "ABC false");
    }

    @Test
    public void aUjmlComponentFactoryCreatesAnInstanceWhoseEventReachesTheHandler() {
        // the component: interface uie_ICounter with function 0 that fires event 0 ("ping") and returns "pong"
        Ujbc c = new Ujbc();
        // The component's init entry only returns. The ping function is exposed as function 0 of
        // uie_ICounter, and its bytes are served as /counter.ujb.
        c.label("init").ret().execute("init");
        c.label("ping").loadc("ping").fire(0, 1, 0).loadc("pong").ret();
        c.function("ping");
        c.iface("uie_ICounter", 1, 0);

        Ujbc u = new Ujbc();
        // factory set to 1 creates the factory element, whose RES_OK runs loaded. loaded creates
        // the instance, stores it in h and sets events to 1 before calling h's function 0. That
        // way the state binding component event 0 is active when ping fires, and the returned pong
        // goes through show.
        int s = u.stateVar(Ujbc.INT), events = u.stateVar(Ujbc.INT), factory = u.stateVar(Ujbc.INT);
        int out = u.var(Ujbc.STR), out2 = u.var(Ujbc.STR), h = u.var(Ujbc.HANDLE);
        u.label("factoryArgs").loadc("/counter.ujb").loadc("Counter").ret();
        // once the factory has loaded: h = new Counter; bind its events; out = h.ping()
        u.label("loaded").instance("Counter", "uie_ICounter").store(h).pushb(1).store(events)
                .loadv(h).callc(0, 0);
        show(u, s, out).ret();
        u.label("instance").loadv(h).ret();
        u.label("out2Label").loadv(out2).pushb(10).pushb(50).ret();
        Ujbc.State st = screen(u, s, out);
        st.el(Ujbc.LABEL, -1, 0x07, "out2Label");
        // onComponentEvent returns the variable indexes that receive the event's arguments; here
        // there is one string, read as arg[0], and instance supplies the handle whose events are
        // bound.
        int[] arg = u.state(events, 1).onComponentEvent(0, "instance", "onPingHandler", Ujbc.STR);
        // The handler writes out2, which is drawn as a second label at 10,50, and re-enters state
        // 1 the same way show does, so both pong and event ping end up on screen.
        u.label("onPingHandler").loadv(arg[0]).loadc("event ").calls(Ujbc.STRCAT, 2).store(out2).clear(s).pushb(1).store(s).ret();
        u.state(factory, 1).el(Ujbc.UJML_COMPONENT, -1, 0x03, "factoryArgs").on(Ujbc.RES_OK, "loaded");
        u.label("start").pushb(1).store(factory).ret();
        u.execute("start");
        PlayerRunner r = run(u.build(), "/counter.ujb", c.build());
        waitText(r, "pong");
        waitText(r, "event ping");
    }

    // ---- 7. functions and templates ----

    @Test
    public void callRunsAFunctionWithItsArgumentsAndATemplateExpands() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT), out = u.var(Ujbc.STR);
        // function 0 (a, b): a + "-" + b, with a NOP among its code
        int[] ab = u.function("concat", Ujbc.STR, Ujbc.STR);
        // Arguments arrive with the last pushed first: call pushes b and then a, so a lands in
        // ab[0]. STRCAT joins from the top of the stack, giving ab[0]-ab[1], that is a-b. The NOP
        // must not change the result.
        u.label("concat").loadv(ab[1]).loadc("-").nop().loadv(ab[0]).calls(Ujbc.STRCAT, 3).ret();
        u.label("rowLabel").loadc("from template").pushb(10).pushb(50).ret();
        // template stores this element list under the name row. The EXPAND element's code returns
        // that name, so the label appears at 10,50 as part of state 1.
        u.template("row").el(Ujbc.LABEL, -1, 0x07, "rowLabel");
        u.label("rowName").loadc("row").ret();
        Ujbc.State st = screen(u, s, out);
        st.el(Ujbc.EXPAND, -1, 0x01, "rowName");
        u.label("fire").loadc("FIRE").ret();
        u.label("call").loadc("b").loadc("a").call(0, 2);
        show(u, s, out).ret();
        st.el(Ujbc.BOX, -1, 0, null).on(Ujbc.SELECT, "fire", 1, "call");
        PlayerRunner r = run(u.build());
        waitText(r, "from template");
        r.key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitText(r, "a-b");
    }

    @Test
    public void aPrivateTemplateLoadsAndExpands() {
        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT), out = u.var(Ujbc.STR);
        u.label("rowLabel").loadc("private row").pushb(10).pushb(50).ret();
        // The 0x00 flag is the only difference from the previous test's template and is the case
        // this test calls private; the expanded label must still appear after start.
        u.template("row", 0x00).el(Ujbc.LABEL, -1, 0x07, "rowLabel");
        u.label("rowName").loadc("row").ret();
        screen(u, s, out).el(Ujbc.EXPAND, -1, 0x01, "rowName");
        PlayerRunner r = run(u.build());
        waitText(r, "start");
        waitText(r, "private row");
    }
}
