// Stand-in for CameraX's CameraState (androidx.camera is not served): whether the camera is open.
package androidx.camera.core

class CameraState(val type: Type) {
    enum class Type { OPEN, CLOSED }
}
