/*
 * Takes frames from the FramePool on its own thread and writes their PCM bytes to an Android
 * AudioTrack in streaming mode. The track is built from the sample rate and channel count in the
 * shared MediaInfo when the first frame arrives, so the parse thread must fill those fields before
 * it submits a frame. Each frame is dropped if late, written when playing and not muted, only
 * reported when skipping, or just returned to the pool; every path releases it once. When running
 * goes false the loop ends and the track is stopped and released.
 */
package com.drarano.audio.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.drarano.audio.AudioPlayer;
import com.drarano.audio.info.MediaInfo;
import com.drarano.framework.log.Logger;
import com.drarano.framework.nusp.model.CameraModels;

/**
 *
 * Plays the audio frames of the frame queue through an AudioTrack
 *
 */
public class AudioPlayThread extends Thread
{
	private final String threadName = "AudioPlayThread";
	
	// play state
    public static int playbackState = -1;
	
	// The play thread runs while the value is true
	// and stops playing when the value is false.
    private volatile boolean running = true;
    
    // need new audiotrack
    private boolean needsInit = true;
    
    // is the audio loudspeaker mute
    boolean muted = false;
    
    // is the audio player playing
    boolean playing = false;
    
    // is notify current play progress to listener
    boolean reportProgress = false;
    
    // is skip audio stream
    boolean skipping = false;
    
    /**
     * Smallest buffer AudioTrack accepts for the current rate and channel layout, used as the
     * track's own buffer size.
     */
    private int minBufferSize;
    // audio configuration
    private MediaInfo sessionConfig;
    // pcm content of the frame
    private byte[] pcmBuffer;
    // player
    private AudioTrack audioTrack;
    // frame queue
    private FramePool frameQueue;
    // play listener
    private AudioPlayer.PlayCallback listener;

    public AudioPlayThread(MediaInfo sessionConfig,
    		               FramePool frameQueue,
                           AudioPlayer.PlayCallback listener)
    {
    	this.sessionConfig = sessionConfig;
        this.frameQueue = frameQueue;
        // playbackState is static, so this reset applies to every instance.
        this.playbackState = -1;
    	this.listener = listener;
    }
    
    // Set the running state of the thread
    public void setRunning(boolean running)
    {
        this.running = running;
    }
    
    public void setReportProgress(boolean reportProgress)
    {
        this.reportProgress = reportProgress;
    }
    
    /**
     * Initialize the audiotrack.
     *
     * @param frame the first frame, its length sizes the pcm buffer
     */
    public void initAudioTrack(AudioFrame frame)
    {
    	try
    	{
    		// One channel gives a mono track and any other count, including 0, gives stereo;
    		// output is always 16-bit PCM.
    		if (sessionConfig.getChannelCount() == 1)
    		{
	    		minBufferSize = AudioTrack.getMinBufferSize(
                        sessionConfig.getSampleRate(),
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
	
		        audioTrack = new AudioTrack(
		        		AudioManager.STREAM_MUSIC,
		                sessionConfig.getSampleRate(),
		                AudioFormat.CHANNEL_CONFIGURATION_MONO,
		                AudioFormat.ENCODING_PCM_16BIT,
		                minBufferSize, AudioTrack.MODE_STREAM);
    		}
    		else
    		{
    			minBufferSize = AudioTrack.getMinBufferSize(
		                sessionConfig.getSampleRate(),
		                AudioFormat.CHANNEL_CONFIGURATION_STEREO,
		                AudioFormat.ENCODING_PCM_16BIT);
		
		        audioTrack = new AudioTrack(
		        		AudioManager.STREAM_MUSIC,
		                sessionConfig.getSampleRate(),
		                AudioFormat.CHANNEL_CONFIGURATION_STEREO,
		                AudioFormat.ENCODING_PCM_16BIT,
		                minBufferSize,
		                AudioTrack.MODE_STREAM);
    		}
	
	        // initialized pcm buffer
	        pcmBuffer = new byte[frame.getLength() * 2];
	
	        audioTrack.play();
    	}
    	catch (Exception e)
    	{
    		// Errors are only logged; if the first track could not be built, audioTrack stays null
    		// and the first write in playLoop throws, ending the loop with a 201502 event.
    		Logger.error(threadName, "init", "AudioPlayThread init Exception");
    		e.getMessage();
    	}
    }
    
    @Override
    public void run()
    {
        playLoop();
    }
    
    public void setSkipping(boolean skipping)
    {
         this.skipping = skipping;
    }
    
    public boolean isSkipping()
    {
         return this.skipping;
    }
    
    public void setMuted(boolean muted)
    {
        this.muted = muted;
    }
    
    public void setPlaying(boolean playing)
    {
    	this.playing = playing;
    }
    
    protected boolean isMuted()
    {
    	return this.muted;
    }
    
    protected boolean isPlaying()
    {
    	return this.playing;
    }
    
    private void notifyListener(int event, Object data)
    {
    	if (this.listener != null)
    		this.listener.onEvent(event, data);
    }
    
    private void playLoop()
    {
    	boolean firstPlay = true;
    	AudioFrame frame;
    	
    	while (this.running == true)
    	{
            
    		frame = this.frameQueue.take();
            // A null from take is skipped, so initAudioTrack is only ever given a real frame.
            if (frame == null)
            {
            	Logger.info(
            			  threadName,
            			  "playPCM",
            			  "Trace: PCM  audio get frame == null");
                continue;
            }

        	// The track is built once per thread, from the first non-null frame, even if that
        	// frame is then dropped as late.
        	if (this.needsInit == true)
        	{
        		initAudioTrack(frame);
        		this.needsInit = false;
        	}
            
            // reset the timestamps to the next frame only where frame's
			// timestamp are not -1.
			if (dropIfLate(frame) == true)
			{
	            continue;
	        }
			
			// Muted wins over playing; a muted or paused player writes nothing, and only the
			// skipping branch still sends events.
			if (!isMuted() && isPlaying()) 
			{
			    try
			    {
			        // write the data to audiotrack
			        audioTrack.write(frame.getArray(), 0, frame.getLength());
			
			        // The start event goes out once, after the first successful write.
			        if (firstPlay)
			        {
			        	firstPlay = false;
			        	notifyListener(201501, 
			        			"AudioPlayThread: Start play success");
			        }
			        
			        // Progress events carry the frame's own ByteBuffer, which goes back to the
			        // pool right after this, so a listener must not keep it.
			        if (reportProgress)
			        {
			        	notifyListener(201503, 
			        			frame.getBuffer());
			        }
			    }
			    catch (Exception e)
			    {
			        e.printStackTrace();
			        Logger.error(threadName, "playPCM", e.getMessage());
			        notifyListener(201502,
			        		"AudioPlayThread: AudioTrack write exception");
			        // Released before break so that the failing frame is still returned to the
			        // pool.
			        this.frameQueue.release(frame);
			        break;
			    }
			    
			    // release the audio frame
			    this.frameQueue.release(frame);
			}
			else if (isSkipping())
			{
				if (firstPlay)
	        	{
	        		firstPlay = false;
	        		notifyListener(201501, 
	        			"AudioPlayThread: Start play success");
	        	}
			    if (reportProgress)
			    {
			    	notifyListener(201503,
			    			frame.getBuffer());
			    }
			    // release the audio frame
			    this.frameQueue.release(frame);
			}
			else
			{
				// release the audio frame
			    this.frameQueue.release(frame);
			}
    	}
    	
    	try
    	{
    		// stop is guarded separately so that a failing stop still lets release run below.
    		if (audioTrack != null)
    		    this.audioTrack.stop();
    	}
    	catch (Exception e)
    	{
    		Logger.error(threadName, "playPCM",
    				"AudioTrack stop exception");
    		e.printStackTrace();
    	}

        if (audioTrack != null)
            this.audioTrack.release();
        this.audioTrack = null;
    }
    
    /**
     * Only for non-NVR devices with a valid timestamp (neither field -1): the frame's time is
     * stored in SyncTimestamps and compared with the values read back from it, and a gap over
     * 2,000,000 microseconds (two seconds) releases the frame and returns true so that playLoop
     * skips it.
     */
    private boolean dropIfLate(AudioFrame frame)
    {
        boolean result = false;
        
        if (this.sessionConfig.getDeviceKind() !=
                CameraModels.DeviceKind.NVR_DEVICE)
        {
            int seconds = frame.getTimeSeconds();
            int micros = frame.getTimeMicros();
            if (seconds != -1 && micros != -1)
            {
                SyncTimestamps.setFrameSeconds(seconds);
                SyncTimestamps.setFrameMicros(micros);
                      
                if (frame.getTimeSeconds() - SyncTimestamps.getLastSeconds() <= 0)
                {
                     // delta is whole seconds times 1,000,000 plus the micros difference; an int
                     // holds this only up to about 2147 seconds of gap before it overflows.
                     int delta = SyncTimestamps.getLastSeconds() - seconds;
                     delta *= 1000000;
                     delta += SyncTimestamps.getLastMicros() - micros;
                     // if audio frame later than two seconds drop it
                     if (delta > 2000000)
                     {
                        this.frameQueue.release(frame);
                        result = true;
                     }
                }
            }
        }
        return result;
    }
}
