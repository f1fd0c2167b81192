package com.gardaza.app.hologram

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Procedurally generated head mesh: a UV sphere stretched on Y, pushed out at
 * the forehead, and narrowed at the chin. Jaw vertices are displaced downward
 * by [getVertices] so the mouth can open.
 */
class ProceduralHead {
    /** Vertex count: top pole + interior grid + bottom pole. */
    val vertexCount: Int = RINGS * SEGMENTS + 2

    /** Undeformed vertex positions, xyz interleaved. */
    private val basePositions = FloatArray(vertexCount * 3)
    /**
     * Reused on every getVertices call so no per-frame array is allocated; basePositions itself is
     * never written after init.
     */
    private val scratchPositions = FloatArray(basePositions.size)
    private val vertexBuffer: FloatBuffer
    private val jawVertexIndices: IntArray

    init {
        var bufIndex = 0
        val jawIndices = mutableListOf<Int>()

        // Top pole
        basePositions[bufIndex++] = 0f
        basePositions[bufIndex++] = Y_SCALE
        basePositions[bufIndex++] = 0f

        // Interior rings
        for (ring in 1..RINGS) {
            // Rings span phi = PI/25 to 24*PI/25 (RINGS = 24), leaving phi 0 and PI to the
            // separate pole vertices.
            val phi = PI.toFloat() * ring / (RINGS + 1)
            val sinPhi = sin(phi)
            val cosPhi = cos(phi)

            for (seg in 0 until SEGMENTS) {
                val theta = 2f * PI.toFloat() * seg / SEGMENTS
                var x = RADIUS * sinPhi * cos(theta)
                var z = RADIUS * sinPhi * sin(theta)
                // Only x and z get the bulge, taper and socket changes below; y stays the plain
                // stretched sphere.
                var y = Y_SCALE * RADIUS * cosPhi

                // Forehead bulge — push upper vertices outward subtly
                if (cosPhi > 0.3f) {
                    // Grows linearly from 0 at cosPhi 0.3 to FOREHEAD_BULGE at 1; for example,
                    // cosPhi 0.65 gives a 4% widening.
                    val bulge = (cosPhi - 0.3f) / 0.7f * FOREHEAD_BULGE
                    x *= 1f + bulge
                    z *= 1f + bulge
                }

                // Chin taper — scale down bottom vertices
                if (cosPhi < -0.2f) {
                    // Shrinks linearly from 1 at cosPhi -0.2 to 1 - CHIN_TAPER = 0.65 at cosPhi
                    // -1.
                    val taper = 1f - (-cosPhi - 0.2f) / 0.8f * CHIN_TAPER
                    x *= taper
                    z *= taper
                }

                // Eye sockets — carve shallow dips on the front (negative Z) side just above the equator.
                if (cosPhi in 0.1f..0.4f && z < -0.1f) {
                    // theta lies in [0, 360) degrees; both windows are within 180-360, where
                    // sin(theta), and so z, is negative.
                    val thetaDeg = Math.toDegrees(theta.toDouble()).toFloat()
                    // Two eye-socket regions on left (200-240°) and right (300-340°)
                    if ((thetaDeg in 200f..240f) || (thetaDeg in 300f..340f)) {
                        // Peaks at cosPhi 0.25 and falls to 0 at 0.175 and 0.325, so rings outside
                        // that band stay uncarved.
                        val socketDepth = EYE_SOCKET_DEPTH * (1f - abs(cosPhi - 0.25f) * 2f / 0.15f).coerceIn(0f, 1f)
                        z += socketDepth // push toward center (less negative)
                    }
                }

                // Offset by 1 because vertex 0 is the top pole.
                val idx = (ring - 1) * SEGMENTS + 1 + seg
                // Mark jaw region for mouth-open displacement
                if (cosPhi < JAW_Y_THRESHOLD) {
                    jawIndices.add(idx)
                }

                basePositions[bufIndex++] = x
                basePositions[bufIndex++] = y
                basePositions[bufIndex++] = z
            }
        }

        // Bottom pole
        basePositions[bufIndex++] = 0f
        basePositions[bufIndex++] = -Y_SCALE
        basePositions[bufIndex++] = 0f

        jawVertexIndices = jawIndices.toIntArray()

        // Build line indices (wireframe mesh)
        val indices = mutableListOf<Short>()

        // Top fan
        for (seg in 0 until SEGMENTS) {
            indices.add(0)
            indices.add((1 + seg).toShort())
        }

        // Interior rings
        for (ring in 0 until RINGS) {
            val ringStart = 1 + ring * SEGMENTS
            for (seg in 0 until SEGMENTS) {
                val a = (ringStart + seg).toShort()
                // Wraps the last segment to the first so each ring is closed.
                val b = (ringStart + (seg + 1) % SEGMENTS).toShort()
                indices.add(a)
                indices.add(b)

                // The last ring has no ring below it; the bottom fan links it to the pole.
                if (ring < RINGS - 1) {
                    val c = (ringStart + SEGMENTS + seg).toShort()
                    indices.add(a)
                    indices.add(c)
                }
            }
        }

        // Bottom fan
        val bottomIdx = (vertexCount - 1).toShort()
        val lastRingStart = 1 + (RINGS - 1) * SEGMENTS
        for (seg in 0 until SEGMENTS) {
            indices.add((lastRingStart + seg).toShort())
            indices.add(bottomIdx)
        }

        lineIndexCount = indices.size
        // 2 bytes per Short. The pairs total 64 + 1536 + 1472 + 64 = 3136 indices.
        val indexBuf = ByteBuffer.allocateDirect(lineIndexCount * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
        for (idx in indices) indexBuf.put(idx)
        // Rewound so readers start at the first index.
        indexBuf.position(0)
        lineIndices = indexBuf

        // Left empty here and filled by getVertices; 4 bytes per float in native order.
        vertexBuffer = ByteBuffer.allocateDirect(basePositions.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
    }

    /**
     * Returns a buffer with the current vertex positions, applying mouth-open
     * displacement to jaw vertices. [mouthOpenAmount] is 0.0-1.0.
     */
    fun getVertices(mouthOpenAmount: Float): FloatBuffer {
        // Restarting from the base positions keeps displacement from accumulating across calls.
        System.arraycopy(basePositions, 0, scratchPositions, 0, basePositions.size)

        val open = mouthOpenAmount.coerceIn(0f, 1f)
        if (open > 0.001f) {
            for (vi in jawVertexIndices) {
                val yIdx = vi * 3 + 1
                // Scale displacement by height (more displacement for lower vertices)
                val yFactor = (-basePositions[yIdx] / Y_SCALE).coerceIn(0f, 1f)
                scratchPositions[yIdx] = basePositions[yIdx] - JAW_MAX_DISPLACEMENT * open * yFactor
            }
        }

        // Returns the same shared buffer each time; the next call overwrites it.
        vertexBuffer.position(0)
        vertexBuffer.put(scratchPositions)
        vertexBuffer.position(0)
        return vertexBuffer
    }

    val lineIndices: ShortBuffer
    val lineIndexCount: Int

    companion object {
        const val SEGMENTS = 32
        const val RINGS = 24
        const val RADIUS = 1f
        private const val Y_SCALE = 1.25f

        // Forehead bulge
        private const val FOREHEAD_BULGE = 0.08f
        // Chin taper
        private const val CHIN_TAPER = 0.35f
        // Eye sockets
        private const val EYE_SOCKET_DEPTH = 0.06f
        // Jaw displacement
        private const val JAW_Y_THRESHOLD = -0.4f   // cosPhi below this = jaw
        private const val JAW_MAX_DISPLACEMENT = 0.18f
    }
}
