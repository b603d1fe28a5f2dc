package com.drarano.framework.util.storage;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space where recordings and snapshots are saved.
 */
public class StorageInfo {

	/** Free megabytes on the external storage, 0 when it is not mounted. */
	public static long getAvailableSize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0L;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes() / (1024L * 1024L);
	}
}
