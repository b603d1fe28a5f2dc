/*
 * Renders the "add device" row of the device list. bindViews saves the layout's default sizes,
 * margins and background color, and refreshView then applies the row's ListItemData over them,
 * going back to those defaults whenever a data field is zero or unset. Clicks on the left and
 * right images go to the inherited eventListener along with the row position. Every step runs only
 * while the inherited ready flag is set. refreshView needs bindViews to have stored the defaults
 * first, and it leaves rows whose view type is not 2 untouched.
 */
package com.drarano.mydlink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.ui.control.BaseItemView;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.mydlinkbaby.R;

public class AddDeviceItemView extends BaseItemView
{
	private ImageView headerView;
	private int defaultHeight;
	private ImageView leftImage;
	private ImageView rightImage;
	private TextView titleText;
	private TextView detailText;
	private TextView percentText;
	private RelativeLayout rightArea;
	private int defaultBackgroundColor;
	private int defaultLeftMargin;
	private int leftImageWidth;
	private int leftImageHeight;
	private int defaultTitleMargin;
	private int rightImageWidth;
	private int rightImageHeight;
	
	public AddDeviceItemView(Context context, ItemInfo itemInfo, int position)
	{
		super(context, itemInfo, position);
	}
	
	@Override
	protected int getLayoutRes()
	{
		return R.layout.item_devices_add;
	}
	
	@Override
	protected void bindViews()
	{		
		if(ready)
		{
			headerView = (ImageView) this.contentView.findViewById(R.id.AdapterHeight);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
			// The header image's layout height is saved so refreshView can restore it when a row's
			// itemHeight is 0 or less.
			this.defaultHeight = layoutParams.height;
			
			leftImage = (ImageView) this.contentView.findViewById(R.id.imgLeft);
			rightImage = (ImageView) this.contentView.findViewById(R.id.imgRight);
			titleText = (TextView) this.contentView.findViewById(R.id.txtTitle);
			detailText = (TextView) this.contentView.findViewById(R.id.txtDetail);
			percentText = (TextView) this.contentView.findViewById(R.id.txtPercent);
			rightArea = (RelativeLayout) this.contentView.findViewById(R.id.right_aera);
			
			//Compute default sizes and margins
			float rate = this.context.getResources().getDisplayMetrics().density;
			layoutParams = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
			// Margins, widths and heights are kept in raw layout units.
			this.defaultLeftMargin = layoutParams.leftMargin;
			this.leftImageWidth = layoutParams.width;
			this.leftImageHeight = layoutParams.height;
			
			LinearLayout.LayoutParams leftImageParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
			// Only the title's left margin is saved; refreshView carries the title's other three
			// margins over unchanged.
			this.defaultTitleMargin = leftImageParams.leftMargin;
			
			layoutParams = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
			this.rightImageWidth = layoutParams.width;
			this.rightImageHeight = layoutParams.height;

			//Read default background color
			if(this.itemInfo != null && this.itemInfo.getViewType() == 2)
			{
				this.defaultBackgroundColor = 0;
				Drawable background = this.contentView.getBackground();
				if(background instanceof ColorDrawable)
				{
					this.defaultBackgroundColor = ((ColorDrawable)background).getColor();
				}
			}
		}
	}

	@Override
	public void bindListeners()
	{
		if(ready)
		{		
			if(leftImage != null)
			{
				// The listener reads the row's position field when clicked and sends
				// EVENT_IMG_LEFT_CLICK with no payload; while eventListener is null the click does
				// nothing.
				leftImage.setTag(this.position);
				leftImage.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						if(eventListener != null)
						{
							eventListener.onItemEvent(ItemInfo.EventType.EVENT_IMG_LEFT_CLICK, position, null);
						}						
					}
				});
			}
			
			if(rightImage != null)
			{
				rightImage.setTag(this.position);
				rightImage.setOnClickListener(new View.OnClickListener()
				{		
					@Override
					public void onClick(View v)
					{	
						if(eventListener != null)
						{
							eventListener.onItemEvent(ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK, position, null);
						}					
					}
				});
			}
		}
	}
	
	@Override
	public void refreshView()
	{
		if(ready)
		{	
			if(itemInfo.getViewType() == 2)
			{			
				// The item data is cast straight to ListItemData, so view type 2 must carry that
				// type.
				ListItemData data = (ListItemData)this.itemInfo.getData();
				
				//Set Background
				if(data.getBackgroundRes() != 0)
				{
					this.contentView.setBackgroundResource(data.getBackgroundRes());
				}
				else if(data.getBackgroundColor() != 0)
				{
					this.contentView.setBackgroundColor(data.getBackgroundColor());
				}
				else
				{
					this.contentView.setBackgroundColor(this.defaultBackgroundColor);
				}
				
				//Set height
				if(this.headerView != null)
				{
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
					
					// Example: an itemHeight of 120 sets the header to 120, while 0 or a negative
					// value restores the saved height, so a row refreshed with new data does not
					// keep an earlier height.
					if(data.getItemHeight() > 0)
					{
						layoutParams.height = data.getItemHeight();
					}
					else
					{
						layoutParams.height = this.defaultHeight;
					}
					
					headerView.setLayoutParams(layoutParams);
				}
				
				//Set left image margin
				if(leftImage != null)
				{
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
					// A positive leftMargin from the data replaces only the left margin; otherwise
					// the saved default comes back.
					layoutParams.setMargins((data.getLeftMargin() > 0 ? data.getLeftMargin() : this.defaultLeftMargin),  layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
					this.leftImage.setLayoutParams(layoutParams);					
					
					layoutParams = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
					
					// Sizes are scaled from the values saved at bind time rather than the current
					// params, so repeated refreshes don't compound: 40 x 1.5 gives 60, and 45 x
					// 1.5 = 67.5 truncates to 67.
					layoutParams.width = (int)(this.leftImageWidth * data.getImageScale());
					layoutParams.height = (int)(this.leftImageHeight * data.getImageScale());
					
					this.leftImage.setLayoutParams(layoutParams);					
					
					// This row always shows the fixed add symbol, decoded from resources on each
					// refresh, and ignores any image carried in the data.
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.devicelist_add_symbol);
					leftImage.setImageBitmap(bitmap);
					leftImage.setVisibility(View.VISIBLE);
				}
				
				//Set Title
				if(titleText != null)
				{
					// The same positive leftMargin is applied to the title, so image and title
					// move together; otherwise the title returns to its saved margin.
					if(data.getLeftMargin() > 0)
					{
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
						layoutParams.setMargins(data.getLeftMargin(),  layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
						titleText.setLayoutParams(layoutParams);
					}
					else
					{
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
						layoutParams.setMargins(this.defaultTitleMargin,  layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
						titleText.setLayoutParams(layoutParams);
					}
					
					// A null color keeps whatever text color the view already has.
					if(data.getTitleColor() != null)
					{
						titleText.setTextColor(data.getTitleColor());
					}					
					
					titleText.setText(data.getTitle());
				}
				
				//Set Subtitle
				if(detailText != null)
				{	
					if(data.isShowDetail())
					{
						if(data.getDetailColor() != null)
						{
							detailText.setTextColor(data.getDetailColor());
						}
						
						// A size of 0 keeps the current size. The float goes to
						// TextView.setTextSize, which reads it as scaled pixels.
						if(data.getDetailTextSize() != 0)
						{
							detailText.setTextSize(data.getDetailTextSize());
						}
							
						detailText.setText(data.getDetail());
						detailText.setVisibility(View.VISIBLE);
					}
					else
					{
						detailText.setVisibility(View.GONE);
					}
				}
				
				//Set percent
				if(percentText != null)
				{	
					if(data.isShowPercent())
					{
						// The stored integer is shown with a percent sign, e.g. 75 becomes "75%".
						String percent_value = String.valueOf(data.getPercent()) + "%";
						percentText.setVisibility(View.VISIBLE);
						percentText.setText(percent_value);
					}
					else
					{
						percentText.setText("");
						percentText.setVisibility(View.GONE);  
					}
				}
				
				//Right Image
				if(rightImage != null)
				{
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
					
					// Uses the same scaling from saved sizes as the left image, with its own
					// rightImageScale.
					layoutParams.width = (int)(this.rightImageWidth * data.getRightImageScale());
					layoutParams.height = (int)(this.rightImageHeight * data.getRightImageScale());
					
					this.rightImage.setLayoutParams(layoutParams);	
					
					// A nonzero resource id shows both the image and its enclosing right area; 0
					// hides both.
					if(data.getImageResId() != 0)
					{
						rightImage.setImageResource(data.getImageResId());
						rightImage.setVisibility(View.VISIBLE);
						rightArea.setVisibility(View.VISIBLE);
					}
					else
					{
						rightArea.setVisibility(View.GONE);
						rightImage.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
