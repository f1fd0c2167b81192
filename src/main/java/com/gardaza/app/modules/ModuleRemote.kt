package com.gardaza.app.modules

import android.os.SystemClock
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.collections.ArrayDeque

/**
 * SeeLI's side of a module's remote: the rate limits and checks on presses going to the module's
 * helper and on what the helper asks SeeLI to show, kept apart from the view that draws it.
 */
class ModuleRemote(
    private val send: (moduleId: String, values: JSONObject) -> Boolean,
    private val later: (Runnable, delayMs: Long) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    /** One press as the helper hears it. */
    class Press(val moduleId: String, val name: String, val value: Any?) {
        /** The press as a line of JSON: its name, and its value when there is one. */
        fun json(): String = JSONObject().put("name", name).apply { value?.let { put("value", it) } }.toString()
    }

    private var held: Pair<String, JSONObject>? = null
    private var unsent = false
    private var waiting: Runnable? = null

    // Oldest first; both windows are one second on the same clock that stamps them.
    private val pressed = ArrayDeque<Long>()
    private val sent = ArrayDeque<Long>()

    /** One of the console's presses fits the rate: at most [PRESSES_A_SECOND] in any rolling second. */
    fun pressAllowed(): Boolean {
        val t = now()
        // An entry exactly one second old has left the window. With presses at 0 to 900 ms, a
        // press at 1000 ms drops the one at 0 and fits.
        while (pressed.isNotEmpty() && t - pressed.first() >= SECOND_MS) pressed.removeFirst()
        val fits = pressed.size < PRESSES_A_SECOND
        // A refused press is not recorded, so pressing past the limit never pushes the window
        // back.
        if (fits) pressed.addLast(t)
        return fits
    }

    /** The page said kit.remote.show. Hold the newest argument and try to send it. */
    fun show(moduleId: String, values: JSONObject) {
        held = moduleId to values
        unsent = true
        go()
    }

    /** If the held show belongs to this module, send it again. */
    fun again(moduleId: String) {
        // A module can only resend its own held show, never another module's.
        if (held?.first != moduleId) return
        unsent = true
        go()
    }

    /** Drop what is held and cancel any waiting retry. */
    fun forget() {
        held = null
        unsent = false
        // Clearing waiting matters: while it is set, go() returns at once, so a stale retry would
        // block the next show.
        waiting?.let(cancel)
        waiting = null
    }

    /**
     * Send if there is anything to send and fewer than [SHOWS_A_SECOND] sends left in the last
     * second; else schedule one retry for the moment the window opens. There is only one retry
     * schedule, and later arguments replace the held one, so only the newest is sent.
     */
    private fun go() {
        // One retry at a time; a show arriving meanwhile just replaces held and rides that retry.
        if (!unsent || waiting != null) return
        val t = now()
        while (sent.isNotEmpty() && t - sent.first() >= SECOND_MS) sent.removeFirst()
        if (sent.size >= SHOWS_A_SECOND) {
            val retry = Runnable {
                // Cleared first, or go() would see its own retry pending and return.
                waiting = null
                go()
            }
            // The retry fires when the oldest send leaves the window. If the oldest send was 300
            // ms ago, it waits 700 ms.
            later(retry, SECOND_MS - (t - sent.first()))
            waiting = retry
            return
        }
        val (id, values) = held ?: return
        // A failed send keeps unsent true and takes no slot, but schedules no retry; the next show
        // or again tries it.
        if (!send(id, values)) return
        unsent = false
        sent.addLast(t)
    }

    companion object {
        const val SHOWN_MOST = 8_000
        const val VALUE_MOST = 500
        const val KEY_SHORTEST = 8

        const val KEYS_GO_ON_THE_MAC =
            "Keys go in SeeLI on your Mac, not on a remote."

        const val KEY_SAID_MS = 6_000L

        /** What kit.remote.show can be told. */
        const val SHOW_WHAT = "kit.remote.show takes a plain object, up to 8,000 characters as JSON."
        private const val SECOND_MS = 1_000L

        /** Presses allowed in any rolling second. */
        const val PRESSES_A_SECOND = 10

        /** What its helper can cost: five shows in any one second leave. */
        const val SHOWS_A_SECOND = 5

        /** What a module id looks like. */
        val MODULE_ID = Regex("^[a-z0-9-]{1,40}$")

        /** What one button is called. */
        val NAME = Regex("^[A-Za-z0-9_-]{1,40}$")

        /**
         * Whether a press carries a key SeeLI holds: its value, as text of at least [KEY_SHORTEST]
         * characters, changes when the kept keys are taken out of it.
         */
        fun holdsAKey(press: Press, kept: () -> Collection<String>): Boolean {
            val text =
                when (val value = press.value) {
                    is String -> value
                    is Number -> runCatching { JSONObject.numberToString(value) }.getOrNull()
                    else -> null
                }?.takeIf { it.length >= KEY_SHORTEST } ?: return false
            val keys = kept()
            // With no kept keys, nothing can count as holding one.
            return keys.isNotEmpty() && ModuleWeb.withoutKeys(text, keys) != text
        }

        /**
         * Parse the one argument kit.remote.show takes, or refuse it. Anything but one plain object
         * within the size bound is refused.
         */
        fun valuesOf(words: String?): JSONObject? {
            // The length is checked before parsing, so oversized text is never tokenised.
            if (words == null || words.length > SHOWN_MOST) return null
            return runCatching {
                (JSONTokener(words).nextValue() as? JSONObject)?.takeIf { it.toString() != null }
            }.getOrNull()
        }

        /** A press fit to reach the module, or null: a valid id and name, and a short, plain value. */
        fun pressOf(moduleId: Any?, name: Any?, value: Any?): Press? {
            if (moduleId !is String || !MODULE_ID.matches(moduleId)) return null
            if (name !is String || !NAME.matches(name)) return null
            val safe =
                when (value) {
                    // A press may carry no value; its JSON then has only the name.
                    null -> null
                    is String -> value.takeIf { it.length in 0..VALUE_MOST } ?: return null
                    is Boolean -> value
                    // NaN and infinities are refused.
                    is Number -> if (value.toDouble().isFinite()) value else return null
                    else -> return null
                }
            return Press(moduleId, name, safe)
        }

        /** Parse what the console handed over, or refuse it. */
        fun pressOf(message: JSONObject): Press? =
            pressOf(message.opt("moduleId"), message.opt("name"), message.opt("value"))
    }
}
