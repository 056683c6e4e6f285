/*
 * Runs ComfortAccessibilityService on the Robolectric device and prints the cv_enabled system
 * setting as each app comes to the front. Shizuku, the write-settings app op and cv_enabled are
 * set before the service is set up. Each package then arrives as a window-state-change event. The
 * records in the app's history file are printed last.
 */
package com.noirdraco.pixelcomfort

import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.noirdraco.pixelcomfort.TestDevice.context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app on the Robolectric host: `mvn -q test -Dtest=Start -Dapps=pkg1,pkg2,...`. The
 * comfort setting is on, Shizuku runs with permission, and each app comes to the front in turn.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        TestDevice.shizuku(running = true)
        TestDevice.canWriteSystem(false)
        Settings.System.putString(context.contentResolver, "cv_enabled", "1")
        val service = Robolectric.setupService(ComfortAccessibilityService::class.java)
        println("cv_enabled=${TestDevice.system("cv_enabled")}")
        // Without -Dapps, two packages are used; the list is split on commas only, so a space
        // stays part of a name.
        for (pkg in System.getProperty("apps", "com.google.android.GoogleCamera,com.android.chrome").split(",")) {
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
            println("$pkg in front: cv_enabled=${TestDevice.system("cv_enabled")}")
        }
        println("history:")
        TestDevice.history().forEach { println("  $it") }
    }
}
