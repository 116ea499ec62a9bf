/*
 * Builds the city mesh once, from the map scene in output.json, and draws it into a gbuffer. The
 * slab is extruded first, so its vertices open the buffer and floorVertexCount marks where the
 * buildings begin; draw uses that split to leave the slab out. Each draw turns the current style
 * into shader parameters and writes position, normal and screen-space velocity to the gbuffer.
 */
package studio.rallania.screens

import java.io.File
import java.util.Random
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.Drawer
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexElementType
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.contour
import studio.rallania.modeling.extrudeContour

/**
 * The map's ground slab (objectId 0) and buildings (objectId 1, 2, ...) extruded into one vertex
 * buffer, the slab first, drawn into the gbuffer in the manner of Sign and Traffic.
 */
class City {
    /**
     * The attribute order matches what extrudeContour writes for each vertex: position, normal,
     * objectId, up. Capacity is 600000 vertices.
     */
    private val mesh = vertexBuffer(vertexFormat {
        position(3)
        normal(3)
        attribute("objectId", 1, VertexElementType.FLOAT32)
        attribute("up", 3, VertexElementType.FLOAT32)
    }, 600000)

    /**
     * Vertices of the slab: four open walls of six vertices each, so 24. Buildings start at this
     * offset.
     */
    private var floorVertexCount = 0
    private val vertexCount: Int

    var style = CityStyle(ColorRGBa.WHITE.shade(0.25), 1.0, 0.0)

    init {
        val map = loadMapScene(File("output.json"))
        // put returns the number of vertices the block wrote.
        vertexCount = mesh.put {
            // the slab reaches 200 units past every side of the map bounds
            floorVertexCount = contour {
                // With bounds of 1000x800, the slab spans 1400x1200, is 300 deep and gets objectId
                // 0.
                moveTo(map.bounds.corner - Vector2(200.0, 200.0))
                lineTo(cursor + Vector2(map.bounds.width + 400.0, 0.0))
                lineTo(cursor + Vector2(0.0, map.bounds.height + 400.0))
                lineTo(cursor + Vector2(-(map.bounds.width + 400.0), 0.0))
                lineTo(cursor + Vector2(0.0, -(map.bounds.height + 400.0)))
            }.extrudeContour(300.0, 0.0, this, closed = false)

            // the same seed as Sketch019, so the heights match it, each in [5, 55)
            val random = Random(303808909)
            // Ids start at 1 because the shader treats an objectId below 0.5 as the slab. Heights
            // follow the order of the buildings.
            map.buildings.forEachIndexed { index, it ->
                ShapeContour.fromPoints(it, true).extrudeContour(5.0 + random.nextDouble() * 50.0, index + 1.0, this, closed = true)
            }
        }
    }

    /**
     * A null floorFill leaves the slab out.
     */
    fun draw(drawer: Drawer, gbuffer: RenderTarget, time: Double, previousViewMatrix: Matrix44) {
        // Read once, so every parameter below comes from the same CityStyle.
        val style = style
        drawer.fill = style.fill
        drawer.shadeStyle = shadeStyle {
            parameter("time", time)
            parameter("upIntensity", style.upIntensity)
            parameter("patternIntensity", style.patternIntensity)
            parameter("explode", style.explode)
            parameter("selected", style.selected)
            parameter("floorFill", style.floorFill ?: style.fill)
            parameter("floorUpIntensity", style.floorUpIntensity)
            parameter("previousViewMatrix", previousViewMatrix)

            // previousClip and currentClip carry the vertex's clip position under last frame's
            // view and this frame's view. The fragment code scales their NDC difference by
            // 1280x720 times 0.05, so a shift of 0.02 in x gives a velocity of 1.28.
            vertexPreamble = """
                    out vec4 previousClip;
                    out vec4 currentClip;
                """
            // The last fragment line dims by distance. Nearer than 210 units the divisor stays 1;
            // at view z -300 it is max(1, 30 - 20) = 10.
            fragmentPreamble = """
                    in vec4 previousClip;
                    in vec4 currentClip;
                """
            // explode lifts each building along up by its own amount, the same in both frames
            vertexTransform = """
                    x_position += up * p_explode * 100.0 * (0.5 + 0.5 * cos(objectId * 7.31)) * step(0.5, objectId);
                    previousClip = projectionMatrix * p_previousViewMatrix * vec4(x_position, 1.0);
                    currentClip = projectionMatrix * viewMatrix * vec4(x_position, 1.0);
                """
            // upIntensity lights surfaces facing up, patternIntensity draws storey bands, the
            // selected building glows; the slab takes floorFill and floorUpIntensity.
            fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    o_velocity.xy = (currentClip/currentClip.w - previousClip/previousClip.w).xy*vec2(1280, 720)*0.05;
                    bool floor = v_objectId < 0.5;
                    if (floor) x_fill = p_floorFill;
                    x_fill.rgb += max(0.0, object.normal.z) * (floor ? p_floorUpIntensity : p_upIntensity) * x_fill.rgb;
                    x_fill.rgb *= 1.0 - p_patternIntensity * step(0.5, fract(object.position.z / 3.0 + 0.1 * p_time));
                    if (abs(v_objectId - p_selected) < 0.5) x_fill.rgb += vec3(4.0);
                    x_fill.rgb /= max(1.0, -(view.position.z/10.0)-20.0);
                """
            // These bind the fragment outputs to the gbuffer attachments of the same names, which
            // PostProcessor reads.
            output("position", gbuffer.colorBufferIndex("position"))
            output("normal", gbuffer.colorBufferIndex("normal"))
            output("velocity", gbuffer.colorBufferIndex("velocity"))
        }
        // Skipping the first floorVertexCount vertices drops the slab and draws only the
        // buildings.
        if (style.floorFill == null) {
            drawer.vertexBuffer(mesh, DrawPrimitive.TRIANGLES, floorVertexCount, vertexCount - floorVertexCount)
        } else {
            drawer.vertexBuffer(mesh, DrawPrimitive.TRIANGLES, 0, vertexCount)
        }
    }
}
