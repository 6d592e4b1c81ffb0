/*
 * Links a SurfaceView's lifecycle to the shared player state. When the surface is created, it is
 * stored in MediaPlayerStatus and given to the current player, if there is one. When it is
 * destroyed, only the stored reference is cleared, so a player created later does not get it.
 */
package tv.tvip.libtvip;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MediaPlayerController {

    private static final String TAG = "MPController";

    private SurfaceView mVideoSurface;

    public MediaPlayerController(SurfaceView videoSurface) {
        mVideoSurface = videoSurface;

        mVideoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                MediaPlayerStatus.mCurrentSurfaceView = mVideoSurface;
                if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
                    MediaPlayerStatus.mCurrentMediaPlayer.setSurfaceView(mVideoSurface);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                MediaPlayerStatus.mCurrentSurfaceView = null;
            }
        });
    }
}
