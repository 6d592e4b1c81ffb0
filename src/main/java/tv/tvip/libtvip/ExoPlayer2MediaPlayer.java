/*
 * Plays media through an ExoPlayer2 SimpleExoPlayer behind the BaseMediaPlayer API, mapping
 * ExoPlayer's callbacks onto STB player states. Every call that touches the player is posted to
 * the main looper, so public methods return at once and player work stays on one thread in posting
 * order. playUrl builds a new player each time: optional Widevine DRM comes from the config given
 * earlier to setDrmConfig, and the media source is chosen from the URL's content type. Position
 * getters only return values that cachePositions computed on the main thread, with -2 meaning
 * unknown. For DASH, SmoothStreaming and HLS, those positions are shifted by a period correction.
 */
package tv.tvip.libtvip;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Timeline.Period;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.Map;

import tv.tvip.libtvip.exo.TvipHlsExtractorFactory;

import static tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState.*;

public class ExoPlayer2MediaPlayer extends BaseMediaPlayer {

    private static final String TAG = "Exo2MediaPlayer";
    /**
     * Static, so one meter serves every instance; each player's builder and each media data source
     * built with useMeter true share it.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Assigned only on the main thread, by createExo2MediaPlayer. Each playUrl replaces it and
     * release nulls it, so every posted runnable checks it for null first.
     */
    private SimpleExoPlayer mPlayer;

    /**
     * Runnables posted here run on the main thread in the order they were posted, so a playUrl
     * followed by a seek or stop is applied in that order.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final Object mMotherOfAllLocks = new Object ();
    /**
     * Set to a fresh Period in buildMediaSource for DASH, SmoothStreaming and HLS only, and null
     * otherwise. getPeriodCorrection fills it in place as a scratch object, and null there means
     * no correction.
     */
    private Period mPeriod = null;
    /**
     * -1 means not yet captured. For a dynamic window, getPeriodCorrection stores the first
     * correction here and measures later ones against it.
     */
    private long mPeriodAbsoluteCorrection = -1;

    /**
     * Written only on the main thread by cachePositions and set back to -2 by resetPositions. The
     * getters read them from whatever thread calls.
     */
    private long lastMinPosition = -2;
    private long lastMaxPosition = -2;
    private long lastCurrentPosition = -2;
    private long lastWallclockPosition = -2;

    /**
     * Read only in createExo2MediaPlayer, so a config applies from the next playUrl onward.
     */
    private TvipDrmConfig mDrmConfig = null;
    /**
     * Built with each player by createExo2MediaPlayer and handed to its media source; null plays
     * without DRM.
     */
    private DrmSessionManager mDrmSessionManager = null;

    /**
     * Parses "type|name|value|name|value". For example, "widevine|level|3" gives drmType
     * "widevine", level "3" and keyServer null. Names other than "server" and "level" are ignored.
     */
    private class TvipDrmConfig {
        public String drmType = null;
        public String keyServer = null;
        public String level = null;

        TvipDrmConfig(String cfg) throws TvipDrmConfigException {
            if (cfg.isEmpty()) throw new TvipDrmConfigException();
            // The pipe is escaped because split takes a regular expression, and String.split drops
            // trailing empty strings.
            String [] parts = cfg.split("\\|");
            // A valid config has an odd count: the type plus name/value pairs. An even count is
            // only logged, and parsing still goes on.
            if (parts.length % 2 == 0) Log.e(TAG, "Incorrect DRM config params count: " + parts.length);
            drmType = parts[0]; // must exist in any case
            if (parts.length > 1) {
                // Pairs start right after the type. For parts [widevine, server, X, level, 3],
                // index takes the values 1 and 3. A final name with no value fails
                // index+1<parts.length and is skipped.
                for (int index=1; index+1<parts.length; index+=2) {
                    String pname = parts[index];
                    String pvalue = parts[index+1];
                    if (pname.equals("server")) keyServer = pvalue;
                    else if (pname.equals("level")) level = pvalue;
                }
            }
        }
    }

    ExoPlayer2MediaPlayer(Context ctx) {
        super(ctx);
    }

    /**
     * Kept so that a player created later in createExo2MediaPlayer is attached to the same view.
     */
    SurfaceView mSurface;

    @Override
    public void setSurfaceView(SurfaceView sv) {
        mSurface = sv;
        // Runs on the calling thread and attaches at once only when a player already exists.
        if (mPlayer != null) mPlayer.setVideoSurfaceView(mSurface);
        super.setSurfaceView(sv);
    }

    @Override
    public boolean setDrmConfig(String cfg) {
        if (cfg != null && !cfg.isEmpty()) {
            try {
                mDrmConfig = new TvipDrmConfig(cfg);
                return true;
            } catch (TvipDrmConfigException e) {
                return false;
            }
        } else {
            mDrmConfig = null;
            return false;
        }
    }

    private class TvipDrmConfigException extends Exception {}

    @Override
    public void release() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
            }
        });
    }


    @Override
    public long getCurrentPosition() {
        return lastCurrentPosition;
    }

    @Override
    public long getMinPosition() {
        return lastMinPosition;
    }

    @Override
    public long getMaxPosition() {
        return lastMaxPosition;
    }

    @Override
    public long getCurrentWallclockPosition() {
        return lastWallclockPosition;
    }

    /**
     * Called from cachePositions on the main thread. Outside Playing and Paused it returns 0, and
     * any exception also gives 0.
     */
    public long getCurrentPositionImpl() {
        try {
            if (mLastPlayerState == STBPlayerState_ePlaying || mLastPlayerState == STBPlayerState_ePaused) {
                long pos = mPlayer.getCurrentPosition();
                pos += getPeriodCorrection();
                return pos;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Also reports in MetaReady and Preparing, unlike the current position. An unknown duration
     * (TIME_UNSET) gives -2; otherwise the result is the duration plus the period correction.
     */
    public long getMaxPositionImpl() {
        try {
            if (mLastPlayerState == STBPlayerState_ePlaying || mLastPlayerState == STBPlayerState_ePaused
                    || mLastPlayerState == STBPlayerState_eMetaReady
                    || mLastPlayerState == STBPlayerState_ePreparing) {
                long pos = mPlayer.getDuration();
                if (pos == C.TIME_UNSET) return -2;
                pos += getPeriodCorrection();
                return pos;
            } else {
                return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    public long getMinPositionImpl() {
        try {
            if (mLastPlayerState == STBPlayerState_ePlaying || mLastPlayerState == STBPlayerState_ePaused
                    || mLastPlayerState == STBPlayerState_eMetaReady
                    || mLastPlayerState == STBPlayerState_ePreparing) {
                // The minimum is just the period correction, since the player's own range starts
                // at 0.
                long pos = 0;
                pos += getPeriodCorrection();
                return pos;
            } else {
                return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Result is in seconds: window start 10,000,000 ms plus position 2,500 ms gives 10,002. Only
     * window 0 is read. An empty timeline, or a window with no start time, gives -2.
     */
    public long getCurrentWallclockPositionImpl() {
        try {
            if (mLastPlayerState == STBPlayerState_ePlaying || mLastPlayerState == STBPlayerState_ePaused
                    || mLastPlayerState == STBPlayerState_eMetaReady
                    || mLastPlayerState == STBPlayerState_ePreparing) {
                Timeline tl = mPlayer.getCurrentTimeline();
                if (!tl.isEmpty()) {
                    Timeline.Window wnd = tl.getWindow(0, new Timeline.Window());
                    if (wnd.windowStartTimeMs == C.TIME_UNSET) return -2;
                    long val = wnd.windowStartTimeMs + mPlayer.getCurrentPosition();
                    return val / 1000;
                } else {
                    return -2;
                }
            } else {
                return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    private void resetPositions() {
        lastMinPosition = -2;
        lastMaxPosition = -2;
        lastCurrentPosition = -2;
        lastWallclockPosition = -2;
    }

    /**
     * Negates the current period's position in its window. For static content, a period starting
     * 30,000 ms into the window gives -30,000, so a player position of 31,000 is reported as
     * 1,000. Without mPeriod, or with an empty timeline, the result is 0.
     */
    private long getPeriodCorrection() {
        long pos = 0;
        if (mPeriod != null) {
            Timeline.Period prd = mPeriod;
            Timeline tl = mPlayer.getCurrentTimeline();
            if (!tl.isEmpty()) {
                int idx = mPlayer.getCurrentPeriodIndex();
                // getPeriod overwrites prd, which is the shared mPeriod, with the period now
                // playing.
                tl.getPeriod(idx, prd);
                long offs = prd.getPositionInWindowMs();
                offs = 0 - offs;

                // for dynamic content the first period offset is remembered
                // and later corrections are relative to it
                if (mPlayer.isCurrentWindowDynamic()) {
                    // The first dynamic call only captures the offset and returns 0. If
                    // positionInWindow is -10,000, then offs is 10,000 and is stored. If it later
                    // becomes -16,000, the correction is 16,000-10,000 = 6,000.
                    if (mPeriodAbsoluteCorrection < 0) {
                        mPeriodAbsoluteCorrection = offs;
                    } else {
                        pos = offs - mPeriodAbsoluteCorrection;
                    }
                } else {
                    pos = offs;
                }
            }
        }
        return pos;
    }

    @Override
    public void cachePositions() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mPlayer == null) return;
                lastCurrentPosition = getCurrentPositionImpl();
                lastMinPosition = getMinPositionImpl();
                lastMaxPosition = getMaxPositionImpl();
                lastWallclockPosition = getCurrentWallclockPositionImpl();
            }
        });
    }

    @Override
    public void stop() {
        // The state, the screen flag and the cache change at once on the calling thread, while the
        // player stop is posted. The player is not released, so the next playUrl or release does
        // that.
        setNewState(STBPlayerState_eStopped);
        keepScreenOn(false);
        resetPositions();
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mPlayer == null) return;
                mPlayer.stop();
            }
        });
    }

    @Override
    public void seek(final long posMsec) {
        // The state check uses the calling thread's view of the state. The cache is reset in
        // either case, so getters report -2 until the next cachePositions. posMsec is on the
        // getters' scale, so the period correction is taken off.
        if (mLastPlayerState == STBPlayerState_ePlaying || mLastPlayerState == STBPlayerState_ePaused) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mPlayer == null) return;
                    // The correction is worked out here on the main thread when the seek runs, not
                    // when seek was called.
                    mPlayer.seekTo(posMsec - getPeriodCorrection());
                }
            });
        } else {
            Log.e(TAG, "Seek on incorrect state");
        }
        resetPositions();
    }

    @Override
    public void playUrl(final String url, final IAndroidMediaPlayer.Options opts) {
        // The whole setup runs in one posted runnable. The order matters: createExo2MediaPlayer
        // sets mDrmSessionManager, which buildMediaSource reads, and the listeners and ReadingMeta
        // state are in place before prepare, so the first callbacks see that state.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                resetPositions();
                // if player exists - release it
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                }
                createExo2MediaPlayer(opts);
                Uri uri = Uri.parse(url);
                // Media segments use the metered data source, and buildMediaSource makes its own
                // unmetered one for DASH and SmoothStreaming manifests.
                MediaSource mediaSource = buildMediaSource(uri, opts, buildDataSourceFactory(opts, true));
                mPlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        Log.v(TAG, "Listener-onTracksChanged...");
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                        Log.v(TAG, "Listener-onLoadingChanged...isLoading:"+isLoading);
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        Log.v(TAG, "Setting player new exoplayer state " + playbackState);
                        // READY first sets Playing or Paused from playWhenReady and then falls
                        // into the BUFFERING check. While the state is still ReadingMeta, READY or
                        // BUFFERING moves it through MetaReady to Preparing.
                        switch (playbackState) {
                            case Player.STATE_READY:
                                if (playWhenReady) setNewState(STBPlayerState_ePlaying);
                                else setNewState(STBPlayerState_ePaused);
                            // falls through
                            case Player.STATE_BUFFERING:
                                if (mLastPlayerState == STBPlayerState_eReadingMeta) {
                                    setNewState(STBPlayerState_eMetaReady);
                                    setNewState(STBPlayerState_ePreparing); // prepare, to send us into "playing" state
                                }
                                break;
                            case Player.STATE_ENDED:
                                setNewState(STBPlayerState_eEofReached);
                                break;
                        }
                        // Applied after the switch, so a READY that went through MetaReady and
                        // Preparing still makes Playing or Paused the last state set.
                        if (playbackState== Player.STATE_READY) {
                            if (playWhenReady) setNewState(STBPlayerState_ePlaying);
                            else setNewState(STBPlayerState_ePaused);
                        } else if (playbackState== Player.STATE_ENDED) {
                            setNewState(STBPlayerState_eEofReached);
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {
                        Log.v(TAG, "Listener-onRepeatModeChanged...");
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        Log.e(TAG, "Setting player state: exoplayer error");
                        setNewState(STBPlayerState_eError);
                        keepScreenOn(false);
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {
                        Log.v(TAG, "Listener-onPositionDiscontinuity...");
                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                        Log.v(TAG, "Listener-onPlaybackParametersChanged...");
                    }

                    @Override
                    public void onSeekProcessed() {
                    }
                });
                mPlayer.addVideoListener(new VideoListener() {
                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                                   float pixelWidthHeightRatio) {
                        if (width>0 && height>0) {
                            // The display ratio is width times pixel aspect ratio over height. For
                            // example, 720x576 with a pixel ratio of 1.0 gives 1.25, and 1920x1080
                            // with 1.0 gives about 1.78.
                            mLastVideoAspectRatio = width * pixelWidthHeightRatio / height;
                        } else {
                            mLastVideoAspectRatio = DEFAULT_VIDEO_ASPECT_RATIO; // when the video size is unknown
                        }
                        Log.i(TAG, "Video: " + width + "x" + height + " PAR: " + pixelWidthHeightRatio
                                + "SAR: " + mLastVideoAspectRatio);
                        // Called after the ratio is stored, so it sees the new value.
                        resizeVideoWindowInt();
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                        // do nothing
                    }
                });
                setNewState(STBPlayerState_eReadingMeta);
                // Only logs video decoder events; it changes no state.
                mPlayer.addAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
                    }

                    @Override
                    public void onVideoDecoderInitialized(EventTime eventTime, String decName,
                                                          long initializedTimestampMs,
                                                          long initializationDurationMs) {
                    }

                    @Override
                    public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
                        if(format != null) Log.i(TAG, "[VD] Video format changed: " + format.width + "x" + format.height);
                    }

                    @Override
                    public void onDroppedVideoFrames(EventTime eventTime, int count, long elapsedMs) {
                        Log.e(TAG, "[VD] Frames dropped: " + count);
                    }

                    @Override
                    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
                    }

                    @Override
                    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                        // do nothing
                    }

                    @Override
                    public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees,
                                                   float pixelWidthHeightRatio) {
                        Log.i(TAG, "[VD] Video size changed: " + width + "x" + height);
                    }
                });
                // Cleared again by stop and onPlayerError.
                keepScreenOn(true);
                if (mPlayer == null) return;
                mPlayer.prepare(mediaSource);
                // Playback starts by itself, so the first READY after playUrl reports Playing.
                mPlayer.setPlayWhenReady(true);
            }
        });
    }

    @Override
    public void pause(final boolean paused) {
        // Only Playing and Paused may toggle; any other state is logged and ignored. The state
        // changes at once on the calling thread, while the player change is posted.
        if (mLastPlayerState == STBPlayerState_ePlaying || mLastPlayerState == STBPlayerState_ePaused) {
            setNewState(paused ? STBPlayerState_ePaused : STBPlayerState_ePlaying);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mPlayer == null) return;
                    mPlayer.setPlayWhenReady(!paused);
                }
            });
        } else {
            Log.e(TAG, "Paused/resumed on incorrect state");
        }
    }

    /**
     * A DRM session is created only for type "widevine". Another type, or an
     * UnsupportedDrmException, leaves drmSess null and the media is played without DRM. Level "3"
     * forces the L3 security level. The stored surface is attached here, so a setSurfaceView
     * before playUrl still applies.
     */
    private void createExo2MediaPlayer(IAndroidMediaPlayer.Options opts) {
        ExoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        DefaultDrmSessionManager drmSess = null;
        if(mDrmConfig != null) {
            try {
                if (mDrmConfig.drmType.equals("widevine")) {
                    Log.i(TAG, "Initialize WV DRM with keyserver: " + mDrmConfig.keyServer);
                    FrameworkMediaDrm md = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                    if(mDrmConfig.level != null && mDrmConfig.level.equals("3")) {
                        // force configuration of L3 security level if configured
                        md.setPropertyString("securityLevel", "L3");
                    }
                    drmSess =  new DefaultDrmSessionManager(C.WIDEVINE_UUID, md,
                            createMediaDrmCallback(opts), null);
                }
            } catch (UnsupportedDrmException e) {
                e.printStackTrace();
            }
        }
        // Overwritten on every build, even with null, so clearing the config also drops the
        // previous manager.
        mDrmSessionManager = drmSess;
        RenderersFactory rf = new DefaultRenderersFactory(mContext);
        mPlayer = new SimpleExoPlayer.Builder(mContext, rf).setTrackSelector(trackSelector)
                .setLoadControl(new DefaultLoadControl( )).setBandwidthMeter(BANDWIDTH_METER).build();
        // mSurface may still be null here; a later setSurfaceView attaches it to this player.
        mPlayer.setVideoSurfaceView(mSurface);
    }

    /**
     * Each factory opens its own HTTP connections. The user agent and headers from opts go on every
     * request. With useMeter, transfers feed the shared bandwidth meter used by adaptive track
     * selection; manifest loads pass false.
     */
    private DataSource.Factory buildDataSourceFactory(IAndroidMediaPlayer.Options opts, boolean useMeter) {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(
                opts != null ? opts.httpUserAgent : null).setTransferListener(useMeter ? BANDWIDTH_METER : null);
        if(opts!= null && opts.httpHeaders != null) {
            for (Map.Entry<String, String> entry : opts.httpHeaders.entrySet()) {
                factory.getDefaultRequestProperties().set(entry.getKey(), entry.getValue());
            }
        }
        return factory;
    }

    private MediaSource buildMediaSource(Uri uri, IAndroidMediaPlayer.Options opts, DataSource.Factory mediaDataSourceFactory) {
        // Util.inferContentType decides from the URI itself, for example a path ending in .mpd
        // gives DASH and .m3u8 gives HLS.
        @C.ContentType int type = Util.inferContentType(uri);
        // Cleared for each new source so the previous stream's correction doesn't carry over.
        // Progressive media keeps mPeriod null and gets no correction.
        mPeriod = null;
        mPeriodAbsoluteCorrection = -1;
        switch (type) {
            case C.TYPE_DASH:
                Log.i(TAG, "DASH detected...");
                mPeriod = new Period();
                // The second factory, built without the meter, loads manifests, so manifest
                // downloads don't feed the bandwidth estimate.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(opts, false)).setDrmSessionManager(mDrmSessionManager).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                Log.i(TAG, "MSSS detected...");
                mPeriod = new Period();
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(opts, false)).setDrmSessionManager(mDrmSessionManager).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                Log.i(TAG, "HLS detected...");
                mPeriod = new Period();
                // HLS loads playlists and segments through the same metered factory and parses
                // segments with TvipHlsExtractorFactory.
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(mediaDataSourceFactory);
                factory.setExtractorFactory(new TvipHlsExtractorFactory()).setDrmSessionManager(mDrmSessionManager);
                return factory.createMediaSource(MediaItem.fromUri(uri));
            // No RTSP source here: an rtsp URL goes the progressive way and ends in an error.
            case C.TYPE_RTSP:
            case C.TYPE_OTHER:
                Log.i(TAG, "Demuxed format detected...");
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory).setDrmSessionManager(mDrmSessionManager).createMediaSource(MediaItem.fromUri(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * License requests go to the configured key server with the same user agent and headers as
     * media requests. Their own factory has no transfer listener, so license traffic doesn't count
     * toward bandwidth.
     */
    private HttpMediaDrmCallback createMediaDrmCallback(IAndroidMediaPlayer.Options opts) {
        DefaultHttpDataSource.Factory drms = new DefaultHttpDataSource.Factory().setUserAgent(
                opts != null ? opts.httpUserAgent : null);
        HttpMediaDrmCallback md =  new HttpMediaDrmCallback(mDrmConfig.keyServer, drms);
        if(opts!= null && opts.httpHeaders != null) {
            for (Map.Entry<String, String> entry : opts.httpHeaders.entrySet()) {
                md.setKeyRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return md;
    }
}
