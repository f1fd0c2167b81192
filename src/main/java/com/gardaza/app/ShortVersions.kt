package com.gardaza.app

import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * Shortened versions of long texts. Each text is keyed by a hash of it; this
 * tracks which texts have been asked for, which came back empty, and the short
 * versions that arrived. Only long-enough texts are ever asked about.
 */
class ShortVersions(
    private val prefs: SharedPreferences,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Landed short versions, mark → text, least recently used dropped first. */
    private val kept = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        // Access order is on, so kept[...] reads in of() and heard() count as use. The containsKey
        // in toAsk() does not. A 61st entry evicts the least recently used.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>) =
            size > KEPT_MAX
    }

    /** Asked and not yet answered: mark → when asked. */
    private val pending = HashMap<String, Long>()

    /** mark → when an ask came back without an answer. */
    private val noneAt = LinkedHashMap<String, Long>()

    /**
     * Off makes of() return null and toAsk() false. Entries already kept stay in memory.
     */
    var on: Boolean
        get() = prefs.getBoolean(KEY_ON, false)
        set(v) = prefs.edit().putBoolean(KEY_ON, v).apply()

    /** The stored short version of a text, if it has already landed. */
    fun of(said: String): String? = if (on) kept[markOf(said)] else null

    /** Should this text be asked about right now (and mark it as asked)?
     *  A landed short version, a recent ask, or a recent empty answer all
     *  say no. */
    fun toAsk(said: String): Boolean {
        if (!on || said.length < FROM) return false
        val mark = markOf(said)
        if (mark in kept) return false
        val none = noneAt[mark]
        // E.g. an empty answer at t blocks asking until t + 120 s.
        if (none != null && now() - none < NONE_AGAIN_MS) return false
        val asked = pending[mark]
        if (asked != null && now() - asked < ASK_AGAIN_MS) return false
        // pending is otherwise never trimmed. Past 60 entries it is cleared wholesale, so asks
        // still in flight may be sent again.
        if (pending.size > KEPT_MAX) pending.clear()
        pending[mark] = now()
        return true
    }

    /** An answer came for the mark `of`: store the trimmed, capped text, or
     *  remember an empty answer so it is not asked again too soon. */
    fun heard(of: String, reply: String?) {
        // An answer is stored even if its mark was never pending.
        pending.remove(of)
        val shortened = reply?.trim().orEmpty()
        if (shortened.isEmpty()) {
            // Insertion order makes this drop the oldest recorded empty answer.
            if (noneAt.size >= KEPT_MAX) noneAt.remove(noneAt.keys.first())
            noneAt[of] = now()
        } else {
            noneAt.remove(of)
            kept[of] = shortened.take(SHORT_MAX)
        }
    }

    companion object {
        /** Only texts at least this long get asked about. */
        const val FROM = 500

        /** The longest short version that is kept. */
        const val SHORT_MAX = 800

        /**
         * Caps kept, pending and noneAt alike.
         */
        private const val KEPT_MAX = 60

        private const val KEY_ON = "short_versions"

        /** Leave an unanswered ask alone this long before asking again. */
        private const val ASK_AGAIN_MS = 60_000L

        /** After an empty answer, leave the text alone this long. */
        private const val NONE_AGAIN_MS = 120_000L

        /** The key a text is stored under: its SHA-256, in hex. */
        fun markOf(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
