package com.gardaza.app.ui

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

/**
 * Minimal inline emphasis for assistant text: renders balanced **span**
 * pairs bold with the markers stripped. A stray or unbalanced marker is
 * kept literally, so code like `a**b` is never mangled.
 */
object InlineBold {
    // Opening marker must not be followed by whitespace; closing one must
    // not be preceded by whitespace; the body must be on one line.
    private val PAIR = Regex("\\*\\*(?!\\s)(.+?)(?<!\\s)\\*\\*")

    fun render(text: String): CharSequence {
        // Fast path returns the input itself, with no span builder.
        if ("**" !in text) return text
        val out = SpannableStringBuilder()
        var at = 0
        // E.g. "a **b** c" gives "a b c" with only b bold.
        for (m in PAIR.findAll(text)) {
            // Text between pairs, including stray markers, is copied unchanged.
            out.append(text, at, m.range.first)
            val start = out.length
            out.append(m.groupValues[1])
            out.setSpan(StyleSpan(Typeface.BOLD), start, out.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // range.last is inclusive, so resume one past it.
            at = m.range.last + 1
        }
        out.append(text, at, text.length)
        return out
    }
}
