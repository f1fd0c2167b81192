package com.gardaza.app

import org.json.JSONArray
import org.json.JSONObject

data class ProjectRow(
    val id: String,
    val name: String,
    val source: String,
    val state: String,
    val line: String,
    val at: Long,
    /** This project was opened. */
    val tapped: Boolean = false,
    /** The name of the Mac this project lives on, or "". */
    val mac: String = "",
    /** This project's Mac is asleep. Not read off the wire. */
    val asleep: Boolean = false,
) {
    /**
     * The wire form; optional fields are written only when set.
     */
    fun toJson(): JSONObject {
        val row = JSONObject().put("id", id).put("name", name).put("source", source)
            .put("state", state).put("line", line).put("at", at)
        if (tapped) row.put("tapped", true)
        if (mac.isNotEmpty()) row.put("mac", mac)
        if (asleep) row.put("asleep", true)
        return row
    }

    companion object {
        /** Invert [toJson]. Lenient: one bad entry costs that entry, not the page.
         * `at` is optional and falls back to 0; `tapped` defaults false. */
        fun from(json: JSONObject?): ProjectRow? {
            if (json == null) return null
            val id = json.optString("id")
            val name = json.optString("name")
            val state = json.optString("state")
            // Only id, name and a known state are required; source and line may be empty.
            if (id.isEmpty() || name.isEmpty() || state !in STATES) return null
            // mac and asleep are not read, so they come back as their defaults. A missing at
            // becomes 0.
            return ProjectRow(id, name, json.optString("source"), state,
                json.optString("line"), json.optLong("at"), json.optBoolean("tapped", false))
        }

        /** Map a folders reply to rows, dropping any entry that does not parse. */
        fun listFrom(array: JSONArray): List<ProjectRow> {
            val rows = ArrayList<ProjectRow>()
            // optJSONObject yields null for non-object entries, which from() then drops.
            for (i in 0 until array.length()) from(array.optJSONObject(i))?.let { rows.add(it) }
            return rows
        }

        /** Union by id: rows from [others] whose id is not in [mine] are added, then all
         *  are sorted by state and newest first. */
        fun together(mine: List<ProjectRow>, others: List<ProjectRow>): List<ProjectRow> {
            // Returns mine as given, unsorted; only a merge is re-sorted.
            if (others.isEmpty()) return mine
            // On a shared id the row in mine wins.
            val seen = mine.mapTo(HashSet()) { it.id }
            val extra = others.filter { it.id !in seen }
            return (mine + extra).sortedWith(compareBy<ProjectRow> { ORDER[it.state] }
                .thenByDescending { it.at })
        }

        /**
         * A state missing here maps to null, which compareBy sorts first.
         */
        internal val ORDER = mapOf("needs_you" to 0, "done" to 1, "working" to 2)
    }
}
