/*
 * Chooses an uploader for a session. APPRO or ALPHA vendors, or Dgtalkie support, get a
 * DgtalkieUpStream, and every other session gets null.
 */
package com.drarano.audio.stream;

import com.drarano.audio.info.MediaInfo;
import com.drarano.framework.nusp.model.CameraVendor;

public class UploaderFactory {

	public static Uploader create(MediaInfo info) {
		Uploader uploader = null;
		if (info.getVendor() == CameraVendor.APPRO || info.isDgtalkieSupported() || info.getVendor() == CameraVendor.ALPHA) {
			uploader = new DgtalkieUpStream();
		}
		return uploader;
	}

}
