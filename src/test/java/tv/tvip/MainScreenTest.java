package tv.tvip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSurfaceView;

import tv.tvip.app.JavaProxy;
import tv.tvip.app.R;
import tv.tvip.app.TvipApplication;
import tv.tvip.app.TvipNativeActivity;
import tv.tvip.app.TvipUiSurface;
import tv.tvip.libtvip.MediaPlayerStatus;
import tv.tvip.stubs.ShadowInputManagerGlobal;
import tv.tvip.stubs.ShadowTvipStbJni;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void resetCoreState() {
        // JavaProxy fields are static and keep the last activity and flags across tests unless
        // they are reset here.
        JavaProxy.mediaPlayerActivity = null;
        JavaProxy.loadingCompleteListener = null;
        JavaProxy.isLauncherMode = false;
        JavaProxy.androidPaddingPercentX = JavaProxy.androidPaddingPercentY = 0;
        MediaPlayerStatus.mCurrentSurfaceView = null;
        ShadowTvipStbJni.reset();
        ShadowInputManagerGlobal.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single Surface over an offscreen SurfaceTexture is shared by every fake holder, which is
     * why the core's UI surface checks as valid.
     */
    private static final Surface SURFACE = new Surface(new SurfaceTexture(false));

    /** A holder whose surface the device has made. */
    static SurfaceHolder createdHolder() {
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return SURFACE;
            }
        };
    }

    /** The device's part: the view's surface is made or taken away. */
    static void fireSurface(SurfaceView view, boolean created) {
        SurfaceHolder holder = createdHolder();
        // Invokes every callback that the activity registered on the view's fake holder, handing
        // each one a fresh holder that carries the shared surface.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) callback.surfaceCreated(holder);
            else callback.surfaceDestroyed(holder);
        }
    }

    @Test
    public void appStartsWithPlayerAndUiSurfacesUnderTheBootImage() {
        // Without a "TVIP" manufacturer, the activity takes the non-box path with its own layout.
        TvipNativeActivity activity = Robolectric.buildActivity(TvipNativeActivity.class).create().start().get();
        SurfaceView player = activity.findViewById(R.id.playerSurface);
        assertTrue(activity.findViewById(R.id.uiSurface) instanceof TvipUiSurface);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bootImage).getVisibility());
        // the MediaPlayerController built on the player surface shares it once it is created
        fireSurface(player, true);
        assertSame(player, MediaPlayerStatus.mCurrentSurfaceView);
    }

    @Test
    public void appInstallsProvisioningOffABoxAndResourcesOnABox() {
        assertSame(app, TvipApplication.getInstance());
        assertTrue(new File(app.getFilesDir(), "provisioning").isDirectory());
        assertFalse(new File(app.getFilesDir(), "resources").exists());
        // Robolectric resets ShadowBuild between tests, so the manufacturer set here does not
        // leak. Rerunning onCreate then takes the box path, which adds the resources directory.
        ShadowBuild.setManufacturer("TVIP");
        TvipApplication.getInstance().onCreate();
        assertTrue(new File(app.getFilesDir(), "resources").isDirectory());
    }

    @Test
    public void mainScreenSharesItselfHoldsAudioFocusWhileStartedAndLetsGoOnDestroy() {
        // Only create has run here, yet the activity must already be registered as both the media
        // player activity and the loading listener.
        ActivityController<TvipNativeActivity> controller = Robolectric.buildActivity(TvipNativeActivity.class).create();
        TvipNativeActivity activity = controller.get();
        assertSame(activity, JavaProxy.mediaPlayerActivity);
        assertSame(activity, JavaProxy.loadingCompleteListener);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Focus is requested on start and abandoned on stop, with the activity itself as listener.
        // Destroy then clears its registration.
        controller.start();
        assertSame(activity, audio.getLastAudioFocusRequest().listener);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        controller.stop();
        assertSame(activity, audio.getLastAbandonedAudioFocusListener());
        controller.destroy();
        assertNull(JavaProxy.mediaPlayerActivity);
    }

    @Test
    public void onABoxTheCoreDrawsOnATransparentWindowWithNoLayout() {
        ShadowBuild.setManufacturer("TVIP");
        // On a box, the window is transparent, no player surface exists, and the activity does not
        // register as the media player activity.
        TvipNativeActivity activity = Robolectric.buildActivity(TvipNativeActivity.class).create().start().get();
        assertNull(activity.findViewById(R.id.playerSurface));
        assertEquals(PixelFormat.TRANSPARENT, activity.getWindow().getAttributes().format);
        assertNull(JavaProxy.mediaPlayerActivity);
    }

    @Test
    public void loadingCompleteHidesTheBootImageOnce() {
        // setup runs create, start, postCreate, resume and visible. The listener clears itself so
        // it fires only once, and the image is hidden only after the main looper runs the posted
        // change.
        TvipNativeActivity activity = Robolectric.buildActivity(TvipNativeActivity.class).setup().get();
        JavaProxy.loadingCompleteListener.onAppLoadingComplete();
        assertNull(JavaProxy.loadingCompleteListener);
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bootImage).getVisibility());
    }

    @Test
    public void packageChangesReachTheCoreWhileStarted() {
        // All three package actions count as an app update, giving 3 events. A broadcast after
        // stop and destroy adds none, so the receiver must be gone.
        ActivityController<TvipNativeActivity> controller = Robolectric.buildActivity(TvipNativeActivity.class).create().start();
        for (String action : new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_CHANGED}) {
            app.sendBroadcast(new Intent(action, Uri.parse("package:com.example.app")));
        }
        idle();
        assertEquals(3, ShadowTvipStbJni.appsUpdatedEvents);
        controller.stop().destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        idle();
        assertEquals(3, ShadowTvipStbJni.appsUpdatedEvents);
    }

    private static void awaitKeys(Integer... keys) throws InterruptedException {
        // Keys can arrive off the test thread, so this polls up to 200 times at 10 ms, about 2 s,
        // until enough codes arrive, then compares the whole list in order.
        for (int i = 0; i < 200 && ShadowInputManagerGlobal.injectedKeys.size() < keys.length; i++) Thread.sleep(10);
        assertEquals(Arrays.asList(keys), ShadowInputManagerGlobal.injectedKeys);
    }

    @Test
    public void newIntentPressesHomeOnlyInLauncherMode() throws Exception {
        ActivityController<TvipNativeActivity> controller = Robolectric.buildActivity(TvipNativeActivity.class).create().start();
        // Outside launcher mode no key is injected. In launcher mode off a box, even the
        // tvip_power extra yields HOME only.
        controller.newIntent(new Intent());
        JavaProxy.isLauncherMode = true;
        controller.newIntent(new Intent().putExtra("tvip_power", true));
        awaitKeys(KeyEvent.KEYCODE_MOVE_HOME);
    }

    @Test
    public void onABoxLauncherModePressesPowerWhenAskedElseHome() throws Exception {
        ShadowBuild.setManufacturer("TVIP");
        JavaProxy.isLauncherMode = true;
        ActivityController<TvipNativeActivity> controller = Robolectric.buildActivity(TvipNativeActivity.class).create().start();
        controller.newIntent(new Intent().putExtra("tvip_power", true));
        controller.newIntent(new Intent());
        awaitKeys(KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_MOVE_HOME);
    }

    @Test
    public void uiSurfaceIsHandedToTheCoreAndTakenBack() {
        TvipNativeActivity activity = Robolectric.buildActivity(TvipNativeActivity.class).create().start().get();
        SurfaceView ui = activity.findViewById(R.id.uiSurface);
        fireSurface(ui, true);
        assertTrue(ShadowTvipStbJni.uiSurface.isValid());
        fireSurface(ui, false);
        assertNull(ShadowTvipStbJni.uiSurface);
    }

    @Test
    public void paddingIsStoredAndAppliedAgainOnHdmiSwitch() {
        // Padding is stored as percentages and is not applied until an HDMI_PLUGGED broadcast with
        // state true.
        JavaProxy.setAndroidPadding(10, 5);
        assertEquals(10, JavaProxy.androidPaddingPercentX);
        assertEquals(5, JavaProxy.androidPaddingPercentY);
        TvipNativeActivity activity = Robolectric.buildActivity(TvipNativeActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        assertEquals(0, content.getPaddingLeft());
        app.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        idle();
        // 10% per side of the width and 5% of the height, so content 320 wide gets 32 pixels left
        // and right. The positivity check keeps a zero-size layout from passing trivially.
        int x = content.getWidth() / 10, y = content.getHeight() / 20;
        assertTrue(x > 0 && y > 0);
        assertEquals(Arrays.asList(x, y, x, y), Arrays.asList(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom()));
    }

    @Test
    public void wifiScanResultsMarkTheScanCompleted() {
        // The scan-results broadcast must set the application's WIFI_SCAN_COMPLETED flag once the
        // looper has delivered it.
        app.sendBroadcast(new Intent("android.net.wifi.SCAN_RESULTS"));
        idle();
        assertTrue(TvipApplication.getInstance().WIFI_SCAN_COMPLETED);
    }
}
