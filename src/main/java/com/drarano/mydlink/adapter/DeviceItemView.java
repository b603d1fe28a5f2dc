/*
 * Renders a device row of view type 1 in the device list. bindViews saves the layout's default
 * sizes, margins and background, and refreshView applies the row's ListItemData over them. The
 * left icon is resolved through a chain of sources: a local icon file, then an in-memory bitmap,
 * then a cached copy named after the icon URL in the app's files directory, and finally a
 * placeholder plus a request to the shared ImageGetter. The right area stays visible while the row
 * has a right image, a progress bar or a percentage. Image clicks go to the inherited
 * eventListener with the row position, and nothing runs until the inherited ready flag is set.
 */
package com.drarano.mydlink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.http.ImageGetter;
import com.drarano.framework.ui.control.BaseItemView;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlinkbaby.R;

import java.io.File;

public class DeviceItemView extends BaseItemView
{
	private ImageView headerView;
	private int defaultHeight;
	private ImageView leftImage;
	private ImageView rightImage;
	private TextView titleText;
	private TextView detailText;
	private TextView percentText;
	private TextView rightPercentText;
	private ProgressBar upgradeProgress;
	private RelativeLayout rightArea;
	private int defaultBackgroundColor;
	private int defaultLeftMargin;
	private int leftImageWidth;
	private int leftImageHeight;
	private int defaultTitleMargin;
	private int rightImageWidth;
	private int rightImageHeight;
	private Context appContext;
	/**
	 * Shared loader from ImageGetter.getInstance. It is handed an icon URL only when no cached
	 * file for that URL exists.
	 */
	ImageGetter imageLoader;
	
	public DeviceItemView(Context context, ItemInfo itemInfo, int position)
	{
		super(context, itemInfo, position);
		this.appContext = context;
		imageLoader = ImageGetter.getInstance(appContext);
	}
	
	@Override
	protected int getLayoutRes()
	{
		return R.layout.item_devices;
	}
	
	@Override
	protected void bindViews()
	{		
		if(ready)
		{			
			headerView = (ImageView) this.contentView.findViewById(R.id.AdapterHeight);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
			// Saved so refreshView can restore the layout height when the row's itemHeight is not
			// positive.
			this.defaultHeight = layoutParams.height;
			
			leftImage = (ImageView) this.contentView.findViewById(R.id.imgLeft);
			rightImage = (ImageView) this.contentView.findViewById(R.id.imgRight);
			titleText = (TextView) this.contentView.findViewById(R.id.txtTitle);
			detailText = (TextView) this.contentView.findViewById(R.id.txtDetail);
			percentText = (TextView) this.contentView.findViewById(R.id.txtPercent);
			rightArea = (RelativeLayout) this.contentView.findViewById(R.id.right_aera);
			rightPercentText = (TextView) this.contentView.findViewById(R.id.txtRightPercent);
			upgradeProgress =(ProgressBar) this.contentView.findViewById(R.id.progUpgrade);

			//Compute default sizes and margins
			float rate = this.context.getResources().getDisplayMetrics().density;
			layoutParams = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
			this.defaultLeftMargin = layoutParams.leftMargin;
			this.leftImageWidth = layoutParams.width;
			this.leftImageHeight = layoutParams.height;
			
			LinearLayout.LayoutParams leftImageParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
			this.defaultTitleMargin = leftImageParams.leftMargin;
			
			layoutParams = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
			this.rightImageWidth = layoutParams.width;
			this.rightImageHeight = layoutParams.height;

			//Read default background color
			if(this.itemInfo != null && this.itemInfo.getViewType() == 1)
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
				leftImage.setTag(this.position);
				leftImage.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						if(eventListener != null)
						{
							// The listener reads the row's position field at click time and sends
							// EVENT_IMG_LEFT_CLICK with no payload; nothing happens while
							// eventListener is null.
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
			if(itemInfo.getViewType() == 1)
			{			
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
					
					// A positive itemHeight, e.g. 120, overrides the height; otherwise the saved
					// layout height comes back.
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
					layoutParams.setMargins((data.getLeftMargin() > 0 ? data.getLeftMargin() : this.defaultLeftMargin),  layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
					this.leftImage.setLayoutParams(layoutParams);					
					
					layoutParams = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
					
					// Scaled from the size saved at bind time so repeated refreshes don't
					// compound; 48 x 1.25 gives 60.
					layoutParams.width = (int)(this.leftImageWidth * data.getImageScale());
					layoutParams.height = (int)(this.leftImageHeight * data.getImageScale());
					
					this.leftImage.setLayoutParams(layoutParams);					
					
					// First source: a local icon file. bitmap stays null when the path is null,
					// the file is missing or decoding fails, and that sends control to the
					// fallbacks below.
					Bitmap bitmap = null;
					String _device_icon_file_path = data.getImageFilePath();
					if (_device_icon_file_path != null && AppUtils.fileExists(_device_icon_file_path))
					{
						File file=new File(_device_icon_file_path);
						if (file != null && file.exists())
						{
							bitmap=BitmapFactory.decodeFile(file.getPath());
							if (bitmap != null)
							{
								leftImage.setImageBitmap(bitmap);
								leftImage.setVisibility(View.VISIBLE);
							}
						}
					}
					
					if (bitmap == null)
					{
						boolean bLoad = false;
						// An in-memory bitmap from the data is shown at once, and because it is
						// non-null, no later step replaces it.
						Bitmap mBitmap = data.getImage();					
						if (mBitmap != null)
						{
							leftImage.setImageBitmap(mBitmap);
							leftImage.setVisibility(View.VISIBLE);
						}
						String cam_icon = data.getImageUrl();
						// The cache name is the part of the URL after its last slash, lowercased,
						// placed in the directory from initContentView; e.g. "icons/Cam01.PNG"
						// looks for "<files dir>/cam01.png".
						if (cam_icon !=null && cam_icon.contains("/"))
						{
							String cam_icon_only = cam_icon.substring(cam_icon.lastIndexOf("/")+1);
							cam_icon_only = cam_icon_only.toLowerCase();
							String cam_icon_path = initContentView(this.context)+"/"+cam_icon_only;
							File file = new File(cam_icon_path);
							// A cached file is decoded only when no in-memory bitmap is already
							// shown.
							if (file!=null && file.exists()) {
								if (mBitmap==null) {
									mBitmap = BitmapFactory.decodeFile(cam_icon_path);
									leftImage.setImageBitmap(mBitmap);
									leftImage.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								// A missing cached file shows the placeholder unless a bitmap is
								// already shown, and in both cases marks the URL for the loader
								// request below.
								if (mBitmap==null)
									leftImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.a_d_no_icon));  //if a bitmap is already shown, don't change to default bitmap.
								bLoad = true;
							}
						}
						// With no in-memory bitmap and no URL at all, the placeholder is the only
						// image set.
						if (mBitmap == null && cam_icon == null)
						{
							leftImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.a_d_no_icon)); 
						}
						// The request passes the URL together with the left image's width and
						// height as set by the scaling above.
						if (bLoad == true && imageLoader !=null) {
							imageLoader.load(cam_icon, leftImage.getLayoutParams().width, leftImage.getLayoutParams().height);
						}
					}
				}
				
				//Set Title
				if(titleText != null)
				{
					// A positive leftMargin moves the title along with the left image; otherwise
					// the title goes back to its saved margin.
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
					
					// A null color keeps the current title color.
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
						
						// A text size of 0 keeps the layout's size.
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
				
				//Set right percent
				if(rightPercentText != null)
				{	
					// In this row only rightPercentText shows the percentage, e.g. 75 becomes
					// "75%"; hiding it also clears its text.
					if(data.isShowPercent())
					{
						String percent_value = String.valueOf(data.getPercent()) + "%";
						rightPercentText.setVisibility(View.VISIBLE);
						rightPercentText.setText(percent_value);
					}
					else
					{
						rightPercentText.setText("");
						rightPercentText.setVisibility(View.GONE);  
					}
				}
				//Right Image
				if(rightImage != null)
				{
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
					
					layoutParams.width = (int)(this.rightImageWidth * data.getRightImageScale());
					layoutParams.height = (int)(this.rightImageHeight * data.getRightImageScale());
					
					this.rightImage.setLayoutParams(layoutParams);	
					
					// With an image resource the right area is shown here. With 0 only the image
					// is hidden, and the check below decides the area.
					if(data.getImageResId() != 0)
					{
						rightImage.setImageResource(data.getImageResId());
						rightImage.setVisibility(View.VISIBLE);
						rightArea.setVisibility(View.VISIBLE);
					}
					else
					{
						rightImage.setVisibility(View.GONE);
					}
					
					
				}
				
				// The progress bar follows showProgress; the right area's final visibility is set
				// after this block.
				if(upgradeProgress != null)
				{
					if(data.isShowProgress())
					{
						rightArea.setVisibility(View.VISIBLE);
						upgradeProgress.setVisibility(View.VISIBLE);
					}
					else
					{
						upgradeProgress.setVisibility(View.GONE);
					}
				} 
				
				// This final check overrides whatever the blocks above set for the right area. The
				// area stays visible while progress, a right image or a percentage is shown; e.g.
				// a row with only showPercent keeps the area for its percent text.
				if(data.isShowProgress() || data.getImageResId() != 0 || data.isShowPercent())
				{
					rightArea.setVisibility(View.VISIBLE);
				}
				else
				{
					rightArea.setVisibility(View.GONE);
				}
				
			}
		}
	}
	
	// Returns the app's files directory, falling back to external storage
	private String initContentView(Context context) {
		// Fallback order: the app's files directory; if that path is empty, the external storage
		// root when it is mounted and writable, or "/mnt/sdcard" when it is not mounted. Storage
		// that is mounted but not writable, or any exception, returns an empty string, so the
		// cache path then starts at "/".
		String sFile = "";
		try {
			String filesPath="";
			if (context != null) {
				filesPath = context.getFilesDir().getPath();
			}
			if(filesPath==null || filesPath.equals("")){
				String status = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(status)) {
					if (Environment.getExternalStorageDirectory().canWrite()) {
						filesPath = Environment.getExternalStorageDirectory().getPath();
					}
				} else {
					filesPath = "/mnt/sdcard";
				}
			}
			sFile = filesPath;
		} catch (Exception e) {
			sFile = "";
		}
		return sFile;
	}
}
