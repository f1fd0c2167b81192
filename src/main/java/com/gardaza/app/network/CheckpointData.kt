/*
 * Carries a checkpoint's ids, text, timestamp string and a file-edit flag; assistantUuid may be
 * null.
 */
package com.gardaza.app.network

data class CheckpointData(val uuid: String, val assistantUuid: String?, val text: String, val timestamp: String, val hasFileEdits: Boolean)
