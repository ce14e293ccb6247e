/*
 * Serves the microserver's RPC calls by routing each request to one of several handlers: local
 * text-to-speech, path-matched extension modules, outbound HTTP GET or POST through
 * HttpURLConnection with cookies kept in the Android CookieManager, an audio streaming control
 * thread, a music player, or file copies into app-private storage. SYNC_HTTP picks the handler,
 * and both HTTP methods flatten the reply into an HttpResponse whose body is read in full and
 * marked as the last chunk. Streaming commands are handed to a background thread and, when a
 * request id is given, polled until that thread posts a reply. Only the two-argument constructor
 * sets up the player, audio library, context, streaming thread and extension modules.
 */
package com.dalvavan.microserver;

import android.content.ContentResolver;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dalvavan.microserver.modules.AppLinkModuleFactory;
import com.dalvavan.microserver.modules.CalendarModuleFactory;
import com.dalvavan.microserver.modules.ContactsModuleFactory;
import com.dalvavan.microserver.modules.IExtensionModule;
import com.dalvavan.microserver.modules.IExtensionModuleFactory;
import com.dalvavan.microserver.modules.SystemInfoModuleFactory;
import com.dalvavan.musicplayer.MusicPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dalvavan.library.audio.AudioLibraryImpl;
import dalvavan.library.tts.TTSLibrary;

/**
 * RPC handler that overrides the server stub's calls; its state is created in the constructor,
 * except the TTS library, which is built on the first TTS request.
 */
public class EntuneRpcService extends EntuneServerStub implements HttpMethod {

	private int connectTimeoutMs = 60000;	// 60 seconds
	private int readTimeoutMs = 60000;		// 60 seconds
	/**
	 * Size of each read from the HTTP response stream; the whole body is still buffered in memory
	 * whatever this value is.
	 */
	private int httpResponseBuffBytes = 4096;
	private int copyFileBufferBytes = 4096;
	
	private final static String MICROSERVER_API_VERSION = "20131111";
	private final static String HTTP_HEADER_MICROSERVER_VERSION_FIELD = "X-Microserver-Version";
	/**
	 * Built once when the class is initialised, so MicroServer.getInstance() is called at that
	 * point; the value is sent on every outbound GET and POST.
	 */
	private final static String HTTP_HEADER_MICROSERVER_VERSION_VALUE =
			"G.ARPEGGiO/" + MicroServer.getInstance().getVersion() + " API/" + MICROSERVER_API_VERSION;
	
    private TTSLibrary mTTSLibrary;
    
	private MusicPlayer mp;
	private AudioLibraryImpl al;
    private Context mContext;
	private StreamingControlThread mStreamingControlThread;

	private String LOGTAG = "MicroServer";
	private List<IExtensionModuleFactory> mExtensionModuleList = 
			new ArrayList<IExtensionModuleFactory>();
	
	public static String getApiVersion(){
		return EntuneRpcService.MICROSERVER_API_VERSION;
	}

	public static String getMicroserverVersionHeaderName(){
		return HTTP_HEADER_MICROSERVER_VERSION_FIELD;
	}
	
	public static String getMicroserverVersionHeaderValue(){
		return EntuneRpcService.HTTP_HEADER_MICROSERVER_VERSION_VALUE;
	}
	
	/**
	 * Loads no extension modules and leaves the player, audio library, context and streaming
	 * thread null.
	 */
	public EntuneRpcService() throws IOException {
		super();
	}

	public EntuneRpcService(ContentResolver cr, Context ct) throws IOException {
		super();
		mp = MusicPlayer.getInstance(cr);

		AudioLibraryImpl.setLogLevel(-1);
		mContext = ct;
		al = AudioLibraryImpl.getInstance(ct);
		// The streaming thread is started here, before any streaming command can be dispatched to
		// it.
		mStreamingControlThread = new StreamingControlThread(al);
		mStreamingControlThread.start();
		// Registers the extension factories in a fixed order, which findExtensionModule then
		// searches first to last.
		loadExtensionModules();
	}

	/**
	 * Sends request.body as UTF-8 to request.url and returns status, headers and full body; any
	 * exception, including a malformed URL, a timeout or a null body, makes it return null instead
	 * of a partial response.
	 */
	private HttpResponse doMethodPOST(HttpRequest request) {
		String url_to_access = request.url;
		HttpURLConnection http = null;
		HttpResponse resp = null;
		
		CookieSyncManager.getInstance().sync();
		CookieManager cookie_manager = CookieManager.getInstance();
		cookie_manager.setAcceptCookie(true);
		
		try
		{
			ARPLog.put(LOGTAG, "HTTP POST URL : " + request.url);
			http = (HttpURLConnection)(new URL(url_to_access)).openConnection();
			http.setConnectTimeout(connectTimeoutMs);
			http.setReadTimeout(readTimeoutMs);
			http.setRequestMethod("POST");

			for (int i = 0; i < request.headers.length; i ++)
			{
				http.setRequestProperty(request.headers[i].field, request.headers[i].value);
			}
			// append version header
			http.setRequestProperty(HTTP_HEADER_MICROSERVER_VERSION_FIELD, 
					                 HTTP_HEADER_MICROSERVER_VERSION_VALUE); 

			// Only a non-empty cookie string is sent; null or "" leaves the request without a
			// cookie header.
			String cookies = cookie_manager.getCookie(url_to_access);
			if(cookies != null){
				if(cookies.length() != 0)
					http.setRequestProperty("cookie", cookies);
			}

			http.setUseCaches(false);
			http.setDoOutput(true);
			DataOutputStream output = new DataOutputStream(http.getOutputStream());
			output.write(request.body.getBytes("UTF-8"));
			output.flush();
			output.close();

			// Each header name becomes one HttpHeader whose values are joined with ", ", so two
			// values "a=1" and "b=2" give "a=1, b=2". HttpURLConnection reports the status line
			// under a null key, so that entry gets a null field.
			Map<String, List<String>> headers = http.getHeaderFields();
			int i = 0;
			resp = new HttpResponse();
			resp.headers = new HttpHeader[headers.size()];
			for (String key : headers.keySet())
			{
				resp.headers[i] = new HttpHeader();
				resp.headers[i].field = key;
				List<String> l = headers.get(key);
				StringBuffer values = new StringBuffer();
				for (int j = 0; j < l.size(); j ++)
				{
					values.append(l.get(j));
					if(j == l.size() - 1)
						break;
					values.append(", ");
				}
				resp.headers[i].value = values.toString();
				// A Set-Cookie header, compared without case, is stored against the request URL as
				// the single joined string.
				if(key != null)
					if(key.compareToIgnoreCase("Set-Cookie")==0) // need to save cookie
					{
						cookie_manager.setCookie(url_to_access, values.toString());
					}
				i ++;
			}
			resp.status = new HttpStatus();
			resp.status.value = http.getResponseCode();
			ARPLog.put(LOGTAG, "HTTP POST RESP : " + resp.status.value);
			// Status 400 or above reads the error stream, which can be null when the server sends
			// no body; the loop is then skipped and the body is empty.
			InputStream is = (resp.status.value >= 400) ? http.getErrorStream() : http.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] b = new byte[httpResponseBuffBytes];
			while(is != null)
			{
				int r = is.read(b, 0, httpResponseBuffBytes);
				if (r < 0) break;
				os.write(b, 0, r);
			}
			
			resp.body = os.toByteArray();
			// lastChunk 1 marks the body as complete in one piece.
			resp.lastChunk = 1;

		} catch(Exception e)
		{
			resp = null;
		} finally
		{
			// Disconnect runs on success and on failure, after the body has been copied into
			// memory.
			if (http != null) http.disconnect();
		}
		
		return resp;
	}

	/**
	 * Same flow as doMethodPOST without a request body: it connects explicitly, then copies
	 * headers, cookies, status and body the same way, returning null on any exception.
	 */
	private HttpResponse doMethodGet(HttpRequest request) {
		String url_to_access = request.url;
		HttpURLConnection http = null;
		HttpResponse resp = null;
		
		CookieSyncManager.getInstance().sync();
		CookieManager cookie_manager = CookieManager.getInstance();
		cookie_manager.setAcceptCookie(true);
		
		try
		{
			ARPLog.put(LOGTAG, "HTTP GET URL : " + request.url);
			http = (HttpURLConnection)(new URL(url_to_access)).openConnection();
			http.setConnectTimeout(connectTimeoutMs);
			http.setReadTimeout(readTimeoutMs);
			http.setRequestMethod("GET");

			for (int i = 0; i < request.headers.length; i ++)
			{
				http.setRequestProperty(request.headers[i].field, request.headers[i].value);
			}
			// append version header
			http.setRequestProperty(HTTP_HEADER_MICROSERVER_VERSION_FIELD, 
					                 HTTP_HEADER_MICROSERVER_VERSION_VALUE); 

			String cookies = cookie_manager.getCookie(url_to_access);
			if(cookies != null){
				if(cookies.length() != 0)
					http.setRequestProperty("cookie", cookies);
			}

			http.connect();
			
			Map<String, List<String>> headers = http.getHeaderFields();
			int i = 0;
			resp = new HttpResponse();
			resp.headers = new HttpHeader[headers.size()];
			for (String key : headers.keySet())
			{
				resp.headers[i] = new HttpHeader();
				resp.headers[i].field = key;
				List<String> l = headers.get(key);
				StringBuffer values = new StringBuffer();
				for (int j = 0; j < l.size(); j ++)
				{
					values.append(l.get(j));
					if(j == l.size() - 1)
						break;
					values.append(", ");
				}
				resp.headers[i].value = values.toString();
				if(key != null)
					if(key.compareToIgnoreCase("Set-Cookie")==0) // need to save cookie
					{
						cookie_manager.setCookie(url_to_access, values.toString());
					}
				i ++;
			}
			resp.status = new HttpStatus();
			resp.status.value = http.getResponseCode();
			ARPLog.put(LOGTAG, "HTTP GET RESP : " + resp.status.value);
			InputStream is = (resp.status.value >= 400) ? http.getErrorStream() : http.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] b = new byte[httpResponseBuffBytes];
			while(is != null)
			{
				int r = is.read(b, 0, httpResponseBuffBytes);
				if (r < 0) break;
				os.write(b, 0, r);
			}
			
			resp.body = os.toByteArray();
			resp.lastChunk = 1;
		} catch(Exception e)
		{
			resp = null;
		} finally
		{
			if (http != null) http.disconnect();
		}
		
		return resp;
	}

	public HttpResponse doTTSRequest(HttpRequest request)
	{
		HttpResponse resp = null;
		String uri = request.url;
		String cmd;

		if(uri.indexOf("?")<0) return null; // return immediately, if no ?.
		cmd = uri.substring(uri.indexOf("?")+1);

		// Created on first use; the static volume and log level are set only then, before
		// construction.
		if(mTTSLibrary == null){
			TTSLibrary.setVolume(250);
			TTSLibrary.setLogLevel(2);
			mTTSLibrary = new TTSLibrary(mContext);
		}
		String result =  mTTSLibrary.processCommand(cmd);
		if(result == null)
			return null;

		resp = new HttpResponse();
		resp.headers = new HttpHeader[0];
		resp.status = new HttpStatus(200);
		resp.lastChunk = 1;

		try {
			resp.body = result.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		return resp;
	}

    /**
     * Does nothing until a TTS request has created the library.
     */
    public void stopTTS(){
    	if(mTTSLibrary != null)
    		mTTSLibrary.processCommand("cmd=stop");
    }
    
	@Override
	public HttpResponse SYNC_HTTP(HttpRequest request) {
		ARPLog.d(LOGTAG, "SYNC_HTTP: " + request.url);
		HttpResponse resp = null;
		if(request.url.startsWith("http://microserver.localdomain/tts?"))
			resp = doTTSRequest(request);
		else
		{
			// A fresh module comes from its factory on each request and receives the request info
			// and context before doRequest.
			IExtensionModule module = findExtensionModule(request.url);
			if ( module != null )
			{
				// Create RequestInfo
				HttpRequestInfo requestInfo = new HttpRequestInfo( 
																   request.url, 
																   request.method, 
																   request.headers );
				// Set RequestInfo
				module.setRequestInfo( requestInfo );
				module.setContext( mContext );
				// Request
				resp = module.doRequest();
			}
			else
			{
				switch (request.method)
				{
					case 0: // GET
						resp = doMethodGet(request);
						break;
					case 1: // POST
						resp = doMethodPOST(request);
						break;
					default:
						break;
				}
			}
		}
		return resp;
	}

	/**
	 * Picks a placeholder reply by command, then hands the command to the streaming thread. With a
	 * request id it polls that thread every 100 ms until a reply arrives and returns that instead;
	 * with a null id the placeholder is returned at once. Matching is case-insensitive equality
	 * except addToPlaylist, a case-sensitive prefix, so "play" matches Play but "addtoplaylist x"
	 * falls to the last branch.
	 */
	public AudioControlResponse ASYNC_STREAMING_CONTROL(
	                                         RequestId requestId, AudioCommand command
	                                       ) {
		String response;
		
		ARPLog.put(LOGTAG, "ASYNC_STREAMING_CONTROL : requestId=" + ((requestId != null) ? requestId.id : "null") + ", command=" + command.command);

		if ( command.command.compareToIgnoreCase("GetVersion") == 0 )
		{
			// TODO: This is just dummy.
			response= 
					  "<return><cmd><cmdname>getversion</cmdname><retcode>1</retcode><data></data></cmd></return>";
		}
		else if ( command.command.startsWith("addToPlaylist"))
		{
			// TODO: This is just dummy.
			response = 
					"<streaminfos><playlist><streaminfo><providerid>0</providerid><id>0</id><length>0</length><pos>0</pos><statuscode>0</statuscode><streamindex>0</streamindex><streams><streamdata><url>http://203.0.113.10:8001/lf</url><streamtypeinfo><format>mp3</format><bitrate>0</bitrate><bitdepth>0</bitdepth><codingtype>0</codingtype></streamtypeinfo></streamdata></streams></streaminfo></playlist></streaminfos><return><cmd><cmdname>addToPlaylist</cmdname><retcode>0</retcode><data></data></cmd></return>";
		}
		else if ( command.command.compareToIgnoreCase("Play") == 0 )
		{
			// TODO: This is just dummy.
			response =
					   "<return><cmd><cmdname>play</cmdname><retcode>0</retcode><data></data></cmd></return>";
		}
		else if ( command.command.compareToIgnoreCase("Stop") == 0 )
		{
			// TODO: This is just dummy.
			response = 
					"<return><cmd><cmdname>stop</cmdname><retcode>0</retcode><data><streaminfo><providerid>0</providerid><id>0</id><length>0</length><pos>0</pos><statuscode>0</statuscode><streamindex>0</streamindex><streams><streamdata><url>http://203.0.113.10:8001/lf</url><streamtypeinfo><format>mp3</format><bitrate>0</bitrate><bitdepth>0</bitdepth><codingtype>0</codingtype></streamtypeinfo></streamdata></streams></streaminfo></data></cmd></return>";
		}
		else if ( command.command.compareToIgnoreCase("Pause") == 0 )
		{
			// TODO: This is just dummy.
			response =
					  "<return><cmd><cmdname>pause</cmdname><retcode>0</retcode><data></data></cmd></return>";
		}
		else if ( command.command.compareToIgnoreCase("resetPlaylist") == 0 )
		{
			// TODO: This is just dummy.
			response =
					  "<return><cmd><cmdname>resetPlaylist</cmdname><retcode>0</retcode><data></data></cmd></return>";
		}
		else if ( command.command.compareToIgnoreCase("getMetadata") == 0 )
		{
			// TODO: This is just dummy.
			response =
					  "<return><cmd><cmdname>getMetadata</cmdname><retcode>0</retcode><metadata><title></title><artist></artist></metadata></cmd></return>";
		}
		else
		{
			// TODO: This is just dummy.
			response = 
					  "<return><cmd><cmdname>unknown</cmdname><retcode>1</retcode><data></data></cmd></return>";
		}

		// DISPATCH COMMAND TO THREAD
		mStreamingControlThread.put(requestId, command.command);
		ARPLog.put(LOGTAG, "ASYNC_STREAMING_CONTROL : Put a command to StreamingControl Thread.");

		// WAIT FOR COMMAND RETURN FROM THREAD (without a request id the dummy response is returned)
		if(requestId != null){
			while( (response = mStreamingControlThread.getResponse(requestId)) == null)
			{
				try
				{
					// Thread.interrupted clears the flag; an interrupt cancels the pending request
					// in the thread and returns an empty command string.
					if(Thread.interrupted())
					{
						throw new InterruptedException();
					}
		            Thread.sleep(100);
		        }
		        catch (InterruptedException e)
		        {
		            ARPLog.put(LOGTAG, "ASYNC_STREAMING_CONTROL: Catch the InterruptedException during wait a response from AL.");
		            mStreamingControlThread.cancel(requestId);
		            response = "";
		            break;
		        }
			}
		}
	
		// PREPARE RETURN OBJECT
		AudioControlResponse xdrResp = new AudioControlResponse();
		// err is 0 on every path, including cancellation, so callers see failures only in the
		// command text.
		xdrResp.err = 0;
		xdrResp.command = response;

		ARPLog.put(LOGTAG, "ASYNC_STREAMING_CONTROL : requestId=" + ((requestId != null) ? requestId.id : "null")
				+ " response=" + response);

		return xdrResp;
	}

	@Override
	public AudioControlResponse SYNC_STREAMING_CONTROL(
	                                        RequestId requestId, AudioCommand command
	                                      ) {
		// Blocks the same way as the async call, since both share one implementation.
		return  ASYNC_STREAMING_CONTROL(requestId, command);
	}
	
	/**
	 * A null request id makes this send stop without waiting for the thread's reply.
	 */
	public void FORCESTOP_STREAMING_CONTROL() {
		// Forcely stop the AL processing.
		AudioCommand command = new AudioCommand();
		command.command = "stop";
		ASYNC_STREAMING_CONTROL(null, command);
	}
	
	@Override
	public MusicPlayerResponse SYNC_MUSIC_PLAYER(MusicPlayerCommand musicCommand){
		MusicPlayerResponse xdrResp = new MusicPlayerResponse();
		ARPLog.put("MusicPlayer", musicCommand.command);
		// The command string is passed straight to the player and its reply returned unchanged.
		xdrResp.response = mp.processCommand(musicCommand.command);
		return xdrResp;
	}
	
	@Override
	public Chunk COPY_FILE(CopyFileCommand copyCommand) {
		Chunk chunk = new Chunk();
		switch( copyCommand.direction ){
			case 0: // put with byte array content
				try{
					// Mode 0 is Context.MODE_PRIVATE, which replaces any existing file of that
					// name.
					FileOutputStream os = mContext.openFileOutput(copyCommand.filename, 0);
					try {
						os.write( copyCommand.data );
					} finally {
						os.close();
					}
					chunk.err = 0;
				}catch(Exception e){
					chunk.err = 4;
				}
				// A write reports lastChunk 1 and an empty body whether or not it succeeded.
				chunk.lastChunk = 1;
				chunk.body = new byte[0];
				break;
			case 1: // get with byte array content
				try{
					byte[] b = new byte[copyFileBufferBytes];
					InputStream input = mContext.openFileInput( copyCommand.filename );
	
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					try {
						while(true)
						{
							// Reads the whole file into memory in copyFileBufferBytes pieces, with
							// no size limit.
							int r = input.read(b, 0, copyFileBufferBytes);
							if (r < 0) break;
							os.write(b, 0, r);
						}
					} finally {
						input.close();
					}
					chunk.err = 0;
					chunk.lastChunk = 1;
					chunk.body = os.toByteArray();
				}catch(Exception e){
					// A failed read reports lastChunk 0 with an empty body, unlike a failed write.
					chunk.err = 4;
					chunk.lastChunk = 0;
					chunk.body = new byte[0];
				}
				break;
			default:
				break;
		}
		return chunk;
	}

	private void loadExtensionModules()
	{
		loadExtensionModule( new AppLinkModuleFactory( "/applink" ) );
		loadExtensionModule( new ContactsModuleFactory( "/contacts" ) );
		loadExtensionModule( new SystemInfoModuleFactory( "/systeminfo" ) );
		loadExtensionModule( new CalendarModuleFactory( "/calendar" ) );
	}

	private void loadExtensionModule(IExtensionModuleFactory factory)
	{
		mExtensionModuleList.add( factory );
	}

	/**
	 * Returns a new module from the first factory whose path is a prefix of the given string, in
	 * registration order, or null when path is null or none match; prefix matching means
	 * "/contactsX" also matches "/contacts".
	 */
	private IExtensionModule findExtensionModule(String path)
	{
		if ( path == null )
		{
			return null;
		}
		for ( IExtensionModuleFactory factory : mExtensionModuleList )
		{
			if ( path.startsWith( factory.getPath() ) )
			{
				return factory.create();
			}
		}
		return null;
	}

}
