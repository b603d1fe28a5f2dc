package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.model.ViewState;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Fills in item thumbnails on its own thread and posts message 100 to the handler after each
 * processed item. configure must be called before start; otherwise run logs and exits at once.
 */
public class ThumbnailThread extends Thread {
	private String tag = "ThumbnailThread";
	Context context;// for loading default thumbnail				
	Handler handler;// handler to update UI				
	ViewState camera;
	String remotePath;// RemoteImagePath									
	String localPath;
	int thumbWidth;// must be set	
	List<PlaybackListItems.RecordingItem> items;
	volatile boolean cancelled = false;// manually cancel the thread											
	boolean initialized = false;// set when configure method is called
	
	public ThumbnailThread(Context context, Handler handler, List<PlaybackListItems.RecordingItem> items) {
		this.context = context;
		this.handler = handler;
		this.items = items;
	}

	/**
	 * Sets the camera, the remote and local paths and the thumbnail width used by the download loop.
	 */
	public void configure(ViewState camera, String remotePath, String localPath, int thumbWidth) {
		this.initialized = true;
		this.camera = camera;
		this.remotePath = remotePath;
		this.localPath = localPath;
		this.thumbWidth = thumbWidth;
	}

	@Override
	public void run() {
		String fileName;
		String thumbPath;
		CommandFacade api;
		// on an error the whole list is processed again until the thread is cancelled
		while(!cancelled) {
			if(!initialized) {
				Logger.info(tag, "run", "Trace: " + tag + " init = " + initialized);
				break;
			}
			try {
				// get cameraApi once to fetch images of list
				api = ApiFactory.getInstance().getCommandFacade(camera.getMacAddress());
				for(int i = 0; i < items.size(); i++) {
					PlaybackListItems.RecordingItem recItem = items.get(i);
					fileName = AppUtils.urlEncode(recItem.thumbPath);
					thumbPath = localPath + fileName;
					if(!recItem.selected) {// not downloaded yet: drop any stale local copy first
						try{
							File file = new File(thumbPath);
							if(file.exists()) {
								file.delete();
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(10);
						} catch(Exception e) {
							e.printStackTrace();
						}
						Bitmap bitmap = null;
						bitmap = decodeBitmapFile(thumbPath);// load existing thumbnail
						if(bitmap == null && api != null) {// if not exist initially, download from camera
							String remote = api.getFileUrl(remotePath, fileName);
							boolean status = AppUtils.saveCameraSnapshot(camera, remote, thumbPath);// try download by camera
							if(!status) {
								status = AppUtils.downloadFile(camera, remote, thumbPath);// fall back to a plain download
							}
							// Checked after the blocking download so a cancel during it stops
							// before the item is changed.
							if(cancelled) {
								return; // break the thread
							}

							// selected marks the item as downloaded, so later passes skip it.
							if (status) { // make the flag to ensure downloaded
								recItem.selected = true;

							}

							Logger.info(tag, "run", "Trace: " + tag + " status = " + status);
							// load the file for second times
							recItem.thumbnail = loadThumbnail(thumbPath);
						} else {
							recItem.thumbnail = bitmap;
						}
						if(cancelled)	return; // break the activity
						
						handler.sendEmptyMessage(100);
					}
				}
				// A finished pass ends the thread; only an exception sends the loop around again.
				return;
			} catch(Exception e) {
				e.printStackTrace();
				Logger.error(tag, "run", e.getMessage());
			}
		}
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Returns null when the file is missing or decoding throws. The first decode reads the bounds
	 * only.
	 */
	protected Bitmap decodeBitmapFile( String fileName ){
		Bitmap bitmap = null, orgMap = null;
		File file = new File(fileName);

		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				BitmapFactory.Options  opts = new BitmapFactory.Options();

				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fis, null, opts);
				fis.close();
				// Images no wider than thumbWidth decode at full size; wider ones are shrunk to
				// thumbWidth.
				if (opts.outWidth > thumbWidth)
				{
					fis = new FileInputStream(file);
					BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
					scaledOpts.inJustDecodeBounds = false;
					scaledOpts.inSampleSize = scaledOpts.outWidth / thumbWidth;					
					if (scaledOpts.inSampleSize < 1)
						scaledOpts.inSampleSize = 1 ;
					orgMap = BitmapFactory.decodeStream(fis, null, scaledOpts);
					bitmap = AppUtils.shrinkBitmap(thumbWidth, orgMap);
					fis.close();
				}else {
					fis = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(tag, "getBitmapFromFile", e.getMessage());
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The intermediate bitmap is recycled once shrinkBitmap has produced the returned one.
			if ( orgMap != null) {
				orgMap.recycle();
			    orgMap = null;
			    System.gc();
			}
		}

		return bitmap;
	}
	
	protected Bitmap loadThumbnail(String fileName) {
		Bitmap thumb = decodeBitmapFile(fileName);
		
		if ( thumb == null )
			thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumbnail) ;
		return AppUtils.shrinkBitmap(thumbWidth, thumb);
	}

}
