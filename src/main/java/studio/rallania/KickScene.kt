/*
 * Drives the camera along a keyframed path at half the beat rate plus jitter, and brightens
 * exposure around each drum hit in a 16-beat loop. From beat 4 onward the same hits also push the
 * previous view matrix forward, and motion post-processing is fully enabled. Nothing is drawn
 * between beats 3.75 and 4.
 */
package studio.rallania

import kotlin.math.abs
import org.openrndr.color.ColorRGBa
import org.openrndr.math.Vector3
import org.openrndr.math.mod
import org.openrndr.math.smoothstep
import org.openrndr.math.transforms.translate
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.CityStyle

/**
 * Distance in beats between a drum position and the current loop beat.
 */
private fun drumDistance(x: Double): Double = abs(x)

class KickScene(
    private val demo: Demo3,
    private val drums:Array<Int>,
    private val cameraKeyFramer: CameraKeyframer,
    private val timeJitter: () -> Double,
    private val camera:FirstPersonCamera): (TaskContext) -> Unit {
    override fun invoke(task: TaskContext) {
        val beat = task.beat.mod(16.0)
        // Each drum within 4 beats adds a smoothstep weight. A drum at 4 with beat 3 gives t =
        // 0.75 and a weight of 0.84375. Nearby drums can sum above 1.
        val drumValue = drums.sumOf {
            val distance: Double = it.toDouble() - beat
            smoothstep(4.0, 0.0, drumDistance(distance))
        }

        val bpm = 118.0
        val beatsPerSecond = bpm / 60.0
        // At 118 bpm this advances 0.983 keyframe units per second.
        val frame = cameraKeyFramer.frame(task.time * 0.5 * beatsPerSecond + timeJitter())

        val d = frame.copy(exposure = frame.exposure + 0.5 * drumValue)

        if (task.beat >= 4.0) {
            // Offsetting the previous view along z makes each hit register as camera motion in the
            // post-processor.
            demo.previousViewMatrix *= translate(Vector3(0.0, 0.0, drumValue * 10.0))
        }

        camera.fromFrame(d)
        demo.postProcessor.applyMove = true
        // A threshold of 10 before beat 4 drops to 0 after it.
        demo.postProcessor.moveThreshold = if (task.beat >= 4.0) 0.0 else 10.0

        demo.city.style = CityStyle(
            ColorRGBa(1.0, 1.0, 1.4).shade(0.025),
            0.05,
            1.0
        )

        if ((task.beat < 3.75 || task.beat >= 4.0)) {
            demo.drawScene(task.scheduleTime,camera, postProc = KickOverlay(demo, beat, task))
        }
    }
}
