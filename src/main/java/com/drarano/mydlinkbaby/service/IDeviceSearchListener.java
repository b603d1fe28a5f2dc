package com.drarano.mydlinkbaby.service;

/**
 * Callbacks a finder uses to report search progress. BaseFinder calls deviceSearchBegin and
 * deviceSearchEnd with the task as sender and null extra info.
 */
public interface IDeviceSearchListener {
	public void deviceSearchBegin(Object sender, Object extraInfo);
	public void deviceSearchEnd(Object sender, Object extraInfo);
	public void deviceFound(Object sender, Object extraInfo);
	public void deviceSearchError(Object sender, Object extraInfo);
}
