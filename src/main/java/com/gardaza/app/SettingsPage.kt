package com.gardaza.app

import com.gardaza.app.model.EffortOptions
import com.gardaza.app.model.ModelOptions
import org.json.JSONArray
import org.json.JSONObject

/**
 * The glasses side of the settings. Everything here is a pure function of one
 * [Snapshot], so it can be checked without glasses to hand.
 */
object SettingsPage {

    // -- Sections -----------------------------------------------------------

    const val CHAT = "chat"
    const val MODEL = "model"
    const val LENS = "lens"
    const val PROJECTS = "projects"
    const val GLASSES = "glasses"
    const val MAC = "mac"

    /**
     * This order is the order the page lists its sections.
     */
    val SECTIONS = listOf(CHAT, MODEL, LENS, PROJECTS, GLASSES, MAC)

    private val NAMES = mapOf(
        CHAT to "Chat", MODEL to "Model", LENS to "Lens & voice",
        PROJECTS to "Projects", GLASSES to "Glasses", MAC to "Your Mac",
    )

    /**
     * An id with no name shows as the id itself.
     */
    fun nameOf(section: String): String = NAMES[section] ?: section

    /** The folder's name, not its full path. */
    fun folderName(folder: String): String =
        folder.trimEnd('/').substringAfterLast('/')

    // -- The page we land on ------------------------------------------------

    data class Section(val id: String, val name: String, val line: String)

    /** Your Mac's connection, in words a person reads. */
    enum class Line(val words: String) {
        HOME("Connected at home"),
        AWAY("Connected away from home"),
        NONE("Not connected"),
    }

    /** What the Mac last told us, which is all a SettingsPage ever draws from. */
    data class Snapshot(
        val projectsMode: Boolean = false,
        val folder: String = "",
        val reopenLastChat: Boolean = true,
        val activeBackend: String = "claude",
        val claudeModel: String = ModelOptions.MODELS.first().id,
        val claudeEffort: String = "xhigh",
        val openAiModel: String = "",
        val openAiEffort: String = "",
        val shortReplies: Boolean = false,
        val approvals: String = "",
        val mcpOn: Int = 0,
        val mcpAll: Int = 0,
        val look: String = "Classic",
        val logo: Boolean = true,
        val toolSteps: Boolean = true,
        val voiceReplies: String = "OFF",
        val wakeWord: Boolean = false,
        val projects: List<ProjectRow> = emptyList(),
        val wakeForNews: Boolean = false,
        val soundForNews: Boolean = false,
        val shortVersions: Boolean = false,
        val build: Int = BuildConfig.VERSION_CODE,
        val autoStart: Boolean = true,
        val controlsChanged: Int = 0,
        /** The connection as plain words for the line under "Your Mac". */
        val line: Line = Line.NONE,
        /** The Mac that is not this one, and whether it connects. */
        val otherMac: String? = null,
        val otherMacConnected: Boolean = false,
    )

    /** The one-line summary the page shows under each section. */
    fun lineOf(section: String, s: Snapshot): String = when (section) {
        /**
         * Only the exact backend "codex" reads as OpenAI. Any other value, unknown ones included,
         * reads as Claude.
         */
        MODEL -> if (s.activeBackend == "codex") {
            val model = s.openAiModel.ifEmpty { "Default" }
            // An empty OpenAI effort drops the effort part from the summary, while the Effort row
            // shows "Default" for it.
            val effort = if (s.openAiEffort.isEmpty()) "" else " · effort ${openAiEffort(s)}"
            "OpenAI $model$effort"
        } else {
            "Claude ${ModelOptions.displayNameFor(s.claudeModel)} · effort ${EffortOptions.displayNameFor(s.claudeEffort)}"
        }
        /**
         * Projects mode wins over the folder, so the folder is not summarised there.
         */
        CHAT -> when {
            s.projectsMode -> "New chat, undo"
            s.folder.isEmpty() -> "No folder set"
            s.reopenLastChat -> "${folderName(s.folder)} · reopens your last chat"
            else -> folderName(s.folder)
        }
        /**
         * Only the exact value "OFF" reads "off". Any other value reads "on".
         */
        LENS -> "${s.look} · voice replies ${if (s.voiceReplies == "OFF") "off" else "on"}"
        /**
         * Falls back to "No projects yet" when standing gives null.
         */
        PROJECTS -> ModesPage.standing(s.projects) ?: "No projects yet"
        GLASSES -> "Build ${s.build}${if (s.autoStart) " · auto start on" else ""}"
        /**
         * The Your Mac summary and its Status row use the same words.
         */
        MAC -> s.line.words
        else -> ""
    }

    /**
     * One Section per entry of SECTIONS, in the same order.
     */
    fun page(s: Snapshot): List<Section> = SECTIONS.map {
        Section(it, nameOf(it), lineOf(it, s))
    }

    // -- The pages below it -------------------------------------------------

    /** What kind of row this is, as the glasses draw it. */
    enum class Kind(val id: String) {
        /**
         * These ids are what the frames send as "kind".
         */
        SWITCH("switch"), CHOICE("choice"), OPENS("opens"), ACTION("action"), NOTE("note")
    }

    data class Row(
        val id: String,
        val name: String,
        val kind: Kind,
        val value: String = "",
        // Only a Kind.SWITCH reads this.
        val on: Boolean = false,
    ) {
        // A Note is the one row that cannot be chosen.
        val choosable: Boolean get() = kind != Kind.NOTE
    }

    /** Every row a section shows, in the order it is drawn. */
    fun rows(section: String, s: Snapshot): List<Row> = when (section) {
        CHAT -> buildList {
            add(Row("newChat", "New chat", Kind.ACTION))
            // Projects mode leaves out Resume, Folder and Reopen, so row positions differ between
            // modes.
            if (!s.projectsMode) add(Row("resume", "Resume a chat", Kind.OPENS))
            add(Row("undo", "Undo", Kind.OPENS))
            if (!s.projectsMode) {
                add(Row("folder", "Folder", Kind.CHOICE,
                    value = s.folder.takeIf { it.isNotEmpty() }?.let(::folderName) ?: "Not set"))
                add(Row("reopen", "Reopen last chat", Kind.SWITCH, on = s.reopenLastChat))
            }
        }
        MODEL -> buildList {
            add(Row("claude", "Claude", Kind.CHOICE, value = ModelOptions.displayNameFor(s.claudeModel) + inUse(s.activeBackend == "claude")))
            add(Row("openai", "OpenAI", Kind.CHOICE, value = (s.openAiModel.ifEmpty { "Default" }) + inUse(s.activeBackend == "codex")))
            add(Row("effort", "Effort", Kind.CHOICE,
                value = if (s.activeBackend == "codex") openAiEffort(s)
                        else EffortOptions.displayNameFor(s.claudeEffort)))
            add(Row("shortReplies", "Short replies", Kind.SWITCH, on = s.shortReplies))
            // Capitalised, or "Not known yet" while the Mac has not said.
            add(Row("approvals", "Approvals", Kind.OPENS,
                value = s.approvals.replaceFirstChar { it.uppercase() }.ifEmpty { "Not known yet" }))
            // MCP servers are only listed outside projects mode.
            if (!s.projectsMode) {
                add(Row("mcp", "MCP servers", Kind.OPENS,
                    value = if (s.mcpAll == 0) "None set up" else "${s.mcpOn} of ${s.mcpAll} on"))
            }
        }
        LENS -> buildList {
            add(Row("look", "Look", Kind.CHOICE, s.look))
            add(Row("logo", "SeeLI logo", Kind.SWITCH, on = s.logo))
            if (!s.projectsMode) add(Row("toolSteps", "Show tool steps", Kind.SWITCH, on = s.toolSteps))
            // Values other than "ALL" and "FIRST", unknown ones included, show as "Off".
            add(Row("voiceReplies", "Voice replies", Kind.CHOICE,
                value = when (s.voiceReplies) { "ALL" -> "Every reply"; "FIRST" -> "First sentence"; else -> "Off" }))
            add(Row("wakeWord", "Wake word", Kind.SWITCH, on = s.wakeWord))
        }
        PROJECTS -> listOf(
            Row("allProjects", "All projects", Kind.OPENS, value = "${s.projects.size}"),
            Row("wakeForNews", "Wake the lens for news", Kind.SWITCH, on = s.wakeForNews),
            Row("soundForNews", "Play a sound for news", Kind.SWITCH, on = s.soundForNews),
            Row("shortVersions", "Short versions", Kind.SWITCH, on = s.shortVersions),
        )
        GLASSES -> listOf(
            Row("updates", "Check for updates", Kind.ACTION, value = "Build ${s.build}"),
            Row("autoStart", "Auto start", Kind.SWITCH, on = s.autoStart),
            // Controls can only be chosen when there is something to reset.
            if (s.controlsChanged > 0)
                Row("controls", "Controls", Kind.ACTION,
                    value = "${s.controlsChanged} changed · tap to reset")
            else
                Row("controls", "Controls", Kind.NOTE, value = "SeeLI's usual · change them on your Mac"),
        )
        MAC -> buildList {
            add(Row("status", "Status", Kind.NOTE, value = s.line.words))
            add(Row("reconnect", "Reconnect", Kind.ACTION))
            // With no other Mac, the row is left out entirely.
            s.otherMac?.let { other ->
                add(Row("otherMac", "Other Mac", Kind.NOTE,
                    value = "$other · " + if (s.otherMacConnected) "connected" else "not connected"))
            }
        }
        else -> emptyList()
    }

    // -- Navigation ---------------------------------------------------------
    //
    // The wheel moves one row at a time and never rests on a Note.

    /** The first row you can pick, or 0 when there is none. */
    fun firstChoosable(rows: List<Row>): Int =
        rows.indexOfFirst { it.choosable }.coerceAtLeast(0)

    /** Where one notch from [at] lands; stays at [at] when nothing pickable lies that way. */
    fun step(rows: List<Row>, at: Int, direction: Int): Int {
        // Notes are stepped over. Running off either end keeps the old index rather than wrapping.
        var i = at + direction
        while (i >= 0 && i < rows.size) {
            if (rows[i].choosable) return i
            i += direction
        }
        return at
    }

    /**
     * Brings [at] to a row you can pick: itself if it can be picked, else the
     * nearest one before it, else the nearest one after it.
     */
    fun settle(rows: List<Row>, at: Int): Int {
        // getOrNull lets an index outside the list fall through to the searches instead of
        // throwing.
        if (rows.getOrNull(at)?.choosable == true) return at
        // An index past the end starts the backward search at the last row. A negative index makes
        // this -1 or less, so the backward loop is skipped.
        var i = (at.coerceAtMost(rows.size) - 1)
        while (i > -1) { if (rows[i].choosable) return i; i-- }
        // A negative index starts the forward search at row 0. Otherwise it starts just after the
        // index.
        i = (at.coerceAtLeast(-1) + 1)
        while (i < rows.size) { if (rows[i].choosable) return i; i++ }
        // Only reached when no row can be chosen, so this gives 0. For example, [Note, Switch,
        // Note] with at 2 settles on 1 before this point.
        return firstChoosable(rows)
    }

    /** How many rows the lens shows at once. */
    const val ROWS_SHOWN = 6

    /** The rows on screen, keeping [chosen] in view. */
    fun window(count: Int, chosen: Int): IntRange {
        // Keeps the chosen row third from the top where the list allows. With 10 rows, chosen 5
        // gives 3 until 9; chosen 9 gives 4 until 10; with 4 rows, start is always 0.
        val start = (chosen - 2).coerceIn(0, (count - ROWS_SHOWN).coerceAtLeast(0))
        return start until minOf(count, start + ROWS_SHOWN)
    }

    // -- What we say --------------------------------------------------------

    fun title(section: String?): String = "[ ${(section?.let(::nameOf) ?: "Settings").uppercase()} ]"

    fun pageRow(section: Section): String = "${section.name} · ${section.line}"

    fun sectionRow(row: Row): String = when (row.kind) {
        // A switch shows ON or OFF and never its value.
        Kind.SWITCH -> "${row.name}: ${if (row.on) "ON" else "OFF"}"
        else -> if (row.value.isEmpty()) row.name else "${row.name}: ${row.value}"
    }

    // -- What the glasses render --------------------------------------------

    fun pageFrame(sections: List<Section>, chosen: Int): JSONObject = JSONObject()
        .put("at", "page").put("title", "Settings")
        .put("items", JSONArray().also { arr ->
            sections.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name).put("line", it.line)) }
        })
        .put("chosen", chosen)

    fun sectionFrame(section: String, rows: List<Row>, chosen: Int): JSONObject = JSONObject()
        .put("at", section).put("title", nameOf(section))
        .put("items", JSONArray().also { arr ->
            rows.forEach { row ->
                val item = JSONObject().put("name", row.name).put("kind", row.kind.id)
                // A switch sends "on" and no "value", and every other kind sends "value" and no
                // "on", matching what sectionRow shows.
                if (row.kind == Kind.SWITCH) item.put("on", row.on) else item.put("value", row.value)
                arr.put(item)
            }
        })
        .put("chosen", chosen)

    private fun inUse(active: Boolean) = if (active) " · in use" else ""

    private fun openAiEffort(s: Snapshot) =
        if (s.openAiEffort.isEmpty()) "Default" else EffortOptions.displayNameFor(s.openAiEffort)
}
