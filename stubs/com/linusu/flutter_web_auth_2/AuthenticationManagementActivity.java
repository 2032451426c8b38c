// Stand-in for the web-auth plugin's activity (not served by any registry here): an Activity, nothing more.
package com.linusu.flutter_web_auth_2;

import android.app.Activity;

public class AuthenticationManagementActivity extends Activity {
}
