package com.drarano.mydlink.recording.trimmode;

import android.graphics.Bitmap;

/**
 * One saved cloud clip as My clips lists it and the clip player shows it. MyClipFragment fills it
 * from the server's ClipInfo; the thumbnail arrives later from the clip's url.
 */
public class ClipItem {
	public String clipId = "";
	public String name = "";
	public String fileName = "";
	/** Where the clip is played, downloaded and its thumbnail taken from. */
	public String url = "";
	public int durationSeconds = 0;
	public String durationText = "";
	public long createdTime = 0;
	public long clipSize = 0;
	public boolean available = false;
	/** The saved range, set only when the server gives exactly its start and end; a retry saves it again. */
	public long startTime = 0;
	public long endTime = 0;
	/** The first and second range entries, whatever their number. */
	public long rangeStart = 0;
	public long rangeEnd = 0;
	/** 1 ready to play, 0 still being made, -1 failed. */
	public int clipStatus = 0;
	public boolean isNew = false;
	public Bitmap thumbnail;
}
