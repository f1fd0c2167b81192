// Stand-in for the Mac bridge (the server on the user's Mac that runs Claude Code; not rebuilt): its WebSocket, /health and /api/transcribe over TLS.
package com.gardaza.mac

import com.gardaza.app.network.MacPin
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MultipartReader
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
    /** The build the Mac offers at /api/app/version and serves at /api/app/download. */
    @Volatile var appVersionCode = 142
    @Volatile var appVersionName = "1.0.79"
    val host: String = InetAddress.getLoopbackAddress().hostAddress
    private val held = HeldCertificate.Builder()
        .commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName(host).build()
    /** The pin the glasses are given for this Mac. */
    val pin: String = MacPin.of(held.certificate)

    private val server = MockWebServer()
    private val tokens = ConcurrentHashMap<String, String>()  // clientId -> reconnect token
    private val sessionId = UUID.randomUUID().toString()
    @Volatile private var line: WebSocket? = null
    /** Milliseconds between the reply's deltas; a stop between two ends the reply there. */
    @Volatile var paceMs = 0L
    private val stopped = AtomicBoolean(false)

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
                "/api/transcribe" -> transcribe(request)
                "/health" -> MockResponse().setBody(JSONObject().put("ok", true).put("glasses", line != null).toString())
                "/ws" -> when {
                    request.getHeader("Sec-WebSocket-Protocol") != "gardaza-auth.$token" -> MockResponse().setResponseCode(401)
                    else -> MockResponse().withWebSocketUpgrade(Line())
                }
                "/api/app/version", "/api/app/download" -> when {
                    request.getHeader("Authorization") != "Bearer $token" -> MockResponse().setResponseCode(401)
                    request.path == "/api/app/download" -> MockResponse().setBody(okio.Buffer().write(apk()))
                    else -> MockResponse().setBody(JSONObject().put("versionCode", appVersionCode)
                        .put("versionName", appVersionName).put("apkUrl", "/api/app/download").toString())
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return wsUrl
    }

    fun shutdown() = server.shutdown()

    /** The projects it watches: sent when the glasses connect, kept from each `projects` it sends, answered from. */
    @Volatile var projects = JSONArray()

    /** Sends [json] to the glasses; false when none are connected. */
    fun send(json: JSONObject): Boolean {
        if (json.optString("type") == "projects") projects = json.optJSONArray("projects") ?: JSONArray()
        return line?.send(json.toString()) ?: false
    }

    /** Closes the glasses' line as a Mac going away would. */
    fun closeLine(code: Int = 1001) { line?.close(code, "closed by the Mac") }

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
            if (projects.length() > 0) webSocket.send(JSONObject().put("type", "projects").put("projects", projects).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = JSONObject(text)
            received += json
            when (json.optString("type")) {
                // A module's chat page, kit.say and kit.ask, answered as a Mac that makes modules would.
                "module_say" -> webSocket.send(JSONObject().put("type", "module_said").put("moduleId", json.optString("moduleId"))
                    .put("text", "You asked about ${json.optString("text")}.").toString())
                "module_speak" -> webSocket.send(JSONObject().put("type", "module_spoken").put("n", json.optInt("n")).put("ok", true).toString())
                "module_ask" -> webSocket.send(JSONObject().put("type", "module_answer").put("n", json.optInt("n")).put("ok", true)
                    .put("text", "You asked about ${json.optString("text")}.").toString())
                "prompt" -> { stopped.set(false); Thread { answer(webSocket, json) }.start() }
                "stop" -> stopped.set(true)
                "project_open" -> project(json)?.let { p ->
                    p.put("tapped", true)
                    webSocket.send(JSONObject().put("type", "project_detail").put("projectId", p.getString("id"))
                        .put("said", p.optString("line")).put("reachable", true)
                        .put("waiting", if (p.optString("state") == "needs_you") p.optString("line") else "").toString())
                }
                "project_say" -> project(json)?.let { p -> Thread { answer(webSocket, p, json.optString("text")) }.start() }
                // The short version: the text's first sentence.
                "project_short" -> webSocket.send(JSONObject().put("type", "project_short").put("projectId", json.optString("projectId"))
                    .put("of", json.optString("of")).put("text", json.optString("text").substringBefore(". ") + ".").toString())
                "set_config" -> {
                    // The change is laid over the config one block deep, and the whole config goes back.
                    val change = json.optJSONObject("config") ?: JSONObject()
                    val merged = JSONObject(config.toString())
                    change.keys().forEach { key ->
                        val into = merged.optJSONObject(key)
                        val from = change.optJSONObject(key)
                        if (into != null && from != null) from.keys().forEach { into.put(it, from.get(it)) }
                        else merged.put(key, change.get(key))
                    }
                    config = merged
                    webSocket.send(JSONObject().put("type", "config_update").put("config", merged).toString())
                }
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

    /** The offered build as an APK-shaped zip: a manifest entry naming its version. */
    fun apk(): ByteArray = java.io.ByteArrayOutputStream().also { bytes ->
        java.util.zip.ZipOutputStream(bytes).use {
            it.putNextEntry(java.util.zip.ZipEntry("AndroidManifest.xml").apply { time = 0 })
            it.write("<manifest versionCode=\"$appVersionCode\" versionName=\"$appVersionName\"/>".toByteArray())
        }
    }.toByteArray()

    /** Streams a reply built from the prompt's words (and photo) as text deltas, then the result; a stop cuts it short. */
    private fun answer(ws: WebSocket, prompt: JSONObject) {
        val words = prompt.optString("text").split(Regex("\\s+")).filter { it.isNotEmpty() }
        val photo = prompt.optString("image").takeIf { it.isNotEmpty() }?.let { " with a photo of ${Base64.getDecoder().decode(it).size} bytes" }
        var reply = ""
        for (part in "You asked about ${words.joinToString(" ")} (${words.size} words${photo.orEmpty()}).".let { it.chunked((it.length + 2) / 3) }) {
            if (stopped.get()) break
            ws.send(JSONObject().put("type", "text_delta").put("text", part).toString())
            reply += part
            Thread.sleep(paceMs)
        }
        ws.send(JSONObject().put("type", "result").put("text", reply).put("sessionId", sessionId).put("turns", 1)
            .put("inputTokens", words.size).put("outputTokens", reply.split(' ').size).toString())
    }

    /** The project of [message]'s projectId among [projects]. */
    private fun project(message: JSONObject): JSONObject? =
        (0 until projects.length()).map { projects.getJSONObject(it) }.firstOrNull { it.optString("id") == message.optString("projectId") }

    /** A project takes the wearer's [words]: passed on, started, answered from the words; its row says so. */
    private fun answer(ws: WebSocket, p: JSONObject, words: String) {
        val id = p.getString("id")
        ws.send(JSONObject().put("type", "project_said").put("projectId", id).toString())
        ws.send(JSONObject().put("type", "project_started").put("projectId", id).toString())
        p.put("state", "working").put("at", System.currentTimeMillis())
        Thread.sleep(paceMs)
        val reply = "${p.optString("name")} heard: $words"
        ws.send(JSONObject().put("type", "project_reply").put("projectId", id).put("text", reply).toString())
        p.put("state", "done").put("line", reply).put("at", System.currentTimeMillis())
        ws.send(JSONObject().put("type", "projects").put("projects", projects).toString())
    }

    /** Writes down the WAV in the request's `audio` part: how long it is, or nothing when it is silent. */
    private fun transcribe(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization") != "Bearer $token") return failed(401, "Not signed in")
        val boundary = request.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "")
        val wav = MultipartReader(request.body, boundary).use { parts ->
            generateSequence { parts.nextPart() }.firstOrNull { it.headers["Content-Disposition"].orEmpty().contains("name=\"audio\"") }
                ?.body?.readByteArray()
        } ?: return failed(400, "No audio")
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF") return failed(400, "Not a WAV file")
        // 16-bit PCM after the 44-byte header: channels at 22, sample rate at 24.
        val pcm = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val seconds = (wav.size - 44) / 2.0 / pcm.getShort(22) / pcm.getInt(24)
        val heard = (44 until wav.size - 1 step 2).any { pcm.getShort(it) != 0.toShort() }
        val text = if (heard) "(${String.format(Locale.ROOT, "%.1f", seconds)} seconds of audio)" else ""
        return MockResponse().setBody(JSONObject().put("text", text).toString())
    }

    private fun failed(code: Int, error: String) = MockResponse().setResponseCode(code).setBody(JSONObject().put("error", error).toString())

    /**
     * Has this JVM's default trust store trust this Mac, as "Set up my glasses" installs its certificate on the
     * glasses: clients built afterwards on the platform's trust (AudioUploader's) reach it.
     */
    fun trustOnHost() {
        val file = File.createTempFile("mac-trust", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("mac", held.certificate) }
        file.outputStream().use { store.store(it, token.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", token)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}
