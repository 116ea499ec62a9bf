/*
 * Loads an SVG, extrudes each of its shapes into one vertex buffer, and draws that mesh into a
 * geometry buffer at a fixed placement. Each draw writes the view-space position and normal. It
 * also writes a screen-space velocity found by comparing the current view with the previous
 * frame's view matrix. The caller therefore has to pass that matrix and a render target with
 * position, normal and velocity attachments.
 */
package studio.rallania.screens

import java.io.File
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.Drawer
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.VertexElementType
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.transform
import org.openrndr.svg.loadSVG
import studio.rallania.modeling.extrudeContour

class Sign {
    /**
     * The buffer holds 154384 vertices. Each vertex carries a position, a normal, a per-shape
     * objectId and an up vector, all read by the vertex shader.
     */
    val text = vertexBuffer(vertexFormat {
        position(3)
        normal(3)
        attribute("objectId", 1, VertexElementType.FLOAT32)
        attribute("up", 3, VertexElementType.FLOAT32)
    }, 154384)

    /**
     * Stores the vertex count returned by put, so only the filled part of the buffer is known.
     */
    val textVertices: Int

    init {
        // The path is resolved against the working directory. Each shape is passed to
        // extrudeContour with 10.0 and its index as a Double, writing into this buffer.
        val s = loadSVG(File("data/sign-2.svg").readText())
        textVertices = text.put {
            s.findShapes().forEachIndexed { idx, shape ->
                extrudeContour(shape.shape.outline, 10.0, idx * 1.0, this, true)
            }
        }
    }

    fun draw(drawer: Drawer, gbuffer: RenderTarget, time: Double, previousViewMatrix: Matrix44) {
        // Channel values above 1 make an HDR fill, which the fragment stage later dims with
        // distance.
        drawer.fill = ColorRGBa(10.0, 1.0, 1.0)

        // Builder calls compose left to right, so vertices are rotated about X, then about Z, then
        // scaled by 0.075 and finally translated.
        val positionTransform = transform {
            translate(507.5, 476.5, 90.0)

            scale(0.075)
            rotate(70.0, Vector3.UNIT_Z)
            rotate(270.0, Vector3.UNIT_X)
        }
        drawer.shadeStyle = shadeStyle {
            parameter("time", time)

            vertexPreamble = """
                    out vec4 previousView;
                    out vec4 previousClip;
                    out vec4 currentClip;
                """

            fragmentPreamble = """
                    in vec4 previousView;
                    in vec4 previousClip;
                    in vec4 currentClip;
                """

            // Every displacement term is multiplied by 0.0, so oldPosition equals x_position and
            // the mesh stays undeformed. Both clip positions therefore start from the same point,
            // one seen through the previous view matrix and one through the current view.
            vertexTransform = """
                    vec3 oldPosition = x_position +  (0.5+0.5*cos(objectId +.1*p_time-0.1/30.0)) * up * 40.0 * 0.0;
                    oldPosition += (0.5 + 0.5 * cos(objectId *0.4 + p_time)) * normal*10.0 * 0.0;
                    x_position +=(cos(objectId + 0.1*p_time)*0.5+0.5) * up * 40.0 * 0.0;
                    x_position +=  (0.5 + 0.5 * cos(objectId *0.4 + p_time)) * normal*10.0 * 0.0;
                    previousView = (p_previousViewMatrix * vec4( oldPosition, 1.0));
                    vec4 pclip = projectionMatrix * previousView;
                    //pclip.xyz /= pclip.w;
                    previousClip = pclip;
                    //x_position += x_normal*(cos(x_position.x+x_position.y+p_time)*10.0+10.0);
                    currentClip = projectionMatrix * viewMatrix * vec4(x_position, 1.0);
                """

            // Velocity is the NDC difference scaled to a 1280 by 720 frame and then by 0.05, so an
            // x shift of 0.01 gives 0.64. The fill is divided by max(1, -z/10 - 20). At view depth
            // -300 it is a tenth as bright, and anything nearer than -210 is left unchanged.
            fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    o_velocity.xy = (currentClip/currentClip.w - previousClip/previousClip.w).xy*vec2(1280, 720)*0.05;
                    //x_fill.rgb += (object.normal.z) * vec3(1.0, 1.05, 1.1) * (0.5+0.5*cos(object.position.x*0.01+0.01*object.position.y));
                    //x_fill.rgb *= (sin(object.position.z*4.0)*0.5+0.5);
                    //x_fill.rgb *= cos(v_objectId+object.position.z*4.0)*0.5+0.5;
                    x_fill.rgb /= max(1.0, -(view.position.z/10.0)-20.0);
                    //x_fill.rgb += vec3(0.1);
                    """

            // Shader outputs bind by name to the target's attachment indices, so the target must
            // provide all three.
            output("position", gbuffer.colorBufferIndex("position"))
            output("normal", gbuffer.colorBufferIndex("normal"))
            output("velocity", gbuffer.colorBufferIndex("velocity"))

            // Includes positionTransform, so the previous frame places the mesh just as the view
            // push below does for the current frame.
            parameter("previousViewMatrix", previousViewMatrix * positionTransform)
        }
        // Multiplying the view by the transform lets currentClip include the placement, and
        // popView then restores the caller's view.
        drawer.pushView()
        drawer.view *= positionTransform
        drawer.vertexBuffer(text, DrawPrimitive.TRIANGLES)
        drawer.popView()
    }

}
