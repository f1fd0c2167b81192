package com.gardaza.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * The MODES page: two rows. Modules shows how many modules there are; the
 * Projects mode row shows the reported project standing and carries an on/off
 * toggle state.
 */
object ModesPage {

    const val TITLE = "[ MODES ]"

    /**
     * These ids are what frame() writes as each item's "id".
     */
    const val MODULES = "modules"
    const val PROJECTS = "projects"

    /**
     * A page row. [on]` != null` makes it a toggle row.
     */
    data class Item(val id: String, val name: String, val card: String, val on: Boolean? = null)

    /**
     * The rows: [modules] is the module count, [projects] is what was reported
     * (empty when unknown), [projectsMode] is whether Projects mode is on. While
     * on, the row shows the project count; while off, the standing.
     */
    fun items(modules: Int, projects: List<ProjectRow>, projectsMode: Boolean): List<Item> = listOf(
        Item(MODULES, "Modules", if (modules == 0) "Make your first one" else "$modules module${if (modules == 1) "" else "s"}"),
        Item(
            PROJECTS, "Projects mode",
            if (projectsMode) listOfNotNull(
                "On now",
                if (projects.isEmpty()) null else count(projects.size)
            ).joinToString(" · ")
            else standing(projects) ?: "See every agent project",
            on = projectsMode,
        ),
    )

    /** "1 project" or "3 projects". */
    fun count(n: Int): String = if (n == 1) "1 project" else "$n projects"

    /** "3 projects · 1 needs you", or null when there are no projects. */
    fun standing(projects: List<ProjectRow>): String? {
        // No projects gives null, so items() shows its own "See every agent project" card instead.
        if (projects.isEmpty()) return null
        // Only the exact state "needs_you" counts here. Every other state adds to the total alone.
        val needing = projects.count { it.state == "needs_you" }
        // Example: 3 rows with 2 needing you give "3 projects · 2 need you". A single one uses
        // "needs".
        return count(projects.size) + when (needing) {
            0 -> ""
            1 -> " · 1 needs you"
            else -> " · $needing need you"
        }
    }

    /**
     * The page as JSON: each item's id, name, card and, for toggle rows, `on`,
     * plus the `chosen` index clamped to the item range.
     */
    fun frame(items: List<Item>, chosen: Int): JSONObject =
        JSONObject()
            .put("items", JSONArray().apply {
                // Only toggle rows get an "on" key. Rows with on == null leave it out, so its
                // presence marks a toggle row.
                items.forEach { item ->
                    put(
                        JSONObject().put("id", item.id).put("name", item.name)
                            .put("card", item.card).apply { item.on?.let { put("on", it) } }
                    )
                }
            })
            .put("chosen", chosen.coerceIn(0, (items.size - 1).coerceAtLeast(0)))

    /** One screen row, name and card inline. */
    fun row(item: Item): String = "${item.name} · ${item.card}"
}
