package com.gardaza.app.lens

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Module Lens's console: logs only the level and line of a module page's
 * console output, never its source or message text.
 */
internal class ModuleLensChromeClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        val level = message.messageLevel()
        val line = message.lineNumber()
        Log.i("ModuleLens", "a module's page said something ($level, line $line)")
        // Returning true marks the message handled, so WebView does not also log the full text
        // itself.
        return true
    }
}
