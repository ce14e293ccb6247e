package testutil;

import com.sun.net.httpserver.HttpServer;

/**
 * A hand-made application that calls components with CALLC and shows what they give back: one
 * label with the results joined by '|'.
 *
 * <pre>
 * ComponentApp a = new ComponentApp(1);          // one handle variable, h(0)
 * a.create(0, "uie_Strings", "uie_IStrings");    // the start code begins here
 * a.u.loadc("ab").loadv(a.h(0)).callc(3, 1);     // toUpperCase("ab")
 * a.add(Ujbc.STR);
 * a.end();                                       // shows the results
 * int[] args = a.on(0, 1, Ujbc.INT);             // a handler for event 1 of h(0)
 * a.u.loadv(args[0]); a.add(Ujbc.INT); a.show(); // adds the event's argument
 * PlayerRunner r = a.start();
 * a.until(r, "|AB|");
 * </pre>
 */
public final class ComponentApp {
    public final Ujbc u = new Ujbc();
    private final int events, display, result;
    private final int[] handles;
    private Ujbc.State handlers;
    private int labels;
    private HttpServer server;

    /** Declares the handle variables and begins the start code. */
    public ComponentApp(int handleCount) {
        events = u.stateVar(Ujbc.INT);
        display = u.stateVar(Ujbc.INT);
        result = u.var(Ujbc.STR);
        handles = new int[handleCount];
        for (int i = 0; i < handleCount; i++) handles[i] = u.var(Ujbc.HANDLE);
        u.execute("exec");
        u.label("exec").loadc("").store(result);
    }

    /** The variable of handle i. */
    public int h(int i) {
        return handles[i];
    }

    /** Code: handle i gets a new instance of the component cast to the interface. */
    public ComponentApp create(int i, String component, String iface) {
        u.instance(component, iface).store(handles[i]);
        return this;
    }

    /** An argument for {@link #call}: the value of handle i. */
    public Object handle(int i) {
        return new int[] { handles[i] };
    }

    /**
     * Code: calls function fn of handle i with the arguments (String, Integer, Boolean or
     * {@link #handle}); a result stays on the stack.
     */
    public ComponentApp call(int i, int fn, Object... args) {
        for (int k = args.length; k-- > 0;) {
            Object v = args[k];
            if (v instanceof String) u.loadc((String) v);
            else if (v instanceof Integer) u.push((Integer) v);
            else if (v instanceof Boolean) u.op((Boolean) v ? 0x03 : 0x04);
            else u.loadv(((int[]) v)[0]);
        }
        u.loadv(handles[i]).callc(fn, args.length);
        return this;
    }

    /** Code: calls function fn of handle i and appends its result, of the variable type. */
    public ComponentApp get(int type, int i, int fn, Object... args) {
        return call(i, fn, args).add(type);
    }

    /** Code: appends the value on top of the stack, of the variable type, to the results. */
    public ComponentApp add(int type) {
        if (type != Ujbc.STR) u.strng(type);
        u.loadc("|").loadv(result).calls(Ujbc.STRCAT, 3).store(result);
        return this;
    }

    /** Code: appends the text to the results. */
    public ComponentApp add(String text) {
        u.loadc(text);
        return add(Ujbc.STR);
    }

    /**
     * Ends the start code by entering the state that handles the events and showing the results;
     * handlers follow.
     */
    public ComponentApp end() {
        u.pushb(1).store(events);
        show();
        handlers = u.state(events, 1);
        u.label("result").loadv(result).pushb(10).pushb(10).ret();
        u.state(display, 1).el(Ujbc.LABEL, -1, 0x07, "result");
        return this;
    }

    /** Code: shows the results again and returns. */
    public ComponentApp show() {
        u.clear(display).pushb(1).store(display).ret();
        return this;
    }

    /**
     * Begins a handler for the event of handle i (end it with {@link #show()}); returns the
     * variables of the event's arguments.
     */
    public int[] on(int i, int event, int... argTypes) {
        String instance = "instance" + labels, handler = "handler" + labels++;
        u.label(instance).loadv(handles[i]).ret();
        int[] args = handlers.onComponentEvent(event, instance, handler, argTypes);
        u.label(handler);
        return args;
    }

    /**
     * Serves the application as /app.ujbc, with the other paths and bytes given, from 127.0.0.1
     * and starts PlayerApp with it.
     */
    public PlayerRunner start(Object... pathsAndBytes) {
        Object[] served = new Object[pathsAndBytes.length + 2];
        served[0] = "/app.ujbc";
        served[1] = u.build();
        System.arraycopy(pathsAndBytes, 0, served, 2, pathsAndBytes.length);
        server = PlayerRunner.serve(served);
        return PlayerRunner.start(PlayerRunner.url(server, "/app.ujbc"));
    }

    /** Ends the start code, runs the application and checks the results it shows. */
    public void expect(String shown) {
        end();
        PlayerRunner r = start();
        try {
            until(r, shown);
        } finally {
            stop();
        }
    }

    /** The results shown, each preceded by '|', or null if no label shows yet. */
    public static String text(PlayerRunner r) {
        for (PlayerRunner.Shown s : r.screen()) {
            if (s.text() != null) return s.text();
        }
        return null;
    }

    /** Runs until the results shown are the expected ones; fails with what is shown. */
    public static void until(PlayerRunner r, String expected) {
        try {
            r.until(expected, () -> expected.equals(text(r)));
        } catch (AssertionError e) {
            throw new AssertionError("expected " + expected + " but shown: " + text(r), e);
        }
    }

    /** Stops the application's server. */
    public void stop() {
        if (server != null) server.stop(0);
    }
}
