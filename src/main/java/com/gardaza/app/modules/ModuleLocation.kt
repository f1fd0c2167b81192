package com.gardaza.app.modules

import android.os.SystemClock
import kotlin.math.min
import org.json.JSONObject

/**
 * SeeLI's location for modules: it comes from the iPhone, relayed through
 * the Mac.
 *
 * [came] may arrive on any thread. [where] asks for the iPhone through
 * [want], then waits for a fresh fix. [stop] takes the want back and wakes
 * every waiter.
 */
class ModuleLocation(
    private val abilities: ModuleVoice.Abilities?,
    /** Whether a module is on the lens. */
    private val onLens: (String) -> Boolean,
    /** Ask for (true) or release (false) the iPhone's location. Null on
     *  success, otherwise the reason it failed. */
    private val want: (Boolean) -> String?,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    private val waitMs: Long = WAIT_MS,
) {
    data class Fix(val lat: Double, val lon: Double, val accuracy: Double, val at: Long) {
        companion object {
            /** A fix only if every field is finite and in range; otherwise
             *  null. */
            fun of(lat: Double, lon: Double, accuracy: Double, at: Long): Fix? {
                // NaN fails every range check, so a NaN field also yields null.
                if (lat !in -90.0..90.0) return null
                if (lon !in -180.0..180.0) return null
                if (accuracy !in 0.0..ACCURACY_MOST) return null
                if (at < 0L) return null
                return Fix(lat, lon, accuracy, at)
            }
        }
    }

    // Guards every field below. wait and notifyAll need it held.
    private val lock = Object()
    private var wantedAt: Long? = null
    private var wantedSince: Long? = null
    private var latest: Fix? = null
    private var latestAt = 0L
    private var stops = 0

    /** Keeps a fix that arrives while the location is wanted and wakes any
     *  waiter; otherwise drops the fix held. */
    fun came(fix: Fix) {
        synchronized(lock) {
            // No want, no keep.
            if (!wanting()) { latest = null; return }
            latest = fix
            latestAt = now()
            lock.notifyAll()
        }
    }

    fun where(moduleId: String): ModuleWeb.Answer {
        if (!onLens(moduleId)) return no(NOT_ON_LENS)
        val refused = if (abilities == null) NOT_HERE else abilities.check(moduleId, LOCATION, PHRASE)
        if (refused != null) return no(refused)
        // The snapshot comes before the second lens check, so a stop that lands between the two
        // checks is still seen below.
        val stopsSeen = synchronized(lock) { stops }
        // Checked again: the module may have left the lens meanwhile.
        if (!onLens(moduleId)) return no(NOT_ON_LENS)
        synchronized(lock) {
            // A stop since the snapshot ends this ask.
            if (stops != stopsSeen) return no(NOT_ON_LENS)
            // Renew the want; if the iPhone can't be asked, answer with a
            // fresh fix or with the reason.
            renewed()?.let { asked ->
                return fresh()?.let(::answer) ?: no(asked)
            }
            // The deadline uses nanoTime, converted from ms. For example, 15 000 ms becomes 15 000
            // 000 000 ns.
            val deadline = System.nanoTime() + waitMs * 1_000_000
            while (stops == stopsSeen) {
                val have = fresh()
                val holdFor = if (have != null) heldBackFor(have) else 0L
                // A fix that needs no holding back is the answer.
                if (have != null && holdFor <= 0L) return answer(have)
                val left = (deadline - System.nanoTime()) / 1_000_000
                if (left <= 0) {
                    // A poor fix at the deadline is still better than no
                    // answer.
                    return have?.let(::answer)
                        ?: no(NO_PHONE)
                }
                // Wake for a new fix, a stop, the deadline, or the end of
                // the hold on the fix in hand.
                lock.wait(if (have != null) min(left, holdFor) else left)
            }
        }
        // The loop ends only when stops changed, so a stop arrived while waiting.
        return no(NOT_ON_LENS)
    }

    /** Releases the want, forgets the fix held and wakes every waiter, so
     *  each answers no. */
    fun stop() {
        synchronized(lock) {
            if (wantedAt != null) { wantedAt = null; want(false) }
            // The hold counts from the next want.
            wantedSince = null
            latest = null; stops++
            lock.notifyAll()
        }
    }

    // The want lapses WANTED_MS after the last successful ask, even if stop is never called.
    private fun wanting(): Boolean = wantedAt?.let { now() - it < WANTED_MS } ?: false

    private fun fresh(): Fix? {
        val fix = latest ?: return null
        // Age counts from arrival here, measured by now(), not from the fix's own at. A fix that
        // arrived exactly 20 000 ms ago is still fresh.
        return fix.takeIf { now() - latestAt <= FRESH_MS }
    }

    /** How much longer a poor fix is held back, counted from when the want
     *  began. Zero: take it now. */
    private fun heldBackFor(fix: Fix): Long {
        if (fix.accuracy <= GOOD_M) return 0L
        // For example, if the want began 2 000 ms ago, a poor fix is held 4 000 ms more. With no
        // start recorded, it is taken now.
        return SETTLE_MS - (now() - (wantedSince ?: return 0L))
    }

    private fun renewed(): String? {
        val nowMs = now()
        // Within RENEW_MS of the last successful ask, the iPhone is not asked again. A failed ask
        // leaves wantedAt unchanged, so the next call retries.
        if (wantedAt?.let { nowMs - it < RENEW_MS } == true) return null
        want(true)?.let { return it }
        // The hold start resets only when no want was held or the last one had lapsed (30 000 ms
        // or more). A renewal inside a live want keeps the original start, so SETTLE_MS counts
        // from when the want first began.
        if (wantedAt?.let { nowMs - it >= WANTED_MS } != false) wantedSince = nowMs
        wantedAt = nowMs
        return null
    }

    private fun answer(fix: Fix) = ModuleWeb.Answer(true, JSONObject()
        .put("lat", fix.lat).put("lon", fix.lon)
        .put("accuracy", fix.accuracy).put("at", fix.at).toString())

    private fun no(reason: String) = ModuleWeb.Answer(false, reason = reason)

    companion object {
        const val PHRASE = "know where you are"
        /** The ability [where] needs. */
        const val LOCATION = "location"
        /** The worst accuracy a fix may have. */
        const val ACCURACY_MOST = 100_000.0
        /** A fix younger than this is fresh. */
        const val FRESH_MS = 20_000L
        /** A fix at least this accurate is answered at once. */
        const val GOOD_M = 100.0
        /** How long after a want begins a poor fix is held back. */
        const val SETTLE_MS = 6_000L
        /** The want is renewed at most this often. */
        const val RENEW_MS = 10_000L
        /** A want lapses after this long. */
        const val WANTED_MS = 30_000L
        /** How long [where] waits for a fix by default. */
        const val WAIT_MS = 15_000L
        const val NO_PHONE =
            "No location from your iPhone. Open SeeLI on your iPhone and " +
            "check Share my location is on (Glasses, then Modules)."
        const val MAC_TOO_OLD =
            "Your Mac's SeeLI is too old to pass on where you are. " +
            "Update SeeLI on your Mac."
        const val NO_MAC =
            "Where you are comes from your iPhone through your Mac, and " +
            "SeeLI can't reach your Mac right now."
        const val NOT_HERE = "This module can't know where you are here."
        const val NOT_ON_LENS =
            "SeeLI tells a module where you are only while it's on the lens."
    }
}
