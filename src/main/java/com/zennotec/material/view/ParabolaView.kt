/*
 * View that draws a red filled circle behind its text and flies it along a quadratic Bezier curve.
 * setStartEnd must be called before startAnimation, or nothing happens. A ValueAnimator produces
 * Points through PointEvaluator, and onAnimationUpdate moves the view to each one and redraws it.
 * onMeasure fixes the view at 20dp square and sets the radius that onDraw uses.
 */
package com.zennotec.material.view

import android.animation.AnimatorListenerAdapter
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.AppCompatTextView

/**
 * 抛物线动画View
 */
class ParabolaView(
    context: Context,
    attrs: AttributeSet?
) : AppCompatTextView(
    context, attrs
), ValueAnimator.AnimatorUpdateListener {
    var mPaint4Circle: Paint? = Paint()
    var radius = 0 // 小球半径
    private var startPoint: Point? = null // 开始位置
    private var endPoint: Point? = null // 结束位置

    /**
     * Scales by densityDpi/160. For example, at 480 dpi, 20dp becomes 60px.
     */
    fun dpToPx(dp: Float): Float {
        val r = context.resources
        return dp * (r.displayMetrics.densityDpi / 160f)
    }

    fun setStartEnd(startPoint: Point, endPoint: Point) {
        this.startPoint = startPoint
        this.endPoint = endPoint
    }

    fun startAnimation(animatorListenerAdapter: AnimatorListenerAdapter?) {
        if (startPoint == null || endPoint == null) return
        // 曲线控制点：水平方向取起点与终点的中点，竖直方向在起点上方100dp处
        val controlPoint = Point(
            (startPoint!!.x + endPoint!!.x) / 2, (startPoint!!.y - dpToPx(
                100f
            )).toInt()
        )
        val evaluator = PointEvaluator(controlPoint)
        // The evaluator receives the interpolated fraction, so the ball eases in and out along the
        // curve.
        val animator = ValueAnimator.ofObject(
            evaluator, startPoint,
            endPoint
        )
        animator.addUpdateListener(this)
        animator.duration = 700
        // The caller's listener, such as one acting on animation end, may be null.
        animator.addListener(animatorListenerAdapter)
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()
    }

    /**
     * Setting x and y places the view's top-left corner on the curve point, not its center.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // 获取当前点坐标
        val point = animation.animatedValue as Point
        x = point.x.toFloat()
        y = point.y.toFloat()
        invalidate() // 重新绘制
    }

    /**
     * The circle is drawn before super, so the text appears on top of it.
     */
    override fun onDraw(canvas: Canvas) {
        if (mPaint4Circle != null)
            canvas.drawCircle(
                measuredWidth.toFloat() / 2,
                measuredHeight.toFloat() / 2, radius.toFloat(), mPaint4Circle!!
            )
        super.onDraw(canvas)
    }

    /**
     * 二阶贝塞尔取点
     */
    private class PointEvaluator(private val controlPoint: Point) :
        TypeEvaluator<Point> {
        /**
         * The curve runs from start (t=0) to end (t=1), pulled toward the control point. For
         * example, with start (0,500), end (400,500) and control (200,200), t=0.5 gives (200,350),
         * so the arc reaches only halfway to the control height.
         */
        override fun evaluate(t: Float, startValue: Point, endValue: Point): Point {
            val x = ((1 - t) * (1 - t) * startValue.x + 2 * t * (1 - t) * controlPoint.x
                    + t * t * endValue.x).toInt()
            val y = ((1 - t) * (1 - t) * startValue.y + 2 * t * (1 - t) * controlPoint.y
                    + t * t * endValue.y).toInt()
            return Point(x, y)
        }

    }

    /**
     * The given specs are ignored. For example, at 480 dpi the view is always 60px square with
     * radius 30.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val defaultW = dpToPx(20f).toInt()
        setMeasuredDimension(defaultW, defaultW)
        radius = defaultW / 2
    }

    /**
     * Runs after the property initializers, so the paint already exists here.
     */
    init {
        mPaint4Circle?.color = Color.RED
        mPaint4Circle?.isAntiAlias = true // 设置画笔为抗锯齿
        gravity = Gravity.CENTER // 居中
        setTextColor(Color.WHITE) // 设置字体颜色
        textSize = 12f
    }
}
