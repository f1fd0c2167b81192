package com.gardaza.app

/**
 * Collect the temple gesture state for as long as the calling scope lives, passing each gesture
 * to [MainActivity.handleGesture]. The state is a shared flow, so this never returns normally.
 */
internal suspend fun MainActivity.collectGestures() {
    // The call ends only when the calling coroutine is cancelled.
    templeActions
        .collect(GestureCollector(this@collectGestures))
}
