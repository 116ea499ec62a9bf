/*
 * Renders a rising city shot that is rebuilt from the task's time on every call. The camera
 * follows a keyframed path sampled in beats and drifts forward. The city style fades from
 * patterned to a bright floor. Four overlay labels then deploy one after another in two-beat
 * steps. The overlay is blended into demo.result and drawn in a rectangle that widens to the full
 * bounds by the end.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.math.Vector3
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.CityStyle
import studio.rallania.typography.centerBorderTexts
import kotlin.math.max

class RiseScene(val demo: Demo3, val cameraKeyFramer: CameraKeyframer, val camera: FirstPersonCamera) : (TaskContext)->Unit {
    override fun invoke(it: TaskContext) {
        // The factor 118/60 turns seconds into beats at 118 BPM, so one second is about 1.97
        // beats.
        val frame = cameraKeyFramer.frame(it.time * (118.0 / 60.0))
        // The camera drifts forward 10 units per second along z. aperture stays at 1.0 until three
        // quarters of the task, then falls linearly to 0 at the end.
        camera.fromFrame(frame.copy(position = frame.position + Vector3(0.0,0.0, it.time*10.0), aperture = (4.0 * (1.0-(it.time/it.duration))).coerceAtMost(1.0)))
        // patternIntensity falls from 0.5 to 0 at the halfway point and is clamped there. floorFill
        // brightens from 0 to 2.95.
        demo.city.style = CityStyle(fill = ColorRGBa.WHITE.shade(0.25* (1.0-(it.time/it.duration))), upIntensity = 0.0, patternIntensity = max(0.0, 0.5*(1.0-(2.0* it.time/it.duration))), floorFill = ColorRGBa.WHITE.shade(2.95*(it.time/it.duration)))
        demo.drawScene(it.scheduleTime, camera) {
            // This runs from -200 at the start to 0 at the end; halfway through it is -100.
            val contrastOffset = -(200.0 - (it.time / it.duration) * 200.0)
            demo.drawer.isolatedWithTarget(demo.overlay) {
                demo.drawer.fill = ColorRGBa.PINK
                demo.drawer.fontMap = demo.font16
                // Each label deploys over two beats, counting 0 to 100 at 50 per beat. At beat 3,
                // for example, s1 shows (3-2)*50 = 50 and switches to SCANNING at beat 4.
                val s0 = if (it.beat < 2) "DEPLOYING ${f(it.beat*50.0, 2)}%" else "SCANNING"
                val s1 = if (it.beat >= 4) "SCANNING" else if (it.beat >= 2) "DEPLOYING ${f((it.beat-2)*50.0, 2)}%" else "---"
                val s2 = if (it.beat >= 6) "SCANNING" else if (it.beat >= 4) "DEPLOYING ${f((it.beat-4)*50.0, 2)}%" else "---"
                val s3 = if (it.beat >= 8) "SCANNING" else if (it.beat >= 6) "DEPLOYING ${f((it.beat-6)*50.0, 2)}%" else "---"
                // s0 goes last in the list. The inset 20-contrastOffset shrinks from 220 to 20 as
                // the offset rises toward zero.
                centerBorderTexts(demo.drawer, listOf(s1, s2, s3, s0), 20.0-contrastOffset)
            }
            demo.multiplyContrast.apply(arrayOf(demo.overlay.colorBuffer(0), demo.result), demo.result)
            // A negative offset shrinks the rectangle, so the image starts inset by 200 on each
            // side and grows to the full bounds.
            demo.drawer.image(demo.result, demo.drawer.bounds.offsetEdges(contrastOffset), demo.drawer.bounds.offsetEdges(contrastOffset))

        }
    }
}
