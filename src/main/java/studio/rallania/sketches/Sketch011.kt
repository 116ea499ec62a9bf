/*
 * Renders a tumbling cloud of thin double-sided triangles in front of a large back plane into a
 * three-attachment G-buffer, then shades it with screen-space ambient occlusion. setup builds the
 * render target, the filters, the static plane and the random mesh once. Each draw writes albedo,
 * view-space position and normal, then runs SSAO at half resolution and blurs it to full size. It
 * then dithers the result, multiplies it with the albedo and draws the image. The filter stages
 * pass results through the shared G-buffer and occlusion buffers, so they must run in this order.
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
import org.openrndr.filter.blend.multiply
import org.openrndr.filter.dither.ADither
import org.openrndr.filter.screenspace.OcclusionBlur
import org.openrndr.filter.screenspace.Ssao
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.transforms.transform

fun main(args: Array<String>) {
    Application.run(Sketch011(), Configuration().apply {
        width = 1280
        height = 720
    })
}

class Sketch011 : Program() {
    lateinit var ssao: Ssao
    lateinit var occlusionBlur: OcclusionBlur
    /**
     * Attachment order fixes the indices as albedo 0, position 1, normal 2; draw relies on this
     * when it reads colorBuffer(1) and colorBuffer(2).
     */
    lateinit var gbuffer: RenderTarget
    /**
     * Half the window in each dimension, 640x360 at 1280x720. occlusion2x is full size and
     * receives the blurred, dithered and multiplied results in turn.
     */
    lateinit var occlusion: ColorBuffer
    lateinit var occlusion2x: ColorBuffer

    lateinit var randomMesh: VertexBuffer
    lateinit var plane: VertexBuffer
    lateinit var adither: ADither

    override fun setup() {
        ssao = Ssao()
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
        // Triangles a-b-c and c-d-a form a 200x200 square at z = -10 facing +z. Each write takes
        // position, normal pairs in vertex-format order.
        plane.put {
            val z = -10.0
            val a = Vector3(-100.0, -100.0, z)
            val b = Vector3(100.0, -100.0, z)
            val c = Vector3(100.0, 100.0, z)
            val d = Vector3(-100.0, 100.0, z)
            val n = Vector3(0.0, 0.0, 1.0)
            write(a, n, b, n, c, n)
            write(c, n, d, n, a, n)
        }

        randomMesh = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
            color(4)
        }, 6000)
        val w = randomMesh.shadow.writer()
        w.rewind()
        // The 6000 vertices give 1000 iterations, each writing 6 vertices: a front triangle and
        // its back copy. a lies in [-4, 4) per axis, and b and c lie within 1 unit of it per axis,
        // so the triangles stay small.
        for (i in 0 until randomMesh.vertexCount / 6) {
            var a = Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * 1.0)*8.0
            var b = a + Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * 1.0)*2.0
            var c = a + Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * 1.0)*2.0

            // The face normal is the cross product of edges a-b and a-c, so its direction follows
            // the winding a, b, c.
            var n = (b - a).normalized.cross((c - a).normalized).normalized

            val c0 = 0.8
            val c1 = 0.8
            val c2 = 0.8

            // Each vertex is written as position, normal, colour to match the format. A missing or
            // extra write would shift every later vertex.
            w.write(a)
            w.write(n)
            w.write(Vector4(c0, c0, c0, 1.0))

            w.write(b)
            w.write(n)

            w.write(Vector4(c1, c1, c1, 1.0))
            w.write(c)
            w.write(n)
            w.write(Vector4(c2, c2, c2, 1.0))

            // back face: shifted slightly along the normal, with the normal flipped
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
        occlusion = ColorBuffer.create(width / 2, height / 2)
        occlusion2x = ColorBuffer.create(width, height)
    }

    override fun draw() {
        drawer.background(ColorRGBa.PINK)
        // Everything in this block goes to gbuffer. The default colour output becomes albedo, and
        // the shade style adds the position and normal outputs by attachment index.
        drawer.isolatedWithTarget(gbuffer) {
            background(ColorRGBa.TRANSPARENT)
            perspective(90.0, width * 1.0 / height, 0.1, 100.0)
            lookAt(Vector3(0.0, 0.0, 10.0), Vector3.ZERO)

            // SSAO is given the same projection used to render the G-buffer.
            ssao.projection = projection

            depthWrite = true
            depthTestPass = DepthTestPass.LESS_OR_EQUAL
            // The plane's albedo is written with zero alpha, while the shade style still writes
            // its position and normal.
            fill = ColorRGBa.TRANSPARENT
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

            // The rotation is applied after the plane is drawn, so only the mesh tumbles: 10
            // degrees per second around X and 15 around Y.
            view = view * transform {
                rotate(seconds * 10.0, Vector3.UNIT_X)
                rotate(seconds * 15.0, Vector3.UNIT_Y)
            }

            // The mesh albedo is the vertex grey scaled by the view-space normal's z, so faces
            // turned toward the camera are brightest. A blue tint of a tenth of the normal's y is
            // added on top.
            shadeStyle = shadeStyle {
                fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    x_fill.rgb = v_color.rgb;
                    x_fill.rgb *= view.normal.z;
                    x_fill.rgb += view.normal.y * vec3(0.0,0.0,1.0)*0.1;
                    x_fill.a = 1.0;
                """
                output("position", gbuffer.colorBufferIndex("position"))
                output("normal", gbuffer.colorBufferIndex("normal"))
            }

            vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)
        }

        ssao.colors = gbuffer.colorBufferIndex("albedo")
        ssao.positions = gbuffer.colorBufferIndex("position")
        ssao.normals = gbuffer.colorBufferIndex("normal")
        // Position and normal (indices 1 and 2) use nearest filtering when minified, so reads take
        // single texels instead of averaging neighbouring values.
        gbuffer.colorBuffer(1).filterMin = MinifyingFilter.NEAREST
        gbuffer.colorBuffer(2).filterMin = MinifyingFilter.NEAREST
        // SSAO reads all three attachments and writes the half-size occlusion. The blur then takes
        // it together with the position and normal buffers and writes the full-size occlusion2x.
        ssao.apply(gbuffer.colorBuffers.toTypedArray(), occlusion)
        occlusionBlur.apply(arrayOf(occlusion, gbuffer.colorBuffer(1), gbuffer.colorBuffer(2)), occlusion2x)
        // Dithers occlusion2x in place with one level. The multiply then overwrites it with albedo
        // times occlusion, and that is the image drawn.
        adither.levels = 1
        adither.apply(occlusion2x, occlusion2x)
        multiply.apply(arrayOf(gbuffer.colorBuffer(0), occlusion2x), occlusion2x)

        drawer.image(occlusion2x)

    }
}
