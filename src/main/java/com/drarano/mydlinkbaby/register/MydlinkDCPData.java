/*
 * Holds a set of string values that start out null, plus a check that reports whether the required
 * ones have all been filled in.
 */
package com.drarano.mydlinkbaby.register;

public class MydlinkDCPData {
	public String M						= null;	
	public String X						= null;
	public String D						= null;			
	
	
	public String R						= null;		
	public String W						= null;			
	public String U						= null;			
	public String Y						= null;		
	public String G						= null;			
	public String mydlinkNumber			= null;	
	public String mydlinkWebSite		= null;
	
	/**
	 * Returns true only when G, R, Y, mydlinkNumber and mydlinkWebSite are all non-null; M, X, D,
	 * W and U are not checked.
	 */
	public boolean isReceiveAllInfo(){
		if (this.G != null &&
			this.R != null &&
		    this.Y != null &&
		    this.mydlinkNumber != null &&
		    this.mydlinkWebSite != null){
			return true;
		}else{
			return false;
		}
	}
}
