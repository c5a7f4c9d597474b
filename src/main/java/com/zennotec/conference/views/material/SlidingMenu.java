/*
 * A horizontal scroll container that holds a menu pane and a content pane side by side and settles
 * at one of two scroll positions: 0 shows the menu and menuWidth hides it. onMeasure sizes both
 * panes from the view's own width. onLayout moves to the position that matches isOpen whenever the
 * layout changes. A touch release or exchange() animates to one end. openMenu and closeMenu set
 * isOpen even before the first measure, while menuWidth is still 0, and onLayout applies it later.
 */
package com.zennotec.conference.views.material;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * 侧滑菜单。唯一的子 View 是一个横向 LinearLayout，其第一个子 View 为菜单（左侧），第二个为内容。
 * 菜单宽度为本 View 宽度减去右侧留白，内容宽度与本 View 相同；滚动到菜单宽度处即为关闭状态。
 */
public class SlidingMenu extends HorizontalScrollView {

	/** 菜单打开时内容仍露出的宽度（dp） */
	private static final int MENU_RIGHT_PADDING_DP = 80;

	private int menuRightPadding;
	private int menuWidth;
	private int width;
	private boolean isOpen = false;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Converted once from dp to pixels using the screen density; for example, 80 dp at density
		// 2 gives 160 px.
		menuRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MENU_RIGHT_PADDING_DP,
				context.getResources().getDisplayMetrics());
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int newWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Widths change only when the measured width is new and the wrapper already has both
		// panes. For example, width 1080 with a 240 px padding gives a menu of 840 and content of
		// 1080. Setting the params before super.onMeasure lets this same pass use them.
		if (newWidth > 0 && newWidth != width && getChildCount() > 0) {
			ViewGroup wrapper = (ViewGroup) getChildAt(0);
			if (wrapper.getChildCount() >= 2) {
				width = newWidth;
				// Clamped so a view narrower than the padding gets a zero-width menu instead of a
				// negative one.
				menuWidth = Math.max(0, width - menuRightPadding);
				wrapper.getChildAt(0).getLayoutParams().width = menuWidth;
				wrapper.getChildAt(1).getLayoutParams().width = width;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// 尺寸变化后按当前状态定位，首次显示时菜单为关闭状态
		if (changed) {
			scrollTo(isOpen ? 0 : menuWidth, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// The superclass never sees the release, so it runs no fling and the view always ends at
		// one end. With menuWidth 600, a release at scrollX 299 opens the menu and one at 300
		// closes it.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// 松手时滑过一半就打开，否则关闭
			if (getScrollX() >= menuWidth / 2) {
				closeMenu();
			} else {
				openMenu();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** 首次布局前只记下状态，由 onLayout 定位 */
	public void openMenu() {
		isOpen = true;
		if (menuWidth > 0) {
			smoothScrollTo(0, 0);
		}
	}

	public void closeMenu() {
		isOpen = false;
		if (menuWidth > 0) {
			smoothScrollTo(menuWidth, 0);
		}
	}

	/**
	 * 切换菜单的打开与关闭
	 */
	public void exchange() {
		if (isOpen) {
			closeMenu();
		} else {
			openMenu();
		}
	}
}
