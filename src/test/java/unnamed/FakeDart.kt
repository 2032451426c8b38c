/*
 * In init, FakeDart registers itself as the JNI's Dart side, so it must be built after the
 * activity is set up. Messages the app sends are kept in received, and replies are stored by id.
 * call expects its reply to arrive during sendFromDart and takes it out of the map at once.
 * result's !! throws on a notImplemented reply. callsOn decodes duplicates so each stored buffer
 * keeps its position and can be decoded again.
 */
package unnamed

import io.flutter.embedding.engine.FlutterJNI
import java.nio.ByteBuffer

/** Plays Dart through the engine stand-in: calls the app's channels and keeps what the app sends. */
class FakeDart(private val jni: FlutterJNI) : FlutterJNI.DartSide {
    val received = ArrayList<Pair<String, ByteBuffer?>>()
    private val replies = HashMap<Int, ByteBuffer?>()
    private var nextReplyId = 1

    init {
        jni.dart = this
    }

    override fun onMessage(channel: String, message: ByteBuffer?, replyId: Int) {
        received.add(channel to message)
    }

    override fun onReply(replyId: Int, reply: ByteBuffer?) {
        replies[replyId] = reply
    }

    /** The raw reply to a call from Dart: null means notImplemented. */
    fun call(channel: String, codec: MethodCodec, method: String, args: Any? = null): ByteBuffer? {
        val replyId = nextReplyId++
        jni.sendFromDart(channel, codec.encodeMethodCall(ChannelCall(method, args)), replyId)
        return replies.remove(replyId)
    }

    /** The success value of a call from Dart; an error reply throws [ChannelError]. */
    fun result(channel: String, codec: MethodCodec, method: String, args: Any? = null): Any? =
        codec.decodeEnvelope(call(channel, codec, method, args)!!)

    /** The method calls the app sent to Dart on [channel]. */
    fun callsOn(channel: String, codec: MethodCodec): List<ChannelCall> =
        received.filter { it.first == channel }.map { codec.decodeMethodCall(it.second!!.duplicate()) }
}
