// Stand-in for the wearer at the glasses' microphone (a device): Robolectric's AudioRecord source, paced as a real microphone, a voice (a tone) or silence.
package com.gardaza.mac

import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

object MicStandIn {
    /** From now on the microphone hears a [hz] tone (0: silence) as 16-bit mono at [rate], as fast as time passes. */
    fun hear(hz: Int, rate: Int = 16_000) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        private var at = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val samples = sizeInBytes / 2
            Thread.sleep(samples * 1000L / rate)
            for (i in 0 until samples) {
                val v = if (hz == 0) 0 else (8_000 * sin(2 * PI * hz * (at + i) / rate)).toInt()
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            at += samples
            return samples * 2
        }
    })
}
