/*
 * Links an activity to the engine. PluginBinding creates the FlutterJNI and the
 * DartMessageExecutor that routes platform messages over it. BaseActivity builds both in onCreate
 * and then registers the platform, localization and platform views channels on the executor. An
 * outgoing message that expects an answer gets a reply id, and its callback waits in a table until
 * the engine answers. An incoming message goes to the handler registered under its channel name.
 * BaseActivity also adds or removes the back callback that forwards back gestures to Dart.
 */
package unnamed

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedDispatcher
import com.dratano.app.MainActivity
import io.flutter.embedding.engine.FlutterJNI
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/** The engine: the bridge to Dart and the executor of the platform messages that cross it. */
class PluginBinding {
    @JvmField
    val flutterJni = FlutterJNI()
    @JvmField
    val executor = DartMessageExecutor(flutterJni)
}

/**
 * Keeps the handlers by channel name. A message from Dart runs the handler of its channel and the
 * reply goes back under the message's reply id; messages to Dart go through [FlutterJNI].
 */
class DartMessageExecutor(private val flutterJni: FlutterJNI) : Messenger, FlutterJNI.PlatformMessageHandler {
    /**
     * The executor itself, exposed as the Messenger that the channel classes take.
     */
    @JvmField
    val messenger: Messenger = this
    /**
     * Holds one handler per channel name; registering a name again replaces its handler.
     */
    private val handlers = HashMap<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()
    /**
     * Callbacks waiting for the engine's answer, keyed by the id sent with their message; each is
     * removed once it is answered.
     */
    private val pendingReplies = HashMap<Int, (ByteBuffer?) -> Unit>()
    private var nextReplyId = 1

    init {
        // Registered in init, so messages from Dart reach this executor from construction on.
        flutterJni.setPlatformMessageHandler(this)
    }

    override fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?) {
        // An id of 0 goes out when no reply is wanted; awaited sends take ids from 1 upward.
        var replyId = 0
        if (reply != null) {
            replyId = nextReplyId++
            pendingReplies[replyId] = reply
        }
        flutterJni.dispatchPlatformMessage(channel, message, replyId)
    }

    override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun handleMessageFromDart(channel: String, message: ByteBuffer?, replyId: Int) {
        val handler = handlers[channel]
        if (handler == null) {
            // A channel with no handler still gets an answer: null under its reply id.
            flutterJni.invokePlatformMessageResponseCallback(replyId, null)
            return
        }
        // The handler may call reply later; replyId is captured, so each message is answered under
        // its own id.
        handler(message) { reply -> flutterJni.invokePlatformMessageResponseCallback(replyId, reply) }
    }

    override fun handlePlatformMessageResponse(replyId: Int, reply: ByteBuffer?) {
        // remove makes a second answer for the same id, or an answer for an unknown id, do
        // nothing.
        pendingReplies.remove(replyId)?.invoke(reply)
    }
}

/** An activity that runs the engine and registers Flutter's standard channels on it. */
open class BaseActivity : Activity() {
    lateinit var binding: PluginBinding
    /** Plugins register their platform view factories here. */
    lateinit var platformViews: ViewsController
    private var backGesture: PlatformChannelHandler? = null
    private var backCallback: OnBackAnimationCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every onCreate makes a new binding, so a re-created activity starts with empty handler
        // and reply tables.
        binding = PluginBinding()
        configureEngine(binding)
    }

    /**
     * Overriding this replaces all of these registrations unless the override calls super.
     */
    open fun configureEngine(binding: PluginBinding) {
        val executor = binding.executor
        val platform = PlatformChannel(executor, "flutter/platform", CodecSupport.jsonCodec)
        // The handler receives the channel together with a ChannelDelegate over a
        // SystemUiController for this activity, which also acts as its back handler.
        platform.setMethodCallHandler(PlatformChannelHandler(ChannelCall(platform, ChannelDelegate(SystemUiController(this, platform, this), 0)), 17))
        val localization = PlatformChannel(executor, "flutter/localization", CodecSupport.jsonCodec)
        localization.setMethodCallHandler(PlatformChannelHandler(PairHolder(localization, ChannelDelegate(this, 0)), 13))
        // Set before the platform views channel below, whose delegate holds this controller.
        platformViews = ViewsController(this, binding.flutterJni)
        val views = PlatformChannel(executor, "flutter/platform_views", BackGestureCodec.INSTANCE)
        views.setMethodCallHandler(PlatformChannelHandler(ChannelCall(views, ChannelDelegate(platformViews, 0)), 0))
        // setFrameworkHandlesBack later reads this handler's payload as the back-gesture
        // PlatformChannel.
        backGesture = PlatformChannelHandler(executor, 0)
        PlatformChannelHandler(executor, 22)
    }

    /** true registers a back callback that sends the gesture to Dart on flutter/backgesture; false removes it. */
    fun setFrameworkHandlesBack(handles: Boolean) {
        // Below API 34 the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        val current = backCallback
        // Only a change of state registers or unregisters, so repeating the same value does
        // nothing.
        if (handles && current == null) {
            // Before configureEngine has run, backGesture is null and this throws at !!; a payload
            // that is not a PlatformChannel throws ClassCastException.
            val channel = backGesture!!.payload as PlatformChannel
            val callback = object : OnBackAnimationCallback {
                // Start and progress events go to Dart as maps from backEventToMap. Commit and
                // cancel carry no arguments, and no reply is awaited for any of them.
                override fun onBackStarted(event: BackEvent) = channel.invokeMethod("startBackGesture", PlatformChannelHandler.backEventToMap(event), null)
                override fun onBackProgressed(event: BackEvent) = channel.invokeMethod("updateBackGestureProgress", PlatformChannelHandler.backEventToMap(event), null)
                override fun onBackInvoked() = channel.invokeMethod("commitBackGesture", null, null)
                override fun onBackCancelled() = channel.invokeMethod("cancelBackGesture", null, null)
            }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
            backCallback = callback
        } else if (!handles && current != null) {
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(current)
            backCallback = null
        }
    }
}

/** Kind 0 is MainActivity's files channel: Dart's "ready" releases the held paths in one "open". */
class ChannelHandler(@JvmField val payload: Any?, @JvmField val kind: Int) : MethodCallHandler {
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        // Any method other than ready gets notImplemented and leaves the held paths untouched.
        if (call.first != "ready") {
            result.notImplemented()
            return
        }
        val activity = payload as MainActivity
        activity.ready = true
        // The paths are sent as a copy in one call, so clearing the list afterwards does not
        // change what was sent. When no paths are held, nothing is sent.
        if (!activity.pendingPaths.isEmpty()) activity.channel.invoke("open", ArrayList<Any?>(activity.pendingPaths), null)
        activity.pendingPaths.clear()
        result.success(null)
    }
}

object StreamUtils {
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output)

    @JvmStatic
    fun listOf(value: Any?): List<Any?> = arrayListOf(value)
}
