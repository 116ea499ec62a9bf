/*
 * Loads eleven text files as pages at construction and makes a font and a window-sized offscreen
 * target in setup. Each frame draws morphing text into that target, then draws the target twice,
 * one copy under the other, so it scrolls upward and wraps.
 */
package studio.rallania.sketches

import java.io.File
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.renderTarget
import studio.rallania.typography.Interbook
import studio.rallania.typography.Page
import studio.rallania.typography.writeMorph

class Sketch025 : Program() {

    val book: Interbook
    lateinit var scroll: RenderTarget
    lateinit var font: FontImageMap
    override fun setup() {
        font = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf",16.0)
        scroll = renderTarget(width, height) {
            colorBuffer()
        }
    }

    /**
     * Runs at construction, before setup, so the texts are read before the first frame;
     * File.readLines throws if a file is missing.
     */
    init {
        book = Interbook((listOf(
                    "data/texts/boot-00.txt",
                    "data/texts/boot-01.txt",
                    "data/texts/intro-00.txt",
                    "data/texts/intro-01.txt",
                    "data/texts/intro-02.txt",
                    "data/texts/intro-03.txt",
                    "data/texts/intro-04.txt",
                    "data/texts/intro-05.txt",
                    "data/texts/intro-06.txt",
                    "data/texts/intro-07.txt",
                    "data/texts/intro-08.txt"
                ).map { Page(File(it).readLines())}))
    }


    override fun draw() {
        drawer.background(ColorRGBa.PINK)

        drawer.withTarget(scroll) {
            drawer.background(ColorRGBa.PINK)
            drawer.fill = ColorRGBa.BLACK
            drawer.fontMap = font


            // On roughly 5% of frames the text block jumps down by a random amount, up to one
            // window height.
            drawer.translate(0.0, if (Math.random() < 0.05) Math.random() * height else 0.0)
            // The offset grows by 118/60*0.25, about 0.49, per second, so writeMorph moves to the
            // next interpage about every 2 seconds.
            writeMorph(drawer,book,seconds * 118.0/60.0*0.25)
        }

        // Scrolls at 100 px per second; at 9 seconds with height 720 this copy sits at y=-180 and
        // the next line's copy sits at 540, covering the gap.
        drawer.image(scroll.colorBuffer(0),0.0,-(seconds * 100.0 % height ))
        drawer.image(scroll.colorBuffer(0),0.0,-(seconds * 100.0 % height) +height)

    }
}
