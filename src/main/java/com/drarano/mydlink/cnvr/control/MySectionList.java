package com.drarano.mydlink.cnvr.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list of day sections and their rows that tells its listener when it is scrolled to the last
 * row, so the page can load the next day.
 */
public class MySectionList extends ListView implements AbsListView.OnScrollListener {

	public interface SectionAdapter {
		boolean isSectionItem(int position);
	}

	public interface OnScrollToBottomListener {
		void onScrolledToBottom();
	}

	private OnScrollToBottomListener scrollToBottomListener;

	public MySectionList(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public MySectionList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public MySectionList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
		scrollToBottomListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && scrollToBottomListener != null && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			scrollToBottomListener.onScrolledToBottom();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
