/*
 * Lists who can change the comfort setting, each tied to the history kind it is recorded under.
 */
package com.noirdraco.pixelcomfort

object ComfortControl {

    /** Who changed the comfort setting, and the history kind it is recorded under. */
    enum class Source(val kind: History.Kind) {
        MANUAL(History.Kind.MANUAL),
    }
}
