/*
 * Chooses one parser from the device model name when constructed and passes every parse request on
 * to it. For models that are not baby cams, each list getter returns null and getTotalPages
 * returns 0, so callers must allow for both. The nested static classes are plain public-field
 * holders for the parsed folder, file and setting records.
 */
package com.drarano.mydlinkbaby.playback;

import com.drarano.mydlinkbaby.model.DCS8xxL_DataParser;
import com.drarano.mydlinkbaby.model.DeviceConnector;

import java.util.ArrayList;

public class UniDataParser
{

    /**
     * Stays null for unsupported models. Every getter checks for this before delegating.
     */
    private DCS8xxL_DataParser _parser = null;

    public UniDataParser(String modelName)
    {
        _parser = CreateDataParserWithModelName(modelName);
    }

    /**
     * DCS8xxL_DataParser is the only parser available, chosen whenever isBabyCamModel accepts the
     * name.
     */
    private DCS8xxL_DataParser CreateDataParserWithModelName(String modelName)
    {
        if (DeviceConnector.isBabyCamModel(modelName))
            return new DCS8xxL_DataParser();
        return null;
    }

    public ArrayList<VideoFolderListData> getFolderList(String data)
    {
        return _parser == null ? null : _parser.getFolderList(data);
    }

    public ArrayList<VideoFileListData> getVideoFileList(String data)
    {
        return _parser == null ? null : _parser.getVideoFileList(data);
    }

    public ArrayList<LiveVideoSetting> getLiveVideoSettings(String data)
    {
        return _parser == null ? null : _parser.getLiveVideoSettings(data);
    }

    public ArrayList<TimeLapseRecordSetting> getTimeLapseRecordSettings(String data)
    {
        return _parser == null ? null : _parser.getTimeLapseRecordSettings(data);
    }

    /**
     * Called after getVideoFileList to learn how many pages the paged file list has.
     */
    public int getTotalPages()
    {
        return _parser == null ? 0 : _parser.getTotalPages();
    }

    public static class VideoFolderListData
    {
        public String pathName;
        public String fileAmount;
    }

    /**
     * The activity reads the hour from the third segment of filePath, and it builds download URLs
     * from filePath and fileName.
     */
    public static class VideoFileListData
    {
        public String time;
        public String fileName;
        public String fileSize;
        public int type;
        public String filePath;
    }

    public static class LiveVideoSetting
    {
        public String resolution;
        public String bitrate;
        public String frameRate;
    }

    public static class TimeLapseRecordSetting
    {
        public boolean enable;
        public String frameInterval;
        public String playbackRate;
    }

}
