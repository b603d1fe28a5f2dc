/*
 * Declares the parsing contract for playback: turning raw response strings into folder,
 * video-file, live-video and time-lapse setting lists, and reporting a total page count.
 */
package com.drarano.mydlinkbaby.playback;

import java.util.ArrayList;

public abstract class DataParser {
	
	public abstract ArrayList<UniDataParser.VideoFolderListData> getFolderList(String data);
	public abstract ArrayList<UniDataParser.VideoFileListData> getVideoFileList(String data);
	public abstract int getTotalPages();
	
	public abstract ArrayList<UniDataParser.LiveVideoSetting> getLiveVideoSettings(String data);
	public abstract ArrayList<UniDataParser.TimeLapseRecordSetting> getTimeLapseRecordSettings(String data);
}
