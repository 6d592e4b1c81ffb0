/*
 * Stand-in for the native core's player callback (tv.tvip.libtvip.STBPlayerNativeCallback's JNI
 * method): records every state the players report, in order, for a caller to read.
 */
package tv.tvip.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.tvip.libtvip.STBPlayerNativeCallback;
import tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState;

@Implements(STBPlayerNativeCallback.class)
public class ShadowSTBPlayerNativeCallback {

    public static final List<STBPlayerState> states = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void setState(STBPlayerState state) {
        states.add(state);
    }

    /** Robolectric resets only its own shadows: tests call this between tests. */
    public static void reset() {
        states.clear();
    }
}
