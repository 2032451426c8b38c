/*
 * Implements the two method codecs the channels use: a JSON codec over UTF-8 text and the standard
 * binary codec. Both write a ChannelCall's first and second as a call message and wrap replies in
 * a success or error envelope. On decoding, both throw ChannelError for an error envelope, so
 * PlatformChannel.invokeMethod can route it to CallResult.error. The binary codec writes into a
 * ByteArrayOutputStream and reads from a little-endian ByteBuffer, moving the buffer's position as
 * it goes, so one decode consumes the buffer.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/** Kind 21 answers each back-gesture call with success(null). */
class CodecSupport(@JvmField val kind: Int) : MethodCallHandler {
    /**
     * Every call succeeds with null, whatever its method or arguments.
     */
    override fun onMethodCall(call: ChannelCall, result: CallResult) = result.success(null)

    companion object {
        /**
         * The JSON method codec: a call is {"method", "args"}, a success reply [result] and an
         * error reply [code, message, details]. Arguments arrive as JSONObject / JSONArray.
         */
        @JvmField
        val jsonCodec: MethodCodec = object : MethodCodec {
            // JSONObject.wrap turns lists and maps into JSONArray and JSONObject, and null into
            // JSON null, so the args key is always written.
            override fun encodeMethodCall(call: ChannelCall) =
                utf8(JSONObject().put("method", call.first).put("args", JSONObject.wrap(call.second)))

            override fun decodeMethodCall(message: ByteBuffer): ChannelCall {
                val json = JSONObject(text(message))
                // Missing args and JSON-null args both become a null second value; a missing
                // method throws JSONException.
                return ChannelCall(json.getString("method"), json.opt("args").takeUnless { it == JSONObject.NULL })
            }

            override fun encodeSuccessEnvelope(result: Any?) = utf8(JSONArray().put(JSONObject.wrap(result)))

            override fun encodeErrorEnvelope(code: String, message: String?, details: Any?) =
                utf8(JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)))

            override fun decodeEnvelope(envelope: ByteBuffer): Any? {
                val array = JSONArray(text(envelope))
                // A one-element array is a success, and any other length is read as [code,
                // message, details]. Example: [5] returns 5, while ["bad", null, null] throws
                // ChannelError with code bad and a null message.
                if (array.length() == 1) return array.opt(0).takeUnless { it == JSONObject.NULL }
                throw ChannelError(array.getString(0), array.opt(1) as? String, array.opt(2).takeUnless { it == JSONObject.NULL })
            }

            // Kotlin's toByteArray encodes as UTF-8, the same charset that text decodes with.
            private fun utf8(json: Any) = ByteBuffer.wrap(json.toString().toByteArray())

            private fun text(message: ByteBuffer): String {
                // Copies from the buffer's position to its limit and leaves the position at the
                // end.
                val bytes = ByteArray(message.remaining())
                message.get(bytes)
                return String(bytes)
            }
        }
    }
}

/**
 * The standard binary method codec: null, Boolean, Int, Long, Double (and Float, sent as Double),
 * String, ByteArray, List and Map, little-endian, sizes in 1, 3 or 5 bytes, doubles aligned to 8.
 */
class BackGestureCodec : MethodCodec {
    /**
     * The method and then the arguments are written as two tagged values, with no envelope byte in
     * front.
     */
    override fun encodeMethodCall(call: ChannelCall) = encode {
        writeValue(it, call.first)
        writeValue(it, call.second)
    }

    override fun decodeMethodCall(message: ByteBuffer): ChannelCall {
        // order changes the caller's buffer itself and returns that same buffer.
        val buffer = message.order(ByteOrder.LITTLE_ENDIAN)
        val method = readValue(buffer)
        return ChannelCall(method, readValue(buffer))
    }

    override fun encodeSuccessEnvelope(result: Any?) = encode {
        // Byte 0 marks success, and decodeEnvelope checks only this first byte.
        it.write(0)
        writeValue(it, result)
    }

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?) = encode {
        // Byte 1 marks an error; the code, message and details follow as three tagged values.
        it.write(1)
        writeValue(it, code)
        writeValue(it, message)
        writeValue(it, details)
    }

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val buffer = envelope.order(ByteOrder.LITTLE_ENDIAN)
        // Any first byte other than 0 is read as an error, and its code must decode as a String or
        // the cast throws.
        if (buffer.get().toInt() == 0) return readValue(buffer)
        throw ChannelError(readValue(buffer) as String, readValue(buffer) as String?, readValue(buffer))
    }

    private fun encode(body: (ByteArrayOutputStream) -> Unit): ByteBuffer {
        val out = ByteArrayOutputStream()
        body(out)
        return ByteBuffer.wrap(out.toByteArray())
    }

    /**
     * Each value starts with one type byte. true and false are matched before the numeric cases,
     * and Short and Byte widen to the 4-byte int. Example: listOf(1, "a") becomes 12, 2, then 3
     * followed by 01 00 00 00, then 7, 1 and the one byte of the text. Any type not listed throws
     * IllegalArgumentException, which fails the whole encode.
     */
    private fun writeValue(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> out.write(0)
            true -> out.write(1)
            false -> out.write(2)
            is Int, is Short, is Byte -> {
                out.write(3)
                writeLittleEndian(out, (value as Number).toLong(), 4)
            }
            is Long -> {
                out.write(4)
                writeLittleEndian(out, value, 8)
            }
            is Double, is Float -> {
                out.write(6)
                // Pads with zeros until the message length is a multiple of 8. readValue skips to
                // the same offset by counting from the start of the buffer.
                while (out.size() % 8 != 0) out.write(0)
                writeLittleEndian(out, java.lang.Double.doubleToLongBits((value as Number).toDouble()), 8)
            }
            is String -> {
                out.write(7)
                writeBytes(out, value.toByteArray())
            }
            is ByteArray -> {
                out.write(8)
                writeBytes(out, value)
            }
            is List<*> -> {
                out.write(12)
                writeSize(out, value.size)
                for (item in value) writeValue(out, item)
            }
            is Map<*, *> -> {
                out.write(13)
                writeSize(out, value.size)
                for ((key, item) in value) {
                    writeValue(out, key)
                    writeValue(out, item)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun writeLittleEndian(out: ByteArrayOutputStream, value: Long, bytes: Int) {
        // Writes the lowest byte first and keeps only the lowest 8 × bytes bits. Example: 258
        // written in 2 bytes gives 02 01.
        for (i in 0 until bytes) out.write((value shr (8 * i)).toInt() and 0xff)
    }

    /**
     * Sizes below 254 take one byte. Sizes up to 65535 take a 254 marker and 2 bytes, and larger
     * sizes a 255 marker and 4 bytes. Example: 300 is written as 254, 44, 1.
     */
    private fun writeSize(out: ByteArrayOutputStream, size: Int) {
        when {
            size < 254 -> out.write(size)
            size <= 0xffff -> {
                out.write(254)
                writeLittleEndian(out, size.toLong(), 2)
            }
            else -> {
                out.write(255)
                writeLittleEndian(out, size.toLong(), 4)
            }
        }
    }

    private fun writeBytes(out: ByteArrayOutputStream, bytes: ByteArray) {
        writeSize(out, bytes.size)
        out.write(bytes)
    }

    /**
     * Only the type bytes that writeValue produces are read; any other type byte throws
     * IllegalArgumentException. Ints, longs and doubles use the little-endian order the caller set
     * on the buffer.
     */
    private fun readValue(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        6 -> {
            // Skips the zero padding that writeValue wrote before the double.
            while (buffer.position() % 8 != 0) buffer.get()
            buffer.double
        }
        7 -> String(readBytes(buffer))
        8 -> readBytes(buffer)
        // Items are read in order, and nested lists and maps are read recursively.
        12 -> ArrayList<Any?>().apply { repeat(readSize(buffer)) { add(readValue(buffer)) } }
        // A HashMap does not keep the order in which entries were written, and a repeated key
        // keeps its last value.
        13 -> HashMap<Any?, Any?>().apply {
            repeat(readSize(buffer)) {
                val key = readValue(buffer)
                put(key, readValue(buffer))
            }
        }
        else -> throw IllegalArgumentException("Message corrupted, type $type")
    }

    /**
     * The marker byte is masked so that 254 and 255 read as markers, not as negative sizes; the
     * 2-byte size is masked the same way.
     */
    private fun readSize(buffer: ByteBuffer): Int = when (val first = buffer.get().toInt() and 0xff) {
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> first
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray {
        val bytes = ByteArray(readSize(buffer))
        buffer.get(bytes)
        return bytes
    }

    companion object {
        /**
         * The codec holds no fields, so this one instance serves HostChannel and the platform
         * views channel alike.
         */
        @JvmField
        val INSTANCE = BackGestureCodec()
    }
}

/** The video events' codec is the standard one. */
typealias VideoEventCodec = BackGestureCodec
