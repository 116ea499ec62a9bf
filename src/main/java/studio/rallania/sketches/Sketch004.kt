/*
 * Renders an animated line of blue text and a group of mouse-following discs into two separate
 * offscreen targets each frame. It then blends the text layer into the disc layer with a
 * multiply-contrast filter and draws the result to the window. setup must run before draw, because
 * draw relies on the render targets, filter and font map created there.
 */
package studio.rallania.sketches

import kotlin.math.cos
import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.renderTarget
import org.openrndr.filter.blend.Multiply
import org.openrndr.filter.blend.MultiplyContrast
import studio.rallania.typography.gridText

class Sketch004 : Program() {

    lateinit var front: RenderTarget
    lateinit var back: RenderTarget
    lateinit var multiply: Multiply
    lateinit var multiplyContrast: MultiplyContrast
    lateinit var font: FontImageMap

    override fun setup() {
        back = renderTarget(width, height) {
            colorBuffer()
        }
        front = renderTarget(width, height) {
            colorBuffer()
        }
        multiply = Multiply()
        multiplyContrast = MultiplyContrast()
        // The font is read from a path relative to the working directory, at size 12 × 16 = 192.
        font = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 12.0 * 16.0)
    }

    override fun draw() {

        drawer.background(ColorRGBa.PINK)

        drawer.withTarget(back) {

            // Clearing to fully transparent white each frame erases the previous frame's text, so
            // only the current slice remains.
            background(ColorRGBa.WHITE.opacify(0.0))

            fill = ColorRGBa(0.0, 0.0, 1.0, 1.0)
            fontMap = font

            val text = "LIMP NINJA 2018"
            val offset = seconds * 4.0

            // cos swings between -1 and 1, so slide ranges from 0 to 8 and repeats about every
            // 1.57 seconds (2π/4). For example, at seconds = 0 slide is 8, and at slide 0 the
            // whole string shows.
            val slide = cos(offset) * 4.0 + 4.0

            // toInt truncates, so the start index stays within 0..8, always inside the
            // 15-character string; at index 8 the text shown is "JA 2018".
            gridText(drawer, text.substring(slide.toInt()), 4, 4)
        }

        // Three concentric discs centred on the mouse, drawn largest first so the smaller ones
        // land on top.
        drawer.withTarget(front) {
            background(ColorRGBa.BLACK.opacify(0.0))

            fill = ColorRGBa(115 / 255.0, 77 / 255.0, 77 / 255.0)
            stroke = null
            circle(mouse.position, 200.0)

            fill = ColorRGBa(115 / 255.0, 77 / 255.0, 77 / 255.0).shade(1.4)
            stroke = null
            circle(mouse.position, 50.0)

            fill = ColorRGBa(250 / 255.0, 239 / 255.0, 220 / 255.0)
            stroke = null
            circle(mouse.position, 20.0)
        }

        // The blend of the text layer and the disc layer is written back into the front buffer,
        // and that buffer is what the next line puts on screen.
        multiplyContrast.apply(arrayOf(back.colorBuffer(0), front.colorBuffer(0)), front.colorBuffer(0))

        drawer.image(front.colorBuffer(0), 0.0, 0.0)

    }
}

fun main(args: Array<String>) {
    Application.run(Sketch004(), Configuration().apply {
        width = 1280
        height = 720
    })
}
