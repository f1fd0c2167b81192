package com.gardaza.app.controls

import com.gardaza.app.toolkit.Temple
import com.gardaza.app.toolkit.TempleAction

/**
 * One specific gesture on one specific temple.
 *
 * Named like "Left temple · double tap". There are 16 possible, the full grid.
 */
data class ControlInput(val temple: ControlTemple, val gesture: ControlGesture) {
    /**
     * For example "left.doubleTap", the form byId looks up.
     */
    val id: String get() = "${temple.id}.${gesture.id}"
    val name: String get() = "${temple.words} · ${gesture.words}"

    companion object {
        /** Every temple and gesture pair. */
        val ALL: List<ControlInput> = ControlTemple.entries.flatMap { t ->
            ControlGesture.entries.map { g -> ControlInput(t, g) }
        }

        /**
         * This must stay below ALL, because companion properties initialize in the order they are
         * declared.
         */
        private val BY_ID: Map<String, ControlInput> = ALL.associateBy { it.id }

        /**
         * Returns null for a null or unknown id.
         */
        fun byId(id: String?): ControlInput? = BY_ID[id]

        /** The input for a received gesture. */
        fun of(temple: Temple, action: TempleAction) = ControlInput(
            temple = if (temple == Temple.LEFT) ControlTemple.LEFT else ControlTemple.RIGHT,
            gesture = ControlGesture.of(action),
        )
    }
}
