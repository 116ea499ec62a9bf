package studio.rallania.typography

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.draw.FontImageMap
import org.openrndr.text.Writer

/** True when b is a apart from one inserted, deleted or replaced character. */
private fun oneEdit(a: String, b: String): Boolean {
    if (a.length == b.length) return a.indices.count { a[it] != b[it] } == 1
    val (s, l) = if (a.length < b.length) a to b else b to a
    return l.length == s.length + 1 && l.indices.any { l.removeRange(it, it + 1) == s }
}

class TypographyTest {
    @Test
    fun stringDistanceStepsAreSingleEditsFromLeftToRight() {
        for ((left, right, distance) in listOf(Triple("kitten", "sitting", 3), Triple("intention", "execution", 5),
                Triple("flaw", "lawn", 2), Triple("", "abc", 3), Triple("abc", "", 3), Triple("same", "same", 0))) {
            val d = StringDistance(left, right)
            val data = d.steps.map { it.data!! }
            assertEquals(left, data.first())
            assertEquals(right, data.last())
            // the last edit already gives right; the closing step repeats it
            val edits = data.dropLast(1)
            assertEquals(right, edits.last(), "$left -> $right: $data")
            assertEquals(distance, edits.size - 1, "$left -> $right: $data")
            assertTrue(edits.zipWithNext().all { (a, b) -> oneEdit(a, b) }, "$left -> $right: $data")
            assertEquals(left, d.step(0.0))
            assertEquals(right, d.step(1.0))
        }
    }

    /** The text lines writeMorph draws with randomness 0 at offset. */
    private fun morph(book: Interbook, offset: Double): List<String> {
        val program = object : Program() {
            override fun draw() = writeMorph(drawer, book, offset, randomness = 0.0)
        }
        return Application.setup(program, Configuration()).draw(0.0)
            .filter { it.startsWith("text ") }.map { it.substringAfter('"').substringBeforeLast('"') }
    }

    @Test
    fun writeMorphWritesTheInterpageAtTheFloorOfOffsetClampedToTheLast() {
        val book = Interbook(listOf(Page(listOf("aa", "xx")), Page(listOf("bb", "yy")), Page(listOf("cc", "zz"))))
        // page 1 ("bb" -> "cc") a quarter of the way: one of its two edits made
        assertEquals(listOf("cb", "zy"), morph(book, 1.25))
        assertEquals(listOf("aa", "xx"), morph(book, 0.0))
        // past the last page: the last interpage, at its end
        assertEquals(listOf("cc", "zz"), morph(book, 7.5))
    }

    @Test
    fun cornerDiagonalTextsPutsEachEntryInItsOwnCorner() {
        val texts = listOf("a", "bb", "ccc", "dddd")
        lateinit var widths: List<Double>
        val program = object : Program() {
            override fun draw() {
                drawer.fontMap = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 16.0)
                widths = texts.map { Writer(drawer).textWidth(it) }
                cornerDiagonalTexts(drawer, texts, 20.0)
            }
        }
        val log = Application.setup(program, Configuration().apply { width = 1280; height = 720 }).draw(0.0)
        assertEquals(texts, log.map { it.substringAfter('"').substringBefore('"') })
        // the left texts start at their corner, the right ones end at theirs
        val corners = listOf(20.0 to 20.0, 1260.0 to 20.0, 1260.0 to 700.0, 20.0 to 700.0)
        for ((i, line) in log.withIndex()) {
            val m = line.substringAfter("model=[").substringBefore(']').split(',').map(String::toDouble)
            val w = if (i == 1 || i == 2) widths[i] else 0.0
            assertEquals(corners[i].first, m[0] * w + m[12], 0.05, line)
            assertEquals(corners[i].second, m[1] * w + m[13], 0.05, line)
        }
    }

    @Test
    fun smoothRandomBlendsNeighboursAndWrapsWithPeriodOne() {
        assertEquals(randoms[10] * 0.75 + randoms[11] * 0.25, smoothRandom(10.25 / 256), 1e-12)
        // the last entry blends into the first, so it is continuous across t = 1
        assertEquals(randoms[255] * 0.5 + randoms[0] * 0.5, smoothRandom(255.5 / 256), 1e-12)
        assertEquals(smoothRandom(1.0), smoothRandom(1.0 - 1e-12), 1e-9)
        assertEquals(randoms[0], smoothRandom(1.0), 1e-12)
        for (t in listOf(-0.3, 0.0, 0.42, 0.999, 3.7)) assertEquals(smoothRandom(t), smoothRandom(t + 1.0), 1e-9)
    }
}
