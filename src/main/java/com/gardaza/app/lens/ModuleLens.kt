package com.gardaza.app.lens

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.gardaza.app.modules.ModuleLocation
import com.gardaza.app.modules.ModuleReminders
import com.gardaza.app.modules.ModuleStore
import com.gardaza.app.modules.ModuleVoice
import com.gardaza.app.modules.ModuleWeb
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.InputStream
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The module pane — the lens in which a published module's own page
 * runs. Each module gets the fixed origin `https://<id>.module.local`,
 * and every request the page makes is answered by [routeOf]'s table:
 * baked-in assets, the module's own files, and the kit's bridges
 * (/web, /listen, /say, /sound, /photo, /ask, /where, /remind,
 * /unremind, /problem, /remote-show, /card).
 *
 * Bridge calls answer only GET requests that carry the [KIT_HEADER];
 * anything off the module's origin is refused.
 *
 * Isolation: the pane takes NO file access, NO content access, NO
 * geolocation, and opens NO extra windows. Every response carries the
 * one fixed [POLICY].
 */
class ModuleLens(
    private val context: Context,
    private val modules: ModuleStore,
    /** The current look as JSON, read each time a page asks for look.js. */
    private val lookJson: () -> String,
    /** Called when the page's render process is gone. */
    private val onGone: () -> Unit = {},
    /**
     * The web bridge. Null refuses it — a module is told it can't reach websites, instead of hanging.
     */
    private val web: ModuleWeb? = null,
    /**
     * The voice bridges — /listen | /say | /sound | /photo | /ask. Null refuses them — a module is told it can't listen or speak, instead of hanging.
     */
    private val voice: ModuleVoice? = null,
    /**
     * The reminders bridge — /remind | /unremind. Null refuses them, instead of hanging.
     */
    private val reminders: ModuleReminders? = null,
    /**
     * Resolve one module's photo by its id; null when there is none.
     */
    private val photos: (String, String) -> ByteArray? = ModuleLensNoOp,
    /**
     * The location bridge. Null refuses it — a module asked where the user is can't know, instead of hanging.
     */
    private val location: ModuleLocation? = null,
    /**
     * Hears a problem a module reports through /problem, with the module's id.
     */
    private val onProblem: (String, String) -> Unit = { _, _ -> },
    /**
     * The module-remote bridge — /remote-show. Null refuses it, instead of hanging.
     */
    private val remote: ((String, String?) -> ModuleWeb.Answer)? = null,
    /**
     * Called on every page load the lens starts.
     */
    private val onPage: () -> Unit = {},
    /**
     * The module-card route — /card. Hears a card line only from the module on screen.
     */
    private val onCard: (String, String?) -> Unit = { _, _ -> },
    /**
     * Monotonic time, injected so the card throttle is testable — production reads SystemClock.elapsedRealtime().
     */
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // The module to open once the wipe queue is empty. It is only set while a wipe runs.
    private var afterWipe: String? = null
    // The module whose card times cardTimes holds.
    private var cardsOf: String? = null

    /** The module the pane has loaded, or is wiping. */
    var openId: String? = null
        private set
    // Whether wipe.html has finished loading once for the current wipe.
    private var wipeLoaded = false
    // The id of the running wipe, or null when none runs.
    private var wiping: String? = null
    private var wipingStays = false

    /**
     * The WebView the modules run in.
     */
    val view: WebView = createView()

    // Wipes asked for while another one runs, in order, with their `stays` flag.
    private val wipesWaiting = LinkedHashMap<String, Boolean>()
    // The wipe timers post to the main thread.
    private val wipeEnds = Handler(Looper.getMainLooper())
    // The times of cards taken in the last second, oldest first, never more than CARDS_A_SECOND.
    private val cardTimes = ArrayDeque<Long>()

    /**
     * The module on screen: the open one, unless a wipe is running.
     */
    val shown: String? get() = if (openId == null || wiping != null) null else openId

    /**
     * Hand a remote's value to the shown module's __kitRemote hook. Silent when the module isn't shown or the page is off its origin.
     */
    fun press(id: String, json: String) {
        if (shown != id) return
        // A null URL parses as "" and is refused. A page that navigated off its origin gets
        // nothing.
        if (routeOf(Uri.parse(view.url ?: ""), id) == Route.Refused) return
        // Unlike deliver, the hook receives the JSON as a quoted string and must parse it itself.
        view.evaluateJavascript("window.__kitRemote && window.__kitRemote(" + JSONObject.quote(json) + ")", null)
    }

    /**
     * Pass a known gesture to the open page's __kitGesture hook. Silent when
     * nothing is open, a wipe is running, the name is unknown, or the page is
     * off its origin.
     */
    fun gesture(name: String) {
        val at = openId ?: return
        if (wiping != null || name !in GESTURES) return
        if (routeOf(Uri.parse(view.url ?: ""), at) == Route.Refused) return
        view.evaluateJavascript("window.__kitGesture && window.__kitGesture(" + JSONObject.quote(name) + ")", null)
    }

    /**
     * Push messages into the open page's __kitMessages hook. Only into the page already open; a module not open reads them later through window.KIT_INBOX.
     */
    fun deliver(id: String, messages: List<ModuleStore.Message>) {
        if (openId != id || wiping != null || messages.isEmpty()) return
        if (routeOf(Uri.parse(view.url ?: ""), id) == Route.Refused) return
        // The messages are parsed on the page, so the hook receives an array.
        view.evaluateJavascript("window.__kitMessages && window.__kitMessages(" + "JSON.parse(" + JSONObject.quote(messagesJson(messages)) + "))", null)
    }

    /**
     * Open the module with this id. False when the store has no such module.
     */
    fun open(id: String): Boolean {
        if (!modules.has(id)) return false
        voice?.forgetTap()
        if (wiping != null) {
            // The wipe finishes first; the module opens when it ends.
            afterWipe = id
            return true
        }
        openId = id
        view.loadUrl(addressOf(id))
        onPage()
        return true
    }

    /**
     * Reload the open module's page. A no-op with nothing loaded or while a wipe runs.
     */
    fun reload() {
        voice?.forgetTap()
        // While a wipe runs, a reload is ignored rather than queued.
        if (wiping != null) return
        openId?.let {
            view.loadUrl(addressOf(it))
            onPage()
        }
    }

    /**
     * Load a module's wipe page (with `?stays=1` when [stays]). Ids that are not host-safe are ignored;
     * wipes asked for while another runs wait their turn.
     */
    fun wipe(id: String, stays: Boolean = false) {
        // The id becomes part of the host name, so ids that fail HOST_SAFE_ID are dropped before
        // any load.
        if (!ModuleStore.HOST_SAFE_ID.matches(id)) return
        val current = wiping
        if (current != null) {
            // A repeat request for the running wipe is already covered, unless the running wipe
            // keeps `stays` and the repeat drops it. In that case a plain wipe of the same id is
            // queued.
            if (id == current && (stays || !wipingStays)) return
            // A waiting wipe keeps `stays` only while every request for it asked for that.
            wipesWaiting[id] = stays && wipesWaiting[id] != false
            return
        }
        afterWipe = null
        startWipe(id, stays)
    }

    private fun startWipe(id: String, stays: Boolean) {
        wiping = id
        wipingStays = stays
        wipeLoaded = false
        // openId follows the wipe so routeOf serves the wipe page on that module's origin.
        openId = id
        // This drops the timeout of any earlier wipe, because startWipe is also reached from
        // wipeDone.
        wipeEnds.removeCallbacksAndMessages(null)
        // The longest a wipe may take if its page never finishes loading.
        wipeEnds.postDelayed({ wipeDone(id) }, WIPE_MOST_MS)
        view.loadUrl(wipeAddressOf(id, stays))
        onPage()
    }

    private fun wipeDone(id: String) {
        // Timers from an earlier wipe are ignored once another wipe is running or none is.
        if (wiping != id) return
        wiping = null
        wipeEnds.removeCallbacksAndMessages(null)
        // Queued wipes all run before any pending open.
        val next = wipesWaiting.entries.firstOrNull()
        if (next != null) {
            val (nextId, nextStays) = next
            wipesWaiting.remove(nextId)
            startWipe(nextId, nextStays)
            return
        }
        // The module may have been removed during the wipe; in that case the pane closes instead.
        val after = afterWipe?.takeIf { modules.has(it) }
        afterWipe = null
        if (after == null) {
            // wiping is null by now, so close really blanks the pane.
            close()
            return
        }
        voice?.forgetTap()
        openId = after
        view.loadUrl(addressOf(after))
        onPage()
    }

    /**
     * Stop showing whatever the pane had open, and let the web bridge forget that module. A no-op while a wipe runs.
     */
    fun close() {
        voice?.forgetTap()
        // This is cleared before the wipe check, so close during a wipe cancels the pending open
        // while the wipe itself runs on.
        afterWipe = null
        if (wiping != null) return
        openId?.let { web?.forget(it) }
        openId = null
        view.loadUrl("about:blank")
        onPage()
    }

    /**
     * Tear the WebView down.
     */
    fun destroy() {
        // Pending wipe timers are cancelled so none fire after the view is gone.
        wipeEnds.removeCallbacksAndMessages(null)
        view.destroy()
    }

    private fun createView(): WebView {
        val v = WebView(context)
        v.setBackgroundColor(Color.BLACK)
        v.isFocusable = false // all interaction is via gestures; the pane must never steal input.
        v.settings.javaScriptEnabled = true
        v.settings.domStorageEnabled = true
        // The page reaches module files only through the requests answered below.
        v.settings.allowFileAccess = false
        v.settings.allowContentAccess = false
        v.settings.setGeolocationEnabled(false)
        v.settings.javaScriptCanOpenWindowsAutomatically = false
        v.settings.setSupportMultipleWindows(false)
        v.webChromeClient = ModuleLensChromeClient()
        v.webViewClient =
            object : WebViewClient() {
                // The route table, enforced again at navigation time: a load off the open module's origin is cancelled.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean = openId == null || routeOf(request.url, openId) == Route.Refused

                // This runs on a WebView worker thread, not the main thread.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? = answer(request.url, request.method, request.requestHeaders ?: emptyMap())

                override fun onPageFinished(
                    view: WebView,
                    url: String?,
                ) {
                    val at = openId ?: return
                    if (wiping == at) {
                        // Only the first finish of wipe.html starts the short timer. Later finish
                        // events neither restart nor extend it.
                        if (Uri.parse(url ?: "").path == "/wipe.html" && !wipeLoaded) {
                            wipeLoaded = true
                            // The wipe page has loaded: give it a short while, then end the wipe.
                            wipeEnds.removeCallbacksAndMessages(null)
                            wipeEnds.postDelayed({ wipeDone(at) }, WIPE_MS)
                        }
                        // Nothing is delivered while wiping, even if the wipe page finished.
                        return
                    }
                    // Messages that arrived while the page was loading reach it now.
                    if (routeOf(Uri.parse(url ?: ""), at) != Route.Refused) deliver(at, modules.messages(at))
                }

                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    Log.w(TAG, "a module's page stopped (crashed: ${detail.didCrash()})")
                    onGone()
                    // Returning true tells WebView the crash was handled, so the app process is
                    // not killed.
                    return true
                }
            }
        return v
    }

    /**
     * The request router — WebView's entry point, pulled out of the WebViewClient so it can be driven by a plain `Uri`.
     * about: and data: URLs load nothing here (null); everything else is answered by [routeOf]'s table.
     */
    internal fun answer(
        url: Uri,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
    ): WebResourceResponse? {
        // Returning null lets WebView load these itself, which is how close() can show
        // about:blank.
        if (url.scheme == "about" || url.scheme == "data") return null
        // openId is read per request. During a wipe it holds the wiped id, so the wipe page is
        // served from that origin.
        return when (val r = routeOf(url, openId)) {
            is Route.Asset ->
                try {
                    // A missing asset throws and is answered 404.
                    ok(r.mime, context.assets.open(r.path))
                } catch (t: Throwable) {
                    missing()
                }
            is Route.Kept ->
                modules.file(r.id, r.name)?.let { ok(r.mime, FileInputStream(it)) }
                    ?: ok("text/css", ByteArrayInputStream("".toByteArray())) // a module that kept no sheet is simply unstyled.
            // The look is read fresh on every request for look.js.
            Route.Look -> ok("text/javascript", ByteArrayInputStream(lookScript(lookJson()).toByteArray()))
            is Route.Data -> {
                // A module that kept no data file reads as empty data, not an error.
                val json = modules.file(r.id, "data.json")?.readText()
                ok("text/javascript", ByteArrayInputStream(dataScript(json).toByteArray()))
            }
            is Route.Source -> {
                val js = modules.file(r.id, "module.js")?.readText()
                ok("text/javascript", ByteArrayInputStream(moduleScript(js).toByteArray()))
            }
            is Route.Inbox -> ok("text/javascript", ByteArrayInputStream(inboxScript(modules.messages(r.id)).toByteArray()))
            is Route.Web -> kitAsk(method, headers) {
                val web = this.web ?: return@kitAsk ModuleWeb.Answer(false, "", NO_WEB, false, false)
                // A bridge that throws is answered, so the request never fails without a reply.
                try {
                    web.ask(r.id, r.target, r.method, r.headers, r.body, r.stand)
                } catch (t: Throwable) {
                    ModuleWeb.Answer(false, "", "The site didn't answer. Check the glasses' internet and try again.", false, false)
                }
            }
            is Route.Listen -> kitAsk(method, headers) {
                voiceAsked { it.listen(r.id) }
            }
            is Route.Say -> kitAsk(method, headers) {
                voiceAsked { it.say(r.id, r.words) }
            }
            is Route.Sound -> kitAsk(method, headers) {
                voiceAsked { it.sound(r.id, r.name) }
            }
            is Route.Snapshot ->
                if (method != "GET") {
                    // This route needs no kit header, so a plain image load can fetch it.
                    answered(405, "Method Not Allowed", "text/plain", ByteArrayInputStream("".toByteArray()))
                } else {
                    // The module's own photo, by its id; anything that can't be produced is a 404.
                    val bytes = try { photos(r.id, r.photoId) } catch (t: Throwable) { null }
                    if (bytes != null) ok("image/jpeg", ByteArrayInputStream(bytes)) else missing()
                }
            is Route.Photo ->
                kitAsk(method, headers) {
                    voiceAsked { it.photo(r.id) }
                }
            is Route.Ask ->
                kitAsk(method, headers) {
                    voiceAsked { it.ask(r.id, r.question, r.photoId) }
                }
            is Route.Where ->
                kitAsk(method, headers) {
                    val loc = location ?: return@kitAsk ModuleWeb.Answer(false, "", "This module can't know where you are here.", false, false)
                    try {
                        loc.where(r.id)
                    } catch (t: Throwable) {
                        ModuleWeb.Answer(false, "", "No location from your iPhone. Open SeeLI on your iPhone and check Share my location is on (Glasses, then Modules).", false, false)
                    }
                }
            is Route.Remind ->
                kitAsk(method, headers) {
                    val rm = reminders ?: return@kitAsk ModuleWeb.Answer(false, "", NO_REMINDERS, false, false)
                    // A time that fails to parse is answered with a correction, never a crash.
                    val at = r.at?.toLongOrNull()
                    if (at == null) {
                        ModuleWeb.Answer(false, "", "A reminder needs a time still to come, within 30 days.", false, false)
                    } else {
                        try {
                            rm.add(r.id, at, r.words)
                        } catch (t: Throwable) {
                            ModuleWeb.Answer(false, "", "That reminder couldn't be kept on the glasses. Try again.", false, false)
                        }
                    }
                }
            is Route.Unremind ->
                kitAsk(method, headers) {
                    val rm = reminders ?: return@kitAsk ModuleWeb.Answer(false, "", NO_REMINDERS, false, false)
                    // A call with no id gets the same answer as an unknown id.
                    val reminderId = r.reminderId ?: return@kitAsk ModuleReminders.noSuch()
                    try {
                        rm.cancel(r.id, reminderId)
                    } catch (t: Throwable) {
                        ModuleReminders.noSuch()
                    }
                }
            is Route.Problem ->
                kitAsk(method, headers) {
                    // Blank words are dropped; a handler that throws still leaves the module its answer.
                    val words = r.words?.takeIf { it.isNotBlank() }
                    // Blank or missing words are not reported, but the module is still answered
                    // ok.
                    if (words != null) try { onProblem(r.id, words) } catch (t: Throwable) { }
                    ModuleWeb.Answer(true, "", "", false, false)
                }
            is Route.RemoteShow ->
                kitAsk(method, headers) {
                    val pick = remote ?: return@kitAsk ModuleWeb.Answer(false, "", NO_REMOTE, true, false)
                    try { pick(r.id, r.values) } catch (t: Throwable) { ModuleWeb.Answer(false, "", NO_REMOTE, true, false) }
                }
            is Route.Card ->
                kitAsk(method, headers) {
                    // Only the module on screen may send a card, and no more than CARDS_A_SECOND a second.
                    if (shown == r.id && cardTaken(r.id)) {
                        try { onCard(r.id, ModuleStore.cardLine(r.words)) } catch (t: Throwable) { }
                    }
                    // The reply is the same whether the card was shown or dropped, so a module
                    // can't tell the two apart.
                    ModuleWeb.Answer(true, "", "", false, false)
                }
            Route.Missing -> missing()
            Route.Refused -> answered(403, "Forbidden", "text/plain", ByteArrayInputStream("".toByteArray()))
        }
    }

    // A bridge call: GET only, and only with the kit header (matched case-insensitively).
    private fun kitAsk(
        method: String,
        headers: Map<String, String>,
        ask: () -> ModuleWeb.Answer,
    ): WebResourceResponse {
        // The method is checked first, so a non-GET call gets 405 even without the header.
        if (method != "GET") return answered(405, "Method Not Allowed", "text/plain", ByteArrayInputStream("".toByteArray()))
        // Only the header's presence counts; its value is never read.
        return if (headers.keys.any { it.equals(KIT_HEADER, ignoreCase = true) }) {
            ok("application/json", ByteArrayInputStream(ask().json().toByteArray()))
        } else {
            answered(403, "Forbidden", "text/plain", ByteArrayInputStream("".toByteArray()))
        }
    }

    // @Synchronized: requests arrive on WebView's worker threads, and the check-then-add must not let two slip under the cap.
    @Synchronized
    private fun cardTaken(id: String): Boolean {
        val nowMs = now()
        // A different module starts with an empty window, so cards from the previous one don't
        // count against it.
        if (cardsOf != id) {
            cardsOf = id
            cardTimes.clear()
        }
        // This is a sliding one-second window. With CARDS_A_SECOND = 4, cards at 0, 100, 200 and
        // 300 ms are taken and one at 400 is refused. At 1000 ms the entry from 0 expires and
        // frees one slot. Refused cards are never recorded, so they don't lengthen the wait.
        while (cardTimes.isNotEmpty() && nowMs - cardTimes.first() >= SECOND_MS) cardTimes.removeFirst()
        val inside = cardTimes.size < CARDS_A_SECOND
        if (inside) cardTimes.addLast(nowMs)
        return inside
    }

    // A voice bridge call; a missing voice or a throw is answered instead of hanging the page.
    private fun voiceAsked(ask: (ModuleVoice) -> ModuleWeb.Answer): ModuleWeb.Answer {
        val v = voice ?: return ModuleWeb.Answer(false, "", NO_VOICE, false, false)
        return try {
            ask(v)
        } catch (t: Throwable) {
            ModuleWeb.Answer(false, "", "SeeLI didn't answer in time. Try again.", false, false)
        }
    }

    private fun ok(
        mime: String,
        body: InputStream,
    ): WebResourceResponse = answered(200, "OK", mime, body)

    private fun missing(): WebResourceResponse = answered(404, "Not Found", "text/plain", ByteArrayInputStream("".toByteArray()))

    private fun answered(
        status: Int,
        reason: String,
        mime: String,
        body: InputStream,
    ): WebResourceResponse =
        WebResourceResponse(
            mime,
            "utf-8",
            status,
            reason,
            // Every response loads under this — including the module's own page.
            mapOf("Content-Security-Policy" to POLICY),
            body,
        )

    // What routeOf makes of one URL. Every request path maps to exactly one of these.
    sealed class Route {
        object Refused : Route() // 403

        object Missing : Route() // 404

        data class Asset(val path: String, val mime: String) : Route() // bytes from the APK

        data class Kept(val id: String, val name: String, val mime: String) : Route() // bytes from that module's own folder

        object Look : Route() // the chosen look, minted as a script

        data class Data(val id: String) : Route() // this module's data file, read fresh

        data class Source(val id: String) : Route() // this module's program, read fresh

        data class Inbox(val id: String) : Route() // window.KIT_INBOX — this module's messages

        data class Web(val id: String, val target: String?, val method: String? = null, val headers: String? = null, val body: String? = null, val stand: String? = null) : Route()

        data class Listen(val id: String) : Route()

        data class Say(val id: String, val words: String?) : Route()

        data class Photo(val id: String) : Route()

        data class Snapshot(val id: String, val photoId: String) : Route()

        data class Ask(val id: String, val question: String?, val photoId: String?) : Route()

        data class Where(val id: String) : Route()

        data class Remind(val id: String, val at: String?, val words: String?) : Route()

        data class Unremind(val id: String, val reminderId: String?) : Route()

        data class Problem(val id: String, val words: String?) : Route()

        data class Card(val id: String, val words: String?) : Route()

        data class Sound(val id: String, val name: String?) : Route()

        data class RemoteShow(val id: String, val values: String?) : Route()
    }

    companion object {
        private const val TAG = "ModuleLens"

        /** Most cards a module may send in one second. */
        const val CARDS_A_SECOND = 4

        private const val SECOND_MS = 1000L

        /** How long a wipe may run before it is ended anyway. */
        const val WIPE_MOST_MS = 5000L

        /** How long the wipe page runs once it has loaded. */
        const val WIPE_MS = 1000L

        const val NO_REMINDERS = "This module can't set reminders here."
        const val NO_REMOTE = "This module can't show a remote here."
        const val NO_SUCH_REMINDER = "This module has no reminder by that id."
        const val NO_VOICE = "This module can't listen or speak here."
        const val NO_WEB = "This module can't reach websites here."

        /** The fixed host suffix; each module's origin is `<id>.module.local`. */
        const val HOST_SUFFIX = ".module.local"

        /**
         * The one fixed policy every response is served under: nothing off the origin, no frames, no forms.
         */
        const val POLICY =
            "default-src 'none'; connect-src 'self'; script-src 'self'; " +
                "worker-src blob:; style-src 'self' 'unsafe-inline'; img-src 'self' data:; " +
                "font-src 'self'; frame-src 'none'; base-uri 'none'; " +
                "form-action 'none'"

        /**
         * The header a bridge request must carry.
         */
        const val KIT_HEADER = "X-SeeLI-Kit"

        /** A color a look may pass on: `#rrggbb`. */
        private val COLOR = Regex("^#[0-9A-Fa-f]{6}$")

        /**
         * Pick a look's font, hints font and colors into one script. The picked JSON is quoted
         * and parsed on the page, so nothing from the look is spliced into code. Colors that are
         * not `#rrggbb` are left out.
         */
        fun lookScript(lookJson: String?): String {
            // An empty or unparsable look gives a null look, so KIT_LOOK becomes `{}`.
            val look = try { JSONObject(lookJson ?: "") } catch (t: Throwable) { null }
            val design = look?.optJSONObject("design")
            val picked = JSONObject()
            design?.optString("font")?.takeIf(String::isNotEmpty)?.let { picked.put("font", it) }
            design?.optJSONObject("parts")?.optJSONObject("hints")?.optString("font")?.takeIf(String::isNotEmpty)?.let { picked.put("hintsFont", it) }
            design?.optJSONObject("colors")?.let { colors ->
                val tints = JSONObject()
                for (key in COLOR_NAMES) {
                    // optString gives "" for a missing key, which fails the pattern and is left
                    // out.
                    colors.optString(key).takeIf(COLOR::matches)?.let { tints.put(key, it) }
                }
                // A `colors` object with no valid entry still yields an empty `colors` object.
                picked.put("colors", tints)
            }
            return "window.KIT_LOOK = JSON.parse(" + JSONObject.quote(picked.toString()) + ");"
        }

        private val COLOR_NAMES = listOf("text", "glow", "warm", "you", "tools")

        /**
         * This module's own program, handed to the page as a quoted string (empty when it kept no module.js),
         * so it is parsed on the page and never spliced into code.
         */
        fun moduleScript(moduleJs: String?): String =
            "window.KIT_MODULE = JSON.parse(" + JSONObject.quote(JSONObject.quote(moduleJs ?: "")) + ");"

        /**
         * This module's own data file, as a script. A file that is not a JSON object or array gives `{}`.
         */
        fun dataScript(dataJson: String?): String {
            val json = dataJson?.takeIf {
                try {
                    // A bare string, number or null is not taken as data and falls back to `{}`.
                    JSONTokener(it).nextValue().let { value -> value is JSONObject || value is JSONArray }
                } catch (t: Throwable) {
                    false
                }
            }
            return "window.KIT_DATA = JSON.parse(" + JSONObject.quote(json ?: "{}") + ");"
        }

        /** The module's messages as a script; JSONObject quotes them, so no message can break out of the string. */
        fun inboxScript(messages: List<ModuleStore.Message>): String =
            "window.KIT_INBOX = JSON.parse(" + JSONObject.quote(messagesJson(messages)) + ");"

        /** The one place messages are spelled — inbox.js and the live push both use it. */
        private fun messagesJson(messages: List<ModuleStore.Message>): String {
            val arr = JSONArray()
            messages.forEach { arr.put(JSONObject().put("id", it.id).put("text", it.text).put("at", it.at)) }
            return arr.toString()
        }

        fun addressOf(id: String): String = "https://$id$HOST_SUFFIX/index.html"

        fun wipeAddressOf(id: String, stays: Boolean): String =
            "https://$id$HOST_SUFFIX/wipe.html" + (if (stays) "?stays=1" else "")

        /**
         * The route table. Only https URLs on the open module's own host and default port are routed;
         * everything else is refused, and an unlisted path is missing.
         */
        fun routeOf(url: Uri, openId: String?): Route {
            // Port -1 means the URL gives no explicit port. Even an explicit :443 is refused. The
            // host must match `<openId>.module.local` exactly.
            if (openId == null || url.scheme != "https" || url.host != openId + HOST_SUFFIX || url.port != -1) {
                return Route.Refused
            }
            val path = (url.path ?: "").trimStart('/').ifEmpty { "index.html" }
            return when {
                // Assets are read from the module/ folder of the APK under the same name.
                path == "index.html" || path == "kit.js" || path == "kit.css" -> Route.Asset("module/$path", mimeOf(path))
                path == "wipe.html" || path == "wipe.js" -> Route.Asset("module/$path", mimeOf(path))
                // The pattern allows only one lowercase name under fonts/, so a path can't climb
                // out of the lens/ asset folder.
                FONT.matches(path) -> Route.Asset("lens/$path", "font/woff2")
                path == "look.js" -> Route.Look
                path == "data.js" -> Route.Data(openId)
                path == "module-source.js" -> Route.Source(openId)
                path == "inbox.js" -> Route.Inbox(openId)
                path == "web" ->
                    Route.Web(
                        openId,
                        url.getQueryParameter("u"),
                        url.getQueryParameter("m"),
                        url.getQueryParameter("h"),
                        url.getQueryParameter("b"),
                        url.getQueryParameter("k"),
                    )
                path == "listen" -> Route.Listen(openId)
                path == "say" -> Route.Say(openId, url.getQueryParameter("w"))
                path == "sound" -> Route.Sound(openId, url.getQueryParameter("n"))
                path == "photo" -> Route.Photo(openId)
                // `photo` is matched exactly above, so only photo/p<digits>.jpg reaches here. For
                // example, photo/p12.jpg gives photoId p12.
                SNAPSHOT.matches(path) -> Route.Snapshot(openId, SNAPSHOT.find(path)!!.groupValues[1])
                path == "ask" -> Route.Ask(openId, url.getQueryParameter("q"), url.getQueryParameter("p"))
                path == "where" -> Route.Where(openId)
                path == "remind" -> Route.Remind(openId, url.getQueryParameter("at"), url.getQueryParameter("w"))
                path == "unremind" -> Route.Unremind(openId, url.getQueryParameter("id"))
                path == "problem" -> Route.Problem(openId, url.getQueryParameter("w"))
                path == "remote-show" -> Route.RemoteShow(openId, url.getQueryParameter("v"))
                path == "card" -> Route.Card(openId, url.getQueryParameter("w"))
                // This is the only file served straight from the module's folder.
                path == "module.css" -> Route.Kept(openId, path, mimeOf(path))
                else -> Route.Missing
            }
        }

        /**
         * The file extension alone picks the type. For example, kit.css is text/css.
         */
        private fun mimeOf(path: String): String =
            when (path.substringAfterLast('.')) {
                "html" -> "text/html"
                "css" -> "text/css"
                "js" -> "text/javascript"
                else -> "application/octet-stream"
            }

        // The gestures a page may be handed.
        val GESTURES = setOf("tap", "up", "down", "forward", "back")

        // Font files baked into the APK under lens/fonts/.
        private val FONT = Regex("^fonts/[a-z0-9-]+\\.woff2$")

        /** A photo's path: p, then one to nine digits. */
        private val SNAPSHOT = Regex("^photo/(p[0-9]{1,9})\\.jpg$")
    }
}
