/*
 * Renders a map-based scene into a G-buffer every frame, passes that buffer through a
 * post-processor and draws the result to the screen. setup sizes the buffers to the window, loads
 * a map from output.json, extrudes its bounds and building outlines into one large mesh, builds a
 * small square-based mesh, and routes mouse input to a first-person camera. draw writes albedo,
 * view-space position, normal and a screen-space velocity through two shade styles: one for the
 * map mesh and one for eleven spinning floating meshes. previousViewMatrix carries the view from
 * one frame to the next, so on the first frame velocity is measured against the identity matrix.
 */
package studio.rallania.sketches

import java.io.File
import kotlin.math.cos
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.VertexElementType
import org.openrndr.draw.colorBuffer
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.draw.renderTarget
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.transform
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.contour
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.post.PostProcessor
import studio.rallania.screens.loadMapScene

class Sketch017: Program() {
    lateinit var randomMesh: VertexBuffer
    lateinit var transforms: VertexBuffer
    lateinit var floatingMesh: VertexBuffer
    /**
     * Vertex counts returned by put, later used as the number of vertices to draw from each
     * buffer.
     */
    var floatingVertexCount = 0
    var vertexCount = 0

    lateinit var postProcessor: PostProcessor

    lateinit var result: ColorBuffer
    lateinit var gbuffer: RenderTarget

    val camera = FirstPersonCamera()
    /**
     * View matrix of the last drawn frame, fed to the shader to derive per-fragment motion.
     */
    var previousViewMatrix: Matrix44 = Matrix44.IDENTITY
    override fun setup() {
        result = colorBuffer(width, height)
        gbuffer = renderTarget(width, height) {
            colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("velocity", ColorFormat.RG, ColorType.FLOAT16)
            depthBuffer()
        }
        postProcessor = PostProcessor(width, height)
        val map = loadMapScene(File("output.json"))

        // Holds at most 1000 vertices; the shape is a closed 50 by 50 square centred on the
        // origin, extruded 50 units deep.
        floatingMesh = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
        }, 1000)
        floatingVertexCount = floatingMesh.put {
            extrude(contour {
                moveTo(Vector2(-25.0, -25.0))
                lineTo(cursor + Vector2(50.0, 0.0))
                lineTo(cursor + Vector2(0.0, 50.0))
                lineTo(cursor + Vector2(-50.0, 0.0))
                lineTo(cursor + Vector2(0.0, -50.0))
            }, 50.0, this)
        }

        // Capacity of 600_000 vertices must cover the ground slab plus every building, or put
        // overruns the buffer.
        randomMesh = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
        }, 600_000)
        vertexCount = randomMesh.put {
            extrude(
                contour {
                    moveTo(map.bounds.corner)
                    lineTo(cursor + Vector2(map.bounds.width, 0.0))
                    lineTo(cursor + Vector2(0.0, map.bounds.height))
                    lineTo(cursor + Vector2(-map.bounds.width, 0.0))
                    lineTo(cursor + Vector2(0.0, -map.bounds.height))
                }, 300.0, this, false
            )
            // Each building gets a random height between 5 and 55, so the skyline differs on every
            // run; map is called only to write into the buffer, and its list is discarded.
            map.buildings.map {
                extrude(ShapeContour.fromPoints(it, true), 5.0 + Math.random() * 50.0, this, true)
            }
        }

        // Each element is one 4x4 matrix stored as 16 float32 values.
        transforms = vertexBuffer(vertexFormat {
            attribute("transform", 16, VertexElementType.FLOAT32)
        }, 1000)

        camera.position = Vector3(0.0, 200.0, 100.0)
        camera.update()
        mouse.scrolled.listen {
            camera.mouseScrolled(it)
        }
        mouse.moved.listen {
            camera.mouseMoved(it)
        }
    }

    override fun draw() {
        drawer.isolatedWithTarget(gbuffer) {

            // Rewrites 1000 translations each frame, with instance i placed at z = i * 16, from 0
            // up to 15984.
            transforms.put {
                repeat(1000) {
                    write(transform {
                        translate(Vector3(0.0, 0.0, (it - 0.0) * 16.0))
                    })
                }
            }

            drawer.background(ColorRGBa.PINK)

            // 90 degree field of view, with depth clipped to between 0.1 and 1400 units.
            drawer.perspective(90.0, width * 1.0 / height, 0.1, 1400.0)
            drawer.view = camera.viewMatrix
            drawer.translate(-500.0, -500.0, 0.0)
            // Set after perspective so the post-processor gets this frame's projection.
            postProcessor.projection = drawer.projection
            drawer.fill = ColorRGBa.WHITE.shade(0.25)
            drawer.depthWrite = true
            drawer.depthTestPass = DepthTestPass.LESS_OR_EQUAL
            drawer.shadeStyle = shadeStyle {
                // Projects each vertex with both the previous and the current view, and passes the
                // two clip positions on for the velocity calculation.
                vertexTransform = """
                    previousView = (p_previousViewMatrix * vec4( x_position, 1.0));
                    vec4 pclip = projectionMatrix * previousView;
                    //pclip.xyz /= pclip.w;
                    previousClip = pclip;
                    currentClip = projectionMatrix * viewMatrix * vec4(x_position, 1.0);

                """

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

                // Velocity is the NDC difference scaled to pixels and damped, so an x shift of
                // 0.01 gives 0.01 * 1280 * 0.05 = 0.64. The last line darkens with distance: at
                // view z = -300 the divisor is 30 - 20 = 10, and nearer than 210 units it stays 1.
                fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    o_velocity.xy = (currentClip/currentClip.w - previousClip/previousClip.w).xy*vec2(1280, 720)*0.05;
                    x_fill.rgb += (object.normal.z) * vec3(1.0, 1.05, 1.1) * (0.5+0.5*cos(object.position.x*0.01+0.01*object.position.y));
                    x_fill.rgb /= max(1.0, -(view.position.z/10.0)-20.0);
                    """
                output("position", gbuffer.colorBufferIndex("position"))
                output("normal", gbuffer.colorBufferIndex("normal"))
                output("velocity", gbuffer.colorBufferIndex("velocity"))
                // Must capture the old matrix before the next line replaces it; swapping the two
                // lines would make both views equal and the map's velocity zero.
                parameter("previousViewMatrix", previousViewMatrix)
            }
            previousViewMatrix = drawer.view


            drawer.vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES, 0, vertexCount)

            // The receiver here is the drawer, so this sets the floating meshes' fill to black.
            fill = ColorRGBa.BLACK
            drawer.shadeStyle = shadeStyle {
                fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    o_velocity.xy = vec2(0.0, 2.0);
                   // x_fill.rgb += (object.normal.z) * vec3(1.0, 1.05, 2.1);
                    x_fill.rgb /= max(1.0, -(view.position.z/10.0)-20.0);
                    """
                output("position", gbuffer.colorBufferIndex("position"))
                output("normal", gbuffer.colorBufferIndex("normal"))
                output("velocity", gbuffer.colorBufferIndex("velocity"))
            }
            for (i in -5..5) {
                // Push and pop keep each floating mesh's transforms from stacking onto the next
                // one.
                drawer.pushTransforms()
                // Places floating mesh i at x = 500 + 120i, from -100 to 1100, bobbing 30 units
                // around z = 60 and spinning 30 degrees per second; the -25 is half the extrusion
                // depth.
                drawer.translate(500.0 + i * 120.0, 800.0, 60.0 + cos(i + seconds) * 30.0)
                drawer.rotate(Vector3.UNIT_Z, seconds * 30.0)
                drawer.rotate(Vector3.UNIT_X, 45.0)
                drawer.rotate(Vector3.UNIT_Y, 45.0)
                drawer.translate(0.0, 0.0, -25.0)
                drawer.vertexBuffer(floatingMesh, DrawPrimitive.TRIANGLES, 0, floatingVertexCount)
                drawer.popTransforms()
            }

        }
        // Runs after the render target is released, reading the finished G-buffer into result
        // before it is drawn.
        postProcessor.apply(gbuffer, result)
        drawer.image(result)
    }
}
