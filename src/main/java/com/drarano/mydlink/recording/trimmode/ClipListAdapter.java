/*
 * Feeds a list of clips into row views, each showing a thumbnail, file name, duration text, a
 * new-clip badge and, by clip status, a spinner or a play icon. Rows are inflated from a phone or
 * tablet layout only when no view is offered for reuse, and their child views are cached in a
 * holder kept in the view tag. Thumbnail taps pass the clip's id to onClipClicked, which finds the
 * clip's current index and calls back into MyClipFragment.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.framework.log.Logger;

import java.util.List;

public class ClipListAdapter extends BaseAdapter
{

	/**
	 * Kept as the caller's list reference, not a copy, and read on every call; it stays null if
	 * the constructor is given null.
	 */
	List<ClipItem> clips;

	LayoutInflater inflater;

	MyClipFragment listener;

	String mydlinkNo;

	/**
	 * Counts binds of non-null clips; a newly inflated holder records the count reached at that
	 * moment in its clipStatus.
	 */
	int renderCount = 0;

	boolean tablet = false;

	public ClipListAdapter(List<ClipItem> clips, MyClipFragment listener, String id, LayoutInflater inflater, boolean tablet)
	{

		if (null != clips)
		{
			this.clips = clips;
		}
		this.listener = listener;
		this.mydlinkNo = id;
		this.inflater = inflater;
		this.renderCount = 0;
		this.tablet = tablet;
	}

	@Override
	public int getCount()
	{
		return clips.size();
	}

	@Override
	public Object getItem(int i)
	{
		return clips.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewgroup)
	{

		ClipViewHolder clipViewHolder = null;

		View currentView;

		// A recycled row already has its holder in the tag, so the layout is inflated and searched
		// only for new rows.
		if (view == null)
		{

			if (tablet)
			{
				currentView = inflater.inflate(R.layout.clip_unit_tablet, viewgroup, false);
			}
			else
			{
				currentView = inflater.inflate(R.layout.clip_unit, viewgroup, false);
			}

			clipViewHolder = new ClipViewHolder();
			clipViewHolder.thumbView = (ImageView) currentView.findViewById(R.id.video_pic);
			clipViewHolder.playIcon = (ImageView) currentView.findViewById(R.id.pic_play);
			clipViewHolder.fileNameView = (TextView) currentView.findViewById(R.id.file_name);
			clipViewHolder.lengthView = (TextView) currentView.findViewById(R.id.video_length);
			clipViewHolder.progressBar = (ProgressBar) currentView.findViewById(R.id.progressing);
			clipViewHolder.newClipIcon = (ImageView) currentView.findViewById(R.id.new_clip_icon);
			clipViewHolder.clipStatus = renderCount;

			clipViewHolder.posId = "";

			currentView.setTag(clipViewHolder);
		}
		else
		{
			currentView = view;
			clipViewHolder = (ClipViewHolder) currentView.getTag();
		}

		ClipItem currentClip = clips.get(i);

		if (null != currentClip)
		{
			// The click listeners below read posId when tapped, not when set, so refreshing it on
			// each bind makes a recycled row act on the clip it now shows.
			clipViewHolder.posId = currentClip.clipId;

			if (clipViewHolder.thumbView != null)
			{

				// Status -1 always shows the generic clip icon; any other status shows the loaded
				// bitmap, or the gray placeholder while thumbnail is still null.
				if (currentClip.clipStatus != -1)
				{

					if (currentClip.thumbnail != null)
					{
						clipViewHolder.thumbView.setImageBitmap(currentClip.thumbnail);
					}
					else
					{
						clipViewHolder.thumbView.setImageResource(R.drawable.clips_view_gray);
					}
				}
				else
				{
					clipViewHolder.thumbView.setImageResource(R.drawable.my_clips_icon);
				}

			}

			// Status 0 shows the spinner and hides the play icon. Both make the thumbnail clickable;
			// status 1 hides the spinner and shows the play icon again.
			if (currentClip.clipStatus == 0)
			{
				if (clipViewHolder.progressBar != null)
				{
					clipViewHolder.progressBar.setVisibility(View.VISIBLE);
				}

				if (clipViewHolder.playIcon != null)
				{
					clipViewHolder.playIcon.setVisibility(View.INVISIBLE);
				}

				final ClipViewHolder retryHolder = clipViewHolder;
				clipViewHolder.thumbView.setOnClickListener(tapped -> onClipClicked(retryHolder.posId));
			}
			else if (currentClip.clipStatus == 1)
			{
				if (clipViewHolder.progressBar != null)
				{
					clipViewHolder.progressBar.setVisibility(View.INVISIBLE);
				}

				if (clipViewHolder.playIcon != null)
				{
					clipViewHolder.playIcon.setVisibility(View.VISIBLE);

					final ClipViewHolder clickHolder = clipViewHolder;
					clipViewHolder.thumbView.setOnClickListener(new View.OnClickListener()
						{
							
						@Override
						public void onClick(View view)
						{
							Logger.debug("ClipAdapter", "onClick", "PosID:" + clickHolder.posId + "deive:" + clickHolder.fileNameView);
							onClipClicked(clickHolder.posId);
						}
					});
				}
			}
			else
			{
				// Other statuses, such as -1, leave the play icon and any click listener from the
				// row's earlier use in place; a tap then reaches onClipClicked, which acts only on
				// statuses 0 and 1.
				if (clipViewHolder.progressBar != null)
				{
					clipViewHolder.progressBar.setVisibility(View.INVISIBLE);
				}
			}

			if (clipViewHolder.fileNameView != null)
			{
				clipViewHolder.fileNameView.setText(currentClip.fileName);
			}

			if (clipViewHolder.lengthView != null)
			{
				clipViewHolder.lengthView.setText(currentClip.durationText);
			}

			if (clipViewHolder.newClipIcon != null)
			{
				if (currentClip.isNew)
				{
					clipViewHolder.newClipIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					clipViewHolder.newClipIcon.setVisibility(View.INVISIBLE);
				}
			}

			renderCount++;

		}

		return currentView;
	}

	/**
	 * Looks the id up by a linear scan and takes the first match, so each scanned clip needs a
	 * non-null clipId. With ids a, b, c and posId b, index 1 is found; an id no longer in the list
	 * does nothing.
	 */
	private void onClipClicked(String posId)
	{

		int posIndex = -1;

		for (int i = 0; i < clips.size(); i++)
		{
			if (clips.get(i).clipId.equals(posId))
			{
				posIndex = i;
				break;
			}
		}

		if (posIndex != -1)
		{
			if (clips.get(posIndex).clipStatus == 1)
			{
				listener.openClip(posIndex);
			}
			else if (clips.get(posIndex).clipStatus == 0)
			{
				listener.showRetryDialog(posIndex);
			}
		}
	}

	public final class ClipViewHolder
	{
		public ImageView	thumbView;
		public ImageView	playIcon;
		public TextView		fileNameView;
		public TextView		lengthView;
		public ProgressBar	progressBar;
		public int			clipStatus;
		public ImageView	newClipIcon;
		public String posId;
	}
}
