// Stand-in for OPENRNDR 0.3's screen-space filters (occlusion, reflection, depth of field): applying one only appends a line to the frame's draw log.
package org.openrndr.filter.screenspace

import org.openrndr.draw.ColorBufferFilter
import org.openrndr.draw.ColorBuffersFilter
import org.openrndr.math.Matrix44

class CocBlur : ColorBufferFilter() {
    var window = 4
    var sigma = 1.0
    override val settings get() = mapOf("window" to window, "sigma" to sigma)
}

class HexDof : ColorBufferFilter()
class OcclusionBlur : ColorBuffersFilter()
/** Focus settings that the project's PostProcessor hands on to the circle-of-confusion pass. */
class PositionToCoc : ColorBuffersFilter() {
    var aperture = 1.0
    var focalLength = 50.0
    var focalPlane = 100.0
    var exposure = 1.0
    override val settings get() = mapOf("aperture" to aperture, "focalLength" to focalLength, "focalPlane" to focalPlane, "exposure" to exposure)
}

/** G-buffer attachment indices and projection; each is a property and also has a Java-style setter. */
abstract class GBufferFilter : ColorBuffersFilter() {
    @set:JvmName("assignProjection") var projection = Matrix44.IDENTITY
    @set:JvmName("assignColors") var colors = 0
    @set:JvmName("assignPositions") var positions = 1
    @set:JvmName("assignNormals") var normals = 2
    fun setProjection(projection: Matrix44) { this.projection = projection }
    fun setColors(index: Int) { colors = index }
    fun setPositions(index: Int) { positions = index }
    fun setNormals(index: Int) { normals = index }
}

class Ssao : GBufferFilter() {
    @set:JvmName("assignRadius") var radius = 1.0
    fun setRadius(radius: Double) { this.radius = radius }
    override val settings get() = mapOf("radius" to radius)
}

class Sslr : GBufferFilter()
