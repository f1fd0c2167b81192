/*
 * Holds one packed color int for each message type, with fixed hex defaults, and returns the one
 * matching a given type. Colors can also be read from a JSON object whose keys are the type names,
 * and a missing key keeps that type's default.
 */
package com.gardaza.app.model

import android.graphics.Color
import org.json.JSONObject

/** Text colors per message type. */
data class MessageColors(
    val userPrompt: Int = Color.parseColor("#00FF88"),
    val assistantText: Int = Color.WHITE,
    val toolUse: Int = Color.parseColor("#666666"),
    val error: Int = Color.parseColor("#FF6666"),
    val system: Int = Color.parseColor("#00E5FF"),
    val result: Int = Color.parseColor("#444444"),
    val thinking: Int = Color.parseColor("#E5A050"),
) {
    /**
     * The when has no else branch, so adding a MessageType constant stops compiling until it gets
     * a color here.
     */
    fun colorFor(type: MessageType) = when (type) {
        MessageType.USER_PROMPT -> userPrompt
        MessageType.ASSISTANT_TEXT -> assistantText
        MessageType.TOOL_USE -> toolUse
        MessageType.ERROR -> error
        MessageType.SYSTEM -> system
        MessageType.RESULT -> result
        MessageType.THINKING -> thinking
    }

    companion object {
        fun fromJson(json: JSONObject): MessageColors =
            MessageColors(
                userPrompt = parseColor(json.optString("USER_PROMPT", "#00FF88")),
                assistantText = parseColor(json.optString("ASSISTANT_TEXT", "#FFFFFF")),
                toolUse = parseColor(json.optString("TOOL_USE", "#666666")),
                error = parseColor(json.optString("ERROR", "#FF6666")),
                system = parseColor(json.optString("SYSTEM", "#00E5FF")),
                result = parseColor(json.optString("RESULT", "#444444")),
                thinking = parseColor(json.optString("THINKING", "#E5A050")),
            )

        /**
         * A bad string such as "#GG0000" falls back to white, not to the type's own default.
         */
        private fun parseColor(hex: String): Int = try {
            Color.parseColor(hex)
        } catch (_: Exception) {
            Color.WHITE
        }
    }
}
