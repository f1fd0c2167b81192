/*
 * Handles the WebSocket callbacks for one connection attempt of a BridgeClient and turns open,
 * message, close and failure events into changes on the client's shared fields and calls on its
 * listener. Every callback except onClosing first compares this instance's epoch with the client's
 * current connectionEpoch and drops the event if they differ, so an old socket cannot change the
 * state of a newer one. Text frames are parsed as JSON and routed by their "type" string to typed
 * listener calls, and any exception while handling a frame is logged and reported as one generic
 * error. The close and failure paths pass reconnection back to the client through
 * scheduleReconnect, which receives this listener's epoch.
 */
package com.gardaza.app.network

import android.util.Base64
import com.gardaza.app.model.CodexModelOption
import com.gardaza.app.model.DisplayConfig
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The OkHttp [WebSocketListener] for ONE connection attempt. Each [BridgeClient.doConnect]
 * creates a fresh instance bound to its [epoch]; every callback opens with [superseded] so a
 * callback from an old, replaced socket can't mutate state of the current connection.
 *
 * Protocol/state work lives here; reconnect scheduling stays on [BridgeClient] and is reached
 * through its epoch-guarded methods / exposed state.
 */
internal class BridgeSocketListener(
    private val epoch: Int,
    private val client: BridgeClient,
) : WebSocketListener() {

    /**
     * This is worked out again on every read, so each callback sees the client's epoch at that
     * moment. For example, an instance built for epoch 3 counts as superseded as soon as
     * connectionEpoch holds 4.
     */
    private val superseded: Boolean get() = epoch != client.connectionEpoch.get()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // A stale open is closed with normal code 1000 and returns before any client field is
        // written, so the dialing, connected and reconnect state stays with the current attempt.
        if (superseded) { webSocket.close(1000, "superseded by a newer connection"); return }
        client.dialing = false
        client.connected = true
        val wasConnected = client.wasConnected
        if (wasConnected) {
            client.logConnection("CONNECTION RECOVERED to ${client.serverUrl} (was disconnected)")
        } else {
            client.logConnection("CONNECTED to ${client.serverUrl}")
        }
        // A successful open resets the reconnect attempt count to zero and clears the reconnecting
        // flag.
        client.reconnectAttempt = 0
        client.reconnecting.set(false)
        client.wasConnected = true

        // Send reconnect if this is a re-connection and we have a clientId
        if (wasConnected && client.clientId != null) {
            // The reconnect message is sent only on a re-connection with a known clientId. The
            // token is added only when a welcome supplied a non-null one. On this path onConnected
            // is not called, and the server's "reconnected" reply restores state instead. A first
            // connection, or one without a clientId, calls onConnected.
            val reconnectMsg = JSONObject().apply {
                put("type", "reconnect")
                put("clientId", client.clientId)
                if (client.reconnectToken != null) {
                    put("reconnectToken", client.reconnectToken)
                }
            }
            webSocket.send(reconnectMsg.toString())
            client.logConnection("Sent reconnect clientId=${client.clientId} withToken=${client.reconnectToken != null}")
        } else {
            client.listener.onConnected()
        }
        // The "connected" status is reported on both branches, after either the reconnect send or
        // onConnected.
        client.listener.onConnectionStatus("connected", null)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Frames from a superseded socket are dropped without logging or error.
        if (superseded) return
        try {
            val json = JSONObject(text)
            // getString throws when "type" is absent, and the catch at the bottom reports that as
            // the generic processing error. Unknown types fall through to the empty else branch.
            val type = json.getString("type")

            when (type) {
                "welcome" -> {
                    // The welcome stores the clientId and token that onOpen uses on a later
                    // re-connection. A missing or JSON-null token is stored as null, so it is left
                    // out of the reconnect message.
                    client.clientId = json.getString("clientId")
                    client.reconnectToken = if (json.has("reconnectToken") && !json.isNull("reconnectToken")) json.getString("reconnectToken") else null
                    client.logConnection("Received welcome, clientId=${client.clientId}, token=${if (client.reconnectToken != null) "yes" else "no"}")
                }
                "reconnected" -> {
                    client.logConnection("Server acknowledged reconnect, restoring state")
                    if (json.has("sessionId") && !json.isNull("sessionId")) {
                        val sessionId = json.getString("sessionId")
                        // A reconnected frame carries no summary, so the resumed-session callback
                        // gets an empty history summary.
                        client.listener.onSessionResumed(sessionId, "")
                    }
                    val isBusy = json.optBoolean("isBusy", false)
                    val streamBuffer = json.optString("streamBuffer", "")
                    // Context fields that are absent become null rather than zero.
                    val contextUsed = if (json.has("contextUsed")) json.getInt("contextUsed") else null
                    val contextLimit = if (json.has("contextLimit")) json.getInt("contextLimit") else null

                    // A non-empty stream buffer is replayed as one text delta before
                    // onReconnected, and the same buffer is also passed to onReconnected. An empty
                    // buffer skips the delta.
                    if (streamBuffer.isNotEmpty()) {
                        client.listener.onTextDelta(streamBuffer)
                    }

                    client.listener.onReconnected(isBusy, streamBuffer, contextUsed, contextLimit)
                }
                "heartbeat_warning" -> {
                    // The warning is answered on the same socket with a bare heartbeat_ack.
                    val ack = JSONObject().apply {
                        put("type", "heartbeat_ack")
                    }
                    webSocket.send(ack.toString())
                    client.logConnection("Sent heartbeat_ack in response to warning")
                }
                "result" -> client.listener.onResult(
                    text = json.getString("text"),
                    sessionId = json.getString("sessionId"),
                    cost = if (json.has("cost")) json.getDouble("cost") else null,
                    turns = if (json.has("turns")) json.getInt("turns") else null,
                    inputTokens = if (json.has("inputTokens")) json.getInt("inputTokens") else null,
                    outputTokens = if (json.has("outputTokens")) json.getInt("outputTokens") else null,
                    contextUsed = if (json.has("contextUsed")) json.getInt("contextUsed") else null,
                    contextLimit = if (json.has("contextLimit")) json.getInt("contextLimit") else null
                )

                "error" -> {
                    // A missing code defaults to an empty string, so an error without a code goes
                    // to onError. Only AUTH_REQUIRED goes to onReconnectRejected, and its message
                    // field is not read.
                    val errorCode = json.optString("code", "")
                    if (errorCode == "AUTH_REQUIRED") {
                        client.logConnection("Reconnect refused (${errorCode}) — session must be re-resumed")
                        client.listener.onReconnectRejected()
                    } else {
                        // If "message" is missing, getString throws, and the catch replaces this
                        // error with the generic one.
                        client.listener.onError(json.getString("message"))
                    }
                }

                "text_delta" -> client.listener.onTextDelta(json.getString("text"))

                "tool_use" -> client.listener.onToolUse(
                    toolName = json.getString("tool"),
                    input = json.getString("input")
                )

                "tool_progress" -> client.listener.onToolProgress(
                    toolName = json.getString("tool"),
                    elapsed = json.getDouble("elapsed")
                )

                "tts_audio" -> {
                    // The data is decoded with Base64.DEFAULT. Malformed input throws
                    // IllegalArgumentException, which the catch at the bottom handles.
                    val audioData = Base64.decode(json.getString("data"), Base64.DEFAULT)
                    client.listener.onTtsAudio(audioData)
                }
                "tts_start" -> client.listener.onTtsStart()
                "tts_end" -> client.listener.onTtsEnd()
                "tts_status" -> client.listener.onTtsStatus(json.optBoolean("up", false))

                "token_update" -> client.listener.onTokenUpdate(
                    tokens = json.getInt("tokens")
                )

                "permission_request" -> client.listener.onPermissionRequest(
                    requestId = json.getString("requestId"),
                    toolName = json.getString("toolName"),
                    input = json.optString("input", "")
                )

                "connection_status" -> client.listener.onConnectionStatus(
                    status = json.getString("status"),
                    details = json.optString("details", null)
                )

                "status" -> client.listener.onConnectionStatus(
                    if (json.optBoolean("connected", false)) "connected" else "disconnected",
                    null
                )

                // Photo requests from the server are ignored.
                "camera_request" -> {
                    // The request is only logged; no listener method is called and nothing is sent
                    // back.
                    client.logConnection("Ignored a photo request from the server")
                }

                "ask_user_question" -> {
                    val requestId = json.getString("requestId")
                    val question = json.getString("question")
                    val optionsArray = json.getJSONArray("options")
                    // The options keep their array order.
                    val options = (0 until optionsArray.length()).map { optionsArray.getString(it) }
                    client.listener.onAskUserQuestion(requestId, question, options)
                }

                "config_update" -> {
                    // Parse display settings (ignored if missing)
                    val configJson = json.optJSONObject("config")
                    // configJson may be null. Each section below checks its own part, so a
                    // config_update without "config" only reaches the backend catalog check.
                    val displayJson = configJson?.optJSONObject("display")
                    android.util.Log.i("BridgeClient", "config_update received, display=${displayJson != null}")
                    if (displayJson != null) {
                        val config = DisplayConfig.fromJson(displayJson)
                        android.util.Log.i("BridgeClient", "DisplayConfig parsed: title=${config.titleText}, titleColor=${config.titleColor}, terminalFontSize=${config.terminalFontSize}")
                        // The listener gets both the parsed DisplayConfig and the raw display JSON
                        // as a string.
                        client.listener.onConfigUpdate(config, displayJson.toString())
                    }

                    // Parse Claude Code config from bridge settings
                    val claudeJson = configJson?.optJSONObject("claude")
                    if (claudeJson != null) {
                        // Missing fields in this section become empty strings, and a missing
                        // bookmarks array becomes an empty list.
                        val cwd = claudeJson.optString("cwd", "")
                        val model = claudeJson.optString("model", "")
                        val effort = claudeJson.optString("effort", "")
                        val bookmarks = claudeJson.optJSONArray("cwdBookmarks")?.let { arr ->
                            (0 until arr.length()).map { arr.getString(it) }
                        } ?: emptyList()
                        client.listener.onClaudeConfigUpdate(model, cwd, bookmarks, effort)
                    }

                    // Active backend plus the Codex model/effort configured on the Mac.
                    if (configJson != null) {
                        // Whenever config is present, onActiveBackendUpdate is called. The backend
                        // defaults to "claude", and the codex model and effort default to empty
                        // strings when the codex section or its keys are missing.
                        val codexJson = configJson.optJSONObject("codex")
                        client.listener.onActiveBackendUpdate(
                            backend = configJson.optString("activeBackend", "claude"),
                            codexModel = codexJson?.optString("model", "") ?: "",
                            codexEffort = codexJson?.optString("effort", "") ?: "",
                        )
                    }

                    // Codex model catalog; only reported when present and non-empty.
                    val activeBackendJson = json.optJSONObject("backend")
                    // The catalog is read from the top-level "backend" object, not from "config".
                    // A missing object makes the safe call yield null, which is not equal to
                    // "codex", so the block is skipped.
                    if (activeBackendJson?.optString("id") == "codex") {
                        val modelsArr = activeBackendJson.optJSONArray("models")
                        // A missing or empty models array means onCodexCatalog is not called at
                        // all.
                        if (modelsArr != null && modelsArr.length() > 0) {
                            val models = (0 until modelsArr.length()).map { i ->
                                val m = modelsArr.getJSONObject(i)
                                val effortsArr = m.optJSONArray("efforts")
                                CodexModelOption(
                                    id = m.getString("id"),
                                    displayName = m.optString("displayName", m.getString("id")),
                                    efforts = if (effortsArr == null) emptyList()
                                        else (0 until effortsArr.length()).map { effortsArr.getString(it) },
                                    defaultEffort = m.optString("defaultEffort", ""),
                                )
                            }
                            client.listener.onCodexCatalog(models)
                        }
                    }

                    // Parse auto-update setting
                    if (configJson != null && configJson.has("autoUpdate")) {
                        // The callback fires only when the key is present. The default true
                        // applies only when the value can't be read as a boolean.
                        client.listener.onAutoUpdateChanged(configJson.optBoolean("autoUpdate", true))
                    }

                    // Parse quick photo setting
                    val quickPhotoJson = configJson?.optJSONObject("quickPhoto")
                    if (quickPhotoJson != null) {
                        // When the object exists, enabled defaults to true and the prompt defaults
                        // to the fixed question.
                        val qpEnabled = quickPhotoJson.optBoolean("enabled", true)
                        val qpPrompt = quickPhotoJson.optString("prompt", "What am I looking at?")
                        client.listener.onQuickPhotoChanged(qpEnabled, qpPrompt)
                    }
                }

                "undo_result" -> client.listener.onUndoResult(
                    success = json.getBoolean("success"),
                    mode = json.getString("mode"),
                    filesChanged = json.optInt("filesChanged", 0),
                    error = json.optString("error", null)
                )

                "session_resumed" -> client.listener.onSessionResumed(
                    sessionId = json.getString("sessionId"),
                    historySummary = json.getString("summary")
                )

                "checkpoint_list" -> {
                    // Any element missing a required field throws, so no partial list reaches the
                    // listener.
                    val checkpointsArr = json.getJSONArray("checkpoints")
                    val checkpoints = (0 until checkpointsArr.length()).map { i ->
                        val c = checkpointsArr.getJSONObject(i)
                        CheckpointData(
                            messageUuid = c.getString("uuid"),
                            assistantMessageUuid = if (c.isNull("assistantUuid")) null else c.getString("assistantUuid"),
                            text = c.getString("text"),
                            timestamp = c.getString("timestamp"),
                            hasFileEdits = c.getBoolean("hasFileEdits")
                        )
                    }
                    client.listener.onCheckpointList(checkpoints)
                }

                "session_history" -> {
                    // The history keeps the server's message order. Each entry needs both role and
                    // text.
                    val messagesArr = json.getJSONArray("messages")
                    val messages = (0 until messagesArr.length()).map { i ->
                        val m = messagesArr.getJSONObject(i)
                        HistoryMessageData(
                            role = m.getString("role"),
                            text = m.getString("text")
                        )
                    }
                    client.listener.onSessionHistory(messages)
                }

                "session_list" -> {
                    // All four session fields are required strings. One incomplete entry sends the
                    // whole frame to the catch.
                    val sessionsArr = json.getJSONArray("sessions")
                    val sessions = (0 until sessionsArr.length()).map { i ->
                        val s = sessionsArr.getJSONObject(i)
                        SessionSummaryData(
                            sessionId = s.getString("sessionId"),
                            summary = s.getString("summary"),
                            lastModified = s.getString("lastModified"),
                            cwd = s.getString("cwd")
                        )
                    }
                    client.listener.onSessionList(sessions)
                }

                "mcp_status" -> {
                    // name, status and enabled are required for each server. defaultEnabled falls
                    // back to true when it is absent.
                    val arr = json.getJSONArray("servers")
                    val servers = (0 until arr.length()).map { i ->
                        val obj = arr.getJSONObject(i)
                        McpServerData(
                            name = obj.getString("name"),
                            status = obj.getString("status"),
                            enabled = obj.getBoolean("enabled"),
                            defaultEnabled = obj.optBoolean("defaultEnabled", true)
                        )
                    }
                    client.listener.onMcpStatus(servers)
                }

                "transcript" -> client.listener.onTranscript(text = json.getString("text"))

                "links_update" -> {
                    // Each link needs both url and label, or the whole list is dropped through the
                    // catch.
                    val linksArr = json.getJSONArray("links")
                    val links = (0 until linksArr.length()).map { i ->
                        val item = linksArr.getJSONObject(i)
                        ExtractedLinkData(
                            url = item.getString("url"),
                            label = item.getString("label")
                        )
                    }
                    client.listener.onLinksUpdate(links)
                }

                // Start/stop sending camera frames at the requested rate (default off, 2 fps).
                "frame_request" -> client.listener.onFrameRequest(
                    enabled = json.optBoolean("enabled", false),
                    fps = json.optInt("fps", 2)
                )

                else -> {} // Ignore unknown message types
            }
        } catch (e: Exception) {
            // The raw frame text is written to the log. Because the listener calls run inside this
            // try, an exception thrown by a callback is also reported here as the same generic
            // error.
            android.util.Log.e("BridgeClient", "Error parsing message: $text", e)
            client.listener.onError("Failed to process server message")
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // This replies to the peer's close with code 1000 for every socket, stale ones included,
        // so the closing handshake finishes and OkHttp then delivers onClosed.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // A close from a superseded socket changes nothing and schedules no reconnect.
        if (superseded) return
        client.dialing = false
        client.connected = false
        client.logConnection("CLOSED code=$code reason=$reason")
        client.listener.onDisconnected()

        // Always reconnect; going-away and abnormal closures reconnect immediately
        if (code == 1001 || code == 1006) {
            // 1001 = going away, 1006 = abnormal closure
            client.scheduleReconnect(epoch, immediate = true)
        } else {
            // Any other code, for example 1000 or 1011, takes the delayed reconnect path.
            client.scheduleReconnect(epoch, immediate = false)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // A stale failure is ignored, so only the current attempt can change state or schedule a
        // retry.
        if (superseded) return
        client.dialing = false
        client.connected = false
        client.logConnection("FAILURE: ${t.javaClass.simpleName}: ${t.message} httpCode=${response?.code}")
        // 403/401 on the upgrade means the Mac refused these glasses; reconnecting
        // can't fix it, so surface the error instead.
        if (response?.code == 403 || response?.code == 401) {
            // The 401/403 branch returns before onDisconnected and before scheduleReconnect, so
            // this attempt schedules no retry. The user sees only the error text.
            android.util.Log.e("BridgeClient", "Refused by the server (${response.code}) — not reconnecting")
            client.listener.onError("This Mac doesn't recognize these glasses — set them up again from Glass Code on the Mac.")
            return
        }
        // Every failure other than 401/403 reports a disconnect and then schedules a delayed
        // reconnect.
        client.listener.onDisconnected()
        // Network-level failure without any HTTP response (host unknown/unreachable, timeout).
        val netFailure = response == null && (
            t is UnknownHostException || t is ConnectException || t is NoRouteToHostException
                || t is SocketTimeoutException
            )
        // netFailure is true only when there is no HTTP response and the throwable is one of the
        // four listed types. For example, a failed upgrade with a 500 response, or a plain
        // IOException, passes false.
        client.scheduleReconnect(epoch, immediate = false, networkError = netFailure)
    }
}
