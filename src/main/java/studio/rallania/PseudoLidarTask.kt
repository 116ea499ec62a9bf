/*
 * Renders one frame of a scene split into two phases within each bar. On its first frame it resets
 * the camera and scripts a camera path. Every frame it advances the camera. In the first phase it
 * rasterises a spinning mesh into the gbuffer. It then hands the gbuffer's position buffer to the
 * pseudo-lidar renderer, viewed from the animated camera. In the second phase it overlays a
 * pulsing line grid and four animated arc segments.
 */
package studio.rallania

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.ShadeStyle
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.isolated
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.shape.contour
import studio.rallania.demosystem.TaskContext
import studio.rallania.screens.PseudoLidar
import studio.rallania.typography.cornerDiagonalTexts
import studio.rallania.typography.linearGradient
import studio.rallania.typography.lineGrid

internal class PseudoLidarTask(
  private val cameraPosition: CameraPosition,
  private val randomMesh: VertexBuffer,
  private val pseudoLidar: PseudoLidar,
  private val font: FontImageMap,
  private val texts: List<String>,
  private val demo: Demo,
  private val barDuration: Double,
  private val beatDuration: Double
) : (TaskContext) -> Unit {
  override fun invoke(it: TaskContext) {
      // Runs once at task start. It cancels any pending camera animation, snaps x, y and z to 0, 0
      // and -40 with zero duration, then requests four rounds of random moves.
      if (it.init) {
            cameraPosition.cancel()
            cameraPosition.updateAnimation()
            cameraPosition.animate("x", 0.0, 0)
            cameraPosition.animate("y", 0.0, 0)
            cameraPosition.animate("z", -40.0, 0)

            (0 until 4).forEach {
                // Each round targets x and y in [-5, 5) and z in [-20, -15) over 2000. It then
                // waits two bars; a barDuration of 2 gives a delay of 4000.
                cameraPosition.animate(
                    "x",
                    (Math.random() - 0.5) * 10.0,
                    2000
                )
                cameraPosition.animate(
                    "y",
                    (Math.random() - 0.5) * 10.0,
                    2000
                )
                cameraPosition.animate(
                    "z",
                    -20.0 + Math.random() * 5.0,
                    2000
                )
                cameraPosition.delay((barDuration * 2 * 1000).toLong())
            }
        }

        cameraPosition.updateAnimation()

        demo.drawer.background(ColorRGBa.PINK)

        // In the mesh pass, the shade style writes view-space position and normal plus a solid red
        // fill into the named gbuffer attachments.
        demo.drawer.isolatedWithTarget(demo.gbuffer) {
            perspective(90.0, demo.targetWidth.toDouble() / demo.targetHeight, 0.1, 30.0)
            lookAt(Vector3(0.0, 0.0, 8.0), Vector3(0.0, 0.0, 0.0))
            depthTestPass = DepthTestPass.LESS_OR_EQUAL
            depthWrite = false

            rotate(Vector3(0.0, 1.0, 0.0), demo.seconds * 40.0)
            val s = ShadeStyle().apply {
                fragmentTransform = """
                        o_position.xyz = view.position;
                        o_normal.xyz = view.normal;
                        x_fill.rgb = vec3(1.0, 0.0, 0.0);
                        x_fill.a = 1.0;
                    """
                // Attachment indices are looked up by name, so these names must match the ones the
                // gbuffer was built with.
                output("albedo", demo.gbuffer.colorBufferIndex("albedo"))
                output("position", demo.gbuffer.colorBufferIndex("position"))
                output("normal", demo.gbuffer.colorBufferIndex("normal"))
            }
            shadeStyle = s

            // Parsed as (time % barDuration) * 2 < beatDuration * 7. With barDuration 2 and
            // beatDuration 0.5, time 1.5 gives 3 < 3.5, so the mesh is drawn; time 1.9 gives 3.8,
            // so it is skipped.
            if (it.time % barDuration * 2 < beatDuration * 7) {
                demo.drawer.vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES)
            }
            shadeStyle = null
        }

        // Keeps the fill, stroke and font changes below from outliving this frame; the popStyle at
        // the end restores them.
        demo.drawer.pushStyle()
        linearGradient(
            demo.drawer,
            ColorRGBa(0.3, 0.0, 0.0),
            ColorRGBa.PINK,
            direction = Vector2(1.0, 1.0).normalized
        )
        demo.drawer.isolated {
            perspective(40.0, 16.0 / 9.0, 0.01, 100.0)
            lookAt(
                Vector3(
                    cameraPosition.x,
                    cameraPosition.y,
                    cameraPosition.z
                ), Vector3.ZERO
            )

            pseudoLidar.draw(demo.drawer, demo.gbuffer.colorBuffer("position"))
        }
        demo.drawer.fontMap = font
        demo.drawer.fill = ColorRGBa(1.0, 0.0, 0.0, 1.0)
        cornerDiagonalTexts(demo.drawer, texts, 20.0)
        // This is the exact complement of the mesh condition, so the grid and arcs appear only on
        // frames that skipped the mesh.
        if (it.time % barDuration * 2 >= beatDuration * 7) {
            demo.drawer.fill = null
            val margin = 20.0
            val gutter = 20.0
            demo.drawer.stroke = ColorRGBa(0.0, 0.0, 0.0, 0.5)
            demo.drawer.strokeWeight = 1.0
            // The cell count cycles from 1 to 10. For time 13.7, 13.7 % 10 = 3.7, which truncates
            // to 3, plus 1 gives 4.
            lineGrid(
                demo.drawer,
                1 + (1 * it.time % 10).toInt(),
                1 + (1 * it.time % 10).toInt(),
                margin,
                gutter,
                true
            )
            demo.drawer.stroke = ColorRGBa(0.0, 0.0, 0.0, 1.0)
            demo.drawer.strokeWeight = 2.0

            for (i in 0 until 4) {
                val radius = 300.0 * Math.pow(2.0, -1.0 * i)
                // arcLength swings between 0 and 0.5, and sweep flips whenever the cosine changes
                // sign, which is when arcLength crosses 0.25.
                val arcLength = Math.cos(4.0*demo.seconds+i) * 0.25 + 0.25
                val sweep = Math.cos(4.0*demo.seconds+i) > 0.0
                // Arcs from left through top, right and bottom trace a circle of the given radius
                // around the window centre. sub keeps a span of width 2 * arcLength, centred at
                // 0.5 + 4 * time.
                demo.drawer.contour(contour {
                    moveTo(Vector2(demo.width / 2.0 - radius, demo.height / 2.0))
                    arcTo(
                        radius, radius, 0.0, false, sweep,
                        demo.width / 2.0, demo.height / 2.0 - radius
                    )
                    arcTo(
                        radius, radius, 0.0, false, sweep,
                        demo.width / 2.0 + radius, demo.height / 2.0
                    )
                    arcTo(
                        radius, radius, 0.0, false, sweep,
                        demo.width / 2.0, demo.height / 2.0 + radius
                    )
                    arcTo(
                        radius, radius, 0.0, false, sweep,
                        demo.width / 2.0 - radius, demo.height / 2.0
                    )

                  }.sub(0.5 - arcLength + it.time*4.0, 0.5 + arcLength + it.time*4.0)
                )
            }
        }
        demo.drawer.popStyle()
  }
}
