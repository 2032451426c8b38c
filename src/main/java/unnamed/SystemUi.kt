/*
 * Applies the system UI requests from flutter/platform to an activity and serves the platform
 * views channel. ChannelDelegate handles both, choosing its work by the role of its target. It
 * turns modes and overlay lists into decor view flags stored on SystemUiController, which
 * re-applies them together with the last overlay style. It also runs haptics, clipboard reads and
 * localized string lookups, and it creates, touches and disposes the platform views that
 * ViewsController keeps by id. PlatformEnums supplies the 1-based positions these methods take,
 * and UiVisibilityListener reports bar visibility changes back to Dart.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedDispatcher
import io.flutter.embedding.engine.FlutterJNI
import java.nio.ByteBuffer
import java.util.Locale
import org.json.JSONArray

/**
 * The system UI of [activity] as "flutter/platform" sets it. [channel] is that channel, on which
 * [UiVisibilityListener] reports overlay changes; [backHandler] takes setFrameworkHandlesBack.
 */
class SystemUiController(@JvmField val activity: Activity, @JvmField val channel: PlatformChannel, @JvmField val backHandler: BaseActivity?) {
    /** The decor view's flags of the last mode or overlays. */
    var uiFlags = 0
    /**
     * Null until the first style is applied; restoreOverlays re-applies it after resetting the
     * flags.
     */
    private var style: OverlayStyle? = null

    /** Re-applies the last mode or overlays, then the last style (whose icon flags they reset). */
    @Suppress("DEPRECATION")
    fun restoreOverlays() {
        activity.window.decorView.systemUiVisibility = uiFlags
        style?.let { applyOverlayStyle(it) }
    }

    /** Brightness 1 (dark) gives dark icons on a light bar, 2 (light) the reverse. */
    @Suppress("DEPRECATION")
    fun applyOverlayStyle(style: OverlayStyle) {
        val window = activity.window
        val view = window.decorView
        // Starts from the current flags, so the mode and overlay bits stay and only the two
        // light-icon bits change. A null brightness leaves its bit as it is. Example: with
        // statusBarIcons 1, LIGHT_STATUS_BAR is added.
        var flags = view.systemUiVisibility
        when (style.statusBarIcons) {
            1 -> flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            2 -> flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        when (style.navigationBarIcons) {
            1 -> flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            2 -> flags = flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
        view.systemUiVisibility = flags
        // Bar colours only show while the window draws the bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // A null colour keeps the window's current bar colour.
        style.statusBarColor?.let { window.statusBarColor = it }
        style.navigationBarColor?.let { window.navigationBarColor = it }
        // Saved even when every field is null, so restoreOverlays applies it again next time.
        this.style = style
    }
}

/** "SystemChrome.setSystemUIOverlayStyle": each value null when not given; brightness 1 dark, 2 light. */
class OverlayStyle(val statusBarColor: Int?, val statusBarIcons: Int?, val navigationBarColor: Int?, val navigationBarIcons: Int?)

/**
 * One class, many roles by [target]: a [SystemUiController] (flutter/platform), an Activity
 * (flutter/localization), a [ViewsController] (flutter/platform_views) or an [EventStreamHandler]
 * it forwards to (video events).
 */
class ChannelDelegate(@JvmField val target: Any?, @JvmField val kind: Int) : EventStreamHandler {
    /**
     * Only the stream role uses these methods; with any other target the cast throws
     * ClassCastException.
     */
    override fun setListener(emitter: EventEmitter?) = (target as EventStreamHandler).setListener(emitter)

    override fun onCancel() = (target as EventStreamHandler).onCancel()

    /** Modes 1 leanBack, 2 immersive, 3 immersiveSticky, 4 edgeToEdge. */
    @Suppress("DEPRECATION")
    fun setSystemUiMode(mode: Int) {
        // Mode 4, and any unknown mode, gives LAYOUT alone: both bars shown with content under
        // them. Example: mode 3 gives HIDDEN plus IMMERSIVE_STICKY.
        setFlags(when (mode) {
            1 -> HIDDEN
            2 -> HIDDEN or View.SYSTEM_UI_FLAG_IMMERSIVE
            3 -> HIDDEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            else -> LAYOUT
        })
    }

    /** Shows the listed overlays (1 top, 2 bottom) and hides the others; none listed is sticky immersive. */
    @Suppress("DEPRECATION")
    fun setSystemUiOverlays(overlays: List<Int>) {
        // Starts with both bars hidden and clears the hide bits of each listed bar. Showing the
        // top clears only FULLSCREEN, so LAYOUT_FULLSCREEN stays set. Any value other than 1
        // counts as bottom and clears both navigation bits.
        var flags = HIDDEN
        if (overlays.isEmpty()) flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        for (overlay in overlays) {
            flags = if (overlay == 1) flags and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
            else flags and (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION).inv()
        }
        setFlags(flags)
    }

    /**
     * Stores the flags on the controller first, so restoreOverlays applies them and then the saved
     * style; target must be a SystemUiController.
     */
    private fun setFlags(flags: Int) {
        val controller = target as SystemUiController
        controller.uiFlags = flags
        controller.restoreOverlays()
    }

    /** Types 1 standard, 2 lightImpact, 3 mediumImpact, 4 heavyImpact, 5 selectionClick. */
    fun vibrate(type: Int) {
        // Types 1 and 2, and any unknown type, give VIRTUAL_KEY.
        val constant = when (type) {
            3 -> HapticFeedbackConstants.KEYBOARD_TAP
            4 -> HapticFeedbackConstants.CONTEXT_CLICK
            5 -> HapticFeedbackConstants.CLOCK_TICK
            else -> HapticFeedbackConstants.VIRTUAL_KEY
        }
        (target as SystemUiController).activity.window.decorView.performHapticFeedback(constant)
    }

    /** The primary clip's text, or null. Plain text is the only format, so null and it read alike. */
    fun getClipboardData(format: ClipboardFormat?): String? {
        val clipboard = (target as SystemUiController).activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first item of the primary clip is read; an item without text gives null.
        val clip = clipboard.primaryClip ?: return null
        return clip.getItemAt(0).text?.toString()
    }

    /** The app's string resource named [key], in [locale] (a tag such as "fr-CA" or "fr_CA") when given, or null. */
    fun getStringResource(key: String, locale: String?): String? {
        val context = target as Context
        var resources = context.resources
        if (locale != null) {
            // The configuration is copied, so only the derived context uses the new locale and the
            // context's own resources keep theirs.
            val config = Configuration(resources.configuration)
            config.setLocale(Locale.forLanguageTag(locale.replace('_', '-')))
            resources = context.createConfigurationContext(config).resources
        }
        // getIdentifier returns 0 for an unknown name, which gives null rather than an exception.
        val id = resources.getIdentifier(key, "string", context.packageName)
        return if (id != 0) resources.getString(id) else null
    }

    /** Adds the factory's view over the activity's content; an unknown type or a taken id throws. */
    fun createView(req: ViewCreationRequest) {
        val controller = target as ViewsController
        // Both checks run before the factory is called, so a failed create builds no view.
        val factory = controller.factories[req.viewType] ?: throw IllegalStateException("No view factory for type: ${req.viewType}")
        check(!controller.views.containsKey(req.viewId)) { "Platform view id already in use: ${req.viewId}" }
        val view = factory(controller.activity, req.viewId, req.params)
        view.layoutDirection = req.direction
        // Each view is added on top of the content frame, and its id is recorded only after
        // addView succeeds.
        controller.activity.findViewById<FrameLayout>(android.R.id.content)!!.addView(view)
        controller.views[req.viewId] = view
    }

    fun disposeView(id: Int) {
        val controller = target as ViewsController
        // An unknown id throws IllegalStateException before anything is removed; a view without a
        // ViewGroup parent is only dropped from the map.
        val view = controller.view(id)
        controller.views.remove(id)
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /** Coordinates and axes arrive in logical pixels and are scaled by the display density. */
    fun onTouch(t: PlatformTouch) {
        val view = (target as ViewsController).view(t.viewId)
        // Example: at density 2.5, a logical x of 10 is dispatched as 25 pixels. Orientation,
        // pressure and size pass through unscaled.
        val density = view.resources.displayMetrics.density
        // Each properties list must hold Ints at positions 0 and 1; any other shape throws.
        val properties = (t.pointerProperties as List<*>).map {
            val p = it as List<*>
            MotionEvent.PointerProperties().apply { id = p[0] as Int; toolType = p[1] as Int }
        }
        val coords = (t.pointerCoords as List<*>).map {
            val c = (it as List<*>).map { v -> (v as Number).toFloat() }
            MotionEvent.PointerCoords().apply {
                orientation = c[0]; pressure = c[1]; size = c[2]
                toolMajor = c[3] * density; toolMinor = c[4] * density
                touchMajor = c[5] * density; touchMinor = c[6] * density
                x = c[7] * density; y = c[8] * density
            }
        }
        // downTime and eventTime must be non-null, and they are truncated to Long.
        val event = MotionEvent.obtain(
            t.downTime!!.toLong(), t.eventTime!!.toLong(), t.action, t.pointerCount, properties.toTypedArray(), coords.toTypedArray(),
            t.metaState, t.buttonState, t.xPrecision, t.yPrecision, t.deviceId, t.edgeFlags, t.source, t.flags
        )
        view.dispatchTouchEvent(event)
        // The event is recycled right after dispatch, so the view must not keep it.
        event.recycle()
    }

    /** [direction] is Android's layout direction (0 LTR, 1 RTL). */
    fun setDirection(id: Int, direction: Int) {
        (target as ViewsController).view(id).layoutDirection = direction
    }

    fun clearFocus(id: Int) {
        (target as ViewsController).view(id).clearFocus()
    }

    @Suppress("DEPRECATION")
    private companion object {
        /** Content laid out under both bars. */
        const val LAYOUT = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        /** [LAYOUT] with both bars hidden. */
        const val HIDDEN = LAYOUT or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}

/** Flutter's enum names as their positions counted from 1; an unknown name throws NoSuchFieldException. */
object PlatformEnums {
    /** 1 click, 2 alert. */
    fun parseSoundType(name: String?): Int = position(name, "SystemSoundType.click", "SystemSoundType.alert")

    /** 1 standard (null), 2 lightImpact, 3 mediumImpact, 4 heavyImpact, 5 selectionClick. */
    fun parseHapticType(name: String?): Int = position(
        name, null, "HapticFeedbackType.lightImpact", "HapticFeedbackType.mediumImpact",
        "HapticFeedbackType.heavyImpact", "HapticFeedbackType.selectionClick"
    )

    /**
     * Matching uses equals, so a null name finds a null entry, and a name listed twice gets its
     * first position. Example: position("b", "a", "b") is 2.
     */
    fun position(name: String?, vararg names: String?): Int {
        val index = names.indexOf(name)
        if (index < 0) throw NoSuchFieldException("No such value: $name")
        return index + 1
    }
}

enum class ClipboardFormat {
    PLAIN_TEXT;

    companion object {
        fun fromValue(value: String): ClipboardFormat {
            // Only checks the value: anything other than text/plain throws NoSuchFieldException.
            PlatformEnums.position(value, "text/plain")
            return PLAIN_TEXT
        }
    }
}

/** The API 28+ task description (label, no icon resource, colour). */
object TaskDescriptionCompat {
    @Suppress("DEPRECATION")
    fun create(color: Int, label: String?): ActivityManager.TaskDescription = ActivityManager.TaskDescription(label, 0, color)
}

/** Tells Dart "SystemChrome.systemUIChange" with [visible]: visible while the fullscreen flag is off. */
@Suppress("DEPRECATION")
class UiVisibilityListener(private val controller: SystemUiController, private val decorView: View) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        // Posted to the view's queue, so the call to Dart runs later on the UI thread, not inside
        // the visibility callback.
        decorView.post {
            val visible = visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0
            // Sent as the one-element JSON array [visible] on the JSON channel, with no reply
            // awaited.
            controller.channel.invokeMethod("SystemChrome.systemUIChange", JSONArray().put(visible), null)
        }
    }
}

/** An activity with its own back dispatcher: "SystemNavigator.pop" goes through it. */
interface NavigationHost {
    fun backNavigation(): Owner

    interface Owner {
        fun dispatcher(): OnBackPressedDispatcher
    }
}

/** Platform views by id, over [activity]'s content, built by the factories plugins register by type name. */
class ViewsController(@JvmField val activity: Activity, @JvmField val flutterJni: FlutterJNI?) {
    /**
     * Keyed by type name; registering a type again replaces its factory. A factory receives the
     * activity, the view id and the creation params.
     */
    val factories = HashMap<String?, (Context, Int, ByteBuffer?) -> View>()
    /**
     * Live views by id: createView adds them and disposeView removes them.
     */
    val views = HashMap<Int, View>()

    fun registerViewFactory(type: String, factory: (Context, Int, ByteBuffer?) -> View) {
        factories[type] = factory
    }

    /**
     * Every view call goes through this lookup, so an unknown id always throws
     * IllegalStateException.
     */
    fun view(id: Int): View = views[id] ?: throw IllegalStateException("No platform view with id: $id")
}

/** The "create" call; the geometry is in logical pixels, displayMode an enum position. */
class ViewCreationRequest(
    val viewId: Int, val viewType: String?, val logicalTop: Double, val logicalLeft: Double,
    val logicalWidth: Double, val logicalHeight: Double, val direction: Int, val displayMode: Int, val params: ByteBuffer?
)

/** The "touch" call's positional list: pointerProperties are [id, toolType] lists, pointerCoords
 * [orientation, pressure, size, toolMajor, toolMinor, touchMajor, touchMinor, x, y] lists. */
class PlatformTouch(
    val viewId: Int, val downTime: Number?, val eventTime: Number?, val action: Int, val pointerCount: Int,
    val pointerProperties: Any?, val pointerCoords: Any?, val metaState: Int, val buttonState: Int,
    val xPrecision: Float, val yPrecision: Float, val deviceId: Int, val edgeFlags: Int, val source: Int,
    val flags: Int, val motionEventId: Long
)
