/*
 * Both functions fill rectangles with a shade style that blends from top to bottom. The blend
 * factor is the dot product of the fragment's position within the shape's bounds and direction.
 * With UNIT_Y it goes from 0 at a rectangle's top edge to 1 at its bottom edge. A diagonal such as
 * (1,1) reaches 2 and extrapolates past bottom. The style is pushed and popped so the shade style
 * does not leak into later drawing.
 */
package studio.rallania.typography

import kotlin.math.max
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.Drawer
import org.openrndr.draw.ShadeStyle
import org.openrndr.math.Vector2

fun linearGradient(drawer: Drawer, top: ColorRGBa, bottom: ColorRGBa, direction: Vector2 = Vector2.UNIT_Y) {
    drawer.pushStyle()
    drawer.shadeStyle = ShadeStyle().apply {
        fragmentTransform = """
                float f = dot(boundsPosition.xy, p_direction);
                x_fill = p_bottom * f + p_top * (1.0-f);
                """
        parameter("top", top)
        parameter("bottom", bottom)
        parameter("direction", direction)
    }
    // Covers the whole drawer, so the gradient spans the screen once.
    drawer.rectangle(0.0, 0.0, drawer.width * 1.0, drawer.height * 1.0)
    drawer.popStyle()
}

fun linearGradientGrid(drawer: Drawer, rows: Int, columns: Int, margin: Double, gutter: Double, top: ColorRGBa, bottom: ColorRGBa, direction: Vector2 = Vector2.UNIT_Y) {
    drawer.pushStyle()
    drawer.shadeStyle = ShadeStyle().apply {
        fragmentTransform = """
                float f = dot(boundsPosition.xy, p_direction);
                x_fill = p_bottom * f + p_top * (1.0-f);
                """
        parameter("top", top)
        parameter("bottom", bottom)
        parameter("direction", direction)
    }
    // Margins and gutters come off before dividing: width 1280, margin 40, 4 columns, gutter 20
    // gives 1280-80-60=1140, so each cell is 285 wide.
    val effectiveWidth = drawer.width - margin * 2.0 - max(0, columns - 1) * gutter
    val effectiveHeight = drawer.height - margin * 2.0 - max(0, rows - 1) * gutter
    val cellWidth = effectiveWidth / columns;
    val cellHeight = effectiveHeight / rows;

    var y = margin;
    (0 until rows).forEach { row ->
        var x = margin
        (0 until columns).forEach { column ->

            drawer.rectangle(x, y, cellWidth, cellHeight)
            x += cellWidth
            x += gutter
        }
        y += cellHeight
        y += gutter
    }
    drawer.popStyle()
}
