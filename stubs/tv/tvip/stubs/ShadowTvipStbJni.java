/*
 * Stand-in for the native core's JNI entry points in tv.tvip.jni.TvipStbJni: records what the
 * Java side hands the core, for a caller to read.
 */
package tv.tvip.stubs;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.tvip.jni.TvipStbJni;

@Implements(TvipStbJni.class)
public class ShadowTvipStbJni {

    /** The surface the core draws the UI on; null before it is created and after it is destroyed. */
    public static Surface uiSurface;
    public static int appsUpdatedEvents;

    @Implementation
    protected static void uiSurfaceCreated(Surface surface) {
        uiSurface = surface;
    }

    @Implementation
    protected static void uiSurfaceDestroyed() {
        uiSurface = null;
    }

    @Implementation
    protected static void sendAppsUpdatedEvent() {
        appsUpdatedEvents++;
    }

    /** Robolectric resets only its own shadows: tests call this between tests. */
    public static void reset() {
        uiSurface = null;
        appsUpdatedEvents = 0;
    }
}
