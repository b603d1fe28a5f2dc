/*
 * Data and view-holder types for playback lists: three sortable, mutable item types with public
 * fields, and three holders that cache the widgets of a list row. Each compareTo orders items in
 * descending order, so sorting a list puts the largest name or number first.
 */
package com.drarano.mydlink.playback;

import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PlaybackListItems {

	public static class RecordingItem implements Comparable<Object> {
		public RecordingItem(String fileName, String dateStr, String filePath) {
			this.fileName = fileName;
			this.dateText = dateStr;
			this.filePath = filePath;
			// String.replace swaps every "mp4" in the path, so "/rec/a.mp4" gives the thumbnail
			// path "/rec/a.jpg".
			this.thumbPath = filePath.replace("mp4", "jpg");
		}

		public String fileName = "";
		public String dateText = "";
		public String filePath = "";
		public String thumbPath = "";
		public boolean selected = false;
		public boolean marked = false;
		public Bitmap thumbnail;

		@Override
		public int compareTo(Object another) {
			// The argument is compared with this, which reverses the natural order: names sort
			// descending and ignore case, so "b.mp4" comes before "A.mp4".
			return ((RecordingItem) another).fileName.compareToIgnoreCase(this.fileName);
		}
	}

	public static class RecordKey implements Comparable<Object> {
		public RecordKey(String majorKey, String minorKey, String subKey) {
			major = majorKey;
			minor = minorKey;
			sub = subKey;
		}

		public String major = "";
		public String minor = "";
		public String sub = "";
		public boolean selected = false;

		@Override
		public int compareTo(Object another) {
			// The keys compare major, then minor, then sub, each parsed as an integer and in
			// descending order. Equal strings are never parsed. Strings that differ but parse
			// equal, such as "07" and "7", return 0 at that level and do not fall through to the
			// next one.
			if (!major.equals(((RecordKey) another).major))
				return Integer.parseInt(((RecordKey) another).major) - Integer.parseInt(major);
			else if (!minor.equals(((RecordKey) another).minor))
				return Integer.parseInt(((RecordKey) another).minor) - Integer.parseInt(minor);
			else if (!sub.equals(((RecordKey) another).sub))
				return Integer.parseInt(((RecordKey) another).sub) - Integer.parseInt(sub);
			else
				return 0;
		}
	}

	public static class IndexedItem implements Comparable<Object> {
		public IndexedItem(String index) {
			this.index = index;
		}

		public String index = "";
		public boolean selected = false;

		@Override
		public int compareTo(Object another) {
			// Indexes are parsed as integers and sorted in descending order, so "10" sorts before
			// "9".
			return Integer.parseInt(((IndexedItem) another).index) - Integer.parseInt(index);
		}
	}

	public static class PlaybackItemHolder {
		public TextView titleText;
		public TextView subtitleText;
		public CheckBox selectBox;
		public ImageView thumbnail;
		public ProgressBar progressBar;
		public ImageView statusIcon;
	}

	public static class CheckItemHolder {
		public TextView nameText;
		public CheckBox checkBox;
	}

	public static class TextCheckHolder {
		public TextView titleText;
		public CheckBox checkBox;
	}

}
