/*
 * Key predicate that matches events whose key name is lowercase m.
 */
package studio.rallania

import org.openrndr.KeyEvent

object MKey : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent) = it.name == "m"
}
