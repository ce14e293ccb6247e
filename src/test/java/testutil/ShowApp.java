package testutil;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the ujbc file named by -Dujbc as PlayerApp's home application
 * (served from 127.0.0.1), prints what the screen shows and saves it as a PNG (-Dpng, default
 * target/screen.png). Not part of the test run; select it with -Dtest=ShowApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp {
    @Test
    public void show() throws Exception {
        byte[] app = Files.readAllBytes(Paths.get(System.getProperty("ujbc", "src/main/assets/home.ujb")));
        String png = System.getProperty("png", "target/screen.png");
        HttpServer server = PlayerRunner.serve("/app.ujbc", app);
        try {
            PlayerRunner r = PlayerRunner.start(PlayerRunner.url(server, "/app.ujbc"));
            r.runFor(1000);
            for (PlayerRunner.Shown s : r.screen()) {
                System.out.println(s);
            }
            r.savePng(png);
            System.out.println("screen saved to " + png);
        } finally {
            server.stop(0);
        }
    }
}
