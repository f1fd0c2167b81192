/*
 * Runs a block and passes any Exception to FLogger instead of rethrowing it; the value-returning
 * form then returns default.
 */
package com.priveto.mercury.android.sdk.util

inline fun <T> ignoreException(default: T, block: () -> T): T = try {
    block()
} catch (e: Exception) {
    FLogger.e(e)
    default
}

inline fun ignoreException(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        FLogger.e(e)
    }
}
