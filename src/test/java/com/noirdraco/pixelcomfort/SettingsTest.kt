/*
 * Checks Trace.write for manual comfort changes and which path each takes. Also checks font scale
 * and width changes with their history entries, failure causes recorded as details, and
 * ScaleMath's parsing of wm output. Each test starts with Shizuku running and direct system writes
 * allowed.
 */
package com.noirdraco.pixelcomfort

import android.provider.Settings
import androidx.tracing.Trace
import com.noirdraco.pixelcomfort.TestDevice.context
import com.noirdraco.pixelcomfort.TestDevice.history
import com.noirdraco.pixelcomfort.TestDevice.system
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() {
        TestDevice.shizuku(running = true)
        TestDevice.canWriteSystem(true)
    }

    /**
     * Fields of the newest entry; fromState is read with opt since it can be absent.
     */
    private fun entry() = history().last().let {
        listOf(it["kind"], it.opt("fromState"), it["toState"], it["success"], it["detail"])
    }

    @Test
    fun manualWriteWhileSuppressedKeepsSavedValueInStep() {
        // Marks the state suppressed, with 1 saved in the state prefs.
        Trace.state(context).edit().putBoolean("suppressed", true).putString("saved_value", "1").apply()
        val result = Trace.write(context, "2", ComfortControl.Source.MANUAL, "0")
        assertEquals(SettingWriter.Method.DIRECT, result.method)
        assertEquals("2", system("cv_enabled"))
        // A manual write while suppressed also replaces saved_value, so a later restore brings
        // back the hand-set 2.
        assertEquals("2", Trace.state(context).getString("saved_value", null))
        // 2 differs from the off value 0, so toState is on; a successful write leaves detail
        // empty.
        assertEquals(listOf("MANUAL", "off", "on", true, ""), entry())
    }

    @Test
    fun fontScaleIsClampedToStepsAndRecorded() {
        Settings.System.putString(context.contentResolver, "font_scale", "1.0")
        // 1.13 is written as 1.15 and 3 is clamped to 2.0, the shape formatFontScale gives: 2.00
        // trimmed to 2. and then 2.0.
        assertEquals(DisplayScale.Result(true, ""), Trace.setFontScale(context, 1.13f))
        assertEquals("1.15", system("font_scale"))
        assertEquals(listOf("FONT", "1.0", "1.15", true, ""), entry())
        Trace.setFontScale(context, 3f)
        assertEquals("2.0", system("font_scale"))
    }

    @Test
    fun widthChangeRecordsThePreviousWidth() {
        var applied: ScaleMath.Size? = null
        // The lambda gets a Size to apply, and the width before the change is recorded as 320 dp.
        val result = Trace.recordWidth(context, "400 dp") { applied = it; DisplayScale.Result(true, "") }
        assertEquals(ScaleMath.Size(320, 470), applied)
        assertEquals(true, result.success)
        assertEquals(listOf("WIDTH", "320 dp", "400 dp", true, ""), entry())
        TestDevice.shizuku(running = false)
        // With Shizuku down the lambda gets null. The entry has no fromState and its detail is
        // shizuku_down, not the lambda's message.
        Trace.recordWidth(context, "400 dp") { assertNull(it); DisplayScale.Result(false, "wm failed") }
        assertEquals(listOf("WIDTH", null, "400 dp", false, "shizuku_down"), entry())
    }

    @Test
    fun failureCausesAndTheWayEachWriteTakes() {
        TestDevice.canWriteSystem(false)
        // Without direct system access the write goes through Shizuku and lands.
        assertEquals(SettingWriter.Method.SHIZUKU, Trace.write(context, "0", ComfortControl.Source.MANUAL, null).method)
        assertEquals("0", system("cv_enabled"))
        TestDevice.shizuku(running = true, granted = false)
        // Shizuku running without permission gives NONE and detail shizuku_permission.
        assertEquals(SettingWriter.Method.NONE, Trace.write(context, "1", ComfortControl.Source.MANUAL, "0").method)
        assertEquals(listOf("MANUAL", "off", "on", false, "shizuku_permission"), entry())
        TestDevice.shizuku(running = false)
        Trace.write(context, "1", ComfortControl.Source.MANUAL, "0")
        assertEquals("shizuku_down", history().last()["detail"])
        TestDevice.shizuku(running = true)
        TestDevice.prefs.edit().putString("namespace", "bogus").apply()
        // An unknown namespace fails, the detail holds the result's message, and cv_enabled keeps
        // 0.
        val failed = Trace.write(context, "1", ComfortControl.Source.MANUAL, "0")
        assertEquals(failed.message, history().last()["detail"])
        assertEquals("0", system("cv_enabled"))
        shadowOf(context).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")
        // With WRITE_SECURE_SETTINGS granted, secure writes go direct and read back.
        assertEquals(SettingWriter.Method.DIRECT, SettingWriter.write(context, "secure", "k", "v").method)
        assertEquals("v", SettingWriter.read(context, "secure", "k"))
    }

    @Test
    fun wmOutputPrefersTheOverride() {
        assertEquals(ScaleMath.Size(720, 1600), ScaleMath.parseWmSize("Physical size: 1080x2400\nOverride size: 720x1600\n"))
        assertEquals(ScaleMath.Density(420, 480), ScaleMath.parseWmDensity("Physical density: 420\nOverride density: 480\n"))
        assertNull(ScaleMath.parseWmSize("Error: no display"))
        // 1080 × 160 / 420 ≈ 411.4, truncated to 411.
        assertEquals(411, ScaleMath.widthDp(ScaleMath.Size(1080, 2400), 420).toInt())
    }
}
