/*
 * Receives the events a connector reports: live and playback start or failure, timecodes,
 * recording mode, playback control steps, talk-back audio state and music playback. It is
 * registered through DeviceConnector.setConnectorListener.
 */
package com.drarano.mydlinkbaby.model;

public interface IConnectorStatusListener {
    void onLiveStartPlay();
    void onPlaybackStartPlay(String fileUrl,String fileName);

    void onTimeCode(long gmtTime);

    void onRecordOff();
    void onRecMotion();
    void onRecSchedule();
    void onRecAlways();

    void onPlaybackPlay();
    void onPlaybackPause();

    void onPlaybackStepPrev(long timeCodeMs);
    void onPlaybackStepNext(long timeCodeMs);
    void onPlaybackGotoTime(long timeCodeMs);

    void onLiveStartPlayFail(DeviceConnector.DeviceConnectorError error);
    void onPlaybackStartPlayFail(DeviceConnector.DeviceConnectorError error);
    void onPlaybackStop();

    void onAudioOutStart();
    void onAudioOutFail();

    void onPlayMusicStart();
    void onPlayMusicStop();
}
