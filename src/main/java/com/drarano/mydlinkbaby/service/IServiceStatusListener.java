/*
 * Callbacks for a service's start, its stop, and failures reported with an integer error code.
 */
package com.drarano.mydlinkbaby.service;

public interface IServiceStatusListener {
	public void onServiceStart() ;
	public void onServiceStop() ;
	public void onError(int ErrorCode) ;
}
