/*
 * Draws a static geometric construction in black strokes on pink. It starts from two
 * corner-to-corner diagonals, derives lines from nearest points on them and from their
 * intersections, then adds horizontal lines through those intersections and vertical guides
 * dropped from the top edge. Every point is recomputed each frame from width and height alone, so
 * the picture does not change over time.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.math.Vector2
import org.openrndr.shape.LineSegment
import org.openrndr.shape.intersection

class Sketch008 : Program() {
    override fun setup() {
    }

    override fun draw() {
        drawer.background(ColorRGBa.PINK)

        drawer.apply {
            fill = null
            stroke = ColorRGBa.BLACK

            val diagonalA = LineSegment(
                    Vector2(0.0, 0.0),
                    Vector2(width * 1.0, height * 1.0)
            )

            val diagonalB = LineSegment(
                    Vector2(width * 1.0, 0.0),
                    Vector2(0.0, height * 1.0)
            )

            val a0 = Vector2(0.0, 0.0)
            val b0 = Vector2(width * 1.0, 0.0)
            // Projection of the top-right corner onto diagonalA; at 640 x 720 this is about
            // (282.5, 317.8).
            val a1 = diagonalA.nearest(b0)
            // By symmetry b1 mirrors a1 across the vertical centre, at about (357.5, 317.8) for
            // 640 x 720, so a1 and b1 share the same y.
            val b1 = diagonalB.nearest(a0)

            val c0 = LineSegment(b0, a1)
                    .endingAtNearest(0.0, height * 1.0)
                    .let {
                        // If the extended segment ends exactly on the bottom edge, its end is
                        // replaced by a point on the left edge at height minus x; an end at (100,
                        // 720) becomes (0, 620).
                        if (it.end.y == height * 1.0) {
                            LineSegment(it.start, Vector2(0.0, height - it.end.x))
                        }
                        else
                            it
                    }

            val b2 = c0.end
            val a2 = Vector2(width / 2.0, 0.0)
            val b2p = a2.copy(y = height * 1.0)
            val c1 = LineSegment(b2, a2)

            // Since a1 and b1 have the same y, this is a horizontal line at that height.
            val c2 = LineSegment(a1, b1).endingAtX(width * 1.0).startingAtX(0.0)
            val c3 = LineSegment(a0, c2.end)

            val d2 = intersection(diagonalA, c1)
            val d3 = intersection(c3, c1)

            // Horizontal lines spanning the full width at the heights where c1 crosses diagonalA
            // and c3.
            val l0 = LineSegment(Vector2(0.0, d2.y), Vector2(width * 1.0, d2.y))
            val l1 = LineSegment(Vector2(0.0, d3.y), Vector2(width * 1.0, d3.y))

            val d0 = diagonalA.endingAtY(l1.start.y).end
            // Vertical guide from the top edge straight down to d0; c2p and c0pp repeat this for
            // d1 and e0.
            val c0p = LineSegment(d0.copy(y = 0.0), d0)

            val d1 = diagonalA.endingAtY(c2.start.y).end
            val c2p = LineSegment(d1.copy(y = 0.0), d1)

            val e0 = c0.endingAtY(l0.start.y).end
            val c0pp = LineSegment(e0.copy(y = 0.0), e0)

            lineSegment(c0pp)
            lineSegment(b2p, a2)
            lineSegment(c0p)
            lineSegment(c2p)
            lineSegment(c3)
            lineSegment(c1)

            lineSegment(diagonalA.start, diagonalA.end)
            lineSegment(c0.start, c0.end)
            lineSegment(diagonalB.start, diagonalB.end)
            lineSegment(c2.start, c2.end)
            lineSegment(l0.start, l0.end)
            lineSegment(l1)
        }
    }
}

fun main(args: Array<String>) {
    Application.run(Sketch008(), Configuration().apply {
        width = 640
        height = 720
    })
}
