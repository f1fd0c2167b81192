/*
 * Immutable snapshot of one touch event: phase, timestamp, position, pointer count.
 */
package com.gardaza.app.toolkit

data class TouchSample(
    val phase: Phase,
    val timeMs: Long,
    val x: Float,
    val y: Float,
    val pointers: Int,
) {
    enum class Phase { DOWN, MOVE, UP, CANCEL }
}
