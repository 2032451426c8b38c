/*
 * Carries credential outcomes back to Dart. ReplyHandler turns a value, a completion or a
 * Throwable into one CallResult reply. The small classes hold a credential, a response JSON text,
 * or a failure's type and message.
 */
package unnamed

interface ResponseCallback {
    fun onResult(response: Any?)
    fun handleResult(reason: Any?)
}

/** Sends a credential call's outcome to Dart through [result]. */
class ReplyHandler(private val result: CallResult) {
    fun succeed(v: Any?) {
        result.success(v)
    }

    /** A [ChannelError] keeps its code, message and details; anything else is "error" and its message. */
    fun fail(t: Throwable) {
        // Only a ChannelError keeps its own code; every other Throwable, a CredentialError
        // included, is sent with code error.
        if (t is ChannelError) result.error(t.code, t.message, t.details) else result.error("error", t.message, null)
    }

    fun complete() {
        result.success(null)
    }
}

class CredentialResponse(val credential: Any)

class PublicKeyResult(val responseJson: String)

class CredentialFailure(val type: String, val message: String?)

open class CredentialError(val type: String, message: String?, val details: Any?) : Exception(message)

class UnsupportedCredentialError(type: String, message: String?, details: Any?) : CredentialError(type, message, details)

class MissingProviderError(type: String, message: String?, details: Any?) : CredentialError(type, message, details)
