/*
 * Reads and writes platform settings by namespace. read uses the content resolver and, only on
 * SecurityException, the shell's settings get through Sui. write goes direct when the app holds
 * the needed permission, otherwise through Shizuku's shell when its binder answers and permission
 * is granted, and otherwise returns NONE. Each WriteResult names the path taken.
 */
package com.noirdraco.pixelcomfort

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import rikka.shizuku.Shizuku
import rikka.sui.Sui

/** Reads and writes the platform settings ("system", "secure", "global"), directly or through Shizuku's shell. */
object SettingWriter {

    enum class Method { DIRECT, SHIZUKU, NONE }

    data class WriteResult(val success: Boolean, val method: Method, val message: String)

    /** The platform's value; where the platform refuses, the one Shizuku's shell reads; null when unreadable. */
    fun read(context: Context, namespace: String, key: String): String? = try {
        val resolver = context.contentResolver
        /**
         * Any namespace other than system or secure goes to Global.
         */
        when (namespace) {
            "system" -> Settings.System.getString(resolver, key)
            "secure" -> Settings.Secure.getString(resolver, key)
            else -> Settings.Global.getString(resolver, key)
        }
    } catch (e: SecurityException) {
        // A thrown call or a non-zero exit gives null, and the literal shell text null also gives
        // null.
        runCatching { Sui.run("settings", "get", namespace, key) }.getOrNull()
            ?.takeIf { it.exitCode == 0 }?.out?.trim()?.takeUnless { it == "null" }
    }

    fun write(context: Context, namespace: String, key: String, value: String?): WriteResult {
        // system needs the Settings.System.canWrite grant; every other namespace needs
        // WRITE_SECURE_SETTINGS.
        val direct = if (namespace == "system") Settings.System.canWrite(context)
        else context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED
        // Once the direct path is chosen, its failure is returned as is, with no retry through
        // Shizuku.
        if (direct) {
            return try {
                val resolver = context.contentResolver
                val ok = when (namespace) {
                    "system" -> Settings.System.putString(resolver, key, value)
                    "secure" -> Settings.Secure.putString(resolver, key, value)
                    else -> Settings.Global.putString(resolver, key, value)
                }
                WriteResult(ok, Method.DIRECT, if (ok) "$namespace/$key=$value" else "$namespace/$key refused")
            } catch (e: Exception) {
                WriteResult(false, Method.DIRECT, e.toString())
            }
        }
        // Any exception from Shizuku counts as not ready.
        val shizukuReady = runCatching {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        if (!shizukuReady) {
            return WriteResult(false, Method.NONE, "no permission to write $namespace settings and Shizuku not ready")
        }
        return try {
            // A null value deletes the key rather than storing it.
            val command = if (value == null) arrayOf("settings", "delete", namespace, key)
            else arrayOf("settings", "put", namespace, key, value)
            val result = Sui.run(*command)
            // Success means exit 0; otherwise the message carries the exit code and the trimmed
            // output.
            WriteResult(result.exitCode == 0, Method.SHIZUKU,
                if (result.exitCode == 0) "$namespace/$key=$value" else "exit ${result.exitCode}: ${result.out.trim()}")
        } catch (e: Exception) {
            WriteResult(false, Method.SHIZUKU, e.toString())
        }
    }
}
