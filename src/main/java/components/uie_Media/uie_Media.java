/*
 * Plays audio and video for a host player through a numbered call interface, using the Android
 * MediaPlayer. call() dispatches on the function id. An open either passes an rtsp URL straight to
 * createPlayer, or starts a MediaWorker that copies an asset or downloads over HTTP into a local
 * file before createPlayer runs on the UI thread. createPlayer wraps the source in a MediaClip,
 * adding a SurfaceView to the frame when a window is set. MediaPlayer and worker results come back
 * through runOnServiceThread and callback(), where changeState, playerOpened and playerClosed
 * update the shared state field and fire state-change or error events.
 */
package components.uie_Media;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import dalvavan.player.android.AbstractWorker;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;
import dalvavan.player.android.UieLayout.LayoutParams;

public class uie_Media extends Component {

    //////
    // utilities

    static private int intValue(Object o) { return ((Integer) o).intValue(); }
    
    /**
     * Unboxes a Boolean filled in by cc.getParameters; any other type fails with a
     * ClassCastException, as does the int helper above.
     */
    static private boolean booleanValue(Object o) { return ((Boolean) o).booleanValue(); }

    /**
     * Every event goes out on interface id 0. The index picks ON_ERROR_EVENT or
     * ON_STATE_CHANGE_EVENT, and arguments is its payload.
     */
    private void fireEvent(int index, Object[] arguments) {
        getServices().fireEvent(INTERFACE_ID, index, arguments);
    }
    
    /**
     * The payload is one Integer holding a negative UIE_MEDIA_ERROR code, for example -3 for an
     * I/O failure.
     */
    private void fireErrorEvent(int errorCode) {
        fireEvent(ON_ERROR_EVENT, new Object[] { new Integer(errorCode) });
    }
    
    /**
     * The payload is the new state value, for example 3 when playback starts.
     */
    private void fireStateChangeEvent(int state) {
        fireEvent(ON_STATE_CHANGE_EVENT, new Object[] { new Integer(state) });
    }
    
    /**
     * Does nothing here. Call sites still build their message strings, so a subclass can override
     * this to capture them.
     */
    protected void log(String message) {}
    
    /**
     * Hands the runnable to the host services under CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD.
     * callback() below runs any Runnable that arrives with that id, and this is the route by which
     * MediaPlayer and worker callbacks reach changeState and playerClosed.
     */
    protected void runOnServiceThread(Runnable runnable) {
        getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, runnable);
    }
    
    /**
     * Frame views may only be added or removed through this path, so createPlayer, the view
     * removal in closePlayer and worker completion all post here.
     */
    protected void runOnUIThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
    
    /**
     * All media views share this frame and are found in it by their tag, which is this component.
     */
    protected UieLayout getFrame() {
        return activity.getFrame();
    }
    
    /**
     * Runs on the UI thread, posted by call() or by the worker's invokeLater. layoutParams is
     * volatile and setWindow may replace it at any time, so it is read once into lp. A null lp
     * (window hidden or never set) gives an audio-only clip that is prepared at once. A non-null
     * lp gives a SurfaceView, and preparation waits for its surfaceChanged callback.
     */
    protected void createPlayer(String path) {
        // Capture an immutable snapshot
        final LayoutParams lp = layoutParams;
        // A null view is what marks the clip as audio-only for closePlayer later.
        SurfaceView view = lp != null ? new SurfaceView(activity) : null;
        MediaClip mpc = new MediaClip(path, view);
        // With a surface, MediaClip.surfaceChanged calls prepare(), and onPrepared then queues
        // playerOpened.
        if (view != null) {
            // Add the view. We rely on the surface callbacks for
            // the asynchronous "playerOpened()" call.
            view.setTag(this);
            // The tag lets updateViewLayout and removeMediaView find this view again without
            // holding a reference to it.
            getFrame().addView(view, lp);
        } else {
            // Starts the whole process.
            preparingClip = mpc;
            // preparingClip is set first so that a close arriving before onPrepared can still
            // release this player from the UI thread.
            mpc.prepare();
        }
    }

    /**
     * Moves the tagged surface to new layout params. Nothing happens when there is no tagged view,
     * as with an audio-only clip or after removal. lp must be non-null.
     */
    protected void updateViewLayout(LayoutParams lp) {
        assert lp != null;
        // Looks up the view by its tag instead of through mpc, so a surface that is still
        // preparing is found as well.
        ViewGroup frame = getFrame();
        View view = frame.findViewWithTag(this);
        if (view != null)
            frame.updateViewLayout(view, lp);
    }
    
    /**
     * Tears down whatever belongs to the current clip. The worker and its file are dropped when it
     * was already cancelled, when cancel(true) stops it mid-fetch, or on exit. A worker that
     * finished normally survives a close to CLOSED, so a later open of the same URL reuses its
     * file. Clips without a view close at once on the calling thread; otherwise closing finishes
     * asynchronously through the UI thread.
     */
    private void closePlayer(final int nextState) {
        // Terminate the worker if applicable
        if (mediaWorker != null &&
                (mediaWorker.isCancelled() ||
                 mediaWorker.cancel(true) ||
                 nextState == UIE_MEDIA_STATE_EXIT)) {
            // Only the exit state is permanent. Offlined clips
            // should be purged here.
            File file = getFileFromWorker(mediaWorker);
            // getFileFromWorker yields a file only for a worker that completed normally. A worker
            // cancelled mid-fetch yields null here and drops its own file in construct().
            if (file != null)
                file.delete();
            // Clearing the reference makes the next open start a fresh fetch.
            mediaWorker = null;
        }
        // Deal with an unreachable audio-only or partially prepared clip.
        if (mpc != null && mpc.getView() == null) {
            // The player is reset here, and playerClosed then releases it and updates the state on
            // this same thread.
            mpc.unprepare();
            playerClosed(nextState);
        } else {
            // Remove the view on the UI thread, then report the closure
            // back on the service thread.
            runOnUIThread(new Runnable() {
                // Also taken when mpc is null, so a surface still waiting to prepare, or an
                // audio-only clip still in preparingClip, is cleaned up too.
                public void run() {
                    // Removing the SurfaceView destroys its surface, which reaches
                    // surfaceDestroyed and resets that clip's player.
                    removeMediaView();
                    // onPrepared clears preparingClip, so only a clip that never finished
                    // preparing is released here. A prepared clip is released through mpc in
                    // playerClosed.
                    if (preparingClip != null)
                        preparingClip.mediaPlayer.release();
                    preparingClip = null;
                    // The state change is sent back to the service thread rather than applied on
                    // the UI thread.
                    queuePlayerClosed(nextState);
                }
            });
        }
    }
    
    /**
     * Must run on the UI thread. It loops because more than one tagged view can exist if
     * createPlayer ran again before a close. It returns the number removed, which is 0 for an
     * audio-only clip.
     */
    protected int removeMediaView() {
        int count = 0;
        ViewGroup frame = getFrame();
        // Can only be invoked on the UI thread.
        for (;;) {
            // Each removed view has its tag cleared first, so this search cannot return the same
            // view twice.
            View view = frame.findViewWithTag(this);
            if (view == null)
                break;
            // Invalidate the tag object, in an attempt to ignore any
            // residual surface callbacks for the clip being closed.
            view.setTag(null);
            frame.removeView(view);
            // Repeat until no tagged view remains.
            ++count;
        }
        return count;
    }
    
    /**
     * Called from onPrepared, and moves the open notification to the service thread.
     */
    protected void queuePlayerOpened(final MediaClip mpc) {
        runOnServiceThread(new Runnable() {
            public void run() { playerOpened(mpc); }
        });
    }
    
    /**
     * mpc is stored before the state change, so a start() handled after the OPEN event finds a
     * clip to play.
     */
    protected void playerOpened(MediaClip mpc) {
        this.mpc = mpc;
        changeState(UIE_MEDIA_STATE_OPEN);
    }
    
    /**
     * Called from the UI-thread part of closePlayer so the final state change happens on the
     * service thread.
     */
    protected void queuePlayerClosed(final int nextState) {
        runOnServiceThread(new Runnable() {
            public void run() { playerClosed(nextState); }
        });
    }
    
    /**
     * Releases the open clip's MediaPlayer and forgets it, then reports the closed state. Repeated
     * closes fire one event: with state already CLOSED and nextState CLOSED, nothing is fired.
     */
    protected void playerClosed(int nextState) {
        // Should never be invoked for the open state.
        assert isClosed(nextState);
        // Scrub the state
        if (this.mpc != null)
            this.mpc.mediaPlayer.release();
        // With mpc null, later get-duration and get-position calls return 0 and set-position and
        // set-volume do nothing.
        this.mpc = null;
        // Only fire an event if the state actually changes.
        if (state != nextState) {
            state = nextState;
            fireStateChangeEvent(nextState);
        }
    }
    
    /**
     * Used by onCompletion, which runs off the service thread.
     */
    protected void queueStateChange(final int nextState) {
        runOnServiceThread(new Runnable() {
            public void run() { changeState(nextState); }
        });
    }
    
    /**
     * CLOSED and EXIT go through closePlayer, which may finish later and sets state only in
     * playerClosed. All other states are set here directly, with an event only when the value
     * changes.
     */
    protected void changeState(int nextState) {
        if (isClosed(nextState)) {
            // Nothing to do if already exited. A close while closed still runs, to drop a clip
            // that is being fetched or prepared.
            if (nextState == state && nextState == UIE_MEDIA_STATE_EXIT)
                return;
            // Even when state already equals nextState (for example CLOSED to CLOSED), this still
            // runs to clear a pending worker or preparing clip.
            closePlayer(nextState);
        } else {
            // Check for the closed/open states.
            if (nextState == UIE_MEDIA_STATE_OPEN &&
                    (state == UIE_MEDIA_STATE_PAUSED ||
                     state == UIE_MEDIA_STATE_PLAYING ||
                     state == UIE_MEDIA_STATE_STOPPED))
                nextState = UIE_MEDIA_STATE_STOPPED;
            // Update
            if (state != nextState) {
                state = nextState;
                fireStateChangeEvent(nextState);
            }
        }
    }

    /**
     * Called from MediaPlayer callbacks and from the worker's finished(). The error event fires
     * right away on the calling thread, while the state handling is queued to the service thread.
     */
    protected void mediaError(int mediaError) {
        // Close the player if already closed, otherwise return to the stopped state.
        fireErrorEvent(mediaError);
        runOnServiceThread(new Runnable() {
            public void run() { closeOrStopPlayer(); }
        });
    }
    
    /**
     * When already exited, changeState would return early on the same state, so closePlayer is
     * called directly to tear down whatever the failed clip left behind.
     */
    protected void closeOrStopPlayer() {
        // For example, with state PLAYING the clip moves to STOPPED and stays loaded. With state
        // CLOSED, the leftover worker and view are torn down.
        if (isClosed(state))
            closePlayer(state);
        else
            changeState(UIE_MEDIA_STATE_STOPPED);
    }

    //////
    // threading

    private static boolean isClosed(int x) { return x == UIE_MEDIA_STATE_CLOSED || x == UIE_MEDIA_STATE_EXIT; }
    
    /**
     * Never blocks: it returns null unless the worker is done. Any exception from get(), including
     * cancellation or a failed fetch, also becomes null.
     */
    private static File getFileFromWorker(MediaWorker worker) {
        File file = null;

        if (worker != null && worker.isDone())
            try {
                file = worker.get();
            } catch (Exception ignore) {
            }
        
        return file;
    }
    
    /**
     * Streams the named asset into the app's files directory in 1024-byte chunks and returns the
     * byte count. Both streams are closed in finally blocks, the output before the input.
     */
    private int copyAsset(String assetName, File file) throws IOException {
        int total = 0;
        final int BUFFER_SIZE = 1024;
        
        AssetManager assetManager = activity.getAssets();
        InputStream in = assetManager.open(assetName);
        try {
            // openFileOutput takes only a name and writes into getFilesDir(), the same directory
            // createTempFile uses, so out refers to file.
            FileOutputStream out = activity.openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count, totalCount;
                // totalCount grows after each write and the loop ends when read returns -1. For
                // example, a 2500-byte asset reads 1024, 1024 and 452 bytes, giving 2500.
                for (totalCount = 0; (count = in.read(buffer)) != -1; totalCount += count)
                    out.write(buffer, 0, count);
                total = totalCount;
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        return total;
    }
    
    /**
     * The name is fixed per extension ("audio/mp3" gives "uie_media.mp3", and an unknown or null
     * type gives "uie_media.tmp"); while another fetch still holds that file, a new unique name
     * with the same extension is used, so concurrent fetches never share a file.
     */
    private File createTempFile(String mime) throws IOException {
        // A null mime gives a null lookup, since the map holds no null key, and falls through to
        // "tmp".
        String extension = MIME_TO_EXT_MAP.get(mime);
        if (extension == null)
            extension = "tmp";
        File file = activity.getFileStreamPath("uie_media." + extension);
        // createNewFile returns false when the fixed name already exists.
        if (!file.createNewFile())
            file = File.createTempFile("uie_media", "." + extension, activity.getFilesDir());
        // deleteOnExit is a fallback only; closePlayer and construct() delete the file explicitly.
        file.deleteOnExit();
        return file;
    }

    /**
     * Returns the text after the last dot in the final path segment, ignoring any query. For
     * example, "a/song.mp3?x=1" gives "mp3", "dir.v2/file" gives null because the dot comes before
     * the last slash, and "a/song." gives an empty string.
     */
    private static String getExtension(String url) {
        String extension = null;
        
        int index0 = url.lastIndexOf('?');
        if (index0 == -1)
            index0 = url.length();
        
        // Both searches start before index0, so dots and slashes inside the query string are not
        // considered.
        int index1 = url.lastIndexOf('/', index0-1);
        int index2 = url.lastIndexOf('.', index0-1);
        
        if (index2 > index1)
            extension = url.substring(1+index2, index0);

        return extension;
    }
    
    /**
     * Fetches one URL into a local file for createPlayer. construct() produces the file,
     * finished() hands it on or reports the failure, and invokeLater sends that completion work to
     * the UI thread, where createPlayer must run.
     */
    private class MediaWorker extends AbstractWorker<File> {
        private final String url;
    
        public MediaWorker(String url) {
            this.url = url;
        }
        
        /**
         * Lets FUNCTION_OPEN check whether a finished worker fetched the URL now being opened.
         */
        public String getURL() { return url; }
        
        @Override
        protected File construct() throws Exception {
            File file = null;
            try {
                // The guess from the extension chooses the local file's extension. For HTTP, a
                // usable Content-Type overrides it.
                String mime = EXT_TO_MIME_MAP.get(getExtension(url));
                
                // A URL starting with "/" names an asset. For example, "/media/a.mp3" copies asset
                // "media/a.mp3".
                if (url.startsWith(LOCAL_PREFIX)) {
                    // Create the temporary file
                    file = createTempFile(mime);
                    // Copy the data from the asset catalog
                    String assetPath = url.substring(LOCAL_PREFIX.length());
                    copyAsset(assetPath, file);
                }
                else {
                    // Download from http
                    HttpClient client = new DefaultHttpClient();
                    try {
                    // Each fetch uses its own client, and its connection manager is shut down in
                    // the finally block even when the request fails.
                    HttpUriRequest req = new HttpGet(url);
                    HttpResponse res = client.execute(req);
                    // Verify the response code
                    StatusLine resultCode = res.getStatusLine();
                    // Any status other than 200 fails the fetch. The IOException ends up as an
                    // ExecutionException in finished().
                    if (resultCode.getStatusCode() != HttpStatus.SC_OK)
                        throw new IOException(resultCode.toString());
                    // Get the media data from the server
                    HttpEntity entity = res.getEntity();
                    String candidateMime = entity.getContentType() != null ? entity.getContentType().getValue() : null;
                    // An empty Content-Type or the generic octet-stream type tells nothing about
                    // the format, so the guess from the extension is kept.
                    if (candidateMime != null && candidateMime.length() > 0 && !"application/octet-stream".equals(candidateMime))
                        mime = candidateMime;
                    file = createTempFile(mime);
                    // Writes by name into the files directory, where createTempFile placed the
                    // file.
                    FileOutputStream fos = activity.openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
                    try {
                        entity.writeTo(fos);
                    } finally {
                        fos.close();
                        // consumeContent runs after the file is closed, even if writeTo failed.
                        entity.consumeContent();
                    }
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                }
            } catch (Throwable t) {
                // The partial file is deleted.
                if (file != null)
                    file.delete();
                // The failure is passed on after the partial file is removed, so get() reports it.
                throw t;
            }
            // Done. Did we end on a cancelled note?
            if (isCancelled() && file != null) {
                // A cancellation that arrives after the data is fully written still drops the
                // file, and null is returned.
                file.delete();
                file = null;
            }
            return file;
        }

        @Override
        protected void finished() {
            // Runs on the UI thread through invokeLater.
            try {
                File file = get();
                // createPlayer runs on the UI thread, where the view can be added to the frame.
                createPlayer(file.getAbsolutePath());
            } catch (CancellationException e) {
                // Ignore
            } catch (ExecutionException e) {
                // A failed fetch fires the I/O error event and then queues the close-or-stop step.
                mediaError(UIE_MEDIA_ERROR_IO_ERROR);
            } catch (InterruptedException e) {
                // Not possible when invoked from the 'done' callback.
                throw new AssertionError();
            }
        }

        @Override
        protected final void invokeLater(Runnable runnable) {
            runOnUIThread(runnable);
        }
    }

    /**
     * Wraps one MediaPlayer and, optionally, one SurfaceView, and receives the surface and player
     * callbacks itself. prepared guards the data source so it is set once per reset. The clip sits
     * in preparingClip until onPrepared, then in mpc once playerOpened runs.
     */
    protected class MediaClip
        implements SurfaceHolder.Callback,
                   MediaPlayer.OnBufferingUpdateListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnPreparedListener {

        private final String path;
        private final SurfaceView view;
        private final MediaPlayer mediaPlayer;
        /**
         * Written by the buffering callback and read by getBufferPercentage from another thread.
         */
        private volatile int percent; // atomic update
        /**
         * True from a successful prepareAsync until unprepare, and volatile because surface
         * callbacks and close paths both touch it.
         */
        private volatile boolean prepared; // atomic update

        /**
         * Registers the clip on the surface holder before the view is added to the frame, so no
         * surface callback is missed.
         */
        public MediaClip(String path, SurfaceView view) {
            this.path = path;
            this.view = view;
            if (view != null) {
                SurfaceHolder holder = view.getHolder();
                holder.addCallback(this);
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            // Hook up the media player
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
        }

        public String getPath() { return path; }
        public SurfaceView getView() { return view; }
        
        /**
         * Does nothing while prepared is true, so repeated surfaceChanged calls prepare only once
         * per reset. The sequence is data source, music stream, display for video, then
         * asynchronous preparation, which ends in onPrepared or onError.
         */
        public void prepare() {
            try {
                if (!prepared) {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    if (view != null) {
                        mediaPlayer.setDisplay(view.getHolder());
                        mediaPlayer.setScreenOnWhilePlaying(true);
                    }
                    mediaPlayer.prepareAsync();
                    // Set only after prepareAsync returns. Any earlier exception leaves it false,
                    // and onException resets the player.
                    prepared = true;
                }
            } catch (Exception e) {
                onException(e);
            }
        }
        
        /**
         * reset returns the player to its idle state, so a later prepare can set the data source
         * again.
         */
        public void unprepare() {
            mediaPlayer.reset();
            prepared = false;
        }
        
        /**
         * A failure while preparing resets the clip and reports an I/O error, which then closes or
         * stops the component.
         */
        protected void onException(Exception e) {
            unprepare();
            mediaError(UIE_MEDIA_ERROR_IO_ERROR);
        }
        
        // SurfaceHolder.Callback methods
        
        public void surfaceCreated(SurfaceHolder holder) {}
        
        /**
         * Fires on each surface size or format change, and prepares only the first time after a
         * reset.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int with, int height) { prepare(); }
        
        /**
         * After the surface is gone the player is reset, and a recreated surface prepares it
         * again. That path ends in an OPEN report, which changeState turns into STOPPED.
         */
        public void surfaceDestroyed(SurfaceHolder holder) { unprepare(); }

        // MediaPlayer.OnBufferingUpdateListener
        
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Stored only; it is read back through getBufferPercentage.
            this.percent = percent;
        }

        // MediaPlayer.OnCompletionListener
        
        public void onCompletion(MediaPlayer mp) {
            // Queued because this callback does not run on the service thread. End of media
            // becomes STOPPED, so the next start seeks to 0.
            queueStateChange(UIE_MEDIA_STATE_STOPPED);
        }

        // MediaPlayer.OnErrorListener
        
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mediaError(UIE_MEDIA_ERROR_IO_ERROR);
            // Returning true keeps MediaPlayer from also calling onCompletion for this error.
            return true; // error handled
        }
        
        // MediaPlayer.OnPreparedListener
        
        public void onPrepared(MediaPlayer mp) {
            // Clearing this hands ownership to mpc, so closePlayer's UI-thread step no longer
            // releases this player on its own.
            preparingClip = null;
            // Queue the state change event.
            queuePlayerOpened(this);
        }
        
        // Media playback API

        public void start() {
            mediaPlayer.start();
        }

        public void pause() {
            mediaPlayer.pause();
        }
        
        public int getDuration() {
            return mediaPlayer.getDuration();
        }
        
        public int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }
        
        public void seekTo(int msec) {
            mediaPlayer.seekTo(msec);
        }
        
        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }
        
        public int getBufferPercentage() {
            return percent;
        }
        
        
        /**
         * Sets the device-wide music stream volume rather than this player's own level. The level
         * is scaled from 0..100 by integer division: with a maximum of 15, level 50 gives 7. The
         * level is not clamped here.
         */
        public void setVolume(int level) {
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int value = level * max / 100;
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        }
    }
    
    
    //////
    // code

    static final private String INTERFACE_NAME = "uie_IMedia";
    /**
     * The only interface id: getInterfaceId returns it, call() checks it and fireEvent sends
     * events with it.
     */
    static final private int INTERFACE_ID = 0;

    /**
     * Function ids select both the argument template in createParameters and the branch in call().
     */
    static final private int FUNCTION_INIT = 0;
    static final private int FUNCTION_OPEN = 1;
    static final private int FUNCTION_CLOSE = 2;
    static final private int FUNCTION_EXIT = 3;
    static final private int FUNCTION_START = 4;
    static final private int FUNCTION_PAUSE = 5;
    static final private int FUNCTION_STOP = 6;
    static final private int FUNCTION_GET_STATE = 7;
    static final private int FUNCTION_GET_DURATION = 8;
    static final private int FUNCTION_GET_POSITION = 9;
    static final private int FUNCTION_SET_POSITION = 10;
    static final private int FUNCTION_GET_RATE = 11;
    static final private int FUNCTION_SET_RATE = 12;
    static final private int FUNCTION_SET_WINDOW = 13;
    static final private int FUNCTION_CHECK_UNREAD = 14;
    static final private int FUNCTION_SET_VOLUME = 15;
    static final private int FUNCTION_GET_SUPPORTED_CONTENT_TYPES = 16;
    static final private int FUNCTION_GET_SUPPORTED_PROTOCOLS = 17;
    static final private int FUNCTION_IS_CONTENT_TYPE_SUPPORTED = 18;
    static final private int FUNCTION_IS_PROTOCOL_SUPPORTED = 19;
    
    /**
     * Event indexes passed to fireEvent.
     */
    static final private int ON_ERROR_EVENT = 0;
    static final private int ON_STATE_CHANGE_EVENT = 1;
    
    /**
     * Success code, also returned by callback() after running a queued runnable.
     */
    static final private int UIE_MEDIA_OK = 0;

    // Defined error values
    static final private int UIE_MEDIA_ERROR_INVALID_STATE = -1; // State not valid for operation
    /**
     * Error codes are negative so they never collide with UIE_MEDIA_OK.
     */
    static final private int UIE_MEDIA_ERROR_UNSUPPORTED = -2; // URL specified is unsupported
    static final private int UIE_MEDIA_ERROR_IO_ERROR = -3; // Could not be opened for some other reason
    static final private int UIE_MEDIA_ERROR_NO_PLAYER = -4; // Could not use native audio player

    static final private int UIE_MEDIA_PENDING = -5;
    
    // The states
    static final private int UIE_MEDIA_STATE_CLOSED = 0;
    /**
     * State values kept in state and sent in state-change events. CLOSED and EXIT count as closed
     * in isClosed.
     */
    static final private int UIE_MEDIA_STATE_OPEN = 1;
    static final private int UIE_MEDIA_STATE_PAUSED = 2;
    static final private int UIE_MEDIA_STATE_PLAYING = 3;
    static final private int UIE_MEDIA_STATE_EXIT = 4;
    static final private int UIE_MEDIA_STATE_STOPPED = 5;

    /**
     * The callback id shared by runOnServiceThread and callback().
     */
    static final private int CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD = 5;

    /**
     * Resolved URLs starting with this prefix are copied from the asset catalog instead of
     * downloaded.
     */
    static private final String LOCAL_PREFIX = "/";

    /**
     * URLs starting with this prefix skip the worker and are handed to MediaPlayer as they are.
     * HTTP and RTSP are also the protocol names reported by the query functions.
     */
    private static final String RTSP = "rtsp";
    private static final String HTTP = "http";
    
    /**
     * Keys are the content types reported as supported. Values name the extension of the local
     * file for that type.
     */
    private static final Map<String, String> MIME_TO_EXT_MAP = new HashMap<String, String>();
    /**
     * Maps a URL's extension to a content type, for example "mp3" to "audio/mpeg", before any
     * server header overrides it.
     */
    private static final Map<String, String> EXT_TO_MIME_MAP;
    
    /**
     * Starts in EXIT, so open returns INVALID_STATE until init or close moves the component to
     * CLOSED.
     */
    private int state = UIE_MEDIA_STATE_EXIT;
    /**
     * The opened clip. It is set in playerOpened and released and cleared in playerClosed.
     */
    private MediaClip mpc;
    /**
     * An audio-only clip from createPlayer until it is prepared, so that a close or exit can
     * release it. Used on the UI thread only.
     */
    private MediaClip preparingClip;
    /**
     * Kept after a successful fetch so that a reopen of the same URL can reuse its file. It is
     * cleared when that file is discarded.
     */
    private MediaWorker mediaWorker;
    private final PlayerApp activity;
    /**
     * Offset from show(), added to the position in every later setWindow call.
     */
    private int absoluteX = 0;
    private int absoluteY = 0;
    /**
     * Written by setWindow and read on the UI thread by createPlayer; null means no visible
     * window.
     */
    private volatile LayoutParams layoutParams;

    public uie_Media(Object internals) {
        super(internals);
        // The host app supplies the frame, assets, file storage and UI thread used throughout.
        activity = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
    }
    
    static {
        MIME_TO_EXT_MAP.put("audio/midi", "mid");
        MIME_TO_EXT_MAP.put("audio/mpeg", "mp3");
        MIME_TO_EXT_MAP.put("audio/mp3", "mp3");
        MIME_TO_EXT_MAP.put("audio/x-wav", "wav");
        MIME_TO_EXT_MAP.put("audio/3gpp", "3gp");
        MIME_TO_EXT_MAP.put("video/3gpp", "3gp");
        MIME_TO_EXT_MAP.put("audio/mp4", "mp4");
        MIME_TO_EXT_MAP.put("video/mp4", "mp4");
        
        EXT_TO_MIME_MAP = new HashMap<String, String>();
        EXT_TO_MIME_MAP.put("mid", "audio/midi");
        EXT_TO_MIME_MAP.put("mp3", "audio/mpeg");
        EXT_TO_MIME_MAP.put("wav", "audio/x-wav");
        EXT_TO_MIME_MAP.put("3gp", "video/3gpp");
        EXT_TO_MIME_MAP.put("mp4", "video/mp4");
    }
    
    /**
     * Any other name yields -1.
     */
    public int getInterfaceId(String interfaceName) {
        return INTERFACE_NAME.equals(interfaceName) ? INTERFACE_ID : -1;
    }
    
    /**
     * Builds a template of expected argument types for cc.getParameters. A null result means the
     * function takes no arguments. Unknown ids also give null and are rejected in call()'s default
     * branch.
     */
    private static Object[] createParameters(int functionId) {
        Object[] arguments = null;
        switch(functionId) {
        case FUNCTION_INIT:                                          // bool,bool
            arguments = new Object[] { TYPE_BOOLEAN, TYPE_BOOLEAN };
            break;
        case FUNCTION_OPEN:                                          // string
            arguments = new Object[] { TYPE_STRING };
            break;
        case FUNCTION_CLOSE:
            arguments = null;
            break;
        case FUNCTION_EXIT:
            arguments = null;
            break;
        case FUNCTION_START:
            arguments = null;
            break;
        case FUNCTION_PAUSE:
            arguments = null;
            break;
        case FUNCTION_STOP:
            arguments = null;
            break;
        case FUNCTION_GET_STATE:
            arguments = null;
            break;
        case FUNCTION_GET_DURATION:
            arguments = null;
            break;
        case FUNCTION_GET_POSITION:
            arguments = null;
            break;
        case FUNCTION_SET_POSITION:                                  // int
            arguments = new Object[] { TYPE_INTEGER };
            break;
        case FUNCTION_GET_RATE:
            arguments = null;
            break;
        case FUNCTION_SET_RATE:                                      // int
            arguments = new Object[] { TYPE_INTEGER };
            break;
        case FUNCTION_SET_WINDOW:     // int,int,int,int,bool,bool
            arguments = new Object[] { TYPE_INTEGER, TYPE_INTEGER, TYPE_INTEGER, TYPE_INTEGER, TYPE_BOOLEAN, TYPE_BOOLEAN };
            break;
        case FUNCTION_CHECK_UNREAD:
            arguments = null;
            break;
        case FUNCTION_SET_VOLUME:                                    // int
            arguments = new Object[] { TYPE_INTEGER };
            break;
        case FUNCTION_GET_SUPPORTED_CONTENT_TYPES:                   // string
            arguments = new Object[] { TYPE_STRING };
            break;
        case FUNCTION_GET_SUPPORTED_PROTOCOLS:                       // string
            arguments = new Object[] { TYPE_STRING };
            break;
        case FUNCTION_IS_CONTENT_TYPE_SUPPORTED:                     // string
            arguments = new Object[] { TYPE_STRING };
            break;
        case FUNCTION_IS_PROTOCOL_SUPPORTED:                         // string
            arguments = new Object[] { TYPE_STRING };
            break;
        }
        return arguments;
    }

    /**
     * Example: x 10, y 20, w 100, h 50 gives a 100 by 50 view at (10,20). Full screen fills the
     * frame from (0,0). Not visible gives null, which createPlayer turns into audio-only.
     */
    private static dalvavan.player.android.UieLayout.LayoutParams createLayoutParams(int x, int y, int w, int h, boolean fullScreen, boolean visible) {
        /* Return null if not visible. */
        LayoutParams result = null;
        
        if (visible) {
            if (!fullScreen)
                result = new LayoutParams(w, h, x, y);
            else
                result = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0);
        }
        
        return result;
    }
    
    /**
     * Every branch except set-window and the exception paths sets a return value. The state checks
     * here decide which operations are valid, and the actual work goes through changeState and
     * mpc.
     */
    public void call(int interfaceId, int functionId, CallContext cc) {
        if (interfaceId != INTERFACE_ID) {
            cc.signalUJMLException();
            return;
        }
        
        // extract the parameters
        Object[] arguments = createParameters(functionId);
        // If extraction fails, the call returns without a return value.
        if (arguments != null && !cc.getParameters(arguments))
            return;
        
        switch (functionId) {
        case FUNCTION_INIT:                                                            // bool,bool
            {
                log("init()");
                // Any clip or fetch is closed, and the component ends in CLOSED, ready for open.
                changeState(UIE_MEDIA_STATE_CLOSED); // back to square one
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_OPEN:                          // string
            {
                // Relative references are resolved first, so the prefix tests below see the full
                // URL.
                final String url = cc.urlFromRelativeReference((String) arguments[0]);
                log("open(" + url + ")");
                // Only CLOSED accepts an open. An opened clip must be closed first.
                if (state == UIE_MEDIA_STATE_CLOSED) {
                    boolean streaming = url.startsWith(RTSP);
                    if (streaming) {
                        runOnUIThread(new Runnable() { public void run() { createPlayer(url); } });
                        cc.setReturnValue(UIE_MEDIA_OK);
                    } else {
                        File file = null;
                        // cancel(true) returns false once the worker has finished, and then its
                        // file may be reused. Example: open A, the download completes, close keeps
                        // the worker, and open A plays the cached file without a new download.
                        // Opening B instead deletes A's file.
                        if (mediaWorker != null && !mediaWorker.cancel(true)) {
                            file = getFileFromWorker(mediaWorker);
                            if (file != null && !mediaWorker.getURL().equals(url)) {
                                // URL mismatch
                                file.delete();
                                file = null;
                            }
                        }
                        if (file != null) {
                            final File cachedFile = file;
                            runOnUIThread(new Runnable() {
                                public void run() { createPlayer(cachedFile.getAbsolutePath()); }
                            });
                        } else {
                            // A successful cancel above has already abandoned the older fetch, so
                            // only one worker is tracked.
                            mediaWorker = new MediaWorker(url);
                            mediaWorker.start();
                        }
                        cc.setReturnValue(UIE_MEDIA_OK);
                    }
                } else
                    cc.setReturnValue(UIE_MEDIA_ERROR_INVALID_STATE);
            }
            break;
        case FUNCTION_CLOSE:
            {
                log("close()");
                changeState(UIE_MEDIA_STATE_CLOSED);
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_EXIT:
            {
                log("exit()");
                changeState(UIE_MEDIA_STATE_EXIT);
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_START:
            {
                log("start()");
                // STOPPED restarts from 0, while OPEN and PAUSED play on from the current
                // position.
                if (state == UIE_MEDIA_STATE_OPEN || state == UIE_MEDIA_STATE_PAUSED || state == UIE_MEDIA_STATE_STOPPED) {
                    assert mpc != null;
                    if (state == UIE_MEDIA_STATE_STOPPED)
                        mpc.seekTo(0);
                    mpc.start();
                    changeState(UIE_MEDIA_STATE_PLAYING);
                    cc.setReturnValue(UIE_MEDIA_OK);
                } else
                    cc.setReturnValue(UIE_MEDIA_ERROR_INVALID_STATE);
            }
            break;
        case FUNCTION_PAUSE:
            {
                log("pause()");
                if (state == UIE_MEDIA_STATE_PLAYING) {
                    assert mpc != null;
                    mpc.pause();
                    changeState(UIE_MEDIA_STATE_PAUSED);
                    cc.setReturnValue(UIE_MEDIA_OK);
                } else
                    cc.setReturnValue(UIE_MEDIA_ERROR_INVALID_STATE);
            }
            break;
        case FUNCTION_STOP:
            {
                log("stop()");
                // Stop pauses the player instead of stopping it, so the clip stays prepared, and
                // the next start seeks back to 0.
                if (state == UIE_MEDIA_STATE_PLAYING) {
                    assert mpc != null;
                    mpc.pause();
                    changeState(UIE_MEDIA_STATE_STOPPED);
                    cc.setReturnValue(UIE_MEDIA_OK);
                } else
                    cc.setReturnValue(UIE_MEDIA_ERROR_INVALID_STATE);
            }
            break;
        case FUNCTION_GET_STATE:
            {
                cc.setReturnValue(state);
            }
            break;
        case FUNCTION_GET_DURATION:
            {
                // Duration is reported in milliseconds, or 0 when no clip is open.
                cc.setReturnValue(mpc != null ? mpc.getDuration() : 0);
            }
            break;
        case FUNCTION_GET_POSITION:
            {
                final int position = mpc != null ? mpc.getCurrentPosition() : 0;
                cc.setReturnValue(position);
            }
            break;
        case FUNCTION_SET_POSITION:                                  // int
            {
                // The position is in milliseconds. It is ignored without a clip, but OK is still
                // returned.
                int position = intValue(arguments[0]);
                log("setPosition(" + position + ")");
                if (mpc != null)
                    mpc.seekTo(position);
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_GET_RATE:
            {
                log("getRate()");
                // The rate is always reported as 100, and set-rate only returns OK.
                int rate = 100;
                cc.setReturnValue(rate);
            }
            break;
        case FUNCTION_SET_RATE:                                      // int
            {
                int rate = intValue(arguments[0]);
                log("setRate(" + rate + ")");
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_SET_WINDOW:     // int,int,int,int,bool,bool
            {
                int x = intValue(arguments[0]);
                int y = intValue(arguments[1]);
                int w = intValue(arguments[2]);
                int h = intValue(arguments[3]);
                boolean full = booleanValue(arguments[4]);
                boolean vis = booleanValue(arguments[5]);
                log("setWindow(" + x + "," + y + "," + w + "," + h + "," + full + "," + vis + ")");
                // The offsets from show() are added here. The result is read by the next
                // createPlayer; nothing here touches a view already on the frame.
                layoutParams = createLayoutParams(absoluteX+x, absoluteY+y, w, h, full, vis);
            }
            break;
        case FUNCTION_CHECK_UNREAD:
            {
                log("checkUnread()");
                cc.setReturnValue(false);
            }
            break;
        case FUNCTION_SET_VOLUME:                                    // int
            {
                // The level applies through MediaClip.setVolume only while a clip is open.
                int level = intValue(arguments[0]);
                log("setVolume(" + level + ")");
                if (mpc != null)
                    mpc.setVolume(level);
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_GET_SUPPORTED_CONTENT_TYPES:                   // string 
            {
                String protocol = (String) arguments[0];
                log("getSupportedContentTypes(" + protocol + ")");
                // A null or empty protocol counts as any protocol. The types are joined with
                // commas in HashMap iteration order, which is unspecified.
                boolean supported = protocol == null || protocol.length() == 0 || HTTP.equals(protocol) || RTSP.equals(protocol);
                StringBuffer sb = new StringBuffer();
                if (supported)
                    for (String key : MIME_TO_EXT_MAP.keySet()) {
                        if (sb.length() != 0)
                            sb.append(',');
                        sb.append(key);
                    }
                cc.setReturnValue(sb.toString());
            }
            break;
        case FUNCTION_GET_SUPPORTED_PROTOCOLS:                       // string
            {
                String type = (String) arguments[0];
                log("getSupportedProtocols(" + type + ")");
                // A null or empty type counts as any type, and gets both protocols.
                boolean supported = type == null || type.length() == 0 || MIME_TO_EXT_MAP.containsKey(type);
                cc.setReturnValue(supported ? "http,rtsp" : "");
            }
            break;
        case FUNCTION_IS_CONTENT_TYPE_SUPPORTED:                     // string
            {
                String type = (String) arguments[0];
                log("isContentTypeSupported(" + type + ")");
                // A null type gives false, since the map holds no null key.
                cc.setReturnValue(MIME_TO_EXT_MAP.containsKey(type));
            }
            break;
        case FUNCTION_IS_PROTOCOL_SUPPORTED:                         // string
            {
                String protocol = (String) arguments[0];
                log("isProtocolSupported(" + protocol + ")");
                cc.setReturnValue(HTTP.equals(protocol) || RTSP.equals(protocol));
            }
            break;
        default:
            cc.signalUJMLException();
            return;
        }
    }

    /**
     * Runs queued runnables on the thread that delivers this callback, so changeState and
     * playerClosed run there.
     */
    public int callback(int callbackId, Object parameter) {
        switch(callbackId) {
        case CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD:
            ((Runnable) parameter).run();
            return UIE_MEDIA_OK;
        default:
            return super.callback(callbackId, parameter);
        }
    }

    /**
     * Same as exit: views are removed, the worker's file is deleted and the clip is released.
     */
    public void release() {
        changeState(UIE_MEDIA_STATE_EXIT);
    }

    /**
     * Only stored. The offset affects later setWindow calls and does not move an existing view.
     */
    public void show(int x, int y) {
        this.absoluteX = x;
        this.absoluteY = y;
    }
}
