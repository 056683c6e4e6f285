/*
 * Gathers static helpers that callers use as plain functions, grouped in the companion of an
 * abstract callback class. The helpers fall into Compose effects that tie start and stop callbacks
 * to a lifecycle owner, platform compatibility shims (async handlers, rounded corners, window
 * layout, editor surrounding text, emoji font lookup and metadata parsing, tracing checks) and the
 * app's own settings logic. The settings path reads options from the "pixelcomfort_prefs"
 * preferences and writes system settings through SettingWriter. When Shizuku is ready it runs wm
 * commands through Sui. It records each attempt as a History entry whose failure reason tells a
 * dead Shizuku binder, a missing permission and the writer's own message apart. Suppression state
 * lives in the separate "pixelcomfort_state" preferences, which state() migrates on access, so
 * reads of those keys go through state(). Reflection results for tracing are cached in companion
 * fields shared by every call.
 */
package androidx.tracing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewParent
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.window.BackEvent

import androidx.collection.internal.Lock
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.material3.`AppBarKt$$ExternalSyntheticLambda9`
import androidx.compose.material3.`MaterialThemeKt$$ExternalSyntheticLambda0`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.core.os.BuildCompat
import androidx.core.os.HandlerCompat
import androidx.core.provider.FontRequest
import androidx.core.view.RoundedCornerCompat
import androidx.customview.poolingcontainer.PoolingContainerListenerHolder
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.`LifecycleEffectKt$$ExternalSyntheticLambda2`
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigationevent.NavigationEvent
import androidx.savedstate.SavedStateRegistryOwner

import com.noirdraco.pixelcomfort.ComfortAccessibilityService
import com.noirdraco.pixelcomfort.ComfortControl
import com.noirdraco.pixelcomfort.DisplayScale
import com.noirdraco.pixelcomfort.DnsAutomation
import com.noirdraco.pixelcomfort.DnsStatus
import com.noirdraco.pixelcomfort.DnsWatcher
import com.noirdraco.pixelcomfort.History
import com.noirdraco.pixelcomfort.HistoryStore
import com.noirdraco.pixelcomfort.R
import com.noirdraco.pixelcomfort.ScaleMath
import com.noirdraco.pixelcomfort.SettingWriter

import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Collections

import kotlin.math.roundToInt

import rikka.shizuku.Shizuku
import rikka.sui.Sui

/**
 * Declares abstract callbacks for emoji metadata loading and for light status and navigation bar
 * appearance; every helper lives in the companion and needs no instance.
 */
abstract class Trace {
  /** Called when emoji metadata loading has successfully completed. */
  public abstract fun onLoaded(repo: MetadataRepo)

  /** Called when emoji metadata loading has failed to complete. */
  public abstract fun onFailed(throwable: Throwable?)

  public abstract fun setAppearanceLightStatusBars(value: Boolean)
  public abstract fun setAppearanceLightNavigationBars(value: Boolean)

  companion object {
    @JvmField
    var sActionBarFieldsFetched: Boolean = false

    @JvmField
    var sActionBarOnMenuKeyMethod: Method? = null

    // Cached reflective handle to isTagEnabled, filled on the first isEnabled() call below SDK 29
    // and reused afterwards.
    @JvmField
    var sIsTagEnabledMethod: Method? = null

    // Trace tag passed to that method; it is read in the same step as the method lookup, so a
    // non-null sIsTagEnabledMethod means this value is set.
    @JvmField
    var sTraceTagApp: Long = 0L

    @Volatile
    @JvmField
    var warned: Boolean = false

    // Runs start and stop effects against a lifecycle, keeping one remembered
    // LifecycleStartStopEffectScope per combination of key1, key2 and owner. The owner comes from
    // LocalLifecycleOwner unless the defaults are skipped, and registration of the effect itself
    // is handed to LifecycleStartEffectImpl.
    @JvmStatic
    fun LifecycleStartEffect(key1: Boolean?, key2: Any?, lifecycleOwner: LifecycleOwner?, effects: Function1<*, *>,
                             composer: GapComposer, changed: Int) {
      composer.startRestartGroup(696924721)
      // Each parameter owns a bit slot in changed. When a slot is zero the composer is asked, and
      // 4, 32 or 2048 mean changed while 2, 16 or 1024 mean same. The owner slot is always marked
      // 0x80 here, since the owner is resolved below.
      var dirty: Int = if ((changed and 6) == 0) {
        (if (composer.changedInstance(key1)) 4 else 2) or changed
      } else {
        changed
      }
      if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changedInstance(key2)) 32 else 16)
      }
      if ((changed and 0x180) == 0) {
        dirty = dirty or 0x80
      }
      if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.changedInstance(effects)) 2048 else 1024)
      }
      var owner: LifecycleOwner? = lifecycleOwner
      // Worked example: with changed 0 and nothing different, dirty is 2|16|0x80|1024 = 1170, and
      // dirty and 0x493 equals 1170, so the body may be skipped. If key1 changed, dirty is 1172,
      // the masked value is 1168 and the body runs.
      if (composer.shouldExecute(dirty and 1, (dirty and 0x493) != 1170)) {
        composer.startDefaults()
        // When bit 0 of changed is set and the defaults are still valid, the owner lookup is
        // skipped and the passed owner is kept.
        if ((changed and 1) != 0 && !composer.defaultsInvalid) {
          composer.skipToGroupEnd()
        } else {
          owner = composer.consume(LocalLifecycleOwner) as LifecycleOwner
        }
        // Clears the owner slot so that only the effects slot survives the shift below.
        val dirtyWithoutOwner: Int = dirty and 0x380.inv()
        composer.endDefaults()
        val invalid: Boolean = composer.changed(key1) or composer.changed(key2) or composer.changed(owner)
        var scope: Any? = composer.rememberedValue()
        // A changed key or owner always yields a fresh scope bound to the owner's lifecycle; on
        // first composition the slot holds Composer.Empty, so a scope is created too. A null owner
        // throws here.
        if (invalid || scope === Composer.Empty) {
          scope = LifecycleStartStopEffectScope(owner!!.lifecycle)
          composer.updateRememberedValue(scope)
        }
        // Shifting right by 3 moves the effects flag from the 0xc00 slot to 0x180, which is where
        // LifecycleStartEffectImpl reads its effects slot.
        LifecycleStartEffectImpl(owner, scope as LifecycleStartStopEffectScope, effects, composer,
                (dirtyWithoutOwner shr 3) and 0x380)
      } else {
        composer.skipToGroupEnd()
      }
      val finalOwner: LifecycleOwner? = owner
      val scopeImpl = composer.endRestartGroup()
      // endRestartGroup gives null when there is nothing to restart; otherwise the scope gets a
      // lambda built from the original arguments and changed value.
      if (scopeImpl != null) {
        scopeImpl.block = `MaterialThemeKt$$ExternalSyntheticLambda0`(key1, key2, finalOwner, effects, changed, 2)
      }
    }

    // Registers the disposable effect for one owner, scope and effects trio. The disposable lambda
    // is remembered and rebuilt only when scope, owner or effects differ, then passed to
    // Updater.DisposableEffect keyed on owner and scope.
    @JvmStatic
    fun LifecycleStartEffectImpl(owner: LifecycleOwner?, scope: LifecycleStartStopEffectScope, effects: Function1<*, *>,
                                 composer: GapComposer, changed: Int) {
      composer.startRestartGroup(228371534)
      var dirty: Int = if ((changed and 6) == 0) {
        (if (composer.changedInstance(owner)) 4 else 2) or changed
      } else {
        changed
      }
      if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changedInstance(scope)) 32 else 16)
      }
      if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.changedInstance(effects)) 256 else 128)
      }
      // 0x93 covers bit 0 and the owner, scope and effects slots; 146 is 2|16|128, all three
      // reported same, the only case where skipping is allowed.
      if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
        // (dirty and 0x380) == 256 is true when the effects slot reports a changed instance, as
        // computed above.
        val invalid: Boolean = composer.changedInstance(scope) or ((dirty and 0x380) == 256) or
                composer.changedInstance(owner)
        var disposable: Any? = composer.rememberedValue()
        if (invalid || disposable === Composer.Empty) {
          disposable = `AppBarKt$$ExternalSyntheticLambda9`(owner, scope, effects, 16)
          composer.updateRememberedValue(disposable)
        }
        Updater.DisposableEffect(owner, scope, disposable as Function1<*, *>, composer)
      } else {
        composer.skipToGroupEnd()
      }
      val scopeImpl = composer.endRestartGroup()
      if (scopeImpl != null) {
        scopeImpl.block = `LifecycleEffectKt$$ExternalSyntheticLambda2`(owner, scope, effects, changed, 0)
      }
    }

    // Converts a platform BackEvent into a NavigationEvent by copying edge, progress and touch
    // position; the frame time is read only on SDK 36 and above and is 0 otherwise.
    @JvmStatic
    fun NavigationEvent(event: BackEvent): NavigationEvent {
      val frameTime: Long = if (Build.VERSION.SDK_INT >= 36) event.frameTimeMillis else 0L
      return androidx.navigationevent.NavigationEvent(event.swipeEdge, event.progress, event.touchX, event.touchY, frameTime)
    }

    @JvmStatic
    fun beginSection(sectionName: String) {
      // Names over 127 characters are cut to their first 127, because the platform tracer rejects
      // longer section names.
      android.os.Trace.beginSection(if (sectionName.length > 127) sectionName.substring(0, 127) else sectionName)
    }

    // Throws NullPointerException with the given message when value is null; create() uses it to
    // stop early when there is no package manager.
    @JvmStatic
    fun checkNotNull(value: Any?, message: String) {
      if (value == null) {
        throw NullPointerException(message)
      }
    }

    // Builds an emoji font config from the first content provider that answers the load-emoji-font
    // intent and belongs to a system app. The signing certificates of that package are pinned into
    // the FontRequest. Returns null when no such provider exists or its package cannot be found.
    @JvmStatic
    fun create(context: Context): FontRequestEmojiCompatConfig? {
      // The object chosen here supplies getSigningSignatures, with a separate implementation on
      // SDK 28 and above.
      val lock: Lock = if (Build.VERSION.SDK_INT >= 28) {
        DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28(14)
      } else {
        Lock(14)
      }
      val packageManager: PackageManager = context.packageManager
      checkNotNull(packageManager, "Package manager required to locate emoji font provider")
      val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
      // Only a provider from a system app is accepted
      var info: ProviderInfo? = null
      // The first qualifying entry in query order wins; entries without providerInfo are skipped.
      for (resolveInfo in packageManager.queryIntentContentProviders(intent, 0)) {
        val providerInfo: ProviderInfo = resolveInfo.providerInfo ?: continue
        val applicationInfo: ApplicationInfo? = providerInfo.applicationInfo
        if (applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
          info = providerInfo
          break
        }
      }
      val request: FontRequest? = if (info != null) {
        try {
          val authority: String = info.authority
          val packageName: String = info.packageName
          val signingSignatures = lock.getSigningSignatures(packageManager, packageName)
          val certificates = ArrayList<ByteArray>()
          for (signature in signingSignatures) {
            certificates.add(signature.toByteArray())
          }
          // All signatures go into one inner list, so the request holds a single certificate set.
          val certificateList: List<List<ByteArray>> = Collections.singletonList(certificates)
          FontRequest(authority, packageName, "emojicompat-emoji-font", certificateList, null, null)
        } catch (e: PackageManager.NameNotFoundException) {
          Log.wtf("emoji2.text.DefaultEmojiConfig", e)
          null
        }
      } else {
        null
      }
      return if (request != null) {
        FontRequestEmojiCompatConfig(FontRequestEmojiCompatConfig.FontRequestMetadataLoader(context, request))
      } else {
        null
      }
    }

    // Returns a Handler whose messages are asynchronous. SDK 28 and above use the public API;
    // older releases call the hidden (Looper, Callback, boolean) constructor with true by
    // reflection.
    @JvmStatic
    fun createAsync(looper: Looper): Handler {
      if (Build.VERSION.SDK_INT >= 28) {
        return HandlerCompat.Api28Impl.createAsync(looper)
      }
      try {
        return Handler::class.java
                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE)
                .newInstance(looper, null, true)
      } catch (e: InvocationTargetException) {
        // Here the constructor itself threw: an unchecked cause is rethrown as is, anything else
        // is wrapped. This catch must come before ReflectiveOperationException, which also covers
        // it.
        val cause: Throwable? = e.cause
        if (cause is RuntimeException) {
          throw cause
        }
        if (cause is Error) {
          throw cause
        }
        throw RuntimeException(cause)
      } catch (e: ReflectiveOperationException) {
        // Any other reflection failure falls back to a plain Handler on the same looper, which is
        // not asynchronous.
        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
        return Handler(looper)
      }
    }

    // Instantiates modelClass through its no-argument constructor. A missing constructor or a
    // failed instantiation goes to the shared helper and returns null, while a non-public
    // constructor throws RuntimeException.
    @JvmStatic
    fun createViewModel(modelClass: Class<*>): ViewModel? {
      val declaredConstructor: Constructor<*>
      try {
        declaredConstructor = modelClass.getDeclaredConstructor()
      } catch (e: NoSuchMethodException) {
        `Arrangement$$ExternalSyntheticLambda0`.m("Cannot create an instance of ", modelClass, e)
        return null
      }
      if (!Modifier.isPublic(declaredConstructor.modifiers)) {
        throw RuntimeException("Cannot create an instance of $modelClass")
      }
      try {
        return declaredConstructor.newInstance() as ViewModel
      } catch (e: InstantiationException) {
        `Arrangement$$ExternalSyntheticLambda0`.m("Cannot create an instance of ", modelClass, e)
        return null
      } catch (e: IllegalAccessException) {
        `Arrangement$$ExternalSyntheticLambda0`.m("Cannot create an instance of ", modelClass, e)
        return null
      }
    }

    // Walks up from view through its parents, using the disjoint parent where a view has none, and
    // returns the first SavedStateRegistryOwner found in the view tree tag. Returns null when the
    // walk runs out of parents.
    @JvmStatic
    fun get(view: View): SavedStateRegistryOwner? {
      var current: View? = view
      while (current != null) {
        val owner = current.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner
        if (owner != null) {
          return owner
        }
        // A parent that is not a View ends the walk.
        current = getParentOrViewTreeDisjointParent(current) as? View
      }
      return null
    }

    // Returns the platform emoji consistency set via reflection. An empty set comes back when the
    // class or method is absent, the call returns null, the result is not a Set, or any element is
    // not an IntArray. Every failure is caught as Throwable, so callers never see an exception.
    @JvmStatic
    fun getExclusions(): Set<*> {
      try {
        val consistencySet: Any = Class.forName("android.text.EmojiConsistency")
                .getMethod("getEmojiConsistencySet")
                .invoke(null) ?: return Collections.EMPTY_SET
        val set = consistencySet as Set<*>
        for (item in set) {
          if (item !is IntArray) {
            return Collections.EMPTY_SET
          }
        }
        return set
      } catch (e: Throwable) {
        return Collections.EMPTY_SET
      }
    }

    // Name of the setting that write() changes, stored in pixelcomfort_prefs with "cv_enabled" as
    // the default.
    @JvmStatic
    fun getKey(context: Context): String {
      return context.applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
              .getString("key", "cv_enabled") ?: "cv_enabled"
    }

    // Settings namespace used together with getKey, defaulting to "system".
    @JvmStatic
    fun getNamespace(context: Context): String {
      return context.applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
              .getString("namespace", "system") ?: "system"
    }

    // Reads the comma-separated package list, falling back to a built-in default. Entries are
    // trimmed, blanks are dropped and duplicates collapse; for example " a, b,,a" gives {a, b}.
    @JvmStatic
    fun getPackages(context: Context): Set<String> {
      val sharedPreferences: SharedPreferences =
              context.applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
      val packages: String = sharedPreferences.getString("packages",
              "com.google.android.GoogleCamera,com.google.android.apps.photos")
              ?: "com.google.android.GoogleCamera,com.google.android.apps.photos"
      return packages.split(",")
              .map { it.trim() }
              .filter { it.isNotEmpty() }
              .toSet()
    }

    // Returns the real parent when present, otherwise the parent recorded in the disjoint-parent
    // tag, so walks such as get() continue past views whose parent is null.
    @JvmStatic
    fun getParentOrViewTreeDisjointParent(view: View): ViewParent? {
      val parent: ViewParent? = view.parent
      if (parent != null) {
        return parent
      }
      return view.getTag(R.id.view_tree_disjoint_parent) as? ViewParent
    }

    // Creates the holder on first use and stores it in the view's tag, so every later call for the
    // same view returns the same instance.
    @JvmStatic
    fun getPoolingContainerListenerHolder(view: View): PoolingContainerListenerHolder {
      var holder = view.getTag(R.id.pooling_container_listener_holder_tag) as PoolingContainerListenerHolder?
      if (holder == null) {
        holder = PoolingContainerListenerHolder()
        view.setTag(R.id.pooling_container_listener_holder_tag, holder)
      }
      return holder
    }

    // Returns the display's rounded corner at position as a RoundedCornerCompat on SDK 31 and
    // above. Below that, or when the display reports none, the result is null. Positions 0 to 3
    // map to themselves; any other value is passed to the helper and yields null.
    @JvmStatic
    fun getRoundedCorner(display: Display, position: Int): RoundedCornerCompat? {
      if (Build.VERSION.SDK_INT >= 31) {
        val roundedCorner = display.getRoundedCorner(position)
        if (roundedCorner != null) {
          val cornerPosition: Int = roundedCorner.position
          val compatPosition: Int = when (cornerPosition) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            else -> {
              `Arrangement$$ExternalSyntheticLambda0`.`m$2`("Invalid position: $cornerPosition")
              return null
            }
          }
          return RoundedCornerCompat(compatPosition, roundedCorner.radius, roundedCorner.center)
        }
      }
      return null
    }

    // Returns the nested Bundle stored under key. When it is absent or not a Bundle, the helper
    // gets a descriptive message and null is returned.
    @JvmStatic
    fun getSavedState(key: String, bundle: Bundle): Bundle? {
      val savedState: Bundle? = bundle.getBundle(key)
      if (savedState != null) {
        return savedState
      }
      `Arrangement$$ExternalSyntheticLambda0`.`m$2`("No valid saved state was found for the key '" + key +
              "'. It may be missing, null, or not of the expected type. This can occur if the value was saved with a different type or if the saved state was modified unexpectedly.")
      return null
    }

    // Reads the suppression flag through state(), so legacy keys are migrated before the read.
    @JvmStatic
    fun getSuppressed(context: Context): Boolean {
      return state(context).getBoolean("suppressed", false)
    }

    // Returns the SSID only when the network is secured Wi-Fi and its SSID is in homeSsids; a null
    // network, non-Wi-Fi or unsecured networks and unlisted SSIDs give null.
    @JvmStatic
    fun homeSsid(network: DnsAutomation.Network?, homeSsids: Set<String>): String? {
      if (network != null && network.isWifi && network.security == DnsAutomation.Security.SECURED) {
        val ssid: String? = network.ssid
        if (ssid != null && homeSsids.contains(ssid)) {
          return ssid
        }
      }
      return null
    }

    // Maps a single-bit type flag from 1 to 512 to its bit index, for example 64 to 6. Any other
    // value, including combined flags such as 3, goes to the helper and gives 0.
    @JvmStatic
    fun indexOf(type: Int): Int {
      return when (type) {
        1 -> 0
        2 -> 1
        4 -> 2
        8 -> 3
        16 -> 4
        32 -> 5
        64 -> 6
        128 -> 7
        256 -> 8
        512 -> 9
        else -> {
          `Arrangement$$ExternalSyntheticLambda0`.`m$2`("type needs to be >= FIRST and <= LAST, type=$type")
          0
        }
      }
    }

    // Checks whether ComfortAccessibilityService is on. Accessibility must be globally enabled,
    // and the colon-separated enabled_accessibility_services list must contain this service's full
    // or short component name, compared ignoring case.
    @JvmStatic
    fun isEnabled(context: Context): Boolean {
      if (Settings.Secure.getInt(context.contentResolver, "accessibility_enabled", 0) == 1) {
        val enabledServices: String? =
                Settings.Secure.getString(context.contentResolver, "enabled_accessibility_services")
        if (enabledServices != null) {
          val fullName: String = ComponentName(context, ComfortAccessibilityService::class.java).flattenToString()
          val shortName: String =
                  ComponentName(context, ComfortAccessibilityService::class.java).flattenToShortString()
          val splitter = TextUtils.SimpleStringSplitter(':')
          splitter.setString(enabledServices)
          for (service in splitter) {
            if (service?.equals(fullName, ignoreCase = true) == true ||
                    service?.equals(shortName, ignoreCase = true) == true) {
              return true
            }
          }
        }
      }
      return false
    }

    // Accepts 1 to 253 characters split into at least two dot-separated labels, each matching
    // DnsAutomation.LABEL; a single-label name such as "localhost" fails on the label count.
    @JvmStatic
    fun isValidHostname(hostname: String): Boolean {
      if (hostname.length != 0 && hostname.length <= 253) {
        val labels: List<String> = hostname.split('.')
        if (labels.size >= 2) {
          for (label in labels) {
            if (!DnsAutomation.LABEL.matches(label)) {
              return false
            }
          }
          return true
        }
      }
      return false
    }

    // Finds emoji metadata inside a font file and returns a MetadataList positioned on its root
    // table. It walks the big-endian table directory to the meta table, scans its data maps for
    // the emoji tag, then reads the FlatBuffers root little-endian. A failed step ends in
    // IOException.
    @JvmStatic
    @Throws(IOException::class)
    fun read(buffer: MappedByteBuffer): MetadataList {
      // Works on a duplicate so the caller's buffer position and byte order stay unchanged.
      val data: ByteBuffer = buffer.duplicate()
      data.order(ByteOrder.BIG_ENDIAN)
      // Skips the 4-byte version; the table count follows as an unsigned 16-bit value.
      data.position(data.position() + 4)
      val tableCount: Int = data.short.toInt() and 0xffff
      // Counts above 100 are treated as unreadable rather than scanned.
      if (tableCount > 100) {
        throw IOException("Cannot read metadata.")
      }
      // Skips the three 16-bit search fields to reach the first 16-byte table record.
      data.position(data.position() + 6)
      // Look up the "meta" table in the font's table directory
      var metaOffset: Long = -1L
      for (index in 0 until tableCount) {
        // Each record is tag, checksum, offset and length; the checksum and length are skipped,
        // and offsets are read unsigned.
        val tag: Int = data.int
        data.position(data.position() + 4)
        val offset: Long = data.int.toLong() and 0xffffffffL
        data.position(data.position() + 4)
        if (1835365473 == tag) {
          metaOffset = offset
          break
        }
      }
      if (metaOffset != -1L) {
        // Moves forward from the current position to metaOffset.
        val skip: Int = (metaOffset - data.position()).toInt()
        data.position(data.position() + skip)
        // Skips the version, flags and reserved words of the meta header to reach the data map
        // count.
        data.position(data.position() + 12)
        val mapsCount: Long = data.int.toLong() and 0xffffffffL
        var index = 0
        while (index < mapsCount) {
          val tag: Int = data.int
          val dataOffset: Long = data.int.toLong() and 0xffffffffL
          // Reads and discards the data length.
          data.int
          // "Emji" or "emji" metadata entry
          if (1164798569 != tag && 1701669481 != tag) {
            index++
            continue
          }
          // Map offsets count from the start of the meta table, hence the addition.
          data.position((dataOffset + metaOffset).toInt())
          val list = MetadataList()
          data.order(ByteOrder.LITTLE_ENDIAN)
          // In FlatBuffers the first int is the offset to the root table, that table's first int
          // is a signed back-offset to its vtable, and the vtable's first short is its size.
          val rootOffset: Int = data.getInt(data.position())
          val bbPos: Int = data.position() + rootOffset
          list.bb = data
          list.bb_pos = bbPos
          val vtableStart: Int = bbPos - data.getInt(bbPos)
          list.vtable_start = vtableStart
          list.vtable_size = (list.bb as ByteBuffer).getShort(vtableStart).toInt()
          return list
        }
      }
      throw IOException("Cannot read metadata.")
    }

    // Runs "wm density" through Sui and parses it; a failure in either the command or the parser
    // is logged and gives null.
    @JvmStatic
    fun readDensity(): ScaleMath.Density? {
      val result = runCatching { ScaleMath.parseWmDensity(Sui.run("wm", "density").out) }
      val error: Throwable? = result.exceptionOrNull()
      if (error != null) {
        Log.w("PixelComfort", "wm density fehlgeschlagen", error)
      }
      return result.getOrNull()
    }

    // Runs "wm size" through Sui and parses it; a failure in either the command or the parser is
    // logged and gives null.
    @JvmStatic
    fun readSize(): ScaleMath.Size? {
      val result = runCatching { ScaleMath.parseWmSize(Sui.run("wm", "size").out) }
      val error: Throwable? = result.exceptionOrNull()
      if (error != null) {
        Log.w("PixelComfort", "wm size fehlgeschlagen", error)
      }
      return result.getOrNull()
    }

    // Applies a width change through apply and records it in the history. Size and density are
    // read first, and only when Shizuku answers, is at least version 11 and is permitted, so the
    // entry can show the width before the change. apply runs even when size is null.
    @JvmStatic
    fun recordWidth(context: Context, target: String,
                    apply: (ScaleMath.Size?) -> DisplayScale.Result): DisplayScale.Result {
      val shizukuReady: Boolean = try {
        Shizuku.pingBinder() && !Shizuku.preV11 && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
      } catch (e: Throwable) {
        false
      }
      val size: ScaleMath.Size? = if (shizukuReady) readSize() else null
      // Density is read only after size succeeded, and an override density takes precedence over
      // the physical one.
      val density: ScaleMath.Density? = if (size != null) readDensity() else null
      val widthDp: Number? = if (size != null && density != null) {
        ScaleMath.widthDp(size, density.override ?: density.physical)
      } else {
        null
      }
      val result: DisplayScale.Result = apply(size)
      val currentTimeMillis: Long = System.currentTimeMillis()
      // Truncates toward zero, so 411.7 becomes "411 dp".
      val previous: String? = if (widthDp != null) "${widthDp.toInt()} dp" else null
      val success: Boolean = result.success
      var reason: String
      if (success) {
        reason = ""
      } else {
        // A dead or throwing binder ping gives "shizuku_down", and a denied or throwing permission
        // check gives "shizuku_permission"; otherwise the message from apply is kept.
        reason = result.message
        var alive = false
        try {
          alive = Shizuku.pingBinder()
        } catch (e: Throwable) {
        }
        if (!alive) {
          reason = "shizuku_down"
        } else {
          try {
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
              reason = "shizuku_permission"
            }
          } catch (e: Throwable) {
            reason = "shizuku_permission"
          }
        }
      }
      HistoryStore.add(context,
              History.Entry(currentTimeMillis, History.Kind.WIDTH, null, previous, target, success, reason))
      return result
    }

    // Changes how the window's decor view lays out. SDK 35 and above and SDK 30 and above each use
    // their own helper; older releases OR 0x700 into systemUiVisibility and keep its other bits.
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window) {
      val sdk: Int = Build.VERSION.SDK_INT
      if (sdk >= 35) {
        BuildCompat.Api30Impl.`setDecorFitsSystemWindows$1`(window)
        return
      }
      if (sdk >= 30) {
        BuildCompat.Api30Impl.setDecorFitsSystemWindows(window)
        return
      }
      val decorView: View = window.decorView
      decorView.systemUiVisibility = decorView.systemUiVisibility or 0x700
    }

    // Writes font_scale and records the change in the history. Example: 1.12 gives 112 / 5 = 22.4,
    // rounded to 22, then 110 / 100 = 1.1; 3.0 is clamped to 2.0 first.
    @JvmStatic
    fun setFontScale(context: Context, scale: Float): DisplayScale.Result {
      // Clamp and round to steps of 0.05
      val value: String = ScaleMath.formatFontScale(
              (scale.coerceIn(0.85f, 2.0f) * 100.0f / 5.0f).roundToInt() * 5 / 100.0f)
      // The old value is read before the write so the history holds the value being replaced; it
      // is null when it cannot be parsed.
      val previousScale: Number? = ScaleMath.parseFontScale(SettingWriter.read(context, "system", "font_scale"))
      val result: SettingWriter.WriteResult = SettingWriter.write(context, "system", "font_scale", value)
      val method: SettingWriter.Method = result.method
      val success: Boolean = result.success
      val message: String = result.message
      Log.i("PixelComfort", "Schriftgroesse -> " + value + " via " + method + ", ok=" + success + ": " + message)
      val currentTimeMillis: Long = System.currentTimeMillis()
      val previous: String? = if (previousScale != null) ScaleMath.formatFontScale(previousScale.toFloat()) else null
      val reason: String
      if (success) {
        reason = ""
      } else {
        // Failure classification as in recordWidth: with Shizuku alive and permitted, the writer's
        // message becomes the reason.
        var alive = false
        try {
          alive = Shizuku.pingBinder()
        } catch (e: Throwable) {
        }
        if (!alive) {
          reason = "shizuku_down"
        } else {
          reason = try {
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
              message
            } else {
              "shizuku_permission"
            }
          } catch (e: Throwable) {
            "shizuku_permission"
          }
        }
      }
      HistoryStore.add(context,
              History.Entry(currentTimeMillis, History.Kind.FONT, null, previous, value, success, reason))
      // The returned message is empty on success, whatever the writer reported.
      return DisplayScale.Result(success, if (success) "" else message)
    }

    // Stores the text around the selection in EditorInfo extras for input methods. SDK 30 and
    // above delegate to the platform; older releases keep at most 2048 characters around the
    // selection.
    @JvmStatic
    fun setInitialSurroundingText(info: EditorInfo, sequence: CharSequence) {
      val sdk: Int = Build.VERSION.SDK_INT
      if (sdk >= 30) {
        BuildCompat.Api30Impl.setInitialSurroundingSubText(info, sequence)
        return
      }
      if (sdk >= 30) {
        BuildCompat.Api30Impl.setInitialSurroundingSubText(info, sequence)
        return
      }
      val initialSelStart: Int = info.initialSelStart
      val initialSelEnd: Int = info.initialSelEnd
      // Normalises a reversed selection so selStart is never greater than selEnd.
      val selStart: Int = if (initialSelStart > initialSelEnd) initialSelEnd else initialSelStart
      val selEnd: Int = if (initialSelStart <= initialSelEnd) initialSelEnd else initialSelStart
      val length: Int = sequence.length
      // A selection outside the text, such as a negative start, stores null text.
      if (selStart >= 0 && selEnd <= length) {
        // Password input types never get their text exposed
        val variation: Int = info.inputType and 0xfff
        if (variation != 129 && variation != 225 && variation != 18) {
          if (length <= 2048) {
            setSurroundingText(info, sequence, selStart, selEnd)
            return
          }
          // A selection longer than 1024 characters is left out of the kept text, and the whole
          // budget goes to the text around it.
          val selLength: Int = selEnd - selStart
          val keptSelLength: Int = if (selLength > 1024) 0 else selLength
          val textAfterLength: Int = sequence.length - selEnd
          val budget: Int = 2048 - keptSelLength
          // Text before the selection first reserves up to 80% of the budget, and text after gets
          // the rest. Example: length 5000 with a cursor at 3000 gives budget 2048, reserve
          // min(3000, 1638) = 1638, after = min(2000, 410) = 410 and before = 1638, so text 1362
          // to 3410 is kept with the cursor at 1638.
          var afterLength: Int = Math.min(textAfterLength, budget - Math.min(selStart, (budget * 0.8).toInt()))
          var beforeLength: Int = Math.min(selStart, budget - afterLength)
          var beforeStart: Int = selStart - beforeLength
          // Drops a leading low surrogate and a trailing high surrogate so no surrogate pair is
          // split at the cut.
          if (Character.isLowSurrogate(sequence[beforeStart])) {
            beforeStart++
            beforeLength--
          }
          if (Character.isHighSurrogate(sequence[selEnd + afterLength - 1])) {
            afterLength--
          }
          val newSelEnd: Int = beforeLength + keptSelLength
          val total: Int = newSelEnd + afterLength
          setSurroundingText(info,
                  if (keptSelLength != selLength) {
                    TextUtils.concat(sequence.subSequence(beforeStart, beforeStart + beforeLength),
                            sequence.subSequence(selEnd, afterLength + selEnd))
                  } else {
                    sequence.subSequence(beforeStart, total + beforeStart)
                  }, beforeLength, newSelEnd)
          return
        }
        setSurroundingText(info, null, 0, 0)
        return
      }
      setSurroundingText(info, null, 0, 0)
    }

    // Writes text and selection into extras under the compat keys, creating the Bundle if it is
    // missing; text is copied into a SpannableStringBuilder, and null is stored as null.
    @JvmStatic
    fun setSurroundingText(info: EditorInfo, sequence: CharSequence?, selectionHead: Int, selectionEnd: Int) {
      if (info.extras == null) {
        info.extras = Bundle()
      }
      val builder: SpannableStringBuilder? = if (sequence != null) SpannableStringBuilder(sequence) else null
      info.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", builder)
      info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead)
      info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd)
    }

    // Returns the pixelcomfort_state preferences, first moving suppressed and saved_value out of
    // pixelcomfort_prefs if either is still there. Both keys are then removed from the old file,
    // so the move happens once; a key missing from the old file is written with its default, false
    // or null.
    @JvmStatic
    fun state(context: Context): SharedPreferences {
      val statePreferences: SharedPreferences =
              context.applicationContext.getSharedPreferences("pixelcomfort_state", Context.MODE_PRIVATE)
      val preferences: SharedPreferences =
              context.applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
      if (!preferences.contains("suppressed") && !preferences.contains("saved_value")) {
        return statePreferences
      }
      // Move the suppression state out of the settings preferences
      val stateEditor: SharedPreferences.Editor = statePreferences.edit()
      stateEditor.putBoolean("suppressed", preferences.getBoolean("suppressed", false))
      stateEditor.putString("saved_value", preferences.getString("saved_value", null))
      // apply() writes to disk later, but the in-memory values update at once, so the returned
      // preferences already show the moved keys.
      stateEditor.apply()
      val editor: SharedPreferences.Editor = preferences.edit()
      editor.remove("suppressed")
      editor.remove("saved_value")
      editor.apply()
      return statePreferences
    }

    // Writes value to the configured namespace and key, then logs a history entry with tokens for
    // the previous and new value. On failure the reason is refined as in recordWidth, and
    // Sui.check runs after the entry is stored.
    @JvmStatic
    fun write(context: Context, value: String, source: ComfortControl.Source, previous: String?): SettingWriter.WriteResult {
      val result: SettingWriter.WriteResult =
              SettingWriter.write(context, getNamespace(context), getKey(context), value)
      val success: Boolean = result.success
      // While suppression is active, a successful write also replaces saved_value, so the stored
      // value matches what was just written.
      if (success && getSuppressed(context)) {
        val editor: SharedPreferences.Editor = state(context).edit()
        editor.putString("saved_value", value)
        editor.apply()
        Log.i("PixelComfort", "Von Hand waehrend aktiver Unterdrueckung: gemerkter Wert auf " + value + " nachgezogen")
      }
      val sharedPreferences: SharedPreferences =
              context.applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
      val valueOff: String = sharedPreferences.getString("value_off", "0") ?: "0"
      val currentTimeMillis: Long = System.currentTimeMillis()
      val kind: History.Kind = source.kind
      val previousToken: String = History.comfortToken(previous, valueOff)
      val newToken: String = History.comfortToken(value, valueOff)
      var reason: String
      if (success) {
        reason = ""
      } else {
        reason = result.message
        var alive = false
        try {
          alive = Shizuku.pingBinder()
        } catch (e: Throwable) {
        }
        if (!alive) {
          reason = "shizuku_down"
        } else {
          try {
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
              reason = "shizuku_permission"
            }
          } catch (e: Throwable) {
            reason = "shizuku_permission"
          }
        }
      }
      HistoryStore.add(context,
              History.Entry(currentTimeMillis, kind, null, previousToken, newToken, success, reason))
      if (!success) {
        Sui.check(context)
      }
      return result
    }

    // Reports whether app tracing is enabled. SDK 29 and above ask TraceApi29Impl; older releases
    // call isTagEnabled with the app tag by reflection and cache both in the companion fields on
    // first use.
    @JvmStatic
    fun isEnabled(): Boolean {
      if (Build.VERSION.SDK_INT >= 29) {
        return TraceApi29Impl.isEnabled()
      }
      try {
        var isTagEnabledMethod: Method? = sIsTagEnabledMethod
        if (isTagEnabledMethod == null) {
          sTraceTagApp = android.os.Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
          isTagEnabledMethod = android.os.Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
          sIsTagEnabledMethod = isTagEnabledMethod
        }
        return isTagEnabledMethod!!.invoke(null, sTraceTagApp) as Boolean
      } catch (e: Exception) {
        // An unchecked exception thrown inside isTagEnabled is rethrown unwrapped and a checked
        // one is wrapped; lookup failures are logged and give false.
        if (e is InvocationTargetException) {
          val cause: Throwable? = e.cause
          if (cause is RuntimeException) {
            throw cause
          }
          throw RuntimeException(cause)
        }
        Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
        return false
      }
    }

    // Collects a DnsStatus snapshot: the stored options, the current private DNS settings, the
    // current network, location and permission state, and whether the accessibility service is on.
    @JvmStatic
    fun read(context: Context): DnsStatus {
      val sdk: Int = Build.VERSION.SDK_INT
      // Private DNS settings are read only on SDK 31 and above; below that, mode and specifier are
      // null.
      val supported: Boolean = sdk >= 31
      val enabled: Boolean = context.applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
              .getBoolean("dns_enabled", false)
      val hostname: String = context.applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
              .getString("dns_hostname", "") ?: ""
      val sharedPreferences: SharedPreferences =
              context.applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
      // Copied into a new set, since the set that getStringSet returns must not be modified.
      val homeSsids: Set<String> = sharedPreferences.getStringSet("dns_home_ssids", null)?.toSet() ?: emptySet()
      val mode: String? = if (supported) SettingWriter.read(context, "global", "private_dns_mode") else null
      val specifier: String? = if (supported) SettingWriter.read(context, "global", "private_dns_specifier") else null
      val network: DnsAutomation.Network? = DnsWatcher.current(context)
      val hasLocationPermission: Boolean =
              context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
      // Location counts as off below SDK 28 or when no LocationManager is available.
      val locationEnabled: Boolean = sdk >= 28 &&
              context.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
      val canWriteSecureSettings: Boolean =
              context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED
      val serviceEnabled: Boolean = isEnabled(context)
      return DnsStatus(supported, enabled, hostname, homeSsids, mode, specifier, network, hasLocationPermission,
              locationEnabled, canWriteSecureSettings, serviceEnabled)
    }
  }
}
