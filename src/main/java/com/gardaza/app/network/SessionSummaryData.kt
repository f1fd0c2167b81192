package com.gardaza.app.network

/** Data class for session summary. */
data class SessionSummaryData(
    val sessionId: String,
    val summary: String,
    val lastModified: String,
    val cwd: String,
)
