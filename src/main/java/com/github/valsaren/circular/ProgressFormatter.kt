/*
 * Contract for turning a progress value and its range into display text.
 */
package com.github.valsaren.circular

interface ProgressFormatter {
    fun format(value: Float, minValue: Float, maxValue: Float): String
}
