package com.gardaza.app

import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.gardaza.app.model.MessageType
import com.gardaza.mac.MacStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper while the bridge's threads work, until [done] or five seconds. */
fun until(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** What [startAgainst] started, until [closeStarted]. */
private val started = mutableListOf<ActivityController<MainActivity>>()

/** MainActivity started as the Mac's "Set up my glasses" starts it, against [mac]; [more] adds to the intent. */
fun startAgainst(mac: MacStandIn, more: Intent.() -> Unit = {}): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_SERVER, mac.wsUrl)
        .putExtra(MainActivity.EXTRA_PIN, mac.pin)
        .putExtra(MainActivity.EXTRA_TOKEN, mac.token)
        .apply(more)
    return Robolectric.buildActivity(MainActivity::class.java, intent).also { started += it }.setup().get()
}

/** Closes what [startAgainst] started, so that no activity of an ended test goes on redialling its Mac into the next. */
fun closeStarted() {
    started.forEach { it.pause().stop().destroy() }
    started.clear()
}

/** [startAgainst], once the status line says it is connected. */
fun connectedTo(mac: MacStandIn, more: Intent.() -> Unit = {}): MainActivity =
    startAgainst(mac, more).also { a -> assertTrue(until { a.text(R.id.statusText) == "connected" }) }

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val mac = MacStandIn().apply { start() }

    @After fun stop() { closeStarted(); mac.shutdown() }

    @Test
    fun theStartConnectsToTheMacNamedInTheIntent() {
        val activity = startAgainst(mac)

        assertTrue(until { activity.text(R.id.statusText) == "connected" })
        assertTrue(until { activity.terminal.lines().any { it.text == "Connected to your Mac." } })
    }

    @Test
    fun theMacsReplyStreamsIntoTheTerminal() {
        val activity = connectedTo(mac)

        mac.send(JSONObject().put("type", "tool_use").put("tool", "Read").put("input", "README.md"))
        mac.send(JSONObject().put("type", "text_delta").put("text", "It **builds** "))
        mac.send(JSONObject().put("type", "text_delta").put("text", "with Maven."))
        mac.send(JSONObject().put("type", "result").put("text", "").put("sessionId", "s1").put("turns", 2))

        assertTrue(until { activity.terminal.lines().any { it.type == MessageType.RESULT } })
        val lines = activity.terminal.lines().map { it.type to it.text }
        assertTrue(lines.contains(MessageType.TOOL_USE to "Read: README.md"))
        assertTrue(lines.contains(MessageType.ASSISTANT_TEXT to "It **builds** with Maven."))
    }

    @Test
    fun theMacsDisplayConfigMovesAndColoursTheViews() {
        val activity = connectedTo(mac)

        // The status line moves into the hint line's row, on its right.
        val status = JSONObject().put("x", 480).put("y", 458).put("width", 150).put("height", 22)
            .put("colors", JSONObject().put("connected", "#FFAA00"))
        mac.send(JSONObject().put("type", "config_update").put("config", JSONObject().put("display", JSONObject().put("padding", 40)
            .put("elements", JSONObject().put("statusText", status).put("terminal", JSONObject().put("lineSpacing", 30))))))

        val view = activity.findViewById<TextView>(R.id.statusText)!!
        assertTrue(until { (view.layoutParams as FrameLayout.LayoutParams).leftMargin == 480 })
        assertEquals(458, (view.layoutParams as FrameLayout.LayoutParams).topMargin)
        assertEquals(0xFFFFAA00.toInt(), view.currentTextColor)
        val terminal = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.terminalRecycler)!!
        assertEquals(40, terminal.paddingTop)
        assertTrue(until { terminal.childCount > 0 })
        assertEquals(30, terminal.layoutManager!!.getBottomDecorationHeight(terminal.getChildAt(0)))
        // The hints are padded clear of it on the right.
        assertTrue(until { activity.findViewById<TextView>(R.id.gestureHints)!!.paddingRight > 0 })
    }
}
