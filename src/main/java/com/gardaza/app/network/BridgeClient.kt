package com.gardaza.app.network

import android.content.Context
import android.util.Log
import com.gardaza.app.network.remote.DirectLine
import com.gardaza.app.network.remote.RemoteFirstDial
import com.gardaza.app.network.remote.WayBackStore
import com.gardaza.app.network.remote.WebRtcPeerPort
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * The WebSocket link to the Mac's bridge. Each dial gets its own [DialListener] with a new
 * [connectionEpoch]; a lost line is redialled with backoff, and a redial that finds a line
 * the Mac knew sends `reconnect` with the clientId and reconnect token from its welcome.
 * Callbacks reach [listener] on OkHttp's threads.
 */
class BridgeClient(
    val listener: BridgeListener,
    /** Where the way back to the Mac is kept; without it none is kept. */
    private val context: Context? = null,
) {
    // ── State that DialListener reads and writes ──
    val connectionEpoch = AtomicInteger(0)
    val lines = AtomicInteger(0)
    val reconnecting = AtomicBoolean(false)
    @Volatile var dialing = false
    @Volatile var welcomed = false
    @Volatile var connected = false
    @Volatile var wasConnected = false
    @Volatile var overDirectLine = false
    @Volatile var saidLockRefused = false
    @Volatile var deadLinesInARow = 0
    @Volatile var macAwayInARow = 0
    @Volatile var deskRestsUntil = 0L
    @Volatile var reconnectAttempt = 0
    @Volatile var clientId: String? = null
    @Volatile var reconnectToken: String? = null
    @Volatile var reconnectAnswerPending = false
    @Volatile var welcomesSinceReconnect = 0

    // What the Mac said it makes, from the welcome's features.
    @Volatile var makesShortVersions = false
    @Volatile var makesModules = false
    @Volatile var makesModuleMessages = false
    @Volatile var makesModuleDelete = false
    @Volatile var makesModuleVoice = false
    @Volatile var makesModuleAsk = false
    @Volatile var makesModuleLocation = false
    @Volatile var makesModuleProblem = false
    @Volatile var makesModuleKeys = false
    @Volatile var makesModuleRemote = false
    @Volatile var makesHomeAddress = false
    @Volatile var makesLensControls = false

    /** The Mac's address, `wss://host:port/ws`. */
    @Volatile var serverUrl = ""
        private set
    @Volatile private var token = ""
    /** The Mac's certificate pin; empty when none was given. */
    @Volatile var macPin = ""
        private set

    /** A line dialled with a pin talks only to the Mac's own certificate. */
    val lineLocked: Boolean get() = MacPin.isPin(macPin)

    /** The way back to the Mac, kept for this pairing. */
    internal var wayBack: WayBackStore? = null
    /** The engine under the direct line, made once the way back is first dialled. */
    private val peers by lazy { WebRtcPeerPort(context!!) }

    private val base = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private var client = base
    private var socket: WebSocket? = null
    /** Whether a line should be kept up. */
    @Volatile private var wanted = false
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "BridgeClient").apply { isDaemon = true } }
    private var redial: ScheduledFuture<*>? = null

    /** Dials the Mac at [url] with [token], trusting only the certificate with [pin]. */
    @Synchronized
    fun connect(url: String, token: String, pin: String) {
        serverUrl = url
        this.token = token
        macPin = pin
        client = MacPin.forMac(base, pin)
        wayBack = context?.let { WayBackStore(it, token) }
        wanted = true
        reconnectAttempt = 0
        dial()
    }

    /** Ends the line; nothing is redialled until the next [connect]. */
    @Synchronized
    fun disconnect() {
        wanted = false
        connectionEpoch.incrementAndGet()  // the line's callbacks are stale from here
        redial?.cancel(false)
        reconnecting.set(false)
        socket?.close(1000, "Client closing")
        socket = null
        dialing = false
        connected = false
    }

    /** The network is back: dials at once when no line is up or being dialled. */
    @Synchronized
    fun reconnectNow() {
        if (!wanted || connected || dialing) return
        redial?.cancel(false)
        reconnectAttempt = 0
        dial()
    }

    /** Sends [json] on the open line; false when there is none. */
    fun send(json: JSONObject): Boolean =
        socket?.takeIf { connected }?.send(json.toString()) ?: false

    fun logConnection(message: String) {
        Log.i(TAG, message)
    }

    /**
     * Redials after the line of [epoch] ended: at once when [quick], otherwise after a delay
     * that doubles with each attempt. [reachedNoHost] tells the listener no host answered.
     */
    @Synchronized
    fun scheduleReconnect(epoch: Int, quick: Boolean, reachedNoHost: Boolean = false) {
        if (!wanted || epoch != connectionEpoch.get()) return
        reconnecting.set(true)
        val delay = if (quick) 0L else delayMs(reconnectAttempt)
        listener.onReconnecting(++reconnectAttempt, reachedNoHost)
        logConnection("Redialling in ${delay}ms (attempt $reconnectAttempt)")
        redial?.cancel(false)
        redial = timer.schedule({ redialFor(epoch) }, delay, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun redialFor(epoch: Int) {
        if (wanted && epoch == connectionEpoch.get()) dial()
    }

    private fun dial() {
        val epoch = connectionEpoch.incrementAndGet()
        socket?.cancel()
        dialing = true
        connected = false
        val request = Request.Builder()
            .url(serverUrl)
            .header("Sec-WebSocket-Protocol", "$SUBPROTOCOL_PREFIX$token")
            .build()
        val out = DialListener(epoch, this)
        // With a way back kept, the direct line is dialled first, and home when it can't open.
        val way = wayBack?.usable()
        socket = if (way == null) client.newWebSocket(request, out)
        else RemoteFirstDial(request, { client.newWebSocket(request, it) },
            { DirectLine(way, token, emptyList(), base, peers, it) }, out,
            onRefused = { wayBack?.markRefused() }, onDeadLine = { deadLinesInARow++ },
            onMacOffline = { macAwayInARow++ }).also { it.start() }
    }

    companion object {
        private const val TAG = "BridgeClient"
        private const val SUBPROTOCOL_PREFIX = "gardaza-auth."

        /** A message type as the Mac writes them, safe to log. */
        val KIND = Regex("^[a-z][a-z0-9_]{0,39}$")

        /** 1 s, doubling with each attempt, at most 30 s. */
        fun delayMs(attempt: Int): Long = minOf(30_000L, 1_000L shl minOf(attempt, 5))

        /** The exception's name and the first frame of our own code it passed through. */
        fun whereItFailed(e: Throwable): String {
            val frame = e.stackTrace.firstOrNull { it.className.startsWith("com.gardaza") }
            return "${e.javaClass.simpleName} at " +
                (frame?.let { "${it.fileName}:${it.lineNumber} ${it.methodName}" } ?: "?")
        }

        /** The addresses and port in the welcome's "home" object, or null without any. */
        fun homeIn(home: JSONObject?): Pair<List<String>, Int>? {
            val arr = home?.optJSONArray("addresses") ?: return null
            val port = home.optInt("port", 0)
            val addresses = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
            return if (addresses.isEmpty() || port !in 1..65535) null else addresses to port
        }
    }
}
