// Stand-in for CameraX's ImageProxy (androidx.camera is not served): one JPEG frame in one plane.
package androidx.camera.core

import java.nio.ByteBuffer

class ImageProxy(jpeg: ByteArray) : AutoCloseable {
    class PlaneProxy(val buffer: ByteBuffer)

    val planes = arrayOf(PlaneProxy(ByteBuffer.wrap(jpeg)))

    // The frame holds no camera buffer, so there is nothing to hand back.
    override fun close() {}
}
