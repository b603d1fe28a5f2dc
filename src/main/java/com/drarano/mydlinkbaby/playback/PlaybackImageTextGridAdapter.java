/*
 * Backs a list of recorded clips by keeping every added record in one master list plus one index
 * list per event kind, so a filter can show a subset without copying records. getCount, getItem,
 * getItemId and getView all map a visible position through the index list chosen by the filter
 * type into the master list. Each bound row starts a background task that downloads a reduced
 * snapshot, caches it on the record, and then shows it. The expected order is reset, then addItem
 * calls, then notifyDataSetChanged, which lets downloads run again.
 */
package com.drarano.mydlinkbaby.playback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.DCS8xxL_DataParser;
import com.jalsalor.debug.SmartTool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackImageTextGridAdapter extends BaseAdapter{

	private Context _context;
	private LayoutInflater _layoutInflater;
	/**
	 * Each of these holds indices into _recordInfo for records whose type carries that kind; a
	 * record flagged with several kinds appears in several lists.
	 */
	private List<Integer> _recordMotion = new ArrayList<Integer>();
	private List<Integer> _recordSound = new ArrayList<Integer>();
	private List<Integer> _recordCold = new ArrayList<Integer>();
	private List<Integer> _recordHot = new ArrayList<Integer>();
	private List<RecordInfo> _recordInfo = new ArrayList<RecordInfo>();
	private SimpleDateFormat _timeFormat = new SimpleDateFormat("mm:ss");
	private Date _time = new Date();
	/**
	 * Zero, or any value equal to none of the four kind constants, shows all records unfiltered.
	 */
	private int _filterType = 0;
	/**
	 * Base address prepended to the relative location of a 307 redirect when fetching snapshots.
	 */
	private String _imageAddress;
	/**
	 * Sent as HTTP Basic authorization for both snapshot downloads and duration probes.
	 */
	private String encodedCredential;
	// set while the list is being reset so that pending downloads cancel themselves
	private boolean isResetting = false;
	
	public PlaybackImageTextGridAdapter(Context context, String encodedCredential, String imageAddress){
		this._context = context;
		this._layoutInflater = ((Activity)context).getLayoutInflater();
		this.encodedCredential = encodedCredential;
		this._imageAddress = imageAddress;
	}
	
	/**
	 * Cancels each pending download through the holder its record was last bound to, then empties
	 * the master and index lists; isResetting stays true until notifyDataSetChanged, so tasks
	 * still running also drop their results.
	 */
	public void reset(){
		isResetting = true;
		while(_recordInfo.size() > 0){
			RecordInfo ri = _recordInfo.remove(0);
			if( ri.holder != null && ri.holder.task != null){
				ri.holder.task.cancel(true);
			}
		}		
		this._recordInfo.clear();
		this._recordMotion.clear();
		this._recordSound.clear();
		this._recordCold.clear();
		this._recordHot.clear();
	}
	
	public void setFilterType(int key){
		this._filterType = key;
	}
	
	/**
	 * Appends the record and registers its master index in every kind list whose check passes;
	 * e.g. the third record added with motion and sound flags gets index 2 in both _recordMotion
	 * and _recordSound. Bitmap and numeric duration start empty and are filled later.
	 */
	public void addItem(String url, String time, String duration, int type){
		RecordInfo ri = new RecordInfo();
		ri.url = url;
		ri.time = time;
		ri.strDuration = duration;
		ri.bitmap = null;
		ri.duration = 0;
		ri.type = type;
		this._recordInfo.add(ri);
		if( DCS8xxL_DataParser.isMotionType(type) )
			this._recordMotion.add(_recordInfo.size()-1);
		if( DCS8xxL_DataParser.isSoundType(type) )
			this._recordSound.add(_recordInfo.size()-1);
		if( DCS8xxL_DataParser.isColdType(type) )
			this._recordCold.add(_recordInfo.size()-1);
		if( DCS8xxL_DataParser.isHotType(type) )
			this._recordHot.add(_recordInfo.size()-1);
	}
	
	/**
	 * Clears the reset flag before refreshing, so rows bound after the new data arrives can
	 * download again.
	 */
	@Override
	public void notifyDataSetChanged() {
		isResetting = false;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (_filterType==DCS8xxL_DataParser.TYPE_MOTION) ? _recordMotion.size() : (_filterType==DCS8xxL_DataParser.TYPE_SOUND) ? _recordSound.size() : (_filterType==DCS8xxL_DataParser.TYPE_COLD) ? _recordCold.size() : (_filterType==DCS8xxL_DataParser.TYPE_HOT) ? _recordHot.size() : _recordInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return (_filterType==DCS8xxL_DataParser.TYPE_MOTION) ? _recordInfo.get(_recordMotion.get(position)) : (_filterType==DCS8xxL_DataParser.TYPE_SOUND) ? _recordInfo.get(_recordSound.get(position)) : (_filterType==DCS8xxL_DataParser.TYPE_COLD) ? _recordInfo.get(_recordCold.get(position)) : (_filterType==DCS8xxL_DataParser.TYPE_HOT) ? _recordInfo.get(_recordHot.get(position)) : _recordInfo.get(position);
	}

	/**
	 * The id is the record's index in the master list, so it stays stable when the filter changes;
	 * e.g. with the motion filter and _recordMotion holding [1, 4], position 1 gives id 4.
	 */
	@Override
	public long getItemId(int position) {
		return (_filterType==DCS8xxL_DataParser.TYPE_MOTION) ? _recordMotion.get(position) : (_filterType==DCS8xxL_DataParser.TYPE_SOUND) ? _recordSound.get(position) : (_filterType==DCS8xxL_DataParser.TYPE_COLD) ? _recordCold.get(position) : (_filterType==DCS8xxL_DataParser.TYPE_HOT) ? _recordHot.get(position) : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Translates the visible position into the master-list index the same way getCount and
		// getItem do.
		int real_pos = position;
		if( _filterType==DCS8xxL_DataParser.TYPE_MOTION)
			real_pos = _recordMotion.get(position);
		else if( _filterType==DCS8xxL_DataParser.TYPE_SOUND)
			real_pos = _recordSound.get(position);
		else if( _filterType==DCS8xxL_DataParser.TYPE_COLD)
			real_pos = _recordCold.get(position);
		else if( _filterType==DCS8xxL_DataParser.TYPE_HOT)
			real_pos = _recordHot.get(position);
		RecordInfo ri = _recordInfo.get(real_pos);
		// Inflates only when the list has no recycled row to reuse.
		if(convertView == null){		
			convertView = this._layoutInflater.inflate(R.layout.playback_record_listview_item, null);
			ViewHolder holder = new ViewHolder();
			holder.ivSnapshot = (ImageView)convertView.findViewById(R.id.iv_snapshot);
			holder.ivClip = (ImageView)convertView.findViewById(R.id.iv_play_clip);
			holder.tvTime = (TextView)convertView.findViewById(R.id.tv_time);
			holder.tvDuration = (TextView)convertView.findViewById(R.id.tv_duration);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();
	    // Hides the recycled row's old snapshot and play icon so they don't show for this record
	    // while its own image loads.
	    holder.ivSnapshot.setImageBitmap(null);
	    holder.ivSnapshot.setVisibility(View.INVISIBLE);
	    holder.ivClip.setVisibility(View.INVISIBLE);
	    holder.position = real_pos;
	    // Linking the record to the holder lets reset cancel that holder's download.
	    ri.holder = holder;

		holder.tvTime.setText(ri.time);
		holder.tvDuration.setText(""+getTypeString(ri.type));
		
		// A recycled holder may still be fetching for the record it showed before; cancelling
		// stops that result from landing on this row.
		if(holder.task != null){
			holder.task.cancel(true);
		}
				
		holder.task = new PlaybackDownloadAsyncTask();
		holder.task.execute(holder);
		        
		return convertView;	
	}

	/**
	 * Builds a debug-only label from the type's flag bits, e.g. motion plus hot gives "MH";
	 * outside debug mode it is empty, so tvDuration is blank.
	 */
	private String getTypeString(int type){
		String result = "";
		
		if (SmartTool.debugMode)
		{
			if( (type&DCS8xxL_DataParser.TYPE_MOTION)!= 0) result += "M";
			if( (type&DCS8xxL_DataParser.TYPE_SOUND)!= 0) result += "S";
			if( (type&DCS8xxL_DataParser.TYPE_HOT)!= 0) result += "H";
			if( (type&DCS8xxL_DataParser.TYPE_COLD)!= 0) result += "C";
		}
		return result;
	}
	
	/**
	 * Probes the clip's metadata over HTTP with the same Basic credentials and returns its
	 * duration in milliseconds; a missing or non-numeric value yields 0, and the retriever is
	 * released either way.
	 */
	public int getMP4Duration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Map<String, String> retrieverParams = new HashMap<String, String>(1);
		retrieverParams.put("Authorization", "Basic " + encodedCredential);
	    int duration = 0;
	    try {
			retriever.setDataSource(path, retrieverParams);
	    	duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
	    } catch( NumberFormatException e ){
	    } finally {
		    try {
		    	retriever.release();
		    } catch (java.io.IOException e) {
		    }
	    }
	    return duration;
	}
	
	/**
	 * Downloads and decodes a snapshot, returning null if any I/O step fails.
	 */
	private Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		HttpURLConnection httpConn = null;
		InputStream is = null;
		try {
			URL myUrl = new URL(url);
			URLConnection conn = myUrl.openConnection();
	        httpConn = (HttpURLConnection) conn;

	        // add Authorization in http header
	        httpConn.setRequestProperty ("Authorization", "Basic " + encodedCredential);
	        httpConn.setRequestProperty ("Referer", myUrl.getHost());
	        
		    // re-get snapshot
	        if( httpConn.getResponseCode() == 307 ){
	        	// On a 307 the location header is treated as a path relative to _imageAddress, and
	        	// the request is repeated once with the same headers.
	        	String myNewUrl = httpConn.getHeaderField("location");
	        	httpConn.disconnect();
	        	URL myUrl2 = new URL( _imageAddress + myNewUrl);
	        	conn = myUrl2.openConnection();
	            httpConn = (HttpURLConnection) conn;

	            // add Authorization in http header
	            httpConn.setRequestProperty ("Authorization", "Basic " + encodedCredential);
	            httpConn.setRequestProperty ("Referer", myUrl2.getHost());
				httpConn.getResponseCode();
	        }
	        
			is = httpConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of each dimension, e.g. 640x480 becomes 160x120, to keep grid
            // thumbnails small in memory.
            options.inSampleSize = 4;
	        options.inPurgeable = true;
			bm = BitmapFactory.decodeStream(bis,null,options);
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing here releases the stream even when decoding throws.
			if( is != null ){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if( httpConn != null ) httpConn.disconnect();
		}
		
		return bm;        
	}

	
	private static class ViewHolder{
		ImageView ivSnapshot;
		ImageView ivClip;
		TextView tvTime;
		TextView tvDuration;
		PlaybackDownloadAsyncTask task;
		int position;
	}
	
	/**
	 * Per-record state; bitmap caches the downloaded snapshot so rebinding the row skips the
	 * network.
	 */
	public static class RecordInfo{
		ViewHolder holder;
		String url;
		String time;
		String strDuration;
		Bitmap bitmap;
		int duration;
		int type;
	}
		
	private class PlaybackDownloadAsyncTask extends AsyncTask<ViewHolder, Void, ViewHolder>{

		@Override
		protected ViewHolder doInBackground(ViewHolder... holders) {
			// A task started during a reset cancels itself before touching the network.
			if( isResetting ) cancel(true);
			
			if( isCancelled() ) return null;
			
			ViewHolder holder = holders[0];		
		    
		    RecordInfo ri = null;
		    try{
		    	ri = _recordInfo.get(holder.position);
		    	// Fetches only while no snapshot is cached; the snapshot URL is the record URL
		    	// plus ".jpg".
		    	if( ri.bitmap == null  )
		    		ri.bitmap = getImageBitmap(ri.url+".jpg");
		    } catch( Exception e ) {
		    	// Any failure, including an index that no longer exists after the lists were
		    	// cleared, leaves the record without snapshot or duration.
		    	if( ri != null ){
		    		ri.bitmap = null;
		    		ri.duration = 0;
		    	}
		    }
			return holder;
		}
		
		@Override
		protected void onPostExecute(ViewHolder holder) {
			// Results arriving after a reset are discarded; otherwise the play icon is shown only
			// alongside a snapshot.
			if( isResetting ) cancel(true);
			if( !isCancelled() ) {
				if( _recordInfo.get(holder.position).bitmap == null){
					holder.ivSnapshot.setVisibility(View.INVISIBLE);
					holder.ivClip.setVisibility(View.INVISIBLE);
				}else{
					holder.ivSnapshot.setImageBitmap(_recordInfo.get(holder.position).bitmap);
					holder.ivSnapshot.setVisibility(View.VISIBLE);
					holder.ivClip.setVisibility(View.VISIBLE);				
				}
			}
		}
	}
}
