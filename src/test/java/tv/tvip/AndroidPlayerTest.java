/*
 * Tests JavaMediaPlayer, the static player front end, on Robolectric with the system MediaPlayer
 * backend. ShadowMediaPlayer fakes that backend's playback from media info registered per URL. The
 * states sent to the core are read back from ShadowSTBPlayerNativeCallback, and private fields are
 * read by reflection. JavaMediaPlayer and MediaPlayerStatus keep static state, so each test starts
 * with a bare surface stored and ends with headers, user agent, player, surface and recorded
 * states reset; ExoPlayerTest reuses that reset.
 */
package tv.tvip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState.*;

import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tv.tvip.app.R;
import tv.tvip.app.TvipNativeActivity;
import tv.tvip.libtvip.AndroidSystemMediaPlayer;
import tv.tvip.libtvip.ExoPlayer2MediaPlayer;
import tv.tvip.libtvip.IAndroidMediaPlayer;
import tv.tvip.libtvip.JavaMediaPlayer;
import tv.tvip.libtvip.MediaPlayerStatus;
import tv.tvip.stubs.ShadowSTBPlayerNativeCallback;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerTest {

    private static final String URL = "http://media.example/stream.mp4";

    @Before
    public void storeASurface() {
        // as MediaPlayerController does once the player surface exists
        MediaPlayerStatus.mCurrentSurfaceView = new SurfaceView(RuntimeEnvironment.getApplication());
    }

    @After
    public void resetCore() {
        // Without these resets, a player, header, surface or state list left by one test would
        // carry into the next.
        JavaMediaPlayer.clearHttpHeaders();
        JavaMediaPlayer.setHttpUserAgent("Tvip-Android");
        MediaPlayerStatus.mCurrentMediaPlayer = null;
        MediaPlayerStatus.mCurrentSurfaceView = null;
        ShadowSTBPlayerNativeCallback.reset();
    }

    /** As the core calls it through JNI. */
    static void setMediaPlayerType(String type) {
        // The method is reached by name through reflection, so renaming it in JavaMediaPlayer
        // fails only at run time.
        ReflectionHelpers.callStaticMethod(JavaMediaPlayer.class, "setMediaPlayerType", ClassParameter.from(String.class, type));
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs the messages that come due; with 0
        // it runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer mediaPlayer() {
        // Reads the backend's private mMediaPlayer, the MediaPlayer whose shadow the tests drive.
        return ReflectionHelpers.getField(MediaPlayerStatus.mCurrentMediaPlayer, "mMediaPlayer");
    }

    private SurfaceView playerSurface() {
        // A fully set-up activity gives a surface with a parent and layout params, which the
        // resize checks read.
        TvipNativeActivity activity = Robolectric.buildActivity(TvipNativeActivity.class).setup().get();
        return activity.findViewById(R.id.playerSurface);
    }

    private void playing(long durationMillis) {
        // Registers the duration for this URL so the shadow's prepare succeeds; the second
        // argument, 0, is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo((int) durationMillis, 0));
        setMediaPlayerType("mediaplayer");
        JavaMediaPlayer.playUrl(URL);
        // Runs the callbacks the shadow posts while preparing, so the player is already playing
        // when this returns.
        idleFor(0);
    }

    @Test
    public void playerTypeChoosesTheBackendAndHandsItTheStoredSurface() {
        SurfaceView surface = playerSurface();
        MediaPlayerStatus.mCurrentSurfaceView = surface;
        setMediaPlayerType("mediaplayer");
        assertTrue(MediaPlayerStatus.mCurrentMediaPlayer instanceof AndroidSystemMediaPlayer);
        // The chosen backend gets whatever surface was stored before it was created.
        assertSame(surface, ReflectionHelpers.getField(MediaPlayerStatus.mCurrentMediaPlayer, "mSurfaceView"));
        setMediaPlayerType("no such player");
        // An unknown type name falls back to the ExoPlayer backend.
        assertTrue(MediaPlayerStatus.mCurrentMediaPlayer instanceof ExoPlayer2MediaPlayer);
    }

    @Test
    public void withNoPlayerEveryCommandIsLoggedAndEveryGetterGivesMinusTwo() {
        // With no backend chosen, each call must log instead of throwing.
        JavaMediaPlayer.playUrl(URL);
        JavaMediaPlayer.pause(true);
        JavaMediaPlayer.seek(1000);
        JavaMediaPlayer.stop();
        JavaMediaPlayer.cachePositions();
        ReflectionHelpers.callStaticMethod(JavaMediaPlayer.class, "setDrmConfig", ClassParameter.from(String.class, "widevine"));
        assertEquals(List.of(-2L, -2L, -2L, -2L), List.of(JavaMediaPlayer.getCurrentPosition(),
                JavaMediaPlayer.getMinPosition(), JavaMediaPlayer.getMaxPosition(), JavaMediaPlayer.getCurrentWallclockPosition()));
        // Ten errors in all: one each for the five commands, setDrmConfig and the four getters.
        assertEquals(10, ShadowLog.getLogsForTag("JavaPlayer").stream().filter(l -> l.type == Log.ERROR).count());
        assertTrue(ShadowSTBPlayerNativeCallback.states.isEmpty());
    }

    @Test
    public void wellFormedHeadersAndTheUserAgentGoWithTheNextUrl() {
        JavaMediaPlayer.appendHttpHeader("Dropped: cleared below");
        // Clearing drops every header appended before it.
        JavaMediaPlayer.clearHttpHeaders();
        JavaMediaPlayer.appendHttpHeader("X-Token: one");
        // A repeated name keeps its last value.
        JavaMediaPlayer.appendHttpHeader("X-Token: two");
        // A line with no separator, or with more than one, is dropped, so only "X-Token: two"
        // survives.
        JavaMediaPlayer.appendHttpHeader("No separator");
        JavaMediaPlayer.appendHttpHeader("X-Bad: a: b");
        JavaMediaPlayer.setHttpUserAgent("TestBox/1.0");
        playing(60000);
        // The options are read after playUrl, because headers and user agent go with the next URL.
        IAndroidMediaPlayer.Options options = ReflectionHelpers.getStaticField(JavaMediaPlayer.class, "publicOptions");
        assertEquals(Map.of("X-Token", "two", "User-Agent", "TestBox/1.0"), ReflectionHelpers.getField(options, "httpHeaders"));
    }

    @Test
    public void playUrlPlaysPausesSeeksAndStops() {
        playing(120000);
        assertEquals(List.of(STBPlayerState_eMetaReady, STBPlayerState_ePlaying), ShadowSTBPlayerNativeCallback.states);
        idleFor(10000);
        // With no wallclock start time, the wallclock getter gives -2, as in the unset cases.
        assertEquals(List.of(0L, 120000L, -2L), List.of(JavaMediaPlayer.getMinPosition(),
                JavaMediaPlayer.getMaxPosition(), JavaMediaPlayer.getCurrentWallclockPosition()));
        // Only a lower bound is checked: the shadow's position follows the looper clock, 10000 ms
        // after the start.
        assertTrue(JavaMediaPlayer.getCurrentPosition() >= 10000);
        JavaMediaPlayer.pause(true);
        assertFalse(mediaPlayer().isPlaying());
        JavaMediaPlayer.seek(60000);
        // The seek completes through a posted callback, so its result is visible only after
        // idling.
        idleFor(0);
        assertEquals(60000, JavaMediaPlayer.getCurrentPosition());
        JavaMediaPlayer.pause(false);
        assertTrue(mediaPlayer().isPlaying());
        JavaMediaPlayer.stop();
        assertEquals(List.of(STBPlayerState_eMetaReady, STBPlayerState_ePlaying, STBPlayerState_ePaused,
                STBPlayerState_ePlaying, STBPlayerState_eStopped), ShadowSTBPlayerNativeCallback.states);
        // refused once stopped
        JavaMediaPlayer.pause(true);
        JavaMediaPlayer.seek(1000);
        // The pause and the seek after stop each log one incorrect-state line and add no state.
        assertEquals(2, ShadowLog.getLogsForTag("AndroidSystemPlayer").stream().filter(l -> l.msg.contains("incorrect state")).count());
        // Once stopped, the length is gone (-2) while the position reads 0.
        assertEquals(List.of(-2L, 0L), List.of(JavaMediaPlayer.getMaxPosition(), JavaMediaPlayer.getCurrentPosition()));
    }

    @Test
    public void theEndAndErrorsReachTheCore() {
        playing(5000);
        // Idling for the full 5000 ms registered duration plays to the end, which gives the third
        // state after eMetaReady and ePlaying.
        idleFor(5000);
        assertEquals(STBPlayerState_eEofReached, ShadowSTBPlayerNativeCallback.states.get(2));
        ShadowSTBPlayerNativeCallback.reset();
        playing(5000);
        // An error from the MediaPlayer reaches the core as eError followed by eEofReached.
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(List.of(STBPlayerState_eMetaReady, STBPlayerState_ePlaying, STBPlayerState_eError,
                STBPlayerState_eEofReached), ShadowSTBPlayerNativeCallback.states);
    }

    /** x, y, width and height of the player surface after a resize. */
    private static List<Integer> resize(SurfaceView surface, int aspect, int x, int y, int w, int h, int baseW, int baseH) {
        // Each pair is packed into one long with the first value shifted left by 16: x 100 and y
        // 50 become 100 << 16 | 50 = 6553650.
        JavaMediaPlayer.resizeVideoWindow(aspect, ((long) x << 16) | y, ((long) w << 16) | h, ((long) baseW << 16) | baseH);
        idleFor(0);
        ViewGroup.LayoutParams params = surface.getLayoutParams();
        // The y is doubled so a half-pixel offset stays exact as an int. For example, letterboxing
        // 817 rows into 1080 puts the top at 131.5, which is reported as 263.
        return List.of((int) surface.getX(), (int) (surface.getY() * 2), params.width, params.height);
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void videoWindowIsScaledFromItsBaseOrFillsTheScreenByAspectMode() {
        SurfaceView surface = playerSurface();
        MediaPlayerStatus.mCurrentSurfaceView = surface;
        setMediaPlayerType("mediaplayer");
        // The qualifiers give a 1920 by 1080 root at mdpi, so dp equal pixels in the expected
        // numbers.
        assertEquals(List.of(1920, 1080), List.of(surface.getRootView().getWidth(), surface.getRootView().getHeight()));
        // Scaling from a 1280 by 720 base to 1920 by 1080 is a factor of 1.5: x 100 becomes 150, y
        // 50 becomes 75 (150 doubled), and 640 by 360 becomes 960 by 540.
        assertEquals(List.of(150, 150, 960, 540), resize(surface, 0, 100, 50, 640, 360, 1280, 720));
        // full screen (y doubled): the unknown aspect ratio 1.78 fills it in Box mode
        assertEquals(List.of(0, 0, 1920, 1080), resize(surface, 0, 0, 0, 0, 0, 0, 0));
        ReflectionHelpers.setField(MediaPlayerStatus.mCurrentMediaPlayer, "mLastVideoAspectRatio", 2.35f);
        // Box at 2.35 keeps the full width: 1920 / 2.35 gives a height of 817, centred with (1080
        // - 817) / 2 = 131.5 above it.
        assertEquals(List.of(0, 263, 1920, 817), resize(surface, IAndroidMediaPlayer.AspectRatio.Box.ordinal(), 0, 0, 0, 0, 0, 0));
        // PanScan keeps the full height: 1080 * 2.35 gives a width of 2538, centred at (1920 -
        // 2538) / 2 = -309, so both sides are cut off.
        assertEquals(List.of(-309, 0, 2538, 1080), resize(surface, IAndroidMediaPlayer.AspectRatio.PanScan.ordinal(), 0, 0, 0, 0, 0, 0));
        // Full fills the screen whatever the ratio, even when a base size is given.
        assertEquals(List.of(0, 0, 1920, 1080), resize(surface, IAndroidMediaPlayer.AspectRatio.Full.ordinal(), 0, 0, 0, 0, 1280, 720));
        ReflectionHelpers.setField(MediaPlayerStatus.mCurrentMediaPlayer, "mLastVideoAspectRatio", 4 / 3f);
        // Box at 4:3 is limited by height: 1080 * 4 / 3 = 1440 wide, placed at (1920 - 1440) / 2 =
        // 240.
        assertEquals(List.of(240, 0, 1440, 1080), resize(surface, IAndroidMediaPlayer.AspectRatio.Box.ordinal(), 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void controllerHandsTheCreatedSurfaceToTheCurrentPlayerAndClearsTheSlotWhenDestroyed() {
        // The player is chosen before the surface events, so the controller must hand the new
        // surface to an existing player and not only store it.
        setMediaPlayerType("mediaplayer");
        SurfaceView surface = playerSurface();
        MainScreenTest.fireSurface(surface, true);
        assertSame(surface, MediaPlayerStatus.mCurrentSurfaceView);
        assertSame(surface, ReflectionHelpers.getField(MediaPlayerStatus.mCurrentMediaPlayer, "mSurfaceView"));
        MainScreenTest.fireSurface(surface, false);
        assertNull(MediaPlayerStatus.mCurrentSurfaceView);
    }
}
