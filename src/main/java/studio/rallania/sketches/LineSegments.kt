package studio.rallania.sketches

import org.openrndr.math.Vector2
import org.openrndr.shape.LineSegment

// The segment's line at x (or y), as a point with that coordinate set exactly.
private fun LineSegment.atX(x: Double) = Vector2(x, start.y + (end.y - start.y) * (x - start.x) / (end.x - start.x))
private fun LineSegment.atY(y: Double) = Vector2(start.x + (end.x - start.x) * (y - start.y) / (end.y - start.y), y)

/** Moves the end along the segment's line to x. */
fun LineSegment.endingAtX(x: Double) = LineSegment(start, atX(x))

/** Moves the start along the segment's line to x. */
fun LineSegment.startingAtX(x: Double) = LineSegment(atX(x), end)

/** Moves the end along the segment's line to y. */
fun LineSegment.endingAtY(y: Double) = LineSegment(start, atY(y))

/**
 * Ends the segment where its ray (from start through end) first meets the line x = x or the
 * line y = y.
 */
fun LineSegment.endingAtNearest(x: Double, y: Double): LineSegment {
    val d = end - start
    val tx = (x - start.x) / d.x
    val ty = (y - start.y) / d.y
    val hitsX = tx > 0.0 && (ty <= 0.0 || ty.isNaN() || tx < ty)
    return if (hitsX) endingAtX(x) else endingAtY(y)
}
