/*
 * Plays network audio by pairing Android MediaPlayer instances with streams opened through
 * UIEStreamerProxy. play sends the stream URLs to the proxy and records the handle it returns.
 * prepare builds a player for a URL and files it under a handle, and onPrepared starts that player
 * only if its handle still matches the current one. Completion, error or a streamer stop clears
 * the matching player and handle, then runs the Runnable the caller registered, outside the lock.
 */
package dalvavan.library.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

public class UIEMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String TAG="UIEMediaPlayer";
    private MediaPlayer mediaPlayerCurrent;
    /**
     * Callbacks set through the setOn...Listener methods; each may be null, in which case its
     * event runs nothing.
     */
    private Runnable StateMachineOnPrepairedListener;
    private Runnable StateMachineOnErrorListener;
    private Runnable StateMachineOnCompletionListener;
    private Context context;
    private UIEStreamerProxy streamerProxy;
    /**
     * Maps each player made by prepare to the streamer handle it was prepared for; entries are
     * removed when this class releases the player.
     */
    private HashMap<MediaPlayer,Integer> handleHash;
    /**
     * Handle returned by the proxy's StreamPlay; 0 means no active stream, and stopStreamer only
     * passes values above 0 to StreamStop.
     */
    private int streamerHandleCurrent;

    public UIEMediaPlayer(Context ctx) {
        Log.d(TAG,"UIEMediaPlayer constructor");
        context = ctx;
        streamerProxy = UIEStreamerProxy.getInstance(this,context);
        handleHash = new HashMap<MediaPlayer,Integer>();
        mediaPlayerCurrent = null;
        streamerHandleCurrent = 0;
        StateMachineOnPrepairedListener = null;
        StateMachineOnErrorListener = null;
        StateMachineOnCompletionListener = null;
    }

    /**
     * Frees the current player and drops its handle mapping, doing nothing when no player is held;
     * callers already inside synchronized(this) re-enter the same monitor.
     */
    private void releaseMediaPlayer() {
        Log.d(TAG,"releaseMediaPlayer()");
        synchronized (this) {
            if (mediaPlayerCurrent != null) {
                mediaPlayerCurrent.release();
                handleHash.remove(mediaPlayerCurrent);
                mediaPlayerCurrent = null;
            }
        }
    }

    private void stopStreamer() {
        Log.d(TAG,"stopStreamer() handle="+streamerHandleCurrent);
        synchronized(this) {
            if (streamerHandleCurrent > 0) {
                streamerProxy.StreamStop(streamerHandleCurrent);
                streamerHandleCurrent = 0;
            }
        }
    }

    /**
     * Discards any current player first, so at most one is held. A null url prepares nothing, runs
     * the prepared callback at once inside the lock and returns true. Otherwise the player is only
     * stored and mapped to handle once setDataSource and prepareAsync both succeed; on failure it
     * is released and false is returned with no player held.
     */
    public boolean prepare(String url,int handle) {
        Log.d(TAG,"prepare() handle="+handle);
        Log.d(TAG, " ThreadID="+Thread.currentThread().getId());
        synchronized (this) {
            if (mediaPlayerCurrent != null) {
                mediaPlayerCurrent.release();
                handleHash.remove(mediaPlayerCurrent);
                mediaPlayerCurrent = null;
            }
            if (url == null) {
                if (StateMachineOnPrepairedListener != null) StateMachineOnPrepairedListener.run();
            }
            else {
                Log.d(TAG,"url="+url);
                MediaPlayer mp = new MediaPlayer();
                mp.setWakeMode(context,PowerManager.PARTIAL_WAKE_LOCK);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Registering this object routes every player's events back through onPrepared,
                // onCompletion and onError.
                mp.setOnErrorListener(this);
                mp.setOnPreparedListener(this);
                mp.setOnCompletionListener(this);
                try {
                    mp.setDataSource(url);
                }
                catch (IOException e) {
                    Log.e(TAG, "setDataSource exception");
                    mp.release();
                    return false;
                }
                catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateExeption");
                    mp.release();
                    return false;
                }
                try {
                    mp.prepareAsync();
                }
                catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateExeption");
                    mp.release();
                    return false;
                }
                mediaPlayerCurrent = mp;
                handleHash.put(mediaPlayerCurrent,handle);
            }
            return true;
        }
    }

    /**
     * Resets the current player, ignoring a state where reset is not allowed, then releases it and
     * stops the stream, leaving no player and handle 0.
     */
    public void reset() {
        Log.d(TAG,"reset() ThreadID="+Thread.currentThread().getId());
        synchronized (this) {
            if (mediaPlayerCurrent != null) {
                try {
                    mediaPlayerCurrent.reset();
                } catch (java.lang.IllegalStateException se) {
                }
            }
            releaseMediaPlayer();
            stopStreamer();
        }
    }

    /**
     * The player is paused but then released and the stream stopped, so this ends playback just as
     * stop does.
     */
    public void pause() {
        Log.d(TAG,"pause() ThreadID="+Thread.currentThread().getId());
        synchronized (this) {
            if (mediaPlayerCurrent != null) {
                try {
                    mediaPlayerCurrent.pause();
                } catch (java.lang.IllegalStateException se) {
                }
            }
            releaseMediaPlayer();
            stopStreamer();
        }
    }

    /**
     * Same teardown as reset and pause, differing only in calling stop on the player first.
     */
    public void stop() {
        Log.d(TAG,"stop() ThreadID="+Thread.currentThread().getId());
        synchronized (this) {
            if (mediaPlayerCurrent != null) {
                try {
                    mediaPlayerCurrent.stop();
                } catch (java.lang.IllegalStateException se) {
                }
            }
            releaseMediaPlayer();
            stopStreamer();
        }
    }

    public int seekTo(int sec) {
        Log.d(TAG,"seekTo()");
        return -1;
    }

    /**
     * Returns -1 while a player is playing, when isPlaying throws, or when si has no streams.
     * Otherwise it hands every stream's URL to StreamPlay, keeps the new handle and returns 0;
     * three StreamData entries give a three-element URL array.
     */
    public int play(StreamInfo si) {
        Log.d(TAG, "play() ThreadID="+Thread.currentThread().getId());
        try {
            if (mediaPlayerCurrent != null) if (mediaPlayerCurrent.isPlaying()) return -1;
        } catch (java.lang.IllegalStateException se) {
            return -1;
        }
        StreamData[] streams = si.getStreams();
        if (streams.length > 0) {
            String[] urls = new String[streams.length];
            for (int i =0; i<streams.length; i++) {
                urls[i] = streams[i].getUrl();
            }
            synchronized(this) {
                // The previous stream is stopped before its handle is overwritten, so it is not
                // left running untracked.
                if (streamerHandleCurrent >0) {
                    streamerProxy.StreamStop(streamerHandleCurrent);
                }
                streamerHandleCurrent = streamerProxy.StreamPlay(urls);
            }
            return 0;
        }
        return -1;
    }

    public String[] info() {
        return streamerProxy.info();
    }


    public byte[][] getStreamMetadata() {
        return streamerProxy.getStreamMetadata();
    }

    public void setVolume(float leftVolume,float rightVolume) {
        synchronized (this) {
            if (mediaPlayerCurrent != null) {
                mediaPlayerCurrent.setVolume(leftVolume,rightVolume);
            }
        }
    }

    public String[] getBuildConfiguration() {
        return streamerProxy.UIEStreamerBuildConfiguration();
    }

    public void setOnErrorListener (Runnable runnable) {
        StateMachineOnErrorListener = runnable;
    }

    public void setOnPreparedListener(Runnable runnable) {
        StateMachineOnPrepairedListener = runnable;
    }

    public void setOnCompletionListener(Runnable runnable) {
        StateMachineOnCompletionListener = runnable;
    }

    /**
     * If the stopped handle is current, the handle is cleared. The current player is reset and
     * released if the handle was current or the player is mapped to it. Only the current case
     * fires a callback: the error listener if set, else the completion listener. E.g. current 5,
     * stopped 4, player mapped to 4: the player is released, 5 stays, nothing runs.
     */
    public void onUIEStreamerStopped (int handle, int errorCode) {
        Log.d(TAG,"onUIEStreamerStopped ThreadID="+Thread.currentThread().getId()+", errorCode = "+String.valueOf(errorCode));
        Log.d(TAG,"handle="+handle);
        Log.d(TAG,"streamerHandleCurrent="+streamerHandleCurrent);
        boolean fCurrent = false;
        synchronized(this) {
            if (handle == streamerHandleCurrent) {
                streamerHandleCurrent = 0;
                fCurrent = true;
            }
            // Integer.equals is used because handleHash.get gives null for an unmapped player,
            // which then counts as no match.
            if (mediaPlayerCurrent != null && (fCurrent || Integer.valueOf(handle).equals(handleHash.get(mediaPlayerCurrent)))) {
                try {
                    mediaPlayerCurrent.reset();
                } catch (java.lang.IllegalStateException se) {
                }
                releaseMediaPlayer();
            }
        }
        // Callbacks run after the lock is released, so other threads are not held while they
        // execute.
        if (fCurrent) {
            if (StateMachineOnErrorListener != null) {
                Log.d(TAG, "calling StateMachineOnErrorListener");
                StateMachineOnErrorListener.run();
            }
            else if (StateMachineOnCompletionListener != null) {
                Log.d(TAG, "calling StateMachineonCompletionListener");
                StateMachineOnCompletionListener.run();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG,"onPrepared ThreadID="+Thread.currentThread().getId());
        boolean fCurrent = false;
        synchronized (this) {
            if (handleHash.containsKey(mp)) {
                if (streamerHandleCurrent == (int)handleHash.get(mp)) {
                    mp.start();
                    fCurrent = true;
                }
            }
            else {
                mp.release();
                if (mp == mediaPlayerCurrent)
                    mediaPlayerCurrent = null;
            }
        }
        if (fCurrent) {
            streamerProxy.notifyPrepared(streamerHandleCurrent);
            if (StateMachineOnPrepairedListener != null) StateMachineOnPrepairedListener.run();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG,"onCompletion ThreadID="+Thread.currentThread().getId());
        int handle;
        boolean fCurrent = false;
        synchronized (this) {
            mp.release();
            if (mp == mediaPlayerCurrent)
                mediaPlayerCurrent = null;
            if (handleHash.containsKey(mp)) {
                handle = (int) handleHash.get(mp);
                handleHash.remove(mp);
                streamerProxy.StreamStop(handle);
                if (handle == streamerHandleCurrent) {
                    streamerHandleCurrent = 0;
                    fCurrent = true;
                }
            }
        }
        if (fCurrent)
            if (StateMachineOnCompletionListener != null) StateMachineOnCompletionListener.run();
    }

    @Override
    public boolean onError(MediaPlayer mp,int what,int extra) {
        int handle;
        Log.e(TAG,"onError what="+String.valueOf(what)+" Extra="+String.valueOf(extra));
        Log.d(TAG, "ThreadID="+Thread.currentThread().getId());
        try {
            mp.reset();
        } catch (java.lang.IllegalStateException se) {
        }
        mp.release();
        boolean fCurrent = false;
        synchronized (this) {
            if (mp == mediaPlayerCurrent)
                mediaPlayerCurrent = null;
            if (handleHash.containsKey(mp)) {
                handle = (int) handleHash.get(mp);
                handleHash.remove(mp);
                streamerProxy.StreamStop(handle);
                if (handle == streamerHandleCurrent) {
                    streamerHandleCurrent = 0;
                    fCurrent = true;
                }
            }
        }
        if (fCurrent)
            if (StateMachineOnErrorListener != null) StateMachineOnErrorListener.run();

        return true;
    }
}
