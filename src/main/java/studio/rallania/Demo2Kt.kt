/*
 * Entry point: loads BASS native libraries, requires matching native and jar versions, then runs
 * Demo2 in a 1280x720 OPENRNDR window.
 */
@file:JvmName("Demo2Kt")

package studio.rallania

import jouvieje.bass.BassInit
import org.openrndr.Application
import org.openrndr.Configuration

fun main(args: Array<String>) {
    BassInit.loadLibraries()
    val BASS_version = BassInit.NATIVEBASS_LIBRARY_VERSION()
    // A mismatch aborts startup before any window opens.
    if (BASS_version != BassInit.NATIVEBASS_JAR_VERSION()) {
        throw RuntimeException("bass version mismatch")
    }
    val program = Demo2()
    Application.run(program, Configuration().apply {
        width = 1280
        height = 720
    })
}
