package com.drarano.framework.ui.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row: holds the view inflated from getLayoutRes() (contentView), binds its views and
 * listeners once, and shows an ItemInfo on each applyData.
 */
public abstract class BaseItemView extends FrameLayout {
	protected Context context;
	protected ItemInfo itemInfo;
	protected View contentView;
	protected boolean ready = false;
	protected ItemEventListener eventListener;
	protected int position;

	protected abstract int getLayoutRes();

	protected abstract void bindViews();

	public abstract void bindListeners();

	public abstract void refreshView();

	public BaseItemView(Context context, ItemInfo itemInfo, int position) {
		super(context);
		this.context = context;
		this.itemInfo = itemInfo;
		this.position = position;
		contentView = LayoutInflater.from(context).inflate(getLayoutRes(), this, false);
		addView(contentView);
		ready = contentView != null;
		bindViews();
		bindListeners();
	}

	/** The row view to put in a list: this view, which holds contentView. */
	public View getContentView() {
		return this;
	}

	public void applyData(ItemInfo itemInfo) {
		this.itemInfo = itemInfo;
		refreshView();
	}

	public void setGaryout(boolean grayout) {
		contentView.setAlpha(grayout ? 0.4f : 1.0f);
	}

	public void setEventListener(ItemEventListener listener) {
		this.eventListener = listener;
	}
}
