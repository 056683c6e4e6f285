/*
 * Holds the outcome of a display scale change: a success flag and a message.
 */
package com.noirdraco.pixelcomfort

object DisplayScale {

    data class Result(val success: Boolean, val message: String)
}
