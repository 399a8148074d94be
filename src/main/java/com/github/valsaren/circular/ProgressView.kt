package com.github.valsaren.circular

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.Paint.Cap
import android.graphics.Paint.Cap.BUTT
import android.graphics.Paint.Cap.ROUND
import android.graphics.Paint.Style.STROKE
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import com.github.valsaren.circular.BackgroundStyle.NONE

/**
 * A TextView drawn as a square with a background circle, a progress arc from progressStartAngle
 * and an optional label or bitmap at the arc's end; its own text stays centered as the label.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class ProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val defaultSize = resources.getDimensionPixelSize(R.dimen.progress_view_default_size)
    private val backgroundPaint = Paint(ANTI_ALIAS_FLAG).apply { style = STROKE }
    private val progressPaint = Paint(ANTI_ALIAS_FLAG).apply { style = STROKE }
    private val progressOnTipDrawablePaint by lazy { Paint(ANTI_ALIAS_FLAG) }
    private val progressOnTipPaint by lazy {
        Paint(ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    }
    private val progressOnTipBounds by lazy { Rect() }
    private val progressRectF = RectF()

    private var progressOnTipBitmap: Bitmap? = null
    private var progressFormatter: ProgressFormatter = DefaultProgressFormatter
    private var progressOnTipFormatter: ProgressFormatter = DefaultProgressFormatter
    private var formattedLabel: String? = null

    /**
     * Sets [BackgroundStyle]
     */
    var progressBackgroundStyle: BackgroundStyle = BackgroundStyle.STROKE
        set(value) {
            field = value
            // Chosen by declaration position (1 is FILL, 2 is FILL_AND_STROKE, anything else
            // STROKE), so reordering the enum constants changes the paint style.
            backgroundPaint.style = when (value.ordinal) {
                1 -> Paint.Style.FILL
                2 -> Paint.Style.FILL_AND_STROKE
                else -> Paint.Style.STROKE
            }
            invalidate()
        }

    /**
     * Sets [ProgressStyle]
     */
    var progressStyle: ProgressStyle = ProgressStyle.STROKE
        set(value) {
            field = value
            // Same position-based mapping as the background style, so the ProgressStyle constant
            // order matters.
            progressPaint.style = when (value.ordinal) {
                1 -> Paint.Style.FILL
                2 -> Paint.Style.FILL_AND_STROKE
                else -> Paint.Style.STROKE
            }
            invalidate()
        }

    /**
     * Sets background color
     */
    var progressBackgroundColor: Int
        get() = backgroundPaint.color
        set(value) {
            backgroundPaint.color = value
            invalidate()
        }

    /**
     * Sets background progress stroke width
     */
    var progressBackgroundStrokeWidth: Float
        get() = backgroundPaint.strokeWidth
        set(value) {
            backgroundPaint.strokeWidth = value
            invalidate()
        }

    /**
     * Sets progress color
     */
    var progressColor: Int
        get() = progressPaint.color
        set(value) {
            progressPaint.color = value
            invalidate()
        }

    /**
     * Sets progress stroke width
     */
    var progressStrokeWidth: Float
        get() = progressPaint.strokeWidth
        set(value) {
            progressPaint.strokeWidth = value
            invalidate()
        }

    /**
     * Start position angle in degrees
     * 0 - start to draw from top of view
     */
    var progressStartAngle = 0f
        set(value) {
            // Canvas measures 0 degrees at three o'clock, so 90 is subtracted when drawing to make
            // 0 mean the top. The getter returns the value set.
            field = value
            invalidate()
        }

    /**
     * Set minimum valid value for "progress"
     */
    var minProgressValue = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Set maximum valid value for "progress".
     * Like "seekbar"
     */
    var maxProgressValue = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Progress to show
     */
    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * If true, progress will be drawn in counterclockwise direction
     * Default: false
     */
    var progressCounterClockwise = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * If true, progress stroke will have rounded corners
     * Default: false
     */
    var progressStrokeCapRound = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * If true, progress value will be shown in the "tip" of progress
     * See:
     *  for text:
     *  @param setProgressOnTipText
     *  for text size
     *  @param setProgressOnTipTextSize
     *  for drawable
     *  @param setProgressOnTipDrawable
     *  @param setProgressOnTipDrawableRes
     *
     * Default: false
     */
    var showProgressOnTip = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Sets progress text color on the tip of progress.
     * Ignored in [showProgressOnTip] == false
     *
     * Default: White
     */
    var progressOnTipTextColor: Int
        get() = progressOnTipPaint.color
        set(value) {
            progressOnTipPaint.color = value
            invalidate()
        }

    /**
     * Sets progress text size on the tip of progress.
     * Ignored in [showProgressOnTip] == false
     *
     * Default: 0
     * 0 means that on the tip of progress will be drawn text in
     * text size == progressStrokeWidth / 2
     */
    var progressOnTipTextSize = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Sets progress text on the tip of progress.
     * Ignored in [showProgressOnTip] == false
     *
     * Default: ""
     * "" means that current progress will be drawn on the tip
     * formatted in accordance with [progressOnTipFormatter]
     */
    var progressOnTipText: String? = ""
        get() {
            // A null or empty stored value is never returned; the formatted progress is returned
            // instead, so this getter gives the label the tip will draw.
            return if (field.isNullOrEmpty()) progressOnTipFormatter.format(
                progress,
                minProgressValue,
                maxProgressValue
            )
            else field
        }
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Sets progress drawable on the tip of progress
     */
    var progressOnTipDrawable: Drawable? = null
        set(value) {
            field = value
            // The drawable is rendered to a bitmap once, here; later changes to the drawable
            // itself are not drawn. Null clears the bitmap.
            progressOnTipBitmap = value?.toBitmap()
            invalidate()
        }

    /**
     * Sets progress drawable From resources
     * on the tip of progress
     */
    var progressOnTipDrawableRes: Int = 0
        set(value) {
            field = value
            // Assigns through progressOnTipDrawable so the bitmap is rebuilt and the view
            // invalidated.
            progressOnTipDrawable = ContextCompat.getDrawable(context, value)
        }

    /**
     * Sets how ProgressView
     * will be displayed.
     *
     * For example: "75%"
     */
    fun setProgressFormatter(formatter: ProgressFormatter?) {
        progressFormatter = formatter ?: DefaultProgressFormatter
        invalidate()
    }

    /**
     * Sets how [progressOnTipText] from
     * [showProgressOnTip] will be displayed.
     *
     * For example: "75%", "75", "75o", "75 of .."
     */
    fun setProgressOnTipFormatter(formatter: ProgressFormatter?) {
        progressOnTipFormatter = formatter ?: DefaultProgressFormatter
        invalidate()
    }

    /**
     * If true, ProgressView will put "%" to the "progress".
     * For example "67%"
     */
    var showProgressAsPercentage = false
        set(showAsPercentage) {
            field = showAsPercentage
            // Replaces whatever formatter was set before; a formatter set later wins while this
            // flag still reads true.
            setProgressFormatter(
                if (showAsPercentage) PercentProgressFormatter
                else DefaultProgressFormatter
            )
        }

    /**
     * If true, ProgressView will put "%" to the [progressOnTipText].
     * For example "67%"
     */
    var showProgressOnTipAsPercentage = false
        set(showAsPercentage) {
            field = showAsPercentage
            setProgressOnTipFormatter(
                if (showAsPercentage) PercentProgressFormatter
                else DefaultProgressFormatter
            )
        }

    private var progressPaintCapStyle = BUTT

    init {
        context.theme
            .obtainStyledAttributes(
                attrs,
                R.styleable.ProgressView,
                0,
                R.style.ProgressViewDefaultStyle
            )?.apply {
                applyAttrs()
            }

        // Set after the attributes so these win; the overrides below keep them fixed anyway.
        includeFontPadding = false
        gravity = Gravity.CENTER
        progressPaintCapStyle = Cap.BUTT
    }

    private var radius = 0f
    private var angle = 0f
    private var progressPercent = 0f

    private fun TypedArray.applyAttrs() {
        progress = getFloat(R.styleable.ProgressView_progress, 0f)
        minProgressValue = getFloat(R.styleable.ProgressView_minProgressValue, 0f)
        maxProgressValue = getFloat(R.styleable.ProgressView_maxProgressValue, 0f)

        val backProgressStyle = getInt(
            R.styleable.ProgressView_progressBackgroundStyle,
            0
        )
        // The attribute indexes the enum by declaration position, so it must lie in 0 until
        // values().size or the lookup throws.
        progressBackgroundStyle = BackgroundStyle.values()[backProgressStyle]

        backgroundPaint.strokeWidth =
            getDimension(R.styleable.ProgressView_progressBackgroundStrokeWidth, 0f)

        backgroundPaint.color =
            getColor(R.styleable.ProgressView_progressBackgroundColor, Color.BLACK)

        val style = getInt(R.styleable.ProgressView_progressStyle, 0)
        progressStyle = ProgressStyle.values()[style]

        progressPaint.strokeWidth = getDimension(R.styleable.ProgressView_progressStrokeWidth, 0f)

        progressPaint.color = getColor(R.styleable.ProgressView_progressColor, Color.BLACK)

        progressStartAngle = getFloat(R.styleable.ProgressView_progressStartAngle, 0f)

        progressStrokeCapRound =
            getBoolean(R.styleable.ProgressView_progressStrokeCapRound, false)

        progressCounterClockwise =
            getBoolean(R.styleable.ProgressView_progressCounterClockwise, false)

        showProgressOnTip = getBoolean(R.styleable.ProgressView_showProgressOnTip, false)

        // getString may return null, which the getter treats like "" and shows formatted progress.
        progressOnTipText = getString(R.styleable.ProgressView_progressOnTipText)

        progressOnTipTextColor =
            getColor(R.styleable.ProgressView_progressOnTipTextColor, Color.WHITE)

        progressOnTipTextSize =
            getDimension(R.styleable.ProgressView_progressOnTipTextSize, 0f)

        progressOnTipDrawable = getDrawable(R.styleable.ProgressView_progressOnTipDrawable)

        // Read after the other attributes, so the formatter chosen here is the one in effect after
        // inflation.
        showProgressAsPercentage =
            getBoolean(R.styleable.ProgressView_showProgressAsPercentage, false)

        showProgressOnTipAsPercentage =
            getBoolean(R.styleable.ProgressView_showProgressOnTipAsPercentage, false)

        // The TypedArray must not be read after recycle.
        recycle()
    }

    /** Font padding is always off, the argument is ignored */
    override fun setIncludeFontPadding(includePad: Boolean) = super.setIncludeFontPadding(false)

    /** Gravity is always centered, the argument is ignored */
    override fun setGravity(gravity: Int) = super.setGravity(Gravity.CENTER)

    // Square view: the smaller of the measured sides
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)

        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        val width = measureDimension(widthSize, widthMode)
        val height = measureDimension(heightSize, heightMode)

        // The smaller side keeps the view square, which onDraw relies on. Width EXACTLY 300 and
        // height UNSPECIFIED 500 give 300 by 300; with no limit on either side, defaultSize.
        val resultDimension = Math.min(width, height).let { if (it == Int.MAX_VALUE) defaultSize else it }
        setMeasuredDimension(resultDimension, resultDimension)
    }

    private fun measureDimension(value: Int, mode: Int): Int {
        return when (mode) {
            View.MeasureSpec.EXACTLY -> value
            // AT_MOST is capped by the default size, so wrap_content gets defaultSize when the
            // parent allows it.
            View.MeasureSpec.AT_MOST -> Math.min(value, defaultSize)
            // UNSPECIFIED 0, as a scrolling parent may pass, sets no limit.
            View.MeasureSpec.UNSPECIFIED -> if (value > 0) value else Int.MAX_VALUE
            else -> value
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        // centerX also serves as the vertical center because the view is square.
        val centerX = width / 2
        val radius = getRadius()

        // The arc's bounding square is inset on all sides by the same amount, so the arc shares
        // the background circle's center and radius.
        val arcFrom = centerX - radius
        val arcTo = width - arcFrom

        val angle = getAngle()

        // The label follows progressFormatter on each draw; text that a caller set itself is kept,
        // and an unchanged label is not set again.
        if (text.isNullOrEmpty() || text.toString() == formattedLabel) {
            formattedLabel = progressFormatter.format(
                progress,
                minProgressValue,
                maxProgressValue
            )
            if (text.toString() != formattedLabel) text = formattedLabel
        }

        if (progressBackgroundStyle != NONE) {
            canvas.drawCircle(
                centerX,
                centerX,
                radius,
                backgroundPaint
            )
        }

        progressRectF.set(
            arcFrom,
            arcFrom,
            arcTo,
            arcTo
        )

        // The cap is forced round whenever a tip label or tip bitmap is drawn, even if
        // progressStrokeCapRound is false.
        progressPaint.strokeCap = getProgressPaintCapStyle()
        // Non-stroke styles draw a wedge through the center instead of a ring segment.
        val useCenter = progressPaint.style != Paint.Style.STROKE

        canvas.drawArc(
            progressRectF,
            progressStartAngle - 90,
            angle,
            useCenter,
            progressPaint
        )

        // The bitmap is drawn whenever one is set, regardless of showProgressOnTip; tip text, if
        // any, goes on top of it.
        progressOnTipBitmap?.let { bitmap ->
            applyProgressOnTipBitmap(canvas, centerX, radius, angle, bitmap)
        }

        if (showProgressOnTip)
            applyProgressOnTip(canvas, centerX, radius, angle)

        // Called last so the centered label is painted over the circle and arc.
        super.onDraw(canvas)
    }

    private fun Drawable.toBitmap(): Bitmap {
        // Drawables with no intrinsic size (such as a ColorDrawable, which reports -1) become a 1
        // by 1 bitmap.
        val width = if (intrinsicWidth > 0) intrinsicWidth else 1
        val height = if (intrinsicHeight > 0) intrinsicHeight else 1

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)

        return bitmap
    }

    private fun applyProgressOnTipBitmap(
        canvas: Canvas,
        centerX: Float,
        radius: Float,
        angle: Float,
        bitmap: Bitmap
    ) {
        // The arc's end point on the circle. Start 0 with angle 90 gives 0 radians, so the point
        // is (centerX + radius, centerX).
        val radAngle = Math.toRadians(progressStartAngle.toDouble() - 90 + angle)
        val sx = centerX + radius * Math.cos(radAngle).toFloat()
        // Integer halving centers the bitmap on that point; a width of 25 shifts it by 12.
        val x = sx - bitmap.width / 2

        val sy = centerX + radius * Math.sin(radAngle).toFloat()
        val y = sy - bitmap.height / 2

        canvas.drawBitmap(bitmap, x, y, progressOnTipDrawablePaint)
    }

    private fun applyProgressOnTip(
        canvas: Canvas,
        centerX: Float,
        radius: Float,
        angle: Float
    ) {
        // Prepare
        progressOnTipPaint.color = progressOnTipTextColor

        val text = progressOnTipText ?: ""
        // Automatic sizing fits the label into half the stroke width.
        val maxWidth = progressPaint.strokeWidth / 2

        if (progressOnTipTextSize == 0f) {
            progressOnTipPaint.textSize = maxWidth
            progressOnTipPaint.getTextBounds(
                text,
                0,
                text.length,
                progressOnTipBounds
            )

            val textWidth = progressOnTipBounds.width()
            if (textWidth > maxWidth) {
                // Shrinks proportionally: stroke 40 gives size 20; bounds 30 wide then scale it by
                // 20/30 to about 13.3. Empty text has width 0 and is left unscaled.
                progressOnTipPaint.textSize *= maxWidth / textWidth
            }
        } else progressOnTipPaint.textSize = progressOnTipTextSize

        // Apply proper offset
        progressOnTipPaint
            .getTextBounds(
                text,
                0,
                text.length,
                progressOnTipBounds
            )
        // A quarter of the font height moves the baseline down so the text sits roughly centered
        // on the tip point. Ascent -40, descent 10 give 12.5.
        val centerHeight =
            (progressOnTipPaint.fontMetrics.descent - progressOnTipPaint.fontMetrics.ascent) / 4

        // Calculate position
        val radAngle = Math.toRadians(progressStartAngle.toDouble() - 90 + angle)
        val x = centerX + radius * Math.cos(radAngle).toFloat()

        val sy = centerX + radius * Math.sin(radAngle).toFloat()
        val y = sy + centerHeight

        // Draw text in a proper spot 'x'.. 'y'..
        canvas.drawText(text, x, y, progressOnTipPaint)
    }

    private fun getProgressPaintCapStyle() =
        if (progressStrokeCapRound || showProgressOnTip || progressOnTipBitmap != null) ROUND
        else BUTT

    /**
     * The stroke straddles the circle, so the wider stroke's full width is taken off the diameter.
     * Width 200, padding 10 and stroke 20 give (200 - 20 - 20) / 2 = 80.
     */
    private fun getRadius(): Float =
        (width.toFloat() - getMaxPadding() - Math.max(backgroundPaint.strokeWidth, progressPaint.strokeWidth)) / 2

    /**
     * The largest padding on any side is applied to every side, doubled for both edges.
     */
    private fun getMaxPadding(): Int =
        Math.max(
            Math.max(
                paddingStart,
                paddingEnd
            ),
            Math.max(
                paddingTop,
                paddingBottom
            )
        ) * 2

    /**
     * Angle to draw
     */
    private fun getAngle(): Float {
        // Progress outside min..max draws no arc.
        return if (progress < minProgressValue || progress > maxProgressValue) 0f
        else {
            val direction = if (progressCounterClockwise) -1 else 1
            // 25 percent gives 90 degrees, or -90 when counterclockwise.
            360 * getProgressPercent() / 100 * direction
        }
    }

    /**
     * Returns the percentage of progress
     */
    private fun getProgressPercent(): Float =
        (progress - minProgressValue) * 100 / (maxProgressValue - minProgressValue)
}
