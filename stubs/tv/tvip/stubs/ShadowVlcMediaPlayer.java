/*
 * Stand-in for libVLC's native engine (libvlc.so and libvlcjni.so, built for devices only) behind
 * org.videolan.libvlc.MediaPlayer: plays a media as a renderer would, on Robolectric's clock.
 * play delivers Opening, Buffering and Playing, then TimeChanged every 250 ms until the media's
 * length (then EndReached); pause delivers Paused, unless the media cannot pause and keeps playing;
 * stop delivers Stopped; a media marked as failing delivers EncounteredError once opened. Events
 * go to the listener through VLCObject's own dispatchEventFromNative, as the engine's callbacks do.
 * A caller registers a media's length and traits by its location without the query; an unknown
 * media has length 0 and plays until stopped.
 */
package tv.tvip.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowVlcMediaPlayer {

    private static final long TICK = 250;

    /** What the engine finds when it opens a media. */
    public static class MediaInfo {
        final long length;
        final boolean pausable;
        final boolean fails;

        public MediaInfo(long length, boolean pausable, boolean fails) {
            this.length = length;
            this.pausable = pausable;
            this.fails = fails;
        }
    }

    private static final MediaInfo UNKNOWN = new MediaInfo(0, true, false);
    private static final Map<String, MediaInfo> media = new HashMap<>();

    public static void addMedia(String location, MediaInfo info) {
        media.put(location, info);
    }

    /** Robolectric resets only its own shadows: tests call this between tests. */
    public static void reset() {
        media.clear();
    }

    @RealObject
    private MediaPlayer realPlayer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaInfo info = UNKNOWN;
    private boolean playing;
    private boolean paused;
    private long time;
    private long playingSince;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = getTime();
            if (info.length > 0 && now >= info.length) {
                time = info.length;
                playing = false;
                dispatch(MediaPlayer.Event.EndReached, 0);
                return;
            }
            dispatch(MediaPlayer.Event.TimeChanged, now);
            handler.postDelayed(this, TICK);
        }
    };

    private void dispatch(int event, long arg) {
        reflector(VlcObjectReflector.class, realPlayer).dispatchEventFromNative(event, arg, 0, 0f);
    }

    @Implementation
    protected void nativeSetMedia(Media newMedia) {
        String location = newMedia.getUri().buildUpon().clearQuery().build().toString();
        info = media.getOrDefault(location, UNKNOWN);
    }

    @Implementation
    protected void nativePlay() {
        if (!paused) {
            time = 0;
            dispatch(MediaPlayer.Event.Opening, 0);
            if (info.fails) {
                dispatch(MediaPlayer.Event.EncounteredError, 0);
                return;
            }
            dispatch(MediaPlayer.Event.Buffering, 0);
        }
        paused = false;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        dispatch(MediaPlayer.Event.Playing, 0);
        handler.postDelayed(tick, TICK);
    }

    @Implementation
    protected void pause() {
        if (!playing || !info.pausable) return;
        time = getTime();
        playing = false;
        paused = true;
        handler.removeCallbacks(tick);
        dispatch(MediaPlayer.Event.Paused, 0);
    }

    @Implementation
    protected void nativeStop() {
        handler.removeCallbacks(tick);
        playing = paused = false;
        time = 0;
        dispatch(MediaPlayer.Event.Stopped, 0);
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }

    @Implementation
    protected long getTime() {
        return playing ? time + SystemClock.uptimeMillis() - playingSince : time;
    }

    @Implementation
    protected long setTime(long newTime) {
        time = newTime;
        playingSince = SystemClock.uptimeMillis();
        return newTime;
    }

    @Implementation
    protected long getLength() {
        return info.length;
    }

    /** A 0..1 fraction of the length. */
    @Implementation
    protected float getPosition() {
        return info.length > 0 ? (float) getTime() / info.length : 0f;
    }

    @ForType(className = "org.videolan.libvlc.VLCObject")
    interface VlcObjectReflector {
        void dispatchEventFromNative(int eventType, long arg1, long arg2, float argf);
    }
}
