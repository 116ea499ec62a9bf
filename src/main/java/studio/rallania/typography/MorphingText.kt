/*
 * Picks an interpage from the integer part of offset plus random jitter, and feeds the remainder
 * to every line's step. A null step still gets a newline, so the lines stay aligned.
 */
package studio.rallania.typography

import kotlin.math.min
import org.openrndr.draw.Drawer
import org.openrndr.math.Vector2
import org.openrndr.shape.Rectangle
import org.openrndr.text.Writer

fun writeMorph(drawer: Drawer,book: Interbook, offset: Double, randomness: Double = 1.0) {
    // With randomness 1, an offset of 2.3 picks page 2 or 3, giving pageOffset 0.3 or -0.7. The
    // page is capped at the last interpage.
    val page = min(book.interpages.size-1,(Math.random() * randomness + offset).toInt())
    val pageOffset =offset - page + if (Math.random()<0.01) (Math.random() * randomness) else 0.0
    val writer = Writer(drawer)
    writer.box = Rectangle(Vector2(40.0,40.0),Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY)
    book.interpages[page].distances.forEach { line ->
        val step = line.step(pageOffset+Math.random() * 0.1 * randomness)
        if (step!= null) {
            writer.text(step)
        }
        writer.newLine()
    }
}
