/*
 * Draws one frame of a city flight. It samples the keyframed camera path two beats behind the task
 * beat, then lifts the camera and holds exposure low at the start of each bar. It sets the city
 * style from the beat, then draws the scene with a pink text overlay blended into the result. The
 * shared camera is changed in place before drawScene, so it must be set first.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.math.linearstep
import org.openrndr.math.smoothstep
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.CityStyle
import studio.rallania.typography.centerBorderTexts

class Bomber02Scene(
    private val demo: Demo3,
    private val cameraKeyFramer: CameraKeyframer,
    private val camera:FirstPersonCamera
): (TaskContext) -> Unit {

    override fun invoke(task: TaskContext) {
        // For beats up to 2 the path is sampled 16 beats later: beat 1 reads keyframe time 1 - 2 +
        // 16 = 15 instead of -1.
        val offset = if (task.beat <= 2) 16.0 else 0.0
        // The second camera only supplies the up vector of the sampled frame, so the lift follows
        // the camera's own orientation.
        val aux = FirstPersonCamera()
        aux.fromFrame(cameraKeyFramer.frame(task.beat - 2.0 + offset))
        val frame = cameraKeyFramer.frame(task.beat - 2.0 + offset)
            .let {
                // At a barOffsetShift value of 0 the camera sits 50 units up and eases down by
                // 0.125. Exposure ramps linearly from 0 to full by 0.25.
                it.copy(position = it.position + aux.up * 50.0 * smoothstep(0.125, 0.0, task.barOffsetShift(-2.0)), exposure = it.exposure * linearstep(0.0, 0.25, task.barOffsetShift(-2.0)))
            }
        camera.fromFrame(frame)

        // The fourth argument fades from 1 at beat 0 to 0 at beat 2. The sixth colour brightens
        // over the same two beats.
        demo.city.style = CityStyle(
            ColorRGBa.WHITE.shade(0.05),
            0.03,
            0.0,
            linearstep(2.0, 0.0, task.beat),
            0.0,
            ColorRGBa.WHITE.shade(linearstep(0.0, 2.0, task.beat)),
            0.0,
        )

        demo.drawScene(task.scheduleTime,camera) {
            demo.drawer.isolatedWithTarget(demo.overlay) {
                demo.drawer.fill = ColorRGBa.PINK
                demo.drawer.fontMap = demo.font16
                // Progress runs 50 percent per beat, so beat 1 shows "RECONSTRUCTING 50.00%".
                val text = if (task.beat < 2) {
                    "RECONSTRUCTING ${f(task.beat * 50.0, 2)}%"
                } else "SCANNING"
                centerBorderTexts(demo.drawer, listOf("---", "---", "---", "$text"), 20.0)
            }

            // The overlay is combined with the rendered result and written back into result before
            // it is shown.
            demo.multiplyContrast.apply(arrayOf(demo.overlay.colorBuffer(0), demo.result), demo.result)
            demo.drawer.image(demo.result)
        }
    }
}
