/*
 * Shows the events of the current NVR device for one chosen day as a sectioned list, read from a
 * local event database in pages of ten rows with a thumbnail per event. When loading finds no
 * rows, it asks a service over a Messenger for that day's events and shows a loading dialog.
 * IncomingHandler receives the service replies and reloads from the database when the reply's
 * MydlinkID matches this fragment's device. Scrolling to the bottom shows ten more rows. The date
 * picker moves calendar and selectedTime to a new day and asks the service again. eventItems is
 * the one row list shared by the loader and EventListAdapter.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.cloud.openapi.model.NvrEventInfo;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.control.MySectionList;
import com.drarano.mydlink.cnvr.events.EventDbManager;
import com.drarano.mydlink.cnvr.events.EventItem;
import com.drarano.mydlink.cnvr.data.CloudNvrData.CameraEntry;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchEventListFragment extends NvrDeviceFragment
{
	/**
	 * Rows read from the database for the selected day; replaced on every load, and only filled
	 * when selectedTime is positive.
	 */
	private List<EventItem> dbEvents;

	/**
	 * Flat row list shared with the adapter; each map's "itemdatatype" is 0 for an event row, 1
	 * for a date header and 2 for the no-record placeholder.
	 */
	private List<HashMap<String, Object>> eventItems;

	private MySectionList eventList;
	private View rootView;

	private EventListAdapter adapter;

	String logTag = "SearchEventList";

	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
	SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());

	EventDbManager eventDatabase;

	Messenger serviceMessenger;
	private String lastQueryId = "";
	private boolean paused = false;

	/**
	 * Number of dbEvents rows now shown; grows by at most 10 per reading load and is capped at the
	 * number of rows read.
	 */
	private int loadedCount = 0;
	private String mydlinkId = "";

	/**
	 * Reentry guard so a scroll load and a service reply cannot rebuild eventItems at the same
	 * time; it is reset even after an exception.
	 */
	private boolean loading = false;
	ImageView searchImage;
	RelativeLayout imageSearchLayout;
	
	CustomDialog datePickerDialog;
	DatePicker datePicker;
	View datePickerView;
	DialogCallback progressDialog;
	
	/**
	 * Holds the chosen day at midnight; selectedTime is always set from it right after it changes,
	 * so the two describe the same day.
	 */
	Calendar calendar;
	long selectedTime;
	
	/**
	 * Thumbnails are looked up here as <mydlinkId>_<event time>.jpg.
	 */
	String imageDir;
	/** Handle incoming messages from the Service */
	final Messenger replyMessenger = new Messenger(new IncomingHandler(this));

	/**
	 * Handler of incoming messages from the service.
	 */
	static class IncomingHandler extends Handler
	{
		/**
		 * Weak reference so a queued message does not keep the fragment alive; once it is
		 * collected, messages are dropped at the null check.
		 */
		private final WeakReference<SearchEventListFragment> fragmentRef;

		public IncomingHandler(SearchEventListFragment fragment)
		{
			fragmentRef = new WeakReference<SearchEventListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SearchEventListFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;

			switch (msg.what)
			{
			case 17:
				Logger.info(fragment.logTag, "IncomingHandler", "IncomingHandler MSG_GET_IMAGE_PATH");
				break;
			case 35:
				Logger.info(fragment.logTag, "IncomingHandler", "IncomingHandler MSG_GET_IMAGE_DONE");
				break;
			case 31:
			// Both codes are handled as a finished event fetch: the dialog closes, and the list
			// reloads only when the reply's MydlinkID equals this fragment's id, so replies for
			// other devices are ignored.
			case 38:
				Logger.info(fragment.logTag, "IncomingHandler", "IncomingHandler MSG_GET_EVENT_DONE");
				fragment.progressDialog.onClose();
				if (msg.getData() != null)
				{
					String mydlinkId = msg.getData().getString("MydlinkID");
					if (mydlinkId != null && mydlinkId.compareTo(fragment.mydlinkId) == 0)
					{
							fragment.loadEventsFromDb(fragment.mydlinkId, true);
					}
				}
				break;
			case 32:
				Logger.info(fragment.logTag, "IncomingHandler", "IncomingHandler MSG_GET_EVENT_FAIL");
				fragment.progressDialog.onClose();
				break;

			case 33:
				Logger.info(fragment.logTag, "IncomingHandler", "IncomingHandler MSG_FAIL");
				fragment.progressDialog.onClose();
				break;
			case 34:
				Logger.info(fragment.logTag, "IncomingHandler", "IncomingHandler MSG_EVENT_STATUS");
				

				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.search_eventlist;
	}

	@Override
	protected void setupView()
	{
		rootView = getContentView();
		eventList = (MySectionList) rootView.findViewById(R.id.eventlist);
		searchImage = (ImageView) rootView.findViewById(R.id.imageSearch);
		imageSearchLayout = (RelativeLayout) rootView.findViewById(R.id.imgSearchLayout);
		imageSearchLayout.setBackgroundColor(Color.rgb(0x99, 0x99, 0x99));

		calendar = Calendar.getInstance();

		Bundle bundle = getArguments();
		try
		{
			// Calendar months are zero based, so "Month" must be too; if the arguments are null
			// the exception is logged and selectedTime stays 0.
			calendar.set(bundle.getInt("Year"), bundle.getInt("Month"), bundle.getInt("Day"), 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			selectedTime = calendar.getTimeInMillis();

			Logger.info(logTag, "initRes", "Get Search Date Year=" + bundle.getInt("Year") + "  Month=" + bundle.getInt("Month") + "  Day="
					+ bundle.getInt("Day"));
		}
		catch (Exception e)
		{
			Logger.error(logTag, "initRes", "Get Bundle Error Exception");
		}

		// The adapter and its list survive a view rebuild and are reattached below.
		if (adapter == null)
		{
			eventItems = new ArrayList<HashMap<String, Object>>();
			adapter = new EventListAdapter(eventItems);
		}

		eventList.setAdapter(adapter);
		eventList.setOnScrollToBottomListener(new ScrollToBottomListener());

		if (eventDatabase == null)
			eventDatabase = new EventDbManager(getActivity().getApplicationContext());

		try
		{
			// Message 18 carries the device name under "UserToken" and the app version under
			// "ApiSite"; any failure here is ignored.
			serviceMessenger = getMessenger();
			Bundle bundle2 = new Bundle();
			DeviceInfo device = getCloudDevice().getDeviceInfo();
			bundle2.putString("UserToken", device.getDeviceName());
			bundle2.putString("ApiSite", device.getAppVersion());
			Message msg2 = Message.obtain(null, 18);
			msg2.setData(bundle2);
			serviceMessenger.send(msg2);
		}
		catch (Exception e)
		{
		}

		List<CameraEntry> myList = getNvrDevices();
		if (myList != null)
		{
			// If the device list is null, mydlinkId stays "", and requestEvents then returns false
			// without sending.
			mydlinkId = myList.get(getCurrentNvrDevice()).device.getMydlinkId();
		}
		
		LayoutInflater li =(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		datePickerView= li.inflate(R.layout.custom_datepicker, null);
		datePicker = (DatePicker)datePickerView.findViewById(R.id.datePicker);
		datePicker.setCalendarViewShown(false);
		
		datePickerDialog = ((DialogHost)getActivity()).createContentDialog(datePickerView, getResources().getString(R.string.select_search_date), getResources().getString(R.string.cancel),
			    getResources().getString(R.string.ok), new DatePickerListener(), true);

		// Loading dialog that closes itself after 120 s (120*1000 ms) if no reply closes it first.
		progressDialog = ((DialogHost)getActivity()).createLoadingDialog("", 120*1000, null);
		
		imageDir = getActivity().getFilesDir() + "/_cnvr/nvr";
	}

	@Override
	protected void loadData()
	{
		imageSearchLayout.setOnClickListener(new ShowDatePickerClickListener());
		
		// The first page comes from the database; the service is asked only when that page holds
		// no events.
		loadEventsFromDb(mydlinkId, true);
	   
		if (loadedCount == 0)
		{
			requestEvents(mydlinkId, 13);
			progressDialog.onOpen();
			
		}
	}


	/**
	 * Rebuilds eventItems from scratch each call: one header for the selected day, a placeholder,
	 * then the first toLoad rows inserted under that header; readMore false redraws the same
	 * count.
	 */
	private void loadEventsFromDb(String myId, boolean readMore)
	{
		if (null == eventDatabase)
			return;
		if (loading)
			return;
		loading = true;
		try
		{
			long startTime = 0;
			long endTime = 0;
			long oneDay = 0;
			// Window from local midnight to one millisecond before the next; with 86,400,000 ms
			// per day, start 00:00:00.000 gives end 23:59:59.999.
			if (selectedTime > 0)
			{
				startTime = startOfDay(selectedTime);
				oneDay = 24 * 60 * 60 * 1000;
				endTime = startTime + oneDay - 1;
			}

			eventDatabase.removeOldEventList(myId, 8);

			if(dbEvents != null)
				dbEvents.clear();
			
			if (selectedTime > 0)
				dbEvents = eventDatabase.getEventList(myId, startTime, endTime);

			Logger.info(logTag, "readEventListFromDB", "GetEvent size " + dbEvents.size());

			eventItems.clear();

			// first create section
			HashMap<String, Object> headItem = new HashMap<String, Object>();
			headItem.put("itemdatatype", 1);
			headItem.put("itemdatadate", dateFormat.format(selectedTime));
			headItem.put("itemdatatime", selectedTime);
			eventItems.add(headItem);
			
			HashMap<String, Object> nullItem = new HashMap<String, Object>();
			nullItem.put("itemdatatype", 2);
			eventItems.add(nullItem);
			// add events until loaded count update
			int toLoad = loadedCount;
			if (readMore)
			{
				toLoad = (dbEvents.size() > (loadedCount + 10)) ? (loadedCount + 10) : dbEvents.size();
			}

			// With no rows nothing is inserted, so the placeholder row stays and the adapter shows
			// the no-record text.
			if (dbEvents.size() == 0)
			{
				toLoad = 0;
			}

			// add event to list until loadedCount reached
			int i = 0;
			int inserted = 0;
			while (i < toLoad)
			{
				NvrEventInfo event = dbEvents.get(i).getDeviceInfo();
				HashMap<String, Object> item = new HashMap<String, Object>();

				// Name fallback: the stored name if not empty, else motion text for types 256 and
				// 257, sound text for 512 and 513, else the type number as text.
				if (!event.getName().isEmpty())
				{
					item.put("itemdataname", event.getName());
				}
				else if (event.getType() == 256 || event.getType() == 257)
				{
					item.put("itemdataname", getString(R.string.motion_detected));
				}
				else if (event.getType() == 512 || event.getType() == 513)
				{
					item.put("itemdataname", getString(R.string.sound_detection));
				}
				else
				{
					item.put("itemdataname", "" + event.getType());
				}
				item.put("itemdatadate", timeFormat.format(event.getTime()));
				item.put("itemdatatype", 0);
				item.put("itemdatatime", event.getTime());
				// add event to section
				String section = dateFormat.format(event.getTime());
				int j = 0;
				while (j < eventItems.size())
				{
					HashMap<String, Object> data = eventItems.get(j);
					int type = (Integer) data.get("itemdatatype");
					if (type == 1 && data.get("itemdatadate").toString().equals(section))
					{
						// For the first event the row after the header is the placeholder, which
						// is removed and the offset reset; later events go after the previous one,
						// keeping database order. Header at 0: first event lands at 1, second at
						// 2.
						int nullType = (Integer) eventItems.get(j+1).get("itemdatatype");
						if (nullType == 2)
						{
							eventItems.remove(j+1);
							inserted = 0;
						}
						inserted += 1;
						
						eventItems.add(j + inserted, item);
						break;
					}
					j = j + 1;
				}
				i = i + 1;
			}
			loadedCount = toLoad;
			// Passes the same list back and notifies, so the list view redraws the rebuilt rows.
			adapter.setItems(eventItems);
		}
		catch (Exception e)
		{
			Logger.info(logTag, "readEventListFromDB", "readEventListFromDB Execption");
		}
		loading = false;
	}

	/**
	 * Local midnight of the given time; a zero or negative input gives midnight of the current
	 * day.
	 */
	private long startOfDay(long timeInMillis)
	{
		Calendar calendar = Calendar.getInstance();

		if (timeInMillis > 0)
			calendar.setTimeInMillis(timeInMillis);

		Calendar dest = Calendar.getInstance();
		// set(y, m, d, h, m, s) leaves milliseconds untouched, so they are cleared separately to
		// land exactly on midnight.
		dest.set(Calendar.MILLISECOND, 0);
		dest.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		return dest.getTimeInMillis();
	}

	// request latest event list from service
	private boolean requestEvents(String myID, int msgType)
	{
		boolean result = false;

		if (myID == null || myID.isEmpty())
			return result;

		long startTime = 0;
		long endTime = 0;

		try
		{
			if (msgType == 13)
			{
				boolean timeLine = false;
				long oneDay = 0;
				// Uses calendar, which the date picker and setupView keep at the same midnight as
				// selectedTime; QueryTimeLine is always false here.
				startTime = calendar.getTimeInMillis();
				oneDay = 24 * 60 * 60 * 1000;
				endTime = startTime + oneDay - 1;

				Logger.info(logTag, "getEventFromService", "startTime = " + dateFormat.format(startTime) + "  endTime= " +dateFormat.format(endTime));

				Message msg3 = Message.obtain(null, 13);
				
				Bundle bundle3 = new Bundle();
				bundle3.putString("MydlinkID", myID);
				bundle3.putLong("StartTime", startTime);
				bundle3.putLong("EndTime", endTime);
				bundle3.putBoolean("QueryTimeLine", timeLine);
				msg3.setData(bundle3);
				serviceMessenger.send(msg3);
			}
			else if (msgType == 16)
			{
				Message msg3 = Message.obtain(null, 16);
				
				Bundle bundle3 = new Bundle();
				bundle3.putString("MydlinkID", myID);
				msg3.setData(bundle3);
				serviceMessenger.send(msg3);
			}
			result = true;
		}
		catch (RemoteException e)
		{
			Logger.info(logTag, "getEventFromService", "getEventFromService Execption" + e.getMessage());
		}

		return result;
	}

	@Override
	protected BarConfig createBarConfig()
	{
		BarConfig bar = new BarConfig();
		bar.title = getActivity().getResources().getString(R.string.CNVR_MYCLIPS_SEARCH_RESULTS);
		return bar;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig()
	{
		BottomBarConfig config = new BottomBarConfig();
		config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		config.okText = getString(R.string.close);
		return config;
	}

	@Override
	protected boolean showHeader()
	{
		return false;
	}

	@Override
	protected void onLeftClick()
	{

	}

	@Override
	protected void onRightClick()
	{

	}

	@Override
	protected void onLeftBarClick()
	{

	}

	@Override
	protected void onRightBarClick()
	{
	}

	/**
	 * The bottom bar's only button closes this screen.
	 */
	@Override
	public void onOkClick()
	{
		popFragment();
	}

	@Override
	public void onResume()
	{
		try
		{
			// Each resume fetches the messenger again and sends 11 with replyTo set, so service
			// replies reach IncomingHandler.
			serviceMessenger = getMessenger();
			Message msg = Message.obtain(null, 11);
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);

			// Sends 17 only when lastQueryId is null or empty.
			if (lastQueryId == null || lastQueryId.isEmpty())
			{
				msg = Message.obtain(null, 17);
				serviceMessenger.send(msg);
			}
		}
		catch (RemoteException e)
		{
			Logger.info(logTag, "onResume", "SearchEventList onResume Exception" + e.getMessage());
		}
		if (paused)
		{
		}
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// Closes an open date picker so it is not left showing while paused.
		if(datePickerDialog != null)
			datePickerDialog.dismiss();
		
		paused = true;
		unregisterListener();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{

		// The database is closed only here, after the service listener message is sent.
		unregisterListener();
		if (eventDatabase != null)
			eventDatabase.close();
		super.onDestroy();
	}

 	private void unregisterListener()
	{
		try
		{
			// Sends 12 with the same replyTo as the 11 sent in onResume; called from both onPause
			// and onDestroy.
			Message msgM = Message.obtain(null, 12);
			msgM.replyTo = replyMessenger;
			serviceMessenger.send(msgM);
		}
		catch (RemoteException e)
		{
			Logger.info(logTag, "removeListener", "NvrTabEventList removeListener Exception");
		}
	}

	/**
	 * SectionList listener to load more history events
	 */
	public class ScrollToBottomListener implements MySectionList.OnScrollToBottomListener
	{
		@Override
		public void onScrolledToBottom()
		{
			// Each bottom reach shows up to ten more rows from the database; once all rows are
			// shown, the list only redraws.
			loadEventsFromDb(mydlinkId, true);
		}
	}

	/**
	 * available event list for display SectionList
	 */
	public class EventListAdapter extends BaseAdapter implements MySectionList.SectionAdapter
	{
		private List<HashMap<String, Object>> items;
		LayoutInflater inflater;

		public EventListAdapter(List<HashMap<String, Object>> items)
		{
			if (items != null)
				this.items = items;
			else
				this.items = new ArrayList<HashMap<String, Object>>();
			inflater = LayoutInflater.from(getActivity().getApplicationContext());
		}

		/**
		 * Three view types match itemdatatype 0, 1 and 2, which getItemViewType returns unchanged,
		 * so those values must stay in 0..2.
		 */
		public int getViewTypeCount()
		{
			return 3;
		}

		public int getItemViewType(int position)
		{
			return (Integer) items.get(position).get("itemdatatype");
		}

		@Override
		public boolean isSectionItem(int position)
		{
			// A section is a date header row.
			return position >= 0 && position < getCount()
					&& ((Integer) items.get(position).get("itemdatatype")) == 1;
		}

		public int getCount()
		{
			return items != null ? items.size() : 0;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public final class EventViewHolder
		{
			public ImageView thumbnail;
			public ImageView playIcon;
			public TextView nameText;
			public TextView dateText;
			public TextView sectionText;
			public TextView noRecordText;
		}

		/**
		 * One layout serves all three row kinds; each branch sets every child's visibility because
		 * recycled views keep the previous row's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			EventViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.nvr_item_event, parent, false);
				holder = new EventViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageView);
				holder.playIcon = (ImageView) convertView.findViewById(R.id.imagePlay);
				holder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
				holder.dateText = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.sectionText = (TextView) convertView.findViewById(R.id.textSection);
				holder.noRecordText = (TextView) convertView.findViewById(R.id.textViewNoRecord);
				convertView.setTag(holder);
			}
			else
			{
				holder = (EventViewHolder) convertView.getTag();
			}

			HashMap<String, Object> item = items.get(position);
			// Event rows alternate by position (even 0xFFF7F7F7, odd white), headers use
			// 0xFFD7D7D7, and the placeholder stays white.
			int color = 0xFFFFFFFF;
			int type = (Integer) item.get("itemdatatype");
			if (type == 0)
			{
				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.playIcon.setVisibility(View.VISIBLE);
				holder.nameText.setVisibility(View.VISIBLE);
				holder.dateText.setVisibility(View.VISIBLE);
				holder.sectionText.setVisibility(View.INVISIBLE);
				holder.noRecordText.setVisibility(View.INVISIBLE);
				// Example: id "abc" and time 1000 give imageDir + "/abc_1000.jpg"; the file is
				// decoded again on every bind, and a missing file shows nvr_default.
				String path = imageDir + "/" + (mydlinkId  + "_" + item.get("itemdatatime")) + ".jpg";
				Bitmap bitmap = loadBitmap(path);
				if (bitmap != null)
				{
					holder.thumbnail.setImageBitmap(bitmap);
				}
				else
				{
					holder.thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.nvr_default));
				}
				holder.nameText.setText(item.get("itemdataname").toString());
				holder.dateText.setText(item.get("itemdatadate").toString());
				color = position % 2 == 0 ? 0xFFF7F7F7 : 0xFFFFFFFF;
			}
			else if (type == 1)
			{
				holder.thumbnail.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.GONE);
				holder.dateText.setVisibility(View.GONE);
				holder.sectionText.setVisibility(View.VISIBLE);
				holder.noRecordText.setVisibility(View.GONE);
				holder.sectionText.setText(item.get("itemdatadate").toString());
				color = 0xFFD7D7D7;
			}
			else if (type == 2)
			{
				holder.thumbnail.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.INVISIBLE);
				holder.dateText.setVisibility(View.INVISIBLE);
				holder.sectionText.setVisibility(View.INVISIBLE);
				holder.noRecordText.setVisibility(View.VISIBLE);
			}
			convertView.setBackgroundColor(color);

			return convertView;
		}

		public void setItems(List<HashMap<String, Object>> items)
		{
			this.items = items;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Returns null when the file is missing or decoding throws; the finally block closes whichever
	 * stream is still set.
	 */
	protected Bitmap loadBitmap(String filename)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options options;
		FileInputStream fis = null;

		File file = new File(filename);

		if (!file.exists())
		{
			return bitmap;
		}

		try
		{
			fis = new FileInputStream(file);
			options = new BitmapFactory.Options();
			// The first pass fills only the bounds in options; the stream is then reopened because
			// the first decode consumed it.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.error("NvrTabEventList", "getBitmapFromFile", e.getMessage());
		}
		finally
		{
			try
			{
				if (fis != null)
					fis.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return bitmap;
	}
	
	/**
	 * Clicking buttonR moves calendar and selectedTime to midnight of the picked date and asks the
	 * service for that day; the list reloads when the reply arrives. Any click dismisses the
	 * dialog.
	 */
	private class DatePickerListener implements CustomDialog.EditTextListener
	{
		@Override
		public void onViewClick(View v)
		{
			//Get the date and redraw
			if (v.getId() == R.id.buttonR)
			{
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				selectedTime = calendar.getTimeInMillis();
				
				requestEvents(mydlinkId, 13);
				progressDialog.onOpen();
			}
			datePickerDialog.dismiss();
		}
		/**
		 * The remaining listener callbacks are required by the interface and do nothing here.
		 */
		@Override
		public void onCheckedChange(CompoundButton arg0, boolean arg1){}
		@Override
		public void beforeTextChanged2(CharSequence s, int start, int count, int after){}
		@Override
		public void afterTextChanged2(Editable s){}
		@Override
		public void onItemClick2(AdapterView<?> parent, View view, int position, long id){}
		  @Override
		  public void onTextChanged2(CharSequence s, int start, int before, int count){}
		}

	public class ShowDatePickerClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Starts the picker on the day now shown before opening the dialog.
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
		}
	}	
}
