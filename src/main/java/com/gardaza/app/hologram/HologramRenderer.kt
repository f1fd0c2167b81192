/*
 * Draws a wireframe head as a translucent cyan hologram on an OpenGL ES 2.0 surface and animates
 * it every frame. GLSurfaceView first calls onSurfaceCreated, which compiles and links the two
 * embedded shaders and caches their uniform and attribute locations. It then calls
 * onSurfaceChanged, which builds the projection and view matrices, and then calls onDrawFrame over
 * and over. Each frame advances the mouth, sway and glitch timers, builds the MVP matrix, uploads
 * the uniforms and draws the head's line indices. setMouthOpen and setGlitchIntensity only store
 * values that the next frame reads, and the shaders add breathing, bobbing, glitch bands, scan
 * lines and flicker on the GPU.
 */
package com.gardaza.app.hologram

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.sin

class HologramRenderer : GLSurfaceView.Renderer {

    companion object {
        private const val TAG = "HologramRenderer"

        /**
         * With uBreathAmount at 1, y is scaled between 0.985 and 1.015. A vertex is shifted
         * sideways by up to uGlitchIntensity * 0.15 and flagged for the fragment stage when its y
         * lies within 0.12 of a band center that sweeps between -0.6 and 0.6.
         */
        private const val VERTEX_SHADER = """
            uniform mat4 uMVPMatrix;
            uniform float uTime;
            uniform float uBreathAmount;
            uniform float uGlitchTime;
            uniform float uGlitchIntensity;

            attribute vec4 aPosition;

            varying vec3 vWorldPos;
            varying float vGlitchBand;

            void main() {
                vec4 pos = aPosition;

                // Breathing: subtle Y-axis scale pulse
                pos.y *= 1.0 + uBreathAmount * 0.015 * sin(uTime * 1.8);

                // Floating effect: gentle sine bob on Y
                pos.y += 0.008 * sin(uTime * 1.2 + pos.x * 2.0);

                // Glitch: shift a horizontal band of vertices sideways
                float bandCenter = sin(uGlitchTime * 7.0) * 0.6;
                float bandDist = abs(pos.y - bandCenter);
                vGlitchBand = 0.0;
                if (bandDist < 0.12 && uGlitchIntensity > 0.0) {
                    float shift = uGlitchIntensity * 0.15 * sin(uGlitchTime * 31.0);
                    pos.x += shift;
                    vGlitchBand = 1.0;
                }

                vWorldPos = pos.xyz;
                gl_Position = uMVPMatrix * pos;
            }
        """

        /**
         * When fract(gl_FragCoord.y / 4.0) is below 0.5, scanLine is 0.7, otherwise 1.0, so rows
         * alternate two dim and two bright pixels. For example, y = 1 gives fract 0.25, scanLine
         * 0.7 and alpha 0.525 before flicker. edgeFactor scales the color to 0.7 at |y| = 1 and
         * leaves it unscaled at y = 0.
         */
        private const val FRAGMENT_SHADER = """
            precision mediump float;

            uniform float uTime;
            uniform float uFlicker;
            uniform float uGlitchIntensity;

            varying vec3 vWorldPos;
            varying float vGlitchBand;

            // Simple pseudo-noise
            float hash(float n) {
                return fract(sin(n) * 43758.5453123);
            }

            void main() {
                // Base hologram color: cyan/teal
                vec3 baseColor = vec3(0.0, 1.0, 0.8);  // #00FFCC

                // Slight color variation based on position
                baseColor.g += 0.05 * sin(vWorldPos.y * 8.0 + uTime * 0.5);
                baseColor.b += 0.08 * cos(vWorldPos.x * 6.0 - uTime * 0.3);

                // Scan lines: darken every ~4px using gl_FragCoord
                float scanLine = 0.7 + 0.3 * step(0.5, fract(gl_FragCoord.y / 4.0));

                // Hologram flicker: subtle random opacity variation
                float flicker = 0.85 + 0.15 * hash(floor(uTime * 8.0) + gl_FragCoord.x * 0.01);
                flicker = mix(1.0, flicker, uFlicker);

                // Overall opacity
                float alpha = 0.75 * scanLine * flicker;

                // Brighten during glitch band
                if (vGlitchBand > 0.5) {
                    baseColor = vec3(0.3, 1.0, 1.0);  // brighter cyan during glitch
                    alpha = min(alpha * 1.5, 1.0);
                }

                // Edge glow: brighten based on vertical position (top/bottom edges)
                float edgeFactor = 1.0 - abs(vWorldPos.y) * 0.3;
                baseColor *= edgeFactor;

                // Additive-friendly output
                gl_FragColor = vec4(baseColor * alpha, alpha);
            }
        """
    }

    /**
     * Supplies the vertex data for a given mouth opening, plus the line index buffer and the index
     * count passed to glDrawElements.
     */
    private val head = ProceduralHead()

    // Matrices
    private val modelMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)
    /**
     * Holds View * Model between the two multiplyMM calls, because the result array must not
     * overlap either input.
     */
    private val tempMatrix = FloatArray(16)

    // Shader program
    private var programHandle = 0

    // Uniform handles
    private var uMVPMatrixHandle = 0
    private var uTimeHandle = 0
    private var uBreathAmountHandle = 0
    private var uGlitchTimeHandle = 0
    private var uGlitchIntensityHandle = 0
    private var uFlickerHandle = 0

    // Attribute handle
    private var aPositionHandle = 0

    // Timing
    private var startTimeMs = 0L
    /**
     * Time of the previous frame, used only to compute the per-frame delta.
     */
    private var lastFrameTimeMs = 0L

    // Mouth animation
    private var mouthOpenAmount = 0f
    /**
     * Value set from outside; mouthOpenAmount eases toward it each frame instead of jumping.
     */
    private var targetMouthOpen = 0f

    // Idle rotation
    private var idleRotationAngle = 0f

    // Glitch state
    private var glitchIntensity = 0f
    /**
     * Seconds left in the current glitch or quiet phase; when it reaches zero or below,
     * onDrawFrame rolls a new phase.
     */
    private var glitchTimeRemaining = 0f

    // Screen size
    private var screenWidth = 640
    private var screenHeight = 480

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // The alpha-0 clear, together with the translucent surface set up by HologramView, lets
        // whatever is behind the view show through.
        GLES20.glClearColor(0f, 0f, 0f, 0f)  // Transparent

        // Enable blending for transparency
        GLES20.glEnable(GLES20.GL_BLEND)
        // Additive blending adds the shader's color, times its alpha, to the pixels already there,
        // so crossing lines brighten and black output leaves the background unchanged.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        // Compile shaders
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)

        // Link program
        programHandle = GLES20.glCreateProgram()
        GLES20.glAttachShader(programHandle, vertexShader)
        GLES20.glAttachShader(programHandle, fragmentShader)
        GLES20.glLinkProgram(programHandle)

        // Check link status
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0)
        // Resetting programHandle to 0 makes onDrawFrame return early, so nothing is drawn after a
        // link failure.
        if (linkStatus[0] == 0) {
            val error = GLES20.glGetProgramInfoLog(programHandle)
            Log.e(TAG, "Program link failed: $error")
            GLES20.glDeleteProgram(programHandle)
            programHandle = 0
            return
        }

        // Get uniform/attribute locations
        uMVPMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix")
        uTimeHandle = GLES20.glGetUniformLocation(programHandle, "uTime")
        uBreathAmountHandle = GLES20.glGetUniformLocation(programHandle, "uBreathAmount")
        uGlitchTimeHandle = GLES20.glGetUniformLocation(programHandle, "uGlitchTime")
        uGlitchIntensityHandle = GLES20.glGetUniformLocation(programHandle, "uGlitchIntensity")
        uFlickerHandle = GLES20.glGetUniformLocation(programHandle, "uFlicker")
        aPositionHandle = GLES20.glGetAttribLocation(programHandle, "aPosition")

        // The time origin resets whenever the surface is recreated, so shader animation restarts
        // from zero. lastFrameTimeMs is set to the same value so that the first frame's delta is
        // near zero.
        startTimeMs = System.currentTimeMillis()
        lastFrameTimeMs = startTimeMs
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        screenWidth = width
        screenHeight = height
        GLES20.glViewport(0, 0, width, height)

        // For example, 1080x1920 gives an aspect of 0.5625, so the near plane spans x from -0.5625
        // to 0.5625 and y from -1 to 1.
        val aspect = width.toFloat() / height.toFloat()
        // The near plane is at 2 and the far plane at 10, and the camera sits at z = 4, so the
        // head at the origin falls inside the depth range.
        Matrix.frustumM(projectionMatrix, 0, -aspect, aspect, -1f, 1f, 2f, 10f)

        // View matrix - camera looking at origin from +Z
        Matrix.setLookAtM(viewMatrix, 0,
            0f, 0f, 4f,   // eye
            0f, 0f, 0f,   // center
            0f, 1f, 0f    // up
        )
    }

    override fun onDrawFrame(gl: GL10?) {
        if (programHandle == 0) return

        val currentTimeMs = System.currentTimeMillis()
        val elapsedTimeSec = (currentTimeMs - startTimeMs) / 1000f
        // The delta is clamped to 0–0.1 s so that a long stall or a backwards clock step cannot
        // make the timers jump or the easing overshoot; at 60 fps it is about 0.0167.
        val deltaTimeSec = ((currentTimeMs - lastFrameTimeMs) / 1000f).coerceIn(0f, 0.1f)
        // Each frame the mouth closes a fraction 12 * delta of the remaining gap. At 60 fps that
        // fraction is 0.2, so easing from 0 toward 1 gives 0.2 and then 0.36; a 0.1 s delta gives
        // 1.2, which is clamped to 1 and snaps the mouth to the target.
        lastFrameTimeMs = currentTimeMs

        // Lerp mouth open amount toward target
        mouthOpenAmount += (targetMouthOpen - mouthOpenAmount) * (12f * deltaTimeSec).coerceIn(0f, 1f)

        // Slow idle rotation
        idleRotationAngle = 5f * sin(elapsedTimeSec.toDouble() * 0.4).toFloat()

        // Random glitch decay
        glitchTimeRemaining -= deltaTimeSec
        // A burst has a 20% chance, with intensity 0.3–1.0 lasting 0.08–0.23 s; otherwise a quiet
        // phase at intensity 0 lasts 2–5 s. Each expiry rolls again, so one burst can follow
        // another, and the roll replaces any value from setGlitchIntensity.
        if (glitchTimeRemaining <= 0f) {
            // Randomly trigger glitches
            if (Math.random() < 0.2) {
                glitchIntensity = (0.3f + Math.random().toFloat() * 0.7f)
                glitchTimeRemaining = 0.08f + Math.random().toFloat() * 0.15f
            } else {
                glitchIntensity = 0f
                glitchTimeRemaining = 2f + Math.random().toFloat() * 3f
            }
        }

        // Build model matrix: translate, rotate, scale
        Matrix.setIdentityM(modelMatrix, 0)
        // The calls post-multiply, so vertices are scaled by 0.7 first, then rotated about Y by
        // idleRotationAngle (±5 degrees, period about 15.7 s), then moved 0.4 to the left.
        Matrix.translateM(modelMatrix, 0, -0.4f, 0f, 0f)
        Matrix.rotateM(modelMatrix, 0, idleRotationAngle, 0f, 1f, 0f)
        Matrix.scaleM(modelMatrix, 0, 0.7f, 0.7f, 0.7f)

        // MVP = Projection * View * Model
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // The projection is applied last, which matches the vertex shader's uMVPMatrix * pos.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0)

        // Clear
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // Use shader program
        GLES20.glUseProgram(programHandle)

        // Set uniforms
        GLES20.glUniformMatrix4fv(uMVPMatrixHandle, 1, false, mvpMatrix, 0)
        GLES20.glUniform1f(uTimeHandle, elapsedTimeSec)
        // Breathing and flicker are fixed at full strength; a uFlicker of 0 would reduce the mix
        // to a constant 1 and turn flicker off.
        GLES20.glUniform1f(uBreathAmountHandle, 1f)
        GLES20.glUniform1f(uGlitchTimeHandle, elapsedTimeSec)
        GLES20.glUniform1f(uGlitchIntensityHandle, glitchIntensity)
        GLES20.glUniform1f(uFlickerHandle, 1f)

        // Draw wireframe
        GLES20.glLineWidth(1.5f)
        // Vertices are fetched for the eased mouth value and passed as a client-side buffer of
        // three tightly packed floats per vertex (stride 0).
        val vertices = head.getVertices(mouthOpenAmount)

        // Enable vertex attribute
        GLES20.glEnableVertexAttribArray(aPositionHandle)
        GLES20.glVertexAttribPointer(
            aPositionHandle,
            3,
            GLES20.GL_FLOAT,
            false,
            0,
            vertices
        )

        // Draw lines
        GLES20.glDrawElements(
            GLES20.GL_LINES,
            head.lineIndexCount,
            GLES20.GL_UNSIGNED_SHORT,
            head.lineIndices
        )

        // The attribute array is disabled only after the draw call, which reads from it.
        GLES20.glDisableVertexAttribArray(aPositionHandle)
    }

    fun setMouthOpen(amount: Float) {
        // Only the target is stored, clamped to 0–1; the rendering thread eases toward it in
        // onDrawFrame.
        targetMouthOpen = amount.coerceIn(0f, 1f)
    }

    fun setGlitchIntensity(intensity: Float) {
        // This holds until the glitch timer next runs out, when onDrawFrame overwrites it with a
        // new rolled value.
        glitchIntensity = intensity.coerceIn(0f, 1f)
    }

    /**
     * Returns the shader handle, or 0 after logging the info log and deleting the shader when
     * compilation fails.
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)

        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            val error = GLES20.glGetShaderInfoLog(shader)
            Log.e(TAG, "${if (type == GLES20.GL_VERTEX_SHADER) "vertex" else "fragment"} shader compile failed: $error")
            GLES20.glDeleteShader(shader)
            return 0
        }

        return shader
    }
}
