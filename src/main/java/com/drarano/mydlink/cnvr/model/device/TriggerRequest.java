package com.drarano.mydlink.cnvr.model.device;

import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;

/**
 * Handed on with "CNVR_NextTo...Page": the camera client already connected through the tunnel and
 * the camera whose detection setting page opens next.
 */
public class TriggerRequest {
	public CommandFacade client;
	public DeviceInfo2 info;
	public DeviceListEntry device;
}
