/*
 * Turns a value into its rounded percentage of the min–max range.
 */
package com.github.valsaren.circular

import kotlin.math.roundToInt

object PercentProgressFormatter : ProgressFormatter {
    override fun format(value: Float, minValue: Float, maxValue: Float): String {
        // For example, value 5 with range 0..20 gives 25.
        val progress = (value - minValue) * 100 / (maxValue - minValue)
        // Equal bounds make the division infinite or NaN, so empty text is returned.
        return if (progress.isInfinite() || progress.isNaN())
            ""
        else
            "${progress.roundToInt()}%"
    }
}
