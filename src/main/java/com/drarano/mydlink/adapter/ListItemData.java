/*
 * Holds the display settings for one device-list row, which DeviceItemView and AddDeviceItemView
 * read in refreshView. Zero or null values mean "keep the layout default": a zero height, margin,
 * background or text size, or a null color, changes nothing, and a scale of 1 leaves sizes as they
 * are. setImage is the only setter that transforms its input; it resizes any bitmap to a square
 * icon sized from the screen density.
 */
package com.drarano.mydlink.adapter;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

public class ListItemData
{
	/**
	 * Assigned only in setImage, so it is either null or a bitmap already resized there.
	 */
	private Bitmap image;
	private boolean showProgress;
	private String imageFilePath = "";
	private boolean enabled = false;
	private int itemHeight = 0;
	private int minWidth = 0;
	private int maxWidth = 0;
	/**
	 * Multiplier applied to the left image's layout size saved at bind time; 1 leaves it
	 * unchanged.
	 */
	private double imageScale = 1;
	private int leftMargin = 0;
	private String title = "";
	private String detail = "";
	private int imageResId = 0;
	/**
	 * Multiplier for the right image's saved layout size, applied the same way.
	 */
	private double rightImageScale = 1;
	private boolean showDetail = false;
	private boolean showPercent = false;

	private int backgroundRes = 0;
	private int backgroundColor = 0;

	/**
	 * Starts as solid black; the views apply it only when it is non-null.
	 */
	private ColorStateList titleColor = ColorStateList.valueOf(Color.BLACK);
	/**
	 * Null by default, which makes the views keep the detail text's own color; likewise a
	 * detailTextSize of 0 keeps its size.
	 */
	private ColorStateList detailColor;
	private float detailTextSize;

	private String imageUrl;
	/**
	 * Stays -1 until setPercent is called; the views print it only when showPercent is true.
	 */
	private int percent_value = -1;

	public int getItemHeight()
	{
		return itemHeight;
	}

	public double getImageScale()
	{
		return imageScale;
	}

	public int getLeftMargin()
	{
		return leftMargin;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDetail()
	{
		return detail;
	}

	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	public int getImageResId()
	{
		return imageResId;
	}

	public void setImageResId(int imageResId)
	{
		this.imageResId = imageResId;
	}

	public double getRightImageScale()
	{
		return rightImageScale;
	}

	public boolean isShowDetail()
	{
		return showDetail;
	}

	public void setShowDetail(boolean showDetail)
	{
		this.showDetail = showDetail;
	}

	public boolean isShowPercent()
	{
		return showPercent;
	}

	public void setShowPercent(boolean showPercent)
	{
		this.showPercent = showPercent;
	}

	public Bitmap getImage()
	{
		return image;
	}

	public void setImage(Bitmap image)
	{
		if(image != null)
        {
            final int width = image.getWidth(); 
            final int height = image.getHeight(); 

            // The target is 60 density-independent pixels taken from the system display metrics,
            // e.g. density 3.0 gives 180 x 180.
            int targetWidth = (int)(60 * Resources.getSystem().getDisplayMetrics().density);;// icon size
            int targetHeight = (int)(60 * Resources.getSystem().getDisplayMetrics().density);

            // Scaled when either side differs from the target, so only a bitmap that already matches
            // in both dimensions is kept as given. A 240x200 source at density 2.0 scales by 0.5 and 0.6.
            if (width != targetWidth || height != targetHeight) 
            {
                final Matrix matrix = new Matrix();
                matrix.postScale(((float) targetWidth) / width, ((float) targetHeight) / height);
                // The matrix scales each axis independently, so a non-square source is stretched
                // to a square; the last argument turns on filtering for a smoother result.
                this.image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
            }
            else
            {
            	this.image = image;
            }
        }
        else
        {
        	// Null clears a previously set icon, which lets DeviceItemView fall through to its
        	// other icon sources.
        	this.image = null;
        }
	}

	public ColorStateList getTitleColor() 
	{
		return titleColor;
	}

	public ColorStateList getDetailColor()
	{
		return detailColor;
	}

	public float getDetailTextSize() 
	{
		return detailTextSize;
	}

	public int getBackgroundRes() 
	{
		return backgroundRes;
	}
	
	public void setBackgroundRes(int backgroundRes)
	{
		this.backgroundRes = backgroundRes;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public void setImageFilePath(String imagePath) {
		this.imageFilePath = imagePath;
	}
	public String getImageFilePath() {
		return imageFilePath;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** the arrow at the row's right end: normal, or pressed for the focused device */
	private int rightImageResId = 0;

	public int getRightImageResId() {
		return rightImageResId;
	}

	public void setRightImageResId(int rightImageResId) {
		this.rightImageResId = rightImageResId;
	}

	public void setPercent(int percent) {
		this.percent_value = percent;
	}
	public int getPercent() {
		return percent_value;
	}
	
	public boolean isShowProgress() {
		return showProgress;
	}
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
	

}
