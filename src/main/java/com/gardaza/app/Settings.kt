package com.gardaza.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import com.gardaza.app.SettingsPage.Kind
import com.gardaza.app.SettingsPage.Row
import com.gardaza.app.audio.WakeWordManager
import com.gardaza.app.controls.Controls
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.lens.LookStore
import com.gardaza.app.model.AgentSettings
import com.gardaza.app.model.CodexModelOption
import com.gardaza.app.model.EffortOptions
import com.gardaza.app.model.ModelOptions
import com.gardaza.app.network.CheckpointData
import com.gardaza.app.network.McpServerData
import com.gardaza.app.network.SessionSummaryData
import com.gardaza.app.update.AppUpdater
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The Settings page (MENUS) of [app], with what it draws from that only the Mac knows (kept by
 * MainActivity's BridgeListener callbacks, on OkHttp's threads), and Projects mode's flag.
 */
class Settings(private val app: MainActivity) {
    @Volatile var claudeModel = ModelOptions.MODELS.first().id
    @Volatile var claudeEffort = "xhigh"
    @Volatile var folder = ""
    @Volatile var bookmarks = emptyList<String>()
    @Volatile var activeBackend = "claude"
    @Volatile var codexModel = ""
    @Volatile var codexEffort = ""
    @Volatile var claudeApprovals = ""
    @Volatile var openAiApprovals = ""
    @Volatile var catalog = emptyList<CodexModelOption>()
    @Volatile var mcp = emptyList<McpServerData>()
    @Volatile var sessions = emptyList<SessionSummaryData>()
    @Volatile var checkpoints = emptyList<CheckpointData>()
    @Volatile var macSpeaks = false
    /** The chat on screen, as the Mac's results and resumes name it; kept across launches. */
    var sessionId: String?
        get() = app.prefs.getString(KEY_SESSION, null)
        set(id) = app.prefs.edit().putString(KEY_SESSION, id).apply()
    /** Set once the start-up update check has run. */
    @Volatile var checkedForUpdate = false

    /** Whether Projects mode is on; kept across launches. */
    var projectsMode: Boolean
        get() = app.prefs.getBoolean(KEY_PROJECTS_MODE, false)
        set(on) = app.prefs.edit().putBoolean(KEY_PROJECTS_MODE, on).apply()

    /** The section open (null: the page of sections), the row whose list is open, the chosen row. */
    private var section: String? = null
    private var list: Row? = null
    var chosen = 0

    private var wakeWord: WakeWordManager? = null
    /** The wake word's calls, one at a time and in order: its manager and engine are not made for two at once. */
    private val wakeWordCalls = Executors.newSingleThreadExecutor()

    companion object {
        const val KEY_REOPEN = "reopen_last_chat"
        const val KEY_LOGO = "show_logo"
        const val KEY_TOOL_STEPS = "tool_steps"
        const val KEY_VOICE_REPLIES = "voice_replies"
        const val KEY_WAKE_WORD = "wake_word"
        const val KEY_PROJECTS_MODE = "projects_mode"
        const val KEY_SESSION = "session_id"

        /** The switches kept in the app's own preferences, by row id. */
        private val KEYS = mapOf(
            "reopen" to KEY_REOPEN, "logo" to KEY_LOGO, "toolSteps" to KEY_TOOL_STEPS,
            "wakeWord" to KEY_WAKE_WORD, "autoStart" to PairingScreen.KEY_AUTO_START,
        )
        val VOICE_REPLIES = listOf("OFF", "FIRST", "ALL")
        const val NO_VOICE = "Your Mac can't speak yet: voice replies start when it can."
        const val WAKE_WORD_FAILED = "The wake word couldn't start on these glasses."

        /** The value after [now] in [all], wrapping; the first when [now] is not there. */
        fun <T> next(all: List<T>, now: T): T = all[(all.indexOf(now) + 1) % all.size]
    }

    fun snapshot(): SettingsPage.Snapshot {
        val prefs = app.prefs
        return SettingsPage.Snapshot(
            projectsMode = projectsMode,
            folder = folder,
            reopenLastChat = prefs.getBoolean(KEY_REOPEN, true),
            activeBackend = activeBackend,
            claudeModel = claudeModel,
            claudeEffort = claudeEffort,
            openAiModel = codexModel,
            openAiEffort = codexEffort,
            shortReplies = ShortReplies(prefs).isOn(sessionId),
            approvals = AgentSettings.approvalLabel(activeBackend, claudeApprovals, openAiApprovals),
            mcpOn = mcp.count { it.enabled },
            mcpAll = mcp.size,
            look = LookStore(app).all().firstOrNull { it.id == app.macLens.look }?.name ?: "Classic",
            logo = prefs.getBoolean(KEY_LOGO, true),
            toolSteps = prefs.getBoolean(KEY_TOOL_STEPS, true),
            voiceReplies = prefs.getString(KEY_VOICE_REPLIES, null) ?: "OFF",
            wakeWord = prefs.getBoolean(KEY_WAKE_WORD, false),
            projects = app.projects.rows,
            wakeForNews = ProjectNews(prefs).wake,
            soundForNews = ProjectNews(prefs).sound,
            shortVersions = ShortVersions(prefs).on,
            build = BuildConfig.VERSION_CODE,
            autoStart = PairingScreen.autoStart(app),
            controlsChanged = app.controls.changed,
            otherMac = app.projects.otherMac,
            otherMacConnected = app.projects.otherMacConnected,
            line = when {
                !app.bridge.connected -> SettingsPage.Line.NONE
                app.bridge.overDirectLine -> SettingsPage.Line.AWAY
                else -> SettingsPage.Line.HOME
            },
        )
    }

    /** Which page of Settings is open: "page" for the sections, else the open list's or section's id. */
    val pageState: String get() = list?.id ?: section ?: "page"

    /** The open page as a lens frame carries it. */
    fun frame(): JSONObject = section?.let { SettingsPage.sectionFrame(it, rows(), chosen) }
        ?: SettingsPage.pageFrame(SettingsPage.page(snapshot()), chosen)

    /** The rows on the page now: the open list's, the open section's, or the sections. */
    private fun rows(s: SettingsPage.Snapshot = snapshot()): List<Row> =
        list?.let { listRows(it.id, s) }
            ?: section?.let { SettingsPage.rows(it, s) }
            ?: SettingsPage.page(s).map { Row(it.id, it.name, Kind.OPENS, it.line) }

    /** What an OPENS row lists. */
    private fun listRows(id: String, s: SettingsPage.Snapshot): List<Row> = when (id) {
        "resume" -> sessions.map { Row(it.sessionId, it.summary, Kind.ACTION, SettingsPage.folderName(it.cwd)) }
        "undo" -> checkpoints.map { Row(it.uuid, it.text, Kind.ACTION, if (it.hasFileEdits) "edits files" else "") }
        "approvals" -> AgentSettings.approvals(s.activeBackend).map {
            Row(it.id, (if (it.id == approvalMode()) AgentSettings.CHECK else "") + it.label, Kind.ACTION)
        }
        "mcp" -> mcp.map { Row(it.name, it.name, Kind.SWITCH, on = it.enabled) }
        else -> s.projects.map { Row(it.id, it.name, Kind.NOTE, it.line) }
    }.ifEmpty { listOf(Row("none", "Nothing here yet", Kind.NOTE)) }

    private fun approvalMode() = if (activeBackend == "codex") openAiApprovals else claudeApprovals

    /** Opens the page of sections (swipe back on the chat and the board). */
    fun open() {
        app.page = ControlsCatalog.MENUS
        section = null
        list = null
        chosen = 0
        draw()
        app.showHints()
    }

    /** Draws the page into the overlay, the chosen row in view. */
    private fun draw() {
        val rows = rows()
        chosen = SettingsPage.settle(rows, chosen)
        val lines = rows.map {
            if (section == null) SettingsPage.pageRow(SettingsPage.Section(it.id, it.name, it.value))
            else SettingsPage.sectionRow(it)
        }
        val shown = SettingsPage.window(rows.size, chosen)
        app.showOverlay(SettingsPage.title(list?.name ?: section), lines.slice(shown),
            if (rows[chosen].choosable) chosen - shown.first else -1)
    }

    /** The Mac said something the page shows: drawn again while it is open. */
    fun macSaid() = app.runOnUiThread { if (app.page == ControlsCatalog.MENUS) draw() }

    /** The MENUS page's actions while Settings is open. */
    fun action(id: String) {
        val rows = rows()
        when (id) {
            "menuUp" -> chosen = SettingsPage.step(rows, chosen, -1)
            "menuDown" -> chosen = SettingsPage.step(rows, chosen, 1)
            "menuTap" -> rows.getOrNull(chosen)?.takeIf { it.choosable }?.let(::choose)
            "back" -> when {
                list != null -> { chosen = SettingsPage.rows(section!!, snapshot()).indexOfFirst { it.id == list?.id }; list = null }
                section != null -> { chosen = SettingsPage.SECTIONS.indexOf(section); section = null }
                else -> backHome()
            }
        }
        if (app.page == ControlsCatalog.MENUS) draw()
    }

    private fun choose(row: Row) {
        val opened = list
        when {
            section == null -> { section = row.id; chosen = SettingsPage.firstChoosable(rows()) }
            opened != null -> chooseFrom(opened.id, row)
            row.kind == Kind.SWITCH -> flip(row.id, !row.on)
            row.kind == Kind.CHOICE -> stepChoice(row.id)
            row.kind == Kind.OPENS -> {
                list = row
                chosen = SettingsPage.firstChoosable(rows())
                // The Mac answers with session_list and checkpoint_list.
                if (row.id == "resume") app.send(JSONObject().put("type", "list_sessions"))
                if (row.id == "undo") app.send(JSONObject().put("type", "list_checkpoints"))
            }
            else -> act(row.id)
        }
    }

    /** A switch flips where its state lives: the app's preferences, or the class that keeps it. */
    private fun flip(id: String, on: Boolean) {
        val prefs = app.prefs
        KEYS[id]?.let { prefs.edit().putBoolean(it, on).apply() }
        when (id) {
            "shortReplies" -> ShortReplies(prefs).set(sessionId, on)
            "wakeForNews" -> ProjectNews(prefs).wake = on
            "soundForNews" -> {
                ProjectNews(prefs).sound = on
                // Made now, so its sounds have loaded when the first news comes.
                if (on && app.projects.sounds == null) app.projects.sounds = NewsSounds(app)
            }
            "shortVersions" -> ShortVersions(prefs).on = on
            "logo" -> app.showLogo(on)
            "wakeWord" -> listenForWakeWord(on)
        }
    }

    /** A choice steps to its next value; the Mac's own choices are sent to the Mac. */
    private fun stepChoice(id: String) {
        val prefs = app.prefs
        when (id) {
            "folder" -> if (bookmarks.isNotEmpty()) setOnMac("claude", "cwd", next(bookmarks, folder))
            "claude" -> when (AgentSettings.modelRowAction(activeBackend, "claude", catalog.isNotEmpty())) {
                AgentSettings.RowAction.SWITCH -> setOnMac(null, "activeBackend", "claude")
                else -> setOnMac("claude", "model", ModelOptions.nextModel(claudeModel).id)
            }
            "openai" -> when (AgentSettings.modelRowAction(activeBackend, "codex", catalog.isNotEmpty())) {
                AgentSettings.RowAction.SWITCH -> setOnMac(null, "activeBackend", "codex")
                AgentSettings.RowAction.CYCLE -> setOnMac("codex", "model", AgentSettings.nextCodexModel(catalog, codexModel))
                AgentSettings.RowAction.NONE -> Unit
            }
            "effort" -> if (activeBackend == "codex") {
                AgentSettings.nextCodexEffort(catalog, codexModel, codexEffort)?.let { setOnMac("codex", "effort", it) }
            } else setOnMac("claude", "effort", EffortOptions.nextLevel(claudeEffort))
            "look" -> LookStore(app).all().map { it.id }.takeIf { it.isNotEmpty() }?.let { app.macLens.choose(next(it, app.macLens.look)) }
            "voiceReplies" -> {
                val mode = next(VOICE_REPLIES, prefs.getString(KEY_VOICE_REPLIES, null) ?: "OFF")
                prefs.edit().putString(KEY_VOICE_REPLIES, mode).apply()
                // The Mac makes the speech, so it is told what to say aloud.
                setOnMac(null, "voiceReplies", mode)
                if (mode != "OFF" && !macSpeaks) app.say(NO_VOICE)
            }
        }
    }

    /** A row of an opened list was chosen. */
    private fun chooseFrom(id: String, row: Row) {
        when (id) {
            "resume" -> { resumeChat(row.id); backHome() }
            "undo" -> { app.send(JSONObject().put("type", "undo").put("uuid", row.id)); backHome() }
            "mcp" -> app.send(JSONObject().put("type", "mcp_toggle").put("name", row.id).put("enabled", !row.on))
            "approvals" -> {
                val modes = AgentSettings.approvals(activeBackend).map { it.id }
                // The list goes from asking most to asking least.
                if (modes.indexOf(approvalMode()) in 0 until modes.indexOf(row.id)) { app.say(AgentSettings.ASKING_LESS); backHome() }
                else setOnMac(if (activeBackend == "codex") "codex" else "claude", "approvalMode", row.id)
            }
        }
    }

    /** An action runs, back on the chat where what it says shows. */
    private fun act(id: String) {
        backHome()
        when (id) {
            "newChat" -> {
                app.send(JSONObject().put("type", "new_session"))
                sessionId = null
                app.terminal.clear()
                app.say("New chat.")
            }
            "reconnect" -> app.serverUrl?.let { app.bridge.connect(it, app.wsAuthToken, app.macPin) }
            "updates" -> checkForUpdates(atStartUp = false)
            "controls" -> { app.say(app.controls.reset(Controls.ALL).words); app.showHints() }
        }
    }

    /** Sends one of the Mac's own settings, in the shape of its config_update: [block] { [key]: [value] }. */
    private fun setOnMac(block: String?, key: String, value: String) {
        val change = JSONObject().put(key, value)
        app.send(JSONObject().put("type", "set_config").put("config", block?.let { JSONObject().put(it, change) } ?: change))
    }

    /** Resumes chat [id] at the Mac ("Resume a chat"); by default the chat on screen, when there is one. */
    fun resumeChat(id: String? = sessionId) { id?.let { app.send(JSONObject().put("type", "resume_session").put("sessionId", it)) } }

    /** Back to the chat, or the board in Projects mode. */
    fun backHome() {
        app.page = if (projectsMode) ControlsCatalog.BOARD else ControlsCatalog.CHAT
        app.showOverlay(null)
        app.showHints()
        if (projectsMode) app.projects.show()
    }

    /** Gives the microphone back to the wake word, or takes it, while its switch is on. */
    fun wakeWordHears(on: Boolean) {
        val manager = wakeWord ?: return
        if (app.prefs.getBoolean(KEY_WAKE_WORD, false)) wakeWordCalls.execute { if (on) manager.resume() else manager.pause() }
    }

    fun close() {
        app.unregisterReceiver(installAnswers)
        wakeWordCalls.execute { wakeWord?.destroy() }
        wakeWordCalls.shutdown()
    }

    /** The wake word: the chat's talk action, as a tap on the chat starts it. */
    private fun heardWakeWord() {
        if (app.page == ControlsCatalog.CHAT && app.moment == null) app.chatAction("talk")
    }

    /** At start: the logo as the wearer left it, and the wake word listened for while its switch is on. */
    fun atStart() {
        val answers = IntentFilter(AppUpdater.ACTION_INSTALL_STATUS)
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(installAnswers, answers, Context.RECEIVER_NOT_EXPORTED)
        else app.registerReceiver(installAnswers, answers)
        app.showLogo(app.prefs.getBoolean(KEY_LOGO, true))
        if (app.prefs.getBoolean(KEY_WAKE_WORD, false)) listenForWakeWord(true)
    }

    /** The installer's answer to a committed update: the wearer's confirmation, or how it ended. */
    private val installAnswers = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        ?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                PackageInstaller.STATUS_SUCCESS -> app.say("Update installed.")
                else -> app.say("The update didn't install: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
            }
        }
    }

    /** Checks the Mac for a newer build and installs it; the status lines go to the terminal. */
    fun checkForUpdates(atStartUp: Boolean) = app.background.execute {
        AppUpdater.checkForUpdate(app, app.httpUrl, app.cfClientId, app.cfClientSecret, app.wsAuthToken, app.macPin,
            atStartUp = atStartUp, onMacUnreachable = app::onHomeUnreachable, onStatus = { app.say(it) })
    }

    /** Whether the Mac allows auto-update: the first time it does, the start-up check runs. */
    fun autoUpdate(allowed: Boolean) {
        if (allowed && !checkedForUpdate) { checkedForUpdate = true; checkForUpdates(atStartUp = true) }
    }

    /** Starts or stops listening for the wake word; a detection starts talking. */
    fun listenForWakeWord(on: Boolean) = wakeWordCalls.execute {
        if (!on) { wakeWord?.stop(); return@execute }
        val manager = wakeWord ?: WakeWordManager(app) { app.runOnUiThread { heardWakeWord() } }.also { wakeWord = it }
        if (!manager.start()) app.say(WAKE_WORD_FAILED)
    }
}
