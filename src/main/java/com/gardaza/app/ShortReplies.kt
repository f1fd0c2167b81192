package com.gardaza.app

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Short replies: a per-chat toggle, default OFF, deciding whether a spoken
 * turn asks the model to answer in a few sentences.
 *
 * Persisted per chat (keyed by session id) in SharedPreferences so a restart
 * keeps the choice. The last choice is remembered too, so a chat with no
 * choice of its own inherits it.
 */
class ShortReplies(private val prefs: SharedPreferences) {

    /** Is short replies on for this chat? A chat you never touched inherits
     *  the last choice. */
    fun isOn(sessionId: String?): Boolean {
        val chats = chats()
        // The has() check is needed because optBoolean reads a missing key as false, which would
        // hide the inherited choice.
        return if (sessionId != null && chats.has(sessionId)) chats.optBoolean(sessionId)
        else last()
    }

    /** Flip it for this chat. A null id only updates `last()`. */
    fun set(sessionId: String?, on: Boolean) {
        val chats = chats()
        // Removing before putting moves the key to the end of the insertion order that Android's
        // JSONObject keeps, so the trim in save() treats it as newest.
        if (sessionId != null) { chats.remove(sessionId); chats.put(sessionId, on) }
        save(chats, last = on)
    }

    /** Pins the last choice onto a chat that has no choice of its own yet. */
    fun adopt(sessionId: String?) {
        // A null id has nothing to pin, and nothing is saved.
        sessionId ?: return
        val chats = chats()
        if (chats.has(sessionId)) return
        chats.put(sessionId, last())
        save(chats, last())
    }

    private fun last() = prefs.getBoolean(KEY_LAST, false)
    /**
     * Unreadable stored JSON starts an empty map, dropping per-chat choices. The last choice is
     * kept.
     */
    private fun chats(): JSONObject = try {
        JSONObject(prefs.getString(KEY_CHATS, null) ?: "{}")
    } catch (_: Throwable) { JSONObject() }

    private fun save(chats: JSONObject, last: Boolean) {
        // Cap the per-chat map so it can't grow forever — drop the oldest keys.
        val keys = chats.keys().asSequence().toList()
        // E.g. 203 keys drops the first 3 in insertion order. At 200 or fewer, none are dropped.
        for (k in keys.take((keys.size - MAX_CHATS).coerceAtLeast(0))) chats.remove(k)
        prefs.edit().putString(KEY_CHATS, chats.toString()).putBoolean(KEY_LAST, last).apply()
    }

    private companion object {
        const val KEY_CHATS = "short_replies_chats"
        const val KEY_LAST = "short_replies_last"
        const val MAX_CHATS = 200
    }
}
