/*
 * Draws a four-section pill-shaped slider with one transport icon per section and lets the user
 * tap or drag the thumb between sections. onMeasure derives all geometry, including section width,
 * thumb size and clamp bounds, and scales the icons; onDraw then paints the background, a filled
 * track up to the thumb, the shadowed thumb and the icons. Touch events pick a section and start a
 * 250 ms ValueAnimator, and further position changes are ignored until it ends. The selection is
 * held as a section index and passed through mapTransportMode before it reaches the listener.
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
import com.dralevia.faxi.log.Logger
import com.dralevia.faxi.utils.Utils

/**
 * [RelativeLayout] Backed by [Canvas] with [ValueAnimator] to [animate] the slider when it's moved to a new position.
 */
class TransportModeSliderView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

  companion object {
    val TAG = "TransportModeSliderView"
  }

  /**
   * onTransportModeSelected fires when selectedTransportMode is assigned, on ACTION_UP if no
   * animation is running, and at the end of an animation if the finger is already up; onActionDown
   * and onActionUp mirror the touch.
   */
  interface TransportModeSliderInterface {
    fun onTransportModeSelected(result: Int)
    fun onActionDown()
    fun onActionUp()
  }

  private var viewHeight = 0f

  private var rectangleWidth = 250.0F
  private var rectangleHeight = 50.0F

  private var sliderWidth = 250.0F
  private var sliderHeight = 50.0F

  /**
   * Left edge of the thumb in pixels; drawSlider clamps it to the range from sliderMinXPosition to
   * sliderMaxXPosition.
   */
  private var currentSliderXPosition: Float = 0.toFloat()

  private var sliderOffsetY = 0f
  private var offsetY = 0f
  private var step = 0f
  private var spaceOffset = 0f

  private var sliderMinXPosition: Float = 0.toFloat()
  private var sliderMaxXPosition: Float = 0.toFloat()

  /**
   * Gap between the thumb's left edge and the finger at ACTION_DOWN, so dragging keeps the point
   * where the thumb was grabbed.
   */
  private var delX: Float = 0.toFloat()

  /**
   * Lets an animation that finishes after the finger lifts still report the final selection.
   */
  private var actionUp = false

  /**
   * Section index 0 to 3 (the slider position), not the mode value the listener receives.
   */
  private var currentSelected: Int = 0

  // section icons
  private var transportWalking: Bitmap? = null
  private var transportCycling: Bitmap? = null
  private var transportDriving: Bitmap? = null
  private var transportLift: Bitmap? = null

  private var transportModeSliderInterface: TransportModeSliderInterface? = null

  private val numOfSections = 4

  var selectedTransportMode = 0
    set(value) {
      // The mapping swaps 0 with 2 and 1 with 3, so it is its own inverse: mode 0 gives section 2,
      // and the field stores that section index.
      field = mapTransportMode(value)
      currentSelected = field
      // step is 0 until the first measure, so an early assignment draws at x 0 until onMeasure
      // recomputes the position from currentSelected.
      currentSliderXPosition = field * step
      transportModeSliderInterface?.onTransportModeSelected(value)
      invalidate()
    }

  /**
   * Disable [RelativeLayout] touch listening.
   */
  var touchDisabled: Boolean = false

  /**
   * [ValueAnimator] is running; new slider positions are ignored until it ends.
   */
  var animate = false

  /**
   * Shared by the background, the track fill and the icons; drawBG sets its colour every frame, so
   * the track fill uses the same colour.
   */
  private val paint: Paint by lazy {
    val pt = Paint(Paint.ANTI_ALIAS_FLAG)
    pt.isFilterBitmap = true
    pt.isDither = true

    return@lazy pt
  }

  /**
   * Thumb paint with a grey shadow offset 4 px downward.
   */
  private val shadowPaint: Paint by lazy {
    val pt = Paint(Paint.ANTI_ALIAS_FLAG)
    pt.color = ContextCompat.getColor(context, R.color.N10)
    pt.style = Paint.Style.FILL_AND_STROKE
    pt.setShadowLayer(4.toFloat(), 0f, 4.toFloat(), 0xff777777.toInt())

    return@lazy pt
  }

  private val textPaint: Paint by lazy {
    val pt = Paint(Paint.ANTI_ALIAS_FLAG)
    pt.style = Paint.Style.FILL
    pt.color = ContextCompat.getColor(context, R.color.A2)
    pt.textSize = rectangleHeight * 0.4f
    pt.alpha = 0xff

    return@lazy pt
  }

  init {
    // ViewGroups skip onDraw by default, so without this nothing would be painted.
    setWillNotDraw(false)
    invalidate()
  }

  /**
   * Example: a 400 by 100 view gives rectangleHeight 90, step and sliderWidth 100, sliderHeight
   * 81, sliderOffsetY 4.5, and clamp bounds 4 and 296.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    setMeasuredDimension(measuredWidth, measuredHeight)

    viewHeight = measuredHeight.toFloat()

    rectangleWidth = measuredWidth.toFloat()
    rectangleHeight = viewHeight * 0.9f

    // Skips the layout pass while the size is zero, because createScaledBitmap rejects a zero
    // width or height.
    if (rectangleWidth != 0f && rectangleHeight != 0f) {
      spaceOffset = rectangleWidth - rectangleWidth * 0.9f
      step = rectangleWidth / numOfSections
      sliderWidth = step
      sliderHeight = rectangleHeight * 0.9f

      offsetY = (viewHeight - rectangleHeight) * 0.5f
      sliderOffsetY = (rectangleHeight - sliderHeight) * 0.5f
      currentSliderXPosition = currentSelected * step
      sliderMinXPosition = 4f
      // The last section starts at 3 × step, so the 4 px inset keeps the thumb off the right edge,
      // just as the 4 px minimum does on the left.
      sliderMaxXPosition = ((numOfSections - 1) * step - 4f)

      createBitmap()
    }

    invalidate()
  }

  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)

    canvas?.let {
      drawBG(it)
      drawSlider(it)
    }
  }

  private fun drawBG(canvas: Canvas) {
    paint.color = ContextCompat.getColor(context, R.color.N9)
    paint.style = Paint.Style.FILL_AND_STROKE

    // Drawn from y 0 and not from offsetY; the x and y corner radii come from different heights.
    canvas.drawRoundRect(0f, 0f, rectangleWidth, rectangleHeight, rectangleHeight / 2, viewHeight / 2, paint)
  }

  private fun drawSlider(canvas: Canvas) {

    // Clamping writes back to the stored position, so a thumb set to x 0 for section 0 becomes 4
    // after the first draw.
    if (isAtTopValue(currentSliderXPosition)) {
      currentSliderXPosition = sliderMaxXPosition
    } else if (isAtBottomValue(currentSliderXPosition)) {
      currentSliderXPosition = sliderMinXPosition
    }

    // bg
    canvas.drawRoundRect(
      0f, sliderOffsetY, currentSliderXPosition + (sliderWidth * 0.5f), sliderHeight + sliderOffsetY,
      sliderHeight / 2, sliderHeight / 2,
      paint
    )

    // slider
    canvas.drawRoundRect(
      RectF(
        currentSliderXPosition, sliderOffsetY, currentSliderXPosition + sliderWidth,
        sliderHeight + sliderOffsetY
      ), sliderHeight / 2, sliderHeight / 2, shadowPaint
    )

    // Each icon is centred on its section: with step 100 the centres are 50, 150, 250 and 350, and
    // each is centred vertically in the rectangle.
    for (i in 0 until numOfSections) {
      val qHalf = sliderWidth * 0.5f + i * step

      when (i) {
        0 -> transportWalking?.let {
          canvas.drawBitmap(it, qHalf - it.width * 0.5f, (rectangleHeight - it.height) * 0.5f, paint)
        }
        1 -> transportCycling?.let {
          canvas.drawBitmap(it, qHalf - it.width * 0.5f, (rectangleHeight - it.height) * 0.5f, paint)
        }
        2 -> transportDriving?.let {
          canvas.drawBitmap(it, qHalf - it.width * 0.5f, (rectangleHeight - it.height) * 0.5f, paint)
        }
        3 -> transportLift?.let {
          canvas.drawBitmap(it, qHalf - it.width * 0.5f, (rectangleHeight - it.height) * 0.5f, paint)
        }
      }
    }
  }

  /**
   * Returns true even when touch is disabled, which consumes every event, so MOVE and UP keep
   * arriving after DOWN.
   */
  override fun onTouchEvent(event: MotionEvent?): Boolean {
    if (!touchDisabled) {
      when (event?.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          actionUp = false
          delX = currentSliderXPosition - event.x
          checkForPosition(event.x)

          transportModeSliderInterface?.onActionDown()
        }

        MotionEvent.ACTION_UP -> {
          actionUp = true
          if (!animate) {
            Logger.e(TAG, "onActionUp: $currentSelected")
            // Reports at once only when idle; during an animation the report waits for
            // onAnimationEnd, which sees actionUp set here.
            transportModeSliderInterface?.onTransportModeSelected(mapTransportMode(currentSelected))
          }
          transportModeSliderInterface?.onActionUp()
        }

        // Finger x plus delX gives the thumb's left edge; adding half the width passes the thumb's
        // centre for the hit test.
        MotionEvent.ACTION_MOVE -> checkForPositionOnActionMove(event.x + delX + sliderWidth * 0.5f)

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

  /**
   * currentSelected changes only when the animation ends, and the animate flag blocks new targets
   * until then.
   */
  private fun animateSliderToNewPosition(newPosition: Float, section: Int) {
    animate = true
    val positionAnimator = ValueAnimator.ofFloat(currentSliderXPosition, newPosition)
    positionAnimator.duration = 250
    positionAnimator.addUpdateListener { animation ->
      currentSliderXPosition = animation.animatedValue as Float
      invalidate()
    }

    positionAnimator.addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) {
        currentSelected = section

        if (actionUp) {
          transportModeSliderInterface?.onTransportModeSelected(mapTransportMode(currentSelected))
        }

        animate = false
        invalidate()
      }
    })

    positionAnimator.start()
  }

  private fun checkForPosition(positionX: Float) {
    if (!animate) {
      for (i in 0 until numOfSections) {
        val q = sliderWidth * 0.5f + i * step

        // A tap selects the section whose span contains x: with step 100, x 130 falls in section
        // 1, whose open span runs from 0 to 200 around centre 50 + 100.
        if (positionX > q - sliderWidth * 0.5f && positionX < q + sliderWidth * 0.5f) {
          if (currentSelected != i) {
            // Re-bases the grab offset on the target section's left edge, so a following drag
            // continues from where the thumb will land.
            delX = i * step - positionX
            animateSliderToNewPosition(i * step, i)
          }
        }
      }
    }
  }

  private fun checkForPositionOnActionMove(positionX: Float) {
    if (!animate) {
      for (i in 0 until numOfSections) {
        val q = sliderWidth * 0.5f + i * step

        // Uses only the middle 90% of each section, so a thumb centre within 5% of a boundary does
        // not switch: with step 100, section 1 triggers only for 105 to 195.
        if (positionX >= q - sliderWidth * 0.45f && positionX <= q + sliderWidth * 0.45f) {
          if (currentSelected != i) {
            animateSliderToNewPosition(i * step, i)
          }
        }
      }
    }
  }

  fun setTransportModeSliderInterface(transportModeSliderInterface: TransportModeSliderInterface) {
    this.transportModeSliderInterface = transportModeSliderInterface
  }

  /**
   * Each icon becomes a square 0.8 × sliderHeight on a side, such as 64 px for a sliderHeight of
   * 81, and is rebuilt on every measure pass that has a non-zero size.
   */
  private fun createBitmap() {
    val walking = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_transport_walking)
    transportWalking = Bitmap
        .createScaledBitmap(walking, (sliderHeight * 0.8f).toInt(), (sliderHeight * 0.8f).toInt(), true)

    val cycling = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_transport_cycling)
    transportCycling = Bitmap
        .createScaledBitmap(cycling, (sliderHeight * 0.8f).toInt(), (sliderHeight * 0.8f).toInt(), true)

    val driving = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_transport_driving)
    transportDriving = Bitmap
        .createScaledBitmap(driving, (sliderHeight * 0.8f).toInt(), (sliderHeight * 0.8f).toInt(), true)

    val lift = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_transport_lift)
    transportLift = Bitmap
        .createScaledBitmap(lift, (sliderHeight * 0.8f).toInt(), (sliderHeight * 0.8f).toInt(), true)
  }

  /**
   * Returns the listener-facing mode, not the section index.
   */
  fun getCurrentTransportMode(): Int {
    return mapTransportMode(currentSelected)
  }

  // Maps a slider section (0 walking, 1 cycling, 2 driving, 3 lift)
  // to the transport mode value reported to the listener, and back.
  private fun mapTransportMode(mode: Int): Int {
    // The else branch covers section 3 and any value outside 0 to 2, so all of them map to 1.
    return when (mode) {
      0 -> 2
      1 -> 3
      2 -> 0
      else -> 1
    }
  }
}
