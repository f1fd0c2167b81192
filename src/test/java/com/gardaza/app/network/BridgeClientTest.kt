/*
 * Connects one BridgeClient to `mac` with its address, token and pin, and waits until the welcome
 * has set a reconnect token. It then makes `mac` drop the line and reads the reconnect message the
 * client sends. That message must carry the client id and token from before the drop, and
 * afterwards the client must count as connected again. The listener does nothing except count down
 * one latch on the first connect and one on the reconnect.
 */
package com.gardaza.app.network

import com.gardaza.app.model.DisplayConfig
import com.gardaza.mac.MacStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Mac closes the line, the glasses redial and send their reconnect with the token. */
@RunWith(RobolectricTestRunner::class)
class BridgeClientTest {
    /**
     * Not started here. start() in the test starts it and gives back the address that connect
     * takes.
     */
    private val mac = MacStandIn()
    private val connected = CountDownLatch(1)
    private val reconnected = CountDownLatch(1)
    private val bridge = BridgeClient(object : BridgeListener {
        override fun onConnected() = connected.countDown()
        // Counts down whatever busy state or buffer the reconnect reports.
        override fun onReconnected(isBusy: Boolean, streamBuffer: String, contextUsed: Int?, contextLimit: Int?) =
            reconnected.countDown()
        override fun onDisconnected() {}
        override fun onError(message: String) {}
        override fun onSessionList(sessions: List<SessionSummaryData>) {}
        override fun onSessionResumed(sessionId: String, summary: String) {}
        override fun onSessionHistory(messages: List<HistoryMessageData>) {}
        override fun onCheckpointList(checkpoints: List<CheckpointData>) {}
        override fun onUndoResult(success: Boolean, mode: String, filesChanged: Int, error: String) {}
        override fun onLinksUpdate(links: List<ExtractedLinkData>) {}
        override fun onToolUse(tool: String, input: String) {}
        override fun onToolProgress(tool: String, elapsed: Double) {}
        override fun onTextDelta(text: String) {}
        override fun onResult(text: String, sessionId: String, cost: Double?, turns: Int?, inputTokens: Int?,
            outputTokens: Int?, contextUsed: Int?, contextLimit: Int?) {}
        override fun onTranscript(text: String) {}
        override fun onTokenUpdate(tokens: Int) {}
        override fun onTtsStart() {}
        override fun onTtsAudio(audioData: ByteArray) {}
        override fun onTtsEnd() {}
        override fun onTtsStatus(up: Boolean) {}
        override fun onMcpStatus(servers: List<McpServerData>) {}
        override fun onClaudeConfigUpdate(model: String, cwd: String, cwdBookmarks: List<String>, effort: String) {}
        override fun onConfigUpdate(displayConfig: DisplayConfig, rawJson: String) {}
        override fun onAutoUpdateChanged(enabled: Boolean) {}
        override fun onQuickPhotoChanged(enabled: Boolean, prompt: String) {}
    })

    /**
     * The client is disconnected first, then the server is shut down.
     */
    @After fun stop() { bridge.disconnect(); mac.shutdown() }

    @Test fun redialsAfterTheMacClosesAndSendsItsReconnect() {
        bridge.connect(mac.start(), mac.token, mac.pin)
        // The test allows up to 10 s for the first connect.
        assertTrue("connected", connected.await(10, TimeUnit.SECONDS))
        val deadline = System.currentTimeMillis() + 5_000
        // The token can arrive after onConnected, so the test polls every 20 ms for up to 5 s.
        while (bridge.reconnectToken == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Both values are read before the line drops, so the reconnect can be compared with them.
        val clientId = bridge.clientId
        val token = bridge.reconnectToken
        assertNotNull("welcomed with a reconnect token", token)

        mac.closeLine()
        // The reconnect must reach `mac` within 10,000 ms.
        val reconnect = mac.await("reconnect", 10_000)
        assertNotNull("reconnect sent", reconnect)
        assertEquals(clientId, reconnect!!.getString("clientId"))
        assertEquals(token, reconnect.getString("reconnectToken"))
        assertTrue("the Mac answered reconnected", reconnected.await(5, TimeUnit.SECONDS))
        // After the reconnected answer, the client reports itself connected again.
        assertTrue(bridge.connected)
    }
}
