/*
 * Keeps one shared NvrController session and turns its numbered events into camera-list state and
 * callbacks for the UI. connect must come first, since it stores the host and port, creates the
 * StateListener and fetches the controller that every other method uses. The listener walks a
 * sequence: event 1 stores the camera list and resumes the session, and event 3 starts probing
 * cameras one at a time. Each event 5 records one camera's online state and probes the next, and
 * after the last camera the callback gets 1. The online cameras gathered in selectedCameras back
 * the wrap-around next and previous navigation.
 */
package com.drarano.mydlink.nvr.cache;

import com.drarano.framework.nusp.CameraInfo;
import com.drarano.framework.nusp.NvrController;
import com.drarano.framework.nusp.NvrController.NusFileHeader;
import com.drarano.framework.nusp.NvrListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides consumers a simpler access to {@link NvrController}
 */
public class NvrCameraManager {
    private static NvrCameraManager instance;
    private NvrController streamer;
    private StateListener stateListener;
    private NvrListener callback;
    private CameraInfo currentCamera;
    private List<CameraInfo> cameras;
    /**
     * Holds the online cameras found in the current probe round, in reporting order; it is cleared
     * when event 3 starts a new round.
     */
    private List<CameraInfo> selectedCameras = new ArrayList<CameraInfo>();
    private String hostName = "";
    private String port = "";
    /**
     * Position of the next camera to probe; reset to 0 once a round has covered the whole list.
     */
    private int index = 0;

    public static NvrCameraManager getInstance() {
        if (instance == null)
            instance = new NvrCameraManager();
        return instance;
    }

    /**
     * Connect to the device
     */
    public void connect(String userName, String password, String host, String port, NvrListener callback) {
        // Every connect creates a new StateListener; reconnect reuses whichever one was created
        // last.
        this.stateListener = new StateListener();
        this.callback = callback;
        this.hostName = host; this.port = port;
        streamer = NvrController.getInstance();
        streamer.connect(userName, password, host, port, stateListener);
    }

    /**
     * Uses the host, port and listener stored by the last connect, so connect must have run first;
     * login is sent right after the new connect.
     */
    public void reconnect(String userName, String password, NvrListener callback) {
        this.callback = callback;
        streamer.connect(userName, password, hostName, port, stateListener);
        streamer.login();
    }

    public void setCallback(NvrListener callback) {
        this.callback = callback;
    }

    /**
     * Start connect to device
     */
    public void startStreaming() {
        streamer.login();
    }

    public void pause() {
        streamer.play();
    }

    public void playCurrent() {
        streamer.selectDevice(currentCamera);
    }

    public void playUrl(String url) {
        streamer.switchChannel(url);
    }

    public void stop() {
        streamer.pause();
    }

    public InputStream getInputStream() {
        return streamer.getInputStream();
    }

    public OutputStream getOutputStream() {
        return streamer.getOutputStream();
    }

    public List<CameraInfo> getCameraList () {
        // Returns the field itself, so callers share and can modify the same objects; it is null
        // until the controller reports event 1.
        return cameras;
    }

    public CameraInfo getCurrentCamera() {
        return currentCamera;
    }

    /**
     * Example: with selectedCameras ids 3, 5, 7 and current id 7, the match is last and wraps to
     * id 3. Returns null when the current id is not in the list, and currentCamera must be
     * non-null. The loop does not stop at a match, so with duplicate ids the last one decides.
     */
    public CameraInfo getNextCamera() {
        CameraInfo result = null;
        for (int i = 0; i < selectedCameras.size(); i++) {
            if (selectedCameras.get(i).getCameraId().equals(currentCamera.getCameraId())) {
                if (i == (selectedCameras.size() - 1))
                    result = selectedCameras.get(0);
                else
                    result = selectedCameras.get(i + 1);
            }
        }
        return result;
    }

    /**
     * With ids 3, 5, 7 and current id 3, the match at index 0 wraps to id 7. Otherwise the camera
     * before the match is returned, with the same null and duplicate rules as getNextCamera.
     */
    public CameraInfo getPreviousCamera() {
        CameraInfo result = null;
        for (int i = 0; i < selectedCameras.size(); i++) {
            if (selectedCameras.get(i).getCameraId().equals(currentCamera.getCameraId())) {
                if (i == 0)
                    result = selectedCameras.get(selectedCameras.size() - 1);
                else
                    result = selectedCameras.get(i - 1);
            }
        }
        return result;
    }

    public void setCurrentCamera(CameraInfo info) {
        this.currentCamera = info;
    }

    private class StateListener implements NvrListener {
        @Override
        public void onEvent(int message, Object obj) {
            // callback is not null-checked, so it must be set before events arrive; event 2 is
            // passed on as 500.
            if (message == 2)
                callback.onEvent(500, null);
            else if (message == 1) {
                // Replaces the list with the controller's current one before resuming the session.
                cameras = streamer.getCameras();
                streamer.resumeSession();
            } else if (message == 3) {
                // A round starts at index, not at 0, since index is reset only when a round
                // completes. An empty list reports 2 to the callback instead.
                if (cameras.size() > 0) {
                    selectedCameras.clear();
                    streamer.connectDevice(cameras.get(index));
                } else {
                    callback.onEvent(2, null);
                }
            } else if (message == 4)
                callback.onEvent(2, null);
            else if (message == 5) {
                // index advances even when obj is not a CameraInfo, so every event 5 moves the
                // round on by one camera.
                index += 1;
                // Copy the online state of the reported device
                if (CameraInfo.class.isInstance(obj)) {
                    CameraInfo tempDevice = (CameraInfo) obj;
                    for (CameraInfo device : cameras) {
                        if (tempDevice.getCameraId().equals(device.getCameraId())) {
                            device.setOnline(tempDevice.isOnline());
                            if (tempDevice.isOnline())
                                selectedCameras.add(tempDevice);
                        }
                    }
                }
                // Report back once all devices have been checked
                if (index >= cameras.size()) {
                    index = 0;
                    callback.onEvent(1, null);
                } else {
                    // Continue with the next device
                    streamer.connectDevice(cameras.get(index));
                }
            } else if (message == 6) {
                if (NusFileHeader.class.isInstance(obj)) {
                    NusFileHeader header = (NusFileHeader) obj;
                    // Two specific tag values set the selected device's port to 8 or 9; any other
                    // tag leaves the port as it was.
                    switch (header.readTag()) {
                        case 875967048:
                            streamer.getSelectedDevice().setPort(8);
                            break;
                        case 1246582094:
                            streamer.getSelectedDevice().setPort(9);
                            break;
                    }
                    // The header's width and height are stored as decimal strings in the serial
                    // and MAC address fields before setupStream; event 8 then requests the stream.
                    streamer.getSelectedDevice().setSerial(String.valueOf(header.readWidth()));
                    streamer.getSelectedDevice().setMacAddress(String.valueOf(header.readHeight()));
                    streamer.setupStream();
                }
            } else if (message == 7) {
                // Events 4, 7 and 9 all reach the callback as 2, and event 10 is passed on as 100.
                callback.onEvent(2, null);
            } else if (message == 8) {
                streamer.requestStream();
            } else if (message == 9) {
                callback.onEvent(2, null);
            } else if (message == 10) {
                callback.onEvent(100, null);
            }
        }
    }

}
