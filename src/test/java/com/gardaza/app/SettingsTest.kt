/*
 * Tests the settings overlay, the modes page, updates, the wake word and reopening the last chat,
 * plus SettingsPage's row stepping. Gestures are played through the play extension, and
 * overlayRows and chosenRow read the six overlay text views, so each test asserts on what the
 * wearer would see. Each test connects to a Mac that isn't trusted on the host, and the settings
 * live in the MainActivity.PREFS preferences.
 */
package com.gardaza.app

import android.content.Context
import android.view.View
import android.widget.TextView
import com.gardaza.app.SettingsPage.Kind
import com.gardaza.app.SettingsPage.Row
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.update.AppUpdater
import com.gardaza.host.Touches
import com.gardaza.mac.MacStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowLog

/** The wearer's gestures, one after another. */
fun MainActivity.play(vararg steps: String) = steps.forEach { Touches.play(this, it) }

/**
 * The six overlay rows in order from the top. overlayRows and chosenRow read only these.
 */
private val ROWS = listOf(R.id.settingModel, R.id.settingCwd, R.id.settingSession, R.id.settingConnection, R.id.settingExtra1, R.id.settingExtra2)

/** The overlay's rows on the lens, and the one in the selected green. */
fun MainActivity.overlayRows(): List<String> =
    ROWS.map { findViewById<TextView>(it)!! }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

/**
 * Null when no row has the selected colour.
 */
fun MainActivity.chosenRow(): String? =
    ROWS.map { findViewById<TextView>(it)!! }.firstOrNull { it.currentTextColor == com.gardaza.app.lens.LensFrame.SELECTED }?.text?.toString()

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
    // Started at construction for each test and shut down in stop.
    private val mac = MacStandIn().apply { start() }

    @After fun stop() { closeStarted(); mac.shutdown() }

    @Test
    fun settingsOpenOnASwipeBackAndItsSwitchesChoicesAndActionsWork() {
        val activity = connectedTo(mac)
        // The Mac's config, sent just after its welcome, names its model.
        assertTrue(until { activity.settings.claudeModel == "sonnet" })
        // Back opens settings with six rows, with the Mac row last.
        activity.play("back")
        assertEquals("[ SETTINGS ]", activity.text(R.id.settingsTitle))
        assertEquals(6, activity.overlayRows().size)
        assertEquals("Your Mac · Connected at home", activity.overlayRows().last())

        // Model › Claude: the Mac's own model, stepped on the Mac, which says it back.
        activity.play("down", "tap")
        assertEquals("[ MODEL ]", activity.text(R.id.settingsTitle))
        assertEquals("Claude: Sonnet · in use", activity.chosenRow())
        // A tap on the Claude row steps the model from Sonnet to Haiku by sending set_config. The
        // row shows Haiku only after the Mac says it back.
        activity.play("tap")
        assertEquals("haiku", mac.await("set_config")!!.getJSONObject("config").getJSONObject("claude").getString("model"))
        assertTrue(until { activity.chosenRow() == "Claude: Haiku · in use" })

        // Glasses › Auto start: the switch flips where Auto Start lives.
        activity.play("forward", "down", "down", "down", "tap", "down")
        // The switch's label follows its state, and turning it off shows in
        // PairingScreen.autoStart.
        assertEquals("Auto start: ON", activity.chosenRow())
        activity.play("tap")
        assertEquals("Auto start: OFF", activity.chosenRow())
        assertFalse(PairingScreen.autoStart(app))

        // Chat › New chat: the action runs, back on the chat.
        activity.play("forward", "up", "up", "up", "up", "tap", "tap")
        // New chat sends new_session and leaves the glasses on the chat, with New chat. as the
        // last line.
        assertTrue(mac.await("new_session") != null)
        assertEquals(ControlsCatalog.CHAT, activity.page)
        assertEquals("New chat.", activity.terminal.lines().last().text)
    }

    @Test
    fun aCheckpointWhoseReplyIsNullHasNoReplyId() {
        val activity = connectedTo(mac)
        // The checkpoint's assistantUuid is JSONObject.NULL. It must come out as null, not as the
        // text null that org.json's string getters give for it.
        mac.send(JSONObject().put("type", "checkpoint_list").put("checkpoints", org.json.JSONArray().put(JSONObject()
            .put("uuid", "u1").put("assistantUuid", JSONObject.NULL).put("text", "Fix it").put("timestamp", "t").put("hasFileEdits", false))))

        assertTrue(until { activity.settings.checkpoints.isNotEmpty() })
        assertEquals(null, activity.settings.checkpoints.single().assistantUuid)
    }

    @Test
    fun holdLeftOpensModesAndEnteringProjectsTurnsProjectsModeOn() {
        val activity = connectedTo(mac)
        // A left hold opens the modes page with Modules and Projects mode. Forward and then tap
        // enters the second, which saves projects mode on and opens the board.
        activity.play("left.hold")
        assertEquals(ModesPage.TITLE, activity.text(R.id.settingsTitle))
        assertEquals(listOf("Modules · Make your first one", "Projects mode · See every agent project"), activity.overlayRows())

        activity.play("forward", "tap")
        assertTrue(prefs.getBoolean(Settings.KEY_PROJECTS_MODE, false))
        assertEquals(ControlsCatalog.BOARD, activity.page)
        assertEquals("[ PROJECTS ]", activity.text(R.id.settingsTitle))
    }

    @Test
    fun anUpdateIsCheckedAtStartAndFromSettingsThenDownloadedAndHandedToTheInstaller() {
        // Copies the Mac's config before adding autoUpdate, so the change is made on a new object.
        mac.config = JSONObject(mac.config.toString()).put("autoUpdate", true)
        val activity = connectedTo(mac)
        // The start check finds the Mac's build 142 and nothing newer.
        assertTrue(until { activity.terminal.lines().any { it.text == "You're up to date (build 142)" } })

        // The Mac now offers 143, and the package manager lets the app install.
        mac.appVersionCode = 143
        mac.appVersionName = "1.0.80"
        (shadowOf(app.packageManager) as ShadowApplicationPackageManager).setCanRequestPackageInstalls(true)
        // Back and four downs reach the update row, and the taps start the check by hand.
        activity.play("back", "down", "down", "down", "down", "tap", "tap")
        assertTrue(until { activity.terminal.lines().any { it.text == "Installing silently..." } })

        val said = activity.terminal.lines().map { it.text }
        assertTrue(said.containsAll(listOf("Checking for updates...", "Update available: v1.0.80 — downloading...", "Installing update v1.0.80...")))
        // The downloaded file holds exactly the Mac's APK, and one installer session was opened.
        assertTrue(mac.apk().contentEquals(java.io.File(app.cacheDir, "gardaza-update.apk").readBytes()))
        assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
        // An APK address on a host other than the Mac's is refused.
        assertEquals(null, AppUpdater.resolveApkUrl(mac.httpUrl, "https://elsewhere.test/app.apk"))

        // The installer asks the wearer to confirm: its screen opens.
        val confirm = android.content.Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The installer's answer with STATUS_PENDING_USER_ACTION carries the confirm intent in
        // EXTRA_INTENT. Once the main looper runs the receiver, that intent is the next activity
        // started.
        app.sendBroadcast(AppUpdater.installAnswer(app).putExtra(android.content.Intent.EXTRA_INTENT, confirm)
            .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun theWakeWordSwitchStartsTheManagerOnThePackagesModelsAndTheMissingClassifierShows() {
        val activity = connectedTo(mac)
        // This path reaches the wake word switch, which is off at first; tapping it saves it on.
        activity.play("back", "down", "down", "tap", "down", "down", "down", "down")
        assertEquals("Wake word: OFF", activity.chosenRow())
        activity.play("tap")
        assertTrue(prefs.getBoolean(Settings.KEY_WAKE_WORD, false))

        // Turning it on fails with WAKE_WORD_FAILED on the terminal.
        assertTrue(until { activity.terminal.lines().any { it.text == Settings.WAKE_WORD_FAILED } })
        // The mel and embedding models loaded; the classifier, opened last, is not on the glasses.
        val failed = ShadowLog.getLogsForTag("WakeWordEngine").single { it.msg.startsWith("Failed to load models") }.msg
        assertTrue(failed, failed.contains("hey_claude_v2.onnx"))
    }

    @Test
    fun theLastChatReopensAtTheStartOnlyWhileTheSwitchIsOn() {
        // With a saved session s7, starting resumes it on the Mac.
        prefs.edit().putString(Settings.KEY_SESSION, "s7").commit()
        connectedTo(mac)
        assertEquals("s7", mac.await("resume_session")!!.getString("sessionId"))

        // For the second start, received is cleared and the reopen switch is off.
        closeStarted()
        mac.received.clear()
        prefs.edit().putBoolean(Settings.KEY_REOPEN, false).commit()
        // Messages reach the Mac in order, so once mark arrives, any resume_session sent at start
        // would already be there.
        connectedTo(mac).send(JSONObject().put("type", "mark"))
        mac.await("mark")
        assertTrue(mac.received.none { it.optString("type") == "resume_session" })
    }

    @Test
    fun theWheelStepsOverNotesAndKeepsTheChosenRowInView() {
        // This mac is a list of rows that shadows the test's Mac. The other-Mac rows are a note,
        // one action and another note.
        val mac = SettingsPage.rows(SettingsPage.MAC, SettingsPage.Snapshot(otherMac = "Studio"))
        assertEquals(listOf(Kind.NOTE, Kind.ACTION, Kind.NOTE), mac.map { it.kind })
        // Index 1 is the only choosable row, so stepping either way from it, and settling on the
        // note at 2, all give 1.
        assertEquals(1, SettingsPage.firstChoosable(mac))
        assertEquals(1, SettingsPage.step(mac, 1, 1))
        assertEquals(1, SettingsPage.step(mac, 1, -1))
        assertEquals(1, SettingsPage.settle(mac, 2))

        val rows = listOf(Row("a", "A", Kind.ACTION), Row("n", "N", Kind.NOTE), Row("n2", "N2", Kind.NOTE), Row("b", "B", Kind.SWITCH))
        // Stepping skips both notes: down from 0 lands on 3, and up from 3 lands on 0. Settling on
        // the note at 2 gives 0, the choosable row above, although 3 is closer.
        assertEquals(3, SettingsPage.step(rows, 0, 1))
        assertEquals(0, SettingsPage.step(rows, 3, -1))
        assertEquals(0, SettingsPage.settle(rows, 2))
        // A window of six rows out of ten. Around row 5 it runs 3..8, and for row 9 it is held at
        // the end, 4..9.
        assertEquals(3..8, SettingsPage.window(10, 5))
        assertEquals(4..9, SettingsPage.window(10, 9))
    }
}
