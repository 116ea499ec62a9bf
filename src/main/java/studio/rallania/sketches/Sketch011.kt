package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration

fun main(args: Array<String>) {
    // Opens a 1280×720 window running Sketch011.
    Application.run(Sketch011(), Configuration().apply {
        width = 1280
        height = 720
    })
}
