/*
 * Extends the G-buffer and ambient-occlusion pipeline with screen-space reflections. setup creates
 * the filters, a three-attachment render target, a static back plane and a mesh of 1000
 * double-sided random triangles with a grey level per corner. Each draw renders albedo, view-space
 * position and normal, then computes and blurs occlusion and multiplies it into the albedo. It
 * then traces reflections from that shaded image and adds them before drawing. The stages pass
 * results through shared buffers, so their order matters.
 */
package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.MinifyingFilter
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.draw.renderTarget
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.filter.blend.add
import org.openrndr.filter.blend.multiply
import org.openrndr.filter.dither.ADither
import org.openrndr.filter.screenspace.OcclusionBlur
import org.openrndr.filter.screenspace.Ssao
import org.openrndr.filter.screenspace.Sslr
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.transforms.scale
import org.openrndr.math.transforms.transform
import org.openrndr.math.transforms.translate

fun main(args: Array<String>) {
    Application.run(Sketch012(), Configuration().apply {
        width = 1280
        height = 720
    })
}

class Sketch012 : Program() {

    lateinit var ssao : Ssao
    lateinit var sslr : Sslr
    lateinit var occlusionBlur : OcclusionBlur
    /**
     * Attachments follow declaration order: albedo 0, position 1, normal 2. The numeric indices
     * used in draw depend on this.
     */
    lateinit var gbuffer : RenderTarget
    /**
     * Half-size occlusion target; reflection and occlusion2x are full window size.
     */
    lateinit var occlusion : ColorBuffer
    lateinit var reflection : ColorBuffer
    lateinit var occlusion2x : ColorBuffer

    lateinit var randomMesh : VertexBuffer
    lateinit var plane :  VertexBuffer
    lateinit var adither : ADither

    override fun setup() {
        ssao = Ssao()
        sslr = Sslr()
        occlusionBlur = OcclusionBlur()
        adither = ADither()


        gbuffer = renderTarget(width, height) {
            colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
            depthBuffer()
        }

        plane = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
        }, 6)

        // Two triangles make a 200-unit square at z = -10 with normal +z, written as position,
        // normal pairs.
        plane.put {
            val z = -10.0
            val a = Vector3(-100.0, -100.0, z)
            val b = Vector3(+100.0, -100.0, z)
            val c = Vector3(+100.0, +100.0, z)
            val d = Vector3(-100.0, +100.0, z)

            val n = Vector3(0.0,0.0,1.0)
            write(a,n,b,n,c,n)
            write(c,n,d,n,a,n)
        }



        randomMesh = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
            color(4)
        }, 6000)

        val w = randomMesh.shadow.writer()
        w.rewind()
        // Each of the 1000 iterations writes 6 vertices. a lies in [-4, 4) per axis, and b and c
        // lie within 1.5 units of a per axis.
        for (i in 0.until(randomMesh.vertexCount / 6)) {
            var a = Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * 1.0) * 8.0
            var b = a + Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * 1.0) * 3.0
            var c = a + Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * 1.0) * 3.0

            // Each corner gets its own random grey, shared by the front and back copies, so each
            // face shades as a gradient between its corners.
            val c0 = Math.random()
            val c1 = Math.random()
            val c2 = Math.random()
            var n = (b - a).normalized.cross((c - a).normalized).normalized
            // Each vertex is written as position, normal, colour to match the vertex format.
            w.write(a)
            w.write(n)
            w.write(Vector4(c0, c0, c0, 1.0))
            w.write(b)
            w.write(n)
            w.write(Vector4(c1, c1, c1, 1.0))
            w.write(c)
            w.write(n)
            w.write(Vector4(c2, c2, c2, 1.0))
            // back face: slightly offset along the normal, with the normal flipped
            a -= n * 0.02
            b -= n * 0.02
            c -= n * 0.02
            n *= -1.0
            w.write(a)
            w.write(n)
            w.write(Vector4(c0, c0, c0, 1.0))
            w.write(b)
            w.write(n)
            w.write(Vector4(c1, c1, c1, 1.0))
            w.write(c)
            w.write(n)
            w.write(Vector4(c2, c2, c2, 1.0))
        }
        randomMesh.shadow.upload()

        reflection = ColorBuffer.create(width, height)
        occlusion = ColorBuffer.create(width/2, height/2)
        occlusion2x =  ColorBuffer.create(width, height)

    }



    override fun draw() {
        drawer.background(ColorRGBa.PINK)
        drawer.isolatedWithTarget(gbuffer) {

            background(ColorRGBa.TRANSPARENT)
            perspective(90.0, width * 1.0 / height, 0.1, 100.0)
            lookAt(Vector3(0.0,0.0,10.0), Vector3.ZERO)
            // SSAO keeps this perspective projection, which is reused below to build the SSLR
            // projection.
            ssao.projection = projection

            depthWrite = true
            depthTestPass = DepthTestPass.LESS_OR_EQUAL

            // The plane gets a pink albedo; the mesh's shade style later replaces x_fill with its
            // own colour.
            fill = ColorRGBa.PINK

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

            // Post-multiplying the view after the plane is drawn rotates only the mesh: 10 degrees
            // per second around X and 15 around Y.
            view *= transform {
                rotate(seconds * 10.0, Vector3.UNIT_X)
                rotate(seconds * 15.0, Vector3.UNIT_Y)
            }

            // The mesh albedo is the vertex grey times the view-space normal's z.
            shadeStyle = shadeStyle {
                fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    x_fill.rgb = v_color.rgb;
                    x_fill.rgb *= view.normal.z;
                   // x_fill.rgb += view.normal.y * vec3(0.0,0.0,1.0)*0.1;
                    x_fill.a = 1.0;
                """

                output("position", gbuffer.colorBufferIndex("position"))
                output("normal", gbuffer.colorBufferIndex("normal"))
            }

            vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)
        }


        // Both screen-space filters read the same three G-buffer attachments by name.
        ssao.colors = gbuffer.colorBufferIndex("albedo")
        ssao.positions = gbuffer.colorBufferIndex("position")
        ssao.normals = gbuffer.colorBufferIndex("normal")

        sslr.colors = gbuffer.colorBufferIndex("albedo")
        sslr.positions = gbuffer.colorBufferIndex("position")
        sslr.normals = gbuffer.colorBufferIndex("normal")

        gbuffer.colorBuffer(1).filterMin = MinifyingFilter.NEAREST
        gbuffer.colorBuffer(2).filterMin = MinifyingFilter.NEAREST

        ssao.radius = 8.0
        // SSAO with radius 8.0 writes half-size occlusion. The blur brings it back to full size
        // using the position and normal buffers, and multiply folds it into the albedo, leaving
        // the shaded image in occlusion2x.
        ssao.apply(gbuffer.colorBuffers.toTypedArray(), occlusion)

       occlusionBlur.apply(arrayOf(occlusion, gbuffer.colorBuffer(1), gbuffer.colorBuffer(2)), occlusion2x)

        multiply.apply(arrayOf(gbuffer.colorBuffer(0), occlusion2x),occlusion2x)

        // m maps normalised device coordinates to pixels. The translate shifts [-1, 1] to [0, 2],
        // then scaling by half the size gives [0, 1280] by [0, 720] for a 1280x720 target; for
        // example, x = 0 lands at 640.
        val m = scale(gbuffer.width/2.0, gbuffer.height/2.0, 1.0) * translate(Vector3(1.0,1.0,0.0))
        // sslr.projection therefore takes view-space positions straight to G-buffer pixel
        // coordinates.
        sslr.projection = m * ssao.projection
        // Traces reflections from the shaded occlusion2x using positions and normals. The add then
        // combines the shaded image with the reflection buffer into reflection, which is what is
        // drawn.
        sslr.apply(arrayOf(occlusion2x, gbuffer.colorBuffer(1), gbuffer.colorBuffer(2)), reflection)
        add.apply(arrayOf(occlusion2x, reflection, reflection), reflection)

        drawer.image(reflection)

    }

}
