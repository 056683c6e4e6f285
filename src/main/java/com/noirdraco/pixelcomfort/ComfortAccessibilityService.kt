/*
 * Turns window changes into foreground-app notices. onCreate builds a ComfortAutomation whose
 * reads and writes call the app's helpers, and each window-state event passes its package name to
 * onForeground. The automation field must be set in onCreate before any event is handled.
 */
package com.noirdraco.pixelcomfort

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import androidx.lifecycle.WeakReference
import androidx.tracing.Trace

/** Hands each app that comes to the front to the automation. */
class ComfortAccessibilityService : AccessibilityService() {

    private lateinit var automation: ComfortAutomation

    override fun onCreate() {
        super.onCreate()
        val service = WeakReference(this)
        // These are lambdas, not values, so the chosen packages, the state and the setting are
        // read again on every event.
        automation = ComfortAutomation(
            packages = { Trace.getPackages(this) },
            suppressed = { Trace.getSuppressed(this) },
            savedValue = { Trace.state(this).getString("saved_value", null) },
            readCurrent = { SettingWriter.read(this, service.getNs(), service.getKey()) },
            offValue = service::getOffValue,
            write = service::write,
            setState = service::setState,
            report = service::report,
        )
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        event.packageName?.let { automation.onForeground(it.toString()) }
    }

    override fun onInterrupt() {}
}
