/*
 * Each frame clears to pink, assigns a fresh ShadeStyle and prints the drawer's shade style three
 * times: directly, from a copy of the draw style, and after a pushStyle/popStyle pair.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.ShadeStyle

class Sketch010: Program() {
    override fun draw() {
        drawer.background(ColorRGBa.PINK)
        drawer.shadeStyle = ShadeStyle()
        println(drawer.drawStyle.shadeStyle)
        println(drawer.drawStyle.copy().shadeStyle)
        drawer.pushStyle()
        drawer.popStyle()
        println(drawer.shadeStyle)


    }

}

fun main(args: Array<String>) {
    Application.run(Sketch010(), Configuration().apply {
        width = 1280
        height = 720
    })
}
