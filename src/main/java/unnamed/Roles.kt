/*
 * Gathers small role types used across the app. LoaderTask asks the package manager for an emoji
 * font content provider, reports the result through LoaderCallback, and then shuts its pool down.
 * ConsumerInvocationHandler backs a dynamic proxy, so a listener receives values cast to the
 * consumed class, and ListenerSubscription later removes that proxy by reflection.
 * CheckedCollector stops a flow's collector from receiving emits after release.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.view.PointerIcon
import android.view.Surface
import android.view.View
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import kotlin.coroutines.CoroutineContext

// Surface

/** A render surface of the host's texture registry. */
interface SurfaceSource {
    val height: Int
    val id: Long
    val width: Int
    val surface: Surface
    fun setSurfaceSize(width: Int, height: Int)
    fun scheduleFrame()
    fun release()
}

// Mouse cursor

interface PointerIconTarget {
    fun setPointerIcon(icon: PointerIcon)
}

/** A view whose pointer icon Dart sets; View's own setPointerIcon does the work. */
class CursorView(context: Context) : View(context), PointerIconTarget

/** The cursor-name table: Flutter cursor kind to PointerIcon type. */
class IconTypeMap(val kind: Int) : HashMap<String, Int>()

// Emoji

interface MetadataLoader {
    fun initEmojiCompat(callback: LoaderCallback)
}

interface LoaderCallback {
    fun onLoaded(provider: ProviderInfo)
    fun onFailed(error: Throwable)
}

class NamedThreadFactory(val name: String, val kind: Int) : ThreadFactory {
    /**
     * Every thread it makes carries the same name.
     */
    override fun newThread(r: Runnable): Thread = Thread(r, name)
}

/** Finds the system's emoji font provider for the handler's (kind 7) application context. */
class LoaderTask(
    val handler: PlatformChannelHandler,
    val callback: LoaderCallback,
    val pool: ThreadPoolExecutor,
    val kind: Int,
) : Runnable {
    override fun run() {
        val context = handler.payload as Context
        @Suppress("DEPRECATION")
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .mapNotNull { it.providerInfo }
            .firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
        if (provider != null) {
            callback.onLoaded(provider)
        } else {
            callback.onFailed(RuntimeException("No emoji font provider on this device"))
        }
        // The pool is shut down after either callback, so it accepts no further task.
        pool.shutdown()
    }
}

// Flow

interface FlowSource {
    suspend fun collect(collector: ValueCollector)
}

interface ValueCollector {
    suspend fun emit(value: Any?)
}

/** Passes values on to [collector] until [releaseIntercepted]; a later emit throws. */
class CheckedCollector(val collector: ValueCollector, val context: CoroutineContext) : ValueCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        // After release, emit throws IllegalStateException before the value reaches the wrapped
        // collector.
        check(!released) { "Emission after the flow completed" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}

// Query text

class EntryJoiner(val separator: String) {
    companion object {
        /**
         * A null value gives the text null.
         */
        fun toText(value: Any?): String = value.toString()
    }
}

// Display

class DisplayHost(val renderer: View)

// Protobuf factory

interface ProtoInfoFactory

/** Kind 0 is the generated-message factory, kind 1 the empty one. */
class SimpleInfoFactory(val kind: Int) : ProtoInfoFactory {
    companion object {
        val generated = SimpleInfoFactory(0)
    }
}

class CompositeInfoFactory : ProtoInfoFactory {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var factories: Array<ProtoInfoFactory>
}

// Window layout

/** The class of the values a window-layout listener receives. */
class ConsumedType(val valueClass: Class<*>)

interface ConsumerCallback {
    fun accept(value: Any?)
}

/** Backs a java.util.function.Consumer proxy: its accept reaches [consumer]. */
class ConsumerInvocationHandler(val type: ConsumedType?, val consumer: ConsumerCallback?) : InvocationHandler {
    /**
     * The proxy's Object methods are answered here as well: equals and hashCode by identity,
     * toString from the consumer. Any other method throws UnsupportedOperationException.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> {
            // The cast throws ClassCastException for a value of the wrong class, before the
            // consumer sees it.
            consumer!!.accept(type!!.valueClass.cast(args!![0]))
            null
        }
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> consumer.toString()
        else -> throw UnsupportedOperationException(method.name)
    }
}

class ListenerSubscription(val removeMethod: Method, val target: Any, val proxy: Any) {
    fun dispose() {
        // Passes the same proxy that was registered, and its identity equals lets the target match
        // it.
        removeMethod.invoke(target, proxy)
    }
}
