package com.gardaza.app.network

/**
 * Decides which bridge the glasses talk to.
 *
 * 1. An address passed in the launch intent.
 * 2. The address saved by a previous launch.
 */
object ServerAddress {

    /** Host of the placeholder address; an address containing it counts as
     * not configured. */
    const val PLACEHOLDER_HOST = "your-domain.example"

    /** The one thing the wearer is told while nothing is configured. */
    const val NOT_SET_UP_MESSAGE =
        "These glasses aren't set up yet. Open SeeLI on your Mac and choose " +
            "“Set up my glasses”."

    /** The status line shown on screen. */
    const val NOT_SET_UP_STATUS = "Not set up — open SeeLI on your Mac"

    /**
     * Returns the first configured address, the intent's before the saved
     * one, or null if neither is configured.
     */
    fun resolve(fromIntent: String?, saved: String?): String? =
        listOf(fromIntent, saved).firstOrNull { isConfigured(it) }

    /**
     * True for a non-blank address that does not contain [PLACEHOLDER_HOST].
     */
    fun isConfigured(url: String?): Boolean {
        // Null and whitespace-only both count as unset. The trim is only for this check, so
        // resolve returns the address untrimmed.
        val value = url?.trim().orEmpty()
        if (value.isEmpty()) return false
        // A substring test, so the placeholder anywhere in the address marks it unset, not only as
        // the host.
        return !value.contains(PLACEHOLDER_HOST)
    }
}
