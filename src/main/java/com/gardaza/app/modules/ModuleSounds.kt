package com.gardaza.app.modules

import android.content.Context
import android.media.SoundPool
import com.gardaza.app.NewsSounds
import com.gardaza.app.R

/** Plays, by name, the bundled sounds a module may ask for while it is open. */
class ModuleSounds(context: Context) {
    /**
     * At most two sounds play at once.
     */
    internal val pool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(NewsSounds.ATTRIBUTES).build()

    private val sounds: Map<String, Int> =
        mapOf(
            "beep" to pool.load(context, R.raw.module_beep, 1),
            "done" to pool.load(context, R.raw.project_done, 1),
            "alert" to pool.load(context, R.raw.project_needs_you, 1),
            "error" to pool.load(context, R.raw.module_error, 1),
        )

    /** Play one by name. An unknown name plays nothing and returns false. */
    fun play(name: String): Boolean {
        val id = sounds[name] ?: return false
        // Loading runs in the background, so a play before it finishes gets stream 0 and returns
        // false.
        return pool.play(id, 1f, 1f, 1, 0, 1f) != 0
    }

    /**
     * Once released, the pool cannot play again.
     */
    fun release() = pool.release()
}
