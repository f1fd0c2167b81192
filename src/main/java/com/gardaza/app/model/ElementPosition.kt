package com.gardaza.app.model

import org.json.JSONObject

/** Where one element of the screen sits, in pixels. */
data class ElementPosition(
    val x: Int = 0,
    val y: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
) {
    companion object {
        /**
         * The position in an element's section; [x], [y], [w] and [h] stand for any key it lacks,
         * and for all four when there is no section.
         */
        fun fromJson(json: JSONObject?, x: Int = 0, y: Int = 0, w: Int = 0, h: Int = 0): ElementPosition =
            ElementPosition(
                x = json?.optInt("x", x) ?: x,
                y = json?.optInt("y", y) ?: y,
                width = json?.optInt("width", w) ?: w,
                height = json?.optInt("height", h) ?: h,
            )
    }
}
