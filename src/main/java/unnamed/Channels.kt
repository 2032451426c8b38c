/*
 * Defines the contracts between the app and Dart and binds them to a Messenger through
 * PlatformChannel. An incoming message is decoded by the channel's codec into a ChannelCall and
 * passed to a MethodCallHandler or an EventStreamHandler. The CallResult or EventEmitter it
 * receives encodes the answer, either through the reply function or as a new send. invokeMethod
 * runs the reverse path, decoding Dart's reply envelope into success, error or notImplemented.
 * Both handler setters register under the channel name, so with DartMessageExecutor, which keeps
 * one handler per name, the later setter replaces the earlier.
 */
package unnamed

import java.nio.ByteBuffer

/** Marker listed by the many-role classes; it has no member of its own. */
interface ListenerContract

interface MethodCallHandler {
    fun onMethodCall(call: ChannelCall, result: CallResult)
}

/** The answer to one method call. */
interface CallResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

/** Sends events to Dart on an event channel. */
interface EventEmitter {
    fun success(event: Any?)
}

interface EventStreamHandler {
    fun setListener(emitter: EventEmitter?)
    fun onCancel()
}

interface EventSource {
    var sink: EventEmitter?
}

/** Binary messages on named channels between the app and Dart. */
interface Messenger {
    fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?)
    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?)
}

/** Encodes method calls and their reply envelopes. */
interface MethodCodec {
    fun encodeMethodCall(call: ChannelCall): ByteBuffer
    fun decodeMethodCall(message: ByteBuffer): ChannelCall
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer
    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer
    /** The success value, or a [ChannelError] thrown for an error envelope. */
    fun decodeEnvelope(envelope: ByteBuffer): Any?
}

/** A method channel on [messenger]: calls and replies are encoded with [codec]. */
class PlatformChannel(val messenger: Messenger, val name: String, val codec: MethodCodec) {
    /**
     * A null handler unregisters the channel. Each message is decoded before the handler runs, so
     * a null message throws at !!. notImplemented replies with null, which invokeMethod reads back
     * as notImplemented.
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, if (handler == null) null else { message: ByteBuffer?, reply: (ByteBuffer?) -> Unit ->
            handler.onMethodCall(codec.decodeMethodCall(message!!), object : CallResult {
                override fun success(result: Any?) = reply(codec.encodeSuccessEnvelope(result))
                override fun error(code: String, message: String?, details: Any?) = reply(codec.encodeErrorEnvelope(code, message, details))
                override fun notImplemented() = reply(null)
            })
        })
    }

    /** Dart's "listen" hands the handler an emitter that sends events on this channel; "cancel" ends it. */
    fun setStreamHandler(handler: EventStreamHandler?) {
        // Any method other than listen or cancel gets a null reply. Every listen builds a fresh
        // emitter and hands it to the handler.
        messenger.setMessageHandler(name, if (handler == null) null else { message: ByteBuffer?, reply: (ByteBuffer?) -> Unit ->
            when (codec.decodeMethodCall(message!!).first) {
                "listen" -> {
                    handler.setListener(object : EventEmitter {
                        // Events go out as success envelopes under the same channel name, with no
                        // reply function, so no answer to them is awaited.
                        override fun success(event: Any?) = messenger.send(name, codec.encodeSuccessEnvelope(event), null)
                    })
                    reply(codec.encodeSuccessEnvelope(null))
                }
                "cancel" -> {
                    handler.onCancel()
                    reply(codec.encodeSuccessEnvelope(null))
                }
                else -> reply(null)
            }
        })
    }

    /**
     * With a null callback, send gets no reply function and the reply is not awaited at all.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: CallResult?) {
        messenger.send(name, codec.encodeMethodCall(ChannelCall(method, arguments)), if (callback == null) null else { reply: ByteBuffer? ->
            if (reply == null) {
                callback.notImplemented()
            } else {
                try {
                    callback.success(codec.decodeEnvelope(reply))
                } catch (e: ChannelError) {
                    callback.error(e.code, e.message, e.details)
                }
            }
        })
    }
}

/** A method channel to Dart with the standard codec. */
class HostChannel(messenger: Messenger, name: String, @JvmField val kind: Int) {
    /**
     * Always the single shared binary codec instance; kind is kept only as a field.
     */
    private val channel = PlatformChannel(messenger, name, BackGestureCodec.INSTANCE)

    fun setHandler(handler: MethodCallHandler?) = channel.setMethodCallHandler(handler)

    fun invoke(method: String, arguments: Any?, callback: CallResult?) = channel.invokeMethod(method, arguments, callback)
}

/** Kind 19 answers each call with notImplemented; kind 23 sets and clears its [EventSource]'s sink. */
class HandlerAdapter(@JvmField val payload: Any?, @JvmField val kind: Int) : ListenerContract, MethodCallHandler, EventStreamHandler {
    /**
     * Every call gets notImplemented, whatever its method and whatever the kind.
     */
    override fun onMethodCall(call: ChannelCall, result: CallResult) = result.notImplemented()

    /**
     * payload must be an EventSource; any other payload throws ClassCastException here rather than
     * at construction.
     */
    override fun setListener(emitter: EventEmitter?) {
        (payload as EventSource).sink = emitter
    }

    /**
     * Setting the sink to null detaches the emitter that listen stored.
     */
    override fun onCancel() {
        (payload as EventSource).sink = null
    }
}

/** An error that goes back to Dart as its code, message and details. */
class ChannelError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Exception(message)
