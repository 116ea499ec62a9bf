/*
 * Draws only a white background per frame; setup performs no work.
 */
package studio.rallania.sketches

import org.openrndr.Program
import org.openrndr.color.ColorRGBa

class Sketch023 : Program() {

    override fun setup() {

    }

    override fun draw() {
        drawer.background(ColorRGBa.WHITE)
    }
}
