package com.gardaza.app.controls

import com.gardaza.app.toolkit.TempleAction

/**
 * The eight gestures a temple can receive, one for each TempleAction.
 */
enum class ControlGesture(
    /** Stable id. */
    val id: String,
    /** Plain English name. */
    val words: String,
    /** Short glyph for tight spaces. */
    val glyph: String,
    /** How to perform it. */
    val how: String,
    /** Deliberate gestures are harder to do by accident. */
    val deliberate: Boolean,
) {
    /**
     * Each id becomes part of ControlInput.id and must stay unique, since lookup by id keeps only
     * the last entry with a given id.
     */
    TAP("tap", "tap", "•", "Tap", false),
    DOUBLE_TAP("doubleTap", "double tap", "••", "Double tap", true),
    TRIPLE_TAP("tripleTap", "triple tap", "•••", "Triple tap", true),
    HOLD("hold", "hold", "Hold:", "Hold", true),
    SLIDE_UP("slideUp", "swipe up", "↑", "Swipe up", false),
    SLIDE_DOWN("slideDown", "swipe down", "↓", "Swipe down", false),
    SLIDE_FORWARD("slideForward", "swipe forward", "←", "Swipe forward", false),
    SLIDE_BACK("slideBack", "swipe back", "→", "Swipe back", false);

    /**
     * Taps and hold are neither sideways nor vertical.
     */
    val sideways: Boolean get() = this == SLIDE_FORWARD || this == SLIDE_BACK
    val vertical: Boolean get() = this == SLIDE_UP || this == SLIDE_DOWN

    companion object {
        /**
         * There is no else branch, so a TempleAction added without a mapping here fails to
         * compile.
         */
        fun of(action: TempleAction): ControlGesture = when (action) {
            TempleAction.Click -> TAP
            TempleAction.DoubleClick -> DOUBLE_TAP
            TempleAction.TripleClick -> TRIPLE_TAP
            TempleAction.LongClick -> HOLD
            TempleAction.SlideUpwards -> SLIDE_UP
            TempleAction.SlideDownwards -> SLIDE_DOWN
            TempleAction.SlideForward -> SLIDE_FORWARD
            TempleAction.SlideBackward -> SLIDE_BACK
        }
    }
}
