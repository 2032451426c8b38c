/*
 * Holds two objects and turns credential replies into what the channels send: JSON text becomes
 * maps and lists, and a failure becomes a ChannelError.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

/** A pair of two objects. */
class PairHolder(@JvmField val first: Any?, @JvmField val second: Any?) {
    companion object {
        /** JSON text to the value sent to Dart; bad JSON throws JSONException. */
        fun parseResponse(json: String): Any? {
            // Objects become maps (key order kept), arrays lists, and JSON null null.
            fun convert(v: Any?): Any? = when (v) {
                is JSONObject -> v.keys().asSequence().associateWith { convert(v.get(it)) }
                is JSONArray -> List(v.length()) { convert(v.get(it)) }
                JSONObject.NULL -> null
                else -> v
            }
            // The top level must be a JSON object; any other JSON text throws JSONException.
            return convert(JSONObject(json))
        }

        fun toError(failure: CredentialFailure): ChannelError = ChannelError(failure.type, failure.message, null)
    }
}
