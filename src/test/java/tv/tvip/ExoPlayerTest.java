/*
 * Tests JavaMediaPlayer with the ExoPlayer backend against a local HTTP server. The server serves
 * a built HLS playlist of ADTS AAC segments, an event playlist that has ended by its second fetch,
 * and an A-law WAV tone. The player runs on Robolectric's main looper while ExoPlayer's loader
 * threads run in real time, so runUntil steps the virtual clock and sleeps in turns until a state
 * or condition shows up. The core's states come from ShadowSTBPlayerNativeCallback, and positions
 * are read after cachePositions. Each test ends by stopping the player and the server and
 * resetting the shared static state.
 */
package tv.tvip;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState.*;

import android.os.Looper;
import android.view.SurfaceView;

import com.google.android.exoplayer2.video.VideoSize;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tv.tvip.libtvip.IAndroidMediaPlayer;
import tv.tvip.libtvip.JavaMediaPlayer;
import tv.tvip.libtvip.MediaPlayerStatus;
import tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState;
import tv.tvip.stubs.ShadowSTBPlayerNativeCallback;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerTest {

    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Counts fetches of /event.m3u8, so the second and later fetches get the ended playlist.
     */
    private int eventFetches;

    /** An ADTS AAC segment of 2 s (86 frames at 44.1 kHz) behind the ID3 transport stream timestamp. */
    private static byte[] aacSegment(int index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The NUL-terminated owner string begins the PRIV frame; the frame body is the owner plus
        // an 8-byte timestamp.
        byte[] owner = "com.apple.streaming.transportStreamTimestamp\0".getBytes(US_ASCII);
        int frame = owner.length + 8;
        // These 20 bytes hold the 10-byte ID3 tag header, whose size covers the frame header and
        // body, then the 10-byte PRIV frame header, ending in two zero flag bytes.
        out.writeBytes(ByteBuffer.allocate(20).put("ID3".getBytes(US_ASCII)).put(new byte[] {4, 0, 0})
                .putInt(10 + frame).put("PRIV".getBytes(US_ASCII)).putInt(frame).putShort((short) 0).array());
        out.writeBytes(owner);
        // The segment's start on the 90 kHz clock, at 2 s per segment: segment 1 starts at 180000.
        out.writeBytes(ByteBuffer.allocate(8).putLong(index * 2 * 90000L).array());
        // Each frame is its 7-byte header plus 8 zero bytes, 15 in all; 86 such frames make up the
        // segment.
        int length = 7 + 8;
        for (int i = 0; i < 86; i++) {
            // The frame length of 15 is split over the fourth, fifth and sixth header bytes: 15 >>
            // 11 is 0, 15 >> 3 is 1, and (15 & 7) << 5 is 224 before 0x1F is or-ed in.
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)),
                    (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
            out.writeBytes(new byte[8]);
        }
        return out.toByteArray();
    }

    /** 8 kHz mono A-law: no decoder takes it here, so it plays on the player's own clock. */
    private static byte[] wav(int seconds) {
        // One byte per sample at 8000 samples a second, so 3 s give 24000 data bytes.
        int data = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the 44-byte header minus its first 8 bytes, plus the data: 36 + data.
        // The fmt chunk that follows is 16 bytes long.
        wav.put("RIFF".getBytes(US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(US_ASCII)).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(US_ASCII)).putInt(data);
        return wav.array();
    }

    @Before
    public void serveMedia() throws Exception {
        Map<String, byte[]> media = Map.of(
                "/live.m3u8", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                        + "#EXTINF:2.0,\nseg0.aac\n#EXTINF:2.0,\nseg1.aac\n#EXT-X-ENDLIST\n").getBytes(US_ASCII),
                "/seg0.aac", aacSegment(0), "/seg1.aac", aacSegment(1), "/seg2.aac", aacSegment(2), "/tone.wav", wav(3),
                "/event.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.aac\n#EXTINF:2.0,\nseg1.aac\n".getBytes(US_ASCII),
                // the event on its next fetch: ended, its first segment gone
                "/ended.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:2.0,\nseg1.aac\n"
                        + "#EXTINF:2.0,\nseg2.aac\n#EXT-X-ENDLIST\n").getBytes(US_ASCII));
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is recorded as its User-Agent and X-Token values, with "null" in place
            // of a missing header.
            requests.add(exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            String path = exchange.getRequestURI().getPath();
            // eventFetches++ > 0 is false only on the first fetch, so the first /event.m3u8
            // request gets the event playlist and every later one gets the ended one.
            byte[] body = media.get(path.equals("/event.m3u8") && eventFetches++ > 0 ? "/ended.m3u8" : path);
            // A path with no body gets a 404, and the length of -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MediaPlayerStatus.mCurrentSurfaceView = new SurfaceView(RuntimeEnvironment.getApplication());
        // A surface is stored before the ExoPlayer backend is chosen.
        AndroidPlayerTest.setMediaPlayerType("exoplayer");
    }

    @After
    public void stop() {
        JavaMediaPlayer.stop();
        server.stop(0);
        // Reuses AndroidPlayerTest's reset of the shared static state.
        new AndroidPlayerTest().resetCore();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the player on Robolectric's clock, letting its loader threads work, until the core hears the state. */
    private static void runUntil(STBPlayerState state) throws InterruptedException {
        runUntil(() -> ShadowSTBPlayerNativeCallback.states.contains(state));
        // If the limit is reached without the state, the failure lists the states heard so far.
        assertTrue(state + " in " + ShadowSTBPlayerNativeCallback.states, ShadowSTBPlayerNativeCallback.states.contains(state));
    }

    /** The same, until the condition holds. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds, which is 20 s of looper time; the real 5 ms sleep gives the loader
        // threads time, since they do not run on the virtual clock.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** The states the core heard, repeats left out. */
    private static List<STBPlayerState> states() {
        List<STBPlayerState> states = new ArrayList<>();
        for (STBPlayerState state : ShadowSTBPlayerNativeCallback.states) {
            // Only a state equal to the one just before it is dropped; the same state coming again
            // after a different one is kept.
            if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
        }
        return states;
    }

    private static List<Long> positions() {
        JavaMediaPlayer.cachePositions();
        // Idles so that any work cachePositions posts to the main looper runs before the getters
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return List.of(JavaMediaPlayer.getMinPosition(), JavaMediaPlayer.getCurrentPosition(), JavaMediaPlayer.getMaxPosition());
    }

    @Test
    public void hlsPlaysToTheEndWithTheHeadersOnEveryRequest() throws Exception {
        JavaMediaPlayer.appendHttpHeader("X-Token: abc");
        JavaMediaPlayer.setHttpUserAgent("TestBox/1.0");
        JavaMediaPlayer.playUrl(url("/live.m3u8"));
        // Waits until playback has moved off 0.
        runUntil(() -> positions().get(1) > 0);
        assertTrue(JavaMediaPlayer.getCurrentPosition() > 0);
        // Two 2 s segments give a length of 4000 ms starting at 0.
        assertEquals(List.of(0L, 4000L), List.of(JavaMediaPlayer.getMinPosition(), JavaMediaPlayer.getMaxPosition()));
        // no start time in the playlist
        assertEquals(-2L, JavaMediaPlayer.getCurrentWallclockPosition());
        runUntil(STBPlayerState_eEofReached);
        assertEquals(List.of(STBPlayerState_eReadingMeta, STBPlayerState_eMetaReady, STBPlayerState_ePreparing,
                STBPlayerState_ePlaying, STBPlayerState_eEofReached), states());
        // Three requests, the playlist and both segments, each carrying the user agent and the
        // token.
        assertEquals(3, requests.size());
        for (String request : requests) assertEquals("TestBox/1.0 abc", request);
    }

    @Test
    public void progressiveMediaPausesResumesStopsAndIsReleased() throws Exception {
        // A seek before any media is loaded is refused and logged, as checked below.
        JavaMediaPlayer.seek(1000);
        JavaMediaPlayer.playUrl(url("/tone.wav"));
        runUntil(STBPlayerState_ePlaying);
        // The 3 s tone gives a maximum position of 3000.
        assertEquals(3000L, (long) positions().get(2));
        JavaMediaPlayer.pause(true);
        shadowOf(Looper.getMainLooper()).idle();
        Object player = ReflectionHelpers.getField(MediaPlayerStatus.mCurrentMediaPlayer, "mPlayer");
        // Pausing shows in ExoPlayer's getPlayWhenReady, which is read by reflection.
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(player, "getPlayWhenReady"));
        JavaMediaPlayer.pause(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(player, "getPlayWhenReady"));
        JavaMediaPlayer.stop();
        // After stop, every getter gives -2.
        assertEquals(List.of(-2L, -2L, -2L), List.of(JavaMediaPlayer.getMinPosition(),
                JavaMediaPlayer.getCurrentPosition(), JavaMediaPlayer.getMaxPosition()));
        assertEquals(List.of(STBPlayerState_eReadingMeta, STBPlayerState_eMetaReady, STBPlayerState_ePreparing,
                STBPlayerState_ePlaying, STBPlayerState_ePaused, STBPlayerState_ePlaying, STBPlayerState_eStopped), states());
        assertTrue(ShadowLog.getLogsForTag("Exo2MediaPlayer").stream().anyMatch(l -> l.msg.equals("Seek on incorrect state")));
        // released from the core's own thread
        Thread core = new Thread(MediaPlayerStatus.mCurrentMediaPlayer::release);
        core.start();
        core.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(MediaPlayerStatus.mCurrentMediaPlayer, "mPlayer"));
    }

    @Test
    public void whilePreparingTheLengthIsUnknown() {
        JavaMediaPlayer.playUrl(url("/tone.wav"));
        // Before preparing finishes, the minimum and current positions read 0 and the length reads
        // -2; the third state heard is ePreparing.
        assertEquals(List.of(0L, 0L, -2L), positions());
        assertEquals(STBPlayerState_ePreparing, ShadowSTBPlayerNativeCallback.states.get(2));
    }

    @Test
    public void seekingAnEndedEventGoesWhereItsPositionsSay() throws Exception {
        JavaMediaPlayer.playUrl(url("/event.m3u8"));
        // Waits for the refetched, ended playlist, whose first segment is media sequence 1, so
        // positions start at 2000.
        runUntil(() -> positions().get(0) == 2000);
        // Segments 1 and 2 span 2000 to 6000 ms.
        assertEquals(List.of(2000L, 6000L), List.of(JavaMediaPlayer.getMinPosition(), JavaMediaPlayer.getMaxPosition()));
        JavaMediaPlayer.seek(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long position = positions().get(1);
        // The position lands within 500 ms after 3000, on the same scale as the minimum and
        // maximum.
        assertTrue(position + " after seek(3000)", position >= 3000 && position < 3500);
    }

    @Test
    public void aFailingOrUnplayableUrlReportsAnError() throws Exception {
        // A missing file gets a 404. Replacing "http" with "rtsp" keeps the host and path but
        // changes the scheme. Each URL must end in eError.
        for (String failing : new String[] {url("/missing.wav"), "rtsp" + url("/tone.wav").substring(4)}) {
            ShadowSTBPlayerNativeCallback.reset();
            JavaMediaPlayer.playUrl(failing);
            runUntil(STBPlayerState_eError);
        }
    }

    @Test
    public void drmConfigKeepsNamedValuesAndAppliesFromTheNextUrl() throws Exception {
        IAndroidMediaPlayer player = MediaPlayerStatus.mCurrentMediaPlayer;
        // The config is pipe-separated: a DRM type, then name and value pairs, here server and
        // level.
        assertTrue(player.setDrmConfig("widevine|server|https://keys.example/wv|level|3"));
        Object config = ReflectionHelpers.getField(player, "mDrmConfig");
        assertEquals(List.of("widevine", "https://keys.example/wv", "3"), List.of(ReflectionHelpers.getField(config, "drmType"),
                ReflectionHelpers.getField(config, "keyServer"), ReflectionHelpers.getField(config, "level")));
        // An empty config returns false and clears any config kept.
        assertFalse(player.setDrmConfig(""));
        assertNull(ReflectionHelpers.getField(player, "mDrmConfig"));
        // A name with no value makes 4 fields; the count is logged, that value stays null, and the
        // call still returns true.
        assertTrue(player.setDrmConfig("clearkey|server|https://keys.example/ck|level"));
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mDrmConfig"), "level"));
        assertTrue(ShadowLog.getLogsForTag("Exo2MediaPlayer").stream().anyMatch(l -> l.msg.equals("Incorrect DRM config params count: 4")));
        // not widevine: played without DRM
        JavaMediaPlayer.playUrl(url("/tone.wav"));
        // The clearkey config does not stop the WAV URL from playing.
        runUntil(STBPlayerState_ePlaying);
        // null is rejected like the empty string and also clears the config.
        assertFalse(player.setDrmConfig(null));
        assertNull(ReflectionHelpers.getField(player, "mDrmConfig"));
    }

    @Test
    public void videoSizeSetsTheAspectRatioOfTheFullScreenLayout() throws Exception {
        JavaMediaPlayer.playUrl(url("/tone.wav"));
        runUntil(STBPlayerState_ePlaying);
        Object player = ReflectionHelpers.getField(MediaPlayerStatus.mCurrentMediaPlayer, "mPlayer");
        Object renderer = ReflectionHelpers.getField(player, "componentListener");
        // Calling the player's internal listener feeds it a video size, as a renderer would.
        ReflectionHelpers.callInstanceMethod(renderer, "onVideoSizeChanged", ClassParameter.from(VideoSize.class, new VideoSize(720, 576, 0, 1.4222f)));
        // A width of 720 times a pixel ratio of 1.4222, divided by a height of 576, gives about
        // 1.7777.
        assertEquals(1.7777f, ReflectionHelpers.<Float>getField(MediaPlayerStatus.mCurrentMediaPlayer, "mLastVideoAspectRatio"), 0.001f);
        ReflectionHelpers.callInstanceMethod(renderer, "onVideoSizeChanged", ClassParameter.from(VideoSize.class, new VideoSize(0, 0)));
        // A zero size gives exactly 1.78, the ratio AndroidPlayerTest's full-screen case also
        // treats as unknown.
        assertEquals(1.78f, ReflectionHelpers.<Float>getField(MediaPlayerStatus.mCurrentMediaPlayer, "mLastVideoAspectRatio"), 0f);
    }
}
