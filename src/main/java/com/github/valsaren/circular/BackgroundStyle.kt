/*
 * Lists four ways a background can be drawn: stroke, fill, both, or none.
 */
package com.github.valsaren.circular

enum class BackgroundStyle {
    STROKE,
    FILL,
    FILL_AND_STROKE,
    NONE,
}
