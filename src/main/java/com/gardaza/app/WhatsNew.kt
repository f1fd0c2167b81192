package com.gardaza.app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * The "what's new" card shown on the first launch after an update.
 *
 * Pure logic plus one small asset read. The notes live in an asset (whats-new.json).
 */
object WhatsNew {
    /** The asset carrying the per-version notes. */
    const val ASSET = "whats-new.json"

    /** The build the user last saw the card at — absent on a fresh install. */
    const val SEEN = "whats_new_seen"

    /** Limits on the number of change lines on a card and on the length of each line. */
    const val MOST = 7
    const val LONGEST = 90

    const val HINTS = "•Close"

    data class Note(val build: Int, val changes: List<String>)
    data class Card(val version: String, val build: Int, val changes: List<String>) {
        /** The card as a JSON object. */
        fun toJson(): JSONObject = JSONObject()
            .put("version", version)
            .put("build", build)
            .put("changes", JSONArray(changes))
    }

    /**
     * Reads the notes from their JSON text; malformed entries are skipped, and unreadable
     * text gives no notes at all.
     */
    fun parse(text: String): List<Note> {
        val notes = runCatching { JSONObject(text).optJSONArray("notes") }
            .getOrNull() ?: return emptyList()
        return (0 until notes.length()).mapNotNull { i ->
            val note = notes.optJSONObject(i) ?: return@mapNotNull null
            // An entry with a missing, non-numeric or non-positive build is skipped.
            val build = note.optInt("build", -1).takeIf { it > 0 } ?: return@mapNotNull null
            val changes = note.optJSONArray("changes") ?: return@mapNotNull null
            // Non-string changes are dropped, and the rest are trimmed, cut to LONGEST characters,
            // and dropped if blank.
            Note(
                build,
                (0 until changes.length())
                    .mapNotNull { changes.opt(it) as? String }
                    .map { it.trim().take(LONGEST) }
                    .filter { it.isNotEmpty() }
            )
        }
    }

    fun notes(context: Context): List<Note> =
        runCatching {
            // A missing or unreadable asset gives no notes.
            context.assets.open(ASSET).bufferedReader().use { parse(it.readText()) }
        }.getOrDefault(emptyList())

    /**
     * The card an update should show, or null. [seen] is the build last shown (null on
     * a fresh install — a first install is not an update and gets no changelog);
     * [updated] is whether the package really is a newer installed version now.
     */
    fun cardFor(
        build: Int,
        version: String,
        seen: Int?,
        updated: Boolean,
        notes: List<Note>
    ): Card? {
        // A build already seen gets no card, and neither does a fresh install that was never
        // updated.
        if (seen != null && seen >= build) return null
        if (seen == null && !updated) return null
        // Only notes after the last seen build, up to this one, count: seen 139 and build 142 take
        // 140 to 142, newest first, each repeated line once, at most MOST lines.
        val changes = notes
            .filter { it.build <= build && (seen == null || it.build > seen) }
            .sortedByDescending { it.build }
            .flatMap { it.changes }
            .distinct()
            .take(MOST)
        return if (changes.isEmpty()) null else Card(version, build, changes)
    }

    /** Returns the card to show at start, if any. */
    fun atStart(context: Context, prefs: SharedPreferences): Card? {
        // The -1 default, or any negative stored value, reads as never seen.
        val seen = prefs.getInt(SEEN, -1).takeIf { it >= 0 }
        val info: PackageInfo? = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        // The two times are equal on a fresh install, and without package info this counts as not
        // updated.
        val updated = info != null && info.lastUpdateTime > info.firstInstallTime
        val card = cardFor(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, seen, updated, notes(context))
        // With no card to show, this build is recorded as seen right away.
        if (card == null && seen != BuildConfig.VERSION_CODE) {
            prefs.edit().putInt(SEEN, BuildConfig.VERSION_CODE).apply()
        }
        return card
    }

    /** Closing the card marks this build seen. */
    fun closed(prefs: SharedPreferences) {
        prefs.edit().putInt(SEEN, BuildConfig.VERSION_CODE).apply()
    }
}
