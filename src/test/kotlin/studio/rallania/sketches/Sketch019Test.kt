package studio.rallania.sketches

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import studio.rallania.camera.FirstPersonCamera
import java.io.File
import kotlin.math.cos

class Sketch019Test {
    @Test
    fun editorKeysSaveAndDrop() {
        val s = Sketch019()
        val app = start(s)
        fun run(vararg lines: String) = lines.forEach { app.command(it) }

        // p and o step the tween mode, both wrapping round
        run("key p")
        assertTrue("text \"tween: LINEAR\" at (40,220)$HUD" in app.draw(0.0))
        run("key o")
        assertTrue("text \"tween: EXPO_STAIR_4\" at (40,220)$HUD" in app.draw(0.0))

        // a adds keys at the camera, interval (l: +1) apart; scroll 2 moves the camera 10 forward
        run("key a", "key l", "scroll 2", "key a")
        var log = app.draw(0.0)
        assertTrue("text \"interval: 2.0\" at (40,240)$HUD" in log)
        assertTrue("text \"last: 2.0\" at (40,260)$HUD" in log)
        assertTrue("circles 2 r=6 at (980,100) (1012,100)$HUD" in log, log.last())

        // x drops the last key; w takes the camera to the remaining key's position, q to its orientation
        run("key x")
        log = app.draw(0.0)
        assertTrue("circles 1 r=6 at (980,100)$HUD" in log, log.last())
        assertEquals(10.0, hud(log, "distance from last: "), 1e-9)
        run("key w", "mouse 100 100", "mouse 150 100")
        log = app.draw(0.0)
        assertEquals(0.0, hud(log, "distance from last: "), 1e-9)
        assertEquals(cos(Math.toRadians(5.0)), hud(log, "rotation from last: "), 1e-9)
        run("key q")
        assertEquals(1.0, hud(app.draw(10.0), "rotation from last: "), 1e-9)
        // the camera is then seen from the key's pose
        assertEquals(FirstPersonCamera().apply { fromFrame(s.cameraKeyFramer.keys.last()) }.viewMatrix, s.camera.viewMatrix)

        // k: interval back to 1; r replays from now (10 s) at 59/30 key units a second, EXPO_STAIR_4 is 0.5 halfway
        run("key k", "scroll 2", "key a", "key r")
        assertEquals(5.0, hud(app.draw(10 + 0.5 * 30 / 59), "distance from last: "), 1e-6)

        // s saves the keys, c clears them, dropping the file replaces the keys with them
        val saved = s.cameraKeyFramer.keys.toList()
        val t0 = System.currentTimeMillis() - 2000
        run("key s")
        val file = File(".").listFiles { f -> f.name.startsWith("camera-recording-") && f.name.endsWith(".json") && f.lastModified() >= t0 }!!.single()
        try {
            assertTrue("\"tweenMode\": \"EXPO_STAIR_4\"" in file.readText())
            run("key c")
            assertTrue("circles 0 r=6 at $HUD" in app.draw(20.0))
            run("key a", "drop ${file.path}")
            assertEquals(saved, s.cameraKeyFramer.keys)
        } finally {
            file.delete()
        }
    }
}
