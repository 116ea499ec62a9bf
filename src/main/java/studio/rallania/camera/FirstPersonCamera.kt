package studio.rallania.camera

import kotlin.math.cos
import kotlin.math.sin
import org.openrndr.MouseEvent
import org.openrndr.math.Matrix44
import org.openrndr.math.Quaternion
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.translate

/**
 * A camera at position, turned by cameraQuat from its rest pose, which looks down -z with +y up
 * (straight down onto the map, whose up is +z). update(), which setting position or cameraQuat
 * also runs, rebuilds viewMatrix, forward and up.
 */
class FirstPersonCamera {
    var position = rest.position
        set(value) { field = value; update() }
    var cameraQuat = rest.orientation
        set(value) { field = value; update() }
    var fov = rest.fov
    var aperture = rest.aperture
    var focalPlane = rest.focalPlane
    var focalLength = rest.focalLength
    var exposure = rest.exposure
    var centerX = rest.centerX
    var centerY = rest.centerY

    var viewMatrix = Matrix44.IDENTITY
        private set
    var forward = -Vector3.UNIT_Z
        private set
    var up = Vector3.UNIT_Y
        private set

    private var lastMouse: Vector2? = null

    init {
        update()
    }

    fun update() {
        val rotation = cameraQuat.normalized.matrix
        forward = rotation * -Vector3.UNIT_Z
        up = rotation * Vector3.UNIT_Y
        viewMatrix = rotation.transposed.matrix44 * Matrix44.translate(-position)
    }

    fun fromFrame(key: CameraKey) {
        position = key.position
        cameraQuat = key.orientation
        fov = key.fov
        aperture = key.aperture
        focalPlane = key.focalPlane
        focalLength = key.focalLength
        exposure = key.exposure
        centerX = key.centerX
        centerY = key.centerY
    }

    /**
     * Looks around: 0.2 degrees per pixel, sideways about the map's up (+z), up and down about
     * the camera's own x axis.
     */
    fun mouseMoved(event: MouseEvent) {
        val delta = event.position - (lastMouse ?: event.position)
        lastMouse = event.position
        cameraQuat = (axisAngle(Vector3.UNIT_Z, -delta.x * 0.2) * cameraQuat * axisAngle(Vector3.UNIT_X, -delta.y * 0.2)).normalized
    }

    /**
     * Moves along forward, 5 units per scroll step.
     */
    fun mouseScrolled(event: MouseEvent) {
        position += forward * (event.rotation.y * 5.0)
    }
}

private val rest = CameraKey()

private fun axisAngle(axis: Vector3, degrees: Double): Quaternion {
    val half = Math.toRadians(degrees) / 2.0
    return Quaternion(axis.x * sin(half), axis.y * sin(half), axis.z * sin(half), cos(half))
}
