/*
 * Holds one camera recording configuration: an enable flag, a start and end time kept as hour and
 * minute strings, a seven-slot day mask, and string or boolean trigger flags for motion, sound,
 * continuous and schedule recording. RecordInfoParser creates and fills an instance while reading
 * XML. toQueryString turns only the trigger flags and the enable flag into a query string, and
 * equals and hashCode cover every field.
 */
package com.drarano.framework.camera;

import java.util.Arrays;

public class RecordInfo {
	private boolean recordEnable = false;
	private String startHour = "00";
	private String startMinute = "00";
	private String endHour = "23";
	private String endMinute = "59";
	/**
	 * One byte per day index 0 to 6; enableDay only ever writes 1, so a slot stays 0 until its day
	 * is enabled.
	 */
	private byte[] days = new byte[7];
	
	private String byMotion = "0";
	private String bySound = "0";
	private String continuous = "0";
	/**
	 * 时间段录像，此处为对应 <schedule>
	 */
	private boolean schedule = false;
	
	public String getByMotion() {
		return byMotion;
	}
	public void setByMotion(String byMotion) {
		this.byMotion = byMotion;
	}
	public String getBySound() {
		return bySound;
	}
	public void setBySound(String bySound) {
		this.bySound = bySound;
	}
	public String getContinuous() {
		return continuous;
	}
	public void setContinuous(String continuous) {
		this.continuous = continuous;
	}
	public boolean isSchedule() {
		return schedule;
	}
	public void setSchedule(boolean schedule) {
		this.schedule = schedule;
	}
	public void setRecordEnable(boolean enable)
	{
		this.recordEnable = enable;
	}
	
	public boolean isRecordEnable()
	{
		return this.recordEnable;
	}
	
	/**
	 * Only the exact strings "0" through "6" mark a day; anything else, including null, is
	 * ignored, and no call clears a day already set.
	 */
	public void enableDay(String day)
	{
		if("0".equals(day))
		{
			this.days[0] = 1;
		}
		else if("1".equals(day))
		{
			this.days[1] = 1;
		}
		else if("2".equals(day))
		{
			this.days[2] = 1;
		}
		else if("3".equals(day))
		{
			this.days[3] = 1;
		}
		else if("4".equals(day))
		{
			this.days[4] = 1;
		}
		else if("5".equals(day))
		{
			this.days[5] = 1;
		}
		else if("6".equals(day))
		{
			this.days[6] = 1;
		}
	}
	
	/**
	 * Days and times are left out. With the defaults the result is
	 * "byMotion=0&bySound=0&continuous=0&schedule=0&recordEnable=0"; a null byMotion or bySound
	 * drops that pair, while continuous is always written.
	 */
	public String toQueryString() {
		StringBuffer sb = new StringBuffer();
		try{
		 if(byMotion != null)
		 {
			 sb.append("byMotion");
			 sb.append("=");
			 sb.append(byMotion);
			 sb.append("&");
		 }
		 if (bySound != null) {
			 sb.append("bySound");
			 sb.append("=");
			 sb.append(bySound);
			 sb.append("&");
		 }
		 
		 sb.append("continuous");
		 sb.append("=");
		 sb.append(continuous);
		 sb.append("&");

		 sb.append("schedule");
		 sb.append("=");
		 sb.append(schedule ? "1":"0");
		 sb.append("&");
		 
		 sb.append("recordEnable");
		 sb.append("=");
		 sb.append(recordEnable ? "1":"0");
		 
		}catch (Exception ex) {
			// On any exception the partial text is discarded and an empty string is returned.
			sb = new StringBuffer();
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the internal array itself, so writes through it change this object and its equals
	 * and hashCode results.
	 */
	public byte[] getDays()
	{
		return this.days;
	}
	
	public void setStartHour(String hour)
	{
		this.startHour = hour;
	}
	
	public String getStartHour()
	{
		return startHour;
	}
	
	public void setEndHour(String hour)
	{
		this.endHour = hour;
	}
	
	public String getEndHour()
	{
		return endHour;
	}
	
	public void setStartMinute(String minute)
	{
		this.startMinute = minute;
	}
	
	public String getStartMinute()
	{
		return startMinute;
	}
	
	public void setEndMinute(String minute)
	{
		this.endMinute = minute;
	}
	
	public String getEndMinute()
	{
		return endMinute;
	}
	
	/**
	 * The string fields of this object must be non-null, since each is compared with equals from
	 * this side; days is compared by content.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RecordInfo)) {
			return false;
		}
		RecordInfo newInfo =  (RecordInfo)o;
		return (this.recordEnable == newInfo.isRecordEnable() && Arrays.equals(this.days,newInfo.getDays())
				&& this.startHour.equals(newInfo.getStartHour()) && this.endHour.equals(newInfo.getEndHour())
				&& this.startMinute.equals(newInfo.getStartMinute()) && this.endMinute.equals(newInfo.getEndMinute())
				&& this.byMotion.equals(newInfo.getByMotion()) && this.bySound.equals(newInfo.getBySound())
				&& this.continuous.equals(newInfo.getContinuous()) && this.schedule == newInfo.isSchedule());
	}

	/**
	 * days is hashed by content so the result agrees with the Arrays.equals check in equals.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { recordEnable, Arrays.hashCode(days), startHour, endHour,
				startMinute, endMinute, byMotion, bySound, continuous, schedule });
	}
}
