package studio.rallania.modeling

import org.openrndr.draw.BufferWriter
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.Triangulator

/**
 * Extrudes contour from z = 0 to z = depth: two triangles per segment for the walls, and with
 * closed both caps. Walls face outwards whatever the winding, the z = depth cap faces +z and the
 * z = 0 cap -z; flipNormals flips them all. Each vertex writes position, normal, objectId and up
 * (the extrusion axis). Returns the number of vertices written.
 */
fun extrudeContour(contour: ShapeContour, depth: Double, objectId: Double, writer: BufferWriter, closed: Boolean = false, flipNormals: Boolean = false): Int {
    if (contour.segments.isEmpty()) return 0
    val linear = contour.sampleLinear()
    val points = linear.segments.map { it.start } + linear.segments.last().end
    // shoelace sign: > 0 for counter-clockwise
    val winding = if ((points + points.first()).zipWithNext { a, b -> a.x * b.y - b.x * a.y }.sum() < 0.0) -1.0 else 1.0
    val flip = if (flipNormals) -1.0 else 1.0
    var count = 0

    fun vertex(p: Vector2, z: Double, n: Vector3) {
        writer.write(p.vector3(z = z), n * flip)
        writer.write(objectId.toFloat())
        writer.write(Vector3.UNIT_Z)
        count++
    }

    points.zipWithNext { a, b ->
        if (a == b) return@zipWithNext
        val d = (b - a).normalized
        val n = Vector3(d.y, -d.x, 0.0) * winding
        vertex(a, 0.0, n); vertex(b, 0.0, n); vertex(b, depth, n)
        vertex(b, depth, n); vertex(a, depth, n); vertex(a, 0.0, n)
    }
    if (closed) {
        val triangles = Triangulator().triangulate(linear)
        triangles.forEach { vertex(it, 0.0, -Vector3.UNIT_Z) }
        triangles.forEach { vertex(it, depth, Vector3.UNIT_Z) }
    }
    return count
}

@JvmName("extrudeContourExtension")
fun ShapeContour.extrudeContour(depth: Double, objectId: Double, writer: BufferWriter, closed: Boolean = false, flipNormals: Boolean = false) =
    extrudeContour(this, depth, objectId, writer, closed, flipNormals)
