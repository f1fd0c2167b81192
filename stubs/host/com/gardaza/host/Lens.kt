// The host's part (Robolectric standing in for the glasses): what the lens shows, as text and as a PNG of the screen.
package com.gardaza.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.gardaza.app.MainActivity
import com.gardaza.app.lens.LensFrame
import com.gardaza.app.R
import java.io.File

/** Reads the lens off the activity's views (the left eye; the right shows the same). */
object Lens {
    private const val TERMINAL_LINES = 12

    /** Status, mic, hints, keyboard line, the last terminal lines, and the overlay when shown. */
    fun text(activity: MainActivity): String = buildString {
        fun text(id: Int) = activity.requireViewById<TextView>(id)
        fun line(label: String, value: CharSequence) = appendLine(label.padEnd(10) + value)
        line("status", text(R.id.statusText).text)
        line("mic", text(R.id.micStatus).text)
        line("hints", text(R.id.gestureHints).text)
        text(R.id.keyboardInput).takeIf { it.visibility == View.VISIBLE }?.let { line("keyboard", it.text) }
        val lines = activity.terminal.lines()
        line("terminal", if (lines.size > TERMINAL_LINES) "(last $TERMINAL_LINES of ${lines.size})" else "")
        lines.takeLast(TERMINAL_LINES).forEach { appendLine("  ${it.type.name.lowercase().padEnd(15)} ${it.text}") }
        if (activity.requireViewById<View>(R.id.settingsOverlay).visibility == View.VISIBLE) {
            line("overlay", text(R.id.settingsTitle).text)
            listOf(R.id.settingModel, R.id.settingCwd, R.id.settingSession, R.id.settingConnection,
                R.id.settingExtra1, R.id.settingExtra2).map(::text).filter { it.visibility == View.VISIBLE }
                .forEach { appendLine((if (it.currentTextColor == LensFrame.SELECTED) "  ▶ " else "    ") + it.text) }
        }
        if (activity.isFinishing) line("activity", "finishing")
    }

    /** Draws the whole window into [file] as a PNG. */
    fun png(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(1, view.width), maxOf(1, view.height), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
