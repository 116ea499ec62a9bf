/*
 * Draws one frame of a timed scene in three layers. First comes a full-frame gradient whose first
 * color moves from black toward pink as elapsed time approaches the task duration. Next come pink
 * corner texts whose numeric argument grows with time. Last is the first map, rising and spinning
 * with demo seconds.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import org.openrndr.color.mix
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.isolated
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.MapDrawer
import studio.rallania.typography.cornerTexts
import studio.rallania.typography.linearGradient

internal class MapGradientTask(
  private val font: FontImageMap,
  private val texts: List<String>,
  private val demo: Demo
) : (TaskContext) -> Unit {
  override fun invoke(it: TaskContext) {
       linearGradient(
                demo.drawer,
                mix(ColorRGBa.BLACK, ColorRGBa.PINK, it.time / it.duration),
                ColorRGBa.WHITE
            )

            demo.drawer.isolated {
                fill = ColorRGBa.PINK
                stroke = null
                fontMap = font
                cornerTexts(demo.drawer, texts, 40.0+ it.time)
            }
            demo.drawer.isolated {
                // The upward offset grows with the square of time, so at time 2 the map is shifted
                // up by 80 units.
                translate(0.0, -(Math.pow(it.time, 2.0) * 20.0) )
                rotate(demo.seconds)
                MapDrawer().draw(demo.drawer, demo.maps[0], it.time)
            }
  }
}
