// Stand-in for CameraX's Camera and CameraInfo (androidx.camera is not served): the bound camera and its state.
package androidx.camera.core

import androidx.lifecycle.LiveData

class Camera(val cameraInfo: CameraInfo)

class CameraInfo(val cameraState: LiveData<CameraState>)
