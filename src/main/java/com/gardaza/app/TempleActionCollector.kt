/*
 * Collects temple gestures from a flow and passes each one to handleGesture, one at a time in
 * emission order.
 */
package com.gardaza.app

import com.gardaza.app.toolkit.TempleAction
import kotlinx.coroutines.flow.FlowCollector

internal class TempleActionCollector(
    private val activity : MainActivity )
    : FlowCollector<TempleAction> {
    override suspend fun emit( action : TempleAction )
    {
        activity.handleGesture( action )
    }
}
