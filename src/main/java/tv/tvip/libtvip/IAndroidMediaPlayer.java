/*
 * Declares the player contract: surface and DRM setup, position queries alongside cachePositions,
 * video window layout, and playback control. Options carries the HTTP user agent and extra headers
 * used for requests.
 */
package tv.tvip.libtvip;

import android.view.SurfaceView;

import java.util.HashMap;

public interface IAndroidMediaPlayer {
    public enum AspectRatio {
        Box, Zoom, PanScan, Full, Combined
    }

    public class Options {
        String httpUserAgent;
        HashMap<String, String> httpHeaders;

        public Options() {
            // This user agent is sent unless it is changed. The fields are package-private, so
            // only code in this package sets them.
            httpUserAgent = "Tvip-Android";
        }
    }
    void setSurfaceView(SurfaceView sv);
    boolean setDrmConfig(String cfg);
    void release();
    void cachePositions();

    long getCurrentPosition();
    long getMinPosition();
    long getMaxPosition();
    long getCurrentWallclockPosition();

    void resizeVideoWindow(
            AspectRatio aspectRatio,
            int windowX, int windowY, int windowW, int windowH,
            int videoW, int videoH
    );

    void playUrl(String url, Options opts);
    void pause(boolean paused);
    void seek(long msecs);
    void stop();
}
