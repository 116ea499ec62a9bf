/*
 * Holds the drawing settings for a city; the floor fill and floor intensity default to the main
 * fill and intensity.
 */
package studio.rallania.screens

import org.openrndr.color.ColorRGBa

class CityStyle(
    var fill: ColorRGBa,
    var upIntensity: Double,
    var patternIntensity: Double,
    var explode: Double = 0.0,
    val selected: Double = -5.0,
    val floorFill: ColorRGBa? = fill,
    val floorUpIntensity: Double = upIntensity,
)
