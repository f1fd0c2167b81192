package com.gardaza.app

import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.gardaza.app.controls.Controls
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.lens.LensFrame
import com.gardaza.app.lens.LensScreen
import com.gardaza.app.lens.LookStore
import com.gardaza.app.lens.WebLens
import com.gardaza.app.lens.batteryOf
import org.json.JSONObject

/**
 * The lens seen from the Mac: while the Mac watches, each redraw goes to it as a `lens_frame`
 * with the controls layout; the looks it sends are kept, and a chosen look other than SeeLI's
 * own draws in the lens layer. The Mac's controls editor changes the layout through here too.
 */
internal class MacLens(private val app: MainActivity) {

    companion object {
        private const val TAG = "MacLens"
        /** SeeLI's own look, drawn by the app's views rather than a page. */
        const val OWN = "classic"
        const val KEY = "lens_look"
    }

    private val looks = LookStore(app)
    private var lens: WebLens? = null
    /** Whether the Mac watches the lens. */
    var watching = false
        private set
    /** The chosen look's id, one of [LookStore.all]. */
    var look = app.prefs.getString(KEY, OWN) ?: OWN
        private set

    /** What the chosen look's own JSON says: its message rows, its approval place, whether it draws the board. */
    val messageRows: Int get() = looks.messageRows(look)
    val approvalPlace get() = looks.approvalPlace(look)
    val drawsBoard: Boolean get() = looks.drawsBoard(look)

    /** Redraws on each change of the terminal's lines too; brings back the chosen look. */
    fun start() {
        app.terminal.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = redrawn()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = redrawn()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = redrawn()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = redrawn()
        })
        if (look != OWN) choose(look)
    }

    /** Settings › Lens & voice › Look: [id] is kept and drawn; SeeLI's own look ends the lens layer. */
    fun choose(id: String) {
        look = id
        app.prefs.edit().putString(KEY, id).apply()
        when {
            id == OWN -> drop()
            lens != null -> lens!!.useLook(id)
            else -> lens = WebLens(app, id, onGone = ::drop).also { app.lensLayer(it.view) }
        }
        redrawn()
    }

    /** The page's drawing stopped, or SeeLI's own look was chosen: the app's views show again. */
    private fun drop() {
        app.lensLayer(null)
        lens?.destroy()
        lens = null
    }

    /** One redraw: the chosen look shows it, and while the Mac watches it goes there, cut to fit. */
    fun redrawn() {
        if (lens == null && !watching) return
        val menus = app.page == ControlsCatalog.MENUS
        // The screen on the lens: a Settings section is a menu; a module on the lens is its own page.
        val screen = ControlsCatalog.page(app.page)?.screens
            ?.let { if (menus && app.settings.pageState != "page") it.last() else it.first() } ?: app.page
        val frame = LensFrame.build(
            app.eye, app.terminal.lines(), app.config,
            state = if (app.page == ControlsCatalog.APPROVAL) "PROMPT" else app.moment ?: app.page,
            promptKind = if (app.page == ControlsCatalog.APPROVAL) app.approvals.kind else null,
            context = app.contextReading,
            battery = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let(::batteryOf),
            pageState = if (menus) app.settings.pageState else null,
            screen = LensScreen.entries.firstOrNull { it.id == screen } ?: LensScreen.CHAT,
            update = app.whatsNew?.toJson(),
            modules = if (app.page == ControlsCatalog.SHELF) app.modules.shelfFrame() else null,
            modes = if (app.page == ControlsCatalog.MODES) app.modesFrame() else null,
            settings = if (menus) app.settings.frame() else null,
            projects = app.projects.rows, headsUp = app.projects.headsUp, selectedProject = app.projects.selected,
            read = app.projects.step, top = app.projects.top(),
        )
        lens?.show(frame)
        if (watching) app.send(JSONObject().put("type", "lens_frame")
            .put("frame", LensFrame.forTheMac(frame, app.bridge.lineLocked)).put("controls", layout()))
    }

    private fun layout() = app.controls.forTheMac(app.page, app.moment, app.bridge.lineLocked)

    // ── The Mac's messages, on OkHttp's threads ──

    fun watch(on: Boolean) = app.runOnUiThread {
        watching = on
        if (on) redrawn() else lens?.endLive(look)
    }

    fun live(message: JSONObject) = app.runOnUiThread { lens?.live(message.toString()) }

    /** A look from the Mac is kept; the chosen one, sent again, is drawn afresh. */
    fun received(id: String, files: Map<String, String>) {
        if (!looks.save(id, files)) { Log.w(TAG, "a look from the Mac was refused: $id"); return }
        app.runOnUiThread { if (id == look) choose(id) }
    }

    /**
     * The Mac's controls editor: [change] is `{do, page, action, from, to}` for move, `{do, page,
     * action, input}` for free, put and set, `{do, page}` for reset (page `all` for every page).
     * Slot [n] is answered with the [Controls.Answer] and the layout; the hint line follows.
     */
    fun controls(n: Int, change: JSONObject) = app.runOnUiThread {
        val c = app.controls
        val page = change.optString("page")
        val action = change.optString("action")
        val answer = when (change.optString("do")) {
            "move" -> c.move(page, action, change.optString("from"), change.optString("to"))
            "free" -> c.free(page, action, change.optString("input"))
            "put" -> c.put(page, action, change.optString("input"))
            "set" -> c.set(page, action, change.optString("input"))
            "reset" -> c.reset(page)
            else -> Controls.Answer(false, Controls.UNKNOWN)
        }
        app.send(JSONObject().put("type", "lens_controls_result").put("n", n)
            .put("ok", answer.ok).put("words", answer.words).put("controls", layout()))
        app.showHints()
    }
}
