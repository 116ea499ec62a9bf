/*
 * Cuts between the first two camera keyframers on alternate beats at 118 BPM, so the list needs at
 * least two entries. Even beats draw the plain scene. Odd beats add an overlay with a central
 * square and a large counter, blended through multiplyContrast and drawn in an inset rectangle.
 * The up intensity flashes every two beats, and explode ramps in over beats 24 to 32.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.math.smoothstep
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.CityStyle
import studio.rallania.typography.gridText

class SwitcherScene(val demo: Demo3, val cameraKeyFramers: List<CameraKeyframer>, val camera: FirstPersonCamera) : (TaskContext)->Unit {
    override fun invoke(it: TaskContext) {

        val beat = it.time * 118.0 / 60.0

        // beatf is the phase within a two-beat cycle, shifted by one beat; beat 2 gives (2-1)/2 =
        // 0.5.
        val beatf = ((beat - 1.0)/2.0)%1.0
        // Truncating gives the beat index, and its parity chooses both the camera path and the
        // drawing branch.
        val bari = beat.toInt()

        // alternate between the two camera paths on every beat
        val frame = cameraKeyFramers[bari%2].frame(it.time * (118.0 / 60.0))


        camera.fromFrame(frame)
        demo.city.style = CityStyle(
                fill = ColorRGBa.WHITE.shade(if (bari%2 == 1) 0.01 else 0.0 + 0.15*smoothstep(1.0, 0.5, beatf)),

                floorFill = ColorRGBa.WHITE.shade(2.0*smoothstep(0.0, 1.0, beat)),
                patternIntensity = 0.1,
                explode = smoothstep(24.0, 32.0, beat),
                upIntensity = smoothstep(1.0, 0.0, (beat/2.0)%1.0)
        )
        // Even beats draw the scene without any overlay.
        if (bari%2 == 0) {
            demo.drawScene(it.scheduleTime, camera)
        } else {
            demo.drawScene(it.scheduleTime, camera) {
                // This rises from -200 to 0 across the task, so the drawn rectangle grows toward
                // the full bounds.
                val contrastOffset = -(200.0 - (it.time / it.duration) * 200.0)
                demo.drawer.isolatedWithTarget(demo.overlay) {
                    demo.drawer.fill = ColorRGBa.PINK
                    demo.drawer.rectangle(demo.targetWidth / 2.0 - 25.0, demo.targetHeight / 2.0 - 25.0, 50.0, 50.0)
                    demo.drawer.fontMap = demo.font196
                    // The translation moves the counter 400 units down, below the square drawn at
                    // the centre.
                    demo.drawer.translate(0.0, 400.0)
                    // The counter advances 300 per second; at two seconds it shows 600.
                    gridText(demo.drawer, "${(it.time*300.0).toInt()}", 1, 4)
                }
                demo.multiplyContrast.apply(arrayOf(demo.overlay.colorBuffer(0), demo.result), demo.result)
                demo.drawer.image(demo.result, demo.drawer.bounds.offsetEdges(contrastOffset), demo.drawer.bounds.offsetEdges(contrastOffset))

            }
        }

    }
}
