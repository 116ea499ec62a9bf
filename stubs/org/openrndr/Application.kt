// Stand-in for OPENRNDR 0.3's application host: a console host that takes input lines and keeps each frame's draw log.
package org.openrndr

import org.openrndr.draw.Frame
import org.openrndr.math.Vector2
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class Application private constructor(private val program: Program) {
    private var exited = false
    private var lastFrame: List<String>? = null

    fun exit() { exited = true }

    /** Runs one console command (key NAME, mouse X Y, click X Y, scroll DY, drop PATH, frame, quit); returns text to print. */
    fun command(line: String): String? {
        val words = line.trim().split(Regex("\\s+"))
        val numbers = words.drop(1).map { it.toDoubleOrNull() }
        val at = if (numbers.size == 2 && null !in numbers) Vector2(numbers[0]!!, numbers[1]!!) else null
        val mouse = program.mouse
        when (words[0]) {
            "" -> {}
            "key" -> program.keyboard.keyDown.trigger(keyEvent(words.getOrNull(1) ?: "")
                ?: return "usage: key NAME (a letter or digit, arrow-left, arrow-right, escape, tab)")
            "mouse", "click" -> {
                mouse.position = at ?: return "usage: ${words[0]} X Y"
                (if (words[0] == "mouse") mouse.moved else mouse.buttonDown).trigger(MouseEvent(at, Vector2.ZERO))
            }
            "scroll" -> mouse.scrolled.trigger(MouseEvent(mouse.position, Vector2(0.0, numbers.singleOrNull() ?: return "usage: scroll DY")))
            "drop" -> program.window.drop.trigger(DropEvent(
                listOf(File(line.trim().substringAfter(' ', "").trim().ifEmpty { return "usage: drop PATH" }))))
            "frame" -> return lastFrame?.joinToString("\n")?.ifEmpty { "(empty frame)" } ?: "(no frame drawn yet)"
            "quit" -> exit()
            else -> return "unknown command: ${words[0]} (key, mouse, click, scroll, drop, frame, quit)"
        }
        return null
    }

    /** Draws one frame with `seconds` at [seconds] and returns its draw log. */
    fun draw(seconds: Double): List<String> {
        program.seconds = seconds
        program.drawer.reset(program.width, program.height)
        Frame.begin()
        program.draw()
        return Frame.log.toList().also { lastFrame = it }
    }

    companion object {
        private val scanRows = listOf(2 to "1234567890", 16 to "qwertyuiop", 30 to "asdfghjkl", 44 to "zxcvbnm")
        private val specialKeys = mapOf("escape" to (KEY_ESCAPE to 1), "tab" to (KEY_TAB to 15),
            "arrow-left" to (KEY_ARROW_LEFT to 75), "arrow-right" to (KEY_ARROW_RIGHT to 77))

        private fun keyEvent(name: String): KeyEvent? {
            specialKeys[name]?.let { return KeyEvent(it.first, it.second, name) }
            if (name.length != 1) return null
            val scanCode = scanRows.firstNotNullOfOrNull { (first, row) -> row.indexOf(name[0].lowercaseChar()).takeIf { it >= 0 }?.plus(first) }
            return KeyEvent(name[0].uppercaseChar().code, scanCode ?: 0, name)
        }

        /** Sizes the program (-1 means the stand-in display, 1280x720) and runs its setup(); no frame loop. */
        fun setup(program: Program, configuration: Configuration): Application {
            program.width = if (configuration.width == -1) 1280 else configuration.width
            program.height = if (configuration.height == -1) 720 else configuration.height
            program.application = Application(program)
            program.drawer.reset(program.width, program.height)
            Frame.begin()
            program.setup()
            return program.application
        }

        /** Console host: draws about 60 frames a second and runs standard input lines between frames until exit or quit. */
        fun run(program: Program, configuration: Configuration) {
            val app = setup(program, configuration)
            val asked = listOfNotNull("the display's size".takeIf { configuration.width == -1 || configuration.height == -1 },
                "fullscreen".takeIf { configuration.fullscreen }, "cursor hidden".takeIf { configuration.hideCursor })
            System.err.println("${program.javaClass.simpleName} ${program.width}x${program.height}" +
                (if (asked.isEmpty()) "" else asked.joinToString(", ", " (", ")")) +
                ": commands: key NAME, mouse X Y, click X Y, scroll DY, drop PATH, frame, quit")
            val input = LinkedBlockingQueue<String>()
            thread(isDaemon = true) { generateSequence(::readLine).forEach(input::add) }
            val start = System.nanoTime()
            while (!app.exited) {
                val frameStart = System.nanoTime()
                while (!app.exited) app.command(input.poll() ?: break)?.let(::println)
                if (!app.exited) app.draw((frameStart - start) / 1e9)
                // Frames are paced by sleeping out whatever is left of 16 ms after the commands
                // and the draw, where OPENRNDR by default waits on the display's vsync; a frame
                // that takes longer than 16 ms is followed at once by the next.
                Thread.sleep(maxOf(0L, 16L - (System.nanoTime() - frameStart) / 1_000_000))
            }
        }
    }
}
