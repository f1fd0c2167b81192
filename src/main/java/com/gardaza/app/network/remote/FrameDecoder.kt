package com.gardaza.app.network.remote

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/**
 * Puts [LineFraming]'s frames back into text, one frame at a time, in the order they arrive.
 */
class FrameDecoder {

    sealed interface Result {
        data class Message(val text: String) : Result
        /** The line cannot go on: the frames broke the format, ran too long or were not text. */
        data class Refused(val reason: Reason) : Result
        /** More frames of this message are to come. */
        data object Partial : Result
    }

    enum class Reason { MALFORMED, TOO_LARGE, NOT_UTF8 }

    private val pending = ByteArrayOutputStream()

    fun push(frame: ByteArray): Result {
        // A frame without a flag byte, or with one that is neither flag, breaks the format.
        if (frame.isEmpty() || (frame[0] != LineFraming.MORE && frame[0] != LineFraming.LAST)) {
            return Result.Refused(Reason.MALFORMED)
        }
        if (pending.size().toLong() + frame.size - 1 > MAX_MESSAGE_BYTES) return Result.Refused(Reason.TOO_LARGE)
        pending.write(frame, 1, frame.size - 1)
        if (frame[0] == LineFraming.MORE) return Result.Partial

        val bytes = pending.toByteArray()
        pending.reset()
        // The decoder reports bad bytes instead of replacing them.
        return try {
            Result.Message(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString())
        } catch (_: CharacterCodingException) {
            Result.Refused(Reason.NOT_UTF8)
        }
    }

    private companion object {
        /** 16 MiB, the most one message may carry, as much as the line queues to send. */
        const val MAX_MESSAGE_BYTES = 16L * 1024 * 1024
    }
}
