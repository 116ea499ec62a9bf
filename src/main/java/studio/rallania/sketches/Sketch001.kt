/*
 * Animates 81 vertical white strands, one every 10 pixels after a 100-pixel shift to the right.
 * Each strand begins with a Bezier segment whose control points sway over time and ends in a
 * straight run to the bottom of the window. The mouse sets how far the strands sway.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.math.Vector2
import org.openrndr.shape.contour

class Sketch001 : Program() {
    override fun draw() {
        drawer.background(ColorRGBa.BLACK)
        drawer.stroke = ColorRGBa.WHITE.opacify(1.0)
        drawer.strokeWeight = 2.0
        drawer.translate(100.0,0.0)
        for (i in 0 until 81) {
            // The strand index, not its screen x, is compared with the mouse x, so a mouse at x =
            // 40 and y = 360 in a 720-high window gives strands 0 to 39 amp 0.5 and the rest 0.
            val amp = if(i < mouse.position.x) mouse.position.y / height else 0.0
            drawer.contour(contour {
                moveTo(Vector2(i * 10.0, 0.0))
                // With amp 0 the control points lie on the strand's own line, so the segment is a
                // straight drop from (i*10, 0) to (i*10, i*10+10).
                curveTo(Vector2(i * 10.0 +Math.sin(i+seconds) * 0.0 ,i * 5.0 + Math.cos(i + seconds * .54) * 40.0 * amp),
                        Vector2(i * 10.0 +Math.cos(i+seconds) *40.0*amp,i * 5.0 + Math.sin(i + seconds * .5654) * 10.0 * amp),
                        Vector2(i * 10.0, i * 10.0 + 10.0))
                // Continues smoothly from the curve's end down to the bottom edge of the window.
                continueTo(Vector2(i * 10.0,height - 140.0), Vector2(i * 10.0, height - 0.0 ))
            })
        }
    }
}

fun main(args: Array<String>) {
    Application.run(Sketch001(), Configuration().apply {
        width = 1280
        height = 720
    })
}
