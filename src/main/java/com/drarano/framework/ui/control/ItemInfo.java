package com.drarano.framework.ui.control;

/**
 * One row of an item list: the row's view type, its data (the model the row view shows) and an
 * extra the list owner attaches (an id or a payload it reads back on click).
 */
public class ItemInfo {
	public enum EventType {
		EVENT_ITEM_CLICK, EVENT_ITEM_LONGCLICK, EVENT_IMG_LEFT_CLICK, EVENT_IMG_RIGHT_CLICK, EVENT_INPUT_TEXT
	}

	private int viewType;
	private Object data;
	private Object extra;
	private boolean grayedOut = false;

	public ItemInfo(int viewType, Object data) {
		this.viewType = viewType;
		this.data = data;
	}

	public int getViewType() {
		return viewType;
	}

	public Object getData() {
		return data;
	}

	public Object getExtra() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	public boolean isGrayedOut() {
		return grayedOut;
	}

	public void setGrayedOut(boolean grayedOut) {
		this.grayedOut = grayedOut;
	}
}
