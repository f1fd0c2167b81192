package com.gardaza.app.toolkit

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Interprets raw touch samples as temple gestures. A [Stroke] counts as a
 * tap only if all of its samples stayed within slop of the down point.
 *
 * Clicks batch like real click suppression: taps arriving within
 * [doubleTapTimeoutMs] of the previous one accumulate and flush as a single
 * Click / DoubleClick / TripleClick action.
 *
 * Pure JVM (no android.* types) so it is unit-testable without device rigs.
 */
class TempleGestures(
    private val doubleTapTimeoutMs: Long,
    private val longPressTimeoutMs: Long,
    /** Schedules [flush] after the given delay; returns a cancel function. */
    private val schedule: (delayMs: Long, flush: () -> Unit) -> (() -> Unit),
    private val onGesture: (TempleAction) -> Unit,
) {
    /**
     * Per-stroke state: farthest is the largest distance any sample reached from the down point;
     * maxPointers is the most fingers seen.
     */
    private class Stroke(val downMs: Long, val x: Float, val y: Float) {
        var farthest = 0f
        var maxPointers = 1
        var cancelled = false
    }

    private var stroke: Stroke? = null
    private var lastTapUpMs = 0L
    private var taps = 0
    private var cancelFlush: (() -> Unit)? = null

    fun onTouch(sample: TouchSample) {
        when (sample.phase) {
            TouchSample.Phase.DOWN -> {
                // A stroke starting after the double-tap window closes the
                // pending tap batch before the new stroke is tracked.
                if (taps > 0 && sample.timeMs - lastTapUpMs > doubleTapTimeoutMs) {
                    flushTaps()
                }
                stroke = Stroke(sample.timeMs, sample.x, sample.y).also {
                    it.maxPointers = sample.pointers
                }
            }
            TouchSample.Phase.MOVE -> stroke?.let { track(it, sample) }
            // A cancelled stroke is dropped without being judged; any pending taps still flush on
            // their timer.
            TouchSample.Phase.CANCEL -> stroke = null
            TouchSample.Phase.UP -> {
                // An UP with no tracked stroke (no DOWN, or after CANCEL) is ignored.
                val s = stroke ?: return
                stroke = null
                // Track the UP sample too, so its position and pointer count are judged.
                track(s, sample)
                judge(s, sample)
            }
        }
    }

    private fun track(s: Stroke, sample: TouchSample) {
        s.maxPointers = maxOf(s.maxPointers, sample.pointers)
        s.farthest = maxOf(s.farthest, hypot(sample.x - s.x,
            sample.y - s.y).toFloat())
    }

    private fun judge(s: Stroke, up: TouchSample) {
        // This returns before flushTaps, so pending taps wait for their timer.
        if (s.maxPointers > 1) return // multi-finger strokes are ignored
        val dx = up.x - s.x
        val dy = up.y - s.y
        val duration = up.timeMs - s.downMs
        // A short stroke that leaves the slop but ends short of SWIPE_PX, e.g. out 100 px and
        // back, matches no branch and emits nothing.
        when {
            // Swipe: displacement past threshold regardless of dwell time.
            abs(dx) >= SWIPE_PX || abs(dy) >= SWIPE_PX -> {
                flushTaps() // pending taps resolve before the gesture fires
                onGesture(when {
                    // Equal |dx| and |dy| count as vertical; e.g. dx=150, dy=-150 gives
                    // SlideUpwards.
                    abs(dx) > abs(dy) -> if (dx > 0) TempleAction.SlideBackward
                        else TempleAction.SlideForward
                    else -> if (dy < 0) TempleAction.SlideUpwards
                        else TempleAction.SlideDownwards
                })
            }
            // Hold: stayed below the swipe threshold for the long-press duration.
            duration >= longPressTimeoutMs -> {
                flushTaps() // a hold is not a third click
                onGesture(TempleAction.LongClick)
            }
            // Tap: stroke stayed within slop of its down point.
            s.farthest <= TAP_SLOP_PX -> tapped(up.timeMs)
        }
    }

    private fun tapped(upMs: Long) {
        // Cancel the previous timer so the window restarts from this tap.
        cancelFlush?.invoke()
        cancelFlush = null
        taps++
        lastTapUpMs = upMs
        // A third tap flushes at once, so a batch never exceeds three.
        if (taps >= 3) {
            flushTaps()
        } else {
            cancelFlush = schedule(doubleTapTimeoutMs) { flushTaps() }
        }
    }

    private fun flushTaps() {
        cancelFlush?.invoke()
        cancelFlush = null
        val n = taps
        // The count is reset before onGesture runs, so the callback sees no pending taps.
        taps = 0
        when (n) {
            0 -> Unit
            1 -> onGesture(TempleAction.Click)
            2 -> onGesture(TempleAction.DoubleClick)
            else -> onGesture(TempleAction.TripleClick)
        }
    }

    companion object {
        const val SWIPE_PX = 150f
        const val TAP_SLOP_PX = 40f
    }
}
