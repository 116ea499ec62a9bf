/*
 * Checks reading LZMA-compressed JSON. jsonFromLZMA decodes a file in the legacy .lzma format and
 * maps it onto MapScene. loadMapScene reads output.json from the working directory and builds one
 * contour per building and per road.
 */
package studio.rallania.io

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.openrndr.math.Vector2
import org.openrndr.shape.Rectangle
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.LZMAOutputStream
import studio.rallania.screens.MapScene
import studio.rallania.screens.loadMapScene
import java.io.File

class JsonFromLZMATest {
    @Test
    fun readsAnLzmaAloneFileAsXzWritesIt(@TempDir dir: File) {
        val json = """{"buildings":[[{"x":1.5,"y":2},{"x":3,"y":4}]],"areas":[],"roads":[[{"x":0,"y":0}]],
            "bounds":{"corner":{"x":-5,"y":0},"width":10,"height":20}}"""
        // xz --format=lzma leaves the size unknown (-1) and ends with an end marker
        val file = File(dir, "scene.json.lzma")
        // A size of -1 writes no byte count, so the reader must stop at the end marker.
        LZMAOutputStream(file.outputStream(), LZMA2Options(), -1L).use { it.write(json.toByteArray()) }
        val scene = jsonFromLZMA(file, MapScene::class.java)
        // JSON integers such as 2 arrive as doubles.
        assertEquals(listOf(listOf(Vector2(1.5, 2.0), Vector2(3.0, 4.0))), scene.buildings)
        assertEquals(listOf(listOf(Vector2.ZERO)), scene.roads)
        // bounds' corner, width and height map onto a Rectangle.
        assertEquals(Rectangle(Vector2(-5.0, 0.0), 10.0, 20.0), scene.bounds)
    }

    @Test
    fun loadMapSceneReadsTheShippedCityAndBuildsItsContours() {
        val map = loadMapScene(File("output.json"))
        assertEquals(Rectangle(Vector2.ZERO, 1000.0, 1000.0), map.bounds)
        assertTrue(map.buildings.isNotEmpty() && map.roads.isNotEmpty())
        assertTrue((map.buildings + map.roads).flatten().all { it.x in 0.0..1000.0 && it.y in 0.0..1000.0 })
        // Buildings become closed contours with one segment per distinct corner, since a repeated
        // closing point adds none.
        assertEquals(map.buildings.map { it.distinct().size to true }, map.buildingContours.map { it.segments.size to it.closed })
        // Roads stay open, so n points make n - 1 segments.
        assertEquals(map.roads.map { it.size - 1 to false }, map.roadContours.map { it.segments.size to it.closed })
        // Each contour starts at its first source point.
        assertEquals(map.buildings[0][0], map.buildingContours[0].position(0.0))
    }
}
