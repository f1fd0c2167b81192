/*
 * Builds the page's bottom hint text from the catalog actions that are not hidden and have an
 * input bound on that page. Actions sharing a pair key may merge into one item, but pairItem
 * allows this only when the words match, both actions sit on the same sides and their gestures
 * form an up/down or forward/back slide pair. Otherwise item renders each action alone. Both paths
 * use first to pick the lowest-ordinal bound gesture.
 */
package com.gardaza.app.controls

/**
 * The bottom hint line: every item names an action that has an input bound
 * on the page.
 */
object HintLine {

    fun of(
        controls: Controls,
        page: String,
        hidden: Set<String> = emptySet(),
        words: Map<String, String> = emptyMap(),
    ): String {
        // An unknown page yields an empty hint line.
        val actions = ControlsCatalog.page(page)?.actions ?: return ""
        val bound = actions.filter { it.id !in hidden && controls.inputsOf(page, it.id).isNotEmpty() }
        val items = mutableListOf<String>()
        val used = mutableSetOf<String>()
        for (action in bound) {
            // Skips an action already consumed as an earlier action's partner.
            if (action.id in used) continue
            used += action.id
            // A pair shares its word only when both words are really the same.
            val partner = action.pair?.let { p -> bound.firstOrNull { o -> o.id !in used && o.pair == p } }
            val joined = partner?.let { other -> pairItem(controls, page, action, other, words) }
            if (joined != null) {
                // Non-null here, since joined is only set when a partner was found.
                used += partner!!.id
                items += joined
            } else {
                items += item(controls, page, action, words[action.id] ?: action.alone)
            }
        }
        return items.joinToString("  ")
    }

    /** The first gesture bound, in gesture order, and the sides that perform it. */
    private fun first(controls: Controls, page: String, action: ControlsCatalog.Action):
        Pair<ControlGesture, Set<ControlTemple>>? {
        val inputs = controls.inputsOf(page, action.id)
        // With no bound inputs this returns null, and item shows the bare word.
        val g = inputs.minByOrNull { it.gesture.ordinal }?.gesture ?: return null
        return g to inputs.filter { it.gesture == g }.map { it.temple }.toSet()
    }

    /**
     * Both sides (or none) give an empty prefix, because singleOrNull is null for a set of two.
     */
    private fun side(temples: Set<ControlTemple>): String = when (temples.singleOrNull()) {
        ControlTemple.LEFT -> "Left:"
        ControlTemple.RIGHT -> "Right:"
        null -> ""
    }

    private fun item(controls: Controls, page: String, action: ControlsCatalog.Action, word: String): String {
        val (g, temples) = first(controls, page, action) ?: return word
        return when (g) {
            ControlGesture.HOLD -> when (temples.singleOrNull()) {
                ControlTemple.LEFT -> "Hold Left:$word"
                ControlTemple.RIGHT -> "Hold Right:$word"
                null -> "Hold:$word"
            }
            else -> g.glyph + side(temples) + word
        }
    }

    private fun pairItem(
        controls: Controls,
        page: String,
        one: ControlsCatalog.Action,
        other: ControlsCatalog.Action,
        words: Map<String, String>,
    ): String? {
        val oneWord = words[one.id] ?: one.pairWord
        val otherWord = words[other.id] ?: other.pairWord
        if (oneWord == null || oneWord != otherWord) return null
        val (ga, t1) = first(controls, page, one) ?: return null
        val (gb, t2) = first(controls, page, other) ?: return null
        // Sides must match exactly, so Left-only with Both refuses to join.
        if (t1 != t2) return null
        val pair = setOf(ga, gb)
        val lead = when {
            pair == setOf(ControlGesture.SLIDE_UP, ControlGesture.SLIDE_DOWN) -> "↑↓"
            pair == setOf(ControlGesture.SLIDE_FORWARD, ControlGesture.SLIDE_BACK) -> "←→"
            else -> return null
        }
        // For example, SLIDE_UP and SLIDE_DOWN on RIGHT with word "Scroll" give "↑↓Right:Scroll".
        return lead + side(t1) + oneWord
    }
}
