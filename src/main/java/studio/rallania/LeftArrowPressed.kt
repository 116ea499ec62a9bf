/*
 * A key predicate that is true only when the event's key is the left arrow.
 */
package studio.rallania

import org.openrndr.KEY_ARROW_LEFT
import org.openrndr.KeyEvent

internal object LeftArrowPressed : (KeyEvent) -> Boolean {
  override fun invoke(it: KeyEvent) = it.key == KEY_ARROW_LEFT
}
