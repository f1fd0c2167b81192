/*
 * Drives MainActivity against a Mac that offers lens features, checking what the lens mirrors back
 * to the Mac and what the Mac can change on the glasses. Each test starts an activity with
 * connectedTo, sends the Mac's messages through mac.send, and waits with until for mac.received or
 * the activity's state to show the effect. Frames are read as JSON off mac.received, and a test
 * asserts on the last frame that matches. The look test also reaches into the WebView that a
 * chosen look adds, calling its client the way the WebView would.
 */
package com.gardaza.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.gardaza.app.controls.HintLine
import com.gardaza.app.lens.LookStore
import com.gardaza.mac.MacStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lens layer's WebView on [activity]'s screen, if a look draws there. */
private fun lensView(activity: MainActivity): WebView? {
    // Depth-first over the view tree. A WebView is returned as is, a ViewGroup yields the first
    // WebView found among its children in child order, and any other view yields null.
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // Starting at the window's decor view covers every view on the screen, so null means no look
    // has added a WebView.
    return find(activity.window.decorView)
}

@RunWith(RobolectricTestRunner::class)
class MacLensTest {
    /**
     * JUnit builds a new test object for each test, so each test gets its own started Mac, which
     * stop shuts down.
     */
    private val mac = MacStandIn(features = listOf("home_address.v1", "lens_controls.v1")).apply { start() }

    @After fun stop() { closeStarted(); mac.shutdown() }

    /**
     * A running count of lens_frame messages, compared before and after a step to show whether any
     * frame was sent.
     */
    private fun frames() = mac.received.count { it.optString("type") == "lens_frame" }

    @Test
    fun framesGoToTheMacWhileItWatchesAndNotAfter() {
        val activity = connectedTo(mac)

        mac.send(JSONObject().put("type", "lens_watch").put("on", true))
        mac.send(JSONObject().put("type", "text_delta").put("text", "Seen from the Mac."))
        // Watching has taken effect only once a frame carries the streamed text in its lines.
        assertTrue(until { mac.received.any { it.optString("type") == "lens_frame" &&
            it.getJSONObject("frame").getJSONArray("lines").toString().contains("Seen from the Mac.") } })
        val frame = mac.received.last { it.optString("type") == "lens_frame" }
        // The frame's hint text must match the hint line on the glasses, and its controls name
        // chat as the page in use.
        assertEquals(activity.text(R.id.gestureHints), frame.getJSONObject("frame").getJSONObject("hints").getString("text"))
        assertEquals("chat", frame.getJSONObject("controls").getString("on"))

        mac.send(JSONObject().put("type", "lens_watch").put("on", false))
        // Waits for the activity to take in the watch-off before counting, so a frame sent just
        // before it isn't taken for a late one.
        assertTrue(until { !activity.macLens.watching })
        // Baseline count: any frame sent from here on would raise it.
        val sent = frames()
        mac.send(JSONObject().put("type", "text_delta").put("text", " Not any more."))
        assertTrue(until { activity.terminal.lines().any { it.text.endsWith("Not any more.") } })
        // The line keeps its order: once a later message is at the Mac, no frame went before it.
        activity.send(JSONObject().put("type", "mark"))
        assertNotNull(mac.await("mark"))
        assertEquals(sent, frames())
    }

    @Test
    fun aFrameNamesTheScreenOnTheLensAndCarriesItsPartsAndReadings() {
        // A sticky broadcast is still delivered to receivers registered later, so the activity
        // started below reads level 30 of scale 60, which the frame reports as 50.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
            .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 30).putExtra(android.os.BatteryManager.EXTRA_SCALE, 60))
        val activity = connectedTo(mac)
        mac.send(JSONObject().put("type", "lens_watch").put("on", true))
        // Waits until a frame for screen passes has, then returns that last matching frame's frame
        // object, or null if none came in time.
        fun last(screen: String, has: (JSONObject) -> Boolean = { true }): JSONObject? {
            until { mac.received.any { it.optString("type") == "lens_frame" && it.getJSONObject("frame").getString("screen") == screen && has(it.getJSONObject("frame")) } }
            return mac.received.lastOrNull { it.optString("type") == "lens_frame" && it.getJSONObject("frame").getString("screen") == screen && has(it.getJSONObject("frame")) }?.getJSONObject("frame")
        }

        mac.send(JSONObject().put("type", "result").put("text", "Done.").put("sessionId", "s1").put("contextUsed", 1200).put("contextLimit", 200000))
        // The result carries contextUsed 1200 of a 200000 limit. The helper waits for a chat frame
        // whose context is set and reads used 1200 from it.
        val chat = last("chat") { !it.isNull("context") }!!
        assertEquals(1200, chat.getJSONObject("context").getInt("used"))
        assertEquals(50, chat.getJSONObject("battery").getInt("level"))

        // Back opens the settings page. Down, down, tap then moves into the lens section, whose
        // frame names screen menu with both settings and overlay at lens.
        activity.play("back")
        assertEquals("page", last("settingspage")!!.getJSONObject("settings").getString("at"))
        activity.play("down", "down", "tap")
        val section = last("menu")!!
        assertEquals("lens", section.getJSONObject("settings").getString("at"))
        assertEquals("lens", section.getJSONObject("overlay").getString("state"))

        // Two double taps and a left hold reach the modes screen, which lists two items. A further
        // double tap leaves it, and the Mac's permission request then brings up the approval
        // screen with promptKind permission.
        activity.play("doubleTap", "doubleTap", "left.hold")
        assertEquals(2, last("modes")!!.getJSONObject("modes").getJSONArray("items").length())
        activity.play("doubleTap")
        mac.send(JSONObject().put("type", "permission_request").put("requestId", "r1").put("toolName", "Bash").put("input", "ls"))
        assertEquals("permission", last("approval")!!.getJSONObject("overlay").getString("promptKind"))
    }

    @Test
    fun aLineWithoutAPinGetsRowsWithoutTheirLivePartsAndColoursAsCssWhateverTheLocale() {
        // The host already trusts the Mac, and the activity starts without its pin extra.
        mac.trustOnHost()
        val activity = connectedTo(mac) { removeExtra(MainActivity.EXTRA_PIN) }
        // German formats decimals with a comma. The old default is put back in finally, so later
        // tests in the same JVM keep their locale.
        val locale = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale.GERMANY)
        try {
            // #80444444 is an ARGB colour: alpha 0x80 is 128/255, about 0.502, and each 0x44
            // channel is 68. That gives rgba(68, 68, 68, 0.502), which must keep its dot even in
            // German.
            mac.send(JSONObject().put("type", "config_update").put("config", JSONObject().put("display", JSONObject()
                .put("elements", JSONObject().put("keyboardInput", JSONObject().put("backgroundColor", "#80444444"))))))
            mac.send(JSONObject().put("type", "lens_watch").put("on", true))
            activity.play("back")
            // Waits for a frame that has an overlay, which the back swipe opens.
            assertTrue(until { mac.received.any { it.optString("type") == "lens_frame" && !it.getJSONObject("frame").isNull("overlay") } })
            val frame = mac.received.last { it.optString("type") == "lens_frame" }.getJSONObject("frame")
            val rows = frame.getJSONObject("overlay").getJSONArray("rows")
            // The first overlay row is plain Chat.
            assertEquals("Chat", rows.getJSONObject(0).getString("text"))
            assertEquals("rgba(68, 68, 68, 0.502)", frame.getJSONObject("style").getJSONObject("colors").getString("keyboardBackground"))
        } finally {
            java.util.Locale.setDefault(locale)
        }
    }

    @Test
    fun aLookFromTheMacIsKeptChosenAndDrawnInTheLensLayer() {
        val activity = connectedTo(mac)
        // Before the Mac sends any look, the store holds only the app's own look, named Classic.
        assertEquals(listOf(LookStore.Look(MacLens.OWN, "Classic")), LookStore(activity).all())

        // The look's files come as name-to-text pairs. look.json asks for 7 message rows, which is
        // checked after choosing it.
        mac.send(JSONObject().put("type", "lens_look").put("lookId", "dusk").put("name", "Dusk").put("files", JSONObject()
            .put("look.json", """{"name":"Dusk","layout":"design","design":{"parts":{"message":{"rows":7}}}}""")
            .put("look.css", "body { color: #f90; }")))
        assertTrue(until { LookStore(activity).all().any { it.id == "dusk" && it.name == "Dusk" } })

        activity.macLens.choose("dusk")
        // Choosing a Mac look adds a WebView to the screen. It loads index.html on lens.local with
        // the look's id in the query.
        val view = lensView(activity)!!
        assertEquals("https://lens.local/index.html?look=dusk", shadowOf(view).lastLoadedUrl)
        assertEquals(7, activity.macLens.messageRows)
        val client = shadowOf(view).webViewClient
        // Calls the WebView client directly, as the WebView would. The page URL is answered with
        // content that mentions lens.render, and the look's CSS path returns the CSS exactly as
        // the Mac sent it.
        assertTrue(client.shouldInterceptRequest(view, get(view.url!!))!!.data.bufferedReader().readText().contains("lens.render"))
        val css = client.shouldInterceptRequest(view, get("https://lens.local/looks/dusk/look.css"))
        assertEquals("body { color: #f90; }", css!!.data.bufferedReader().readText())

        // Robolectric's WebView loads nothing, so the test reports the page as finished itself
        // before any text is said.
        client.onPageFinished(view, view.url)
        activity.say("Drawn by the look.")
        // Drawing goes through JavaScript guarded by window.lens, with the said text in the call.
        assertTrue(shadowOf(view).lastEvaluatedJavascript.startsWith("window.lens && lens.render("))
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("Drawn by the look."))

        // Going back to the own look removes the WebView, and the message rows return to 10.
        activity.macLens.choose(MacLens.OWN)
        assertEquals(null, lensView(activity))
        assertEquals(10, activity.macLens.messageRows)
    }

    @Test
    fun aChangeFromTheMacMovesAControlAndTheHintLineFollows() {
        val activity = connectedTo(mac)
        // By default the chat page's hint line shows holding left as opening Modes.
        assertTrue(activity.text(R.id.gestureHints).contains("Hold Left:Modes"))

        // Asks to move chat's openModes from a left hold to a right hold, tagged n 3.
        mac.send(JSONObject().put("type", "lens_controls").put("n", 3).put("change", JSONObject()
            .put("do", "move").put("page", "chat").put("action", "openModes").put("from", "left.hold").put("to", "right.hold")))

        assertTrue(until { mac.received.any { it.optString("type") == "lens_controls_result" } })
        // The answer repeats n 3, reports ok, and its controls are locked.
        val answer = mac.received.first { it.optString("type") == "lens_controls_result" }
        assertEquals(3, answer.getInt("n"))
        assertTrue(answer.getBoolean("ok"))
        assertTrue(answer.getJSONObject("controls").getBoolean("locked"))
        assertTrue(until { activity.text(R.id.gestureHints).contains("Hold Right:Modes") })
        // The hint line is rebuilt from the activity's current controls for the chat page, so it
        // equals HintLine.of on them, and the old left hold is gone.
        assertEquals(HintLine.of(activity.controls, "chat"), activity.text(R.id.gestureHints))
        assertFalse(activity.text(R.id.gestureHints).contains("Hold Left:Modes"))
    }

    /**
     * A bare GET for url, not for the main frame, with no headers and no gesture. This is enough
     * to call shouldInterceptRequest directly.
     */
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
