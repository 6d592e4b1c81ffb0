package tv.tvip.jni;

import android.view.Surface;

/**
 * Entry points of the native core (libtvipapp), loaded by TvipNativeActivity.
 */
public class TvipStbJni {
	public static native void uiSurfaceCreated(Surface surface);
	public static native void uiSurfaceDestroyed();
	public static native void sendAppsUpdatedEvent();
}
