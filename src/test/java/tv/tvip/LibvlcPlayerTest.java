/*
 * Drives the libVLC-backed player through the JavaMediaPlayer entry points, with
 * ShadowVlcMediaPlayer as the engine on Robolectric's main-looper clock. It checks the player
 * states the core receives, which ShadowSTBPlayerNativeCallback records. Before each test, a
 * SurfaceView whose surface already exists is published and the libvlc player type is chosen.
 * After each test, both the registered media and the core state are cleared.
 */
package tv.tvip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState.*;

import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import tv.tvip.libtvip.JavaMediaPlayer;
import tv.tvip.libtvip.LibvlcMediaPlayer;
import tv.tvip.libtvip.MediaPlayerStatus;
import tv.tvip.stubs.ShadowSTBPlayerNativeCallback;
import tv.tvip.stubs.ShadowVlcMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LibvlcPlayerTest {

    private static final String URL = "http://media.example/movie.ts";

    @Before
    public void choosePlayer() {
        // the player surface once the device has made it
        MediaPlayerStatus.mCurrentSurfaceView = new SurfaceView(RuntimeEnvironment.getApplication()) {
            // Every holder from createdHolder returns the same shared Surface, so the player finds
            // a surface that is already made.
            final SurfaceHolder holder = MainScreenTest.createdHolder();

            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        // The surface view is published before the player type is chosen, and the first test
        // expects the new player's video output to be attached to it.
        AndroidPlayerTest.setMediaPlayerType("libvlc");
    }

    @After
    public void reset() {
        ShadowVlcMediaPlayer.reset();
        new AndroidPlayerTest().resetCore();
    }

    private static void play(long length, boolean pausable, boolean fails) {
        ShadowVlcMediaPlayer.addMedia(URL, new ShadowVlcMediaPlayer.MediaInfo(length, pausable, fails));
        JavaMediaPlayer.playUrl(URL);
        idleFor(0);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static long vlcTime() {
        return ReflectionHelpers.<MediaPlayer>getField(MediaPlayerStatus.mCurrentMediaPlayer, "mMediaPlayer").getTime();
    }

    @Test
    public void theCreatedPlayerShowsOnTheSurfaceAndOpensTheUrlAsGiven() {
        assertTrue(MediaPlayerStatus.mCurrentMediaPlayer instanceof LibvlcMediaPlayer);
        MediaPlayer player = ReflectionHelpers.getField(MediaPlayerStatus.mCurrentMediaPlayer, "mMediaPlayer");
        assertTrue(player.getVLCVout().areViewsAttached());
        // The encoded space must stay encoded and the query must be kept, while a token parameter
        // is added to the opened URI.
        JavaMediaPlayer.playUrl("http://media.example/my%20movie.ts?id=1");
        Uri opened = player.getMedia().getUri();
        assertEquals("/my%20movie.ts", opened.getEncodedPath());
        assertEquals("1", opened.getQueryParameter("id"));
        assertNotNull(opened.getQueryParameter("token"));
    }

    @Test
    public void playReportsEachStateOnceWithPositionsFromTheFirstTime() {
        play(60000, true, false);
        assertEquals(List.of(STBPlayerState_eReadingMeta, STBPlayerState_ePreparing, STBPlayerState_ePlaying),
                ShadowSTBPlayerNativeCallback.states);
        idleFor(10000);
        assertEquals(List.of(0L, vlcTime() - 250, 60000L), List.of(JavaMediaPlayer.getMinPosition(),
                JavaMediaPlayer.getCurrentPosition(), JavaMediaPlayer.getMaxPosition()));
        JavaMediaPlayer.seek(30000);
        idleFor(1000);
        assertEquals(31000L, JavaMediaPlayer.getCurrentPosition());
        JavaMediaPlayer.stop();
        play(0, true, false);
        assertEquals(-2L, JavaMediaPlayer.getMaxPosition());
    }

    @Test
    public void pauseAndResumeKeepThePositionEvenWhenTheMediaCannotPause() {
        for (boolean pausable : new boolean[] {true, false}) {
            play(0, pausable, false);
            idleFor(5000);
            // read as the core reads it while playing
            long position = JavaMediaPlayer.getCurrentPosition();
            JavaMediaPlayer.pause(true);
            idleFor(5000);
            assertEquals(position, JavaMediaPlayer.getCurrentPosition());
            assertFalse(ReflectionHelpers.<MediaPlayer>getField(MediaPlayerStatus.mCurrentMediaPlayer, "mMediaPlayer").isPlaying());
            assertEquals(List.of(STBPlayerState_eReadingMeta, STBPlayerState_ePreparing, STBPlayerState_ePlaying,
                    STBPlayerState_ePaused), ShadowSTBPlayerNativeCallback.states);
            JavaMediaPlayer.pause(false);
            idleFor(250);
            assertEquals(position, JavaMediaPlayer.getCurrentPosition());
            JavaMediaPlayer.stop();
            ShadowSTBPlayerNativeCallback.reset();
        }
    }

    @Test
    public void endErrorAndStopReachTheCoreAndWrongStatesAreRefused() {
        play(3000, true, false);
        // The tick that reaches 3000 dispatches EndReached, which becomes the fourth recorded
        // state.
        idleFor(4000);
        assertEquals(STBPlayerState_eEofReached, ShadowSTBPlayerNativeCallback.states.get(3));
        JavaMediaPlayer.pause(true);
        // Pausing and seeking after the end must each log one refusal under the VlcPlayer tag.
        JavaMediaPlayer.seek(1000);
        assertEquals(2, ShadowLog.getLogsForTag("VlcPlayer").stream().filter(l -> l.msg.contains("incorrect state")).count());
        // A failing media gets Opening and then EncounteredError, with no Buffering, so Error
        // follows ReadingMeta directly.
        play(3000, true, true);
        assertEquals(STBPlayerState_eError, ShadowSTBPlayerNativeCallback.states.get(5));
        JavaMediaPlayer.stop();
        idleFor(0);
        assertEquals(List.of(STBPlayerState_eReadingMeta, STBPlayerState_ePreparing, STBPlayerState_ePlaying,
                STBPlayerState_eEofReached, STBPlayerState_eReadingMeta, STBPlayerState_eError, STBPlayerState_eStopped),
                ShadowSTBPlayerNativeCallback.states);
    }
}
