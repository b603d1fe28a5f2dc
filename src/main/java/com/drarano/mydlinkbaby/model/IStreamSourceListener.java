/*
 * Receives what a stream source delivers: video bytes with their header, audio bytes with a length
 * and header, ready Bitmap frames, camera status, and media play request status tagged by session,
 * file and path.
 */
package com.drarano.mydlinkbaby.model;

import android.graphics.Bitmap;

import com.drarano.mydlinkbaby.source.ACS_AudioHeader;
import com.drarano.mydlinkbaby.source.ACS_VideoHeader;
import com.drarano.mydlinkbaby.source.NIPCA_CameraStatus;
import com.drarano.mydlinkbaby.source.NIPCA_Client;

public interface IStreamSourceListener {
    void onReceiveVideoData(byte[] buff, ACS_VideoHeader videoHeader, NIPCA_Client.MediaType mediaType);

    void onReceiveFrame(Bitmap bitmap);

    void onReceiveAudioData(byte[] buff, int len, ACS_AudioHeader ah, NIPCA_Client.MediaType mediaType);

    void onReceiveCameraStatus(NIPCA_CameraStatus status);

    void mediaPlayRequestStatus(int cmdSession, String fileName, String pathName, NIPCA_Client.MediaPlayStatus mediaPlayStatus);
}
