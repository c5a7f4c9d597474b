/*
 * Hosts two stacked login cards, a number-login card and an account-login card, and moves between
 * them using one offset, changeVar, which runs from 0 (number card in front) to 60 (account card
 * in front). A horizontal swipe on either card sets curPage to the target page and calls
 * startSlide. startSlide drives changeVar with an RxJava interval on the main thread. Each step
 * calls requestLayout, so onMeasure and onLayout recompute both cards' sizes, positions, alpha and
 * z-order from changeVar, and onDraw moves a small arc indicator. When the configured login type
 * is platform login, nothing slides: only the number card and a bottom login strip are measured
 * and laid out.
 */
package com.zennotec.login.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import core.common.util.SearchTextUtil
import core.common.ui.login.databinding.LoginViewBinding
import core.common.ui.login.databinding.ViewAccountLoginBinding
import core.common.ui.login.databinding.ViewNumberLoginBinding
import com.zennotec.application.YhyApplication
import com.zennotec.yhy.ts.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class SlideView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    var curPage = 0 //0=number login page，1=account login page

    /**
     * Subscription of the running slide animation. The touch listener treats a non-null,
     * not-yet-disposed value as a slide in progress. The value is null before the first slide.
     */
    var slideDisposable: Disposable? = null

    //滑动距离
    var changeVar: Int = 0
    /**
     * X of the last ACTION_DOWN and the latest ACTION_MOVE. Both card listeners share these
     * fields, and they are reset to 0 after each ACTION_UP that passes the checks.
     */
    var xDown: Float = 0.toFloat()
    var xMove = 0.toFloat()

    //页面改变回调
    var curpageListener: PageChangeListener? = null

    //分页指示器底部间距
    val bottomMargin = 120

    //分页指示器宽度
    val circlewidth = 90

    //分页指示器在上下两层间的间隔
    val circleHeight = 15

    //页面上下margin
    val marginTopAndBottom = 90

    /**
     * Evaluated once, on first use during init. When true, no swipe listeners are installed, and
     * measure, layout and draw skip the sliding cards.
     */
    private val isPlatformLogin by lazy {
        val extendLoginType: String = YhyApplication.instance.configData.extendLoginType
        SearchTextUtil.convert(extendLoginType) == "platformLogin"
    }
    /**
     * Draws the highlighted part of the page indicator, on top of the full track drawn with
     * circlePaint.
     */
    val selectPaint = Paint().apply {
        strokeWidth = 8f
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = resources.getColor(R.color.white, null)
    }
    val circlePaint = Paint().apply {
        strokeWidth = 8f
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = resources.getColor(R.color.login_line, null)
    }
    //登录页面列表
    val numberView = ViewNumberLoginBinding.inflate(LayoutInflater.from(context))
    val accountView = ViewAccountLoginBinding.inflate(LayoutInflater.from(context))
    val loginView = LoginViewBinding.inflate(LayoutInflater.from(context))

    /**
     * All three roots are always added as children. Each card gets its own SlideTouchListener
     * instance, but both instances write the same xDown/xMove fields.
     */
    init {
        addView(numberView.root)
        addView(accountView.root)
        addView(loginView.root)
        if (!isPlatformLogin) {
            numberView.root.setOnTouchListener(SlideTouchListener())
            accountView.root.setOnTouchListener(SlideTouchListener())
        }
    }

    /**
     * curPage already holds the target page when this runs: 0 slides changeVar down to 0, and 1
     * slides it up to 60.
     */
    fun startSlide() {
        if (curPage == 0) {
            slideBackward()
        } else {
            slideForward()
        }
    }

    /**
     * Emits 0, 1, 2 … every 3 ms and copies each tick into changeVar, so a full slide takes about
     * 60 ticks. When the tick reaches 60 the subscription is disposed and the listener is told the
     * new curPage.
     */
    fun slideForward() {
        Observable
                .interval(0, 3, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    // Runs when the subscription is disposed and pins changeVar to exactly 60, so
                    // the final layout shows the account card fully in front.
                    changeVar = marginTopAndBottom / 3 * 2
                    requestLayout()
                }
                .doOnSubscribe { slideDisposable = it }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it >= marginTopAndBottom / 3 * 2) {
                        slideDisposable?.dispose()
                        curpageListener?.onPageChanged(curPage)
                    } else {
                        changeVar = it.toInt()
                        requestLayout()
                    }
                }
    }

    /**
     * Mirror of slideForward: changeVar = 60 - tick counts down 60, 59 … 0. Tick 61 is the first
     * to make the difference negative. The filter then snaps changeVar to 0, relayouts, notifies
     * the listener, disposes, and drops that tick, so the subscriber never sees a negative value.
     */
    fun slideBackward() {
        Observable
                .interval(0, 3, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    if (marginTopAndBottom / 3 * 2 - it < 0) {
                        changeVar = 0
                        requestLayout()
                        curpageListener?.onPageChanged(curPage)
                        slideDisposable?.dispose()
                        false
                    } else {
                        true
                    }
                }
                .doOnSubscribe { slideDisposable = it }
                .subscribe {
                    changeVar = (marginTopAndBottom / 3 * 2 - it).toInt()
                    requestLayout()
                }
    }

    /**
     * Jumps to a page with no animation and no listener call. An index other than 0 or 1 still
     * updates curPage but leaves changeVar unchanged.
     */
    fun selectPage(index: Int) {
        curPage = index
        when (index) {
            0 -> changeVar = 0
            1 -> changeVar = marginTopAndBottom / 3 * 2
        }
        requestLayout()
    }

    /**
     * The indicator is an ellipse 90 px wide and 15 px tall, centered horizontally, 30 px below
     * the top of the bottom strip. The track covers 10° to 170°, the lower half. The 80° highlight
     * starts at 90 - 80 * changeVar / 60 in integer math: at 0 it covers 90°–170°, at 30 it starts
     * at 50°, and at 60 it covers 10°–90°.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (!isPlatformLogin) {
            //绘制分页指示器
            val rectF = RectF(
                    ((measuredWidth - circlewidth) / 2f),
                    (measuredHeight - bottomMargin + circleHeight * 2).toFloat(),
                    ((measuredWidth + circlewidth) / 2f),
                    (measuredHeight - bottomMargin + circleHeight * 3).toFloat())
            canvas?.drawArc(rectF, 10f, 160f, false, circlePaint)
            canvas?.drawArc(rectF, 90f - 80 * changeVar / (marginTopAndBottom / 3 * 2), 80f, false, selectPaint)
        }
    }

    /**
     * In sliding mode, with c = changeVar and h = measuredHeight, the number card sits at x 0 and
     * spans 1.5c to h - 1.5c - 120, fading from alpha 1 to 0.5. The account card is right-aligned
     * and spans 90 - 1.5c to h - 90 + 1.5c - 120, brightening from 0.5 to 1. At c = 60 the two 90
     * px insets have swapped.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        //布局页面列表
        if (isPlatformLogin) {
            numberView.root.layout(0, 0, numberView.root.measuredWidth, measuredHeight - bottomMargin)
            loginView.root.layout(0, measuredHeight - bottomMargin, loginView.root.measuredWidth, measuredHeight)
        } else {
            numberView.root.layout(0, changeVar * 3 / 2, numberView.root.measuredWidth, measuredHeight - (changeVar * 3 / 2) - bottomMargin)
            numberView.root.setAlpha((1 - changeVar * 0.5 / (marginTopAndBottom / 3 * 2)).toFloat())
            accountView.root.layout(measuredWidth - accountView.root.measuredWidth, marginTopAndBottom - (changeVar * 3 / 2), measuredWidth, measuredHeight - marginTopAndBottom + (changeVar * 3 / 2) - bottomMargin)
            accountView.root.setAlpha((0.5 + changeVar * 0.5 / (marginTopAndBottom / 3 * 2)).toFloat())
            // Touch dispatch tries the higher-z child first, and the card listeners consume every
            // event. So the number card is on top only at rest on page 0, and the account card is
            // on top as soon as c leaves 0.
            if (changeVar == 0) {
                //锁定onTouch顺序
                numberView.root.setZ(10f)
                accountView.root.setZ(1f)
            } else {
                numberView.root.setZ(1f)
                accountView.root.setZ(10f)
            }
        }
    }

    /**
     * Never intercepts, so swipes are left to the cards' own SlideTouchListener.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    /**
     * Children get height minus the 120 px bottom strip. In sliding mode the number card shrinks
     * to width - 30 - c by height - 3c, while the account card grows to width - 90 + c by height -
     * 180 + 3c. At c = 60 the number card is height - 180 tall, matching the insets used in
     * onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec) - bottomMargin
        //布局页面列表
        if (isPlatformLogin) {
            numberView.root.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)))
            loginView.root.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                    MeasureSpec.makeMeasureSpec(bottomMargin, MeasureSpec.getMode(heightMeasureSpec))
            )
        } else {
            numberView.root.measure(
                    MeasureSpec.makeMeasureSpec(width - marginTopAndBottom / 3 - changeVar, MeasureSpec.getMode(widthMeasureSpec)),
                    MeasureSpec.makeMeasureSpec(height - changeVar * 3, MeasureSpec.getMode(heightMeasureSpec))
            )
            accountView.root.measure(
                    MeasureSpec.makeMeasureSpec(width - marginTopAndBottom + changeVar, MeasureSpec.getMode(widthMeasureSpec)),
                    MeasureSpec.makeMeasureSpec(height - (marginTopAndBottom * 2) + (changeVar * 3), MeasureSpec.getMode(heightMeasureSpec))
            )
        }
    }

    /**
     * Consumes every event it receives. A swipe is decided only on ACTION_UP, from the net x
     * distance between the down point and the last move.
     */
    inner class SlideTouchListener : OnTouchListener {

        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    xDown = event.x
                    xMove = event.x
                }
                MotionEvent.ACTION_MOVE -> {
                    xMove = event.x

                }
                MotionEvent.ACTION_UP -> {
                    // Swipes are ignored while a slide is live. A null disposable means no slide
                    // has run yet, so the check lets the swipe through.
                    if (slideDisposable?.isDisposed == false) {
                        return true
                    }
                    // Less than 10 px of net movement counts as a tap, e.g. down at 100 and up at
                    // 108.
                    if (Math.abs(xMove - xDown) < 10) {
                        return true
                    }
                    // A positive delta (rightward) goes from page 1 to page 0, and a negative
                    // delta goes from page 0 to page 1. A swipe toward the page already shown
                    // changes nothing but still resets the coordinates.
                    if (xMove - xDown > 0 && curPage == 1) {
                        curPage = 0
                        startSlide()
                    } else if (xMove - xDown < 0 && curPage == 0) {
                        curPage = 1
                        startSlide()
                    }
                    xMove = 0f
                    xDown = 0f
                }
            }
            return true
        }
    }

    /**
     * Called at the end of each animated slide with the page now in front. selectPage does not
     * call it.
     */
    interface PageChangeListener {
        fun onPageChanged(curPage: Int)
    }
}
