// Stand-in for OPENRNDR 0.3's Animatable: animates a subclass's Double var properties (found by name) over real time.
package org.openrndr.animatable

open class Animatable {
    private class Animation(val property: String, val target: Double, val start: Double, val end: Double) { var from: Double? = null }

    private val queue = mutableListOf<Animation>()
    private var cursor = 0.0

    private fun now() = System.nanoTime() / 1e6
    private fun get(property: String) = javaClass.getMethod("get" + property.replaceFirstChar { it.uppercase() }).invoke(this) as Double
    private fun set(property: String, value: Double) {
        javaClass.getMethod("set" + property.replaceFirstChar { it.uppercase() }, Double::class.java).invoke(this, value)
    }

    /** Moves [variable] linearly to [target] over [durationInMs]; it starts after the last delay and after the property's earlier animations. */
    fun animate(variable: String, target: Double, durationInMs: Long) {
        get(variable) // fails at once for a missing property
        val start = maxOf(now(), cursor, queue.filter { it.property == variable }.maxOfOrNull { it.end } ?: 0.0)
        queue += Animation(variable, target, start, start + durationInMs)
    }

    /** Later animations start [durationInMs] after every animation queued so far has ended. */
    fun delay(durationInMs: Long) {
        cursor = maxOf(now(), cursor, queue.maxOfOrNull { it.end } ?: 0.0) + durationInMs
    }

    fun cancel() {
        queue.clear()
        cursor = 0.0
    }

    /** Sets every animated property to its value at this moment; finished animations leave the queue. */
    fun updateAnimation() {
        val now = now()
        for (a in queue.toList()) {
            if (now < a.start || queue.first { it.property == a.property } !== a) continue
            val from = a.from ?: get(a.property).also { a.from = it }
            val t = if (a.end > a.start) ((now - a.start) / (a.end - a.start)).coerceAtMost(1.0) else 1.0
            set(a.property, from + (a.target - from) * t)
            if (t >= 1.0) queue.remove(a)
        }
    }
}
