/*
 * Runs Sketch025 in a 1280 by 720 window, which also sets the size of its render target.
 */
@file:JvmName("Sketch025Kt")

package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration

fun main(args: Array<String>) {
    Application.run(Sketch025(),Configuration().apply {
        width = 1280
        height = 720
    })
}
