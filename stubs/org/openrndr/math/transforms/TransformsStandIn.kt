// Stand-in for the OPENRNDR 0.3 transform calls that the served openrndr-math 0.4.1 lacks.
package org.openrndr.math.transforms

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector3
import kotlin.math.PI
import kotlin.math.tan

/**
 * Off-centre perspective: the near-plane window of a fovY-degree frustum is shifted by
 * (xOffset, yOffset), in near-plane units, so the optical axis lands off the screen centre.
 */
fun perspectiveDegrees(fovY: Double, aspectRatio: Double, zNear: Double, zFar: Double, xOffset: Double, yOffset: Double): Matrix44 {
    val h = zNear * tan(fovY * PI / 360.0)
    val w = h * aspectRatio
    val l = -w + xOffset; val r = w + xOffset; val b = -h + yOffset; val t = h + yOffset
    return Matrix44(
        c0r0 = 2 * zNear / (r - l), c2r0 = (r + l) / (r - l),
        c1r1 = 2 * zNear / (t - b), c2r1 = (t + b) / (t - b),
        c2r2 = -(zFar + zNear) / (zFar - zNear), c3r2 = -2 * zFar * zNear / (zFar - zNear),
        c2r3 = -1.0
    )
}

fun translate(offset: Vector3): Matrix44 = Matrix44.translate(offset)

fun scale(x: Double, y: Double, z: Double): Matrix44 = Matrix44.scale(x, y, z)
