/*
 * Lists three ways progress can be drawn: stroke, fill, or both, with no option for none.
 */
package com.github.valsaren.circular

enum class ProgressStyle {
    STROKE,
    FILL,
    FILL_AND_STROKE,
}
