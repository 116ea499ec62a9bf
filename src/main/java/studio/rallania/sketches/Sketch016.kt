/*
 * Draws 1000 instanced copies of an extruded outline in one call. Setup builds the mesh once
 * through extrude and sizes the per-instance buffer, and draw rewrites one 4x4 matrix per copy
 * every frame. The shade style multiplies each instance's matrix into the view and normal
 * matrices, so setup must run before draw.
 */
package studio.rallania.sketches

import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.VertexElementType
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.transform
import org.openrndr.shape.contour

@Suppress("DuplicatedCode")
class Sketch016 : Program() {
    lateinit var randomMesh: VertexBuffer
    lateinit var transforms: VertexBuffer
    var vertexCount: Int = 0

    override fun setup() {
        val toExtrude = contour {
            moveTo(Vector2(-50.0, -50.0))
            lineTo(cursor + Vector2(100.0, 0.0))
            curveTo(cursor + Vector2(70.0, 20.0), cursor + Vector2(30.0, 30.0))
            lineTo(cursor + Vector2(0.0, 100.0))
            lineTo(cursor + Vector2(-100.0, 0.0))
            lineTo(cursor + Vector2(0.0, -100.0))
            lineTo(anchor)
        }

        randomMesh = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
        }, 1000)
        // put returns how many vertices extrude wrote, and draw passes that as the vertex count;
        // the mesh must fit the 1000-vertex capacity.
        vertexCount = randomMesh.put {
            extrude(toExtrude, 12.0, this)
        }

        transforms = vertexBuffer(vertexFormat {
            attribute("transform", 16, VertexElementType.FLOAT32)
        }, 1000)
    }

    override fun draw() {
        transforms.put {
            for (i in 0 until 1000) {
                write(transform {
                    // Copies sit 16 units apart along z, from -8000 at i = 0 to 7984 at i = 999;
                    // with the camera at z 200 and the far plane at 1000, only copies near i = 500
                    // are in view.
                    translate(Vector3(0.0, 0.0, (i - 500.0) * 16.0))
                    rotate(seconds * 20 + i * 10)
                })
            }
        }

        drawer.background(ColorRGBa.PINK)

        drawer.perspective(90.0, width * 1.0 / height, 0.1, 1000.0)
        drawer.lookAt(Vector3(0.0, mouse.position.y, 200.0), Vector3(0.0, 0.0, 0.0))
        drawer.fill = ColorRGBa.WHITE
        drawer.depthWrite = true
        drawer.depthTestPass = DepthTestPass.LESS_OR_EQUAL

        drawer.shadeStyle = shadeStyle {
            vertexTransform = """
                x_normalMatrix = x_normalMatrix * transform;
                x_viewMatrix = x_viewMatrix * transform;
            """
            fragmentTransform = """x_fill.rgb *= -view.normal.z;"""
        }
        drawer.vertexBufferInstances(listOf(randomMesh), listOf(transforms), DrawPrimitive.TRIANGLES, 1000, 0, vertexCount)
    }
}
