package com.noirdraco.pixelcomfort

/** What a screen shows of Private DNS: the app's own settings, the platform's and the network's. */
data class DnsStatus(
    val supported: Boolean,
    val enabled: Boolean,
    val hostname: String,
    val homeSsids: Set<String>,
    val mode: String?,
    val specifier: String?,
    val network: DnsAutomation.Network?,
    val hasLocationPermission: Boolean,
    val locationEnabled: Boolean,
    val canWriteSecureSettings: Boolean,
    val serviceEnabled: Boolean,
)
