/*
 * A key listener that prints each received key code to standard output.
 */
package studio.rallania

import org.openrndr.KeyEvent

internal object PrintKey : (KeyEvent) -> Unit {
  override fun invoke(it: KeyEvent) {
      println("key: ${it.key}")
  }
}
