package studio.rallania

import jouvieje.bass.Bass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The demos' arrow-key step, 16/3 s. */
private const val STEP = 16.0 / 3.0

/** A demo set up as its main does (1280x720, from the project root); its time is its BASS channel's position. */
private class Run(val program: Program) {
    val app = Application.setup(program, Configuration().apply { width = 1280; height = 720 })
    private val channel = program.javaClass.getDeclaredField("channel").apply { isAccessible = true }.getInt(program)
    val clock get() = Bass.BASS_ChannelBytes2Seconds(channel, Bass.BASS_ChannelGetPosition(channel, 0))
    fun key(name: String) = app.command("key $name")
    fun setClock(seconds: Double) = Bass.BASS_ChannelSetPosition(channel, Bass.BASS_ChannelSeconds2Bytes(channel, seconds), 0)

    /** Seeks to [seconds] by arrow-right steps (the remainder set on the clock) and draws a frame right away. */
    fun frameAt(seconds: Double): String {
        setClock(seconds % STEP)
        repeat((seconds / STEP).toInt()) { key("arrow-right") }
        return app.draw(clock).joinToString("\n")
    }

    /** For each time, which of [marks] its frame holds: each mark stands for what one task draws. */
    fun timeline(marks: List<String>, times: List<Double>) = times.associateWith { t -> frameAt(t).let { f -> marks.filter { it in f } } }
}

private fun captured(stream: (PrintStream) -> Unit, restore: PrintStream, body: () -> Unit): String {
    val bytes = ByteArrayOutputStream()
    stream(PrintStream(bytes, true))
    try { body() } finally { stream(restore) }
    return bytes.toString()
}

class DemosTest {
    @Test
    fun demoTasksDrawAtTheirTimes() {
        val pink = "background rgba(1,0.753,0.796,1)"
        val gradient = "rectangle (0,0) 1280x720"
        val cells = "rectangle (20,20) 310x340"
        val marks = listOf("PADDOCK.EXE", "XXX  PADDOCK", "CORNER TEXT", gradient, "contours", "vertexBufferInstances", cells, "CALIFORNIA", pink)
        val seen = Run(Demo()).timeline(marks, listOf(5.0, 7.9, 12.0, 18.0, 36.0, 44.0, 60.0, 70.0, 85.0))
        assertEquals(mapOf(
            5.0 to listOf("PADDOCK.EXE", pink), // typed title
            7.9 to listOf(), // the 0.5 s gap
            12.0 to listOf("XXX  PADDOCK", pink), // credits
            18.0 to listOf("CORNER TEXT"),
            36.0 to listOf("CORNER TEXT", gradient, "contours"), // MapGradientTask: gradient, corner texts, map
            44.0 to listOf("CORNER TEXT", gradient, "vertexBufferInstances", pink), // PseudoLidarTask: pseudo-lidar
            60.0 to listOf("CORNER TEXT", "contours", cells), // MapGridTask: gradient grid, map
            70.0 to listOf("CALIFORNIA"),
            85.0 to listOf()), seen)
    }

    @Test
    fun demoCaliforniaBlendsWhiteIntoRed() {
        val lines = Run(Demo()).frameAt(70.0).lines().filter { "\"CALIFORNIA\"" in it }
        assertEquals(4, lines.size)
        // the two weights sum to one: red stays 1, green and blue fall between 0 and 1, alpha stays 1
        for (line in lines) for (colour in Regex("rgba\\(([^)]*)\\)").findAll(line).map { it.groupValues[1].split(',').map(String::toDouble) }) {
            assertEquals(listOf(1.0, 1.0), listOf(colour[0], colour[3]), line)
            assertTrue(colour[1] in 0.0..1.0 && colour[1] == colour[2], line)
        }
    }

    @Test
    fun demo2TasksDrawAtTheirTimes() {
        val pink = "background rgba(1,0.753,0.796,1)"
        val (full, margin20, margin100) = listOf("(0,0) 1280x720 ->", "(20,20) 1240x680 ->", "(100,100) 1080x520 ->")
        val marks = listOf(pink, "vertexBuffer TRIANGLES", "SLOW BADGER", full, margin20, margin100)
        val seen = Run(Demo2()).timeline(marks, listOf(5.0, 24.0, 36.0, 56.0, 74.5, 82.4, 100.0, 126.0))
        val scene = listOf(pink, "vertexBuffer TRIANGLES")
        assertEquals(mapOf(
            5.0 to listOf(pink), // two pink patterns
            24.0 to scene + "SLOW BADGER" + margin20, // intro
            36.0 to scene + full, // bomber-02
            56.0 to scene + margin100, // street scanner
            74.5 to scene, // dive: margin grows with time
            82.4 to scene, // rise: margin shrinks with time
            100.0 to scene + full, // scroll
            126.0 to listOf()), seen)
    }

    @Test
    fun demo3TasksDrawAtTheirTimes() {
        val (scene, traffic, square) = listOf("vertexBuffer TRIANGLES", "vertexBufferInstances", "rectangle (615,335) 50x50")
        val marks = listOf("\"THIS\"", "\"IT\"", "RECONSTRUCTING", "DIVING", "DEPLOYING", "SCANNING", "text \"N\"", square,
            "SIGNAL LOST", "THE CITY SLEEPS", scene, traffic)
        val run = Run(Demo3())
        // bomber-02, bomber-01 and street-scanner-01 draw the same texts: their city styles tell them apart
        val styles = listOf(33.0, 41.5, 49.3).map { run.frameAt(it); (run.program as Demo3).city.style.upIntensity }
        assertEquals(listOf(0.03, 1.0, 0.02), styles)
        val seen = run.timeline(marks, listOf(7.0, 15.8, 24.0, 33.0, 38.0, 41.5, 49.3, 61.0, 74.7, 82.5,
            97.6, 108.56, 126.0, 139.1, 166.0, 196.0, 192.2))
        assertEquals(mapOf(
            7.0 to listOf(), // black
            15.8 to listOf("\"THIS\"", "\"IT\""), // beat 3 of "THIS IS IT"
            24.0 to listOf(scene), // intro orbit
            33.0 to listOf("RECONSTRUCTING", scene), // bomber-02, beat 0.9
            38.0 to listOf("SCANNING", scene),
            41.5 to listOf("RECONSTRUCTING", scene), // bomber-01, beat 1.6
            49.3 to listOf("RECONSTRUCTING", scene), // street-scanner-01, beat 1
            61.0 to listOf(scene), // scanner-05
            74.7 to listOf("DIVING", "SCANNING", scene), // dive-01, beat 2.9
            82.5 to listOf("DEPLOYING", "SCANNING", scene), // rise-03, beat 2.25
            97.6 to listOf("text \"N\"", scene), // scroll-01 grid text, beat 16
            108.56 to listOf(square, scene), // switcher, odd beat 5.5
            126.0 to listOf(scene, traffic), // roto with sign and traffic
            139.1 to listOf("SIGNAL LOST", scene), // kick, beat 1.6
            166.0 to listOf(scene, traffic), // scanner-03 out
            196.0 to listOf(), // past the end
            192.2 to listOf("THE CITY SLEEPS")), seen) // outro, bar 6.5: last page
    }

    @Test
    fun arrowKeysSeekTheClockClampedAtZero() {
        for (program in listOf(Demo(), Demo2(), Demo3())) {
            val run = Run(program)
            run.setClock(2.0)
            run.key("arrow-left")
            assertEquals(0.0, run.clock, 0.05, "${program.javaClass.simpleName}: arrow-left at 2 s")
            run.key("arrow-right")
            run.key("arrow-right")
            assertEquals(2 * STEP, run.clock, 0.05)
            run.key("arrow-left")
            assertEquals(STEP, run.clock, 0.05)
        }
    }

    @Test
    fun demoPrintsTheKeyCode() {
        val run = Run(Demo())
        assertEquals("key: 65", captured(System::setOut, System.out) { run.key("a") }.trim())
    }

    @Test
    fun demo3TabTogglesTheMotionPass() {
        val run = Run(Demo3())
        // bomber-02 leaves the motion pass as it is
        assertFalse("motionBlur" in run.frameAt(38.0))
        run.key("tab")
        assertTrue("motionBlur" in run.frameAt(38.0))
        run.key("tab")
        assertFalse("motionBlur" in run.frameAt(38.0))
    }

    @Test
    fun demo3FreakModeSeeksAtRandom() {
        val run = Run(Demo3())
        val demo = run.program as Demo3
        run.frameAt(189.0) // outro, bar 4.9
        assertFalse(demo.freakMode)
        run.frameAt(192.2) // bar 6.5
        assertTrue(demo.freakMode)
        // every frame now jumps, half of the time, to a random place in the first 180 s
        repeat(40) { run.app.draw(0.0) }
        assertTrue(run.clock < 180.0, "clock at ${run.clock}")
        demo.freakMode = false
        run.frameAt(320.0) // draw() itself turns it on past 316 s
        assertTrue(demo.freakMode)
    }

    @Test
    @Timeout(60)
    fun mainsRunTheirDemo() {
        // Demo3's escape key ends the run as quit does; it asks for a hidden cursor
        for ((main, input, size) in listOf(Triple("Demo", "quit", "1280x720"), Triple("Demo2", "quit", "1280x720"),
                Triple("Demo3", "key escape", "1280x720 (cursor hidden)"))) {
            val stdin = System.`in`
            System.setIn(ByteArrayInputStream("$input\n".toByteArray()))
            val err = try {
                captured(System::setErr, System.err) {
                    Class.forName("studio.rallania.${main}Kt").getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
                }
            } finally { System.setIn(stdin) }
            assertTrue(err.startsWith("$main $size: "), err)
        }
    }
}
