/*
 * Tracks devices during a firmware upgrade in a shared pool and reports progress to a registered
 * callback; setUiProvider must be called first. addUpgradeDevice registers the service as an
 * OpenApiHelper listener and pools the device with a resume count from storage. For deviceType 0
 * it also starts a poller that calls upgradeDeviceFW every 10 seconds for up to 90 ticks, posting
 * percentages through progressHandler. onEvent removes a pooled device when a device-info reply
 * shows updated firmware or an upgrade status is no longer upgrading, and stops listening when the
 * entry it removes is the last one. A poller whose device is still pooled after 90 ticks reports
 * -1.
 */
package com.drarano.mydlink.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.drarano.framework.nusp.model.StreamSettings;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.cloud.openapi.model.DeviceEntry;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.UpgradeStatus;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.log.Logger;
import com.drarano.framework.util.storage.SettingsStore;
import com.drarano.mydlink.lite20.FeatureFlags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FWService extends Service implements EventListener
{
	private SettingsStore counterStore;

	/**
	 * Pool record for one device: its index and the tick count its poller resumes from; staying in
	 * the pool is what keeps that poller running.
	 */
	private class FWUpgradeEntry
	{
		int deviceId = 0;
		int tickCount = 0;
	}

	public class FWServiceBinder extends Binder
	{
		public FWService getService()
		{
			return FWService.this;
		}
	}

	/**
	 * One thread per added device: it takes the pooled tick count, then polls until 90 ticks or
	 * until the device leaves the pool, and resets the stored counter either way.
	 */
	private class FWUpgradePoller extends Thread
	{
		StreamSettings device = null;

		FWUpgradePoller(StreamSettings device)
		{
			this.device = device;
		}

		public void run()
		{
			try
			{
				int tickCount = 0;

				Iterator<FWUpgradeEntry> it = FWService.this.upgradePool
						.iterator();
				while (it.hasNext())
				{
					FWUpgradeEntry entry = it.next();
					if (this.device.getIndex() == entry.deviceId)
					{
						tickCount = entry.tickCount;
					}
				}

				// Poll the upgrade status every 10 seconds while the device stays in the pool
				while (tickCount < 90)
				{
					// Checked on every pass, so removing the entry in onEvent or onUnbind stops
					// the poller before its next request.
					boolean exist = false;
					it = FWService.this.upgradePool.iterator();
					while (it.hasNext())
					{
						FWUpgradeEntry entry = it.next();
						if (this.device.getIndex() == entry.deviceId)
						{
							exist = true;
						}
					}
					if (!exist)
					{
						break;
					}

					List<DeviceEntry> devEntry = new ArrayList<DeviceEntry>();

					DeviceEntry e = new DeviceEntry();
					e.setName(this.device.getCodec());
					e.setPath(this.device.getResolution());
					e.setId(String.valueOf(this.device.getIndex()));
					devEntry.add(e);

					// Passes code 1006, the code onEvent's upgrade-status branch checks.
					FWService.this.openApiCtrl.upgradeDeviceFW(e.getId(),
							e.getPath(), Integer
									.valueOf(1006));

					if (FWService.this.callback != null)
					{
						// The what field carries the share of ticks used: at tickCount 45, 100.0f
						// * 45 / 90 = 50; obj is the device index, boxed to the Integer that
						// handleMessage unboxes.
						Message msg = FWService.this.progressHandler
								.obtainMessage((int) (100.0f * tickCount / 90),
										this.device.getIndex());
						FWService.this.progressHandler.sendMessage(msg);
					}

					tickCount++;
					// The 90th poll skips the sleep, so a full run from tick 0 takes 89 sleeps of
					// 10 s, just under 15 minutes.
					if (tickCount != 90)
					{
						Thread.sleep(10000L);
					}
				}

				// A device still pooled here means the loop ended by reaching 90 ticks, which is
				// treated as a timeout.
				FWUpgradeEntry found = null;
				boolean exist = false;
				for (FWUpgradeEntry entry : FWService.this.upgradePool)
				{
					if (this.device.getIndex() == entry.deviceId)
					{
						exist = true;
						found = entry;
					}
				}

				if (exist)
				{
					if (FWService.this.callback != null)
					{
						Message msg = FWService.this.progressHandler
								.obtainMessage(-1, this.device.getIndex());
						FWService.this.progressHandler.sendMessage(msg);
					}

					// The key is the decimal index, e.g. "12" for index 12, and -1 is stored in
					// both branches.
					String key = String.format("%d",
							new Object[]
							{ Integer.valueOf(this.device.getIndex()) });
					FeatureFlags.getSettingsStore().put("FW_COUNTER", key,
							String.format("%d", new Object[]
							{ Integer.valueOf(-1) }));

					if (found != null)
					{
						FWService.this.upgradePool.remove(found);
					}
				}
				else
				{
					String key = String.format("%d",
							new Object[]
							{ Integer.valueOf(this.device.getIndex()) });
					FeatureFlags.getSettingsStore().put("FW_COUNTER", key,
							String.format("%d", new Object[]
							{ Integer.valueOf(-1) }));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private OpenApiHelper openApiCtrl;

	private OpenApiHelper.AppType productType = OpenApiHelper.AppType.LITE_RETAIL;

	IBinder binder = new FWService.FWServiceBinder();

	DataManager uiProvider;

	private DialogHost.ActivityBarOptions callback;

	/**
	 * CopyOnWriteArrayList lets pollers iterate while other threads add and remove entries; each
	 * iterator sees a snapshot and never throws ConcurrentModificationException.
	 */
	private List<FWUpgradeEntry> upgradePool = new CopyOnWriteArrayList<FWUpgradeEntry>();

	/**
	 * True while the service is registered as a helper listener, so addUpgradeDevice registers it
	 * only once.
	 */
	private boolean upgrading = false;

	/**
	 * Built when the service is constructed on the main thread, so pollers' messages reach the
	 * callback there; what is a percentage or -1, obj the Integer device index.
	 */
	private Handler progressHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			int percent = msg.what;
			int deviceId = ((Integer) msg.obj).intValue();
			if (FWService.this.callback == null)
			{
				return;
			}
			if (percent == -1)
			{
				FWService.this.callback.onProgress(deviceId, -1);
			}
			else
			{
				FWService.this.callback.onProgress(deviceId, percent);
			}
		}
	};

	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	/**
	 * Clearing the pool makes every poller exit at its next membership check.
	 */
	public boolean onUnbind(Intent intent)
	{
		try
		{
			this.upgradePool.clear();
			if (this.openApiCtrl != null)
			{
				this.openApiCtrl.removeListener(this);
			}
			this.upgrading = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Logger.debug("FWService", "onUnbind", " FWUpgradePool.clear() ");
		return super.onUnbind(intent);
	}

	public void setUiProvider(DataManager uiProvider)
	{
		this.uiProvider = uiProvider;
	}

	public void setCallback(DialogHost.ActivityBarOptions callback)
	{
		this.callback = callback;
	}

	/**
	 * Once cleared, pollers send no progress messages and onEvent skips its callback calls.
	 */
	public void clearCallback()
	{
		this.callback = null;
	}

	/**
	 * obj must be a StreamSettings, and setUiProvider must come first since the helper is fetched
	 * from it under id_openapi_ctrl. With no helper the call does nothing, and an index already in
	 * the pool is ignored, so no second poller starts.
	 */
	public void addUpgradeDevice(int deviceType, Object obj)
	{
		StreamSettings device = (StreamSettings) obj;

		if (this.openApiCtrl == null)
		{
			this.openApiCtrl = ((OpenApiHelper) this.uiProvider
					.getData("id_openapi_ctrl"));
		}
		if (this.openApiCtrl != null)
		{
			if (!this.upgrading)
			{
				this.openApiCtrl.addListener(this);
				this.upgrading = true;
			}

			boolean exists = false;
			for (int i = 0; i < this.upgradePool.size(); i++)
			{
				if (((FWUpgradeEntry) this.upgradePool.get(i)).deviceId == device
						.getIndex())
				{
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				FWUpgradeEntry entry = new FWUpgradeEntry();
				entry.deviceId = device.getIndex();

				this.counterStore = FeatureFlags.getSettingsStore();
				if (this.counterStore == null)
				{
					this.counterStore = new SettingsStore(this);
				}
				String counterValue = this.counterStore.get("FW_TICKCOUNT",
						String.format("%d", new Object[]
						{ Integer.valueOf(device.getIndex()) }));
				if (counterValue == null)
				{
					entry.tickCount = 0;
				}
				else
				{
					try
					{
						// E.g. "30" resumes at tick 30; a negative value becomes 0, and a
						// non-integer string also falls back to 0.
						entry.tickCount = Integer.valueOf(
								Integer.valueOf(counterValue).intValue())
								.intValue();
						if (entry.tickCount < 0)
						{
							entry.tickCount = 0;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						entry.tickCount = 0;
					}

					// A stored start time in ms becomes the number of elapsed 10-second ticks
					try
					{
						// E.g. a start 300000 ms before now gives 300000 / 10000 = 30 ticks;
						// whenever the string parses as a long, this replaces the value above.
						long start = Long.valueOf(counterValue).longValue();
						entry.tickCount = Long.valueOf(
								(System.currentTimeMillis() - start) / 10000L)
								.intValue();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				System.out.println(String.format("Counter:%d",
						new Object[]
						{ Integer.valueOf(entry.tickCount) }));

				// Pooled before the poller starts, so its first scan finds this resume count.
				this.upgradePool.add(entry);

				// Only deviceType 0 starts a poller; other entries stay in the pool until onEvent
				// or onUnbind removes them.
				if (deviceType == 0)
				{
					List devEntry = new ArrayList();

					DeviceEntry e = new DeviceEntry();
					e.setName(device.getCodec());
					e.setPath(device.getResolution());
					e.setId(String.valueOf(device.getIndex()));
					devEntry.add(e);

					new FWService.FWUpgradePoller(device).start();
					Logger.error("FWService", "TriggerFW_update",
							" SendGetDeviceInfo ");
				}
			}
		}
	}

	@Override
	public void onEvent(int eventCode, Object obj)
	{
		boolean getFW = false;
		OpenApiUtils.ApiResult result = (OpenApiUtils.ApiResult) obj;
		// Device-info reply: take the first returned device whose id equals the decimal index of a
		// device in id_upfw_devs.
		if (eventCode == 1008)
		{
			if (result.getCode().intValue() == 200)
			{
				List deviceInfoTmp = (List) result.getData();

				ArrayList upfw_devs = (ArrayList) this.uiProvider
						.getData("id_upfw_devs");

				DeviceInfo2 rightEntry = null;
				String deviceInfo_id = "";

				StreamSettings info = null;
				for (int i = 0; i < deviceInfoTmp.size(); i++)
				{
					deviceInfo_id = ((DeviceInfo2) deviceInfoTmp.get(i)).getDeviceId();
					if (upfw_devs != null)
					{
						for (int j = 0; j < upfw_devs.size(); j++)
						{
							if (String.valueOf(
									((StreamSettings) upfw_devs.get(j))
											.getIndex()).equals(deviceInfo_id))
							{
								info = (StreamSettings) upfw_devs.get(j);
								rightEntry = (DeviceInfo2) deviceInfoTmp.get(i);
								break;
							}
						}
					}
					if (rightEntry != null)
					{
						break;
					}
				}
				// Only a device reporting updated firmware completes here; otherwise it stays
				// pooled for its poller.
				if ((rightEntry != null) && (rightEntry.isFirmwareUpdated()))
				{
					FWUpgradeEntry found = null;
					for (FWUpgradeEntry entry : this.upgradePool)
					{
						if (String.valueOf(entry.deviceId).equals(
								deviceInfo_id))
						{
							Iterator<StreamSettings> it = upfw_devs.iterator();
							while (it.hasNext())
							{
								StreamSettings dev = it.next();
								if (String.valueOf(dev.getIndex()).equals(
										deviceInfo_id))
								{
									if (this.callback != null)
									{
										this.callback.onProgress(info.getIndex(), 100);
									}
									// Checked before removal, so a size of 1 means this is the
									// last entry and the service stops listening.
									if (this.upgradePool.size() - 1 <= 0)
									{
										this.upgrading = false;
										this.openApiCtrl.removeListener(this);
									}
									break;
								}
							}
							found = entry;
						}
					}

					// Once removed, the poller exits at its next check and stores -1 under
					// FW_COUNTER.
					if (found != null)
					{
						this.upgradePool.remove(found);
					}
				}
			}

		}
		else if ((eventCode == 1006)
				&& (result.getCode().intValue() == 200))
		{
			try
			{
				UpgradeStatus status = (UpgradeStatus) result.getData();

				ArrayList upfw_devs = (ArrayList) this.uiProvider
						.getData("id_upfw_devs");

				Logger.error(
						"FWService",
						"OpenApiHelper.id_upgradeFW",
						"mydlinkid = "
								+ status.getMydlinkId() + " status= "
								+ status.getStatus() + " step= "
								+ status.getStep() + " progress= "
								+ status.getProgress());

				String deviceInfo_id = status.getMydlinkId();
				StreamSettings info = null;
				if (upfw_devs != null)
				{
					for (int j = 0; j < upfw_devs.size(); j++)
					{
						if (String.valueOf(
								((StreamSettings) upfw_devs.get(j)).getIndex())
								.equals(deviceInfo_id))
						{
							info = (StreamSettings) upfw_devs.get(j);
							break;
						}
					}
				}



				if (status.getStep().compareToIgnoreCase(UpgradeStatus.STEP_UPGRADING) == 0)
				{

					// During the upgrading step, the reported progress is stored under FW_COUNTER,
					// keyed by the mydlink id.
					FeatureFlags.getSettingsStore()
							.put("FW_COUNTER",
									status.getMydlinkId(),
									status.getProgress());
				}

				// Any status other than the upgrading status counts as final; only a final status
				// lets the entry be removed and the listener dropped below.
				if (status.getStatus().compareToIgnoreCase(UpgradeStatus.STATUS_UPGRADING) != 0)
				{
					getFW = true;
				}

				FWUpgradeEntry found = null;
				for (FWUpgradeEntry entry : this.upgradePool)
				{
					if (String.valueOf(entry.deviceId).equals(deviceInfo_id))
					{
						Iterator<StreamSettings> it = upfw_devs.iterator();
						while (it.hasNext())
						{
							StreamSettings dev = it.next();
							if (String.valueOf(dev.getIndex()).equals(
									deviceInfo_id))
							{
								if (this.callback != null)
								{
									this.callback.onUpgradeStatus(status);
								}

								if ((this.upgradePool.size() - 1 <= 0)
										&& (getFW))
								{
									this.upgrading = false;
									this.openApiCtrl.removeListener(this);
								}
								break;
							}
						}
						found = entry;
					}
				}

				if ((found != null) && (getFW))
				{
					this.upgradePool.remove(found);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
