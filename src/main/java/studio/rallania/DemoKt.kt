/*
 * Starts Demo in a 1280x720 window after loading the BASS native libraries, and throws if the
 * native and jar BASS versions differ.
 */
@file:JvmName("DemoKt")

package studio.rallania

import jouvieje.bass.BassInit
import org.openrndr.Application
import org.openrndr.Configuration

fun main(args: Array<String>) {
    BassInit.loadLibraries()
    if (BassInit.NATIVEBASS_LIBRARY_VERSION() != BassInit.NATIVEBASS_JAR_VERSION()) throw RuntimeException("bass version mismatch")
    Application.run(Demo(), Configuration().apply {
        width = 1280
        height = 720
    })
}
