package studio.rallania

import org.openrndr.animatable.Animatable

/**
 * The demo camera's eye, animated per coordinate.
 */
class CameraPosition(var x: Double = 0.0, var y: Double = 0.0, var z: Double = 0.0) : Animatable()
