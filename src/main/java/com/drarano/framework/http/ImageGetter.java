/*
 * Loads bitmaps by URL or local path on a background pipeline and keeps them in an in-memory LRU
 * cache and as PNG files in a cache directory. load queues a LoadTask through enqueue, which
 * appends it to taskQueue and posts a message to a Looper thread. That thread's handler pulls one
 * task with takeTask (newest first by default), hands it to a fixed thread pool, then blocks on
 * taskPermits until a running task releases its permit. A task checks the disk cache, otherwise
 * fetches over HTTP, stores the bitmap under its lower-cased file name and posts a LoadResult to
 * callbackHandler when one is set. The public cache methods instead key both memory and disk by
 * the lower-cased id plus ".png".
 */
package com.drarano.framework.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/** 
 * Image download and storage management
 */
public class ImageGetter {
	
	/**
	 * Kept from the first getInstance call and used to locate the cache directory.
	 */
	private Context context;
	
	/** 
	 * Target width and height for decoding
	 */
    private class ImageSize {
        int width;
        int height;
    }
	
	/**
	 * Keys are lower-cased, because putMemory lower-cases every key it stores.
	 */
	private  LruCache<String, Bitmap> memoryCache;
	private  ExecutorService threadPool;
	private  LinkedList<Runnable> taskQueue;
	private  Thread loaderThread;  
	private  Handler loaderHandler;
	/**
	 * Starts with no permits; the loader thread releases one once loaderHandler exists. enqueue
	 * only touches it while loaderHandler is still null.
	 */
	private  volatile Semaphore handlerReady = new Semaphore(0);
	/**
	 * Created with poolSize permits. The loader thread takes one per dispatched task and each
	 * LoadTask gives one back when it ends, so dispatch pauses while poolSize tasks are out.
	 */
	private  volatile Semaphore taskPermits;
	private final String TAG = "ImageGetter";
	/**
	 * Holds the file names already queued; load does not queue a name found here again.
	 */
	private List<String> pendingUrls = new ArrayList<String>();
	private Handler callbackHandler;
	
	private static ImageGetter instance;
	
	private int poolSize = 1;
	private TaskOrder taskOrder = TaskOrder.LIFO; // get the newest

	/** 
     * image downloader
     */
	public static ImageGetter getInstance(Context context) {
		// Double-checked creation: the lock is taken only while no instance exists, and the
		// context of the first call is the one kept.
		if (instance == null) {
			synchronized (ImageGetter.class) {
				if (instance == null) {
					instance = new ImageGetter(context,1, TaskOrder.LIFO);
				}
			}
		}

		return instance;
	}
	
	public enum TaskOrder {  
        FIFO, LIFO;  
    }  
	
	private ImageGetter(Context context, int poolSize, TaskOrder order) {
		this.context = context;
		init(poolSize, order);
	}
	
	private void init(int poolSize, TaskOrder order) {
		
		// start a new thread
		loaderThread=new Thread()
		{  
            @Override  
            public void run()  
            { 
            	// The Handler created next binds to this thread's Looper, so prepare must run
            	// first; loop then keeps the thread alive to process messages.
            	Looper.prepare();
            	
            	loaderHandler = new Handler() {
            		@Override
            		public void handleMessage(Message msg) {
	            		// enqueue sends exactly one message per task it adds, so takeTask finds a
	            		// task here.
	            		threadPool.execute(takeTask());
						try {
							// Blocks the loader thread, not the caller, once poolSize tasks are
							// out. Further messages wait meanwhile, so tasks gather in taskQueue
							// and the order setting decides which one goes next.
							taskPermits.acquire();
						} catch (InterruptedException e) {
						}
            		}
            	};
            	
            	handlerReady.release();
            	
            	Looper.loop();
            }
		};
		loaderThread.start();
		
		int maxMemorySize = (int)Runtime.getRuntime().maxMemory();  
		// One eighth of the heap limit, counted in bytes through sizeOf: with a 256 MB limit, the
		// cache holds about 32 MB.
		int memoryCacheSize = maxMemorySize / 8;
		memoryCache = new LruCache<String, Bitmap>(memoryCacheSize) {
			
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {  
                return bitmapSize(key, bitmap);  
            }
            
			protected int bitmapSize(String key, Bitmap bitmap) {
        		// Bytes per row times rows; for example, a 1000×800 ARGB_8888 bitmap counts 4000 ×
        		// 800 = 3,200,000 bytes.
        		return bitmap.getRowBytes() * bitmap.getHeight();  
            }
		};
		
		threadPool = Executors.newFixedThreadPool(poolSize);
		taskPermits = new Semaphore(poolSize);
		taskQueue = new LinkedList<Runnable>();
		// A null order falls back to LIFO.
		this.taskOrder = order == null ? TaskOrder.LIFO : order;
	}
	
	
	/** 
     * 判断是否是网络连接 
     */
	private boolean isValidUrl(String url) {
		boolean bRet = true;
		URL theUrl = null;
		try {
			// Parsing succeeds only for strings with a protocol that java.net.URL knows, such as
			// http; a bare path like /sdcard/a.png fails here.
			theUrl = new URL(url);
		} catch (MalformedURLException e) {
			Log.v(TAG,"bad url");
			theUrl = null;
		}
		if (theUrl != null) {
			bRet = true;
		} else {
			bRet = false;
		}		
		return bRet;
	}
    
	/** 
     * Queues a load of the url and returns its file name.
     */
	public String load(String url, int expectedWidth, int expectedHeight) {
		String fileName = null ;
		try{
		fileName = fileNameOf(url);
		// If fileNameOf throws, for example on a null url, the exception is swallowed and null is
		// returned.
		if (fileName != null && !pendingUrls.contains(fileName)) {
            // The URL check becomes the task's fromDisk flag: a parseable URL goes through the
            // disk cache and the network, and anything else is decoded as a local path.
            enqueue(new LoadTask(url, isValidUrl(url), true, expectedWidth, expectedHeight));
            pendingUrls.add(fileName);
        }
		}
		catch(Exception e)
		{
		}
		return fileName;
	}
	
	private String fileNameOf(String url) {  
        return url.substring(url.lastIndexOf("/") + 1); 
    }  
	
	private synchronized void enqueue(Runnable r) {
		try {
			// enqueue is synchronized, so only one caller at a time waits here for the single
			// permit the loader thread releases.
			if(loaderHandler==null){
				handlerReady.acquire();
			}
		} catch (InterruptedException e) {
		}
		
		taskQueue.add(r);
		// handleMessage ignores the message contents and reacts only to its arrival.
		loaderHandler.sendEmptyMessage(0x110);
	}
	
	/**
	 * Shares the instance lock with enqueue, so adding to and removing from the LinkedList never
	 * overlap.
	 */
	private synchronized Runnable takeTask() {
		Runnable r = null;
		if (taskOrder == TaskOrder.FIFO) {
			// FIFO takes the oldest task and LIFO the newest, so with LIFO the most recently
			// requested image is fetched first.
			r = taskQueue.removeFirst();
		} else if (taskOrder == TaskOrder.LIFO) {
			r = taskQueue.removeLast();
		}
			
		return r;
	}
	
	private class LoadTask implements Runnable {
		private String url;
		private ImageView view;
		private boolean fromDisk;
		private boolean cacheAfterLoad;
		int width;
		int height;
		
		public LoadTask(String url, boolean fromDisk, boolean cacheAfterLoad, int width, int height) {
			this.url = url;
			this.fromDisk = fromDisk;
			this.cacheAfterLoad = cacheAfterLoad;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			try {
			// When a view is attached, its measured size replaces the requested width and height.
			if (view != null) {
				ImageSize iSize = measureView(view);
				width = iSize.width;
				height = iSize.height;
			}
			Bitmap bitmap = null;
			String keyUrl = "";
			boolean hit = false;
			if (fromDisk) {
				String defaultFileName = this.url.substring(this.url.lastIndexOf("/") + 1);
				// The disk file is named by the URL's last path segment, the same name saveToDisk
				// uses below.
				String cachePath = getCacheDirectory(context) + "/" +  defaultFileName;
				keyUrl = cachePath;
				bitmap = loadBitmap(cachePath, width, height);
				// download from remote
				if (bitmap == null) {
					try {
						// The fetch uses "admin" with an empty password, and a result that is not
						// a Bitmap counts as no image.
						BaseHttpConnection connection = new BaseHttpConnection();
						ConnectionConfig config = new ConnectionConfig();
						config.username = "admin";
						config.password = "";
						connection.setConfig(config);
				    	Object obj = connection.fetchData(this.url, null, null, BaseHttpConnection.GET_METHOD);
				    	if (obj != null && Bitmap.class.isInstance(obj)) {
				    		bitmap = (Bitmap) obj;	
				    	}
				    	if (cacheAfterLoad && bitmap != null) {
				    		// Saved as a PNG under the URL's last segment, so the next load of
				    		// this URL is served from disk.
				    		saveToDisk(this.url, bitmap, null);
				    	}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					hit = true;
				}
			} else {
				bitmap = decodeSampled(this.url, width, height);
			}
			
			String bitmapUrl = "";
			if (bitmap != null) {
				// keyUrl and this.url end in the same segment here, so both branches yield the
				// same cache key.
				if (hit == true) {
					bitmapUrl = fileNameOf(keyUrl);
				} else {
					bitmapUrl = fileNameOf(this.url);
				}
				putMemory(bitmapUrl, bitmap);
			}

			LoadResult result = new LoadResult();
			// The bitmap is read back from the memory cache by its lower-cased name rather than
			// taken from the local variable.
			result.bitmap = getFromMemory(bitmapUrl.toLowerCase());
			result.view = view;
			result.url = this.url;
			
			Message msg = Message.obtain();  
            msg.obj = result;  
            // Without a callbackHandler, the result is dropped, but the bitmap stays in the memory
            // cache.
            if (callbackHandler != null) {
            	callbackHandler.sendMessage(msg); 
            }
			
            } finally {
            // Must be reached on every path, since the loader thread waits for this permit; it
            // therefore sits in a finally block.
            taskPermits.release();
            }
		}

	}
	
	public Bitmap getFromMemory(String url) {
		Bitmap bitmap = null;
		if (memoryCache != null)
			bitmap = memoryCache.get(url);
		return bitmap;
	}
	
	public void cacheBitmap(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			// The memory key and the disk file name are both the lower-cased id plus ".png", and
			// remove and getBitmap rebuild the name the same way.
			String defaultFileName = url.toLowerCase() + ".png";
			saveToDisk(null, bitmap, defaultFileName);
			putMemory(defaultFileName, bitmap);
		}
	}
	
	public void remove(String url) {
		if (url != null) {
			String defaultFileName = url.toLowerCase() + ".png";
			if (memoryCache != null) {
				memoryCache.remove(defaultFileName);
			}

			String cachePath = getCacheDirectory(context) + "/" +  defaultFileName;
			File file=new File(cachePath);
			if(file.exists()){
				file.delete();
			}
		}
	}
	
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		if (url != null) {
			url = url.toLowerCase();
			String cachePath = getCacheDirectory(context) + "/" +  url + ".png";
			String defaultFileName = url + ".png";
			if (memoryCache != null)  {
				bitmap = memoryCache.get(defaultFileName);
			}
			// A disk hit is decoded at full size and is not put into the memory cache.
			if (bitmap == null) {
				File b = new File(cachePath);
		        if(b.exists()) {
		        	bitmap = BitmapFactory.decodeFile(cachePath);
		        }
			}

		}
		
		return bitmap;
	}
	
	private Bitmap loadBitmap(String cachePath, int w, int h) {
		return decodeSampled(cachePath, w, h);
	}
	
	private class LoadResult {
		String url;
		ImageView view;
		Bitmap bitmap;
	}
	
	private void putMemory(String url, Bitmap bitmap) {
		if (url != null) {
			url = url.toLowerCase();
			if (bitmap != null) {
				memoryCache.put(url, bitmap);
			}
		}
	}
	
	private void saveToDisk(String url, Bitmap bitmap, String fileName) {
		if (fileName == null) {
			// With no explicit name, the file takes the URL's last path segment.
			fileName = url.substring(url.lastIndexOf("/") + 1);
		}
		
		String cachePath = getCacheDirectory(context);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(cachePath + "/" +  fileName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public String getCacheDirectory(Context context) {
		String cacheDir = "";
		try {
			if (context != null) {
				// The app's internal files directory comes first; the storage fallbacks are used
				// only without a context or when that path is empty. If external storage is
				// mounted but not writable, an empty string is returned.
				cacheDir = context.getFilesDir().getPath();
			}
			if (cacheDir != null && !cacheDir.equals("")) {
				return cacheDir;
			}
			
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  
				if(Environment.getExternalStorageDirectory().canWrite()) {
				    cacheDir = Environment.getExternalStorageDirectory().getPath(); 
				}
			}else{
				cacheDir = "/mnt/sdcard";
			} 
		} catch (Exception e) {
			e.getMessage().toString();
		}
		
		return cacheDir;
	}
	
	private ImageSize measureView(ImageView view) {
		ImageSize imageSize = new ImageSize();
        DisplayMetrics displayMetrics = view.getContext().getResources()
                .getDisplayMetrics();

        ViewGroup.LayoutParams lp = view.getLayoutParams();

        // Width falls back in order: the laid-out width (skipped for WRAP_CONTENT), the layout
        // parameter, the maxWidth field, then the screen width; height follows the same chain
        // below.
        int width = lp.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : view.getWidth(); // Get actual image width
        if (width <= 0)
            width = lp.width; // Get layout width parameter
        if (width <= 0)
            width = readViewLimit(view, "mMaxWidth"); // Check maxWidth parameter
        if (width <= 0)
            width = displayMetrics.widthPixels;
        int height = lp.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : view.getHeight(); // Get actual image height
        if (height <= 0)
            height = lp.height; // Get layout height parameter
        if (height <= 0)
            height = readViewLimit(view, "mMaxHeight"); // Check maxHeight parameter
        if (height <= 0)
            height = displayMetrics.heightPixels;
        imageSize.width = width;
        imageSize.height = height;

        return imageSize;
    }
	
	// Calculate the actual zoom ratio value
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {  
		        // Raw height and width of image  
		        final int height = options.outHeight;  
		        final int width = options.outWidth;  
		        int inSampleSize = 1;  
		  
		        // Sampling applies only when the image exceeds the request in both dimensions;
		        // otherwise the size stays 1. Example: 4000×3000 against 1000×800 gives round(4.0)
		        // = 4 and a 1000×750 decode.
		        if (width > reqWidth && height > reqHeight) {  
		            // Both ratios are taken from the width
		            final int heightRatio = Math.round((float) width / (float) reqWidth);  
		            final int widthRatio = Math.round((float) width / (float) reqWidth);  
		  
		            inSampleSize = Math.max(heightRatio, widthRatio);  
		        }  
		        return inSampleSize;  
		    }  
		      
		    /** 
		     * 根据需求的宽和高以及图片实际的宽和高计算SampleSize 
		     *  
		     */ 
		    private Bitmap decodeSampled(String path, int width, int higth) {
		    	Bitmap bitmap = null;
		    	try { 
		    		File b = new File(path);
		            // A missing file or any decoding exception yields null, which LoadTask treats
		            // as a disk-cache miss.
		            if(b.exists()){
			        	BitmapFactory.Options options = new BitmapFactory.Options();  
			    		// The first pass only fills the dimensions into options without allocating
			    		// pixels; the second pass decodes with the computed sample size.
			    		options.inJustDecodeBounds = true;  
			    		BitmapFactory.decodeFile(path, options);  
			    		  
			    		options.inSampleSize = calculateInSampleSize(options, width, higth);  
			    		// Use set inSampleSize reloads pictures  
			    		options.inJustDecodeBounds = false;  
			    		Log.i(TAG, "Path=" + path + "inSampleSize=" + options.inSampleSize);
			    		bitmap = BitmapFactory.decodeFile(path, options);     
		            }
		    	} catch (Exception e) {
		    		Log.e(TAG, e.getMessage());
		    	}
		    	return bitmap;
		        
		    }
			
			 /** 
	     * 反射获得ImageView设置的最大宽度和高度 
	     */  
		private static int readViewLimit(Object object, String fieldName)  
	    {  
	        int limit = 0;  
	        try  
	        {  
	            // Reads a private field declared on ImageView; a missing field or any reflection
	            // error gives 0.
	            Field field = ImageView.class.getDeclaredField(fieldName);  
	            field.setAccessible(true);  
	            int mValue = ((Integer) field.get(object)).intValue();  
	            // 0 and Integer.MAX_VALUE count as no limit, so measureView moves on to the screen
	            // size.
	            if (mValue > 0 && mValue < Integer.MAX_VALUE)  
	            {  
	                limit = mValue;  
	                Log.e("TAG", limit + "");  
	            }  
	        } catch (Exception e)  
	        {  
	  
	        }  
	        return limit;  
	    }  
}
