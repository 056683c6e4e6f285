// Stand-in for Shizuku's shell as the app reaches it (rikka.sui.Sui): runs the commands the app
// sends as the shell user would, against the running app's platform Settings and display.
package rikka.sui

import android.app.ActivityThread
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import rikka.shizuku.Shizuku

object Sui {

    class Result(val exitCode: Int, val out: String)

    /** Serves `wm size`, `wm density` and `settings get|put|delete NAMESPACE KEY [VALUE]`. */
    @JvmStatic
    fun run(vararg args: String): Result {
        check(Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
            "Shizuku is not ready"
        }
        val context: Context = ActivityThread.currentApplication()
        val metrics = context.resources.displayMetrics
        return when (args.toList()) {
            listOf("wm", "size") -> Result(0, "Physical size: ${metrics.widthPixels}x${metrics.heightPixels}\n")
            listOf("wm", "density") -> Result(0, "Physical density: ${metrics.densityDpi}\n")
            else -> settings(context, args)
        }
    }

    private fun settings(context: Context, args: Array<out String>): Result {
        if (args.size < 4 || args[0] != "settings") return Result(255, "unknown command: ${args.joinToString(" ")}\n")
        val resolver = context.contentResolver
        val (namespace, key) = args[2] to args[3]
        // For delete, value is args[4], normally absent and so null, and it is written with
        // putString, where the shell's settings delete removes the entry.
        val value = args.getOrNull(4)
        val done = when ("${args[1]} $namespace") {
            "get system" -> return Result(0, "${Settings.System.getString(resolver, key)}\n")
            "get secure" -> return Result(0, "${Settings.Secure.getString(resolver, key)}\n")
            "get global" -> return Result(0, "${Settings.Global.getString(resolver, key)}\n")
            "put system", "delete system" -> Settings.System.putString(resolver, key, value)
            "put secure", "delete secure" -> Settings.Secure.putString(resolver, key, value)
            "put global", "delete global" -> Settings.Global.putString(resolver, key, value)
            else -> false
        }
        return if (done) Result(0, "") else Result(1, "settings ${args[1]} $namespace failed\n")
    }

    /** Logs what the app can see of Shizuku after a failed write. */
    @JvmStatic
    fun check(context: Context) {
        val alive = Shizuku.pingBinder()
        val granted = alive && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        Log.w("Sui", "${context.packageName}: Shizuku binder alive=$alive, permission granted=$granted")
    }
}
