/*
 * Checks the two built-in formatters: the default one rounds to one decimal and prints a dot even
 * under a German default locale, and the percent one rounds the value's share of min..max, giving
 * an empty string when the range is empty.
 */
package com.github.valsaren.circular

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class FormattersTest {
    @Test
    fun defaultFormatterRoundsToOneDecimalWithADotInEveryLocale() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(
                listOf("2", "2.5"),
                listOf(2f, 2.46f).map { DefaultProgressFormatter.format(it, 0f, 100f) }
            )
        } finally {
            // Restored in finally so that a failing assertion does not leave the German locale in
            // place for later tests.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun percentFormatterRoundsTheShareOfTheRange() {
        assertEquals(
            listOf("50%", "33%", "67%", ""),
            listOf(
                PercentProgressFormatter.format(15f, 10f, 20f),
                PercentProgressFormatter.format(1f, 0f, 3f),
                PercentProgressFormatter.format(2f, 0f, 3f),
                PercentProgressFormatter.format(5f, 5f, 5f)
            )
        )
    }
}
