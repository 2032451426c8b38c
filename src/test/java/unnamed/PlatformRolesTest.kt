/*
 * Exercises under Robolectric the roles PlatformChannelHandler takes according to what its
 * constructor receives, reading each outcome from its payload or from a role-specific method. Each
 * test builds its own handler and collaborators, so only the application context is shared. The
 * producer, layout component and callbacks record what reaches them, so the tests can check what
 * the handler passes on and that it stops after release, dispose or cancel.
 */
package unnamed

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.content.pm.PackageInfo
import android.view.View
import android.window.BackEvent
import androidx.window.extensions.layout.WindowLayoutComponent
import io.flutter.view.TextureRegistry.PlainSurfaceProducer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformRolesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun filterChainRunsInFixedOrder() {
        // The expected order; the configs below are built from this list reversed, so the order
        // has to come from the handler, not from the input.
        val names = listOf("denoise", "deesser", "eq", "compressor", "pitch", "chipmunk", "deep", "telephone", "radio", "lofi", "robot", "echo", "reverb", "normalize")
        val params = mapOf("eq" to mapOf("g" to listOf(2, "loud")), "compressor" to mapOf("ratio" to 5), "pitch" to mapOf("st" to 20))
        // Deep gets intensity 0.0 and a second echo is appended, yet the expected chain keeps deep
        // and has a single Echo: zero intensity does not drop a filter, and duplicates collapse to
        // one.
        val configs = names.reversed().map { FilterConfig(it, if (it == "deep") 0.0 else 1.0, params[it] ?: emptyMap()) } + FilterConfig("echo", 1.0, emptyMap())
        val chain = PlatformChannelHandler(configs, 48000.0, 2).payload as List<*>
        // Class names minus the Filter suffix; pitch, chipmunk and deep all become PitchShift,
        // while telephone, radio and lofi all become VoiceEffect.
        assertEquals(listOf("Denoise", "Deesser", "Eq", "Compressor", "PitchShift", "PitchShift", "PitchShift", "VoiceEffect", "VoiceEffect", "VoiceEffect", "Robot", "Echo", "Reverb", "Normalize"),
            chain.map { it!!.javaClass.simpleName.removeSuffix("Filter") })
        // The gains [2, "loud"] come out as [2.0, 0.0]: the integer is widened and the non-numeric
        // entry becomes zero.
        assertEquals(listOf(2.0, 0.0), (chain[2] as EqFilter).gains)
        val comp = chain[3] as CompressorFilter
        // Only the ratio was given, so the other three values are the ones the handler fills in.
        assertEquals(listOf(-18.0, 5.0, 10.0, 150.0), listOf(comp.threshold, comp.ratio, comp.attack, comp.release))
        // Pitch asked for 20 semitones and gets 12.0; chipmunk gets 12.0 and deep gets -3.0
        // despite its zero intensity.
        assertEquals(listOf(12.0, 12.0, -3.0), chain.subList(4, 7).map { (it as PitchShiftFilter).semitones })
        assertEquals(-14.0, (chain[13] as NormalizeFilter).targetLufs, 0.0)
        val none = listOf(FilterConfig("eq", 1.0, emptyMap()), FilterConfig("pitch", 1.0, mapOf("st" to -0.04)))
        // An eq without gains and a -0.04 semitone shift each drop out, which leaves an empty
        // chain.
        assertTrue((PlatformChannelHandler(none, 48000.0, 2).payload as List<*>).isEmpty())
    }

    @Test
    fun surfacePassesThroughUntilReleased() {
        val producer = PlainSurfaceProducer(7)
        val surface = PlatformChannelHandler(producer, 0)
        surface.setSurfaceSize(320, 240)
        surface.scheduleFrame()
        assertEquals(listOf<Any>(7L, 320, 240, 1), listOf(surface.id, surface.width, surface.height, producer.frames))
        assertSame(producer.surface, surface.surface)
        surface.release()
        // Release invalidates the producer's surface, and reading width through the handler then
        // throws.
        assertTrue(!producer.surface.isValid && runCatching { surface.width }.isFailure)
    }

    @Test
    fun cursorNamesSetSystemPointerIcons() {
        val view = CursorView(app)
        val cursor = PlatformChannelHandler(ChannelCall(view, null), 0)
        // 1008, 0 and 1000 are PointerIcon TYPE_TEXT, TYPE_NULL and TYPE_ARROW; an unknown name
        // falls back to the arrow instead of failing.
        for ((name, type) in listOf("text" to 1008, "none" to 0, "no such cursor" to 1000)) {
            cursor.setPointerIconByName(name)
            assertEquals(type, view.pointerIcon.type)
        }
    }

    @Test
    fun videoEventChannelsShareTheirSink() {
        val binding = PluginBinding()
        val dart = FakeDart(binding.flutterJni)
        val base = "dev.flutter.pigeon.video_player_android.VideoEventChannel.videoEvents"
        val codec = VideoEventCodec.INSTANCE
        // An empty suffix gives the bare base channel, and "abc" gives the base plus ".abc"; these
        // are the two names Dart listens on below.
        val plain = PlatformChannelHandler.createVideoEventChannel(binding.executor, "")
        val named = PlatformChannelHandler.createVideoEventChannel(binding.executor, "abc")
        dart.call(base, codec, "listen")
        dart.call("$base.abc", codec, "listen")
        (plain.payload as EventSource).sink!!.success("ready")
        assertEquals(listOf(base to "ready"), dart.received.map { it.first to codec.decodeEnvelope(it.second!!) })
        assertTrue((named.payload as EventSource).sink != null)
        // A cancel from Dart clears only the sink of the channel it names.
        dart.call(base, codec, "cancel")
        assertNull((plain.payload as EventSource).sink)
        val emitter = object : EventEmitter { override fun success(event: Any?) {} }
        named.setListener(emitter)
        assertSame(emitter, (named.payload as EventSource).sink)
        named.onCancel()
        assertNull((named.payload as EventSource).sink)
    }

    @Test
    fun emojiLoaderFindsTheSystemFontProvider() {
        val results = LinkedBlockingQueue<Any>()
        val callback = object : LoaderCallback {
            override fun onLoaded(provider: ProviderInfo) { results.add(Thread.currentThread().name to provider.authority) }
            override fun onFailed(error: Throwable) { results.add(error) }
        }
        val pool = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingDeque())
        // No font provider is installed yet, so onFailed gets a RuntimeException.
        LoaderTask(PlatformChannelHandler(app, 7), callback, pool, 7).run()
        assertTrue(results.poll() is RuntimeException && pool.isShutdown)
        val packages = shadowOf(app.packageManager)
        // A system package whose provider answers the LOAD_EMOJI_FONT action gives the lookup
        // something to find.
        packages.installPackage(PackageInfo().apply {
            packageName = "fonts"
            applicationInfo = ApplicationInfo().apply { packageName = "fonts"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        packages.addOrUpdateProvider(ProviderInfo().apply { packageName = "fonts"; name = "fonts.Provider"; authority = "fonts" })
        packages.addIntentFilterForProvider(ComponentName("fonts", "fonts.Provider"), IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        PlatformChannelHandler(app, 7).initEmojiCompat(callback)
        // The result arrives asynchronously on a thread named EmojiCompatInitializer, which is why
        // the poll waits up to five seconds.
        assertEquals("EmojiCompatInitializer" to "fonts", results.poll(5, TimeUnit.SECONDS))
    }

    /**
     * A marker element, so the test can see which coroutine context the block's collector carries.
     */
    class Tag : AbstractCoroutineContextElement(Tag) { companion object Key : CoroutineContext.Key<Tag> }

    @Test
    fun flowPassesValuesUntilReleased() {
        val got = ArrayList<Any?>()
        val collector = object : ValueCollector { override suspend fun emit(value: Any?) { got.add(value) } }
        var checked: CheckedCollector? = null
        val tag = Tag()
        // Returns the coroutine's result at once; this only works because nothing here suspends,
        // since otherwise outcome would still be null.
        fun collect(block: suspend (CheckedCollector) -> Unit): Result<Unit> {
            var outcome: Result<Unit>? = null
            suspend { PlatformChannelHandler(block, 0).collect(collector) }.startCoroutine(Continuation(tag) { outcome = it })
            return outcome!!
        }
        assertTrue(collect { checked = it; it.emit(1); it.emit(2) }.isSuccess)
        assertEquals(listOf(1, 2), got)
        // The collector handed to the block exposes the collecting coroutine's context, Tag
        // included.
        assertSame(tag, checked!!.context[Tag])
        assertTrue(collect { checked = it; throw IllegalStateException("block") }.isFailure)
        // A collector kept past the end of its collect fails on emit, and 3 never reaches the
        // downstream collector.
        assertTrue(collect { checked!!.emit(3) }.isFailure)
        assertEquals(listOf(1, 2), got)
    }

    @Test
    fun queryEntriesAndDisplayAndProtobufFactory() {
        val query = PlatformChannelHandler(EntryJoiner("&"), 0)
        val text = StringBuilder()
        // Writes key=value pairs joined by the separator in iteration order, giving a=1&b=2; the
        // empty iterator after it adds nothing, not even a separator.
        query.appendQueryEntries(text, linkedMapOf<Any?, Any?>("a" to 1, "b" to 2).entries.iterator())
        query.appendQueryEntries(text, HashMap<Any?, Any?>().entries.iterator())
        assertEquals("a=1&b=2", text.toString())

        val renderer = View(app)
        shadowOf(renderer).clearWasInvalidated()
        PlatformChannelHandler(DisplayHost(renderer), 0).refreshDisplay()
        assertTrue(shadowOf(renderer).wasInvalidated())

        val factories = (PlatformChannelHandler().payload as CompositeInfoFactory).factories
        assertEquals(listOf(SimpleInfoFactory.generated, PlatformChannelHandler.emptyFactory), factories.toList())
    }

    @Test
    fun windowLayoutListenerReceivesUntilDisposed() {
        val component = WindowLayoutComponent()
        val got = ArrayList<Any?>()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Values are taken as the declared String type and forwarded until the returned
        // subscription is disposed.
        val subscription = PlatformChannelHandler(javaClass.classLoader, 0).registerWindowLayoutListener(component, ConsumedType(String::class.java), activity,
            object : ConsumerCallback { override fun accept(value: Any?) { got.add(value) } })
        component.dispatch("folded")
        subscription.dispose()
        component.dispatch("flat")
        assertEquals(listOf("folded"), got)
    }

    @Test
    fun backEventWithoutTouchHasNoOffset() {
        for (event in listOf(BackEvent(Float.NaN, 4f, 0.25f, BackEvent.EDGE_RIGHT), BackEvent(3f, Float.NaN, 0.25f, BackEvent.EDGE_RIGHT))) {
            // A NaN in either coordinate gives a null touchOffset rather than a pair, and
            // EDGE_RIGHT maps to swipeEdge 1.
            assertEquals(mapOf("touchOffset" to null, "progress" to 0.25f, "swipeEdge" to 1), PlatformChannelHandler.backEventToMap(event))
        }
    }
}
