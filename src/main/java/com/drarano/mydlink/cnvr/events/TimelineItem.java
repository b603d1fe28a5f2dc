/*
 * Holds one recorded segment of a camera: its id, which defaults to an empty string, and its start
 * and end times. Each time setter also refreshes a decimal text copy, so after a setter call the
 * text matches the value.
 */
package com.drarano.mydlink.cnvr.events;

public class TimelineItem {
	
	String mydlinkId = "";

	String startTimeText = "";
	String endTimeText = "";	
	
	long startTime = 0;
	long endTime = 0;	

	public String getMydlinkId() {
		return mydlinkId;
	}

	public void setMydlinkId(String mydlinkId) {
		this.mydlinkId = mydlinkId;
	}	    
	public void setStartTime(long lTime) {
		startTime = lTime;
		try{
			startTimeText = String.valueOf(startTime);
		} catch( Exception ex){
	    }    
	}

	public long getStartTime() {
		return startTime;
	}
	public void setEndTime(long lTime) 
	
	{
		endTime = lTime;
		try{
			endTimeText = String.valueOf(endTime);
		} catch( Exception ex){
	    }    
	}
	public long getEndTime() {
		return endTime;
	}


	
}
