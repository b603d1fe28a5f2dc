/*
 * Input for SnapshotImageFetcher: camera id, numeric event time, API client.
 */
package com.drarano.mydlink.cnvr.snapshot;

import com.drarano.framework.openapi.OpenApiHelper;

public class SnapshotParams {
	
	public String deviceId;
	public OpenApiHelper apiClient;
	public String eventTime = "";
}
