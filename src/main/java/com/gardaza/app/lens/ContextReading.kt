package com.gardaza.app.lens

/**
 * Where one session sits against its context window: how much of the window
 * is used, and the window's size.
 */
data class ContextReading(val used: Int, val limit: Int)
