/*
 * Robolectric tests of the Trace helpers the app relies on. They cover finding the system emoji
 * font provider, reading emoji metadata from a font buffer, and filling editor info with
 * surrounding text. They also cover window and display helpers, back events, tracing and async
 * handlers, view model creation, view tree owner lookups and saved-state access. Each test asserts
 * on observable results only.
 */
package androidx.tracing

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.window.BackEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import com.noirdraco.pixelcomfort.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Three model shapes for createViewModel: public with no argument, one argument, and a private
 * constructor.
 */
class PublicModel : ViewModel()
class ModelWithArgument(val name: String) : ViewModel()
class HiddenModel private constructor() : ViewModel()

@RunWith(RobolectricTestRunner::class)
class TraceTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Fake provider whose authority is the package plus .emoji; FLAG_SYSTEM is set only when
     * system is true.
     */
    private fun provider(pkg: String, system: Boolean) = ResolveInfo().apply {
        providerInfo = ProviderInfo().apply {
            authority = "$pkg.emoji"
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0 }
        }
    }

    @Test
    fun systemEmojiFontProviderIsFoundWithItsSignatures() {
        val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
        val packages = shadowOf(context.packageManager)
        packages.addResolveInfoForIntent(intent, provider("com.example.fonts", system = false))
        // Only a non-system provider is known, so create gives null.
        assertNull(Trace.create(context))
        // Signature bytes 1, 2, 3 let the request's certificates be checked byte for byte.
        val signature = Signature(byteArrayOf(1, 2, 3))
        packages.installPackage(PackageInfo().apply {
            packageName = "com.android.fonts"
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
        })
        packages.addResolveInfoForIntent(intent, provider("com.android.fonts", system = true))
        // With a system provider installed, the request names its authority and package and the
        // query emojicompat-emoji-font. It holds one certificate list containing the signature.
        val request = Trace.create(context)!!.metadataLoader.request
        assertEquals(listOf("com.android.fonts.emoji", "com.android.fonts", "emojicompat-emoji-font"),
            listOf(request.providerAuthority, request.providerPackage, request.query))
        assertEquals(listOf<Byte>(1, 2, 3), request.certificates.single().single().toList())
    }

    /**
     * Writes 68 bytes, with tableTag and the table count placed in them, to a temp file and maps
     * it read-only, the form read takes.
     */
    private fun font(tableTag: String, tables: Int = 1): MappedByteBuffer {
        val bytes = ByteBuffer.allocate(68).putInt(0x10000).putShort(tables.toShort()).putShort(0).putShort(0).putShort(0)
            .put(tableTag.toByteArray()).putInt(0).putInt(28).putInt(40)
            .putInt(1).putInt(0).putInt(0).putInt(1).put("Emji".toByteArray()).putInt(28).putInt(12)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(8).putShort(4).putShort(8).putInt(4).array()
        val file = File.createTempFile("font", ".ttf").apply { writeBytes(bytes); deleteOnExit() }
        // A mapped buffer stays valid after its channel is closed by use.
        return FileChannel.open(file.toPath()).use { it.map(FileChannel.MapMode.READ_ONLY, 0, bytes.size.toLong()) }
    }

    @Test
    fun emojiMetadataIsFoundInAFontBuffer() {
        // A meta tag reads; another tag, or a table count of 101, throws IOException.
        val list = Trace.read(font("meta"))
        assertEquals(listOf(64, 60, 4), listOf(list.bb_pos, list.vtable_start, list.vtable_size))
        assertThrows(IOException::class.java) { Trace.read(font("glyf")) }
        assertThrows(IOException::class.java) { Trace.read(font("meta", tables = 101)) }
        // getExclusions gives only IntArray items.
        assertTrue(Trace.getExclusions().all { it is IntArray })
    }

    @Test
    fun surroundingTextIsGivenToTheInputMethod() {
        // Selection 2 to 4 of hello world gives selected text ll and text before the cursor he.
        val info = EditorInfo().apply { initialSelStart = 2; initialSelEnd = 4 }
        Trace.setInitialSurroundingText(info, "hello world")
        assertEquals("ll", info.getInitialSelectedText(0).toString())
        assertEquals("he", info.getInitialTextBeforeCursor(10, 0).toString())
        // The text and the selection end are stored in extras under the EditorInfoCompat keys.
        Trace.setSurroundingText(info, "abc", 1, 2)
        assertEquals("abc", info.extras.getCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT").toString())
        assertEquals(2, info.extras.getInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END"))
    }

    @Test
    fun windowAndDisplayHelpers() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Afterwards the window no longer fits system windows.
        Trace.setDecorFitsSystemWindows(activity.window)
        assertEquals(false, activity.window.decorFitsSystemWindows())
        // The test display has no rounded corner at position 0.
        assertNull(Trace.getRoundedCorner(activity.windowManager.defaultDisplay, 0))
        // The results fit the index of the lowest set bit: 512 is 1 shl 9, and 3 has bit 0 set.
        assertEquals(9, Trace.indexOf(512))
        assertEquals(0, Trace.indexOf(1 or 2))
    }

    @Test
    fun backGestureBecomesANavigationEvent() {
        // Touch point, progress and edge are copied; frame time is 0.
        val event = Trace.NavigationEvent(BackEvent(10f, 20f, 0.5f, BackEvent.EDGE_RIGHT))
        assertEquals(listOf(10f, 20f, 0.5f, BackEvent.EDGE_RIGHT, 0L),
            listOf(event.touchX, event.touchY, event.progress, event.swipeEdge, event.frameTimeMillis))
    }

    @Test
    fun tracingAndAsyncHandler() {
        // A 200-character name must not throw; the platform's Trace closes the section.
        Trace.beginSection("s".repeat(200))
        android.os.Trace.endSection()
        assertEquals(android.os.Trace.isEnabled(), Trace.isEnabled())
        // Messages sent through the handler come out asynchronous.
        val handler = Trace.createAsync(Looper.getMainLooper())
        val message = handler.obtainMessage()
        handler.sendMessage(message)
        assertTrue(message.isAsynchronous)
    }

    @Test
    fun viewModelsAreCreatedOnlyThroughAPublicNoArgumentConstructor() {
        assertTrue(Trace.createViewModel(PublicModel::class.java) is PublicModel)
        // A model needing an argument gives null, while a private constructor throws
        // RuntimeException.
        assertNull(Trace.createViewModel(ModelWithArgument::class.java))
        assertThrows(RuntimeException::class.java) { Trace.createViewModel(HiddenModel::class.java) }
    }

    @Test
    fun viewTreeLookups() {
        // The owner's getters throw, so only its identity is used.
        val owner = object : SavedStateRegistryOwner {
            override val lifecycle: Lifecycle get() = error("unused")
            override val savedStateRegistry: SavedStateRegistry get() = error("unused")
        }
        val root = FrameLayout(context).apply { setTag(R.id.view_tree_saved_state_registry_owner, owner) }
        val child = View(context).also { root.addView(it) }
        // A detached view reaches the root through the disjoint-parent tag, and the child finds it
        // through its parent. A bare view finds nothing.
        val detached = View(context).apply { setTag(R.id.view_tree_disjoint_parent, root) }
        assertSame(owner, Trace.get(child))
        assertSame(owner, Trace.get(detached))
        assertNull(Trace.get(View(context)))
        // The same holder comes back for the same view.
        assertSame(Trace.getPoolingContainerListenerHolder(child), Trace.getPoolingContainerListenerHolder(child))
    }

    @Test
    fun nestedSavedStateAndNullChecks() {
        val nested = Bundle()
        val bundle = Bundle().apply { putBundle("k", nested); putString("s", "x") }
        // Only a Bundle value is returned; a string or a missing key gives null.
        assertSame(nested, Trace.getSavedState("k", bundle))
        assertNull(Trace.getSavedState("s", bundle))
        assertNull(Trace.getSavedState("missing", bundle))
        Trace.checkNotNull(nested, "unused")
        // On null, checkNotNull throws NullPointerException carrying the given message.
        assertEquals("value required", assertThrows(NullPointerException::class.java) { Trace.checkNotNull(null, "value required") }.message)
    }
}
