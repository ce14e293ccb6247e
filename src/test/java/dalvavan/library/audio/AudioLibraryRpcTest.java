/*
 * Drives the audio library through a MicroServer client: RPC procedure 6 queues a command line,
 * and procedure 7 is polled for its XML reply. A loopback HttpServer sends a WAV header with title
 * and artist, then 10 s of silence in real time, counting the requests it got and those still
 * open. ShadowMediaPlayer's create listener and media info provider start a thread that reads the
 * data source URL the library gives the player, counting the bytes. Tests read the library state
 * from AudioLibraryImpl.stm and drive focus changes, a noisy broadcast and the call state through
 * Robolectric shadows.
 */
package dalvavan.library.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.dalvavan.microserver.MicroServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import testutil.MicroServerClient;
import testutil.Xdr;

/**
 * Audio library commands through the micro server's RPC procedures 6 and 7, from its start. The
 * stream is a WAV served from 127.0.0.1; the streamer stand-in fetches it, and the proxy serves it
 * to the MediaPlayer on its local port, which a reader here fetches as the media framework would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioLibraryRpcTest {
	/**
	 * Loopback server for /live.wav, created anew for each test.
	 */
	private HttpServer http;
	private MicroServer ms;
	private MicroServerClient client;
	/** Bytes the player fetched from the proxy's local port */
	private final AtomicInteger heard = new AtomicInteger();
	/** Stream requests the WAV server got, and those still being served */
	private final AtomicInteger fetched = new AtomicInteger();
	/**
	 * Raised when a /live.wav response starts and lowered when it ends, whether it finished or the
	 * reader dropped the connection, so 0 means nothing is streaming.
	 */
	private final AtomicInteger open = new AtomicInteger();
	/**
	 * Full URL of the WAV on the port the system picked.
	 */
	private String url;

	/** Title of the stream, in the bytes its WAV header carries */
	private byte[] title = "Title".getBytes(StandardCharsets.US_ASCII);

	/** A mono 8 kHz WAV with title and artist, whose samples keep coming for up to 10 s */
	private byte[] wavHeader() {
		// The LIST INFO body holds "INFO", then INAM with the title and a terminating zero, padded
		// to even length, then IART; the 32 extra bytes cover the fixed parts and the pad.
		ByteBuffer info = ByteBuffer.allocate(32 + title.length).order(ByteOrder.LITTLE_ENDIAN);
		info.put("INFOINAM".getBytes()).putInt(title.length + 1).put(title).put((byte) 0);
		// Chunks start on even offsets: with "Title" the position is 8 + 4 + 6 = 18 and stays,
		// while a title of even length moves it up by one.
		info.position((info.position() + 1) & ~1);
		info.put("IART".getBytes()).putInt(6).put("Artist".getBytes());
		// n is the length of the INFO body, which is also the LIST chunk size.
		int n = info.position();
		// The RIFF and data sizes are near the int maximum because the stream has no end; the fmt
		// chunk is PCM, one channel, 8000 Hz, 16000 bytes per second, and 2-byte frames of 16
		// bits.
		return ByteBuffer.allocate(56 + n).order(ByteOrder.LITTLE_ENDIAN)
				.put("RIFF".getBytes()).putInt(0x7ffffff0).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("LIST".getBytes()).putInt(n).put(info.array(), 0, n).put("data".getBytes()).putInt(0x7fffff00).array();
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/live.wav", ex -> {
			fetched.incrementAndGet();
			open.incrementAndGet();
			// Length 0 sends the body chunked, with no fixed size.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(wavHeader());
				// 500 blocks of 320 bytes, 20 ms apart: 320 bytes are 160 16-bit samples, which is
				// 20 ms at 8 kHz, so the silence arrives in real time for about 10 s.
				for (int i = 0; i < 500; i++) {
					o.write(new byte[320]);
					o.flush();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				// the streamer stopped
			}
			open.decrementAndGet();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/live.wav";
		// the player whose data source is set next, as the provider below does not get it
		ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
		// Keeps the latest created shadow in a one-slot array that the provider lambda can read.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> created[0] = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// The URL string the library set as the data source, read from the DataSource's
			// private field.
			String proxy = ReflectionHelpers.getField(ds, "dataSource");
			ShadowMediaPlayer player = created[0];
			new Thread(() -> {
				// like a real player, the reader drops its connection once its player is released
				try (InputStream in = new URL(proxy).openStream()) {
					byte[] b = new byte[4096];
					// Reads until the stream ends or the player's shadow reaches END, adding each
					// chunk's length to heard.
					for (int n; (n = in.read(b)) > 0 && player.getState() != ShadowMediaPlayer.State.END; ) {
						heard.addAndGet(n);
					}
				} catch (IOException e) {
					// the proxy closed the connection
				}
			}).start();
			// A 60 s duration and no preparation delay, so the player prepares at once.
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		ms = MicroServerClient.startServer(null);
		// accepting the link stops what an earlier client left playing
		client = MicroServerClient.connect(ms);
		// The library is reached through the static AudioLibraryImpl.stm, so the playlist is
		// cleared in case an earlier test left entries in it.
		al("resetPlaylist");
	}

	@After
	public void tearDown() throws Exception {
		MicroServerClient.stop(ms, client);
		http.stop(0);
	}

	/** Procedure 6 queues the command line, procedure 7 fetches its reply once it has run. */
	private String al(String command) throws IOException {
		// The request carries an empty string, 0 and the command line; the reply's first int is
		// the id that procedure 7 takes.
		int id = new Xdr(client.call(6, new Xdr().putString("").putInt(0).putString(command).toBytes())).getInt();
		String[] reply = new String[1];
		// Polls until a reply has error 0 and its last flag at 1, and keeps the text from that
		// final poll.
		MicroServerClient.await(() -> {
			try {
				Xdr x = new Xdr(client.call(7, new Xdr().putInt(id).toBytes()));
				int err = x.getInt();
				int last = x.getInt();
				reply[0] = new String(x.getOpaque(), StandardCharsets.UTF_8);
				return err == 0 && last == 1;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		return reply[0];
	}

	private static int status() {
		return AudioLibraryImpl.stm.getState();
	}

	private void awaitStatus(int st) {
		MicroServerClient.await(() -> status() == st);
	}

	private void add(String... ids) throws IOException {
		StringBuilder sb = new StringBuilder("addToPlaylist");
		for (String id : ids) {
			// Every id gets a section with the same WAV URL, provider 1 and bitrate 64, so every
			// entry plays the same live stream.
			sb.append("|providerid=\"1\" id=\"" + id + "\" url=\"" + url + "\" bitrate=\"64\"");
		}
		al(sb.toString());
	}

	private void playing(String... ids) throws IOException {
		add(ids);
		al("play");
		// play replies before playback starts, so the state is polled.
		awaitStatus(AudioLibraryImpl.RET_PLAY);
	}

	/** The context the library was created with, whose services and receivers it uses */
	private static Context libraryContext() {
		// Reads the library's private mContext field.
		return ReflectionHelpers.getField(AudioLibraryImpl.stm, "mContext");
	}

	@Test
	public void addToPlaylist() throws Exception {
		// Two sections with id 7 next to each other, then one with provider 2 and id 8.
		String r = al("addToPlaylist|providerid=\"1\" id=\"7\" url=\"http://127.0.0.1/a\""
				+ "|providerid=\"1\" id=\"7\" url=\"http://127.0.0.1/b\"|providerid=\"2\" id=\"8\" url=\"http://127.0.0.1/c\"");
		assertTrue(r, r.startsWith("<return><cmd><cmdname>addToPlaylist</cmdname><retcode>0</retcode><data><streaminfos><playlist>"
				+ "<streaminfo><providerid>1</providerid><id>7</id>"));
		// adjacent sections of one stream are one entry with two URLs
		assertTrue(r, r.matches(".*<url>http://127.0.0.1/a</url>.*<url>http://127.0.0.1/b</url>.*</streams></streaminfo>"
				+ "<streaminfo><providerid>2</providerid><id>8</id>.*<url>http://127.0.0.1/c</url>.*"));
	}

	@Test
	public void getPlaylist() throws Exception {
		add("1", "2");
		String r = al("getPlaylist");
		assertTrue(r, r.matches("<return><cmd><cmdname>getPlaylist</cmdname><data><streaminfos><playlist>"
				+ "<streaminfo><providerid>1</providerid><id>1</id>.*<streaminfo><providerid>1</providerid><id>2</id>.*"));
	}

	@Test
	public void resetPlaylist() throws Exception {
		add("1");
		// Reset answers with an empty data block and leaves an empty playlist.
		assertEquals("<return><cmd><cmdname>resetPlaylist</cmdname><retcode>0</retcode><data></data></cmd></return>", al("resetPlaylist"));
		assertEquals("<return><cmd><cmdname>getPlaylist</cmdname><data><streaminfos><playlist></playlist></streaminfos></data></cmd></return>",
				al("getPlaylist"));
	}

	@Test
	public void play() throws Exception {
		add("1");
		assertEquals("<return><cmd><cmdname>play</cmdname><retcode>0</retcode><data></data></cmd></return>", al("play"));
		awaitStatus(AudioLibraryImpl.RET_PLAY);
		// the stream goes from the streamer through the proxy's local port to the player
		MicroServerClient.await(() -> heard.get() > 1000);
	}

	@Test
	public void getStatus() throws Exception {
		// With nothing played, getStatus reports retcode 0 and no stream.
		assertEquals("<return><cmd><cmdname>getStatus</cmdname><retcode>0</retcode><data></data></cmd></return>", al("getStatus"));
		playing("1");
		String r = al("getStatus");
		// While playing, the retcode and status code are 100; pause gives 200 and stop gives 300.
		assertTrue(r, r.startsWith("<return><cmd><cmdname>getStatus</cmdname><retcode>100</retcode><data><streaminfo>"));
		assertTrue(r, r.contains("<statuscode>100</statuscode>"));
		al("pause");
		assertTrue(al("getStatus").contains("<retcode>200</retcode>"));
		al("stop");
		assertTrue(al("getStatus").contains("<retcode>300</retcode>"));
	}

	@Test
	public void pauseAndPlayAgain() throws Exception {
		playing("1");
		String r = al("pause");
		assertTrue(r, r.startsWith("<return><cmd><cmdname>pause</cmdname><retcode>0</retcode><data><streaminfo>"));
		assertEquals(AudioLibraryImpl.RET_PAUSE, status());
		// Pause closes the stream at the streamer, so play fetches it again, which makes two
		// requests in all.
		MicroServerClient.await(() -> open.get() == 0);
		al("play");
		awaitStatus(AudioLibraryImpl.RET_PLAY);
		assertEquals(2, fetched.get());
	}

	/** Threads of java.util.Timer, named "Timer-" and a number */
	private static long timerThreads() {
		// Counts live threads whose names start with "Timer-".
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void stateChangesLeaveNoTimerThreads() throws Exception {
		playing("1");
		// The pause lets the startup timers finish before the baseline is taken.
		Thread.sleep(1000);
		long before = timerThreads();
		for (int i = 0; i < 3; i++) {
			al("pause");
			al("play");
			awaitStatus(AudioLibraryImpl.RET_PLAY);
		}
		// each state change notifies its listener, and each play prepares the player, on a timer
		MicroServerClient.await(() -> timerThreads() <= before);
	}

	@Test
	public void stop() throws Exception {
		playing("1");
		String r = al("stop");
		assertTrue(r, r.startsWith("<return><cmd><cmdname>stop</cmdname><retcode>0</retcode><data><streaminfo>"));
		assertEquals(AudioLibraryImpl.RET_STOP, status());
		// the stop reaches the streamer, which closes its stream
		MicroServerClient.await(() -> open.get() == 0);
	}

	@Test
	public void skip() throws Exception {
		playing("1", "2");
		String r = al("skip");
		// The skip reply names the second entry.
		assertTrue(r, r.startsWith("<return><cmd><cmdname>skip</cmdname><retcode>0</retcode><data><streaminfo><providerid>1</providerid><id>2</id>"));
		awaitStatus(AudioLibraryImpl.RET_PLAY);
		// After the skip, two requests were made and only the second is still open, and the
		// playlist keeps only entry 2.
		MicroServerClient.await(() -> fetched.get() == 2 && open.get() == 1);
		assertTrue(al("getPlaylist").matches(".*<playlist><streaminfo><providerid>1</providerid><id>2</id>.*</streaminfo></playlist>.*"));
	}

	@Test
	public void setPosition() throws Exception {
		playing("1");
		String r = al("setPosition pos=\"5\"");
		assertTrue(r, r.startsWith("<return><cmd><cmdname>setPosition</cmdname><retcode>0</retcode><data><streaminfo>"));
		// The reply echoes the new position as pos 5.
		assertTrue(r, r.contains("<pos>5</pos>"));
	}

	@Test
	public void disableAndEnableAudio() throws Exception {
		playing("1");
		assertEquals("<return><cmd><cmdname>disableAudio</cmdname><retcode>0</retcode><data></data></cmd></return>", al("disableAudio"));
		assertEquals(AudioLibraryImpl.RET_DISABLED, status());
		MicroServerClient.await(() -> open.get() == 0);
		// While disabled, another disableAudio and a pause are refused with retcode 12, and
		// enableAudio returns the library to the stopped state.
		assertTrue(al("disableAudio").contains("<retcode>12</retcode>"));
		assertTrue(al("pause").contains("<retcode>12</retcode>"));
		assertEquals("<return><cmd><cmdname>enableAudio</cmdname><retcode>0</retcode><data></data></cmd></return>", al("enableAudio"));
		assertEquals(AudioLibraryImpl.RET_STOP, status());
	}

	@Test
	public void getMetadata() throws Exception {
		// With nothing played, getMetadata returns an empty cmd element.
		assertEquals("<return><cmd></cmd></return>", al("getMetadata"));
		playing("1");
		String r = al("getMetadata");
		// The title and artist come from the INFO chunk of the WAV header.
		assertTrue(r, r.startsWith("<return><cmd><cmdname>getMetadata</cmdname><retcode>0</retcode>"
				+ "<metadata><title>Title</title><artist>Artist</artist></metadata><data><streaminfo>"));
	}

	@Test
	public void metadataCharsetAndEscaping() throws Exception {
		// 15 bytes with the artist: an odd length, which UTF-16LE (tried before Shift_JIS) cannot be
		title = "曲 & <A>!".getBytes("Shift_JIS");
		playing("1");
		String r = al("getMetadata");
		// The Shift_JIS title comes back decoded, with &, < and > escaped for XML.
		assertTrue(r, r.contains("<metadata><title>曲 &amp; &lt;A&gt;!</title><artist>Artist</artist></metadata>"));
	}

	@Test
	public void unknownCommandAndEmptyPlaylist() throws Exception {
		// An unknown command is answered as "unknown" with retcode 1, while pause and skip on an
		// empty playlist answer 0 with empty data.
		assertEquals("<return><cmd><cmdname>unknown</cmdname><retcode>1</retcode><data></data></cmd></return>", al("rewind"));
		assertEquals("<return><cmd><cmdname>pause</cmdname><retcode>0</retcode><data></data></cmd></return>", al("pause"));
		assertEquals("<return><cmd><cmdname>skip</cmdname><retcode>0</retcode><data></data></cmd></return>", al("skip"));
	}

	@Test
	public void getVersion() throws Exception {
		String r = al("getVersion");
		// Checks major 2, minor 1 and the fixed revision; the date and time vary, so only the end
		// of the reply is matched by pattern.
		assertTrue(r, r.startsWith("<return><cmd><cmdname>getVersion</cmdname><retcode>0</retcode><version><major>2</major><minor>1</minor>"
				+ "<revision>3.ff3e20a9a86c5c197e76733d9aa903760aa803da</revision></version><buildconf><date>"));
		assertTrue(r, r.matches(".*</time><options><option>[^<]*</option></options></buildconf></cmd></return>"));
	}

	@Test
	public void getConfiguration() throws Exception {
		// getConfiguration answers with no retcode and empty data.
		assertEquals("<return><cmd><cmdname>getConfiguration</cmdname><data></data></cmd></return>", al("getConfiguration"));
	}

	@Test
	public void audioFocus() throws Exception {
		playing("1");
		AudioManager am = ReflectionHelpers.getField(AudioLibraryImpl.stm, "mAudioManager");
		// Takes the listener from the library's last focus request and calls it directly to
		// simulate focus changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		// A transient loss pauses at once, a regain resumes, and a full loss stops and closes the
		// stream.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(AudioLibraryImpl.RET_PAUSE, status());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		awaitStatus(AudioLibraryImpl.RET_PLAY);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(AudioLibraryImpl.RET_STOP, status());
		MicroServerClient.await(() -> open.get() == 0);
		// Waits 1.5 s to check that nothing restarts playback after the stop.
		Thread.sleep(1500);
		assertEquals(AudioLibraryImpl.RET_STOP, status());
	}

	@Test
	public void headphonesUnplugged() throws Exception {
		playing("1");
		// The noisy intent is sent on the library's own context, whose receivers it uses.
		libraryContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		awaitStatus(AudioLibraryImpl.RET_STOP);
		MicroServerClient.await(() -> open.get() == 0);
		// Waits 1.5 s again, to see that the stop holds.
		Thread.sleep(1500);
		assertEquals(AudioLibraryImpl.RET_STOP, status());
	}

	@Test
	public void phoneCall() throws Exception {
		playing("1");
		TelephonyManager tm = (TelephonyManager) libraryContext().getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses at once and closes the stream, and going back to idle resumes
		// play.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(AudioLibraryImpl.RET_PAUSE, status());
		MicroServerClient.await(() -> open.get() == 0);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		awaitStatus(AudioLibraryImpl.RET_PLAY);
	}
}
