/*
 * The single activity of the app: it reads the Mac's address and credentials from the launch
 * intent or from preferences, dials the Mac over BridgeClient, and receives every message back as
 * a BridgeListener callback. Those callbacks arrive on the bridge's threads; most hop to the main
 * thread before touching the terminal, settings or overlay, and say() makes the hop itself. Temple
 * gestures come in through handleGesture, which hands them to a moment, to modules, or to the
 * current page's handler, chosen by the page and moment fields. Every view change goes through
 * mBindingPair.updateView, and each change also redraws the lens frame and Projects. onCreate's
 * order matters: controls must exist before hints or gestures, and macLens must be started before
 * connectFrom adds its first lines.
 */
package com.gardaza.app

import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gardaza.app.controls.ControlGesture
import com.gardaza.app.controls.Controls
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.controls.HintLine
import com.gardaza.app.databinding.ActivityMainBinding
import com.gardaza.app.lens.ApprovalPlace
import com.gardaza.app.lens.ContextReading
import com.gardaza.app.lens.HintsRoom
import com.gardaza.app.lens.LensFrame
import com.gardaza.app.model.CodexModelOption
import com.gardaza.app.model.DisplayConfig
import com.gardaza.app.model.ElementPosition
import com.gardaza.app.model.MessageType
import com.gardaza.app.model.TerminalMessage
import com.gardaza.app.modules.ModuleWeb
import com.gardaza.app.network.AudioUploader
import com.gardaza.app.network.BridgeClient
import com.gardaza.app.network.BridgeListener
import com.gardaza.app.network.CheckpointData
import com.gardaza.app.network.ExtractedLinkData
import com.gardaza.app.network.HistoryMessageData
import com.gardaza.app.network.HomeFinder
import com.gardaza.app.network.MacProbe
import com.gardaza.app.network.McpServerData
import com.gardaza.app.network.MdnsSearch
import com.gardaza.app.network.NetworkWatcher
import com.gardaza.app.network.ServerAddress
import com.gardaza.app.network.SessionSummaryData
import com.gardaza.app.toolkit.MirrorActivity
import com.gardaza.app.toolkit.TempleAction
import com.gardaza.app.ui.TerminalAdapter
import java.net.InetAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one screen of SeeLI: the chat with Claude on the Mac, and every page and menu drawn over it.
 * The Mac's address, pin and token come in the launch intent (the Mac's "Set up my glasses") and
 * are kept for later launches.
 */
class MainActivity : MirrorActivity<ActivityMainBinding>(InflateBinding()), BridgeListener {

    companion object {
        private const val TAG = "MainActivity"

        /** One HTTP client for the Mac's endpoints; each call pins it to the Mac with MacPin. */
        val sharedHttpClient: OkHttpClient by lazy { OkHttpClient() }

        /**
         * The SharedPreferences file that prefs opens in private mode; the connection extras below
         * are stored in it under their own names.
         */
        const val PREFS = "gardaza_prefs"
        /** The launch intent's extras, and the keys they are kept under. */
        const val EXTRA_SERVER = "server_url"
        /**
         * Each extra's name is also its preferences key, so connectFrom copies an extra straight
         * into prefs, and a later launch without extras reads the same key back.
         */
        const val EXTRA_PIN = "pin"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_CF_CLIENT_ID = "cf_client_id"
        const val EXTRA_CF_CLIENT_SECRET = "cf_client_secret"
        /** A setting that sends the mDNS questions somewhere other than the mDNS group. */
        const val MDNS_GROUP = "seeli.mdnsGroup"
    }

    /**
     * Lazy because property initializers run when the Activity is constructed, before it has a
     * context to open preferences with; the first use comes in onCreate.
     */
    internal val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    /**
     * Set at the start of onCreate; showHints, handleGesture and the MacLens layout all read it,
     * so none of them may run before that.
     */
    internal lateinit var controls: Controls
    /**
     * Holds the terminal lines; MacLens registers an observer on it, so every added, changed or
     * removed line redraws the lens frame.
     */
    internal val terminal = TerminalAdapter()
    /**
     * This Activity is passed in as the listener, so every message from the Mac lands in the
     * BridgeListener overrides below.
     */
    internal val bridge = BridgeClient(this, this)
    internal val audioUploader = AudioUploader()
    /**
     * Posts the pairing-screen checks from onStop; onDestroy clears everything still queued on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Blocking work (probes, uploads, searches) runs here, off the main thread. */
    internal val background = Executors.newCachedThreadPool()

    /** The Mac's address as dialled, `wss://host:port/ws`, or null while none is set up. */
    internal val serverUrl: String? get() = bridge.serverUrl.ifEmpty { null }
    /**
     * Filled from prefs by connectFrom and empty until a Mac is set up; dial and moveTo pass the
     * pin and token to the bridge, and HomeFinder's probes use the pin.
     */
    internal var macPin = ""
    internal var wsAuthToken = ""
    internal var cfClientId = ""
    internal var cfClientSecret = ""
    /** The Mac's HTTP base, from [serverUrl]: `https://host:port`. */
    internal val httpUrl: String
        get() = serverUrl.orEmpty().replaceFirst(Regex("^ws"), "http").removeSuffix("/ws")

    /**
     * Replaced by applyConfig when the Mac sends a display config; until then the DisplayConfig
     * defaults lay the views out in onCreate.
     */
    internal var config = DisplayConfig()
    /** The ControlsCatalog page on screen, and the moment in play on it, if any. */
    internal var page = ControlsCatalog.CHAT
    /**
     * A moment in play takes gestures before the page does and chooses the hint line; in this
     * class, only the update card sets it.
     */
    internal var moment: String? = null
    /** Modules: the module classes and their pages. */
    internal lateinit var modules: MainModules
    /** The Settings page and what it draws from; Projects mode's flag. */
    internal val settings = Settings(this)
    internal val talk = Talk(this)
    internal val approvals = Approvals(this)
    /**
     * Plays the Mac's spoken replies; onTtsStart, onTtsAudio and onTtsEnd call it directly from
     * the bridge's thread, and onDestroy closes it.
     */
    private val speech = Speech()

    /**
     * Built in onCreate because it needs the UsageStatsManager system service.
     */
    private lateinit var pairing: PairingScreen
    /**
     * Non-null while the update card is open; showHints and handleGesture both check it first, and
     * closeWhatsNew clears it.
     */
    internal var whatsNew: WhatsNew.Card? = null
        private set
    /** The context figures the Mac last gave. */
    internal var contextReading: ContextReading? = null
        private set
    /** Whether the reply under way has streamed text. */
    private var streamed = false
    /**
     * Created only by the first connectFrom that finds an address; later calls reuse it, so no
     * second watcher is started.
     */
    private var networkWatcher: NetworkWatcher? = null
    /**
     * Replaced on every dial; onMacHome, onHomeUnreachable and the network watcher reach whichever
     * instance is current, and do nothing before the first dial.
     */
    private var homeFinder: HomeFinder? = null
    /** The lens seen from the Mac, its looks and its controls editor. */
    internal val macLens by lazy { MacLens(this) }
    /** Projects mode: the board, a project's page, the news. */
    internal val projects = Projects(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Controls comes first because the hint line, gestures and the Mac's layout view all read
        // it.
        controls = Controls(Controls.Prefs(prefs))
        pairing = PairingScreen(getSystemService(UsageStatsManager::class.java), javaClass.name)
        mBindingPair.updateView {
            // stackFromEnd keeps the newest terminal line at the bottom, as a chat shows it.
            terminalRecycler.layoutManager = LinearLayoutManager(this@MainActivity).apply { stackFromEnd = true }
            terminalRecycler.adapter = terminal
            // The display config's line spacing, under each terminal line.
            terminalRecycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Reads config at layout time, so for a new spacing to show, applyConfig only
                    // has to invalidate the decorations.
                    outRect.bottom = config.terminalLineSpacing
                }
            })
            titleLogo.setImageResource(R.drawable.seeli_logo)
            // The hint line keeps clear of the status line wherever the two are laid out.
            val keepClear = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> HintsRoom.keepClear(gestureHints, statusText) }
            // Both views listen, so the room is re-checked whichever of the two moves.
            statusText.addOnLayoutChangeListener(keepClear)
            gestureHints.addOnLayoutChangeListener(keepClear)
        }
        // Lays the views out with the default config before any config from the Mac arrives.
        applyConfig(config)
        modules = MainModules(this, ::showModuleLayer, ::setModuleLayerShown) { setModuleVoiceSign(it) }
        // Each entry of controls.putBack is shown as a system line in the terminal.
        controls.putBack.forEach { say(it) }
        // Gestures come through a watcher coroutine in lifecycleScope, so it is cancelled when the
        // Activity is destroyed.
        lifecycleScope.launch { TempleActionWatcher(this@MainActivity).watch() }
        // The card is shown only when WhatsNew.atStart returns one; otherwise whatsNew stays null
        // and the page's own hints show.
        whatsNew = WhatsNew.atStart(this, prefs)?.also { showWhatsNew(it) }
        // Every view update through the binding pair redraws both the lens frame and the Projects
        // view.
        mBindingPair.onChange = { macLens.redrawn(); projects.redrawn() }
        // Started before dialling, so the terminal observer is already in place for the first
        // lines that connectFrom may say.
        macLens.start()
        connectFrom(intent)
        settings.atStart()
        projects.atStart()
        // Runs last, once page, moment and whatsNew are settled.
        showHints()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see these extras rather than the launch ones.
        setIntent(intent)
        // Only an intent with a server address redials; one without it, such as the pairing
        // comeback's, leaves the line as it is.
        if (intent.hasExtra(EXTRA_SERVER)) connectFrom(intent)
        if (intent.hasExtra(Projects.EXTRA_OTHER_MAC)) projects.dialOther(intent)
    }

    override fun onStop() {
        super.onStop()
        // RayNeo's pairing screen may have come up over SeeLI: look twice, then come back in front.
        if (!isFinishing && PairingScreen.autoStart(this)) {
            // Both posts run the same Runnable, so a single removeCallbacks in onStart cancels
            // both.
            main.postDelayed(lookAtPairing, PairingScreen.FIRST_LOOK_MS)
            main.postDelayed(lookAtPairing, PairingScreen.LAST_LOOK_MS)
        }
    }

    override fun onStart() {
        super.onStart()
        // Back in front before the checks ran, so the pending checks are dropped.
        main.removeCallbacks(lookAtPairing)
    }

    override fun onDestroy() {
        // Cleared first, so no pending pairing check can start the Activity again while it is
        // being torn down.
        main.removeCallbacksAndMessages(null)
        networkWatcher?.stop()
        modules.destroy()
        talk.close()
        speech.close()
        projects.close()
        settings.close()
        bridge.disconnect()
        // shutdownNow also interrupts probes or uploads that are still running.
        background.shutdownNow()
        super.onDestroy()
    }

    /**
     * A field rather than a new lambda for each post, so removeCallbacks finds the same instance.
     */
    private val lookAtPairing = Runnable { comeBackOverPairing() }

    private fun comeBackOverPairing() {
        // Already started again, for example because the wearer came back on their own: nothing to
        // do.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // Returns only while the pairing screen is on top and PairingScreen still allows another
        // return.
        if (!pairing.isOnTop() || !pairing.mayComeBack()) return
        try {
            // REORDER_TO_FRONT brings the existing Activity forward, and the intent arrives
            // through onNewIntent with no server extra, so no redial follows.
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        } catch (e: Exception) {
            // A refused start is logged and reported in the terminal instead of escaping the
            // posted check.
            Log.w(TAG, "could not come back over the pairing screen", e)
            say(PairingScreen.CANT_OPEN_ITSELF)
        }
    }

    // ── Connection ──

    /** Reads the Mac from [intent], else from the last launch, keeps it and dials it. */
    private fun connectFrom(intent: Intent?) {
        // Each extra the intent carries overwrites the kept value; an absent extra leaves the old
        // one, so launches without extras reuse earlier credentials.
        intent?.getStringExtra(EXTRA_PIN)?.let { prefs.edit().putString(EXTRA_PIN, it).apply() }
        intent?.getStringExtra(EXTRA_TOKEN)?.let { prefs.edit().putString(EXTRA_TOKEN, it).apply() }
        intent?.getStringExtra(EXTRA_CF_CLIENT_ID)?.let { prefs.edit().putString(EXTRA_CF_CLIENT_ID, it).apply() }
        intent?.getStringExtra(EXTRA_CF_CLIENT_SECRET)?.let { prefs.edit().putString(EXTRA_CF_CLIENT_SECRET, it).apply() }
        // Chooses between the intent's address and the kept one; null means neither gave an
        // address, so nothing is stored or dialled.
        val url = ServerAddress.resolve(intent?.getStringExtra(EXTRA_SERVER), prefs.getString(EXTRA_SERVER, null))
        if (url == null) {
            setStatus(ServerAddress.NOT_SET_UP_STATUS)
            say(ServerAddress.NOT_SET_UP_MESSAGE)
            return
        }
        // The chosen address is kept even when it came from prefs.
        prefs.edit().putString(EXTRA_SERVER, url).apply()
        // Read back from prefs rather than from the intent, so values from earlier launches fill
        // in whatever this intent left out.
        macPin = prefs.getString(EXTRA_PIN, "").orEmpty()
        wsAuthToken = prefs.getString(EXTRA_TOKEN, "").orEmpty()
        cfClientId = prefs.getString(EXTRA_CF_CLIENT_ID, "").orEmpty()
        cfClientSecret = prefs.getString(EXTRA_CF_CLIENT_SECRET, "").orEmpty()
        // dial runs before the watcher is made, because the watcher's callback uses the homeFinder
        // that dial sets.
        dial(url)
        // One watcher for the Activity's life; when the network returns it reconnects the bridge
        // at once and tells the current HomeFinder.
        if (networkWatcher == null) networkWatcher = NetworkWatcher(this) {
            bridge.reconnectNow()
            homeFinder?.networkBack()
        }.also { it.start() }
    }

    private fun dial(url: String) {
        setStatus("connecting…")
        // A new HomeFinder for each dial, starting from the dialled address; its probes and mDNS
        // searches run on background, and a home it finds is saved to prefs and redialled on the
        // main thread.
        homeFinder = HomeFinder(
            macPin, HomeFinder.Home.of(url),
            probe = { host, port -> MacProbe.shows(sharedHttpClient, macPin, host, port) },
            search = System.getProperty(MDNS_GROUP)?.let { MdnsSearch(group = InetAddress.getByName(it)) } ?: MdnsSearch(),
            now = System::currentTimeMillis,
            run = { background.execute(it) },
            moved = { home -> runOnUiThread { prefs.edit().putString(EXTRA_SERVER, home.wsUrl).apply(); moveTo(home.wsUrl) } },
        )
        // The bridge dials immediately; HomeFinder learns more later through onMacHome,
        // onHomeUnreachable and the network watcher.
        bridge.connect(url, wsAuthToken, macPin)
    }

    /** The home Mac was found at a new address: kept, and dialled there. */
    private fun moveTo(url: String) {
        // Redials without creating a new HomeFinder, so the current one keeps its state; the moved
        // callback has already saved the new address to prefs.
        say("Found your Mac at a new address.")
        bridge.connect(url, wsAuthToken, macPin)
    }

    /** Sends [json] to the Mac; false when no line is open. */
    internal fun send(json: JSONObject): Boolean = bridge.send(json)

    // ── The screen ──

    /** A line of the app's own in the terminal. */
    internal fun say(text: String, type: MessageType = MessageType.SYSTEM) =
        runOnUiThread { terminal.addMessage(TerminalMessage(type, text)) }

    /** The left eye's views, which a frame describes. */
    internal val eye: ActivityMainBinding get() = mBindingPair.left

    /**
     * Passing null hands the screen back to the app's own views, as MacLens.drop does.
     */
    internal fun lensLayer(layer: View?) = showLensLayer(layer)

    /**
     * The colour follows the text: statusColor maps the known status words, and any other text
     * gets the connecting colour.
     */
    private fun setStatus(text: String) = mBindingPair.updateView {
        statusText.text = text
        statusText.setTextColor(statusColor(text))
    }

    /** The hint line for the page and moment on screen. */
    internal fun showHints() = mBindingPair.updateView {
        // Priority order: the update card's hints, then a moment belonging to this page, then the
        // page's own hint line from the controls layout.
        gestureHints.text = when {
            whatsNew != null -> WhatsNew.HINTS
            // A moment that is not one of the current page's moments is ignored here, and the
            // page's hints show instead.
            moment in ControlsCatalog.page(page)?.moments.orEmpty() -> ControlsCatalog.MOMENTS.first { it.id == moment }.says
            else -> HintLine.of(controls, page)
        }
    }

    /** Draws [title] and [rows] into the overlay; [chosen] in the selected green, the others in [colors] or white. */
    internal fun showOverlay(
        title: String?, rows: List<String> = emptyList(), chosen: Int = -1, place: ApprovalPlace = ApprovalPlace.OWN,
        colors: List<Int?> = emptyList(),
    ) = mBindingPair.updateView {
        // A null title hides the whole overlay, whatever rows are passed.
        settingsOverlay.visibility = if (title == null) View.GONE else View.VISIBLE
        // The overlay's box and text sizes come from the ApprovalPlace; callers that pass none get
        // OWN.
        place(settingsOverlay, ElementPosition(place.x, place.y, place.w, place.h))
        settingsTitle.text = title.orEmpty()
        settingsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, place.titleSize.toFloat())
        // There are six fixed row views, so at most six rows show: with three rows, three views
        // are filled and three are hidden, and a seventh row is dropped.
        listOf(settingModel, settingCwd, settingSession, settingConnection, settingExtra1, settingExtra2)
            .forEachIndexed { i, row ->
                row.visibility = if (i < rows.size) View.VISIBLE else View.GONE
                row.text = rows.getOrNull(i).orEmpty()
                // The default chosen of -1 marks no row; a row with no colour entry, or a null
                // one, is white.
                row.setTextColor(if (i == chosen) LensFrame.SELECTED else colors.getOrNull(i) ?: Color.WHITE)
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, place.size.toFloat())
            }
    }

    /** The mic line: what the microphone is doing, or nothing. */
    internal fun showMic(text: String) = mBindingPair.updateView { micStatus.text = text }

    /** The keyboard line: the words waiting, or hidden for null. */
    internal fun showWords(words: String?) = mBindingPair.updateView {
        // null hides the line; an empty string keeps it visible but blank.
        keyboardInput.text = words.orEmpty()
        keyboardInput.visibility = if (words == null) View.GONE else View.VISIBLE
    }

    internal fun showLogo(on: Boolean) = mBindingPair.updateView { titleLogo.visibility = if (on) View.VISIBLE else View.GONE }

    private fun showWhatsNew(card: WhatsNew.Card) {
        // With this moment set, handleGesture closes the card on the next gesture of any kind.
        moment = ControlsCatalog.UPDATE_CARD
        // Each change becomes a bullet row; only the first six fit the overlay.
        showOverlay("What's new in ${card.version}", card.changes.map { "• $it" })
    }

    private fun closeWhatsNew() {
        whatsNew = null
        moment = null
        WhatsNew.closed(prefs)
        showOverlay(null)
        // The hints go back to the page's own, now that whatsNew and moment are cleared.
        showHints()
    }

    /** Lays out and colours the views from the Mac's display config. */
    private fun applyConfig(c: DisplayConfig) {
        // Stored first, so the spacing decoration and statusColor read the new values.
        config = c
        terminal.updateStyle(c.messageColors, c.terminalFontSize)
        mBindingPair.updateView {
            root.setBackgroundColor(DisplayConfig.parseColor(c.background))
            place(titleLogo, c.titlePos)
            // The status colour is recomputed from the current status text, because the new config
            // may change the colours.
            place(statusText, c.statusPos); textOf(statusText, c.statusFontSize, statusColor(statusText.text.toString()))
            place(micStatus, c.micPos); textOf(micStatus, c.micFontSize, c.micColor)
            place(terminalRecycler, c.terminalPos)
            terminalRecycler.setPadding(c.padding, c.padding, c.padding, c.padding)
            // Forces getItemOffsets to run again with the new line spacing.
            terminalRecycler.invalidateItemDecorations()
            place(keyboardInput, c.keyboardPos); textOf(keyboardInput, c.keyboardFontSize, c.keyboardColor)
            keyboardInput.setBackgroundColor(c.keyboardBackgroundColor)
            place(gestureHints, c.gesturePos); textOf(gestureHints, c.gestureFontSize, c.gestureColor)
            // Names in the config's elementOrder map to these views; unknown names are skipped by
            // mapNotNull.
            val views = mapOf("titleText" to titleLogo, "statusText" to statusText, "micStatus" to micStatus,
                "terminal" to terminalRecycler, "keyboardInput" to keyboardInput, "gestureHints" to gestureHints)
            // bringToFront in list order leaves the last named element on top.
            c.elementOrder.mapNotNull(views::get).forEach(View::bringToFront)
            // Raised after the reordering, so the overlay draws over every element the config
            // named.
            settingsOverlay.bringToFront()
        }
    }

    private fun place(view: View, p: ElementPosition) {
        // New params on each call: x and y become the left and top margins, with the given width
        // and height.
        view.layoutParams = FrameLayout.LayoutParams(p.width, p.height).apply { leftMargin = p.x; topMargin = p.y }
    }

    private fun textOf(view: TextView, size: Float, color: Int? = null) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        // A null colour leaves the view's current text colour unchanged.
        color?.let(view::setTextColor)
    }

    // ── Gestures ──

    /** One temple gesture: a moment in play takes it first, then the page's action for it. */
    internal fun handleGesture(action: TempleAction) {
        // The update card consumes any gesture: the card closes and the gesture does nothing else.
        if (moment == ControlsCatalog.UPDATE_CARD) { closeWhatsNew(); return }
        val gesture = ControlGesture.of(action)
        // Talk is offered the gesture only while one of this page's moments is in play; if it
        // declines, the gesture passes on to modules and then to the page's layout.
        if (moment in ControlsCatalog.page(page)?.moments.orEmpty() && talk.take(gesture, temple)) return
        if (modules.took(gesture)) return
        // A gesture with no action bound on this page ends here silently.
        val id = controls.actionAt(page, temple, gesture) ?: return
        Log.i(TAG, "$page: ${gesture.id} → $id")
        // A page missing from this list gets no handler, even when an action is bound to it.
        when (page) {
            ControlsCatalog.CHAT -> chatAction(id)
            ControlsCatalog.SHELF -> modules.shelfAction(id)
            ControlsCatalog.MODULE_CHAT -> modules.chatAction(id)
            ControlsCatalog.APPROVAL -> approvals.act(id)
            ControlsCatalog.MENUS -> settings.action(id)
            ControlsCatalog.MODES -> modesAction(id)
            ControlsCatalog.BOARD, ControlsCatalog.CARDS, ControlsCatalog.PROJECT_PAGE -> projects.action(id)
        }
    }

    internal fun chatAction(id: String) {
        // Any id this page does not know is ignored.
        when (id) {
            "scrollUp" -> scroll(-1)
            "scrollDown" -> scroll(1)
            "leave" -> leave()
            "talk" -> talk.listen()
            "photo" -> talk.photo()
            "openSettings" -> settings.open()
            "openModes" -> openModes()
        }
    }

    internal fun scroll(direction: Int) = mBindingPair.updateView {
        // Each step scrolls two fifths of the list's height, at least one pixel: a 500 px list
        // moves 200 px, and direction -1 scrolls up.
        terminalRecycler.scrollBy(0, direction * maxOf(1, terminalRecycler.height * 2 / 5))
    }

    /** Leaves SeeLI, unless Auto Start is on and RayNeo's pairing screen waits behind it. */
    private fun leave() {
        // With Auto Start on and the pairing screen waiting behind, finishing would drop the
        // wearer onto that screen, so the app stays and says why.
        if (PairingScreen.autoStart(this) && pairing.isBehindUs()) {
            say(PairingScreen.STAYING)
            return
        }
        finish()
    }

    // ── The Mac's messages (BridgeListener), on OkHttp's threads ──

    override fun onConnected() = runOnUiThread {
        say("Connected to your Mac.")
        // Reopening the last chat is on unless the setting has been turned off.
        if (prefs.getBoolean(Settings.KEY_REOPEN, true)) settings.resumeChat()
    }

    override fun onDisconnected() = runOnUiThread {
        setStatus("disconnected")
        // A dropped line removes any thinking line and marks Talk's work as ended.
        terminal.removeThinkingMessage()
        talk.worked()
    }

    override fun onReconnecting(attempt: Int, networkError: Boolean) =
        runOnUiThread { setStatus("reconnecting ($attempt)…") }

    override fun onReconnected(isBusy: Boolean, streamBuffer: String, contextUsed: Int?, contextLimit: Int?) =
        runOnUiThread {
            keepContext(contextUsed, contextLimit)
            say("Reconnected.")
            // The Mac reports whether it is still busy, so Talk's state matches it after the gap.
            if (isBusy) talk.working() else talk.worked()
        }

    /**
     * If either figure is missing, the previous reading stays.
     */
    private fun keepContext(used: Int?, limit: Int?) { if (used != null && limit != null) contextReading = ContextReading(used, limit) }

    override fun onReconnectRejected() = runOnUiThread {
        say("Your Mac started a new session.")
        settings.resumeChat()
    }

    /**
     * Only the status word is shown, coloured by statusColor; details are not displayed.
     */
    override fun onConnectionStatus(status: String, details: String?) = runOnUiThread { setStatus(status) }

    /** The status line's colour for [status] in the Mac's display config. */
    private fun statusColor(status: String) = when (status) {
        "connected" -> config.statusConnectedColor
        "disconnected", ServerAddress.NOT_SET_UP_STATUS -> config.statusDisconnectedColor
        else -> config.statusConnectingColor
    }

    /**
     * say makes its own hop to the main thread, so no runOnUiThread is needed here.
     */
    override fun onError(message: String) = say(message, MessageType.ERROR)

    override fun onMacHome(addresses: List<String>, port: Int) {
        // Hands the Mac's own address list to the current HomeFinder, if a dial has made one.
        homeFinder?.macSaid(addresses, port)
    }

    override fun onHomeUnreachable() {
        homeFinder?.homeUnreachable()
    }

    override fun onTextDelta(text: String) = runOnUiThread {
        // Streaming text replaces any thinking line and tool hint.
        terminal.removeThinkingMessage()
        terminal.removeToolHint()
        // Records that this reply streamed text, so onResult does not add the full text a second
        // time.
        streamed = true
        val last = terminal.lines().lastOrNull()
        // Deltas extend the last line while it is assistant text; after a tool line or any other
        // kind, a new line starts. For example, the deltas "Hel" and "lo" make one line, "Hello".
        if (last?.type == MessageType.ASSISTANT_TEXT) terminal.updateLastMessage(last.text + text)
        else terminal.addMessage(TerminalMessage(MessageType.ASSISTANT_TEXT, text))
    }

    override fun onToolUse(tool: String, input: String) = runOnUiThread {
        // With tool steps turned off, neither tool lines nor progress lines are shown.
        if (!prefs.getBoolean(Settings.KEY_TOOL_STEPS, true)) return@runOnUiThread
        terminal.removeThinkingMessage()
        // An empty input shows just the tool's name, so "Read" rather than "Read: ".
        terminal.addMessage(TerminalMessage(MessageType.TOOL_USE, if (input.isEmpty()) tool else "$tool: $input"))
    }

    override fun onToolProgress(tool: String, elapsed: Double) = runOnUiThread {
        if (!prefs.getBoolean(Settings.KEY_TOOL_STEPS, true)) return@runOnUiThread
        // Whole seconds only: an elapsed time of 12.7 shows as 12s.
        val text = "Tool in use: $tool (${elapsed.toInt()}s)"
        // There is one progress line per tool run, updated in place rather than added again.
        if (terminal.hasToolHint()) terminal.updateToolHint(text)
        else terminal.addMessage(TerminalMessage(MessageType.RESULT, text))
    }

    override fun onResult(
        text: String, sessionId: String, cost: Double?, turns: Int?,
        inputTokens: Int?, outputTokens: Int?, contextUsed: Int?, contextLimit: Int?,
    ) = runOnUiThread {
        keepContext(contextUsed, contextLimit)
        // The result's session id becomes the current one, both for settings and for ShortReplies.
        settings.sessionId = sessionId
        ShortReplies(prefs).adopt(sessionId)
        talk.worked()
        terminal.removeThinkingMessage()
        terminal.removeToolHint()
        // Streaming is finished before the fallback text or the figures line is added.
        terminal.finishStreaming()
        // A reply that streamed no text shows the result's own.
        if (!streamed && text.isNotBlank()) terminal.addMessage(TerminalMessage(MessageType.ASSISTANT_TEXT, text))
        // Reset so that the next reply starts out unstreamed.
        streamed = false
        // Turns and cost appear only when given: 3 turns and a cost of 0.01234 give "3 turns ·
        // $0.0123".
        val numbers = listOfNotNull(turns?.let { "$it turns" }, cost?.let { "$%.4f".format(it) })
        if (numbers.isNotEmpty()) terminal.addMessage(TerminalMessage(MessageType.RESULT, numbers.joinToString(" · ")))
    }

    override fun onSessionHistory(messages: List<HistoryMessageData>) = runOnUiThread {
        // Every role other than "user" becomes assistant text.
        terminal.loadHistory(messages.map {
            TerminalMessage(if (it.role == "user") MessageType.USER_PROMPT else MessageType.ASSISTANT_TEXT, it.text)
        })
    }

    override fun onSessionResumed(sessionId: String, summary: String) {
        settings.sessionId = sessionId
        if (summary.isNotBlank()) say(summary)
    }

    /**
     * say already runs on the main thread.
     */
    override fun onTranscript(text: String) = say(text, MessageType.USER_PROMPT)

    override fun onTokenUpdate(tokens: Int) {}

    /**
     * Every config re-lays all the views through applyConfig.
     */
    override fun onConfigUpdate(displayConfig: DisplayConfig, rawJson: String) = runOnUiThread { applyConfig(displayConfig) }

    /**
     * Settings stores the new list and then redraws from what the Mac said; checkpoints, MCP
     * servers and the model and backend configs follow the same pattern of a store followed by
     * macSaid.
     */
    override fun onSessionList(sessions: List<SessionSummaryData>) { settings.sessions = sessions; settings.macSaid() }
    override fun onCheckpointList(checkpoints: List<CheckpointData>) { settings.checkpoints = checkpoints; settings.macSaid() }
    override fun onUndoResult(success: Boolean, mode: String, filesChanged: Int, error: String) =
        say(if (success) "Undone ($mode): $filesChanged files changed." else "Couldn't undo: $error")
    override fun onLinksUpdate(links: List<ExtractedLinkData>) {}
    /**
     * Both transcription paths end in Talk.heard; the transcribe id is not used to tell them apart
     * here.
     */
    override fun onTranscriptionResult(text: String) = runOnUiThread { talk.heard(text) }
    override fun onTranscriptionFor(transcribeId: String, text: String) = runOnUiThread { talk.heard(text) }
    override fun onTranscriptionFailed(transcribeId: String, message: String) = runOnUiThread { talk.notHeard(message) }
    /**
     * Opens over whatever page is showing; Approvals switches to the approval page itself.
     */
    override fun onPermissionRequest(requestId: String, toolName: String, input: String) =
        runOnUiThread { approvals.permission(requestId, toolName, input) }
    override fun onAskUserQuestion(requestId: String, question: String, options: List<String>) =
        runOnUiThread { approvals.question(requestId, question, options) }
    /**
     * Speech is called directly from the bridge's thread, with no hop to the main thread.
     */
    override fun onTtsStart() = speech.start()
    override fun onTtsAudio(audioData: ByteArray) = speech.play(audioData)
    override fun onTtsEnd() = speech.end()
    override fun onTtsStatus(up: Boolean) { settings.macSpeaks = up }
    override fun onMcpStatus(servers: List<McpServerData>) { settings.mcp = servers; settings.macSaid() }

    override fun onClaudeConfigUpdate(model: String, cwd: String, cwdBookmarks: List<String>, effort: String) {
        settings.claudeModel = model
        settings.folder = cwd
        settings.bookmarks = cwdBookmarks
        // An empty effort keeps the one settings already holds.
        if (effort.isNotEmpty()) settings.claudeEffort = effort
        settings.macSaid()
    }

    override fun onActiveBackendUpdate(activeBackend: String, codexModel: String, codexEffort: String) {
        settings.activeBackend = activeBackend
        settings.codexModel = codexModel
        settings.codexEffort = codexEffort
        settings.macSaid()
    }

    override fun onApprovalModes(claude: String, openAi: String) {
        settings.claudeApprovals = claude
        settings.openAiApprovals = openAi
        settings.macSaid()
    }

    /**
     * Only stores the list; unlike the handlers around it, this does not call macSaid.
     */
    override fun onCodexCatalog(models: List<CodexModelOption>) { settings.catalog = models }
    override fun onAutoUpdateChanged(enabled: Boolean) = settings.autoUpdate(enabled)
    override fun onQuickPhotoChanged(enabled: Boolean, prompt: String) = runOnUiThread { talk.photoPrompt = prompt }
    override fun onProjects(projects: JSONArray, headsUp: JSONObject?) = this.projects.listed(projects, headsUp)
    override fun onProjectStarted(message: JSONObject) = projects.started(message)
    override fun onProjectSaid(message: JSONObject) = projects.said(message)
    override fun onProjectDetail(message: JSONObject) = projects.detail(message)
    override fun onProjectShort(message: JSONObject) = projects.short(message)
    override fun onProjectReply(message: JSONObject) = projects.reply(message)
    /**
     * MacLens posts its own work to the UI thread.
     */
    override fun onLensWatch(on: Boolean) = macLens.watch(on)
    override fun onLensLive(message: JSONObject) = macLens.live(message)
    override fun onLensLook(id: String, name: String, files: Map<String, String>) = macLens.received(id, files)
    override fun onLensControls(slot: Int, change: JSONObject) = macLens.controls(slot, change)

    override fun onModuleFiles(message: JSONObject) = modules.files(message)
    override fun onModuleInbox(message: JSONObject) = modules.inbox(message)
    override fun onModuleSaid(message: JSONObject) = modules.said(message)
    override fun onModuleRemotePress(message: JSONObject) = modules.pressed(message)
    override fun onModuleKey(slot: Int, moduleId: String, site: String, key: String) = modules.key(slot, moduleId, site, key)
    /**
     * A spoken answer carries no text, only ok and the reason.
     */
    override fun onModuleSpoken(slot: Int, ok: Boolean, reason: String) = modules.answered(slot, ModuleWeb.Answer(ok, reason = reason))
    override fun onModuleAnswer(slot: Int, ok: Boolean, text: String, reason: String) =
        modules.answered(slot, ModuleWeb.Answer(ok, text, reason))
    override fun playsModuleSpeech(moduleId: String) = modules.onLens(moduleId)
    override fun onModulesReady() = modules.ready()
    override fun onPhoneLocation(lat: Double, lon: Double, accuracy: Double, at: Long) = modules.fix(lat, lon, accuracy, at)
}
