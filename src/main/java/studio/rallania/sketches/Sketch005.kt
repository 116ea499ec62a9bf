/*
 * Scatters 200 random triangles through a cube once at startup. Each frame draws them spinning in
 * perspective into an offscreen target, then pastes that target's image eleven times along a
 * diagonal. Vertex data is written to the CPU-side shadow copy and uploaded once, so the triangles
 * keep the same shape for the whole run.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.VertexFormat
import org.openrndr.draw.renderTarget
import org.openrndr.math.Vector3

class Sketch005 : Program() {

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

        // Three vertices per triangle, so 600 vertices make 200 independent triangles.
        randomMesh = VertexBuffer.createDynamic(format = vf, vertexCount = 3 * 200)

        randomMesh.shadow.apply {
            val w = writer()
            w.rewind()
            for (i in 0 until randomMesh.vertexCount) {
                // Each coordinate is uniform in [-0.5, 0.5) scaled by 8, placing points inside a
                // cube from -4 to 4 around the origin.
                w.write(Vector3(Math.random() - 0.5, Math.random() - 0.5, Math.random() - 0.5)*8.0)
            }
        }


        // Without this upload the GPU buffer would not receive the values written to the shadow
        // copy.
        randomMesh.shadow.upload()
    }

    override fun draw() {
        drawer.background(ColorRGBa.PINK)

        drawer.withTarget(main) {
            background(ColorRGBa.BLACK.opacify(0.0))
            pushTransforms()
            fill = ColorRGBa.BLACK.opacify(1.0)
            drawer.perspective(90.0, width.toDouble()/height.toDouble(), 0.1, 300.0)
            drawer.lookAt(Vector3(0.0, 0.0, 9.0), Vector3(0.0, 0.0, 0.0))
            // The angle grows by 30 degrees per second.
            drawer.rotate(seconds*30.0)
            drawer.vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)
            popTransforms()

        }

        for (i in -5..5) {
            // Offsets run from (-200, -50) at i = -5 to (200, 50) at i = 5, so the eleven copies
            // overlap along a diagonal.
            drawer.image(main.colorBuffer(0), i*40.0, i*10.0)
        }

    }


}

fun main(args: Array<String>) {
    Application.run(Sketch005(), Configuration().apply {
        width = 1280
        height = 720
    })
}
