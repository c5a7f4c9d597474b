/*
 * Feeds a list view with MeetItem rows: each row is a MeetsItemView, either built new or reused
 * from the recycled view, and bound to the item at its position. The backing list is created only
 * in init, so update, append and delete need init to have run first. Each of them changes the list
 * and then calls notifyDataSetChanged so the list view redraws.
 */
package com.zennotec.home.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zennotec.moudle.meet.MeetItem;
import com.zennotec.home.views.MeetsItemView;
import com.zennotec.home.views.MeetsItemView_;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class MeetAdapter extends BaseAdapter {
	@RootContext
	protected Context context;

	private List<MeetItem> list;

	@AfterViews
	public void init() {
		list = new ArrayList<MeetItem>();
	}

	@Override
	public int getCount() {
		// An empty list and a missing list both report zero rows.
		return (list != null && list.size() > 0) ? list.size() : 0;
	}

	@Override
	public MeetItem getItem(int position) {
		return (list != null && list.size() > 0) ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ResourceAsColor", "SimpleDateFormat" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MeetsItemView row;
		// Reusing a recycled view assumes it was built here and is a MeetsItemView.
		if (convertView == null) {
			row = MeetsItemView_.build(context);
		} else {
			row = (MeetsItemView) convertView;
		}
		row.bind(getItem(position));
		return row;
	}

	/**
	 * Replaces all current items, while append keeps them and adds the new ones at the end.
	 */
	public void update(List<MeetItem> infos) {
		list.clear();
		list.addAll(infos);
		notifyDataSetChanged();
	}

	public void append(List<MeetItem> infos) {
		list.addAll(infos);
		notifyDataSetChanged();
	}

	public void delete(MeetItem item) {
		list.remove(item);
		notifyDataSetChanged();
	}
}
