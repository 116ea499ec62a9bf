// Stand-in for OPENRNDR 0.3's hash blur filter: applying it only appends a line to the frame's draw log.
package org.openrndr.filter.blur

import org.openrndr.draw.RenderTargetFilter

class HashBlur : RenderTargetFilter() {
    var radius = 1.0
    var time = 0.0
    override val settings get() = mapOf("radius" to radius, "time" to time)
}
