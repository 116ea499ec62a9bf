/*
 * Key predicate that matches only events for the right arrow key.
 */
package studio.rallania

import org.openrndr.KEY_ARROW_RIGHT
import org.openrndr.KeyEvent

object RightArrowKey : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent) = it.key == KEY_ARROW_RIGHT
}
