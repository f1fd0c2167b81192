package com.gardaza.app.toolkit

import androidx.viewbinding.ViewBinding

/**
 * Pair of bindings of the same layout, one for the left view and one for the right view.
 * [updateView] applies the same change to both.
 */
class BindingPair<VB : ViewBinding>(val left: VB, val right: VB) {

    var onChange: (() -> Unit)? = null

    /**
     * Applies [change] to [left], then to [right].
     * [onChange] will be invoked if set.
     */
    fun updateView(change: VB.() -> Unit) {
        left.change()
        right.change()
        // Runs once per update, after both halves have changed, not once per binding.
        onChange?.invoke()
    }
}
