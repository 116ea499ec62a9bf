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

/** G-buffer attachment indices and projection. */
abstract class GBufferFilter : ColorBuffersFilter() {
    var projection = Matrix44.IDENTITY
    var colors = 0
    var positions = 1
    var normals = 2
}

class Ssao : GBufferFilter() {
    var radius = 1.0
    override val settings get() = mapOf("radius" to radius)
}

class Sslr : GBufferFilter()
