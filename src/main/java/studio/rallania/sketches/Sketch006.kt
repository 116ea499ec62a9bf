/*
 * Builds a closed square outline in setup, triangulates it and prints the resulting triangles to
 * standard output once. Each frame then draws only a pink background.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.VertexFormat
import org.openrndr.draw.renderTarget
import org.openrndr.math.Vector2
import org.openrndr.shape.Triangulator
import org.openrndr.shape.contour

class Sketch006 : Program() {

    lateinit var main: RenderTarget
    lateinit var randomMesh: VertexBuffer

    override fun setup() {
        main = renderTarget(width, height) {
            colorBuffer("albedo")
            depthBuffer()
        }

        val vf = VertexFormat().apply {
            position(3)
        }

        randomMesh = VertexBuffer.createDynamic(format = vf, vertexCount = 3 * 200)

        // closed square outline, 100 units wide
        val shape = contour {
            // Each lineTo is relative to cursor, the current end point. The corners are therefore
            // (110,10), (110,110) and (10,110), and the last segment returns to the start at
            // (10,10).
            moveTo(Vector2(10.0, 10.0))
            lineTo(cursor + Vector2(100.0, 0.0))
            lineTo(cursor + Vector2(0.0, 100.0))
            lineTo(cursor + Vector2(-100.0, 0.0))
            lineTo(cursor + Vector2(0.0, -100.0))
        }

        // The triangulation result is only printed; it is neither kept nor drawn.
        val triangles = Triangulator().triangulate(shape)
        println(triangles)
    }

    override fun draw() {
        drawer.background(ColorRGBa.PINK)
    }
}

fun main(args: Array<String>) {
    Application.run(Sketch006(), Configuration().apply {
        width = 1280
        height = 720
    })
}
