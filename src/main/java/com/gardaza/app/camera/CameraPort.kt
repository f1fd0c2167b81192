/*
 * Declares the open, capture and close steps a camera backend implements.
 */
package com.gardaza.app.camera

interface CameraPort {
    suspend fun open()
    suspend fun capture(): ByteArray
    fun close()
}
