package com.gardaza.app.lens

import android.view.View
import android.widget.TextView
import com.gardaza.app.BuildConfig
import com.gardaza.app.HeadsUp
import com.gardaza.app.ProjectRow
import com.gardaza.app.databinding.ActivityMainBinding
import com.gardaza.app.model.DisplayConfig
import com.gardaza.app.model.ElementPosition
import com.gardaza.app.model.MessageType
import com.gardaza.app.model.TerminalMessage
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Describes what the glasses show as text and colours rather than as a
 * picture, so a client can redraw it locally at any size.
 *
 * The JSON is built by hand to keep the schema in one readable place.
 */
object LensFrame {

    /** How many characters one line of the log may be in a frame for the desktop. */
    const val MAC_LINE_CHARS = 16_000
    /** How many lines of the log, at most, go into a frame for the desktop. */
    const val MAC_FRAME_LINES = 60
    /** Size cap, in characters, on the serialized frame for the desktop. */
    const val MAC_FRAME_CHARS = 150_000

    /** Build the frame. Callers gather the readouts; this is only their shape. */
    fun build(
        eye: ActivityMainBinding,
        lines: List<TerminalMessage>,
        config: DisplayConfig,
        state: String,
        promptKind: String?,
        context: ContextReading? = null,
        battery: BatteryReading? = null,
        projects: List<ProjectRow> = emptyList(),
        headsUp: HeadsUp? = null,
        notes: Set<Int> = emptySet(),
        selectedProject: String? = null,
        noteScroll: Int? = null,
        /** Which page of the Settings this is, if any. */
        pageState: String? = null,
        /** Which screen the phone is showing. */
        screen: LensScreen = LensScreen.CHAT,
        read: Int? = null,
        top: JSONObject? = null,
        update: JSONObject? = null,
        modules: JSONObject? = null,
        modes: JSONObject? = null,
        settings: JSONObject? = null,
    ): JSONObject {
        val term = eye.terminalRecycler
        val frame = JSONObject()
            .put("v", 1)
            .put("state", state)
            .put("screen", screen.id)
            .put("lines", JSONArray().apply {
                // Lines keep the order they are given in, and forTheMac keeps the end of that
                // order.
                for (l in lines) put(JSONObject()
                    .put("kind", kindOf(l.type))
                    .put("text", l.text))
            })
            .put("terminal", JSONObject()   // the scroll position of the terminal view
                .put("visible", term.visibility == View.VISIBLE)
                .put("scrollOffset", term.computeVerticalScrollOffset())
                .put("scrollRange", term.computeVerticalScrollRange())
                .put("scrollExtent", term.computeVerticalScrollExtent()))
            .put("status", text(eye.statusText))
            .put("mic", text(eye.micStatus))
            .put("hints", text(eye.gestureHints))
            .put("logo", eye.titleLogo.visibility == View.VISIBLE)
            .put("keyboard", if (eye.keyboardInput.visibility == View.VISIBLE)
                text(eye.keyboardInput) else JSONObject.NULL)
            .put("overlay", if (eye.settingsOverlay.visibility == View.VISIBLE) overlay(eye, state, promptKind, notes, noteScroll, pageState) else JSONObject.NULL)
            .put("layout", layout(config))
            .put("style", style(config))
        // The numbers, not pixels: a client lays its own gauges out.
        frame.put("context", if (context == null) JSONObject.NULL else JSONObject()
            .put("used", context.used).put("limit", context.limit))
        frame.put("battery", if (battery == null) JSONObject.NULL else JSONObject()
            .put("level", battery.level).put("charging", battery.charging))
        frame.put("projects", JSONArray().apply {
            for (p in projects) put(p.toJson())
        })
        frame.put("selectedProject", selectedProject ?: JSONObject.NULL)
        frame.put("headsUp", headsUp?.toJson() ?: JSONObject.NULL)
        // Unlike top and update, which are always sent with null when absent, read is left out
        // entirely when unset.
        read?.let { frame.put("read", JSONObject().put("step", it)) }
        frame.put("top", top ?: JSONObject.NULL)
        frame.put("update", update ?: JSONObject.NULL)
        // These values are fixed in the frame and not read from the package.
        frame.put("version", JSONObject().put("name", BuildConfig.VERSION_NAME).put("build", BuildConfig.VERSION_CODE))
        // modules, modes and settings are likewise omitted rather than sent as null.
        modules?.let { frame.put("modules", it) }
        modes?.let { frame.put("modes", it) }
        settings?.let { frame.put("settings", it) }
        return frame
    }

    /** The list of named cards a desktop client browses, with the chosen index and count. */
    fun shelf(items: List<Pair<String, String?>>, chosen: Int): JSONObject = JSONObject()
        .put("items", JSONArray().apply {
            for ((name, card) in items) put(JSONObject().put("name", name).put("card", card ?: JSONObject.NULL))
        })
        .put("chosen", chosen.coerceIn(0, maxOf(items.size - 1, 0)))
        .put("count", items.size)

    // Strings, not the ordinals: a word in a frame says what it means.
    private fun kindOf(t: MessageType) = when (t) {
        // The when must cover every MessageType, so a new type will not compile until it is given
        // a word here.
        MessageType.USER_PROMPT -> "user"; MessageType.ASSISTANT_TEXT -> "assistant"
        MessageType.TOOL_USE -> "tool"; MessageType.ERROR -> "error"
        MessageType.SYSTEM -> "system"; MessageType.RESULT -> "result"
        MessageType.THINKING -> "thinking"
    }

    private fun text(v: TextView) = JSONObject()
        .put("text", v.text.toString())
        .put("color", css(v.currentTextColor))
        .put("visible", v.visibility == View.VISIBLE)

    // The colour of the chosen row in the settings overlay.
    internal const val SELECTED = 0xFF00FF88.toInt()

    private fun overlay(eye: ActivityMainBinding, state: String, promptKind: String?, notes: Set<Int>, noteScroll: Int?, pageState: String?): JSONObject {
        // This order fixes the row indices that notes refers to.
        val names = listOf(eye.settingModel, eye.settingCwd, eye.settingSession, eye.settingConnection, eye.settingExtra1, eye.settingExtra2)
        return JSONObject()
            .put("kind", if (state == "PROMPT") "prompt" else "settings")
            .put("promptKind", promptKind ?: JSONObject.NULL)
            .put("title", eye.settingsTitle.text.toString())
            .apply { if (pageState != null) put("state", pageState) }
            .put("rows", JSONArray().apply {
                // A hidden row is skipped, but i stays its position in names, so notes and note
                // rows use indices 0 to 5 of all six rows, not positions in this array.
                names.forEachIndexed { i, v -> if (v.visibility != View.VISIBLE) return@forEachIndexed
                    put(JSONObject().put("text", v.text.toString()).put("color", css(v.currentTextColor))
                        .put("selected", v.currentTextColor == SELECTED)
                        .apply { if (i in notes) put("note", true) }
                        .apply {                                            // the scroll position of a note row
                            if (i in notes && noteScroll != null) put("scrollLine", noteScroll)
                        }) }
            })
    }

    private fun box(p: ElementPosition) = JSONObject()
        .put("x", p.x).put("y", p.y).put("w", p.width).put("h", p.height)

    private fun layout(c: DisplayConfig) = JSONObject()
        .put("padding", c.padding)
        .put("background", c.background)
        .put("title", box(c.titlePos))
        .put("status", box(c.statusPos))
        .put("mic", box(c.micPos))
        .put("terminal", box(c.terminalPos))
        .put("keyboard", box(c.keyboardPos))
        .put("hints", box(c.gesturePos))

    private fun style(c: DisplayConfig) = JSONObject()
        .put("terminalFontSize", c.terminalFontSize.toDouble())
        .put("lineSpacing", c.terminalLineSpacing)
        .put("statusFontSize", c.statusFontSize.toDouble())
        .put("micFontSize", c.micFontSize.toDouble())
        .put("keyboardFontSize", c.keyboardFontSize.toDouble())
        .put("hintsFontSize", c.gestureFontSize.toDouble())
        .put("colors", JSONObject()
            .put("user", css(c.messageColors.userPrompt))
            .put("assistant", css(c.messageColors.assistantText))
            .put("tool", css(c.messageColors.toolUse))
            .put("error", css(c.messageColors.error))
            .put("system", css(c.messageColors.system))
            .put("result", css(c.messageColors.result))
            .put("thinking", css(c.messageColors.thinking))
            .put("keyboardBackground", css(c.keyboardBackgroundColor)))

    private const val LIVE_LINE_SEPARATOR = " · "          // joins a row's label to its live part

    /**
     * A copy of [frame] fit for the desktop: at most [MAC_FRAME_LINES] lines, each cut to
     * [MAC_LINE_CHARS], halving the line count until the frame is under [MAC_FRAME_CHARS].
     * When not [locked], the live parts of module cards and overlay rows are dropped too.
     */
    fun forTheMac(
        frame: JSONObject,
        locked: Boolean = true,
    ): JSONObject {
        // Parse a copy of the serialized frame so that trimming here never changes the caller's
        // frame.
        val out = JSONObject(frame.toString())
        if (!locked) withoutLiveLines(out)
        val lines = out.optJSONArray("lines") ?: return out
        // Keep the last lines, which are at the end of the array. Halving from 60 gives 30, 15, 7,
        // 3 and then 1. At 1 line the frame is returned even if it is still over MAC_FRAME_CHARS.
        var cap = minOf(lines.length(), MAC_FRAME_LINES)
        while (true) {
            val kept = JSONArray()
            // Only the last cap lines are kept, and each one is cut on its own before the frame's
            // size is measured.
            for (i in (lines.length() - cap) until lines.length()) kept.put(cutToFit(lines.get(i)))
            out.put("lines", kept)
            // Whole lines off, so a line survives intact or not at all.
            if (cap <= 1 || out.toString().length <= MAC_FRAME_CHARS) return out
            // Integer halving, so an odd cap rounds down, for example 15 becomes 7.
            cap /= 2
        }
    }

    private fun withoutLiveLines(out: JSONObject) {
        out.optJSONObject("modules")?.optJSONArray("items")?.let { items ->
            for (i in 0 until items.length()) items.optJSONObject(i)?.put("card", JSONObject.NULL)
        }
        // Overlay rows keep only the text before the separator.
        out.optJSONObject("overlay")?.optJSONArray("rows")?.let { rows ->
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                val text = row.optString("text")
                // Only the first separator counts. A row without one keeps its whole text.
                val at = text.indexOf(LIVE_LINE_SEPARATOR)
                if (at >= 0) row.put("text", text.substring(0, at))
            }
        }
    }

    /** Fit ONE line under [MAC_LINE_CHARS], keeping its end and marking the cut with an ellipsis. */
    private fun cutToFit(line: Any): Any {
        // A line that is not an object counts as empty text and is passed through unchanged.
        val text = (line as? JSONObject)?.optString("text").orEmpty()
        if (text.length <= MAC_LINE_CHARS) return line
        // The ellipsis plus the last MAC_LINE_CHARS - 1 characters gives exactly MAC_LINE_CHARS. A
        // 20,000-character line becomes "…" and its last 15,999 characters. The line object is
        // copied, so its other keys stay.
        return JSONObject(line.toString()).put("text", "…" + text.takeLast(MAC_LINE_CHARS - 1))
    }

    /** A colour as CSS: `#rrggbb` when opaque, `rgba(...)` otherwise. */
    internal fun css(color: Int): String {
        // For example, 0xFF00FF88 gives "#00ff88", and 0x80000000 gives alpha 128, which becomes
        // "rgba(0, 0, 0, 0.502)".
        val a = color ushr 24 and 0xFF
        val r = color shr 16 and 0xFF
        val g = color shr 8 and 0xFF
        val b = color and 0xFF
        return if (a == 0xFF) "#%02x%02x%02x".format(r, g, b)
            else "rgba($r, $g, $b, ${"%.3f".format(Locale.ROOT, a / 255f)})"
    }
}
