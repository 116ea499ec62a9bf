/*
 * Holds a list of routes, each route a list of 2D points.
 */
package studio.rallania.sketches

import org.openrndr.math.Vector2

data class RouteList(val values: List<List<Vector2>>)
