/*
 * Implements a signature pad. Finger strokes are smoothed into quadratic curves and inked onto an
 * off-screen, screen-sized bitmap, and onDraw paints that bitmap over a rounded dashed frame and a
 * placeholder prompt. isSign becomes true on the first touch, which hides the prompt, and
 * clearSign resets the path, the flag and the bitmap. saveToFile writes the bitmap bytes to a file
 * and returns a copy rotated by 90 degrees. signCanvas must always target the current signBitmap,
 * so replacing the bitmap must be followed by setBitmap.
 */
package com.zennotec.note.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout
import com.zennotec.base.FileUtils
import com.zennotec.yhy.ts.R
import common.lib.base.utils.ImageUtils
import java.io.File

class SignView(context: Context, attr: AttributeSet?) :
    RelativeLayout(context, attr) {
    /**
     * Insets the frame by this many pixels on each side, so its 2px-wide border is not clipped at
     * the view edges.
     */
    val linePadding = 2f
    private val signCanvas: Canvas
    /**
     * Screen-sized rather than view-sized and drawn at 0,0, so any stroke inside the view fits on
     * it.
     */
    private var signBitmap: Bitmap
    var mPath: Path
    private val textPaint: Paint
    var dottedLinePaint: Paint
    private val strokePaint: Paint
    //暂记最后一次操作位置
    private var lastX = 0f
    private var lastY = 0f
    var isSign = false

    fun clearSign() {
        // ACTION_MOVE redraws the whole of mPath each time, so without this reset old strokes
        // would reappear on the new bitmap.
        mPath.reset()
        isSign = false
        val screenSize = ImageUtils.screenSize(context)
        // The old bitmap is replaced with a new one rather than erased.
        signBitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888)
        signCanvas.setBitmap(signBitmap)
        invalidate()
    }

    /**
     * Returns null when writing fails; on success the file holds the unrotated bytes, while the
     * caller gets the rotated copy.
     */
    fun saveToFile(filePath: File?): Bitmap? {
        return if (FileUtils.writeBytesToFile(
                ImageUtils.toBytes(
                    signBitmap
                ), filePath
            )
        ) {
            ImageUtils.rotate(signBitmap, 90)
        } else null
    }

    override fun onDraw(canvas: Canvas) {
        dottedLinePaint.color = resources.getColor(R.color.line_color, null)
        dottedLinePaint.style = Paint.Style.STROKE
        dottedLinePaint.strokeWidth = 2f
        canvas.drawRoundRect(
            RectF(
                linePadding,
                linePadding,
                measuredWidth - linePadding,
                measuredHeight - linePadding
            ),
            4f,
            4f,
            dottedLinePaint
        )
        dottedLinePaint.color = resources.getColor(R.color.inner_color, null)
        dottedLinePaint.style = Paint.Style.FILL
        canvas.drawRoundRect(
            RectF(
                linePadding,
                linePadding,
                measuredWidth - linePadding,
                measuredHeight - linePadding
            ),
            4f,
            4f,
            dottedLinePaint
        )
        // The text is centred horizontally because textAlign is CENTER, but y is the baseline, so
        // the text sits just above the vertical middle.
        if (!isSign) {
            textPaint.fontMetrics
            canvas.drawText(
                "请在虚线框内签名",
                measuredWidth / 2.toFloat(),
                measuredHeight / 2.toFloat(),
                textPaint
            )
        }
        // The ink bitmap is drawn after the frame and the prompt, so strokes cover them.
        canvas.drawBitmap(signBitmap, 0f, 0f, null)
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isSign = true
                lastX = event.x
                lastY = event.y
                mPath.moveTo(lastX, lastY)
            }
            MotionEvent.ACTION_UP -> signCanvas.save()
            // For example, with the last point (0,0) and a new point (10,20), the curve uses (0,0)
            // as its control point and ends at the midpoint (5,10). The path then restarts at
            // (5,10), so the segments join smoothly.
            MotionEvent.ACTION_MOVE -> {
                val middleX = (event.x + lastX) / 2
                val middleY = (event.y + lastY) / 2
                mPath.quadTo(lastX, lastY, middleX, middleY)
                // The whole accumulated path is redrawn on every move, and since the ink is opaque
                // black this simply repaints the earlier strokes.
                signCanvas.drawPath(mPath, strokePaint)
                lastX = event.x
                lastY = event.y
                mPath.moveTo(middleX, middleY)
            }
        }
        invalidate()
        // Returning true consumes the gesture, so the MOVE and UP events keep arriving after DOWN.
        return true
    }

    init {
        val size = ImageUtils.screenSize(context)
        signBitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)
        signCanvas = Canvas()
        mPath = Path()
        //画字
        textPaint = Paint()
        textPaint.color = resources.getColor(R.color.grayLight)
        textPaint.textSize = 100f
        textPaint.style = Paint.Style.FILL
        textPaint.textAlign = Paint.Align.CENTER

        //画虚线。
        dottedLinePaint = Paint()
        dottedLinePaint.isAntiAlias = true
        // Each dash is 20px long, followed by a 20px gap.
        val dashEffect = DashPathEffect(floatArrayOf(20f, 20f), 0F)
        dottedLinePaint.pathEffect = dashEffect

        //手写路径上画笔。
        strokePaint = Paint()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.style = Paint.Style.FILL
        strokePaint.style = Paint.Style.FILL_AND_STROKE
        strokePaint.strokeWidth = 15f
        strokePaint.color = Color.BLACK
        strokePaint.isAntiAlias = true
        // The canvas is created empty and bound here, so anything drawn on signCanvas lands in
        // signBitmap.
        signCanvas.setBitmap(signBitmap)
    }
}
