/*
 * Routes media framework callbacks through one class, where the int chosen at construction picks
 * which branch several methods take. The callback methods delegate to the framework's default
 * implementations or log, and invoke, onError, getConstructor and getGainFactorAt switch on kind,
 * while the rest ignore it. Static helpers throw ready-made exceptions so callers can raise them
 * in one call.
 */
package unnamed;

import android.view.SurfaceView;

import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.audio.DefaultGainProvider;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.effect.GlShaderProgram;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioOutputProvider;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.source.ExternalLoader;
import androidx.media3.exoplayer.source.chunk.BundledChunkExtractor;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.util.ReleasableExecutor;
import androidx.media3.extractor.Extractor;
import androidx.media3.muxer.ByteBufferAllocator;
import androidx.media3.transformer.DefaultDecoderFactory;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * One instance serves one role: code that needs, say, a linear fade-in builds an adapter with a
 * kind that reaches that branch and passes it where a FadeProvider is expected.
 */
public final class DispatchAdapter
        implements ListenerContract,
                ListenerSet.Event,
                GlShaderProgram.ErrorListener,
                BundledChunkExtractor.ManifestFormatMerger,
                ByteBufferAllocator,
                CacheKeyFactory,
                CmcdConfiguration.Factory,
                ExternalLoader,
                DebugViewProvider,
                DefaultDecoderFactory.Listener,
                DefaultGainProvider.FadeProvider,
                HlsPlaylistTracker.Factory,
                TrackSelector.InvalidationListener {

    /**
     * Fixed at construction; any value not matched by a switch case falls to that switch's default
     * branch.
     */
    public final int kind;

    public DispatchAdapter(int kind) {
        this.kind = kind;
    }

    public static void throwUnsupported() {
        throw new UnsupportedOperationException();
    }

    /**
     * The message is base followed by the number, so base "Unknown kind: " with id 3 yields
     * "Unknown kind: 3".
     */
    public static void throwIllegalArgument(int id, String base) {
        throw new IllegalArgumentException(new StringBuilder(base).append(id).toString());
    }

    public static void throwRuntime(String message) {
        throw new RuntimeException(message);
    }

    /**
     * The message joins the five parts in order, so "Index ", 5, " out of range [0, ", 3, ")"
     * yields "Index 5 out of range [0, 3)".
     */
    public static void throwIndexOutOfBounds(
            String part1, int index, Object part2, int limit, Object part3) {
        throw new IndexOutOfBoundsException(
                new StringBuilder(part1).append(index).append(part2).append(limit).append(part3).toString());
    }

    /**
     * VideoFrameProcessingException is checked; sneakyThrow rethrows it without a throws clause,
     * and the leading throw lets the compiler treat this line as never completing normally.
     */
    public static void wrapFrameError(Throwable cause) {
        throw DispatchAdapter.<RuntimeException>sneakyThrow(new VideoFrameProcessingException(cause));
    }

    public static void throwConcurrentModification() {
        throw new ConcurrentModificationException();
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    @Override
    public void invoke(Object object) {
        // Kinds 4 to 7 cast the event target to AudioOutput.Listener; every other kind, including
        // 0, casts to AudioOutputProvider.Listener, so passing the wrong listener type throws
        // ClassCastException.
        switch (kind) {
            case 4:
                ((AudioOutput.Listener) object).onUnderrun();
                break;
            case 5:
                ((AudioOutput.Listener) object).onReleased();
                break;
            case 6:
                ((AudioOutput.Listener) object).onOffloadDataRequest();
                break;
            case 7:
                ((AudioOutput.Listener) object).onOffloadPresentationEnded();
                break;
            default:
                ((AudioOutputProvider.Listener) object).onFormatSupportChanged();
                break;
        }
    }

    @Override
    public void onError(VideoFrameProcessingException error) {
        // Only logs under a tag picked by kind (9 for the base program, anything else for the
        // debug view); the error is not rethrown, so processing callers keep running.
        switch (kind) {
            case 9:
                Log.e("BaseGlShaderProgram", "Frame processing error", error);
                break;
            default:
                Log.e("DebugViewShaderProgram", "Frame processing error", error);
                break;
        }
    }

    @Override
    public ByteBuffer allocate(int capacity) {
        // Direct buffers live outside the Java heap; a negative capacity throws
        // IllegalArgumentException.
        return ByteBuffer.allocateDirect(capacity);
    }

    @Override
    public void onCodecInitialized(String name, List codecs) {
        // The default listener does nothing.
    }

    public Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Loads an optional extension extractor by name so there is no compile-time dependency; if
        // the module is absent Class.forName throws ClassNotFoundException to the caller.
        switch (kind) {
            case 22:
                // Kind 22 picks the FLAC extractor, whose constructor takes an int; every other
                // kind picks the MIDI extractor's no-argument constructor.
                return Class.forName("androidx.media3.decoder.flac.FlacExtractor")
                        .asSubclass(Extractor.class)
                        .getConstructor(int.class);
            default:
                return Class.forName("androidx.media3.decoder.midi.MidiExtractor")
                        .asSubclass(Extractor.class)
                        .getConstructor();
        }
    }

    @Override
    public void onTrackSelectionsInvalidated(TrackSelectionParameters parameters) {
        // The default listener does nothing.
    }

    @Override
    public SurfaceView getDebugPreviewSurfaceView(int width, int height) {
        // Delegating to NONE means no debug preview surface is supplied.
        return DebugViewProvider.NONE.getDebugPreviewSurfaceView(width, height);
    }

    @Override
    public float getGainFactorAt(long totalDurationUs, long currentPositionUs) {
        // Kind 24 fades out and 25 fades in on equal-power curves, 26 fades out linearly, and any
        // other kind fades in linearly.
        switch (kind) {
            case 24:
                return DefaultGainProvider.FADE_OUT_EQUAL_POWER.getGainFactorAt(totalDurationUs, currentPositionUs);
            case 25:
                return DefaultGainProvider.FADE_IN_EQUAL_POWER.getGainFactorAt(totalDurationUs, currentPositionUs);
            case 26:
                return DefaultGainProvider.FADE_OUT_LINEAR.getGainFactorAt(totalDurationUs, currentPositionUs);
            default:
                return DefaultGainProvider.FADE_IN_LINEAR.getGainFactorAt(totalDurationUs, currentPositionUs);
        }
    }

    @Override
    public HlsPlaylistTracker createTracker(
            HlsDataSourceFactory dataSourceFactory,
            LoadErrorHandlingPolicy loadErrorHandlingPolicy,
            HlsPlaylistParserFactory playlistParserFactory,
            CmcdConfiguration cmcdConfiguration,
            Supplier<ReleasableExecutor> executorSupplier) {
        // Passes the arguments through unchanged, so playlist tracking behaves exactly like the
        // default tracker.
        return new DefaultHlsPlaylistTracker(
                dataSourceFactory,
                loadErrorHandlingPolicy,
                playlistParserFactory,
                cmcdConfiguration,
                executorSupplier);
    }

    @Override
    public ListenableFuture<?> load(ExternalLoader.LoadRequest request) {
        // Returns an already completed future and ignores the request, so nothing is loaded and
        // waiting callers proceed at once.
        return Futures.immediateVoidFuture();
    }

    @Override
    public String buildCacheKey(DataSpec dataSpec) {
        // Same key as the default factory, so cached data stays shared with code using
        // CacheKeyFactory.DEFAULT.
        return CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec);
    }

    @Override
    public Format merge(Format manifestFormat, Format sampleFormat) {
        return BundledChunkExtractor.ManifestFormatMerger.DEFAULT.merge(manifestFormat, sampleFormat);
    }

    @Override
    public CmcdConfiguration createCmcdConfiguration(MediaItem mediaItem) {
        return CmcdConfiguration.Factory.DEFAULT.createCmcdConfiguration(mediaItem);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates untouched; the
        // RuntimeException return type only lets callers write throw before the call.
        throw (T) thrown;
    }
}
