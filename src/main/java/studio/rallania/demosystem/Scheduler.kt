package studio.rallania.demosystem

import kotlin.math.floor

/**
 * A timeline of tasks. Tasks added between two complete() calls start together at the cursor;
 * complete() moves the cursor past the longest of them, delay() moves it on by some seconds.
 */
class Scheduler {
    private class Task(val start: Double, val duration: Double, val repetitions: Int, val body: (TaskContext) -> Unit) {
        val end get() = start + duration * repetitions
        var active = false
    }

    private val tasks = mutableListOf<Task>()
    private val pending = mutableListOf<Task>()
    private var cursor = 0.0

    fun task(duration: Double, repetitions: Int = 1, body: (TaskContext) -> Unit) {
        val task = Task(cursor, duration, repetitions, body)
        tasks += task
        pending += task
    }

    fun complete() {
        cursor = pending.maxOfOrNull { it.end }?.coerceAtLeast(cursor) ?: cursor
        pending.clear()
    }

    fun delay(seconds: Double) {
        cursor += seconds
    }

    /**
     * Runs every task whose span holds time, in the order they were added. A task's time restarts
     * with each repetition; init is set on the first update after the task became active.
     */
    fun update(time: Double) {
        for (task in tasks) {
            if (time >= task.start && time < task.end) {
                val local = time - task.start
                val repetition = floor(local / task.duration)
                task.body(TaskContext(local - repetition * task.duration, task.duration, time, !task.active))
                task.active = true
            } else {
                task.active = false
            }
        }
    }
}
