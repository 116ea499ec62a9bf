// Stand-in for OPENRNDR 0.3's shapes (org.openrndr.shape): line segments, rectangles, triangulation, compositions.
package org.openrndr.shape

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import kotlin.math.abs

data class LineSegment(val start: Vector2, val end: Vector2) {
    internal fun position(t: Double) = start + (end - start) * t

    /** The point of the segment closest to [point]. */
    fun nearest(point: Vector2): Vector2 {
        val d = end - start
        val l = d.dot(d)
        return if (l == 0.0) start else position(((point - start).dot(d) / l).coerceIn(0.0, 1.0))
    }

    fun sub(t0: Double, t1: Double) = LineSegment(position(t0), position(t1))
}

/** Where the lines through [a] and [b] cross; Vector2.INFINITY when they are parallel. */
fun intersection(a: LineSegment, b: LineSegment): Vector2 {
    val r = a.end - a.start; val s = b.end - b.start
    val den = r.x * s.y - r.y * s.x
    if (abs(den) < 1e-12) return Vector2.INFINITY
    val q = b.start - a.start
    return a.position((q.x * s.y - q.y * s.x) / den)
}

data class Rectangle(val corner: Vector2, val width: Double, val height: Double) {
    constructor(x: Double, y: Double, width: Double, height: Double) : this(Vector2(x, y), width, height)

    val center get() = corner + Vector2(width / 2.0, height / 2.0)

    /** Every edge moved outwards by [distance] (inwards when negative). */
    fun offsetEdges(distance: Double) = Rectangle(corner - Vector2(distance, distance), width + 2 * distance, height + 2 * distance)
}

/** Ear clipping of a contour's outline (curves flattened first). */
class Triangulator {
    fun triangulate(contour: ShapeContour): List<Vector2> {
        val p = contour.sampleLinear().segments.flatMap { listOf(it.start, it.end) }
            .fold(mutableListOf<Vector2>()) { l, v -> if (l.lastOrNull() != v) l += v; l }
        if (p.size > 1 && p.first() == p.last()) p.removeAt(p.size - 1)
        fun cross(o: Vector2, a: Vector2, b: Vector2) = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
        // twice the signed area: its sign tells the winding, so convex corners have a cross product of that sign
        val sign = p.indices.sumOf { p[it].x * p[(it + 1) % p.size].y - p[(it + 1) % p.size].x * p[it].y }
        val out = mutableListOf<Vector2>()
        var i = 0; var misses = 0
        while (p.size > 3 && misses < p.size) {
            val n = p.size; i %= n
            val a = p[(i + n - 1) % n]; val b = p[i]; val c = p[(i + 1) % n]
            val cr = cross(a, b, c)
            val ear = cr * sign > 0 && p.indices.none { j ->
                j != i && j != (i + 1) % n && j != (i + n - 1) % n &&
                    cross(a, b, p[j]) * sign >= 0 && cross(b, c, p[j]) * sign >= 0 && cross(c, a, p[j]) * sign >= 0
            }
            if (cr == 0.0 || ear) {
                if (ear) out += listOf(a, b, c)
                p.removeAt(i); misses = 0
            } else { i++; misses++ }
        }
        // what is left: the last triangle, or a fan when the outline crosses itself
        for (k in 1 until p.size - 1) out += listOf(p[0], p[k], p[k + 1])
        return out
    }
}

class Shape(private val contours: List<ShapeContour>) {
    val outline get() = contours.first()
}

open class CompositionNode(val transform: Matrix44)

class GroupNode(transform: Matrix44, val children: List<CompositionNode>) : CompositionNode(transform)

/** A shape whose contours are in document coordinates (every enclosing transform applied). */
class ShapeNode(transform: Matrix44, val shape: Shape) : CompositionNode(transform)

class Composition(val root: CompositionNode) {
    fun findShapes(): List<ShapeNode> {
        fun walk(n: CompositionNode): List<ShapeNode> = when (n) {
            is ShapeNode -> listOf(n)
            is GroupNode -> n.children.flatMap(::walk)
            else -> emptyList()
        }
        return walk(root)
    }
}
