/*
 * Plays a URL through libVLC and turns its events into STBPlayer states for BaseMediaPlayer.
 * playUrl sets the media, installs an event listener and starts playback. The listener takes the
 * libVLC time of the first TimeChanged as a baseline, so positions and seeks are relative to it,
 * and it re-seeks to a saved position after a resume. pause sets a flag so that a Stopped event
 * caused by pausing is still reported as Paused. Positions and limits are answered only in certain
 * states, otherwise 0 or -2.
 */
package tv.tvip.libtvip;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class LibvlcMediaPlayer extends BaseMediaPlayer {

    private static final String TAG = "VlcPlayer";

    LibVLC mVlc;
    MediaPlayer mMediaPlayer;

    /**
     * Long.MIN_VALUE means there is no baseline yet; play() resets it and the next TimeChanged
     * sets it.
     */
    long mInitialTime = Long.MIN_VALUE;
    /**
     * Last relative position returned by getCurrentPosition; it is held while paused and used as
     * the resume point.
     */
    long mLastPosition = 0;
    /**
     * Relative position to seek to on the next TimeChanged after a resume; 0 means none, so
     * resuming at position 0 does not seek.
     */
    long mDesiredPosition = 0;
    /**
     * True from pause(true) until a resume, play or stop; it makes a Stopped event read as Paused.
     */
    boolean mPlayerPaused;

    public LibvlcMediaPlayer(Context context) {
        super(context);
        Log.d(TAG, "VlcMediaPlayer");

        // Late frames are kept rather than dropped or skipped.
        ArrayList<String> options = new ArrayList<>();
        options.add("--no-drop-late-frames");
        options.add("--no-skip-frames");
        mVlc = new LibVLC(context, options);
        mMediaPlayer = new MediaPlayer(mVlc);
        mMediaPlayer.setVideoTrackEnabled(true);
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        Log.d(TAG, "setSurfaceView");
        // libVLC draws into the view only after it is set on the vout and attached; the base class
        // then keeps it as mSurfaceView, which the Vout event reads.
        IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.setVideoView(surfaceView);
        vout.attachViews();
        super.setSurfaceView(surfaceView);
    }

    @Override
    public void release() {
        Log.d(TAG, "release");
        // The player is released before the LibVLC instance it was created from.
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mVlc.release();
    }

    @Override
    public void playUrl(String url, IAndroidMediaPlayer.Options options) {
        Log.d(TAG, "playUrl");
        // A random token makes each call's URI differ; the Random is seeded from the current time.
        // The token is added as one more query parameter; the rest of the URL stays as given.
        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("token", Long.toString(new Random(new Date().getTime() ).nextLong())).build();
        Media media = new Media(mVlc, uri);
        mMediaPlayer.setMedia(media);
        // The player holds its own reference now.
        media.release();
        // Each playUrl installs a new listener on the same MediaPlayer.
        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                        switch (event.type) {
                            case MediaPlayer.Event.TimeChanged:
                                long time = event.getTimeChanged();
                                // The first tick after play() fixes the baseline; e.g. a first
                                // time of 5000 ms makes a later libVLC time of 65000 position
                                // 60000.
                                if (mInitialTime == Long.MIN_VALUE) {
                                    Log.d(TAG, "reset initial time: was " + mInitialTime + " became " + time);
                                    mInitialTime = time;
                                } else {
                                    // After a resume, seek once to baseline plus saved position,
                                    // e.g. 5000 + 60000 = 65000, then clear it so later ticks do
                                    // not seek again.
                                    if (mDesiredPosition != 0) {
                                        Log.d(TAG, "setting desired position to " + (mInitialTime + mDesiredPosition));
                                        mMediaPlayer.setTime(mInitialTime + mDesiredPosition);
                                        mDesiredPosition = 0;
                                    }
                                }
                                break;
                            case MediaPlayer.Event.SeekableChanged:
                                Log.d(TAG, "onEvent: isSeekable " + event.getSeekable());
                                break;
                            case MediaPlayer.Event.PausableChanged:
                                Log.d(TAG, "onEvent:  isPausable " + event.getPausable());
                                break;
                            case MediaPlayer.Event.Opening:
                                setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eReadingMeta);
                                break;
                            case MediaPlayer.Event.Buffering:
                                // Buffering during playback is not reported, so rebuffering keeps
                                // the Playing state.
                                if (mLastPlayerState != STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying) {
                                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePreparing);
                                }
                                break;
                            case MediaPlayer.Event.Playing:
                                setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying);
                                keepScreenOn(true);
                                break;
                            case MediaPlayer.Event.Paused:
                                setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused);
                                break;
                            case MediaPlayer.Event.Stopped:
                                // pause(true) may stop a stream that did not pause; the flag keeps
                                // that reported as Paused, with the screen still kept on.
                                if (mPlayerPaused) {
                                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused);
                                } else {
                                    setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eStopped);
                                    keepScreenOn(false);
                                }
                                break;
                            case MediaPlayer.Event.EndReached:
                                setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eEofReached);
                                keepScreenOn(false);
                                break;
                            case MediaPlayer.Event.EncounteredError:
                                setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eError);
                                keepScreenOn(false);
                                break;
                            // When video output starts, track sizes are only logged; the vout
                            // window size is then set to the root view's size.
                            case MediaPlayer.Event.Vout:
                                Media.VideoTrack track = mMediaPlayer.getCurrentVideoTrack();
                                if (track != null) {
                                    int height = track.height;
                                    int width = track.width;
                                    Log.d(TAG, "Media size: " + width + "x" + height);
                                }
                                Media media = mMediaPlayer.getMedia();
                                if (media != null && media.isParsed()) {
                                    Log.d(TAG, "Found media and parsed");
                                    for (int i=0; i< media.getTrackCount();i++) {
                                        Media.Track mediaTrack = media.getTrack(i);
                                        if (mediaTrack != null) {
                                            if (mediaTrack.type == Media.Track.Type.Video) {
                                                Log.d(TAG, "onEvent: video track " + i);
                                                Media.VideoTrack videoTrack = (Media.VideoTrack) mediaTrack;
                                                Log.d(TAG, String.format("video track params: w: %d h: %d sarn: %d sard: %d", videoTrack.width, videoTrack.height, videoTrack.sarNum, videoTrack.sarDen));
                                            }
                                        }
                                    }
                                }
                                // The Media from getMedia is released after use, as in playUrl.
                                if (media != null) media.release();

                                if (mSurfaceView != null) {
                                    int w = mSurfaceView.getRootView().getWidth();
                                    int h = mSurfaceView.getRootView().getHeight();

                                    Log.d(TAG, "Window: " + w + "x" + h);

                                    mMediaPlayer.getVLCVout().setWindowSize(w, h);
                                } else {
                                    Log.w(TAG, "No surface");
                                }
                                break;
                            default:
                                break;
                        }
            }
        });

        play();
    }

    void resetTime() {
        Log.d(TAG, "resetTime");
        mInitialTime = Long.MIN_VALUE;
        mLastPosition = 0;
    }

    /**
     * Clears the pause flag and the baseline before starting, so the next TimeChanged sets a new
     * baseline.
     */
    void play() {
        Log.d(TAG, "play");
        mPlayerPaused = false;
        resetTime();
        mMediaPlayer.play();
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        mPlayerPaused = false;
        mMediaPlayer.stop();
        // Reported at once; setNewState then drops the later Stopped event if mLastPlayerState
        // already holds that state.
        setNewState(STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eStopped);
    }

    /**
     * Positions are read live in getCurrentPosition, so nothing is cached here.
     */
    @Override
    public void cachePositions() {
    }

    @Override
    public void pause(boolean pause) {

        Log.d(TAG, "pause");
        // Outside Playing and Paused the request is only logged.
        if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused) {
            if (pause) {
                Log.d(TAG, "pause: set paused");
                // Set before pause() so that a Stopped event from the stop below maps to Paused.
                mPlayerPaused = true;
                mMediaPlayer.pause();
                // If the player still reports playing after pause(), it is stopped instead.
                if (mMediaPlayer.isPlaying()) {
                    Log.d(TAG, "pause: not paused, stopping");
                    mMediaPlayer.stop();
                }
            } else {
                Log.d(TAG, "pause: set playing");
                // A position is saved only when it and the baseline are known; the TimeChanged
                // handler seeks to it once playback restarts.
                if (mLastPosition != 0 && mInitialTime != Long.MIN_VALUE) {
                    mDesiredPosition = mLastPosition;
                    Log.d(TAG, "Paused pos: " + mDesiredPosition);
                }
                mPlayerPaused = false;
                // Calls the player directly rather than play(), so the baseline survives and the
                // saved position still refers to it.
                mMediaPlayer.play();
            }
        } else {
            Log.e(TAG, "Paused/resumed on incorrect state");
        }

    }

    @Override
    public void seek(long posMilliseconds) {
        Log.d(TAG, "seek: " + posMilliseconds + " ms");
        // Seeks outside the Playing or Paused state are logged and dropped. The position is
        // relative to mInitialTime, as getCurrentPosition reports it; libVLC's time is absolute.
        if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused) {
            mMediaPlayer.setTime(mInitialTime + posMilliseconds);
        } else {
            Log.e(TAG, "Seek on incorrect state");
        }

    }

    @Override
    public long getCurrentWallclockPosition() {
        // This player gives no wall-clock position; -2 marks that.
        return -2L;
    }

    @Override
    public long getCurrentPosition() {
        try {
            if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused) {
                // libVLC getPosition is a fraction 0..1 of the length, and the cast drops the
                // fraction. For anything below 1, pos is 0 and the time branch gives the result;
                // e.g. time 125000 with baseline 5000 gives 120000. If the time has not passed the
                // baseline, pos stays 0.
                long pos = (long) mMediaPlayer.getPosition();
                if (pos == 0) {
                    long time = mMediaPlayer.getTime();
                    if (mInitialTime != Long.MIN_VALUE && time > mInitialTime) {
                        pos = time - mInitialTime;
                    }
                }
                // While paused, the last returned position is repeated instead of the player's
                // time.
                if (mPlayerPaused) {
                    pos = mLastPosition;
                }
                mLastPosition = pos;
                return pos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 0 for any other state or when a call throws.
        return 0;
    }

    @Override
    public long getMinPosition() {
        try {
            // Positions start at 0 because they are counted from the baseline.
            if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady) {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2L;
    }

    @Override
    public long getMaxPosition() {
        try {
            if (mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePlaying || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_ePaused || mLastPlayerState == STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eMetaReady) {
                long len = mMediaPlayer.getLength();
                // getLength is in milliseconds; a length of 0 or less is reported as -2.
                return (len > 0) ? len : -2L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -2L;
    }

    @Override
    protected void setNewState(STBPlayerNativeCallback.STBPlayerState state) {
        // Only real changes reach the base class, so repeated events such as Buffering do not
        // report the same state again.
        if (state != mLastPlayerState) {
            super.setNewState(state);
        }
    }

    /**
     * Names an event type for logs; a type not listed gives "Unknown".
     */
    public static String getEventName(MediaPlayer.Event event) {
        switch(event.type){
            case MediaPlayer.Event.MediaChanged: return "MediaChanged";
            case MediaPlayer.Event.Opening: return "Opening";
            case MediaPlayer.Event.Buffering: return "Buffering";
            case MediaPlayer.Event.Playing: return "Playing";
            case MediaPlayer.Event.Paused: return "Paused";
            case MediaPlayer.Event.Stopped: return "Stopped";
            case MediaPlayer.Event.EndReached: return "EndReached";
            case MediaPlayer.Event.EncounteredError: return "EncounteredError";
            case MediaPlayer.Event.TimeChanged: return "TimeChanged";
            case MediaPlayer.Event.PositionChanged: return "PositionChanged";
            case MediaPlayer.Event.SeekableChanged: return "SeekableChanged";
            case MediaPlayer.Event.PausableChanged: return "PausableChanged";
            case MediaPlayer.Event.Vout: return "Vout";
            case MediaPlayer.Event.ESAdded: return "ESAdded";
            case MediaPlayer.Event.ESDeleted: return "ESDeleted";
            case MediaPlayer.Event.ESSelected: return "ESSelected";
            default: return "Unknown";
        }
    }
}
