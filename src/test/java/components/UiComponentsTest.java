/*
 * Runs UI components inside hand-built applications and checks both the Android views they produce
 * and the text their event handlers show. The App helper writes the bytecode. begin creates the
 * component into h. end shows "ready", sets up the label and instance states, and returns state 1
 * of s so that a test can bind component events and a key-5 trigger to it. run serves the build
 * from a local HttpServer, starts the player and waits for "ready". Each test then acts on views,
 * dialogs, notifications or alarms through Robolectric shadows and waits for the handlers' text.
 * The server field is stopped after every test.
 */
package components;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import components.uie_Alert.UieAlertAlarmReceiver;

import dalvavan.player.android.PlayerApp;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

import testutil.PlayerRunner;
import testutil.Ujbc;

/**
 * The UI components as a running application calls them: each application is hand-made with Ujbc
 * and started through PlayerApp. It creates the component into handle h, calls it, and shows it
 * through an instance element in state 1 of s; its event handlers write into out, which state 1
 * of t shows as a label at 10,700.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiComponentsTest {
    /**
     * Set by App.run, or directly by tests that serve extra files; stopServer closes it after each
     * test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** An application around one component (see the class comment). */
    private final class App {
        final Ujbc u = new Ujbc();
        /**
         * When false, run only settles instead of waiting for text that begins with ready.
         */
        boolean ready = true;
        final int s = u.stateVar(Ujbc.INT), t = u.stateVar(Ujbc.INT), out = u.var(Ujbc.STR), h = u.var(Ujbc.HANDLE);

        /** Starts the execute code: the component, cast to the interface, into h. */
        Ujbc begin(String component, String iface) {
            u.execute("exec");
            return u.label("exec").instance(component, iface).store(h);
        }

        /** Code that shows the string on top of the stack in the label. */
        Ujbc show() {
            // Stores the string in out, then clears t and sets it to 1 again so that the label
            // state is entered anew with the new text.
            return u.store(out).clear(t).pushb(1).store(t);
        }

        /** Ends the execute code: shows "ready" and enters state 1 of s, shown when shown is set. */
        Ujbc.State end(boolean shown) {
            return end(shown, false);
        }

        /** As end(shown), after the string on top of the stack when withResult: "ready &lt;string&gt;". */
        Ujbc.State end(boolean shown, boolean withResult) {
            // STRCAT joins from the top of the stack down, so "ready ", pushed after the result,
            // comes first: a result of 1 shows as "ready 1".
            if (withResult) u.loadc("ready ").calls(Ujbc.STRCAT, 2);
            else u.loadc("ready");
            show().pushb(1).store(s).ret();
            // outLabel returns the text and its position 10,700. ref returns h, the reference that
            // the instance element and onComponentEvent bind to.
            u.label("outLabel").loadv(out).pushb(10).push(700).ret();
            u.label("ref").loadv(h).ret();
            u.state(t, 1).el(Ujbc.LABEL, -1, 0x07, "outLabel");
            Ujbc.State st = u.state(s, 1);
            // Tests whose component needs no place on the screen pass false and still receive its
            // events through ref.
            if (shown) st.el(Ujbc.INSTANCE, -1, 0x01, "ref");
            return st;
        }

        /** Code at the label runs when the key 5 is pressed while state 1 of s is on. */
        void onFire(Ujbc.State st, String handler) {
            // The fire label yields the key "5". The box's SELECT handler runs the given label
            // when that key is pressed in state 1, which r.key(KEYCODE_5) does.
            u.label("fire").loadc("5").ret();
            st.el(Ujbc.BOX, -1, 0, null).on(Ujbc.SELECT, "fire", 1, handler);
        }

        /** Code that pushes h cast to another interface of the component. */
        Ujbc as(String iface) {
            // The interface name and h are the two arguments. A name that the component lacks
            // gives the null reference, as the dialog password test shows.
            return u.loadc(iface).loadv(h).calls(Ujbc.CAST_INTERFACE, 2);
        }

        PlayerRunner run() {
            // The build is served at /app.ujb, and keeping the server in the field lets stopServer
            // close it.
            server = PlayerRunner.serve("/app.ujb", u.build());
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/app.ujb"));
            if (ready) r.until("\"ready\" on the screen", () -> r.screen().stream()
                    .anyMatch(v -> v.text() != null && v.text().startsWith("ready")));
            else r.settle();
            return r;
        }
    }

    /**
     * Waits until r.text finds this text on the screen.
     */
    private static void waitText(PlayerRunner r, String text) {
        r.until("\"" + text + "\" on the screen", () -> r.text(text) != null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AlertDialog waitDialog(PlayerRunner r) {
        // The latest dialog must also be showing, so one that has been created but not yet shown
        // is not taken.
        r.until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ---- uie_Dialog ----

    @Test
    public void dialogShowsItsTextsAndReportsEntryButtonAndContents() {
        App a = new App();
        Ujbc u = a.u;
        // pushb(2) with function 1 sets the style. Function 0 takes, from the top down, h, Title,
        // Question?, Yes and No, which the asserts find as the title, the message, the positive
        // button and the negative button.
        a.begin("uie_Dialog", "uie_IDialog").pushb(2).loadv(a.h).callc(1, 1)
                .loadc("No").loadc("Yes").loadc("Question?").loadc("Title").loadv(a.h).callc(0, 4);
        Ujbc.State st = a.end(true);
        int button = st.onComponentEvent(0, "ref", "onButton", Ujbc.STR)[0];
        int entry = st.onComponentEvent(1, "ref", "onEntry", Ujbc.INT)[0];
        // Joined from the top: button, ":" and function 2's answer (the typed text), giving
        // "Yes:typed".
        u.label("onButton").loadv(a.h).callc(2, 0).loadc(":").loadv(button).calls(Ujbc.STRCAT, 3);
        a.show().ret();
        // The entry event's int 1, after "entry ", shows as "entry 1".
        u.label("onEntry").loadv(entry).strng(Ujbc.INT).loadc("entry ").calls(Ujbc.STRCAT, 2);
        a.show().ret();
        PlayerRunner r = a.run();

        AlertDialog d = waitDialog(r);
        ShadowAlertDialog sd = shadowOf(d);
        assertEquals("Title", sd.getTitle().toString());
        assertEquals("Question?", sd.getMessage().toString());
        assertEquals("Yes", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        EditText field = find(d.getWindow().getDecorView(), EditText.class);
        field.setText("typed");
        // The editor's done action is what fires the entry event.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitText(r, "entry 1");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitText(r, "Yes:typed");
    }

    // ---- uie_Switch ----

    @Test
    public void switchShowsItsTextsAndTellsOfAToggle() {
        App a = new App();
        Ujbc u = a.u;
        // Function 1 sets a property from its key and value, with the value pushed first. It sets
        // the on and off texts and the starting value positive, so the toggle starts checked and
        // shows On.
        a.begin("uie_Switch", "uie_ISwitch").loadc("On").loadc("switch.state.positive.text").loadv(a.h).callc(1, 2)
                .loadc("Off").loadc("switch.state.negative.text").loadv(a.h).callc(1, 2)
                .loadc("positive").loadc("switch.state.value").loadv(a.h).callc(1, 2);
        Ujbc.State st = a.end(true);
        // Event 1 comes on the IComponent interface, so the handler is bound through a label that
        // casts h.
        u.label("icomp");
        a.as("IComponent").ret();
        int[] change = st.onComponentEvent(1, "icomp", "onChange", Ujbc.STR, Ujbc.STR);
        // Joined from the top: change[0], "=", change[1], " " and function 5's answer for
        // switch.state.value (default "?"). After the toggle this gives
        // "switch.state.value=negative negative".
        u.label("onChange").loadc("?").loadc("switch.state.value").loadv(a.h).callc(5, 2).loadc(" ")
                .loadv(change[1]).loadc("=").loadv(change[0]).calls(Ujbc.STRCAT, 5);
        a.show().ret();
        PlayerRunner r = a.run();

        ToggleButton toggle = find(r.app.getFrame(), ToggleButton.class);
        assertNotNull(toggle);
        assertTrue(toggle.isChecked());
        assertEquals("On", toggle.getText().toString());
        toggle.performClick();
        waitText(r, "switch.state.value=negative negative");
        assertEquals("Off", toggle.getText().toString());
    }

    // ---- uie_Selector and uie_DateSelector ----

    @Test
    public void selectorReportsTheChosenOptionAndTheDismissal() {
        App a = new App();
        Ujbc u = a.u;
        // Function 4 adds an option from a key and a title, with the title pushed first: a for
        // Apple and b for Banana.
        a.begin("uie_Selector", "uie_ISelector").loadc("Apple").loadc("a").loadv(a.h).callc(4, 2)
                .loadc("Banana").loadc("b").loadv(a.h).callc(4, 2);
        Ujbc.State st = a.end(true);
        int[] change = st.onComponentEvent(0, "ref", "onChange", Ujbc.STR, Ujbc.STR);
        // out + index + ":" + key + "=" + value + ";"
        u.label("onChange").loadc(";").loadv(change[1]).loadc("=").loadv(change[0]).loadc(":")
                .loadv(a.h).callc(0, 0).strng(Ujbc.INT).loadv(a.out).calls(Ujbc.STRCAT, 7);
        a.show().ret();
        PlayerRunner r = a.run();

        AlertDialog d = waitDialog(r);
        assertEquals("Select an item", shadowOf(d).getTitle().toString());
        assertEquals(2, d.getListView().getCount());
        assertEquals("Banana", d.getListView().getAdapter().getItem(1));
        // Picking row 1 and pressing OK reports 1:b=Banana and then the dismissal as 1:-1=dismiss.
        // Both are appended after "ready" because the handler starts from out.
        shadowOf(d).clickOnItem(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitText(r, "ready1:b=Banana;1:-1=dismiss;");
    }

    @Test
    public void selectorTellsItsSelectedIndexBeforeItIsShown() {
        App a = new App();
        // Function 1 selects option 1 before anything is shown. Function 0 then reads back 1,
        // which shows as "ready 1".
        a.begin("uie_Selector", "uie_ISelector").loadc("Apple").loadc("a").loadv(a.h).callc(4, 2)
                .loadc("Banana").loadc("b").loadv(a.h).callc(4, 2)
                .pushb(1).pushb(0).loadv(a.h).callc(1, 2)
                .loadv(a.h).callc(0, 0).strng(Ujbc.INT);
        a.end(false, true);
        waitText(a.run(), "ready 1");
    }

    @Test
    public void dateSelectorShowsItsDateAndReportsTheChosenOne() {
        App a = new App();
        Ujbc u = a.u;
        // 2020, 3 and 5 go in as year, month and day. The picker holds month 2 because its months
        // count from 0.
        a.begin("uie_DateSelector", "uie_IDateSelector").push(2020).pushb(3).pushb(5).loadv(a.h).callc(0, 3);
        Ujbc.State st = a.end(true);
        int[] change = st.onComponentEvent(0, "ref", "onChange", Ujbc.INT, Ujbc.INT, Ujbc.INT);
        u.label("onChange").loadv(change[2]).strng(Ujbc.INT).loadc("-").loadv(change[1]).strng(Ujbc.INT).loadc("-")
                .loadv(change[0]).strng(Ujbc.INT).loadc(" ").loadv(a.h).callc(3, 0).strng(Ujbc.INT)
                .calls(Ujbc.STRCAT, 7);
        a.show().ret();
        PlayerRunner r = a.run();

        r.until("a date dialog", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = d.getDatePicker();
        assertEquals(2020, picker.getYear());
        assertEquals(2, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());
        // updateDate also counts months from 0, so 6 arrives in the event as month 7.
        picker.updateDate(2021, 6, 9);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // getYear, then day-month-year of the event
        waitText(r, "2021 9-7-2021");
    }

    // ---- uie_Picklist ----

    /** A picklist of Apple (a.png) and Banana (b.png) that shows "ready 2", then each update as "Move 1". */
    private static Ujbc.State picklist(App a) {
        Ujbc u = a.u;
        // Each row is a Hash of title, details and image appended to a List. The List goes to the
        // picklist's function 0, whose answer, 2, completes "ready 2".
        int list = u.var(Ujbc.HANDLE), hash = u.var(Ujbc.HANDLE);
        a.begin("uie_Picklist", "uie_IPicklist").instance("List", "List").store(list);
        String[][] rows = { { "Apple", "red", "a.png" }, { "Banana", "yellow", "b.png" } };
        for (String[] row : rows) {
            u.instance("Hash", "Hash").store(hash);
            // Function 10 of Hash stores a value under a key, with the value pushed first.
            u.loadc(row[0]).loadc("title").loadv(hash).callc(10, 2).loadc(row[1]).loadc("details").loadv(hash)
                    .callc(10, 2).loadc(row[2]).loadc("image").loadv(hash).callc(10, 2);
            u.loadv(hash).loadv(list).callc(11, 1);
        }
        u.pushb(0).loadv(list).loadv(a.h).callc(0, 2).strng(Ujbc.INT);
        Ujbc.State st = a.end(true, true);
        int[] update = st.onComponentEvent(0, "ref", "onUpdate", Ujbc.STR, Ujbc.INT);
        // Joined from the top: the update kind, a space and the index, as in "Move 1" or "Delete
        // 0".
        u.label("onUpdate").loadv(update[1]).strng(Ujbc.INT).loadc(" ").loadv(update[0]).calls(Ujbc.STRCAT, 3);
        a.show().ret();
        return st;
    }

    @Test
    public void picklistShowsItsRowsAndReportsMovesAndRemovals() {
        App a = new App();
        Ujbc u = a.u;
        Ujbc.State st = picklist(a);
        a.onFire(st, "remove");
        // Key 5 removes row 0 through function 1, which is why one row is left at the end.
        u.label("remove").pushb(0).loadv(a.h).callc(1, 1).ret();
        // Each image is an 8×8 PNG of a single colour, so one pixel shows which row got which
        // image.
        server = PlayerRunner.serve("/app.ujb", u.build(), "/a.png", png(0xFFFF0000), "/b.png", png(0xFFFFFF00));
        PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/app.ujb"));
        waitText(r, "ready 2");

        ListView view = find(r.app.getFrame(), ListView.class);
        // Rows exist only after layout, and images arrive from the server later, so the test waits
        // for both.
        r.until("two rows with images", () -> view.getChildCount() == 2 && image(view, 1) != null);
        // In a row's inner group, child 1 is the image, child 2 the title and child 3 the details.
        assertEquals("Banana", row(view, 1).getChildAt(2) instanceof TextView
                ? ((TextView) row(view, 1).getChildAt(2)).getText().toString() : null);
        assertEquals("yellow", ((TextView) row(view, 1).getChildAt(3)).getText().toString());
        assertEquals(0xFFFFFF00, ((BitmapDrawable) image(view, 1)).getBitmap().getPixel(0, 0));

        int[] at = new int[2];
        view.getLocationInWindow(at);
        View first = view.getChildAt(0), second = view.getChildAt(1);
        // Dragging from the middle of the first row to the middle of the second moves Apple to
        // index 1.
        drag(r, view, 10, first.getTop() + first.getHeight() / 2, 10, second.getTop() + second.getHeight() / 2);
        waitText(r, "Move 1");
        assertEquals("Apple", ((TextView) row(view, 1).getChildAt(2)).getText().toString());
        // A sideways drag along the first row toward the right edge reports Delete 0, yet both
        // rows stay until key 5 runs the application's removal.
        drag(r, view, 10, first.getTop() + 5, view.getWidth() - 5, first.getTop() + 5);
        waitText(r, "Delete 0");
        r.key(KeyEvent.KEYCODE_5);
        r.until("one row left", () -> view.getAdapter().getCount() == 1);
    }

    @Test
    public void picklistImageArrivingAfterAMoveGoesToItsOwnRow() {
        App a = new App();
        picklist(a);
        // The latch holds back b.png's reply, so it can only arrive after the rows have been
        // swapped.
        CountDownLatch held = new CountDownLatch(1);
        server = PlayerRunner.serve("/app.ujb", a.u.build(), "/a.png", png(0xFFFF0000), "/b.png", (Supplier<byte[]>) () -> {
            try {
                held.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return png(0xFFFFFF00);
        });
        PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/app.ujb"));
        waitText(r, "ready 2");

        // Apple's image is in; Banana's is held until Banana is moved to the top.
        ListView view = find(r.app.getFrame(), ListView.class);
        r.until("the first image", () -> view.getChildCount() == 2 && image(view, 0) != null);
        View first = view.getChildAt(0), second = view.getChildAt(1);
        drag(r, view, 10, first.getTop() + first.getHeight() / 2, 10, second.getTop() + second.getHeight() / 2);
        waitText(r, "Move 1");
        held.countDown();
        // The held image must land in row 0, where Banana now is, while Apple's red stays in row
        // 1.
        r.until("Banana's image", () -> image(view, 0) != null);
        assertEquals(0xFFFFFF00, ((BitmapDrawable) image(view, 0)).getBitmap().getPixel(0, 0));
        assertEquals(0xFFFF0000, ((BitmapDrawable) image(view, 1)).getBitmap().getPixel(0, 0));
    }

    private static ViewGroup row(ListView view, int i) {
        // Takes child i of the list, then its first child, which is the group that holds the image
        // and the texts.
        return (ViewGroup) ((ViewGroup) view.getChildAt(i)).getChildAt(0);
    }

    private static android.graphics.drawable.Drawable image(ListView view, int i) {
        View row = view.getChildAt(i);
        // Returns null until row i has been laid out.
        return row == null ? null : ((ImageView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(1)).getDrawable();
    }

    private static void drag(PlayerRunner r, View v, int x1, int y1, int x2, int y2) {
        // All three events share one down time, with the move at +50 ms and the up at +100 ms. The
        // coordinates are in v's own space because the events go straight to v.
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0);
        v.dispatchTouchEvent(down);
        MotionEvent move = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0);
        v.dispatchTouchEvent(move);
        MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0);
        v.dispatchTouchEvent(up);
        r.settle();
    }

    static byte[] png(int colour) {
        // Fills every pixel with one colour, so pixel 0,0 gives that colour back after decoding.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    // ---- uie_ActionSheet ----

    /**
     * An action sheet of "Share" and the given second button, with the properties that props sets,
     * that opens on update and adds each choice to "ready".
     */
    private PlayerRunner actionSheet(String second, Consumer<App> props) {
        App a = new App();
        Ujbc u = a.u;
        int list = u.var(Ujbc.HANDLE);
        a.begin("uie_ActionSheet", "IComponent").instance("List", "List").store(list);
        // Function 8 of List appends a button title: Share, then second.
        u.loadc("Share").loadv(list).callc(8, 1).loadc(second).loadv(list).callc(8, 1);
        // Function 3 hands the list to the sheet as actionsheet.buttons.titles.
        u.loadv(list).loadc("actionsheet.buttons.titles").loadv(a.h).callc(3, 2);
        props.accept(a);
        Ujbc.State st = a.end(false);
        int[] change = st.onComponentEvent(1, "ref", "onChange", Ujbc.STR, Ujbc.STR);
        // Joined from the top: out, change[0], change[1] and ";". A single choice of Delete
        // therefore reads "readyButton:Delete;".
        u.label("onChange").loadc(";").loadv(change[1]).loadv(change[0]).loadv(a.out).calls(Ujbc.STRCAT, 4);
        a.show().ret();
        a.onFire(st, "open");
        // Function 9 updates the sheet, and the update is what opens it.
        u.label("open").loadv(a.h).callc(9, 0).ret();
        return a.run();
    }

    @Test
    public void actionSheetOpensOnUpdateAndReportsTheChosenButton() {
        PlayerRunner r = actionSheet("Delete", a -> a.u.loadc("Pick one").loadc("actionsheet.title").loadv(a.h).callc(1, 2));
        r.key(KeyEvent.KEYCODE_5);
        AlertDialog d = waitDialog(r);
        assertEquals("Pick one", shadowOf(d).getTitle().toString());
        shadowOf(d).clickOnItem(1);
        waitText(r, "readyButton:Delete;");
        r.settle();
        // The third view on the screen must still show only the one choice; no Cancel event
        // follows it.
        assertEquals("[no Cancel after the choice]", "readyButton:Delete;", r.screen().get(2).text());
    }

    @Test
    public void actionSheetReportsItsCancelButtonAsCancel() {
        // Index 1 is made the cancel button, so choosing Back is reported as Cancel.
        PlayerRunner r = actionSheet("Back", a -> a.u.pushb(1).loadc("actionsheet.cancelbutton.index").loadv(a.h).callc(2, 2));
        r.key(KeyEvent.KEYCODE_5);
        AlertDialog d = waitDialog(r);
        shadowOf(d).clickOnItem(1);
        waitText(r, "readyButton:Cancel;");
    }

    // ---- uie_ActivityIndicator ----

    @Test
    public void activityIndicatorShowsAnimatesAndHidesAsItsKeysSay() {
        App a = new App();
        Ujbc u = a.u;
        // Function 2 sets both sizes to 60, and the asserts read them from the bar's layout
        // params.
        a.begin("uie_ActivityIndicator", "IComponent").push(60).loadc("sys.width").loadv(a.h).callc(2, 2)
                .push(60).loadc("sys.height").loadv(a.h).callc(2, 2);
        Ujbc.State st = a.end(true);
        a.onFire(st, "stop");
        // Setting activity.animate to false and updating hides the bar, whose visibility becomes
        // GONE.
        u.label("stop").pushf().loadc("activity.animate").loadv(a.h).callc(4, 2).loadv(a.h).callc(9, 0)
                .loadc("stopped");
        a.show().ret();
        PlayerRunner r = a.run();

        r.until("an indicator", () -> find(r.app.getFrame(), ProgressBar.class) != null);
        ProgressBar bar = find(r.app.getFrame(), ProgressBar.class);
        assertTrue(bar.isIndeterminate());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(60, bar.getLayoutParams().width);
        assertEquals(60, bar.getLayoutParams().height);
        r.key(KeyEvent.KEYCODE_5);
        waitText(r, "stopped");
        r.until("the indicator hidden", () -> bar.getVisibility() == View.GONE);
    }

    // ---- uie_StatusBarNotification ----

    @Test
    public void statusBarNotificationIsPostedWithItsIconAndCancelled() {
        App a = new App();
        Ujbc u = a.u;
        // Function 0 takes, from the top down, h, the icon name, the ticker, "-1" and id 7.
        // Function 1 takes h, title, text and an empty target, and function 2 sends the
        // notification.
        a.begin("uie_StatusBarNotification", "uie_IStatusBarNotification").pushb(7).loadc("-1").loadc("Ticker")
                .loadc("stat_happy").loadv(a.h).callc(0, 4)
                .loadc("").loadc("Some text").loadc("Title").loadv(a.h).callc(1, 3)
                .loadv(a.h).callc(2, 0);
        Ujbc.State st = a.end(false);
        a.onFire(st, "cancel");
        u.label("cancel").loadv(a.h).callc(3, 0).loadc("cancelled");
        a.show().ret();
        PlayerRunner r = a.run();

        ShadowNotificationManager nm = shadowOf((NotificationManager) r.app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification n = nm.getNotification(7);
        assertNotNull(n);
        // The icon name resolves to the player's own drawable of the same name.
        assertEquals(com.dalvavan.player.android.R.drawable.stat_happy, n.icon);
        assertEquals("Ticker", n.tickerText.toString());
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        r.key(KeyEvent.KEYCODE_5);
        waitText(r, "cancelled");
        // Function 3 cancels the notification, leaving none.
        assertEquals(0, nm.size());
    }

    @Test
    public void statusBarNotificationTapOpensPlayerApp() throws Exception {
        App a = new App();
        a.begin("uie_StatusBarNotification", "uie_IStatusBarNotification").pushb(7).loadc("-1").loadc("Ticker")
                .loadc("stat_happy").loadv(a.h).callc(0, 4)
                .loadc(PlayerApp.class.getName()).loadc("Some text").loadc("Title").loadv(a.h).callc(1, 3)
                .loadv(a.h).callc(2, 0);
        a.end(false);
        PlayerRunner r = a.run();
        ((NotificationManager) r.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0]
                .getNotification().contentIntent.send();
        assertEquals(PlayerApp.class.getName(), shadowOf(r.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusBarNotificationWithAnUnknownIconIsNotPosted() {
        App a = new App();
        a.begin("uie_StatusBarNotification", "uie_IStatusBarNotification").pushb(7).loadc("-1").loadc("Ticker")
                .loadc("no_such_icon").loadv(a.h).callc(0, 4)
                .loadc("").loadc("Some text").loadc("Title").loadv(a.h).callc(1, 3)
                .loadv(a.h).callc(2, 0);
        a.end(false);
        PlayerRunner r = a.run();
        assertEquals(0, shadowOf((NotificationManager) r.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** A notification created after the first one was sent is sent only once it has its own event info. */
    @Test
    public void statusBarNotificationCreatedAgainIsNotSentWithoutItsEventInfo() {
        App a = new App();
        a.begin("uie_StatusBarNotification", "uie_IStatusBarNotification").pushb(7).loadc("-1").loadc("Ticker")
                .loadc("stat_happy").loadv(a.h).callc(0, 4)
                .loadc("").loadc("Some text").loadc("Title").loadv(a.h).callc(1, 3)
                .loadv(a.h).callc(2, 0)
                .pushb(8).loadc("-1").loadc("Second").loadc("stat_happy").loadv(a.h).callc(0, 4)
                .loadv(a.h).callc(2, 0);
        a.end(false);
        PlayerRunner r = a.run();
        ShadowNotificationManager nm = shadowOf((NotificationManager) r.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull(nm.getNotification(7));
        assertNull(nm.getNotification(8));
    }

    // ---- uie_Alert ----

    @Test
    public void alertFiresOnTimerAlarmAtItsTime() {
        App a = new App();
        Ujbc u = a.u;
        // Rounded down to whole seconds and set 3 s ahead, because the component takes seconds;
        // the alarm must then trigger at exactly at in milliseconds.
        long at = (System.currentTimeMillis() / 1000 + 3) * 1000;
        a.begin("uie_Alert", "uie_Alert").push((int) (at / 1000)).loadv(a.h).callc(2, 1);
        Ujbc.State st = a.end(false);
        st.onComponentEvent(1, "ref", "onAlarm");
        u.label("onAlarm").loadc("alarm");
        a.show().ret();
        PlayerRunner r = a.run();

        ShadowAlarmManager am = shadowOf((AlarmManager) r.app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(at, am.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(UieAlertAlarmReceiver.ACTION_NOTIFY_ALARM_TRIGGERED,
                shadowOf(am.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        // Before the clock moves, the alarm has not fired.
        r.settle();
        assertNull(r.text("alarm"));
        // the main looper's clock stands still until told to run to the alarm (at most 3 s ahead)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitText(r, "alarm");
    }

    // ---- uie_PathRenderer ----

    /** A path of one point (start and end the same) is shown, and the application goes on. */
    @Test
    public void pathRendererShowsAOnePointPath() {
        App a = new App();
        // DataParser turns "[[5,5]]" into a path of one point, which function 3 receives.
        a.begin("uie_PathRenderer", "uie_PathRenderer").loadc("[[5,5]]").instance("DataParser", "DataParser")
                .callc(0, 1).loadv(a.h).callc(3, 1);
        a.onFire(a.end(true), "pressed");
        a.u.label("pressed").loadc("pressed");
        a.show().ret();
        PlayerRunner r = a.run();
        r.key(KeyEvent.KEYCODE_5);
        waitText(r, "pressed");
    }

    /** A path wider than 1 is drawn as its filled outline. */
    @Test
    public void pathRendererFillsAWidePath() {
        App a = new App();
        // Width 20, opaque red, then a line from 10,100 to 200,100. The point 100,110 lies 10
        // below the line, which is half the width, and must be red.
        a.begin("uie_PathRenderer", "uie_PathRenderer").pushb(20).loadv(a.h).callc(0, 1)
                .push(0xFFFF0000).loadv(a.h).callc(2, 1)
                .loadc("[[10,100],[200,100]]").instance("DataParser", "DataParser").callc(0, 1).loadv(a.h).callc(3, 1);
        a.end(true);
        PlayerRunner r = a.run();
        assertEquals(0xFFFF0000, r.pixel(100, 110));
    }

    // ---- uie_TextBox ----

    @Test
    public void textBoxShowsAnEditBoxWithItsSettingsAndReportsUpdates() {
        App a = new App();
        Ujbc u = a.u;
        // Sets the hint Name, modifiers 2 and 12, a maximum size of 5, green text, font size 30
        // and a size of 40 by 200. The asserts read these as the hint, the email input type, no
        // focus, the colour, the font size and the width.
        a.begin("uie_TextBox", "uie_TextBox").loadc("Name").loadv(a.h).callc(11, 1)
                .pushb(1).loadv(a.h).callc(3, 1)
                .pusht().pushb(2).loadv(a.h).callc(5, 2)
                .pushb(5).loadv(a.h).callc(8, 1)
                .push(0xFF00AA00).loadv(a.h).callc(15, 1)
                .pushb(30).loadv(a.h).callc(16, 1)
                .pusht().pushb(12).loadv(a.h).callc(5, 2)
                .push(40).push(200).loadv(a.h).callc(12, 2);
        Ujbc.State st = a.end(true);
        // run then only settles instead of waiting for "ready".
        a.ready = false;
        int text = st.onComponentEvent(2, "ref", "onUpdate", Ujbc.STR)[0];
        // text + "|" + getContents + "|" + getRestriction + "|" + getModifier(uneditable) + "|" + getMaximumSize
        u.label("onUpdate").loadv(a.h).callc(9, 0).strng(Ujbc.INT).loadc("|")
                .pushb(2).loadv(a.h).callc(6, 1).strng(Ujbc.BOOL).loadc("|")
                .loadv(a.h).callc(4, 0).strng(Ujbc.INT).loadc("|")
                .loadv(a.h).callc(2, 0).loadc("|").loadv(text).calls(Ujbc.STRCAT, 9);
        a.show().ret();
        PlayerRunner r = a.run();

        EditText edit = find(r.app.getFrame(), EditText.class);
        assertNotNull(edit);
        assertEquals("Name", edit.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        assertFalse(edit.isFocusable());
        assertEquals(0xFF00AA00, edit.getCurrentTextColor());
        assertEquals(r.app.getFontSize(30, 0, 0), edit.getTextSize(), 1f);
        assertEquals(200, edit.getLayoutParams().width);
        // Eight letters are cut to the maximum of five, so both the update text and the contents
        // are abcde.
        edit.setText("abcdefgh");
        waitText(r, "abcde|abcde|1|true|5");
    }

    @Test
    public void textBoxPasswordMarkedSensitiveStaysHidden() {
        App a = new App();
        // Modifiers 1 and 3 are both on, and the field must still be a password field.
        a.begin("uie_TextBox", "uie_TextBox").pusht().pushb(1).loadv(a.h).callc(5, 2)
                .pusht().pushb(3).loadv(a.h).callc(5, 2)
                .push(40).push(200).loadv(a.h).callc(12, 2);
        a.end(true);
        PlayerRunner r = a.run();

        r.until("an edit box", () -> find(r.app.getFrame(), EditText.class) != null);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                find(r.app.getFrame(), EditText.class).getInputType());
    }

    @Test
    public void textBoxTellsOfBackPressedInItsEditorOnce() {
        App a = new App();
        Ujbc u = a.u;
        a.begin("uie_TextBox", "uie_TextBox").push(40).push(200).loadv(a.h).callc(12, 2);
        Ujbc.State st = a.end(true);
        st.onComponentEvent(1, "ref", "onDismiss");
        u.label("onDismiss").loadc(" dismiss").loadv(a.out).calls(Ujbc.STRCAT, 2);
        a.show().ret();
        PlayerRunner r = a.run();

        // BACK goes through the window's input stages, as a device delivers it
        EditText edit = find(r.app.getFrame(), EditText.class);
        // The edit box must hold focus, and its window must have focus, for BACK to reach its
        // editor.
        assertTrue(edit.requestFocus());
        ((ShadowViewRootImpl) Shadow.extract(edit.getViewRootImpl())).callWindowFocusChanged(true);
        edit.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitText(r, "ready dismiss");
        // A second settle checks that the dismissal is reported once; two reports would read
        // "ready dismiss dismiss".
        r.settle();
        assertNotNull(r.text("ready dismiss"));
        assertFalse(edit.isFocused());
    }

    // ---- uie_ViewManager ----

    @Test
    public void viewManagerScrollsPagesAndZoomsARegisteredViewAndReportsScrollingAndZooming() {
        App a = new App();
        Ujbc u = a.u;
        // Function 26 registers view 7 with a content size of 1200.
        a.begin("uie_ViewManager", "uie_ViewManager").push(1200).pushb(7).loadv(a.h).callc(26, 2);
        Ujbc.State st = a.end(false);
        // ints chooses the short push for each small value; this is the view's box at 0,0, 480 by
        // 400, with id 7.
        ints(u.label("view"), 0, 0, 480, 400, 7, 0x00FA0005).ret();
        st.el(Ujbc.BOX, -1, 0x3F, "view");
        // onChange shows the view id, the kind and the zoom level
        int[] change = st.onComponentEvent(0, "ref", "onChange", Ujbc.INT, Ujbc.INT);
        // Joined from the top: "change ", change[0] (the view id), change[1] (the kind) and view
        // 7's zoom from function 16, as in "change 7 102 200".
        u.label("onChange").pushb(7).loadv(a.h).callc(16, 1).strng(Ujbc.INT).loadc(" ")
                .loadv(change[1]).strng(Ujbc.INT).loadc(" ").loadv(change[0]).strng(Ujbc.INT)
                .loadc("change ").calls(Ujbc.STRCAT, 6);
        a.show().ret();
        a.onFire(st, "set");
        // zoom limits 50..300, zoom 200, scroll 200 further and page size 400; then show content
        // size, scroll position, page size, zoom, maximum and minimum zoom
        u.label("set").push(300).pushb(7).loadv(a.h).callc(20, 2)
                .pushb(50).pushb(7).loadv(a.h).callc(21, 2)
                .pushf().push(200).pushb(7).loadv(a.h).callc(28, 3)
                .pushf().push(200).pushb(7).loadv(a.h).callc(12, 1).op(0x10).pushb(7).loadv(a.h).callc(27, 3)
                .push(400).pushb(7).loadv(a.h).callc(23, 2);
        // Pushes a value and a space for functions 6, 5, 16, 8 and 12, then function 11's value.
        // Joined from the top they read in reverse: 11, 12, 8, 16, 5, 6.
        for (int fn : new int[] { 6, 5, 16, 8, 12 }) u.pushb(7).loadv(a.h).callc(fn, 1).strng(Ujbc.INT).loadc(" ");
        u.pushb(7).loadv(a.h).callc(11, 1).strng(Ujbc.INT).calls(Ujbc.STRCAT, 11);
        a.show().ret();
        PlayerRunner r = a.run();

        r.key(KeyEvent.KEYCODE_5);
        waitText(r, "1200 0 400 200 300 50");
        // a scroll lands on the UI thread, so the next press reads it back
        r.key(KeyEvent.KEYCODE_5);
        waitText(r, "1200 200 400 200 300 50");
        r.key(KeyEvent.KEYCODE_5);
        waitText(r, "1200 400 400 200 300 50");
        // Moving the finger up 100 px reports kind 102 at zoom 200 while it moves, and 103 on
        // release.
        r.touch(MotionEvent.ACTION_DOWN, 200, 300);
        r.touch(MotionEvent.ACTION_MOVE, 200, 250);
        r.touch(MotionEvent.ACTION_MOVE, 200, 200);
        waitText(r, "change 7 102 200");
        r.touch(MotionEvent.ACTION_UP, 200, 200);
        waitText(r, "change 7 103 200");
        // a pinch spreading the fingers three times apart zooms up to the maximum
        pinch(r, MotionEvent.ACTION_DOWN, 190, 290);
        pinch(r, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 190, 290);
        pinch(r, MotionEvent.ACTION_MOVE, 90, 390);
        pinch(r, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 390);
        waitText(r, "change 7 104 300");
    }

    /** A two-finger touch at x1 and x2 on the line y = 200. */
    private static void pinch(PlayerRunner r, int action, int x1, int x2) {
        // Pointer coordinates are offset by the frame's position in the window, because the event
        // goes to the activity.
        int[] at = new int[2];
        r.app.getFrame().getLocationInWindow(at);
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = (i == 0 ? x1 : x2) + at[0];
            coords[i].y = 200 + at[1];
        }
        // ACTION_DOWN carries only the first finger; every later action carries both.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent e = MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        r.app.dispatchTouchEvent(e);
        e.recycle();
        r.settle();
    }

    /**
     * Values from -128 to 127 use the short pushb, and all others use push. In 0, 0, 480, 400, 7
     * and the last value, only 480, 400 and the last value use push.
     */
    static Ujbc ints(Ujbc u, int... values) {
        for (int v : values) {
            if (v >= -128 && v < 128) u.pushb(v); else u.push(v);
        }
        return u;
    }

    // ---- rules the jobs rest on ----

    @Test
    public void dialogPasswordStyleOneButtonAndNoOtherInterface() {
        App a = new App();
        Ujbc u = a.u;
        // With style 1 and an empty negative text, the dialog shows a password field and only the
        // positive button.
        a.begin("uie_Dialog", "uie_IDialog").pushb(1).loadv(a.h).callc(1, 1)
                .loadc("").loadc("OK").loadc("M").loadc("T").loadv(a.h).callc(0, 4);
        // "IComponent" is no interface of the dialog: the cast gives the null reference
        a.as("IComponent").op(0x26).strng(Ujbc.BOOL);
        Ujbc.State st = a.end(true, true);
        int button = st.onComponentEvent(0, "ref", "onButton", Ujbc.STR)[0];
        u.label("onButton").loadv(a.h).callc(2, 0).loadc(":").loadv(button).calls(Ujbc.STRCAT, 3);
        a.show().ret();
        PlayerRunner r = a.run();

        waitText(r, "ready true");
        AlertDialog d = waitDialog(r);
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        EditText field = find(d.getWindow().getDecorView(), EditText.class);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        field.setText("secret");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitText(r, "OK:secret");
    }

    @Test
    public void alertClearedFiresNothingAndTheReceiverFollowsTheSavedTime() {
        App a = new App();
        Ujbc u = a.u;
        // Set 600 s ahead, so the alarm cannot fire until the clock is advanced past it.
        long at = (System.currentTimeMillis() / 1000 + 600) * 1000;
        a.begin("uie_Alert", "uie_Alert").push((int) (at / 1000)).loadv(a.h).callc(2, 1);
        Ujbc.State st = a.end(false);
        st.onComponentEvent(1, "ref", "onAlarm");
        u.label("onAlarm").loadc("alarm");
        a.show().ret();
        a.onFire(st, "clear");
        u.label("clear").loadv(a.h).callc(3, 0).loadc("cleared");
        a.show().ret();
        PlayerRunner r = a.run();

        Context c = r.app.getApplicationContext();
        ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
        // after a boot the alarm is armed again at its own time
        cancelAlarm(c);
        assertNull(am.peekNextScheduledAlarm());
        new UieAlertAlarmReceiver().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(at, am.peekNextScheduledAlarm().triggerAtTime);
        // the alarm brings the player to the front while it is set
        new UieAlertAlarmReceiver().onReceive(c, new Intent(UieAlertAlarmReceiver.ACTION_NOTIFY_ALARM_TRIGGERED));
        assertEquals(PlayerApp.class.getName(), shadowOf((Application) c).getNextStartedActivity().getComponent().getClassName());

        r.key(KeyEvent.KEYCODE_5);
        waitText(r, "cleared");
        // After clearing, the trigger broadcast starts no activity and a boot arms nothing.
        new UieAlertAlarmReceiver().onReceive(c, new Intent(UieAlertAlarmReceiver.ACTION_NOTIFY_ALARM_TRIGGERED));
        assertNull(shadowOf((Application) c).getNextStartedActivity());
        cancelAlarm(c);
        new UieAlertAlarmReceiver().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(am.peekNextScheduledAlarm());
        // Advancing 700 s passes the old time. The text must still read "cleared", which shows
        // that no alarm handler ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(700));
        r.settle();
        assertNotNull(r.text("cleared"));
    }

    /** Cancels the system alarm that uie_Alert and its receiver set. */
    private static void cancelAlarm(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(c, 0,
                new Intent(UieAlertAlarmReceiver.ACTION_NOTIFY_ALARM_TRIGGERED), 0));
    }
}
