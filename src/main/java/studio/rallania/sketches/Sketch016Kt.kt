/*
 * Builds a closed prism from a contour into a vertex writer, then launches Sketch016 at 1280 by
 * 720.
 */
@file:JvmName("Sketch016Kt")

package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.draw.BufferWriter
import org.openrndr.math.Vector3
import org.openrndr.math.perpendicular
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.Triangulator

fun extrude(contour: ShapeContour, extrusion: Double, writer: BufferWriter, flipNormals: Boolean = false) {
    val linear = contour.sampleLinear(0.1)

    with(writer) {
        // Each sampled segment becomes a wall of two triangles, six vertices between z 0 and z
        // extrusion, facing along the segment's perpendicular.
        linear.segments.forEach {
            val n = (it.end - it.start).normalized.perpendicular.xy0 * if (flipNormals) -1.0 else 1.0
            write(it.start.xy0, n, it.end.xy0, n, it.end.vector3(z = extrusion), n)
            write(it.end.vector3(z = extrusion), n, it.start.vector3(z = extrusion), n, it.start.xy0, n)

        }
    }

    // tris is a flat point list, three per triangle, written once for each cap with opposite
    // normals.
    val tris = Triangulator().triangulate(linear)
    tris.forEach {
        writer.write(it.xy0, Vector3.UNIT_Z * if (flipNormals) -1.0 else 1.0)
    }

    tris.forEach {
        writer.write(it.vector3(z = extrusion), Vector3.UNIT_Z * -1.0 * if (flipNormals) -1.0 else 1.0)
    }
}

fun main(args: Array<String>) {
    Application.run(Sketch016(), Configuration().apply {
        width = 1280
        height = 720
    })
}
