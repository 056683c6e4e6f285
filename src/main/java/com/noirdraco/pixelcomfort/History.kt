/*
 * Defines a history record, its kinds, and the word that stands for the comfort setting's state.
 */
package com.noirdraco.pixelcomfort

/** One line of the change history, and the words it uses for the comfort setting's state. */
object History {

    enum class Kind { PAUSE, SKIP, RESTORE, MANUAL, WIDTH, FONT }

    data class Entry(
        val ts: Long,
        val kind: Kind,
        val appLabel: String? = null,
        val fromState: String? = null,
        val toState: String? = null,
        val success: Boolean,
        val detail: String,
    )

    /** "off" for the off value, "on" for any other value, "unknown" when it could not be read. */
    fun comfortToken(value: String?, offValue: String): String = when (value) {
        /**
         * Null is checked first, so an unreadable value is never taken for off. With off value
         * "0", "0" gives off and "1" gives on.
         */
        null -> "unknown"
        offValue -> "off"
        else -> "on"
    }
}
