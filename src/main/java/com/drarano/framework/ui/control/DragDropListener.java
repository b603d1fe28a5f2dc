package com.drarano.framework.ui.control;

import android.view.View;

/**
 * Told by MyScrollList when a dragged row's view is shown and hidden, and which rows a drop moves.
 */
public interface DragDropListener {
	void onViewShown(View view);

	void onViewHidden(View view);

	void onRangeChanged(int start, int end);
}
