/*
 * Holds position, font and colour settings for six named display elements plus a draw order, and
 * builds them from a JSON object. The companion's fromJson reads per-element objects from an
 * "elements" map. The font size, line spacing, colour and message-colour fields, along with
 * padding, background and order, fall back to the same literals the constructor declares, so JSON
 * only needs the keys it wants to override. Every colour string goes through parseColor, so a
 * malformed value yields white instead of an exception.
 */
package com.gardaza.app.model

import android.graphics.Color
import org.json.JSONObject

/**
 * The defaults here are repeated literally in fromJson; changing one copy without the other makes
 * a missing JSON key produce a different value than a default-constructed config.
 */
data class DisplayConfig(
    val padding: Int = 8,
    val background: String = "#000000",
    val titlePos: ElementPosition = ElementPosition(8, 4, 300, 28),
    val statusFontSize: Float = 20f,
    val statusConnectedColor: Int = Color.parseColor("#00E5FF"),
    val statusDisconnectedColor: Int = Color.parseColor("#FF6666"),
    val statusConnectingColor: Int = Color.parseColor("#666666"),
    val statusPos: ElementPosition = ElementPosition(440, 4, 120, 28),
    val micFontSize: Float = 20f,
    val micColor: Int = Color.parseColor("#FF6666"),
    val micPos: ElementPosition = ElementPosition(570, 4, 62, 28),
    val terminalFontSize: Float = 20f,
    val terminalLineSpacing: Int = 2,
    val messageColors: MessageColors = MessageColors(),
    val terminalPos: ElementPosition = ElementPosition(8, 36, 624, 396),
    val keyboardFontSize: Float = 20f,
    val keyboardColor: Int = Color.parseColor("#00FF88"),
    val keyboardBackgroundColor: Int = Color.parseColor("#444444"),
    val keyboardPos: ElementPosition = ElementPosition(8, 436, 624, 24),
    val gestureFontSize: Float = 18f,
    val gestureColor: Int = Color.parseColor("#666666"),
    val gesturePos: ElementPosition = ElementPosition(8, 458, 624, 22),
    val elementOrder: List<String> = listOf("titleText", "statusText", "micStatus", "terminal", "keyboardInput", "gestureHints")
) {
    companion object {
        fun fromJson(json: JSONObject): DisplayConfig {
            // Without an "elements" object the whole default config is returned, even if top-level
            // "padding", "background" or "elementOrder" are present.
            val el = json.optJSONObject("elements") ?: return DisplayConfig()
            val t = el.optJSONObject("titleText")
            val s = el.optJSONObject("statusText")
            // Status colours sit nested under statusText; if either level is absent, the safe
            // calls below give null and the Elvis literal is used.
            val sc = s?.optJSONObject("colors")
            val m = el.optJSONObject("micStatus")
            val term = el.optJSONObject("terminal")
            // Message colours are nested inside the terminal object, so a top-level
            // "messageColors" key is never read.
            val mc = term?.optJSONObject("messageColors")
            val kb = el.optJSONObject("keyboardInput")
            val gh = el.optJSONObject("gestureHints")
            val order = json.optJSONArray("elementOrder")
            // Entries are kept in array order with no check for duplicates or unknown names; an
            // empty array gives an empty list, not the default order.
            val elements = if (order != null) (0 until order.length()).map { order.getString(it) }
                else listOf("titleText", "statusText", "micStatus", "terminal", "keyboardInput", "gestureHints")

            return DisplayConfig(
                padding = json.optInt("padding", 8),
                background = json.optString("background", "#000000"),
                titlePos = ElementPosition.fromJson(t, 8, 4, 300, 28),
                statusFontSize = s?.optDouble("fontSize", 20.0)?.toFloat() ?: 20f,
                statusConnectedColor = parseColor(sc?.optString("connected", "#00E5FF") ?: "#00E5FF"),
                statusDisconnectedColor = parseColor(sc?.optString("disconnected", "#FF6666") ?: "#FF6666"),
                statusConnectingColor = parseColor(sc?.optString("connecting", "#666666") ?: "#666666"),
                statusPos = ElementPosition.fromJson(s, 440, 4, 120, 28),
                micFontSize = m?.optDouble("fontSize", 20.0)?.toFloat() ?: 20f,
                micColor = parseColor(m?.optString("color", "#FF6666") ?: "#FF6666"),
                micPos = ElementPosition.fromJson(m, 570, 4, 62, 28),
                terminalFontSize = term?.optDouble("fontSize", 20.0)?.toFloat() ?: 20f,
                terminalLineSpacing = term?.optInt("lineSpacing", 2) ?: 2,
                messageColors = if (mc != null) MessageColors.fromJson(mc) else MessageColors(),
                terminalPos = ElementPosition.fromJson(term, 8, 36, 624, 396),
                keyboardFontSize = kb?.optDouble("fontSize", 20.0)?.toFloat() ?: 20f,
                keyboardColor = parseColor(kb?.optString("color", "#00FF88") ?: "#00FF88"),
                keyboardBackgroundColor = parseColor(kb?.optString("backgroundColor", "#444444") ?: "#444444"),
                keyboardPos = ElementPosition.fromJson(kb, 8, 436, 624, 24),
                gestureFontSize = gh?.optDouble("fontSize", 18.0)?.toFloat() ?: 18f,
                gestureColor = parseColor(gh?.optString("color", "#666666") ?: "#666666"),
                gesturePos = ElementPosition.fromJson(gh, 8, 458, 624, 22),
                elementOrder = elements
            )
        }

        // Unparseable colour strings fall back to white.
        internal fun parseColor(hex: String): Int {
            // Values such as "#12345", with a digit count parseColor does not accept, land here.
            return try { Color.parseColor(hex) } catch (_: Exception) { Color.WHITE }
        }
    }
}
