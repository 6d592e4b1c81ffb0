/*
 * Holds the one current player and surface that these classes share.
 */
package tv.tvip.libtvip;

import android.view.SurfaceView;

public class MediaPlayerStatus {
    public static IAndroidMediaPlayer mCurrentMediaPlayer;
    public static SurfaceView mCurrentSurfaceView;
}
