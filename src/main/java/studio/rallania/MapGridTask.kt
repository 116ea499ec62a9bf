/*
 * Draws one frame of a timed scene. It paints a 2 by 4 grid of pink-to-black gradients running
 * diagonally, then pink corner texts, then the first map. The map rises quadratically and rotates
 * by the task's own elapsed time.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.isolated
import org.openrndr.math.Vector2
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.MapDrawer
import studio.rallania.typography.cornerTexts
import studio.rallania.typography.linearGradientGrid

internal class MapGridTask(
  private val font: FontImageMap,
  private val texts: List<String>,
  private val demo: Demo
) : (TaskContext) -> Unit {
  override fun invoke(it: TaskContext) {
      // White is painted only on the task's first frame; later frames draw over whatever the
      // previous frame left.
      if (it.init) {
            demo.drawer.background(ColorRGBa.WHITE)
        }
        linearGradientGrid(
            demo.drawer,
            2,
            4,
            margin = 20.0,
            gutter = 0.0,
            top = ColorRGBa.PINK,
            bottom = ColorRGBa.BLACK,
            direction = Vector2(0.5, 0.5)
        )
        demo.drawer.isolated {
            fill = ColorRGBa.PINK
            stroke = null
            fontMap = font
            cornerTexts(demo.drawer, texts, 40.0 + it.time)
        }
        demo.drawer.isolated {
            translate(0.0, -(Math.pow(it.time, 2.0) * 20.0) )
            // Rotation follows task time rather than demo seconds, so the spin starts from zero
            // whenever this task starts.
            rotate(it.time)
            MapDrawer().draw(demo.drawer, demo.maps[0], it.time)
        }
  }
}
