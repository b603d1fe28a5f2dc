/*
 * Last wizard page: creating the view starts a thread that locks the stored BLE controller, and
 * pressing done starts polling the cloud until the configured device reports ready. startPolling
 * sends a device list request (1007); onEvent finds the device by MAC in the answer, sends a
 * device info request (1008) for it, then checks the device's readiness fields. While the device
 * is not ready, the list request is sent again after one second, up to maxRetries times. pollTask
 * holds the one request whose answer is awaited. Each ending path except the 533 branch calls
 * returnToDeviceList.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.ble.BleController;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.DeviceEntry;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.DialogCallback;

import java.util.ArrayList;
import java.util.List;

public class SetupCompletedFragment extends WizardBase implements EventListener
{

	private WizardFlow navigator;
	private View rootView;
	private OpenApiHelper deviceService = null;
	/**
	 * Device id from the wizard config, compared with entry MACs after its colons are removed;
	 * stays empty until startPolling runs.
	 */
	private String targetDevice = "";
	/**
	 * Answers whose task differs from this are ignored as stale; it is set to null as soon as the
	 * matching answer is taken.
	 */
	private AsyncTask<?, ?, ?> pollTask;
	private DialogCallback progressDialog;
	private ArrayList<DeviceListEntry> deviceList = null;
	private ArrayList<DeviceInfo2> statusList = null;
	private final int maxRetries = 10;
	private int retryCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = super.onCreateView(inflater, container, savedInstanceState);

		navigator = WizardFlow.getInstance(getActivity());
		
		pollDeviceInBackground();

		// The panel is only created here; startPolling opens it and returnToDeviceList or the 533
		// branch closes it.
		progressDialog = WizardUtils.createPanel(getActivity(), "", 60000, null);

		return rootView;
	}
	
	/**
	 * Runs lockDevice on a background thread. The try only covers starting the thread, so
	 * exceptions inside run are not caught here. Nothing is done when no controller is stored
	 * under "BleCrrl".
	 */
	void pollDeviceInBackground()
	{
		try
		{
            new Thread(new Runnable()
            {
                public void run()
                {
                    BleController ble = null;
                    ble = (BleController) getData("BleCrrl");
                    if (ble != null)
                    {
                        ble.lockDevice();
                    }
                }
            }).start();			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	void startPolling()
	{
		// The hosting activity must implement DialogHost, or this cast throws ClassCastException.
		DataManager dataMgr = ((DialogHost) getActivity()).getDataManager();
		
        if (dataMgr != null) 
        {
            WizardData data = (WizardData)dataMgr
					.getData("WizardLIBDataDef");
	        if (data != null) {
	        	deviceService = data.getDevice();
				// Registering this fragment is what routes the request answers into onEvent.
				deviceService.setListener(this);
				
				targetDevice = data.getConfig().deviceId;
				
				if (progressDialog != null)
					progressDialog.onOpen();
				
				retryCount = 0; 
				// request the device list; the answer arrives in onEvent
                pollTask = deviceService.requestDeviceList(Integer.valueOf(1007));				
			}
        }

	}
	
	
	@Override
	protected int getContentLayoutId()
	{
		return R.layout.setup_completed;
	}

	@Override
	protected boolean isSplitLayoutAllowed() {
		return true;
	}	
	
	@Override
	protected CallbackFragment.BarConfig createBarConfig()
	{
		CallbackFragment.BarConfig config = getTitleBarConfig();
		config.title = this.getResources().getString(
				R.string.SETUP_COMPLETED);

		return config;
	}

	@Override
	protected BaseFragment.BottomBarConfig getBottomBarConfig()
	{
		BaseFragment.BottomBarConfig bbc = getBottomBarSettings();
		bbc.mode = BaseFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
		bbc.okText = this.getResources().getString(R.string.done);
		return bbc;
	}

	@Override
	protected void onOkClick()
	{

		startPolling();

	}

	@Override
	public void onHostBack()
	{
	}

	@Override
	public void onEvent(int eventCode, Object eventObject) {

		try
		{
			// A null eventObject skips the 533 branch and then fails at getResultCode; the catch
			// below turns that into returnToDeviceList.
			ApiResult result = (ApiResult) eventObject;
			// A 533 code on any answer comes first: the panel closes and the host gets
			// "id_maintenance", with no return to the device list.
			if (result!=null && result.getCode().intValue() == 533)
            {
                progressDialog.onClose();

                ((DialogHost) getActivity()).handleEvent("id_maintenance", null);
            }	
			// 1007: device list request
			else if(result.getResultCode().intValue() == 1007 )
			{	
				if (pollTask != null && pollTask.equals(result.getTask()))
				{
					pollTask = null;
					// A list answer with a code other than 200 only clears pollTask, so polling
					// stops and the panel stays open.
					if (result.getCode().intValue() == 200)
					{
						
						deviceList = (ArrayList<DeviceListEntry>) result.getData();
						
						List<DeviceEntry> deviceActions = new ArrayList<DeviceEntry>();
						
						// The info request holds one entry that copies number, model and id from
						// the matched list entry; if there is no match, polling ends.
						DeviceListEntry entry = findMatchingDevice(deviceList);
						if(entry!=null)
						{
							DeviceEntry deviceAction = new DeviceEntry();
							deviceAction.setDeviceNumber(entry.getDeviceNumber());
							deviceAction.setDeviceModel(entry.getDeviceModel());
							deviceAction.setDeviceId(entry.getDeviceId());
							deviceActions.add(deviceAction);
							pollTask = deviceService
									.requestDeviceInfo(deviceActions, Integer.valueOf(1008));
						}
						else
						{
							returnToDeviceList();
						}
						
					}

				}

			}
			// 1008: device info request
			else if(result.getResultCode().intValue() == 1008 )
			{
				if (pollTask != null && pollTask.equals(result.getTask())) {
					pollTask = null;
					statusList = (ArrayList<DeviceInfo2>) result.getData();
					DeviceInfo2 statusEntry = findMatchingStatus(statusList);
					if(statusEntry!=null)
					{
						// Ready needs all three: online, a non-empty detected state, and a
						// progress that is not null, empty or "0"; for example, a progress of "35"
						// counts and "0" does not.
						boolean isOnline = !statusEntry.isOnline() ? false : true;
						boolean isDetected = statusEntry.getDetectedState() != null && !statusEntry.getDetectedState().equals("") ? true : false;
						boolean progressMax = statusEntry.getProgress() != null && !statusEntry.getProgress().equals("0") && !statusEntry.getProgress().equals("") ? true : false;

						if(isOnline && isDetected && progressMax)
						{
							returnToDeviceList();
						}
						else
						{
							retryCount += 1;
							// retryCount is only reset in startPolling, so this counts every
							// not-ready answer since done was pressed.
							if(retryCount==maxRetries)
							{
								returnToDeviceList();
							}
							else
							{
								// ask for the device list again after one second
								new Handler().postDelayed(new Runnable() {
	
					                @Override
					                public void run() {

					                	 // The delayed request replaces pollTask, so only its
					                	 // answer is accepted next.
					                	 pollTask = deviceService.requestDeviceList(Integer.valueOf(1007));
					            		
					                }
	
					            }, 1000);
								
							}
						}
					}
					else
					{
						returnToDeviceList();						
					}
				}	
			}		
		}
		catch(Exception e)
		{
            e.printStackTrace();	
            returnToDeviceList();
		}
		
	}

    private DeviceListEntry findMatchingDevice(ArrayList<DeviceListEntry> list)
    {
        if (list != null)
        {
            for (DeviceListEntry device : list)
            {
                // Matching ignores case and colons, so "0A:1B" matches "0a1b"; the first match is
                // returned, and a null list gives null.
                if (device.getMac().equalsIgnoreCase(targetDevice.replace(":", "")))
                {
                    return device;
                }
            }
        }
        return null;
    }
    
    private DeviceInfo2 findMatchingStatus(ArrayList<DeviceInfo2> list)
    {
        if (list != null)
        {
            for (DeviceInfo2 device : list)
            {
                // Uses the same MAC rule as findMatchingDevice, applied to the status entries.
                if (device.getMac().equalsIgnoreCase(targetDevice.replace(":", "")))
                {
                    return device;
                }
            }
        }
        return null;
    }
    
    private void returnToDeviceList()
    {
    	if (progressDialog != null)
			progressDialog.onClose();
    	
		// The "id_bind_refresh" flag is set before the flow finishes at "WizardDeviceList".
		setActivityData("id_bind_refresh", "1");
		
		navigator.finishFlow("WizardDeviceList");
    }    
    
}
