package com.gardaza.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/**
 * The two calls News Mode makes, as sounds: done, and needs-you. Loaded once
 * into a SoundPool so they fire instantly.
 */
class NewsSounds(context: Context) {

    /**
     * One stream means only one sound plays at a time. Starting another can cut off the one still
     * playing.
     */
    internal val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(ATTRIBUTES)
        .build()

    /**
     * Loading is asynchronous, so a play() right after construction may be silent.
     */
    private val done = pool.load(context, R.raw.project_done, 1)
    private val needsYou = pool.load(context, R.raw.project_needs_you, 1)

    /** Fire-and-forget; "needs_you" plays its own sound, anything else plays done. */
    fun play(state: String) {
        // The state must match "needs_you" exactly. Any other value, including empty, plays done.
        val sound = if (state == "needs_you") needsYou else done
        pool.play(sound, 1f, 1f, 1, 0, 1f)
    }

    fun release() = pool.release()

    companion object {
        val ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }
}
