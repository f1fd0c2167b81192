package com.gardaza.app.network

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Finds the home Mac again when it changes address. Addresses the Mac names
 * itself are probed directly; an unreachable home starts a look on the local
 * network, backing off while looks find nothing verified.
 */
class HomeFinder(
    /** Pairing pin; nothing is done unless it is a valid pin. */
    private val pin: String,
    /** The home Mac currently kept, if any. */
    kept: Home?,
    /** Verifies that a Mac at host:port answers before it is kept. */
    private val probe: (host: String, port: Int) -> Boolean,
    private val search: Search,
    private val now: () -> Long,
    private val run: (Runnable) -> Unit,
    /** Called with the Mac we moved onto, so it can be persisted. */
    private val moved: (Home) -> Unit,
) {
    /** A Mac found by a network search, with its id if it gave one. */
    data class Found(val host: String, val port: Int, val id: String?)

    /** A Mac's address and port. `of` accepts only our own dialable shape. */
    data class Home(val host: String, val port: Int) {
        val httpUrl get() = "https://$host:$port"
        val wsUrl get() = "wss://$host:$port/ws"
        companion object {
            // Only wss://host:port/ws — nothing else in the url, no IPv6 brackets.
            private val LOCKED = Regex("""^wss://([^/:]+):(\d{1,5})/ws$""")
            fun of(wsUrl: String): Home? {
                val m = LOCKED.matchEntire(wsUrl.trim()) ?: return null
                val host = m.groupValues[1]
                val port = m.groupValues[2].toInt()
                // The pattern lets up to five digits through, so 99999 matches and only the range
                // check rejects it. Hostnames fail isIpv4.
                return if (isIpv4(host) && port in 1..65535) Home(host, port) else null
            }
        }
    }

    /**
     * The network search a look runs on. [stop] ends the look early and
     * [wanted] is asked about each Mac found. Returns null when the search
     * couldn't run.
     */
    interface Search {
        fun look(forMs: Long, stop: () -> Boolean, wanted: (Found) -> Boolean): List<Found>?
    }

    private var lastLook: Long? = null
    private var lookEvery = LOOK_EVERY_MS

    @Volatile
    private var macTold = false
    private val lookQueued = AtomicBoolean(false)

    @Volatile
    private var kept: Home? = kept

    private val usable = MacPin.isPin(pin)

    /**
     * The Mac named the addresses it can be reached on. Accepted only with a
     * valid pin, a valid port, and when they don't already name the kept home.
     */
    fun macSaid(addresses: List<String>, port: Int) {
        if (!usable || port !in 1..65535 || saysTheKept(addresses, port)) return
        // This is set on the caller's thread so that a look already running sees it through its
        // stop check. The queued work clears it again when it starts.
        macTold = true // stops a running look
        run(Runnable {
            macTold = false
            // This is checked again because kept may have changed between the call and the time
            // the runner reaches this work.
            if (saysTheKept(addresses, port)) return@Runnable

            val wanted = addresses
                .filter { isIpv4(it) }
                .map { Home(it, port) }
                .filter { it != kept }
            if (wanted.isEmpty()) return@Runnable

            // Probe one at a time; the first that answers wins.
            val won = wanted.firstOrNull { probe(it.host, it.port) }
            if (won == null) {
                lookAround()
            } else {
                moveTo(won)
            }
        })
    }

    /**
     * Home went dead — look for it again. Coalesced: while one look is
     * queued or running, further calls are dropped.
     */
    fun homeUnreachable() {
        // compareAndSet lets only one look be queued at a time. The finally clears the flag even
        // if the look throws.
        if (!usable || !lookQueued.compareAndSet(false, true)) return
        run(Runnable { try { lookAround() } finally { lookQueued.set(false) } })
    }

    /**
     * A usable network is back: the next look may run right away, at the
     * shortest interval.
     */
    fun networkBack() {
        if (!usable) return
        run(Runnable { lastLook = null; lookEvery = LOOK_EVERY_MS })
    }

    /**
     * Searches the local network for a private-range Mac on the kept port
     * that is not the kept one and answers the probe, and moves onto it.
     * Rate-limited by [lookEvery], which doubles after looks that find nothing.
     */
    private fun lookAround() {
        val t = now()
        // lastLook is null before the first look and after networkBack, so in those cases the look
        // runs at once.
        if (lastLook?.let { t - it < lookEvery } == true) return

        // With no kept home, a Mac on any port is accepted.
        val wanted = kept?.port
        var chosen: Home? = null
        // A null result means the search couldn't run. lastLook and lookEvery then stay unchanged,
        // so this attempt doesn't delay the next one.
        search.look(
            forMs = LOOK_FOR_MS,
            stop = { macTold },
            wanted = { m ->
                val asked = Home(m.host, m.port)
                if (isHomeNetwork(m.host) && (wanted == null || m.port == wanted) && asked != kept &&
                    probe(asked.host, asked.port)
                ) {
                    chosen = asked
                    true
                } else {
                    false
                }
            },
        ) ?: return
        lastLook = t
        val m = chosen
        if (m != null) {
            lookEvery = LOOK_EVERY_MS
            moveTo(m)
        } else {
            // The gap doubles from 120000 to 240000, 480000 and 960000, then caps at 1800000
            // instead of reaching 1920000.
            lookEvery = minOf(lookEvery * 2, LONGEST_LOOK_EVERY_MS)
        }
    }

    private fun moveTo(home: Home) {
        // kept is set before moved runs, so a macSaid naming this home is dropped from then on.
        kept = home
        moved(home)
    }

    // Whether the addresses and port name the home we already keep.
    private fun saysTheKept(addresses: List<String>, port: Int): Boolean {
        val k = kept ?: return false
        return k.port == port && addresses.any { it == k.host }
    }

    companion object {
        /** Gap between looks, and where it returns to after a look finds home. */
        const val LOOK_EVERY_MS = 120_000L
        /** The longest gap, reached by doubling after looks that found nothing. */
        const val LONGEST_LOOK_EVERY_MS = 1_800_000L
        /** How long one look searches. */
        const val LOOK_FOR_MS = 10_000L

        /**
         * Each octet must be 0–255 with no leading zero, so 010 is rejected.
         */
        private val IPV4 = Regex(
            """^((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)$""",
        )

        fun isIpv4(host: String) = IPV4.matches(host)

        /** The RFC 1918 private IPv4 ranges. */
        fun isHomeNetwork(host: String): Boolean {
            if (!isIpv4(host)) return false
            val (a, b) = host.split(".").map { it.toInt() }
            return a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31)
        }
    }
}
