package com.gardaza.app

import org.json.JSONObject

/**
 * One open project as reported: [said] is the project's last words;
 * [waiting] is the question it is waiting on, else empty. [reachable] says
 * whether the project can still be talked to.
 */
data class ProjectDetail(
    val id: String,
    val said: String,
    val waiting: String,
    val reachable: Boolean,
    val blocked: String = "",
) {
    companion object {
        /** Null when the JSON has no project id. */
        fun from(json: JSONObject): ProjectDetail? {
            // optString gives "" for a missing key, so an absent or empty projectId returns null
            // from from().
            val id = json.optString("projectId").ifEmpty { return null }
            // Missing fields become empty strings, and reachable becomes false.
            return ProjectDetail(
                id = id,
                said = json.optString("said"),
                waiting = json.optString("waiting"),
                reachable = json.optBoolean("reachable", false),
                blocked = json.optString("blocked"),
            )
        }
    }
}
