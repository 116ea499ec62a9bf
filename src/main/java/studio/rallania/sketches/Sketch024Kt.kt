/*
 * Builds a circle contour from four arcs around the origin and launches Sketch024 with default
 * configuration.
 */
@file:JvmName("Sketch024Kt")

package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.math.Vector2
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.contour

fun circle(radius:Double) : ShapeContour {
    return contour {
        moveTo(Vector2(-radius, 0.0))
        arcTo(radius, radius, 45.0, false, true, 0.0, -radius)
        arcTo(radius, radius, 45.0, false, true, radius , 0.0)
        arcTo(radius, radius, 45.0, false, true, 0.0, radius)
        // Ends at anchor, the point set by moveTo, which closes the loop back to the start.
        arcTo(radius, radius, 45.0, false, true, anchor.x, anchor.y)
    }
}

fun main(args: Array<String>) {
    Application.run(Sketch024(), Configuration())
}
