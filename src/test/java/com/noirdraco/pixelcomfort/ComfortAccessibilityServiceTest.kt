/*
 * Drives the service with window-state events and checks the setting, the suppressed state and the
 * history. A chosen app pauses cv_enabled and another app restores it. An unreadable key is
 * skipped, and Shizuku being down fails the pause. State left in the settings prefs is moved and
 * restored, and Trace.isEnabled follows the accessibility settings.
 */
package com.noirdraco.pixelcomfort

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.tracing.Trace
import com.noirdraco.pixelcomfort.TestDevice.context
import com.noirdraco.pixelcomfort.TestDevice.history
import com.noirdraco.pixelcomfort.TestDevice.prefs
import com.noirdraco.pixelcomfort.TestDevice.system
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComfortAccessibilityServiceTest {

    private lateinit var service: ComfortAccessibilityService

    /**
     * Shizuku runs and direct system writes are denied, so pause and restore take the Shizuku
     * path. cv_enabled starts at 1, and the camera app, labelled Camera, is the only chosen
     * package.
     */
    @Before
    fun setUp() {
        TestDevice.shizuku(running = true)
        TestDevice.canWriteSystem(false)
        Settings.System.putString(context.contentResolver, "cv_enabled", "1")
        prefs.edit().putString("packages", "com.example.camera").apply()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.camera"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.camera"; nonLocalizedLabel = "Camera" }
        })
        // setupService runs onCreate, so the automation exists before the first event.
        service = Robolectric.setupService(ComfortAccessibilityService::class.java)
    }

    private fun front(pkg: String) = service.onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    @Test
    fun targetAppPausesAndAnotherRestores() {
        front("com.example.camera")
        assertEquals("0", system("cv_enabled"))
        assertTrue(Trace.getSuppressed(context))
        // A second chosen-app event while suppressed adds nothing, as the count of two entries
        // shows.
        front("com.example.camera")
        front("com.example.mail")
        assertEquals("1", system("cv_enabled"))
        assertFalse(Trace.getSuppressed(context))
        val (pause, restore) = history()
        // States are words, not raw values: 1 is on and 0 is off.
        assertEquals(listOf("PAUSE", "Camera", "on", "off", true), listOf(pause["kind"], pause["appLabel"], pause["fromState"], pause["toState"], pause["success"]))
        assertEquals(listOf("RESTORE", "off", "on", true), listOf(restore["kind"], restore["fromState"], restore["toState"], restore["success"]))
        assertEquals(2, history().size)
    }

    @Test
    fun unreadableSettingIsSkipped() {
        // The key points at a setting that does not exist, so the read gives null: SKIP, no write,
        // not suppressed.
        prefs.edit().putString("key", "absent_key").apply()
        front("com.example.camera")
        assertEquals(null, system("absent_key"))
        assertFalse(Trace.getSuppressed(context))
        val skip = history().single()
        assertEquals(listOf("SKIP", "Camera", false, "unreadable"), listOf(skip["kind"], skip["appLabel"], skip["success"], skip["detail"]))
    }

    @Test
    fun failedPauseNamesShizukuDownAndKeepsState() {
        // With Shizuku down the pause write fails, the setting stays 1 and nothing is marked
        // suppressed.
        TestDevice.shizuku(running = false)
        front("com.example.camera")
        assertEquals("1", system("cv_enabled"))
        assertFalse(Trace.getSuppressed(context))
        assertEquals(listOf(false, "shizuku_down"), history().single().let { listOf(it["success"], it["detail"]) })
    }

    @Test
    fun stateLeftInTheSettingsFileIsMovedAndRestored() {
        Settings.System.putString(context.contentResolver, "cv_enabled", "0")
        // Suppressed state is left in prefs. After any non-chosen app, both keys are gone from
        // prefs and the value is restored.
        prefs.edit().putBoolean("suppressed", true).putString("saved_value", "1").apply()
        front("com.example.mail")
        assertFalse(prefs.contains("suppressed") || prefs.contains("saved_value"))
        assertEquals("1", system("cv_enabled"))
        assertEquals("RESTORE", history().single()["kind"])
        assertFalse(Trace.getSuppressed(context))
    }

    @Test
    fun enabledOnlyWhenAccessibilityIsOnAndListsTheService() {
        val resolver = context.contentResolver
        // A colon-separated list holding this service after another one.
        Settings.Secure.putString(resolver, "enabled_accessibility_services",
            "other.app/.Reader:com.noirdraco.pixelcomfort/.ComfortAccessibilityService")
        Settings.Secure.putInt(resolver, "accessibility_enabled", 0)
        assertFalse(Trace.isEnabled(context))
        // Enabled only when accessibility_enabled is 1 and the list names this service.
        Settings.Secure.putInt(resolver, "accessibility_enabled", 1)
        assertTrue(Trace.isEnabled(context))
        Settings.Secure.putString(resolver, "enabled_accessibility_services", "other.app/.Reader")
        assertFalse(Trace.isEnabled(context))
    }
}
