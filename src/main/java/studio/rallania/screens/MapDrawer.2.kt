package studio.rallania.screens

import java.io.File
import org.openrndr.shape.ShapeContour
import studio.rallania.io.jsonFromLZMA

fun loadMapScene(file: File): MapScene {
    val mapScene = jsonFromLZMA(file, MapScene::class.java)

    // generate shape contours, while we are at it
    val scale = 1.0 * 1.0

    // Building outlines become closed contours. Roads below stay open, so their ends are never
    // joined.
    mapScene.buildingContours = mapScene.buildings.map {
        ShapeContour.fromPoints(it.map { it * scale }, true)
    }

    mapScene.roadContours = mapScene.roads.map {
        ShapeContour.fromPoints(it.map { it * scale }, false)
    }

    return mapScene
}
