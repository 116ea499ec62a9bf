package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa

fun main(args: Array<String>) {

    val configuration = Configuration()
    configuration.width = 1280
    configuration.height = 720

    Application.run(Sketch013(), configuration)

}

class Sketch013 : Program() {

    override fun setup() {

    }

    override fun draw() {
        // Clears to white each frame; with setup() empty, nothing else is drawn.
        drawer.background(ColorRGBa.WHITE)
    }
}
