/*
 * Tests a media component by building a small application with Ujbc, running it in a PlayerRunner
 * under Robolectric, tapping its boxes and reading the log label it shows. app lays out one box
 * per action: a tap pushes the action's arguments, calls the component function and appends
 * "name=result;" to the log, while state and error events append "S<state>;" and "E<error>;".
 * Before a clip is opened, clip registers a 5000 ms ShadowMediaPlayer media info for the local
 * file it is played from, and a local HttpServer serves the clips for the HTTP cases.
 */
package components.uie_Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testutil.PlayerRunner;
import testutil.Ujbc;

/**
 * uie_Media driven by a hand-made application: each box runs one function and appends its
 * result to a log label; onStateChange and onError append "S<state>" and "E<error>".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class uie_MediaTest {

	/**
	 * Side of each square box in pixels; tap aims at half of it to hit the box's centre.
	 */
	private static final int BOX = 40;

	/**
	 * The application: the boxes in a row at y 700, box i running actions[i] (name, fn, code
	 * label pushing its arguments from the last to the first, type of the result).
	 */
	private static byte[] app(String[][] actions) {
		Ujbc u = new Ujbc();
		// s gates the state holding the boxes and event handlers, t the state showing the log
		// label; exec sets both to 1 once it has run.
		int s = u.stateVar(Ujbc.INT);
		int t = u.stateVar(Ujbc.INT);
		int m = u.var(Ujbc.HANDLE);
		int log = u.var(Ujbc.STR);
		// Function 0 is called once at start with two false arguments, and its result is popped
		// and dropped.
		u.label("exec").instance("uie_Media", "uie_IMedia").store(m).loadc("").store(log)
				.pushf().pushf().loadv(m).callc(0, 2).pop().pushb(1).store(s).pushb(1).store(t).ret();
		u.execute("exec");
		u.label("inst").loadv(m).ret();
		u.label("text").loadv(log).pushb(0).pushb(0).ret();
		for (int i = 0; i < actions.length; i++) {
			String[] a = actions[i];
			// Box i sits in column i % 8 and row i / 8 of a 50-pixel grid starting at y 300, so
			// box 10 is at x 100, y 350.
			u.label("box" + i).push(i % 8 * 50).push(300 + i / 8 * 50).pushb(BOX).pushb(BOX).push(0xFF000000).push(0xFFCCCCCC).ret();
			// The log pieces go on the stack last first: ";" now, then the arguments and the
			// handle, so the call's result, "name=" and the old log follow, and STRCAT of 4 joins
			// them as log + "name=" + result + ";".
			u.label("args" + i).loadc(";");
			if (a[2] != null) {
				for (String arg : a[2].split(",")) {
					// A leading quote marks a string, "T" and "F" booleans, anything else an int:
					// "'audio/mpeg" pushes audio/mpeg and "1500" pushes 1500.
					if (arg.startsWith("'")) u.loadc(arg.substring(1));
					else if (arg.equals("T")) u.pusht();
					else if (arg.equals("F")) u.pushf();
					else u.push(Integer.parseInt(arg));
				}
			}
			u.loadv(m).callc(Integer.parseInt(a[1]), 0);
			// a[3] picks how strng turns the result into text; in the tests 0 gives numbers, 1
			// comma lists and 2 true or false. t is cleared and set back to 1, the value the
			// label's state is keyed on.
			u.strng(Integer.parseInt(a[3])).loadc(a[0] + "=").loadv(log).calls(Ujbc.STRCAT, 4).store(log).clear(t).pushb(1).store(t).ret();
		}
		Ujbc.State st = u.state(s, 1);
		// Each handler gets one int argument, read from the variable in the first slot of the
		// returned array.
		int[] stateArg = st.onComponentEvent(1, "inst", "onState", Ujbc.INT);
		int[] errorArg = st.onComponentEvent(0, "inst", "onError", Ujbc.INT);
		u.label("onState").loadc(";").loadv(stateArg[0]).strng(0).loadc("S").loadv(log).calls(Ujbc.STRCAT, 4).store(log).clear(t).pushb(1).store(t).ret();
		u.label("onError").loadc(";").loadv(errorArg[0]).strng(0).loadc("E").loadv(log).calls(Ujbc.STRCAT, 4).store(log).clear(t).pushb(1).store(t).ret();
		// The label shows the log string at 0, 0.
		u.state(t, 1).el(Ujbc.LABEL, -1, 0x07, "text");
		for (int i = 0; i < actions.length; i++) {
			st.el(Ujbc.BOX, -1, 0x3F, "box" + i).on(Ujbc.SELECT, "args" + i);
		}
		return u.build();
	}

	private static void tap(PlayerRunner r, int i) {
		// Centre of box i, so box 10 gets the tap at 120, 370.
		r.tap(i % 8 * 50 + BOX / 2, 300 + i / 8 * 50 + BOX / 2);
	}

	private static String log(PlayerRunner r) {
		for (PlayerRunner.Shown x : r.screen()) {
			// Takes the first shown element that is a label or carries text, and returns null when
			// there is none.
			if ("LabelElement".equals(x.kind()) || x.text() != null) {
				return x.text();
			}
		}
		return null;
	}

	/**
	 * Starts the player on the application as "/media.ujb", kept in the device's store as if
	 * fetched before, so "/..." clips are the player's assets.
	 */
	private static PlayerRunner start(String[][] actions) {
		PlayerRunner r = PlayerRunner.start("/media.ujb", a -> {
			try {
				// The app bytes go into the store under the same path the player loads, so it
				// starts without a fetch.
				a.spPut("/media.ujb", app(actions));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		});
		// Startup counts as done once the first state event has logged "S0;".
		r.until("init", () -> "S0;".equals(log(r)));
		return r;
	}

	private static void clip(PlayerRunner r, String file) {
		// Duration 5000 ms and no preparation delay, so a prepared clip reports duration=5000.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(r.app.getFileStreamPath(file).getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	private static String run(PlayerRunner r, int from, int to) {
		for (int i = from; i <= to; i++) {
			tap(r, i);
		}
		return log(r);
	}

	@Test
	public void playsClipsFromTheAssetsAndOverHttp() throws Exception {
		HttpServer server = PlayerRunner.serve("/clip.mp3", new byte[] { 1, 2, 3 });
		String[][] actions = {
			{ "open", "1", "'/font/Roboto-Bold.ttf", "0" },
			{ "start", "4", null, "0" },
			{ "pause", "5", null, "0" },
			{ "start", "4", null, "0" },
			{ "stop", "6", null, "0" },
			{ "duration", "8", null, "0" },
			{ "seek", "10", "1500", "0" },
			{ "position", "9", null, "0" },
			{ "volume", "15", "50", "0" },
			{ "close", "2", null, "0" },
			{ "open", "1", "'" + PlayerRunner.url(server, "/clip.mp3"), "0" },
			{ "start", "4", null, "0" },
			{ "state", "7", null, "0" },
			{ "rate", "11", null, "0" },
			{ "protocols", "17", "'audio/mpeg", "1" },
			{ "types", "16", "'rtsp", "1" },
			{ "video", "18", "'video/mp4", "2" },
			{ "rtsp", "19", "'rtsp", "2" },
		};
		PlayerRunner r = start(actions);
		clip(r, "uie_media.tmp");
		clip(r, "uie_media.mp3");
		tap(r, 0);
		// The open completes asynchronously, so the log is polled until state S1 arrives.
		r.until("asset clip", () -> log(r).endsWith("S1;"));
		// Traces the state codes: pause gives S2, start S3, stop S5 and close S0; the seek to 1500
		// is read back by position, and duration is the registered 5000.
		assertEquals("S0;open=0;S1;start=0;S3;pause=0;S2;start=0;S3;stop=0;S5;duration=5000;seek=0;position=1500;volume=0;close=0;S0;",
				run(r, 1, 9));
		AudioManager audio = (AudioManager)r.app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 50 sets the music stream to half its maximum, rounded down.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		tap(r, 10);
		r.until("clip over HTTP", () -> log(r).endsWith("open=0;S1;"));
		// The last four results are text lists and booleans, picked by types 1 and 2 in their
		// actions.
		assertTrue(run(r, 11, 17).endsWith("open=0;S1;start=0;S3;state=3;rate=100;protocols=http,rtsp;"
				+ "types=audio/mp3,video/3gpp,audio/x-wav,audio/3gpp,audio/midi,audio/mp4,audio/mpeg,video/mp4;video=true;rtsp=true;"));
		server.stop(0);
	}

	/** A close or an exit while the audio-only clip is still being prepared leaves it closed. */
	@Test
	public void closeOrExitBeforeTheClipIsPreparedLeavesItClosed() {
		String[][] actions = {
			{ "open", "1", "'/font/Roboto-Bold.ttf", "0" },
			{ "close", "2", null, "0" },
			{ "exit", "3", null, "0" },
		};
		PlayerRunner r = start(actions);
		// A 1000 ms preparation delay keeps the clip unprepared when close is tapped right after
		// the file is fetched.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(r.app.getFileStreamPath("uie_media.tmp").getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 1000));
		tap(r, 0);
		r.until("clip fetched", () -> r.app.getFileStreamPath("uie_media.tmp").length() > 0);
		r.settle();
		tap(r, 1);
		// Idling past the delay shows that no S1 is logged after the close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		r.settle();
		assertEquals("S0;open=0;close=0;", log(r));
		tap(r, 0);
		// Exit tapped straight after a new open logs S4, and again no S1.
		tap(r, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		r.settle();
		assertEquals("S0;open=0;close=0;open=0;exit=0;S4;", log(r));
	}

	@Test
	public void refusesCallsOutOfStateReportsAFailedFetchAndReusesTheLastClip() throws Exception {
		AtomicInteger fetches = new AtomicInteger();
		HttpServer server = PlayerRunner.serve();
		// Counts the requests for the clip, so the test can check that a reopen does not fetch it
		// again.
		server.createContext("/clip.mp3", x -> {
			fetches.incrementAndGet();
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write(new byte[] { 1, 2, 3 });
			x.close();
		});
		String clip = "'" + PlayerRunner.url(server, "/clip.mp3");
		String[][] actions = {
			{ "start", "4", null, "0" },
			{ "open", "1", "'" + PlayerRunner.url(server, "/missing.mp3"), "0" },
			{ "open", "1", clip, "0" },
			{ "close", "2", null, "0" },
		};
		PlayerRunner r = start(actions);
		clip(r, "uie_media.mp3");
		// A start before any open is refused with -1, and the open of a missing URL reports error
		// -3 through onError.
		run(r, 0, 1);
		r.until("error", () -> log(r).endsWith("E-3;"));
		tap(r, 2);
		r.until("open", () -> log(r).endsWith("S1;"));
		tap(r, 3);
		tap(r, 2);
		r.until("reopen", () -> log(r).endsWith("open=0;S1;"));
		// Tapping open once more while a clip is open returns -1.
		assertEquals("S0;start=-1;open=0;E-3;open=0;S1;close=0;S0;open=0;S1;open=-1;", run(r, 2, 2));
		// The reopen after the close reused the clip fetched the first time.
		assertEquals(1, fetches.get());
		server.stop(0);
	}
}
