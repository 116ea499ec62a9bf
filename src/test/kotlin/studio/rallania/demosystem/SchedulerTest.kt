/*
 * Checks a Scheduler that lays tasks out along a cursor. task adds work at the cursor, complete
 * moves the cursor past the longest task added since, delay pushes it further, and update(time)
 * calls whichever task's span holds time with a TaskContext. The logged helper records each call's
 * local time, duration, schedule time and init flag, so a test can compare exactly what ran. run
 * clears the shared log before each update.
 */
package studio.rallania.demosystem

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SchedulerTest {
    private val log = mutableListOf<String>()
    private fun Scheduler.logged(name: String, duration: Double, repetitions: Int = 1) =
        task(duration, repetitions) { log += "$name ${it.time} ${it.duration} ${it.scheduleTime} ${it.init}" }

    private fun run(scheduler: Scheduler, time: Double): List<String> {
        log.clear()
        scheduler.update(time)
        return log.toList()
    }

    @Test
    fun tasksSideBySideCompleteAndDelayPlaceTheCursor() {
        val s = Scheduler()
        // a spans [0, 2) and b spans [0, 3); complete moves the cursor to 3. delay(1) moves it to
        // 4, so c spans [4, 5) and d spans [5, 6).
        s.logged("a", 2.0); s.logged("b", 3.0); s.complete()
        s.delay(1.0)
        s.logged("c", 1.0); s.complete()
        s.logged("d", 1.0); s.complete()
        // a and b start together and run in the order added; c waits for the longer b plus the delay
        assertEquals(listOf("a 1.0 2.0 1.0 true", "b 1.0 3.0 1.0 true"), run(s, 1.0))
        // At 2.5, a has ended, and b, already run at 1.0, reports init false.
        assertEquals(listOf("b 2.5 3.0 2.5 false"), run(s, 2.5))
        // 3.5 falls in the one-second delay, so nothing runs.
        assertEquals(emptyList<String>(), run(s, 3.5))
        // c's local time is 4.25 - 4 = 0.25.
        assertEquals(listOf("c 0.25 1.0 4.25 true"), run(s, 4.25))
        assertEquals(listOf("d 0.5 1.0 5.5 true"), run(s, 5.5))
        // A span's end is excluded, so d, over [5, 6), does not run at 6.
        assertEquals(emptyList<String>(), run(s, 6.0))
    }

    @Test
    fun repetitionsRestartTimeAndCountTowardsTheCursor() {
        val s = Scheduler()
        s.logged("a", 2.0, repetitions = 3); s.complete()
        s.logged("b", 1.0); s.complete()
        // Three repetitions of 2 s occupy [0, 6). At 5 the third repetition has run 5 - 4 = 1 s.
        assertEquals(listOf("a 1.0 2.0 5.0 true"), run(s, 5.0))
        // b starts at 6, after all repetitions, so 6.5 is local 0.5.
        assertEquals(listOf("b 0.5 1.0 6.5 true"), run(s, 6.5))
    }

    @Test
    fun initOnFirstUpdateAndAgainAfterSeekingBack() {
        val s = Scheduler()
        s.logged("a", 4.0); s.complete()
        s.logged("b", 4.0); s.complete()
        assertEquals(listOf("a 1.0 4.0 1.0 true"), run(s, 1.0))
        assertEquals(listOf("a 2.0 4.0 2.0 false"), run(s, 2.0))
        assertEquals(listOf("b 1.0 4.0 5.0 true"), run(s, 5.0))
        assertEquals(listOf("a 1.0 4.0 1.0 true"), run(s, 1.0))
        // After the seek back to 1, b's next run counts as a first run again.
        assertEquals(listOf("b 2.0 4.0 6.0 true"), run(s, 6.0))
    }

    @Test
    fun beatBarAndBarOffsetShiftAtTheDemosTempo() {
        val s = Scheduler()
        var seen: TaskContext? = null
        s.delay(10.0)
        s.task(60.0) { seen = it }
        s.complete()
        // 6 beats of 60/118 s each after the 10 s delay. One bar holds four beats, so bar is 6 / 4
        // = 1.5.
        s.update(10.0 + 6 * 60.0 / 118.0)
        val c = seen!!
        assertEquals(6.0, c.beat, 1e-9)
        assertEquals(1.5, c.bar, 1e-9)
        assertEquals(0.5, c.barOffsetShift(0.0), 1e-9)
        // The results match the fraction of (beat + shift) / 4 wrapped into [0, 1): 5/4 gives
        // 0.25, and -1/4 wraps to 0.75.
        assertEquals(0.25, c.barOffsetShift(-1.0), 1e-9)
        assertEquals(0.75, c.barOffsetShift(-7.0), 1e-9)
    }
}
