package com.drarano.mydlinkbaby.tutorial;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Serves views built up front. Each page object is the view itself, so isViewFromObject compares
 * identity.
 */
public class ViewPagerAdapter extends PagerAdapter
{

	private ArrayList<View> views; 
	public ViewPagerAdapter(){
        views = new ArrayList<View>();
	}
    /**
     * Returns the current index, or POSITION_NONE for views no longer held, so
     * notifyDataSetChanged moves or drops pages after the list changes.
     */
    public int getItemPosition(Object object)
    {
    	int index=views.indexOf (object);
    	if (index == -1)
               index = POSITION_NONE;
        return index;
    }

	// Create the page for the given position.
	// The adapter is responsible for adding the view to the container given here, although it only must ensure this is done
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View v = views.get(position);
		container.addView(v);
		return v;
	}

	// Remove the page for the given position.
	// The adapter is responsible for removing the view from its container, although it only must ensure this is done
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Add a new view at the end of the array
	 * @return index at which the new view added (always at last)
	 */
	public int addView(View v) {
		return addView(v, views.size());
	}
	/**
	 * Add a view at a specific position of the array
	 */
	public int addView(View v, int position) {
		// Position must be in 0..size, or add throws. This does not notify the pager, so callers
		// must call notifyDataSetChanged afterwards.
		views.add(position, v);
		return position;
	}

	/**
	 * Remove a view from the array index by a view
	 */
	public int removeView(ViewPager pager, View v) {
		// A view not in the list gives index -1, and the removal then throws.
		return removeView(pager, views.indexOf(v));
	}
	/**
	 * Remove a view from the array index by assigned position
	 */
	public int removeView(ViewPager pager, int position) {
		// ViewPager doesn't have a delete method; the closest is to set the adapter
		// again.  When doing so, it deletes all its views.  Then we can delete the view
		// from the adapter and finally set the adapter to the pager again.  Note
		// that we set the adapter to null before removing the view from "views" - that's
		// because while ViewPager deletes all its views, it will call destroyItem which
		// will in turn cause a null pointer ref.  
		pager.setAdapter(null);
		views.remove(position);
		pager.setAdapter(this);

		return position;
	}

	/**
	 * Get the view at a specific index in the list
	 */
	public View getView(int position) {
		return views.get(position);
	}

}
