/*
 * Serializable push-notification state for one device: a notify flag, a device number, and a
 * counter that IncreaseCounter raises and resetCounter zeroes.
 */
package com.drarano.mydlinkbaby.model;

import java.io.Serializable;

public class PushProfile implements Serializable{
	private static final long serialVersionUID = 1L;
	private boolean _notify;
	private int _mydlink_no;
	private int _counter = 0;
	
	public void setNotify(boolean flag){
		_notify = flag;
	}
	public boolean isNotify(){
		return _notify;
	}
	
	public void setMydlinkNo(int mydlink_no){
		_mydlink_no = mydlink_no;
	}
	public int getMydlinkNo(){
		return _mydlink_no;
	}
	
	public void IncreaseCounter(){
		// No bound check; past Integer.MAX_VALUE it wraps negative.
		_counter++;
	}
	
	public void resetCounter(){
		_counter = 0;
	}
	
	public int getCounter(){
		return _counter;
	}
}
