/*
 * Pairs lines by index; where one page is shorter, its missing lines count as blank text for that
 * StringDistance.
 */
package studio.rallania.typography

import kotlin.math.max

class Interpage(left: Page,right: Page) {
    val distances = (0 until max(left.lines.size, right.lines.size)).map {
        StringDistance(if (it < left.lines.size) left.lines[it] else "",
            if (it < right.lines.size) right.lines[it] else "")
    }
}
