package com.gardaza.app

import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.lens.LookStore
import com.gardaza.app.model.MessageType
import com.gardaza.app.network.OtherMac
import org.json.JSONArray
import org.json.JSONObject

/**
 * Projects mode (BOARD, CARDS and PROJECT_PAGE): the board of the Mac's projects, joined with the
 * other Mac's, under the front card; a project's page, and talking to it; the news.
 *
 * The Mac's side: `projects {projects, headsUp?}` lists them. `project_open {projectId}` is
 * answered with `project_detail {projectId, said, waiting, reachable, blocked}`; `project_say
 * {projectId, text}` with `project_said {projectId}` (passed on), `project_started {projectId}` (it
 * works on them) and `project_reply {projectId, text}` (its answer, blank for none). A Mac that
 * makes short versions is asked `project_short {projectId, of, text}` and answers `project_short
 * {projectId, of, text}`. Another Mac is named in the launch intent's [EXTRA_OTHER_MAC].
 */
internal class Projects(private val app: MainActivity) {

    companion object {
        /** The other Mac, as `{name, url, token, pin}`, in the launch intent; kept for later launches. */
        const val EXTRA_OTHER_MAC = "other_mac"
        /** A talk line of the project's own, as [ProjectsPage.underBoard] reads it. */
        const val ITS = "Claude: "
        private val TALKING = setOf(ControlsCatalog.LISTENING, ControlsCatalog.WORDS_WAITING, ControlsCatalog.WORKING)
    }

    private var mine = emptyList<ProjectRow>()
    private var theirs = emptyList<ProjectRow>()
    /** The board's rows: this Mac's and the other Mac's. */
    val rows: List<ProjectRow> get() = ProjectRow.together(mine, theirs)
    /** The highlighted row; -1 is the front card. */
    private var chosen = -1
    /** The cards view's reading step. */
    private var read = 0
    /** The news on the front card: the last heads-up, or the catch-up card. */
    var headsUp: HeadsUp? = null
        private set
    private var heardSeq: Int? = null
    /** Until the first list on a return, which says what was missed. */
    private var away = true

    /** The project on its page, and each project's detail, talk and pending state. */
    private var open: String? = null
    private val details = HashMap<String, ProjectDetail>()
    private val talks = HashMap<String, MutableList<String>>()
    private val pending = HashMap<String, String>()
    /** The page's first line shown; null keeps it at the newest talk. */
    private var from: Int? = null
    private var shownFrom = 0
    /** The moment and mic line last drawn for. */
    private var seen: Pair<String?, String> = null to ""

    private val news by lazy { ProjectNews(app.prefs) }
    private val shorts by lazy { ShortVersions(app.prefs) }
    /** Made once the news sound is on (its sounds load before they play). */
    internal var sounds: NewsSounds? = null
    private val waker by lazy { LensWaker(app) }

    private var other: OtherMac? = null
    private var otherName = ""
    /** The other Mac's name and whether its line is up, for Settings › Your Mac. */
    val otherMac: String? get() = otherName.takeIf { other != null }
    val otherMacConnected: Boolean get() = other?.connected == true

    /** At start: the other Mac dialled when one is named, and the board when Projects mode is on. */
    fun atStart() {
        dialOther(app.intent)
        if (news.sound) sounds = NewsSounds(app)
        if (app.settings.projectsMode) show()
    }

    /** The other Mac named in [intent] (a launch's or a later one's) is kept; the kept one is dialled. */
    fun dialOther(intent: Intent?) {
        intent?.getStringExtra(EXTRA_OTHER_MAC)?.let { app.prefs.edit().putString(EXTRA_OTHER_MAC, it).apply() }
        val mac = runCatching { JSONObject(app.prefs.getString(EXTRA_OTHER_MAC, null)!!) }.getOrNull()
        val url = mac?.optString("url").orEmpty()
        other?.disconnect()
        other = null
        if (url.isNotEmpty() && !OtherMac.sameMac(url, app.serverUrl.orEmpty())) {
            otherName = mac!!.optString("name").ifEmpty { "Other Mac" }
            other = OtherMac(url, mac.optString("token"), fromOther, mac.optString("pin")).also { it.connect() }
        }
    }

    fun close() {
        other?.disconnect()
        sounds?.release()
    }

    /** The board, or the cards when the look says so (Settings' backHome, Projects mode on). */
    fun show() {
        app.page = if (LookStore(app).boardCards(app.macLens.look)) ControlsCatalog.CARDS else ControlsCatalog.BOARD
        open = null
        draw()
        app.showHints()
    }

    /** A redraw of the views: a moment's start or end redraws the board or the page. */
    fun redrawn() {
        val now = app.moment to app.eye.micStatus.text.toString()
        if (now == seen) return
        if (app.page == ControlsCatalog.PROJECT_PAGE && seen.second == Talk.WRITING_DOWN && now == (null to ""))
            open?.let { pending[it] = ProjectsPage.NOT_HEARD }
        seen = now
        refresh()
    }

    // ── The pages' actions ──

    fun action(id: String) {
        val rows = rows.take(ProjectsPage.ON_THE_BOARD)
        if (app.page != ControlsCatalog.PROJECT_PAGE) headsUp = null
        when (id) {
            "boardUp", "cardBefore" -> { chosen = maxOf(chosen - 1, -1); read = 0 }
            "boardDown", "cardNext" -> { chosen = minOf(chosen + 1, rows.lastIndex); read = 0 }
            "boardTap", "openCard" -> return rows.getOrNull(chosen)?.let(::open) ?: app.talk.listen()
            "readOn" -> rows.getOrNull(chosen)?.let { read = minOf(read + 1, under(it).lines().lastIndex) }
            "readBack" -> if (read > 0) read-- else chosen = -1
            "readUp" -> read = maxOf(read - 1, 0)
            "toBoard" -> chosen = -1
            "leaveProjects" -> { app.settings.projectsMode = false; return app.settings.backHome() }
            "photo" -> { app.talk.photo(); return }
            "openModes" -> return app.openModes()
            "openSettings" -> return app.settings.open()
            "scrollUp" -> from = maxOf(shownFrom - ProjectsPage.scrollLines(app.macLens.messageRows), 0)
            "scrollDown" -> from = shownFrom + ProjectsPage.scrollLines(app.macLens.messageRows)
            "talkTo" -> return talkTo()
            "back" -> return show()
        }
        draw()
    }

    private fun open(p: ProjectRow) {
        open = p.id
        from = null
        if (p.mac.isEmpty()) app.send(JSONObject().put("type", "project_open").put("projectId", p.id)) else other?.open(p.id)
        app.page = ControlsCatalog.PROJECT_PAGE
        draw()
        app.showHints()
    }

    /** Tap on a page: listen, and the words the wearer sends go to the project. */
    private fun talkTo() {
        val p = opened() ?: return
        val d = details[p.id] ?: return
        if (pending[p.id] in ProjectsPage.ON_ITS_WAY || !d.reachable || p.asleep || !canWrite(p)) return
        pending.remove(p.id)
        app.talk.listen { say(p, it) }
    }

    private fun say(p: ProjectRow, words: String) {
        talks.getOrPut(p.id) { mutableListOf() } += ProjectsPage.waiting(p, words)
        pending[p.id] = ProjectsPage.SENDING
        val sent = if (p.mac.isEmpty()) app.send(JSONObject().put("type", "project_say").put("projectId", p.id).put("text", words))
            else other?.say(p.id, words) == true
        if (!sent) pending[p.id] = ProjectsPage.LOST
        from = null
        draw()
    }

    private fun canWrite(p: ProjectRow) = if (p.mac.isEmpty()) app.bridge.connected else other?.connected == true

    // ── The Macs' messages, on OkHttp's threads ──

    /** This Mac's list, with its heads-up. */
    fun listed(projects: JSONArray, headsUp: JSONObject?) = app.runOnUiThread {
        mine = ProjectRow.listFrom(projects)
        heard(headsUp, "")
    }

    private fun heard(headsUp: JSONObject?, mac: String) {
        val rows = rows
        app.settings.macSaid()
        val back = away || !app.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        away = !app.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        val missed = if (away) emptyList() else news.missed(rows)
        val told = when {
            back && missed.isNotEmpty() -> HeadsUp(ProjectNews.card(missed), 0, catchUp = true)
            headsUp == null -> null
            else -> ProjectRow.from(headsUp)?.let {
                HeadsUp(it.copy(mac = mac), headsUp.optInt("seq"), headsUp.optBoolean("catchUp"),
                    headsUp.optBoolean("held"), if (headsUp.has("under")) headsUp.optInt("under") else null)
            }
        }
        if (told != null && (told.catchUp || told.seq != heardSeq)) tell(told)
        refresh()
    }

    /** News: on the front card (or a line in the chat), with its sound and a lit lens when those switches are on. */
    private fun tell(h: HeadsUp) {
        if (!h.catchUp) heardSeq = h.seq
        headsUp = h
        if (!onBoard) app.say(ProjectsPage.row(h.row, now()))
        if (news.sound) (sounds ?: NewsSounds(app).also { sounds = it }).play(h.row.state)
        if (news.wake && waker.isDark) waker.wake()
    }

    fun detail(message: JSONObject) = app.runOnUiThread {
        val d = ProjectDetail.from(message) ?: return@runOnUiThread
        details[d.id] = d
        if (app.bridge.makesShortVersions && rows.any { it.id == d.id && it.mac.isEmpty() } && shorts.toAsk(d.said))
            app.send(JSONObject().put("type", "project_short").put("projectId", d.id)
                .put("of", ShortVersions.markOf(d.said)).put("text", d.said))
        changed(d.id)
    }

    fun said(message: JSONObject) = state(message, ProjectsPage.SENT)
    fun started(message: JSONObject) = state(message, ProjectsPage.WORKING)

    private fun state(message: JSONObject, state: String) = app.runOnUiThread {
        pending[message.optString("projectId")] = state
        changed(message.optString("projectId"))
    }

    fun reply(message: JSONObject) = app.runOnUiThread {
        val id = message.optString("projectId")
        val text = message.optString("text")
        if (text.isBlank()) pending[id] = ProjectsPage.NO_ANSWER
        else { talks.getOrPut(id) { mutableListOf() } += ITS + text; pending.remove(id) }
        changed(id)
    }

    fun short(message: JSONObject) = app.runOnUiThread {
        shorts.heard(message.optString("of"), message.optString("text"))
        changed(message.optString("projectId"))
    }

    private fun changed(id: String) {
        if (id == open) from = null
        refresh()
    }

    private fun refresh() {
        if (app.page in setOf(ControlsCatalog.BOARD, ControlsCatalog.CARDS, ControlsCatalog.PROJECT_PAGE)) draw()
    }

    private val fromOther = object : OtherMac.Listener {
        override fun onOtherMacProjects(projects: JSONArray, headsUp: JSONObject?) = app.runOnUiThread {
            theirs = ProjectRow.listFrom(projects).map { it.copy(mac = otherName) }
            heard(headsUp, otherName)
        }
        override fun onOtherMacRefused(message: String) = app.say("$otherName: $message", MessageType.ERROR)
        override fun onOtherMacReply(message: JSONObject) = reply(message)
        override fun onOtherMacStarted(message: JSONObject) = started(message)
        override fun onOtherMacDetail(message: JSONObject) = detail(message)
        override fun onOtherMacSaid(message: JSONObject) = said(message)
        override fun onOtherMacGone() = app.runOnUiThread { theirs = theirs.map { it.copy(asleep = true) }; refresh() }
    }

    // ── Drawing ──

    private fun now() = System.currentTimeMillis()

    private fun opened() = open?.let { id -> rows.firstOrNull { it.id == id } }

    private fun draw() = if (app.page == ControlsCatalog.PROJECT_PAGE) drawPage() else drawBoard()

    /** The text under the board for [p]. */
    private fun under(p: ProjectRow): String {
        val d = details[p.id]
        return ProjectsPage.underBoard(p, d, talks[p.id].orEmpty(), pending[p.id], d?.said?.let(shorts::of))
    }

    /** The board in the overlay, unless a talk shows the chat, a card is up, or the look draws it. */
    private fun drawBoard() {
        val talking = app.moment in TALKING || app.eye.micStatus.text.isNotEmpty()
        // A card of its own (what's new, a reminder) stays up.
        if (!talking && app.moment != null) return
        if (talking || app.macLens.drawsBoard) return app.showOverlay(null)
        val rows = rows.take(ProjectsPage.ON_THE_BOARD)
        chosen = chosen.coerceIn(-1, rows.lastIndex)
        val now = now()
        val lines = rows.map { ProjectsPage.row(it, now) }.ifEmpty { listOf(ProjectsPage.EMPTY, ProjectsPage.HOW_TO_START) }
        val title = SettingsPage.title(SettingsPage.PROJECTS)
        val p = rows.getOrNull(chosen)
        if (p == null) {
            val front = listOfNotNull(headsUp?.let { ProjectsPage.row(it.row, now) }, said()) + tips().map { it.second }
            return app.showOverlay(title, (front + lines).take(SettingsPage.ROWS_SHOWN),
                colors = front.map { null } + rows.map { ProjectsPage.color(it.state) })
        }
        // Five rows around the highlight, and the text under the board.
        val start = (chosen - 2).coerceIn(0, maxOf(rows.size - (SettingsPage.ROWS_SHOWN - 1), 0))
        val shown = lines.drop(start).take(SettingsPage.ROWS_SHOWN - 1)
        app.showOverlay(title, shown + under(p).lines().drop(read).joinToString("\n").replace("**", ""), chosen - start,
            colors = rows.drop(start).map { ProjectsPage.color(it.state) })
    }

    private fun tips() = ProjectsTop.tips(rows.isNotEmpty(), app.controls)

    /** The manager's (Claude's) last words in the chat. */
    private fun said() = app.terminal.lines().lastOrNull { it.type == MessageType.ASSISTANT_TEXT }?.text

    /** The project's page: its state and part, the lines in view, and what a tap does. */
    private fun drawPage() {
        val p = opened() ?: return show()
        val d = details[p.id]
        val now = now()
        val rows = app.macLens.messageRows
        val waiting = app.moment == ControlsCatalog.WORDS_WAITING
        if (waiting && pending[p.id] == ProjectsPage.NOT_HEARD) pending.remove(p.id)
        val state = when {
            waiting -> app.eye.keyboardInput.text.toString()
            app.eye.micStatus.text.toString() == Talk.WRITING_DOWN -> ProjectsPage.WRITING
            else -> pending[p.id]
        }
        val lines = ProjectsPage.detail(p, now)
        val page = if (d == null) ProjectPage(lines.drop(1).dropLast(1), 0, lines.first())
        else ProjectsPage.page(p, now, shorts.of(d.said)?.let {
            d.copy(said = "${ProjectsPage.SHORT_VERSION} $it\n\n${ProjectsPage.WHOLE_MESSAGE}\n${d.said}")
        } ?: d, talks[p.id].orEmpty(), state, checking = waiting)
        shownFrom = (from ?: page.newest).coerceIn(0, maxOf(page.lines.size - rows, 0))
        from = from?.let { shownFrom }
        val last = ProjectsPage.lastRow(p, d, app.moment == ControlsCatalog.LISTENING, waiting, canWrite(p),
            if (pending[p.id] in ProjectsPage.ON_ITS_WAY) ProjectsPage.STILL_SENDING else ProjectsPage.TALK)
        app.showOverlay(page.state + ProjectsPage.part(shownFrom, page.lines.size, rows),
            listOf(page.lines.drop(shownFrom).take(rows).joinToString("\n").replace("**", ""), last))
    }

    // ── For the lens frame ──

    private val onBoard get() = app.page == ControlsCatalog.BOARD || app.page == ControlsCatalog.CARDS

    /** The highlighted project (or the one on its page). */
    val selected: String? get() = if (onBoard) rows.getOrNull(chosen)?.id else open
    /** The cards view's reading step. */
    val step: Int? get() = read.takeIf { app.page == ControlsCatalog.CARDS }

    /** The front card as the look renders it, while the board is up. */
    fun top(): JSONObject? = if (!onBoard) null
        else ProjectsTop.frame(chosen < 0, tips(), said(), app.moment == ControlsCatalog.WORKING, null)
}
