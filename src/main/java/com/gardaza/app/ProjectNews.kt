package com.gardaza.app

import android.content.SharedPreferences

// Decides which resting projects are worth mentioning, and remembers the newest one it
// has already seen so each is reported once.

class ProjectNews(private val prefs: SharedPreferences) {

    // Opt in; off by default.
    var sound: Boolean
        get() = prefs.getBoolean(KEY_SOUND, false)
        set(on) = prefs.edit().putBoolean(KEY_SOUND, on).apply()

    /**
     * Of the projects given, the ones to mention: opened, not "working", and newer than
     * the stored mark.
     *
     * The first call records the current mark and reports nothing.
     *
     * Side effect: the mark advances to the newest opened project, whether or not it
     * was worth mentioning.
     */
    fun missed(resting: List<ProjectRow>): List<ProjectRow> {
        // Counts "working" rows too, so the mark can move past rows never reported.
        val newest = resting.filter { it.tapped }.maxOfOrNull { it.at }
        // Presence, not value, marks the first call: a stored 0 still counts as seen. With nothing
        // opened yet the mark is 0, so the next call reports every opened row.
        if (!prefs.contains(KEY_SEEN_UNTIL)) {
            // First sighting: record, report nothing.
            prefs.edit().putLong(KEY_SEEN_UNTIL, newest ?: 0L).apply()
            return emptyList()
        }

        val mark = prefs.getLong(KEY_SEEN_UNTIL, 0L)
        val out = resting
            .filter { it.tapped && it.state != "working" && it.at > mark }
            // A question waiting on an answer leads.
            .sortedWith(compareBy<ProjectRow> { if (it.state == "needs_you") 0 else 1 }
                .thenByDescending { it.at })

        // The mark only moves forward; an empty or older list leaves it where it was.
        if (newest != null && newest > mark) prefs.edit().putLong(KEY_SEEN_UNTIL, newest).apply()
        return out
    }

    // Opt in; off by default.
    var wake: Boolean
        get() = prefs.getBoolean(KEY_WAKE, false)
        set(on) = prefs.edit().putBoolean(KEY_WAKE, on).apply()

    companion object {
        private const val KEY_SEEN_UNTIL = "project_news_seen_until"
        private const val KEY_SOUND = "project_news_sound"
        private const val KEY_WAKE = "project_news_wake"

        // How many names to read out before summarising the rest.
        private const val NAMED = 4

        // Name of the catch-up card.
        const val TITLE = "While you were away"

        // Any state but needs_you reads as done.
        private fun said(p: ProjectRow): String =
            if (p.state == "needs_you") "${p.name} needs you" else "${p.name} is done"

        /**
         * The missed projects as one glance card, not one card per project.
         */
        fun card(missed: List<ProjectRow>): ProjectRow {
            // Throws NoSuchElementException on an empty list.
            val newest = missed.first()
            val said = if (missed.size == 1) {
                // One project may carry no line.
                if (newest.line.isEmpty()) said(newest) else "${said(newest)}: ${newest.line}"
            } else {
                val head = missed.take(NAMED).joinToString(" · ") { said(it) }
                // Six missed: four named, then "2 more".
                if (missed.size > NAMED) "$head · ${missed.size - NAMED} more" else head
            }
            // A question leads: if any of them is waiting on an answer, the card says so.
            val state = if (missed.any { it.state == "needs_you" }) "needs_you" else "done"
            // The card's at is the latest of them, whatever order the list is in.
            return ProjectRow(
                id = "catch-up",
                name = TITLE,
                source = "seeli",
                state = state,
                line = said,
                at = missed.maxOf { it.at },
            )
        }
    }
}
