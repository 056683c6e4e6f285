/*
 * Gives tests one handle on the Robolectric application. The setters put Shizuku's state into the
 * Shizuku object and the write-settings app op into the AppOps shadow. The getters read the system
 * settings provider and the app's history file back.
 */
package com.noirdraco.pixelcomfort

import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.provider.Settings
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import java.io.File

/** The Robolectric device as tests and the start set it up, and what they read back from it. */
object TestDevice {

    val context: Application get() = RuntimeEnvironment.getApplication()

    val prefs: SharedPreferences get() = context.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)

    /**
     * granted follows running unless it is given, so shizuku(false) means no binder and no
     * permission.
     */
    fun shizuku(running: Boolean, granted: Boolean = running) {
        Shizuku.running = running
        Shizuku.permissionGranted = granted
    }

    /** Whether the app holds "modify system settings"; without it system writes go through Shizuku. */
    fun canWriteSystem(allowed: Boolean) = shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )

    fun system(key: String): String? = Settings.System.getString(context.contentResolver, key)

    /**
     * The file holds one JSON object per line; no file gives an empty list, and a line that is not
     * a JSON object throws JSONException.
     */
    fun history(): List<JSONObject> =
        File(context.filesDir, "history.jsonl").takeIf { it.exists() }?.readLines()?.map(::JSONObject) ?: emptyList()
}
