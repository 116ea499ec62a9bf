package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa

fun main(args: Array<String>) {

    val configuration = Configuration()
    configuration.width = 1280
    configuration.height = 720

    Application.run(Sketch014(), configuration)

}

class Sketch014 : Program() {

    override fun setup() {

    }

    override fun draw() {
        // A white clear each frame is all this sketch draws.
        drawer.background(ColorRGBa.WHITE)
    }
}
