package com.gardaza.app.toolkit

/** Which temple a gesture came from, read from the input-device name. */
enum class Temple {
    LEFT, RIGHT, UNKNOWN;

    companion object {
        /**
         * A null or unmatched device name maps to UNKNOWN.
         */
        fun of(deviceName: String?): Temple = when (deviceName) {
            "cyttsp6_mt" -> LEFT
            "cyttsp5_mt" -> RIGHT
            else -> UNKNOWN
        }
    }
}
