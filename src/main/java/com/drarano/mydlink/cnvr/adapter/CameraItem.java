/*
 * Mutable row model that CameraListAdapter reads to fill one camera row. It holds text for the
 * title, subtitle, billing status, percent and firmware button, plus an icon and the checkbox
 * drawable. Flags control the checkbox's checked and enabled state and switch each row part on or
 * off. A free tag object is kept for the caller. Every field starts with a default here, so a row
 * can be drawn before any setter is called.
 */
package com.drarano.mydlink.cnvr.adapter;


import com.drarano.mydlinkbaby.R;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;

public class CameraItem {
    /**
     * Title and subtitle start as the placeholder "test", so a row shows that text until the
     * caller sets its own.
     */
    private String title = "test";
    private String subtitle = "test";
    private String percentText = "";
    private String billingStatus = "";
    private String fwButtonText = "";
    private Bitmap icon;
    /**
     * Drawable resource id that the adapter passes to the checkbox on every bind.
     */
    private int checkDrawable = R.drawable.style_checkbox_login;
    /**
     * Zero means no background resource. The adapter then colours the firmware button from
     * buttonColor, or falls back to white with black text.
     */
    private int fwButtonBackgroundRes = 0;
    /**
     * -1 means keep the size from the layout. The adapter overrides the button's layout width or
     * height only for other values.
     */
    private int fwButtonWidth = -1;
    private int fwButtonHeight = -1;
    /**
     * The adapter uses only the default colour of buttonColor, as a flat background. It applies
     * buttonTextColor only when buttonColor is also set and there is no background resource.
     */
    private ColorStateList buttonColor;
    private ColorStateList buttonTextColor;
    /**
     * Opaque object for the caller; the adapter never reads it.
     */
    private Object tag;

    private boolean checked = false;
    private boolean checkVisible = true;
    /**
     * Chooses how the adapter enables the checkbox. True applies checkEnabled. False disables the
     * box while the item is checked and enables it while unchecked.
     */
    private boolean checkUsesEnabled = true;
    private boolean checkLocked = false;
    private boolean checkEnabled = false;
    private boolean arrowEnabled = false;
    private boolean fwVisible = false;
    private boolean percentVisible = false;
    /**
     * When hidden, the billing text and the arrow are made INVISIBLE and keep their space in the
     * row, while a hidden checkbox or percent text is made GONE.
     */
    private boolean billingVisible = true;
    private boolean arrowVisible = true;
    /**
     * When true the adapter shows the row's mask view; otherwise the mask is INVISIBLE.
     */
    private boolean maskVisible = false;

    public boolean isMaskVisible() {
        return maskVisible;
    }

    public void setMaskVisible(boolean maskVisible) {
        this.maskVisible = maskVisible;
    }

    public int getFwButtonHeight() {
        return fwButtonHeight;
    }

    public int getFwButtonWidth() {
        return fwButtonWidth;
    }

    public String getFwButtonText() {
        return fwButtonText;
    }

    public void setFwButtonText(String fwButtonText) {
        this.fwButtonText = fwButtonText;
    }

    public int getFwButtonBackgroundRes() {
        return fwButtonBackgroundRes;
    }

    public ColorStateList getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(ColorStateList buttonColor) {
        this.buttonColor = buttonColor;
    }

    public ColorStateList getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(ColorStateList buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getBillingStatus() {
        return billingStatus;
    }

    public boolean isCheckLocked() {
        return checkLocked;
    }

    public void setCheckLocked(boolean checkLocked) {
        this.checkLocked = checkLocked;
    }

    public boolean isFwVisible() {
        return fwVisible;
    }

    public boolean isPercentVisible() {
        return percentVisible;
    }

    public String getPercentText() {
        return percentText;
    }

    public boolean isBillingVisible() {
        return billingVisible;
    }

    public int getCheckDrawable() {
        return checkDrawable;
    }

    public void setCheckDrawable(int checkDrawable) {
        this.checkDrawable = checkDrawable;
    }

    public boolean isArrowVisible() {
        return arrowVisible;
    }

    public boolean isCheckEnabled() {
        return checkEnabled;
    }

    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public boolean isArrowEnabled() {
        return arrowEnabled;
    }

    public void setArrowEnabled(boolean arrowEnabled) {
        this.arrowEnabled = arrowEnabled;
    }

    public boolean isCheckUsesEnabled() {
        return checkUsesEnabled;
    }

    public boolean isCheckVisible() {
        return checkVisible;
    }

    public void setCheckVisible(boolean checkVisible) {
        this.checkVisible = checkVisible;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return this.tag;
    }
}
