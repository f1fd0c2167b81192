// The host's part (Robolectric standing in for the glasses): temple gestures as a wearer's touches, real MotionEvents into the activity.
package com.gardaza.host

import android.app.Activity
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewConfiguration
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder

/**
 * Plays a gesture step — `tap`, `doubleTap`, `tripleTap`, `hold`, `up`, `down`, `forward`, `back`, with an
 * optional `left.` or `right.` in front — as DOWN/MOVE/UP MotionEvents through `activity.dispatchTouchEvent`,
 * timed as a wearer's would be, then moves Robolectric's clock past the gesture so its timers fire as on the glasses.
 * The events go in one after another before the clock moves: a redraw meanwhile (Robolectric moves its clock a
 * frame at a time while an animation plays) can't stretch a tap into a hold or part a double tap.
 * `left.` touches come from the device named "cyttsp6_mt", `right.` from "cyttsp5_mt"; no prefix, from no device.
 */
object Touches {
    val WORDS = listOf("tap", "doubleTap", "tripleTap", "hold", "up", "down", "forward", "back")

    /** The temples' input devices: id to name. */
    private val TEMPLES = mapOf("left" to (61 to "cyttsp6_mt"), "right" to (51 to "cyttsp5_mt"))

    private const val X = 320f
    private const val Y = 240f
    /** Past TempleGestures' swipe distance (150 px). */
    private const val SWIPE = 220f

    /** Whether [step] is a gesture step. */
    fun isGesture(step: String): Boolean {
        val (temple, word) = split(step)
        return (temple == null || temple in TEMPLES) && word in WORDS
    }

    /** Plays [step] on [activity]; throws for a step that is not a gesture. */
    fun play(activity: Activity, step: String) {
        require(isGesture(step)) { "not a gesture: $step" }
        val (temple, word) = split(step)
        val device = temple?.let { TEMPLES.getValue(it) }?.let { (id, name) -> register(activity, id, name); id } ?: 0
        val doubleTap = ViewConfiguration.getDoubleTapTimeout().toLong()
        val at = SystemClock.uptimeMillis()
        // How long the gesture takes on the glasses, and the wait for the taps' timer.
        val took = when (word) {
            "tap" -> taps(activity, device, at, 1) + doubleTap + 50
            "doubleTap" -> taps(activity, device, at, 2) + doubleTap + 50
            "tripleTap" -> taps(activity, device, at, 3)
            "hold" -> stroke(activity, device, at, ViewConfiguration.getLongPressTimeout().toLong() + 100, 0f, 0f)
            "up" -> stroke(activity, device, at, 120, 0f, -SWIPE)
            "down" -> stroke(activity, device, at, 120, 0f, SWIPE)
            "forward" -> stroke(activity, device, at, 120, -SWIPE, 0f)
            else -> stroke(activity, device, at, 120, SWIPE, 0f)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(took + 50))
    }

    private fun split(step: String): Pair<String?, String> = step.trim().split('.', limit = 2)
        .let { if (it.size == 2) it[0] to it[1] else null to it[0] }

    /** [n] taps of 50 ms, 100 ms apart, from [at]; gives the time they take. */
    private fun taps(activity: Activity, device: Int, at: Long, n: Int): Long =
        (0 until n).sumOf { stroke(activity, device, at + 150L * it, 50, 0f, 0f) + 100 }

    /** One finger down at the centre at [at], moved by ([dx], [dy]) in four steps over [ms], and up; gives [ms]. */
    private fun stroke(activity: Activity, device: Int, at: Long, ms: Long, dx: Float, dy: Float): Long {
        send(activity, at, at, MotionEvent.ACTION_DOWN, X, Y, device)
        if (dx != 0f || dy != 0f) for (i in 1..3) {
            send(activity, at, at + ms * i / 4, MotionEvent.ACTION_MOVE, X + dx * i / 4, Y + dy * i / 4, device)
        }
        send(activity, at, at + ms, MotionEvent.ACTION_UP, X + dx, Y + dy, device)
        return ms
    }

    private fun send(activity: Activity, downTime: Long, time: Long, action: Int, x: Float, y: Float, device: Int) {
        val event = MotionEvent.obtain(downTime, time, action, x, y, 1f, 1f, 0, 1f, 1f, device, 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        // Robolectric's InputEvent answers getDevice() from its shadow, not from the InputManager.
        shadowOf(event).setDevice(InputDevice.getDevice(device))
        activity.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Makes the temple's touch device known to the InputManager under [id]. */
    private fun register(activity: Activity, id: Int, name: String) {
        if (InputDevice.getDevice(id)?.name == name) return
        shadowOf(activity.getSystemService(InputManager::class.java)).addInputDevice(
            InputDeviceBuilder.newBuilder().setId(id).setName(name).setSources(InputDevice.SOURCE_TOUCHSCREEN).build())
    }
}
