// Stand-in for the Mac bridge (the server on the user's Mac that runs Claude Code; not rebuilt): its WebSocket, /health and /api/transcribe over TLS, its chats, and its mDNS answer.
package com.gardaza.mac

import com.gardaza.app.network.MacPin
import com.gardaza.app.network.MdnsSearch
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.time.Instant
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
    /** The config sent in each config_update; its `mcpServers` are the MCP servers it names, on or off by default. */
    @Volatile var config: JSONObject = JSONObject().put("claude", JSONObject().put("model", "sonnet").put("cwd", "~"))
        .put("mcpServers", JSONObject().put("files", JSONObject().put("enabled", true)).put("web", JSONObject().put("enabled", false))),
) {
    /** The build the Mac offers at /api/app/version and serves at /api/app/download. */
    @Volatile var appVersionCode = 142
    @Volatile var appVersionName = "1.0.79"
    val host: String = InetAddress.getLoopbackAddress().hostAddress
    private val held = HeldCertificate.Builder()
        .commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName(host).build()
    /** The pin the glasses are given for this Mac. */
    val pin: String = MacPin.of(held.certificate)

    private var server = MockWebServer()
    private var mdns: DatagramSocket? = null
    private val tokens = ConcurrentHashMap<String, String>()  // clientId -> reconnect token
    @Volatile private var line: WebSocket? = null

    /** A chat it had, in its folder: its messages ({uuid, role, text, timestamp}); each prompt is a checkpoint. */
    private class Chat(val cwd: String) {
        val id: String = UUID.randomUUID().toString()
        val messages = mutableListOf<JSONObject>()
    }
    private val chats = mutableListOf<Chat>()
    /** The chat prompts go to; [chats] guards it and every chat's messages. */
    private var chat = newChat()
    /** The MCP servers switched from their config default, by name. */
    private val mcpSwitched = ConcurrentHashMap<String, Boolean>()
    /** What a running reply could not send while the glasses' line was down, handed over on their reconnect. */
    private val unsent = mutableListOf<JSONObject>()
    @Volatile private var replying = false
    /** Milliseconds between the reply's deltas; a stop between two ends the reply there. */
    @Volatile var paceMs = 0L
    private val stopped = AtomicBoolean(false)

    /** Every message the glasses sent, in order, and the name each mDNS question asked for (`{"mdns": name}`). */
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

    fun shutdown() { mdns?.close(); server.shutdown() }

    /** How long the old port still answers after a [move]. */
    private val movingMs = 3_000L

    /**
     * Moves to another port, as a Mac that moved: the glasses' line is closed, the old port's welcome names the new
     * home once more (for [movingMs]), then the old one answers no more. Gives the new [wsUrl].
     */
    fun move(): String {
        val old = server
        server = MockWebServer()
        start()
        closeLine()
        Thread { Thread.sleep(movingMs); old.shutdown() }.start()
        return wsUrl
    }

    /**
     * Answers the mDNS questions for its service ([MdnsSearch.TYPE]) that reach port 5353 of [on], with its [host] and [port],
     * as the Mac announces itself on the network (a question from a port other than 5353 is answered to its sender).
     */
    fun announce(on: InetAddress) {
        val socket = DatagramSocket(5353, on).also { mdns = it }
        Thread {
            val packet = DatagramPacket(ByteArray(9_000), 9_000)
            while (runCatching { socket.receive(packet) }.isSuccess) {
                val asked = packet.data.copyOf(packet.length)
                val name = if (asked.size > 12) name(asked, 12) else ""
                received += JSONObject().put("mdns", name)
                if (name.equals(MdnsSearch.TYPE, ignoreCase = true)) {
                    val reply = mdnsAnswer(asked)
                    socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** The question's name, read from [at] as length-prefixed labels. */
    private fun name(b: ByteArray, at: Int): String =
        generateSequence(at) { it + 1 + b[it] }.takeWhile { it < b.size && b[it] in 1..63 }
            .joinToString(".") { String(b, it + 1, b[it].toInt()) }

    /** The answer to [question]: its id and question, then PTR to this Mac's instance, SRV to its port, A to its address. */
    private fun mdnsAnswer(question: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        fun u16(v: Int) { out.write(v ushr 8); out.write(v) }
        fun labels(n: String) =
            ByteArrayOutputStream().apply { n.split('.').forEach { write(it.length); write(it.toByteArray()) }; write(0) }.toByteArray()
        // Class IN, kept 120 s.
        fun record(n: String, type: Int, data: ByteArray) {
            out.write(labels(n)); u16(type); u16(1); u16(0); u16(120); u16(data.size); out.write(data)
        }
        val instance = "SeeLI $port.${MdnsSearch.TYPE}"
        val target = "mac-$port.local"
        out.write(question, 0, 2); u16(0x8400); u16(1); u16(3); u16(0); u16(0)
        out.write(labels(MdnsSearch.TYPE)); u16(12); u16(1)
        record(MdnsSearch.TYPE, 12, labels(instance))
        record(instance, 33, byteArrayOf(0, 0, 0, 0, (port ushr 8).toByte(), port.toByte()) + labels(target))
        record(target, 1, InetAddress.getByName(host).address)
        return out.toByteArray()
    }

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
            webSocket.send(mcpStatus().toString())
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
                "prompt" -> {
                    stopped.set(false)
                    replying = true
                    val into = synchronized(chats) { chat.also { it.messages += message("user", json.optString("text")) } }
                    Thread { answer(into, json) }.start()
                }
                "new_session" -> synchronized(chats) { chat = newChat() }
                // The chats that have messages, newest first, each summed up by its first prompt.
                "list_sessions" -> webSocket.send(JSONObject().put("type", "session_list").put("sessions", JSONArray(
                    synchronized(chats) { chats.filter { it.messages.isNotEmpty() }.map { JSONObject().put("sessionId", it.id)
                        .put("summary", summary(it)).put("cwd", it.cwd).put("lastModified", it.messages.last().getString("timestamp")) } }
                        .sortedByDescending { it.getString("lastModified") })).toString())
                "resume_session" -> synchronized(chats) {
                    val found = chats.firstOrNull { it.id == json.optString("sessionId") }
                    if (found == null) webSocket.send(JSONObject().put("type", "error")
                        .put("message", "No chat ${json.optString("sessionId")} on this Mac.").toString())
                    else {
                        chat = found
                        webSocket.send(JSONObject().put("type", "session_resumed").put("sessionId", found.id)
                            .put("summary", summary(found)).toString())
                        webSocket.send(JSONObject().put("type", "session_history").put("messages", JSONArray(found.messages)).toString())
                    }
                }
                // A checkpoint per prompt of the chat: the prompt's message, and the reply that followed it.
                "list_checkpoints" -> webSocket.send(JSONObject().put("type", "checkpoint_list").put("checkpoints", JSONArray(
                    synchronized(chats) { chat.messages.withIndex().filter { it.value.getString("role") == "user" }.map { (i, m) ->
                        JSONObject().put("uuid", m.getString("uuid")).put("text", m.getString("text")).put("timestamp", m.getString("timestamp"))
                            .put("assistantUuid", chat.messages.getOrNull(i + 1)?.optString("uuid") ?: JSONObject.NULL).put("hasFileEdits", false)
                    } })).toString())
                // Back to before the chosen prompt: it and everything after it are dropped; the stand-in edits no files.
                "undo" -> synchronized(chats) {
                    val at = chat.messages.indexOfFirst { it.getString("role") == "user" && it.getString("uuid") == json.optString("uuid") }
                    if (at >= 0) while (chat.messages.size > at) chat.messages.removeAt(at)
                    webSocket.send(JSONObject().put("type", "undo_result").put("success", at >= 0).put("mode", "conversation")
                        .put("filesChanged", 0).put("error", if (at >= 0) "" else "No such checkpoint in this chat.").toString())
                }
                "mcp_toggle" -> {
                    val name = json.optString("name")
                    if (config.optJSONObject("mcpServers")?.has(name) == true) mcpSwitched[name] = json.optBoolean("enabled")
                    webSocket.send(mcpStatus().toString())
                }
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
                // Known glasses get the chat back, whether a reply still runs, and what it could not send meanwhile.
                "reconnect" -> if (tokens[json.optString("clientId")] != json.optString("reconnectToken"))
                    webSocket.send(JSONObject().put("type", "error").put("code", "AUTH_REQUIRED").put("message", "unknown glasses").toString())
                else synchronized(unsent) {
                    val text = unsent.filter { it.getString("type") == "text_delta" }.joinToString("") { it.getString("text") }
                    webSocket.send(JSONObject().put("type", "reconnected").put("sessionId", synchronized(chats) { chat.id })
                        .put("isBusy", replying).put("streamBuffer", text).toString())
                    unsent.filter { it.getString("type") != "text_delta" }.forEach { webSocket.send(it.toString()) }
                    unsent.clear()
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (line == webSocket) line = null }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (line == webSocket) line = null }
    }

    /** The offered build as an APK-shaped zip: a manifest entry naming its version. */
    fun apk(): ByteArray = ByteArrayOutputStream().also { bytes ->
        java.util.zip.ZipOutputStream(bytes).use {
            it.putNextEntry(java.util.zip.ZipEntry("AndroidManifest.xml").apply { time = 0 })
            it.write("<manifest versionCode=\"$appVersionCode\" versionName=\"$appVersionName\"/>".toByteArray())
        }
    }.toByteArray()

    private fun newChat() = Chat(config.optJSONObject("claude")?.optString("cwd").orEmpty()).also { synchronized(chats) { chats += it } }

    private fun message(role: String, text: String) = JSONObject().put("uuid", UUID.randomUUID().toString())
        .put("role", role).put("text", text).put("timestamp", Instant.now().toString())

    private fun summary(chat: Chat) = chat.messages.firstOrNull()?.getString("text").orEmpty().take(60)

    /** The MCP servers named in the config, each on as switched or as its default. */
    private fun mcpStatus() = JSONObject().put("type", "mcp_status").put("servers", JSONArray(
        (config.optJSONObject("mcpServers") ?: JSONObject()).let { named -> named.keys().asSequence().map { name ->
            val default = named.optJSONObject(name)?.optBoolean("enabled", true) ?: true
            val on = mcpSwitched[name] ?: default
            JSONObject().put("name", name).put("status", if (on) "connected" else "disabled").put("enabled", on).put("defaultEnabled", default)
        }.toList() }))

    /** Sends a reply's message on the glasses' line, or keeps it (and all after it) while the line is down. */
    private fun stream(json: JSONObject) = synchronized(unsent) {
        if (unsent.isNotEmpty() || line?.send(json.toString()) != true) unsent += json
    }

    /** Streams a reply built from the prompt's words (and photo) as text deltas, then the result; a stop cuts it short. */
    private fun answer(into: Chat, prompt: JSONObject) {
        synchronized(unsent) { unsent.clear() }
        val words = prompt.optString("text").split(Regex("\\s+")).filter { it.isNotEmpty() }
        val photo = prompt.optString("image").takeIf { it.isNotEmpty() }?.let { " with a photo of ${Base64.getDecoder().decode(it).size} bytes" }
        var reply = ""
        for (part in "You asked about ${words.joinToString(" ")} (${words.size} words${photo.orEmpty()}).".let { it.chunked((it.length + 2) / 3) }) {
            if (stopped.get()) break
            stream(JSONObject().put("type", "text_delta").put("text", part))
            reply += part
            Thread.sleep(paceMs)
        }
        synchronized(chats) { into.messages += message("assistant", reply) }
        replying = false
        stream(JSONObject().put("type", "result").put("text", reply).put("sessionId", into.id).put("turns", 1)
            .put("inputTokens", words.size).put("outputTokens", reply.split(' ').size))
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
