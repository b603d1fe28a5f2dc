/*
 * Shows a camera's brightness on a slider with min and max icons, and sends a new value when the
 * user lets go of the slider. bind inflates the layout and wires the listener, then loadConfig
 * takes the device, config and API from the AppState and calls fetchBrightness, which either uses
 * cached values or asks the camera. API callbacks pass their results as MessageType objects to
 * PanelHandler, which calls showBrightness or re-enables the slider. Between a request and its
 * reply, the spinner shows and the slider is disabled; release and cancelMessages drop pending
 * messages.
 */
package com.drarano.mydlink.fragment.view;


import com.drarano.mydlinkbaby.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.SystemToolsController;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;

import java.lang.ref.WeakReference;
import java.util.Map;

public class BrightessPanel extends FrameLayout {

    private static String TAG = BrightessPanel.class.getSimpleName();

    private ProgressBar brightnessSpinner;
    private SeekBar brightnessSeekBar;
    private ImageView minIcon;
    private ImageView maxIcon;

    private AppState device;
    private ViewState camera;
    private CommandFacade brightnessApi;
    private CameraConfig brightnessConfig;
    private ConnectionConfig.Protocol listener;
    /**
     * Created in the field initializer with the no-argument Handler constructor, so it handles
     * messages on the thread that built the panel.
     */
    private final PanelHandler handler = new PanelHandler(this);
    private Context context;

    public BrightessPanel(Context context) {
        super(context);
        this.context = context;
    }

    public BrightessPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Must run before the panel is used. Calling it again clears the old children first, so the
     * layout is not inflated twice.
     */
    public void bind(AppState state, ConnectionConfig.Protocol listener) {
        device = state;
        this.listener = listener;
        removeAllViewsInLayout();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_brightnesspanel, this);

        brightnessSpinner = (ProgressBar) this.findViewById(R.id.spinnerBrightness);
        brightnessSeekBar = (SeekBar) this.findViewById(R.id.seekbarBrightess);
        minIcon = (ImageView) this.findViewById(R.id.imgBrightessMin);
        maxIcon = (ImageView) this.findViewById(R.id.imgBrightessMax);

        SeekBar.OnSeekBarChangeListener brightnessListener = new SeekListener();
        brightnessSeekBar.setOnSeekBarChangeListener(brightnessListener);
        // Runs last because loadConfig and setControlEnabled use the spinner, slider and icons
        // looked up above.
        loadConfig();
    }

    /**
     * Remove callbacks on view destruction
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    private void loadConfig() {
        camera = device.getDevice();
        brightnessConfig = device.getConfig();

        ApiFactory cameraFactory = ApiFactory.getInstance();
        brightnessApi = cameraFactory.getApi(camera.getMacAddress());
        // The slider stays dimmed and disabled with the spinner showing until a cached value or a
        // reply arrives.
        brightnessSpinner.setVisibility(View.VISIBLE);
        setControlEnabled(brightnessSeekBar, false);
        fetchBrightness();
    }

    private void fetchBrightness() {
        // With no config or schedule, nothing is requested, so the slider stays disabled as
        // loadConfig left it.
        if (brightnessConfig == null || brightnessConfig.schedule==null) {
            return;
        }

        // A missing or empty map means brightness was never loaded, so it is requested. Otherwise
        // the cached brightness is shown with no request.
        if (brightnessConfig.getBrightnessValues() == null || brightnessConfig.getBrightnessValues().size() == 0) {
            setControlEnabled(brightnessSeekBar, false);
            if (brightnessApi != null) {
                brightnessSpinner.setVisibility(View.VISIBLE);
                brightnessApi.requestBrightness(new SystemToolsController.SensorCallback() {
                    @Override
                    public void onSensor(Map<String, String> result) {
                        if (result != null) {
                            // The reply is stored in the shared config before posting, because
                            // showBrightness reads it from there. A null reply posts nothing, so
                            // the spinner stays up.
                            brightnessConfig.setBrightnessValues(result);
                            handler.sendMessage(handler.obtainMessage(0, MessageType.BRIGHTNESS_VOLUME));
                        }
                    }
                });
                // Sends the queued request using the protocol listener passed to bind.
                brightnessApi.execute(listener);
            }
        } else {
            brightnessSeekBar.setProgress(brightnessConfig.getBrightness());
            brightnessSpinner.setVisibility(View.INVISIBLE);
            setControlEnabled(brightnessSeekBar, true);
        }
    }

    // Helper to toggle a view's enabled status
    @SuppressLint("Range")
    private void setControlEnabled(Object control, Boolean enable) {
        if (control != null) {
            if (control instanceof ImageView) {
                ImageView image = (ImageView) control;
                image.getBackground().setAlpha(enable ? 255 : 102);
                image.setEnabled(enable);
            } else if (control instanceof SeekBar) {
                SeekBar seekBar = (SeekBar) control;
                seekBar.setAlpha(enable ? 1f : 0.4f);
                seekBar.setEnabled(enable);

                minIcon.getBackground().setAlpha(enable ? 255 : 102);
                maxIcon.getBackground().setAlpha(enable ? 255 : 102);
            }
        }
    }

    /**
     * The key depends on the vendor: NIPCA uses brightnessKey and ALPHA uses brightnessControlKey.
     * Any other vendor shows 0. If the chosen entry is missing or not numeric, parseInt throws,
     * and when called from the handler that exception is caught there.
     */
    private void showBrightness() {
        Map<String, String> result = brightnessConfig.getBrightnessValues();
        if (result == null || result.size() == 0) {
            return;
        }

        int cameraBrightness = 0;
        if (camera.getVendor() == CameraVendor.NIPCA) {
            cameraBrightness = Integer.parseInt(result.get(SystemToolsController.brightnessKey));
        }
        else if (camera.getVendor() == CameraVendor.ALPHA) {
            cameraBrightness = Integer.parseInt(result.get(SystemToolsController.brightnessControlKey));
        }

        brightnessSeekBar.setProgress(cameraBrightness);
        brightnessConfig.setBrightness(cameraBrightness);
        brightnessSpinner.setVisibility(View.INVISIBLE);
        setControlEnabled(brightnessSeekBar, true);
    }

    /**
     * Only the release of the slider triggers any work. The start and change events are left
     * empty.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            final int value = seekBar.getProgress();
            Map<String, String> result = brightnessConfig.getBrightnessValues();
            final String key;
            if (camera.getVendor() == CameraVendor.ALPHA) {
                key = SystemToolsController.brightnessControlKey;
            }
            else {
                key = SystemToolsController.brightnessKey;
            }
            // The raw progress is compared with the cached value, and only the rounded value is
            // sent. Example: cached "50" and release at 50 sends nothing; release at 47 sends 50.
            if (result == null || result.get(key) == null || Integer.parseInt(result.get(key)) != value) {
                int brightness = roundProgress(value);
                if (brightnessApi != null) {
                    brightnessSpinner.setVisibility(View.VISIBLE);
                    brightnessApi.setBrightness(brightness, new SystemToolsController.SensorCallback() {
                        @Override
                        public void onSensor(Map<String, String> result) {
                            // Message what 0 marks a failed set, and the handler then shows a
                            // toast and restores the cached value.
                            if (result == null) {
                                handler.sendMessage(handler.obtainMessage(0,
                                        MessageType.BRIGHTNESS_SET_VOLUME));
                            }
                            else {
                                Map<String, String> brightnessResult = brightnessConfig.getBrightnessValues();
                                if (brightnessResult != null && brightnessResult.size() > 0) {
                                    // The slider's current progress is cached, not the rounded
                                    // value that was sent. For example, 47 is stored while 50 went
                                    // to the camera.
                                    brightnessResult.put(key,String.valueOf(brightnessSeekBar.getProgress()));
                                    brightnessConfig.setBrightness(brightnessSeekBar.getProgress());
                                }
                                // What 1 marks success. The 2000 ms delay keeps the slider
                                // disabled for two seconds after the camera answers.
                                handler.sendMessageDelayed(handler.obtainMessage(1,
                                        MessageType.BRIGHTNESS_SET_VOLUME), 2000);
                            }
                        }
                    });
                }
                // Disabled right after release. Only a BRIGHTNESS_SET_VOLUME message re-enables
                // it.
                seekBar.setEnabled(false);
            }
        }

        // Rounds to the nearest multiple of 10, keeping 0 and 100 as they are
        private int roundProgress(int progress) {
            if (progress == 0 || progress == 100) {
                return progress;
            }
            int dividend = progress / 10;
            int reminder = progress % 10;
            int newValue = 0;
            if (reminder >= 5) {
                newValue = (dividend + 1) * 10;
            } else {
                newValue = dividend * 10;
            }
            return newValue;
        }

    }

    /**
     * Holds the panel through a WeakReference, so queued or delayed messages do not keep a removed
     * panel in memory. A collected panel makes the message a no-op.
     */
    private static class PanelHandler extends Handler {
        private final WeakReference<BrightessPanel> panelRef;

        public PanelHandler(BrightessPanel pane) {
            panelRef = new WeakReference<BrightessPanel>(pane);
        }

        @Override
        public void handleMessage(Message message) {
            try {
                // Only messages carrying a MessageType in obj are acted on. Here, what separates a
                // successful set (1) from a failed one (0).
                if (message.obj == null) {
                    return;
                }
                BrightessPanel panel = panelRef.get();
                if (panel == null) {
                    return;
                }
                MessageType what = (MessageType) message.obj;
                switch (what) {
                    case BRIGHTNESS_VOLUME:
                        panel.showBrightness();
                        break;
                    case BRIGHTNESS_SET_VOLUME:
                        panel.brightnessSpinner.setVisibility(View.INVISIBLE);
                        if(message.what==1){
                            panel.setControlEnabled(panel.brightnessSeekBar, true);
                        }else {
                            Toast.makeText(panel.context, R.string.push_notification_error_msg, Toast.LENGTH_SHORT).show();
                            panel.showBrightness();
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(message);
        }
    }
    /**
     * Does the same as release, also dropping the delayed re-enable message that follows a
     * successful set.
     */
    public void cancelMessages()
    {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
