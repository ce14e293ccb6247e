package dalvavan.library.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal proxy for UIE Streamer using JNI Native interface
 */
public final class UIEStreamerProxy {

    private static final String TAG = "UIEStreamerProxy";

    private static UIEMediaPlayer uieMedia = null;
	private static UIEStreamerProxy instance;
    private static String[] buildConf;
    private static Context mContext;

	/**
	 * load dll
	 */
	static {
        // wma10dec is optional. UIEStreamer is required: if it fails to load, class initialization
        // fails.
        try {
            System.loadLibrary("wma10dec");
        } catch (UnsatisfiedLinkError e) {
            Log.i(TAG, "libwma10dec.so is not loaded");
        }
		System.loadLibrary("UIEStreamer");
		// The single instance is created at class load, and its constructor starts both threads.
		instance = new UIEStreamerProxy();
        buildConf = instance.UIEStreamerBuildConfiguration();
        Log.d(TAG, "UIEStreamer Build Configuration:");
        for(String s:buildConf) {    Log.d(TAG, "    " + s); }
        DeviceProperties.getProperty(0L); //initialize a flag
	}

    private UIEStreamerThread streamerThread;
    private HTTPServerThread httpServerThread;

    //The flag indicates that MediaPlayer has been prepared (see notifyPrepared)
    private boolean fPrepared;

    //data which will be fed to MediaPlayer
    //Called from multiple threads.  @see getStreamingData and putStreamingData
    private Queue<byte []> mStreamingDataQueue = null;
    //total size of streaming data
    private int mStreamingDataTotalSize = 0;
    //flag true if streaming completed 
    private boolean fStreamingCompleted = false;
    //cache for the streaming data, used on devices that need the data
    //to be fed again after the media player got prepared
    private ArrayList<byte []> mStreamingDataCache = null;

	private static final int STREAMER_WAITING = 0;
	private static final int STREAMER_STARTING = 1;
	private static final int STREAMER_PLAYING = 2;
	private static final int STREAMER_TERMINATING = 3;
	private static final int STREAMER_CANCELED = 4;

    private int streamerState = STREAMER_WAITING;
    /**
     * 0 means there is no current request. Both worker threads poll this value.
     */
    private volatile int requestHandleCurrent = 0;
    private int LastResult = 0;

    /**
     * Play request object
     */
    private static class PlayRequest {
        private static final int A_POSITIVE_NUMBER = 65535;
        private static int streamerHandleSequence = 0;
        private int handle;
        private String[] urls;

        PlayRequest(String[] urls_, int handle_) {
            urls = urls_;
            handle = handle_;
        }

        /**
         * Handles run from 1 to 65534 and then wrap: after 65534 the increment reaches 65535 and
         * resets to 1, so 0 is never returned. The counter has no lock of its own; its only
         * caller, StreamPlay, holds the proxy lock.
         */
        public static int getNextHandleSequence() {
            streamerHandleSequence++;
            if(streamerHandleSequence>=A_POSITIVE_NUMBER) //0 is an invalid handle number
                streamerHandleSequence = 1;
            return streamerHandleSequence;
        }
    }
    private Queue<PlayRequest> requestQueue = new ConcurrentLinkedQueue<PlayRequest>();

    /**
     * constructor
     */
    private UIEStreamerProxy() {
        mStreamingDataQueue = new ConcurrentLinkedQueue<byte[]>();
        if(DeviceProperties.getProperty(2L))
            mStreamingDataCache = new ArrayList<byte[]>();
        streamerThread = new UIEStreamerThread(this);
        streamerThread.start();
        httpServerThread = new HTTPServerThread(this);
        httpServerThread.start();
    }

    /**
     * Get instance
     */
    public static UIEStreamerProxy getInstance(UIEMediaPlayer media, Context context) {
        // Every call replaces the shared player and context. Stop and prepare callbacks go to the
        // player from the latest call.
        uieMedia = media;
        mContext = context;
        return instance;
    }

    /**
     * Notify the streamer that MediaPlayer has been prepared
     */
    public void notifyPrepared(int handle) {
        Log.d(TAG, "notifyPrepared handle=" + handle);
        // Notifications for a handle that is no longer current are ignored.
        if(requestHandleCurrent == handle) {
            if(DeviceProperties.getProperty(2L)) {
                synchronized(mStreamingDataCache) {
                    mStreamingDataCache.clear();
                }
            }
            fPrepared = true;
        }
   }
    /**
     * play urls
     */
    public int StreamPlay(String[] urls) {
        Log.d(TAG, "StreamPlay");
        int ret = -1;
        // Empty input returns -1. Valid handles are always positive.
        if(urls.length==0) {
            Log.d(TAG, "urls empty");
            return ret;
        }
        synchronized(this) {
            // A request is queued only when the worker is not starting or playing. Otherwise -1 is
            // returned and the caller has to stop the current request first. notify() wakes the
            // worker blocked in getRequest.
            switch (getStreamerState()) {
                case STREAMER_WAITING: // goto next state
                case STREAMER_CANCELED: // goto next state
                case STREAMER_TERMINATING: // goto next state
                    PlayRequest request = new PlayRequest(urls, PlayRequest.getNextHandleSequence());
                    requestQueue.add(request);

                    for(String url: urls) { // log all urls
                        Log.d(TAG, "url:" + url);
                    }
                    notify();
                    ret = request.handle;
                    break;
                case STREAMER_STARTING: // busy: reject the request
                case STREAMER_PLAYING:
                    break;
            } // end of switch
        }
        Log.d(TAG, "StreamPlay return:" + ret);
        return ret;
    }

	/** 
	 * call UIEStreamerInfo and returns the codec and protocol in strings
	 */
	public String[] info() {
		int[] si = UIEStreamerInfo();
        String[] ret = new String[2];
        // A non-zero status gives two empty strings.
        if(si[0] == 0) {
            ret[0] = UIEStreamInfo.getCodecString(si[2]);
            ret[1] = UIEStreamInfo.getProtocolString(si[4]);
        } else {
            ret[0] = "";
            ret[1] = "";
        }
        Log.d(TAG, "UIEStreamerProxy.info codec=" + ret[0] + " type=" + ret[1]);
		return ret;
	}
	
    /**
	 * Stop the current streaming playback
	 */
     public void StreamStop(int handle) {
         Log.d(TAG, "StreamStop:" + handle);
         synchronized(this) {
             // Handle 0 stands for whatever request is current.
             if(0==handle) { // terminate the current playing
                 handle = requestHandleCurrent;
             }

             switch (getStreamerState()) {
                 // Here the worker has taken the request but not yet called native play. Marking
                 // it CANCELED is enough, because the worker checks the state before playing.
                 case STREAMER_STARTING:
                     if(handle == requestHandleCurrent) {
                         //simply set the state
                         requestHandleCurrent = 0;
                         setStreamerState(STREAMER_CANCELED);
                     }
                     break;

                 case STREAMER_PLAYING:
                     if(handle == requestHandleCurrent) {
                         this.setStreamerState(STREAMER_CANCELED);
                         Log.d(TAG, "calling UIEStreamerStop");
                         requestHandleCurrent = 0;
                         UIEStreamerStop();
                     }
                     break;

                 // Only the head of the queue is compared, so other queued requests stay. The
                 // state becomes CANCELED whether or not the head matched.
                 case STREAMER_CANCELED:
                 case STREAMER_WAITING:
                 case STREAMER_TERMINATING:
                     //remove the head of the requestQueue if its handle matches
                     PlayRequest request = requestQueue.peek();
                     if(null!=request && handle == request.handle)
                         requestQueue.poll();
                     this.setStreamerState(STREAMER_CANCELED);
                     requestHandleCurrent = 0;
                     break;
             }
         }
	}

    public int getLastResult() {
        return LastResult;
    }

    /**
     * Java method for UIE Streamer's metadata information
     */
    public byte[][] getStreamMetadata() {
        return UIEStreamerGetMetadata();
    }

    private synchronized int setStreamerState(int newState) {
        Log.d(TAG, "setStreamerState:"+newState);
        Log.d(TAG, "current state=" + streamerState);
        int lastState;
        // CANCELED is never replaced by PLAYING, so a stop that lands while a request is starting
        // is not undone. The previous state is returned whether or not the change was made.
        if((STREAMER_CANCELED == streamerState && newState == STREAMER_PLAYING))
            // do not proceed so forth
            lastState = streamerState;
        else {
            lastState = streamerState;
            streamerState = newState;
            Log.d(TAG, "new state=" + streamerState);
        }
        return lastState;
    }
    private int getStreamerState() {return streamerState;}

    /**
     * Stores the streaming data.
     * This can be called multiple times for any particular media.
     *
     * @param data The streaming data
     * @param fCompleted true if no more data comes in
     * @return true on success
     */
    private boolean putStreamingData(byte[] data, boolean fCompleted) {
        // The total size counts every block and is sent as Content-Length once the stream is
        // marked completed. The queue is also the monitor that getStreamingData waits on.
        if(fCompleted) {
            fStreamingCompleted = true;
            Log.d(TAG, "putStreamingData fStreamingCompleted=true");
        }
        synchronized(mStreamingDataQueue) {
            mStreamingDataTotalSize += data.length;
            mStreamingDataQueue.add(data);
            mStreamingDataQueue.notify();
            return true;
        }
    }

    /**
     * called from HTTPServerThread to get the streaming data that has been received.
     * Waits until the next block of data is available.
     *
     * @return the streaming data.  null if the request was stopped, the streaming
     *         completed or the wait was interrupted
     */
    private byte[] getStreamingData() {
        // The handle check runs on every pass, so a stopped request ends this wait within about 50
        // ms even when no data or notify arrives.
        while(true) {
            byte[] data;
            synchronized (mStreamingDataQueue) {
                data = mStreamingDataQueue.poll();
                if(0 == requestHandleCurrent && !fStreamingCompleted) {
                    Log.d(TAG, "getStreamingData returns null:requestHandleCurrent=0");
                    //the current request has been stopped
                    break;
                }
                if(null == data) {
                    if(fStreamingCompleted) {
                        Log.d(TAG, "getStreamingData returns null:streamingCompleted");
                        break;
                    }
                    try {
                        mStreamingDataQueue.wait(50);
                    } catch(InterruptedException e) {
                        Log.d(TAG, "getStreamingData interrupted");
                        break;
                    }
                }
            } //end of synchronized
            if (data != null)
                return data;
        } //end of while
        return null;
    }


    private void clearStreamingData() {
        Log.d(TAG, "clearStreamingData");
        mStreamingDataTotalSize = 0;
        fStreamingCompleted = false;
        fPrepared = false;
        synchronized(mStreamingDataQueue) {
            mStreamingDataQueue.clear();
        }

        if(DeviceProperties.getProperty(2L)) {
            synchronized(mStreamingDataCache) {
                mStreamingDataCache.clear();
            }
        }
    }

    /**
     * called from HTTPServerThread
     * @param previous the handle for the previous request.  Used to wait
     *                  until the previous request starts/stops
     * @return the handle for the next request.
     */
    private int waitForRequest(int previous) {
        synchronized (streamerThread) {
            // Waits for a handle that is non-zero and differs from the one just served, so one
            // request is never handled twice. The 50 ms timed wait keeps polling in case the
            // notify from the worker thread came before this wait began.
            while (0 == requestHandleCurrent || requestHandleCurrent == previous) {
                try {
                    streamerThread.wait(50);
                } catch (InterruptedException e) {
                }
            }
        }
        return requestHandleCurrent;
    }

    /**
     * called from UIEStreamerThread
     * Retrieve the request from the queue
     * @return request retrieved
     */
    private PlayRequest getRequest() {
        PlayRequest request;
        Log.d(TAG, "getRequest");
        synchronized(this) {
            do {
                Log.d(TAG, "getting new request from the queue");
                request = requestQueue.poll();
                if(null==request) {
                    setStreamerState(STREAMER_WAITING);
                    Log.d(TAG, "request queue empty:worker thread is being suspended");
                    try {
                        // The worker sits in WAITING here until StreamPlay queues a request and
                        // calls notify.
                        this.wait();
                    } catch (InterruptedException e) {

                    }
                }
            } while (null==request);
            // The state and the current handle are set under the proxy lock, so StreamStop sees
            // both together.
            setStreamerState(STREAMER_STARTING);
            requestHandleCurrent = request.handle;
        } //end synchronized
        Log.d(TAG, "worker thread found a new request");
        return request;
    }

    //inner class for worker thread
    private class UIEStreamerThread extends Thread {
        private UIEStreamerProxy mUIEStreamer;
        public UIEStreamerThread(UIEStreamerProxy p) {
            mUIEStreamer = p;
            Log.d(TAG, "UIEStreamer Worker Thread created");
        }

        public void run() {
            Log.d(TAG, "worker thread START");
            while(true) {
                int result = 1;
                PlayRequest request = mUIEStreamer.getRequest();
                // Buffers and flags from the previous request are reset before the server thread
                // is woken.
                clearStreamingData();
                synchronized(this) {
                    this.notify();
                }
                // Native playback is skipped when the request was canceled or its handle cleared
                // after getRequest. In that case result stays 1, so the stop callback below still
                // fires, with result 1.
                if(mUIEStreamer.getStreamerState()!=STREAMER_CANCELED &&
                                        mUIEStreamer.requestHandleCurrent == request.handle) {
                    result = mUIEStreamer.UIEStreamerPlay(request.urls);
                    //show the memory status (Java/Native)
                    NativeHeapDebug.log("after UIEStreamerPlay(size,allocated,free)");
                }
                Log.d(TAG, "finished playing result=" + result + " handle=" + request.handle);
                LastResult = result;
                // Only a non-negative result clears the current handle and reports the stop. After
                // a negative result the handle stays set until the next getRequest replaces it.
                if(result >= 0) { // no error
                    requestHandleCurrent = 0;
                    uieMedia.onUIEStreamerStopped(request.handle, result);
                }
                synchronized (mStreamingDataQueue) {
                    // Assure that server thread is not waiting for data.
                    mStreamingDataQueue.notify();
                }
            } //end of while
        }
    }//end of inner class

	// public UIE Native methods
    public native String[] UIEStreamerBuildConfiguration();

    /**
     * Native call to run the UIEStreamer to play this url.
     *
     * @param urls
     * @return the result code of the playback
     */
    public native int UIEStreamerPlay(String[] urls);
	public native int[] UIEStreamerInfo();   //getproperty
	public native int UIEStreamerStop();    //stop
    public native byte[][] UIEStreamerGetMetadata();

    /**
     * HTTPd implementation
     */
    
    private class HTTPServerThread extends Thread {

        private String TAG = "UIEStreamerHTTPServerThread";
        private UIEStreamerProxy mUIEStreamer;

        // Socket for mediaplayer
        private Socket mSocket = null;
        private OutputStream mOutput = null;
        private InputStream mInput = null;

        // For receiving the HTTP GET request from MediaPlayer
        private ServerSocket mServerSocket = null;
        private final int INPUT_BUFFER_SIZE = 4096;
        private byte[] mInputBuffer;
        private int mPort;

        private static final int kUIESuccess = 0;
        private static final int kUIEPlaybackError = 6;

        public HTTPServerThread(UIEStreamerProxy p) {
            mUIEStreamer = p;
            mInputBuffer = new byte[INPUT_BUFFER_SIZE];
            // GET must start the request and its path must be digits only. The HEAD pattern is not
            // anchored to the start.
            mGetPattern = Pattern.compile("^[Gg][Ee][Tt]\\s+/(\\d+)\\s");
            mHeadPattern = Pattern.compile("[Hh][Ee][Aa][Dd]\\s+/(\\d+)\\s");
        }

        /**
         * The path is the request handle, which parseRequest compares with the expected handle.
         */
        public String getUri(int handle) {
            return new String("http://127.0.0.1:" + mPort + "/" + handle);
        }

        public boolean isMediaplayerConnected()
        {
            return (null == mSocket ? false : true);
        }

        private boolean initHttpServer() {
            boolean success = true;
            try {
                if(mServerSocket != null) {
                    mServerSocket.close();
                }
                // Create a server socket
                mServerSocket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[]{127,0,0,1}));

                // Give it a port for the media player to connect to.
                mPort = mServerSocket.getLocalPort();

                // Keep allow to use the previous server socket, not make the
                // binding to the socket wait
                mServerSocket.setReuseAddress(true);

                // this is to avoid accept() blocking too long.
                mServerSocket.setSoTimeout(1000);
            } catch (IOException e) {
                Log.e(TAG, "IOException in initHTTPServer");
                mServerSocket = null;
                success = false;
            }
            return success;
        }

        private void cleanupSocket() {
            Log.d(TAG, "cleanupSocket()");
            // Close errors are ignored. The fields are nulled so isMediaplayerConnected reports
            // false.
            try {
                if(mInput != null)
                    mInput.close();
            } catch(IOException e) {
            }
            try {
                if(mOutput != null)
                    mOutput.close();
            } catch(IOException e) {
            }
            try {
                if(mSocket != null)
                    mSocket.close();
            } catch(IOException e) {
            }

            mInput = null;
            mOutput = null;
            mSocket = null;
        }
        
        private Pattern mGetPattern;
        private Pattern mHeadPattern;

        private boolean parseRequest(String requestHeader, Pattern p, int expectedHandle) {
            boolean matched = false;
            int handle = 0;
            Matcher m = p.matcher(requestHeader);
            if(m.find()) {
                String s = m.group(1);
                if(s != null) {
                    try {
                        // A path too large for an int leaves handle 0, which never matches, since
                        // handles start at 1.
                        handle = Integer.parseInt(s);
                    } catch(NumberFormatException e) {
                    }
                }
                if(handle == expectedHandle)
                    matched = true;
            }
            return matched;
        }

        /**
         * connect to MediaPlayer by receiving the request
         * @param requestHandle the handle of the request
         * @return true if a media player socket is connected
         */
        private boolean connectClient(int requestHandle) {
            int retrycounter=0;
            Log.d(TAG, "connectClient()");
            // Retry only a fixed number of times
            while(retrycounter++ < 10) {
                Log.d(TAG, "connectClient retrycounter=" + retrycounter);
                // First cleanup the previous media player socket
                cleanupSocket();
                if(mUIEStreamer.requestHandleCurrent==0 ||
                   mUIEStreamer.requestHandleCurrent != requestHandle) {
                    Log.d(TAG, "connectClient canceled");
                    break;
                }
                try {
                    // This blocks until the media player connects or
                    // timeout of 1000ms as set above.
                    mSocket = mServerSocket.accept();
                    mInput = mSocket.getInputStream();
                    mOutput = mSocket.getOutputStream();

                    // Read the request from mediaplayer
                    int readCount = mInput.read(mInputBuffer, 0, INPUT_BUFFER_SIZE);
                    String requestHeader = null;
                    if (readCount > 0) {
                        requestHeader =
                                new String(mInputBuffer, 0, readCount, "iso8859-1");
                        Log.d(TAG, requestHeader);
                    } else {
                        Log.d(TAG, "media player socket error or closed()");
                    }
                    // The whole request header must arrive in the first read of at most 4096
                    // bytes, ending in a blank line. Otherwise this attempt is dropped.
                    if (null != requestHeader && requestHeader.indexOf("\r\n\r\n") > 0) {
                        if(parseRequest(requestHeader, mGetPattern, requestHandle)) {
                            Log.d(TAG, "connectClient valid GET request");
                            return true;
                        }
                        // HEAD gets a bare 200 with no headers. The socket is then closed at the
                        // top of the next attempt, so the player has to reconnect to send its GET.
                        if(DeviceProperties.getProperty(4L)) {
                            if(parseRequest(requestHeader, mHeadPattern, requestHandle)) {
                                byte[] data = ("HTTP/1.0 200 OK\r\n\r\n").getBytes("iso8859-1");
                                mOutput.write(data);
                                mOutput.flush();
                            }
                        } else {
                            Log.d(TAG, "invalid request from mediaplayer");
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "IOException while getting connected with media player");
                    // An accept timeout after 1000 ms also lands here. When getProperty(2L) is set
                    // and the request is still current, the attempt is retried after 500 ms;
                    // otherwise connecting gives up.
                    if (DeviceProperties.getProperty(2L) &&
                            mUIEStreamer.requestHandleCurrent == requestHandle) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ee) {
                        }
                    } else {
                        cleanupSocket();
                        break;
                    }
                }
            } //end of while
            cleanupSocket();
            return null != mSocket;
        }

        /**
         * generate HTTP response header which will sent back to the media player
         * @param codec codec identifier
         * @param contentlength the contentlength
         * @return the buffer containing the response header
         */
        private byte[] generateResponseHeaders(int codec, int contentlength) {
            StringBuffer sb = new StringBuffer();
            byte[] result;
            sb.append("HTTP/1.0 200 OK\r\n");
            sb.append("Cache-Control: no-cache\r\n");
            sb.append("Pragma: no-cache\r\n");
            sb.append("Accept-Ranges: none\r\n");

            String mtype = UIEStreamInfo.getContentTypeString(codec);
            if(null != mtype) {
                sb.append("Content-Type: " + mtype + "\r\n");
            }
            if(contentlength > 0) {
                sb.append("Content-Length: " + contentlength + "\r\n");
            }
            sb.append("\r\n");
            try {
                result = sb.toString().getBytes("iso8859-1");
            } catch(UnsupportedEncodingException e) {
                result = sb.toString().getBytes();
            }
            return result;
        }

        /**
         *
         * @param handle request handle
         * @param first_data first streaming block to be sent to MediaPlayer
         * @param codec codec ID
         * @return true if successfully completed
         */
        private boolean media_player_loop(final int handle, byte[] first_data, int codec) {
            int retrycounter = 0;
            boolean result = true;
            byte[] data;
            boolean hasSentContentLengthHeader = false;

            Log.d(TAG, "using mediaplayer to play");
            //LOOP until stream ends or error occurred
            final Timer timer = new Timer();
            TimerTask timertask = new TimerTask() {
                  @Override
                  public void run() {
                      uieMedia.prepare(getUri(handle), handle);
                      timer.cancel();
                  }
            };

            // prepare runs on the timer thread 50 ms later, so this thread can already be waiting
            // in accept when the player connects to getUri(handle).
            timer.schedule(timertask, 50);
            Log.d(TAG, "entering to the streaming data feed loop");
            data = first_data;
            while(true) {
                //initialize the socket connection and send the headers only once for each request
                try {
                    if(!isMediaplayerConnected()) {
                        Log.d(TAG, "media_player_loop retrycounter=" + retrycounter);
                        retrycounter ++;
                        // At most 20 connection rounds per request, including reconnects after
                        // write errors.
                        if (retrycounter > 20) {
                            Log.d(TAG, "media_player_loop too gave up to connect client");
                            result = false;
                            break;
                        }

                        //wait / get connected from the media player
                        if(!connectClient(handle)) {
                            Log.d(TAG, "failed to connect with mediaplayer");
                            result = false;
                            break;
                        }

                        //generate / send the response header PER request
                        int contentlength = 0;

                        // The total size is only known once the streaming has completed
                        if(mUIEStreamer.fStreamingCompleted)
                            contentlength = mUIEStreamer.mStreamingDataTotalSize;
                        byte[] responseHeaders = generateResponseHeaders(codec, contentlength);
                        mOutput.write(responseHeaders);
                        // For debugging
                        Log.d(TAG, new String(responseHeaders));

                        // Records whether the length was sent. A stream that ends before
                        // preparation without it is reconnected further down.
                        if(contentlength > 0)
                            hasSentContentLengthHeader = true;

                        // On every new connection the cached blocks are written again after the
                        // header, so the player receives the stream from its start.
                        if(DeviceProperties.getProperty(2L)) {
                            synchronized (mUIEStreamer.mStreamingDataCache) {
                                if(mUIEStreamer.mStreamingDataCache.size() > 0) {
                                    //feed the cached data again to the new connection
                                    Log.d(TAG, "sending cached streaming data");
                                    for(byte[] stored_data : mUIEStreamer.mStreamingDataCache)
                                        mOutput.write(stored_data);
                                }
                            } //end of synchronized(...)
                        } //end of if

                        // A reconnect after the stream ended has nothing more to send: the header
                        // and the cached blocks were the whole response.
                        if (data==null) {
                            break;
                        }
                    } // end of if(!isMediaplayerConnected())

                    if(data!=null) {
                        // Blocks are cached only until notifyPrepared, which also empties the
                        // cache.
                        //stream the received data thru http
                        mOutput.write(data, 0, data.length);
                        if (DeviceProperties.getProperty(2L) &&
                                !fPrepared) {
                            // keep the data fed before the media player got prepared
                            synchronized (mUIEStreamer.mStreamingDataCache) {
                                mUIEStreamer.mStreamingDataCache.add(data);
                            }
                        }
                    }
                } catch(IOException e) {
                    Log.d(TAG, "exception while sending data to media player socket");
                    // The current block is kept in data, so after the socket is dropped the loop
                    // reconnects and sends that block again.
                    if (DeviceProperties.getProperty(2L) &&
                            mUIEStreamer.requestHandleCurrent == handle) {
                        Log.d(TAG, "retry connect");
                        cleanupSocket();
                        continue;
                    }
                    Log.d(TAG, "leaving media_player_loop");
                    result = false;
                    break;
                }
                //get the next data
                data = mUIEStreamer.getStreamingData();
                if(data == null) {
                    if (DeviceProperties.getProperty(2L) &&
                               fStreamingCompleted &&
                               !fPrepared &&
                               !hasSentContentLengthHeader) {
                        // There are no data to be fed in the HTTP server.
                        // Clean up the socket so that the media player reconnects.
                        Log.d(TAG, "stream completed before getting prepared");
                        // fStreamingCompleted is now set, so the next response header carries
                        // Content-Length equal to the total size. After the cache replay, data is
                        // null and the loop ends.
                        cleanupSocket();
                        continue;
                    }
                    break; //end of loop
                }
                else
                    continue;
            } // end of while(true)
            // close the media player socket
            cleanupSocket();
            Log.d(TAG, "leaving media_player_loop result=" + result);
            return result;
        }

        /**
         *
         * @param handle request handle
         * @param first_data first streaming data
         * @param channels channel count
         * @param samples sample rate
         * @return true if successfully completed
         */
        private boolean audio_track_loop(int handle, byte[] first_data, int channels, int samples) {
            boolean result = true;
            byte[] data;
            AudioTrack audiotrack;

            Log.d(TAG, "using audiotrack to play sound");
            audiotrack = createAudioTrack(samples, channels);
            audiotrack.play();
            // The AudioTrack plays the data directly, so prepare gets no URI.
            uieMedia.prepare(null, handle);

            // Only the first block is checked for a 44-byte RIFF header. For example, a 1000-byte
            // first block leaves 956 bytes of samples.
            if(first_data.length > 44
                    && first_data[0] == 'R'
                    && first_data[1] == 'I'
                    && first_data[2] == 'F'
                    && first_data[3] == 'F') {
                // remove WAV headers
                data = new byte[first_data.length - 44];
                System.arraycopy(first_data, 44, data, 0, first_data.length - 44);
            } else {
                data = first_data;
            }

            while (true) {
                audiotrack.write(data, 0, data.length);
                data = mUIEStreamer.getStreamingData();
                if (data == null || data.length <= 0) {
                    break;
                }
                // This is checked after fetching, so a block fetched after a stop is not written.
                if (mUIEStreamer.requestHandleCurrent != handle) {
                    break;
                }
            }
            Log.d(TAG, "releasing audiotrack");
            audiotrack.stop();
            audiotrack.flush();
            audiotrack.release();
            return result;
        }

          /**
         *
         * @param handle request handle
         * @param first_data first streaming data
         * @return true if successfully completed
         */
        @TargetApi(16)
		private boolean media_codec_loop(int handle, byte[] first_data) {
    		final int BUFFER_SIZE_DIRECT = 1024; //size of the direct buffer
    		// MediaCodec dequeue timeouts are in microseconds, so each wait is at most 10 ms.
    		final long TIMEOUT = 10000;

    		AudioTrack audiotrack = null;
			boolean result = true;
	        byte[] data;
	        File tmpFile;
	        RandomAccessFile fOutputStream = null;
            ByteBuffer dataBuffer;
	
    		Log.d(TAG, "using MediaCodec and AudioTrack to play sound");

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
       			Log.e(TAG, "media_codec_loop requires JB");
				return false;
            }

            dataBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE_DIRECT);

            try {            
        	    // create a temporary file in the cache directory
                tmpFile = File.createTempFile( "UIEAudioLibrary", "tmp",
                		mContext.getCacheDir());
                fOutputStream = new RandomAccessFile(tmpFile, "rw");
                Log.d(TAG, "creating a temporary file in "+ mContext.getCacheDir());
            } 
            catch(FileNotFoundException e) {
            	Log.e(TAG, "could not create cache file");
            	return false;
            } 
            catch(IOException e) {
            	Log.e(TAG, "IOException while creating cache file");
            	return false;
            }
            MediaCodec.BufferInfo bufferinfo = new MediaCodec.BufferInfo();
	        data = first_data;
            do {
	        	int sampleSize = 0;
		        Log.d(TAG, "MediaCodec LOOP data.length=" + data.length + ", " +
		        		dataBuffer.position());
	            MediaExtractor extractor = null;
	            try {
		            int totalSamples;
	        		int readCount = data.length;

                    // Each pass rebuilds the temp file from offset 0: leftover bytes first, then
                    // the new block, then setLength(readCount), so bytes from a longer earlier
                    // pass don't stay at the end. A fresh extractor and decoder then read the
                    // whole file from the start.
                    fOutputStream.seek(0);
		            if(dataBuffer.position()>0) {
		        		readCount += dataBuffer.position(); //add remaining data from the previous decoding 
	        			fOutputStream.write(dataBuffer.array(), 0, dataBuffer.position());
	        			dataBuffer.clear();
		            }
		            fOutputStream.write(data);
	                fOutputStream.setLength(readCount);
		
		            //now, readCount includes the remaining data from the previous decoding
	                try {
				        extractor = new MediaExtractor();
		                extractor.setDataSource(fOutputStream.getFD());
			            extractor.selectTrack(0);
	                } catch (IOException e) {
	                	Log.d(TAG, "IOException setDataSource");
	                	extractor.release();
	                	result = false;
	                	break;
		            }
			        MediaFormat format = extractor.getTrackFormat(0);
				    MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
		            codec.configure(format, null /* surface */, null /* crypto */, 0 /* flags */);
		            codec.start();
		            ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
		            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
		
		            // start decode loop
		            ByteBuffer srcBuf;
		            totalSamples = 0;
		            do {
		                int inputBufIndex = codec.dequeueInputBuffer(TIMEOUT);
		
		                if (inputBufIndex >= 0) {
		                	srcBuf = codecInputBuffers[inputBufIndex];
		                	sampleSize = extractor.readSampleData(srcBuf, 0);
		                	if(sampleSize < 0) {
		                		Log.d(TAG, "extractor readSampleData EOS");
		                	} else {
			                    codec.queueInputBuffer(inputBufIndex,
			                    		0             /* offset */,
			                    		sampleSize    /* size */,
			                    		extractor.getSampleTime() /* timeUs */,
			                    		0       /* flags */);
		
			                    totalSamples += sampleSize;
			                    extractor.advance();
		                	}
		                }
		
		                int outputBufIndex = codec.dequeueOutputBuffer(bufferinfo, TIMEOUT);
		
		                if (outputBufIndex >= 0) {
		                    ByteBuffer buffer = codecOutputBuffers[outputBufIndex];
		                    byte[] decodedData = new byte[bufferinfo.size];
		                    buffer.get(decodedData);
		                    buffer.clear();
	
		                    // Decoded output that arrives before the format change creates the
		                    // AudioTrack is dropped.
		                    if ((audiotrack != null) && (decodedData.length > 0)) {
		                        audiotrack.write(decodedData, 0, decodedData.length);
		                    }
		                    codec.releaseOutputBuffer(outputBufIndex, false);
		                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
		                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
		                    codecOutputBuffers = codec.getOutputBuffers();
		                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
		                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED: " + codec.getOutputFormat());
		//set up AudioTrack
		                    if(audiotrack == null) {
		                    	MediaFormat mf = codec.getOutputFormat();
		                    	audiotrack = createAudioTrack(mf.getInteger(MediaFormat.KEY_SAMPLE_RATE),
		                    			                        mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
		                        audiotrack.play();
		                        uieMedia.prepare(null, handle);
		                    }
		                }
	                }
		            while ((sampleSize > 0) && (mUIEStreamer.requestHandleCurrent==handle));

			        // totalSamples indicates the read location from data.
			        // Here, we keep the remaining un-decoded data for the next pass.
			        int residual = data.length - totalSamples;
			        // Bytes of this block that were not fed to the decoder are kept for the next
			        // pass. For example, a 4000-byte block of which 3600 bytes were queued leaves
			        // residual 400, and those 400 bytes are written to the file ahead of the next
			        // block. The direct buffer starts at 1024 bytes and is replaced by a larger
			        // one when the residual does not fit.
			        if(dataBuffer.capacity()<residual)
			        	dataBuffer = ByteBuffer.allocateDirect(residual);
			        if(residual > 0) {
			        	dataBuffer.put(data, totalSamples, residual);
			        	dataBuffer.position(residual);
			        }
		            extractor.unselectTrack(0);
		            extractor.release();
		            codec.stop();
		            codec.release();
		            
		            data = mUIEStreamer.getStreamingData();
		            if(data == null || data.length <= 0)
		            	break;
		            if (mUIEStreamer.requestHandleCurrent!=handle)
		            	break;
	            } catch(IOException e) {
                    Log.d(TAG, "IOException on cache file");
                    if(null != extractor)
                        extractor.release();
                    result = false;
                    break;
                }
            } while(true);

            if (audiotrack != null) {
                Log.d(TAG, "releasing audiotrack");
                audiotrack.stop();
                audiotrack.flush();
                audiotrack.release();
            } else {
            	// No AudioTrack means no output format was ever reported. This counts as failure.
            	result = false;
            }

            try {
                if(null != fOutputStream)
                	fOutputStream.close();
                if(null != tmpFile)
                	tmpFile.delete();
            } catch(IOException e) {
	        	Log.d(TAG, "error while deleting cache file");
            }
        	
        	return result;
        }

        private AudioTrack createAudioTrack(int samplingRate, int channels) {
        	int channelconfig = (channels==1)? AudioFormat.CHANNEL_OUT_MONO :
                                	AudioFormat.CHANNEL_OUT_STEREO;
            // A rate of 0 falls back to 44100. Any channel count other than 1 is played as stereo.
            if(0 == samplingRate) samplingRate = 44100;
			int bufsize = AudioTrack.getMinBufferSize(samplingRate,
                        channelconfig, AudioFormat.ENCODING_PCM_16BIT);

			// The buffer is 20 times the minimum; for example, a minimum of 4096 bytes becomes
			// 81920.
			bufsize *= 20;
            Log.d(TAG, "creating AudioTrack sample rate=" + samplingRate + " channels=" +
                                channels + " bufsize=" + bufsize);
            AudioTrack audiotrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        samplingRate,
                        channelconfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufsize,
                        AudioTrack.MODE_STREAM);
            audiotrack.setPlaybackRate(samplingRate);
        	return audiotrack;
        }

        public void run() {
            // Start
            Log.d(TAG, "HTTPServerThread starting");
            if(!initHttpServer())
                return; // can't continue anything

            int handle = 0;

            while (true) {
                byte[] data;
                int result = kUIESuccess; //UIE error code
                int channels;
                int samples;

                // Wait for a request
                Log.d(TAG, "waiting for UIEStreamer to start handling request");
                // The previous handle is passed so the request just served is not picked up again.
                handle = mUIEStreamer.waitForRequest(handle);

                // Wait for the first data
                Log.d(TAG, "waiting for the UIEStreamer to get streaming data");
                data = mUIEStreamer.getStreamingData();
                // There is no first block, because the request was stopped or completed empty. The
                // loop goes back to waiting without a callback from this thread.
                if (null==data) {
                    Log.d(TAG, "UIEStreamer has not provided streaming data");
                    continue;
                }
                Log.d(TAG, "got the first streaming data");
                //get stream info / branched according to the codec
                int[] si = mUIEStreamer.UIEStreamerInfo();
                // A zero si[0] means success, as in info(). The assert runs only when assertions
                // are enabled.
                assert(si[0]==0);
                int codec = si[2];

                channels = si[5];
                samples = si[7];

                Log.d(TAG, "codec=" + UIEStreamInfo.getCodecString(codec));
                Log.d(TAG, "channels=" + channels + " samples=" + samples);

                //play according to the codec and device property
                if (codec == 1                 //PCM
                    && DeviceProperties.getProperty(1L)) {
                    if (!audio_track_loop(handle, data, channels, samples)) {
                         result = kUIEPlaybackError;
                    }
                    uieMedia.onUIEStreamerStopped(handle, result);
                } else if (codec == 12         // WEBMA/MKV
                           && DeviceProperties.getProperty(16L)
                           && Build.VERSION.SDK_INT >= 16) {
                    if (!media_codec_loop(handle, data)) {
                         result = kUIEPlaybackError;
                    }
                    uieMedia.onUIEStreamerStopped(handle, result);
                } else {
                    // Unlike the other two branches, this one does not call onUIEStreamerStopped
                    // itself.
                    if (!media_player_loop(handle, data, codec)) {
                         result = kUIEPlaybackError;
                    }
                }
                // On failure the request is canceled, if it is still current.
                if (result != kUIESuccess) {
                    mUIEStreamer.StreamStop(handle);
                }
            } // end of HTTP Server loop
        } // end run()
    } // End HTTPServerThread
}
