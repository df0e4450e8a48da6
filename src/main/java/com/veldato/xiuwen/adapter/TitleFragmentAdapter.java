/*
 * Supplies a ViewPager with a fixed list of fragments and, when given, tab titles read by the same
 * position.
 */
package com.veldato.xiuwen.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TitleFragmentAdapter extends FragmentPagerAdapter {
	private List<Fragment> mFragmentList = null;
	private String[] titles;


	/**
	 * Leaves titles null, so getPageTitle returns null for every page.
	 */
	public TitleFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
		super(fm);
		mFragmentList = fragmentList;
	}
	public TitleFragmentAdapter(FragmentManager fm, List<Fragment> fragmentList, String[]titles) {
		super(fm);
		mFragmentList = fragmentList;
		this.titles=titles;
	}

	@Override
	public int getCount() {
		return mFragmentList.size();
	}

	@Override
	public Fragment getItem(int position) {
		// Positions past the end fall back to the first fragment instead of throwing.
		if (position < mFragmentList.size()){
			return mFragmentList.get(position);  // 返回页卡
		}else {
			return mFragmentList.get(0);
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {      // 返回页卡标题内容
		if (titles==null){
			return null;
		}
		// An empty array returns null; otherwise the title is read at the page position, so the
		// array needs at least as many entries as there are fragments.
		if (titles.length>0){
			return titles[position];
		}
		return null;
	}
}
