package com.gardaza.app.network.remote

import java.io.IOException

/** A line [RemoteFirstDial] can dial before home: the face [DirectLine] shows it. */
interface DialableLine {
    fun start()

    /** False when the line is not open or will not take the text. */
    fun send(text: String): Boolean

    /** Bytes accepted by [send] and not yet sent. */
    fun queueSize(): Long

    fun close(code: Int, reason: String?)

    /** Where the dial is, in words, for the log when it goes silent. */
    fun stage(): String
}

/** The dial ended before either way opened; [code] and [reason] are the close that ended it. */
class DialNeverOpened(val code: Int, val reason: String) :
    IOException("the dial never opened (code $code${if (reason.isEmpty()) "" else ": $reason"})")
