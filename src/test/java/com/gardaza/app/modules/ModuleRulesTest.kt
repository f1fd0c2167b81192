/*
 * Tests four bridges: reminders, the remote, voice and location. Each one is built with its clock,
 * alarms, retries and lens calls handed in as lambdas. Moving the `now` field moves time, so every
 * limit is reached without real waiting. Most calls return a result with ok, a reason code or
 * text, and the tests check those.
 */
package com.gardaza.app.modules

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the kit's bridges keep: reminders, the remote, voice and location. */
@RunWith(RobolectricTestRunner::class)
class ModuleRulesTest {
    /**
     * The lambdas read this field on every call, so `now +=` moves time for whatever is under
     * test.
     */
    private var now = 1_000_000L

    @Test
    fun remindersAreBoundedArmTheEarliestAndHandOnWhatIsDue() {
        val file = File(Files.createTempDirectory("reminders").toFile(), "module-reminders.json")
        // Holds the single pending alarm: set replaces it and cancel clears it, so the test always
        // sees the latest one armed.
        var armed: Pair<Long, () -> Unit>? = null
        val alarm = object : ModuleReminders.Alarm {
            override fun set(at: Long, due: () -> Unit) { armed = at to due }
            override fun cancel() { armed = null }
        }
        var n = 0
        // Ids come out as r1, r2 and so on.
        val reminders = ModuleReminders(file, alarm, now = { now }, newId = { "r${++n}" })
        val handed = mutableListOf<String>()
        reminders.onDue = { due -> handed += due.map { it.words } }

        // A time equal to now is refused. So is a time one millisecond past FURTHEST_MS.
        assertEquals(ModuleReminders.WHEN, reminders.add("timer", now, "Now").reason)
        assertEquals(ModuleReminders.WHEN, reminders.add("timer", now + ModuleReminders.FURTHEST_MS + 1, "Too far").reason)
        // Words made only of spaces and a control character are refused as WORDS.
        assertEquals(ModuleReminders.WORDS, reminders.add("timer", now + 10, " \u0007 ").reason)
        val later = reminders.add("timer", now + 2_000, "Later")
        assertTrue(reminders.add("timer", now + 1_000, "Stand · stretch").ok)
        // The alarm is armed for the earliest reminder, 1,000 ms, not for the 2,000 ms one added
        // first.
        assertEquals(now + 1_000, armed!!.first)
        // A real id cancelled from another module still gets NO_SUCH.
        assertEquals(ModuleReminders.NO_SUCH, reminders.cancel("other", later.text).reason)
        repeat(18) { reminders.add("timer", now + 5_000, "More") }
        // Two accepted reminders plus 18 more make 20. Refused adds are not counted, so the 21st
        // is TOO_MANY.
        assertEquals(ModuleReminders.TOO_MANY, reminders.add("timer", now + 5_000, "One too many").reason)

        now += 1_000
        // At now + 1,000 only "Stand" is due. Its "·" is handed on as ",". The alarm then re-arms
        // for "Later", which is now 1,000 ms away.
        armed!!.second()
        assertEquals(listOf("Stand , stretch"), handed)
        assertEquals(now + 1_000, armed!!.first)
        // Kept under a module id that the store's hidden HOST_SAFE_ID refuses, nothing reads back.
        assertEquals(emptyList<ModuleReminders.Reminder>(), ModuleReminders(file, alarm, now = { now }).waiting())
    }

    @Test
    fun theRemoteLimitsPressesAndShowsAndRefusesWhatIsNotPlain() {
        val sent = mutableListOf<String>()
        val retries = mutableListOf<Pair<Runnable, Long>>()
        // The sender records each values object and reports success. The retry lambda keeps each
        // scheduled runnable with its delay.
        val remote = ModuleRemote({ _, values -> sent += values.toString(); true }, { r, ms -> retries += r to ms }, {}, now = { now })

        // After PRESSES_A_SECOND presses the next one is refused. A full second later, pressing is
        // allowed again.
        repeat(ModuleRemote.PRESSES_A_SECOND) { assertTrue(remote.pressAllowed()) }
        assertFalse(remote.pressAllowed())
        now += 1_000
        assertTrue(remote.pressAllowed())

        repeat(7) { remote.show("timer", JSONObject().put("i", it)) }
        // Only SHOWS_A_SECOND of the seven shows go out. One retry is scheduled for 1,000 ms
        // later.
        assertEquals(ModuleRemote.SHOWS_A_SECOND, sent.size)
        assertEquals(1_000L, retries.single().second)
        now += 1_000
        retries.single().first.run()
        // When the retry runs, only the newest values, {"i":6}, are sent.
        assertEquals("{\"i\":6}", sent.last())

        // An array is not accepted as values. A bad module id and a NaN value are refused as well.
        assertNull(ModuleRemote.valuesOf("[1, 2]"))
        assertNull(ModuleRemote.pressOf("Not An Id", "go", null))
        assertNull(ModuleRemote.pressOf("timer", "go", Double.NaN))
        val paste = ModuleRemote.pressOf("timer", "paste", "sk-live-12345678")!!
        // holdsAKey reports a press whose value equals one of the keys given to it.
        assertTrue(ModuleRemote.holdsAKey(paste) { listOf("sk-live-12345678") })
        assertEquals("{\"name\":\"paste\",\"value\":\"sk-live-12345678\"}", paste.json())
    }

    @Test
    fun voiceListensOnlyRightAfterATapAndKeepsItsLimits() {
        val lens = object : ModuleVoice.Lens {
            // This lens answers each call at once, so only the rules inside ModuleVoice decide the
            // results.
            override fun say(moduleId: String, words: String, reply: (ModuleWeb.Answer) -> Unit) = reply(ModuleWeb.Answer(true))
            override fun listen(moduleId: String, reply: (ModuleWeb.Answer) -> Unit) = reply(ModuleWeb.Answer(true, "hello"))
            override fun sound(moduleId: String, name: String, reply: (ModuleWeb.Answer) -> Unit) = reply(ModuleWeb.Answer(true))
            override fun photo(moduleId: String, reply: (ModuleWeb.Answer) -> Unit) {}
            override fun ask(moduleId: String, question: String, photoId: String?, reply: (ModuleWeb.Answer) -> Unit) {}
        }
        val voice = ModuleVoice(lens, onLens = { it.run() }, now = { now }, mostMs = 50)

        assertEquals(ModuleVoice.ONLY_AFTER_TAP, voice.listen("timer").reason)
        voice.tapGiven("timer")
        // Exactly LISTEN_AFTER_TAP_MS after the tap, listening is still allowed.
        now += ModuleVoice.LISTEN_AFTER_TAP_MS
        assertEquals("hello", voice.listen("timer").text)
        // One tap allows one listen. A tap given to another module does not allow it.
        assertEquals(ModuleVoice.ONLY_AFTER_TAP, voice.listen("timer").reason)
        voice.tapGiven("other")
        assertEquals(ModuleVoice.ONLY_AFTER_TAP, voice.listen("timer").reason)

        assertEquals(ModuleVoice.SAY_WHAT, voice.say("timer", "  ").reason)
        // SAYS_A_MINUTE sayings pass and the next is refused. Unknown sound names are refused
        // before any limit is counted.
        repeat(ModuleVoice.SAYS_A_MINUTE) { assertTrue(voice.say("timer", "Hi").ok) }
        assertEquals(ModuleVoice.TOO_MUCH_SAID, voice.say("timer", "Hi").reason)
        assertEquals(ModuleVoice.WHICH_SOUND, voice.sound("timer", "horn").reason)
        repeat(ModuleVoice.SOUNDS_A_SECOND) { assertTrue(voice.sound("timer", "beep").ok) }
        assertEquals(ModuleVoice.TOO_MANY_SOUNDS, voice.sound("timer", "beep").reason)

        voice.tapGiven("timer")
        // Even right after a tap, photo answers NOT_HERE. Asking about an unknown photo id answers
        // WHICH_PHOTO.
        assertEquals(ModuleVoice.NOT_HERE, voice.photo("timer").reason)
        assertEquals(ModuleVoice.WHICH_PHOTO, voice.ask("timer", "What is it?", "photo1").reason)
        // A lens that never answers: the call ends with NO_ANSWER after mostMs.
        assertEquals(ModuleVoice.NO_ANSWER, ModuleVoice(lens, onLens = {}, mostMs = 50).say("timer", "Hi").reason)
    }

    @Test
    fun locationAnswersOnlyOnTheLensWithAFreshFixFromThePhone() {
        var onLens = false
        val wants = mutableListOf<Boolean>()
        val allowed = object : ModuleVoice.Abilities {
            // Returning null from check lets every ability through.
            override fun check(moduleId: String, ability: String, phrase: String): String? = null
        }
        // The third lambda records each request to start or stop fixes and returns null, meaning
        // no error.
        val location = ModuleLocation(allowed, { onLens }, { wants += it; null }, now = { now }, waitMs = 100)

        assertEquals(ModuleLocation.NOT_ON_LENS, location.where("timer").reason)
        onLens = true
        // On the lens with no fix within waitMs, the answer is NO_PHONE. A start request has still
        // been sent.
        assertEquals(ModuleLocation.NO_PHONE, location.where("timer").reason)
        assertEquals(listOf(true), wants)

        // A fix that arrives is returned as JSON carrying its own time, 42.
        location.came(ModuleLocation.Fix.of(51.5, -0.12, 8.0, 42L)!!)
        val fix = JSONObject(location.where("timer").text)
        assertEquals(51.5, fix.getDouble("lat"), 0.0)
        assertEquals(42L, fix.getLong("at"))
        // A latitude of 91 is out of range, so Fix.of gives null.
        assertNull(ModuleLocation.Fix.of(91.0, 0.0, 8.0, 0L))

        // stop sends a false request after the earlier true.
        location.stop()
        assertEquals(listOf(true, false), wants)
        // An error string returned when starting is passed on as the reason.
        val refusing = ModuleLocation(allowed, { true }, { ModuleLocation.MAC_TOO_OLD }, now = { now }, waitMs = 100)
        assertEquals(ModuleLocation.MAC_TOO_OLD, refusing.where("timer").reason)
    }
}
