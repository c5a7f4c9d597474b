/*
 * ViewPager adapter whose pages are the Views passed to update, and each page's key object is that
 * View itself, so isViewFromObject compares them by identity.
 */
package com.zennotec.conference.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * 引导页适配器：每一页就是 update 传入的一个 View
 */
@EBean
public class GuideAdapter extends PagerAdapter {

	private List<View> mViewList = new ArrayList<View>();

	/**
	 * 更新引导页
	 *
	 * @param views 各页的 View
	 */
	public void update(List<View> views) {
		// The Views are copied into this adapter's own list, so later changes to the caller's list
		// don't change the pages; null leaves no pages.
		mViewList.clear();
		if (views != null) {
			mViewList.addAll(views);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mViewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViewList.get(position);
		// A View still attached to another parent is detached first, because addView throws for a
		// child that already has a parent.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
