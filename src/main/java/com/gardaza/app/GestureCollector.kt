package com.gardaza.app

import com.gardaza.app.toolkit.TempleAction

import kotlinx.coroutines.flow.FlowCollector

/** A small Flow collector that forwards each gesture to [MainActivity.handleGesture]. */
internal class GestureCollector(private val activity: MainActivity) : FlowCollector<TempleAction> {
    /**
     * emit returns only after handleGesture does, so gestures are handled one at a time, in order.
     */
    override suspend fun emit(value: TempleAction) {
        activity.handleGesture(value)
    }
}
