/*
 * Shows a list of key/value maps through an inner BaseAdapter that turns each row into a TextView
 * and styles the row at _selected apart from the rest. Taps and scrollTo both go through select,
 * which moves _selected, marks the ListView's checked item and redraws; only a tap also calls the
 * listener. setData swaps in a new list and puts the highlight back on the first row.
 */
package com.jalsalor.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A scrolling list of choices with one selected. Each entry is a map holding "key" (what
 * getSelected returns and the listener gets) and "value" (the text shown).
 */
public class UIPickerView extends ListView {

	public interface IPickerViewListener {
		void onItemSelected(String key);
	}

	private List<HashMap<String, String>> _data = new ArrayList<HashMap<String, String>>();
	/**
	 * Starts at 0, so a non-empty list shows its first row as selected before any tap.
	 */
	private int _selected = 0;
	private IPickerViewListener _listener = null;

	private final BaseAdapter _adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int position) {
			return _data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
			tv.setText(_data.get(position).get("value"));
			// The selected row is larger and darker on a light grey band; the others are smaller
			// grey text with no background.
			tv.setTextSize(position == _selected ? 20 : 16);
			tv.setTextColor(position == _selected ? 0xff292929 : 0xff9a9a9a);
			tv.setBackgroundColor(position == _selected ? 0xffe9e9ea : Color.TRANSPARENT);
			tv.setPadding(24, 12, 24, 12);
			return tv;
		}
	};

	public UIPickerView(Context context) {
		super(context);
		init();
	}

	public UIPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UIPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setAdapter(_adapter);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// select runs first so that getSelected returns the tapped row's key.
				select(position);
				if (_listener != null)
					_listener.onItemSelected(getSelected());
			}
		});
	}

	/**
	 * The list object itself is kept, so changes made to it later appear on the next redraw.
	 */
	public void setData(List<HashMap<String, String>> data) {
		_data = data;
		_selected = 0;
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Selects the entry at index and brings it into view.
	 */
	public void scrollTo(int index) {
		if (index < 0 || index >= _data.size())
			return;
		select(index);
		setSelection(index);
	}

	/**
	 * Row styling comes from _selected in getView, so notifyDataSetChanged is what restyles the
	 * old and new rows.
	 */
	private void select(int index) {
		_selected = index;
		setItemChecked(index, true);
		_adapter.notifyDataSetChanged();
	}

	/**
	 * The key of the selected entry, or null when there are none.
	 */
	public String getSelected() {
		// An empty list gives null, since 0 is then past the end.
		if (_selected < 0 || _selected >= _data.size())
			return null;
		return _data.get(_selected).get("key");
	}

	public void setListener(IPickerViewListener listener) {
		_listener = listener;
	}
}
