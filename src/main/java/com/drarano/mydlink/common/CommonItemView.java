/*
 * Renders one list row whose layout and widgets depend on the row's view type. Even types use a
 * base layout and odd types its "_ex" variant, and only the odd types 5, 7 and 11 also look up a
 * divider. getLayoutRes picks the layout, bindViews finds that type's widgets, and refreshView
 * copies the row's ItemModel into them and finishes by calling bindListeners. bindListeners either
 * clears handlers for a disabled model or forwards clicks, Enter and text edits to eventListener,
 * tagged with the item's extra. refreshView uses the widgets without null checks, so bindViews
 * must have run first for the same view type.
 */
package com.drarano.mydlink.common;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.framework.ui.control.BaseItemView;
import com.drarano.framework.ui.control.ItemInfo;
public class CommonItemView extends BaseItemView {
	/**
	 * Serves as the device icon for types 2/3 and as the illustration image for types 12/13.
	 */
	private ImageView leftImage;
	
	private ImageView rightImage;
	/**
	 * Only types 4/5 bind rightImage2 and rightImage3, and neither gets a click listener; only
	 * rightImage reports clicks.
	 */
	private ImageView rightImage2;
	private ImageView rightImage3;
	
	private TextView titleText;
	private TextView detailText;
	private EditText inputEdit;
	/**
	 * Holds the last watcher added so the next bind, or a disabled model, can remove it before
	 * anything else is attached.
	 */
	private TextWatcher inputWatcher;
	private ProgressBar spinner;
	
	private ProgressBar progressBar;
	/**
	 * Only found for types 5, 7 and 11; in the other types it stays null and is never touched.
	 */
	private View divider;
	
	public CommonItemView(Context context, ItemInfo itemInfo, int index) {
		super(context, itemInfo, index);
	}

	@Override
	protected int getLayoutRes() {
		if (itemInfo == null) //default style
			return R.layout.item_common_style1;
		
		return itemInfo.getViewType() == 0 ? R.layout.item_section :
				itemInfo.getViewType() == 2 ? R.layout.item_deviceinfo :
				itemInfo.getViewType() == 4 ? R.layout.item_common_style1 :
				itemInfo.getViewType() == 6 ? R.layout.item_common_input :	
				itemInfo.getViewType() == 8 ? R.layout.item_progressbar :	
				itemInfo.getViewType() == 10 ? R.layout.item_description :	
				itemInfo.getViewType() == 12 ? R.layout.item_illustrator :
				itemInfo.getViewType() == 1 ? R.layout.item_section_ex :
				itemInfo.getViewType() == 3 ? R.layout.item_deviceinfo_ex :
				itemInfo.getViewType() == 5 ? R.layout.item_common_style1_ex :
				itemInfo.getViewType() == 7 ? R.layout.item_common_input_ex :	
				itemInfo.getViewType() == 9 ? R.layout.item_progressbar_ex :															
				itemInfo.getViewType() == 11 ? R.layout.item_description_ex :
				itemInfo.getViewType() == 13 ? R.layout.item_illustrator_ex :
				 R.layout.item_common_style1;
	}

	@Override
	protected void bindViews() {
		// When the view is not ready, every widget field stays null, and refreshView and
		// bindListeners return early as well.
		if (!ready)
			return;
		
		// Types outside 0 to 13 bind no widgets here, so for them refreshView only rebinds
		// listeners on contentView.
		if (itemInfo.getViewType() == 0 || itemInfo.getViewType() == 1) {
			titleText = (TextView)contentView.findViewById(R.id.textSection);
		} else if (itemInfo.getViewType() == 2 ||itemInfo.getViewType() == 3) {
			titleText = (TextView)contentView.findViewById(R.id.textTitle);
			detailText = (TextView)contentView.findViewById(R.id.textName);

			leftImage = (ImageView)contentView.findViewById(R.id.imageViewLeft);
		} else if (itemInfo.getViewType() == 6 || itemInfo.getViewType() == 7) {
			titleText = (TextView)contentView.findViewById(R.id.textTitle);
			inputEdit = (EditText)contentView.findViewById(R.id.editInput);
			
			if (itemInfo.getViewType() == 7) {
				divider = contentView.findViewById(R.id.divider);
			}
		} else if (itemInfo.getViewType() == 4 || itemInfo.getViewType() == 5) {
			titleText = (TextView)contentView.findViewById(R.id.textTitle);
			detailText = (TextView)contentView.findViewById(R.id.textDetail);
			rightImage = (ImageView)contentView.findViewById(R.id.imageViewRight);
			rightImage2 = (ImageView)contentView.findViewById(R.id.imageViewRight2);
			rightImage3 = (ImageView)contentView.findViewById(R.id.imageViewRight3);			
			
			if (itemInfo.getViewType() == 5) {
				divider = contentView.findViewById(R.id.divider);
			}
		} else if (itemInfo.getViewType() == 10 || itemInfo.getViewType() == 11) {
			spinner = (ProgressBar)contentView.findViewById(R.id.spinner);
			titleText = (TextView)contentView.findViewById(R.id.textTitle);
			
			if (itemInfo.getViewType() == 11) {
				divider = contentView.findViewById(R.id.divider);
			}			
		} else if (itemInfo.getViewType() == 8 || itemInfo.getViewType() == 9) {
			titleText = (TextView)contentView.findViewById(R.id.textTitle);
			detailText = (TextView)contentView.findViewById(R.id.textDetail);
			progressBar = (ProgressBar)contentView.findViewById(R.id.progressBar);
		} else if (itemInfo.getViewType() == 12 || itemInfo.getViewType() == 13) {
			leftImage = (ImageView)contentView.findViewById(R.id.imageInfo);
			detailText = (TextView)contentView.findViewById(R.id.textMessage);
		}
	}

	@Override
	public void bindListeners() {
		if (!ready)
			return;
		
		if (!((ItemModel)itemInfo.getData()).isEnabled()) {
			if (contentView != null)
				contentView.setOnClickListener(null);
			
			if (titleText != null)
				titleText.setOnClickListener(null);
			
			if (leftImage != null)
				leftImage.setOnClickListener(null);
			
			if (rightImage != null)
				rightImage.setOnClickListener(null);
			
			// Removing both the key listener and the watcher stops a disabled input row from
			// reporting Enter or edits.
			if (inputEdit != null) {
				inputEdit.setOnKeyListener(null);
				inputEdit.removeTextChangedListener(inputWatcher);
			}
		} 
		else {
			if (contentView != null) {
				// The row's own tag must be a ControlListAdapter.ViewHolder, or the cast in
				// onClick fails when the row is clicked.
				contentView.setOnClickListener(new View.OnClickListener() {						
					public void onClick(View view) {
						if (eventListener != null) {
							// The row view (this, which holds contentView) carries the ViewHolder. Its itemId,
							// not the extra, is reported for the row click.
							ControlListAdapter.ViewHolder holder = (ControlListAdapter.ViewHolder) CommonItemView.this.getTag();
							eventListener.onItemEvent(ItemInfo.EventType.EVENT_ITEM_CLICK,holder.itemId,null);		
						}
					}
				});
			}
			
			if (titleText != null) {
				// Each child widget stores the item's extra as its tag, so itemInfo.getExtra()
				// must hold an Integer; the click handler reads it back from the tag and sends it
				// as the event id.
				titleText.setTag((Integer)itemInfo.getExtra());
				titleText.setOnClickListener(new View.OnClickListener() {						
					public void onClick(View view) {
						if (eventListener != null) {
							int msgId = (Integer)view.getTag();
							eventListener.onItemEvent(ItemInfo.EventType.EVENT_ITEM_CLICK, msgId,null);		
						}
					}
				});
			}
			
			if (leftImage != null) {
				leftImage.setTag((Integer)itemInfo.getExtra());
				leftImage.setOnClickListener(new View.OnClickListener() {						
					public void onClick(View view) {
						if (eventListener != null) {
							int msgId = (Integer)view.getTag();
							eventListener.onItemEvent(ItemInfo.EventType.EVENT_IMG_LEFT_CLICK, msgId, null);		
						}
					}
				});
			}
			
			if (rightImage != null) {
				rightImage.setTag((Integer)itemInfo.getExtra());
				rightImage.setOnClickListener(new View.OnClickListener() {						
					public void onClick(View view) {
						if (eventListener != null) {
							int msgId = (Integer)view.getTag();
							eventListener.onItemEvent(ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK,msgId,null);		
						}
					}
				});
			}
			
			if (inputEdit != null) {
				inputEdit.setTag((Integer)itemInfo.getExtra());
				// Enter hides the soft keyboard and reports the whole field text as
				// EVENT_INPUT_TEXT, then returns true to consume the key. Any other key returns
				// false, so normal typing goes through.
				inputEdit.setOnKeyListener(new View.OnKeyListener() {
					
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_ENTER){
							InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				            
							if (eventListener != null) {
								int msgId = (Integer)v.getTag();
								String inputStr = ((EditText)v).getText().toString();
								eventListener.onItemEvent(ItemInfo.EventType.EVENT_INPUT_TEXT, msgId, inputStr);		
							}
				            
				            return true;
				        }
						
						return false;
					}
				});
				
				// Without this removal, each refresh of an enabled row would add one more watcher,
				// and every edit would be reported once per watcher.
				inputEdit.removeTextChangedListener(inputWatcher);
				inputEdit.addTextChangedListener(inputWatcher = new TextWatcher() {
					
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					public void afterTextChanged(Editable s) {
						if (eventListener != null) {
							// Reads the tag at event time, so the id follows the extra set by the
							// latest bind.
							int msgId = (Integer)inputEdit.getTag();
							eventListener.onItemEvent(ItemInfo.EventType.EVENT_INPUT_TEXT, msgId, s.toString());		
						}								
					}
				});
			}
		}
	}

	@Override
	public void refreshView() {
		if (!ready)
			return;
		
		ItemModel model = (ItemModel)itemInfo.getData();
		
		if (itemInfo.getViewType() == 0 || itemInfo.getViewType() == 1) { //title section
			titleText.setText(model.getTitle());
		}
		else if (itemInfo.getViewType() == 2 || itemInfo.getViewType() == 3) { //device info
			titleText.setText(model.getTitle());
			detailText.setText(model.getDetail());
			
			// Order of preference: a bitmap, then a positive resource id, then the default camera
			// icon.
			if (model.getIconBitmap() != null)
				leftImage.setImageBitmap(model.getIconBitmap());
			else if (model.getIconRes() > 0)
				leftImage.setImageResource(model.getIconRes());
			else
				leftImage.setImageResource(R.drawable.camera_icon);
			// Copies the icon's current width into the static value that all ItemModel instances
			// share. getWidth returns 0 until the view has been laid out.
			model.setSharedValue(leftImage.getWidth());
		}
		else if (itemInfo.getViewType() == 6 || itemInfo.getViewType() == 7) { //input text
			titleText.setText(model.getTitle());
			
			// An empty model text only sets the hint and leaves any text already in the field. A
			// non-empty value replaces it.
			if (model.getInputText().equals(""))
				inputEdit.setHint(model.getInputHint());
			else 
				inputEdit.setText(model.getInputText());

			// Each branch sets a transformation explicitly, so a row that switches out of password
			// mode shows its text in plain form again.
			if (model.isPasswordMode())
				inputEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			else
				inputEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			
			// Replaces every existing filter with a single length cap; with the model's default of
			// 100, a 101st character is rejected.
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(model.getMaxLength());
			inputEdit.setFilters(filterArray);
			
			if (itemInfo.getViewType() == 7) {
				if (model.isDividerVisible())
					divider.setVisibility(View.VISIBLE);
				else 
					divider.setVisibility(View.INVISIBLE);				
			}
		}
		else if (itemInfo.getViewType() == 4 || itemInfo.getViewType() == 5) { //basic info
			titleText.setText(model.getTitle());
			
			// GONE collapses the empty detail so it takes no space, whereas the dividers use
			// INVISIBLE and keep their space.
			if (model.getDetail().length() == 0)
				detailText.setVisibility(View.GONE);
			else {
				detailText.setVisibility(View.VISIBLE);
				detailText.setText(model.getDetail());
			}
			
			// Each right icon slot is shown only for a resource id above 0; 0, the model default,
			// hides it.
			if (model.getRightIconRes() > 0) {
				rightImage.setVisibility(View.VISIBLE);
				rightImage.setImageResource(model.getRightIconRes());
			} else {
				rightImage.setVisibility(View.GONE);
			}
			
			if (model.getRightIcon2Res() > 0) {
				rightImage2.setVisibility(View.VISIBLE);
				rightImage2.setImageResource(model.getRightIcon2Res());
			} else {
				rightImage2.setVisibility(View.GONE);
			}
			
			if (model.getRightIcon3Res() > 0) {
				rightImage3.setVisibility(View.VISIBLE);
				rightImage3.setImageResource(model.getRightIcon3Res());
			} else {
				rightImage3.setVisibility(View.GONE);
			}
			
			if (itemInfo.getViewType() == 5) {
				if (model.isDividerVisible())
					divider.setVisibility(View.VISIBLE);
				else 
					divider.setVisibility(View.INVISIBLE);		
			}
			
			if (!model.isEnabled()) {
				titleText.setTextColor(context.getResources().getColor(R.color.gray));	
			} else {
				titleText.setTextColor(context.getResources().getColor(R.color.black));	
			}
		}
		else if (itemInfo.getViewType() == 10 || itemInfo.getViewType() == 11) { //description
			titleText.setText(model.getTitle());
			
			if (model.isProgressVisible())
				spinner.setVisibility(View.VISIBLE);
			else
				spinner.setVisibility(View.GONE);
			
			if (itemInfo.getViewType() == 11) {
				if (model.isDividerVisible())
					divider.setVisibility(View.VISIBLE);
				else 
					divider.setVisibility(View.INVISIBLE);				
			}
		}
		else if (itemInfo.getViewType() == 8 || itemInfo.getViewType() == 9) { //progressbar
			titleText.setText(model.getTitle());
			detailText.setText(model.getDetail());
			progressBar.setProgress(model.getProgress());
			
			if (!model.isEnabled()) {
				titleText.setTextColor(context.getResources().getColor(R.color.gray));
				// SRC_IN tints the progress drawable gray while the model is disabled. The else
				// branch clears the filter, so a row enabled again loses the tint.
				progressBar.getProgressDrawable().setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
			} else {
				titleText.setTextColor(context.getResources().getColor(R.color.black));
				progressBar.getProgressDrawable().clearColorFilter();
			}
		}
		else if (itemInfo.getViewType() == 12 || itemInfo.getViewType() == 13) { //illustration
			// With iconRes 0, the image already in the view is kept.
			if (model.getIconRes() > 0) {
				leftImage.setImageResource(model.getIconRes());
			}
			detailText.setText(model.getDetail());
		}
		
		// Rebinding last keeps the listener state in step with isEnabled and the current extra.
		// Text set above on a first refresh is not reported, but on later refreshes the watcher
		// from the previous bind is still attached and reports it.
		bindListeners();
	}
}
