/*
 * Checks camera keyframing and posing. A CameraKeyframer holding CameraKey values is sampled with
 * frame(time), and a key is handed to FirstPersonCamera.fromFrame; the resulting forward, up and
 * viewMatrix are compared with hand-worked values. The two helpers build a rotation quaternion
 * from an axis and an angle, and compare vectors within 1e-9. Tests share no state: each builds
 * its own keyframer or camera.
 */
package studio.rallania.camera

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.openrndr.math.Quaternion
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.dot
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The vector part is axis times sin(half angle) and the scalar part is cos(half angle), so the
 * axis must be unit length for a unit quaternion. For example, 90 degrees about z gives a half
 * angle of 45 degrees and (0, 0, 0.7071, 0.7071).
 */
private fun about(axis: Vector3, degrees: Double) = Math.toRadians(degrees / 2).let {
    Quaternion(axis.x * sin(it), axis.y * sin(it), axis.z * sin(it), cos(it))
}

/**
 * Comparing by distance lets rounding from trigonometry and matrix products pass.
 */
private fun assertNear(expected: Vector3, actual: Vector3) =
    assertTrue(expected.distanceTo(actual) < 1e-9, "expected $expected, got $actual")

class CameraTest {
    // The positional fields, judged by the midpoint assertions, are position, orientation, fov,
    // aperture, focalPlane, focalLength, exposure, centerX, centerY, time and tween mode. k0's
    // LINEAR governs the way to k4, which makes the value at time 2 an exact half.
    private val k0 = CameraKey(Vector3(0.0, 0.0, 0.0), Quaternion.IDENTITY, 40.0, 0.0, 10.0, 20.0, 1.0, 0.0, 0.0, 0.0, TweenMode.LINEAR)
    private val k4 = CameraKey(Vector3(4.0, 8.0, -12.0), about(Vector3.UNIT_Z, 90.0), 80.0, 2.0, 30.0, 60.0, 3.0, 0.5, -0.5, 4.0, TweenMode.SMOOTH)

    // There are two keys, fov 0 at time 0 and fov 100 at time 4, so the result divided by 100 is
    // the first key's easing of time/4.
    private fun fovAt(mode: TweenMode, time: Double) = CameraKeyframer().apply {
        keys += CameraKey(fov = 0.0, time = 0.0, tweenMode = mode)
        keys += CameraKey(fov = 100.0, time = 4.0, tweenMode = TweenMode.LINEAR)
    }.frame(time).fov

    @Test
    fun keysAtZeroAndFourGiveTheirValuesThereAndBetweenAtTwo() {
        val k = CameraKeyframer().apply { keys += k0; keys += k4 }
        // frame's result carries its own time, so the time is reset to the key's before comparing.
        // Times before the first key or after the last clamp to that key.
        for (t in listOf(-1.0, 0.0)) assertEquals(k0, k.frame(t).copy(time = 0.0))
        for (t in listOf(4.0, 9.0)) assertEquals(k4, k.frame(t).copy(time = 4.0))
        val m = k.frame(2.0)
        assertNear(Vector3(2.0, 4.0, -6.0), m.position)
        // q and -q are the same rotation, so |dot| = 1 is the test. The midpoint of identity and
        // 90 degrees about z is 45 degrees about z.
        assertEquals(1.0, abs(dot(about(Vector3.UNIT_Z, 45.0), m.orientation)), 1e-9)
        // Each scalar lies halfway between the keys, for example fov (40 + 80) / 2 = 60 and
        // centerY (0 - 0.5) / 2 = -0.25.
        assertEquals(listOf(60.0, 1.0, 20.0, 40.0, 2.0, 0.25, -0.25), listOf(m.fov, m.aperture, m.focalPlane, m.focalLength, m.exposure, m.centerX, m.centerY))
    }

    @Test
    fun tweenModesShapeTheWayBetweenKeys() {
        // the earlier key's mode applies: SMOOTH is smoothstep, LINEAR straight
        assertEquals(25.0, fovAt(TweenMode.LINEAR, 1.0), 1e-9)
        // At time 1 the fraction is u = 0.25. Smoothstep 3u² - 2u³ = 0.1875 - 0.03125 = 0.15625,
        // which gives 15.625.
        assertEquals(15.625, fovAt(TweenMode.SMOOTH, 1.0), 1e-9)
        // EXPO_STAIR_4: four stairs reaching each quarter, each mostly climbed in its first half
        for (q in 1..3) assertEquals(25.0 * q, fovAt(TweenMode.EXPO_STAIR_4, q.toDouble()), 1e-9)
        for (q in 0..3) assertTrue(fovAt(TweenMode.EXPO_STAIR_4, q + 0.5) - 25.0 * q > 0.95 * 25.0)
        // 401 samples, 0.01 apart over the span, must never decrease.
        val samples = (0..400).map { fovAt(TweenMode.EXPO_STAIR_4, it / 100.0) }
        assertTrue(samples.zipWithNext().all { (a, b) -> b >= a })
    }

    @Test
    fun noKeysGiveTheDefaultKey() = assertEquals(CameraKey(), CameraKeyframer().frame(3.0))

    @Test
    fun fromFrameAimsTheCamera() {
        // Rotating -z by 90 degrees about x gives +y, and rotating +y gives +z, hence the expected
        // forward and up.
        val key = CameraKey(Vector3(10.0, 20.0, 30.0), about(Vector3.UNIT_X, 90.0), 40.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, TweenMode.EXPO_STAIR_4)
        val c = FirstPersonCamera().apply { fromFrame(key) }
        // turned 90 degrees about x, the camera looks along +y with +z up
        assertNear(Vector3.UNIT_Y, c.forward)
        assertNear(Vector3.UNIT_Z, c.up)
        // Using w = 1 makes the view matrix's translation apply.
        fun view(p: Vector3) = (c.viewMatrix * Vector4(p.x, p.y, p.z, 1.0)).xyz
        // The view maps the camera's position to the origin, its forward to -z and its up to +y.
        assertNear(Vector3.ZERO, view(key.position))
        assertNear(-Vector3.UNIT_Z, view(key.position + c.forward))
        assertNear(Vector3.UNIT_Y, view(key.position + c.up))
    }
}
