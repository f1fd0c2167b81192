package com.gardaza.app.network.remote

/**
 * How text rides the data channel: a message's UTF-8 bytes are cut into binary frames of at most
 * [FRAME_BYTES] bytes, each a flag byte and then its piece. Every frame but the last is flagged
 * [MORE]; the last is flagged [LAST]. [FrameDecoder] puts them back together.
 */
object LineFraming {
    const val MORE: Byte = 0
    const val LAST: Byte = 1

    /** 16 KiB, a size every data channel carries in one message. */
    const val FRAME_BYTES = 16 * 1024
    private const val PIECE = FRAME_BYTES - 1

    fun encode(text: String): List<ByteArray> {
        val bytes = text.encodeToByteArray()
        // Empty text is still one frame: a lone LAST flag.
        if (bytes.isEmpty()) return listOf(byteArrayOf(LAST))
        return (bytes.indices step PIECE).map { start ->
            val end = minOf(start + PIECE, bytes.size)
            ByteArray(1 + end - start).also {
                it[0] = if (end == bytes.size) LAST else MORE
                bytes.copyInto(it, 1, start, end)
            }
        }
    }
}
