/*
 * Signals camera events by broadcast: each public notify method sends one camera-lights broadcast
 * carrying its own integer event code in a single extra. The methods share no state, can be called
 * in any order, and log the code before sending.
 */
package com.priveto.mercury.android.sdk.util

import android.content.Context
import android.content.Intent
import android.util.Log

object LedBroadcastUtils {

    private const val TAG = "LedBroadcastUtils"

    private const val EXTRA_CAMERA_START_PHOTOGRAHYING = 2
    private const val EXTRA_CAMERA_STOP_PHOTOGRAHYING = 3
    private const val EXTRA_CAMERA_SHUTTER = 1
    private const val LED_CONTROL_ACTION = "android.intent.action.CAMERA_LIGHTS"
    private const val EXTRA_NAME = "android.intent.extra.CAMERA_EVENT"

    /**
     * A fresh intent is built on every call, so extras never carry over between events.
     */
    private fun senBroadcast(context: Context, message: Int) {
        Log.i(TAG, "broadcast message = $message")
        Intent(LED_CONTROL_ACTION).apply {
            putExtra(EXTRA_NAME, message)
            context.sendBroadcast(this)
        }
    }

    fun notifyCapture(context: Context) {
        senBroadcast(context, EXTRA_CAMERA_SHUTTER)
    }

    fun notifyRecordingEnd(context: Context) {
        senBroadcast(context, EXTRA_CAMERA_STOP_PHOTOGRAHYING)
    }

    fun notifyRecordingStart(context: Context) {
        senBroadcast(context, EXTRA_CAMERA_START_PHOTOGRAHYING)
    }
}
