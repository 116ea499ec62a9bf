package studio.rallania.camera

import kotlin.math.floor
import kotlin.math.pow
import org.openrndr.math.mix
import org.openrndr.math.slerp

class CameraKeyframer {
    val keys = mutableListOf<CameraKey>()

    /**
     * The camera at time: between two keys it is tweened with the earlier key's mode, before the
     * first and after the last key it holds that key.
     */
    fun frame(time: Double): CameraKey {
        if (keys.isEmpty()) return CameraKey()
        val sorted = keys.sortedBy { it.time }
        val i = sorted.indexOfLast { it.time <= time }
        if (i < 0) return sorted.first()
        if (i == sorted.lastIndex) return sorted.last()
        val k0 = sorted[i]
        val k1 = sorted[i + 1]
        val t = ease(k0.tweenMode, (time - k0.time) / (k1.time - k0.time))
        return CameraKey(
            k0.position.mix(k1.position, t),
            slerp(k0.orientation.normalized, k1.orientation.normalized, t),
            mix(k0.fov, k1.fov, t),
            mix(k0.aperture, k1.aperture, t),
            mix(k0.focalPlane, k1.focalPlane, t),
            mix(k0.focalLength, k1.focalLength, t),
            mix(k0.exposure, k1.exposure, t),
            mix(k0.centerX, k1.centerX, t),
            mix(k0.centerY, k1.centerY, t),
            time,
            k0.tweenMode
        )
    }
}

private fun ease(mode: TweenMode, t: Double) = when (mode) {
    TweenMode.LINEAR -> t
    TweenMode.SMOOTH -> t * t * (3.0 - 2.0 * t)
    TweenMode.EXPO_STAIR_4 -> {
        // step 0..3, then 1 - 2^(-10u) within the step, scaled to reach 1 at the step's end
        val step = floor(t * 4.0).coerceAtMost(3.0)
        (step + (1.0 - 2.0.pow(-10.0 * (t * 4.0 - step))) / (1.0 - 2.0.pow(-10.0))) / 4.0
    }
}
