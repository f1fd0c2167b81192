package com.gardaza.app.modules

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reminders that modules ask for, kept in one small JSON file.
 *
 * On start the kept reminders are read back and the alarm is armed for the earliest one still to come.
 * When it fires, the reminders that are due are handed to [onDue]; once shown they are forgotten. Each
 * module's reminder count and rate of changes are bounded, so no module can fill or hammer the store.
 */
class ModuleReminders(
    private val file: File,
    private val alarm: Alarm,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString().replace("-", "").take(16) },
) {
    /** What the reminders are scheduled with. */
    interface Alarm {
        fun set(at: Long, due: () -> Unit)
        fun cancel()
    }

    data class Reminder(val id: String, val moduleId: String, val at: Long, val words: String)

    @Volatile
    var onDue: (List<Reminder>) -> Unit = {}

    private val kept = mutableListOf<Reminder>()
    private var loaded = false
    private val changes = HashMap<String, ArrayDeque<Long>>()

    /** Read the kept reminders and arm the earliest. */
    @Synchronized
    fun start() {
        load()
        arm()
    }

    /**
     * Keep a reminder a kit asked for. The moment must still be to come and within [FURTHEST_MS]; the
     * kit's live reminder count and its add/cancel rate are bounded by [MOST_A_MODULE] and
     * [CHANGES_A_MINUTE], so no kit can grow or hammer the reserve. Refusals are kit-facing reasons.
     */
    @Synchronized
    fun add(moduleId: String, at: Long, words: String?): ModuleWeb.Answer {
        load()
        val said = plain(words)
        if (said.isEmpty() || said.length > WORDS_MOST) {
            return no(WORDS)
        }
        val nowMs = now()
        // The time must be strictly after now and at most 2,592,000,000 ms (30 days) ahead.
        if (at <= nowMs || at > nowMs + FURTHEST_MS) {
            return no(WHEN)
        }
        if (kept.count { it.moduleId == moduleId } >= MOST_A_MODULE) {
            return no(TOO_MANY)
        }
        // This check comes after the others, so an add refused for its words, time or count does
        // not use up a change.
        if (!room(moduleId)) {
            return no(TOO_OFTEN)
        }
        val reminder = Reminder(newId(), moduleId, at, said)
        kept += reminder
        if (!save()) {
            // Take the reminder back out so memory never holds one the file lacks.
            kept -= reminder
            return no(NOT_KEPT)
        }
        arm()
        return ModuleWeb.Answer(true, reminder.id)
    }

    /** Let one go. A kit respects only its own, so another kit's id is the same "no such" as nothing. */
    @Synchronized
    fun cancel(moduleId: String, id: String): ModuleWeb.Answer {
        load()
        val mine = kept.firstOrNull { it.id == id && it.moduleId == moduleId }
            ?: return noSuch()
        if (!room(moduleId)) {
            return no(TOO_OFTEN)
        }
        // The rate is spent only once the id proves to be this module's own, so probing another
        // module's ids never costs a change.
        kept.removeAll { it.id == id && it.moduleId == mine.moduleId }
        if (!save()) {
            // Put the reminder back so memory never lacks one the file holds.
            kept += mine
            return no(NOT_KEPT)
        }
        arm()
        return ModuleWeb.Answer(true)
    }

    /** Drop every reminder of a module. */
    @Synchronized
    fun forgetModule(moduleId: String) {
        load()
        if (kept.removeAll { it.moduleId == moduleId }) {
            save()
            arm()
        }
    }

    /** Every reminder whose moment has come, earliest first. */
    @Synchronized
    fun due(): List<Reminder> {
        load()
        val nowMs = now()
        return kept.filter { it.at <= nowMs }.sortedBy { it.at }
    }

    /** Every kept reminder, earliest first. */
    @Synchronized
    fun waiting(): List<Reminder> {
        load()
        return kept.sortedBy { it.at }
    }

    /** Forget the ones the user has now read. */
    @Synchronized
    fun shown(ids: Collection<String>) {
        load()
        if (kept.removeAll { it.id in ids }) {
            save()
        }
    }

    /** Count one change inside the per-module sliding minute and spend it, if any is left. */
    private fun room(moduleId: String): Boolean {
        val nowMs = now()
        val recent = changes.getOrPut(moduleId) { ArrayDeque() }
        // Stamps 60,000 ms old or more fall out of the window; at 40 left inside it, the next
        // change is refused until the oldest ages out.
        while (recent.isNotEmpty() && nowMs - recent.first() >= 60_000L) {
            recent.removeFirst()
        }
        if (recent.size >= CHANGES_A_MINUTE) {
            return false
        }
        recent.addLast(nowMs)
        return true
    }

    private fun arm() {
        val nowMs = now()
        val next = kept.filter { it.at > nowMs }.minByOrNull { it.at }
        if (next == null) {
            alarm.cancel()
        } else {
            alarm.set(next.at, ::fire)
        }
    }

    /** The alarm's moment: collect what is due, re-arm the rest, then hand them on. */
    private fun fire() {
        // The due list is taken under the lock, but onDue runs outside it, so other calls aren't
        // held up while the handler works.
        val due = synchronized(this) {
            val nowMs = now()
            // arm() only ever sets the alarm for a reminder still to come.
            val must = kept.filter { it.at <= nowMs }.sortedBy { it.at }
            // Due reminders stay kept until shown() drops them; arm() passes over them because
            // their moment is not still to come.
            arm()
            must
        }
        if (due.isNotEmpty()) {
            onDue(due)
        }
    }

    private fun load() {
        if (loaded) {
            return
        }
        // Set before reading, so a missing or unreadable file leaves an empty list that is not
        // read again, and the next save overwrites the file.
        loaded = true
        val values = runCatching { JSONObject(file.readText()).optJSONArray("reminders") }.getOrNull()
            ?: return
        for (i in 0 until values.length()) {
            val one = values.optJSONObject(i) ?: continue
            val id = one.optString("id")
            val moduleId = one.optString("moduleId")
            val at = one.opt("at")
            val words = one.optString("words")
            // A bad entry is skipped on its own; the rest of the file still loads.
            if (!id.matches(ID) || !moduleId.matches(ModuleStore.HOST_SAFE_ID) || at !is Number || at.toLong() <= 0 ||
                words.isBlank() || words.length > WORDS_MOST
            ) {
                continue
            }
            kept += Reminder(id, moduleId, at.toLong(), words)
        }
    }

    private fun save(): Boolean =
        runCatching {
            file.parentFile?.mkdirs()
            val out = JSONArray()
            for (one in kept) {
                out.put(JSONObject().put("id", one.id).put("moduleId", one.moduleId).put("at", one.at).put("words", one.words))
            }
            // Writing a sibling file and renaming it over the old one means a failed write leaves
            // the old file untouched. The rename's result becomes save's result.
            val incoming = File(file.parentFile, ".${file.name}.incoming")
            incoming.writeText(JSONObject().put("reminders", out).toString())
            incoming.renameTo(file)
        }.getOrDefault(false)

    companion object {
        const val WORDS_MOST = 120
        const val MOST_A_MODULE = 20
        const val NOT_KEPT = "That reminder couldn't be kept on the glasses. Try again."
        // The counts in these messages must match WORDS_MOST, MOST_A_MODULE and FURTHEST_MS.
        const val TOO_MANY = "This module already has 20 reminders waiting."
        const val WORDS =
            "kit.remind takes the words to show, up to 120 characters."
        const val WHEN =
            "A reminder needs a time still to come, within 30 days."
        const val NO_SUCH = "This module has no reminder by that id."
        const val TOO_OFTEN =
            "This module is changing its reminders too often. Try again in a minute."
        const val CHANGES_A_MINUTE = 40
        const val FURTHEST_MS = 30L * 24 * 60 * 60 * 1_000
        private val ID = Regex("^[a-z0-9]{1,24}$")

        /** Drops control and format characters, turns middle dots into commas and collapses whitespace. */
        fun plain(words: String?): String =
            (words ?: "").filter { !it.isISOControl() && Character.getType(it) != Character.FORMAT.toInt() }
                .replace("·", ",").replace(Regex("\\s+"), " ").trim()

        fun noSuch(): ModuleWeb.Answer =
            ModuleWeb.Answer(ok = false, reason = NO_SUCH)

        private fun no(why: String): ModuleWeb.Answer = ModuleWeb.Answer(ok = false, reason = why)
    }
}
