package com.gardaza.app

/**
 * Passes each temple action to handleGesture, one at a time, in emission order.
 */
internal class TempleActionCollector(
    private val activity : MainActivity )
    : kotlinx.coroutines.flow.FlowCollector<com.gardaza.app.toolkit.TempleAction> {
    override suspend fun emit( action : com.gardaza.app.toolkit.TempleAction )
    {
        activity.handleGesture( action )
    }
}
