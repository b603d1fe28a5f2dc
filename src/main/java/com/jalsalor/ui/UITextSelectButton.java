/*
 * Draws a round button: onDraw paints a filled oval when selected, an outline oval always, and
 * then the Button's own text on top. The real text lives in _text, and setText, setTextMode and
 * init pass either it or an empty string to the TextView, so hiding the text never loses it.
 */
package com.jalsalor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.drarano.mydlinkbaby.R;

/**
 * The text counterpart of UIImageSelectButton: a round button showing a short text (a
 * temperature), filled when selected. In text mode the text shows; otherwise only the round
 * button does.
 */
public class UITextSelectButton extends Button
{
	boolean _isSelected = false;
	boolean _textMode = true;
	CharSequence _text;
	RectF _rect = new RectF();
	Paint _selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public UITextSelectButton(Context context)
	{
		super(context);
		init();
	}

	public UITextSelectButton(Context context, AttributeSet attrs)
	{
		super(context, attrs, R.attr.textSelectButtonStyle);
		init();
	}

	public UITextSelectButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		_selectedPaint.setColor(0xffe65c5c);
		_selectedPaint.setStyle(Style.FILL);
		_borderPaint.setColor(0xff6c6c6c);
		_borderPaint.setStyle(Style.STROKE);
		_borderPaint.setStrokeWidth(2);
		setBackgroundColor(0);
		if (_text == null)
			_text = "";
		// Applied again here because the TextView constructor calls the overridden setText before
		// _textMode gets its initial value, so the text shown then was empty; _text has no
		// initializer and keeps what that call stored.
		super.setText(_textMode ? _text : "", BufferType.NORMAL);
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		_text = text == null ? "" : text;
		super.setText(_textMode ? _text : "", type);
	}

	/**
	 * Shows the text when on, hides it when off.
	 */
	public void setTextMode(boolean textMode)
	{
		_textMode = textMode;
		super.setText(_textMode ? _text : "", BufferType.NORMAL);
	}

	@Override
	public boolean isSelected()
	{
		return _isSelected;
	}

	@Override
	public void setSelected(boolean select)
	{
		_isSelected = select;
		// White text for the filled state and dark grey otherwise; invalidate redraws the oval.
		setTextColor(select ? 0xffffffff : 0xff292929);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Insetting by the stroke width keeps the whole outline inside the view.
		float inset = _borderPaint.getStrokeWidth();
		_rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		if (_isSelected)
			canvas.drawOval(_rect, _selectedPaint);
		canvas.drawOval(_rect, _borderPaint);
		super.onDraw(canvas);
	}
}
