/*
 * Draws a pink text block into the demo's overlay target while the constructor's beat is below
 * 3.75, then combines that overlay with demo.result through multiplyContrast and draws the result
 * to the screen. The beat test uses the fixed constructor value, while the label counts with the
 * task's running beat.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.isolatedWithTarget
import studio.rallania.demosystem.TaskContext
import studio.rallania.typography.centerBorderTexts

class KickOverlay(val demo: Demo3, val beat: Double, val task: TaskContext) : () -> Unit {
    override fun invoke() {
        demo.drawer.isolatedWithTarget(demo.overlay) {
            demo.drawer.fill = ColorRGBa.PINK
            demo.drawer.fontMap = demo.font16

            if (beat < (3.75)) {
                // task.beat*25 reaches 100 at beat 4, so the count climbs across the first four
                // beats.
                centerBorderTexts(demo.drawer, listOf("RESTORING SIGNAL ${f(task.beat*25.0, 3)}", "---", "---", "SIGNAL LOST"), 20.0)
            }

        }
        demo.multiplyContrast.apply(arrayOf(demo.overlay.colorBuffer(0), demo.result), demo.result)
        demo.drawer.image(demo.result)
    }

}
