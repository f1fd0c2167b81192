package com.gardaza.app.lens

import android.content.Intent
import android.os.BatteryManager
import kotlin.math.roundToInt

/** Battery level and charging state from a battery intent; null when the level is unknown. */
fun batteryOf(intent: Intent): BatteryReading? {
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // A missing extra reads as -1, and a zero scale would divide by zero; level 50 of scale 200
    // gives 25.
    if (level < 0 || scale <= 0) return null
    return BatteryReading(
        level = (level * 100f / scale).roundToInt(),
        charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1).let {
            it == BatteryManager.BATTERY_STATUS_CHARGING ||
                it == BatteryManager.BATTERY_STATUS_FULL
        },
    )
}
