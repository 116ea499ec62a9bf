// Stand-in for OPENRNDR 0.3's color filters: applying one only appends a line to the frame's draw log.
package org.openrndr.filter.color

import org.openrndr.draw.ColorBufferFilter

val delinearize = ColorBufferFilter("delinearize")
val tonemapUncharted2 = ColorBufferFilter("tonemapUncharted2")
