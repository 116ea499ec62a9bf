// Stand-in for OPENRNDR 0.3's ordered dither filter: applying it only appends a line to the frame's draw log.
package org.openrndr.filter.dither

import org.openrndr.draw.ColorBufferFilter

class ADither : ColorBufferFilter() {
    var levels = 1
    override val settings get() = mapOf("levels" to levels)
}
