/*
 * Looks up the devices on the account held in the inherited _username and _password through
 * OpenApiUtils, first listing them and then filling in their details. It keeps only baby-cam
 * models and copies each one into a MydlinkDeviceResult that is appended to the inherited
 * _resultList. Any exception ends the search and is reported through _statusListener, if one is
 * set, with a message chosen by getFailString.
 */
package com.drarano.mydlinkbaby.service;

import android.content.Context;

import com.drarano.mydlink.entity.AdvancedDevice;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.nusp.exception.ProtocolException2;
import com.drarano.framework.nusp.exception.SessionException;
import com.drarano.framework.nusp.exception.ConfigException;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.DeviceConnector;

import java.util.List;

public class MydlinkDeviceFinder extends BaseFinder<MydlinkDeviceResult>
{
    public MydlinkDeviceFinder(Context context)
    {
        super(context);
    }
    
    @Override
    protected void doSearchTask()
    {
    	try
    	{
    		// Two remote steps in order: the bare device list, then setDeviceInfo with the same
    		// credentials to add the per-device details read below.
    		List<AdvancedDevice> adList = OpenApiUtils.getDeviceList(_username, _password);
        	List<AdvancedDevice> adListInfo = OpenApiUtils.setDeviceInfo(adList, _username, _password);
        	for (AdvancedDevice ad: adListInfo)
        	{
        		// Models that DeviceConnector does not recognise as baby cams are skipped and
        		// never reach _resultList.
        		if ( !DeviceConnector.isBabyCamModel( ad.getDeviceModel()) )
        		{
        			continue;
        		}
        		
        		MydlinkDeviceResult raw_data = new MydlinkDeviceResult();
        		raw_data.mydlink_no = ad.getMydlinkNo();
                raw_data.mac_address = ad.getMac();
                // The time of this search in epoch milliseconds as text, not a value reported by
                // the device.
                raw_data.last_access_time = "" + System.currentTimeMillis();
                raw_data.model_name = ad.getDeviceModel();
                raw_data.device_nickname = ad.getDeviceName();
                raw_data.authentication_key_for_signaling = ad.getInterface();
                raw_data.local_IP = ad.getLocalIP();
                raw_data.upnp_ip = ad.getUpnpIP();
                raw_data.upnp_port = ad.getUpnpPort();
                raw_data.device_password = ad.getDevicePassword();
                raw_data.signal_address = ad.getSite();
                raw_data.is_online = ad.getOnline();
                raw_data.is_fw_uptodate = ad.is_fw_uptodate();
        		_resultList.add(raw_data);
        	}
    	}
    	catch ( Exception e )
    	{
    		e.printStackTrace();
    		
    		if ( _statusListener != null )
            {
            	_statusListener.deviceSearchError(this, getFailString(e));
            } 
    	}
    }
    
    /**
     * Compares exact classes rather than using instanceof, so a subclass of these exceptions gets
     * the network message. The three listed types map to the wrong-credentials string, and every
     * other exception maps to the network string.
     */
    private String getFailString(Exception e)
    {  
    	String msg;
    	if (e.getClass() == ConfigException.class || e.getClass() == SessionException.class || e.getClass() == ProtocolException2.class)
    	{
    		// wrong username and password
    		msg = _context.getResources().getString(R.string.wrong_email_or_pwd_pls_try_again);
    	}
    	else
    	{
    		// can not connect to mydlink site
    		msg = _context.getResources().getString(R.string.please_check_network);
    	}
    	
    	return msg;
    }
}
