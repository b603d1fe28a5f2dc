/*
 * Decodes each JPEG frame into a Bitmap and draws it on the TextureView's canvas over a black
 * background, scaled to fit with its aspect ratio kept and centred. Frames larger than maxBytes
 * are downsampled while decoding to limit memory. setData does the decode, matrix and draw in one
 * call, and it throws only after repeated NullPointerExceptions.
 */
package com.drarano.Decoder.Video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.TextureView;

public class MjpegDecoder extends DecoderFactory.DecoderBase {
	TextureView textureView;
	/**
	 * 100*1024 = 102400 bytes, the frame size above which decoding is downsampled.
	 */
	private int maxBytes = 100*1024;
	int retryCount = 0;
	
	BitmapFactory.Options options;//no need to new again
	
	 public MjpegDecoder() {
		 new DecoderFactory().super();
	 }
	    
    @Override
	public int init(TextureView textureView, int width, int height) {
    	this.options = new BitmapFactory.Options();
    	this.textureView = textureView;
	    return 0;
    }
    
    /**
     * Returns null if the view or bitmap is missing or any dimension is 0. Example: a 1920x1080
     * view and a 640x480 bitmap give stretchX 3 and stretchY 2.25. The smaller factor, 2.25,
     * yields a 1440x1080 image, shifted right by (1920-1440)/2 = 240.
     */
    private Matrix computeMatrix(TextureView textureView, Bitmap bitmap, double scale) {
        Matrix m = null;

        if ((textureView != null) && (bitmap != null)) {
            int viewWidth = textureView.getWidth();
            int viewHeight = textureView.getHeight();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if ((viewWidth > 0) && (viewHeight > 0) && (bitmapWidth > 0) && (bitmapHeight > 0)) {
                m = new Matrix();

                float stretchX = (float)viewWidth / (float)bitmapWidth;
                float stretchY = (float)viewHeight / (float)bitmapHeight;

                boolean stretchHeight;

                if (stretchX > stretchY) {
                    stretchHeight = true; // 用这个系数进行height的拉伸
                    m.postScale(stretchY, stretchY);
                    m.postTranslate(
                            (viewWidth - bitmapWidth * stretchY) / 2, 0);
                            // 设置左上角的位置
                } else {
                    stretchHeight = false; // 用这个系数进行width的拉伸
                    m.postScale(stretchX, stretchX);
                    m.postTranslate(
                            0, (viewHeight - bitmapHeight * stretchX) / 2);
                }

                // Any scale other than 1 rebuilds the matrix from the chosen fit factor times
                // scale, centring on both axes. setData always passes 1.
                if (scale != 1.0d) {
                    // 直接进行设置，缩放操作是基于上面的已经设置的参数的基础之上进行
                    m.reset();
                    float finalScale;

                    if (!stretchHeight) {
                        finalScale = stretchX;
                    } else {
                        finalScale = stretchY;
                    }
                    float finalX = (float)scale * finalScale;
                    float finalY = (float)scale * finalScale;
                    m.postScale(finalX, finalY);
                    m.postTranslate((viewWidth - finalX * bitmapWidth) / 2,
                            (viewHeight - finalY * bitmapHeight) / 2);
                    // 设置中间位置，即长宽居中显示
                }
            }
        }
        return m;
    } 
    
    @Override
    public void close() {
    	try {
			// Paints the view black on close. Failures such as lockCanvas returning null are
			// ignored.
			Canvas canvas = textureView.lockCanvas();
			canvas.drawColor(Color.BLACK);
			textureView.unlockCanvasAndPost(canvas);
		} catch (Exception ex) {
		}
    }
    
    @Override
    public int setData(byte[] data, int length) {
    	return setData(data, 0, length);
    }
    
	@Override
    public int setData(byte[] data, int pos, int length) {
		Bitmap bitmap = null;
		Canvas canvas = null;
		
		if (data != null) {
			if (length <= maxBytes) {
                this.options.inSampleSize = 1;
			} else {
				// Example: a 307200-byte frame gives sqrt(307200/102400) ≈ 1.73, ceiled to 2.
				// inSampleSize 2 halves each dimension.
				int scale = (int) Math.ceil(Math.sqrt((double)length/maxBytes));
        		this.options.inSampleSize = scale;
	        }
			
			try {
				// BitmapFactory returns null for undecodable data. bitmap then stays null and the
				// drawing below fails.
				bitmap = BitmapFactory.decodeByteArray(data, pos, length, this.options);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			try {
		    	Matrix matrix = computeMatrix(this.textureView, bitmap, 1d);
	    		canvas = this.textureView.lockCanvas();
	    		canvas.drawColor(Color.BLACK);
		    	canvas.drawBitmap(bitmap, matrix, null);
		    	retryCount = 0;//clear retry count
			} catch (NullPointerException ex) {
				ex.printStackTrace();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				retryCount ++;
				if(retryCount > 10){
					throw new NullPointerException();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
                // Unlock only a canvas that was actually locked.
                if (canvas != null && this.textureView != null) {
                    this.textureView.unlockCanvasAndPost(canvas);
                }
			}
		}

		return 0;
    }
    
    @Override
	public void pause() {}
	
    @Override
	public void resume() {}
	
	@Override
	public String getDecoderName() {
		return new String("MJPEG");
	}
}
