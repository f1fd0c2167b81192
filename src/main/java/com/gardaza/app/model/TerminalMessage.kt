/*
 * Holds one message's type, editable text and creation time in milliseconds.
 */
package com.gardaza.app.model

data class TerminalMessage(
    val type: MessageType,
    var text: String,
    val timestamp: Long = System.currentTimeMillis()
)
