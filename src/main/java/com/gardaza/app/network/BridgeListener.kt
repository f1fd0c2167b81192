package com.gardaza.app.network

import com.gardaza.app.model.CodexModelOption
import com.gardaza.app.model.DisplayConfig
import org.json.JSONArray
import org.json.JSONObject

/// Parsed messages from the Mac bridge WebSocket.
interface BridgeListener {
    /**
     * Members with no body, like this one, must be implemented by every listener. Those with an
     * empty body or default values may be left out.
     */
    fun onSessionList(sessions: List<SessionSummaryData>)
    /** The Mac's list of projects, with an optional heads-up. */
    fun onProjects(projects: JSONArray, headsUp: JSONObject?) {}
    /** A project just started. */
    fun onProjectStarted(message: JSONObject) {}
    /** What a project just said. */
    fun onProjectSaid(message: JSONObject) {}
    /** A project's newly finished message, for the detail screen. */
    fun onProjectDetail(message: JSONObject) {}
    /** A short line about what a project was just doing. */
    fun onProjectShort(message: JSONObject) {}
    /** A project replied. */
    fun onProjectReply(message: JSONObject) {}
    fun onSessionResumed(sessionId: String, summary: String)
    fun onSessionHistory(messages: List<HistoryMessageData>)
    fun onCheckpointList(checkpoints: List<CheckpointData>)
    /** [error] explains a failed undo. */
    fun onUndoResult(success: Boolean, mode: String, filesChanged: Int, error: String)
    fun onLinksUpdate(links: List<ExtractedLinkData>)
    fun onToolUse(tool: String, input: String)
    fun onToolProgress(tool: String, elapsed: Double)
    fun onTextDelta(text: String)
    /** [contextUsed]/[contextLimit] are this turn's context-window fill. */
    fun onResult(
        text: String,
        sessionId: String,
        cost: Double?,
        turns: Int?,
        inputTokens: Int?,
        outputTokens: Int?,
        contextUsed: Int?,
        contextLimit: Int?
    )
    /**
     * Unlike onTranscriptionFor, this carries no transcribeId, so it can't be matched to one of
     * this phone's own requests.
     */
    fun onTranscript(text: String)
    /** The Mac transcribed one of this phone's own utterances —
     *  [transcribeId] is the id it sent with the request. */
    fun onTranscriptionFor(transcribeId: String, text: String) {}
    /** An utterance the Mac couldn't transcribe. */
    fun onTranscriptionFailed(transcribeId: String, message: String) {}
    fun onTokenUpdate(tokens: Int)
    /**
     * The body is empty by default, so a listener that doesn't override it does nothing with
     * permission requests.
     */
    fun onPermissionRequest(requestId: String, toolName: String, input: String) {}
    /** Multi-option question from Claude's `AskUserQuestion` tool. */
    fun onAskUserQuestion(requestId: String, question: String, options: List<String>) {}
    /**
     * Speech arrives as separate start, audio and end calls, so a listener collecting audio has to
     * keep state across them.
     */
    fun onTtsStart()
    fun onTtsAudio(audioData: ByteArray)
    fun onTtsEnd()
    /** Whether the Mac has the TTS engine available. */
    fun onTtsStatus(up: Boolean)

    /** The Mac delivered a transcript. */
    fun onTranscriptionResult(text: String) {}
    fun onMcpStatus(servers: List<McpServerData>)
    /**
     * This has no default, like onDisconnected, so every listener handles both ends of the
     * connection.
     */
    fun onConnected()
    fun onDisconnected()
    fun onReconnecting(attempt: Int, networkError: Boolean = false) {}
    /**
     * Every parameter has a default, so a caller may pass none, meaning not busy, no stream buffer
     * and no context figures.
     */
    fun onReconnected(
        isBusy: Boolean = false,
        streamBuffer: String = "",
        contextUsed: Int? = null,
        contextLimit: Int? = null
    ) {}
    fun onReconnectRejected() {}
    fun onHomeUnreachable() {}
    fun onError(message: String)
    /** Approval modes for Claude and OpenAI. */
    fun onApprovalModes(claude: String, openAi: String) {}

    // ── Glasses live frame stream ──
    /** The Mac turns the frame stream on or off at [fps]. */
    fun onFrameRequest(enabled: Boolean, fps: Int) {}

    /**
     * details is nullable, so a listener has to cope with a status that has no details.
     */
    fun onConnectionStatus(status: String, details: String?) {}
    /** The Mac switched Claude Code ↔ Codex. */
    fun onActiveBackendUpdate(activeBackend: String, codexModel: String, codexEffort: String) {}

    /** The Mac's Claude model, working directory, cwd bookmarks and effort. */
    fun onClaudeConfigUpdate(model: String, cwd: String, cwdBookmarks: List<String>, effort: String = "")


    /** Codex models/efforts catalog from the Mac. */
    fun onCodexCatalog(models: List<CodexModelOption>) {}

    /** A module's key for [site], for slot [slot]. */
    fun onModuleKey(slot: Int, moduleId: String, site: String, key: String) {}
    /**
     * These module messages stay raw JSONObjects, so each listener reads the fields it needs
     * itself.
     */
    fun onModuleInbox(message: JSONObject) {}
    fun onModuleFiles(message: JSONObject) {}
    fun onModuleSaid(message: JSONObject) {}
    fun onModuleRemotePress(message: JSONObject) {}
    /** Whether a module's speech on slot [slot] started, with [reason] when it didn't. */
    fun onModuleSpoken(slot: Int, ok: Boolean, reason: String) {}

    /** The answer to a module's spoken ask: the transcript [text] when [ok],
     *  otherwise a [reason]. */
    fun onModuleAnswer(slot: Int, ok: Boolean, text: String, reason: String) {}
    /** Whether this phone plays [moduleId]'s speech itself. */
    fun playsModuleSpeech(moduleId: String): Boolean = false
    /** Module message replay has finished. */
    fun onModulesReady() {}
    /** The Mac asks this phone to start or stop watching through its lens. */
    fun onLensWatch(on: Boolean) {}
    /** A change to the lens controls for slot [slot]. */
    fun onLensControls(slot: Int, change: JSONObject) {}
    /** One frame push of a lens relay that is already running. */
    fun onLensLive(message: JSONObject) {}
    /** A one-shot lens look, with the request's [id] and [name] and its [files]. */
    fun onLensLook(id: String, name: String, files: Map<String, String>) {}

    /** Phone-location push: a GPS fix and the time [at] it was taken. */
    fun onPhoneLocation(lat: Double, lon: Double, accuracy: Double, at: Long) {}

    /** Display configuration from the Mac, with its raw JSON. */
    fun onConfigUpdate(displayConfig: DisplayConfig, rawJson: String)
    /** The addresses and port the Mac says it can be reached on. */
    fun onMacHome(addresses: List<String>, port: Int) {}
    /** The auto-update preference changed. */
    fun onAutoUpdateChanged(enabled: Boolean)
    /** Quick-photo config changed: whether screenshot-triggered quick
     *  questions are on, and the custom prompt. */
    fun onQuickPhotoChanged(enabled: Boolean, prompt: String)
}
