/*
 * Starts Demo3 after loading the BASS native libraries, and takes the window size and fullscreen
 * setting from command-line words; also formats numbers to a fixed number of decimals.
 */
@file:JvmName("Demo3Kt")

package studio.rallania

import jouvieje.bass.BassInit
import org.openrndr.Application
import org.openrndr.Configuration

fun f(n: Double, digits: Int): String {
    // For digits 2 the pattern is %.2f, so 12.3456 becomes 12.35, using the default locale's
    // decimal mark.
    val f = "%.${digits}f"
    return String.format(f, n)
}
fun main(args: Array<String>) {
    BassInit.loadLibraries()
    val fullscreenArgument = args.contains("fullscreen")
    val softArgument = args.contains("soft")

    Application.run(Demo3(), Configuration().apply {
        // With the soft argument, width and height are set to -1 instead of 1280x720.
        width = if (softArgument) -1 else 1280
        height = if (softArgument) -1 else 720
        fullscreen = fullscreenArgument
        hideCursor = true
    })
}
