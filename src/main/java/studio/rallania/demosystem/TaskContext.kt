package studio.rallania.demosystem

/**
 * What a task sees on one update: time runs from 0 at the start of the task (or of its current
 * repetition), scheduleTime is the time given to Scheduler.update.
 */
class TaskContext(val time: Double, val duration: Double, val scheduleTime: Double, val init: Boolean, val bpm: Double = 118.0) {
    val beat get() = time * bpm / 60.0
    val bar get() = beat / 4.0

    /**
     * Position within the bar, in 0 until 1, of the beat shifted by beats.
     */
    fun barOffsetShift(beats: Double) = ((beat + beats) / 4.0).mod(1.0)
}
