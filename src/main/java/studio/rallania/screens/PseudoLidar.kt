/*
 * Renders a point cloud by drawing one small camera-facing disc per instance at a 3D position read
 * from a float texture. The constructor builds a unit quad once. Each draw call then installs a
 * shade style that turns the instance index into a texture coordinate and moves the quad to that
 * point. The call is wrapped in push and pop style, so its depth and shade settings do not outlast
 * the call.
 */
package studio.rallania.screens

import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.Drawer
import org.openrndr.draw.ShadeStyle
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.VertexFormat
import org.openrndr.math.Vector3

// draws one instanced quad per texel of a position buffer
class PseudoLidar {

    val quad: VertexBuffer

    init {
        val format = VertexFormat().apply {
            position(3)
        }

        // The six vertices form two triangles, matching the TRIANGLES primitive used when drawing.
        val buffer = VertexBuffer.createDynamic(format, 6)

        buffer.shadow.writer().apply {
            rewind()
            val a = Vector3(-1.0, -1.0,0.0)
            val b = Vector3(1.0, -1.0,0.0)
            val c = Vector3(1.0, 1.0,0.0)
            val d = Vector3(-1.0, 1.0,0.0)

            write(a)
            write(b)
            write(c)
            // The corner order a,b,c then c,d,a makes two triangles covering -1 to 1 in x and y.
            // The fragment stage reuses these corners as disc coordinates.
            write(c)
            write(d)
            write(a)
        }
        buffer.shadow.upload()

        quad = buffer
    }

    fun draw(drawer: Drawer, positionBuffer: ColorBuffer) {
        drawer.pushStyle()

        drawer.depthTestPass = DepthTestPass.LESS_OR_EQUAL
        drawer.depthWrite = true

        drawer.shadeStyle = ShadeStyle().apply {
            vertexPreamble = """
                    out vec2 v_texCoord0;
                """
            // For instance 57599, x=319 and y=179, so tc/stride is (319/320, 179*16/9/320 ≈
            // 0.994). Because 180*16/9 = 320, the ratio spreads rows over 0 to 1. The view matrix
            // is reset to identity so the point already in view space is not transformed again.
            // The quad is then scaled by 0.04 around that point, which keeps it facing the camera.
            vertexTransform = """
                v_texCoord0 = x_position.xy;

                int x = instance % p_stride;
                int y = instance / p_stride;
                vec2 tc = vec2(x, y*p_ratio);
                vec3 originalPosition = texture(p_position, tc/p_stride).xyz;

                vec3 vp = (x_viewMatrix * vec4(originalPosition, 1.0)).xyz;
                x_viewMatrix = mat4(1.0);

                x_position.xy*=0.04;
                x_position += vp;
            """

            fragmentPreamble = """
                in vec2 v_texCoord0;
                """

            // Inside radius 0.9 the disc is solid red, and between 0.9 and 1 it fades. Where
            // smoothstep drops below 0.001 the fragment is discarded, which leaves a round dot.
            fragmentTransform = """
                float l = length(v_texCoord0);
                float sl = smoothstep(1.0, 0.9, l);
                if (sl < 0.001) discard;
                x_fill = vec4(sl, 0.0, 0.0, 1.0);
                """

            parameter("position", positionBuffer)
            parameter("stride", 320)
            parameter("ratio", 16.0/9.0)
        }

        // There are 57600 instances, one per texel of a 320 by 180 grid, matching the stride and
        // ratio above.
        drawer.vertexBufferInstances(listOf(quad), emptyList(), DrawPrimitive.TRIANGLES, 320*180)

        drawer.popStyle()
    }
}
