package com.drarano.mydlink.proxy;

import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.tunnel3.Tunnel;
import com.drarano.mydlink.net.ConsoleLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyManager {
	List<ProxyServer> servers = null;
	
	public ProxyManager() {
		this.servers = Collections.synchronizedList(new ArrayList<ProxyServer>(10));
	}
	
	/**
	 * The returned server is not started.
	 */
	public ProxyServer allocServer(Tunnel tunnel, BaseConfig config) {
		ProxyServer server=null;
		boolean isFresh =false;
		int size=0 ;
		//select a idle server
		if(!this.servers.isEmpty()){
			for (size=0 ; size<this.servers.size() ; size++) {
				server = this.servers.get(size);
				if(server!=null && server.isClosed() && server.getState() == Thread.State.TERMINATED){
					isFresh = true;
					server = new ProxyServer(tunnel, config);
					// set() puts the new server in the place of the closed one whose thread has ended.
					this.servers.set(size, server);
					break;
				}
					
			}
		}
		
		// After the scan, size equals the list length. Creation is refused only when exactly 9
		// servers exist and none is closed. In that case null is returned.
		if(!isFresh)	//alloc failed
		{
			//check whether the max number has been reached
			if(size == 9) {
				ConsoleLog.log("The alloc proxy server have reached max number, so current alloc failed!!!");
				server = null;
			} else {
				ConsoleLog.log("----------Alloc new fresh proxy server----------");
				server = new ProxyServer(tunnel, config);
				this.servers.add(size, server);
			}
		}
		
		return server;
	}
	
	public int stopAll() {
		for (int i = 0; i < servers.size(); i++) {
			if(servers.get(i)!=null)
				servers.get(i).closeProxy();
		}
		return 0;
	}
	
	public ProxyServer findServer(String wuid)
	{
		int i=0;
		for(i=0 ; i<servers.size() ; i++)
		{
			ProxyServer thisServer = servers.get(i);
			if(thisServer == null || thisServer.getTunnel() == null
					|| thisServer.getTunnel().getDevice() == null)
			{
				continue;
			}
			// The first match wins. A null wuid throws.
			if(wuid.equals(thisServer.getTunnel().getDevice().getWuid()))
			{
				return thisServer;
			}
		}
		return null;
	}
	
	public ProxyServer removeServer(String wuid)
	{
		try
		{
			int i=0;
			for(i=0 ; i<servers.size() ; i++)
			{
				// A null entry, tunnel or device is skipped.
				ProxyServer thisServer = servers.get(i);
				if(thisServer == null || thisServer.getTunnel() == null
						|| thisServer.getTunnel().getDevice() == null)
					continue;
				if(wuid.equals(thisServer.getTunnel().getDevice().getWuid()))
					return servers.remove(i);
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public int closeServer(String wuid)
	{
		int ret=0;
		ProxyServer server;
		server = findServer(wuid);
		
		if(server == null)
			ret = -1;
		else
		{
			// closeProxy() always returns 0, so a found server is always removed.
			ret = server.closeProxy();
			if(ret==0)
				removeServer(wuid);
		}
		return ret;
	}

	
	

}
