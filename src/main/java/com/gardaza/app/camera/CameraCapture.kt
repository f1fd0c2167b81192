package com.gardaza.app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream

/**
 * Captures photos on demand.
 *
 * Opens the camera when a photo is requested, captures a single frame,
 * converts it to base64 JPEG, and closes the camera immediately.
 */
class CameraCapture(private val port: CameraPort) {

    /**
     * Builds the CameraX-backed port for this context and lifecycle owner.
     */
    constructor(context: Context, lifecycleOwner: LifecycleOwner) : this(CameraXPort(context, lifecycleOwner))

    companion object {
        private const val TAG = "CameraCapture"
        private const val MAX_DIMENSION = 1280
        private const val JPEG_QUALITY = 75
    }

    /**
     * Fires [onReady] right away. The camera is not held open.
     */
    fun initialize(onReady: () -> Unit) {
        onReady()
    }

    /**
     * Opens the camera, captures a single frame, converts it to base64 JPEG,
     * and closes the camera. Returns the base64 string.
     */
    suspend fun takePhoto(): String {
        try {
            port.open()

            val jpegBytes = port.capture()

            val base64 = encode(jpegBytes)
            Log.d(TAG, "Photo captured, base64 length: ${base64.length}")
            return base64

        } finally {
            // Runs even if open, capture or encoding throws, so a failed photo never leaves the
            // camera bound.
            port.close()
        }
    }

    private fun encode(jpegBytes: ByteArray): String {
        val original = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)

        val scaled = if (original.width > MAX_DIMENSION || original.height > MAX_DIMENSION) {
            // The longer side sets the scale so both fit: 1920x1080 gives 1280/1920 ≈ 0.667, so
            // 1280x720.
            val scale = MAX_DIMENSION.toFloat() / maxOf(original.width, original.height)
            val newWidth = (original.width * scale).toInt()
            val newHeight = (original.height * scale).toInt()
            Bitmap.createScaledBitmap(original, newWidth, newHeight, true).also {
                // createScaledBitmap may return the same instance, and recycling that would break
                // compress below.
                if (it !== original) original.recycle()
            }
        } else {
            original
        }

        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        if (scaled !== original) scaled.recycle()
        // NO_WRAP keeps the base64 on one line with no line breaks.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    fun shutdown() {
        port.close()
        Log.d(TAG, "Camera shut down")
    }
}
