/*
 * Loads data/sign.svg once in setup, prints its node tree, then draws the composition over a pink
 * background every frame.
 */
package studio.rallania.sketches

import java.io.File

import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.shape.Composition
import org.openrndr.svg.loadSVG

class Sketch021 : Program() {
    lateinit var svg: Composition

    override fun setup() {
        svg = loadSVG(File("data/sign.svg").readText())
        printNode(svg.root)
    }

    override fun draw() {
        drawer.background(ColorRGBa.PINK)
        drawer.composition(svg)
    }

}
