/*
 * Bound service that can loop the bundled silence clip through a MediaPlayer at full volume:
 * startPlayback creates and starts a player, stopPlayback stops and releases it, and onDestroy
 * calls stopPlayback. START_STICKY asks the system to recreate the service if its process is
 * killed.
 */
package com.drarano.mydlink.service;


import com.drarano.mydlinkbaby.R;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

public class AudioService extends Service
{
	private MediaPlayer player;
	private boolean playing = true;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return Service.START_STICKY;
	}
	
	public final class AudioServiceBinder extends Binder
	{
		
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new AudioServiceBinder();
	}
	
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}
	
	/**
	 * Returns false when creating or starting the player throws; the error is printed, not
	 * rethrown.
	 */
	public boolean startPlayback()
	{
		boolean ret = true;
		try
		{
			player = MediaPlayer.create(this, R.raw.silence);
	        player.setLooping(true);
	        player.setVolume(1.0f, 1.0f);
	        player.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public void stopPlayback()
	{
		try
		{
			if(player != null)
			{
				player.stop();
				player.release();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onDestroy()
	{
		stopPlayback();
	}

}
