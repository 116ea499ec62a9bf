// Stand-in for the OPENRNDR 0.3 math calls that the served openrndr-math 0.4.1 lacks.
package org.openrndr.math

/** Rotation from angles in degrees: pitch, yaw and roll handed on to the served Quaternion by name. */
fun fromAngles(pitch: Double, yaw: Double, roll: Double): Quaternion = Quaternion.fromAngles(pitch = pitch, roll = roll, yaw = yaw)

/** The four-component dot product: the cosine of half the angle between two unit rotations. */
fun dot(a: Quaternion, b: Quaternion): Double = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w

/** Member-call form of dot(Quaternion, Quaternion). */
@JvmName("dotMember")
fun Quaternion.dot(other: Quaternion): Double = dot(this, other)

/** Property form of the served perpendicular(). */
val Vector2.perpendicular: Vector2 get() = perpendicular()
