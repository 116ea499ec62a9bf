// Stand-in for OPENRNDR 0.3's contours (org.openrndr.shape): bezier segments, contours and the contour {} builder.
package org.openrndr.shape

import org.openrndr.math.Vector2
import java.util.Locale
import kotlin.math.*

internal fun fmt(d: Double): String =
    String.format(Locale.ROOT, "%.2f", d).trimEnd('0').trimEnd('.').let { if (it == "-0") "0" else it }

internal fun fmt(v: Vector2) = "${fmt(v.x)},${fmt(v.y)}"

/** de Casteljau split of a bezier control polygon at t: the two halves, each as a control polygon. */
private fun split(p: List<Vector2>, t: Double): Pair<List<Vector2>, List<Vector2>> {
    var q = p
    val l = mutableListOf(p.first()); val r = mutableListOf(p.last())
    while (q.size > 1) {
        q = q.zipWithNext { a, b -> a + (b - a) * t }
        l += q.first(); r += q.last()
    }
    return l to r.reversed()
}

/** A bezier segment: no control point is a line, one quadratic, two cubic. */
class Segment(val start: Vector2, val control: List<Vector2>, val end: Vector2) {
    internal constructor(p: List<Vector2>) : this(p.first(), p.subList(1, p.size - 1), p.last())

    internal val points get() = listOf(start) + control + end

    fun position(t: Double): Vector2 = split(points, t).first.last()

    fun sub(t0: Double, t1: Double): Segment {
        val right = split(points, t0).second
        return Segment(split(right, if (t0 < 1.0) (t1 - t0) / (1.0 - t0) else 0.0).first)
    }

    internal val reversed get() = Segment(end, control.reversed(), start)

    /** Line pieces whose chords stay within [tolerance] of the curve (bound from the second differences). */
    internal fun linear(tolerance: Double): List<Segment> {
        if (control.isEmpty()) return listOf(this)
        val d = control.size + 1
        val m = points.windowed(3).maxOf { (it[0] - it[1] * 2.0 + it[2]).length } * d * (d - 1)
        val n = max(1, ceil(sqrt(m / (8 * tolerance))).toInt())
        return (0 until n).map { Segment(position(it / n.toDouble()), emptyList(), position((it + 1) / n.toDouble())) }
    }

    override fun toString() = when (control.size) {
        0 -> "L${fmt(end)}"
        1 -> "Q${fmt(control[0])} ${fmt(end)}"
        else -> "C${control.joinToString(" ") { fmt(it) }} ${fmt(end)}"
    }
}

/** A chain of segments; t in position/sub runs 0..1 over the whole contour, an equal share per segment. */
class ShapeContour(val segments: List<Segment>, val closed: Boolean) {
    companion object {
        fun fromPoints(points: List<Vector2>, closed: Boolean): ShapeContour {
            val p = if (closed && points.size > 1 && points.first() != points.last()) points + points.first() else points
            return ShapeContour(p.zipWithNext { a, b -> Segment(a, emptyList(), b) }, closed)
        }
    }

    fun position(t: Double): Vector2 {
        if (segments.isEmpty()) return Vector2.ZERO
        val u = t.coerceIn(0.0, 1.0) * segments.size
        val i = min(u.toInt(), segments.size - 1)
        return segments[i].position(u - i)
    }

    /** The part from t0 to t1; t0 > t1 gives it reversed; a closed contour wraps values outside 0..1. */
    fun sub(t0: Double, t1: Double): ShapeContour {
        if (t0 > t1) return sub(t1, t0).let { c -> ShapeContour(c.segments.reversed().map { it.reversed }, false) }
        if (!closed) return ShapeContour(piece(t0.coerceIn(0.0, 1.0), t1.coerceIn(0.0, 1.0)), false)
        if (t1 - t0 >= 1.0) return this
        val a = t0.mod(1.0); val b = a + (t1 - t0)
        return ShapeContour(if (b <= 1.0) piece(a, b) else piece(a, 1.0) + piece(0.0, b - 1.0), false)
    }

    private fun piece(a: Double, b: Double): List<Segment> {
        val n = segments.size
        val u0 = a * n; val u1 = b * n
        if (n == 0 || u1 <= u0) return emptyList()
        return (floor(u0).toInt() until min(n, ceil(u1).toInt())).map { i ->
            segments[i].sub(max(u0 - i, 0.0), min(u1 - i, 1.0))
        }
    }

    /** Curves flattened into line segments, each chord within [distanceTolerance] of its curve. */
    fun sampleLinear(distanceTolerance: Double = 0.5) = ShapeContour(segments.flatMap { it.linear(distanceTolerance) }, closed)

    override fun toString() = "ShapeContour(" +
        (if (segments.isEmpty()) "" else "M${fmt(segments[0].start)} " + segments.joinToString(" ")) +
        (if (closed) " Z)" else ")")
}

/** Receiver of contour {}: an SVG-like pen. */
class ContourBuilder {
    var cursor = Vector2.ZERO; private set
    var anchor = Vector2.ZERO; private set
    private val segments = mutableListOf<Segment>()
    internal val contours = mutableListOf<ShapeContour>()

    private fun add(vararg p: Vector2) { segments += Segment(listOf(cursor, *p)); cursor = p.last() }

    fun moveTo(p: Vector2) { finish(false); cursor = p; anchor = p }
    fun lineTo(p: Vector2) = add(p)
    fun curveTo(c0: Vector2, c1: Vector2, end: Vector2) = add(c0, c1, end)
    fun curveTo(c: Vector2, end: Vector2) = add(c, end)

    /** Cubic whose first control point mirrors the previous segment's last one through the cursor. */
    fun continueTo(c1: Vector2, end: Vector2) =
        add(segments.lastOrNull()?.control?.lastOrNull()?.let { cursor * 2.0 - it } ?: cursor, c1, end)

    /** SVG elliptical arc to (x, y), as cubic beziers of at most 90 degrees each. */
    fun arcTo(rx: Double, ry: Double, angle: Double, largeArc: Boolean, sweep: Boolean, x: Double, y: Double) {
        val end = Vector2(x, y)
        if (end == cursor) return
        var a = abs(rx); var b = abs(ry)
        if (a == 0.0 || b == 0.0) return lineTo(end)
        val phi = Math.toRadians(angle); val cp = cos(phi); val sp = sin(phi)
        val h = (cursor - end) / 2.0
        val x1 = cp * h.x + sp * h.y; val y1 = -sp * h.x + cp * h.y
        val lambda = x1 * x1 / (a * a) + y1 * y1 / (b * b)
        if (lambda > 1) { a *= sqrt(lambda); b *= sqrt(lambda) }
        val num = a * a * b * b - a * a * y1 * y1 - b * b * x1 * x1
        val k = (if (largeArc == sweep) -1 else 1) * sqrt(max(0.0, num / (a * a * y1 * y1 + b * b * x1 * x1)))
        val cx1 = k * a * y1 / b; val cy1 = -k * b * x1 / a
        val m = (cursor + end) / 2.0
        val c = Vector2(cp * cx1 - sp * cy1 + m.x, sp * cx1 + cp * cy1 + m.y)
        val t1 = atan2((y1 - cy1) / b, (x1 - cx1) / a)
        var dt = atan2((-y1 - cy1) / b, (-x1 - cx1) / a) - t1
        if (sweep && dt < 0) dt += 2 * PI
        if (!sweep && dt > 0) dt -= 2 * PI
        val n = ceil(abs(dt) / (PI / 2) - 1e-9).toInt()
        val step = dt / n
        val kk = 4.0 / 3.0 * tan(step / 4)
        fun pt(t: Double) = Vector2(c.x + a * cp * cos(t) - b * sp * sin(t), c.y + a * sp * cos(t) + b * cp * sin(t))
        fun d(t: Double) = Vector2(-a * cp * sin(t) - b * sp * cos(t), -a * sp * sin(t) + b * cp * cos(t))
        for (i in 0 until n) {
            val s = t1 + i * step; val e = s + step
            add(cursor + d(s) * kk, pt(e) - d(e) * kk, if (i == n - 1) end else pt(e))
        }
    }

    /** Ends the current contour; it is closed when asked to, or when it came back to its anchor. */
    internal fun finish(close: Boolean) {
        if (segments.isEmpty()) return
        if (close && cursor != anchor) lineTo(anchor)
        contours += ShapeContour(segments.toList(), close || cursor.distanceTo(anchor) < 1e-9)
        segments.clear(); cursor = anchor
    }
}

fun contour(f: ContourBuilder.() -> Unit): ShapeContour =
    ContourBuilder().apply { f(); finish(false) }.contours.firstOrNull() ?: ShapeContour(emptyList(), false)
