/*
 * Acts as one shared implementation behind many callback and channel interfaces. Each constructor
 * records an integer kind and a payload object, and most methods cast payload to the single type
 * they need and forward to it, so a method only works on an instance built by the matching
 * constructor. Some constructors do work themselves: one builds an ordered list of audio filters
 * from named configs, one loads stored sign-in settings, two register method-call handlers on
 * Flutter channels, and one assembles a composite proto info factory. The channel, credential and
 * task callbacks branch on kind, so the same method answers differently per instance.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.text.TextUtils
import android.util.Log
import android.view.PointerIcon
import android.view.SoundEffectConstants
import android.view.Surface
import android.window.BackEvent
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.linusu.flutter_web_auth_2.AuthenticationManagementActivity
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.io.IOException
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import kotlin.coroutines.coroutineContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PlatformChannelHandler : ListenerContract, MethodCallHandler, FailureListener, SuccessListener, EventStreamHandler, AuthLauncher, FlowSource, SurfaceSource, MetadataLoader, RemoteTask, ResponseCallback {

    companion object {
        /**
         * Fallback used by the no-argument constructor when the reflective lookup of the
         * descriptor-based factory throws.
         */
        @JvmField
        val emptyFactory = SimpleInfoFactory(1)
        @JvmField
        var instance: PlatformChannelHandler? = null

        @Synchronized
        fun getInstance(context: Context): PlatformChannelHandler {
            synchronized(PlatformChannelHandler::class.java) {
                var handler = instance
                if (handler == null) {
                    handler = PlatformChannelHandler(context.applicationContext, 0)
                    instance = handler
                }
                return handler
            }
        }

        /**
         * Converts a back event into a three-entry map. touchOffset is null when either coordinate
         * is NaN: touchX=12.5 with touchY=NaN gives touchOffset=null, while touchX=12.5 with
         * touchY=40.0 gives [12.5, 40.0]. Progress and swipeEdge are copied as they are.
         */
        fun backEventToMap(event: BackEvent): HashMap<String, Any?> {
            val hashMap = HashMap<String, Any?>(3)
            val touchX = event.touchX
            val touchY = event.touchY
            val list: List<Float>? = if (touchX.isNaN() || touchY.isNaN()) null else Arrays.asList(touchX, touchY)
            hashMap["touchOffset"] = list
            hashMap["progress"] = event.progress
            hashMap["swipeEdge"] = event.swipeEdge
            return hashMap
        }

        /**
         * Registers a stream handler on the video event channel and returns a kind-26 instance
         * whose payload is the same ChannelCall the handler adapter was built with, which links
         * the returned object to the registered handler.
         */
        fun createVideoEventChannel(messenger: Messenger, suffix: String): PlatformChannelHandler {
            val obj = ChannelCall(16)
            val adapter = HandlerAdapter(obj, 23)
            // A non-empty suffix is appended after a dot, so suffix "3" gives the name ending in
            // "videoEvents.3" and separate players get separate channels; an empty suffix uses the
            // bare name.
            val concat = if (suffix.length > 0) "dev.flutter.pigeon.video_player_android.VideoEventChannel.videoEvents." + suffix else "dev.flutter.pigeon.video_player_android.VideoEventChannel.videoEvents"
            val delegate = ChannelDelegate(adapter, 17)
            PlatformChannel(messenger, concat, VideoEventCodec.INSTANCE).setStreamHandler(delegate)
            return PlatformChannelHandler(obj, 26)
        }

        /**
         * Linear search that returns the first config whose name matches exactly, or null if none
         * does; when names are duplicated, only the first is ever used.
         */
        fun findFilterConfig(name: String, configs: List<FilterConfig>): FilterConfig? {
            for (config in configs) {
                if (config.name == name) return config
            }
            return null
        }
    }

    /**
     * Tag set by the constructor; onResult, onSuccess, handleResult and onMethodCall branch on it,
     * and the Context and executor constructors use it to choose what they set up.
     */
    @JvmField
    val kind: Int
    /**
     * Object this instance delegates to; its runtime type depends on which constructor built the
     * instance and with which kind, and each method casts it to the type it expects.
     */
    @JvmField
    var payload: Any? = null

    /**
     * Builds an audio filter chain as kind 2. It adds at most one filter per recognized name in a
     * fixed list order, whatever the order of c: denoise, deesser, eq, compressor, pitch,
     * chipmunk, deep, telephone, radio, lofi, robot, echo, reverb, normalize. Most filters receive
     * sr and c2; the compressor, robot and normalize filters receive only sr. Names absent from c
     * add nothing, so an empty list yields an empty chain.
     */
    constructor(c: List<FilterConfig>, sr: Double, c2: Int) {
        this.kind = 2
        this.payload = ArrayList<Any>()
        val denoiseCfg = findFilterConfig("denoise", c)
        if (denoiseCfg != null) (this.payload as ArrayList<Any>).add(DenoiseFilter(denoiseCfg.amount, sr, c2))
        
        val deesserCfg = findFilterConfig("deesser", c)
        if (deesserCfg != null) (this.payload as ArrayList<Any>).add(DeesserFilter(deesserCfg.amount, sr, c2))
        
        val eqCfg = findFilterConfig("eq", c)
        if (eqCfg != null) {
            // Gains come from the "g" param, with non-numeric entries turned into 0.0, e.g. [3,
            // "x", -2.5] becomes [3.0, 0.0, -2.5]. If "g" is missing or is not a list, no EQ
            // filter is added.
            val gains = (eqCfg.params["g"] as? List<*>)?.map { (it as? Number)?.toDouble() ?: 0.0 }
            if (gains != null) {
                (this.payload as ArrayList<Any>).add(EqFilter(gains, sr, c2))
            }
        }
        
        val compCfg = findFilterConfig("compressor", c)
        if (compCfg != null) {
            // Each param call names a key and the default passed with it: threshold -18.0, ratio
            // 3.0, attack 10.0 and release 150.0.
            val t = compCfg.param("th", -18.0)
            val r = compCfg.param("ratio", 3.0)
            val a = compCfg.param("att", 10.0)
            val rel = compCfg.param("rel", 150.0)
            val comp = CompressorFilter(t, r, a, rel, sr)
            (this.payload as ArrayList<Any>).add(comp)
        }
        
        val pitchCfg = findFilterConfig("pitch", c)
        if (pitchCfg != null) {
            val semiTones = pitchCfg.param("st", 0.0)
            // The shift is clamped to [-12, 12], and no filter is added when its magnitude is
            // under 0.05: st=15 becomes 12, and st=0.03 adds nothing.
            val shift = semiTones.coerceIn(-12.0, 12.0)
            if (Math.abs(shift) >= 0.05) {
                (this.payload as ArrayList<Any>).add(PitchShiftFilter(shift, sr, c2))
            }
        }

        val chipCfg = findFilterConfig("chipmunk", c)
        // The upward shift is 3 + 9 * amount, so amount 0.5 gives 7.5 and amount 1.0 gives 12.0.
        // This value goes straight to the filter without the clamp used for the pitch entry.
        if (chipCfg != null) {
            (payload as ArrayList<Any>).add(PitchShiftFilter(3.0 + 9.0 * chipCfg.amount, sr, c2))
        }
        // Mirror of chipmunk with the shift negated: amount 0.5 gives -7.5.
        val deepCfg = findFilterConfig("deep", c)
        if (deepCfg != null) {
            (payload as ArrayList<Any>).add(PitchShiftFilter(-(3.0 + 9.0 * deepCfg.amount), sr, c2))
        }
        val tel = findFilterConfig("telephone", c)
        // Telephone, radio and lofi all use VoiceEffectFilter and differ only by the name string
        // passed first.
        if (tel != null) (payload as ArrayList<Any>).add(VoiceEffectFilter("telephone", tel.amount, sr, c2))
        val radio = findFilterConfig("radio", c)
        if (radio != null) (payload as ArrayList<Any>).add(VoiceEffectFilter("radio", radio.amount, sr, c2))
        val lofiCfg = findFilterConfig("lofi", c)
        if (lofiCfg != null) {
            (payload as ArrayList<Any>).add(VoiceEffectFilter("lofi", lofiCfg.amount, sr, c2))
        }
        val robotCfg = findFilterConfig("robot", c)
        // The robot filter's hz param defaults to 90.0.
        if (robotCfg != null) {
            (payload as ArrayList<Any>).add(RobotFilter(robotCfg.param("hz", 90.0), robotCfg.amount, sr))
        }
        val echoCfg = findFilterConfig("echo", c)
        // Echo defaults are ms 320.0 and fb 0.35; amount is passed along with them.
        if (echoCfg != null) {
            (payload as ArrayList<Any>).add(EchoFilter(echoCfg.param("ms", 320.0), echoCfg.param("fb", 0.35), echoCfg.amount, sr, c2))
        }
        val reverbCfg = findFilterConfig("reverb", c)
        if (reverbCfg != null) {
            (payload as ArrayList<Any>).add(ReverbFilter(reverbCfg.param("size", 0.5), reverbCfg.amount, sr, c2))
        }
        val normCfg = findFilterConfig("normalize", c)
        // Normalize takes only a lufs target, defaulting to -14.0, plus the sample rate.
        if (normCfg != null) {
            (payload as ArrayList<Any>).add(NormalizeFilter(normCfg.param("lufs", -14.0), sr))
        }
    }

    /**
     * Sends payload as a ServiceRequest in a binder transaction with code 1 on the client's proxy.
     * The parcel holds the proxy descriptor as interface token, followed by the possibly null
     * request. The parcel is recycled in finally whether or not transact throws. The task source
     * is completed with null only after transact returns, so an exception from transact skips
     * setResult and propagates to the caller.
     */
    override fun accept(object1: Any?, object2: Any?) {
        val client = object1 as ServiceClient
        val source = object2 as TaskSource
        val proxy = client.proxy
        val request = payload as ServiceRequest?
        val obtain = Parcel.obtain()
        obtain.writeInterfaceToken(proxy.descriptor)
        ParcelHelper.writeParcelable(obtain, request)
        try {
            // A one-way call: no reply parcel is passed and the call does not
            // wait for the remote side.
            proxy.remote.transact(1, obtain, null, IBinder.FLAG_ONEWAY)
        } finally {
            obtain.recycle()
        }
        source.setResult(null)
    }

    /**
     * Runs a LoaderTask on a pool created for this call. The maximum size of 1 gives a single
     * worker, and with a core size of 0 and core timeout allowed, that worker ends after 15 idle
     * seconds instead of staying alive. The task receives this instance, the callback and the pool
     * itself.
     */
    override fun initEmojiCompat(callback: LoaderCallback) {
        val threadPool = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque(), NamedThreadFactory("EmojiCompatInitializer", 0))
        threadPool.allowCoreThreadTimeOut(true)
        threadPool.execute(LoaderTask(this, callback, threadPool, 7))
    }

    /**
     * Stores the given kind and payload unchanged; createVideoEventChannel uses it to wrap an
     * existing ChannelCall.
     */
    constructor(obj: Any?, i: Int) {
        this.kind = i
        this.payload = obj
    }

    /**
     * With kind 7 only the application context is kept. Any other kind loads and initializes
     * SignInStorage as payload. If a default Google account name is stored, it reads the options
     * JSON saved under that account's prefixed key and passes it to GoogleSignInOptions.zab. The
     * returned value is not kept, and a JSONException there is caught, so stored data that fails
     * to parse does not stop construction.
     */
    constructor(context: Context, i: Int) {
        this.kind = i
        if (i == 7) {
            this.payload = context.applicationContext
            return
        }
        val storage = SignInStorage.getInstance(context)
        this.payload = storage
        storage.initialize()
        val account = storage.getValue("defaultGoogleSignInAccount")
        if (!TextUtils.isEmpty(account)) {
            val optionsJson = storage.getValue(SignInStorage.prefixedKey("googleSignInOptions", account))
            if (optionsJson != null) {
                try {
                    GoogleSignInOptions.zab(optionsJson)
                } catch (e: JSONException) {
                }
            }
        }
    }

    /**
     * Kind 22 registers a HandlerAdapter around this instance as the method handler of the
     * JSON-coded flutter/scribe channel and leaves payload null. Any other kind registers a
     * CodecSupport handler on flutter/backgesture and keeps that channel as payload.
     */
    constructor(executor: DartMessageExecutor, i: Int) {
        this.kind = i
        when (i) {
            22 -> {
                val adapter = HandlerAdapter(this, 19)
                PlatformChannel(executor, "flutter/scribe", CodecSupport.jsonCodec).setMethodCallHandler(adapter)
            }
            else -> {
                val handler = CodecSupport(21)
                val channel = PlatformChannel(executor, "flutter/backgesture", BackGestureCodec.INSTANCE)
                this.payload = channel
                channel.setMethodCallHandler(handler)
            }
        }
    }

    /**
     * Takes the stored Intent from the PairHolder, sets uri as its data, and starts it from the
     * given activity with the holder's second value as start options, which may be null. The
     * stored Intent itself is modified, so it keeps the last uri; options and url are not read.
     */
    override fun launchIntentWithData(activity: AuthenticationManagementActivity, options: AuthOptions, uri: Uri, url: String) {
        val holder = payload as PairHolder
        val intent = holder.first as Intent
        intent.data = uri
        activity.startActivity(intent, holder.second as Bundle?)
    }

    /**
     * Body matches launchIntentWithData; options, url and scheme are not read.
     */
    override fun launchIntentWithDataAndType(activity: AuthenticationManagementActivity, options: AuthOptions, uri: Uri, url: String, scheme: String) {
        val holder = payload as PairHolder
        val intent = holder.first as Intent
        intent.data = uri
        activity.startActivity(intent, holder.second as Bundle?)
    }

    /**
     * Forwards the new size directly to the SurfaceProducer held as payload.
     */
    override fun setSurfaceSize(width: Int, height: Int) {
        (this.payload as SurfaceProducer).setSize(width, height)
    }

    /**
     * Resolves a cursor name to a system PointerIcon and sets it on the target taken from the
     * payload ChannelCall. The name table is built once and cached in the static
     * ChannelCall.cursorMap. Several names share a type, e.g. resizeLeft, resizeRight,
     * resizeLeftRight and resizeColumn all map to the horizontal double arrow. Unknown names fall
     * back to TYPE_DEFAULT.
     */
    fun setPointerIconByName(name: String) {
        val target = (payload as ChannelCall).first as PointerIconTarget
        if (ChannelCall.cursorMap == null) {
            val hashMap = IconTypeMap(0)
            hashMap["alias"] = PointerIcon.TYPE_ALIAS
            hashMap["allScroll"] = PointerIcon.TYPE_ALL_SCROLL
            hashMap["basic"] = PointerIcon.TYPE_ARROW
            hashMap["cell"] = PointerIcon.TYPE_CELL
            hashMap["click"] = PointerIcon.TYPE_HAND
            hashMap["contextMenu"] = PointerIcon.TYPE_CONTEXT_MENU
            hashMap["copy"] = PointerIcon.TYPE_COPY
            hashMap["forbidden"] = PointerIcon.TYPE_NO_DROP
            hashMap["grab"] = PointerIcon.TYPE_GRAB
            hashMap["grabbing"] = PointerIcon.TYPE_GRABBING
            hashMap["help"] = PointerIcon.TYPE_HELP
            hashMap["move"] = PointerIcon.TYPE_ALL_SCROLL
            hashMap["none"] = PointerIcon.TYPE_NULL
            hashMap["noDrop"] = PointerIcon.TYPE_NO_DROP
            hashMap["precise"] = PointerIcon.TYPE_CROSSHAIR
            hashMap["text"] = PointerIcon.TYPE_TEXT
            hashMap["resizeColumn"] = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW
            hashMap["resizeDown"] = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW
            hashMap["resizeDownLeft"] = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW
            hashMap["resizeDownRight"] = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW
            hashMap["resizeLeft"] = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW
            hashMap["resizeLeftRight"] = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW
            hashMap["resizeRight"] = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW
            hashMap["resizeRow"] = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW
            hashMap["resizeUp"] = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW
            hashMap["resizeUpDown"] = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW
            hashMap["resizeUpLeft"] = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW
            hashMap["resizeUpRight"] = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW
            hashMap["resizeUpLeftDownRight"] = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW
            hashMap["resizeUpRightDownLeft"] = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW
            hashMap["verticalText"] = PointerIcon.TYPE_VERTICAL_TEXT
            hashMap["wait"] = PointerIcon.TYPE_WAIT
            hashMap["zoomIn"] = PointerIcon.TYPE_ZOOM_IN
            hashMap["zoomOut"] = PointerIcon.TYPE_ZOOM_OUT
            ChannelCall.cursorMap = hashMap
        }
        // The target is cast to CursorView only to get a Context for getSystemIcon, so it must
        // implement both PointerIconTarget and CursorView.
        target.setPointerIcon(PointerIcon.getSystemIcon((target as CursorView).getContext(), ChannelCall.cursorMap!!.getOrDefault(name, PointerIcon.TYPE_DEFAULT)))
    }

    /**
     * Stores the emitter as the EventSource sink; onCancel sets it back to null, so the source
     * holds a sink only between a listen and a cancel.
     */
    override fun setListener(emitter: EventEmitter?) {
        (payload as EventSource).sink = emitter
    }

    override fun onCancel() {
        (payload as EventSource).sink = null
    }

    /**
     * Height, id, width and surface are read from the SurfaceProducer on every access rather than
     * cached.
     */
    override val height: Int
        get() = (this.payload as SurfaceProducer).height
    override val id: Long
        get() = (this.payload as SurfaceProducer).id()
    override val width: Int
        get() = (this.payload as SurfaceProducer).width
    override val surface: Surface
        get() = (this.payload as SurfaceProducer).surface
    /**
     * Returns the same Intent object that the launch methods modify, including any data they set.
     */
    override val intent: Intent
        get() {
            return (payload as PairHolder).first as Intent
        }

    /**
     * Releases the producer and then drops the reference, so release must be the last surface call
     * on this instance.
     */
    override fun release() {
        (this.payload as SurfaceProducer).release()
        this.payload = null
    }

    /**
     * Kind 14 handles a credential response. Only a PublicKeyResult is accepted: its JSON is
     * parsed and passed to succeed, and a parse failure is logged and passed to fail. Any other
     * credential type fails with a message naming its class. All other kinds ignore the response
     * and only complete the ReplyHandler.
     */
    override fun onResult(response: Any?) {
        when (kind) {
            14 -> {
                val responder = payload as ReplyHandler
                val credential = (response as CredentialResponse).credential
                if (credential is PublicKeyResult) {
                    val value = credential.responseJson
                    try {
                        responder.succeed(PairHolder.parseResponse(value))
                    } catch (exception : JSONException) {
                        Log.e("MessageHandler", "Error parsing response: $value", exception)
                        responder.fail(exception)
                    }
                } else {
                    responder.fail(Exception("Credential is of type ${credential.javaClass.name}, but should be of type PublicKeyCredential"))
                }
            }
            else -> { (payload as ReplyHandler).complete() }
        }
        
    }

    /**
     * Kind 9 passes the result, which must be a String, to the token listener reached through the
     * payload's callback chain. Other kinds ignore result and mark the task of the wrapped
     * TaskSource done.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            9 -> {
                (((payload as TokenRequest).callback as TokenCallback).listener as TokenListener).onToken(result as String)
            }
            else -> {
                val source = (payload as TaskWrapper).source as TaskSource
                source.task.markDone()
            }
        }
        
    }

    /**
     * Kind 14 turns the CredentialFailure into an error with PairHolder.toError and fails the
     * reply. Other kinds treat UnsupportedCredentialError and MissingProviderError as nothing to
     * clear and complete normally. Any other error is logged and reported as a ChannelError whose
     * code is "android-unhandled: " followed by the error type.
     */
    override fun handleResult(reason: Any?) {
        when(kind) {
            14 -> {
                val failure = reason as CredentialFailure
                (payload as ReplyHandler).fail(PairHolder.toError(failure))
            }
            else -> {
                val error = reason as CredentialError
                val responder = payload as ReplyHandler
                if (error !is UnsupportedCredentialError && error !is MissingProviderError) {
                    Log.e("MessageHandler", "onError called", error)
                    responder.fail(ChannelError("android-unhandled: " + error.type, error.message, error.details))
                } else {
                    Log.d("MessageHandler", "Restore credentials unsupported, nothing to clear", error)
                    responder.complete()
                }
            }
        }
    }

    /**
     * Routes the exception to the error path of the same TokenCallback whose listener onSuccess
     * uses for kind 9.
     */
    override fun handleException(exception: Exception) {
        ((payload as TokenRequest).callback as TokenCallback).onError(exception)
    }

    /**
     * Dispatches on kind: 13 serves localization lookups, 17 serves system chrome, sound, haptics,
     * clipboard, share and navigation calls, and every other kind serves platform-view calls. In
     * every branch, if the delegate in the payload's second slot is null, this method never
     * touches result.
     */
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        when (kind) {
            13 -> {
                val holder = payload as PairHolder
                if (holder.second != null){
                    // Only Localization.getStringResource is supported. locale is optional and
                    // passed as null when absent, while a missing key throws a JSONException that
                    // is reported as an "error" result.
                    if ((call.first as String) != "Localization.getStringResource") {
                        result.notImplemented()
                    }else{
                        val args = call.second as JSONObject
                        try {
                            var locale: String? = null
                            val key = args.getString("key")
                            if (args.has("locale")) {
                                locale = args.getString("locale")
                            }
                            result.success((holder.second as ChannelDelegate).getStringResource(key, locale))
                        } catch (e: JSONException) {
                            result.error("error", e.message, null)
                        }
                    }
                }
            }
            17 -> {
                val channel = payload as ChannelCall
                if (channel.second != null) {
                    val method = call.first as String
                    val args = call.second

                    // A JSONException not caught by an inner handler, such as from getString in
                    // Clipboard.setData, is reported here with a "JSON error:" prefix.
                    try {
                        when (method) {
                            "SystemChrome.restoreSystemUIOverlays" -> {
                                ((channel.second as ChannelDelegate).target as SystemUiController).restoreOverlays()
                                result.success(null)
                            }
                            "SystemChrome.setEnabledSystemUIMode" -> {
                                try {
                                    // Decoding failures surface as JSONException or
                                    // NoSuchFieldException, and both become an "error" result with
                                    // the exception message.
                                    val mode = ChannelCall.decodeUiMode(channel, args as String?)
                                    (channel.second as ChannelDelegate).setSystemUiMode(mode)
                                    result.success(null)
                                } catch (e2: JSONException) {
                                    result.error("error", e2.message, null)
                                } catch (e2: NoSuchFieldException) {
                                    result.error("error", e2.message, null)
                                }
                            }
                            "SystemChrome.setPreferredOrientations" -> {
                                try {
                                    // The decoded orientation value is assigned directly as the
                                    // activity's requestedOrientation.
                                    val orientation = ChannelCall.decodeOrientations(channel, args as JSONArray?)
                                    ((channel.second as ChannelDelegate).target as SystemUiController).activity.requestedOrientation = orientation
                                    result.success(null)
                                } catch (e3: JSONException) {
                                    result.error("error", e3.message, null)
                                } catch (e3: NoSuchFieldException) {
                                    result.error("error", e3.message, null)
                                }
                            }
                            "SystemChrome.setApplicationSwitcherDescription" -> {
                                try {
                                    val description = args as JSONObject?
                                    var color = description!!.getInt("primaryColor")
                                    if (color != 0) {
                                        color = color or -16777216
                                    }
                                    val label = description.getString("label")
                                    val activity = ((channel.second as ChannelDelegate).target as SystemUiController).activity
                                    // Before API 28 the deprecated TaskDescription constructor
                                    // taking label, icon and color is used; newer versions go
                                    // through TaskDescriptionCompat.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                        @Suppress("DEPRECATION")
                                        activity.setTaskDescription(ActivityManager.TaskDescription(label, null, color))
                                    } else {
                                        activity.setTaskDescription(TaskDescriptionCompat.create(color, label))
                                    }
                                    result.success(null)
                                } catch (e2: JSONException) {
                                    result.error("error", e2.message, null)
                                }
                            }
                            "SystemChrome.setEnabledSystemUIOverlays" -> {
                                try {
                                    // Overlays are decoded from a JSON array and handed to the
                                    // delegate, which applies them to the system UI.
                                    val overlays = ChannelCall.decodeOverlays(channel, args as JSONArray?)
                                    (channel.second as ChannelDelegate).setSystemUiOverlays(overlays)
                                    result.success(null)
                                } catch (e3: JSONException) {
                                    result.error("error", e3.message, null)
                                } catch (e3: NoSuchFieldException) {
                                    result.error("error", e3.message, null)
                                }
                            }
                            "SystemChrome.setSystemUIOverlayStyle" -> {
                                try {
                                    val style = ChannelCall.decodeOverlayStyle(channel, args as JSONObject?)
                                    ((channel.second as ChannelDelegate).target as SystemUiController).applyOverlayStyle(style)
                                    result.success(null)
                                } catch (e4: JSONException) {
                                    result.error("error", e4.message, null)
                                } catch (e4: NoSuchFieldException) {
                                    result.error("error", e4.message, null)
                                }
                            }
                            "SystemChrome.setSystemUIChangeListener" -> {
                                val controller = (channel.second as ChannelDelegate).target as SystemUiController
                                val decorView = controller.activity.window.decorView
                                @Suppress("DEPRECATION")
                                decorView.setOnSystemUiVisibilityChangeListener(UiVisibilityListener(controller, decorView))
                                result.success(null)
                            }
                            "SystemSound.play" -> {
                                val soundName: String? = args as String?
                                try {
                                    val systemSound = PlatformEnums.parseSoundType(soundName)
                                    val controller = (channel.second as ChannelDelegate).target as SystemUiController
                                    // Only sound type 1 plays anything, as a click on the decor
                                    // view; other recognized types still succeed without a sound.
                                    if (systemSound == 1) {
                                        controller.activity.window.decorView.playSoundEffect(SoundEffectConstants.CLICK)
                                    }
                                    result.success(null)
                                } catch (e: NoSuchFieldException) {
                                    result.error("error", e.message, null)
                                }
                            }
                            "HapticFeedback.vibrate" -> {
                                val feedbackName: String? = args as String?
                                try {
                                    // An unknown haptic name produces an "error" result before
                                    // vibrate is called; a recognized name is passed to the
                                    // delegate.
                                    val hapticFeedbackType = PlatformEnums.parseHapticType(feedbackName)
                                    (channel.second as ChannelDelegate).vibrate(hapticFeedbackType)
                                    result.success(null)
                                } catch (e2: NoSuchFieldException) {
                                    result.error("error", e2.message, null)
                                }
                            }
                            "Clipboard.getData" -> {
                                val formatName: String? = args as String?
                                var contentFormat: ClipboardFormat? = null
                                // A null format name means no format filter. An unknown name
                                // returns an error at once, without reading the clipboard.
                                if (formatName != null) {
                                    try {
                                        contentFormat = ClipboardFormat.fromValue(formatName)
                                    } catch (e: NoSuchFieldException) {
                                        result.error("error", "No such clipboard content format: $formatName", null)
                                        return
                                    }
                                }
                                val string = (channel.second as ChannelDelegate).getClipboardData(contentFormat)
                                // Text is wrapped as {"text": ...}; when nothing is read, the
                                // answer is success(null) rather than an empty object.
                                if (string != null) {
                                    val mapClipOut = JSONObject()
                                    mapClipOut.put("text", string)
                                    result.success(mapClipOut)
                                } else {
                                    result.success(null)
                                }
                            }
                            "Clipboard.hasStrings" -> {
                                val controller = (channel.second as ChannelDelegate).target as SystemUiController
                                val clipboardManager = controller.activity.getSystemService("clipboard") as ClipboardManager
                                var hasText = false
                                if (clipboardManager.hasPrimaryClip()) {
                                    val description = clipboardManager.primaryClipDescription
                                    if (description != null) {
                                        hasText = description.hasMimeType("text/*")
                                    }
                                }
                                val hasStringsMap = JSONObject()
                                hasStringsMap.put("value", hasText)
                                result.success(hasStringsMap)
                            }
                            "Clipboard.setData" -> {
                                // Replaces the primary clip with a plain-text clip. A missing
                                // "text" key throws and is answered by the outer JSON catch.
                                val str: String? = (args as JSONObject).getString("text")
                                val controller = (channel.second as ChannelDelegate).target as SystemUiController
                                val clipboardManager2 = controller.activity.getSystemService("clipboard") as ClipboardManager
                                val newData = ClipData.newPlainText("text label?", str)
                                clipboardManager2.setPrimaryClip(newData)
                                result.success(null)
                            }
                            "Share.invoke" -> {
                                val str2: String? = args as String?
                                val controller = (channel.second as ChannelDelegate).target as SystemUiController
                                // Opens the system chooser, with a null title, for an ACTION_SEND
                                // of plain text carrying the argument as EXTRA_TEXT.
                                val intent = Intent()
                                intent.action = "android.intent.action.SEND"
                                intent.type = "text/plain"
                                intent.putExtra("android.intent.extra.TEXT", str2)
                                controller.activity.startActivity(Intent.createChooser(intent, null))
                                result.success(null)
                            }
                            "SystemNavigator.pop" -> {
                                val controller = (channel.second as ChannelDelegate).target as SystemUiController
                                val lastFragmentOrActivity = controller.activity
                                // An activity implementing NavigationHost receives a back press
                                // through its dispatcher, so its own back handling runs; any other
                                // activity is finished directly.
                                if (lastFragmentOrActivity is NavigationHost) {
                                    lastFragmentOrActivity.backNavigation().dispatcher().onBackPressed()
                                } else {
                                    lastFragmentOrActivity.finish()
                                }
                                result.success(null)
                            }
                            "SystemNavigator.setFrameworkHandlesBack" -> {
                                // args must be a Boolean. When the controller has no backHandler,
                                // the call does nothing and still reports success.
                                val handlesBack = args as Boolean
                                val backHandler = ((channel.second as ChannelDelegate).target as SystemUiController).backHandler
                                backHandler?.setFrameworkHandlesBack(handlesBack)
                                result.success(null)
                            }
                            else -> result.notImplemented()
                        }
                    } catch (exception: JSONException) {
                        result.error("error", "JSON error: ${exception.message}", null)
                    }
                }
            }
            else -> {
                // Platform-view calls: each delegate call sits in a try that turns an
                // IllegalStateException into an "error" result carrying the full stack trace.
                val channel = payload as ChannelCall
                val delegate = channel.second as ChannelDelegate?
                if (delegate != null) {
                    val method = call.first as String
                    val args = call.second
                    when (method) {
                        "create" -> {
                            val jsCreateMap = args as Map<*, *>
                            var byteBuffer: ByteBuffer? = null
                            if (jsCreateMap.containsKey("params")) {
                                // params is optional; when present, its byte array is wrapped
                                // without copying.
                                byteBuffer = ByteBuffer.wrap((jsCreateMap["params"] as ByteArray?)!!)
                            }
                            try {
                                // Only id, viewType, direction and params come from the map; the
                                // four doubles and the int after direction are fixed at 0. id and
                                // direction must be Ints, and they are unwrapped with !! inside
                                // the try.
                                val createViewMessage = ViewCreationRequest(
                                    (jsCreateMap["id"] as Int?)!!, jsCreateMap["viewType"] as String?, 0.0,
                                    0.0, 0.0, 0.0,
                                    (jsCreateMap["direction"] as Int?)!!,
                                    0,
                                    byteBuffer
                                )
                                (channel.second as ChannelDelegate).createView(createViewMessage)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }
                        "dispose" -> {
                            val disposeMap = args as Map<*, *>
                            try {
                                (channel.second as ChannelDelegate).disposeView((disposeMap["id"] as Int?)!!)
                                result.success(null)
                            } catch (e2: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e2), null)
                            }
                        }
                        "touch" -> {
                            // The touch arrives as a positional list of at least 16 entries. Index
                            // 1 and 2 may be any Number, 5 and 6 pass through untyped, 9 and 10
                            // are Doubles narrowed to Float, and 15 is any Number widened to Long.
                            val touchList = args as List<*>
                            val t =
                                PlatformTouch(
                                    (touchList[0] as Int?)!!, touchList[1] as Number?, touchList[2] as Number?,
                                    (touchList[3] as Int?)!!, (touchList[4] as Int?)!!, touchList[5],
                                    touchList[6], (touchList[7] as Int?)!!, (touchList[8] as Int?)!!,
                                    (touchList[9] as Double?)!!.toFloat(), (touchList[10] as Double?)!!.toFloat(),
                                    (touchList[11] as Int?)!!, (touchList[12] as Int?)!!, (touchList[13] as Int?)!!,
                                    (touchList[14] as Int?)!!, (touchList[15] as Number?)!!.toLong()
                                )
                            try {
                                (channel.second as ChannelDelegate).onTouch(t)
                                result.success(null)
                            } catch (e3: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e3), null)
                            }
                        }
                        "setDirection" -> {
                            val directionMap = args as Map<*, *>
                            try {
                                (channel.second as ChannelDelegate).setDirection((directionMap["id"] as Int?)!!, (directionMap["direction"] as Int?)!!)
                                result.success(null)
                            } catch (e4: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e4), null)
                            }
                        }
                        "clearFocus" -> {
                            val viewId = args as Int?
                            try {
                                (channel.second as ChannelDelegate).clearFocus(viewId!!)
                                result.success(null)
                            } catch (e5: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e5), null)
                            }
                        }
                        "isSurfaceControlEnabled" -> {
                            // Answers false when the controller holds no FlutterJNI reference.
                            result.success((delegate.target as ViewsController).flutterJni?.IsSurfaceControlEnabled() ?: false)
                        }
                        else -> result.notImplemented()
                    }
                }
            }
        }
    }

    override fun scheduleFrame() {
        (this.payload as SurfaceProducer).scheduleFrame()
    }

    // Runs the stored block against a collector bound to the caller's context.
    override suspend fun collect(collector: ValueCollector) {
        // Payload must be a suspend block taking a CheckedCollector, stored when the instance was
        // built; the wrapper carries the caller's coroutine context.
        val safeCollector = CheckedCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (payload as suspend (CheckedCollector) -> Unit).invoke(safeCollector)
        } finally {
            // Runs whether the block returns, throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * Writes entries as key=value pairs joined by the joiner's separator, with none before the
     * first pair or after the last. Two entries with separator "&" give K1=V1&K2=V2, each side
     * rendered by EntryJoiner.toText. An empty iterator appends nothing, and the joiner is only
     * read from the second entry on.
     */
    @Throws(IOException::class)
    fun appendQueryEntries(b: StringBuilder?, it: Iterator<MutableMap.MutableEntry<out Any?, out Any?>?>?) {
        val joiner = payload as EntryJoiner?
        if (it!!.hasNext()) {
            val entry = it.next()!!
            b!!.append(EntryJoiner.toText(entry.key))
            b.append("=")
            b.append(EntryJoiner.toText(entry.value))
            while (it.hasNext()) {
                b.append(joiner!!.separator)
                val next = it.next()!!
                b.append(EntryJoiner.toText(next.key))
                b.append("=")
                b.append(EntryJoiner.toText(next.value))
            }
        }
    }

    /**
     * Removes every stored sign-in preference while holding the storage's lock. apply empties the
     * in-memory preferences at once and writes the change to disk asynchronously.
     */
    @Synchronized
    fun clearPreferences() {
        val storage = this.payload as SignInStorage?
        storage!!.lock.withLock {
            storage.preferences.edit().clear().apply()
        }
    }

    /**
     * Asks the renderer of the DisplayHost payload to invalidate, which schedules a redraw instead
     * of drawing synchronously.
     */
    fun refreshDisplay() {
        val renderer = (payload as DisplayHost).renderer
        renderer.invalidate()
    }

    /**
     * Sets only the kind; payload stays null until something assigns the public field.
     */
    constructor(i: Int) {
        this.kind = i
    }

    /**
     * Builds a kind-1 instance whose payload is a CompositeInfoFactory holding the generated
     * factory first and then a second factory. The second is the descriptor-based factory obtained
     * through reflection, or emptyFactory when that lookup throws any exception, including when
     * the class is absent.
     */
    constructor()  {
        this.kind = 1
        val factory: ProtoInfoFactory = try {
            Class.forName("androidx.datastore.preferences.protobuf.DescriptorMessageInfoFactory").getDeclaredMethod("getInstance").invoke(null) as ProtoInfoFactory
        } catch (e: Exception) {
            emptyFactory
        }
        val tfs = arrayOf<ProtoInfoFactory>(SimpleInfoFactory.generated, factory)
        val composite = CompositeInfoFactory()
        composite.factories = tfs
        this.payload = composite
    }

    /**
     * Works only through reflection. It builds a dynamic proxy implementing Consumer that is
     * backed by ConsumerInvocationHandler, then registers it through the component's
     * addWindowLayoutInfoListener(Activity, Consumer). It returns a subscription holding the
     * matching remove method, the component and that same proxy, so the exact registered instance
     * can be removed later. A missing method surfaces as NoSuchMethodException from getMethod.
     */
    fun registerWindowLayoutListener(component: Any?, valueType: ConsumedType?, activity: Activity?, consumer: ConsumerCallback?): ListenerSubscription {
        val classLoader = payload as ClassLoader?
        val handler = ConsumerInvocationHandler(valueType, consumer)
        // The Consumer interface is resolved through the payload class loader, and that same Class
        // is used both for the proxy and for both getMethod lookups, so the proxy matches the
        // listener method's parameter type.
        val consumerClass = classLoader!!.loadClass("java.util.function.Consumer")
        val newProxyInstance = Proxy.newProxyInstance(classLoader, arrayOf(consumerClass), handler)
        val javaClass = component!!.javaClass
        val method = javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClass)
        method.invoke(component, activity, newProxyInstance)
        return ListenerSubscription(component.javaClass.getMethod("removeWindowLayoutInfoListener", consumerClass), component, newProxyInstance)
    }
}
