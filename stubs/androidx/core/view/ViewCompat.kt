// Stand-ins for two androidx.core view classes (served only as an AAR), with the members the app calls.
package androidx.core.view

import android.graphics.Point
import android.view.View

class SoftwareKeyboardControllerCompat {

    /** The API 30 keyboard controller, bound to its view. */
    class Impl30(view: View) {
        @JvmField
        var mView: View? = view
    }
}

/** A rounded display corner: position (0 top left to 3 bottom left), radius and center in pixels. */
class RoundedCornerCompat(val position: Int, val radius: Int, val center: Point)
