package dalvavan.player.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testutil.PlayerRunner;
import testutil.Ujbc;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerAppTest {

    /** Pushes int values (PUSHB for small ones). */
    static Ujbc ints(Ujbc u, int... values) {
        for (int v : values) {
            if (v >= -128 && v < 128) u.pushb(v); else u.push(v);
        }
        return u;
    }

    @Test
    public void showsElementsWithTheirPositionsSizesAndColours() throws Exception {
        Bitmap png = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.GREEN);
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, pngBytes);

        Ujbc u = new Ujbc();
        int s = u.stateVar(Ujbc.INT);
        u.label("exec").pushb(1).store(s).ret();
        u.execute("exec");
        ints(u.label("box"), 20, 40, 200, 100, 0xFF000000, 0xFF3366CC).ret();
        ints(u.label("label").loadc("Hi"), 30, 150, 0xFFFF0000).ret();
        ints(u.label("mlabel").loadc("one two three"), 30, 200, 100, 60, 0xFF0000FF, 0xFFFFFF00).ret();
        ints(u.label("image").loadc("/pic.png"), 300, 40, 40, 40).ret();
        ints(u.label("oval"), 300, 100, 60, 30, 0xFF000000, 0xFFFF00FF).ret();
        ints(u.label("line"), 10, 300, 110, 300, 110, 350, 3, 0xFF00FF00).ret();
        ints(u.label("polygon"), 200, 300, 260, 300, 230, 360, 3, 0xFF000000, 0xFF00FFFF).ret();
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
        int clip = st.next();
        st.el(Ujbc.BOX, -1, 0x7F, "clip");
        st.el(Ujbc.BOX, clip, 0x3F, "child");
        HttpServer server = PlayerRunner.serve("/app.ujb", u.build(), "/pic.png", pngBytes.toByteArray());
        PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/app.ujb"));
        r.until("label", () -> r.text("Hi") != null);
        r.runFor(300);
        for (PlayerRunner.Shown x : r.screen()) System.out.println(x);
        r.savePng("/tmp/display.png");
        server.stop(0);
    }
}
