/*
 * Draws an animated line construction on a pink background, then renders two perspective copies of
 * a random coloured triangle mesh inside it. setup fills the mesh once through its shadow buffer.
 * draw recomputes every construction point from the window size each frame and reveals the lines
 * and rectangles one after another over time. Two of the intersection points it finds set the
 * frustum offset for each copy of the mesh.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.ShadeStyle
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.isolated
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.transforms.perspectiveDegrees
import org.openrndr.shape.LineSegment
import org.openrndr.shape.contour
import org.openrndr.shape.intersection
import kotlin.math.cos

class Sketch009: Program() {

    /**
     * Holds 600 vertices of position plus RGBA colour, read as 200 independent triangles; setup
     * must fill it before draw uses it.
     */
    lateinit var randomMesh: VertexBuffer

    override fun setup() {

        randomMesh = vertexBuffer(vertexFormat {
            position(3); color(4)
        }, 200 * 3)
        val shadow = randomMesh.shadow
        val writer = shadow.writer()
        writer.rewind()
        repeat(randomMesh.vertexCount) {
            // Positions are uniform in [-4, 4) on each axis. Writing position then colour matches
            // the vertex format, one pair per vertex.
            writer.write(Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * 1.0).times(8.0))
            writer.write(Vector4(Math.random(), Math.random(), Math.random(), 1.0))
        }
        // Copies the CPU-side shadow contents to the GPU buffer; draw does not rewrite the mesh
        // afterwards.
        shadow.upload()

    }

    override fun draw() {
        drawer.background(ColorRGBa.PINK)
        drawer.fill = null
        drawer.stroke = ColorRGBa.BLACK

        val topCenter = Vector2(width / 2.0, 0.0)
        val bottomCenter = Vector2(width / 2.0, height * 1.0)
        val topLeft = Vector2(0.0, 0.0)
        val topRight = Vector2(width * 1.0, 0.0)
        val bottomLeft = Vector2(0.0, height * 1.0)
        val bottomRight = Vector2(width * 1.0, height * 1.0)


        // Each stroke is revealed by sub(0, t) with t = seconds*2 - k clamped to [0, 1], so stroke
        // k starts at k/2 seconds and takes half a second. At seconds = 1.25, t is 1, 1 and 0.5
        // for k = 0, 1 and 2.
        drawer.lineSegment(
            LineSegment(
                topLeft,
                bottomRight
            ).sub(0.0, (seconds * 2.0).coerceIn(0.0, 1.0))
        )
        drawer.lineSegment(
            LineSegment(
                bottomLeft,
                topRight
            ).sub(0.0, ((seconds * 2.0) - 1.0).coerceIn(0.0, 1.0))
        )

        // In a 1280x720 window the steep line from bottomLeft to topCenter meets the main diagonal
        // at i0 = (426.7, 240). i1 is its mirror image (853.3, 240), and t1 lies straight above i1
        // on the top edge.
        val i0 = intersection(
            LineSegment(
                bottomLeft,
                topCenter
            ),
            LineSegment(
                topLeft,
                bottomRight
            )
        )

        val i1 = intersection(
            LineSegment(
                bottomLeft,
                topRight
            ),
            LineSegment(
                topCenter,
                bottomRight
            )
        )


        val t1 = i1.copy(y = 0.0)

        drawer.lineSegment(
            LineSegment(
                i0,
                t1
            ).sub(0.0, ((seconds * 2.0) - 2.0).coerceIn(0.0, 1.0))
        )

        drawer.lineSegment(
            LineSegment(
                i1,
                t1
            ).sub(0.0, ((seconds * 2.0) - 3.0).coerceIn(0.0, 1.0))
        )

        // m1 is where the line i0-t1 crosses the steep line from topCenter to bottomRight: (711.1,
        // 80) at 1280x720.
        val m1 = intersection(
            LineSegment(
                i0,
                t1
            ),
            LineSegment(
                topCenter,
                bottomRight
            )
        )

        // o1 is the end of the anti-diagonal as cut by endingAtY at m1's height. Taken as the
        // diagonal point at y = 80, it has x = 1137.8, which gives inWidth = 426.7 and inHeight =
        // 480. The rectangle then has the aspect of one half of the window (640x720).
        val o1 = LineSegment(topRight, bottomLeft).endingAtY(m1.y).end

        val inWidth = o1.x - m1.x
        val inHeight = inWidth / ((width / 2.0) / height)

        // margin is m1's distance to the right of the centre line: 71.1 at 1280x720.
        val margin = m1.x - topCenter.x

        // Traces the rectangle clockwise from m1. cursor is the current pen position, so each
        // lineTo is relative to the previous corner. The rectangle is revealed at stroke index 7,
        // last of all.
        drawer.contour(contour {
            moveTo(m1)
            lineTo(cursor + Vector2(inWidth, 0.0))
            lineTo(cursor + Vector2(0.0, inHeight))
            lineTo(cursor - Vector2(inWidth, 0.0))
            lineTo(cursor - Vector2(0.0, inHeight))
        }.sub(0.0, ((seconds * 2.0) - 7.0).coerceIn(0.0, 1.0)))

        drawer.lineSegment(
            LineSegment(
                topCenter,
                bottomCenter
            ).sub(0.0, ((seconds * 2.0) - 4.0).coerceIn(0.0, 1.0))
        )

        drawer.lineSegment(
            LineSegment(
                bottomLeft,
                topCenter
            ).sub(0.0, ((seconds * 2.0) - 5.0).coerceIn(0.0, 1.0))
        )
        drawer.lineSegment(
            LineSegment(
                bottomRight,
                topCenter
            ).sub(0.0, ((seconds * 2.0) - 6.0).coerceIn(0.0, 1.0))
        )

        // Shifting left by 2*margin + inWidth mirrors the rectangle across the centre line, so its
        // edges move to 142.2 and 568.9. pushView and popView keep this shift away from the mesh
        // drawing below.
        drawer.pushView()
        drawer.translate((-((margin * 2) + inWidth)), 0.0)
        drawer.contour(contour {
            moveTo(m1)
            lineTo(cursor + Vector2(inWidth, 0.0))
            lineTo(cursor + Vector2(0.0, inHeight))
            lineTo(cursor - Vector2(inWidth, 0.0))
            lineTo(cursor - Vector2(0.0, inHeight))
        }.sub(0.0, ((seconds * 2.0) - 7.0).coerceIn(0.0, 1.0)))
        drawer.popView()

        drawer.strokeWeight = 1.0

        // c0 and c1 are i0 and i1 relative to the window centre: (-213.3, -120) and (213.3, -120)
        // at 1280x720.
        val c0 = i0 - Vector2(width / 2.0, height / 2.0)
        val c1 = i1 - Vector2(width / 2.0, height / 2.0)

        drawer.isolated {

            // Depth writes with a less-or-equal test let overlapping triangles hide one another.
            // The shade style colours each fragment from the vertex colour written in setup.
            depthWrite = true
            depthTestPass = DepthTestPass.LESS_OR_EQUAL
            shadeStyle = ShadeStyle().apply {
                fragmentTransform = """x_fill = v_color;"""
            }
            drawer.fill =ColorRGBa.PINK


            isolated {
                // px scales the centre offset into units of half the height, so -213.3 becomes
                // -0.593 and py is -0.333. A tenth of each, with x negated, becomes the frustum
                // offset, so this copy appears shifted toward i0.
                val px = c0.x / (width / 2.0) * ((width * 1.0) / height)
                val py = c0.y / (height / 2.0)
                projection = perspectiveDegrees(90.0, (width * 1.0) / height, 0.1, 100.0, -px * 0.1, py * 0.1)
                // The camera height follows cos(seconds) between -10 and 10 at z = 9, and the
                // scene turns 30 degrees per second.
                lookAt(Vector3(0.0, cos(seconds) * 10, 9.0), Vector3(0.0, 0.0, 0.0))
                rotate(seconds * 30.0)
                fill = ColorRGBa.BLACK
                vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)
            }


            isolated {
                drawer.view = Matrix44.IDENTITY
                val px = c1.x / (width / 2.0) * ((width * 1.0) / height)
                val py = c1.y / (height / 2.0)
                projection = perspectiveDegrees(90.0, (width * 1.0) / height, 0.1, 100.0, -px * 0.1, py * 0.1)
                lookAt(Vector3(0.0, cos(seconds) * 10, 9.0), Vector3(0.0, 0.0, 0.0))
                rotate(seconds * 30.0)
                fill = ColorRGBa.BLACK
                vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)
            }
        }


    }

}

/**
 * Opens a 1280x720 window, the size assumed by the worked numbers above.
 */
fun main(args: Array<String>) {
    Application.run(Sketch009(), Configuration().apply {
        width = 1280
        height = 720
    })
}
