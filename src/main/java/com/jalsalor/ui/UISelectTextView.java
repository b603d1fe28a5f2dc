/*
 * Text view with a selected look. setSelected swaps the text colour and size between normal and
 * selected values, and onDraw then fills a light background with a one-pixel line along the top
 * and bottom edges before the text is drawn. setUIStyle replaces the colours and sizes.
 */
package com.jalsalor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.drarano.mydlinkbaby.R;

public class UISelectTextView extends TextView
{
	boolean _isSelected=false;
	Paint _paint;
	int _selectedBackgroundColor=0xffe9e9ea;
	int _selectedBorderColor=0xff373737;
	int _textNormalColor=0xff6c6c6c;
	int _textNormalSize=14;
	int _textSelectedColor=0xff292929;
	int _textSelectedSize=18;

    public UISelectTextView(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public UISelectTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, R.attr.textSelectButtonStyle);
    }

    public UISelectTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
    	_paint = new Paint();
    }
    /**
     * Only stores the values; they take effect at the next setSelected call.
     */
    public void setUIStyle(int selectedBuckgroundColor,int selectedBorderColor,int textNormalColor,int textNormalSize,int textselectedColor,int textSeletedSize)
    {
    	_selectedBackgroundColor=selectedBuckgroundColor;
    	_selectedBorderColor=selectedBorderColor;
    	_textNormalColor=textNormalColor;
    	_textNormalSize=textNormalSize;
    	_textSelectedColor=textselectedColor;
    	_textSelectedSize=textSeletedSize;
    }
     public boolean isSelected()
    {
        return _isSelected;
    }

    public void setSelected(boolean select)
    {
    	_isSelected=select;
    	if(_isSelected)
    	{
    		this.setTextColor(_textSelectedColor);
    		// TextView.setTextSize with a plain number uses sp units, so the defaults are 14 sp
    		// and 18 sp.
    		this.setTextSize(_textSelectedSize);
    	}
    	else
    	{
    		this.setTextColor(_textNormalColor);
    		this.setTextSize(_textNormalSize);
    	}
    	requestLayout();
    	invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	if(_isSelected)
    	{
    		canvas.drawColor(_selectedBackgroundColor);
    		_paint.setColor(_selectedBorderColor);
    		_paint.setStrokeWidth(1);
    		canvas.drawLine(0, 0, this.getWidth(), 0, _paint);
    		// The bottom line sits at height-1 so it stays inside the view's drawable area.
    		canvas.drawLine(0, this.getHeight()-1, this.getWidth(), this.getHeight()-1, _paint);
    	}
    	else
    		canvas.drawColor(Color.TRANSPARENT);
		// Text is drawn last so it lies over the background and lines.
		super.onDraw(canvas);
    }
}
