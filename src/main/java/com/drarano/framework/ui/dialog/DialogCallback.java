/*
 * Declares callbacks for a dialog's messages, opening and closing, and whether it may be
 * cancelled.
 */
package com.drarano.framework.ui.dialog;

public interface DialogCallback {

	public void onMessage(String message);

	public void onOpen();

	public void onClose();

	public boolean isCancelable();
}
