// Stand-in for CameraX's ImageCapture (androidx.camera is not served): a capture is a solid-colour frame encoded as JPEG.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor

class ImageCapture private constructor(private val quality: Int, private val size: Size) {
    /** Set by the provider while this use case is bound to the camera. */
    @Volatile internal var bound = false

    class Builder {
        private var quality = 95
        private var size = Size(640, 480)

        // The stand-in has one way of capturing, so the mode is taken and changes nothing.
        fun setCaptureMode(mode: Int) = this
        fun setJpegQuality(quality: Int) = apply { this.quality = quality }
        fun setTargetResolution(size: Size) = apply { this.size = size }
        fun build() = ImageCapture(quality, size)
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(imageProxy: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute {
            if (!bound) return@execute callback.onError(ImageCaptureException("Not bound to a camera"))
            val frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
            frame.eraseColor(Color.rgb(70, 110, 150))
            val jpeg = ByteArrayOutputStream()
            val encoded = frame.compress(Bitmap.CompressFormat.JPEG, quality, jpeg)
            frame.recycle()
            if (encoded) callback.onCaptureSuccess(ImageProxy(jpeg.toByteArray()))
            else callback.onError(ImageCaptureException("The frame did not encode"))
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
