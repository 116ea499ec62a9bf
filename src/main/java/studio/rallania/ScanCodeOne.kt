/*
 * Key predicate that matches events whose scan code equals 1.
 */
package studio.rallania

import org.openrndr.KeyEvent

object ScanCodeOne : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent) = it.scanCode == 1
}
