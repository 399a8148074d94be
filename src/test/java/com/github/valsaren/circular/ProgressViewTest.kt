/*
 * Pins down how ProgressView reads attributes, measures itself, and draws its background circle,
 * progress arc, tip label and tip drawable, and how it fills its centre label. Each test builds a
 * view through view(), which makes it the activity's 200 by 200 content with fixed defaults. It
 * then calls drawn() to measure, lay out and draw the view into a bitmap canvas. Robolectric's
 * ShadowCanvas records the circles, arcs, text and drawables drawn there, and the tests query them
 * by index. The centre label is only updated during a draw, so tests call drawn() before reading
 * text.
 */
package com.github.valsaren.circular

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View.MeasureSpec
import android.view.ViewGroup.LayoutParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas

@RunWith(RobolectricTestRunner::class)
class ProgressViewTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A 200 by 200 view in the activity, progress 25 of 0..100, stroke widths 10 and 40. */
    private fun view(configure: ProgressView.() -> Unit = {}) = ProgressView(activity).apply {
        activity.setContentView(this, LayoutParams(200, 200))
        maxProgressValue = 100f
        progress = 25f
        progressBackgroundStrokeWidth = 10f
        progressStrokeWidth = 40f
        // Runs last so a test's own settings override these defaults; for example, progress = 30f
        // replaces 25.
        configure()
    }

    private fun ProgressView.drawn(): ShadowCanvas {
        measure(exactly(200), exactly(200))
        layout(0, 0, 200, 200)
        // The bitmap matches the laid-out size, so all of the view's drawing lands on it.
        val canvas = Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
        draw(canvas)
        // The shadow keeps every draw call in order; getDrawnArc(0), for instance, is the first
        // arc drawn.
        return shadowOf(canvas)
    }

    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    /**
     * Passes the raw specs straight to measure and returns the measured width and height as a
     * two-element list.
     */
    private fun measured(width: Int, height: Int) =
        view().apply { measure(width, height) }.run { listOf(measuredWidth, measuredHeight) }

    @Test
    fun attributesLandInProperties() {
        // Enum attributes are given by name, and "none" and "fill_and_stroke" map to the constants
        // asserted below.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.progress, "30")
            .addAttribute(R.attr.minProgressValue, "10")
            .addAttribute(R.attr.maxProgressValue, "50")
            .addAttribute(R.attr.progressBackgroundStyle, "none")
            .addAttribute(R.attr.progressBackgroundStrokeWidth, "4px")
            .addAttribute(R.attr.progressBackgroundColor, "#ff0000")
            .addAttribute(R.attr.progressStyle, "fill_and_stroke")
            .addAttribute(R.attr.progressStrokeWidth, "8px")
            .addAttribute(R.attr.progressColor, "#00ff00")
            .addAttribute(R.attr.progressStartAngle, "30")
            .addAttribute(R.attr.progressStrokeCapRound, "true")
            .addAttribute(R.attr.progressCounterClockwise, "true")
            .addAttribute(R.attr.showProgressOnTip, "true")
            .addAttribute(R.attr.progressOnTipText, "tip")
            .addAttribute(R.attr.progressOnTipTextColor, "#0000ff")
            .addAttribute(R.attr.progressOnTipTextSize, "6px")
            .addAttribute(R.attr.progressOnTipDrawable, "@android:color/black")
            .addAttribute(R.attr.showProgressAsPercentage, "true")
            .addAttribute(R.attr.showProgressOnTipAsPercentage, "true")
            .build()
        val view = ProgressView(activity, attrs)
        activity.setContentView(view, LayoutParams(200, 200))

        with(view) {
            assertEquals(listOf(30f, 10f, 50f), listOf(progress, minProgressValue, maxProgressValue))
            assertEquals(BackgroundStyle.NONE, progressBackgroundStyle)
            assertEquals(ProgressStyle.FILL_AND_STROKE, progressStyle)
            assertEquals(listOf(4f, 8f), listOf(progressBackgroundStrokeWidth, progressStrokeWidth))
            assertEquals(
                listOf(Color.RED, Color.GREEN, Color.BLUE),
                listOf(progressBackgroundColor, progressColor, progressOnTipTextColor)
            )
            assertEquals(30f, progressStartAngle)
            assertTrue(progressStrokeCapRound && progressCounterClockwise && showProgressOnTip)
            assertTrue(showProgressAsPercentage && showProgressOnTipAsPercentage)
            assertEquals("tip", progressOnTipText)
            assertEquals(6f, progressOnTipTextSize)
            assertNotNull(progressOnTipDrawable)
            // Drawing is what sets the label: 30 in 10..50 is (30 - 10) / (50 - 10), which gives
            // 50%.
            drawn()
            assertEquals("50%", text.toString())
            // A null tip text falls back to the formatted tip value, which is a percentage here
            // because showProgressOnTipAsPercentage is on.
            progressOnTipText = null
            assertEquals("50%", progressOnTipText)
        }
    }

    @Test
    fun wrapContentIsSquareAndCappedByDefaultSize() {
        val defaultSize = activity.resources.getDimensionPixelSize(R.dimen.progress_view_default_size)
        val atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)
        // An AT_MOST width of 1000 and an EXACTLY height of 500 both give defaultSize, so the view
        // stays square and does not stretch to either limit.
        assertEquals(listOf(defaultSize, defaultSize), measured(atMost, exactly(500)))
    }

    @Test
    fun measureModes() {
        val unspecified = MeasureSpec.makeMeasureSpec(500, MeasureSpec.UNSPECIFIED)
        // An exact width decides both sides when the height is unconstrained.
        assertEquals(listOf(300, 300), measured(exactly(300), unspecified))
        // An AT_MOST limit below the default size wins, giving 50 by 50.
        assertEquals(listOf(50, 50), measured(MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST), unspecified))
        // A scrolling parent may pass UNSPECIFIED 0: it sets no limit, so the other side decides.
        val unspecifiedZero = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        assertEquals(listOf(300, 300), measured(exactly(300), unspecifiedZero))
    }

    @Test
    fun drawsBackgroundCircleAndProgressArc() {
        val canvas = view { progressBackgroundColor = Color.GRAY; progressColor = Color.RED }.drawn()

        val circle = canvas.getDrawnCircle(0)
        // (200 - 40) / 2: the wider stroke is taken off the diameter.
        assertEquals(listOf(100f, 100f, 80f), listOf(circle.centerX, circle.centerY, circle.radius))
        assertEquals(Color.GRAY, circle.paint.color)
        // The background keeps its own stroke width of 10, even though the radius was reduced by
        // the wider stroke of 40.
        assertEquals(10f, circle.paint.strokeWidth)
        val arc = canvas.getDrawnArc(0)
        // The oval is the 80 radius around the centre at 100, so its edges run from 20 to 180.
        assertEquals(listOf(20f, 20f, 180f, 180f), arc.oval.run { listOf(left, top, right, bottom) })
        // The arc starts at the top, -90 degrees, and 25 of 0..100 sweeps a quarter of 360, which
        // is 90 degrees.
        assertEquals(listOf(-90f, 90f), listOf(arc.startAngle, arc.sweepAngle))
        assertFalse(arc.useCenter)
        assertEquals(Color.RED, arc.paint.color)
        assertEquals(Paint.Cap.BUTT, arc.paint.strokeCap)
    }

    @Test
    fun sweepFollowsRangeAndDirection() {
        fun sweep(configure: ProgressView.() -> Unit) = view(configure).drawn().getDrawnArc(0).sweepAngle
        // Progress outside the range gives no sweep at all, below the range (-1) as well as above
        // it (101).
        assertEquals(0f, sweep { progress = -1f })
        assertEquals(0f, sweep { progress = 101f })
        // Counter-clockwise turns the same quarter into a negative sweep.
        assertEquals(-90f, sweep { progressCounterClockwise = true })
    }

    @Test
    fun stylesChoosePaintStyles() {
        val fill = view { progressStyle = ProgressStyle.FILL; progressBackgroundStyle = BackgroundStyle.FILL }.drawn()
        assertEquals(Paint.Style.FILL, fill.getDrawnCircle(0).paint.style)
        assertEquals(Paint.Style.FILL, fill.getDrawnArc(0).paint.style)
        // A filled arc uses the centre, so it is drawn as a pie slice rather than a band.
        assertTrue(fill.getDrawnArc(0).useCenter)

        val both = view {
            progressStyle = ProgressStyle.FILL_AND_STROKE
            progressBackgroundStyle = BackgroundStyle.FILL_AND_STROKE
        }.drawn()
        assertEquals(Paint.Style.FILL_AND_STROKE, both.getDrawnCircle(0).paint.style)
        assertEquals(Paint.Style.FILL_AND_STROKE, both.getDrawnArc(0).paint.style)

        val none = view { progressBackgroundStyle = BackgroundStyle.NONE }.drawn()
        // With no background style, no circle is drawn but the progress arc still is.
        assertEquals(0, none.circlePaintHistoryCount)
        assertEquals(1, none.arcPaintHistoryCount)
    }

    @Test
    fun capIsRoundWhenAskedOrWithATip() {
        fun cap(configure: ProgressView.() -> Unit) = view(configure).drawn().getDrawnArc(0).paint.strokeCap
        assertEquals(Paint.Cap.ROUND, cap { progressStrokeCapRound = true })
        // A tip label or a tip drawable forces a round cap even though progressStrokeCapRound is
        // left false.
        assertEquals(Paint.Cap.ROUND, cap { showProgressOnTip = true })
        assertEquals(Paint.Cap.ROUND, cap { progressOnTipDrawable = ShapeDrawable() })
    }

    @Test
    fun centreLabelFollowsProgressAndFormatter() {
        val view = view { progress = 30f }
        view.drawn()
        // The default formatter prints 30f as "30", with no trailing ".0".
        assertEquals("30", view.text.toString())
        view.progress = 40f
        view.drawn()
        assertEquals("40", view.text.toString())

        view.showProgressAsPercentage = true
        view.drawn()
        assertEquals("40%", view.text.toString())
        view.setProgressFormatter(object : ProgressFormatter {
            override fun format(value: Float, minValue: Float, maxValue: Float) = "$value of $maxValue"
        })
        view.drawn()
        assertEquals("40.0 of 100.0", view.text.toString())
        // Null restores the plain default formatter, which gives "40" and not "40%", even though
        // showProgressAsPercentage is still true.
        view.setProgressFormatter(null)
        view.drawn()
        assertEquals("40", view.text.toString())

        // Gravity and font padding are fixed by the view, so these assignments do not take effect.
        view.gravity = Gravity.START
        view.includeFontPadding = true
        assertEquals(Gravity.CENTER, view.gravity)
        assertFalse(view.includeFontPadding)
    }

    @Test
    fun callerTextIsKeptAndAnUnchangedLabelIsNotSetAgain() {
        val view = view()
        var changes = 0
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { changes++ }
            override fun afterTextChanged(s: Editable?) {}
        })
        view.drawn()
        view.drawn()
        // The second draw has the same progress, so the label is not set again and the watcher
        // fires only once.
        assertEquals(1, changes)

        // Text set by the caller survives a later progress change and redraw.
        view.text = "own"
        view.progress = 50f
        view.drawn()
        assertEquals("own", view.text.toString())
    }

    @Test
    fun tipLabelIsDrawnAtTheArcEnd() {
        val view = view { showProgressOnTip = true; progressOnTipTextColor = Color.YELLOW }
        val text = view.drawn().getDrawnTextEvent(0)
        assertEquals("25", text.text)
        // At 25% the arc ends at the right-hand side, 100 + 80 = 180 across; the baseline is at or
        // below the centre line.
        assertEquals(180f, text.x, 0.01f)
        assertTrue(text.y >= 100f)
        assertEquals(Color.YELLOW, text.paint.color)
        // By default the text size is half the progress stroke: 40 / 2 = 20, and after the change
        // below, 60 / 2 = 30.
        assertEquals(20f, text.paint.textSize)

        view.showProgressOnTipAsPercentage = true
        assertEquals("25%", view.drawn().getDrawnTextEvent(0).text)
        // A null tip formatter brings back the plain value, "25", even with
        // showProgressOnTipAsPercentage set.
        view.setProgressOnTipFormatter(null)
        assertEquals("25", view.progressOnTipText)
        view.progressOnTipText = "tip"
        assertEquals("tip", view.drawn().getDrawnTextEvent(0).text)
    }

    @Test
    fun tipTextSizeFollowsStrokeUntilSet() {
        val view = view { showProgressOnTip = true }
        assertEquals(20f, view.drawn().getDrawnTextEvent(0).paint.textSize)
        view.progressStrokeWidth = 60f
        assertEquals(30f, view.drawn().getDrawnTextEvent(0).paint.textSize)
        // An explicit size stops the text size from following the stroke width.
        view.progressOnTipTextSize = 7f
        assertEquals(7f, view.drawn().getDrawnTextEvent(0).paint.textSize)
    }

    @Test
    fun tipDrawableIsDrawnCentredOnTheArcEnd() {
        val view = view {
            progressOnTipDrawable = ShapeDrawable().apply { intrinsicWidth = 10; intrinsicHeight = 10 }
        }
        // The 10 by 10 drawable is centred on the arc end at (180,100), so its top-left corner is
        // at (175,95).
        assertTrue(view.drawn().description.contains("at (175,95)"))

        view.progressOnTipDrawableRes = android.R.color.black
        // The drawable set from a resource is reported at the arc end point itself.
        assertTrue(view.drawn().description.contains("at (180,100)"))

        view.progressOnTipDrawable = null
        assertNull(view.progressOnTipDrawable)
        // Clearing the drawable removes any positioned drawing from the canvas record.
        assertFalse(view.drawn().description.contains(" at ("))
    }
}
