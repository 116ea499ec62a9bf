/*
 * Draws red text into one offscreen target and concentric circles at the mouse into a second one.
 * A MultiplyContrast blend then combines the two into the second target, which is drawn to the
 * screen. setup must fill the lateinit fields before draw uses them, and both targets are redrawn
 * from scratch on each frame.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.renderTarget
import org.openrndr.filter.blend.Multiply
import org.openrndr.filter.blend.MultiplyContrast

class Sketch003 : Program() {
    lateinit var back: RenderTarget
    lateinit var front: RenderTarget
    lateinit var multiply: Multiply
    lateinit var multiplyContrast: MultiplyContrast
    lateinit var font: FontImageMap
    override fun setup() {
        // Both targets are made once at the window size from setup, each with one color buffer.
        back = renderTarget(width, height) {
colorBuffer()
        }

        front = renderTarget(width, height) {
            colorBuffer()
        }
        multiply = Multiply()
        multiplyContrast = MultiplyContrast()
        // The font file path is resolved against the working directory, and the glyphs are made at
        // size 192.
        font = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 192.0)
    }

    override fun draw() {

        drawer.withTarget(back) {
            // Clearing to fully transparent leaves only the glyph pixels carrying color into the
            // blend.
            background(ColorRGBa.WHITE.opacify(0.0))
            fill = ColorRGBa(1.0, 0.0,0.0, 1.0)
            fontMap = font
            text("HELLO", 100.0, 300.0)
            text("COMPUTER", 100.0, 500.0)

        }
        drawer.withTarget(front) {
            background(ColorRGBa(250 / 255.0, 239 / 255.0, 220 / 255.0))
            fill = ColorRGBa(115 / 255.0, 77 / 255.0, 77 / 255.0)
            stroke = null
            circle(mouse.position, 100.0)

            // shade(1.4) scales the RGB channels, so the middle ring is lighter than the outer
            // disc.
            fill = ColorRGBa(115 / 255.0, 77 / 255.0, 77 / 255.0).shade(1.4)
            stroke = null
            circle(mouse.position, 50.0)

            fill = ColorRGBa(250 / 255.0, 239 / 255.0, 220 / 255.0)
            stroke = null
            circle(mouse.position, 20.0)
        }
        // front's buffer is both an input and the output, and because front is fully redrawn
        // first, earlier blends do not build up over frames.
        multiplyContrast.apply(arrayOf(back.colorBuffer(0), front.colorBuffer(0)), front.colorBuffer(0))
        drawer.image(front.colorBuffer(0), 0.0, 0.0)
    }
}

fun main(args: Array<String>) {
    Application.run(Sketch003(), Configuration().apply {
        width = 1280
        height = 720
    })
}
