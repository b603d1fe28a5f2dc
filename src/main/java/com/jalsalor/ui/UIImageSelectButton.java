/*
 * Image button that, while selected, paints a filled oval behind its bitmap instead of its normal
 * drawing. Its colours come from the ImageSelectButton styled attributes when the view is inflated
 * with attributes. A button built in code keeps only the default ImageButton drawing, since no
 * bounds rectangle is created for it.
 */
package com.jalsalor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;

import com.drarano.mydlinkbaby.R;

public class UIImageSelectButton extends ImageButton implements OnTouchListener
{
   boolean _isSelected=false;
   private Bitmap _image;
   /**
    * Bounds of the source bitmap from its top-left corner; the selected oval is inscribed in this
    * rectangle.
    */
   RectF _rect;
	Paint _selectedPaint;
	Paint _normalPaint;
	Paint _imagePaint;
	Paint _borderPaint;
    public UIImageSelectButton(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public UIImageSelectButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, R.attr.imageSelectButtonStyle);
    }

    public UIImageSelectButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
    	// The view is its own touch listener and hands each event back to the ImageButton's own
    	// touch handling.
    	setOnTouchListener(this);
    	if(attrs!=null)
        {
        	_selectedPaint= new Paint();
    		_normalPaint = new Paint();
    		_imagePaint=new Paint();
    		_borderPaint=new Paint();
            // Load attributes
            TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.ImageSelectButton, defStyle, 0);

            int SelectedColor = a.getColor(
                    R.styleable.ImageSelectButton_selectedBackgroundColor,
                    Color.RED);
            int NormalColor = a.getColor(
                    R.styleable.ImageSelectButton_normalBackgroundColor,
                    Color.BLACK);
            
            // LightingColorFilter multiplies each channel by imageColor and adds nothing, so the
            // default white leaves the bitmap unchanged.
            ColorFilter filter = new LightingColorFilter(a.getColor(
                    R.styleable.ImageSelectButton_imageColor, Color.WHITE), 0);
            int BorderColor = a.getColor(
                    R.styleable.ImageSelectButton_borderColor,
                    Color.WHITE);

            a.recycle();
            // The button's drawable must be a BitmapDrawable here, or the cast fails during
            // inflation.
            _image=((BitmapDrawable)getDrawable()).getBitmap();
            _rect=new RectF(0, 0, _image.getWidth(),_image.getHeight());
            _selectedPaint.setStyle(Style.FILL);
    		_selectedPaint.setColor(SelectedColor);
    		_normalPaint.setStyle(Style.FILL);
    		_normalPaint.setColor(NormalColor);
    		_imagePaint.setStyle(Style.STROKE);
    		_imagePaint.setColorFilter(filter);
    		_borderPaint.setStyle(Style.STROKE);
    		_borderPaint.setStrokeWidth(1);
    		_borderPaint.setColor(BorderColor);
        }
    }
    /**
     * Reports this class's own selection flag, which setSelected keeps separately from the view's
     * built-in selected state.
     */
    public boolean isSelected() {
        return _isSelected;
    }

    public void setSelected(boolean select) {
    	_isSelected=select;
    		invalidate();
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	// The _rect check keeps buttons built in code, which have no paints or bitmap, on the
    	// default drawing path.
    	if(_isSelected && _rect!=null)
    	{
    		canvas.drawOval(_rect, _selectedPaint);
    		canvas.drawBitmap(_image, 0, 0, _imagePaint);
    	}
		else
			super.onDraw(canvas);
    }
    
}
