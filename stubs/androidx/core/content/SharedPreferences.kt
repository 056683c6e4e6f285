// Stand-in for androidx.core's SharedPreferences.edit extension (core-ktx, served only as an AAR).
package androidx.core.content

import android.content.SharedPreferences

/** Runs action on one editor, then applies it, or commits it when commit is true. */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
