// Stand-ins for androidx.core's API-level helpers (served only as an AAR) under the names R8 gave
// them: they call the platform API of the level they are named for.
package androidx.core.os

import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.inputmethod.EditorInfo

class BuildCompat {

    object Api30Impl {
        /** The API 30 form: the window no longer fits system windows. */
        @JvmStatic
        fun setDecorFitsSystemWindows(window: Window) = window.setDecorFitsSystemWindows(false)

        /** The API 35 form, which has the same effect. */
        @JvmStatic
        fun `setDecorFitsSystemWindows$1`(window: Window) = setDecorFitsSystemWindows(window)

        @JvmStatic
        fun setInitialSurroundingSubText(info: EditorInfo, text: CharSequence) =
            info.setInitialSurroundingSubText(text, 0)
    }
}

class HandlerCompat {

    object Api28Impl {
        @JvmStatic
        fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
    }
}
