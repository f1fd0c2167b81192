package com.gardaza.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.gardaza.app.camera.CameraCapture
import com.gardaza.app.controls.ControlGesture
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.model.MessageType
import com.gardaza.app.toolkit.Temple
import com.priveto.mercury.android.sdk.util.LedBroadcastUtils
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Talking to Claude: the microphone (LISTENING), the words written down and waiting on the
 * keyboard line (WORDS_WAITING), the prompt and Claude at work (WORKING), and a photo for Claude.
 * Runs on the main thread.
 */
internal class Talk(private val activity: MainActivity) {

    companion object {
        private const val TAG = "Talk"
        /** 16 kHz, mono, 16-bit: what goes to be written down. */
        const val SAMPLE_RATE = 16_000
        const val MIC_ON = "REC"
        const val WRITING_DOWN = "…"
        const val NO_MIC = "The microphone can't be opened."
        const val NOTHING_HEARD = "No words were heard."
        const val NOT_WRITTEN_DOWN = "Your words weren't written down"
        const val NOT_CONNECTED = "Not connected to your Mac."
        const val STOPPING = "Stopping Claude…"
        const val THINKING = "Thinking…"
    }

    @Volatile private var recorder: AudioRecord? = null
    private var recording: Thread? = null
    private var heard = ByteArrayOutputStream()
    /** From the tap that ends listening until the words are back. */
    private var writingDown = false
    private var words = ""
    /** Where the words go once the wearer sends them. */
    private var then: (String) -> Unit = { prompt(it) }
    /** The quick-photo prompt from the Mac's config. */
    var photoPrompt = "What am I looking at?"
    /** The camera, for the photo for Claude and a module's kit.photo. */
    val camera by lazy { PhotoCapture(CameraCapture(activity, activity)) }

    /** Listens on the microphone; the words, once sent, go to [then] (the chat's prompt). */
    fun listen(then: (String) -> Unit = { prompt(it) }) {
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size * 2)
        } catch (e: Exception) {
            Log.e(TAG, "Mic denied", e)
            null
        }
        if (rec?.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            activity.say(NO_MIC, MessageType.ERROR)
            return
        }
        this.then = then
        val pcm = ByteArrayOutputStream().also { heard = it }
        recorder = rec
        rec.startRecording()
        recording = Thread({
            val buffer = ByteArray(size)
            while (recorder === rec) {
                val read = rec.read(buffer, 0, buffer.size)
                if (read < 0) break
                pcm.write(buffer, 0, read)
            }
        }, "Talk").apply { isDaemon = true; start() }
        activity.showMic(MIC_ON)
        moment(ControlsCatalog.LISTENING)
    }

    /** Lets go of the microphone; what it heard stays in [heard]. */
    fun close() {
        val rec = recorder ?: return
        recorder = null
        recording?.join()
        try { rec.stop() } catch (_: Exception) {}
        rec.release()
        activity.showMic("")
    }

    /** A tap ends listening: the recording goes to be written down as WAV. */
    private fun writeDown() {
        close()
        writingDown = true
        activity.showMic(WRITING_DOWN)
        moment(null)
        val wav = wav(heard.toByteArray())
        activity.lifecycleScope.launch {
            try {
                heard(withContext(Dispatchers.IO) { activity.transcribeWav(wav) })
            } catch (e: Exception) {
                notHeard(e.message.orEmpty())
            }
        }
    }

    /** The words are back (from /api/transcribe or the Mac's own transcription): they wait on the keyboard line. */
    fun heard(text: String) {
        if (!writingDown && activity.moment != ControlsCatalog.LISTENING) return
        close()
        writingDown = false
        activity.showMic("")
        if (text.isBlank()) {
            activity.say(NOTHING_HEARD)
            moment(null)
            return
        }
        words = text.trim()
        activity.showWords(words)
        moment(ControlsCatalog.WORDS_WAITING)
    }

    /** The words couldn't be written down. */
    fun notHeard(why: String) {
        if (!writingDown) return
        writingDown = false
        activity.showMic("")
        activity.say(if (why.isBlank()) "$NOT_WRITTEN_DOWN." else "$NOT_WRITTEN_DOWN: $why", MessageType.ERROR)
        moment(null)
    }

    /** Sends [text] (with a base64 JPEG [image]) to Claude as the prompt; Claude works until the result. */
    fun prompt(text: String, image: String? = null) {
        val json = JSONObject().put("type", "prompt").put("text", text)
            .put("shortReplies", ShortReplies(activity.prefs).isOn(activity.settings.sessionId))
        image?.let { json.put("image", it) }
        if (!activity.send(json)) {
            activity.say(NOT_CONNECTED, MessageType.ERROR)
            return
        }
        activity.say(text, MessageType.USER_PROMPT)
        activity.say(THINKING, MessageType.THINKING)
        moment(ControlsCatalog.WORKING)
    }

    /** Claude is at work (the Mac says so on a reconnect). */
    fun working() = moment(ControlsCatalog.WORKING)

    /** Claude's turn ended. */
    fun worked() {
        if (activity.moment == ControlsCatalog.WORKING) moment(null)
    }

    /** Takes a photo and sends it to Claude with the quick-photo prompt. */
    fun photo() = activity.lifecycleScope.launch {
        val image = try {
            camera.capture()
        } catch (e: Exception) {
            Log.e(TAG, "Photo failed", e)
            activity.say("The photo wasn't taken: ${e.message}", MessageType.ERROR)
            return@launch
        }
        LedBroadcastUtils.notifyCapture(activity)
        prompt(photoPrompt, image)
    }

    /** A gesture during one of talk's moments, as ControlsCatalog.MOMENTS says; false for other moments. */
    fun take(gesture: ControlGesture, temple: Temple): Boolean {
        val scroll = gesture.vertical
        when (activity.moment) {
            ControlsCatalog.LISTENING -> when {
                gesture == ControlGesture.TAP -> writeDown()
                gesture.sideways -> { close(); moment(null) }
            }
            ControlsCatalog.WORDS_WAITING -> when {
                gesture == ControlGesture.TAP -> {
                    activity.showWords(null)
                    moment(null)
                    if (temple == Temple.LEFT) listen(then) else then(words)
                }
                gesture.sideways -> { activity.showWords(null); moment(null) }
                scroll -> activity.scroll(if (gesture == ControlGesture.SLIDE_UP) -1 else 1)
            }
            ControlsCatalog.WORKING -> when {
                gesture == ControlGesture.DOUBLE_TAP ->
                    if (activity.send(JSONObject().put("type", "stop"))) activity.say(STOPPING) else moment(null)
                scroll -> activity.scroll(if (gesture == ControlGesture.SLIDE_UP) -1 else 1)
            }
            else -> return false
        }
        return true
    }

    private fun moment(id: String?) {
        activity.moment = id
        activity.showHints()
        // The microphone is ours while we listen; the wake word has it the rest of the time.
        activity.settings.wakeWordHears(id != ControlsCatalog.LISTENING)
    }

    /** [pcm] (16-bit mono at [SAMPLE_RATE]) behind a 44-byte WAV header. */
    private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
        .putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size).put(pcm)
        .array()
}
