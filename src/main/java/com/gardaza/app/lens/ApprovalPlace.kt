package com.gardaza.app.lens

import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * Where one side of the approval screen sits inside the lens.
 *
 * The frame (`x` `y` `w` `h`) and the word size come from `parts.approval`
 * in the design, each clamped to the eye and to the allowed sizes.
 *
 * A field that does not read as a number falls back to the default, field
 * by field.
 *
 * The size model: word advance is `size` x 62 % and a standard line
 * `size` x 1.3.
 */
data class ApprovalPlace(val x: Int, val y: Int, val w: Int, val h: Int, val size: Int) {

    /** Title size: the word size times 1.1, rounded. */
    val titleSize get() = (size * 11 + 5) / 10

    /** Height the approval rows ask for at this size. */
    fun needs(rows: List<String>): Int {
        // Ceiling of size x 1.3: size 20 gives 26; title 22 gives 29.
        val line = (size * 13 + 9) / 10
        val titleLine = (titleSize * 13 + 9) / 10
        // Width less 24 on each side over an advance of size x 0.62, less slack, at least 4: width
        // 640 at size 20 gives 47 - 6 = 41 columns.
        val cols = maxOf(4, (w - 2 * 24) * 100 / (size * 62) - WORD_SLACK)
        var height = 48 + titleLine
        for (row in rows) {
            // Each line takes at least one row, even an empty one; longer lines round up.
            val lines = row.split("\n").sumOf { l -> maxOf(1, (letters(l) + cols - 1) / cols) }
            height += lines * line + ROW_GAP + ROW_PAD
        }
        return height
    }

    /** Largest word size, stepping down by two, that keeps the rows, or null when even the least will not fit. */
    fun fit(rows: List<String>): ApprovalPlace? {
        // Tries 20, 18 from 20, or 21, 19, 17 from 21; the least size is tried last either way.
        for (size in size downTo LEAST_SIZE + 1 step 2) {
            val place = copy(size = size)
            if (place.needs(rows) <= h) return place
        }
        return copy(size = LEAST_SIZE).takeIf { it.needs(rows) <= h }
    }

    companion object {
        const val INNER = 16
        const val EYE_W = 640
        const val EYE_H = 480
        private const val LEAST_W = 360
        private const val LEAST_H = 240
        private const val MOST_SIZE = 32
        const val LEAST_SIZE = 16

        /** The default: the full frame at size 20. */
        val OWN = ApprovalPlace(0, 0, EYE_W, EYE_H, 20)

        // The slack real words waste over their average.
        private const val WORD_SLACK = 6
        private const val TITLE_GAP = 16
        private const val ROW_GAP = 4
        private const val ROW_PAD = 16

        /** What the design places, or null when it places nothing or only the default. */
        fun of(design: JSONObject?): ApprovalPlace? {
            val part = design?.optJSONObject("parts")?.optJSONObject("approval") ?: return null
            // Width and height are clamped first, so x and y keep the whole frame inside the eye.
            val w = num(part, "w", OWN.w).coerceIn(LEAST_W, EYE_W)
            val h = num(part, "h", OWN.h).coerceIn(LEAST_H, EYE_H)
            val place = ApprovalPlace(
                x = num(part, "x", OWN.x).coerceIn(0, EYE_W - w),
                y = num(part, "y", OWN.y).coerceIn(0, EYE_H - h),
                w = w,
                h = h,
                size = num(part, "size", OWN.size).coerceIn(LEAST_SIZE, MOST_SIZE),
            )
            return place.takeIf { it != OWN }
        }

        /** One number of the design; anything that does not read as one is the fallback. */
        private fun num(part: JSONObject, key: String, fallback: Int): Int {
            if (!part.has(key)) return fallback
            // True reads as 1, a blank string and JSON null as 0; arrays and objects fall back.
            val v = when (val raw = part.opt(key)) {
                is Number -> raw.toDouble()
                is Boolean -> if (raw) 1.0 else 0.0
                is String -> if (raw.isBlank()) 0.0 else raw.trim().toDoubleOrNull()
                JSONObject.NULL -> 0.0
                else -> null
            } ?: return fallback
            if (v.isNaN() || v.isInfinite()) return fallback
            // Rounds half up, then clamps to the Int range before narrowing.
            return v.roundToLong().coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
        }

        /**
         * Tab counts 4 and each UTF-16 char from 0x1100 counts 2, so a surrogate pair counts 4.
         */
        internal fun letters(text: String): Int = text.sumOf { if (it == '\t') 4 else if (it.code >= 0x1100) 2 else 1 }
    }
}
