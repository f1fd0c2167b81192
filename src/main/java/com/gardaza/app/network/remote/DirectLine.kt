/*
 * Opens a direct peer-to-peer line. It joins a signalling desk over a WebSocket and, once
 * admitted, builds a peer from the ICE servers the desk supplies. Offer, answer and candidates
 * pass through the desk, and the line then authenticates over the data channel. Every state change
 * runs on one single-thread scheduler through on() and later(), so most fields are touched from
 * that thread only. The line moves DIALLING, ADMITTED, OPEN, ENDED; end() is the single exit,
 * reports once, stops the scheduler and closes the peer aside.
 */
package com.gardaza.app.network.remote

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class DirectLine(
    private val way: RemoteDetails,
    private val key: String,
    private val features: List<String>,
    private val http: OkHttpClient,
    private val peers: PeerPort,
    private val events: Events,
    private val timing: Timing = Timing(),
) : DialableLine {

    /**
     * deskAnswerMs bounds the wait for an admit, lineDeadlineMs bounds the whole dial until the
     * line opens, and disconnectedGraceMs is how long the peer may stay disconnected before the
     * line is dropped.
     */
    data class Timing(
        val deskAnswerMs: Long = 8_000,
        val lineDeadlineMs: Long = 15_000,
        val disconnectedGraceMs: Long = 5_000,
    )

    interface Events {
        fun onAdmitted()
        fun onOpen()
        fun onMessage(text: String)
        /**
         * homeInstead is true for endings before the line opened: a drop, no peer engine, the far
         * end offline or the desk lost while dialling. deadLine is true only when drop ends an
         * admitted line that never opened.
         */
        fun onEnded(code: Int, reason: String, homeInstead: Boolean, deadLine: Boolean)
        /**
         * Default does nothing; it is called just before the line ends on a mac_offline message.
         */
        fun onMacOffline() {}
    }

    private enum class State { DIALLING, ADMITTED, OPEN, ENDED }

    /**
     * The single thread serialises every callback and timer, and end() shuts it down.
     */
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Volatile because isOpen, send and stage() read these from caller threads.
     */
    @Volatile private var state = State.DIALLING

    @Volatile private var stage = "joining the desk"
    override fun stage(): String = stage
    val isOpen: Boolean
        get() = state == State.OPEN

    private var desk: WebSocket? = null
    private var peer: Peer? = null

    /**
     * remoteSet gates candidate delivery, answerTaken lets only one answer through, and
     * earlyCandidates holds candidates that arrived before the answer was set.
     */
    private var remoteSet = false
    private var answerTaken = false
    private val earlyCandidates = ArrayList<Pair<String, String?>>()

    private val decoder = FrameDecoder()
    /**
     * outbox is touched only on the executor; queuedBytes counts bytes accepted by send and not
     * yet written, and any thread may read it.
     */
    private val outbox = ArrayDeque<Pair<String, Long>>()
    private val queuedBytes = AtomicLong()

    private var deskTimer: ScheduledFuture<*>? = null
    private var lineTimer: ScheduledFuture<*>? = null
    private var graceTimer: ScheduledFuture<*>? = null

    private fun on(task: () -> Unit) {
        try {
            exec.execute { guarded(task) }
        } catch (_: RejectedExecutionException) {
            // The executor is shut down once the line has ended; late events are ignored.
        }
    }

    /**
     * Timers that fire after the line has ended do nothing.
     */
    private fun later(ms: Long, task: () -> Unit): ScheduledFuture<*> =
        exec.schedule(Runnable { guarded { if (state != State.ENDED) task() } }, ms, TimeUnit.MILLISECONDS)

    /**
     * Any exception inside a callback or timer is logged and turns into a drop, so one failure
     * ends the line instead of leaving it half built.
     */
    private fun guarded(task: () -> Unit) {
        try {
            task()
        } catch (e: Exception) {
            Log.e(TAG, "direct line: ${e.message}", e)
            drop()
        }
    }

    override fun start() = on { dial() }

    override fun send(text: String): Boolean {
        if (state != State.OPEN) return false
        val size = text.utf8Size()

        // Example: with 15 MiB queued, a 2 MiB message passes the 16 MiB cap, so the line ends
        // with 1001 and false is returned. Bytes are reserved before queueing, so concurrent
        // senders see them.
        if (queuedBytes.get() + size > MAX_QUEUE_BYTES) {
            on { end(1001, "", false) }
            return false
        }
        queuedBytes.addAndGet(size)
        on {
            // If the line stopped being open before this task ran, the reserved bytes are given
            // back.
            if (state == State.OPEN) outbox.addLast(text to size)
            else queuedBytes.addAndGet(-size)
            flush()
        }
        return true
    }

    override fun queueSize(): Long = queuedBytes.get()

    override fun close(code: Int, reason: String?) = on { end(1000, "", false) }

    /**
     * Two deadlines start: the desk must admit within deskAnswerMs, and the line must open within
     * lineDeadlineMs.
     */
    private fun dial() {
        if (!peers.available()) { end(1006, "", true); return }
        deskTimer = later(timing.deskAnswerMs) { if (state == State.DIALLING) drop() }
        lineTimer = later(timing.lineDeadlineMs) { if (state != State.OPEN) drop() }

        desk = http.newWebSocket(
            Request.Builder().url(way.deskSocketUrl()).build(),
            object : WebSocketListener() {
                override fun onOpen(w: WebSocket, r: Response) = on {
                    // A socket that opens after the line ended, or that is no longer the current
                    // desk, is closed unused.
                    if (state == State.ENDED || desk !== w) { w.close(1000, "done"); return@on }
                    w.send(JSONObject().put("type", "join").put("ticket", way.ticket).toString())
                }

                override fun onMessage(w: WebSocket, text: String) = on {
                    if (desk === w) fromDesk(text)
                }

                // The close is answered here on the socket's own thread; the state change then
                // goes through the executor.
                override fun onClosing(w: WebSocket, code: Int, reason: String) {
                    w.close(1000, null)
                    on { if (desk === w) deskGone(code) }
                }

                override fun onFailure(w: WebSocket, t: Throwable, r: Response?) =
                    on { if (desk === w) deskGone(null) }
            },
        )
    }

    private fun fromDesk(text: String) {
        if (state == State.ENDED) return
        // Text that is not JSON is ignored.
        val m = try { JSONObject(text) } catch (_: Exception) { return }
        when (m.opt("type")) {
            "admit" -> admitted(m.optJSONArray("iceServers"))
            "deny" -> end(4001, "not a paired device", false)
            "mac_offline" -> {
                events.onMacOffline()
                end(1006, "", true)
            }
            "answer" -> answer(m.opt("sdp"))
            "candidate" -> {
                val c = m.opt("candidate") as? String ?: return
                val mid = m.opt("mid") as? String ?: return
                if (c.startsWith("candidate:")) macCandidate(c, mid)
            }
        }
    }

    /**
     * A 4001 close means the device was refused. Other losses end the line only while dialling,
     * because after admission the peer can go on without the desk, still bounded by the line
     * deadline.
     */
    private fun deskGone(code: Int?) {
        if (state == State.ENDED) return
        desk = null
        when (code) {
            4001 -> end(4001, "not a paired device", false)
            else -> if (state == State.DIALLING) end(1006, "", true)
        }
    }

    private fun hangUpDesk() {
        desk?.close(1000, "done")
        desk = null
    }

    private fun admitted(iceArr: JSONArray?) {
        // A repeated admit has no effect. Only the desk timer is cancelled; the line deadline
        // keeps running.
        if (state != State.DIALLING) return
        state = State.ADMITTED
        stage = "admitted, making the peer"
        deskTimer?.cancel(false)
        events.onAdmitted()

        val p = peers.create(iceServersOf(iceArr), object : PeerEvents {
            override fun onLocalCandidate(candidate: String, mid: String?) = on {
                // Empty candidates are skipped. The "a=" prefix is removed before sending, and a
                // missing mid is sent as "0".
                if (state == State.ENDED || candidate.isEmpty()) return@on

                desk?.send(
                    JSONObject().put("type", "candidate")
                        .put("candidate", candidate.removePrefix("a="))
                        .put("mid", mid ?: "0").toString(),
                )
            }

            override fun onConnectionState(state: PeerState) = on {
                if (this@DirectLine.state == State.ENDED) return@on
                when (state) {
                    PeerState.FAILED, PeerState.CLOSED -> drop()
                    // Only one grace timer runs at a time. Example: a disconnect followed by a
                    // reconnect within 5 s cancels the drop.
                    PeerState.DISCONNECTED -> if (graceTimer == null) {
                        graceTimer = later(timing.disconnectedGraceMs) { drop() }
                    }
                    PeerState.CONNECTED -> { graceTimer?.cancel(false); graceTimer = null }
                }
            }

            override fun onChannelOpen() = on {
                if (state == State.ENDED) return@on

                stage = "channel open, waiting for remote_ok"
                // Authentication sends the key and features as framed binary data; the line opens
                // only when the far end replies Ok.
                for (frame in LineFraming.encode(LineControl.remoteAuth(key, features)))
                    peer?.send(frame)
            }

            override fun onChannelMessage(data: ByteArray, binary: Boolean) = on {
                // Only binary messages are decoded. Refused frames end the line with close codes
                // 1002, 1009 or 1007 by reason, and partial frames wait for more data.
                if (state == State.ENDED || !binary) return@on
                when (val r = decoder.push(data)) {
                    is FrameDecoder.Result.Message -> fromMac(r.text)
                    is FrameDecoder.Result.Refused -> when (r.reason) {
                        FrameDecoder.Reason.MALFORMED -> end(1002, "bad framing", false)
                        FrameDecoder.Reason.TOO_LARGE -> end(1009, "message too big", false)
                        FrameDecoder.Reason.NOT_UTF8 -> end(1007, "not UTF-8", false)
                    }
                    FrameDecoder.Result.Partial -> { }
                }
            }

            override fun onChannelClosed() = on { drop() }
            override fun onBufferedAmountChange() = on { flush() }
        })
        // A null peer means no engine could be made, which counts as a drop.
        if (p == null) { drop(); return }
        peer = p
        stage = "making the offer"
        // The offer is created, then set locally, and only after both succeed is it sent to the
        // desk. The peer !== p checks discard callbacks from a peer that has been replaced or
        // cleared.
        p.createOffer { sdp ->
            on {
                if (state == State.ENDED || peer !== p) return@on
                if (sdp == null) { drop(); return@on }
                stage = "setting the offer"
                p.setOffer(sdp) { ok ->
                    on {
                        if (state == State.ENDED || peer !== p) return@on
                        if (!ok) { drop(); return@on }
                        stage = "offer sent, waiting for the answer"
                        desk?.send(JSONObject().put("type", "offer").put("sdp", sdp).toString())
                    }
                }
            }
        }
    }

    private fun answer(sdpRaw: Any?) {
        val sdp = sdpRaw as? String ?: return
        // Only the first string answer is used, and only once a peer exists. Its certificate
        // fingerprint must match the paired one before it is applied.
        if (answerTaken) return
        val p = peer ?: return
        answerTaken = true
        if (!SdpFingerprint.matches(sdp, way.fingerprint)) {
            end(1006, "the Mac's certificate is not the paired one", false)
            return
        }
        stage = "setting the answer"
        p.setAnswer(sdp) { ok ->
            on {
                if (state == State.ENDED || peer !== p) return@on
                if (!ok) { drop(); return@on }
                stage = "answer set, connecting"
                remoteSet = true
                // Candidates held back are replayed in the order they arrived.
                for ((c, mid) in earlyCandidates) p.addCandidate(c, mid)
                earlyCandidates.clear()
            }
        }
    }

    // Candidates that arrive before the answer is set are held until it is.
    private fun macCandidate(candidate: String, mid: String?) {
        if (peer == null || !remoteSet) earlyCandidates.add(candidate to mid)
        else peer?.addCandidate(candidate, mid)
    }

    private fun fromMac(text: String) {
        when (val c = LineControl.of(text)) {
            // Ok upgrades an admitted line to open, stops the line deadline and hangs up the desk,
            // which is no longer needed.
            LineControl.Ok -> if (state == State.ADMITTED) {
                state = State.OPEN
                stage = "open"
                lineTimer?.cancel(false)
                hangUpDesk()
                events.onOpen()
                flush()
            }
            // Every ping is answered with a pong on the data channel.
            LineControl.Ping -> for (frame in LineFraming.encode("""{"type":"remote_pong"}"""))
                peer?.send(frame)
            LineControl.Pong -> { }
            is LineControl.Close -> end(c.code, c.reason, false)
            LineControl.Auth -> { }
            // Messages that are not control messages reach the caller only while the line is open.
            null -> if (state == State.OPEN) events.onMessage(text)
        }
    }

    private fun flush() {
        val p = peer ?: return
        // Writing stops once the peer's buffer is above 1 MiB and resumes on
        // onBufferedAmountChange. Because the check comes before each message, the buffer can go
        // past the mark by one message.
        while (
            state == State.OPEN &&
            outbox.isNotEmpty() &&
            p.bufferedAmount() <= LOW_WATER_BYTES
        ) {
            val (text, size) = outbox.removeFirst()
            queuedBytes.addAndGet(-size)
            for (frame in LineFraming.encode(text)) p.send(frame)
        }
    }

    /**
     * An open line that drops does not report homeInstead. A line that has not opened does, and it
     * is flagged as a dead line if it was already admitted.
     */
    private fun drop() {
        if (state == State.ENDED) return
        if (state == State.OPEN) {
            end(1006, "", false)
        } else {

            end(1006, "", true, deadLine = state == State.ADMITTED)
        }
    }

    private fun end(code: Int, reason: String, homeInstead: Boolean, deadLine: Boolean = false) {
        if (state == State.ENDED) return
        // State becomes ENDED first, so any callback during teardown returns early and a second
        // end() is ignored.
        state = State.ENDED
        stage = "ended"
        val p = peer
        peer = null
        try {
            deskTimer?.cancel(false)
            lineTimer?.cancel(false)
            graceTimer?.cancel(false)
            outbox.clear()
            queuedBytes.set(0)
            hangUpDesk()

        } finally {
            // The nested finally blocks make onEnded and the executor shutdown run even if cleanup
            // or the handler throws.
            try {
                events.onEnded(code, reason, homeInstead, deadLine)
            } finally {
                exec.shutdown()

                if (p != null) closeAside(p)
            }
        }
    }

    /**
     * The peer is closed on a daemon thread so the executor and callers never wait on it; a
     * failure there is only logged.
     */
    private fun closeAside(made: Peer) {
        val t = Thread(
            { try { made.close() } catch (e: Exception) {
                Log.e(TAG, "direct line: the engine failed to close: ${e.message}", e)
            } },
            "direct-line-close",
        )
        t.isDaemon = true
        t.start()
    }

    private companion object {
        const val TAG = "DirectLine"

        const val MAX_QUEUE_BYTES = 16L * 1024 * 1024

        const val LOW_WATER_BYTES = 1L * 1024 * 1024

        /**
         * The URL must use a stun, turn or turns scheme, a host of letters, digits, dots and
         * hyphens, an optional port of up to five digits and an optional udp or tcp transport.
         */
        private val ICE_URL = Regex("""^(?:stun|turn|turns):[A-Za-z0-9.-]{1,253}(?::\d{1,5})?(?:\?transport=(?:udp|tcp))?$""")
        /**
         * Secrets must be 1 to 512 printable ASCII characters with no spaces.
         */
        private val TURN_SECRET = Regex("""^[\x21-\x7e]{1,512}$""")

        private fun String.utf8Size(): Long = encodeToByteArray().size.toLong()

        /**
         * Validation is all or nothing: any bad entry gives an empty list. There may be 1 to 4
         * servers with 1 to 8 URLs each. Example: a server whose only URL is "turn:relay:3478" but
         * which has no username gives an empty list.
         */
        fun iceServersOf(arr: JSONArray?): List<IceServer> {
            if (arr == null || arr.length() !in 1..4) return emptyList()
            val out = ArrayList<IceServer>()
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: return emptyList()
                val urlsArr = e.optJSONArray("urls") ?: return emptyList()
                if (urlsArr.length() !in 1..8) return emptyList()
                val urls = ArrayList<String>()
                for (j in 0 until urlsArr.length()) {
                    val u = urlsArr.opt(j) as? String ?: return emptyList()
                    if (u.length > 256 || !ICE_URL.matches(u)) return emptyList()
                    urls.add(u)
                }
                val username = e.secretOf("username") ?: return emptyList()
                val credential = e.secretOf("credential") ?: return emptyList()
                if (urls.any { it.startsWith("turn:") || it.startsWith("turns:") } &&
                    (username.value == null || credential.value == null)
                ) return emptyList()
                out.add(IceServer(urls = urls, username = username.value, credential = credential.value))
            }
            return out
        }

        // An absent field gives an empty secret; a present but invalid one gives null.
        private fun JSONObject.secretOf(name: String): Secret? {
            if (!has(name)) return Secret(null)
            val v = opt(name) as? String ?: return null
            return if (v.matches(TURN_SECRET)) Secret(v) else null
        }

        /**
         * Wrapping the value lets null from secretOf mean invalid while Secret(null) means absent.
         */
        private class Secret(val value: String?)
    }
}
