package com.drarano.framework.ui.control;

/**
 * Gets the clicks and text input of an item row; id is the row's id or position.
 */
public interface ItemEventListener {
	void onItemEvent(ItemInfo.EventType eventType, int id, Object data);
}
