/*
 * Kinds of message, each mapped to one text color by MessageColors.
 */
package com.gardaza.app.model

enum class MessageType {
    USER_PROMPT,
    ASSISTANT_TEXT,
    TOOL_USE,
    ERROR,
    SYSTEM,
    RESULT,
    THINKING,
}
