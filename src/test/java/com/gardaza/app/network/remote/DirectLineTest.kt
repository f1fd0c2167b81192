package com.gardaza.app.network.remote

import com.gardaza.app.closeStarted
import com.gardaza.app.connectedTo
import com.gardaza.app.until
import com.gardaza.mac.MacStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The remote-first dial from the app, and the direct line's protocol with a desk and a peer. */
@RunWith(RobolectricTestRunner::class)
class DirectLineTest {
    /**
     * This is 32 colon-joined hex pairs, the shape of a SHA-256 fingerprint. Both the line and the
     * desk's answer get it, so they match unless `dial` is given another value.
     */
    private val fp = List(32) { "AB" }.joinToString(":")
    private val desk = MockWebServer()
    /**
     * Every dial in a test writes to this one queue, so a test must consume the events of one dial
     * before it asserts on the next.
     */
    private val heard = LinkedBlockingQueue<String>()
    private val peers = TestPeers()
    private val mac = MacStandIn()

    @After fun stop() { closeStarted(); desk.shutdown(); mac.shutdown() }

    @Test fun aKeptWayBackDialsRemoteFirstAndTheAppStillReachesTheMacAtHome() {
        mac.start()
        val activity = connectedTo(mac)
        mac.send(JSONObject().put("type", "remote_state").put("remote", JSONObject().put("desk", "wss://localhost")
            .put("room", "r1").put("ticket", "t1").put("fingerprint", fp)))
        // This waits until the `remote_state` from the Mac has become a usable way back in the
        // app.
        assertTrue(until { activity.bridge.wayBack?.usable() != null })

        mac.closeLine()
        assertNotNull("the redial reached home", mac.await("reconnect", 10_000))
        assertTrue(until { activity.bridge.connected })
        // Under Robolectric the WebRTC engine fails to load, so the redial goes home and not over
        // the direct line.
        assertTrue(ShadowLog.getLogsForTag("WebRtcPeerPort").any { it.msg.startsWith("the WebRTC engine could not load") })
        assertFalse(activity.bridge.overDirectLine)
        // After that fallback the way back is kept and not refused.
        assertNotNull("not refused", activity.bridge.wayBack?.usable())
    }

    @Test fun theLineJoinsAuthenticatesAndCarriesTextUntilTheMacCloses() {
        val line = join()
        // After admission, the first message on the channel is `remote_auth`, carrying the key
        // given to `DirectLine`.
        val auth = JSONObject(peers.sent.poll(5, TimeUnit.SECONDS)!!)
        assertEquals("remote_auth" to "key", auth.getString("type") to auth.getString("key"))
        // The ICE servers from the desk's admit message are the ones the peer is created with.
        assertEquals(listOf("stun:stun.test:3478"), peers.servers.single().urls)

        peers.fromMac("""{"type":"remote_ok"}""")
        assertEquals("open", next())
        // The non-ASCII text checks that framing and decoding round-trip UTF-8.
        assertTrue(line.send("""{"type":"prompt","text":"hé"}"""))
        assertEquals("""{"type":"prompt","text":"hé"}""", peers.sent.poll(5, TimeUnit.SECONDS))
        // The line answers the ping with a pong itself. The ping never reaches `onMessage`: the
        // next event heard is the `text_delta`.
        peers.fromMac("""{"type":"remote_ping"}""")
        assertEquals("""{"type":"remote_pong"}""", peers.sent.poll(5, TimeUnit.SECONDS))
        peers.fromMac("""{"type":"text_delta","text":"hi"}""")
        assertEquals("""{"type":"text_delta","text":"hi"}""", next())
        peers.fromMac("""{"type":"remote_close","code":4000,"reason":"bye"}""")
        // The code and reason from `remote_close` come through unchanged. Neither home nor dead is
        // set.
        assertEquals("ended 4000 bye home=false dead=false", next())
    }

    @Test fun theLineEndsOnARefusalABadCertificateBadFramesAndADeadPeer() {
        // The desk denies any ticket other than "t1", so the line ends with no "admitted" before
        // it.
        dial(ticket = "stranger").start()
        assertEquals("ended 4001 not a paired device home=false dead=false", next())

        // Only the fingerprint in the desk's answer differs from `fp`, so admission succeeds and
        // the certificate check then ends the line.
        dial(fingerprint = List(32) { "CD" }.joinToString(":")).start()
        assertEquals("admitted", next())
        assertEquals("ended 1006 the Mac's certificate is not the paired one home=false dead=false", next())

        join()
        peers.fromMac("""{"type":"remote_ok"}""")
        assertEquals("open", next())
        // This single-byte frame is one the decoder refuses, so the line ends as bad framing.
        peers.events.onChannelMessage(byteArrayOf(7), true)
        assertEquals("ended 1002 bad framing home=false dead=false", next())

        join()
        // If the channel closes with no `remote_close`, the reason is empty and both home and dead
        // are true.
        peers.events.onChannelClosed()
        assertEquals("ended 1006  home=true dead=true", next())
    }

    @Test fun withoutTheEngineTheLineAsksForHome() {
        // When the engine is unavailable, the line ends without being admitted and asks for home,
        // but the line is not dead.
        peers.available = false
        dial().start()
        assertEquals("ended 1006  home=true dead=false", next())
    }

    /**
     * A missing event yields null after 5 s, so the assertion fails instead of hanging.
     */
    private fun next() = heard.poll(5, TimeUnit.SECONDS)

    /** Dials a line and waits until the desk admitted it and the peer it made is in [peers]. */
    private fun join() = dial().also {
        // The queue is cleared first, so the wait below sees this line's own auth message.
        peers.sent.clear()
        it.start()
        assertEquals("admitted", next())
        assertTrue(until { peers.sent.isNotEmpty() })
    }

    /** A line to a desk that admits the ticket "t1" and answers every offer with [fingerprint]. */
    private fun dial(ticket: String = "t1", fingerprint: String = fp): DirectLine {
        // Each dial enqueues one upgrade response, and MockWebServer serves them in order, one per
        // connection.
        desk.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            // The mock desk answers a close from the line with code 1000.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = JSONObject(text)
                when (m.getString("type")) {
                    "join" -> webSocket.send(if (m.getString("ticket") != "t1") """{"type":"deny"}"""
                        else """{"type":"admit","iceServers":[{"urls":["stun:stun.test:3478"]}]}""")
                    "offer" -> webSocket.send(JSONObject().put("type", "answer")
                        .put("sdp", "v=0\r\na=fingerprint:sha-256 $fingerprint\r\n").toString())
                }
            }
        }))
        // The line always expects `fp`, while the desk answers with the `fingerprint` argument,
        // which is how the mismatch case is made.
        val way = RemoteDetails("ws://${desk.hostName}:${desk.port}", "r1", ticket, fp)
        return DirectLine(way, "key", emptyList(), OkHttpClient(), peers, object : DirectLine.Events {
            override fun onAdmitted() { heard += "admitted" }
            override fun onOpen() { heard += "open" }
            override fun onMessage(text: String) { heard += text }
            override fun onEnded(code: Int, reason: String, homeInstead: Boolean, deadLine: Boolean) {
                heard += "ended $code $reason home=$homeInstead dead=$deadLine"
            }
        })
    }

    /** A peer whose channel opens once the answer is set; what the line sends on it is decoded into [sent]. */
    private class TestPeers : PeerPort {
        var available = true
        /**
         * These are set in `create`, so `fromMac` and direct calls on `events` work only after the
         * line has made its peer.
         */
        lateinit var events: PeerEvents
        lateinit var servers: List<IceServer>
        val sent = LinkedBlockingQueue<String>()

        override fun available() = available
        override fun create(iceServers: List<IceServer>, events: PeerEvents): Peer {
            this.events = events
            servers = iceServers
            // There is one decoder per peer, so a message the line splits over several frames is
            // put back together before it is recorded.
            val decoder = FrameDecoder()
            return object : Peer {
                override fun createOffer(done: (String?) -> Unit) = done("v=0\r\n")
                override fun setOffer(sdp: String, done: (Boolean) -> Unit) = done(true)
                // The channel opens only after the answer is accepted, just as a real peer does
                // after negotiation.
                override fun setAnswer(sdp: String, done: (Boolean) -> Unit) { done(true); events.onChannelOpen() }
                override fun addCandidate(candidate: String, mid: String?) {}
                override fun send(data: ByteArray): Boolean {
                    (decoder.push(data) as? FrameDecoder.Result.Message)?.let { sent += it.text }
                    return true
                }
                override fun bufferedAmount() = 0L
                override fun close() {}
            }
        }

        fun fromMac(text: String) = LineFraming.encode(text).forEach { events.onChannelMessage(it, true) }
    }
}
