// Stand-in for OPENRNDR 0.3's SVG loader (org.openrndr.svg): groups, paths, polygons, polylines and rects.
package org.openrndr.svg

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector4
import org.openrndr.shape.*
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.cos
import kotlin.math.sin

/**
 * Groups and shapes keep their own transform attribute as `transform`; a shape's contours are in
 * document coordinates (its own and every enclosing transform applied).
 */
fun loadSVG(text: String): Composition {
    val factory = DocumentBuilderFactory.newInstance()
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val doc = factory.newDocumentBuilder().parse(InputSource(StringReader(text)))
    return Composition(node(doc.documentElement, Matrix44.IDENTITY) ?: GroupNode(Matrix44.IDENTITY, emptyList()))
}

private fun node(e: Element, parent: Matrix44): CompositionNode? {
    val local = transform(e.getAttribute("transform"))
    val m = parent * local
    val tag = e.tagName.substringAfter(':')
    // Circle, ellipse and line elements fall to the else branch here and give null, so they are
    // dropped from the composition, unlike OPENRNDR's loader, which turns them into shapes.
    val contours = when (tag) {
        "svg", "g" -> return GroupNode(local, (0 until e.childNodes.length).mapNotNull { i ->
            (e.childNodes.item(i) as? Element)?.let { node(it, m) }
        })
        "path" -> path(e.getAttribute("d"))
        "polygon", "polyline" ->
            listOf(ShapeContour.fromPoints(numbers(e.getAttribute("points")).chunked(2) { Vector2(it[0], it[1]) }, tag == "polygon"))
        "rect" -> {
            val (x, y, w, h) = listOf("x", "y", "width", "height").map { e.getAttribute(it).toDoubleOrNull() ?: 0.0 }
            listOf(ShapeContour.fromPoints(listOf(Vector2(x, y), Vector2(x + w, y), Vector2(x + w, y + h), Vector2(x, y + h)), true))
        }
        else -> return null
    }
    fun map(p: Vector2) = (m * Vector4(p.x, p.y, 0.0, 1.0)).xy
    return ShapeNode(local, Shape(contours.map { c ->
        ShapeContour(c.segments.map { Segment(map(it.start), it.control.map(::map), map(it.end)) }, c.closed)
    }))
}

private val number = Regex("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")

private fun numbers(s: String) = number.findAll(s).map { it.value.toDouble() }.toList()

private fun affine(a: Double, b: Double, c: Double, d: Double, e: Double, f: Double) =
    Matrix44(c0r0 = a, c0r1 = b, c1r0 = c, c1r1 = d, c3r0 = e, c3r1 = f, c2r2 = 1.0, c3r3 = 1.0)

/** An SVG transform list: translate, scale, rotate (about a point too) and matrix, applied left to right. */
private fun transform(s: String): Matrix44 = Regex("(\\w+)\\s*\\(([^)]*)\\)").findAll(s).fold(Matrix44.IDENTITY) { acc, r ->
    val v = numbers(r.groupValues[2])
    acc * when (r.groupValues[1]) {
        "translate" -> affine(1.0, 0.0, 0.0, 1.0, v[0], v.getOrElse(1) { 0.0 })
        "scale" -> affine(v[0], 0.0, 0.0, v.getOrElse(1) { v[0] }, 0.0, 0.0)
        "rotate" -> {
            val a = Math.toRadians(v[0]); val cx = v.getOrElse(1) { 0.0 }; val cy = v.getOrElse(2) { 0.0 }
            affine(1.0, 0.0, 0.0, 1.0, cx, cy) * affine(cos(a), sin(a), -sin(a), cos(a), 0.0, 0.0) * affine(1.0, 0.0, 0.0, 1.0, -cx, -cy)
        }
        "matrix" -> affine(v[0], v[1], v[2], v[3], v[4], v[5])
        else -> throw IllegalArgumentException("unsupported SVG transform: ${r.value}")
    }
}

/** Path data with M L H V C Q Z, absolute (upper case) and relative (lower case). */
private fun path(d: String): List<ShapeContour> {
    val tokens = Regex("[A-Za-z]|${number.pattern}").findAll(d).map { it.value }.toList()
    val b = ContourBuilder()
    var i = 0
    var cmd = ' '
    fun num() = tokens[i++].toDouble()
    while (i < tokens.size) {
        if (tokens[i][0].isLetter()) cmd = tokens[i++][0]
        else require(cmd !in " Zz") { "bad SVG path data: $d" }
        val rel = cmd.isLowerCase()
        val o = if (rel) b.cursor else Vector2.ZERO
        fun pt() = Vector2(num(), num()) + o
        // In this stub, the path commands S, T and A, which the SVG grammar defines and OPENRNDR's
        // loader draws, reach the else branch and throw.
        when (cmd.uppercaseChar()) {
            'M' -> { b.moveTo(pt()); cmd = if (rel) 'l' else 'L' }
            'L' -> b.lineTo(pt())
            'H' -> b.lineTo(Vector2(num() + o.x, b.cursor.y))
            'V' -> b.lineTo(Vector2(b.cursor.x, num() + o.y))
            'C' -> b.curveTo(pt(), pt(), pt())
            'Q' -> b.curveTo(pt(), pt())
            'Z' -> b.finish(true)
            else -> throw IllegalArgumentException("unsupported SVG path command $cmd in: $d")
        }
    }
    b.finish(false)
    return b.contours
}
