/*
 * Draws 81 vertical strands with a small sideways notch that travels up and down in a cosine wave
 * across the strands. Mouse x picks which strands show the notch and mouse y sets its depth. Each
 * strand is then trimmed to a length that changes over time, so its lower end rises and falls.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.math.Vector2
import org.openrndr.shape.contour

class Sketch002 : Program() {
    override fun draw() {
        drawer.background(ColorRGBa.BLACK)
        drawer.stroke = ColorRGBa.WHITE.opacify(1.0)
        drawer.strokeWeight = 2.0
        drawer.translate(100.0,0.0)
        for (i in 0 until 81) {
            // Up to 2.0 when the mouse is at the bottom, so the notch tip sits at most 20 pixels
            // to the right of the strand.
            val amp = 2.0 * (if(i < mouse.position.x) mouse.position.y / height else 0.0)
            // height is an Int, so height/4 and height/2 use integer division; at 720 the notch
            // moves between y = 180 and y = 540.
            val yo = Math.cos(seconds+i*.1) * (height/4) + height/2
            // sub(0.0, t) keeps the part of the contour from its start up to fraction t, and t
            // lies between 0.6 and 1.0.
            val con = contour {
                moveTo(Vector2(i * 10.0, 0.0))
                lineTo(Vector2(i * 10.0, yo ))
                lineTo(Vector2(i * 10.0 + amp*10.0, 5  + yo))
                lineTo(Vector2(i * 10.0, 10  + yo))
                lineTo(Vector2(i * 10.0,height*1.0))

            }.sub(0.0,0.8 + Math.cos(i* .143+seconds*.543) * 0.2)
            drawer.contour(con)
        }
    }
}

fun main(args: Array<String>) {
    Application.run(Sketch002(), Configuration().apply {
        width = 1280
        height = 720
    })
}
