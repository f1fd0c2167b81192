package com.gardaza.app.lens

/**
 * A battery reading of the glasses: the level and whether they are charging.
 */
data class BatteryReading(val level: Int, val charging: Boolean)
