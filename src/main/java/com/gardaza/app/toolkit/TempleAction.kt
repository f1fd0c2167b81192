/*
 * Lists the gesture kinds MirrorActivity emits on templeActions; since the interface is sealed, a
 * when over them needs no else branch.
 */
package com.gardaza.app.toolkit

/** Recognized temple gesture. */
sealed interface TempleAction {
    /**
     * Each case is a data object, so it is a single instance whose toString prints its name.
     */
    data object Click : TempleAction
    data object DoubleClick : TempleAction
    data object TripleClick : TempleAction
    data object LongClick : TempleAction
    data object SlideForward : TempleAction
    data object SlideBackward : TempleAction
    data object SlideUpwards : TempleAction
    data object SlideDownwards : TempleAction
}
