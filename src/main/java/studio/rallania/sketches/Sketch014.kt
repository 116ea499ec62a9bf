/*
 * Renders a 3D scene into a gbuffer and builds the final image from it with a chain of
 * screen-space filters each frame. setup allocates the gbuffer, a large background plane, a cloud
 * of 1000 random double-sided triangles and the intermediate buffers. draw first writes colour,
 * view-space position and normal into the gbuffer. It then runs ambient occlusion, an occlusion
 * blur, reflections, circle-of-confusion and hexagonal depth of field, delinearizes the result and
 * shows it. The projection captured while drawing into the gbuffer is reused by the filters, so it
 * has to be set before they run.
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
import org.openrndr.filter.color.delinearize
import org.openrndr.filter.screenspace.CocBlur
import org.openrndr.filter.screenspace.HexDof
import org.openrndr.filter.screenspace.OcclusionBlur
import org.openrndr.filter.screenspace.PositionToCoc
import org.openrndr.filter.screenspace.Ssao
import org.openrndr.filter.screenspace.Sslr
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.transforms.scale
import org.openrndr.math.transforms.transform
import org.openrndr.math.transforms.translate

/**
 * Opens a 1280×720 window; setup and draw read these sizes back through width and height.
 */
fun main(args: Array<String>) {

    val configuration = Configuration()
    configuration.width = 1280
    configuration.height = 720

    Application.run(Sketch014(), configuration)

}

class Sketch014: Program() {
    /**
     * Attachment order albedo, position, normal matters, because the filters below also address
     * them as colorBuffer(0), (1) and (2).
     */
    lateinit var gbuffer: RenderTarget
    lateinit var ssao: Ssao
    lateinit var sslr: Sslr
    lateinit var occlusionBlur: OcclusionBlur
    lateinit var occlusion: ColorBuffer
    /**
     * Full-size output of the reflection pass, later overwritten with the summed image that feeds
     * the depth-of-field stage.
     */
    lateinit var reflection: ColorBuffer
    /**
     * Full-size blurred occlusion, reused in place to hold albedo multiplied by occlusion.
     */
    lateinit var occlusion2x: ColorBuffer

    lateinit var hexDof: HexDof
    lateinit var positionToCoc: PositionToCoc
    lateinit var cocBlur: CocBlur

    lateinit var randomMesh: VertexBuffer

    /**
     * Output of PositionToCoc from the summed image and positions, stored as 32-bit float;
     * cocBlurred, its blurred copy, uses 16-bit float.
     */
    lateinit var coc: ColorBuffer
    lateinit var cocBlurred: ColorBuffer
    lateinit var dof:ColorBuffer

    lateinit var plane: VertexBuffer

    override fun setup() {
        ssao = Ssao()
        sslr = Sslr()
        occlusionBlur = OcclusionBlur()
        hexDof = HexDof()
        positionToCoc = PositionToCoc()
        cocBlur = CocBlur()

        gbuffer = renderTarget(width, height) {
            colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT32)
            colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT32)
            colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
            depthBuffer()
        }

        coc = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT32)
        cocBlurred = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT16)
        dof = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT32)

        // A 400 by 400 square made of two triangles sharing a and c, at z = -60 behind the mesh
        // cloud, with its normal facing the camera at +z.
        plane = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
        }, 6)

        plane.put {
            val z = -60.0
            val a = Vector3(x = -200.0, y = -200.0, z = z)
            val b = Vector3(x = 200.0, y = -200.0, z = z)
            val c = Vector3(x = 200.0, y = 200.0, z = z)
            val d = Vector3(x = -200.0, y = 200.0, z = z)
            val n = Vector3(0.0, 0.0, 1.0)

            write(a, n, b, n, c, n)
            write(c, n, d, n, a, n)
        }

        // 6 * 1000 vertices hold 1000 loop iterations of two triangles, 6 vertices each.
        randomMesh = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
            color(4)
        }, 6 * 1000)

        // each triangle is written twice: front face, then a slightly offset back face with flipped normal
        randomMesh.shadow.writer().apply {
            // Writing starts at the beginning of the shadow buffer; the data reaches the GPU only
            // through upload() below.
            rewind()
            for (i in 0 until randomMesh.vertexCount/6) {
                // (random - 0.5) spans ±0.5, so anchor a lies within ±4 of the origin on each
                // axis, and b and c within ±2 of a.
                var a = Vector3(Math.random()-0.5, Math.random()-0.5, (Math.random()-0.5)*1.0) * 8.0
                var b = a + Vector3(Math.random()-0.5, Math.random()-0.5, (Math.random()-0.5)*1.0) * 4.0
                var c = a + Vector3(Math.random()-0.5, Math.random()-0.5, (Math.random()-0.5)*1.0) * 4.0
                // About 3% of triangles get 50.0 on vertex a only, against 0.25 elsewhere, so
                // interpolation gives them a bright gradient; values above 1 are kept because the
                // albedo attachment is FLOAT32.
                val intensity = if (Math.random()<0.03) 50.0 else 0.25
                val ca = intensity
                val cb = 0.25
                val cc = 0.25
                // Face normal from the edge directions a→b and a→c, made unit length by the final
                // normalize.
                val n = ((b - a).normalized cross (c - a).normalized).normalized


                write(a)
                write(n)
                write(Vector4(ca, ca, ca, 1.0))
                write(b)
                write(n)
                write(Vector4(cb, cb, cb, 1.0))
                write(c)
                write(n)
                write(Vector4(cc, cc, cc, 1.0))


                // The copy sits 0.02 behind the front face along -n, so the two faces do not share
                // a depth; vertex order is unchanged and only the normal is flipped.
                a -= n * 0.02
                b -= n * 0.02
                c -= n * 0.02
                write(a)
                write(-n)
                write(Vector4(ca, ca, ca, 1.0))
                write(b)
                write(-n)
                write(Vector4(cb, cb, cb, 1.0))
                write(c)
                write(-n)
                write(Vector4(cc, cc, cc, 1.0))
            }
        }
        // Sends the shadow contents written above to the GPU vertex buffer.
        randomMesh.shadow.upload()


        // reflection and occlusion2x match the window, while occlusion is half size on each axis
        // (640×360 here) until the blur brings it back to full size.
        reflection = ColorBuffer.create(width, height)
        occlusion = ColorBuffer.create(width/2, height/2)
        occlusion2x = ColorBuffer.create(width, height)
    }

    override fun draw() {
        drawer.background(ColorRGBa.BLACK)
        drawer.isolatedWithTarget(gbuffer) {
            background(ColorRGBa.BLACK)
            // 90° field of view with near 0.1 and far 100: with the camera at z = 10, the plane at
            // z = -60 is 70 units away and still inside the far plane.
            perspective(90.0, width*1.0/height, 0.1, 100.0)
            lookAt(Vector3(0.0, 0.0, 10.0), Vector3.ZERO)
            // Taken before the view is rotated; the sslr matrix built after the gbuffer pass is
            // derived from this same projection.
            ssao.projection = projection
            depthWrite = true
            depthTestPass = DepthTestPass.LESS_OR_EQUAL

            fill = ColorRGBa(1.0, 0.0, 0.0).shade(0.25)


            // Writes view-space position and normal to the attachments mapped by output(); the
            // plane's albedo is the dark red fill.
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

            // Rotates the view only for what is drawn after this point, by angles that grow with
            // seconds (factor 10 about X, 15 about Y), so the plane stays still while the mesh
            // turns.
            view = view * transform {
                rotate(seconds*10.0, Vector3.UNIT_X)
                rotate(seconds*15.0, Vector3.UNIT_Y)
            }
            // Same position and normal outputs, but albedo comes from the per-vertex colour,
            // clamped at zero and made opaque.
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




        // The final image draw replaces the screen contents instead of blending with them.
        drawer.drawStyle.blendMode = BlendMode.REPLACE
        ssao.colors = gbuffer.colorBufferIndex("albedo")
        ssao.positions = gbuffer.colorBufferIndex("position")
        ssao.normals = gbuffer.colorBufferIndex("normal")
        sslr.colors = gbuffer.colorBufferIndex("albedo")
        sslr.positions = gbuffer.colorBufferIndex("position")
        sslr.normals = gbuffer.colorBufferIndex("normal")
        // Position and normal (attachments 1 and 2) use nearest minification, so a sample returns
        // one stored texel rather than a mix of neighbours.
        gbuffer.colorBuffer(1).filterMin = MinifyingFilter.NEAREST
        gbuffer.colorBuffer(2).filterMin = MinifyingFilter.NEAREST

        ssao.radius = 8.0
        // Reads all three attachments and writes into the half-size occlusion buffer.
        ssao.apply(gbuffer.colorBuffers.toTypedArray(), occlusion)

        // Blurs occlusion into the full-size buffer; the blur also receives the position and
        // normal attachments.
        occlusionBlur.apply(arrayOf(occlusion, gbuffer.colorBuffer(1), gbuffer.colorBuffer(2)), occlusion2x)
        // Albedo times occlusion overwrites occlusion2x and is the shaded colour used from here
        // on.
        multiply.apply(arrayOf(gbuffer.colorBuffer(0), occlusion2x), occlusion2x)

        // maps projected clip space to pixel coordinates of the gbuffer
        val projection = scale(gbuffer.width / 2.0, gbuffer.height / 2.0, 1.0) * translate(Vector3(1.0, 1.0, 0.0)) *
                ssao.projection

        // The matrix above maps clip x to x + w before the divide, so NDC -1 lands on pixel 0 and
        // +1 on 1280 (times 640) for this gbuffer width.
        sslr.projection = projection
        sslr.apply(arrayOf(occlusion2x, gbuffer.colorBuffer(1), gbuffer.colorBuffer(2)),
                reflection)

        // Adds the reflection twice to the shaded colour, giving reflections double weight, and
        // writes the sum back into reflection.
        add.apply(arrayOf(occlusion2x, reflection, reflection), reflection)


        // DOF stuff
        positionToCoc.apply(arrayOf(reflection, gbuffer.colorBuffer("position")), coc)
        cocBlur.window = 0
        cocBlur.sigma = 1.0
        cocBlur.apply(coc, cocBlurred)


        hexDof.apply(cocBlurred, dof)

        // Converts the linear result to display space in place, with dof as both input and output.
        delinearize.apply(dof, dof)

        drawer.image(dof)
    }
}
