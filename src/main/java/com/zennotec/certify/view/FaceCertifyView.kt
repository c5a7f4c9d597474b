/*
 * Overlays a blurred blue ring on the screen and fits a FaceScanView inside it as the largest
 * square. The ring is centred horizontally at one third of the height, with a radius of half the
 * width less twice circleWidth. Until finishScan sets end, the disc inside the ring is cleared to
 * transparent. onMeasure and onLayout derive the same square side, so the scan view's size and
 * position match the ring.
 */
package com.zennotec.certify.view

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import kotlin.math.sqrt
import lib.common.Maybe
import lib.common.None
import lib.common.Some
import lib.common.otherwise
import lib.common.ui.widget.FaceScanView

class FaceCertifyView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    val circleWidth: Int = 20
    val padding: Int = 50
    var end: Boolean = false
    var circlePaint = Paint()
    var circleMattingPaint = Paint()
    var faceScanView: FaceScanView

    init {
        circleMattingPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // A software layer lets the BlurMaskFilter and the CLEAR transfer mode take effect;
        // setWillNotDraw(false) makes this layout run onDraw.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        setWillNotDraw(false)
        circlePaint.isAntiAlias = false
        circlePaint.strokeWidth = circleWidth / 4f
        circlePaint.style = Paint.Style.STROKE
        // The stroke is circleWidth/4 (5px) wide, with a solid blur of radius circleWidth (20px)
        // around it.
        circlePaint.maskFilter = BlurMaskFilter(circleWidth.toFloat(), BlurMaskFilter.Blur.SOLID)
        circlePaint.color = Color.BLUE
        faceScanView = FaceScanView(context, attrs)
        addView(faceScanView)
    }

    fun startScan() {
        faceScanView.startScan()
    }

    fun finishScan() {
        // onDraw reads end on its next pass and from then on stops clearing the disc.
        end = true
        faceScanView.stopScan()
    }

    override fun onDraw(canvas: Canvas) {
        // E.g. a width of 1080 gives radius 540 − 40 = 500.
        val radius = measuredWidth / 2 - circleWidth * 2

        canvas.drawCircle(
            measuredWidth / 2f,
            measuredHeight / 3f,
            radius.toFloat(),
            circlePaint
        )
        val endMaybe: Maybe<Unit> = if (end) Some(Unit) else None
        // Clears the inside of the circle until the scan has ended
        endMaybe.otherwise {
            canvas.drawCircle(
                measuredWidth / 2f,
                measuredHeight / 3f,
                radius.toFloat(),
                circleMattingPaint
            )
        }
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Side of the square inscribed in the ring, diameter/√2: for width 1080 it is 1000/1.414 →
        // 707, so left is 186 and right 893, centred vertically on height/3.
        val side = (2 * (measuredWidth / 2 - circleWidth * 2) / sqrt(2.0)).toInt()
        val left = (measuredWidth - side) / 2
        val right = (measuredWidth + side) / 2
        faceScanView.layout(
            left,
            measuredHeight / 3 - side / 2,
            right,
            measuredHeight / 3 + side / 2
        )

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The child gets the same inscribed-square side for both dimensions, keeping the parent's
        // measure modes.
        val side = (2 * (MeasureSpec.getSize(widthMeasureSpec) / 2 - circleWidth * 2) /
                sqrt(2.0)).toInt()
        val widthMeasureSpec =
            MeasureSpec.makeMeasureSpec(side, MeasureSpec.getMode(widthMeasureSpec))
        val heightMeasureSpec =
            MeasureSpec.makeMeasureSpec(side, MeasureSpec.getMode(heightMeasureSpec))
        faceScanView.measure(widthMeasureSpec, heightMeasureSpec)
    }

}
