/*
 * Serves a list of prebuilt page views to a ViewPager, adding a view to the container on
 * instantiate and removing it on destroy without recreating it. getItemPosition returns a view's
 * list index, or POSITION_NONE once the view is no longer held.
 */
package com.drarano.mydlinkbaby.liveview;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class LullabyPagerAdapter extends PagerAdapter {
	private ArrayList<View> viewHolder = new ArrayList<View>();

	@Override
	public int getItemPosition(Object object) {
		int index = viewHolder.indexOf(object);
		if (index == -1)
			return POSITION_NONE;
		else
			return index;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = viewHolder.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(viewHolder.get(position));
	}

	@Override
	public int getCount() {
		return viewHolder.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public int addView(View v) {
		return addView(v, viewHolder.size());
	}

	/**
	 * Does not notify the pager; callers call notifyDataSetChanged after adding.
	 */
	public int addView(View v, int position) {
		viewHolder.add(position, v);
		return position;
	}

	public int removeView(ViewPager pager, View v) {
		return removeView(pager, viewHolder.indexOf(v));
	}

	/**
	 * The adapter is detached before the list shifts and then reattached, so the pager drops its
	 * pages first. destroyItem looks views up by position, and after a shift that position would
	 * point to a different view.
	 */
	public int removeView(ViewPager pager, int position) {
		pager.setAdapter(null);
		viewHolder.remove(position);
		pager.setAdapter(this);

		return position;
	}

	public View getView(int position) {
		return viewHolder.get(position);
	}
}
