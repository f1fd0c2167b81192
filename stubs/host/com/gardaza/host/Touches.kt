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
 * moving Robolectric's clock between them so the gesture timers fire as on the glasses.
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
        when (word) {
            "tap" -> { tap(activity, device); advance(doubleTap + 50) }
            "doubleTap" -> { tap(activity, device); advance(100); tap(activity, device); advance(doubleTap + 50) }
            "tripleTap" -> repeat(3) { tap(activity, device); advance(100) }
            "hold" -> stroke(activity, device, ViewConfiguration.getLongPressTimeout().toLong() + 100, 0f, 0f)
            "up" -> stroke(activity, device, 120, 0f, -SWIPE)
            "down" -> stroke(activity, device, 120, 0f, SWIPE)
            "forward" -> stroke(activity, device, 120, -SWIPE, 0f)
            "back" -> stroke(activity, device, 120, SWIPE, 0f)
        }
        advance(50)
    }

    private fun split(step: String): Pair<String?, String> = step.trim().split('.', limit = 2)
        .let { if (it.size == 2) it[0] to it[1] else null to it[0] }

    private fun tap(activity: Activity, device: Int) = stroke(activity, device, 50, 0f, 0f)

    /** One finger down at the centre, moved by ([dx], [dy]) in four steps over [ms], and up. */
    private fun stroke(activity: Activity, device: Int, ms: Long, dx: Float, dy: Float) {
        val down = SystemClock.uptimeMillis()
        send(activity, down, MotionEvent.ACTION_DOWN, X, Y, device)
        if (dx != 0f || dy != 0f) for (i in 1..3) {
            advance(ms / 4)
            send(activity, down, MotionEvent.ACTION_MOVE, X + dx * i / 4, Y + dy * i / 4, device)
        }
        advance(if (dx != 0f || dy != 0f) ms - 3 * (ms / 4) else ms)
        send(activity, down, MotionEvent.ACTION_UP, X + dx, Y + dy, device)
    }

    private fun send(activity: Activity, downTime: Long, action: Int, x: Float, y: Float, device: Int) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 1f, 1f, 0, 1f, 1f, device, 0)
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

    /** Moves Robolectric's clock by [ms], running what falls due on the main looper. */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
