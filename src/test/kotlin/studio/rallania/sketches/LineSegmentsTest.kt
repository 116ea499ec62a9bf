/*
 * Checks LineSegment extensions. endingAtX, startingAtX and endingAtY slide one end along the
 * segment's line to a target coordinate. endingAtNearest extends from the start through the end to
 * whichever given x or y line the ray meets first. assertOnLine tests collinearity with a cross
 * product.
 */
package studio.rallania.sketches

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.openrndr.math.Vector2
import org.openrndr.shape.LineSegment
import kotlin.math.abs

class LineSegmentsTest {
    /**
     * The direction is (3, 6), a slope of 2.
     */
    private val s = LineSegment(Vector2(1.0, 2.0), Vector2(4.0, 8.0))

    private fun assertOnLine(p: Vector2) {
        val d = s.end - s.start
        // The 2D cross product of the direction and p - start is zero exactly when p is on the
        // line.
        assertTrue(abs(d.x * (p.y - s.start.y) - d.y * (p.x - s.start.x)) < 1e-9, "$p is off the line of $s")
    }

    @Test
    fun movedEndsStayOnTheLineAtTheTarget() {
        // From (1, 2) with slope 2, x = 10 gives y = 20. startingAtX(-3) gives y = -6, and
        // endingAtY(-1) gives x = -0.5.
        s.endingAtX(10.0).let { assertEquals(s.start, it.start); assertEquals(10.0, it.end.x); assertOnLine(it.end) }
        s.startingAtX(-3.0).let { assertEquals(s.end, it.end); assertEquals(-3.0, it.start.x); assertOnLine(it.start) }
        s.endingAtY(-1.0).let { assertEquals(s.start, it.start); assertEquals(-1.0, it.end.y); assertOnLine(it.end) }
    }

    @Test
    fun endingAtNearestEndsOnTheLineTheRayMeetsFirst() {
        val diagonal = LineSegment(Vector2.ZERO, Vector2(1.0, 1.0))
        // x = 3 is met at (3, 3), before y = 5 at (5, 5). The next call meets y = 3 first.
        assertEquals(Vector2(3.0, 3.0), diagonal.endingAtNearest(3.0, 5.0).end)
        assertEquals(Vector2(3.0, 3.0), diagonal.endingAtNearest(5.0, 3.0).end)
        // x = -1 is nearer but behind the ray's start
        assertEquals(Vector2(4.0, 4.0), diagonal.endingAtNearest(-1.0, 4.0).end)
        // a vertical ray never meets x = 0
        assertEquals(Vector2(2.0, 5.0), LineSegment(Vector2(2.0, 0.0), Vector2(2.0, 1.0)).endingAtNearest(0.0, 5.0).end)
        // Sketch008's c0 from the top-right corner of 640x720 leaves through the left edge
        val c0 = LineSegment(Vector2(640.0, 0.0), Vector2(282.5, 317.8)).endingAtNearest(0.0, 720.0)
        // The direction is (-357.5, 317.8). Reaching x = 0 takes t ≈ 1.79, where y ≈ 568.9, so the
        // left edge comes before y = 720.
        assertEquals(0.0, c0.end.x)
        assertTrue(c0.end.y < 720.0)
    }
}
