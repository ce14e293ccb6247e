package testutil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Assembles a hand-made ujbc application (format: shared analysis core.md section 2).
 *
 * Declare in this order, because the player numbers variables in the order of the sections:
 * state variables, variables, functions, templates, states. Code can be written at any time;
 * offsets are given as labels and resolved by {@link #build()}.
 *
 * <pre>
 * Ujbc u = new Ujbc();
 * int s = u.stateVar(Ujbc.INT), v = u.var(Ujbc.STR);
 * u.label("exec").loadc("Hi").store(v).pushb(1).store(s).ret();
 * u.execute("exec");
 * u.label("box").pushb(10).pushb(20).pushb(100).pushb(50).ret();
 * u.state(s, 1).el(Ujbc.BOX, -1, 0x0F, "box");
 * byte[] bytes = u.build();
 * </pre>
 */
public final class Ujbc {
    /** Variable types. */
    public static final int INT = 0, STR = 1, BOOL = 2, HANDLE = 4;
    /** Display element type bytes (core.md 2.8). */
    public static final int LABEL = 0, IMAGE = 1, BOX = 2, OVAL = 3, POLYLINE = 4, FN = 5, POLYGON = 6,
            EXPAND = 7, EDIT = 8, MLABEL = 9, MEDIT = 10, RESOURCE = 18, INSTANCE = 20, UJML_COMPONENT = 21;
    /** Element event types (core.md 2.9). */
    public static final int SELECT = 0, REQ_FAIL = 1, REQ_START = 2, REQ_OK = 3, RES_OK = 10, RES_FAIL = 11,
            KEY_DOWN = 12, KEY_UP = 13, POINTER = 14;
    /** System functions used with calls() (core.md 2.11). */
    public static final int STRCAT = 0, GET_INT_PROP = 15, GET_STR_EVENT_DATA = 74, CREATE_INSTANCE = 85,
            CAST_INTERFACE = 88, TRACE = 24;

    private final List<String> strings = new ArrayList<>();
    private final ByteArrayOutputStream code = new ByteArrayOutputStream();
    private final Map<String, Integer> labels = new HashMap<>();
    private final List<Object[]> jumps = new ArrayList<>(); // {position, label}
    private final List<Integer> stateVars = new ArrayList<>(), vars = new ArrayList<>();
    private final List<String> interfaces = new ArrayList<>();
    private final List<Consumer<Out>> functions = new ArrayList<>(), templates = new ArrayList<>(),
            states = new ArrayList<>();
    private String execute;
    private int nextVar = 0, phase = 0;

    /** Index of a string, added on first use. */
    public int str(String s) {
        int i = strings.indexOf(s);
        if (i < 0) {
            strings.add(s);
            i = strings.size() - 1;
        }
        return i;
    }

    private int declare(int newPhase, int count) {
        if (newPhase < phase) {
            throw new IllegalStateException("declare state variables, variables, functions, templates, states in this order");
        }
        phase = newPhase;
        nextVar += count;
        return nextVar - count;
    }

    /** A private state variable; returns its variable index. */
    public int stateVar(int type) {
        stateVars.add(type);
        return declare(0, 1);
    }

    /** A private variable; returns its variable index. */
    public int var(int type) {
        vars.add(type);
        return declare(1, 1);
    }

    /** An INTERFACES entry: its name, function count and first function index; returns its id. */
    public int iface(String name, int functionCount, int firstFunction) {
        int nameIndex = str(name);
        interfaces.add(nameIndex + "," + functionCount + "," + firstFunction);
        return interfaces.size() - 1;
    }

    /**
     * A private function whose code starts at the label; returns the variable indexes of its
     * arguments (argument 0 first). Its function index is the number of functions declared before.
     */
    public int[] function(String label, int... argTypes) {
        int first = declare(2, argTypes.length);
        functions.add(o -> {
            o.u8(0);
            o.uv(argTypes.length);
            for (int t : argTypes) o.u8(t);
            o.uv(0);
            o.uv(o.at(label));
        });
        return range(first, argTypes.length);
    }

    /** A named template; add its elements to the returned list. */
    public Elements template(String name) {
        return template(name, 0x10);
    }

    /** A template with the access byte (0x00 private, 0x10 export); each has a name. */
    public Elements template(String name, int access) {
        declare(3, 0);
        int nameIndex = str(name);
        Elements list = new Elements();
        templates.add(o -> {
            o.u8(access);
            o.uv(nameIndex);
            list.write(o);
        });
        return list;
    }

    /** A state of a state variable for an Integer, String or Boolean value. */
    public State state(int stateVar, Object value) {
        declare(4, 0);
        State s = new State(stateVar, value);
        states.add(s::write);
        return s;
    }

    /** The code at the label runs when the application has loaded. */
    public Ujbc execute(String label) {
        execute = label;
        return this;
    }

    // ---- code ----

    /** Marks the current code offset. */
    public Ujbc label(String name) {
        labels.put(name, code.size());
        return this;
    }

    /** Raw code bytes. */
    public Ujbc op(int... bytes) {
        for (int b : bytes) code.write(b);
        return this;
    }

    public Ujbc ret() { return op(0x00); }
    public Ujbc push(int v) { return op(0x01, v >>> 24, v >>> 16, v >>> 8, v); }
    public Ujbc pushb(int v) { return op(0x02, v); }
    public Ujbc pusht() { return op(0x03); }
    public Ujbc pushf() { return op(0x04); }
    public Ujbc pushn() { return op(0x05); }
    public Ujbc loadc(String s) { return op(0x60, str(s)); }
    public Ujbc pop() { return op(0x08); }
    /** STRNG of a value of the given type into a string. */
    public Ujbc strng(int type) { return op(0x18 | type); }
    public Ujbc clear(int var) { return op(0x28, var); }
    public Ujbc store(int var) { return op(0x48, var); }
    public Ujbc loadv(int var) { return op(0x68, var); }
    public Ujbc call(int function, int nargs) { return op(0x88, function, nargs); }
    public Ujbc calls(int systemFunction, int nargs) { return op(0xA8, systemFunction, nargs); }
    /** Calls function fn of the reference on top; the arguments lie below it, argument 0 nearest. */
    public Ujbc callc(int fn, int nargs) { return op(0xE8, fn, nargs); }
    public Ujbc fire(int event, int nargs, int ifx) { return op(0x65, event, nargs, ifx); }
    public Ujbc nop() { return op(0x80); }
    public Ujbc jmp(String label) { return jump(0x61, label); }
    public Ujbc jmpf(String label) { return jump(0x62, label); }

    private Ujbc jump(int opcode, String label) {
        op(opcode);
        jumps.add(new Object[] { code.size(), label });
        return op(0);
    }

    /** Pushes a reference to a new instance of the component cast to the interface. */
    public Ujbc instance(String component, String iface) {
        return loadc(iface).loadc(component).calls(CREATE_INSTANCE, 1).calls(CAST_INTERFACE, 2);
    }

    // ---- display lists ----

    /** A display list: elements in depth-first order, each with its parent's index or -1. */
    public final class Elements {
        private final List<Consumer<Out>> elements = new ArrayList<>();

        /**
         * An element of the type; its argument code (at argsLabel, may be null when mask is 0)
         * pushes the arguments of the mask bits from bit 0x01 up and returns. Returns the element
         * for its events.
         */
        public Element el(int type, int parent, int mask, String argsLabel) {
            int index = elements.size();
            Element e = new Element();
            elements.add(o -> {
                o.u8(type);
                o.uv(parent < 0 ? 0 : index - parent);
                o.uv(mask);
                if (mask != 0) o.uv(o.at(argsLabel));
                o.uv(e.events.size());
                for (Consumer<Out> ev : e.events) ev.accept(o);
            });
            return e;
        }

        /** The index the next element gets, for use as a parent. */
        public int next() {
            return elements.size();
        }

        void write(Out o) {
            o.uv(elements.size());
            for (Consumer<Out> e : elements) e.accept(o);
        }
    }

    public final class Element {
        private final List<Consumer<Out>> events = new ArrayList<>();

        /**
         * An event of the element; accelLabel (or null) is code that pushes accelerator names
         * ("FIRE", "F1", "5") and returns; the handler at handlerLabel has no locals.
         */
        public Element on(int eventType, String accelLabel, int accelCount, String handlerLabel) {
            events.add(o -> {
                o.u8(eventType);
                o.uv(accelLabel == null ? 0 : accelCount);
                if (accelLabel != null) o.uv(o.at(accelLabel));
                o.uv(0);
                o.uv(o.at(handlerLabel));
            });
            return this;
        }

        public Element on(int eventType, String handlerLabel) {
            return on(eventType, null, 0, handlerLabel);
        }
    }

    public final class State {
        private final int var;
        private final Object value;
        private final Elements display = new Elements();
        private final List<String[]> play = new ArrayList<>(); // {type, mask, label}
        private String delayLabel, actionLabel;
        private final List<Consumer<Out>> events = new ArrayList<>();

        State(int var, Object value) {
            this.var = var;
            this.value = value;
        }

        /** Adds a display element (see {@link Elements#el}). */
        public Element el(int type, int parent, int mask, String argsLabel) {
            return display.el(type, parent, mask, argsLabel);
        }

        public int next() {
            return display.next();
        }

        /** A play-list element (type 0: sound). */
        public State play(int type, int mask, String argsLabel) {
            play.add(new String[] { "" + type, "" + mask, argsLabel });
            return this;
        }

        /** Code run when the state is entered, after the delay that delayLabel's code pushes (ms), or at once if null. */
        public State exec(String delayLabel, String actionLabel) {
            this.delayLabel = delayLabel;
            this.actionLabel = actionLabel;
            return this;
        }

        /**
         * A handler for event eventIndex of the component that instanceLabel's code pushes (a
         * reference); returns the variable indexes of the event's arguments.
         */
        public int[] onComponentEvent(int eventIndex, String instanceLabel, String handlerLabel, int... argTypes) {
            int first = declare(4, argTypes.length);
            events.add(o -> {
                o.uv(0);
                o.uv(eventIndex);
                o.uv(o.at(instanceLabel));
                o.uv(argTypes.length);
                for (int t : argTypes) o.u8(t);
                o.uv(0);
                o.uv(o.at(handlerLabel));
            });
            return range(first, argTypes.length);
        }

        void write(Out o) {
            o.uv(var);
            if (value instanceof Integer) o.sv((Integer) value);
            else if (value instanceof String) o.uv(str((String) value));
            else o.u8(Boolean.TRUE.equals(value) ? 1 : 0);
            if (display.next() > 0) {
                o.u8(1);
                display.write(o);
            }
            if (!play.isEmpty()) {
                o.u8(3);
                o.uv(play.size());
                for (String[] p : play) {
                    int mask = Integer.parseInt(p[1]);
                    o.u8(Integer.parseInt(p[0]));
                    o.uv(mask);
                    if (mask != 0) o.uv(o.at(p[2]));
                }
            }
            if (actionLabel != null) {
                o.u8(4);
                o.uv(delayLabel == null ? 0 : o.at(delayLabel));
                o.uv(0);
                o.uv(o.at(actionLabel));
            }
            if (!events.isEmpty()) {
                o.u8(5);
                o.uv(events.size());
                for (Consumer<Out> e : events) e.accept(o);
            }
            o.u8(0);
        }
    }

    // ---- output ----

    /** The application file. */
    public byte[] build() {
        byte[] bytes = code.toByteArray();
        for (Object[] j : jumps) {
            int pos = (Integer) j[0];
            bytes[pos] = (byte) (at((String) j[1]) - (pos + 1));
        }
        Out o = new Out();
        try {
            o.d.writeInt(0x756A6263);
            o.d.write(new byte[] { 3, 0, 0, 0 });
            o.d.writeUTF("Copyright DalvaVan Inc.");
            o.u8(1);
            o.u8(0x0A);
            // strings may still be added while the sections below are written, so they go last
            Out body = new Out();
            section(body, 0x04, stateVars);
            section(body, 0x05, vars);
            body.u8(0x10);
            body.uv(bytes.length);
            body.d.write(bytes);
            if (execute != null) {
                body.u8(0x08);
                body.uv(at(execute));
            }
            if (!interfaces.isEmpty()) {
                body.u8(0x0D);
                body.uv(interfaces.size());
                for (String i : interfaces) {
                    String[] f = i.split(",");
                    body.uv(Integer.parseInt(f[0]));
                    body.uv(Integer.parseInt(f[1]));
                    if (!"0".equals(f[1])) body.uv(Integer.parseInt(f[2]));
                }
            }
            list(body, 0x06, functions);
            list(body, 0x07, templates);
            list(body, 0x09, states);
            body.u8(0);
            o.uv(strings.size());
            for (String s : strings) o.d.writeUTF(s);
            o.d.write(body.b.toByteArray());
            o.u8(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return o.b.toByteArray();
    }

    private void section(Out o, int tag, List<Integer> types) {
        if (types.isEmpty()) return;
        o.u8(tag);
        o.uv(types.size());
        for (int t : types) o.u8(t);
    }

    private void list(Out o, int tag, List<Consumer<Out>> items) {
        if (items.isEmpty()) return;
        o.u8(tag);
        o.uv(items.size());
        for (Consumer<Out> i : items) i.accept(o);
    }

    private int at(String label) {
        Integer offset = labels.get(label);
        if (offset == null) throw new IllegalArgumentException("no label " + label);
        return offset;
    }

    private static int[] range(int first, int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) r[i] = first + i;
        return r;
    }

    final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(b);

        int at(String label) {
            return Ujbc.this.at(label);
        }

        void u8(int v) {
            b.write(v);
        }

        /** Unsigned: 7-bit groups, most significant first, high bit = more. */
        void uv(int v) {
            int shift = 28;
            while (shift > 0 && (v >>> shift) == 0) shift -= 7;
            for (; shift > 0; shift -= 7) b.write(0x80 | ((v >>> shift) & 0x7F));
            b.write(v & 0x7F);
        }

        /** Signed: length byte 4, then the value big-endian. */
        void sv(int v) {
            b.write(4);
            b.write(v >>> 24);
            b.write(v >>> 16);
            b.write(v >>> 8);
            b.write(v);
        }
    }
}
