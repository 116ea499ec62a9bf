// Stand-in for OPENRNDR 0.3's transform {} builder. It keeps the served openrndr-math names (class and file), so it
// shadows the served 0.4.1 builder, whose rotate takes (axis, degrees): 0.3 callers write rotate(degrees, axis)
// inside transform {} with no import that an extension could come in by.
@file:JvmName("TransformBuilderKt")

package org.openrndr.math.transforms

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector3

/** Each call multiplies onto the right, so the last call acts on points first. */
class TransformBuilder {
    internal var transform = Matrix44.IDENTITY
        private set

    fun translate(x: Double, y: Double, z: Double) { transform *= Matrix44.translate(x, y, z) }
    fun translate(offset: Vector3) { transform *= Matrix44.translate(offset) }
    fun scale(s: Double) { transform *= Matrix44.scale(s, s, s) }
    fun rotate(degrees: Double, axis: Vector3 = Vector3.UNIT_Z) { transform *= Matrix44.rotate(axis, degrees) }
}

fun transform(builder: TransformBuilder.() -> Unit): Matrix44 = TransformBuilder().apply(builder).transform
