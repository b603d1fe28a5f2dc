/*
 * Writes the channel's current snapshot as a full-quality JPEG into DCIM/MydlinkBabyCam on
 * external storage and asks the media scanner to index it. If the task was built with isSendEMail
 * true, it then opens a share chooser with the saved file attached. All of this runs in
 * doInBackground. Exceptions are logged and swallowed. The result is 0 when a file of the same
 * name already exists and 100 in every other case, including after an error.
 */
package com.drarano.mydlinkbaby.service;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.drarano.mydlinkbaby.model.Channel;
import com.jalsalor.debug.LogEx;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class PhotoEmailTask extends AsyncTask<Integer, Void, Integer> {
	
	boolean isSendEmail = false;
	Channel mChannel = null;
	View mBGView = null;	
	Activity mActivity = null;
	private final static String TAG="nevin";

	public PhotoEmailTask(Channel channel,boolean isSendEMail,Activity activity)
	{
		isSendEmail = isSendEMail;
		mChannel = channel;
		mActivity = activity;
	}
	
	/**
	 * A list with exactly one name becomes ACTION_SEND with a single stream. Zero or several names
	 * become ACTION_SEND_MULTIPLE with a list of URIs. Each URI is folder + "/" + name.
	 */
	private void emailFiles(String folder, ArrayList<String> fileAry) {
		Intent i = null;		
		
		if (fileAry == null || fileAry.size() != 1) {
			ArrayList<Uri> fileUri = new ArrayList<Uri>();
			for (String f : fileAry) {
				fileUri.add(Uri.parse(folder + "/" + f));
			}
			i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			i.setType("application/zip");
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUri);
		}
		else
		{
			i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("application/zip");
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse(folder + "/" + fileAry.get(0)));
		}

		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Notification");

		i.putExtra(android.content.Intent.EXTRA_TEXT, "Please refer to attachment for details.");
		
		// The recipient is an empty string, so the user fills in the address in the chosen app.
		String sendTo = "";
		sendTo = sendTo.trim();
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sendTo });
		mActivity.startActivity(Intent.createChooser(i, "Select Destination"));
	}

	@Override
	protected Integer doInBackground(Integer... params) {

		try {

			File filePath;
			// The folder is created below with mkdir, which makes only the last level, so the DCIM
			// directory must already exist.
			String folder = Environment.getExternalStorageDirectory().toString() + "/DCIM/MydlinkBabyCam";

			filePath = new File(folder);
			if (!filePath.exists()) {
				filePath.mkdir();
			}

			ArrayList<String> fileAry = new ArrayList<String>();					
			
			// With no snapshot, nothing is written and fileAry stays empty, but the email step
			// below still runs.
			if (mChannel.snapshot() != null)
			{
				Date date = new Date();
				Timestamp ts = new Timestamp(date.getTime());
				// Removing ':', '-', ' ' and '.' from the Timestamp text leaves only the digits of
				// the date, the time and the fractional seconds. The length of that name varies,
				// because Timestamp drops trailing zeros from the fraction.
				String time_string = ts.toString();
				time_string = time_string.replace(":", "").replace("-", "")
						.replace(" ", "").replace(".", "");
				String snapshotFileName = time_string + ".jpg";

				fileAry.add(snapshotFileName);

				File snapshot = new File(folder, snapshotFileName);
				// A second save within the same timestamp text returns 0 here and skips the scan
				// and the email.
				if (snapshot.exists())
					return 0;

				FileOutputStream fos = new FileOutputStream(
						snapshot);

				try {
					// Quality 100 is the maximum the JPEG encoder accepts. The finally block
					// closes the stream even if compress throws.
					mChannel.snapshot()
							.compress(
									Bitmap.CompressFormat.JPEG,
									100, fos);
					fos.flush();
				} finally {
					fos.close();
				}

				// Broadcasts the new file to the media scanner so that gallery apps can list it.
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(snapshot));				
				mActivity.sendBroadcast(intent);			
			}

			if (isSendEmail) {
				emailFiles("file://"+folder, fileAry);
				isSendEmail = false;
			}

		} catch (Exception e) {
			LogEx.e(TAG, "CameraOnClickListener:" + e.toString());
			e.printStackTrace();
		}

		return 100;
	}
}
