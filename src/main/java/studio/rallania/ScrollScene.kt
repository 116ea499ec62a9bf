/*
 * Renders a city shot with a keyframed camera sampled at 118 BPM. The fill pulses slowly and
 * selected gets a fresh random value on every call. The pattern intensity eases from 1.5 to 0.5
 * over the first two beats. An overlay types out a fixed text followed by a running counter. It
 * grows between beats 8 and 10 and erases between beats 22 and 24, then is blended into
 * demo.result and drawn.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.math.smoothstep
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.CityStyle
import studio.rallania.typography.gridTextBars
import kotlin.math.PI
import kotlin.math.cos

class ScrollScene(val demo: Demo3, val cameraKeyFramer: CameraKeyframer, val camera: FirstPersonCamera) : (TaskContext)->Unit {
    override fun invoke(it: TaskContext) {
        val frame = cameraKeyFramer.frame(it.time * (118.0 / 60.0))
        val beat = it.time * (118.0 / 60.0)
        camera.fromFrame(frame)
        demo.city.style = CityStyle(
                fill = ColorRGBa.WHITE.shade(0.05 + 0.1*(cos(PI * 2 * 0.25*0.25*(beat))*0.5+0.5)),
                selected = Math.random()*6137.0,
                floorFill = ColorRGBa.WHITE, upIntensity = 0.0, patternIntensity = 0.5 + 1.0*smoothstep(2.0, 0.0, beat)
        )
        demo.drawScene(it.scheduleTime, camera) {
            demo.drawer.isolatedWithTarget(demo.overlay) {
                demo.drawer.fill = ColorRGBa.PINK
                demo.drawer.fontMap = demo.font32
                // o is 0 before beat 8, 1 from beat 10 to 22, and 0 again from beat 24 on.
                val o = smoothstep(8.0, 10.0, it.beat)*smoothstep(24.0, 22.0, it.beat)
                // The text is cut to o times its length, so o = 0.5 keeps half. The counter
                // advances 60 per second.
                gridTextBars(demo.drawer, ("LXMP NXNJX   ${(it.time*60.0).toInt()}").substring(0, ((o)*("LXMP NXNJX   ${(it.time*60.0).toInt()}").length).toInt()), 4, 4, it.beat)
            }
            demo.multiplyContrast.apply(arrayOf(demo.overlay.colorBuffer(0), demo.result), demo.result)
            demo.drawer.image(demo.result)

        }
    }
}
