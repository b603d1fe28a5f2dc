/*
 * Turns the camera's CRLF-separated "name=value" replies into folder lists, recording file lists,
 * live video settings and time-lapse settings. Each public parser reads its keys through
 * getDataInKey and returns null when data or any required key is missing. The list parsers split
 * the "items" value on ':' into entries and each entry on '|', and keep only entries with exactly
 * four fields. Both list parsers store total_page in _totalPages, so getTotalPages reports the
 * result of the most recent list parse. File names are also decoded into a 12-hour clock string
 * and an event-type bit mask.
 */
package com.drarano.mydlinkbaby.model;

import com.drarano.mydlinkbaby.playback.DataParser;
import com.drarano.mydlinkbaby.playback.UniDataParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class DCS8xxL_DataParser extends DataParser{

    /**
     * Bit flags that getTypeByName combines into one mask. TYPE_OTHERS (0) means no event letter
     * matched, and TYPE_ALL is 1|2|4|8 = 15.
     */
    public static final int TYPE_OTHERS = 0;
    public static final int TYPE_MOTION = 1 << 0;
    public static final int TYPE_SOUND = 1 << 1;
    public static final int TYPE_COLD = 1 << 2;
    public static final int TYPE_HOT = 1 << 3;
    public static final int TYPE_ALL = TYPE_MOTION | TYPE_SOUND | TYPE_COLD | TYPE_HOT;
    /**
     * Holds the last total_page value read by getFolderList or getVideoFileList, and stays 0 until
     * one of them reaches that key.
     */
    private int _totalPages = 0;

    /**
     * Returns the value from the first CRLF-separated line whose lowercased name contains key, or
     * null if no line matches. Because this is a substring match, key must be lowercase, and a
     * shorter key can hit a longer name that comes first. A line is skipped when only '='
     * follows its name, as in "a=", and "a=b=c" gives "b=c".
     */
    private String getDataInKey(String data,String key){
        String idStr = null;
        try {
            // Lines must end with CRLF, because a bare LF leaves the whole reply as a single line
            // that only the first key can match.
            String[] headers = new String(data.getBytes(),"utf-8").split("\r\n");
            if(headers.length > 0){
                for (String header : headers) {
                    String[] headerComp = header.split("=");
                    if (headerComp.length >= 2) {
                        String compStr = headerComp[0].toLowerCase(Locale.US);
                        if (compStr.contains(key)) {
                            idStr = header.substring(headerComp[0].length() + 1);
                            break;
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return idStr;
    }

    @Override
    public ArrayList<UniDataParser.VideoFolderListData> getFolderList(String data) {
        if(data == null) return null;

        ArrayList<UniDataParser.VideoFolderListData> folders = null;

        String ttlPages = getDataInKey(data,"total_page");
        if(ttlPages == null) return null;

        // Integer.valueOf throws NumberFormatException on a value that is not a decimal integer,
        // and nothing here catches it. The field is set before "items" is checked, so it can
        // change even when this call returns null.
        _totalPages = Integer.valueOf(ttlPages);

        String itemString = getDataInKey(data,"items");
        if(itemString == null) return null;

        // Example: "a|x|y|3:b|x|y|5" gives two entries, which become path "a" with amount "3" and
        // path "b" with amount "5". Fields 1 and 2 are ignored.
        String[] itemsArray = itemString.split(":");
        if(itemsArray.length <= 0) return null;

        folders = new ArrayList<>();

        for (String s : itemsArray) {
            // split drops trailing empty fields, so an entry like "a|x|y|" has only three parts
            // and is skipped.
            String[] itemComp = s.split("\\|");
            if (itemComp.length == 4) {
                String pathName = itemComp[0];
                String fileAmount = itemComp[3];

                UniDataParser.VideoFolderListData sfData = new UniDataParser.VideoFolderListData();
                sfData.pathName = pathName;
                sfData.fileAmount = fileAmount;

                folders.add(sfData);
            }
        }
        return folders;
    }

    /**
     * Reads the first four characters of the second '_' token as hour and minute. Example
     * "x_143005_m": hour 14 becomes 2, PM, giving "02:30 PM". Hour 12 stays "12 PM" and hour 0
     * gives "00 AM". If there is no six-character second token, the name is returned unchanged.
     * Non-digits throw NumberFormatException.
     */
    private String getTimeFormatByName(String name){
        String time = name;
        String[] token = name.split("_");
        if(token.length >= 2){
            if(token[1].length() == 6){
                boolean isAM = true;
                int hour = Integer.valueOf(token[1].substring(0,2));
                int minute = Integer.valueOf(token[1].substring(2,4));
                if(hour >= 12){
                    if(hour > 12){
                        hour = hour - 12;
                    }
                    isAM = false;
                }
                if(isAM){
                    time = String.format(Locale.US,"%02d:%02d AM",hour,minute);
                }else{
                    time = String.format(Locale.US,"%02d:%02d PM",hour,minute);
                }
            }
        }
        return time;
    }

    /**
     * Only a name with exactly three '_' tokens gets flags. Letters in the third token can appear
     * in any order, so "x_143005_ms" gives 1|2 = 3.
     */
    private int getTypeByName(String name){
        String[] token = name.split("_");
        int type = TYPE_OTHERS;
        if(token.length == 3){
            if(token[2].contains("m"))
                type |= TYPE_MOTION;
            if(token[2].contains("s"))
                type |= TYPE_SOUND;
            if(token[2].contains("c"))
                type |= TYPE_COLD;
            if(token[2].contains("h"))
                type |= TYPE_HOT;
        }
        return type;
    }

    /**
     * Each isXxxType tests one bit of a mask from getTypeByName, so several can be true for the
     * same file.
     */
    public static boolean isMotionType(int type){
        return (type & TYPE_MOTION) != 0;
    }

    public static boolean isSoundType(int type){
        return (type & TYPE_SOUND) != 0;
    }

    public static boolean isColdType(int type){
        return (type & TYPE_COLD) != 0;
    }

    public static boolean isHotType(int type){
        return (type & TYPE_HOT) != 0;
    }

    @Override
    public ArrayList<UniDataParser.VideoFileListData> getVideoFileList(String data) {
        if(data == null) return null;

        ArrayList<UniDataParser.VideoFileListData> files = null;

        // The same path value is copied into every file entry of this reply.
        String filePath = getDataInKey(data,"path");
        if(filePath == null) return null;

        String ttlPages = getDataInKey(data,"total_page");
        if(ttlPages == null) return null;

        _totalPages = Integer.valueOf(ttlPages);

        String itemString = getDataInKey(data,"items");
        if(itemString == null) return null;

        String[] itemsArray = itemString.split(":");
        if(itemsArray.length <= 0) return null;

        files = new ArrayList<>();

        for (String item : itemsArray) {
            String[] itemComp = item.split("\\|");
            if (itemComp.length == 4) {
                String fileName = itemComp[0];
                String fileSize = itemComp[3];
                // The name needs exactly one dot. "clip.mp4" gives name "clip" and extension
                // "MP4", while "a.b.mp4" is dropped.
                String[] checkSubName = fileName.split("\\.");
                if(checkSubName.length == 2){
                    String name = checkSubName[0];
                    String subName = checkSubName[1].toUpperCase(Locale.US);
                    String time = getTimeFormatByName(checkSubName[0]);
                    int type = getTypeByName(checkSubName[0]);
                    // for mp4 file
                    if (subName.contains("MP4")) {
                        UniDataParser.VideoFileListData vfData = new UniDataParser.VideoFileListData();
                        vfData.filePath = filePath;
                        vfData.fileName = name;
                        vfData.fileSize = fileSize;
                        vfData.time = time;
                        vfData.type = type;
                        files.add(vfData);
                    }else if(subName.contains("MOV")){
                        UniDataParser.VideoFileListData vfData = new UniDataParser.VideoFileListData();
                        vfData.filePath = filePath;
                        vfData.fileName = name;
                        vfData.fileSize = fileSize;
                        vfData.time = time;
                        vfData.type = type;
                        files.add(vfData);
                    }
                }
            }
        }
        return files;
    }

    @Override
    public ArrayList<UniDataParser.LiveVideoSetting> getLiveVideoSettings(String data) {
        if(data == null) return null;

        ArrayList<UniDataParser.LiveVideoSetting> settings = null;

        String resolution = getDataInKey(data,"resolution");
        if(resolution == null) return null;

        String bitrate = getDataInKey(data,"bitrate");
        if(bitrate == null) return null;

        String framerate = getDataInKey(data,"framerate");
        if(framerate == null) return null;

        // All three keys must be present, and the result always holds exactly one setting.
        settings = new ArrayList<>();
        UniDataParser.LiveVideoSetting videoSetting = new UniDataParser.LiveVideoSetting();
        videoSetting.resolution = resolution;
        videoSetting.frameRate = framerate;
        videoSetting.bitrate = bitrate;
        settings.add(videoSetting);

        return settings;
    }

    @Override
    public ArrayList<UniDataParser.TimeLapseRecordSetting> getTimeLapseRecordSettings(String data) {
        if(data == null) return null;

        ArrayList<UniDataParser.TimeLapseRecordSetting> settings = null;

        String frameInterval = getDataInKey(data,"record_interval");
        if(frameInterval == null) return null;

        String playbackRate = getDataInKey(data,"playback_interval");
        if(playbackRate == null) return null;

        String enable = getDataInKey(data,"enable");
        if(enable == null) return null;

        settings = new ArrayList<>();
        UniDataParser.TimeLapseRecordSetting tlSetting = new UniDataParser.TimeLapseRecordSetting();
        tlSetting.frameInterval = frameInterval;
        tlSetting.playbackRate = playbackRate;
        // Only a value of 1 turns time-lapse on. Any other integer turns it off, and text that is
        // not an integer throws NumberFormatException.
        if(Integer.valueOf(enable) == 1)
            tlSetting.enable = true;
        else
            tlSetting.enable = false;

        settings.add(tlSetting);

        return settings;
    }

    @Override
    public int getTotalPages() {
        return _totalPages;
    }
}
