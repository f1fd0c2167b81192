package com.gardaza.app

import com.gardaza.app.controls.Controls
import com.gardaza.app.controls.ControlsCatalog
import org.json.JSONArray
import org.json.JSONObject

/**
 * The projects front card: the tips that float with it, read off the live
 * controls, and the frame the glasses render.
 */
object ProjectsTop {
    /**
     * Stock wording. Only TIP_SIDEWAYS is used here, and only when neither temple control has been
     * rewired.
     */
    const val TIP_DOWN = "Swipe down to view projects"
    const val TIP_TAP = "Tap to talk to your projects manager"
    const val TIP_SIDEWAYS = "Hold on the left temple for Modes, swipe back for Settings"

    /** The pager's own band. */
    const val WORDS_HINTS = "↑↓Scroll  •Left:Again  •Right:Send  ←→Drop"

    /**
     * The pager band without the scroll and left-drop hints.
     */
    const val BAND_WORDS_HINTS = "•Left:Again  •Right:Send  →Drop"

    /** Shown while the reply is still being written. */
    const val WRITING_HINTS = "Writing it down…"

    /**
     * The entry tips: the board's projects command band, read off the
     * controls, so a rewired control says which way it now goes.
     */
    fun tips(hasProjects: Boolean, controls: Controls): List<Pair<String, String>> {
        // The tip icon for a board action, read off its saved gesture.
        fun icon(page: String, action: String): String {
            // A vertical gesture wins over a sideways one. No saved gesture gives the tap icon.
            val gesture = controls.firstGesture(page, action)
            return when {
                gesture?.vertical == true -> "down"
                gesture?.sideways == true -> "sideways"
                else -> "tap"
            }
        }

        // The temple line is spelled out from the controls only when a saved
        // control no longer reads stock.
        val rewired = listOf("openModes", "openSettings").any { action ->
            controls.inputsOf("board", action).map { it.id }.toSet() !=
                ControlsCatalog.page("board")?.action(action)?.usual?.toSet()
        }
        // An empty how() means nothing is bound, so that half of the temple tip is dropped.
        val modes = controls.how("board", "openModes").takeIf { it.isNotEmpty() }?.plus(" for Modes")
        val settings = controls.how("board", "openSettings").takeIf { it.isNotEmpty() }
            ?.plus(" for Settings")
        val templeTip = when {
            !rewired -> TIP_SIDEWAYS
            // With both halves present, the second is lowercased so they read as one line, e.g.
            // "Hold X for Modes, swipe Y for Settings".
            modes != null && settings != null -> "$modes, ${settings.replaceFirstChar(Char::lowercase)}"
            else -> listOfNotNull(modes, settings).joinToString(", ")
        }
        // Each tip is left out when its control yields no words. The temple tip takes the
        // openModes icon even when it is only about Settings.
        return listOfNotNull(
            // Down peeks at the projects, so it is offered only when there are some.
            controls.how("board", "boardDown").takeIf { hasProjects && it.isNotEmpty() }?.let { icon("board", "boardDown") to "$it to view projects" },
            controls.how("board", "boardTap").takeIf { it.isNotEmpty() }?.let { icon("board", "boardTap") to "$it to talk to your projects manager" },
            templeTip.takeIf { it.isNotEmpty() }?.let { icon("board", "openModes") to it },
        )
    }

    /**
     * The whole card as the front renders it. A null `said` goes out as JSON
     * null; `writing` and `note` are only sent when set.
     */
    fun frame(
        chosen: Boolean, tips: List<Pair<String, String>>,
        said: String?, writing: Boolean, note: String?,
    ): JSONObject = JSONObject()
        .put("chosen", chosen)
        .put("tips", JSONArray(tips.map {
            // One {icon, text} object per tip, in the order given.
            JSONObject().put("icon", it.first).put("text", it.second)
        }))
        .put("said", said ?: JSONObject.NULL)
        .apply {
            // Left out entirely rather than sent as false.
            if (writing) put("writing", true)
            if (note != null) put("note", note)
        }
}
