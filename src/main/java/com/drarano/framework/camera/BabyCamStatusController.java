/*
 * Holds a long-lived HTTP stream open to the camera's notification endpoint and passes each event
 * line, parsed into a key-value map, to one listener. connect runs detectStatus on a background
 * thread. detectStatus blocks reading lines until the stream ends or stop clears the continue
 * flag, and reports null to the listener when the stream can't open or ends. A failed connect
 * retries once per call while the shared failure count is below ten.
 */
package com.drarano.framework.camera;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BabyCamStatusController extends HttpCommandClient {
    private int failureCount = 0;
    private StatusListener listener;
    /**
     * Volatile because stop runs on another thread than the read loop; the loop sees the change
     * only after its current readLine returns.
     */
    private volatile boolean isContinue = true;
    private static BabyCamStatusController instance = null;

    public static BabyCamStatusController getInstance() {
        if (null == instance) {
            instance = new BabyCamStatusController();
        }

        return instance;
    }

    public interface StatusListener {
        void onStatus(Map<String, String> statusMap);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }


    private BabyCamStatusController() {
        LOG_TAG = "BabyCamStatusController";
    }

    public void stop() {
        isContinue = false;
    }

    public void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    detectStatus();
                } catch (Exception e) {
                    listener.onStatus(null);
                    e.printStackTrace();
                    logError("connect", e);
                    // The count only grows, so once ten failures have added up over the object's
                    // lifetime, connect stops retrying.
                    failureCount++;
                    if (failureCount < 10) {
                        try {
                            //获取失败时再尝试获取一次
                            detectStatus();

                            sleep(3000);
                        } catch (Exception ex) {
                            listener.onStatus(null);
                            ex.printStackTrace();
                            logError("connect_retry", ex);
                            failureCount++;
                        }
                    }
                }
            }
        }.start();
    }

    public void detectStatus() {
        InputStream is = null;
        try {
            is = openStream("/config/notify_stream.cgi");
            if (null != is) {
                // Reset each time the stream opens, so a stop call made before the stream opens
                // does not end the loop.
                isContinue = true;
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                List<String> dataList = new ArrayList<String>();
                while (isContinue) {
                    // Each line is one message; only lines containing md1, audio_detected, td, tpC
                    // or tpF are passed on, and the rest are skipped.
                    String data = reader.readLine();
                    if (null == data) {
                        listener.onStatus(null);
                        break;
                    }
                    //当获取流中获取到的消息不属于事件话题的消息时 跳过
                    if (!data.contains("md1") && !data.contains("audio_detected") && !data.contains("td")
                            && !data.contains("tpC") && !data.contains("tpF")) continue;

                    if (null != listener) {
                        dataList.add(data);
                        // The list holds only the current line, so each event is parsed and
                        // delivered on its own.
                        listener.onStatus(parseKeyValues(dataList));
                    }

                    //每次有数据更新时，清除列表，避免重复数据
                    dataList.clear();
                }
            } else {
                listener.onStatus(null);
            }
        } catch (Exception e) {
            logError("getStatusDetection", e);
            // Rethrown so that connect's handler counts the failure and retries.
            throw new RuntimeException(e);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (Exception e) {
                    logError("getStatusDetection", e);
                }
            }
        }
    }

}
