/*
 * Holds drawing helpers for typographic layouts with an OPENRNDR Drawer. Two functions lay text
 * one character per cell over a square grid centred in the window. One of them adds bars whose
 * widths drift over time, using smoothRandom, an interpolated lookup into a fixed table of random
 * values. The others place four strings around the window border: in the corners, centred on each
 * edge, or diagonally at the corners. They all bracket their drawing in push/pop calls, so the
 * caller's view and transforms come back unchanged.
 */
package studio.rallania.typography

import org.openrndr.draw.Drawer
import org.openrndr.math.mod
import org.openrndr.text.Writer

/**
 * Drawn once at load, so smoothRandom gives the same curve for the whole run.
 */
val randoms = List(256) { Math.random() }

fun gridText(drawer: Drawer, text: String, rows: Int, columns: Int) {
    val margin = 20.0

    drawer.pushView()
    // The grid is a square with the window height minus both margins as its side. This shift
    // centres it horizontally and moves it down by the margin.
    drawer.translate((drawer.width - (drawer.height - margin * 2)) / 2.0, margin)

    var texti = 0
    val writer = Writer(drawer)
    // The callback runs once per cell, and texti counts those calls, so each cell takes the next
    // character. Cells beyond the text show 'X'.
    drawer.drawGrid((drawer.height - margin * 2), (drawer.height - margin * 2), rows, columns, margin) {
        val i = (texti)
        val c = if (i < text.length) {
            text[i]
        } else {
            'X'
        }

        val t = "$c"

        val tw = writer.textWidth(t)
        val th = drawer.fontMap?.height ?: 0.0

        drawer.text(t, it.width / 2.0 - tw / 2.0, it.height/2.0 - th/2.0)

        texti++
    }
    drawer.popView()
}

/**
 * Scales t, wrapped into [0,1), across the 256 values and blends the two neighbours linearly.
 * t=0.5 gives exactly randoms[128]. t=0.5+1/512 gives the average of randoms[128] and
 * randoms[129]. Index 255 blends with randoms[0]. The result stays in [0,1).
 */
fun smoothRandom(t: Double) : Double{
    val tn = (mod(t, 1.0))
    val v0 = randoms[(tn * randoms.size).toInt()]
    val v1 = randoms[((tn * randoms.size).toInt() + 1) % randoms.size]
    val vi = (tn * randoms.size) % 1.0

    return v0*(1-vi) + (v1*vi)
}

fun gridTextBars(drawer: Drawer, text: String, rows: Int, columns: Int, time: Double) {
    val margin = 20.0

    drawer.pushView()
    drawer.translate((drawer.width - (drawer.height - margin * 2)) / 2.0, margin)

    var texti = 0
    val writer = Writer(drawer)
    // Cells past the text get a space, which is drawn but gets no bar.
    drawer.drawGrid((drawer.height - margin * 2), (drawer.height - margin * 2), rows, columns, margin) {
        val i = (texti)
        val c = if (i < text.length) {
            text[i]
        } else {
            ' '
        }

        val t = "$c"

        val tw = writer.textWidth(t)
        val th = drawer.fontMap?.height ?: 0.0

        drawer.text(t, it.width / 2.0 - tw / 2.0, it.height/2.0 - th/2.0 + th)
        if (t != " ") {
            // The width ranges from 0.25 to 2.25 times the glyph width. Time moves slowly through
            // the table, and each neighbouring cell is offset by 0.1, which gives a travelling
            // wave.
            val width = tw*0.25 + (2* (tw* smoothRandom(time*0.01 + it.i*0.1 + it.j*0.1)))

            drawer.rectangle(it.width / 2.0 - tw / 2.0, it.height / 2.0 - th / 2.0 + th*1.2, width, th/5.0)
        }

        texti++
    }
    drawer.popView()
}

/**
 * Needs at least four strings: top-left, right edge turned 90 degrees, bottom-right aligned to its
 * measured width, and left edge turned 270 degrees.
 */
fun cornerTexts(drawer: Drawer, texts: List<String>, margin: Double) {
    drawer.pushTransforms()
    drawer.translate(margin, margin)
    drawer.text(texts[0], 0.0, 0.0)
    drawer.popTransforms()

    drawer.pushTransforms()
    drawer.translate(drawer.width-margin, margin)
    drawer.rotate(90.0)
    drawer.text(texts[1], 0.0, 0.0)
    drawer.popTransforms()

    drawer.pushTransforms()
    drawer.translate(drawer.width-margin-Writer(drawer).textWidth(texts[2]), drawer.height-margin)
    drawer.text(texts[2], 0.0, 0.0)
    drawer.popTransforms()

    drawer.pushTransforms()
    drawer.translate(margin, drawer.height-margin)
    drawer.rotate(270.0)
    drawer.text(texts[3], 0.0, 0.0)
    drawer.popTransforms()
}

/**
 * Centres each string on its edge using its measured width. The left one starts below the middle
 * because the 270 degree turn runs it back up across the centre.
 */
fun centerBorderTexts(drawer: Drawer, texts: List<String>, margin: Double) {
    val textWidths = texts.map { Writer(drawer).textWidth(it) }

    drawer.pushTransforms()
    drawer.translate(drawer.width/2 - textWidths[0]/2.0, margin)
    drawer.text(texts[0], 0.0, 0.0)
    drawer.popTransforms()

    drawer.pushTransforms()
    drawer.translate(drawer.width-margin, drawer.height/2-textWidths[1]/2.0)
    drawer.rotate(90.0)
    drawer.text(texts[1], 0.0, 0.0)
    drawer.popTransforms()

    val th = drawer.fontMap?.height ?: 0.0

    drawer.pushTransforms()
    // Adds the font height so the baseline sits one line below height-margin.
    drawer.translate(drawer.width/2 - textWidths[2]/2.0, drawer.height-margin+th)
    drawer.text(texts[2], 0.0, 0.0)
    drawer.popTransforms()

    drawer.pushTransforms()
    drawer.translate(margin, drawer.height/2 + textWidths[3]/2.0)
    drawer.rotate(270.0)
    drawer.text(texts[3], 0.0, 0.0)
    drawer.popTransforms()
}


fun cornerDiagonalTexts(drawer: Drawer, texts: List<String>, margin: Double) {
    val textWidths = texts.map { Writer(drawer).textWidth(it) }

    drawer.pushTransforms()
    drawer.translate(margin, margin)
    drawer.rotate(45.0)
    drawer.text(texts[0], 0.0, 0.0)
    drawer.popTransforms()

    drawer.pushTransforms()
    drawer.translate(drawer.width-margin, margin)
    drawer.rotate(-45.0)
    // After the turn, the shift back by the text width makes the string end at the corner rather
    // than start there. The same applies to the bottom-right string.
    drawer.translate(-textWidths[1], 0.0)
    drawer.text(texts[1], 0.0, 0.0)
    drawer.popTransforms()

    drawer.pushTransforms()
    drawer.translate(drawer.width-margin, drawer.height-margin)
    drawer.rotate(45.0)
    drawer.translate(-textWidths[2], 0.0)
    drawer.text(texts[2], 0.0, 0.0)
    drawer.popTransforms()

    drawer.pushTransforms()
    drawer.translate(margin, drawer.height-margin)
    drawer.rotate(-45.0)
    drawer.text(texts[3], 0.0, 0.0)
    drawer.popTransforms()


}
