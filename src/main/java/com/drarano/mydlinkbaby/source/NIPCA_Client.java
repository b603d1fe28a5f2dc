/*
 * Groups enums shared by the camera clients: recording modes, HTTP client error kinds, media-play
 * outcome codes passed to listeners, and media stream types.
 */
package com.drarano.mydlinkbaby.source;

public class NIPCA_Client
{
    public enum DeviceRecordingMode
    {
        RM_Off, RM_Always, RM_Schedule, RM_Motion

    };

    public enum HttpClientError
    {
        EOORO_AUTH, ERROR_TIMEOUT, ERROR_NETWORKLOSS, ERROR_UNKNOWN

    };
    public enum MediaPlayStatus {
        Status_Unknow, Status_Live_Success_And_Start,  Status_Live_Start_Failed_By_Connection_Error, Status_Live_Get_ID_Failed, Status_Audio_Out_Success_And_Start, Status_Audio_Out_Failed_By_Connection_Error, status_Live_Others
    }
    public enum MediaType
    {
        _VIDEO_H264, _VIDEO_Mjpeg, _AUDIO_AAC, _AUDIO_PCM
    }

}
