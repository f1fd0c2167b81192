package com.gardaza.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.Executors

/**
 * The Mac's voice replies (tts_start, tts_audio, tts_end): 16-bit mono PCM at 24 kHz, played as it
 * comes on one AudioTrack. Writes block while the track is full, so they run on a thread of their own.
 */
internal class Speech {

    companion object {
        const val SAMPLE_RATE = 24_000
    }

    private val player = Executors.newSingleThreadExecutor()
    private var track: AudioTrack? = null

    fun start() = player.execute { track().play() }

    fun play(audio: ByteArray) = player.execute { track().write(audio, 0, audio.size) }

    /** What was written still plays out; stop() in stream mode waits for it. */
    fun end() = player.execute { track?.stop() }

    fun close() {
        player.execute { track?.release(); track = null }
        player.shutdown()
    }

    private fun track(): AudioTrack = track ?: AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))
        .build().also { track = it }
}
