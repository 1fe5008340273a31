/*
 * Draws a seven-column step slider inside a RelativeLayout and reports the chosen step to a
 * listener. onMeasure derives every size from the measured box. onDraw then paints the track, a
 * fill up to the thumb's centre, an icon, tick marks, and the thumb with a label taken from
 * currentSelected. Touch moves go to checkForPosition, which snaps the thumb to a column with a
 * 250 ms animation. The animate flag blocks new snaps while one runs, and decides whether
 * ACTION_UP or the animation's end delivers onFlexibleResultSelected.
 */
package com.dralevia.faxi.model.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.dralevia.faxi.R
import com.dralevia.faxi.utils.Utils

class CustomSliderView : RelativeLayout {

    /**
     * Set by setCustomSliderInterface; while it is null, touches are still handled but nothing is
     * reported.
     */
    private var customSliderInterface: CustomSliderInterface? = null

    private val paint: Paint by lazy {

        val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.isFilterBitmap = true
        mPaint.isDither = true

        return@lazy mPaint
    }

    /**
     * Used only for the thumb; the shadow layer puts a grey blur 4 px below it.
     */
    private val shadowPaint: Paint by lazy {

        val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.color = ContextCompat.getColor(context, R.color.N10)
        mPaint.style = Paint.Style.FILL_AND_STROKE
        mPaint.setShadowLayer(4f, 0f, 4f, 0xFF777777.toInt())

        return@lazy mPaint
    }

    private val textPaint: Paint by lazy {

        val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.style = Paint.Style.FILL
        mPaint.color = ContextCompat.getColor(context, R.color.N1)
        // Because the paint is lazy, the size comes from rectangleHeight at first draw (a 100 px
        // view gives 90 * 0.55 = 49.5), and later measures do not change it.
        mPaint.textSize = rectangleHeight * 0.55f
        mPaint.alpha = 255

        return@lazy mPaint
    }

    private var viewHeight: Float = 0F
    private var offsetY: Float = 0F

    private var rectangleWidth = 250f
    private var rectangleHeight = 50f

    private var sliderWidth = 250f
    private var sliderHeight = 50f

    /**
     * Left edge of the thumb in px; drawSlider clamps it to
     * sliderMinXPosition..sliderMaxXPosition.
     */
    private var currentSliderXPosition: Float = 0F
    private var sliderMinXPosition: Float = 0F
    private var sliderMaxXPosition: Float = 0F
    private var touchDisabled = false
    /**
     * Set on ACTION_UP and cleared on ACTION_DOWN; it tells a finishing animation whether it must
     * report the result itself.
     */
    private var actionUp = false

    private val numOfSections: Int = 7
    /**
     * The label shows (currentSelected - 1) * 5, so the initial 2 reads 5 and the snap range 1..6
     * reads 0..25.
     */
    private var currentSelected = 2
    private var spaceOffset: Float = 0f
    private var space: Float = 0f
    /**
     * Offset from the finger to the thumb's left edge, fixed at ACTION_DOWN so a drag keeps the
     * grab point.
     */
    private var delX: Float = 0f

    private var deviationIcon: Bitmap? = null
    private var bitmapOffsetX: Float = 0F
    private var bitmapOffsetY: Float = 0F

    /**
     * True while no snap animation runs; false during the 250 ms of animateSliderToNewPosition.
     */
    var animate = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        // A ViewGroup skips onDraw unless this flag is cleared.
        setWillNotDraw(false)
        invalidate()
        animate = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)

        viewHeight = measuredHeight.toFloat()
        rectangleWidth = measuredWidth.toFloat()
        // The bar takes 90% of the height and offsetY centres it: a 100 px view gives a 90 px bar
        // at offsetY 5.
        rectangleHeight = viewHeight * 0.9f

        if (rectangleWidth != 0f && rectangleHeight != 0f) {
            spaceOffset = rectangleWidth - rectangleWidth * 0.9f
            // With a width of 700 each column is 100 px, so the thumb is 100 px wide, starts at
            // 200 for section 2, and is held within 100..596.
            space = rectangleWidth / numOfSections

            sliderWidth = space
            sliderHeight = rectangleHeight
            offsetY = (viewHeight - rectangleHeight) * 0.5f

            currentSliderXPosition = currentSelected * space
            sliderMinXPosition = space
            sliderMaxXPosition = (numOfSections - 1) * space - 4f

            // Rebuilt on each measure because the icon size follows rectangleHeight.
            createBitmap()
        }

        invalidate()

    }

    private fun createBitmap() {
        val bitmap = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_slider_clock)

        // The icon is a square 60% of the bar height, centred vertically: a 90 px bar gives a 54
        // px icon 18 px below the bar top.
        deviationIcon = Bitmap.createScaledBitmap(bitmap, (rectangleHeight * 0.6f).toInt(), (rectangleHeight * 0.6).toInt(), true)
        bitmapOffsetX = deviationIcon!!.width * 0.5f
        bitmapOffsetY = (rectangleHeight - rectangleHeight * 0.6f) * 0.5f
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            drawBG(canvas)
            drawSlider(canvas)
        }
    }

    private fun drawBG(canvas: Canvas) {

        paint.color = ContextCompat.getColor(context, R.color.N9)
        paint.style = Paint.Style.FILL_AND_STROKE

        // Full-width track, drawn first so the fill, ticks and thumb cover it.
        canvas.drawRoundRect(0f, offsetY, rectangleWidth, (offsetY + rectangleHeight),
                rectangleHeight / 2, viewHeight / 2, paint)
    }

    private fun drawSlider(canvas: Canvas) {

        paint.color = ContextCompat.getColor(context, R.color.P2)
        paint.style = Paint.Style.FILL_AND_STROKE

        // Clamps the stored position on every frame: section 6 targets 6 * space (600 at width
        // 700) but is drawn at 596.
        if (isAtTopValue(currentSliderXPosition)) {
            currentSliderXPosition = sliderMaxXPosition
        } else if (isAtBottomValue(currentSliderXPosition)) {
            currentSliderXPosition = sliderMinXPosition
        }

        // The fill ends at the thumb's centre, so it follows the animation frame by frame.
        canvas.drawRoundRect(0f, offsetY, (currentSliderXPosition + sliderWidth * 0.5f),
                (offsetY + sliderHeight), sliderHeight / 2, sliderHeight / 2, paint)

        deviationIcon?.let { canvas.drawBitmap(it, bitmapOffsetX, bitmapOffsetY + offsetY, paint) }

        // One 4 x 12 px tick per column 1..6 at the column centre; ticks left of the selected
        // section use N9. With space 100 and currentSelected 3, the ticks at 150 and 250 take N9.
        for (x in 1 until numOfSections) {

            if (x < currentSelected) {
                paint.color = ContextCompat.getColor(context, R.color.N9)
                paint.style = Paint.Style.FILL_AND_STROKE

                canvas.drawRoundRect(x * space + space * 0.5f - 2, viewHeight / 2 - 6, x * space + space * 0.5f + 2,
                        viewHeight / 2 + 6,
                        1f, 3f, paint)
            } else {
                paint.color = ContextCompat.getColor(context, R.color.N7)
                paint.style = Paint.Style.FILL_AND_STROKE

                canvas.drawRoundRect(x * space + space * 0.5f - 2, viewHeight / 2 - 6, x * space + space * 0.5f + 2,
                        viewHeight / 2 + 6,
                        1f, 3f, paint)
            }
        }

        // Draw Slider
        val sliderRect = RectF(currentSliderXPosition, offsetY, (currentSliderXPosition + sliderWidth), (offsetY + sliderHeight))
        // The thumb is painted after the fill and ticks, so it covers them.
        canvas.drawRoundRect(sliderRect, sliderHeight / 2, sliderHeight / 2, shadowPaint)


        val labelRect = RectF(sliderRect)

        var timeText = ((currentSelected - 1) * 5).toString()
        var unitText = " " + context.getString(R.string.cp_m)

        // right and bottom are reused as the number's width and height. left and top are then
        // shifted to centre the number within the thumb's left 70%: a 100 px thumb and 20 px of
        // text give left + 25.
        labelRect.right = textPaint.measureText(timeText, 0, timeText.length)
        labelRect.bottom = textPaint.descent() - textPaint.ascent()
        labelRect.left += (sliderRect.width() * 0.7f - labelRect.right) / 2.0f
        labelRect.top += (sliderRect.height() - labelRect.bottom) / 2.0f
        textPaint.color = ContextCompat.getColor(context, R.color.N1)

        // The baseline is top minus ascent, because ascent is negative.
        canvas.drawText(timeText, labelRect.left, labelRect.top - textPaint.ascent(), textPaint)

        textPaint.color = ContextCompat.getColor(context, R.color.N5)
        // The unit starts right after the number's measured width, drawn in N5.
        canvas.drawText(unitText, labelRect.left + labelRect.right, labelRect.top - textPaint.ascent(), textPaint)

    }

    /**
     * Returns true for every event, so the view keeps the gesture even while touchDisabled is set.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        if (!touchDisabled) {
            when (event?.actionMasked) {

                MotionEvent.ACTION_DOWN -> {
                    actionUp = false
                    delX = currentSliderXPosition - (event)!!.x
                    customSliderInterface?.onActionDown()
                }

                MotionEvent.ACTION_MOVE -> {
                    event?.let {
                        // Passes the projected thumb left edge rather than the raw finger
                        // position.
                        checkForPosition(it.x + delX)

                    }
                }

                MotionEvent.ACTION_UP -> {
                    actionUp = true

                    // With no animation running, the result is reported now; otherwise
                    // onAnimationEnd reports it because actionUp is set.
                    if (animate) {
                        customSliderInterface?.onFlexibleResultSelected(currentSelected)
                    }

                    customSliderInterface?.onActionUp()
                }
            }
        }

        return true
    }

    private fun isAtTopValue(value: Float): Boolean {
        return value >= sliderMaxXPosition
    }

    private fun isAtBottomValue(value: Float): Boolean {
        return value <= sliderMinXPosition
    }

    private fun animateSliderToNewPosition(newPosition: Float, value: Int) {

        // Blocks checkForPosition and defers ACTION_UP reporting until onAnimationEnd.
        animate = false

        ValueAnimator.ofFloat(currentSliderXPosition, newPosition).apply {

            duration = 250

            addUpdateListener {
                currentSliderXPosition = it.animatedValue as Float
                invalidate()
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // currentSelected, and with it the label and ticks, changes only when the
                    // animation finishes.
                    currentSelected = value

                    if (actionUp) {
                        customSliderInterface?.onFlexibleResultSelected(currentSelected)
                    }

                    animate = true
                    invalidate()
                }
            })

            start()
        }
    }

    private fun checkForPosition(x: Float) {

        // Moves during an animation are dropped, so a fast drag can pass over windows without
        // selecting them.
        if (animate) {

            // Only sections 1..6 can be chosen; column 0 is never selected.
            for (i in 1..numOfSections - 1) {
                // Section i matches x in [space*i - 0.3*sliderWidth, space*i +
                // 0.3*sliderWidth]. With space 100 and i = 3 that is 270..330. Between windows the
                // current section stays selected, and since the windows never overlap at most one
                // animation starts.
                if (x >= (space * i) - sliderWidth * 0.3f) {
                    if (x <= (space * i) + sliderWidth * 0.3f) {
                        if (currentSelected != i) {
                            animateSliderToNewPosition(space * i, i)
                        }
                    }
                }
            }
        }
    }

    fun setCustomSliderInterface(customSliderInterface: CustomSliderInterface) {
        this.customSliderInterface = customSliderInterface
    }

    interface CustomSliderInterface {

        /**
         * Receives currentSelected: 1..6 after a snap, or 2 if none happened.
         */
        fun onFlexibleResultSelected(result: Int)

        fun onActionDown()

        fun onActionUp()
    }
}
