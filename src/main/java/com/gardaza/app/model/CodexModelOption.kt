package com.gardaza.app.model

/**
 * One model from Codex's own catalog; each model carries its own effort
 * level ladder and default.
 */
data class CodexModelOption(
    val id: String,
    val displayName: String,
    val efforts: List<String>,
    val defaultEffort: String,
)
