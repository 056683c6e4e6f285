/*
 * Checks three behaviours of WeakReference under Robolectric: wrapping a suspend block as a flow,
 * showing and hiding the soft keyboard for a field, and answering the profile-install broadcast.
 */
package androidx.lifecycle

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WeakReferenceTest {

    @Test
    fun flowFromBlockIsCollectedAndForeignEmissionsRefused() {
        val block: suspend (FlowCollector<Any?>) -> Unit = { it.emit(1); it.emit("two") }
        // Values are collected in emission order, whatever their type.
        assertEquals(listOf(1, "two"), runBlocking { WeakReference(block).toList() })
        val foreign: suspend (FlowCollector<Any?>) -> Unit = { withContext(Dispatchers.IO) { it.emit(1) } }
        // Emitting from another dispatcher inside the block makes collection throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { WeakReference(foreign).toList() } }
    }

    @Test
    fun keyboardIsShownForAFocusedFieldAndHidden() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val field = EditText(activity)
        activity.setContentView(field)
        // The window gets focus before the keyboard request.
        controller.windowFocusChanged(true)
        val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        WeakReference(field as Any).show()
        // Showing is checked only after the main looper's queue runs, while hiding is checked at
        // once.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(keyboard.isSoftInputVisible)
        WeakReference(field as Any).hide()
        assertFalse(keyboard.isSoftInputVisible)
    }

    @Test
    fun installProfileBroadcastIsAnsweredWithItsResult() {
        val context = RuntimeEnvironment.getApplication()
        // -1 stays if the final receiver never runs, so the assertion fails.
        var answered = -1
        val result = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                answered = resultCode
            }
        }
        // An ordered broadcast with initial code 0 ends in result, which records the code left by
        // the app's own receiver for this action.
        context.sendOrderedBroadcast(Intent("androidx.profileinstaller.action.INSTALL_PROFILE").setPackage(context.packageName),
            null, result, null, 0, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Expects code 6 and a RESULT_BASELINE_PROFILE_NOT_FOUND line under the ProfileInstaller
        // tag.
        assertEquals(6, answered)
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").any { it.msg == "RESULT_BASELINE_PROFILE_NOT_FOUND" })
    }
}
