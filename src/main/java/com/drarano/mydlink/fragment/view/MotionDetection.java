package com.drarano.mydlink.fragment.view;


import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Motion detection area editor: a grid of landCount columns by portCount rows drawn over the
 * camera picture. A touch turns the cell under the finger on or off, and a drag paints the
 * following cells the same way. The mask is one character per cell in row-major order, '1' for
 * a cell that detects motion and '0' for one that does not.
 */
public class MotionDetection extends View {
	private int landCount = 5;
	private int portCount = 5;
	private boolean[] cells = new boolean[25];
	/** what a drag paints: the new state of the cell where the touch started */
	private boolean paintValue = true;
	private int lastCell = -1;
	private final Paint onPaint = new Paint();
	private final Paint linePaint = new Paint();

	public MotionDetection(Context context) {
		super(context);
		init();
	}

	public MotionDetection(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		onPaint.setColor(Color.argb(110, 229, 57, 53));
		onPaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(2f);
	}

	/** Number of columns. */
	public void setLandCount(int count) {
		landCount = count;
		resize();
	}

	/** Number of rows. */
	public void setPortCount(int count) {
		portCount = count;
		resize();
	}

	private void resize() {
		boolean[] resized = new boolean[landCount * portCount];
		System.arraycopy(cells, 0, resized, 0, Math.min(cells.length, resized.length));
		cells = resized;
		invalidate();
	}

	/** Loads a mask; a null or short mask leaves the missing cells off. */
	public void setMask(String mask) {
		for (int i = 0; i < cells.length; i++) {
			cells[i] = mask != null && i < mask.length() && mask.charAt(i) == '1';
		}
		invalidate();
	}

	public String getMaskString() {
		StringBuilder mask = new StringBuilder(cells.length);
		for (boolean cell : cells) {
			mask.append(cell ? '1' : '0');
		}
		return mask.toString();
	}

	/** Turns every cell off. */
	public void clear() {
		for (int i = 0; i < cells.length; i++) {
			cells[i] = false;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellWidth = (float) getWidth() / landCount;
		float cellHeight = (float) getHeight() / portCount;
		for (int row = 0; row < portCount; row++) {
			for (int column = 0; column < landCount; column++) {
				if (cells[row * landCount + column]) {
					canvas.drawRect(column * cellWidth, row * cellHeight, (column + 1) * cellWidth, (row + 1) * cellHeight, onPaint);
				}
			}
		}
		for (int column = 1; column < landCount; column++) {
			canvas.drawLine(column * cellWidth, 0, column * cellWidth, getHeight(), linePaint);
		}
		for (int row = 1; row < portCount; row++) {
			canvas.drawLine(0, row * cellHeight, getWidth(), row * cellHeight, linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int cell = cellAt(event.getX(), event.getY());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (cell < 0) return false;
				paintValue = !cells[cell];
				cells[cell] = paintValue;
				lastCell = cell;
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (cell >= 0 && cell != lastCell) {
					cells[cell] = paintValue;
					lastCell = cell;
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				lastCell = -1;
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private int cellAt(float x, float y) {
		if (getWidth() == 0 || getHeight() == 0 || x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return -1;
		}
		int column = (int) (x * landCount / getWidth());
		int row = (int) (y * portCount / getHeight());
		return row * landCount + column;
	}
}
