/*
 * Renders a shrinking text string in blue onto a transparent offscreen target each frame, copies
 * it into a half-size target, blurs that into a full-size target with a time-varying hash blur,
 * and draws the result over a pink background. setup must run before draw, since every target, the
 * blur and the font are lateinit and are created there.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.renderTarget
import org.openrndr.filter.blend.passthrough
import org.openrndr.filter.blur.HashBlur
import studio.rallania.typography.gridText
import kotlin.math.cos

class Sketch007 : Program() {
    // --- back target
    lateinit var back: RenderTarget
    lateinit var half: RenderTarget

    // --- front target
    lateinit var front: RenderTarget

    lateinit var hashBlur: HashBlur

    lateinit var font: FontImageMap

    override fun setup() {
        back = renderTarget(width, height) {
            colorBuffer()
        }

        // Half the width and height of back, so the blur reads a quarter as many pixels as back
        // holds.
        half = renderTarget(width / 2, height / 2) {
            colorBuffer()
        }

        front = renderTarget(width, height) {
            colorBuffer()
        }

        hashBlur = HashBlur()

        font = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 192.0)
    }

    override fun draw() {
        drawer.background(ColorRGBa.PINK)

        drawer.withTarget(back) {
            // Clearing to fully transparent each frame stops earlier, longer strings from
            // lingering and leaves transparent pixels around the glyphs.
            background(ColorRGBa.BLACK.opacify(0.0))

            fill = ColorRGBa(0.0, 0.0, 1.0, 1.0)
            fontMap = font

            // cos swings from -1 to 1, so the start index runs 0 to 8 and toInt truncates it; at
            // cos = 1 this gives "JA 2018", at -1 the full text.
            val t = "LIMP NINJA 2018".substring((cos(seconds * 4) * 4 + 4).toInt())

            gridText(drawer, t, 4, 4)
        }

        // Copies back into the smaller target, so the blur works on the reduced-size image.
        passthrough.apply(back, half)

        // The radius swings between 0 and 10 with a period of 2π seconds; at seconds = 0 it is 10.
        hashBlur.radius = cos(seconds) * 5.0 + 5.0
        hashBlur.time = seconds
        hashBlur.apply(half, front)

        drawer.image(front.colorBuffer(0))
    }
}

fun main(args: Array<String>) {
    Application.run(Sketch007(), Configuration().apply {
        width = 1280
        height = 720
    })
}
