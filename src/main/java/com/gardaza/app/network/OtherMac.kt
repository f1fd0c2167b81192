package com.gardaza.app.network

import android.os.Handler
import android.os.Looper
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * A separate WebSocket link to another Mac's bridge, registered in the
 * glasses role, with its own redial and backoff.
 */
class OtherMac(
    /** The bridge address to dial. */
    private val url: String,

    private val token: String,
    private val listener: Listener,

    /** Certificate pin for this Mac, handed to [MacPin]; empty by default. */
    pin: String = "",
) {
    private var socket: WebSocket? = null

    /** Client pinned to [pin] through [MacPin]. */
    private val client: OkHttpClient =
        MacPin.forMac(
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build(),
            pin,
        )

    /** The main thread: state changes and redials are posted here. */
    private val main = Handler(Looper.getMainLooper())

    /** Counts dial attempts, so callbacks from an earlier attempt can tell
     * they are stale and do nothing. */
    @Volatile
    private var dials = 0

    /** Consecutive failed dials, for backing off. */
    private var misses = 0

    /**
     * Written only on the main thread, through posted work or disconnect().
     */
    var connected = false
        private set

    /** Whether the link should be kept up. */
    private var wanted = false

    fun connect() {
        wanted = true
        dial()
    }

    fun disconnect() {
        wanted = false
        // Bumping the counter turns the current attempt's callbacks stale, so its late onOpen
        // cancels and its lost() does nothing.
        dials++
        main.removeCallbacks(redial)
        socket?.close(1000, "Client closing")
        socket = null
        connected = false
    }

    /** Dials at once, skipping any pending backoff, if a link is wanted but
     * none is open. */
    fun dialNow() {
        main.post {
            // This runs on the main thread, like lost(). A null socket means the last attempt was
            // already lost, so this never opens a second link beside a live one.
            if (wanted && socket == null) {
                main.removeCallbacks(redial)
                // Resets the backoff, so the next failure waits FIRST_DELAY_MS again.
                misses = 0
                dial()
            }
        }
    }

    /** Asks that Mac to open a project. False when there is no socket. */
    fun open(projectId: String): Boolean {
        val s = socket ?: return false
        return s.send(JSONObject().put("type", "project_open").put("projectId", projectId).toString())
    }

    /** Sends text to a project, capped at 4000 characters. False when there
     * is no socket. */
    fun say(projectId: String, text: String): Boolean {
        val s = socket ?: return false
        return s.send(
            JSONObject()
                .put("type", "project_say")
                .put("projectId", projectId)
                .put("text", text.take(4_000))
                .toString(),
        )
    }

    private val redial = Runnable { dial() }

    private fun dial() {
        // Each listener below compares this attempt's number with dials to tell whether a newer
        // dial or a disconnect has replaced it.
        val mine = ++dials
        val request = Request.Builder()
            .url(url)
            .header("Sec-WebSocket-Protocol", "$SUBPROTOCOL_PREFIX$token")
            .build()

        // Assigned before the socket opens, so dialNow() sees an attempt in progress and does not
        // dial again.
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A link that opens after it was replaced is cancelled rather than left running
                // unseen.
                if (mine != dials) { webSocket.cancel(); return }
                // Identify this link as a glasses session.
                webSocket.send(JSONObject().put("type", "register_role").put("role", "glasses").toString())
                main.post { if (mine == dials) { misses = 0; connected = true } }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (mine != dials) return
                // Text that is not JSON is dropped, and unknown types match no branch.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (msg.optString("type")) {
                    "heartbeat_warning" ->
                        webSocket.send(JSONObject().put("type", "heartbeat_ack").toString())

                    // `headsUp` is optional and passed on as is.
                    "projects" -> listener.onOtherMacProjects(
                        msg.optJSONArray("projects") ?: JSONArray(),
                        msg.optJSONObject("headsUp"),
                    )
                    "project_started" -> listener.onOtherMacStarted(msg)
                    "project_reply" -> listener.onOtherMacReply(msg)
                    "project_detail" -> listener.onOtherMacDetail(msg)
                    "project_said" -> listener.onOtherMacSaid(msg)

                    "error" -> listener.onOtherMacRefused(msg.optString("message"))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close, so the handshake completes and onClosed reaches
                // lost().
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                lost(mine)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A 401/403 on the upgrade means the token was refused: stop redialling.
                lost(mine, refused = response?.code == 401 || response?.code == 403)
            }
        })
    }

    private fun lost(mine: Int, refused: Boolean = false) {
        main.post {
            // Ignore stale attempts and links nobody wants any more.
            if (mine != dials || !wanted) return@post
            socket = null
            connected = false
            // A refused token leaves the link unwanted, so only a fresh connect() dials again.
            wanted = !refused
            listener.onOtherMacGone()
            // The post-increment means the first redial waits delayMs(0), which is 5 s.
            if (!refused) main.postDelayed(redial, delayMs(misses++))
        }
    }

    interface Listener {
        /** The project list, with the optional `headsUp` object. */
        fun onOtherMacProjects(projects: JSONArray, headsUp: JSONObject?)

        /** The Mac answered with an error message. */
        fun onOtherMacRefused(message: String)

        fun onOtherMacReply(message: JSONObject)
        fun onOtherMacStarted(message: JSONObject)
        fun onOtherMacDetail(message: JSONObject)
        fun onOtherMacSaid(message: JSONObject)
        fun onOtherMacGone()
    }

    companion object {
        /** The token is sent as `gardaza-auth.<token>` in the
         * Sec-WebSocket-Protocol header. */
        private const val SUBPROTOCOL_PREFIX = "gardaza-auth."

        /** The port normalised so that a wss/https address's port - 1 compares
         * equal to a plain address's port. */
        private fun plainDoor(address: URI): Int =
            if (address.scheme != "wss" && address.scheme != "https") address.port else address.port - 1

        /** Whether two addresses name the same host and door. An address that
         * will not parse matches nothing. */
        fun sameMac(one: String, other: String): Boolean =
            runCatching {
                val oneUri = URI(one)
                val otherUri = URI(other)
                oneUri.host != null && oneUri.host == otherUri.host && plainDoor(oneUri) == plainDoor(otherUri)
            }.getOrDefault(false)

        /**
         * delayMs: 0 gives 5 000, 1 gives 10 000, 3 gives 40 000, and 4 or more gives 60 000.
         * Capping the shift at 5 keeps large miss counts from overflowing.
         */
        private const val FIRST_DELAY_MS = 5_000L

        /** The ceiling for the backoff. */
        private const val LONGEST_DELAY_MS = 60_000L

        /** Doubles from [FIRST_DELAY_MS] with each miss, capped at
         * [LONGEST_DELAY_MS]. No jitter. */
        fun delayMs(misses: Int): Long =
            minOf(LONGEST_DELAY_MS, FIRST_DELAY_MS shl minOf(misses, 5))
    }
}
