/*
 * Renders a cloud of double-sided random triangles in front of a large plane into a gbuffer, then
 * hands all post-processing to PostProcessor. setup allocates the gbuffer (albedo, position,
 * normal, depth), the result buffer and both meshes. draw fills the gbuffer each frame and stores
 * the gbuffer projection on postProcessor. It then calls apply with the gbuffer and result and
 * draws result to the screen. The projection is assigned inside the gbuffer pass, before apply, on
 * every frame.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.BlendMode
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.colorBuffer
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.draw.renderTarget
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.transforms.transform

import studio.rallania.post.PostProcessor

fun main(args: Array<String>) {

    val configuration = Configuration()
    configuration.width = 1280
    configuration.height = 720

    Application.run(Sketch015(), configuration)

}

class Sketch015 : Program() {

    /**
     * Attachment names must match those looked up with colorBufferIndex in the shade styles.
     */
    lateinit var gbuffer: RenderTarget
    lateinit var result: ColorBuffer
    lateinit var postProcessor: PostProcessor

    override fun setup() {

        result = colorBuffer(width, height)

        // Built with the window size, which matches the gbuffer and result.
        postProcessor = PostProcessor(width, height)

        gbuffer = renderTarget(width, height) {
            colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT32)
            colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT32)
            colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
            depthBuffer()
        }

        // A 400 by 400 square of two triangles at z = -60, with its normal along +z toward the
        // camera.
        plane = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
        }, 6)
        plane.put {
            val a = Vector3(-200.0, -200.0, -60.0)
            val b = Vector3(200.0, -200.0, -60.0)
            val c = Vector3(200.0, 200.0, -60.0)
            val d = Vector3(-200.0, 200.0, -60.0)
            val n = Vector3.UNIT_Z

            write(a, n, b, n, c, n)
            write(c, n, d, n, a, n)
        }

        // 3 * 2000 = 6000 vertices; each repeat below writes 6, so it runs 1000 times.
        randomMesh = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
            color(4)
        }, 3 * 2000)

        val w = randomMesh.shadow.writer()
        w.rewind()
        repeat(randomMesh.vertexCount / 6) {
            // Anchor a lies within ±4 of the origin on each axis, and b and c within ±2 of a.
            var a = Vector3(Math.random()-0.5, Math.random()-0.5, Math.random()-0.5)*8.0
            var b = a + Vector3(Math.random()-0.5, Math.random()-0.5, Math.random()-0.5)*4.0
            var c = a + Vector3(Math.random()-0.5, Math.random()-0.5, Math.random()-0.5)*4.0


            // About 3% of triangles get 50.0 on their first vertex only; the gbuffer's FLOAT32
            // albedo keeps values above 1.
            val c1 = if(Math.random() < 0.03) {
                50.0
            } else
                0.25
            val c2 = 0.25

            val c3 = 0.25

            val n = (b-a).normalized.cross((c-a).normalized).normalized
            w.write(a)
            w.write(n)
            w.write(Vector4(c1,c1,c1,1.0))

            w.write(b)
            w.write(n)
            w.write(Vector4(c2,c2,c2,1.0))

            w.write(c)
            w.write(n)
            w.write(Vector4(c3,c3,c3,1.0))

            // The back face sits 0.02 behind the front one, with the same vertex order and the
            // normal negated.
            a -= n*0.02
            b -= n*0.02
            c -= n*0.02
            val n2 = n*-1.0

            w.write(a)
            w.write(n2)
            w.write(Vector4(c1,c1,c1,1.0))

            w.write(b)
            w.write(n2)
            w.write(Vector4(c2,c2,c2,1.0))

            w.write(c)
            w.write(n2)
            w.write(Vector4(c3,c3,c3,1.0))
        }
        // Sends the written shadow contents to the GPU vertex buffer.
        randomMesh.shadow.upload()

    }

   

    lateinit var randomMesh: VertexBuffer

    lateinit var plane: VertexBuffer

    override fun draw() {
        drawer.background(ColorRGBa.BLACK)

        drawer.isolatedWithTarget(gbuffer) {

            background(ColorRGBa.BLACK)

            perspective(90.0, 1.0*width/height, 0.1, 100.0)
            lookAt(Vector3(0.0, 0.0, 10.0), Vector3.ZERO)

            // Taken after perspective and before the view rotation, so postProcessor sees the
            // projection used for this gbuffer.
            postProcessor.projection = drawer.projection
            depthWrite = true
            depthTestPass = DepthTestPass.LESS_OR_EQUAL
            fill = ColorRGBa(1.0, 0.0, 0.0, 0.0).shade(0.25)
            shadeStyle = shadeStyle {
                fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                """
                output("position", gbuffer.colorBufferIndex("position"))
                output("normal", gbuffer.colorBufferIndex("normal"))
            }
            vertexBuffer(plane, DrawPrimitive.TRIANGLES)
            // Rotation applies only to draws after this point, so the plane stays fixed while the
            // mesh turns with seconds.
            view *= transform {
                rotate(seconds * 10.0, Vector3.UNIT_X)
                rotate(seconds * 15.0, Vector3.UNIT_Y)
            }
            // View-space z is negative in front of the camera, so dividing by -z dims colour with
            // distance: a fragment 10 units away keeps a tenth, turning 50.0 into 5.0.
            shadeStyle = shadeStyle {
                fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    x_fill.rgb = v_color.rgb;
                    //x_fill.rgb *= view.normal.z;
                   //x_fill.rgb += normalize(view.normal).y * vec3(0.0,0.0,1.0)*0.05;
                   x_fill.rgb = max(vec3(0.0), x_fill.rgb);
                   x_fill.rgb /= -view.position.z;
                    x_fill.a = 1.0;
                """
                output("position", gbuffer.colorBufferIndex("position"))
                output("normal", gbuffer.colorBufferIndex("normal"))
            }
            vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)
        // The second draw places another copy of the cloud 20 units away along z.
        drawer.translate(0.0, 0.0, 20.0)
        vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)
        }

        // The result image replaces the screen contents instead of blending with them.
        drawer.drawStyle.blendMode = BlendMode.REPLACE
        postProcessor.apply(gbuffer, result)
        drawer.image(result)

    }
}
