package com.gardaza.app.model

/** Effort levels and their display labels. */
object EffortOptions {
    val LEVELS: List<String> = listOf("low", "medium", "high", "xhigh", "max")

    fun nextLevel(current: String): String {
        // An unknown level gives -1 and yields "low"; "max" wraps to "low".
        val idx = LEVELS.indexOf(current)
        return LEVELS[(idx + 1) % LEVELS.size]
    }

    /** Human label for an effort id ("xhigh" -> "xHigh"); unknown ids get a capitalised first letter. */
    fun displayNameFor(level: String): String = when (level) {
        "low" -> "Low"
        "medium" -> "Medium"
        "high" -> "High"
        "xhigh" -> "xHigh"
        "max" -> "Max"
        else -> level.replaceFirstChar { it.uppercase() }
    }
}
