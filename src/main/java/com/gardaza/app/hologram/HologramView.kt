/*
 * Hosts HologramRenderer in a GLSurfaceView set up for a translucent OpenGL ES 2.0 surface that is
 * drawn above other windows and redrawn continuously. Its public methods forward mouth and glitch
 * values to the renderer, which picks them up on its next frame.
 */
package com.gardaza.app.hologram

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.util.AttributeSet

class HologramView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {

    private val renderer: HologramRenderer

    init {
        // Use OpenGL ES 2.0
        setEGLContextClientVersion(2)

        // Enable transparency
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        // An 8-bit alpha channel and a translucent holder format let the renderer's transparent
        // clear reveal the content underneath.
        holder.setFormat(PixelFormat.TRANSLUCENT)
        setZOrderOnTop(true)

        // Create and set renderer
        renderer = HologramRenderer()
        // The context version and config chooser are set before setRenderer, because GLSurfaceView
        // requires that order.
        setRenderer(renderer)

        // Continuous rendering mode
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    fun setMouthOpen(amount: Float) {
        renderer.setMouthOpen(amount)
    }

    /**
     * Does nothing; mouth movement comes only from setMouthOpen.
     */
    fun startSpeaking() {
        // No-op
    }

    /**
     * Sets the mouth target to 0, and the renderer eases the mouth closed over the next frames.
     */
    fun stopSpeaking() {
        renderer.setMouthOpen(0f)
    }

    fun setGlitchIntensity(intensity: Float) {
        renderer.setGlitchIntensity(intensity)
    }

    override fun onPause() {
        super.onPause()
        // GLSurfaceView handles pausing the render loop
    }

    override fun onResume() {
        super.onResume()
    }
}
