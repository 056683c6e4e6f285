// Stand-ins for androidx.profileinstaller (served only as an AAR). Writing an ART profile needs the
// phone's runtime, so the receiver only checks the app's assets for the baseline profile and
// reports what it found.
package androidx.profileinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.WeakReference
import java.io.FileNotFoundException

object ProfileInstaller {
    const val RESULT_INSTALL_SUCCESS = 1
    const val RESULT_ALREADY_INSTALLED = 2
    const val RESULT_UNSUPPORTED_ART_VERSION = 3
    const val RESULT_NOT_WRITABLE = 4
    const val RESULT_DESIRED_FORMAT_UNSUPPORTED = 5
    const val RESULT_BASELINE_PROFILE_NOT_FOUND = 6
    const val RESULT_IO_EXCEPTION = 7
    const val RESULT_PARSE_EXCEPTION = 8
    const val RESULT_INSTALL_SKIP_FILE_SUCCESS = 10
    const val RESULT_DELETE_SKIP_FILE_SUCCESS = 11

    interface DiagnosticsCallback {
        fun onDiagnosticReceived()
        fun onResultReceived(resultCode: Int, extras: Any?)
    }
}

class ProfileInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only the install action is handled; the library's receiver also handles its skip-file,
        // save-profile and benchmark actions.
        if (intent.action != "androidx.profileinstaller.action.INSTALL_PROFILE") return
        val callback = WeakReference(this)
        try {
            context.assets.open("dexopt/baseline.prof").close()
            callback.onResultReceived(ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION, null)
        } catch (e: FileNotFoundException) {
            callback.onResultReceived(ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND, e)
        }
    }
}
