package com.gardaza.app.network

import android.util.Base64
import android.util.Log

import com.gardaza.app.model.CodexModelOption
import com.gardaza.app.model.DisplayConfig
import com.gardaza.app.network.remote.RemoteDetails
import com.gardaza.app.network.remote.RemoteFirstDial

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Listens on one connection attempt of [bridge] to the Mac and hands what arrives to
 * [bridge.listener]. [epoch] is the attempt it belongs to; once a newer attempt has started,
 * this listener no longer touches the client's state.
 */
internal class DialListener(
    private val epoch: Int,
    private val bridge: BridgeClient,
) : WebSocketListener() {

    // True once a newer connection attempt has replaced the one this listener belongs to.
    private fun superseded(): Boolean = epoch != bridge.connectionEpoch.get()

    override fun onOpen(ws: WebSocket, response: Response) {
        // A stale socket that opens after a newer dial has started is closed with a normal 1000
        // code and returns before any shared flag is touched. Otherwise it would mark the client
        // connected on the wrong line.
        if (superseded()) { ws.close(1000, "superseded by a newer connection"); return }
        bridge.dialing = false
        bridge.welcomed = false  // a new line; wait for its welcome
        bridge.lines.incrementAndGet()
        bridge.connected = true
        bridge.saidLockRefused = false
        // A healthy line resets the failure counters.
        bridge.deadLinesInARow = 0
        bridge.macAwayInARow = 0
        bridge.deskRestsUntil = 0L
        val wasConnected = bridge.wasConnected
        // Only a remote-first dial answered as "direct line" counts as being over the direct line.
        bridge.overDirectLine = ws is RemoteFirstDial && response.message == "direct line"
        val over = if (bridge.overDirectLine) " over the direct line" else ""
        if (wasConnected) {
            bridge.logConnection("CONNECTION RECOVERED to ${bridge.serverUrl}$over (was disconnected)")
        } else {
            bridge.logConnection("CONNECTED to ${bridge.serverUrl}$over")
        }
        bridge.reconnectAttempt = 0
        bridge.reconnecting.set(false)
        bridge.wasConnected = true

        // On reconnection: send the remembered clientId and wait for the proxy's answer.
        // Otherwise the connection counts as a fresh one.
        val existingClientId = bridge.clientId
        // A reconnect is only attempted when a line existed before and a welcome has already given
        // a clientId. In every other case the listener is told about a fresh connection at once.
        if (wasConnected && existingClientId != null) {
            val reconnectMsg = JSONObject().apply {
                put("type", "reconnect")
                put("clientId", existingClientId)
                bridge.reconnectToken?.let { put("reconnectToken", it) }
            }
            // The session is restored only once the proxy has answered the reconnect.
            bridge.reconnectAnswerPending = true
            // The welcome count starts at zero for this reconnect. handleWelcome treats the second
            // welcome after it as a rejection.
            bridge.welcomesSinceReconnect = 0
            ws.send(reconnectMsg.toString())
            bridge.logConnection("Sent reconnect clientId=$existingClientId withToken=${bridge.reconnectToken != null}")
        } else {
            bridge.reconnectAnswerPending = false
            bridge.listener.onConnected()
        }
        bridge.listener.onConnectionStatus("connected", null)
    }

    override fun onMessage(ws: WebSocket, text: String) {
        if (superseded()) return  // a line that survived its own teardown must not talk to anyone
        try {
            handleMessage(ws, text)
        } catch (e: Exception) {
            // A parse failure must not close the WebSocket, and it must say
            // WHERE it broke.
            val type = (runCatching { JSONObject(text).optString("type") }.getOrNull() ?: "")
                .takeIf { BridgeClient.KIND.matches(it) }
            Log.e("BridgeClient",
                "Error handling a message (type '${type ?: "?"}', ${text.length} characters): " +
                    BridgeClient.whereItFailed(e))
            // The listener gets a fixed text, never the exception, and the socket stays open.
            bridge.listener.onError("Failed to process server message")
        }
    }

    private fun handleMessage(ws: WebSocket, text: String) {
        val json = JSONObject(text)

        // Unknown message types are ignored.
        when (json.getString("type")) {
            // Photo requests from the server are ignored.
            "camera_request" -> {
                bridge.logConnection("Ignored a photo request from the server")
            }
            "text_delta" -> bridge.listener.onTextDelta(json.getString("text"))
            "module_answer" -> bridge.listener.onModuleAnswer(
                slot = json.optInt("n", 0),
                ok = json.optBoolean("ok", false),
                text = json.optString("text"),
                reason = json.optString("reason")
            )
            "transcription_result" -> {
                // With a transcribeId the result goes to that job; without one,
                // the single pending transcription completes.
                val targetId = json.optString("transcribeId")
                // optString returns "" for a missing key, so an empty id means no job was named.
                if (targetId.isNotEmpty()) bridge.listener.onTranscriptionFor(targetId, json.optString("text"))
                else bridge.listener.onTranscriptionResult(json.optString("text"))
            }
            "session_history" -> {
                val arr = json.getJSONArray("messages")
                val msgs = (0 until arr.length()).map { i ->
                    val mObj = arr.getJSONObject(i)
                    HistoryMessageData(role = mObj.getString("role"), text = mObj.getString("text"))
                }
                bridge.listener.onSessionHistory(msgs)
            }
            "reconnected" -> {
                // The proxy answered the reconnect: the session state follows.
                bridge.reconnectAnswerPending = false
                bridge.logConnection("Server acknowledged reconnect, restoring state")
                // A JSON null sessionId is treated like a missing one, so no resume is reported.
                if (json.has("sessionId") && !json.isNull("sessionId")) {
                    // resumed without a summary
                    bridge.listener.onSessionResumed(json.getString("sessionId"), "")
                }
                val busy = json.optBoolean("isBusy", false)
                val streamBuffer = json.optString("streamBuffer", "")
                val contextUsed = json.intOrNull("contextUsed")
                val contextLimit = json.intOrNull("contextLimit")
                // Buffered text is delivered as a delta before onReconnected. Listeners therefore
                // see the catch-up text before the restored busy state.
                if (streamBuffer.isNotEmpty())
                    bridge.listener.onTextDelta(streamBuffer) // catch up buffered text
                bridge.listener.onReconnected(busy, streamBuffer, contextUsed, contextLimit)
            }
            "session_resumed" -> bridge.listener.onSessionResumed(
                json.getString("sessionId"),
                json.getString("summary")
            )
            "transcript" -> bridge.listener.onTranscript(json.getString("text"))
            "lens_watch" -> bridge.listener.onLensWatch(json.optBoolean("on", false))
            // A module finished speaking (or could not).
            "module_spoken" -> bridge.listener.onModuleSpoken(
                slot = json.optInt("n", 0),
                ok = json.optBoolean("ok", false),
                reason = json.optString("reason")
            )
            "tts_audio", "tts_start", "tts_end" -> {
                // Speech events without a moduleId belong to the chat and always play;
                // module speech only plays when the listener wants it.
                val moduleId = json.optString("moduleId")
                if (moduleId.isEmpty() || bridge.listener.playsModuleSpeech(moduleId)) {
                    // The type is read again here because the outer branch covers all three speech
                    // events. Any value other than start or audio can only be tts_end.
                    when (json.getString("type")) {
                        "tts_start" -> bridge.listener.onTtsStart()
                        "tts_audio" -> {
                            // Malformed Base64 makes decode throw. onMessage catches that and
                            // reports it, and the chunk is not played.
                            val audioData = Base64.decode(json.getString("data"), Base64.DEFAULT)
                            bridge.listener.onTtsAudio(audioData)
                        }
                        else -> bridge.listener.onTtsEnd()
                    }
                }
            }
            "token_update" -> bridge.listener.onTokenUpdate(json.getInt("tokens"))

            // A module said something.
            "module_said" -> bridge.listener.onModuleSaid(json)

            // === PROJECTS TAB ===
            "projects" -> bridge.listener.onProjects(
                json.optJSONArray("projects") ?: JSONArray(),
                json.optJSONObject("headsUp")
            )
            "tool_use" -> bridge.listener.onToolUse(json.getString("tool"), json.getString("input"))

            "project_reply" -> bridge.listener.onProjectReply(json)

            // The short version of a project reply.
            "project_short" -> bridge.listener.onProjectShort(json)

            "result" -> bridge.listener.onResult(
                text = json.getString("text"),
                sessionId = json.getString("sessionId"),
                cost = json.doubleOrNull("cost"),
                turns = json.intOrNull("turns"),
                inputTokens = json.intOrNull("inputTokens"),
                outputTokens = json.intOrNull("outputTokens"),
                contextUsed = json.intOrNull("contextUsed"),
                contextLimit = json.intOrNull("contextLimit")
            )
            "status" -> bridge.listener.onConnectionStatus(
                if (json.optBoolean("connected", false)) "connected" else "disconnected",
                null
            )

            "module_key" -> bridge.listener.onModuleKey(
                slot = json.optInt("n", 0),
                moduleId = json.optString("moduleId"),
                site = json.optString("site"),
                key = json.optString("key")
            )
            "tool_progress" -> bridge.listener.onToolProgress(json.getString("tool"), json.getDouble("elapsed"))
            "session_list" -> {
                val arr = json.getJSONArray("sessions")
                val sessions = (0 until arr.length()).map { i ->
                    val sObj = arr.getJSONObject(i)
                    SessionSummaryData(
                        sessionId = sObj.getString("sessionId"),
                        summary = sObj.getString("summary"),
                        lastModified = sObj.getString("lastModified"),
                        cwd = sObj.getString("cwd")
                    )
                }
                bridge.listener.onSessionList(sessions)
            }

            // The phone's location; NaN means a value is missing, -1 an unknown time.
            "phone_location" -> bridge.listener.onPhoneLocation(
                json.optDouble("lat", Double.NaN),
                json.optDouble("lon", Double.NaN),
                json.optDouble("accuracy", Double.NaN),
                json.optLong("at", -1L)
            )
            // Server sends display config on connect and when it changes
            "config_update" -> handleConfigUpdate(json)
            "tts_status" -> bridge.listener.onTtsStatus(json.optBoolean("up", false))
            // A key pressed on the module remote.
            "module_remote_press" -> bridge.listener.onModuleRemotePress(json)
            "project_started" -> bridge.listener.onProjectStarted(json)
            "ask_user_question" -> {
                val requestId = json.getString("requestId")
                val question = json.getString("question")
                val optionsArr = json.getJSONArray("options")
                val options = (0 until optionsArr.length()).map { i -> optionsArr.getString(i) }
                bridge.listener.onAskUserQuestion(requestId, question, options)
            }
            "error" -> {
                val errorCode = json.optString("code", "")
                // AUTH_REQUIRED ends any pending reconnect. Other errors go to a transcription job
                // or to the general error path.
                if (errorCode == "AUTH_REQUIRED") {
                    // Reconnect refused: the session has to be resumed again.
                    bridge.logConnection("Reconnect refused ($errorCode) — session must be re-resumed")
                    bridge.reconnectAnswerPending = false
                    bridge.listener.onReconnectRejected()
                } else {
                    val transcribeId = json.optString("transcribeId")
                    if (transcribeId.isNotEmpty()) {
                        // A transcription job failed: report it to that job.
                        bridge.listener.onTranscriptionFailed(transcribeId, json.getString("message"))
                    } else {
                        bridge.listener.onError(json.getString("message"))
                    }
                }
            }

            "lens_live" -> bridge.listener.onLensLive(json)

            // Files announced under a lookId; entries without a string value are skipped.
            "lens_look" -> {
                val files = json.optJSONObject("files")
                val contents = mutableMapOf<String, String>()
                files?.let { obj ->
                    obj.keys().forEach { key -> obj.optString(key, null)?.let { value -> contents[key] = value } }
                }
                bridge.listener.onLensLook(
                    id = json.optString("lookId"),
                    name = json.optString("name"),
                    files = contents
                )
            }

            // The way back to the Mac: remembered when announced, switched off when absent.
            "remote_state" -> {
                if (!json.has("remote")) {
                    bridge.wayBack?.markOff()
                } else {
                    RemoteDetails.from(json)?.let { bridge.wayBack?.remember(it) }
                }
            }

            "checkpoint_list" -> {
                val checkpoints = json.getJSONArray("checkpoints")
                bridge.listener.onCheckpointList((0 until checkpoints.length()).map { i ->
                    val o = checkpoints.getJSONObject(i)
                    CheckpointData(
                        uuid = o.getString("uuid"),
                        assistantUuid = if (o.isNull("assistantUuid")) null else o.getString("assistantUuid"),
                        text = o.getString("text"),
                        timestamp = o.getString("timestamp"),
                        hasFileEdits = o.getBoolean("hasFileEdits")
                    )
                })
            }

            "project_detail" -> bridge.listener.onProjectDetail(json)

            // The Mac turns the frame stream on or off, at the given frame rate.
            "frame_request" -> bridge.listener.onFrameRequest(
                json.optBoolean("enabled", false),
                json.optInt("fps", 2)
            )

            "project_said" -> bridge.listener.onProjectSaid(json)

            // The state of the Mac's MCP servers.
            "mcp_status" -> {
                val serversArr = json.getJSONArray("servers")
                val servers = (0 until serversArr.length()).map { i ->
                    val sObj = serversArr.getJSONObject(i)
                    McpServerData(
                        name = sObj.getString("name"),
                        status = sObj.getString("status"),
                        enabled = sObj.getBoolean("enabled"),
                        defaultEnabled = sObj.optBoolean("defaultEnabled", true)
                    )
                }
                bridge.listener.onMcpStatus(servers)
            }

            "lens_controls" -> {
                // Applied only on a locked line whose server announced lens_controls.v1,
                // for a valid n with a change attached.
                val n = json.optInt("n", 0)
                val change = json.optJSONObject("change")
                // n defaults to 0 when absent, so a message without n never reaches the listener.
                if (bridge.lineLocked && bridge.makesLensControls && n >= 1 && change != null)
                    bridge.listener.onLensControls(n, change)
            }

            "permission_request" -> {
                val requestId = json.getString("requestId")
                val toolName = json.getString("toolName")
                val toolInput = json.optString("input", "")
                bridge.listener.onPermissionRequest(requestId, toolName, toolInput)
            }

            // The handshake welcome carries the clientId, the reconnect token and the capabilities.
            "welcome" -> handleWelcome(json)

            "links_update" -> {
                val links = json.getJSONArray("links")
                bridge.listener.onLinksUpdate((0 until links.length()).map { i ->
                    val lObj = links.getJSONObject(i)
                    ExtractedLinkData(url = lObj.getString("url"), label = lObj.getString("label"))
                })
            }

            "module_files" -> bridge.listener.onModuleFiles(json)

            "module_inbox" -> bridge.listener.onModuleInbox(json)

            "undo_result" -> bridge.listener.onUndoResult(
                success = json.getBoolean("success"),
                mode = json.getString("mode"),
                filesChanged = json.optInt("filesChanged", 0),
                error = json.optString("error")
            )

            "heartbeat_warning" -> {
                // Server asked us to confirm liveness
                val ack = JSONObject().apply { put("type", "heartbeat_ack") }
                // The ack goes out on the same socket that carried the warning.
                ws.send(ack.toString())
                bridge.logConnection("Sent heartbeat_ack in response to warning")
            }

            "connection_status" -> {
                // Proxy instance forwarded presence update
                val status = json.getString("status")
                val details = json.optString("details", null)
                bridge.listener.onConnectionStatus(status, details)
            }
        }
    }

    // The reply to the handshake: the clientId, the server's features and the reconnect token.
    private fun handleWelcome(json: JSONObject) {
        // The clientId is overwritten by every welcome, so a later reconnect sends the newest one.
        bridge.clientId = json.getString("clientId")
        val features = json.optJSONArray("features")
        // Every flag is recomputed on each welcome. A feature the server stops listing turns off
        // again. With no features array at all, every flag is false.
        bridge.makesShortVersions = hasFeature(features, "project_short.v1")
        bridge.makesModules = hasFeature(features, "modules.v1")
        bridge.makesModuleMessages = hasFeature(features, "module_messages.v1")
        bridge.makesModuleDelete = hasFeature(features, "module_delete.v1")
        bridge.makesModuleVoice = hasFeature(features, "module_voice.v1")
        bridge.makesModuleAsk = hasFeature(features, "module_ask.v1")
        bridge.makesModuleLocation = hasFeature(features, "module_location.v1")
        bridge.makesModuleProblem = hasFeature(features, "module_problem.v1")
        bridge.makesModuleKeys = hasFeature(features, "module_keys.v1")
        bridge.makesModuleRemote = hasFeature(features, "module_remote.v1")
        bridge.makesHomeAddress = hasFeature(features, "home_address.v1")
        bridge.makesLensControls = hasFeature(features, "lens_controls.v1")
        // welcomed is set before the home and module callbacks run, so those callbacks already see
        // a welcomed line.
        bridge.welcomed = true
        // The Mac's home address rides in the welcome when the server supports it.
        if (bridge.makesHomeAddress) BridgeClient.homeIn(json.optJSONObject("home"))?.let { (addresses, port) ->
            bridge.listener.onMacHome(addresses, port)
        }
        if (bridge.makesModules) bridge.listener.onModulesReady()
        // Reconnect token: stored when the server issued one, cleared otherwise.
        bridge.reconnectToken = if (json.has("reconnectToken") && !json.isNull("reconnectToken")) {
            json.getString("reconnectToken")
        } else {
            null
        }
        bridge.logConnection(
            "Received welcome, clientId=${bridge.clientId}, token=${if (bridge.reconnectToken != null) "yes" else "no"}"
        )

        // The way back may ride in the welcome as well.
        RemoteDetails.from(json)?.let { bridge.wayBack?.remember(it) }

        // While a reconnect answer is pending, a second welcome means the server
        // no longer knew these glasses: the reconnect counts as rejected.
        if (bridge.reconnectAnswerPending) {
            // The first welcome after a reconnect brings the count to 1 and is tolerated. The
            // second brings it to 2, which ends the pending reconnect as rejected.
            bridge.welcomesSinceReconnect++
            if (bridge.welcomesSinceReconnect >= 2) {
                bridge.reconnectAnswerPending = false
                bridge.logConnection("The Mac no longer knew these glasses (it forgets one gone a while): starting over")
                bridge.listener.onReconnectRejected()
            }
        }
    }

    // Applies a config_update: the display config, the "claude" block, the active backend
    // with its approval modes, the Codex model catalog, auto-update and quick photo.
    private fun handleConfigUpdate(json: JSONObject) {
        val config = json.optJSONObject("config")
        val displayJson = config?.optJSONObject("display")
        Log.i("BridgeClient", "config_update received, display=${displayJson != null}")
        if (displayJson != null) {
            val displayConfig = DisplayConfig.fromJson(displayJson)
            // Only two display values are logged here; the full JSON goes to the listener
            // alongside the parsed config.
            Log.i("BridgeClient", "DisplayConfig parsed: titlePos=${displayConfig.titlePos}, terminalFontSize=${displayConfig.terminalFontSize}")
            bridge.listener.onConfigUpdate(displayConfig, displayJson.toString())
        }
        val claudeJson = config?.optJSONObject("claude")
        if (claudeJson != null) {
            bridge.listener.onClaudeConfigUpdate(
                claudeJson.optString("model", ""),
                claudeJson.optString("cwd", ""),
                claudeJson.optJSONArray("cwdBookmarks")
                    ?.let { arr -> (0 until arr.length()).map { i -> arr.getString(i) } }
                    ?: emptyList(),
                claudeJson.optString("effort", "")
            )
        }
        // The active backend is reported whenever a config is present, even without a "claude" block.
        if (config != null) {
            // When the config names no backend, "claude" is assumed.
            val activeBackend = config.optString("activeBackend", "claude")
            val codexBlock = config.optJSONObject("codex")
            val codexModel = codexBlock?.optString("model", "") ?: ""
            val codexEffort = codexBlock?.optString("effort", "") ?: ""
            bridge.listener.onActiveBackendUpdate(activeBackend, codexModel, codexEffort)
            bridge.listener.onApprovalModes(
                claudeJson?.optString("approvalMode", "") ?: "",
                codexBlock?.optString("approvalMode", "") ?: ""
            )
        }
        // Codex catalog: the models offered by the Codex backend
        val backendJson = json.optJSONObject("backend")
        // The catalog is only reported for the codex backend and a non-empty model list. Otherwise
        // the listener is not called, and whatever catalog it holds stays.
        if (backendJson != null && backendJson.optString("id") == "codex") {
            val modelsArr = backendJson.optJSONArray("models")
            if (modelsArr != null && modelsArr.length() > 0) {
                val catalog = (0 until modelsArr.length()).map { i ->
                    val mObj = modelsArr.getJSONObject(i)
                    CodexModelOption(
                        id = mObj.getString("id"),
                        displayName = mObj.optString("displayName", mObj.getString("id")),
                        efforts = mObj.optJSONArray("efforts")
                            ?.let { arr -> (0 until arr.length()).map { j -> arr.getString(j) } }
                            ?: emptyList(),
                        defaultEffort = mObj.optString("defaultEffort", "")
                    )
                }
                bridge.listener.onCodexCatalog(catalog)
            }
        }

        // Auto-update setting from the Mac
        if (config != null && config.has("autoUpdate")) {
            bridge.listener.onAutoUpdateChanged(config.optBoolean("autoUpdate", true))
        }

        // Quick photo: on/off and its prompt.
        val quickPhotoJson = config?.optJSONObject("quickPhoto")
        // The enabled flag defaults to true and the prompt to a fixed question whenever the
        // quickPhoto block omits them.
        if (quickPhotoJson != null) {
            bridge.listener.onQuickPhotoChanged(
                quickPhotoJson.optBoolean("enabled", true),
                quickPhotoJson.optString("prompt", "What am I looking at?")
            )
        }
    }

    /**
     * The peer's close is answered with a normal 1000 code to finish the close handshake. onClosed
     * does the cleanup.
     */
    override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }

    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        // The epoch check comes before any state change, so a late close of an old line cannot
        // mark the current one disconnected.
        if (superseded()) return  // the next connection's state is not ours to overwrite
        bridge.dialing = false  // the line is gone: the next dial may begin
        bridge.connected = false
        bridge.logConnection("CLOSED code=$code reason=$reason")
        bridge.listener.onDisconnected()

        // Going away (1001) and a lost line (1006) get a quick retry; every other code gets the
        // normal delay. The epoch lets scheduleReconnect tell which attempt asked.
        if (code == 1001 || code == 1006) {
            // 1001 = going away, 1006 = abnormal / lost connection → reconnect
            bridge.scheduleReconnect(epoch, quick = true)
        } else {
            // Any other closure → schedule reconnect
            bridge.scheduleReconnect(epoch, quick = false)
        }
    }

    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        if (superseded()) return  // its consequences belong to the line that died, not to the next
        bridge.dialing = false  // the dial is over: the next one may begin
        bridge.connected = false
        bridge.logConnection("FAILURE: ${t.javaClass.simpleName}: ${t.message} httpCode=${response?.code}")

        // With a remembered Mac lock, a failure that refused that lock is reported once.
        val lockRefused = bridge.macPin.isNotEmpty() && MacPin.refusedTheLock(t)
        // saidLockRefused is cleared in onOpen, so this message appears once per run of failures
        // until a line opens again.
        if (lockRefused && !bridge.saidLockRefused) {
            bridge.saidLockRefused = true
            bridge.listener.onError("These glasses don't know your Mac's lock. Plug them into your Mac once.")
        }

        // Rejected by the server: no reconnect.
        if (response != null && (response.code == 403 || response.code == 401)) {
            Log.e("BridgeClient", "Refused by the server (${response.code}) — not reconnecting")
            bridge.listener.onError("This Mac doesn't recognize these glasses — set them up again from SeeLI on the Mac.")
            return  // no reconnect attempt
        }

        bridge.listener.onDisconnected()

        // No host was reached at all.
        val reachedNoHost = response == null && (
            t is UnknownHostException || t is ConnectException ||
                t is NoRouteToHostException || t is SocketTimeoutException
            )
        // The home counts as unreachable only for a direct dial, not for a remote-first one.
        if ((reachedNoHost || lockRefused) && ws !is RemoteFirstDial) {
            bridge.listener.onHomeUnreachable()
        }
        // reachedNoHost is passed on so the reconnect can tell "nothing answered" apart from other
        // failures.
        bridge.scheduleReconnect(epoch, quick = false, reachedNoHost = reachedNoHost)
    }

    // Whether the welcome's feature list contains [feature].
    private fun hasFeature(features: JSONArray?, feature: String): Boolean {
        if (features == null) return false
        for (i in 0 until features.length()) {
            // Entries that are not strings are compared as their string form. Any entry equal to
            // the feature name counts.
            if (features.optString(i) == feature) return true
        }
        return false
    }

    /**
     * An absent key gives null. A key that is present with a value that is not a number makes
     * getInt throw, so onMessage drops the whole message. For example, "contextUsed": "x" loses
     * the entire result.
     */
    private fun JSONObject.intOrNull(key: String): Int? = if (has(key)) getInt(key) else null
    private fun JSONObject.doubleOrNull(key: String): Double? = if (has(key)) getDouble(key) else null
}
