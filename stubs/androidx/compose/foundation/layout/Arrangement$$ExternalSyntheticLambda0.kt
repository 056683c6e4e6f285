// Stand-in for the R8-outlined helpers merged under this name: they log the message and return,
// and the caller then returns its fallback.
package androidx.compose.foundation.layout

import android.util.Log

object `Arrangement$$ExternalSyntheticLambda0` {

    @JvmStatic
    fun m(prefix: String, type: Class<*>, cause: Exception) {
        Log.w("androidx", prefix + type, cause)
    }

    @JvmStatic
    fun `m$2`(message: String) {
        Log.w("androidx", message)
    }
}
