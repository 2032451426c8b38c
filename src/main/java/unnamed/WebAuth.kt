/*
 * Declares how the web-auth activity starts an intent for a URI, either with a scheme argument or
 * without one, and the intent involved; AuthOptions has no members.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import com.linusu.flutter_web_auth_2.AuthenticationManagementActivity

/** Starts the web-auth intent from the web-auth activity. */
interface AuthLauncher {
    fun launchIntentWithData(activity: AuthenticationManagementActivity, options: AuthOptions, uri: Uri, url: String)
    fun launchIntentWithDataAndType(activity: AuthenticationManagementActivity, options: AuthOptions, uri: Uri, url: String, scheme: String)
    val intent: Intent
}

class AuthOptions
