/*
 * Exercises MainActivity's modules against a Mac that offers the module features and is trusted on
 * the host. Each test starts the activity in start, after AndroidKeyStoreStandIn is installed, and
 * waits for the module_versions message the glasses send on start. Module work reaches the Mac as
 * messages, which are read back with sent. Calls that block until the wearer or the Mac answers
 * run on their own thread, through answered or an executor, while the main thread keeps playing
 * gestures.
 */
package com.gardaza.app

import android.app.AlarmManager
import android.net.Uri
import android.os.Looper
import android.view.View
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.lens.ModuleLens
import com.gardaza.app.modules.ModuleAbilities
import com.gardaza.app.modules.ModuleKeys
import com.gardaza.app.modules.ModuleLocation
import com.gardaza.app.modules.ModuleVoice
import com.gardaza.app.modules.ModuleWeb
import com.gardaza.host.Touches
import com.gardaza.keystore.AndroidKeyStoreStandIn
import com.gardaza.mac.MacStandIn
import com.gardaza.mac.MicStandIn
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Modules through MainActivity's own joins, against the Mac stand-in. No module id passes the
 * store's hidden HOST_SAFE_ID, so no module is kept or opened: that refusal is the result shown here.
 */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    /**
     * Offers modules, module keys, location, voice and the remote, and is trusted on the host
     * before any activity starts.
     */
    private val mac = MacStandIn(
        features = listOf("modules.v1", "module_keys.v1", "module_location.v1", "module_voice.v1", "module_remote.v1"))
        .apply { start(); trustOnHost() }
    private lateinit var activity: MainActivity
    /**
     * The one module id every test uses.
     */
    private val id = "tmr4x9ke"

    @Before fun start() {
        // The keystore install has to be in place before the activity starts.
        AndroidKeyStoreStandIn.install()
        activity = startAgainst(mac)
        // Starting is not enough: each test goes on only after the glasses have sent
        // module_versions.
        assertNotNull(sent("module_versions"))
    }

    @After fun stop() {
        closeStarted()
        mac.shutdown()
        // Drops any audio source a test set through MicStandIn, so the next test's mic starts with
        // none.
        ShadowAudioRecord.clearSource()
    }

    /** The first message of [type] the glasses sent, once it came. */
    private fun sent(type: String): JSONObject? {
        var found: JSONObject? = null
        // Searches mac.received under its lock, since messages are added to it while the test
        // reads. found keeps the match that ended the wait, and stays null if none came.
        until { found = synchronized(mac.received) { mac.received.firstOrNull { it.optString("type") == type } }; found != null }
        return found
    }

    /** Runs [call] off the main thread, as WebView's threads call the bridges, until it answers. */
    private fun <T> answered(call: () -> T): T {
        // Each call gets a fresh single thread. future.get rethrows what call threw, wrapped in an
        // ExecutionException.
        val future: Future<T> = Executors.newSingleThreadExecutor().submit(call)
        assertTrue(until { future.isDone })
        return future.get()
    }

    @Test
    fun aModuleFromTheMacIsRefusedByTheStoreAndSoIsItsKey() {
        // A one-file module from the Mac. Its refusal shows as a terminal line naming the module,
        // and the store stays empty.
        mac.send(JSONObject().put("type", "module_files").put("moduleId", id).put("name", "Timer").put("version", 1)
            .put("files", JSONObject().put("module.js", "kit.say('Time is up')")))
        assertTrue(until { activity.terminal.lines().any { it.text == "Your glasses couldn't keep the module Timer." } })
        assertEquals(emptyList<Any>(), activity.modules.store.all())

        // The key for that module is answered with module_key_kept, which echoes n 7, is not ok,
        // and gives reason NOT_ASKED.
        mac.send(JSONObject().put("type", "module_key").put("n", 7).put("moduleId", id)
            .put("site", "api.example.com").put("key", "sk-live-12345678"))
        val kept = sent("module_key_kept")!!
        assertEquals(7, kept.getInt("n"))
        assertFalse(kept.getBoolean("ok"))
        assertEquals(ModuleKeys.NOT_ASKED, kept.getString("reason"))
    }

    @Test
    fun theShelfMakesANewModuleByTalkingToClaudeOnItsChatPage() {
        // Holding left and then tapping opens the shelf, whose single row offers a new module;
        // shelfFrame counts that one row.
        Touches.play(activity, "left.hold")
        Touches.play(activity, "tap")
        assertEquals(MainModules.SHELF, activity.text(R.id.settingsTitle))
        assertEquals(listOf(MainModules.NEW), activity.overlayRows())
        assertEquals(1, activity.modules.shelfFrame().getInt("count"))

        // Tapping the new row opens the module chat page, with its first words as the only row.
        Touches.play(activity, "tap")
        assertEquals(ControlsCatalog.MODULE_CHAT, activity.page)
        assertEquals("[ A NEW MODULE ]", activity.text(R.id.settingsTitle))
        assertEquals(listOf(MainModules.FIRST_WORDS), activity.overlayRows())
        // The mic hears a 440 tone. The first tap starts listening, 600 ms of wall-clock time
        // pass, and the next tap stops it, leaving words waiting.
        MicStandIn.hear(440)
        Touches.play(activity, "tap")
        assertEquals(ControlsCatalog.LISTENING, activity.moment)
        val end = System.currentTimeMillis() + 600
        until { System.currentTimeMillis() > end }
        Touches.play(activity, "tap")
        assertTrue(until { activity.moment == ControlsCatalog.WORDS_WAITING })
        Touches.play(activity, "right.tap")
        // A right tap sends the words to the Mac under the chat's module id. The overlay then
        // shows them after > and follows them with the Mac's reply.
        val words = sent("module_say")!!
        assertEquals(activity.modules.chatId, words.getString("moduleId"))
        assertTrue(until { activity.overlayRows().size == 2 })
        assertEquals(listOf("> ${words.getString("text")}", "You asked about ${words.getString("text")}."), activity.overlayRows())
        // A hold ends with the NOT_YET row.
        Touches.play(activity, "hold")
        assertEquals(MainModules.NOT_YET, activity.overlayRows().last())

        // Each double tap goes back one page: from the module chat to the shelf, then from the
        // shelf to the chat, where the overlay is hidden.
        Touches.play(activity, "doubleTap")
        assertEquals(ControlsCatalog.SHELF, activity.page)
        Touches.play(activity, "doubleTap")
        assertEquals(ControlsCatalog.CHAT, activity.page)
        assertFalse(activity.findViewById<View>(R.id.settingsOverlay)!!.isShown)
    }

    @Test
    fun everyKitBridgeIsRefusedWhileNoModuleOpensAndTheClassesBehindThemAnswer() {
        val modules = activity.modules
        // No module opens, so every kit path gets 403, even with the kit header. The path is the
        // failure message.
        assertFalse(modules.lens.open(id))
        for (path in listOf("index.html", "kit.js", "web?u=https%3A%2F%2Fexample.com%2F", "listen", "say?w=Hi",
            "sound?n=beep", "photo", "photo/p1.jpg", "ask?q=Why", "where", "remind?at=1&w=Hi", "unremind?id=r1",
            "problem?w=Oops", "remote-show?v=%7B%7D", "card?w=Hi")) {
            val answer = modules.lens.answer(Uri.parse("https://$id.module.local/$path"), "GET", mapOf(ModuleLens.KIT_HEADER to "1"))
            assertEquals(path, 403, answer!!.statusCode)
        }

        // Called directly and off the main thread, the classes behind the bridges still answer.
        // Voice reaches the Mac as module_speak, web and location give their reasons, and the
        // remote reaches the Mac as module_remote_show with minutes 5.
        assertTrue(answered { modules.voice.say(id, "Time is up") }.ok)
        assertEquals("Time is up", sent("module_speak")!!.getString("text"))
        assertEquals(ModuleWeb.NOT_AN_ADDRESS, answered { modules.web.get(id, "https://example.com/") }.reason)
        assertEquals(ModuleLocation.NOT_ON_LENS, answered { modules.location.where(id) }.reason)
        assertTrue(activity.remoteShowFor(id, "{\"minutes\":5}").ok)
        assertEquals(5, sent("module_remote_show")!!.getJSONObject("values").getInt("minutes"))

        // A Mac whose welcome no longer names voice and the remote: the module is answered at once.
        mac.send(JSONObject().put("type", "welcome").put("clientId", "again").put("features", JSONArray().put("modules.v1")))
        // Waits until the bridge has taken in the new welcome before calling again.
        assertTrue(until { !activity.bridge.makesModuleVoice })
        assertEquals(ModuleVoice.NOT_HERE, answered { modules.voice.say(id, "Time is up") }.reason)
        assertEquals(ModuleLens.NO_REMOTE, activity.remoteShowFor(id, "{\"minutes\":5}").reason)
    }

    @Test
    fun aModuleThatListensIsAnsweredWhenNoWordsComeAndHearsAtMostItsTime() {
        val voice = activity.modules.voice
        // Silence, heard for HEAR_MOST_MS, is written down as nothing; then a swipe drops the listening.
        MicStandIn.hear(0)
        // Each listen follows a tapGiven for the same id. It runs on its own thread because it
        // blocks until listening ends.
        voice.tapGiven(id)
        val silent = Executors.newSingleThreadExecutor().submit<ModuleWeb.Answer> { voice.listen(id) }
        assertTrue(until { activity.moment == ControlsCatalog.LISTENING })
        // Advancing the main looper's clock by HEAR_MOST_MS runs what was posted for that time, so
        // the limit passes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ModuleVoice.HEAR_MOST_MS))
        assertTrue(until { silent.isDone })
        assertEquals(Talk.NOTHING_HEARD, silent.get().reason)

        voice.tapGiven(id)
        val dropped = Executors.newSingleThreadExecutor().submit<ModuleWeb.Answer> { voice.listen(id) }
        assertTrue(until { activity.moment == ControlsCatalog.LISTENING })
        // A forward swipe while listening ends the wait the same way, with NOTHING_HEARD.
        Touches.play(activity, "forward")
        assertTrue(until { dropped.isDone })
        assertEquals(Talk.NOTHING_HEARD, dropped.get().reason)
    }

    @Test
    fun aModuleAsksTheWearerOnTheApprovalPageBeforeItMayAskClaude() {
        // ask blocks until the wearer answers, so it runs on another thread while the test plays
        // gestures on the approval page.
        val asked = Executors.newSingleThreadExecutor().submit<ModuleWeb.Answer> { activity.modules.voice.ask(id, "What time is it?", null) }
        assertTrue(until { activity.page == ControlsCatalog.APPROVAL })
        assertEquals("Let this module ask Claude?", activity.text(R.id.settingsTitle))
        assertEquals(listOf(ModuleAbilities.ALLOW, MainModules.DENY), activity.overlayRows())
        Touches.play(activity, "tap")
        assertTrue(until { asked.isDone })
        // The store keeps no answer for a module id its hidden HOST_SAFE_ID refuses, so a yes doesn't count.
        assertEquals(ModuleAbilities.NOT_KEPT, asked.get().reason)
        // After the tap the page goes back to the chat.
        assertEquals(ControlsCatalog.CHAT, activity.page)

        val again = Executors.newSingleThreadExecutor().submit<ModuleWeb.Answer> { activity.modules.voice.ask(id, "And now?", null) }
        assertTrue(until { activity.page == ControlsCatalog.APPROVAL })
        // A double tap leaves the page without an answer, which ask reports as notAnswered for ask
        // Claude.
        Touches.play(activity, "doubleTap")
        assertTrue(until { again.isDone })
        assertEquals(ModuleAbilities.notAnswered("ask Claude"), again.get().reason)
        // Left unanswered, it is not asked again while the module stays open.
        assertEquals(ModuleAbilities.notAnswered("ask Claude"), answered { activity.modules.voice.ask(id, "Now?", null) }.reason)
        assertEquals(ControlsCatalog.CHAT, activity.page)
    }

    @Test
    fun aDueReminderWaitsOutTalkingThenIsTheReminderMomentUntilATap() {
        // Due 100 ms from now. The alarm manager then holds an alarm for exactly that time.
        val at = System.currentTimeMillis() + 100
        assertTrue(activity.modules.reminders.add(id, at, "Stand up and stretch").ok)
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(at, alarm.triggerAtMs)

        // Silence on the mic and a tap put the glasses in the listening moment before the reminder
        // fires.
        MicStandIn.hear(0)
        Touches.play(activity, "tap")
        // Waits in real time past the 100 ms due time, then fires the alarm and runs the main
        // looper.
        Thread.sleep(150)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // The due reminder waits, so the moment is still listening.
        assertEquals(ControlsCatalog.LISTENING, activity.moment)
        // Only after the forward swipe ends the listening does the reminder moment show, with the
        // module's text after A module:.
        Touches.play(activity, "forward")
        assertTrue(until { activity.moment == ControlsCatalog.REMINDER })
        assertEquals(MainModules.REMINDER, activity.text(R.id.settingsTitle))
        assertEquals(listOf("A module: Stand up and stretch"), activity.overlayRows())

        // A tap clears the moment, hides the overlay and leaves no reminder waiting.
        Touches.play(activity, "tap")
        assertNull(activity.moment)
        assertFalse(activity.findViewById<View>(R.id.settingsOverlay)!!.isShown)
        assertEquals(emptyList<Any>(), activity.modules.reminders.waiting())
    }
}
