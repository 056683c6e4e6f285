/*
 * Describes a network for Private DNS choices (Wi-Fi or not, with its SSID and security) and the
 * pattern for one hostname label.
 */
package com.noirdraco.pixelcomfort

object DnsAutomation {

    enum class Security { OPEN, SECURED, UNKNOWN }

    data class Network(val isWifi: Boolean, val ssid: String?, val security: Security)

    /** One hostname label: 1 to 63 letters, digits or hyphens, not starting or ending with a hyphen. */
    val LABEL = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")
}
