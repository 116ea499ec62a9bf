/*
 * Renders a spinning cloud of random triangles with a depth-of-field blur. setup builds a G-buffer
 * render target, three half-float work buffers, a back plane and the triangle mesh once. Each draw
 * renders albedo, view-space position and normal into the G-buffer, then converts position to
 * circle of confusion, blurs it, and applies the hexagonal depth-of-field filter. Its result is
 * tonemapped and drawn to the screen. The filters and buffers are only created in setup and reused
 * every frame, so setup must run before draw.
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
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.draw.renderTarget
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.filter.color.tonemapUncharted2
import org.openrndr.filter.screenspace.CocBlur
import org.openrndr.filter.screenspace.HexDof
import org.openrndr.filter.screenspace.PositionToCoc
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.transforms.transform

/**
 * setup sizes the G-buffer and all work buffers from width and height, so changing these values
 * resizes them too.
 */
fun main(args: Array<String>) {

    val configuration = Configuration()
    configuration.width = 1280
    configuration.height = 720

    Application.run(Sketch013(), configuration)

}

class Sketch013 : Program() {
    lateinit var gbuffer: RenderTarget;
    lateinit var hexDof: HexDof
    lateinit var positionToCoc: PositionToCoc
    lateinit var cocBlur: CocBlur
    lateinit var randomMesh: VertexBuffer
    lateinit var coc: ColorBuffer
    lateinit var cocBlurred: ColorBuffer
    lateinit var dof: ColorBuffer
    lateinit var plane: VertexBuffer
    override fun setup() {
        hexDof = HexDof()
        positionToCoc = PositionToCoc()
        cocBlur = CocBlur()

        // Attachment order matters: albedo is index 0, which positionToCoc later reads through
        // colorBuffer(0).
        gbuffer = renderTarget(width, height) {
            colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
            depthBuffer()
        }
        coc = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT16)
        cocBlurred = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT16)
        dof = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT16)

        // Six vertices make two triangles, a 200 by 200 quad at z = -100 with its normal along +z.
        plane = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
        }, 6)

        plane.put {
            val a = Vector3(-100.0, -100.0, -100.0)
            val b = Vector3(100.0, -100.0, -100.0)
            val c = Vector3(100.0, 100.0, -100.0)
            val d = Vector3(-100.0, 100.0, -100.0)
            val n = Vector3(0.0, 0.0, 1.0)
            write(a, n, b, n, c, n)
            write(c, n, d, n, a, n)
        }

        // 6000 vertices hold 1000 triangles: each loop iteration writes one triangle twice, three
        // vertices per side.
        randomMesh = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
            color(4)
        }, 6000)

        var w = randomMesh.shadow.writer()
        w.rewind()
        // The writes must follow the vertex format order (position, normal, color) for every
        // vertex, or the interleaved data is misread.
        for (x in 0 until randomMesh.vertexCount / 6) {
            val weirdness = 1.0
            // Each random term is in ±0.5, so a lies within ±4 on each axis, and b and c within
            // ±1.5 of a.
            var a = Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * weirdness) * 8.0
            var b = a + Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * weirdness) * 3.0
            var c = a + Vector3(Math.random() - 0.5, Math.random() - 0.5, (Math.random() - 0.5) * weirdness) * 3.0
            // c0 is usually below 1, but about 4% of triangles get up to 20. The half-float
            // buffers keep such values until tonemapping. c1 and c2 are always 0, so only corner a
            // carries color.
            val c0 = Math.random() * (if (Math.random() < 0.04) 20.0 else 1.0)
            val c1 = Math.random() * 0.0
            val c2 = Math.random() * 0.0
            var n = (b - a).normalized.cross((c - a).normalized).normalized

            w.write(a)
            w.write(n)
            w.write(Vector4(c0, c0, c0, 1.0))
            w.write(b)
            w.write(n)
            w.write(Vector4(c1, c1, c1, 1.0))
            w.write(c)
            w.write(n)
            w.write(Vector4(c2, c2, c2, 1.0))
            // --  double sided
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
        // The writes above only fill the CPU-side shadow; upload sends them to the GPU buffer.
        randomMesh.shadow.upload()

    }

    override fun draw() {
        drawer.background(ColorRGBa.BLACK)
        drawer.isolatedWithTarget(gbuffer) {
            background(ColorRGBa.BLACK)

            perspective(90.0, width * 1.0 / height, 0.1, 100.0)
            lookAt(Vector3(0.0, 0.0, 10.0), Vector3.ZERO)
            depthWrite = true
            depthTestPass = DepthTestPass.LESS_OR_EQUAL
            // -- clear the background
            fill = ColorRGBa.BLACK
            // The plane is drawn black but still writes position and normal, so the background
            // gets values in those attachments.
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

            // This rotation is applied after the plane is drawn, so only the mesh spins, at 10 and
            // 15 degrees per second.
            view *= transform {
                rotate(seconds * 10.0, Vector3.UNIT_X)
                rotate(seconds * 15.0, Vector3.UNIT_Y)
            }

            // Color is scaled by the view-space normal z, gets a faint blue term from normal y,
            // and is clamped at zero.
            shadeStyle = shadeStyle {
                fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    x_fill.rgb = v_color.rgb;
                    x_fill.rgb *= view.normal.z;
                   x_fill.rgb += normalize(view.normal).y * vec3(0.0,0.0,1.0)*0.05;
                   x_fill.rgb = max(vec3(0.0), x_fill.rgb);
                    x_fill.a = 1.0;
                """
                output("position", gbuffer.colorBufferIndex("position"))
                output("normal", gbuffer.colorBufferIndex("normal"))
            }
            vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)

            // The mesh is drawn a second time, shifted 20 units along z.
            drawer.translate(0.0, 0.0, 20.0)
            vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)
        }



        // The albedo and position attachments go in, and coc receives the circle-of-confusion
        // result.
        positionToCoc.apply(arrayOf(gbuffer.colorBuffer(0), gbuffer.colorBuffer("position")), coc)
        cocBlur.window = 10
        cocBlur.sigma = 1.0
        cocBlur.apply(coc, cocBlurred)
        hexDof.apply(cocBlurred, dof)

        drawer.drawStyle.blendMode = BlendMode.REPLACE
        // Tonemapping runs in place on dof, mapping its high-range values down for display.
        tonemapUncharted2.apply(dof, dof)
        drawer.image(dof)
    }
}
