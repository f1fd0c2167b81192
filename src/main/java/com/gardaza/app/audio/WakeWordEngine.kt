/*
 * Captures 16 kHz mono microphone audio on a dedicated thread and runs each 80 ms frame through
 * three ONNX sessions in turn: a mel model turns raw samples into 32-value mel frames, an
 * embedding model turns the newest 76 mel frames into a 96-value vector, and a classifier scores
 * the newest 16 embeddings. The mel and embedding deques are rolling windows that start() empties
 * before a new listener begins. initialize() loads the sessions, and start() calls it itself if
 * the mel session is missing. After five consecutive scores at or above the threshold, the
 * listener clears isRunning and invokes the callback, then leaves its loop and frees its recorder.
 */
package com.gardaza.app.audio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import android.util.Log
import java.nio.FloatBuffer

/**
 * ONNX-based wake word engine with 3-stage pipeline:
 * Audio → MelSpectrogram → EmbeddingModel → BinaryClassifier
 *
 * All processing happens on-device, zero network calls.
 */
class WakeWordEngine(private val context: Context) {

    companion object {
        private const val TAG = "WakeWordEngine"
        private const val SAMPLE_RATE = 16000
        /**
         * 1280 samples / 16000 Hz = 0.08 s; a frame is processed only when read() returns exactly
         * this many samples.
         */
        private const val FRAME_SIZE = 1280 // 80ms at 16kHz
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT

        // Mel spectrogram params
        private const val MEL_FRAMES_PER_CHUNK = 8
        /**
         * When the previous chunk is prepended, the first 5 frames of the mel output are dropped,
         * so only frames past them are appended for the overlapped call.
         */
        private const val MEL_FRAMES_FROM_SINGLE = 5

        // Embedding params
        private const val EMB_WINDOW = 76
        private const val EMBEDDING_DIM = 96

        // Classifier params
        private const val CLASSIFIER_WINDOW = 16
        /**
         * 16 × 96 = 1536 floats, fed to the classifier as one flat row.
         */
        private const val CLASSIFIER_INPUT_DIM = CLASSIFIER_WINDOW * EMBEDDING_DIM

        // Buffer limits
        private const val MAX_MEL_FRAMES = 970
        /**
         * Caps on the rolling deques, trimmed from the oldest end; only the newest 76 mel frames
         * and 16 embeddings are ever read, so these caps bound memory rather than change model
         * input.
         */
        private const val MAX_EMBEDDINGS = 120

        // Detection params
        private const val WARMUP_FRAMES = 5
        /**
         * 30 frames × 80 ms = 2.4 s of frames that reach the classify stage but skip
         * classification after a detection.
         */
        private const val COOLDOWN_FRAMES = 30 // ~2.4 seconds cooldown after detection
        private const val DEBOUNCE_FRAMES = 5 // must be detected in 5 consecutive frames
        private const val DEFAULT_CLS_MODEL = "wake-word/hey_claude_v2.onnx"

        private const val MEL_MODEL = "wake-word/melspectrogram.onnx"
        private const val EMB_MODEL = "wake-word/embedding_model.onnx"
    }

    /**
     * The environment and all three sessions are set by initialize() and cleared by release();
     * each stage returns null or 0 when the session it needs is missing.
     */
    private var ortEnv: OrtEnvironment? = null
    private var melSession: OrtSession? = null
    private var embSession: OrtSession? = null
    private var clsSession: OrtSession? = null

    /**
     * Volatile because the listener compares it with its own recorder on every loop pass while
     * start() and stop() reassign it from other threads.
     */
    @Volatile private var audioRecord: AudioRecord? = null
    private var listenerThread: Thread? = null
    @Volatile private var isRunning = false

    // Accumulation buffers
    private var prevChunk: ShortArray? = null
    /**
     * Mel frames of 32 floats each in time order, appended by processFrame on the listener thread
     * and emptied by start().
     */
    private val melBuffer = ArrayDeque<FloatArray>()
    private val embBuffer = ArrayDeque<FloatArray>()
    /**
     * Counts processFrame calls since the last start(); drives the warm-up check and the sampled
     * debug log.
     */
    private var frameCount = 0
    private var consecutiveDetections = 0
    private var cooldownRemaining = 0

    /** Score threshold for detection (0.0-1.0). */
    var threshold: Float = 0.65f

    /** The classifier model to use. Can be changed between starts. */
    var classifierModel: String = DEFAULT_CLS_MODEL

    /** Callback when wake word is detected. Called on the audio capture thread. */
    var onWakeWordDetected: (() -> Unit)? = null

    /**
     * Load ONNX models from assets. Call before start().
     */
    fun initialize(): Boolean {
        try {
            ortEnv = OrtEnvironment.getEnvironment()

            // Use 2 threads for model inference
            val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }

            melSession = ortEnv!!.createSession(
                context.assets.open(MEL_MODEL).use { it.readBytes() }, opts
            )
            embSession = ortEnv!!.createSession(
                context.assets.open(EMB_MODEL).use { it.readBytes() }, opts
            )
            // classifierModel is read only here, so a new path takes effect only after the
            // sessions are released and initialize() runs again.
            clsSession = ortEnv!!.createSession(
                context.assets.open(classifierModel).use { it.readBytes() }, opts
            )

            Log.i(TAG, "ONNX models loaded (2 intra-op threads)")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load models: ${e.message}")
            // Closes whichever sessions were already created, so a partial load leaves every
            // session null rather than a mix.
            release()
            return false
        }
    }

    /**
     * Start listening for the wake word.
     */
    @Synchronized
    fun start(): Boolean {
        // The listener's cleanup block locks the same monitor, so clearing an old recorder never
        // interleaves with creating a new one here.
        if (isRunning) return true
        // A null mel session is taken to mean no models are loaded.
        if (melSession == null && !initialize()) return false

        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        if (minBuf <= 0) return false

        try {
            // The buffer is twice the platform's minimum size in bytes for this rate and format.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                CHANNEL_CONFIG, AUDIO_FORMAT, minBuf * 2
            )
        } catch (e: SecurityException) {
            Log.e(TAG, "Mic denied", e)
            return false
        }

        // A constructed recorder can still fail to initialize; it is released here since no
        // listener will own it.
        if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord?.release()
            audioRecord = null
            return false
        }

        // Reset state
        melBuffer.clear()
        embBuffer.clear()
        prevChunk = null
        frameCount = 0
        consecutiveDetections = 0
        cooldownRemaining = 0
        // Set only after the windows and counters are reset, so the new listener starts from empty
        // buffers and frame count 0.
        isRunning = true

        audioRecord?.startRecording()

        // Each listener reads and releases only its own recorder, and ends once a later start()
        // has made another.
        val rec = audioRecord
        listenerThread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val buffer = ShortArray(FRAME_SIZE)
            Log.i(TAG, "Listener started (urgent audio priority)")

            // The identity check ends this loop once another start() replaces audioRecord, even
            // while isRunning is true again.
            while (isRunning && audioRecord === rec) {
                // A missing recorder yields -1, which, like short reads and other error codes,
                // matches no branch and is skipped.
                val read = rec?.read(buffer, 0, FRAME_SIZE) ?: -1
                when {
                    read == AudioRecord.ERROR_DEAD_OBJECT -> {
                        Log.e(TAG, "Mic lost")
                        isRunning = false
                    }
                    // A copy is passed because this buffer is refilled by the next read, while
                    // processFrame keeps the array as prevChunk.
                    read == FRAME_SIZE -> processFrame(buffer.copyOf())
                }
            }

            // Release on the audio thread
            // The recorder is stopped and released only after the loop ends, so read() is never
            // called on a released recorder from this thread.
            // Under start()'s lock, so a recorder a later start() has just made is never cleared.
            synchronized(this) { if (audioRecord === rec) audioRecord = null }

            // Errors are swallowed because stop() on another thread may already have stopped and
            // released this same recorder.
            try { rec?.stop() } catch (_: Exception) {}
            try { rec?.release() } catch (_: Exception) {}
            Log.i(TAG, "Listener stopped, mic released")
        }, "WakeWordEngine").apply {
            // A daemon thread does not keep the process alive on its own.
            isDaemon = true
            start()
        }

        return true
    }

    /**
     * Runs the stages in order and returns early while a window is short: embeddings start once 76
     * mel frames exist, classification once 16 embeddings exist and more than 5 frames have been
     * seen. The first frame of a run contributes all its mel frames; each later frame contributes
     * the mel frames of 2560 samples minus the first 5.
     */
    private fun processFrame(audio: ShortArray) {
        frameCount++

        if (frameCount <= 3 || frameCount % 100 == 0) {
            Log.d(TAG, "frame=$frameCount mel=${melBuffer.size} emb=${embBuffer.size}")
        }

        // Stage 1: MelSpectrogram (with overlap from previous frame)
        val melFrames = computeMelWithOverlap(audio)
        // Stored even when the mel stage fails, so the next frame overlaps with the most recent
        // audio.
        prevChunk = audio

        if (melFrames == null) return
        for (m in melFrames) {
            melBuffer.addLast(m)
        }
        while (melBuffer.size > MAX_MEL_FRAMES) melBuffer.removeFirst()

        if (melBuffer.size < EMB_WINDOW) return

        // Stage 2: Embedding
        val embedding = computeEmbedding() ?: return
        embBuffer.addLast(embedding)
        while (embBuffer.size > MAX_EMBEDDINGS) embBuffer.removeFirst()

        if (embBuffer.size < CLASSIFIER_WINDOW) return
        if (frameCount <= WARMUP_FRAMES) return

        // Cooldown after detection
        if (cooldownRemaining > 0) {
            cooldownRemaining--
            return
        }

        // Stage 3: Classify
        val score = classify()
        // Logs every frame that passes the threshold and every frame during a run, including the
        // one that breaks it.
        if (score >= threshold || consecutiveDetections > 0) {
            Log.d(TAG, "SCORE=${String.format("%.4f", score)} frame=$frameCount consec=$consecutiveDetections")
        }
        if (score >= threshold) {
            // Require DEBOUNCE_FRAMES consecutive high-score detections
            consecutiveDetections++
            if (consecutiveDetections >= DEBOUNCE_FRAMES) {
                Log.i(TAG, "DETECTED! score=${String.format("%.3f", score)}")
                // Example: passing scores on frames 40–44 bring the count to 5 on frame 44; the
                // count resets, cooldown is set and isRunning is cleared before the callback, so
                // the listener exits once this frame returns.
                consecutiveDetections = 0
                cooldownRemaining = COOLDOWN_FRAMES
                isRunning = false  // stop recording
                onWakeWordDetected?.invoke()
            }
        } else {
            // A single low score resets the run, so the five passes must be uninterrupted.
            consecutiveDetections = 0
        }
    }

    /**
     * Feeds the mel model a 1×N tensor of raw sample values: 2560 samples (previous chunk, then
     * current) when a previous chunk exists, else the 1280 alone. Each output value v is rescaled
     * as v / 10 + 2, so −20 becomes 0. Returns null if a session is missing or inference throws,
     * and the caller then appends nothing.
     */
    private fun computeMelWithOverlap(audio: ShortArray): List<FloatArray>? {
        val env = ortEnv ?: return null
        val session = melSession ?: return null
        try {
            val toProcess: FloatArray
            val skipFrames: Int
            val prev = prevChunk
            if (prev != null) {
                toProcess = FloatArray(prev.size + audio.size) { i ->
                    if (i < prev.size) prev[i].toFloat() else audio[i - prev.size].toFloat()
                }
                skipFrames = MEL_FRAMES_FROM_SINGLE
            } else {
                toProcess = FloatArray(audio.size) { audio[it].toFloat() }
                skipFrames = 0
            }

            val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(toProcess), longArrayOf(1, toProcess.size.toLong()))
            val result = session.run(mapOf("input" to tensor))

            @Suppress("UNCHECKED_CAST")
            val melData = result.get(0).value as Array<Array<Array<FloatArray>>>
            val melSpec = melData[0][0] // (frames, 32)
            val frames = ArrayList<FloatArray>()
            for (i in skipFrames until melSpec.size) {
                val transformed = FloatArray(melSpec[i].size) { j -> (melSpec[i][j] / 10.0f) + 2.0f }
                frames.add(transformed)
            }

            tensor.close()
            result.close()
            return frames
        } catch (e: Exception) {
            Log.e(TAG, "Mel failed: ${e.message}")
            return null
        }
    }

    /**
     * Copies the newest 76 mel frames, 32 floats each, row by row into a [1, 76, 32, 1] tensor;
     * with 100 frames buffered, startIdx is 24 and frames 24–99 are used. The caller ensures at
     * least 76 frames. The first 96-value output is copied so it stays usable after the result is
     * closed.
     */
    private fun computeEmbedding(): FloatArray? {
        val env = ortEnv ?: return null
        val session = embSession ?: return null
        try {
            // Use most recent EMB_WINDOW (76) mel frames, already float32 from mel computation
            val startIdx = melBuffer.size - EMB_WINDOW
            val flat = FloatArray(EMB_WINDOW * 32)
            for (i in 0 until EMB_WINDOW) {
                System.arraycopy(melBuffer[startIdx + i], 0, flat, i * 32, 32)
            }
            val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(flat), longArrayOf(1, EMB_WINDOW.toLong(), 32, 1))
            val result = session.run(mapOf("input_1" to tensor))

            @Suppress("UNCHECKED_CAST")
            val rawEmb = result.get(0).value as Array<Array<Array<FloatArray>>> // 4D: [1][1][1][96]
            val embedding = rawEmb[0][0][0].copyOf() // float[96]
            tensor.close()
            result.close()
            return embedding
        } catch (e: Exception) {
            Log.e(TAG, "Embedding failed: ${e.message}")
            return null
        }
    }

    /**
     * Concatenates the newest 16 embeddings oldest first, so window entry k lands at offset k × 96
     * of the 1536-float row. Returns element [0][0] of the first output, or 0 when a session is
     * missing or inference throws; below any threshold above 0, that counts as a miss and resets a
     * run.
     */
    private fun classify(): Float {
        val env = ortEnv ?: return 0f
        val session = clsSession ?: return 0f
        try {
            val flat = FloatArray(CLASSIFIER_INPUT_DIM)
            val startIdx = embBuffer.size - CLASSIFIER_WINDOW
            for (i in 0 until CLASSIFIER_WINDOW) {
                System.arraycopy(embBuffer[startIdx + i], 0, flat, i * EMBEDDING_DIM, EMBEDDING_DIM)
            }
            val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(flat), longArrayOf(1, CLASSIFIER_INPUT_DIM.toLong()))
            val result = session.run(mapOf("input" to tensor))

            @Suppress("UNCHECKED_CAST")
            val scores = result.get(0).value as Array<FloatArray>
            val score = scores[0][0]
            tensor.close()
            result.close()
            return score
        } catch (e: Exception) {
            Log.e(TAG, "Classify failed: ${e.message}")
            return 0f
        }
    }

    /**
     * Clears isRunning and waits up to 2 s for the listener, which normally stops and releases its
     * recorder; if the join times out, the recorder still in the field is stopped and released
     * here.
     */
    fun stop() {
        isRunning = false
        // Wait for the listener thread to finish — it owns AudioRecord cleanup
        try { listenerThread?.join(2000) } catch (_: InterruptedException) {}
        listenerThread = null
        // If thread timed out, clean up to avoid leaking
        try { audioRecord?.stop() } catch (_: Exception) {}
        audioRecord?.release()
        audioRecord = null
    }

    /**
     * Stops listening, then closes the three sessions; the environment reference is only dropped,
     * and a later initialize() or start() can load everything again.
     */
    fun release() {
        stop()
        try { melSession?.close() } catch (_: Exception) {}
        try { embSession?.close() } catch (_: Exception) {}
        try { clsSession?.close() } catch (_: Exception) {}
        melSession = null
        embSession = null
        clsSession = null
        ortEnv = null
    }

    /**
     * Also turns false without stop() after a detection or when the microphone reports a dead
     * object.
     */
    fun isActive(): Boolean = isRunning
}
