package com.gardaza.app

/**
 * from() rejects any other state; keep in step with ORDER.
 */
internal val STATES = setOf("needs_you", "done", "working")
