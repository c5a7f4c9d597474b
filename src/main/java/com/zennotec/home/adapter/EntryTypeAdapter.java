package com.zennotec.home.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The login screen's two pages (number login, account login), in the order of the list.
 */
public class EntryTypeAdapter extends FragmentPagerAdapter {

	private List<Fragment> pages;

	public EntryTypeAdapter(FragmentManager fm, List<Fragment> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
