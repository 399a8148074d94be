/*
 * Formats the raw value as decimal text, ignoring the range bounds.
 */
package com.github.valsaren.circular

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

object DefaultProgressFormatter : ProgressFormatter {
    private val decimalFormat: DecimalFormat by lazy {
        // Keeps at most one fraction digit, with no trailing zero (3.0 gives "3", 2.46 gives
        // "2.5"), and forces '.' as the separator whatever the default locale.
        DecimalFormat("#.#").also {
            val symbols = DecimalFormatSymbols()
            symbols.decimalSeparator = '.'
            it.decimalFormatSymbols = symbols
        }
    }

    override fun format(value: Float, minValue: Float, maxValue: Float): String =
        decimalFormat.format(value)
}
