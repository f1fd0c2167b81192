/*
 * Drives MainActivity under Robolectric through its start-up paths: no server saved, boot and
 * package-replaced broadcasts, the what's-new card after an update, a wearer's own gesture layout,
 * and coming back over the pairing screen. Each test writes the activity's SharedPreferences first
 * and then builds the activity, because the activity reads those values as it starts. Gestures go
 * in by name through Touches.play. Activity starts are read from the application shadow's queue.
 */
package com.gardaza.app

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.widget.TextView
import com.gardaza.app.controls.Controls
import com.gardaza.app.network.ServerAddress
import com.gardaza.host.Touches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

/** What a view of the lens says (the left eye's; both show the same). */
fun MainActivity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

@RunWith(RobolectricTestRunner::class)
class StartTest {
    // This is the same application context that the activity and BootReceiver use, so
    // shadowOf(app) records the activity starts made by either one.
    private val app = RuntimeEnvironment.getApplication()
    // The file name matches MainActivity.PREFS, so values committed here are the ones the activity
    // reads when it is built.
    private val prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)

    @Test
    fun withoutAMacTheChatSaysItIsNotSetUp() {
        // With nothing saved, both the status line and the last terminal line must show the
        // not-set-up text.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(ServerAddress.NOT_SET_UP_STATUS, activity.text(R.id.statusText))
        assertEquals(ServerAddress.NOT_SET_UP_MESSAGE, activity.terminal.lines().last().text)
    }

    @Test
    fun bootStartsSeeLIOnlyWhileAutoStartIsOn() {
        // Auto-start has never been written at this point, so an unset value has to count as on
        // for this start to happen.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedActivity takes the start off the queue, so this start cannot leak into the
        // null check below.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        prefs.edit().putBoolean(PairingScreen.KEY_AUTO_START, false).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theCardAfterAnUpdateShowsAndATouchClosesIt() {
        // commit() rather than apply() makes sure the write lands before the activity reads it. A
        // stored value of 141 brings up the card, and the touch must then raise the stored value
        // to 142.
        prefs.edit().putInt(WhatsNew.SEEN, 141).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("What's new in 1.0.79", activity.text(R.id.settingsTitle))
        assertEquals(WhatsNew.HINTS, activity.text(R.id.gestureHints))

        // Any single touch should close the card; "up" is the one used here.
        Touches.play(activity, "up")

        assertEquals(142, prefs.getInt(WhatsNew.SEEN, -1))
        assertFalse(activity.findViewById<android.view.View>(R.id.settingsOverlay)!!.isShown)
    }

    @Test
    fun aGestureReachesItsActionThroughTheWearersLayoutAndTheHintNamesIt() {
        // A version 1 layout that moves "leave" on the chat page to a right hold. The hint line
        // must then name it "Hold Right:Exit".
        prefs.edit().putString(Controls.KEY, """{"v":1,"pages":{"chat":{"leave":["right.hold"]}}}""").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.text(R.id.gestureHints).contains("Hold Right:Exit"))

        // In the usual layout "leave" sits on the left double tap (ControlsTest depends on this).
        // After the move, that gesture must no longer finish the activity.
        Touches.play(activity, "left.doubleTap")
        assertFalse(activity.isFinishing)
        Touches.play(activity, "right.hold")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun seeLIComesBackOverThePairingScreenWithinItsBudget() {
        // The UsageStatsManager shadow lets the test add foreground events as if another app had
        // come up.
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Clears the starts made during setup, so only the starts caused inside the loop are
        // counted.
        shadowOf(app).clearNextStartedActivities()
        var cameBack = 0
        // The loop runs one round more than COME_BACKS. That last round must not bring the
        // activity back, so the count has to equal the budget exactly.
        repeat(PairingScreen.COME_BACKS + 1) {
            controller.pause().stop()
            usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).setPackage("com.ffalconxr.mercury.launcher")
                .setClass(PairingScreen.SCREEN).setTimeStamp(System.currentTimeMillis()).build())
            // Moves the paused main looper forward by FIRST_LOOK_MS, so any delayed check the
            // activity posted gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PairingScreen.FIRST_LOOK_MS))
            if (shadowOf(app).nextStartedActivity != null) cameBack++
            controller.restart().resume()
        }
        assertEquals(PairingScreen.COME_BACKS, cameBack)
        // Each round ends with restart().resume(), so the activity must finish the loop resumed.
        assertTrue(controller.get().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
    }
}
