/*
 * Waits for a changed lat value on pooled devices and reports it, or a timeout, to a registered
 * callback; setUiProvider must be called first. addLatDevice registers the service as an
 * OpenApiHelper listener and pools a device that has a stored LAT_TICKCOUNT value. For callType 0,
 * a LATPoller then requests that device's info with code 1008 up to 7 times. onEvent saves the
 * first lat seen under LAT_VALUE; when a later reply differs, it posts onLatChanged after 10
 * seconds and drops the device, which ends its poller. A poller whose device is still pooled after
 * 7 ticks posts onLatTimeout and stores -1 under LAT_COUNTER.
 */
package com.drarano.mydlink.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.drarano.framework.nusp.model.StreamInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.cloud.openapi.model.DeviceEntry;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.util.storage.SettingsStore;
import com.drarano.mydlink.lite20.FeatureFlags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LATService extends Service implements EventListener
{
	private SettingsStore counterStore;

	/**
	 * Pool record: the device channel used as its id, and the tick count its poller resumes from.
	 */
	private class LATEntry
	{
		int deviceId = 0;
		int tickCount = 0;
		long startTime = 0;
	}

	public class LATServiceBinder extends Binder
	{
		public LATService getService()
		{
			return LATService.this;
		}
	}

	/**
	 * One thread per added device: it resumes from the pooled tick count and queries until 7 ticks
	 * or until onEvent or onUnbind removes the device.
	 */
	private class LATPoller extends Thread
	{
		StreamInfo device = null;

		LATPoller(StreamInfo device)
		{
			this.device = device;
		}

		public void run()
		{
			try
			{
				int tickCount = 0;

				Iterator<LATEntry> it = LATService.this.latPool.iterator();
				while (it.hasNext())
				{
					LATEntry entry = it.next();
					if (this.device.getChannel() == entry.deviceId)
					{
						tickCount = entry.tickCount;
					}
				}

				// Query device info while the device stays in the pool: first after 2 minutes, then every 30 seconds
				while (tickCount < 7)
				{
					// Checked on every pass, so removal from the pool ends the poller before its
					// next query.
					boolean exist = false;
					it = LATService.this.latPool.iterator();
					while (it.hasNext())
					{
						LATEntry entry = it.next();
						if (this.device.getChannel() == entry.deviceId)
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
					e.setName(this.device.getName());
					e.setPath(this.device.getPath());
					e.setId(String.valueOf(this.device.getChannel()));
					devEntry.add(e);

					LATService.this.openApiCtrl.getDeviceInfo(devEntry, Integer.valueOf(1008));

					tickCount++;
					// From tick 0: a query, a 120 s sleep, then six more queries each followed by
					// 30 s, 300 s of sleep in all; a poller resuming past tick 0 never takes the
					// 120 s wait.
					if (tickCount == 1)
					{
						Thread.sleep(120000L);
					}
					else
					{
						Thread.sleep(30000L);
					}
				}

				LATEntry found = null;
				boolean exist = false;
				for (LATEntry entry : LATService.this.latPool)
				{
					if (this.device.getChannel() == entry.deviceId)
					{
						exist = true;
						found = entry;
					}
				}
				// A device still pooled here means all 7 ticks passed, which is treated as a
				// timeout.
				if (exist)
				{
					if (LATService.this.callback != null)
					{
						// A what of -1 makes handleMessage call onLatTimeout for this channel.
						Message msg = LATService.this.handler.obtainMessage(-1, this.device.getChannel());
						LATService.this.handler.sendMessage(msg);
					}

					String key = String.format("%d", new Object[]
					{ Integer.valueOf(this.device.getChannel()) });
					FeatureFlags.getSettingsStore().put("LAT_COUNTER", key, String.format("%d", new Object[]
					{ Integer.valueOf(-1) }));
					if (found != null)
					{
						LATService.this.latPool.remove(found);
					}
				}
				else
				{
					String key = String.format("%d", new Object[]
					{ Integer.valueOf(this.device.getChannel()) });
					FeatureFlags.getSettingsStore().put("LAT_COUNTER", key, String.format("%d", new Object[]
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

	private IBinder binder = new LATService.LATServiceBinder();

	private DataManager uiProvider;

	private DialogHost.ActivityCallback callback;

	/**
	 * CopyOnWriteArrayList lets pollers iterate while other threads add and remove entries,
	 * without ConcurrentModificationException.
	 */
	private List<LATEntry> latPool = new CopyOnWriteArrayList<LATEntry>();

	private boolean latRunning = false;

	/**
	 * Built with the service on the main thread; what -1 maps to onLatTimeout and any other value
	 * to onLatChanged, and any exception, including one thrown by the callback, is printed and
	 * dropped.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				int percent = msg.what;
				int deviceId = ((Integer) msg.obj).intValue();
				if (percent == -1)
				{
					LATService.this.callback.onLatTimeout(deviceId);
				}
				else
				{
					LATService.this.callback.onLatChanged(deviceId);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	/**
	 * Clearing the pool makes each poller exit at its next check; the listener is removed only if
	 * it was registered.
	 */
	public boolean onUnbind(Intent intent)
	{
		try
		{
			this.latPool.clear();
			if (this.latRunning && this.openApiCtrl != null)
			{
				this.openApiCtrl.removeListener(this);
				this.latRunning = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return super.onUnbind(intent);
	}

	public void setUiProvider(DataManager manager)
	{
		this.uiProvider = manager;
	}

	public void setCallback(DialogHost.ActivityCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * obj must be a StreamInfo, and setUiProvider must come first since the helper is fetched from
	 * it; a channel already pooled is ignored.
	 */
	public void addLatDevice(int callType, Object obj)
	{
		StreamInfo Dev = (StreamInfo) obj;

		if (this.openApiCtrl == null)
		{
			this.openApiCtrl = ((OpenApiHelper) this.uiProvider.getData("id_openapi_ctrl"));
		}
		if (this.openApiCtrl != null)
		{
			if (!this.latRunning)
			{
				this.openApiCtrl.addListener(this);
				this.latRunning = true;
			}

			boolean exists = false;
			for (int i = 0; i < this.latPool.size(); i++)
			{
				if (((LATEntry) this.latPool.get(i)).deviceId == Dev.getChannel())
				{
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				LATEntry entry = new LATEntry();
				entry.deviceId = Dev.getChannel();

				this.counterStore = FeatureFlags.getSettingsStore();
				if (this.counterStore == null)
				{
					this.counterStore = new SettingsStore(this);
				}

				String counterValue = this.counterStore.get("LAT_TICKCOUNT", String.format("%d", new Object[]
				{ Integer.valueOf(Dev.getChannel()) }));
				// A device with no stored LAT_TICKCOUNT value returns here before being pooled, so
				// no poller starts for it.
				if (counterValue == null)
				{
					entry.tickCount = 0;
					return;
				}
				else
				{
					try
					{
						// E.g. "3" resumes at tick 3; negative or non-integer values become 0.
						entry.tickCount = Integer.valueOf(Integer.valueOf(counterValue).intValue()).intValue();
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
						// E.g. a start 60000 ms before now gives 6 ticks; when the string parses
						// as a long, this replaces the value above.
						long start = Long.valueOf(counterValue).longValue();
						entry.tickCount = Long.valueOf((System.currentTimeMillis() - start) / 10000L).intValue();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}

				System.out.println(String.format("Counter:%d", new Object[]
				{ Integer.valueOf(entry.tickCount) }));

				this.latPool.add(entry);

				if (callType == 0)
				{
					new LATService.LATPoller(Dev).start();
				}
			}
		}
	}

	@Override
	public void onEvent(int eventCode, Object obj)
	{
		try
		{
			LATEntry found = null;
			OpenApiUtils.ApiResult result = (OpenApiUtils.ApiResult) obj;
			if ((eventCode == 1008)
					&& (result.getCode().intValue() == 200))
			{
				List deviceInfoTmp = (List) result.getData();

				ArrayList lat_devs = (ArrayList) this.uiProvider.getData("id_chlat_devs");

				DeviceInfo2 rightEntry = null;
				String deviceInfo_id = "";
				StreamInfo info = null;
				// Scans every returned device without stopping early, so rightEntry ends as the
				// last one whose id equals a listed channel.
				for (int i = 0; i < deviceInfoTmp.size(); i++)
				{
					deviceInfo_id = ((DeviceInfo2) deviceInfoTmp.get(i)).getDeviceId();
					if (lat_devs != null)
					{
						for (int j = 0; j < lat_devs.size(); j++)
						{
							if (String.valueOf(((StreamInfo) lat_devs.get(j)).getChannel()).equals(
									deviceInfo_id))
							{
								info = (StreamInfo) lat_devs.get(j);
								rightEntry = (DeviceInfo2) deviceInfoTmp.get(i);
								// "0" marks no saved lat: the first matching reply stores the
								// device's current lat, which later replies compare against.
								String lat = this.counterStore.get("LAT_VALUE", deviceInfo_id);
								if (lat.equals("0"))
								{
									this.counterStore.put("LAT_VALUE", deviceInfo_id, String.valueOf(rightEntry.getLat()));
								}

								break;
							}
						}
					}

				}

				if (rightEntry != null)
				{
					// Reset because the scan leaves deviceInfo_id at the last returned device, not
					// at the matched one.
					deviceInfo_id = rightEntry.getDeviceId();
					if (rightEntry.isOnline())
					{
						for (LATEntry entry : this.latPool)
						{
							if (String.valueOf(entry.deviceId).equals(deviceInfo_id))
							{
								Iterator<StreamInfo> it = lat_devs.iterator();
								while (it.hasNext())
								{
									StreamInfo dev = it.next();
									if (String.valueOf(dev.getChannel()).equals(deviceInfo_id))
									{
										String oldlat = this.counterStore.get("LAT_VALUE", String.valueOf(dev.getChannel()));

										// A stored "0" drops the device from the pool without a
										// callback.
										if (!oldlat.equals("0"))
										{
											// A lat different from the saved one is the change
											// being waited for.
											if(!oldlat.equals(String.valueOf(rightEntry.getLat())))
											{
												try
												{
													Log.d("tag","lat value different, wait 10s");
					
													// new Handler() needs a looper on the thread
													// delivering onEvent; if it throws, the catch still
													// marks the entry for removal. The message is sent
													// 10 s later.
													if (this.callback != null)
													{
														final StreamInfo temp = info;
														new Handler().postDelayed(new Runnable()
														{
															public void run()
															{
																Message msg = LATService.this.handler.obtainMessage(0, Integer.valueOf(temp.getChannel()));
					
																LATService.this.handler.sendMessage(msg);
					
															}
														}, 10000L);
													}
					
													// Checked before removal, so a size of 1 means this
													// is the last entry and the service stops listening.
													if (this.latPool.size() - 1 <= 0)
													{
														this.latRunning = false;
														this.openApiCtrl.removeListener(this);
													}
					
													found = entry;
												}
												catch (Exception e)
												{
													e.printStackTrace();
													found = entry;
												}
											}
											else
											{
												// Same lat: the entry stays pooled, and the poller
												// queries again after its next sleep.
												Log.d("tag","frist lat value=" + oldlat + " devInfo.getLat()=" + String.valueOf(rightEntry.getLat()));
											}
										}
										else
										{
											found = entry;
										}
									}
								}
							}
						}
						// Removing the entry ends its poller at the next check, and that poller
						// then stores -1 under LAT_COUNTER.
						if (found != null)
						{
							this.latPool.remove(found);
						}
					}
					Log.d("tag", rightEntry.getName()+" is offline");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
