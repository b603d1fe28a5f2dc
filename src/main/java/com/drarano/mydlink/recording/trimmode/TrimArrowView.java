/*
 * A view positioned by explicit calls rather than a parent's layout pass: updateBounds places it
 * at the given edges and clears its background, while touch events and drawing go straight to the
 * base View.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public class TrimArrowView extends View {
	
	public TrimArrowView(Context context){
		super(context);
		
		this.loadIcons(context);
	}
	
	void loadIcons(Context context){
		Resources res = context.getResources();
		BitmapFactory.decodeResource(res, R.drawable.up);
		BitmapFactory.decodeResource(res, R.drawable.down);
	}
	
	public void updateBounds(int left,int top,int right,int bottom){
		this.layout(left,top,right,bottom);
		// An alpha of 0 makes the background fully transparent, so whatever lies beneath the view
		// stays visible.
		this.setBackgroundColor(Color.argb(0, 0, 0, 0));
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}
}
