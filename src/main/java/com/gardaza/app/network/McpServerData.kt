package com.gardaza.app.network

/** Data class for MCP server status. */
data class McpServerData(
    val name: String,
    val status: String,
    val enabled: Boolean,
    val defaultEnabled: Boolean,
)
