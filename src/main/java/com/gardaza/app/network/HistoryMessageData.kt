/*
 * Holds one history entry as a non-null role string and text.
 */
package com.gardaza.app.network

data class HistoryMessageData(val role: String, val text: String)
