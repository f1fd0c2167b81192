package com.gardaza.app.network.remote

import org.json.JSONObject

/**
 * A way back to the Mac from outside its network: the [desk] (a WebSocket server where the glasses
 * meet the Mac), the Mac's [room] on it, the [ticket] that lets the glasses join that room, and the
 * sha-256 [fingerprint] of the Mac's certificate the line must present. The Mac announces them in
 * `remote_state` and in the welcome, as a "remote" object with these four strings.
 */
data class RemoteDetails(
    val desk: String,
    val room: String,
    val ticket: String,
    val fingerprint: String,
) {
    /** A ws:// or wss:// desk, a plain room name, a printable ticket and a sha-256 fingerprint. */
    fun isValid(): Boolean =
        DESK.matches(desk) && ROOM.matches(room) && TICKET.matches(ticket) && FINGERPRINT.matches(fingerprint)

    /** The desk's socket for this room; the ticket goes in the join message, not here. */
    fun deskSocketUrl(): String = "${desk.trimEnd('/')}/room/$room"

    companion object {
        private val DESK = Regex("""^wss?://[A-Za-z0-9.-]{1,253}(?::\d{1,5})?(?:/[A-Za-z0-9._~-]+)*/?$""")
        private val ROOM = Regex("""^[A-Za-z0-9_-]{1,128}$""")
        private val TICKET = Regex("""^[\x21-\x7e]{1,1024}$""")

        /** 32 bytes in hex, either "ab:cd:..." or "abcd...", as [SdpFingerprint] reads both. */
        private val FINGERPRINT = Regex("""^(?:[0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){31}|[0-9A-Fa-f]{64})$""")

        /** The details in [json]'s "remote" object, or null when it has none or one is missing. */
        fun from(json: JSONObject): RemoteDetails? {
            val r = json.optJSONObject("remote") ?: return null
            return RemoteDetails(
                desk = r.opt("desk") as? String ?: return null,
                room = r.opt("room") as? String ?: return null,
                ticket = r.opt("ticket") as? String ?: return null,
                fingerprint = r.opt("fingerprint") as? String ?: return null,
            )
        }
    }
}
