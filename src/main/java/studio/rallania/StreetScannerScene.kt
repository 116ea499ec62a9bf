/*
 * Draws the city while the keyframed camera runs at 118 bpm and swings along z on a 4-beat cycle.
 * A glow flashes at the start of every 8 beats and fades out over four. A pink status overlay is
 * blended into the result, as in the other scanner scenes. The shared camera is set before
 * drawScene reads it.
 */
package studio.rallania

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.math.Vector3
import org.openrndr.math.mod
import org.openrndr.math.smoothstep
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.CityStyle
import studio.rallania.typography.centerBorderTexts

class StreetScannerScene(
    private val demo: Demo3,
    private val cameraKeyFramer: CameraKeyframer,
    private val camera:FirstPersonCamera
): (TaskContext) -> Unit {
    override fun invoke(task:TaskContext) {
        val bpm = 118.0
        val beatsPerSecond = bpm / 60.0
        val frame = cameraKeyFramer.frame(task.time * beatsPerSecond)
        // beat0 restarts every 8 beats, so the fourth style argument is 1 at each restart and
        // reaches 0 by beat 4.
        val beat0 = (task.time * beatsPerSecond).mod(8.0)

        // The cycle is shifted two beats. cos(beat2 * π/4) * 10 moves z from 10 at beat2 0 to -10
        // near 4, then jumps back to 10 when the modulo wraps.
        val beat2 = (task.time * beatsPerSecond - 2.0).mod(4.0)
        val d = frame.copy(
            position = frame.position + Vector3(0.0, 0.0, cos(beat2 * 0.25 * PI) * 10.0)
        )

        demo.city.style = CityStyle(
            ColorRGBa.WHITE.shade(0.15 * min(1.0, beat2 / 4.0)),
            0.02,
            0.0,
            smoothstep(4.0, 0.0, beat0),
            0.0,
            ColorRGBa.WHITE.shade(2.0),
            0.0,
        )

        camera.fromFrame(d)

        demo.drawScene(task.scheduleTime,camera) {
            demo.drawer.isolatedWithTarget(demo.overlay) {
                demo.drawer.fill = ColorRGBa.PINK
                demo.drawer.fontMap = demo.font16
                // The percentage follows task.beat, not the time-based beats used for the camera.
                val text = if (task.beat < 2) {
                    "RECONSTRUCTING ${f(task.beat * 50.0, 2)}%"
                } else "SCANNING"
                centerBorderTexts(demo.drawer, listOf("---", "---", "---", "$text"), 20.0)
            }

            // The overlay is combined into result before result is drawn.
            demo.multiplyContrast.apply(arrayOf(demo.overlay.colorBuffer(0), demo.result), demo.result)
            demo.drawer.image(demo.result)
        }
    }
}
