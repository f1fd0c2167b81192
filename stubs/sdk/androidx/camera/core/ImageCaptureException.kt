// Stand-in for CameraX's ImageCaptureException (androidx.camera is not served): a capture that failed.
package androidx.camera.core

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
