// Stand-in for CameraX's CameraSelector (androidx.camera is not served): the glasses have one camera, the back one.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
