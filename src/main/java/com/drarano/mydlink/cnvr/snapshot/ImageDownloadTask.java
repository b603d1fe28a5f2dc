/*
 * Produces one snapshot frame for a timestamp from a storyboard. In the background it finds the
 * first storyboard image whose time span covers timestamp, downloads and decodes it at half size,
 * and crops out the tile for that moment. On the main thread a non-null result goes to the
 * callback. setTimestamp, and setCallback whenever a bitmap may be produced, must be called before
 * execute. Only the first Storyboard argument is used.
 */
package com.drarano.mydlink.cnvr.snapshot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.drarano.framework.log.Logger;
import com.drarano.framework.cloud.openapi.model.Storyboard;
import com.drarano.framework.cloud.openapi.model.StoryboardImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<Storyboard, Void, Bitmap> {

	String title = "";
	String description = "";
	/**
	 * Milliseconds, compared with the image start and end times.
	 */
	long timestamp = 0;
	BitmapCallback callback;
	
	@Override
	protected Bitmap doInBackground(Storyboard... params) {
		
		return fetchBitmap(params);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		
		deliverBitmap(result);
	}
	
	public void setTimestamp(long value) {
		
		timestamp = value;
	}
	
	public void setCallback(BitmapCallback value) {
		
		callback = value;
	}
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
	}
	
	protected Bitmap fetchBitmap(Storyboard...params) {
		
		 Bitmap bitmap = null;
		 if (params == null) return null;
		 bitmap = downloadSnapshot(params[0]);
		 
		 return bitmap;
	}
	
	protected void deliverBitmap(Bitmap bmp) {
		
		if (bmp != null) {
			// Null results are dropped, so the callback only ever sees a real bitmap.
			callback.deliver(bmp);
		}
	}
	
	private Bitmap downloadSnapshot(Storyboard storyboard) {
		
		Bitmap bmpTarget = null , bmpSource = null;
		try {
			
			for (StoryboardImage svr : storyboard.getImages()) {
				
				String imageUrl = svr.getUrl();  
				// Attributes are a comma list of five integers X,Y,W,H,T: grid columns, grid rows,
				// tile width, tile height and seconds per tile. Fewer or more than five, or any
				// zero, makes the whole method return null.
				String[] attrs = svr.getAttributes().split(",");
				if (svr.getStartTime() <= timestamp && svr.getEndTime() >= timestamp) {
					
					if (attrs.length != 5) {
						
						Logger.debug("DownloadImagesTask", "downloadImage", "Attribute deos not have 5 units");
						return null;
					}
					int X = Integer.valueOf(attrs[0]);
					int Y = Integer.valueOf(attrs[1]);
					int W = Integer.valueOf(attrs[2]);
					int H= 	Integer.valueOf(attrs[3]);
					int T = Integer.valueOf(attrs[4]);
					
					if (X == 0 || Y == 0 || W == 0 || H == 0 || T == 0) {
						
						Logger.debug("DownloadImagesTask", "downloadImage", "Attribute has 0");
						return null;
					}
					
					URL url = new URL(imageUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					InputStream input = null;
					try {
						input = connection.getInputStream();
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						// Sample size 2 halves each dimension of the decoded image, which is why
						// tile sizes are halved below.
						options.inSampleSize = 2;
						bmpSource = BitmapFactory.decodeStream(input, null, options);
					} finally {
						try {
							if (input != null) input.close();
						} catch (IOException ignored) {
						}
						connection.disconnect();
					}
					
					if (bmpSource != null) {
						
						// The image is a grid of tiles, each covering T seconds; cut out the tile for the timestamp
						int stepW = W/2;
						int stepH = H/2;
						int idx = 0;
						// idx counts tiles column by column, so idx = i*Y + j, and tile idx covers
						// T*1000*idx to T*1000*(idx+1) ms after the start. For example, with T=2,
						// Y=3 and a timestamp 5000 ms after the start, idx 2 (4000 to 6000)
						// matches at i=0, j=2. The bounds are inclusive, so at a shared boundary
						// the later tile wins.
						for (int i = 0 ; i < X; i++) {
							
							for (int j = 0; j < Y; j++) {
								
								if (svr.getStartTime() + T*1000*idx <= timestamp && timestamp <= svr.getStartTime() + T*1000*(idx+1)) {
									
									bmpTarget = Bitmap.createBitmap(bmpSource, stepW*i, stepH*j, stepW, stepH);
								}
								idx++;
							}
						}
						
						// The source is released once cropped, and the loop ends after the first
						// image that decodes. An image that fails to decode lets the loop try the
						// next one.
						bmpSource.recycle();
						bmpSource = null;
						System.gc();
						break;
					}
				}
			}
			
		} catch (Exception e) {
			
			Logger.error("DownloadImagesTask", "DownloadImagesTask", "get Bitmap execption, msg=" + e.getMessage());
			// On any exception the full decoded source, or null, is returned instead of a crop.
			bmpTarget = bmpSource;
		}
		
		return bmpTarget;
	}
};
