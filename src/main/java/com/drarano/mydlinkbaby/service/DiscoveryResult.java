/*
 * Plain record of one discovered camera, filled by the finders. Fields default to empty strings
 * and port 80.
 */
package com.drarano.mydlinkbaby.service;

public class DiscoveryResult {
	public String modelName;
	public  String nickName;
	public  String modelType;
	public  String ip;
	public  String mac;
	public  int port;
	
	public DiscoveryResult() {
		modelName = "";
		nickName = "";
		modelType = ""; 
		ip = "";
		mac = "";
		port = 80;
	}
	
	/**
	 * Log line of the fields in order, leaving out port.
	 */
	public String print() {
		return modelName + ", " + nickName + ", " + modelType + ", " + ip + ", " + mac ; 
	}
}
