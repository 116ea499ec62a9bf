/*
 * Renders text morphing through outBook into the overlay and scrolls it upward at 10 pixels per
 * second. It draws two copies one screen height apart so the scroll wraps without a gap. From bar
 * 6 it sets freakMode on the demo.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import studio.rallania.demosystem.TaskContext
import studio.rallania.typography.writeMorph

class OutroScene(private val demo:Demo3): (TaskContext) -> Unit {
    override fun invoke(task: TaskContext) {
        demo.drawer.background(ColorRGBa.BLACK)
        demo.drawer.withTarget(demo.overlay) {
            demo.drawer.background(ColorRGBa.TRANSPARENT)

            demo.drawer.fill = ColorRGBa.PINK
            demo.drawer.fontMap = demo.font32
            // The text morph advances half a step per bar.
            writeMorph(demo.drawer, demo.outBook, task.bar * 0.5, randomness = 0.0)
        }
        demo.drawer.image(demo.overlay.colorBuffer(0), 0.0, -((task.time * 10.0) % demo.height))
        // The second copy sits one height lower, filling the space the first leaves as it scrolls
        // off.
        demo.drawer.image(demo.overlay.colorBuffer(0), 0.0, -((task.time * 10.0) % demo.height) + demo.height)

        if (task.bar>=6.0) {
                demo.freakMode = true
        }
    }
}
