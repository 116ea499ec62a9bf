/*
 * Per-frame task for the dive section: it sets the camera from keyframes, fades the city fill as
 * the task nears its end, and draws the scene with an overlay of four status texts. The texts are
 * drawn into demo.overlay, which multiplyContrast combines with demo.result. The result is then
 * drawn with its edges offset by a shift that grows over time.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolatedWithTarget
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.CityStyle
import studio.rallania.typography.centerBorderTexts
import kotlin.math.max

internal class DiveScene(private val demo: Demo3, private val cameraKeyFramer: CameraKeyframer, private val camera: FirstPersonCamera) :
    ((TaskContext) -> Unit) {
    override fun invoke(it: TaskContext) {

        // Keyframe time runs at 118/60 of task time, so time 1.0 reads frame 1.9667; the camera is
        // set before drawScene receives it.
        val frame = cameraKeyFramer.frame(it.time * (118.0 / 60.0))
        camera.fromFrame(frame)

        // inv falls from 1 to 0 over the task; max stops the fill shade going negative past the
        // end.
        val inv = 1.0 - it.time / it.duration
        demo.city.style = CityStyle(
            fill = ColorRGBa.WHITE.shade(0.15 * max(
                0.0,
                inv
            )), upIntensity = 0.5, 0.0, floorFill = ColorRGBa.WHITE.shade(2.95)
        )

        demo.drawScene(it.scheduleTime, camera) {
            // At time 2, shifter is -100, so the text margin below is 120 and both image
            // rectangles are offset by -100.
            val shifter = it.time * -50.0
            demo.drawer.isolatedWithTarget(demo.overlay) {
                demo.drawer.fill = ColorRGBa.PINK
                demo.drawer.fontMap = demo.font16
                val target = "SCANNING"
                val intro = "DIVING ${f(it.beat * 50.0, 2)}%"


                // Each percentage runs from 0 to 100 over two beats, so beat 1 shows DIVING
                // 50.00%; from beat 2 the lower text reads SCANNING.
                val lower = if (it.beat < 2) {
                    intro
                } else {
                    target
                }

                // The other slots start at beats 2, 4 and 6 in turn and show --- until then.
                val upperLeft = if (it.beat >= 4) {
                    target
                } else if (it.beat >= 2) {
                    "DIVING ${f((it.beat - 2) * 50.0, 2)}%"
                } else {
                    "---"
                }

                val upperRight = if (it.beat >= 6) {
                    target
                } else if (it.beat >= 4) {
                    "DIVING ${f((it.beat - 4) * 50.0, 2)}%"
                } else {
                    "---"
                }

                val upper = if (it.beat >= 8) {
                    target
                } else if (it.beat >= 6) {
                    "DIVING ${f((it.beat - 6) * 50.0, 2)}%"
                } else {
                    "---"
                }

                centerBorderTexts(demo.drawer, listOf(upperLeft, upperRight, upper, lower), 20.0 - shifter)
            }
            // Overlay colour buffer 0 and the scene result are combined back into demo.result.
            demo.multiplyContrast.apply(arrayOf(demo.overlay.colorBuffer(0), demo.result), demo.result)

            // Source and target are the same offset rectangle, so the image is copied one to one
            // without scaling.
            demo.drawer.image(
                demo.result,
                demo.drawer.bounds.offsetEdges(shifter),
                demo.drawer.bounds.offsetEdges(shifter)
            )
        }
    }
}
