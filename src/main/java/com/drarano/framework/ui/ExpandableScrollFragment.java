/*
 * Builds collapsible sections inside a ScrollView. populateSections takes getSections, finds the
 * ScrollView through the first section's containerId and adds one vertical root layout to it. For
 * each section with a header and an adapter, it adds the header, an optional footer and a body
 * filled with one view per adapter item, and it records each body in layoutsById. Header clicks
 * toggle the body with height animations and report through onItemExpandChanged. refresh tears
 * everything down, rebuilds it and then calls onReloaded.
 */
package com.drarano.framework.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.drarano.framework.log.Logger;

import java.util.HashMap;
import java.util.List;

public abstract class ExpandableScrollFragment extends BaseFragment {
	
	/**
	 * Null means the sections are not built yet; refresh and getViewById test it.
	 */
	ScrollView scrollView;
	String logTag = "FragmentBaseExpandableScroll";
	
	/**
	 * Maps each valid section id to its body layout, which the header click listener looks up by
	 * the id stored in the header's tag.
	 */
	HashMap<Integer, LinearLayout> layoutsById = new HashMap<Integer, LinearLayout>();
	

	List<Section> sections;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Cleared so that populateSections looks the ScrollView up again in the freshly created
		// content view.
		scrollView = null;
		populateSections();
		return v;
	}
	
	
	private void populateSections() {
		sections = getSections();
		layoutsById.clear();
		if (sections != null) {
			
			LinearLayout sectionLayoutRoot = null;
			for( Section s: sections ) {
				
				// Only the first section's containerId is used; all sections go into the one
				// vertical root added to that ScrollView.
				if (scrollView == null) {
					scrollView = (ScrollView) getContentView().findViewById(s.containerId );
					sectionLayoutRoot = new LinearLayout(getActivity());
					sectionLayoutRoot.setOrientation(LinearLayout.VERTICAL);
					scrollView.addView(sectionLayoutRoot);
				}
				
				// Sections missing a header or an adapter are skipped and get no entry in
				// layoutsById.
				if (isSectionValid(s)) {
					
					sectionLayoutRoot.addView(s.headerView);
					s.headerView.setTag(s.id);
					s.headerView.setOnClickListener( new ExpandClickListener() );
					
					// The footer is added right after the header, so it sits above the collapsible
					// body and stays visible when the body is hidden.
					if( s.footerView != null ) sectionLayoutRoot.addView(s.footerView);
					
					LinearLayout sectionLayout = new LinearLayout(getActivity());
					sectionLayout.setOrientation(LinearLayout.VERTICAL);
					sectionLayout.setId(s.id);
					sectionLayout.setTag(s.adapter);
								
					addAdapterItems(sectionLayout, s.adapter);
								
					sectionLayoutRoot.addView(sectionLayout);
					
					// Bodies start hidden unless sections are expanded by default; each listener's
					// initial flag comes from the same method, which keeps the two in step.
					if (!isExpandedByDefault() ) {
						sectionLayout.setVisibility(View.GONE);
					}
					
					// A duplicate id replaces the earlier entry, so both headers then toggle the
					// later body.
					layoutsById.put(s.id, sectionLayout);
				}
			}
		}		
	}
	
	
	protected void onReloaded() {
		
	}
	
	/**
	 * Inflates every adapter item at once, with no view to reuse and no parent, and tags each view
	 * with its position.
	 */
	protected void addAdapterItems( LinearLayout section, BaseAdapter adapter ) {
		for( int i=0; i<adapter.getCount(); i++ ) {
			View v = adapter.getView(i, null, null);
			v.setTag(i);
			section.addView(v);
		}
	}	
	
	
	
	private boolean isSectionValid( Section s ) {
		return s.headerView != null && s.adapter != null;
	}
	
	
	@Override
	protected abstract int getLayoutId();

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}
	
	
	
	@Override
	protected void onOkClick() {		
	}

	@Override
	protected void onLeftClick() {		
	}

	@Override
	protected void onRightClick() {		
	}

	@Override
	protected void onLeftBarClick() {		
	}

	@Override
	protected void onRightBarClick() {		
	}
	
	
	public abstract List<Section> getSections();
	
	public abstract boolean isExpandedByDefault();
	
	public void onItemExpandChanged( int sectionId, boolean expanded ) {
	}
	
	
	/**
	 * Each header gets its own listener, so the expanded flag is kept per section here rather than
	 * read from the body's visibility.
	 */
	class ExpandClickListener implements View.OnClickListener {
		boolean expanded;
		
		public ExpandClickListener() {
			expanded = isExpandedByDefault();
		}
		
		@Override
		public void onClick(View view) {
			Integer sectionId = (Integer) view.getTag();
			if (layoutsById != null) {
				LinearLayout layout = layoutsById.get(sectionId);
				if (layout != null) {
					if (!expanded)   {
						expandView(layout);
					    expanded = true;
					}  
					else {
						collapseView(layout);
						expanded = false;
					}
					// Reports the state after the toggle, for example true right after an expand.
					onItemExpandChanged(sectionId, expanded);
				}
			}
		}		
	}	
	
	/**
	 * Does nothing when the sections were never built; otherwise it drops the old root and
	 * rebuilds from a fresh getSections call.
	 */
	public void refresh() {
		if( scrollView != null ) {
			scrollView.removeAllViews();
			scrollView = null;
		
			populateSections();
			onReloaded();
		}
	}
	
	public View getViewById( int id ) {
		return scrollView != null ? scrollView.findViewById(id) : null;
	}
	
	
	public static class Section {
		public int id;
		public BaseAdapter adapter;
		public View headerView;
		public View footerView;
		public int containerId;
	}
	
	
	/**
	 * Measures the body at the parent's width with unbounded height to find its natural height,
	 * then grows it from 0 to that height. On the final frame it switches to WRAP_CONTENT, so
	 * later content changes still resize it.
	 */
	public void expandView(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = (v!=null && (v instanceof ListView)) ? measureListHeight((ListView)v) : v.getMeasuredHeight();
		Logger.info(logTag, "expand", "Expand height=" + targetHeight );
		
		// Height is zeroed before the view becomes visible, so it does not appear at full size for
		// a frame.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Duration is the height in dp, taken as milliseconds: 300 px at density 2.0 gives 150 ms.
		a.setDuration((int) (targetHeight / v.getContext().getResources()
				.getDisplayMetrics().density));
		v.startAnimation(a);
	}

	public void collapseView(final View v) {
		// Starts from the last measured height and shrinks it linearly; the view becomes GONE only
		// on the final frame.
		final int initialHeight = v.getMeasuredHeight();
		Logger.info(logTag, "collapse", "collapse height=" + initialHeight );
		

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed of 1dp/ms
		a.setDuration((int) (initialHeight / v.getContext().getResources()
				.getDisplayMetrics().density));
		v.startAnimation(a);
	}
	
	
	
	/**
	 * Sums each item's unconstrained measured height, so three 48 px rows give 144; dividers and
	 * list padding are not counted.
	 */
	public int measureListHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int totalHeight = 0;

		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			totalHeight += listItem.getMeasuredHeight();
		}

		return totalHeight;
	}
	


}
