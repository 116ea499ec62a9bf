/*
 * Renders one frame of a city scene from the task beat. It reads a camera keyframe, pulls the
 * camera back and brightens exposure during the opening beats, and sets city style values on a
 * 4-beat cycle. Then it draws the scene with a pink status text overlay multiplied into the
 * result. The shared camera is overwritten on each call before drawScene uses it.
 */
package studio.rallania

import kotlin.math.min
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.math.mod
import org.openrndr.math.smoothstep
import org.openrndr.math.smoothstepIn
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.CityStyle
import studio.rallania.typography.centerBorderTexts

class Bomber01Scene(
    private val demo: Demo3,
    private val cameraKeyFramer: CameraKeyframer,
    private val camera:FirstPersonCamera
): (TaskContext) -> Unit {

    override fun invoke(task: TaskContext) {
        // Beats since beat 2, wrapped into 0..4, so beat 0 gives 2.
        val mbeat = (task.beat - 2.0).mod(4.0)
        // Used only for the forward vector of the keyframe at beat - 2.
        val aux = FirstPersonCamera()
        aux.fromFrame(cameraKeyFramer.frame(task.beat - 2.0))
        val beat = task.beat - 2.0
        // At task.beat 0 the camera sits 20 units back along the forward vector with doubled
        // exposure; the offset is gone by beat 2.5 and the boost by beat 2.
        val frame = cameraKeyFramer.frame(
            when {
                // The first beat after beat 2 eases in from rest. Before beat 2 the negative time
                // passes through unchanged.
                beat >= 0.0 && beat < 1.0 -> smoothstepIn(0.0, 1.0, beat)
                else -> beat
            }
        )
            .let { it.copy(position = it.position + aux.forward * -20.0 * smoothstep(2.5, 0.0, task.beat), exposure = it.exposure * (1.0 + smoothstep(2.0, 0.0, task.beat))) }
        camera.fromFrame(frame)

        // At mbeat 3 the cycle fraction is 0.75, past 0.73, so the second value is 1.0; at mbeat 2
        // it is 0.1.
        demo.city.style = CityStyle(
            ColorRGBa.WHITE.shade(0.15 * min(1.0, mbeat / 4.0)),
            min(1.0, 0.1 + 0.9 * smoothstep(0.5, 0.73, mbeat / 4.0)),
            0.0,
            smoothstep(2.0, 0.0, task.beat),
            0.0,
            ColorRGBa.WHITE.shade(0.05 + 2.0 * smoothstep(2.0, 0.0, task.beat)),
            0.0,
        )

        demo.drawScene(task.scheduleTime,camera) {
            demo.drawer.isolatedWithTarget(demo.overlay) {
                demo.drawer.fill = ColorRGBa.PINK
                demo.drawer.fontMap = demo.font16
                // The count reaches 100% at beat 2, e.g. beat 1 shows 50.00%.
                val text = if (task.beat < 2) {
                    "RECONSTRUCTING ${f(task.beat * 50.0, 2)}%"
                } else "SCANNING"
                centerBorderTexts(demo.drawer, listOf("---", "---", "---", "$text"), 20.0)
            }

            // Runs after the overlay pass, so result is combined with this frame's text before it
            // is drawn.
            demo.multiplyContrast.apply(arrayOf(demo.overlay.colorBuffer(0), demo.result), demo.result)
            demo.drawer.image(demo.result)
        }
    }
}
