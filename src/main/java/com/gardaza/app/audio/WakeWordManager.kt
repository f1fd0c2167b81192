/*
 * Wraps one WakeWordEngine, loading its models once and tracking a listening flag, so start() or
 * resume() while listening returns without restarting. The engine's detection callback runs on the
 * audio thread and clears that flag before calling the supplied handler, so a later start() builds
 * a new listener. destroy() and switchModel() discard the engine and clear the loaded flag, so the
 * next start reloads every model from assets.
 */
package com.gardaza.app.audio

import android.content.Context
import android.util.Log

/**
 * Manages wake word detection using our custom ONNX engine.
 */
class WakeWordManager(
    private val context: Context,
    private val onWakeWordDetected: () -> Unit
) {
    companion object {
        private const val TAG = "WakeWord"
    }

    private var engine: WakeWordEngine? = null
    /**
     * Volatile because the detection callback writes it from the engine's audio thread.
     */
    @Volatile private var isListening = false
    /**
     * True once the current engine's sessions are loaded; reset whenever the engine is discarded.
     */
    private var initialized = false

    /** Start the wake word listener. Uses custom ONNX engine. */
    fun start(): Boolean {
        if (isListening) return true
        return startCustomEngine()
    }

    private fun startCustomEngine(): Boolean {
        try {
            if (engine == null) {
                engine = WakeWordEngine(context)
            }

            // Initialize models (only once — models load from assets)
            if (!initialized) {
                if (!engine!!.initialize()) {
                    Log.e(TAG, "Failed to initialize wake word models")
                    return false
                }
                initialized = true
            }

            // Reassigned on every start; clearing isListening first means a call to start() or
            // resume() from the handler really restarts the engine rather than returning early.
            engine!!.onWakeWordDetected = {
                Log.i(TAG, "Wake word detected via custom engine")
                isListening = false
                onWakeWordDetected()
            }

            if (!engine!!.start()) {
                Log.e(TAG, "Failed to start wake word engine")
                return false
            }

            isListening = true
            Log.i(TAG, "Wake word listener started (custom engine)")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error starting custom engine", e)
            return false
        }
    }

    fun stop() {
        engine?.stop()
        isListening = false
        Log.i(TAG, "Wake word listener stopped")
    }

    /** Pause — stops audio now. */
    fun pause() {
        // Unlike stop(), does nothing when not listening.
        if (!isListening) return
        engine?.stop()
        isListening = false
        Log.d(TAG, "Wake word listener paused")
    }

    /** Resume listening. */
    fun resume(): Boolean {
        if (isListening) return true
        return start()
    }

    fun destroy() {
        stop()
        engine?.release()
        engine = null
        initialized = false
    }

    /** Switch to a different model. Restarts the listener if needed. */
    fun switchModel(modelPath: String): Boolean {
        val wasListening = isListening
        // destroy() releases the old sessions, so the new classifier path is read when start()
        // initializes the fresh engine; when not listening, loading waits for the next start().
        destroy()
        engine = WakeWordEngine(context)
        engine!!.classifierModel = modelPath
        Log.i(TAG, "Switching wake word model to: $modelPath")
        return if (wasListening) start() else true
    }

    /** The currently active model path. */
    fun currentModel(): String = engine?.classifierModel ?: "wake-word/hey_claude.onnx"

    fun isActive(): Boolean = isListening
}
