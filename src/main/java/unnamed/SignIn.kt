/*
 * Keeps one process-wide SignInStorage that reads sign-in strings from a private preferences file
 * under a lock. initialize must run before getValue, because preferences is set only there.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The stored sign-in values, one per process. They live in the preferences file the sign-in
 * library uses ("com.google.android.gms.signin"), which [initialize] opens.
 */
class SignInStorage private constructor(private val context: Context) {
    val lock: Lock = ReentrantLock()
    lateinit var preferences: SharedPreferences
        private set

    fun initialize() {
        lock.withLock { preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE) }
    }

    /**
     * Before initialize this throws UninitializedPropertyAccessException; an absent key gives
     * null.
     */
    fun getValue(key: String): String? = lock.withLock { preferences.getString(key, null) }

    companion object {
        private var instance: SignInStorage? = null

        /** Built from the application context on first use, so no Activity is kept alive. */
        @Synchronized
        fun getInstance(context: Context): SignInStorage =
            instance ?: SignInStorage(context.applicationContext).also { instance = it }

        /**
         * A null id is written as the text null. Example: prefix a with a null id gives a:null.
         */
        fun prefixedKey(prefix: String, id: String?): String = "$prefix:$id"
    }
}
