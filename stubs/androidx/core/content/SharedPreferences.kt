// Stand-in for androidx.core's SharedPreferences.edit extension (core-ktx, served only as an AAR).
package androidx.core.content

import android.content.SharedPreferences

/** Runs action on one editor, then applies it. */
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    // Always applies: core-ktx's edit also takes a commit flag that commits synchronously instead.
    editor.apply()
}
