/*
 * Adapts one untyped delegate to several roles, and each method casts it to the type its role
 * needs: a suspend block for collect, a View for hide and show, a ProfileInstallReceiver for
 * profile results, and a ComfortAccessibilityService for the preference readers, label, report,
 * setState and write. A method called on an object built with another kind of delegate fails with
 * ClassCastException; hide and show also accept a null delegate. The service methods share the
 * pixelcomfort_prefs preferences. report turns each automation event into a History.Entry and
 * stores it with HistoryStore, while write sends the stored namespace and key to SettingWriter.
 */
package androidx.lifecycle

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.edit
import androidx.core.view.SoftwareKeyboardControllerCompat
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import androidx.tracing.Trace
import com.noirdraco.pixelcomfort.ComfortAccessibilityService
import com.noirdraco.pixelcomfort.ComfortAutomation
import com.noirdraco.pixelcomfort.History
import com.noirdraco.pixelcomfort.HistoryStore
import com.noirdraco.pixelcomfort.SettingWriter
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector
import rikka.shizuku.Shizuku
import rikka.sui.Sui

class WeakReference(@JvmField val delegate: Any?) : ProfileInstaller.DiagnosticsCallback, Flow<Any?> {

    /**
     * Holds the owner through a java.lang.ref.WeakReference, so this object alone does not keep
     * the owner reachable.
     */
    constructor(owner: LifecycleOwner) : this(java.lang.ref.WeakReference<LifecycleOwner>(owner))

    constructor(view: View) : this(
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the delegate is an Impl30 over the view with mView set to that same
            // view; below API 30 it is another WeakReference of this class wrapping the view.
            SoftwareKeyboardControllerCompat.Impl30(view).apply { mView = view }
        } else WeakReference(view as Any)
    )

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Wraps the collector with the caller's coroutine context before the delegate block
        // receives it.
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            (delegate as suspend (FlowCollector<Any?>) -> Unit).invoke(safeCollector)
        } finally {
            // Runs in finally, so the wrapper is released whether the block finishes, throws or is
            // cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    /** Genutzter Schlüssel aus den App-Einstellungen. */
    fun getKey(): String = (delegate as ComfortAccessibilityService).applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
        .getString("key", "cv_enabled") ?: "cv_enabled"

    /** Genutzter Namespace aus den App-Einstellungen. */
    fun getNs(): String = (delegate as ComfortAccessibilityService).applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
        .getString("namespace", "system") ?: "system"

    /** Genutzter Aus-Wert aus den App-Einstellungen. */
    fun getOffValue(): String = (delegate as ComfortAccessibilityService).applicationContext.getSharedPreferences("pixelcomfort_prefs", Context.MODE_PRIVATE)
        .getString("value_off", "0") ?: "0"

    fun hide() {
        (delegate as View?)?.let {
            // The soft keyboard is hidden for the view's window token, with no flags.
            val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * If the lookup or the label loading throws, the package name is returned instead, so an
     * uninstalled package a.b yields a.b.
     */
    fun label(pkg: String): String {
        val context = delegate as ComfortAccessibilityService
        return runCatching {
            context.packageManager
                .getApplicationInfo(pkg, 0).loadLabel(context.packageManager).toString()
        }.getOrDefault(pkg)
    }

    override fun onDiagnosticReceived() {
        // Every call logs the same fixed message and does nothing else.
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onResultReceived(resultCode: Int, extras: Any?) {
        // Maps each known result code to its constant's name; an unknown code gives an empty
        // message.
        val result = when (resultCode) {
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            else -> ""
        }
        // Only the three failure codes log at error level, with extras passed as the throwable, so
        // extras must then be a Throwable or null. Afterwards every code, known or not, is set as
        // the receiver's result code.
        when (resultCode) {
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND,
            ProfileInstaller.RESULT_IO_EXCEPTION,
            ProfileInstaller.RESULT_PARSE_EXCEPTION ->
                Log.e(
                    "ProfileInstaller", result, extras as Throwable?
                )

            else -> Log.d(
                "ProfileInstaller", result
            )
        }
        (delegate as ProfileInstallReceiver).setResultCode(resultCode)
    }

    fun report(event: ComfortAutomation.Event) {
            (delegate as ComfortAccessibilityService).run {
                // Read once per event and used to turn the remembered or target value into a
                // history token.
                val offValue = getOffValue()
                val ts = System.currentTimeMillis()
                // Each event kind builds exactly one entry stamped with the shared timestamp ts.
                val entry: History.Entry = when (event) {
                    is ComfortAutomation.Event.Paused -> {
                        Log.i(
                            "PixelComfort",
                            "Ziel-App '${event.pkg}' -> ${getNs()}/${getKey()} AUS " +
                                    "(gemerkt=${event.from}) ok=${event.success} ${event.message}"
                        )
                        History.Entry(
                            ts, History.Kind.PAUSE,
                            appLabel = label(event.pkg),
                            fromState = History.comfortToken(event.from, offValue),
                            toState = "off",
                            success = event.success,
                            detail = when {
                                event.success -> ""
                                // A failed pause is blamed first on an unreachable Shizuku binder,
                                // including a ping that throws. Next comes a permission that is
                                // missing or whose check throws, and only after both does the
                                // event's own message become the detail.
                                !runCatching { Shizuku.pingBinder() }.getOrDefault(false) -> "shizuku_down"
                                else -> try {
                                    if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) "shizuku_permission" else event.message
                                } catch (e: Throwable) {
                                    "shizuku_permission"
                                }
                            }
                        )
                    }

                    is ComfortAutomation.Event.Skipped -> {
                        Log.w(
                            "PixelComfort",
                            "Ziel-App '${event.pkg}' -> ${getNs()}/${getKey()} nicht lesbar, es wird NICHT pausiert"
                        )
                        History.Entry(
                            ts, History.Kind.SKIP,
                            appLabel = label(event.pkg),
                            success = false,
                            detail = when {
                                // A skip always counts as failed; when Shizuku is reachable and
                                // permission is granted, its detail is unreadable.
                                !runCatching { Shizuku.pingBinder() }.getOrDefault(false) -> "shizuku_down"
                                else -> try {
                                    if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) "unreadable" else "shizuku_permission"
                                } catch (e: Throwable) {
                                    "shizuku_permission"
                                }
                            }
                        )
                    }

                    is ComfortAutomation.Event.Restored -> {
                        Log.i(
                            "PixelComfort",
                            "App '${event.pkg}' -> ${getNs()}/${getKey()} Wiederherstellung " +
                                    "auf ${event.to} ok=${event.success} ${event.message}"
                        )
                        // Unlike pause and skip entries, the restore entry gets no app label.
                        History.Entry(
                            ts, History.Kind.RESTORE,
                            fromState = "off",
                            toState = History.comfortToken(event.to, offValue),
                            success = event.success,
                            detail = when {
                                event.success -> ""
                                !runCatching { Shizuku.pingBinder() }.getOrDefault(false) -> "shizuku_down"
                                else -> try {
                                    if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) "shizuku_permission" else event.message
                                } catch (e: Throwable) {
                                    "shizuku_permission"
                                }
                            }
                        )
                    }
                }
                HistoryStore.add(this, entry)
                // Any failed entry, which includes every skip, is stored first and then passed
                // with the service to Sui.check.
                if (!entry.success) Sui.check(this)
            }
    }

    fun setState(suppressed: Boolean, saved: String?) {
        // Both keys go into one edit of the preferences that Trace.state returns for the service,
        // and the core-ktx edit block applies the changes asynchronously. A null saved value
        // stores null under saved_value.
        Trace.state(delegate as ComfortAccessibilityService).edit {
            putBoolean("suppressed", suppressed)
            putString("saved_value", saved)
        }
    }

    fun show() {
        (delegate as View?)?.let {
            // An editor view, or one in edit mode, takes focus itself. Any other view defers to
            // whatever currently holds focus in its hierarchy, falling back to the
            // android.R.id.content view.
            val onEdit = (it.isInEditMode || it.onCheckIsTextEditor())
            val focus = (if (!onEdit) it.rootView.findFocus() else it.also { view -> view.requestFocus() })
                ?: it.rootView.findViewById<View>(android.R.id.content)
            // The keyboard is requested only when the chosen view's window has focus. The request
            // is posted to run later on that view's queue, and a missing InputMethodManager skips
            // it silently.
            if (focus?.hasWindowFocus() == true)
                focus.post {
                    (focus.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.showSoftInput(focus, 0)
                }
        }
    }

    /**
     * Writes value under the stored namespace and key, then folds the writer's result into an
     * Outcome. For method M and message T, that Outcome's message reads "via M: T".
     */
    fun write(value: String?): ComfortAutomation.Outcome
    = (delegate as ComfortAccessibilityService).run {
        SettingWriter.write(
        this, getNs(), getKey(), value
    )
        .let { out: SettingWriter.WriteResult -> ComfortAutomation.Outcome(out.success, "via ${out.method}: ${out.message}")  }
    }
}
