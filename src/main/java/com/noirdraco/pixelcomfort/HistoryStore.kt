/*
 * Appends history entries to history.jsonl in the app's files directory, one serialized JSON
 * object per line.
 */
package com.noirdraco.pixelcomfort

import android.content.Context
import org.json.JSONObject
import java.io.File

/** The history is kept in the app's files, one JSON object a line, oldest first. */
object HistoryStore {

    /**
     * Locks on the object, so two adds in one process never interleave their lines.
     */
    @Synchronized
    fun add(context: Context, entry: History.Entry) {
        // org.json drops a key put with null, so an absent appLabel, fromState or toState leaves
        // no key, and readers must use opt.
        val json = JSONObject()
            .put("ts", entry.ts)
            .put("kind", entry.kind.name)
            .put("appLabel", entry.appLabel)
            .put("fromState", entry.fromState)
            .put("toState", entry.toState)
            .put("success", entry.success)
            .put("detail", entry.detail)
        File(context.filesDir, "history.jsonl").appendText(json.toString() + "\n")
    }
}
