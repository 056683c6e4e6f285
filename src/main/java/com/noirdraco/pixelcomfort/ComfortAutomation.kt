/*
 * Decides, for each app that comes to the front, whether to pause or restore the comfort setting.
 * A chosen app gets the off value written, and the prior value is remembered through setState. Any
 * other app, while suppressed, gets the saved value written back. Every attempt is reported, and
 * setState runs only after a successful write, so the state and the setting stay in step.
 */
package com.noirdraco.pixelcomfort

/**
 * Pauses the comfort setting while a chosen app is in front and restores it when another app
 * comes to the front. What it reads and writes is handed in by the service.
 */
class ComfortAutomation(
    private val packages: () -> Set<String>,
    private val suppressed: () -> Boolean,
    private val savedValue: () -> String?,
    private val readCurrent: () -> String?,
    private val offValue: () -> String,
    private val write: (String?) -> Outcome,
    private val setState: (Boolean, String?) -> Unit,
    private val report: (Event) -> Unit,
) {

    sealed class Event {
        abstract val pkg: String

        data class Paused(override val pkg: String, val from: String?, val success: Boolean, val message: String) : Event()
        data class Skipped(override val pkg: String) : Event()
        data class Restored(override val pkg: String, val to: String?, val success: Boolean, val message: String) : Event()
    }

    data class Outcome(val success: Boolean, val message: String)

    fun onForeground(pkg: String) {
        val isSuppressed = suppressed()
        if (pkg in packages()) {
            // Already paused: a second chosen app keeps the first saved value instead of saving
            // the off value over it.
            if (isSuppressed) return
            val current = readCurrent()
            if (current == null) {
                report(Event.Skipped(pkg))
                return
            }
            val outcome = write(offValue())
            // A failed pause leaves suppressed false, so no restore follows.
            if (outcome.success) setState(true, current)
            report(Event.Paused(pkg, current, outcome.success, outcome.message))
        } else if (isSuppressed) {
            // Read fresh: a change made by hand while suppressed updates the remembered value.
            val saved = savedValue()
            val outcome = write(saved)
            // On failure suppressed stays true, so the next app that is not chosen retries the
            // restore.
            if (outcome.success) setState(false, null)
            report(Event.Restored(pkg, saved, outcome.success, outcome.message))
        }
    }
}
