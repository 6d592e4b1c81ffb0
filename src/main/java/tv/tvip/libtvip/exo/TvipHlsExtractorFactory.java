/*
 * Creates the extractors that read HLS media segments by passing every argument unchanged to the
 * library's DefaultHlsExtractorFactory. That factory is held in one field for this factory's
 * lifetime. Format detection, caption handling and timestamp adjustment for each segment all come
 * from it.
 */
package tv.tvip.libtvip.exo;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaChunkExtractor;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Extractor factory for HLS segments; the library's default picks the extractor by format.
 */
public class TvipHlsExtractorFactory implements HlsExtractorFactory {

    private final HlsExtractorFactory mDefault = new DefaultHlsExtractorFactory();

    @Override
    public HlsMediaChunkExtractor createExtractor(Uri uri, Format format, List<Format> muxedCaptionFormats,
                                                  TimestampAdjuster timestampAdjuster,
                                                  Map<String, List<String>> responseHeaders,
                                                  ExtractorInput sniffingExtractorInput) throws IOException {
        // Whatever the default returns or throws, including an IOException from sniffing the
        // input, reaches the caller unchanged.
        return mDefault.createExtractor(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders,
                sniffingExtractorInput);
    }
}
