/*
 * Layout that paints an upload progress bar behind its content. updateProgress turns a done/total
 * pair into a fraction from 0 to 1, stores it in progress and posts a redraw. onDraw then fills a
 * light green rounded rectangle from the padding inset to fraction times the width, and draws a
 * second, fully transparent rectangle over part of the remaining width. The progress field is the
 * only state the two methods share, and each constructor creates the Paint they use.
 */
package com.zennotec.conference.views.material;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup
public class LoadLayout extends LinearLayout {
	private Paint mPaint;
	private float progress = 0;
    private int totalSize = 1;
    /**
     * Inset in pixels for the left and top edges of the filled bar, and for its bottom edge.
     */
    private int padding = 2;
    

	public LoadLayout(Context context) {
		super(context);
		mPaint = new Paint();
	}

	public LoadLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
	}

	public LoadLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mPaint = new Paint();
	}

	public LoadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 画进度条
		mPaint.setAntiAlias(true);// 抗锯齿
		mPaint.setStyle(Paint.Style.FILL); // 实心矩形
		
		
		mPaint.setColor(Color.parseColor("#E8FCE2")); // 进度条颜色
		// 矩形位置
        float left = padding;
        float top = padding;
        // Equals progress times the width, e.g. 0.5 on a 300-pixel view gives 150.
        float right = progress * 100 * (getWidth() / 100.0F);
        // The bottom is inset by padding to match the top edge.
        float bottom = getHeight()-padding;
        float radiusX = 10;
        float radiusY = 10;

		canvas.drawRoundRect(left, top, right, bottom,
				radiusX, radiusY, mPaint);
		
		mPaint.setColor(Color.parseColor("#00000000")); // 剩余部分透明
		// Starts at the width minus the filled width, e.g. 0.25 on a 300-pixel view gives 225.
		canvas.drawRoundRect((float) (getWidth() - (getWidth() / 100.0F) * (progress * 100)), (float) padding, (float) getWidth(), 
				(float) getHeight()+padding, 20, 20, mPaint);
		
	}

    /***** 
     * 更新传进来的百分比 
     *  
     * @param totalSize 
     *            总大小 
     * @param progress 
     *            已完成大小，百分比为 progress/totalSize 
     */  
    public void updateProgress(float totalSize, float progress) {  
		// Zero done yields 0 without dividing, so a zero total cannot produce NaN here.
		if (progress == 0) {
			this.progress = 0;
		} else {
			// For example, 512 of 2048 gives 0.25.
			this.progress = progress / totalSize;
		}
		// Forces exactly 1 when done equals total, so updateProgress(0, 0) ends at 1 rather than
		// 0.
		if (totalSize == progress) {
			this.progress = 1;
		}
       
        // postInvalidate only schedules a redraw, so this may be called from a background thread.
        postInvalidate();  
    } 

}
