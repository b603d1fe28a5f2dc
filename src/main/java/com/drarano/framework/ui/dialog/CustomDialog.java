/*
 * A Dialog built from a DialogConfig that names a layout and a list of view ids. Constructors set
 * the content view at once, so the layout id must be set first and findViewById works right after
 * construction. registerListeners walks the listed ids and attaches one listener per view
 * according to its widget type, forwarding events to a ViewEventListener; text changes are
 * forwarded only when it is also an EditTextListener. findViewByTag searches only the listed ids,
 * and setCancelable is narrowed to touches outside the dialog.
 */
package com.drarano.framework.ui.dialog;


import com.drarano.mydlinkbaby.R;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.drarano.framework.log.Logger;

import java.util.List;

public class CustomDialog extends Dialog {
	/**
	 * Which callback fires depends on the widget type of each registered view, as sorted in
	 * registerListeners.
	 */
	public interface ViewEventListener {
		void onItemClick2(AdapterView<?> parent, View view, int position, long id);

		void onCheckedChange(CompoundButton buttonView, boolean isChecked);

		void onViewClick(View view);
	}

	public interface EditTextListener extends ViewEventListener {
		void afterTextChanged2(Editable s);

		void beforeTextChanged2(CharSequence s, int start, int count, int after);

		void onTextChanged2(CharSequence s, int start, int before, int count);
	}

	/**
	 * Fields are package-private and read directly by the dialog; viewIds may stay null, which
	 * makes registration and tag lookup do nothing.
	 */
	public static class DialogConfig {
		List<Integer> viewIds;
		int layoutId = 0;

		public void setLayoutId(int layoutId) {
			this.layoutId = layoutId;
		}

		public void setViewIds(List<Integer> viewIds) {
			this.viewIds = viewIds;
		}
	}

	/**
	 * Eight consecutive codes, 1700 to 1707; they are static but not final, so any code can
	 * reassign them.
	 */
	public static int CODE_1700 = 1700;

	public static int CODE_1701 = CODE_1700 + 1;

	public static int CODE_1702 = CODE_1701 + 1;

	public static int CODE_1703 = CODE_1702 + 1;

	public static int CODE_1704 = CODE_1703 + 1;

	public static int CODE_1705 = CODE_1704 + 1;
	public static int CODE_1706 = CODE_1705 + 1;
	public static int CODE_1707 = CODE_1706 + 1;

	final String logTag = "CustomDialog";

	protected Context context;

	DialogConfig config;

	public CustomDialog(Context context, DialogConfig config) {
		super(context, R.style.popupDialog);
		this.context = context;
		this.config = config;
		setContentView(config.layoutId);
	}

	public CustomDialog(Context context, DialogConfig config, int theme) {
		super(context, theme);
		this.context = context;
		this.config = config;
		setContentView(config.layoutId);
	}

    /**
     * CheckBox is tested before Button because it is a Button subclass. Calling this again
     * replaces click, check and item listeners but adds a second text watcher to each EditText.
     */
    public void registerListeners(final ViewEventListener listener) {
		try {
			if (config.viewIds != null) {
				for (Integer id : config.viewIds) {
					// Per-id try, so one failing id does not stop the remaining ones from being
					// wired.
					try {
						// An id not found in the layout gives null, which fails every instanceof
						// test and is skipped.
						View view = findViewById(id);
						if (view instanceof CheckBox) {
							((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if (listener != null) {
										listener.onCheckedChange(buttonView, isChecked);
									}
								}
							});
						} else if (view instanceof Button) {
							((Button) view).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (listener != null) {
										listener.onViewClick(v);
									}
								}
							});
						} else if (view instanceof ListView) {
							((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									if (listener != null) {
										listener.onItemClick2(parent, view, position, id);
									}
								}
							});
						} else if (view instanceof EditText) {
							((EditText) view).addTextChangedListener(new TextWatcher() {

								@Override
								public void afterTextChanged(Editable s) {
									if (listener != null && listener instanceof EditTextListener)
										((EditTextListener) listener).afterTextChanged2(s);
								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									if (listener != null && listener instanceof EditTextListener)
										((EditTextListener) listener).beforeTextChanged2(s, start, count, after);
								}

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									if (listener != null && listener instanceof EditTextListener)
										((EditTextListener) listener).onTextChanged2(s, start, before, count);
								}

							});
						} else if (view instanceof View) {
							if (listener != null) {
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										listener.onViewClick(v);
									}
								});
							}
						}
					} catch (Exception e) {
						Logger.error(logTag, "regAlertListener", e.getMessage());
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, "regAlertListener", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Only cancel-on-outside-touch changes; Dialog's back-key cancel setting is left as it was.
	 */
	@Override
	public void setCancelable(boolean b) {
		this.setCanceledOnTouchOutside(b);
	}

	/**
	 * Returns the first listed view whose Integer tag equals key, or null when none matches or
	 * viewIds is null.
	 */
	public View findViewByTag(int key) {
		View view = null;
		try {
			if (config.viewIds != null) {
				for (Integer id : config.viewIds) {
					view = findViewById(id);
					if (view != null) {
						// Unboxing makes this a value comparison; a missing or non-Integer tag
						// is skipped.
						Object tag = view.getTag();
						if (tag instanceof Integer && (Integer) tag == key) {
							return view;
						}
					}
					// Reset so a non-matching view is never handed back
					view = null;
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, "findViewByTag", e.getMessage());
			e.printStackTrace();
		}
		return view;
	}

}
