/*
 * Renders two ProgressViews side by side into a 400 by 200 PNG at target/example.png, then prints
 * each view's size and centre label. One view is configured from an attribute set and the other
 * from code. Robolectric's native graphics mode makes the draw calls produce real pixels. The row
 * is measured, laid out and drawn twice so that the labels are set on the first pass and then
 * shown in their laid-out positions.
 */
package com.github.valsaren.circular

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Draws two ProgressViews into target/example.png; run it with the README's example command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgressViewExample {
    @Test
    fun draw() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Values are given as strings, as an XML layout would supply them; the px units fix the
        // stroke widths in pixels whatever the screen density.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.progress, "65")
            .addAttribute(R.attr.maxProgressValue, "100")
            .addAttribute(R.attr.progressBackgroundColor, "#ffcfd8dc")
            .addAttribute(R.attr.progressBackgroundStrokeWidth, "12px")
            .addAttribute(R.attr.progressColor, "#ff1e88e5")
            .addAttribute(R.attr.progressStrokeWidth, "24px")
            .addAttribute(R.attr.showProgressOnTip, "true")
            .addAttribute(R.attr.showProgressAsPercentage, "true")
            .build()
        val fromAttributes = ProgressView(activity, attrs)
        // Sets the same kind of options through properties, but uses fill styles and a
        // counter-clockwise arc so the two images differ visibly.
        val fromCode = ProgressView(activity).apply {
            maxProgressValue = 10f
            progress = 3.5f
            progressBackgroundStyle = BackgroundStyle.FILL
            progressBackgroundColor = Color.LTGRAY
            progressStyle = ProgressStyle.FILL
            progressColor = Color.rgb(67, 160, 71)
            progressCounterClockwise = true
            textSize = 30f
        }
        val row = LinearLayout(activity).apply {
            setBackgroundColor(Color.WHITE)
            // Each view is given 200 by 200 inside the horizontal row, so together they fill the
            // 400-wide bitmap.
            addView(fromAttributes, 200, 200)
            addView(fromCode, 200, 200)
        }
        activity.setContentView(row)

        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        repeat(2) { // the first draw sets the labels, the second shows them laid out
            // Measure and layout are repeated on each pass because the label text set during the
            // previous draw can change what layout produces.
            row.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
            row.layout(0, 0, 400, 200)
            row.draw(Canvas(bitmap))
        }
        // The path is relative to the working directory, and opening the stream throws if a target
        // directory does not exist there.
        File("target/example.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        for ((name, view) in listOf("from attributes" to fromAttributes, "from code" to fromCode))
            // After the two draws, text holds the centre label the view chose, so the printout
            // shows what the image should read.
            println("$name: ${view.width}x${view.height}, label \"${view.text}\"")
    }
}
