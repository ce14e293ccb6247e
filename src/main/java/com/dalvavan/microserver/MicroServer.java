/*
 * Bridges a Bluetooth SPP (RFCOMM) link to a native TCP/IP stack and serves ONC RPC calls over
 * that stack, as a singleton. An accept thread waits for an SPP connection, then starts three
 * threads. A write thread moves bytes from the stack to the socket. A read thread feeds socket
 * bytes into the stack. A client thread reads record-marked RPC requests from the stack,
 * dispatches them to EntuneRpcService and writes the replies back. When a read fails, the read
 * thread tears the session down and wakes the accept thread through sppAcception so it can accept
 * the next peer, and a monitor thread reports status changes to a listener. Call
 * setParameter(Context, errorListener) before start(), which registers Bluetooth receivers that
 * call startCore and stopCore on ACL connect and disconnect.
 */
package com.dalvavan.microserver;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.dalvavan.microserver.driver.BluetoothSPPServerSocket;
import com.dalvavan.microserver.driver.IServerSocket;
import com.dalvavan.microserver.driver.ISocket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

public class MicroServer implements Entune {
	
	private static final int BUFFER_BYTES = 8192;
	/**
	 * Service UUID used when the constructor cannot read a valid one from UUID.txt.
	 */
	private static final String DEFALUT_UUID = "AC615FA2-D7E5-4819-BE95-5C9C056DBEC2";
	/**
	 * Must hold text that UUID.fromString accepts, because startCore parses it when it opens the
	 * listening socket.
	 */
	private String mStrUUID;
	private static final String DEFAULT_SPP_SERVICE_NAME = "MicroServer";
	private String mSPPServiceName;
	/**
	 * Inclusive range scanned by searchVacantPort, from 32768 up to 61000.
	 */
	private static final int START_PORT = 32768;
	private static final int END_PORT = 61000;
	
	private static final String MICROSERVER_VERSION_MAJOR = "3";
	private static final String MICROSERVER_VERSION_MINOR = "0";
	/**
	 * getVersion joins major, minor and this revision with dots.
	 */
	private static final String MICROSERVER_VERSION_REVISION = "102.c2fa54d720d732a33e11d2d62b10fcc0dd866ae2";
	
	private int RPC_SERVER_BUFFER_BYTES = 8192;
	
	private Context mCt = null;
	
	static {
		// Static initializers run in textual order, so this loads the native library before the
		// singleton below is constructed, and before any tcpip* native method can be called.
		System.loadLibrary("lwip_jni");
    }
	
	// Singleton
	private static MicroServer instance = new MicroServer();
	private BluetoothAdapter mAdapter;
	 
	/**
	 * Non-null while an accept thread owns the server socket. startCore and stopCore are
	 * synchronized and use it to avoid starting a second thread or stopping twice.
	 */
	private SPPAcceptThread acceptThread;
	private errorListener mErrorListener;
	
	/**
	 * Negative codes passed to errorListener.error, one per failing component.
	 */
	public static final int MSERR_RPCSERVER_CLIENT = -1;
	public static final int MSERR_SPP_READ_THREAD = -2;
	public static final int MSERR_SPP_WRITE_THREAD = -3;
	public static final int MSERR_SPP_ACCEPT_THREAD = -4;
	public static final int MSERR_MICRO_SERVER = -5;
	public static final int MSERR_SPP_START_CORE = -6;
	public static final int MSERR_SPP_STOP_CORE = -7;
	
	private static int defaultRpcServiceThreadNum = 1;
	
	private String LOGTAG = "MicroServer";
	
	/**
	 * Sleep time between two status checks in SPPConnectionMonitor.
	 */
	public static final long POLLING_CONNECT_STATUS_PERIOD_MS = 500;
	
	/* Interface implementation */
	
	public interface errorListener {
		/**
		 * Every caller in this class ignores the returned int.
		 */
		int error(int errCode, String errMess);
	}
	
	/**
	 * Read by startCore only when it opens the server socket, so a change takes effect after the
	 * next stopCore and startCore.
	 */
	public void setParameter(String UUID, String serviceName)
	{
		mStrUUID = UUID;
		mSPPServiceName = serviceName;
	}

	/**
	 * Must run before start(), which registers receivers on mCt and builds EntuneRpcService from
	 * mCr. With a null context, start throws NullPointerException.
	 */
	public void setParameter(Context ct, errorListener e)
	{
		mErrorListener = e;
		mCr = ct.getContentResolver();
		mCt  = ct;
		ARPLog.setContext(mCt);
	}
	
	/**
	 * Eager singleton created during class initialization, so every caller shares one server, one
	 * native stack and one set of threads.
	 */
	public static MicroServer getInstance()
	{
		return instance;
	}
	
	public String getVersion()
	{
		String mVersionString = MICROSERVER_VERSION_MAJOR + "." + MICROSERVER_VERSION_MINOR;
		mVersionString += "." + MICROSERVER_VERSION_REVISION;
		return mVersionString;
	}
	
	// Thread management nested class.
	private class SPPReadThread extends Thread {
		
		/**
		 * Also the lock that keeps run's socket close and kill's stream close from overlapping.
		 */
		private InputStream mSppIn;
		private ISocket mSppSocket;
		private int SPP_INCOMMING_BUFFER_BYTES = 5120;
		private errorListener mErrorListener = null;
		
		public SPPReadThread(ISocket socket, errorListener errorListener)
		{
			mSppSocket = socket;
			mErrorListener = errorListener;
		}
		/**
		 * Every chunk read from the socket goes straight into the native stack through tcpipInput.
		 * A read failure, including the one kill causes by closing the stream, runs the full
		 * session teardown and then ends the thread.
		 */
		public void run()
		{
			ARPLog.put(LOGTAG, "SPP Read thread is running...");
			
			byte[] buff = null;
			int bytes;
			
			try {
				mSppIn = mSppSocket.getInputStream();
			} catch (IOException e) {
				if (mErrorListener != null) {
					mErrorListener.error(MSERR_SPP_READ_THREAD, "failure to get SPP input stream.");
				}
				ARPLog.put(LOGTAG, "SPP Read thread is stopped.");
				return;
			}
			
			buff = new byte[SPP_INCOMMING_BUFFER_BYTES];
			
			for(;;)
			{
				try {
					bytes = mSppIn.read(buff);
				} catch (IOException e) {					
					// Locks on the same stream object that kill uses.
					synchronized(mSppIn) {
						try {
							// Close SPPSocket before restartTCPIP
							mSppSocket.close();
						} catch (IOException e1) {
						
						}
					}
					
					
					// The native stack is released before the restart flag is set. The accept
					// thread checks that flag after its next accept and then calls tcpipRestart
					// and createTask.
					tcpipReleaseWait();
					requestTCPIPRestart = true;
				
					synchronized(mSPPConnection) {
						mSPPConnection.status = false;
					}
					
					// Stops streaming, media playback and TTS for the lost peer. It then releases
					// the Entune task and the wake lock taken by the accept thread for this
					// connection.
					forceStopStreamingControl();
					mediaPlayerControl("cmd=stop");
					mEntune.stopTTS();
					mEntune.releaseTask();
					wl.release();
					
					// The flag is set before notify so the accept thread's wait loop exits even if
					// it reaches wait after this point.
					synchronized(sppAcception) {
						sppAcceptionNotified = true;
						sppAcception.notify();
					}
					
					if (mErrorListener != null) {
						mErrorListener.error(MSERR_SPP_READ_THREAD, "failure to read from SPP.");
					}
					
					break;
				}
				
				tcpipInput(buff, bytes);
			}
			
			ARPLog.put(LOGTAG, "SPP Read thread is stopped.");
		}
		/**
		 * Before run has obtained the stream, only the socket can be closed. Afterwards, closing
		 * the stream makes the blocking read throw, so run performs its teardown.
		 */
		public void kill() throws IOException
		{
			if (mSppIn == null) {
				mSppSocket.close();
				return;
			}
			synchronized(mSppIn) {
				mSppIn.close();
			}
		}
	}
	
	private class SPPWriteThread extends Thread {
		
		private OutputStream mSppOut;
		private ISocket mSppSocket;
		private int SPP_OUTGOING_BUFFER_BYTES = 8192;
		/**
		 * Largest single write to the SPP stream. Larger outputs from the stack are split into
		 * pieces of this size.
		 */
		private int MTU = 4096;
		private errorListener mErrorListener = null;		
		
		public SPPWriteThread(ISocket socket, errorListener errorListener)
		{
			mSppSocket = socket;
			mErrorListener = errorListener;
		}
		/**
		 * Pulls pending outgoing bytes from the native stack and writes them to the socket. A
		 * result of zero or less, or a write failure, ends the thread.
		 */
		public void run()
		{
			int outputBytes, left_bytes, transfer_bytes, i, offset;
			byte[] outputBuff;
			
			ARPLog.put(LOGTAG, "SPP Write thread is running...");
				
			outputBuff = new byte[SPP_OUTGOING_BUFFER_BYTES];
			
			try {
				mSppOut = mSppSocket.getOutputStream();
			} catch (IOException e) {
				if (mErrorListener != null) {
					mErrorListener.error(MSERR_SPP_WRITE_THREAD, "failure to get SPP output stream.");
				}
				ARPLog.put(LOGTAG, "SPP Write thread is stopped. 0");
				return;
			}
			
			byte[] d = new byte[MTU];
			
			for(;;)
			{
				outputBytes = tcpipOutput(outputBuff, outputBuff.length);
				if (outputBytes <= 0) {
					ARPLog.put(LOGTAG, "SPP Write thread is stopped. 2");
					return;
				}
				left_bytes = outputBytes;
				offset=0;
				// Splits the output into MTU pieces, moving offset forward by each piece. For
				// example, 5000 bytes become a write of 4096 from offset 0, then one of 904 from
				// offset 4096.
				while(left_bytes > 0) {				
					if (left_bytes >= MTU) {
						transfer_bytes = MTU; 
						left_bytes -= MTU;
					} else {
						transfer_bytes = left_bytes;
						left_bytes = 0;
					}					
					for(i=0; i < transfer_bytes; i++) {
						d[i] = outputBuff[offset + i];
					}
					offset += transfer_bytes;
					
					if(transfer_bytes > 0){
						try {
							mSppOut.write(d, 0, transfer_bytes);
						} catch (IOException e) {
							if (mErrorListener != null) {
								mErrorListener.error(MSERR_SPP_WRITE_THREAD, "failure to write to SPP.");
							}
							
							ARPLog.put(LOGTAG, "SPP Write thread is stopped. 1");
							return;
						}
					}
				}
			}
		}	
		public void kill() throws IOException
		{
			mSppOut.close();
		}
	}

	/**
	 * Handles one RPC conversation carried over the native stack using ONC RPC record marking.
	 * Each fragment starts with a 4-byte header whose top bit marks the last fragment and whose
	 * low 31 bits give the body length. It assembles one request, dispatches it, collects reply
	 * fragments through the last one, and sends the whole reply in one tcpipWrite.
	 */
	private class RPCServerClientThread extends Thread implements HttpMethod, Entune {
	
		private errorListener mErrorListener;
		private int RPC_REPLY_BYTES = 8192;
		private int RPC_COMMAND_MAX_BYTES = 4096;
		
		public RPCServerClientThread(errorListener errorListener)
		{
			mErrorListener = errorListener;
		}
		public void run()
		{			
			ARPLog.put(LOGTAG, "RPC Server Client thread is running...");
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();						
			ByteArrayOutputStream xdrStream = new ByteArrayOutputStream();
			boolean isLastRPCResponseFrame;
			int readBytesFromRPCServer, rpcResponsebytes, bufIdx, rpcCommandLength, rpcCommandLengthTmp;
			int bytes, pending = 0;
			byte[] rpcCommand, rpcCommandXdr;
			byte[] bs = new byte[RPC_REPLY_BYTES];
			rpcCommandXdr = new byte[0];
			
			rpcCommand = new byte[RPC_COMMAND_MAX_BYTES];
			
			for(;;)
			{
				isLastRPCResponseFrame = false;
				readBytesFromRPCServer = rpcResponsebytes = rpcCommandLength = rpcCommandLengthTmp = bufIdx = 0;
				
				try {
					for(;;) {
						ARPLog.put(LOGTAG, "now waiting at tcpipRead..." );
						
						// Bytes left over from the previous record were moved to the front of
						// rpcCommand. They are used as this read's result before the stack is read
						// again.
						bytes = pending > 0 ? pending : tcpipRead(rpcCommand, rpcCommand.length);
						pending = 0;
						if (bytes <= 0) {
							if (mErrorListener != null) {
								mErrorListener.error(MSERR_RPCSERVER_CLIENT, "failure to read from TCP/IP stack.");
							}
							// stopThread
							ARPLog.put(LOGTAG, "RPC Server Client thread is stopped.");
							return;
						}

						// A new record begins here. The top bit is masked off, so header bytes 80
						// 00 00 64 give a body of 100 and a record length of 104.
						if(rpcCommandLength == 0){
							// 4 bytes for Fragment Header
							int fragmentLength = (rpcCommand[0]<<24 & 0x7f000000) | (rpcCommand[1]<<16 & 0xff0000) | (rpcCommand[2]<<8 & 0xff00) | (rpcCommand[3] & 0xff);
							// The fragment length is at most 0x7fffffff, so adding the 4 header
							// bytes could wrap to a negative int only above MAX_VALUE - 4.
							if (fragmentLength > Integer.MAX_VALUE - 4) {
								throw new IOException("invalid RPC record fragment length.");
							}
							rpcCommandLength = fragmentLength + 4;
							xdrStream.reset();
							rpcCommandLengthTmp = rpcCommandLength;
						}
						
						// Leaves the loop once this chunk completes the record. For example, with
						// 104 bytes expected, a 60-byte read leaves 44, and a following 50-byte
						// read ends the loop.
						if(rpcCommandLengthTmp - bytes <= 0) break;
						
				        xdrStream.write( rpcCommand, 0, bytes );
						
				        bufIdx += bytes;
				        rpcCommandLengthTmp -= bytes;
						tcpipWrite(null,0);
					}
					
			        // Appends only the bytes still owed to this record. The surplus is kept at the
			        // buffer's front as pending: in the example above, 6 bytes at indexes 44 to 49
			        // move to indexes 0 to 5.
			        xdrStream.write( rpcCommand, 0, rpcCommandLengthTmp );
			        pending = bytes - rpcCommandLengthTmp;
			        System.arraycopy(rpcCommand, rpcCommandLengthTmp, rpcCommand, 0, pending);
			        rpcCommandXdr = xdrStream.toByteArray();
			        xdrStream.reset();
					
					// The parser exposes program, version and procedure from the assembled
					// request, and the dispatch fills in its reply.
					XdrParser xdr = new XdrParser(rpcCommandXdr);
					mEntune.dispatchOncRpcCall(xdr, xdr.program, xdr.version, xdr.procedure);
					
					// Collects reply chunks into os. The first chunk of each fragment carries its
					// header. For example, header 80 00 00 1C means last fragment and 28 + 4 = 32
					// bytes, so the loop breaks once 32 bytes are counted.
					for (;;) {
						byte[] rpcResponse = xdr.getRpcResponse();
						bytes = rpcResponse.length;
												
						if(bytes <= 0){
							if (mErrorListener != null) {
								mErrorListener.error(MSERR_RPCSERVER_CLIENT, "failure to read reply from RPCServer.");
							}
							// stopThread
							ARPLog.put(LOGTAG, "RPC Server Client thread is stopped.");
							return;
						}
						
						os.write(rpcResponse,0,bytes);
						
						if (rpcResponsebytes == 0) {
							// 4 bytes for Fragment Header
							if ((rpcResponse[0] & 0x80) == 0x80) {
								isLastRPCResponseFrame = true;
							}
							rpcResponsebytes = ((rpcResponse[0]<<24 & 0x7f000000) | (rpcResponse[1]<<16 & 0xff0000) | (rpcResponse[2]<<8 & 0xff00) | (rpcResponse[3] & 0xff)) + 4;
						}
						
						readBytesFromRPCServer += bytes;
						ARPLog.put(LOGTAG, String.valueOf( readBytesFromRPCServer ) );
						ARPLog.put(LOGTAG, "RPC Response bytes : " + String.valueOf( rpcResponsebytes ) );
						
						if(readBytesFromRPCServer >= rpcResponsebytes ) {
							rpcResponsebytes = 0;
							readBytesFromRPCServer = 0;
							if(isLastRPCResponseFrame){ 
								break;
							}
						}
					}
				} catch (IOException e) {
					if (mErrorListener != null) {
						mErrorListener.error(MSERR_RPCSERVER_CLIENT, "IO Error occurs.");
					}
					// stopThread
					ARPLog.put(LOGTAG, "RPC Server Client thread is stopped.");
					return;
				}
				
				// The whole reply goes out in a single write, and os is cleared for the next
				// request.
				tcpipWrite(os.toByteArray(), os.size() );
				os.reset();
			}
		}
		/**
		 * Has no effect. This thread ends only when tcpipRead returns zero or less, a reply is
		 * empty, or an IOException occurs.
		 */
		public void kill() throws IOException
		{
			
		}
	}
	
	/**
	 * Owns the server socket. It accepts one peer at a time, runs that peer's threads, waits for
	 * the session to end, then accepts again.
	 */
	private class SPPAcceptThread extends Thread {
		
		private SPPReadThread mReadThread;
		private SPPWriteThread mWriteThread;
		private RPCServerClientThread mClientThread;
		private IServerSocket sppServerSocket;
		private errorListener mErrorListener = null;
				
		public SPPAcceptThread(int startPort, IServerSocket ss, errorListener errorListener) {
			this.mErrorListener = errorListener;
			sppServerSocket = ss;
		}

		public void run() {
			ISocket mSppSocket;
			ARPLog.put(LOGTAG, "SPP Accept thread is running...");
			
			for(;;)
			{
				try {
					// Cleared before accept so a notify from the previous session cannot end the
					// wait for this one.
					synchronized(sppAcception) {
						sppAcceptionNotified = false;
					}
					ARPLog.put(LOGTAG, "HS is waiting to be connected...");
					mSppSocket = sppServerSocket.accept();					
					ARPLog.put(LOGTAG, "HS is connected by HU.");
					
					forceStopStreamingControl();
					
					// A new partial wake lock is taken for each connection. The read thread
					// releases it on disconnect.
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MicroServer" );
					wl.acquire();
					
					// Set only after a read failure or stopCore. The first connection uses the
					// stack prepared by tcpipInit in start.
					if (requestTCPIPRestart) {
						ARPLog.put(LOGTAG, "TCP IP Restart." );					
						tcpipRestart();
			        	mEntune.createTask();
						requestTCPIPRestart = false;
					}
				} catch (Exception e) {
					try {
						if (mReadThread != null) {
							mReadThread.kill();
						}
						if (mClientThread != null) {
							mClientThread.kill();
						}
						if (mWriteThread != null) {
							mWriteThread.kill();
						}
					} catch (IOException e1) {
						if (mErrorListener != null) {
							mErrorListener.error(MSERR_SPP_ACCEPT_THREAD, "failure to accept SPP or Start RPC Server.");
						}
					}
					ARPLog.put(LOGTAG, "SPP Accept thread is stopped 3.");

					return;
				}
				
				// The write and client threads start before the read thread begins feeding the
				// stack. The connected status is published only after all three exist.
				mWriteThread = new SPPWriteThread(mSppSocket, mErrorListener);
				mWriteThread.start();

				mClientThread = new RPCServerClientThread(mErrorListener);
				mClientThread.start();
				
				mReadThread = new SPPReadThread(mSppSocket, mErrorListener);
				mReadThread.start();
				
				synchronized(mSPPConnection){
					mSPPConnection.status = true;
				}
				
				// Wait until SPP connection socket is closed
				ARPLog.put(LOGTAG, "HS is waiting for SPP disconnection...");
				// Blocks until the read thread or stopCore sets the flag. The while loop ignores
				// wakeups that occur while the flag is still false.
				synchronized(sppAcception)
				{
					try {
						while (!sppAcceptionNotified) {
							sppAcception.wait();
						}
					} catch (InterruptedException e) {
						ARPLog.put(LOGTAG, "SPP Accept thread is stopped 4.");
						return;
					}
				}
			}
		}

		/**
		 * Closes only the read side. The read thread's failure path then does the full teardown
		 * and wakes this thread to accept again.
		 */
		public void disconnectSPP()
		{
			ARPLog.put(LOGTAG, "disconnectSPP : Disconnect SPP from UIEPlayer.");
			if (mReadThread != null) {
				try {
					ARPLog.put(LOGTAG, "disconnectSPP : kill Read Thread.");
					mReadThread.kill();
				}
				catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Connects to the local host on each port from START_PORT upward. The first port that refuses
	 * is treated as vacant, so a refused 32768 returns 32768. It returns -1 if every port accepts
	 * or the address is rejected.
	 */
	private int searchVacantPort() {
		Socket s;
		int vacantPort;
		
		vacantPort = -1;
		
		s = new Socket();
		
		// A successful connect means the port is taken. That socket is then closed and replaced,
		// since a closed socket cannot connect again.
		for(int port=START_PORT; port <= END_PORT; port++) {
			try {
				s.connect(new InetSocketAddress(InetAddress.getLocalHost(), port));
				s.close();
				// A closed socket cannot connect again
				s = new Socket();
			} catch (IOException e) {
				vacantPort = port;
				break;
			} catch (IllegalArgumentException e) {
				if (mErrorListener != null) {
					mErrorListener.error(MSERR_MICRO_SERVER, "failure to search a vacant port.");
				}
				ARPLog.put(LOGTAG, "failure to search a vacant port.");
				return -1;
			}
		}
		if (vacantPort != -1) {
			try {
				s.close();
			} catch (IOException e) {
				if (mErrorListener != null) {
					mErrorListener.error(MSERR_MICRO_SERVER, "failure to search vacant port.");
				}
			}
		}
		return vacantPort;
	}
	
	public void onPause()
	{
		
	}
	public void onResume()
	{
		
	}
	
	/**
	 * Registers the receiver for seven Bluetooth actions, resets the status and restarts the
	 * monitor. It then initializes the native stack, looks up system services, creates the Entune
	 * service and opens the server. If the Entune service fails, it returns before startCore.
	 */
	public void start()
	{
		// SPP Setting
		
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        IntentFilter filter4 = new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED);
        IntentFilter filter5 = new IntentFilter("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
        IntentFilter filter6 = new IntentFilter("android.bluetooth.headset.action.STATE_CHANGED");
        
        mCt.registerReceiver(mReceiver, filter);
        mCt.registerReceiver(mReceiver, filter1);
        mCt.registerReceiver(mReceiver, filter2);
        mCt.registerReceiver(mReceiver, filter3);
        mCt.registerReceiver(mReceiver, filter4);
        mCt.registerReceiver(mReceiver, filter5);        
        mCt.registerReceiver(mReceiver, filter6);        
        
		mSPPConnection = new SPPConnection();
		synchronized(mSPPConnection){
			mSPPConnection.status = false;
		}
		
		// Interrupting the old monitor makes its sleep throw, which ends its loop.
		if (connectionMonitor != null) {
			connectionMonitor.interrupt();
		}
		connectionMonitor = new SPPConnectionMonitor(POLLING_CONNECT_STATUS_PERIOD_MS);
        connectionMonitor.start();

        tcpipInit();
        
        kgm = (KeyguardManager) mCt.getSystemService(Context.KEYGUARD_SERVICE); 
        pm = (PowerManager) mCt.getSystemService(Context.POWER_SERVICE);
        tel = (TelephonyManager) mCt.getSystemService(Context.TELEPHONY_SERVICE);

        
        
        try {
			mEntune = new EntuneRpcService(mCr, mCt);
		} catch (Exception e) {
			if (mErrorListener != null) {
				mErrorListener.error(MSERR_MICRO_SERVER, "failure to create Entune service.");
			}
			return;
		}
		
        // Null when the device has no Bluetooth, and startCore then only logs.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
                
		startCore();
	}
	
	/**
	 * Does nothing if an accept thread exists or the adapter is missing or disabled. It runs from
	 * start and on every ACL_CONNECTED broadcast.
	 */
	private synchronized void startCore()
	{
		final String FUNC_NAME = "startCore : ";
		
		if (acceptThread == null) {
			if (mAdapter != null && mAdapter.isEnabled()) {
				/* Start Bluetooth Server Socket to listen to connection request from client. */
				try {
					mServerSocket = new BluetoothSPPServerSocket(mAdapter.listenUsingRfcommWithServiceRecord(mSPPServiceName, UUID.fromString(mStrUUID)));
					acceptThread = new SPPAcceptThread(searchVacantPort(), mServerSocket, mErrorListener);
					acceptThread.start();					
					ARPLog.put(LOGTAG, FUNC_NAME + "Accept thread starts");
				} catch (IOException e1) {
					ARPLog.put(LOGTAG, FUNC_NAME + "can not generate Bluetooth Server Socket.");
				}				
			} else {
				ARPLog.put(LOGTAG, FUNC_NAME + "Bluetooth adapter has not be generated.");
			}
		}
		else {
			ARPLog.put(LOGTAG, FUNC_NAME + "SPP Accept thread is alive. So do not generate it.");
		}	
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 * Swallowing it lets stop run before start or twice.
	 */
	public void stop()
	{
		if (mCt != null) {
			try {
				mCt.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
		stopCore();
	}
	
	/**
	 * Releases the native stack and marks a restart. It then closes the server socket so accept
	 * fails, and sets the flag so a waiting accept thread wakes. That thread loops back to the
	 * closed socket, kills its session threads and ends, which lets join return. If close or join
	 * fails, acceptThread stays set and later startCore calls start nothing.
	 */
	private synchronized void stopCore()
	{
		final String FUNC_NAME = "stopCore : ";
		
		if (acceptThread != null) {
			// Stop TCP/IP Protocol Stack Communication
			tcpipReleaseWait();
			requestTCPIPRestart = true;

			mEntune.releaseTask();
			
			synchronized(mSPPConnection) {
				mSPPConnection.status = false;
			}
			
			// Interrupt at first			
			try {
				if (mServerSocket != null) {
					mServerSocket.close();
				}
			} catch (IOException e) {
				ARPLog.put(LOGTAG, FUNC_NAME + "Failure to close SPP server socket");
				return;
			}
			
			// Interrupt sub threads
			synchronized(sppAcception) {
				sppAcceptionNotified = true;
				sppAcception.notify();
			}

			try {
				acceptThread.join();
			} catch (InterruptedException e) {
				ARPLog.put(LOGTAG, FUNC_NAME + "Failure to wait Accept thread ends.");
				return;
			}
			
			acceptThread = null;
			ARPLog.put(LOGTAG, FUNC_NAME + "Accept thread stops");
		} else {
			ARPLog.put(LOGTAG, FUNC_NAME + "SPP Accept thread is not alive. So do not stop it.");
		}
	}

	// Entune Client Message Interface	
	
	public synchronized void forceStopStreamingControl()
	{
		// These calls share the instance lock with startCore and stopCore.
		this.mEntune.FORCESTOP_STREAMING_CONTROL();
	}
	
	/**
	 * Sends the command string with no URI and no headers, and returns the command text of the
	 * reply.
	 */
	public synchronized String streamingControl(String s)
	{
		AudioCommand c = new AudioCommand();
		c.uri = null;
		c.headers = new HttpHeader[]{};
		c.command = s;
		return mEntune.SYNC_STREAMING_CONTROL(null, c).command;
	}
	
	public byte[] mediaPlayerControl(String command)
	{
		MusicPlayerCommand c = new MusicPlayerCommand();
		c.command = command;
		
		MusicPlayerResponse response = mEntune.SYNC_MUSIC_PLAYER(c);
		
		return response.response;
	}

	/**
	 * Direction 0 sends data to the named file, and the returned err comes from the reply. A null
	 * array throws NullPointerException at data.length.
	 */
	public int writeByteStreamControl(String filename, byte[] data)
	{
		CopyFileCommand c = new CopyFileCommand();
		c.filename = filename;
		c.direction = 0;
		c.dataLength = data.length;
		c.data = data;
		
		CopyFileResponse response = mEntune.COPY_FILE(c);
		
		return response.err;
	}

	/**
	 * Direction 1 requests the named file and returns the reply body.
	 */
	public byte[] readByteStreamControl(String filename)
	{
		CopyFileCommand c = new CopyFileCommand();
		c.filename = filename;
		c.direction = 1;
		
		CopyFileResponse response = mEntune.COPY_FILE(c);
		
		return response.body;
	}
	
	// Inside DataTypes

	private SPPConnection mSPPConnection;
	/**
	 * Read by the monitor thread on each poll, and replaced by registerSPPConnectionNotify.
	 */
	private  MicroServerSPPConnectionListner mListener;
	private SPPConnectionMonitor connectionMonitor;
	
	/**
	 * Guarded by locking on the instance itself. start replaces the instance on every call.
	 */
	private class SPPConnection {
		boolean status;
	};
	
	/**
	 * Lock and flag pair for the handoff in which the read thread or stopCore ends the accept
	 * thread's wait.
	 */
	private Object sppAcception;
	private boolean sppAcceptionNotified;
	
	/**
	 * Reports status edges rather than levels: 1 when status turns true, 2 when it turns false.
	 * The last seen value starts false and updates only while a listener is set, so a listener
	 * registered during a connection gets 1 on the next poll.
	 */
	private class SPPConnectionMonitor extends Thread {
		
		private long mPollingPeriodMs;
		boolean tmpSPPConnectStatus;
		
		public SPPConnectionMonitor(long pollingPeriodMs) {
			this.mPollingPeriodMs = pollingPeriodMs;
		}
		
		public void run() {
			while (true) {
				try {
					Thread.sleep(mPollingPeriodMs);
				} catch (InterruptedException e) {
					break;
				}
				
				if (mListener != null) {
					synchronized(mSPPConnection) {
						if (tmpSPPConnectStatus != mSPPConnection.status) {
							if (mSPPConnection.status) {
								ARPLog.put(LOGTAG, "notify SPP Connection");
								mListener.onConnectionEvent(1);
							} else {
								ARPLog.put(LOGTAG, "notify SPP Disconnection");
								mListener.onConnectionEvent(2);
							}
						}
						tmpSPPConnectStatus = mSPPConnection.status;
					}
				}
			}
		}
	};
	
	public void registerSPPConnectionNotify(MicroServerSPPConnectionListner listener) {
		mListener = listener;
	}
	
	/**
	 * mSPPConnection is created in start, so calling this before start throws
	 * NullPointerException.
	 */
	public boolean isSPPConnected() {
		return mSPPConnection.status;
	}
	
	/**
	 * Has no effect when no accept thread exists.
	 */
	public synchronized void disconnectSPP() {
		if (acceptThread != null) {
			acceptThread.disconnectSPP();
		}
	}

	public native int tcpipInit();
	public native int tcpipInput(byte[] input, int bytes);
	public native int tcpipOutput(byte[] output, int bytes);
	public native int tcpipReleaseWait();
	public native int tcpipRestart();
	public native int tcpipStop();
	public native int tcpipWrite(byte[] output, int bytes);
	public native int tcpipRead(byte[] buff, int bytes);
	
	/**
	 * Set on disconnect by the read thread and by stopCore, then consumed and cleared by the
	 * accept thread after its next accept.
	 */
	private boolean requestTCPIPRestart = false;
	
	private EntuneRpcService mEntune;
	private ContentResolver mCr;
	private IServerSocket mServerSocket;
	
	private KeyguardManager kgm;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	private TelephonyManager tel;
	
	private final int PAUSE = 1;
	private final int RESUME = 2;

	private int activityState;
	
	/**
	 * Starts the server on any ACL connection and stops it on any ACL disconnection, whichever
	 * device sent the event. Other actions are only logged.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            	ARPLog.put(LOGTAG, "ACL CONNECTED.");
              	startCore();
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                ARPLog.put(LOGTAG, "ACL DISCONNECT REQUESTED.");
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            	ARPLog.put(LOGTAG, "ACL DISCONNECTED.");
              	stopCore();
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
            	ARPLog.put(LOGTAG, "BOND STATE CHANGED.");
            }
            else if (BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)){
            	ARPLog.put(LOGTAG, "CLASS CHANGED.");
            }
            else {
            	ARPLog.put(LOGTAG, intent.getAction());
            }
        }
    };
	
	/**
	 * Runs during class initialization. It reads the first line of UUID.txt on external storage,
	 * and falls back to the defaults if the file is missing or the line is null or not a UUID.
	 */
	private MicroServer()
	{
		ARPLog.Init();
		
	  	requestTCPIPRestart = false;

		sppAcception = new Object();
		
		try {
			File UUIDFile = new File(Environment.getExternalStorageDirectory().getPath() + "/UUID.txt");
			BufferedReader br = new BufferedReader( new FileReader( UUIDFile ) );
			String strUUID = br.readLine();
			// Parsed only to validate the string. A bad value throws, which leads to the fallback.
			UUID.fromString(strUUID);
			setParameter(strUUID, DEFAULT_SPP_SERVICE_NAME);
			br.close();
		}
		catch (Exception e) {
			setParameter(DEFALUT_UUID, DEFAULT_SPP_SERVICE_NAME);					
		}
	}	
}
