/*
 * Checks that Trace.read gathers DnsStatus from the app prefs, the platform's Private DNS
 * settings, the active network and permissions. Also checks the rules of Trace.homeSsid and
 * Trace.isValidHostname.
 */
package com.noirdraco.pixelcomfort

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.tracing.Trace
import com.noirdraco.pixelcomfort.TestDevice.context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class DnsStatusTest {

    @Test
    fun statusOnASecuredHomeWifi() {
        TestDevice.prefs.edit().putBoolean("dns_enabled", true).putString("dns_hostname", "dns.example.org")
            .putStringSet("dns_home_ssids", setOf("Home")).apply()
        Settings.Global.putString(context.contentResolver, "private_dns_mode", "hostname")
        Settings.Global.putString(context.contentResolver, "private_dns_specifier", "dns.example.org")
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network is marked Wi-Fi, so the SSID and security are read from WifiInfo.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // PSK maps to SECURED.
        val info = ShadowWifiInfo.newInstance().apply { currentSecurityType = WifiInfo.SECURITY_TYPE_PSK }
        shadowOf(info).setSSID("Home")
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        // Only this grant is given, so canWriteSecureSettings is true while location permission
        // stays false.
        shadowOf(context).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")

        val status = Trace.read(context)
        assertEquals(DnsAutomation.Network(true, "Home", DnsAutomation.Security.SECURED), status.network)
        assertEquals(listOf(true, true, "dns.example.org", setOf("Home"), "hostname", "dns.example.org"),
            listOf(status.supported, status.enabled, status.hostname, status.homeSsids, status.mode, status.specifier))
        assertTrue(status.canWriteSecureSettings)
        assertFalse(status.hasLocationPermission || status.serviceEnabled)
        // A secured network whose SSID is in the home set gives that SSID.
        assertEquals("Home", Trace.homeSsid(status.network, status.homeSsids))
    }

    @Test
    fun homeSsidAndHostnameRules() {
        val home = setOf("Home")
        // An open network gives null even when its name is listed; a secured network that is not
        // listed also gives null.
        assertNull(Trace.homeSsid(DnsAutomation.Network(true, "Home", DnsAutomation.Security.OPEN), home))
        assertNull(Trace.homeSsid(DnsAutomation.Network(true, "Cafe", DnsAutomation.Security.SECURED), home))
        assertTrue(Trace.isValidHostname("dns.example-1.org"))
        // A single label with no dot is rejected, as is a leading hyphen.
        assertFalse(Trace.isValidHostname("localhost"))
        assertFalse(Trace.isValidHostname("-dns.example.org"))
        // Four 63-character labels with three dots make 255 characters and are rejected, though
        // each label matches LABEL.
        assertFalse(Trace.isValidHostname("a".repeat(63) + "." + "b".repeat(63) + "." + "c".repeat(63) + "." + "d".repeat(63)))
    }
}
