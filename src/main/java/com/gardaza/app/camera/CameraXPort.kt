/*
 * Implements the camera port with CameraX. Open fetches the process camera provider once, binds
 * the back camera with one ImageCapture use case to the lifecycle owner, then waits for the camera
 * to report OPEN. Capture returns one in-memory JPEG frame's bytes, and close unbinds the use
 * case, so calls go open, capture, close.
 */
package com.gardaza.app.camera

import android.content.Context
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class CameraXPort(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) : CameraPort {

    /**
     * Null until the first open, then cached so later opens skip the asynchronous provider lookup.
     */
    private var provider: ProcessCameraProvider? = null

    /**
     * Built once and reused across every open and close; the target size is 1280 by 720, since
     * 1280 * 9 / 16 = 720.
     */
    private val imageCapture = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .setJpegQuality(JPEG_QUALITY)
        .setTargetResolution(Size(MAX_DIMENSION, MAX_DIMENSION * 9 / 16))
        .build()

    override suspend fun open() {
        val cp = provider ?: awaitProvider().also { provider = it }
        val camera = cp.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            imageCapture
        )
        // If no OPEN state arrives within 3000 ms this throws a timeout cancellation, which also
        // removes the state observer; the use case stays bound until close.
        withTimeout(OPEN_TIMEOUT_MS) { awaitOpen(camera) }
    }

    override suspend fun capture(): ByteArray = suspendCancellableCoroutine { continuation ->
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(imageProxy: ImageProxy) {
                    val bytes = try {
                        // The first plane's buffer holds the encoded JPEG; copying it out before
                        // the proxy closes keeps the bytes valid afterwards.
                        val buffer = imageProxy.planes[0].buffer
                        ByteArray(buffer.remaining()).also { buffer.get(it) }
                    } finally {
                        imageProxy.close()
                    }
                    continuation.resume(bytes)
                }

                override fun onError(exception: ImageCaptureException) {
                    continuation.resumeWithException(exception)
                }
            }
        )
    }

    override fun close() {
        // Unbinds only this use case and keeps the cached provider for the next open.
        provider?.unbind(imageCapture)
    }

    private suspend fun awaitProvider(): ProcessCameraProvider =
        suspendCancellableCoroutine { continuation ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener(
                {
                    try {
                        // The listener runs after the future completes, so get does not block; any
                        // failure is rethrown to the caller.
                        continuation.resume(future.get())
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                },
                ContextCompat.getMainExecutor(context)
            )
        }

    private suspend fun awaitOpen(camera: Camera) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val stateLiveData = camera.cameraInfo.cameraState
            val observer = object : Observer<CameraState> {
                override fun onChanged(value: CameraState) {
                    if (value.type == CameraState.Type.OPEN) {
                        // Removed on the first OPEN so later transitions cannot resume again;
                        // isActive skips resuming after a timeout has cancelled the wait.
                        stateLiveData.removeObserver(this)
                        if (continuation.isActive) {
                            continuation.resume(Unit)
                        }
                    }
                }
            }
            stateLiveData.observeForever(observer)
            continuation.invokeOnCancellation {
                // LiveData observers must be removed on the main thread, while this cancellation
                // handler may run on another thread.
                ContextCompat.getMainExecutor(context).execute {
                    stateLiveData.removeObserver(observer)
                }
            }
        }

    companion object {
        private const val MAX_DIMENSION = 1280
        private const val JPEG_QUALITY = 75
        private const val OPEN_TIMEOUT_MS = 3000L
    }
}
