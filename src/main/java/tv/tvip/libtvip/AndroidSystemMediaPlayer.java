/*
 * Plays a URL through Android's built-in MediaPlayer and reports progress as player states through
 * the base class. One MediaPlayer is made in the constructor and reused. playUrl installs
 * listeners, sets the data source with HTTP headers and prepares asynchronously, and the listeners
 * then move the state on. pause, seek and the position queries first check mLastPlayerState, which
 * setNewState keeps up to date. stop resets the player so a later playUrl can set a new source,
 * while release ends it.
 */
package tv.tvip.libtvip;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceView;

import java.util.HashMap;

public class AndroidSystemMediaPlayer extends BaseMediaPlayer {
    private static final String TAG = "AndroidSystemPlayer";

    /**
     * The single platform player for this object's whole life; stop resets it rather than
     * replacing it.
     */
    MediaPlayer mMediaPlayer = null;

    AndroidSystemMediaPlayer(Context context) {
        super(context);
        mMediaPlayer = new MediaPlayer();
    }

    public void setSurfaceView(SurfaceView sv) {
        // The surface is handed to the MediaPlayer so video draws into this view, and the base
        // keeps the view for layout and screen-on changes.
        mMediaPlayer.setSurface(sv.getHolder().getSurface());
        super.setSurfaceView(sv);
    }

    @Override
    public void release() {
        mMediaPlayer.stop();
        mMediaPlayer.release();
    }


    @Override
    public void playUrl(String url, IAndroidMediaPlayer.Options options) {
        try {
            // Listeners are set again on every playUrl call and replace those from the previous
            // call.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Observers see eMetaReady and then ePlaying, in that order, because start
                    // runs between the two updates.
                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady);
                    mMediaPlayer.start();
                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying);
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "Setting player state: mediaplayer error");
                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eError);
                    keepScreenOn(false);
                    // Returning false makes MediaPlayer go on to call the completion listener, so
                    // eEofReached can follow eError.
                    return false;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eEofReached);
                }
            });

            Log.i(TAG,"Starting URL: "+ url);
            // This writes into the caller's headers map, made here when no header was appended,
            // and overwrites any User-Agent already in it.
            if (options.httpHeaders == null) options.httpHeaders = new HashMap<String, String>();
            options.httpHeaders.put("User-Agent", options.httpUserAgent);
            // setDataSource is only accepted in MediaPlayer's idle state, which the reset in stop
            // restores between URLs.
            mMediaPlayer.setDataSource(mContext, android.net.Uri.parse(url), options.httpHeaders);
            // Returns at once; playback starts only later, in onPrepared.
            mMediaPlayer.prepareAsync();
            keepScreenOn(true);
        } catch (Exception e) {
            // A failure here is only printed and no state is set, so mLastPlayerState keeps its
            // earlier value.
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        mMediaPlayer.stop();
        // reset puts the MediaPlayer back into the idle state so the next playUrl can set a new
        // source.
        mMediaPlayer.reset();
        setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eStopped);
        keepScreenOn(false);
    }

    @Override
    public void pause(boolean enable) {
        // Works only from playing or paused; for example, paused with enable false calls start and
        // reports ePlaying, while a call in eStopped is just logged.
        if(mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState== STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused) {
            if(enable) {
                mMediaPlayer.pause();
            } else {
                mMediaPlayer.start();
            }
            setNewState(enable ? STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused: STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying);
        }
        else {
            Log.e(TAG, "Paused/resumed on incorrect state");
        }
    }

    @Override
    public void seek(long msec) {
        if(mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState== STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused) {
            // The milliseconds are cast to int, so values above Integer.MAX_VALUE are truncated.
            mMediaPlayer.seekTo((int)msec);
        } else {
            Log.e(TAG, "Seek on incorrect state");
        }
    }

    @Override
    public long getCurrentPosition() {
        try {
            if(mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState== STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused) {
                return mMediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gives 0 in every state other than playing or paused, and also when the call throws.
        return 0;
    }

    @Override
    public long getMinPosition() {
        try {
            if(mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState== STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused || mLastPlayerState== STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady) {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -2 means no range is known; once media is meta-ready, playing or paused, the range
        // always starts at 0.
        return -2;
    }

    @Override
    public long getMaxPosition() {
        try {
            if(mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState== STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused || mLastPlayerState== STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady) {
                // The duration in milliseconds serves as the end of the seekable range.
                return mMediaPlayer.getDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    @Override
    public void cachePositions() { }

    @Override
    public long getCurrentWallclockPosition() {
        // A wallclock position is never available from this player.
        return -2;
    }


}
