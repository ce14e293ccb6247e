/*
 * Sends each TTS command as a procedure-1 RPC carrying an HTTP request for a tts?cmd=... URL, and
 * compares the XML body of the reply with strings built by reply or with the two constants. setUp
 * starts a fresh server and client before each test and tearDown stops both, so playlist contents
 * never carry over from one test to the next.
 */
package dalvavan.library.tts;

import static org.junit.Assert.assertEquals;

import com.dalvavan.microserver.MicroServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.MicroServerClient;
import testutil.Xdr;

/**
 * TTS commands as SYNC_HTTP calls (RPC procedure 1) to http://microserver.localdomain/tts?cmd=...,
 * from the micro server's start. The engine refuses to load (no licence), so play starts and
 * stops again at the first frame.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsRpcTest {
	private MicroServer ms;
	private MicroServerClient client;

	@Before
	public void setUp() {
		ms = MicroServerClient.startServer(null);
		client = MicroServerClient.connect(ms);
	}

	@After
	public void tearDown() throws Exception {
		MicroServerClient.stop(ms, client);
	}

	/**
	 * Wraps the query in an HTTP request with method code 0 and an empty body, then fails unless
	 * the HTTP status is 200. Command errors therefore show up only as the retcode inside the
	 * returned XML, never as a different status.
	 */
	private String tts(String query) throws IOException {
		Xdr.HttpReply r = new Xdr.HttpReply(client.call(1, Xdr.httpRequest(0, "http://microserver.localdomain/tts?" + query, "")));
		assertEquals(200, r.status);
		return r.text();
	}

	private static String reply(String name, int retcode) {
		return "<return><cmd><name>" + name + "</name><retcode>" + retcode + "</retcode></cmd></return>";
	}

	private static final String PLAYING_A = "<return><cmd><name>play</name><retcode>0</retcode>"
			+ "<playinfo><id>a</id><duration>1</duration><current>0</current></playinfo></cmd></return>";
	private static final String STOPPED = "<return><cmd><name>getPlaybackStatus</name><retcode>0</retcode><status>2</status></cmd></return>";

	@Test
	public void addToPlaylistInParts() throws Exception {
		// The content arrives in two parts, offset 0 and 1 of total 2. Playing before the last
		// part arrives gives retcode 4, the same code as playing after resetPlaylist. Once both
		// parts are in, play succeeds, and a further add for that id without offset or total gives
		// 4 again.
		assertEquals(reply("addToPlaylist", 0), tts("cmd=addToPlaylist&id=a&content=%E3%81%93%E3%82%93&offset=0&total=2"));
		assertEquals(reply("play", 4), tts("cmd=play&id=a"));
		assertEquals(reply("addToPlaylist", 0), tts("cmd=addToPlaylist&id=a&content=%E3%81%AB%E3%81%A1%E3%81%AF&offset=1&total=2"));
		assertEquals(PLAYING_A, tts("cmd=play&id=a"));
		assertEquals(reply("addToPlaylist", 4), tts("cmd=addToPlaylist&id=a&content=x"));
	}

	@Test
	public void play() throws Exception {
		tts("cmd=addToPlaylist&id=a&content=hello");
		assertEquals(PLAYING_A, tts("cmd=play&id=a"));
		// without a loaded engine the first frame fails and the player stops
		MicroServerClient.await(() -> {
			try {
				return tts("cmd=getPlaybackStatus").equals(STOPPED);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void pauseAndResume() throws Exception {
		// With nothing added or playing, pause and resume both answer retcode 5.
		assertEquals(reply("pause", 5), tts("cmd=pause"));
		assertEquals(reply("resume", 5), tts("cmd=resume"));
	}

	@Test
	public void stop() throws Exception {
		tts("cmd=addToPlaylist&id=a&content=hello");
		tts("cmd=play&id=a");
		assertEquals(reply("stop", 0), tts("cmd=stop"));
		assertEquals(STOPPED, tts("cmd=getPlaybackStatus"));
	}

	@Test
	public void resetPlaylist() throws Exception {
		tts("cmd=addToPlaylist&id=a&content=hello");
		assertEquals(reply("resetPlaylist", 0), tts("cmd=resetPlaylist"));
		assertEquals(reply("play", 4), tts("cmd=play&id=a"));
	}

	@Test
	public void errorCodes() throws Exception {
		// A missing required parameter (content here, id for play) gives 3. An unknown command or
		// no cmd at all gives 2, and the name is echoed as none in the second case.
		assertEquals(reply("addToPlaylist", 3), tts("cmd=addToPlaylist&id=a"));
		assertEquals(reply("play", 3), tts("cmd=play"));
		assertEquals(reply("rewind", 2), tts("cmd=rewind"));
		assertEquals(reply("none", 2), tts("id=a"));
	}
}
