package com.gardaza.app.network.remote

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * One WebSocket face over two ways to reach the Mac: home, and the direct line.
 *
 * The line is dialled first. Home is dialled when the line has been admitted
 * and has not opened by the end of a head start, or when the line ends and
 * asks for home instead. Whichever opens first is the socket in use; the other
 * is let go, and the listener given as [out] only ever sees this one socket.
 */
class RemoteFirstDial(
    private val request: Request,
    private val openHome: (WebSocketListener) -> WebSocket,
    openLine: (DirectLine.Events) -> DialableLine,
    private val out: WebSocketListener,
    /** The line ended with code 4001. Fires before [out] hears of the end. */
    private val onRefused: () -> Unit,
    /** The line reported that it ended as a dead line. */
    private val onDeadLine: () -> Unit,
    /** The line went silent and was given up on; receives the stage it was stuck at. */
    private val onLineStuck: (String) -> Unit = {},
    /** The line reported that the Mac is offline. */
    private val onMacOffline: () -> Unit = {},
    private val timing: Timing = Timing(),
) : WebSocket {

    // Defaults: home is dialled 3 s after admission, gets 5 s to open, and the line is given up on
    // 25 s after start.
    data class Timing(
        val headStartMs: Long = 3_000,
        val homeDeadlineMs: Long = 5_000,
        val lineGiveUpMs: Long = 25_000,
    )

    private val lock = Any()
    // One thread runs every timer task, one at a time.
    private val timers = Executors.newSingleThreadScheduledExecutor()

    private var home: WebSocket? = null

    /** The socket the channel is actually talking to; null until one opens. */
    private var inUse: Any? = null
    private var over = false
    private var lineOver = false
    private var homeDialled = false
    private var lineGivenUp = false
    private var homeLetGo = false
    private var lineClose: Pair<Int, String>? = null
    private var homeFailure: Pair<Throwable, Response?>? = null
    private var homeFailed = false

    private var headStart: ScheduledFuture<*>? = null
    private var homeDeadline: ScheduledFuture<*>? = null
    private var giveUp: ScheduledFuture<*>? = null

    private val line: DialableLine = openLine(object : DirectLine.Events {
        override fun onAdmitted() {
            // The head start runs until the line opens or the dial is over.
            synchronized(lock) {
                if (over || inUse != null) return
                headStart = timers.schedule(
                    { headStartOver() },
                    timing.headStartMs, TimeUnit.MILLISECONDS,
                )
            }
        }

        override fun onOpen() {
            // The winner is chosen under the lock; a line opening after home won, or after it was
            // given up on, is closed and never reported.
            val go = synchronized(lock) {
                if (over || inUse != null || lineGivenUp) false
                else {
                    inUse = line
                    cancelTimers()
                    letGoHome()
                    true
                }
            }
            if (!go) {
                line.close(1000, null)
                return
            }
            out.onOpen(this@RemoteFirstDial, lineResponse())
        }

        override fun onMessage(text: String) {
            val live = synchronized(lock) { inUse == line && !over }
            if (live) out.onMessage(this@RemoteFirstDial, text)
        }

        override fun onEnded(code: Int, reason: String, homeInstead: Boolean, deadLine: Boolean) {
            val silent = synchronized(lock) { lineGivenUp }
            // A line given up on has already been ended by lineSilent.
            if (silent) return
            if (deadLine) onDeadLine()
            lineEnded(code, reason, homeInstead)
        }

        override fun onMacOffline() {
            this@RemoteFirstDial.onMacOffline()
        }
    })

    private val homeListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val go = synchronized(lock) {
                // A home socket opening after being let go is closed, not adopted.
                if (over || inUse != null || homeLetGo) false
                else {
                    inUse = webSocket
                    cancelTimers()
                    true
                }
            }
            if (!go) {
                webSocket.close(1000, "let go")
                return
            }
            // Home takes everything from here; the line is closed.
            line.close(1000, null)
            out.onOpen(this@RemoteFirstDial, response)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val live = synchronized(lock) { inUse == webSocket && !over }
            if (live) out.onMessage(this@RemoteFirstDial, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the peer's close completes the close handshake, so onClosed follows.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            homeGone(webSocket) { out.onClosed(this@RemoteFirstDial, code, reason) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) {
                // Remembered so it can be reported if the line also ends without opening.
                if (!homeLetGo && inUse == null) homeFailure = t to response
            }
            homeGone(webSocket) { out.onFailure(this@RemoteFirstDial, t, response) }
        }
    }

    fun start() {
        synchronized(lock) {
            giveUp = timers.schedule({ lineSilent() }, timing.lineGiveUpMs, TimeUnit.MILLISECONDS)
        }
        line.start()
    }

    /** The line never opened before the give-up timer fired: report where it
     *  was stuck, close it, and end it as if it asked for home instead. */
    private fun lineSilent() {
        val stuckAt = synchronized(lock) {
            if (over || inUse != null || lineOver) return
            // From here on, the line's own end is ignored.
            lineGivenUp = true
            line.stage()
        }
        onLineStuck(stuckAt)
        line.close(1000, null)
        // Ending with homeInstead true sends the dial on to home.
        lineEnded(1006, "the line went silent", true)
    }

    private fun lineEnded(code: Int, reason: String, homeInstead: Boolean) {
        val wait: Boolean
        var withDeadline = false
        val onEnd: (() -> Unit)?
        synchronized(lock) {
            if (over) return
            when (inUse) {
                line -> {
                    // A refusal mid-session is still a refusal, reported before the close.
                    if (code == 4001) onRefused()
                    wait = false
                    onEnd = finish { out.onClosed(this@RemoteFirstDial, code, reason) }
                }
                null -> when {
                    code == 4001 -> {
                        // Refused: reported at once, before the failure.
                        wait = false
                        onRefused()
                        onEnd = neverOpened(4001, reason)
                    }
                    !homeInstead -> {
                        wait = false
                        onEnd = neverOpened(code, reason)
                    }
                    else -> {
                        lineOver = true
                        lineClose = code to reason
                        // With home already dialled, the outcome waits on home unless it has
                        // already failed, in which case the dial ends now.
                        if (homeDialled) {
                            wait = false
                            onEnd = if (homeFailed) homeFailedEnd() else null
                        } else {
                            // Home gets a deadline only if the line had been admitted.
                            wait = true
                            // headStart is set only by onAdmitted, so a line that ends before
                            // admission dials home with no deadline.
                            withDeadline = headStart != null
                            onEnd = null
                        }
                    }
                }
                else -> return // Home already speaks for this channel.
            }
        }
        // Reports and dialling run after the lock is released, so code in out never runs while the
        // lock is held here.
        onEnd?.invoke()
        if (wait) dialHome(withDeadline)
    }

    private fun headStartOver() {
        val go = synchronized(lock) { !over && inUse == null && !homeDialled }
        if (go) dialHome(deadline = true)
    }

    private fun dialHome(deadline: Boolean) {
        synchronized(lock) {
            // homeDialled is set under the lock before openHome runs, so the head-start timer and
            // lineEnded racing here dial home only once.
            if (over || homeDialled) return
            homeDialled = true
            if (deadline) homeDeadline = timers.schedule(
                { homeTooSlow() },
                timing.homeDeadlineMs, TimeUnit.MILLISECONDS,
            )
        }
        val t = openHome(homeListener)
        // openHome runs outside the lock; if the line opened or the dial ended meanwhile, the new
        // socket is cancelled instead of adopted.
        val dead = synchronized(lock) {
            home = t
            homeLetGo || over || inUse != null
        }
        // Let go while it was being opened: never adopted.
        if (dead) t.cancel()
    }

    /** Home did not open within its deadline. It is let go, and if the line
     *  has already ended, the dial ends as never opened with the line's close. */
    private fun homeTooSlow() {
        val onEnd = synchronized(lock) {
            if (over || inUse != null) return
            // Marks home as failed, so a later line end that asks for home ends the dial at once.
            homeFailed = true
            letGoHome()
            if (lineOver) {
                val at = lineClose ?: (1006 to "")
                neverOpened(at.first, at.second)
            } else null
        }
        onEnd?.invoke()
    }

    private fun homeGone(webSocket: WebSocket, report: () -> Unit) {
        val onEnd = synchronized(lock) {
            // A let-go home that is not in use ends silently.
            if (over || (homeLetGo && inUse != webSocket)) return
            when (inUse) {
                webSocket -> finish(report)
                null -> {
                    homeFailed = true
                    homeDeadline?.cancel(false)
                    // With the line still alive, home's failure waits; the line's later end
                    // reports it through homeFailedEnd.
                    if (lineOver) homeFailedEnd() else null
                }
                else -> return
            }
        }
        onEnd?.invoke()
    }

    /** Called under the lock once both ways are down: home's failure if one was recorded. */
    private fun homeFailedEnd(): () -> Unit {
        // homeFailure stays null when home only timed out, so the line's close is reported
        // instead.
        val f = homeFailure
        val lc = lineClose ?: (1006 to "")
        return if (f != null) {
            finish { out.onFailure(this@RemoteFirstDial, f.first, f.second) }
        } else {
            // No failure from home to report: end with the line's close.
            neverOpened(lc.first, lc.second)
        }
    }

    // Before anything opened, every end reaches out as onFailure carrying the code and reason in
    // DialNeverOpened.
    private fun neverOpened(code: Int, reason: String): () -> Unit =
        finish { out.onFailure(this@RemoteFirstDial, DialNeverOpened(code, reason), null) }

    private fun finish(report: () -> Unit): () -> Unit {
        // Marked over before the report is run, so the channel sees a finished face.
        over = true
        cancelTimers()
        // The socket in use is left alone here; its own end is what is being reported.
        if (inUse != home) letGoHome()
        timers.shutdown()
        return report
    }

    private fun letGoHome() {
        homeLetGo = true
        home?.cancel()
    }

    private fun cancelTimers() {
        // cancel(false) leaves an already running timer task uninterrupted; each task rechecks the
        // state under the lock.
        headStart?.cancel(false); homeDeadline?.cancel(false); giveUp?.cancel(false)
    }

    // The line has no HTTP upgrade of its own, so out gets a made-up 101 response.
    private fun lineResponse() =
        Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(101)
            .message("direct line").build()

    override fun request() = request
    override fun queueSize(): Long = synchronized(lock) {
        if (inUse == line) line.queueSize() else (inUse as? WebSocket)?.queueSize() ?: 0L
    }

    override fun send(text: String): Boolean {
        // Nothing is queued: before an open or after the end, send returns false.
        val o = synchronized(lock) { if (over) null else inUse } ?: return false
        return if (o == line) line.send(text) else (o as WebSocket).send(text)
    }

    // Binary frames are not carried.
    override fun send(bytes: ByteString): Boolean = false
    override fun close(code: Int, reason: String?): Boolean {
        val (toClose, report) = synchronized(lock) {
            if (over) return false
            // Nothing opened yet: the report stands in for the close.
            inUse to (if (inUse == null) neverOpened(code, reason.orEmpty()) else null)
        }
        if (toClose == null) {
            line.close(1000, null)
            report?.invoke()
        } else if (toClose == line) line.close(code, reason)
        else (toClose as WebSocket).close(code, reason)
        return true
    }

    /** The channel lets go: everything, both ways. */
    override fun cancel() {
        synchronized(lock) {
            if (over) return; over = true
            cancelTimers(); timers.shutdown()
            val h = home
            // over is set first, so neither socket's later end reaches out; cancel ends silently.
            if (inUse === h) h?.cancel() else letGoHome()
        }
        line.close(1000, null)
    }
}
