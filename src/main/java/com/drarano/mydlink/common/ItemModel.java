/*
 * Holds the values CommonItemView reads to fill one row. Strings start empty, icon ids start at 0,
 * which the view treats as no icon, the divider is shown, the model is enabled and input is capped
 * at 100 characters. The accessors only store and return values. The one exception is the shared
 * value, which is static and so is the same for every instance.
 */
package com.drarano.mydlink.common;

import android.graphics.Bitmap;

public class ItemModel {
	// Shared by all instances
	private static int sharedValue;
	
	private String title = "";
	private String detail = "";
	/**
	 * CommonItemView shows a resource only when its id is above 0, so the default 0 means no icon.
	 */
	private int iconRes = 0;
	private Bitmap iconBitmap = null;
	private int rightIconRes = 0;
	private Bitmap rightIconBitmap = null;
	private int rightIcon2Res = 0;
	private int rightIcon3Res = 0;	
	private boolean dividerVisible = true;
	private boolean progressVisible = false;
	private String inputText = "";
	private String inputHint = "";
	private boolean passwordMode = false;
	/**
	 * Becomes the InputFilter.LengthFilter limit for input rows.
	 */
	private int maxLength = 100;
	private int progress = 0;
	private boolean enabled = true;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}	
	public int getIconRes() {
		return iconRes;
	}
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	public int getRightIconRes() {
		return rightIconRes;
	}
	public void setRightIconRes(int iconRes) {
		this.rightIconRes = iconRes;
	}
	public Bitmap getIconBitmap() {
		return iconBitmap;
	}
	public void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}
	public int getRightIcon2Res() {
		return rightIcon2Res;
	}
	public void setRightIcon2Res(int rightIcon2Res) {
		this.rightIcon2Res = rightIcon2Res;
	}
	public int getRightIcon3Res() {
		return rightIcon3Res;
	}
	public void setRightIcon3Res(int rightIcon3Res) {
		this.rightIcon3Res = rightIcon3Res;
	}	
	public boolean isDividerVisible() {
		return dividerVisible;
	}
	public void setDividerVisible(boolean dividerVisible) {
		this.dividerVisible = dividerVisible;
	}
	public boolean isProgressVisible() {
		return progressVisible;
	}
	public void setProgressVisible(boolean progressVisible) {
		this.progressVisible = progressVisible;
	}
	public String getInputText() {
		return inputText;
	}
	public void setInputText(String inputText) {
		this.inputText = inputText;
	}
	public String getInputHint() {
		return inputHint;
	}
	public void setInputHint(String inputHint) {
		this.inputHint = inputHint;
	}
	public boolean isPasswordMode() {
		return passwordMode;
	}
	public void setPasswordMode(boolean passwordMode) {
		this.passwordMode = passwordMode;
	}
	public int getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	/**
	 * An instance method, yet it overwrites the one value that all instances share.
	 */
	public void setSharedValue(int value){
		sharedValue = value;
	}
	public int getSharedValue(){
		return sharedValue;
	}
}
