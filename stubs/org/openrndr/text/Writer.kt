// Stand-in for OPENRNDR 0.3's text writer: lays text out in its box with the drawer's font metrics and draws it through drawer.text.
package org.openrndr.text

import org.openrndr.draw.Drawer
import org.openrndr.math.Vector2

class Writer(private val drawer: Drawer) {
    /** Setting the box puts the cursor at its top-left corner. */
    var box = drawer.bounds
        set(value) { field = value; cursor = value.corner }
    private var cursor = box.corner

    fun textWidth(text: String) = drawer.fontMap?.textWidth(text) ?: 0.0

    fun newLine() { cursor = Vector2(box.corner.x, cursor.y + (drawer.fontMap?.lineHeight ?: 0.0)) }

    /** Draws [text] from the cursor on, word by word; a word that would pass the box's right edge starts a new line. */
    fun text(text: String) {
        var line = ""
        var lineX = cursor.x
        fun flush() { if (line.isNotEmpty()) drawer.text(line, lineX, cursor.y + (drawer.fontMap?.height ?: 0.0)) }
        text.split(' ').forEachIndexed { i, word ->
            var piece = if (i == 0) word else " $word"
            if (cursor.x > box.corner.x && cursor.x + textWidth(piece) > box.corner.x + box.width) {
                flush(); newLine()
                line = ""; lineX = cursor.x; piece = word
            }
            line += piece
            cursor = Vector2(cursor.x + textWidth(piece), cursor.y)
        }
        flush()
    }
}
