package studio.rallania.camera

import com.google.gson.Gson
import java.io.File
import org.openrndr.math.Quaternion
import org.openrndr.math.Vector3

/**
 * How a key eases towards the next one. EXPO_STAIR_4 moves in four steps, each an exponential
 * ease-out.
 */
enum class TweenMode { LINEAR, SMOOTH, EXPO_STAIR_4 }

/**
 * One camera keyframe. The defaults are the camera a FirstPersonCamera starts with, and the
 * frame a keyframer without keys gives.
 */
data class CameraKey(
    val position: Vector3 = Vector3.ZERO,
    val orientation: Quaternion = Quaternion.IDENTITY,
    val fov: Double = 90.0,
    val aperture: Double = 0.0,
    val focalPlane: Double = 100.0,
    val focalLength: Double = 50.0,
    val exposure: Double = 1.0,
    val centerX: Double = 0.0,
    val centerY: Double = 0.0,
    val time: Double = 0.0,
    val tweenMode: TweenMode = TweenMode.LINEAR,
)

/**
 * Reads the JSON array of keys that Sketch019's `s` key saves.
 */
fun loadKeys(file: File): List<CameraKey> = Gson().fromJson(file.readText(), Array<CameraKey>::class.java).toList()
