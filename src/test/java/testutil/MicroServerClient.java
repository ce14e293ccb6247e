package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.MicroServerSPPConnectionListner;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * ONC RPC client of the micro server, as a head unit over Bluetooth SPP: Robolectric's shadows
 * connect a device to the server's RFCOMM server socket, and record-marked calls go through the
 * accepted socket's streams (and the lwip_jni pass-through behind them).
 */
public final class MicroServerClient implements Closeable {
	/** Program number sent in calls; the server does not check it. */
	public static final int PROGRAM = 0x20000099;
	private static final long TIMEOUT_MS = 15000;

	public final MicroServer server;
	/** The socket the server accepted. */
	public final BluetoothSocket socket;
	private final OutputStream toServer;
	private final InputStream fromServer;
	private int xid = 0x1000;

	private MicroServerClient(MicroServer server, BluetoothSocket socket) {
		this.server = server;
		this.socket = socket;
		toServer = shadowOf(socket).getInputStreamFeeder();
		fromServer = shadowOf(socket).getOutputStreamSink();
	}

	/**
	 * Enables Bluetooth and starts the server as its hosts do: the cookie sync manager, then
	 * getInstance, setParameter, start.
	 */
	public static MicroServer startServer(MicroServerSPPConnectionListner listener) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		MicroServer ms = MicroServer.getInstance();
		ms.setParameter(RuntimeEnvironment.getApplication(), null);
		ms.registerSPPConnectionNotify(listener);
		ms.start();
		return ms;
	}

	/** The RFCOMM server socket the server listens on. */
	public static BluetoothServerSocket serverSocket(MicroServer ms) {
		Object spp = field(ms, "mServerSocket");
		return spp == null ? null : (BluetoothServerSocket) field(spp, "mServerSocket");
	}

	/** A device connects; returns once the server has accepted it and started its threads. */
	public static MicroServerClient connect(MicroServer ms) {
		ShadowBluetoothServerSocket ss = Shadow.extract(serverSocket(ms));
		BluetoothSocket s = ss.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		await(ms::isSPPConnected);
		return new MicroServerClient(ms, s);
	}

	/**
	 * Stops the server with stop() and drops the link, so that the next test starts afresh. The
	 * shadow server socket's accept() does not end on close(), so a device is connected first if
	 * none is.
	 */
	public static void stop(MicroServer ms, MicroServerClient c) throws IOException {
		if (serverSocket(ms) == null) {
			return;
		}
		if (c == null || !ms.isSPPConnected()) {
			c = connect(ms);
		}
		ms.stop();
		c.close();
		// The connection's teardown ends by releasing its wake lock.
		await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		// Each start() leaves a connection monitor polling; give all one period to see the
		// disconnection, so that none reports a stale state to the next test's listener.
		sleep(MicroServer.POLLING_CONNECT_STATUS_PERIOD_MS + 100);
	}

	/** Calls proc (version 1) and returns the results; an accept_stat other than 0 throws. */
	public byte[] call(int proc, byte[] args) throws IOException {
		byte[] reply = reply(1, proc, args);
		int stat = java.nio.ByteBuffer.wrap(reply).getInt(20);
		if (stat != 0) {
			throw new IOException("accept_stat " + stat);
		}
		return Arrays.copyOfRange(reply, 24, reply.length);
	}

	/**
	 * Sends one call record (AUTH_NONE) and returns the reply record without its mark: xid, 1
	 * (REPLY), 0 (MSG_ACCEPTED), verifier, accept_stat, results.
	 */
	public byte[] reply(int version, int proc, byte[] args) throws IOException {
		return replies(version, proc, args)[0];
	}

	/**
	 * As reply, for one call per args, all sent in one write as by a head unit that does not wait
	 * for each reply; returns the replies in order.
	 */
	public byte[][] replies(int version, int proc, byte[]... args) throws IOException {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		for (byte[] a : args) {
			Xdr call = new Xdr().putInt(0x80000000 | (40 + a.length)).putInt(++xid).putInt(0).putInt(2)
					.putInt(PROGRAM).putInt(version).putInt(proc).putInt(0).putInt(0).putInt(0).putInt(0);
			record.write(call.toBytes());
			record.write(a);
		}
		toServer.write(record.toByteArray());
		toServer.flush();
		byte[][] replies = new byte[args.length][];
		for (int i = 0; i < args.length; i++) {
			int mark = new Xdr(read(4)).getInt();
			if (mark >= 0) {
				throw new IOException("reply is not a last fragment: " + Integer.toHexString(mark));
			}
			replies[i] = read(mark & 0x7fffffff);
			if (new Xdr(replies[i]).getInt() != xid - args.length + 1 + i) {
				throw new IOException("reply to another xid");
			}
		}
		return replies;
	}

	private byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		long until = System.nanoTime() + TIMEOUT_MS * 1000000L;
		for (int got = 0; got < n; ) {
			int avail = fromServer.available();
			if (avail > 0) {
				got += fromServer.read(b, got, Math.min(avail, n - got));
			} else if (System.nanoTime() > until) {
				throw new IOException("no reply within " + TIMEOUT_MS + " ms");
			} else {
				// The shadow socket's pipe wakes a server write that waits for room only on flush.
				socket.getOutputStream().flush();
				sleep(1);
			}
		}
		return b;
	}

	/**
	 * The head unit drops the link. The server's end of the socket is closed and its blocked read
	 * ends with an IOException, as a Bluetooth socket's does on a device.
	 */
	@Override
	public void close() throws IOException {
		socket.getInputStream().close();
		toServer.close();
	}

	/** Waits (bounded) until cond holds, running the main looper's tasks meanwhile. */
	public static void await(BooleanSupplier cond) {
		long until = System.currentTimeMillis() + TIMEOUT_MS;
		while (!cond.getAsBoolean()) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (System.currentTimeMillis() > until) {
				throw new AssertionError("condition not met within " + TIMEOUT_MS + " ms");
			}
			sleep(10);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
