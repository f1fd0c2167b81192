package com.gardaza.app.lens

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * A WebView that draws the running look from the app's assets or from
 * received looks, and can switch to a live piece. Pages cannot leave the
 * lens host; if the renderer dies, [onGone] is called.
 */
class WebLens(
    context: Context,
    look: String,
    private val onGone: () -> Unit = {},
    private val onRead: (steps: Int) -> Unit = {},
) {
    private val looks = LookStore(context)
    val view: WebView = createView(context)
    private var ready = false
    private var waiting: String? = null
    private var lastSent: String? = null
    /** Whether a live piece is shown instead of a look. */
    @get:JvmName("isLive")
    var live = false
        private set
    /** Pictures and meshes received for the live piece; only the newest
     *  LIVE_PICTURES and LIVE_MESHES are kept. */
    private var livePictures = JSONObject()
    private var liveMeshes = JSONObject()
    /** A live frame held until the page loads. */
    private var waitingLive: JSONObject? = null

    // Initializers run in declaration order, so the view and live fields already exist when the
    // first look loads.
    init {
        useLook(look)
    }

    /** Loads the given look, dropping any live state. */
    fun useLook(look: String) {
        live = false
        waitingLive = null
        livePictures = JSONObject()
        liveMeshes = JSONObject()
        load("https://$HOST/index.html?look=$look")
    }

    private fun load(url: String) {
        ready = false
        // The frame last sent to the old page becomes the one pageReady replays on the new page.
        waiting = lastSent ?: waiting   // a frame shown mid-load must not vanish
        lastSent = null
        view.loadUrl(url)
    }

    /** Merges a live message's pictures and meshes and passes it to the live
     *  page, loading that page first if needed. Invalid JSON is ignored. */
    fun live(json: String) {
        val frame = runCatching { JSONObject(json) }.getOrNull() ?: return
        frame.optJSONObject("images")?.let { new ->
            new.keys().forEach { livePictures.put(it, new.get(it)) }
            keepNewest(livePictures, LIVE_PICTURES)
        }
        frame.optJSONObject("meshes")?.let { new ->
            new.keys().forEach { liveMeshes.put(it, new.get(it)) }
            keepNewest(liveMeshes, LIVE_MESHES)
        }
        // The first live message switches pages; its frame is held until the live page finishes
        // loading.
        if (!live) {
            live = true
            waitingLive = frame
            load("https://$HOST/index.html?live")
        } else if (ready) sendLive(frame)
        else waitingLive = frame
    }

    // With 15 kept pictures and a limit of 12, the first 3 keys go; at or under the limit nothing
    // is removed.
    private fun keepNewest(kept: JSONObject, most: Int) {
        // Keys come back in insertion order, so dropping from the front drops the oldest.
        kept.keys().asSequence().toList().take((kept.length() - most).coerceAtLeast(0)).forEach(kept::remove)
    }

    /** Leaves live mode by loading the given look. */
    fun endLive(look: String) {
        if (live) useLook(look)
    }

    private fun createView(context: Context): WebView = WebView(context).apply {
        setBackgroundColor(Color.BLACK)
        settings.javaScriptEnabled = true
        isFocusable = false
        // A look's console messages go to the log.
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                Log.i(TAG, "look ${message.messageLevel()}: ${message.message()} " +
                    "(${message.sourceId()}:${message.lineNumber()})")
                return true
            }
        }
        webViewClient = object : WebViewClient() {
            // Navigation off the lens host is not followed.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !isLens(request.url)

            // Files come only from received looks or the app's assets;
            // anything else off the lens host is refused.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val u = request.url
                // Returning null lets the WebView load data: and about: URLs itself instead of
                // refusing them.
                if (u.scheme == "data" || u.scheme == "about") return null
                if (!isLens(u)) return WebResourceResponse(
                    "text/plain", "utf-8", 403, "Forbidden", emptyMap(), "".byteInputStream())
                // An empty path, the host root, maps to index.html.
                val path = u.path.orEmpty().trimStart('/').ifEmpty { "index.html" }

                // looks/<look>/<file>: a file from a received look, if it exists.
                val received = Regex("""^looks/([^/]+)/([^/]+)$""").matchEntire(path)
                if (received != null) {
                    looks.receivedFile(received.groupValues[1], received.groupValues[2])
                        ?.let { return WebResourceResponse(mimeOf(path), "utf-8", it.inputStream()) }
                }

                return try {
                    WebResourceResponse(mimeOf(path), "utf-8",
                        context.assets.open("lens/$path"))
                } catch (e: Exception) {
                    // Missing files are logged and answered with 404.
                    Log.w(TAG, "the look asked for a missing file: $path")
                    WebResourceResponse(
                        "text/plain", "utf-8", 404, "Not Found", emptyMap(), "".byteInputStream())
                }
            }

            // The page's renderer died: hand over to SeeLI's own lens.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w(TAG, "the look's drawing stopped (crashed: ${detail.didCrash()}); " +
                    "SeeLI's own lens takes over")
                onGone()
                // True tells the WebView the app handled the loss, so the app process is not
                // killed with the renderer.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) = pageReady()
        }
    }

    fun show(frame: JSONObject) {
        val json = frame.toString()
        // Comparison is on serialized text, so a frame already queued for a loading page is
        // skipped too.
        if (json == lastSent || json == waiting) return   // nothing shown twice
        if (ready) {
            lastSent = json
            send(json)
        } else waiting = json
    }

    internal fun pageReady() {
        ready = true
        waiting?.let { lastSent = it; send(it) }
        waiting = null
        waitingLive?.let {
            // The held frame's images and meshes are replaced by the full merged sets, so the new
            // page gets every kept item.
            sendLive(it.put("images", livePictures).put("meshes", liveMeshes))
        }
        waitingLive = null
    }

    private fun send(json: String) {
        // Frames are dropped, not queued, while the view's current address is off the lens host.
        if (!isLens(Uri.parse(view.url.orEmpty()))) return
        // The guard makes the call a no-op until the page defines lens; its result goes to
        // readSteps.
        view.evaluateJavascript("window.lens && lens.render($json)") { said ->
            readSteps(said)?.let(onRead)
        }
    }

    private fun sendLive(frame: JSONObject) {
        if (!isLens(Uri.parse(view.url.orEmpty()))) return
        // quote turns the frame into a JavaScript string literal that the page parses back into an
        // object.
        view.evaluateJavascript(
            "window.lens && lens.live(JSON.parse(${JSONObject.quote(frame.toString())}))", null)
    }

    private fun isLens(u: Uri) = u.scheme == "https" && u.host == HOST

    fun destroy() = view.destroy()

    private fun mimeOf(path: String) = when (path.substringAfterLast('.')) {
        "html" -> "text/html"
        "js", "mjs" -> "text/javascript"
        "css" -> "text/css"
        "svg" -> "image/svg+xml"
        "png" -> "image/png"
        "woff2" -> "font/woff2"
        "json" -> "application/json"
        else -> "application/octet-stream"
    }

    companion object {
        private const val HOST = "lens.local"
        private const val TAG = "WebLens"
        /** How many live pictures and meshes are kept. */
        private const val LIVE_PICTURES = 12
        private const val LIVE_MESHES = 6

        /** Reads a non-negative `read.steps` value from a page's result; null otherwise. */
        fun readSteps(said: String?): Int? = runCatching {
            // A result of {"read":{"steps":3}} gives 3; a negative, missing or non-integer steps
            // gives null.
            JSONObject(said.orEmpty()).optJSONObject("read")?.opt("steps")
                ?.let { it as? Int }?.takeIf { it >= 0 }
        }.getOrNull()
    }
}
