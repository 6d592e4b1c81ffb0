/*
 * Static entry points that forward playback commands to the single player held in
 * MediaPlayerStatus. setMediaPlayerType builds that player through MediaPlayerFactory and gives it
 * the surface already recorded there. Each later command checks for a player and only logs an
 * error when there is none. HTTP headers and the user agent go into one shared Options object that
 * every playUrl passes on, so they must be set before playUrl is called.
 */
package tv.tvip.libtvip;

import android.util.Log;

import java.util.HashMap;

import tv.tvip.app.TvipApplication;

public class JavaMediaPlayer {

    /**
     * Shared by every playUrl call; headers and user agent stay in effect across calls until they
     * are changed or cleared.
     */
    private static IAndroidMediaPlayer.Options publicOptions = new IAndroidMediaPlayer.Options();

    /**
     * If the factory returns null, the field becomes null and later commands only log an error.
     * When the surface was created before the player, this is where it gets attached.
     */
    private static void setMediaPlayerType(String type) {
        MediaPlayerStatus.mCurrentMediaPlayer   = MediaPlayerFactory.createMediaPlayer(type, TvipApplication.getInstance().getApplicationContext());
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.setSurfaceView(MediaPlayerStatus.mCurrentSurfaceView);
        }
    }

    public static void clearHttpHeaders() {
        // With the map gone, the next appendHttpHeader starts a fresh one.
        publicOptions.httpHeaders = null;
    }

    public static void appendHttpHeader(String header) {
        // Expects "Name: value", e.g. "Referer: x" stores Referer to x. The split must give
        // exactly two parts, so a line without ": ", or with a second ": " in its value, is
        // ignored. A repeated name overwrites the earlier value.
        String[] headers = header.split(": ");
        if (headers.length == 2) {
            if (publicOptions.httpHeaders == null) {
                publicOptions.httpHeaders = new HashMap<String, String>();
            }
            publicOptions.httpHeaders.put(headers[0], headers[1]);
        }
    }

    public static void setHttpUserAgent(String userAgent) {
        publicOptions.httpUserAgent = userAgent;
    }

    private static void setDrmConfig(String configjson) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.setDrmConfig(configjson);
        } else {
            showError();
        }
    }

    /**
     * Each long packs a width above bit 16 and a height in the low 16 bits; e.g. 0x07800438 gives
     * 0x780 by 0x438, which is 1920x1080. aspectRatio is an ordinal of
     * IAndroidMediaPlayer.AspectRatio and must be within its range. With no player this call does
     * nothing and, unlike the other commands, logs nothing.
     */
    public static void resizeVideoWindow(long aspectRatio, long evw, long vw, long vha) {
        int evwWidth = (int) (evw >> 16);
        int evwHeight = (int) (evw & 0xFFFF);
        int vwWidth = (int) (vw >> 16);
        int vwHeight = (int) (vw & 0xFFFF);
        int vhaWidth = (int) (vha >> 16);
        int vhaHeight = (int) (vha & 0xFFFF);

        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.resizeVideoWindow(IAndroidMediaPlayer.AspectRatio.values()[(int) aspectRatio],
                    evwWidth, evwHeight,
                    vwWidth, vwHeight,
                    vhaWidth, vhaHeight
                    );
        }
    }

    public static void playUrl(String url) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.playUrl(url, publicOptions);
        } else {
            showError();
        }
    }

    public static void stop() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.stop();
        } else {
            showError();
        }
    }

    public static void pause(boolean paused) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.pause(paused);
        } else {
            showError();
        }
    }

    public static void seek(long posMilliseconds) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.seek(posMilliseconds);
        } else {
            showError();
        }
    }

    public static void cachePositions() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.cachePositions();
        } else {
            showError();
        }
    }

    public static long getCurrentPosition() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            return MediaPlayerStatus.mCurrentMediaPlayer.getCurrentPosition();
        } else {
            showError();
            // -2 marks a value that is not available, the same value LibvlcMediaPlayer returns
            // when it has no answer.
            return -2L;
        }
    }

    public static long getMinPosition() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            return MediaPlayerStatus.mCurrentMediaPlayer.getMinPosition();
        } else {
            showError();
            return -2L;
        }
    }

    public static long getMaxPosition() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            return MediaPlayerStatus.mCurrentMediaPlayer.getMaxPosition();
        } else {
            showError();
            return -2L;
        }
    }

    public static long getCurrentWallclockPosition() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            return MediaPlayerStatus.mCurrentMediaPlayer.getCurrentWallclockPosition();
        } else {
            showError();
            return -2L;
        }
    }

    public static void showError() {
        Log.e("JavaPlayer", "Can't initiate command");
    }
}
