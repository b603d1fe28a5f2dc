/*
 * Supplies a ListView with news rows from a list of string maps, filling each row's date and title
 * from the "newsDate" and "newsTitle" keys. getView inflates item_news_list only when no recycled
 * view is offered. It stores the found TextViews in a ViewHolder set as the view's tag, so a
 * reused row skips the lookups. The list is held by reference, so getCount and getView always read
 * its current contents.
 */
package com.drarano.mydlink.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.Map;

public class NewsListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private ViewHolder holder;
	private ArrayList<Map<String, String>> newsList;

	public NewsListAdapter(Context context, ArrayList<Map<String, String>> newsList)
	{
		this.inflater = (LayoutInflater) ((Activity) context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.newsList = newsList;
	}

	@Override
	public int getCount()
	{
		return newsList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the row id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_news_list, null);

			holder = new ViewHolder();
			holder.dateText = (TextView) convertView.findViewById(R.id.news_date);
			holder.titleText = (TextView) convertView.findViewById(R.id.news_title);

			convertView.setTag(holder);
		}
		else
		{
			// A recycled view already carries its holder as a tag from the branch above, so no
			// lookup is repeated.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.dateText.setText(newsList.get(position).get("newsDate"));
		holder.titleText.setText(newsList.get(position).get("newsTitle"));
		return convertView;
	}

	public class ViewHolder
	{
		public TextView dateText;
		public TextView titleText;
	}
}
