package com.gardaza.app

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * Watches, through usage events, whether the RayNeo pairing screen ([SCREEN])
 * is in front or sits right behind our own screen, and limits how often SeeLI
 * may come back in front of it.
 */
class PairingScreen(
    private val usage: UsageStatsManager?,
    /** The calling screen, skipped when looking at what is behind it. */
    private val ownScreen: String,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** Whether the pairing screen was the last one resumed recently. */
    fun isOnTop(): Boolean =
        opened(ON_TOP_LOOK_BACK_MS).lastOrNull() == SCREEN

    /** Whether the last screen resumed before ours, skipping ours, is the
     *  pairing screen. */
    fun isBehindUs(): Boolean = opened(BEHIND_LOOK_BACK_MS)
        .asReversed().firstOrNull { it != ownScreen } == SCREEN

    /** Allows at most [COME_BACKS] come-backs within [COME_BACK_WINDOW_MS];
     *  records this one when allowed. */
    fun mayComeBack(): Boolean {
        val t = now()
        // The check is strictly greater, so a come-back exactly 30 000 ms old still counts against
        // the budget.
        while (comeBacks.isNotEmpty() && t - comeBacks.first() > COME_BACK_WINDOW_MS)
            comeBacks.removeFirst()
        // Example: with come-backs at 0, 10 000 and 20 000 ms, a call at 25 000 is refused. At 30
        // 001 the first one expires, and the call is allowed.
        if (comeBacks.size >= COME_BACKS) return false
        // Refused calls are not recorded, so they never push the window forward.
        comeBacks.addLast(t); return true
    }

    private val comeBacks = ArrayDeque<Long>()

    /** The activity class names resumed in the last [lookBackMs], oldest
     *  first; empty when no usage events can be read. */
    private fun opened(lookBackMs: Long): List<String> {
        val t = now()
        // A null manager or null query gives an empty list, so isOnTop and isBehindUs both return
        // false.
        return usage
            ?.queryEvents(t - lookBackMs, t)
            ?.let { events ->
                val event = UsageEvents.Event()
                // A single Event object is refilled on each read, so only its className string is
                // kept.
                buildList {
                    while (events.getNextEvent(event))
                        // Only resumes are kept, so the last entry is the most recently resumed
                        // screen.
                        if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED)
                            add(event.className)
                }
            }
            ?: emptyList()
    }

    companion object {
        const val SCREEN = "com.ffalconxr.mercury.launcher.connectivity.pair.ConnectActivity"
        private const val ON_TOP_LOOK_BACK_MS = 10_000L

        /** One week. */
        private const val BEHIND_LOOK_BACK_MS = 7 * 24 * 60 * 60 * 1000L

        /** The come-back budget: [COME_BACKS] per [COME_BACK_WINDOW_MS]. */
        const val COME_BACK_WINDOW_MS = 30_000L
        const val COME_BACKS = 3

        const val FIRST_LOOK_MS = 400L
        const val LAST_LOOK_MS = 1000L

        /** Whether Auto Start is on; on unless turned off. */
        fun autoStart(context: Context): Boolean =
            context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_AUTO_START, true)

        /**
         * A missing key reads as true.
         */
        const val KEY_AUTO_START = "auto_start"

        const val STAYING = "You're not paired with RayNeo, so SeeLI stays open. " +
                "To leave anyway, turn off Auto Start on the GLASSES page."

        const val CANT_OPEN_ITSELF =
            "SeeLI can't open by itself on these glasses yet. Plug them into your " +
            "Mac and choose Set up my glasses… from the SeeLI menu."

    }
}
