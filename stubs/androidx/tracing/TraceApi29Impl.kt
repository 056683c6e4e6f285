// Stand-ins for androidx.tracing's API 29 helper (served only as an AAR) and for the API 36
// BackEvent.frameTimeMillis, which the SDK 35 build does not have.
package androidx.tracing

import android.window.BackEvent

object TraceApi29Impl {
    @JvmStatic
    fun isEnabled(): Boolean = android.os.Trace.isEnabled()
}

/** The platform's API 36 getter, reached by reflection; only called on API 36 and up. */
val BackEvent.frameTimeMillis: Long
    get() = BackEvent::class.java.getMethod("getFrameTimeMillis").invoke(this) as Long
