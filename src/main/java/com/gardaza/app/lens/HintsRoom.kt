package com.gardaza.app.lens

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Keeps the hint line clear of the status tray: while the two share a row
 * band and overlap horizontally, the hint line is padded away from the
 * tray's columns.
 *
 * `status` is null when the tray is hidden or empty.
 */
object HintsRoom {
    /** Clearance the hint line keeps from the tray's columns. */
    const val GAP_PX = 12

    /**
     * The horizontal padding that keeps the hint clear of the tray.
     * `hints`, `status` are (left, top, right, bottom). Returns
     * (left, right) padding on the hint view; only one side is ever non-zero.
     */
    fun padding(hints: IntArray, status: IntArray?, gap: Int = GAP_PX): Pair<Int, Int> {
        if (status == null) return 0 to 0
        val (hl, ht, hr, hb) = hints
        val (sl, st, sr, sb) = status
        // A tray with zero or negative width or height counts as empty.
        if (sr <= sl || sb <= st) return 0 to 0 // empty tray: nothing to clear
        // Strict comparisons: edges that only touch do not overlap.
        val sameRow = sb > ht && st < hb
        val meets = sr > hl && sl < hr
        if (!sameRow || !meets) return 0 to 0
        // Tray centre at or right of the hint centre: pad the right side;
        // otherwise pad the left side.
        val trayCentre = sl + sr
        val hintCentre = hl + hr
        // Sums stand for doubled centres, so no halving is needed. A hint at 0..600 with a tray at
        // 500..640 and a gap of 12 gets right padding 112.
        return if (trayCentre >= hintCentre) 0 to (hr - sl + gap).coerceAtLeast(0)
        else (sr - hl + gap).coerceAtLeast(0) to 0
    }

    /** Apply [padding] to the hint view; returns whether padding changed.
     *  A hint view that wraps its content gets no padding; a tray that is
     *  hidden, unmeasured or shows no text is not cleared. */
    fun keepClear(hints: TextView, status: View): Boolean {
        // A wrapping hint view has its padding reset to zero.
        val wraps = hints.layoutParams?.width == ViewGroup.LayoutParams.WRAP_CONTENT
        val shown = status.visibility == View.VISIBLE && status.width > 0 &&
            (status as? TextView)?.let { s -> s.text.isNotEmpty() } != false
        // The hint's band is its top padding plus one line, not the full view height.
        val bottom = hints.top + hints.paddingTop + hints.lineHeight
        val (l, r) = if (wraps) 0 to 0 else padding(
            intArrayOf(hints.left, hints.top, hints.right, bottom),
            if (shown) intArrayOf(status.left, status.top, status.right, status.bottom) else null,
        )
        // Returns false without touching the view when the padding already matches.
        if (hints.paddingLeft == l && hints.paddingRight == r) return false
        hints.setPadding(l, hints.paddingTop, r, hints.paddingBottom)
        return true
    }
}
