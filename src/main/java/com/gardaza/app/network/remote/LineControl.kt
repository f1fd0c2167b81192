package com.gardaza.app.network.remote

import org.json.JSONArray
import org.json.JSONObject

/**
 * The line's own messages, which never reach the listener: `remote_auth` (the glasses' first
 * message), `remote_ok` (the Mac took it), `remote_ping` / `remote_pong`, and `remote_close`
 * (with a code and a reason).
 */
sealed interface LineControl {
    data object Ok : LineControl
    data object Ping : LineControl
    data object Pong : LineControl
    data class Close(val code: Int, val reason: String) : LineControl
    data object Auth : LineControl

    companion object {
        /** The control message [text] is, or null for any other text. */
        fun of(text: String): LineControl? {
            val m = try { JSONObject(text) } catch (_: Exception) { return null }
            return when (m.opt("type")) {
                "remote_ok" -> Ok
                "remote_ping" -> Ping
                "remote_pong" -> Pong
                "remote_close" -> Close(m.optInt("code", 1000), m.optString("reason"))
                "remote_auth" -> Auth
                else -> null
            }
        }

        /** The glasses' first message on the line: the pairing key and the features they speak. */
        fun remoteAuth(key: String, features: List<String>): String =
            JSONObject().put("type", "remote_auth").put("key", key)
                .put("features", JSONArray(features)).toString()
    }
}
