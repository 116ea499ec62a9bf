/*
 * Lays out grids in three ways. One draws eight spokes from the edges toward the centre. One hands
 * each cell to a callback. One batches cell outlines into a single line-segment draw. The two grid
 * layouts share the same cell arithmetic: gutters are subtracted, then the remaining space is
 * divided evenly.
 */
package studio.rallania.typography

import kotlin.math.max
import org.openrndr.draw.Drawer
import org.openrndr.math.Vector2
import org.openrndr.shape.ShapeContour

/**
 * Each spoke runs from the edge to the centre, and sub(start, end) keeps only that fraction of it.
 * For example, start 0 and end 0.5 draws the outer halves.
 */
fun starGrid(drawer: Drawer, start:Double = 0.0, end: Double = 1.0) {
    val c = Vector2(drawer.width/2.0,drawer.height/2.0)
    drawer.contour(ShapeContour.fromPoints(listOf(Vector2(0.0,drawer.height/2.0),c),false).sub(start,end))
    drawer.contour(ShapeContour.fromPoints(listOf(Vector2(1.0*drawer.width,drawer.height/2.0),c),false).sub(start,end))
    drawer.contour(ShapeContour.fromPoints(listOf(Vector2(drawer.width/2.0,0.0),c),false).sub(start,end))
    drawer.contour(ShapeContour.fromPoints(listOf(Vector2(drawer.width/2.0,1.0*drawer.height),c),false).sub(start,end))
    // The diagonals start at the corners of a centred square whose side equals the height. On
    // 1280x720 they start at x=280 and x=1000, so they meet the centre at 45 degrees.
    drawer.contour(ShapeContour.fromPoints(listOf(Vector2((drawer.width-drawer.height)/2.0,drawer.height*1.0),c),false).sub(start,end))
    drawer.contour(ShapeContour.fromPoints(listOf(Vector2((drawer.width-drawer.height)/2.0,drawer.height*0.0),c),false).sub(start,end))
    drawer.contour(ShapeContour.fromPoints(listOf(Vector2(drawer.width-(drawer.width-drawer.height)/2.0,drawer.height*1.0),c),false).sub(start,end))
    drawer.contour(ShapeContour.fromPoints(listOf(Vector2(drawer.width-(drawer.width-drawer.height)/2.0,drawer.height*0.0),c),false).sub(start,end))
}

/**
 * This variant uses no margin. Width 300, 3 columns and gutter 15 give cells 90 wide at x=0, 105
 * and 210.
 */
fun Drawer.drawGrid(width:Double,height:Double,rows: Int, columns: Int, gutter: Double, cellFunction: (CellContext) -> Unit) {
    val effectiveWidth = width - max(0, columns - 1) * gutter
    val effectiveHeight = height - max(0, rows - 1) * gutter
    val cellWidth = effectiveWidth / columns;
    val cellHeight = effectiveHeight / rows;

    var y = 0.0;
    (0 until rows).forEach { row ->
        var x = 0.0
        (0 until columns).forEach { column ->
            pushView()
            // The callback draws relative to its cell's corner, while CellContext still carries
            // the absolute x and y. popView restores the view before the next cell.
            translate(x,y)
            cellFunction(CellContext(column, row, x, y, cellWidth, cellHeight))
            popView()
            x += cellWidth
            x += gutter

        }
        y += cellHeight
        y += gutter
    }
}

/**
 * Consecutive pairs of points in segments form separate lines. Each cell adds its four edges as
 * eight points, plus two diagonals when cross is set. Everything is drawn in one call at the end.
 * With gutter 0, shared edges of neighbouring cells are drawn twice.
 */
fun lineGrid(drawer: Drawer, rows: Int, columns: Int, margin: Double, gutter: Double, cross: Boolean = false) {

    val segments = ArrayList<Vector2>()

    val effectiveWidth = drawer.width - margin * 2.0 - max(0, columns - 1) * gutter
    val effectiveHeight = drawer.height - margin * 2.0 - max(0, rows - 1) * gutter
    val cellWidth = effectiveWidth / columns;
    val cellHeight = effectiveHeight / rows;

    var y = margin;
    (0 until rows).forEach { row ->
        var x = margin
        (0 until columns).forEach { column ->

            segments.add(Vector2(x,y))
            segments.add(Vector2(x + cellWidth,y))

            segments.add(Vector2(x + cellWidth,y))
            segments.add(Vector2(x + cellWidth,y + cellHeight))

            segments.add(Vector2(x + cellWidth,y + cellHeight))
            segments.add(Vector2(x,y + cellHeight))

            segments.add(Vector2(x,y + cellHeight))
            segments.add(Vector2(x,y))
            if (cross) {
                segments.add(Vector2(x,y))
                segments.add(Vector2(x + cellWidth,y + cellHeight))

                segments.add(Vector2(x + cellWidth,y))
                segments.add(Vector2(x,y + cellHeight))
            }

            x += cellWidth
            x += gutter

        }
        y += cellHeight
        y += gutter
    }
    drawer.lineSegments(segments)
}
