// Stand-in for Shizuku's client API (rikka.shizuku.Shizuku): a privileged service on the phone that
// apps reach over a binder. There is none here, so whoever plays the device sets whether it runs
// and whether this app was granted its permission.
package rikka.shizuku

import android.content.pm.PackageManager

object Shizuku {

    @JvmStatic
    var running: Boolean = false

    @JvmStatic
    var permissionGranted: Boolean = false

    /** True for a server older than API 11, which the app does not drive. */
    @JvmStatic
    var preV11: Boolean = false

    @JvmStatic
    fun pingBinder(): Boolean = running

    /** Throws when the binder is dead, as the real client does. */
    @JvmStatic
    fun checkSelfPermission(): Int {
        check(running) { "binder haven't been received" }
        return if (permissionGranted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    }
}
