/*
 * Player control bar (play/pause, previous, next, time labels and a 0–1000 seek bar) that drives
 * either a MediaPlayer or a MediaView. setMediaPlayer and setMediaView choose the target through
 * playerMode, and every playback call branches on that mode. progressHandler refreshes the bar
 * about once per second from startProgressUpdates until stopProgressUpdates. A drag on the bar
 * pauses playback, records the position and seeks on release, forwarding each event to an optional
 * outside listener. One of the two setters must be called before anything that queries playback,
 * because the mode defaults to MODE_PLAYER with no player set.
 */
package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.media.ui.MediaView;
public class PlaybackPlayerController extends RelativeLayout 
{
	public static int MODE_PLAYER = 0;
	public static int MODE_MEDIA_VIEW = 1;
	
	private MediaPlayer mediaPlayer;
	private MediaView mediaView;

	private Button previousButton;	
	private Button playButton;	
	private Button nextButton;
	private TextView playTimeText;
	private TextView allTimeText;
	private SeekBar seekBar;
	
	private SeekBar.OnSeekBarChangeListener seekBarListener;
	
	private String logTag = "PlaybackPlayerController";
	private int playerMode = MODE_PLAYER;
	
	/**
	 * Holds the last user-dragged bar value (-1 before any drag); seeking marks that a drag
	 * changed the value and is cleared when the seek is applied.
	 */
	private int seekProgress = -1;
	private boolean seeking = false;
	/**
	 * Captured when a drag starts, before the forced pause, so the owner can read it through
	 * getBeforePlayingState; this class does not resume playback after seeking.
	 */
	private boolean beforePlayingState = false;
	
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int position = updateProgress(false);
			// The delay is timed to the next whole second of playback: at position 3250 ms it
			// waits 750 ms. Message code 1 is what stopProgressUpdates removes.
			progressHandler.sendEmptyMessageDelayed(1, 1000 - (position % 1000));
		}
	};
	
	private SeekBar.OnSeekBarChangeListener seekBarTouchListener = new SeekBar.OnSeekBarChangeListener() 
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			Logger.debug(logTag, "onStopTrackingTouch", "Trace: onStopTrackingTouch is called");
			if(PlaybackPlayerController.this.seeking)
			{
				PlaybackPlayerController.this.seeking = false;
				// Turns the bar value into a time: value 250 of max 1000 over an 80000 ms duration
				// gives 20000 ms.
				float percentage = (float)PlaybackPlayerController.this.seekProgress / (float)PlaybackPlayerController.this.seekBar.getMax() ;
				long msec = (long)(percentage * (float)PlaybackPlayerController.this.getDuration());
				Logger.info(logTag, "onStopTrackingTouch", "Trace: seekTo msec = " + msec);
				// Keeps the seek at least one second before the end: value 1000 on 80000 ms gives
				// 80000, clamped to 79000.
				if(PlaybackPlayerController.this.getDuration() - msec < 1000)
				{
					msec = PlaybackPlayerController.this.getDuration() - 1000;
				}
				PlaybackPlayerController.this.seekTo((int)msec);
				// Override forces the bar and labels to refresh even though playback is paused.
				PlaybackPlayerController.this.updateProgress(true);	
				
				if(PlaybackPlayerController.this.seekBarListener != null)
				{
					PlaybackPlayerController.this.seekBarListener.onStopTrackingTouch(seekBar);
				}
			}			
			else if(PlaybackPlayerController.this.seekBarListener != null)
			{
				PlaybackPlayerController.this.seekBarListener.onStopTrackingTouch(seekBar);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			Logger.debug(logTag, "onStartTrackingTouch", "Trace: onStartTrackingTouch is called");
			// Playback is paused for every drag, whether or not it was playing.
			PlaybackPlayerController.this.beforePlayingState = PlaybackPlayerController.this.isPlaying();
			PlaybackPlayerController.this.pause();
			if(PlaybackPlayerController.this.seekBarListener != null)
			{
				PlaybackPlayerController.this.seekBarListener.onStartTrackingTouch(seekBar);
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) 
		{
			// Only user drags count; the setProgress calls from updateProgress arrive with
			// fromUser false and so never mark a seek.
			if(fromUser)
			{
				PlaybackPlayerController.this.seekProgress = progress;
				PlaybackPlayerController.this.seeking = true;
				Logger.debug(logTag, "onProgressChanged", "Trace: onProgressChanged is called ");
				if(PlaybackPlayerController.this.seekBarListener != null)
				{
					PlaybackPlayerController.this.seekBarListener.onProgressChanged(seekBar, progress, fromUser);
				}
			}
		}
	};		
	
	private OnClickListener controlClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles play and pause, then refreshes the icon from the new state.
			if(v.getId() == R.id.play)
			{
				if(isPlaying())
				{
					pause();
				}
				else
				{
					play();
				}
				updatePlayButton();				
			}
		}
	};
	
	public PlaybackPlayerController(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
        initViews(context);
	}
	
	public PlaybackPlayerController(Context context) 
	{
		super(context);
        initViews(context);
	}

	public PlaybackPlayerController(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
        initViews(context);
	}

	public void setMediaPlayer(MediaPlayer player)
	{
		playerMode = MODE_PLAYER;
		mediaPlayer = player;		
		updatePlayButton();
	}
	
	public void setMediaView(MediaView view)
	{
		playerMode = MODE_MEDIA_VIEW;
		mediaView = view;		
		updatePlayButton();
	}
	
	/**
	 * Refreshes once right away, then schedules the first tick a second later. stopProgressUpdates
	 * removes every pending tick.
	 */
	public void startProgressUpdates()
	{
		updateProgress(false);
		updatePlayButton();				
		progressHandler.sendEmptyMessageDelayed(1, 1000);
	}
	
	public boolean isPlaying()
	{
		boolean playing = false;
		if(playerMode == MODE_PLAYER)
		{
			playing = mediaPlayer.isPlaying();
		}
		else if(playerMode == MODE_MEDIA_VIEW)
		{
			playing = mediaView.isPlaying();
		}
		return playing;
	}
	
	public void pause()
	{
		if(playerMode == MODE_PLAYER)
		{
			mediaPlayer.pause();
		}
		else if(playerMode == MODE_MEDIA_VIEW)
		{
			mediaView.pausePlayback();
		}
	}
	
	public void play()
	{
		if(playerMode == MODE_PLAYER)
		{
			mediaPlayer.start();
		}
		else if(playerMode == MODE_MEDIA_VIEW)
		{
			mediaView.resumePlayback();
		}
	}	
	
	public int getCurrentPosition()
	{
		int position = 0;
		if(playerMode == MODE_PLAYER)
		{
			position = mediaPlayer.getCurrentPosition();
		}
		else if(playerMode == MODE_MEDIA_VIEW)
		{
			position = mediaView.getVideoCurrentPosition();
		}
		return position;
	}
	
	public int getDuration()
	{
		int duration = 0;
		if(playerMode == MODE_PLAYER)
		{
			duration = mediaPlayer.getDuration();
		}
		else if(playerMode == MODE_MEDIA_VIEW)
		{
			duration = mediaView.getVideoDuration();
		}
		return duration;
	}
	
	public void seekTo(int position)
	{
		if(playerMode == MODE_PLAYER)
		{
			mediaPlayer.seekTo(position);
		}
		else if(playerMode == MODE_MEDIA_VIEW)
		{
			mediaView.seekTo(position);
		}
	}
	
	public void stopProgressUpdates()
	{
		progressHandler.removeMessages(1);
	}
	
	/**
	 * Always returns the current position, which progressHandler uses to time the next tick, but
	 * touches the views only while playing or when override is set. The bar value is position
	 * scaled to 0–1000 in long arithmetic so large positions do not overflow: 45000 ms of 90000 ms
	 * gives 500. A zero duration skips the bar to avoid dividing by zero but still updates the
	 * labels.
	 */
	public int updateProgress(boolean override)
	{
    	int progress = getCurrentPosition();
    	int duration = getDuration();
		if (override || isPlaying())
		{
			if(seekBar != null && duration != 0)
			{
				Logger.info(logTag, "setProgress", "Trace: current position is "+ progress);
				Logger.info(logTag, "setProgress", "Trace: duration is "+ duration);
				
				long pos =  1000L * progress / duration;
				seekBar.setProgress( (int) pos);
			}
			
			playTimeText.setText(formatTime(progress));
			allTimeText.setText(formatTime(duration));
		}
		return progress;
	}
	
	/**
	 * Shows the finished state: full duration as elapsed time and the bar at its maximum.
	 */
	public void showEndState()
	{
		playTimeText.setText(formatTime(getDuration()));
		seekBar.setProgress(seekBar.getMax());
	}
	
	// Formatting the time of SeekBar
	private String formatTime(int time)
	{
		// 3725000 ms gives 3725 s, which is 1 h 2 min 5 s and shows as "1:02:05"; 65000 ms has no
		// hours and shows as "01:05".
		int totalSeconds = time / 1000;
		int seconds = totalSeconds % 60;
		int minutes = totalSeconds / 60 % 60;
		int hours = totalSeconds / 3600;

		return hours > 0 ? String.format( "%d:%02d:%02d", hours, minutes, seconds) :
			String.format("%02d:%02d", minutes, seconds);
	}
	
	public void updatePlayButton()
	{
		if(isPlaying())
		{
			playButton.setBackgroundResource(R.drawable.media_pause);
		}
		else
		{
			playButton.setBackgroundResource(R.drawable.media_play);
		}
	}
	
	public boolean getBeforePlayingState()
	{
		return beforePlayingState;
	}
	
	/**
	 * Inflates the control layout into this view and wires all three buttons to one click
	 * listener. The seek bar max of 1000 is the scale that updateProgress and the seek math
	 * assume.
	 */
	private void initViews(Context context)
	{
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.player_controller, this);
        previousButton = (Button) findViewById(R.id.previous);
        playButton = (Button) findViewById(R.id.play);
        nextButton = (Button) findViewById(R.id.next);
        
        playTimeText = (TextView) findViewById(R.id.playtime);
        allTimeText = (TextView) findViewById(R.id.alltime);
        seekBar = (SeekBar) findViewById(R.id.playbar);
        
        previousButton.setOnClickListener(controlClickListener);
        playButton.setOnClickListener(controlClickListener);
        nextButton.setOnClickListener(controlClickListener);
        
        seekBar.setOnSeekBarChangeListener(seekBarTouchListener);
        seekBar.setMax(1000);
	}
	
	/**
	 * The listener set here gets each seek bar callback after this class has handled it.
	 */
	public void setSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l)
	{
		seekBarListener = l;
	}
}
