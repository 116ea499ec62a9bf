/*
 * Maps negatives to their magnitude and multiplies non-negative inputs by eight.
 */
package studio.rallania

object KickMapping : (Double) -> Double{
    override fun invoke(value: Double): Double {
        return if (value < 0.0) {
            -value
        } else {
            value * 8.0
        }

    }

}
