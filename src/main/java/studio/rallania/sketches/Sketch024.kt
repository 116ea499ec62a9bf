/*
 * Each frame, clears to black and strokes the contour returned by circle(100.0) in pink, centered
 * on the window.
 */
package studio.rallania.sketches

import org.openrndr.Program
import org.openrndr.color.ColorRGBa

class Sketch024 : Program() {

    override fun setup() {

    }

    override fun draw() {
        drawer.background(ColorRGBa.BLACK)

        drawer.stroke = ColorRGBa.PINK
        drawer.strokeWeight = 10.0

        drawer.translate(drawer.bounds.center)
        drawer.contour(circle(100.0))
    }
}
