/*
 * Holds the state, view, context and window layout shared by player implementations. setNewState
 * forwards each state to STBPlayerNativeCallback and records it in mLastPlayerState, which
 * subclasses check before acting. resizeVideoWindow stores a WindowMode and then chooses a scaled
 * window when its sizes are usable, or otherwise a full-screen layout shaped by the aspect-ratio
 * mode. The layout code and keepScreenOn post work to the view's thread, so they do nothing until
 * setSurfaceView has supplied a view, and they read the screen size when the posted work runs.
 */
package tv.tvip.libtvip;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseMediaPlayer implements IAndroidMediaPlayer {
    private static final String TAG = "BaseMediaPlayer";
    /**
     * Roughly 16:9, used until mLastVideoAspectRatio is changed.
     */
    protected static final float DEFAULT_VIDEO_ASPECT_RATIO = 1.78f;

    protected STBPlayerNativeCallback.STBPlayerState mLastPlayerState = STBPlayerNativeCallback.STBPlayerState.STBPlayerState_eStopped;
    /**
     * A value of 0 makes the full-screen layout skip all changes.
     */
    protected float mLastVideoAspectRatio = DEFAULT_VIDEO_ASPECT_RATIO;

    protected View mSurfaceView;

    /**
     * With zero sizes the initial mode always takes the full-screen path, in Box mode.
     */
    WindowMode mSelectedWindowMode = new WindowMode(IAndroidMediaPlayer.AspectRatio.Box, 0,0,0,0,0,0);

    protected Context mContext;

    public BaseMediaPlayer(Context context) {
        mContext = context;
    }

    @Override
    public void setSurfaceView(SurfaceView sv) {
        mSurfaceView = sv;
    }

    protected void setNewState(STBPlayerNativeCallback.STBPlayerState newState) {
        // The native side is told before the field changes.
        STBPlayerNativeCallback.setState(newState);
        mLastPlayerState = newState;
    }

    @Override
    public void resizeVideoWindow(IAndroidMediaPlayer.AspectRatio aspectRatio, int x, int y, int w, int h, int baseW, int baseH) {
        Log.i(TAG,"Resize VW: "+x+"x"+y+", "+w+"x"+h+", base: "+baseW+"x"+baseH +" ratio: "+aspectRatio.ordinal());
        mSelectedWindowMode = new WindowMode(aspectRatio, x, y, w, h, baseW, baseH);
        resizeVideoWindowInt();
    }

    protected void resizeVideoWindowInt() {
        // All four sizes must be positive to use windowed mode, while x and y may be any value; a
        // zero base size would otherwise divide by zero.
        if(mSelectedWindowMode.baseW > 0 && mSelectedWindowMode.baseH > 0 && mSelectedWindowMode.w > 0 && mSelectedWindowMode.h > 0) {
            setupWindowedMode(mSelectedWindowMode.x, mSelectedWindowMode.y, mSelectedWindowMode.w, mSelectedWindowMode.h, mSelectedWindowMode.baseW, mSelectedWindowMode.baseH);
        } else {
            setupFullScreenVideoAspectRatio();
        }
    }

    /**
     * Change/update video surface view layout parameters
     */
    protected void setupFullScreenVideoAspectRatio() {
        if(mSurfaceView != null) {
            // View.post runs the layout on the UI thread that owns the view.
            mSurfaceView.post(new Runnable() {
                public void run() {
                    if(mLastVideoAspectRatio == 0.0f) {
                        return;
                    }

                    float screenWidth = mSurfaceView.getRootView().getWidth();
                    float screenHeight = mSurfaceView.getRootView().getHeight();

                    // For example, a 1920x1080 root view gives 1.78.
                    float screenAspectRatio = screenWidth / screenHeight;

                    ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();

                    layoutParams.width = (int)(screenWidth);
                    layoutParams.height = (int)(screenHeight);
                    switch (mSelectedWindowMode.ratio) {
                        case PanScan:
                            // Pan-scan fills the screen and crops the overflow evenly; a 2.35
                            // video on 1920x1080 becomes 2538 wide at x = -309.
                            if (mLastVideoAspectRatio >= screenAspectRatio) {
                                // too wide
                                layoutParams.width = (int) (layoutParams.height * mLastVideoAspectRatio);
                                mSurfaceView.setX(-(layoutParams.width - screenWidth) / 2.0f);
                                mSurfaceView.setY(0);
                            } else {
                                // too high
                                layoutParams.height = (int) (layoutParams.width / mLastVideoAspectRatio);
                                mSurfaceView.setY(-(layoutParams.height - screenHeight) / 2.0f);
                                mSurfaceView.setX(0);
                            }
                            break;
                        case Box: {
                            mSurfaceView.setX(0);
                            mSurfaceView.setY(0);
                            // Differences of 0.05 or less count as a match and fill the screen; a
                            // 2.35 video on 1920x1080 becomes 817 high at y = 131.5, and a 1.33
                            // video becomes 1436 wide at x = 242.
                            if (mLastVideoAspectRatio - screenAspectRatio > 0.05) {
                                // letterbox
                                layoutParams.height = (int) (layoutParams.width / mLastVideoAspectRatio);
                                mSurfaceView.setY((screenHeight - layoutParams.height) / 2.0f);
                            } else if (screenAspectRatio - mLastVideoAspectRatio > 0.05){
                                // pillarbox
                                layoutParams.width = (int)(layoutParams.height* mLastVideoAspectRatio);
                                mSurfaceView.setX((screenWidth - layoutParams.width) / 2.0f);
                            }
                            break;
                        }
                        // Any other ratio stretches the video to the full root view.
                        default: {
                            mSurfaceView.setX(0);
                            mSurfaceView.setY(0);
                            break;
                        }
                    }
                    // Setting the params again is what makes the view lay itself out with the new
                    // size.
                    mSurfaceView.setLayoutParams(layoutParams);
                }
            });
        }
    }


    // Scales the window given in base resolution coordinates to the root view size
    protected void setupWindowedMode(int x, int y, int w, int h, int baseW, int baseH) {
        if(mSurfaceView != null) {
            mSurfaceView.post(new Runnable() {
                public void run() {
                    float screenWidth = mSurfaceView.getRootView().getWidth();
                    float screenHeight = mSurfaceView.getRootView().getHeight();
                    ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();

                    // For example, with a 1280x720 base on a 1920x1080 screen, both multipliers
                    // are 1.5, so a window at (640,360) sized 320x180 becomes (960,540) sized
                    // 480x270.
                    float multiplierX = screenWidth / baseW;
                    float multiplierY = screenHeight / baseH;
                    float newX = x * multiplierX;
                    float newY = y * multiplierY;
                    float newW = w * multiplierX;
                    float newH = h * multiplierY;
                    mSurfaceView.setX(newX);
                    mSurfaceView.setY(newY);
                    layoutParams.width = (int)(newW);
                    layoutParams.height = (int)(newH);
                    mSurfaceView.setLayoutParams(layoutParams);
                }
            });
        }
    }


    protected void keepScreenOn(boolean enable) {
        if(mSurfaceView != null) {
            mSurfaceView.post(new Runnable() {
                public void run() {
                    // Sets the flag on the view so the screen stays on only while this view is
                    // shown.
                    mSurfaceView.setKeepScreenOn(enable);
                }
            });
        }
    }

    /**
     * Set up drm config
     */
    @Override
    public boolean setDrmConfig(String configJson) { return false; }


    /**
     * The arguments of the last resizeVideoWindow call, kept so the layout can be rebuilt from
     * them.
     */
    class WindowMode {
        WindowMode(IAndroidMediaPlayer.AspectRatio ratio, int x, int y, int w, int h, int baseW, int baseH) {
            this.ratio = ratio;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.baseW = baseW;
            this.baseH = baseH;
        }
        IAndroidMediaPlayer.AspectRatio ratio;
        public int x;
        public int y;
        public int w;
        public int h;
        public int baseW;
        public int baseH;
    }
}
