/*
 * Holds a map's building, area and road polylines as point lists with mutable bounds, plus two
 * contour lists that start empty until assigned.
 */
package studio.rallania.screens

import org.openrndr.math.Vector2
import org.openrndr.shape.Rectangle
import org.openrndr.shape.ShapeContour

// json model for rendering maps
class MapScene(val buildings: List<List<Vector2>>, val areas: List<List<Vector2>>,
               val roads: List<List<Vector2>>, var bounds: Rectangle) {
    var buildingContours: List<ShapeContour> = emptyList()
    var roadContours: List<ShapeContour> = emptyList()
}
