/*
 * Caches camera events and recorded time segments in a local SQLite database, with a remote and a
 * local table for each kind, chosen by the isRemote flag. Writers validate each item, look for an
 * existing row by its key columns, and then insert it, overwrite that row or skip it. Readers
 * build a WHERE clause from a camera id and an optional time range, and map cursor columns back
 * into EventItem and TimelineItem objects by position. Most public methods fetch the database from
 * the shared helper and close it before returning, so a call needs no set-up; prepare and finish
 * only open and close the helper around a run of reads.
 */
package com.drarano.mydlink.cnvr.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarano.framework.cloud.openapi.model.NvrEventInfo;
import com.drarano.framework.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EventDbManager {
	
	/**
	 * Defines four tables. The event pair shares one schema and the timeline pair shares another,
	 * so tableName and timelineTable can switch between them without any other change.
	 */
	public static class EventDbHelper extends SQLiteOpenHelper {

		
		private EventDbHelper(Context context) {
			// Database file EventDB1 at schema version 2; raising the version runs onUpgrade,
			// which discards every cached row.
			super(context, "EventDB1", null, 2);
		}

		@Override
	    public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE EventInfo (_id INTEGER primary key autoincrement, MydlinkID text not null, DeviceID text not null, devicename text not null, policy text, source text, snapshots text, timestamp integer, thumbnail text, clip text, tlocalpath text );");
			db.execSQL("CREATE TABLE LocalEventInfo (_id INTEGER primary key autoincrement, MydlinkID text not null, DeviceID text not null, devicename text not null, policy text, source text, snapshots text, timestamp integer, thumbnail text, clip text, tlocalpath text );");
			db.execSQL("CREATE TABLE TimelineInfo (_id INTEGER primary key autoincrement, MydlinkID text not null, StartTimeStamp integer, EndTimeStamp integer );");
			db.execSQL("CREATE TABLE LocalTimelineInfo (_id INTEGER primary key autoincrement, MydlinkID text not null, StartTimeStamp integer, EndTimeStamp integer );");
	    }
	    
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        // Upgrade keeps no data: all four tables are dropped and created again empty, whatever
	        // the old and new versions are.
	        db.execSQL("DROP TABLE IF EXISTS EventInfo");
	        db.execSQL("DROP TABLE IF EXISTS LocalEventInfo");
	        db.execSQL("DROP TABLE IF EXISTS TimelineInfo");
	        db.execSQL("DROP TABLE IF EXISTS LocalTimelineInfo");
	        onCreate(db);
	    }
	}
	
	String separator = "__;__";
	/**
	 * Queries pass this array as the projection and then read cursors by position in it (6 for
	 * timestamp, 7 for thumbnail, 10 for tlocalpath), so reordering it breaks getEventList,
	 * queryLastTime and removeOldEventList.
	 */
	final String[] eventColumns = new String[] { "_id", "MydlinkID", "DeviceID", 
			"source", "devicename", "policy", "timestamp", "thumbnail", "clip", "snapshots", "tlocalpath" };
	/**
	 * Timeline reads take position 2 as the start time and position 3 as the end time.
	 */
	final String[] timelineColumns = new String[] { "_id", "MydlinkID", "StartTimeStamp", "EndTimeStamp"  };
	
	EventDbHelper dbHelper;
	
	public EventDbManager(Context context) {
		dbHelper = new EventDbHelper(context);
	}
	
	public void close() {
		dbHelper.close();
	}

	/**
	 * Opens the database for a run of reads on one camera (the timeline's records and events);
	 * finish closes it again.
	 */
	public void prepare(String mydlinkid, boolean isRemote) {
		dbHelper.getReadableDatabase();
	}

	public void finish(String mydlinkid) {
		dbHelper.close();
	}
	
	/**
	 * true gives EventInfo and false gives LocalEventInfo.
	 */
	public String tableName(boolean isRemote) {
		String tablename = "LocalEventInfo";
		if (isRemote) 
			tablename = "EventInfo";
		
		return tablename;
	}
	
	/**
	 * Short form that writes to the local table and overwrites rows that already exist.
	 */
	public boolean addEventList(List<EventItem> listObj) {
		return addEventList(listObj, false, true);
	}
	
	/**
	 * Writes each valid event, keyed by camera id plus timestamp. A new key is inserted; an
	 * existing key is updated in place when replaceCatched is true and left alone otherwise. The
	 * result comes from id, which each stored event overwrites: true if the last insert or update
	 * did not return -1, and false if that event was skipped as a duplicate. A list with no valid
	 * events returns true because id stays 0. A null list or a database that cannot be opened
	 * returns false.
	 */
	public boolean addEventList(List<EventItem> listObj, boolean isRemote, boolean replaceCatched) {
		
		boolean ret = false;
		
		if (null == listObj)
			return ret;
		
        SQLiteDatabase db = null;
        
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        }
        // Errors while opening are swallowed above, so a null db here is the only sign of failure.
        if (db == null)
            return ret;

        long id = 0;
        String tablename = tableName(isRemote);
        ContentValues values = new ContentValues();
        
    	for (EventItem obj : listObj) {
    		
    		if (!isValidEvent(obj))
    			continue;
    		
    		NvrEventInfo info = obj.getDeviceInfo();
    		// Cleared for each event so that a DeviceID from the previous event cannot carry over
    		// when the put below throws.
    		values.clear();
    		
            values.put("MydlinkID", obj.getMydlinkId() );
            try {
            	values.put("DeviceID", String.valueOf(info.getDeviceId()) );
            } catch (Exception e) {}	            
            
            values.put("devicename", info.getDeviceName() );
            values.put("policy", info.getPolicy() );
            values.put("timestamp", info.getTimestamp() );    		
            values.put("source", info.getSource() );    		
            values.put("thumbnail", obj.getThumbnail() );	   
            values.put("tlocalpath", obj.getLocalPath() );    			            
	            
			// Example: camera cam1 at time 1500 gives MydlinkID = 'cam1' AND timestamp = '1500',
			// with the id escaped by sqlEscapeString.
			String where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(obj.getMydlinkId()) + " AND timestamp = '" + info.getTimestamp() + "'";
            Cursor myCursor = null;   		
	        try {
	        	myCursor = db.query(tablename, eventColumns, where, null, null, null, null);
				if (myCursor.getCount() <= 0) {
					
		            Logger.info("DatabaseCtrl", "addEventList", String.format("======Database== insert === mydlinkid=%s  time=%d", obj.getMydlinkId() , info.getTimestamp()));					
					id = db.insert(tablename, null, values);
				} else if (replaceCatched) {
					// Set to -1 before the update so that an update that throws leaves the result
					// false instead of keeping the previous event's id.
					id = -1;
		            Logger.info("DatabaseCtrl", "addEventList", String.format("======Database== Overwrite === mydlinkid=%s  time=%d", obj.getMydlinkId() , info.getTimestamp()));
		            myCursor.moveToFirst();
					// Only the first matching row is rewritten. update returns the number of rows
					// changed, so even 0 counts as success.
					id = db.update(tablename, values, "_id = '" + myCursor.getInt(0)+"'", null);
				} else {
					id = -1;
				}
				myCursor.close();
			} catch (Exception e) {
			}
    	}
        db.close();
        if (-1 != id)
        	ret = true;
		
		return ret;
	}
	
	/**
	 * Newest cached timestamp for the camera in the local table, or 0 when there is none.
	 */
	public long getLastTime(String mydlinkid) {
		return getLastTime(mydlinkid, false);
	}
	
	public long getLastTime(String mydlinkid, boolean isRemote) {
		
		long timeMillis = 0;
		timeMillis = queryLastTime(mydlinkid, false, isRemote);  // descending , get new edge
        Logger.info("DatabaseCtrl", "getLastTime", String.format("======Database==getlastime=== nLastTime=%d", timeMillis));
		return timeMillis;
	}
	
	/**
	 * Sorts the camera's events by timestamp and returns the first row's timestamp: the oldest
	 * when ascending, the newest otherwise. Example: rows at 100 and 300 give 100 ascending and
	 * 300 descending. A null or empty id, a database that cannot be opened, a failed query or no
	 * rows all give 0.
	 */
	public long queryLastTime(String mydlinkid, boolean ascending, boolean isRemote) {
		
		long timeMillis = 0;
		
		if (mydlinkid == null || mydlinkid.length() == 0)
			return timeMillis;
		
        SQLiteDatabase db = null;
        
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        }
        if (db == null)
            return timeMillis;
        
        String tablename = tableName(isRemote);
        String sortOrder = ascending ? "timestamp ASC" : "timestamp DESC"; // for new edge
        String where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(mydlinkid);
        
        Logger.info("DatabaseCtrl", "getTime", String.format("======Database==getlastime=== where=%s", where));
		Cursor myCursor = null;   		
        try {
        	myCursor = db.query(tablename, eventColumns, where, null, null, null, sortOrder);
		} catch (Exception e) {
	        db.close();
			return timeMillis;
		}
        
		if (myCursor.getCount() > 0) {
			myCursor.moveToFirst();
            timeMillis = myCursor.getLong(6);      // get timestamp        
		}

        myCursor.close();
		
		return timeMillis;
	}	

	public List<EventItem> getEventList(String mydlinkid, long lStartTime, long lEndTime) {
		return getEventList(mydlinkid, lStartTime, lEndTime, false);
	}
	
	/**
	 * Reads events newest first. The camera filter is added only for a non-empty id, so an empty
	 * id searches every camera; a null id returns an empty list.
	 */
	public List<EventItem> getEventList(String mydlinkid, long lStartTime, long lEndTime, boolean isRemote) {
		
		List<EventItem> listObj = new ArrayList<EventItem>();
		
        SQLiteDatabase db = null;
        
        try {
        	db = dbHelper.getWritableDatabase();        
	        if (db == null || mydlinkid == null)
	            return listObj;
        } catch (Exception e) {
        	return listObj;
        }

        String tablename = tableName(isRemote);
        
		String where = "";
		if (mydlinkid.length() > 0)
			where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(mydlinkid);
		
        // Equal non-zero bounds select one exact timestamp. Otherwise any non-zero bound turns on
        // an inclusive range, and two zero bounds leave time unfiltered. Example: 0 and 500 give
        // timestamp >= 0 AND timestamp <= 500. With an empty id and both bounds zero, the where
        // clause stays empty and every row is returned.
        if (lStartTime != 0 && lStartTime == lEndTime) {
    		where += (mydlinkid.length() > 0 ? " AND " : "") + "timestamp = " + lStartTime;
        } else {
        	if (lStartTime != 0 || lEndTime != 0) {
        		where += (mydlinkid.length() > 0 ? " AND " : "") + "timestamp >= " + lStartTime;
        		where += " AND timestamp <= " + lEndTime;
        	}
        }
    	
        Logger.info("DatabaseCtrl", "getEventList", String.format("======Database===== where=%s", where));
		Cursor myCursor = null;   		
        try {
        	myCursor = db.query(tablename, eventColumns, where, null, null, null, "timestamp DESC"); // for history
		} catch (Exception e) {
	        db.close();	
			return listObj;
		}
        
		if (myCursor.getCount() > 0) {
			
			myCursor.moveToFirst();
			// Loops by row count, building each row into a new EventItem with its own
			// NvrEventInfo.
			for( int i=0 ; i<myCursor.getCount() ; ++i )
			{	              
				EventItem obj = new EventItem();
				NvrEventInfo info = new NvrEventInfo();
				// If parsing DeviceID fails, the rest of this block is skipped, but the item is
				// still added with the fields set so far.
				try {
					obj.setMydlinkId(myCursor.getString(1));
					info.setDeviceId( Integer.parseInt(myCursor.getString(2)));       
					info.setSource(myCursor.getString(3));
					info.setDeviceName(myCursor.getString(4));
					info.setPolicy(myCursor.getString(5));
					info.setTimestamp(myCursor.getLong(6));				
				} catch (Exception e) {}
				
                obj.setDeviceInfo(info);				
				obj.setThumbnail(myCursor.getString(7)); 
				obj.setLocalPath(myCursor.getString(10));
				
	            Logger.info("DatabaseCtrl", "getEventList", String.format("======Database==getEventList=== mydlinkid=%s  id=%d  source=%s  name=%s  policy=%s  time=%d  path=%s", obj.getMydlinkId(), info.getDeviceId(), info.getSource(), info.getDeviceName(), info.getPolicy(), info.getTimestamp(), obj.getThumbnail()));
				listObj.add(obj);
				myCursor.moveToNext();
    		}
		}

        myCursor.close();
        db.close();
		return listObj;
	}	

	/**
	 * Deletes the camera's events using the same time rules as getEventList, but it always needs a
	 * non-empty id. Two zero bounds delete every event of that camera. No files on disk are
	 * touched.
	 */
	public boolean removeEventList(String mydlinkid, long lStartTime, long lEndTime, boolean isRemote) {
		
		boolean ret = false;
		
        SQLiteDatabase db = null;
        
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        	return ret;
        }
        if (db == null || mydlinkid == null || mydlinkid.length() == 0)
            return ret;

        String tablename = tableName(isRemote);
        
		String where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(mydlinkid);
		
        if (lStartTime != 0 && lStartTime == lEndTime) {
    		where += " AND timestamp = " + lStartTime;
        } else {
        	if (lStartTime != 0 || lEndTime != 0) {
        		where += " AND timestamp >= " + lStartTime;
        		where += " AND timestamp <= " + lEndTime;
        	}
        }    	

        Logger.info("DatabaseCtrl", "removeEventList", String.format("======Database=== removeEventList == where=%s", where));

        int result = 0;
        try {
        	// result is the number of rows deleted, so a delete that matches nothing still returns
        	// true.
        	result = db.delete(tablename, where, null);
		} catch (Exception e) {
	        db.close();
			return ret;
		}
        
        db.close();
        if (result != -1)
        	ret = true;
		return ret;
	}
	
	public boolean removeOldEventList(String mydlinkid, int nLastdays) {
		return removeOldEventList(mydlinkid, nLastdays, false);
	}
	/**
	 * Deletes the camera's events that are at least nLastdays old, after first deleting the files
	 * named in their tlocalpath column. A null or empty id, or nLastdays of 0, returns false
	 * without touching anything.
	 */
	public boolean removeOldEventList(String mydlinkid, int nLastdays, boolean isRemote) {
		
		boolean ret = false;
		
        SQLiteDatabase db = null;
        
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        	return ret;
        }
        if (db == null || mydlinkid == null || mydlinkid.length() == 0 || nLastdays == 0)
            return ret;

        String tablename = tableName(isRemote);
        
		// The 24L below makes the product a long. For example, 30 days is 2,592,000,000 ms, which
		// is past int's maximum of 2,147,483,647. With 7 days the cutoff is now minus 604,800,000
		// ms, and a negative count moves the cutoff into the future.
		String where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(mydlinkid);
    	where += " AND timestamp <= " + (System.currentTimeMillis() - nLastdays * 24L*60*60*1000 );

        Logger.info("DatabaseCtrl", "removeOldEventList", String.format("======Database=== removeOldEventList == where=%s", where));
		Cursor myCursor = null; 
		try {
			myCursor = db.query(tablename, eventColumns, where, null, null, null, "timestamp DESC"); // for history
			if (myCursor != null && myCursor.getCount() > 0) {
				
				myCursor.moveToFirst();
				for( int i=0 ; i<myCursor.getCount() ; ++i ) {	
					
					// Files go first, while the paths can still be read. A null path is skipped;
					// another file error ends the loop, but the rows are still deleted.
					String thumbPath = myCursor.getString(10);
					// Column 10 is tlocalpath, not the thumbnail column at 7.
					File fThumb = thumbPath == null ? null : new File(thumbPath);
					if (fThumb != null && fThumb.exists())
						fThumb.delete();
					
					myCursor.moveToNext();
	    		}
			}
		} catch (Exception e) {
		}
		if (myCursor != null)
			myCursor.close();

        int result = 0;
        try {
        	// Reuses the where string with its fixed cutoff, so the rows deleted here are the ones
        	// whose files were handled above.
        	result = db.delete(tablename, where, null);
		} catch (Exception e) {
	        db.close();
			return ret;
		}
        
        db.close();
        if (result != -1)
        	ret = true;
		return ret;
	}
	
	/**
	 * Rejects an event with no id, no device info or no device name, or with a negative timestamp;
	 * a timestamp of 0 passes. devicename is declared not null, so the name check matches the
	 * schema.
	 */
	private boolean isValidEvent(EventItem event) {
		
		if (event.getMydlinkId() == null || 
				event.deviceInfo == null ||
				event.deviceInfo.getDeviceName() == null||
				event.getMydlinkId().length() <= 0 ||
				event.deviceInfo.getTimestamp() < 0 ) {
			return false;
		}
		return true;
	}	
	
	/**
	 * A segment needs a non-empty id, positive times and an end strictly after its start; start
	 * 100 with end 100 is rejected.
	 */
	private boolean isValidTimeline(TimelineItem timeline) {
		if (timeline == null || timeline.getMydlinkId() == null || timeline.getMydlinkId().length() <= 0 || timeline.getStartTime() <= 0 ||
				timeline.getEndTime() <= 0 || timeline.getEndTime() <= timeline.getStartTime()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same insert, overwrite or skip flow as addEventList, on a timeline table, and the result is
	 * worked out the same way. The match key is all three columns, so an overwrite writes back the
	 * values it matched and the row's content stays the same.
	 */
	public boolean addTimelineList(List<TimelineItem> listObj, boolean isRemote, boolean replaceCatched) {
		
		boolean ret = false;
		
		if (null == listObj)
			return ret;
		
        SQLiteDatabase db = null;
        
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        }
        if (db == null)
            return ret;

        long id = 0;
        String tablename = timelineTable(isRemote);
        ContentValues values = new ContentValues();
        
    	for (TimelineItem timeline : listObj) {
    		
    		if (!isValidTimeline(timeline))
    			continue;
    		
    		values.clear();
    		
            values.put("MydlinkID", timeline.getMydlinkId() );    		
            values.put("StartTimeStamp", timeline.getStartTime() );    		         	            
            values.put("EndTimeStamp", timeline.getEndTime() );       		            
	            
			String where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(timeline.getMydlinkId()) + " AND StartTimeStamp = '" + timeline.getStartTime() + "' AND EndTimeStamp = '" + timeline.getEndTime() +"'";
            Cursor myCursor = null;   		
	        try {
	        	myCursor = db.query(tablename, timelineColumns, where, null, null, null, null);
				if (myCursor.getCount() <= 0) {
		            Logger.info("DatabaseCtrl", "addTimelineList", String.format("======Database== Insert === mydlinkid=%s  start=%d end=%d", timeline.getMydlinkId() , timeline.getStartTime(), timeline.getEndTime()));
					id = db.insert(tablename, null, values);
				} else if (replaceCatched) {
					id = -1;
		            Logger.info("DatabaseCtrl", "addTimelineList", String.format("======Database== Overwrite === mydlinkid=%s  start=%d end=%d", timeline.getMydlinkId() , timeline.getStartTime(), timeline.getEndTime()));
		            myCursor.moveToFirst();
					id = db.update(tablename, values, "_id = '" + myCursor.getInt(0)+"'", null);
				} else {
					id = -1;
				}
				myCursor.close();
			} catch (Exception e) {
			}
    	}
        db.close();
        if (-1 != id)
        	ret = true;
		
		return ret;
	}	
	
	/**
	 * Latest end time among the camera's local or remote segments, or 0 when there is none.
	 */
	public long getTimelineLastTime(String mydlinkid, boolean isRemote) {
		
		long timeMillis = 0;
		timeMillis = queryTimelineLastTime(mydlinkid, false, isRemote);  // descending , get new edge
        Logger.info("DatabaseCtrl", "getTimelineLastTime", String.format("======Database==getTimelineLastTime=== nLastTime=%d", timeMillis));
		return timeMillis;
	}
	
	/**
	 * Ascending sorts by start and returns the earliest start; descending sorts by end and returns
	 * the latest end. Example: segments 100–200 and 150–400 give 100 and 400.
	 */
	public long queryTimelineLastTime(String mydlinkid, boolean ascending, boolean isRemote) {
		
		long timeMillis = 0;
		
		if (mydlinkid == null || mydlinkid.length() == 0)
			return timeMillis;
		
        SQLiteDatabase db = null;
        
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        }
        if (db == null)
            return timeMillis;
        
        String tablename = timelineTable(isRemote);
        String sortOrder = ascending ? "StartTimeStamp ASC" : "EndTimeStamp DESC"; // for new edge
        String where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(mydlinkid);
        
        Logger.info("DatabaseCtrl", "getTimelineTime", String.format("======Database==getTimelineTime=== where=%s", where));
		Cursor myCursor = null;   		
        try {
        	myCursor = db.query(tablename, timelineColumns, where, null, null, null, sortOrder);
		} catch (Exception e) {
	        db.close();
			return timeMillis;
		}
        
		if (myCursor.getCount() > 0) {
			myCursor.moveToFirst();
			if (ascending) {
				timeMillis = myCursor.getLong(2);		// get start time
			} else {
				timeMillis = myCursor.getLong(3);      // get end time
			}
		}

        myCursor.close();
        Logger.info("DatabaseCtrl", "getTimelineTime", String.format("======Database==getTimelineTime=== nLastTime=%d", timeMillis));
		
		return timeMillis;
	}	
	
	/**
	 * Filters and orders segments by start time only. A segment that begins before lStartTime but
	 * runs into the range is left out: the range 1000–2000 skips a segment from 900 to 1100.
	 */
	public List<TimelineItem> getTimelineList(String mydlinkid, long lStartTime, long lEndTime, boolean isRemote) {
		
		List<TimelineItem> listObj = new ArrayList<TimelineItem>();
        SQLiteDatabase db = null;
        try {
        	db = dbHelper.getWritableDatabase();        
	        if (db == null || mydlinkid == null)
	            return listObj;
        } catch (Exception e) {
        	return listObj;
        }

        String tablename = timelineTable(isRemote);
        
		String where = "";
		if (mydlinkid.length() > 0)
			where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(mydlinkid);
		
        if (lStartTime != 0 && lStartTime == lEndTime) {
    		where += (mydlinkid.length() > 0 ? " AND " : "") + "StartTimeStamp = " + lStartTime;
        } else {
        	if (lStartTime != 0 || lEndTime != 0) {
        		where += (mydlinkid.length() > 0 ? " AND " : "") + "StartTimeStamp >= " + lStartTime;
        		where += " AND StartTimeStamp <= " + lEndTime; // for new to old
        	}
        }
    	
        Logger.info("DatabaseCtrl", "getTimelineList", String.format("======Database===== where=%s", where));
		Cursor myCursor = null;   		
        try {
        	myCursor = db.query(tablename, timelineColumns, where, null, null, null, "StartTimeStamp DESC"); // for new to old
		} catch (Exception e) {
	        db.close();	
			return listObj;
		}
        
		if (myCursor.getCount() > 0) {
			
			myCursor.moveToFirst();
			for( int i=0 ; i<myCursor.getCount() ; ++i )
			{	              
				TimelineItem timeline = new TimelineItem();
				// If a read here fails, the segment is still added with whatever fields were set.
				try {
					timeline.setMydlinkId(myCursor.getString(1));
					timeline.setStartTime(myCursor.getLong(2));
					timeline.setEndTime(myCursor.getLong(3));				
				} catch (Exception e) {}
				
	            Logger.info("DatabaseCtrl", "getTimelineList", String.format("======Database==getTimelineList=== mydlinkid=%s  starttime=%d  endtime=%d ", timeline.getMydlinkId(), timeline.getStartTime(), timeline.getEndTime() ));
				listObj.add(timeline);
				myCursor.moveToNext();
    		}
		}

        myCursor.close();
        db.close();
		return listObj;
	}		
	
	/**
	 * Deletes segments by camera and start time, using the exact-match or range rules of
	 * getTimelineList; two zero bounds remove all of the camera's segments.
	 */
	public boolean removeTimelineList(String mydlinkid, long lStartTime, long lEndTime, boolean isRemote) {
		
		boolean ret = false;
		
        SQLiteDatabase db = null;
        
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        	return ret;
        }
        if (db == null || mydlinkid == null || mydlinkid.length() == 0)
            return ret;

        String tablename = timelineTable(isRemote);
        
		String where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(mydlinkid);
		
        if (lStartTime != 0 && lStartTime == lEndTime) {
    		where += " AND StartTimeStamp = " + lStartTime;
        } else {
        	if (lStartTime != 0 || lEndTime != 0) {
        		where += " AND StartTimeStamp >= " + lStartTime;
        		where += " AND StartTimeStamp <= " + lEndTime;
        	}
        }    	

        Logger.info("DatabaseCtrl", "removeTimelineList", String.format("======Database=== removeTimelineList == where=%s", where));

        int result = 0;
        try {
        	result = db.delete(tablename, where, null);
		} catch (Exception e) {
	        db.close();
			return ret;
		}
        
        db.close();
        if (result != -1)
        	ret = true;
		return ret;
	}	
	
	/**
	 * Deletes segments whose start is at least nLastdays old, using the same cutoff formula as
	 * removeOldEventList; no files are touched.
	 */
	public boolean removeOldTimelineList(String mydlinkid, int nLastdays, boolean isRemote) {
		
		boolean ret = false;
		
        SQLiteDatabase db = null;
        
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        	return ret;
        }
        if (db == null || mydlinkid == null || mydlinkid.length() == 0 || nLastdays == 0)
            return ret;

        String tablename = timelineTable(isRemote);
        
		String where = "MydlinkID = " + DatabaseUtils.sqlEscapeString(mydlinkid);
    	where += " AND StartTimeStamp <= " + (System.currentTimeMillis() - nLastdays * 24L*60*60*1000 );

        Logger.info("DatabaseCtrl", "removeOldTimelineList", String.format("======Database=== removeOldTimelineList == where=%s", where));

        int result = 0;
        try {
        	result = db.delete(tablename, where, null);
		} catch (Exception e) {
	        db.close();
			return ret;
		}
        
        db.close();
        if (result != -1)
        	ret = true;
		return ret;
	}	
	
	/**
	 * true gives TimelineInfo and false gives LocalTimelineInfo.
	 */
	public String timelineTable(boolean isRemote) {
		String tablename = "LocalTimelineInfo";
		if (isRemote) 
			tablename = "TimelineInfo";
		
		return tablename;
	}	
}
