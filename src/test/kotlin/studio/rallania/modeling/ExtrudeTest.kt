/*
 * Checks extrudeContour, which writes wall triangles, and optional cap triangles, for a 2D contour
 * raised to a height into a BufferWriter, and returns the vertex count. The extrude helper reads
 * the floats back as Vertex records. closedCount gives the expected count for a capped simple
 * polygon, against which the walls, caps, normals and the program's own mesh buffers are checked.
 */
package studio.rallania.modeling

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.openrndr.draw.BufferWriter
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.shape.ShapeContour
import org.openrndr.svg.loadSVG
import studio.rallania.screens.Sign
import studio.rallania.screens.Traffic
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

private class Vertex(val position: Vector3, val normal: Vector3, val objectId: Float, val up: Vector3)

/** Extrudes into room for 80 vertices of 10 floats (position, normal, objectId, up) and reads back what was written. */
private fun extrude(c: ShapeContour, closed: Boolean, flipNormals: Boolean = false): List<Vertex> {
    /**
     * 80 vertices of 10 floats of 4 bytes each make 3200 bytes. asFloatBuffer decodes with this
     * buffer's byte order.
     */
    val bytes = ByteBuffer.allocate(80 * 40).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * 2.0 becomes the wall height and 7.0 the object id, as the assertions on z and objectId show.
     */
    val count = extrudeContour(c, 2.0, 7.0, BufferWriter(bytes), closed, flipNormals)
    /**
     * flip limits reading to the written bytes and rewinds to 0.
     */
    val f = bytes.flip().asFloatBuffer()
    fun v3(i: Int) = Vector3(f[i].toDouble(), f[i + 1].toDouble(), f[i + 2].toDouble())
    /**
     * Vertex i starts at float 10i: position 0..2, normal 3..5, objectId 6, up 7..9.
     */
    return (0 until count).map { Vertex(v3(it * 10), v3(it * 10 + 3), f[it * 10 + 6], v3(it * 10 + 7)) }
}

private fun near(a: Vector3, b: Vector3) = a.distanceTo(b) < 1e-6

/** Walls (6 vertices an edge) and, for a simple polygon of n corners, n - 2 triangles per cap. */
private fun closedCount(corners: Int) = 6 * corners + 2 * 3 * (corners - 2)

class ExtrudeTest {
    private val ccw = listOf(Vector2(0.0, 0.0), Vector2(1.0, 0.0), Vector2(1.0, 1.0), Vector2(0.0, 1.0))

    @Test
    fun wallsFaceOutwardsCapsCloseAndFlipNormalsFlips() {
        // Both windings are used, so the walls must face outwards whichever way the contour runs.
        for (points in listOf(ccw, ccw.reversed())) {
            val square = ShapeContour.fromPoints(points, true)
            // Without caps, 4 edges × 6 = 24 vertices.
            assertEquals(24, extrude(square, closed = false).size)
            val v = extrude(square, closed = true)
            assertEquals(closedCount(4), v.size)
            v.take(24).forEach {
                assertEquals(0.0, it.normal.z, 0.0)
                // The normal must point away from the square's centre axis at the vertex's own
                // height.
                assertTrue(it.normal.dot(it.position - Vector3(0.5, 0.5, it.position.z)) > 0.0, "${it.position} ${it.normal}")
            }
            assertEquals(setOf(0.0, 2.0), v.take(24).map { it.position.z }.toSet())
            // Vertices 24..29 are the bottom cap's two triangles, and 30..35 are the top cap's.
            assertTrue(v.subList(24, 30).all { it.position.z == 0.0 && near(it.normal, -Vector3.UNIT_Z) })
            assertTrue(v.subList(30, 36).all { it.position.z == 2.0 && near(it.normal, Vector3.UNIT_Z) })
            assertTrue(v.all { it.objectId == 7f && near(it.up, Vector3.UNIT_Z) })
            val flipped = extrude(square, closed = true, flipNormals = true)
            // flipNormals keeps positions and order and only negates normals.
            assertTrue(v.zip(flipped).all { (a, b) -> near(a.position, b.position) && near(a.normal, -b.normal) })
        }
    }

    @Test
    fun theProgramsMeshesFitTheirBuffers() {
        // Traffic's box: an open four-sided contour in a buffer of 80
        assertEquals(24, Traffic().boxVertexCount)
        val sign = loadSVG(File("data/sign-2.svg").readText()).findShapes()
        // The sign's text vertex count must equal closedCount summed over each sampled outline.
        assertEquals(sign.sumOf { closedCount(it.shape.outline.sampleLinear().segments.size) }, Sign().textVertices)
    }
}
