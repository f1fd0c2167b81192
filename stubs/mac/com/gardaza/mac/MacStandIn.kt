// Stand-in for the Mac bridge (the server on the user's Mac that runs Claude Code; not rebuilt): its WebSocket and /health over TLS.
package com.gardaza.mac

import com.gardaza.app.network.MacPin
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class MacStandIn(
    /** The token the glasses must offer as `gardaza-auth.<token>`. */
    val token: String = UUID.randomUUID().toString(),
    /** The features named in the welcome. */
    private val features: List<String> = listOf("home_address.v1"),
    /** The config sent in each config_update. */
    @Volatile var config: JSONObject = JSONObject().put("claude", JSONObject().put("model", "sonnet").put("cwd", "~")),
) {
    val host: String = InetAddress.getLoopbackAddress().hostAddress
    private val held = HeldCertificate.Builder()
        .commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName(host).build()
    /** The pin the glasses are given for this Mac. */
    val pin: String = MacPin.of(held.certificate)

    private val server = MockWebServer()
    private val refuse = AtomicBoolean(false)
    private val tokens = ConcurrentHashMap<String, String>()  // clientId -> reconnect token
    private val sessionId = UUID.randomUUID().toString()
    @Volatile private var line: WebSocket? = null

    /** Every message the glasses sent, in order. */
    val received: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())

    val port: Int get() = server.port
    val wsUrl: String get() = "wss://$host:$port/ws"
    val httpUrl: String get() = "https://$host:$port"

    /** Starts serving on the loopback address ([port] 0 picks a free one) and gives [wsUrl]. */
    fun start(port: Int = 0): String {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/health" -> MockResponse().setBody(JSONObject().put("ok", true).put("glasses", line != null).toString())
                "/ws" -> when {
                    request.getHeader("Sec-WebSocket-Protocol") != "gardaza-auth.$token" -> MockResponse().setResponseCode(401)
                    refuse.getAndSet(false) -> MockResponse().setResponseCode(503)
                    else -> MockResponse().withWebSocketUpgrade(Line())
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return wsUrl
    }

    fun shutdown() = server.shutdown()

    /** Sends [json] to the glasses; false when none are connected. */
    fun send(json: JSONObject): Boolean = line?.send(json.toString()) ?: false

    /** Closes the glasses' line as a Mac going away would. */
    fun closeLine(code: Int = 1001) { line?.close(code, "closed by the Mac") }

    /** The next dial is refused (503), as a Mac that is not ready yet. */
    fun refuseNext() = refuse.set(true)

    /** The first message of [type] the glasses sent, waiting up to [ms] for it. */
    fun await(type: String, ms: Long = 5_000): JSONObject? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            synchronized(received) { received.firstOrNull { it.optString("type") == type } }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private inner class Line : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            line = webSocket
            val clientId = UUID.randomUUID().toString()
            val reconnectToken = UUID.randomUUID().toString()
            tokens[clientId] = reconnectToken
            webSocket.send(JSONObject().put("type", "welcome").put("clientId", clientId)
                .put("reconnectToken", reconnectToken).put("features", JSONArray(features))
                .put("home", JSONObject().put("addresses", JSONArray().put(host)).put("port", port)).toString())
            webSocket.send(JSONObject().put("type", "config_update").put("config", config).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = JSONObject(text)
            received += json
            when (json.optString("type")) {
                "prompt" -> answer(webSocket, json.optString("text"))
                "reconnect" -> webSocket.send(
                    if (tokens[json.optString("clientId")] == json.optString("reconnectToken"))
                        JSONObject().put("type", "reconnected").put("sessionId", sessionId).put("isBusy", false).toString()
                    else JSONObject().put("type", "error").put("code", "AUTH_REQUIRED").put("message", "unknown glasses").toString()
                )
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (line == webSocket) line = null }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (line == webSocket) line = null }
    }

    /** Streams a reply built from the prompt's words as text deltas, then the result. */
    private fun answer(ws: WebSocket, prompt: String) {
        val words = prompt.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val reply = "You asked about ${words.joinToString(" ")} (${words.size} words)."
        reply.chunked((reply.length + 2) / 3).forEach { ws.send(JSONObject().put("type", "text_delta").put("text", it).toString()) }
        ws.send(JSONObject().put("type", "result").put("text", reply).put("sessionId", sessionId).put("turns", 1)
            .put("inputTokens", words.size).put("outputTokens", reply.split(' ').size).toString())
    }
}
