/*
 * Holds a two-value pair that serves either as a decoded method call (method, arguments) or as a
 * handler's two objects. Its companion decodes the JSON arguments of the system UI calls into
 * Android orientation constants, overlay positions and an OverlayStyle. Every decoder maps Flutter
 * enum names to 1-based positions through PlatformEnums.position, so an unknown name throws
 * NoSuchFieldException back to the caller.
 */
package unnamed

import android.content.pm.ActivityInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * A pair: a call's method and arguments, or a role's two objects. Kind 16 is the video events'
 * [EventSource].
 */
class ChannelCall(@JvmField val first: Any?, @JvmField val second: Any?) : EventSource {
    /**
     * Only the one-argument constructor sets this; the pair constructor leaves it 0.
     */
    @JvmField
    var kind: Int = 0
    /**
     * HandlerAdapter's setListener stores the emitter here, and its onCancel sets it back to null.
     */
    override var sink: EventEmitter? = null

    /**
     * Builds a pair with both values null, tagged only by kind.
     */
    constructor(kind: Int) : this(null, null) {
        this.kind = kind
    }

    companion object {
        @JvmField
        var cursorMap: HashMap<String, Int>? = null

        /** "SystemUiMode.*": leanBack 1, immersive 2, immersiveSticky 3, edgeToEdge 4. */
        @Throws(NoSuchFieldException::class)
        fun decodeUiMode(channel: ChannelCall, name: String?): Int = PlatformEnums.position(
            name, "SystemUiMode.leanBack", "SystemUiMode.immersive", "SystemUiMode.immersiveSticky", "SystemUiMode.edgeToEdge"
        )

        /**
         * Example: [landscapeLeft, portraitUp] gives bits 5, which is not one of the listed sets,
         * so the first name's bit, 4, picks SCREEN_ORIENTATION_LANDSCAPE. An empty array gives
         * bits 0 and so UNSPECIFIED, and a null array throws at !!.
         */
        @Throws(NoSuchFieldException::class)
        fun decodeOrientations(channel: ChannelCall, names: JSONArray?): Int {
            // Bits: portraitUp 1, portraitDown 2, landscapeLeft 4, landscapeRight 8. A set with no
            // orientation of its own takes the first one listed.
            var bits = 0
            var first = 0
            for (i in 0 until names!!.length()) {
                val position = PlatformEnums.position(
                    names.getString(i), "DeviceOrientation.portraitUp", "DeviceOrientation.portraitDown",
                    "DeviceOrientation.landscapeLeft", "DeviceOrientation.landscapeRight"
                )
                bits = bits or (1 shl (position - 1))
                // On the first pass bits holds only the first name's bit, so first records that
                // bit once and keeps it.
                if (first == 0) first = bits
            }
            // Only the exact sets 0, 3, 12, 13 and 15 map to a combined orientation; every other
            // set falls back on the first listed name.
            return when (bits) {
                0 -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                3 -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                12 -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                13 -> ActivityInfo.SCREEN_ORIENTATION_USER
                15 -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                else -> when (first) {
                    1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    4 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                }
            }
        }

        /**
         * Each name becomes 1 for top or 2 for bottom, in list order; duplicates are kept as they
         * are.
         */
        @Throws(NoSuchFieldException::class)
        fun decodeOverlays(channel: ChannelCall, names: JSONArray?): List<Int> =
            (0 until names!!.length()).map { PlatformEnums.position(names.getString(it), "SystemUiOverlay.top", "SystemUiOverlay.bottom") }

        /**
         * isNull is true for an absent key as well as for JSON null, so either case gives a null
         * field, and applyOverlayStyle leaves that part of the bars unchanged.
         */
        @Throws(NoSuchFieldException::class)
        fun decodeOverlayStyle(channel: ChannelCall, style: JSONObject?): OverlayStyle {
            fun color(key: String) = if (style!!.isNull(key)) null else style.getInt(key)
            fun icons(key: String) = if (style!!.isNull(key)) null else PlatformEnums.position(style.getString(key), "Brightness.dark", "Brightness.light")
            return OverlayStyle(
                color("statusBarColor"), icons("statusBarIconBrightness"),
                color("systemNavigationBarColor"), icons("systemNavigationBarIconBrightness")
            )
        }
    }
}
