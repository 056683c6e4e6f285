/*
 * Snapshots the active network from ConnectivityManager. For Wi-Fi it adds the SSID and security
 * type taken from WifiManager's connection info.
 */
package com.noirdraco.pixelcomfort

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

object DnsWatcher {

    /** The active network, or null when there is none. The SSID is null where the platform hides it. */
    fun current(context: Context): DnsAutomation.Network? {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // No connectivity service, no active network or no capabilities all give null.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork ?: return null) ?: return null
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return DnsAutomation.Network(false, null, DnsAutomation.Security.UNKNOWN)
        }
        @Suppress("DEPRECATION")
        val info: WifiInfo? = context.applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo
        // The platform's unknown-SSID marker becomes null, and surrounding quotes are dropped, so
        // a quoted Home becomes Home.
        @Suppress("DEPRECATION")
        val ssid = info?.ssid?.takeUnless { it == WifiManager.UNKNOWN_SSID }?.removeSurrounding("\"")
        val security = when {
            // The security type is only read from API 31; before that, or without connection info,
            // it is UNKNOWN. Every type other than open or unknown, such as PSK, counts as
            // SECURED.
            info == null || Build.VERSION.SDK_INT < 31 -> DnsAutomation.Security.UNKNOWN
            info.currentSecurityType == WifiInfo.SECURITY_TYPE_OPEN -> DnsAutomation.Security.OPEN
            info.currentSecurityType == WifiInfo.SECURITY_TYPE_UNKNOWN -> DnsAutomation.Security.UNKNOWN
            else -> DnsAutomation.Security.SECURED
        }
        return DnsAutomation.Network(true, ssid, security)
    }
}
