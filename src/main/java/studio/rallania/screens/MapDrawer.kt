/*
 * Loads a map scene from an LZMA-compressed JSON file, turning building point lists into closed
 * contours and road point lists into open ones; the drawer then strokes each road twice, wide
 * black and then narrower pink, for an outlined look.
 */
package studio.rallania.screens

import java.io.File
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.Drawer
import org.openrndr.draw.LineCap
import org.openrndr.shape.ShapeContour
import studio.rallania.io.jsonFromLZMA

class MapDrawer {

    fun draw(drawer: Drawer, mapScene: MapScene, time: Double) {

        // The style is restored at the end, so these settings don't leak into later drawing.
        drawer.pushStyle()
        drawer.fill = ColorRGBa.PINK
        drawer.stroke = null
        drawer.strokeWeight = 2.0
        drawer.fill = null
        drawer.lineCap = LineCap.ROUND
        drawer.strokeWeight = 2.5
        drawer.stroke = ColorRGBa.BLACK
        // each road is drawn only partly, the visible length oscillating over time
        drawer.contours(mapScene.roadContours.mapIndexed { i, c ->
            c.sub(0.0, Math.cos(time + i) * 0.5 + 0.5)
        })

        drawer.strokeWeight = 2.0
        drawer.stroke = ColorRGBa.PINK
        drawer.contours(mapScene.roadContours.mapIndexed { i, c ->
            c.sub(0.0, Math.cos(time + i) * 0.5 + 0.5)
        })
        drawer.popStyle()
    }
}

fun loadMapScene(file: File): MapScene {
    val mapScene = jsonFromLZMA(file, MapScene::class.java)

    // generate shape contours, while we are at it
    val scale = 1.0 * 1.0

    // With scale at 1.0 the points pass through unchanged; buildings close into loops, while roads
    // stay open.
    mapScene.buildingContours = mapScene.buildings.map {
        ShapeContour.fromPoints(it.map { it * scale }, true)
    }

    mapScene.roadContours = mapScene.roads.map {
        ShapeContour.fromPoints(it.map { it * scale }, false)
    }

    return mapScene
}
