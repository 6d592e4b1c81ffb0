/*
 * Stand-in for the device's input system where Instrumentation injects key events (on Robolectric
 * an injected event goes nowhere): records the key codes injected, for a caller to read. Keeps
 * Robolectric's own InputManagerGlobal shadow for everything else.
 */
package tv.tvip.stubs;

import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;
import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowInputManagerGlobal extends org.robolectric.shadows.ShadowInputManagerGlobal {

    /** Key codes of the injected key-down events, in order. */
    public static final List<Integer> injectedKeys = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        if (event instanceof KeyEvent && ((KeyEvent) event).getAction() == KeyEvent.ACTION_DOWN) {
            injectedKeys.add(((KeyEvent) event).getKeyCode());
        }
        return true;
    }

    /** Robolectric resets only its own shadows: tests call this between tests. */
    public static void reset() {
        injectedKeys.clear();
    }
}
