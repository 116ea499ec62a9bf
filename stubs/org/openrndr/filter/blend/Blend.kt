// Stand-in for OPENRNDR 0.3's blend filters: applying one only appends a line to the frame's draw log.
package org.openrndr.filter.blend

import org.openrndr.draw.ColorBuffersFilter
import org.openrndr.draw.RenderTargetFilter

class Multiply : ColorBuffersFilter()
class MultiplyContrast : ColorBuffersFilter()

val multiply = Multiply()
val add = ColorBuffersFilter("add")
val passthrough = RenderTargetFilter("passthrough")
