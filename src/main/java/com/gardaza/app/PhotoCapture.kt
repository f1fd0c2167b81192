/*
 * Suspends while the camera takes a photo, then returns the camera's string result.
 */
package com.gardaza.app

import com.gardaza.app.camera.CameraCapture

internal class PhotoCapture(
    private val camera : CameraCapture )
{
	suspend fun capture(): String = camera.takePhoto()
}
