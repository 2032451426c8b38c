/*
 * Tests PlatformChannelHandler, one class whose kind number and payload decide its role: shared
 * sign-in storage, a one-way remote service call, token and task callbacks, credential replies to
 * Dart and a web-auth launcher. Replies records each answer Dart would get as a list whose first
 * entry is "ok", the error code or "none".
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.remote.RemoteServiceBinder
import com.linusu.flutter_web_auth_2.AuthenticationManagementActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HandlerRolesTest {
    /** Dart's side of one credential call: what reached it, as a list. */
    class Replies : CallResult {
        val got = ArrayList<List<Any?>>()
        override fun success(result: Any?) { got.add(listOf("ok", result)) }
        override fun error(code: String, message: String?, details: Any?) { got.add(listOf(code, message, details)) }
        override fun notImplemented() { got.add(listOf("none")) }
    }

    @Test
    fun signInStorageLoadsParsesAndClears() {
        val app = RuntimeEnvironment.getApplication()
        // Clearing the static instance makes getInstance build a new one, and the next assertion
        // shows that a call made from an activity returns that same instance.
        PlatformChannelHandler.instance = null
        val shared = PlatformChannelHandler.getInstance(app)
        assertSame(shared, PlatformChannelHandler.getInstance(Robolectric.buildActivity(android.app.Activity::class.java).get()))
        // The shared instance is kind 0, and its payload is SignInStorage.
        assertEquals(0, shared.kind)
        val storage = shared.payload as SignInStorage
        val key = SignInStorage.prefixedKey("googleSignInOptions", "acc")
        // A valid serialized options string and a corrupt one are both stored, and building a new
        // kind-0 handler must not throw on either and must reuse the same storage.
        for (options in listOf(GoogleSignInOptions.DEFAULT_SIGN_IN.zaf(), "{corrupt")) {
            // commit writes synchronously, so the constructor on the next line reads these values.
            storage.preferences.edit().putString("defaultGoogleSignInAccount", "acc").putString(key, options).commit()
            assertSame(storage, PlatformChannelHandler(app, 0).payload)
        }
        // Clearing removes both the prefixed options key and the account key.
        shared.clearPreferences()
        assertNull(storage.getValue(key))
        assertNull(storage.getValue("defaultGoogleSignInAccount"))
    }

    @Test
    fun remoteCallSendsTokenAndRequestThenCompletes() {
        val binder = RemoteServiceBinder("svc", ServiceRequest.CREATOR)
        val client = ServiceClient(ServiceProxy(binder, "svc"))
        val source = TaskSource()
        PlatformChannelHandler(ServiceRequest(Bundle().apply { putString("k", "v") }), 3).accept(client, source)
        // The proxy binder recorded transaction code 1 and flags 1, which is IBinder.FLAG_ONEWAY.
        assertEquals(listOf(1, 1), listOf(binder.code, binder.flags))
        assertEquals("v", (binder.request as ServiceRequest).data!!.getString("k"))
        // After the transaction, the task is done with a null result.
        assertTrue(source.task.isDone)
        assertNull(source.task.result)
        // A null request is written as the 0 marker alone, so the binder reads back no request.
        PlatformChannelHandler(null, 3).accept(client, TaskSource())
        assertNull(binder.request)

        var sent: Parcel? = null
        // This binder throws RemoteException from onTransact; the exception reaches the caller,
        // and the task is never marked done.
        val failing = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                sent = data
                throw RemoteException("down")
            }
        }
        val unset = TaskSource()
        val thrown = runCatching { PlatformChannelHandler(null, 3).accept(ServiceClient(ServiceProxy(failing, "svc")), unset) }
        assertTrue(thrown.exceptionOrNull() is RemoteException)
        assertFalse(unset.task.isDone)
        assertSame(sent, Parcel.obtain()) // recycled back to the pool
    }

    @Test
    fun tokenAndTaskCallbacks() {
        val seen = ArrayList<Any>()
        val listener = object : TokenListener {
            override fun onToken(token: String) { seen.add(token) }
            override fun onError(e: Exception) { seen.add(e) }
        }
        // For kind 9, onSuccess delivers the value to onToken, and handleException goes through
        // TokenCallback.onError, in that order.
        val tokens = PlatformChannelHandler(TokenRequest(TokenCallback(listener)), 9)
        val failure = Exception("no")
        tokens.onSuccess("tok")
        tokens.handleException(failure)
        assertEquals(listOf("tok", failure), seen)

        val source = TaskSource()
        // For kind 4, the payload is the TaskWrapper, and onSuccess marks it done.
        PlatformChannelHandler(source.task, 4).onSuccess(null)
        assertTrue(source.task.isDone)
    }

    @Test
    fun credentialResultsReplyToDart() {
        val r = Replies()
        // Both handlers share one Replies, so got holds the replies from all eight calls in call
        // order.
        val key = PlatformChannelHandler(ReplyHandler(r), 14)
        val other = PlatformChannelHandler(ReplyHandler(r), 15)
        // Kind 14 parses a public-key credential's JSON into a map, keeping the nested list and
        // its null.
        key.onResult(CredentialResponse(PublicKeyResult("{\"id\":\"x\",\"n\":[1,null]}")))
        // Unparsable JSON replies with code "error" and logs the raw text under MessageHandler.
        key.onResult(CredentialResponse(PublicKeyResult("{bad")))
        // A non-public-key credential sent to kind 14 gets an error naming its actual class.
        key.onResult(CredentialResponse("pwd"))
        other.onResult(CredentialResponse("pwd"))
        // The failure's type and message become the error code and message, with null details.
        key.handleResult(CredentialFailure("cancelled", "user left"))
        // For kind 15, unsupported-credential and missing-provider errors reply as success with
        // null, while any other error gets its code prefixed with "android-unhandled: " and keeps
        // its message and details.
        other.handleResult(UnsupportedCredentialError("u", null, null))
        other.handleResult(MissingProviderError("p", null, null))
        other.handleResult(CredentialError("boom", "m", "d"))
        assertEquals(listOf("ok", mapOf("id" to "x", "n" to listOf(1, null))), r.got[0])
        assertEquals("error", r.got[1][0])
        assertTrue(ShadowLog.getLogsForTag("MessageHandler").any { it.msg == "Error parsing response: {bad" })
        assertEquals(listOf("error", "Credential is of type java.lang.String, but should be of type PublicKeyCredential", null), r.got[2])
        assertEquals(listOf("ok", null), r.got[3])
        assertEquals(listOf("cancelled", "user left", null), r.got[4])
        assertEquals(listOf(listOf("ok", null), listOf("ok", null), listOf("android-unhandled: boom", "m", "d")), r.got.subList(5, 8))
    }

    @Test
    fun webAuthStartsStoredIntentWithUriAndOptions() {
        val activity = Robolectric.buildActivity(AuthenticationManagementActivity::class.java).create().get()
        val stored = Intent(Intent.ACTION_VIEW)
        val options = Bundle().apply { putString("anim", "fade") }
        // For kind 20, the payload pairs the intent to start with a Bundle of launch options.
        val launcher = PlatformChannelHandler(PairHolder(stored, options), 20)
        val launches = listOf<(Uri) -> Unit>(
            { launcher.launchIntentWithData(activity, AuthOptions(), it, "u") },
            { launcher.launchIntentWithDataAndType(activity, AuthOptions(), it, "u", "app") })
        // Both launch methods must start an activity for result with action VIEW, the given URI as
        // data and the stored bundle as its options.
        for ((i, launch) in launches.withIndex()) {
            val uri = Uri.parse("https://auth.example/$i")
            launch(uri)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(listOf(Intent.ACTION_VIEW, uri), listOf(started.intent.action, started.intent.data))
            assertEquals("fade", started.options.getString("anim"))
        }
        // The intent property returns the stored object itself, not a copy.
        assertSame(stored, launcher.intent)
    }
}
