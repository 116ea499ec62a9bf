// Stand-in for OPENRNDR 0.3's program base, configuration, input events and key codes (no window here).
package org.openrndr

import org.openrndr.draw.Drawer
import org.openrndr.math.Vector2
import java.io.File

const val KEY_ESCAPE = 256
const val KEY_TAB = 258
const val KEY_ARROW_RIGHT = 262
const val KEY_ARROW_LEFT = 263

open class Program {
    val drawer = Drawer()
    var width = 0; internal set
    var height = 0; internal set
    var seconds = 0.0; internal set
    val mouse = Mouse()
    val keyboard = Keyboard()
    val window = Window()
    lateinit var application: Application; internal set

    open fun setup() {}
    open fun draw() {}
}

class Configuration {
    var width = 640
    var height = 480
    var fullscreen = false
    var hideCursor = false
}

/** A stream of events: listeners run in the order they were added. */
class Event<T> {
    private val listeners = mutableListOf<(T) -> Unit>()
    fun listen(listener: (T) -> Unit) { listeners += listener }
    fun filter(predicate: (T) -> Boolean) = Event<T>().also { e -> listen { if (predicate(it)) e.trigger(it) } }
    internal fun trigger(event: T) = listeners.toList().forEach { it(event) }
}

data class KeyEvent(val key: Int, val scanCode: Int, val name: String)
/** [rotation] is the scroll amount, (0, dy). */
data class MouseEvent(val position: Vector2, val rotation: Vector2)
data class DropEvent(val files: List<File>)

class Mouse {
    var position = Vector2.ZERO
    val moved = Event<MouseEvent>()
    val buttonDown = Event<MouseEvent>()
    val scrolled = Event<MouseEvent>()
}

class Keyboard {
    val keyDown = Event<KeyEvent>()
}

class Window {
    val drop = Event<DropEvent>()
}
