/*
 * Runs MainActivity against a local server `mac` that speaks the bridge protocol, and checks the
 * talk cycle from end to end. A tap starts listening, a tap turns the audio into words, and a tap
 * sends them. The tests also cover stopping, reconnecting mid-reply, dropping words, permission
 * and question prompts, speech playback and the quick photo. MicStandIn.hear sets what the
 * microphone hears: 0 gives silence. Tests that must act while a reply is still streaming use
 * larger paceMs values. `until` returns whether its condition came true, which is why most waits
 * sit inside assertTrue.
 */
package com.gardaza.app

import android.util.Base64
import android.view.View
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.model.MessageType
import com.gardaza.mac.MacStandIn
import com.gardaza.mac.MicStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class TalkTest {
    /**
     * Started and trusted before any activity connects. Each test gets its own instance.
     */
    private val mac = MacStandIn().apply { start(); trustOnHost() }

    /**
     * Started activities are closed first, then the server is shut down. The AudioRecord shadow's
     * source is static, so it is cleared here to keep one test's sound out of the next test.
     */
    @After fun stop() {
        closeStarted()
        mac.shutdown()
        ShadowAudioRecord.clearSource()
    }

    /** Listens for about [ms] of real time, then a tap ends it. */
    private fun MainActivity.say(ms: Long) {
        play("tap")
        // The first tap must switch to LISTENING at once, not after some wait.
        assertEquals(ControlsCatalog.LISTENING, moment)
        val end = System.currentTimeMillis() + ms
        // Here `until` is only used to let real time pass, so its result is ignored.
        until { System.currentTimeMillis() > end }
        play("tap")
    }

    @Test
    fun aTapListensATapWritesItDownAndARightTapSendsIt() {
        MicStandIn.hear(440)
        mac.paceMs = 200
        val activity = connectedTo(mac)

        activity.play("tap")
        // While listening, the mic status and the hint line change to the LISTENING moment's text.
        assertEquals(Talk.MIC_ON, activity.text(R.id.micStatus))
        assertEquals(ControlsCatalog.MOMENTS.first { it.id == ControlsCatalog.LISTENING }.says, activity.text(R.id.gestureHints))
        val end = System.currentTimeMillis() + 1_200
        until { System.currentTimeMillis() > end }
        activity.play("tap")

        // Turning audio into words finishes later, so the test waits for WORDS_WAITING.
        assertTrue(until { activity.moment == ControlsCatalog.WORDS_WAITING })
        val words = activity.text(R.id.keyboardInput)
        // The written-down words report the audio length with exactly one decimal digit, for
        // example "(1.2 seconds of audio)".
        assertTrue(words, Regex("\\([0-9]+\\.[0-9] seconds of audio\\)").matches(words))
        // In WORDS_WAITING, a third tap sends the words as the prompt.
        activity.play("tap")

        val prompt = mac.await("prompt")!!
        assertEquals(words, prompt.getString("text"))
        assertFalse(prompt.getBoolean("shortReplies"))
        assertEquals(ControlsCatalog.WORKING, activity.moment)
        assertTrue(until { activity.moment == null })
        // Text such as "(1.2 seconds of audio)" splits on spaces into four words: "(1.2",
        // "seconds", "of", "audio)". That is why the reply says 4 words.
        assertEquals("You asked about $words (4 words).", activity.terminal.lines().last { it.type == MessageType.ASSISTANT_TEXT }.text)
        // Once the reply is done, the input field is hidden again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.keyboardInput)!!.visibility)
    }

    @Test
    fun aDoubleTapStopsClaudeWhileItWorks() {
        mac.paceMs = 400
        val activity = connectedTo(mac)
        // talk.prompt sends text straight away without the microphone. The double tap then comes
        // during WORKING.
        activity.talk.prompt("Explain the whole build")
        activity.play("doubleTap")

        assertNotNull(mac.await("stop"))
        assertTrue(until { activity.moment == null })
        // During WORKING the double tap must stop the reply, not leave the activity.
        assertFalse(activity.isFinishing)
        // The full reply would be "You asked about Explain the whole build (4 words).", which is
        // 50 characters. Under 40 shows the stream was cut short.
        assertTrue(activity.terminal.lines().last { it.type == MessageType.ASSISTANT_TEXT }.text.length < 40)
    }

    @Test
    fun aLineLostWhileClaudeWorksComesBackWorkingWithTheTextItMissed() {
        // A slow pace keeps the reply streaming long enough to drop the line after the first text
        // arrives.
        mac.paceMs = 1_500
        val activity = connectedTo(mac)
        activity.talk.prompt("tell me more")
        assertTrue(until { activity.terminal.lines().any { it.type == MessageType.ASSISTANT_TEXT } })

        mac.closeLine()
        assertTrue(until { activity.terminal.lines().any { it.text == "Reconnected." } })
        // Right after the reconnect, the activity is back in WORKING, because the server was still
        // busy with the reply.
        assertEquals(ControlsCatalog.WORKING, activity.moment)
        assertTrue(until { activity.moment == null && activity.terminal.lines().any { it.type == MessageType.RESULT } })
        // The reply reads whole, once, across the line's loss.
        val reply = activity.terminal.lines().filter { it.type == MessageType.ASSISTANT_TEXT }.joinToString("") { it.text }
        assertEquals("You asked about tell me more (3 words).", reply)
    }

    @Test
    fun aLeftTapRecordsAgainAndASwipeDropsTheWords() {
        MicStandIn.hear(440)
        val activity = connectedTo(mac)
        // Records for about 300 ms, then waits for the words.
        activity.say(300)
        assertTrue(until { activity.moment == ControlsCatalog.WORDS_WAITING })

        // In WORDS_WAITING, a left tap starts a new recording instead of sending.
        activity.play("left.tap")
        assertEquals(ControlsCatalog.LISTENING, activity.moment)
        val end = System.currentTimeMillis() + 300
        until { System.currentTimeMillis() > end }
        activity.play("tap")
        assertTrue(until { activity.moment == ControlsCatalog.WORDS_WAITING })
        // "back" throws away the words that are waiting.
        activity.play("back")

        assertEquals(null, activity.moment)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.keyboardInput)!!.visibility)
        // Neither recording may reach the server as a prompt.
        assertTrue(mac.received.none { it.optString("type") == "prompt" })
    }

    @Test
    fun theMacsOwnTranscriptionWaitsTheSameWay() {
        MicStandIn.hear(440)
        val activity = connectedTo(mac)
        activity.play("tap")
        // A transcription_result from the server during LISTENING must land in the same
        // WORDS_WAITING state as the app's own transcription.
        mac.send(JSONObject().put("type", "transcription_result").put("text", "run the tests"))

        assertTrue(until { activity.moment == ControlsCatalog.WORDS_WAITING })
        assertEquals("run the tests", activity.text(R.id.keyboardInput))
        // The mic status is cleared once words are waiting.
        assertEquals("", activity.text(R.id.micStatus))
    }

    @Test
    fun silenceIsNoWordsAndSaysSo() {
        // Silence should produce no words, so transcribing it must end in an error line.
        MicStandIn.hear(0)
        val activity = connectedTo(mac)
        activity.say(200)

        assertTrue(until { activity.terminal.lines().any { it.type == MessageType.ERROR } })
        // The error line ends with the server's own message, and the moment goes back to null.
        assertTrue(activity.terminal.lines().last().text.endsWith("Server returned empty transcript"))
        assertEquals(null, activity.moment)
    }

    @Test
    fun aPermissionRequestAndAQuestionAreAnsweredWithTheirIds() {
        val activity = connectedTo(mac)
        // The request id "r1" must come back unchanged in the answer.
        mac.send(JSONObject().put("type", "permission_request").put("requestId", "r1").put("toolName", "Bash").put("input", "ls"))
        assertTrue(until { activity.page == ControlsCatalog.APPROVAL })
        assertEquals("Allow Bash: ls?", activity.text(R.id.settingsTitle))
        // Down and then tap must answer with allow set to false, after which the page returns to
        // CHAT.
        activity.play("down", "tap")

        val answer = mac.await("permission_response")!!
        assertEquals("r1", answer.getString("requestId"))
        assertFalse(answer.getBoolean("allow"))
        assertEquals(ControlsCatalog.CHAT, activity.page)

        mac.send(JSONObject().put("type", "ask_user_question").put("requestId", "q1").put("question", "Which file?")
            .put("options", JSONArray().put("a.kt").put("b.kt").put("c.kt")))
        assertTrue(until { activity.page == ControlsCatalog.APPROVAL })
        // Starting on the first option, down, down, up ends on index 1, so "b.kt" is the answer
        // sent.
        activity.play("down", "down", "up", "tap")
        val chosen = mac.await("question_response")!!
        assertEquals("q1", chosen.getString("requestId"))
        assertEquals("b.kt", chosen.getString("answer"))
    }

    @Test
    fun theMacsSpeechPlays() {
        val played = java.io.ByteArrayOutputStream()
        // Collects every byte written to any AudioTrack. It is synchronized because playback
        // writes from a thread other than the test's.
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> synchronized(played) { played.write(audio) } }
        connectedTo(mac)
        // 4,800 bytes in a repeating 0 to 99 pattern, so a byte that is dropped or moved would
        // fail the comparison.
        val speech = ByteArray(4_800) { (it % 100).toByte() }
        mac.send(JSONObject().put("type", "tts_start"))
        mac.send(JSONObject().put("type", "tts_audio").put("data", Base64.encodeToString(speech, Base64.NO_WRAP)))
        mac.send(JSONObject().put("type", "tts_end"))

        // The test waits until exactly as many bytes have played as were sent, then compares them
        // byte by byte.
        assertTrue(until { synchronized(played) { played.size() } == speech.size })
        assertTrue(speech.contentEquals(synchronized(played) { played.toByteArray() }))
    }

    @Test
    fun aTripleTapSendsAPhotoWithTheQuickPhotoPrompt() {
        // Rebuilds the server's config from its JSON text and adds quickPhoto, so the next config
        // the app receives carries the prompt.
        mac.config = JSONObject(mac.config.toString()).put("quickPhoto", JSONObject().put("enabled", true).put("prompt", "What is this part?"))
        val activity = connectedTo(mac)
        // The triple tap only counts once the prompt has reached the app, so the test waits for
        // it.
        assertTrue(until { activity.talk.photoPrompt == "What is this part?" })
        activity.play("tripleTap")

        val prompt = mac.await("prompt")!!
        assertEquals("What is this part?", prompt.getString("text"))
        val jpeg = Base64.decode(prompt.getString("image"), Base64.DEFAULT)
        // FF D8 are the first two bytes of any JPEG, so the image sent is a real JPEG.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        // Taking the photo must also send the CAMERA_LIGHTS broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "android.intent.action.CAMERA_LIGHTS" })
        assertTrue(until { activity.terminal.lines().any { it.text.contains("with a photo of ${jpeg.size} bytes") } })
    }
}
