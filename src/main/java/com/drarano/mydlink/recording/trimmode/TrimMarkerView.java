/*
 * An ImageView that only stores a left and top position and a width for other code to set and
 * read; nothing here applies them to layout or drawing.
 */
package com.drarano.mydlink.recording.trimmode;

import android.content.Context;
import android.widget.ImageView;

public class TrimMarkerView extends ImageView {
	
	private float posLeft = 0.0f;
	private float posTop = 0.0f;
	
	private int viewWidth = 0;
	
	public TrimMarkerView(Context context) {
		super(context);
		
	}
	
	public float getPosTop(){
		return posTop;
	}
	
	public void setPosTop(float newPos){
		posTop = newPos;
	}
	
	public float getPosLeft(){
		return posLeft;
	}
	
	public void setPosLeft(float newPos){
		posLeft = newPos;
	}
	
	public int getViewWidth(){
		return viewWidth;
	}
	
	public void setViewWidth(int newWidth){
		viewWidth = newWidth;
	}

}
