/*
 * Fits video of a given aspect ratio inside the view through a TextureView transform, and adds
 * clamped zoom and pan, all only when useMatrix is on. setVideoSize or resetMatrix stores the
 * ratio, clears the base matrix and requests layout. onMeasure then rebuilds the letterboxed fit
 * in baseMatrix and copies it into transform, discarding any zoom or pan. zoomAt and panBy change
 * transform, clampToBounds pulls it back inside the limits, and setTransform applies it.
 */
package com.drarano.media.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.view.TextureView;

import com.drarano.framework.log.Logger;

public class ScalableTextureView extends TextureView
{
	private static String TAG = "CustomTextureView";

	private int viewWidth;
    private int viewHeight;
    /**
     * Width over height of the video; 0 until setVideoSize runs, and onMeasure skips all matrix
     * work while it is 0.
     */
    private float aspectRatio;
    private float minScale = 1.0f;
    private float maxScale = 4.0f;
    /**
     * Scratch array filled by getValues and reused by every method, so these methods are not meant
     * to run concurrently.
     */
    private float[] matrixValues = new float[9];
    private Matrix baseMatrix = new Matrix();
    /**
     * Fit matrix plus user zoom and pan; this is the matrix handed to setTransform.
     */
    private Matrix transform = new Matrix();
    private boolean scaleOnFit = true;
    private boolean useMatrix = false;

    public ScalableTextureView(Context context) {
        super(context);
    }
    
    public void setUseMatrix(boolean on) {
    	useMatrix = on;
    }

    public void setScaleRange(float min, float max) {
        minScale = min;
        maxScale = max;
    }

    /**
     * Has no effect unless setUseMatrix(true) was called before it.
     */
    public void setVideoSize(boolean scaleOnFit, int videoWidth, int videoHeight) {
    	if (useMatrix) {
    		this.scaleOnFit = scaleOnFit;
	        aspectRatio = videoWidth / (float) videoHeight;
	
	        try {
	            baseMatrix.reset();
	            requestLayout();
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	            
	            Logger.error(TAG, "setVideoLayout", "Exception: " + e.getMessage());
	        }
    	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if (useMatrix) {
	        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
	        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
	
	        float scaleX = 1.0f;
	        float scaleY = 1.0f;
	
	        int newWidth = viewWidth;
	        int newHeight = viewHeight;
	
	        if (aspectRatio != 0) {
	        	// Relative difference between the video and view aspect ratios. Within ±1% the
	        	// content fills the view unchanged. Otherwise the longer side is kept and the
	        	// other is shrunk.
	        	float d = aspectRatio / ((float) newWidth / newHeight) - 1;
	            if (d > 0.01f) {
	            	// e.g. a 1000x1000 view with a 16:9 video gives d ≈ 0.78, so newHeight = 562,
	            	// scaleY = 0.562 and transY = 438. The content is moved down 219 to center it.
	            	newHeight = (int) (newWidth / aspectRatio);
	            }
	            else if (d < -0.01f) {
	            	newWidth = (int) (newHeight * aspectRatio);
	            }
	
	            scaleX = (float) newWidth / viewWidth;
	            scaleY = (float) newHeight / viewHeight;
	
	            // setScale replaces the whole matrix. The centering translation is applied whether
	            // or not the scale was set.
	            if (scaleOnFit) {
	            	baseMatrix.setScale(scaleX, scaleY);
	            } 
	
	            float transX = viewWidth - newWidth;
	            float transY = viewHeight - newHeight;
	            
	            baseMatrix.postTranslate(transX / 2f, transY / 2f);
	
	            transform.set(baseMatrix);
	
	            clampToBounds();
	            setTransform(transform);
	        }
        }
    }

    /**
     * Sets the largest axis scale to scale, clamped to [minScale, maxScale], by post-scaling with
     * the ratio of target to current. e.g. current (1, 0.5625) and a request of 2 give factor 2
     * and new scales (2, 1.125).
     */
    public void zoomAt(float scale, float x, float y) {
    	if (useMatrix) {
    		// clamp scale
	        float currScale = Math.min(maxScale, Math.max(scale, minScale));
	
	        transform.getValues(matrixValues);
	
	        float scaleX = matrixValues[Matrix.MSCALE_X];
	        float scaleY = matrixValues[Matrix.MSCALE_Y];
	
	        float maxCurrScale = 0;
	        if (scaleX > scaleY) {
	            maxCurrScale = scaleX;
	        }
	        else {
	            maxCurrScale = scaleY;
	        }
	        
	        // ratio between old and new factors
	        currScale /= maxCurrScale;
	        
	        // if the content does not exceed the view in either direction, zoom around the center
	        if (scaleX * viewWidth <= viewWidth || scaleY * viewHeight <= viewHeight) {
	            // If either axis is at scale 1 or less, the zoom pivots on the view center so
	            // fitted content stays centered. Otherwise it pivots on the caller's point.
	            transform.postScale(currScale, currScale, viewWidth / 2, viewHeight / 2);
	        }
	        else {
	            transform.postScale(currScale, currScale, x, y);
	        }
	
	        clampToBounds();
	        setTransform(transform);
	        invalidate();
    	}
    }

    /**
     * Panning works only while zoomed past minScale. An axis whose content still fits in the view
     * cannot move.
     */
    public void panBy(float x, float y) {
    	if (useMatrix) {
	        transform.getValues(matrixValues);
	
	        float scaleX = matrixValues[Matrix.MSCALE_X];
	        float scaleY = matrixValues[Matrix.MSCALE_Y];
	
	        float maxCurrScale = 0;
	        if (scaleX > scaleY) {
	            maxCurrScale = scaleX;
	        }
	        else {
	            maxCurrScale = scaleY;
	        }
	
	        if (maxCurrScale > minScale) {
	            float deltaX = x;
	            float deltaY = y;
	
	            // disable slide at when min scale to X direction
	            if (scaleX * viewWidth <= viewWidth) {
	                deltaX = 0;
	            }
	            
	            // disable slide at when min scale to Y direction
	            if (scaleY * viewHeight <= viewHeight) {
	                deltaY = 0;
	            }
	
	            transform.postTranslate(deltaX, deltaY);
	            clampToBounds();
	            setTransform(transform);
	            invalidate();
	        }
	    }
    }
    
    public void resetMatrix() {
    	if (useMatrix) {
    		baseMatrix.reset();
    		requestLayout();
    	}
    }

    /**
     * At scale 1 the content is exactly view-sized, so scale times the view dimension gives the
     * on-screen content size used for the limits.
     */
    private void clampToBounds() {
        transform.getValues(matrixValues);

        // use the scaled matrix size
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];

        float matW = scaleX * viewWidth;
        float matH = scaleY * viewHeight;

        // get current transX and transY
        float boundTransX = matrixValues[Matrix.MTRANS_X];
        float boundTransY = matrixValues[Matrix.MTRANS_Y];

        float deltaX = computeClampDelta(boundTransX, viewWidth, matW);
        float deltaY = computeClampDelta(boundTransY, viewHeight, matH);
        
        // if translation of matrix is out of bound, we move it to max the min constraint value
        if ((deltaX != 0) || (deltaY != 0)) {
            transform.postTranslate(deltaX, deltaY);            
        }
    }

    /**
     * Returns the shift needed to bring trans into range. Content that fits must stay inside [0,
     * view - content], and larger content must cover the view, within [view - content, 0]. e.g.
     * view 1000, content 2000, trans 100 gives -100, and trans -1200 gives 200.
     */
    private float computeClampDelta(float trans, float viewSize, float contentSize) {
        float minSide = 0;
        float maxSide = 0;

        float delta = 0;

        if (contentSize <= viewSize) {
            maxSide = viewSize - contentSize;
            minSide = 0;
        }
        else {
            maxSide = 0;
            minSide = viewSize - contentSize;
        }

        if (trans < minSide) {
            delta = -trans + minSide;
        }
        else if (trans > maxSide) {
            delta = -trans + maxSide;
        }

        return delta;
    }

    /**
     * The larger of the two axis scales, the same measure zoomAt and panBy compare against their
     * limits.
     */
    public float getCurrentScale() {
        transform.getValues(matrixValues);

        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];

        float maxCurrScale = 0;
        if (scaleX > scaleY) {
            maxCurrScale = scaleX;
        }
        else {
            maxCurrScale = scaleY;
        }
        
        return maxCurrScale;
    }
    
    public void layoutAt(int l, int t, int r, int b) {
    	layout(l, t, r, b);
    }
}
