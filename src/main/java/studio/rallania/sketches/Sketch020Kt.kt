@file:JvmName("Sketch020Kt")

package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration

/**
 * Starts Sketch020 in a 1280 by 720 window.
 */
fun main(args: Array<String>) {
    Application.run(Sketch020(), Configuration().apply {
        width = 1280
        height = 720
    })
}
