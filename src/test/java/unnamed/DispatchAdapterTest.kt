/*
 * Tests DispatchAdapter, one class whose integer kind picks its behaviour: which listener method
 * invoke calls, which fade curve it follows, which extension extractor it loads and which tag it
 * logs errors under. The tests also cover the answers it gives regardless of kind and its static
 * helpers that build and throw exceptions. Kind 0 is checked in each group, so it shows the branch
 * taken when no other kind matches.
 */
package unnamed

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.audio.DefaultGainProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioOutputProvider
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker
import androidx.media3.exoplayer.source.ExternalLoader
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DispatchAdapterTest {
    /**
     * The !! makes this helper fail with NullPointerException when the block returns normally, so
     * a missing throw still fails the test.
     */
    private fun thrown(block: () -> Unit): Throwable = runCatching(block).exceptionOrNull()!!

    @Test
    fun invokeCallsTheListenerMethodOfItsKind() {
        val calls = ArrayList<String>()
        // A dynamic proxy implements both listener interfaces and records the name of each invoked
        // method, returning null, so no real listener is needed.
        val listener = Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(AudioOutput.Listener::class.java, AudioOutputProvider.Listener::class.java)) { _, method, _ -> calls.add(method.name); null }
        // The kinds run in this order, so the recorded names must match the expected list position
        // by position.
        for (kind in listOf(4, 5, 6, 7, 0)) DispatchAdapter(kind).invoke(listener)
        assertEquals(listOf("onUnderrun", "onReleased", "onOffloadDataRequest", "onOffloadPresentationEnded", "onFormatSupportChanged"), calls)
        // invoke casts its argument to a listener type, so a String fails with ClassCastException
        // instead of being ignored.
        for (kind in listOf(4, 0)) assertTrue(thrown { DispatchAdapter(kind).invoke("not a listener") } is ClassCastException)
    }

    @Test
    fun fadeCurvesByKind() {
        val curves = listOf(24 to DefaultGainProvider.FADE_OUT_EQUAL_POWER, 25 to DefaultGainProvider.FADE_IN_EQUAL_POWER,
            26 to DefaultGainProvider.FADE_OUT_LINEAR, 0 to DefaultGainProvider.FADE_IN_LINEAR)
        // A delta of 0 demands exactly the library curve's value at position 30 of 100, for each
        // kind.
        for ((kind, curve) in curves) assertEquals(curve.getGainFactorAt(30, 100), DispatchAdapter(kind).getGainFactorAt(30, 100), 0f)
        // A linear fade-in at 30 of 100 gives 30 / 100 = 0.3.
        assertEquals(0.3f, DispatchAdapter(0).getGainFactorAt(30, 100), 1e-6f)
    }

    @Test
    fun defaultAnswers() {
        val adapter = DispatchAdapter(0)
        // allocate returns a direct buffer with exactly the requested capacity, and a negative
        // size throws IllegalArgumentException, as ByteBuffer.allocateDirect does.
        val buffer = adapter.allocate(16)
        assertTrue(buffer.isDirect && buffer.capacity() == 16)
        assertTrue(thrown { adapter.allocate(-1) } is IllegalArgumentException)
        // The cache key is the DataSpec's key when one is set; otherwise it is the URI string.
        assertEquals("k", adapter.buildCacheKey(DataSpec.Builder().setUri("https://a/b").setKey("k").build()))
        assertEquals("https://a/b", adapter.buildCacheKey(DataSpec(Uri.parse("https://a/b"))))
        // The merge takes id and label from the second format and the sample MIME type from the
        // first.
        val merged = adapter.merge(Format.Builder().setSampleMimeType("video/avc").build(), Format.Builder().setId("m").setLabel("Main").build())
        assertEquals(listOf("m", "Main", "video/avc"), listOf(merged.id, merged.label, merged.sampleMimeType))
        assertEquals("clip", adapter.createCmcdConfiguration(MediaItem.Builder().setMediaId("clip").build())!!.contentId)
        assertNull(adapter.getDebugPreviewSurfaceView(4, 4))
        // load hands back a future that is already complete, with a null value.
        val load = adapter.load(ExternalLoader.LoadRequest(Uri.parse("https://a/b")))
        assertTrue(load.isDone)
        assertNull(load.get())
        // The loader factory lambda throws AssertionError, so creating the tracker must not call
        // it.
        val tracker = adapter.createTracker({ throw AssertionError() }, DefaultLoadErrorHandlingPolicy(), DefaultHlsPlaylistParserFactory(), null) { null }
        assertTrue(tracker is DefaultHlsPlaylistTracker)
    }

    @Test
    fun extensionExtractorsAreLookedUpByName() {
        for ((kind, name) in listOf(22 to "flac.FlacExtractor", 0 to "midi.MidiExtractor")) {
            // Reading constructor loads the extension class by its full name, so with that class
            // absent the ClassNotFoundException message is exactly that name.
            val missing = thrown { DispatchAdapter(kind).constructor }
            assertTrue(missing is ClassNotFoundException && missing.message == "androidx.media3.decoder.$name")
        }
    }

    @Test
    fun errorsAreLoggedAndOtherCallbacksDoNothing() {
        val error = VideoFrameProcessingException("gl")
        // Kinds 9 and 0 log under different tags, and each tag must hold exactly one entry that
        // contains the error's message.
        DispatchAdapter(9).onError(error)
        DispatchAdapter(0).onError(error)
        for (tag in listOf("BaseGlShaderProgram", "DebugViewShaderProgram")) {
            assertTrue(ShadowLog.getLogsForTag(tag).single().msg.contains("gl"))
        }
        // These callbacks pass only if they return without throwing.
        DispatchAdapter(0).onCodecInitialized("c2.avc", listOf("c2.avc"))
        DispatchAdapter(0).onTrackSelectionsInvalidated(null)
    }

    @Test
    fun staticHelpersThrowTheirExceptions() {
        val cause = IllegalStateException("frame")
        val wrapped = thrown { DispatchAdapter.wrapFrameError(cause) }
        assertTrue(wrapped is VideoFrameProcessingException)
        assertSame(cause, wrapped.cause)
        // The parts are joined in order: "Index " + 5 + " out of [0, " + 3 + ")".
        assertEquals("Index 5 out of [0, 3)", thrown { DispatchAdapter.throwIndexOutOfBounds("Index ", 5, " out of [0, ", 3, ")") }.message)
        // The string comes before the number in the message, even though the number is passed
        // first.
        assertEquals("unknown id 7", thrown { DispatchAdapter.throwIllegalArgument(7, "unknown id ") }.message)
        assertEquals("m", thrown { DispatchAdapter.throwRuntime("m") }.message)
        // These three helpers take no arguments and are checked only by the class of the exception
        // they throw.
        val others = listOf(DispatchAdapter::throwUnsupported, DispatchAdapter::throwConcurrentModification, DispatchAdapter::throwClassCast)
        assertEquals(listOf(UnsupportedOperationException::class, ConcurrentModificationException::class, ClassCastException::class),
            others.map { thrown(it)::class })
    }
}
