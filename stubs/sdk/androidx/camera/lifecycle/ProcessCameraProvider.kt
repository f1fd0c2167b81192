// Stand-in for CameraX's ProcessCameraProvider (androidx.camera is not served): binding opens the camera, unbinding the last use case closes it.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private val state = MutableLiveData<CameraState>()
    private val camera = Camera(CameraInfo(state))
    private val bound = HashSet<ImageCapture>()

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, imageCapture: ImageCapture): Camera {
        bound.add(imageCapture)
        imageCapture.bound = true
        // Like CameraX, the camera opens after the bind has returned.
        state.postValue(CameraState(CameraState.Type.OPEN))
        return camera
    }

    @Synchronized
    fun unbind(imageCapture: ImageCapture) {
        if (!bound.remove(imageCapture)) return
        imageCapture.bound = false
        if (bound.isEmpty()) state.postValue(CameraState(CameraState.Type.CLOSED))
    }

    companion object {
        /** One provider for each call, ready at once. */
        fun getInstance(context: Context) = ListenableFuture(ProcessCameraProvider())
    }
}

/** Stand-in for guava's ListenableFuture, with the two members CameraXPort calls. */
class ListenableFuture<V>(private val value: V) {
    fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    fun get(): V = value
}
