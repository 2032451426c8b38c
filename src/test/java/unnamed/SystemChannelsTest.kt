/*
 * Drives MainActivity's platform channels as Dart would, sending calls through FakeDart over the
 * activity's FlutterJNI. Each test then checks both the replies and the visible effects on the
 * window, task, clipboard, intents and views. The flutter/platform and flutter/localization
 * channels use the JSON codec, while platform_views and backgesture use BackGestureCodec. A
 * ViewRootImpl shadow catches sound effects, and each test gets a freshly set up activity.
 */
package unnamed

import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import com.dratano.app.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemChannelsTest.SoundShadow::class])
class SystemChannelsTest {
    /** Keeps the sound effects the window plays. */
    @Implements(value = ViewRootImpl::class, isInAndroidSdk = false)
    class SoundShadow : ShadowViewRootImpl() {
        /**
         * Records the effect id instead of playing it, so the test can read which sound was
         * requested.
         */
        @Implementation
        override fun playSoundEffect(effectId: Int) {
            sounds.add(effectId)
        }

        companion object {
            /**
             * Kept in the companion, so one list gathers effects from every shadow instance; the
             * platform test expects exactly one entry.
             */
            val sounds = ArrayList<Int>()
        }
    }

    /**
     * setup() runs the activity through create, start and resume, so its window and decor view
     * exist.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = FakeDart(activity.binding.flutterJni)
    private val json = CodecSupport.jsonCodec
    private val std = BackGestureCodec.INSTANCE

    /** The error reply to a call from Dart. */
    private fun failsOn(channel: String, codec: MethodCodec, method: String, args: Any?) =
        runCatching { dart.result(channel, codec, method, args) }.exceptionOrNull() as ChannelError

    @Test
    fun platform() {
        fun p(method: String, args: Any? = null) = dart.result("flutter/platform", json, method, args)
        val decor = activity.window.decorView
        p("SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersiveSticky")
        assertTrue(decor.systemUiVisibility and SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        // Clears the flags, so the restore call has to reapply the last mode by itself.
        decor.systemUiVisibility = 0
        p("SystemChrome.restoreSystemUIOverlays")
        assertTrue(decor.systemUiVisibility and SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        p("SystemChrome.setEnabledSystemUIOverlays", JSONArray().put("SystemUiOverlay.top"))
        // With only the top overlay enabled, the status bar stays and the navigation bar is
        // hidden.
        assertEquals(SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.systemUiVisibility and (SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION))
        p("SystemChrome.setPreferredOrientations", JSONArray().put("DeviceOrientation.landscapeLeft"))
        // 0 is SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(0, activity.requestedOrientation)
        p("SystemChrome.setApplicationSwitcherDescription", JSONObject().put("label", "Plans").put("primaryColor", 0x2196F3))
        val task = ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription")
        assertEquals("Plans", task.label)
        // The primaryColor was sent without alpha, and the task gets it fully opaque as
        // 0xFF2196F3.
        assertEquals(0xFF2196F3.toInt(), task.primaryColor)
        p("SystemChrome.setSystemUIOverlayStyle", JSONObject().put("statusBarColor", 0xFF112233.toInt()).put("statusBarIconBrightness", "Brightness.dark"))
        assertEquals(0xFF112233.toInt(), activity.window.statusBarColor)
        // Dark icons were asked for, which is what the LIGHT_STATUS_BAR flag means.
        assertTrue(decor.systemUiVisibility and SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        p("SystemChrome.setSystemUIChangeListener")
        decor.dispatchSystemUiVisibilityChanged(SYSTEM_UI_FLAG_FULLSCREEN)
        // Runs whatever the change queued on the main looper before checking what Dart received.
        shadowOf(Looper.getMainLooper()).idle()
        // A visibility with FULLSCREEN set reaches Dart as systemUIChange with false.
        assertTrue(dart.callsOn("flutter/platform", json).any { "${it.first} ${it.second}" == "SystemChrome.systemUIChange [false]" })
        p("SystemSound.play", "SystemSoundType.click")
        // A click plays sound effect 0, which is SoundEffectConstants.CLICK.
        assertEquals(listOf(0), SoundShadow.sounds)
        p("HapticFeedback.vibrate", "HapticFeedbackType.heavyImpact")
        // heavyImpact maps to the CONTEXT_CLICK haptic constant.
        assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, shadowOf(decor).lastHapticFeedbackPerformed())
        assertNull(p("Clipboard.getData", "text/plain"))
        p("Clipboard.setData", JSONObject().put("text", "Devis"))
        assertEquals("{\"value\":true}", p("Clipboard.hasStrings", "text/plain").toString())
        assertEquals("{\"text\":\"Devis\"}", p("Clipboard.getData", "text/plain").toString())
        p("Share.invoke", "Devis 42")
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "Devis 42", send.action to send.getStringExtra(Intent.EXTRA_TEXT))

        activity.applicationInfo.setEnableOnBackInvokedCallback(true) // as the manifest's opt-in would
        val back = decor.viewRootImpl.onBackInvokedDispatcher
        // With the opt-in set above, this registers a callback at the top of the decor's back
        // dispatcher.
        p("SystemNavigator.setFrameworkHandlesBack", true)
        val event = BackEvent(3f, 4f, 0.5f, BackEvent.EDGE_LEFT)
        val callback = back.topCallback as OnBackAnimationCallback
        callback.onBackStarted(event)
        val sent = dart.callsOn("flutter/backgesture", std).single()
        // The event reaches Dart as startBackGesture, with the touch as [3.0, 4.0], the progress,
        // and swipeEdge 0 for EDGE_LEFT.
        assertEquals("startBackGesture" to mapOf("touchOffset" to listOf(3.0, 4.0), "progress" to 0.5, "swipeEdge" to 0), sent.first to sent.second)
        p("SystemNavigator.setFrameworkHandlesBack", false)
        // Turning it off unregisters that callback.
        assertTrue(back.topCallback !== callback)
        p("SystemNavigator.pop")
        assertTrue(activity.isFinishing)

        // An unknown sound type and a clipboard format other than plain text both get error
        // replies.
        failsOn("flutter/platform", json, "SystemSound.play", "SystemSoundType.bogus")
        failsOn("flutter/platform", json, "Clipboard.getData", "text/html")
        // An unknown method gets a null reply rather than an error.
        assertNull(dart.call("flutter/platform", json, "SystemChrome.bogus"))
    }

    @Test
    fun localization() {
        fun s(args: JSONObject) = dart.result("flutter/localization", json, "Localization.getStringResource", args)
        assertEquals("Dratano", s(JSONObject().put("key", "app_name")))
        // The locale picks the matching resource, here the French one.
        assertEquals("Dratano FR", s(JSONObject().put("key", "app_name").put("locale", "fr-FR")))
        assertNull(s(JSONObject().put("key", "nope")))
        // A call without a key gets an error reply.
        failsOn("flutter/localization", json, "Localization.getStringResource", JSONObject())
    }

    @Test
    fun platformViews() {
        val seen = ArrayList<String>()
        var built: View? = null
        // The factory's view logs each call that reaches it, so their order can be checked.
        activity.platformViews.registerViewFactory("box") { context, _, _ ->
            object : View(context) {
                override fun onTouchEvent(e: MotionEvent) = seen.add("touch ${e.action} ${e.x}")
                override fun setLayoutDirection(direction: Int) { seen.add("direction $direction") }
                override fun clearFocus() { seen.add("clear") }
            }.also { built = it }
        }
        fun v(method: String, args: Any?) = dart.result("flutter/platform_views", std, method, args)
        v("create", mapOf("id" to 7, "viewType" to "box", "direction" to 0))
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Create adds the new view as the last child of the content view.
        val view = content.getChildAt(content.childCount - 1)
        assertSame(built, view)
        // An unknown view type fails with a message that carries the stack trace.
        assertTrue(failsOn("flutter/platform_views", std, "create", mapOf("id" to 8, "viewType" to "x", "direction" to 0)).message!!.contains("\tat "))
        // A second create for id 7 fails with IllegalStateException.
        assertTrue(failsOn("flutter/platform_views", std, "create", mapOf("id" to 7, "viewType" to "box", "direction" to 0)).message!!.contains("IllegalStateException"))
        // Pointer coords with pressure 1.0 in the second slot and x, y of 10.0 and 20.0 in the
        // last two slots.
        val coords = listOf(0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 10.0, 20.0)
        // Flat touch message for view 7: action DOWN, one pointer with id 0 and tool type 1
        // (finger), then the coords, precisions of 1.0 and zeroed flags.
        v("touch", listOf(7, 0, 0, MotionEvent.ACTION_DOWN, 1, listOf(listOf(0, 1)), listOf(coords), 0, 0, 1.0, 1.0, 0, 0, 0, 0, 0))
        v("setDirection", mapOf("id" to 7, "direction" to 1))
        v("clearFocus", 7)
        // Creation applied direction 0 before the touch, and each later call reached the view in
        // order.
        assertEquals(listOf("direction 0", "touch 0 10.0", "direction 1", "clear"), seen)
        v("dispose", mapOf("id" to 7))
        // Dispose detaches the view from its parent.
        assertNull(view.parent)
        activity.binding.flutterJni.surfaceControlEnabled = true
        assertEquals(true, v("isSurfaceControlEnabled", null))
    }

    /**
     * A startBackGesture carrying only progress still gets a success reply with a null result.
     */
    @Test
    fun backGesture() = assertNull(dart.result("flutter/backgesture", std, "startBackGesture", mapOf("progress" to 0.0)))

    /**
     * No reply value comes back, as with the unknown SystemChrome method above.
     */
    @Test
    fun scribe() = assertNull(dart.call("flutter/scribe", json, "Scribe.isFeatureAvailable"))
}
