/*
 * Channel holds the latest picture from one camera and routes that camera's incoming video, audio
 * and status packets. Video is decoded into _currentFrame (MJPEG through BitmapFactory at half
 * size, other types through VideoDecoder), shown to the single registered viewer and, while
 * recording, converted to ARGB and written to the recorder. Audio is played only after active()
 * and while _playSound is true; its samples are buffered in _sab and handed to the recorder in
 * whole encoder frames. Status packets turn new motion, sound and temperature events into counters
 * and update whichever activity Core holds as context. _recordingLock guards _encoder, _argb and
 * _sab between the packet threads and start/stopRecording.
 */
package com.drarano.mydlinkbaby.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;

import com.drarano.mydlinkbaby.Utils.ShortArrayBufferEx;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.liveview.IChannelViewer;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.source.ACS_AudioHeader;
import com.drarano.mydlinkbaby.source.ACS_VideoHeader;
import com.drarano.mydlinkbaby.source.NIPCA_CameraStatus;
import com.jalsalor.utils.Convertor;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import net.jalrivo.openwatch2.recorder.ChunkedAudioVideoSoftwareRecorder;

public class Channel {
	private static final String TAG = "Channel";

	private Device _device = null;
	private Bitmap _currentFrame = null;
	private boolean _isActive = false;

	private IChannelViewer _channelViewer = null;

	private VideoDecoder _decoder = null;
	private AudioPlayer _audioPlayer = null;
	/**
	 * AAC decode buffer of 2048 shorts, reused across packets; the PCM path swaps in a converted
	 * array and then nulls it, so the next AAC packet allocates again.
	 */
	private short[] _audioTempBuff = null;
	private int _audioTempSize = 0;

	private int _motionCount = 0, _soundCount = 0, _hotCount = 0, _coldCount = 0;
	private int _temperatureC = 0, _temperatureF = 0;
	private boolean _isPlayLullaby = false;
	private boolean _isSpeaking = false;

	private boolean _lastDetectMD1 = false;
	private boolean _lastDetectSD = false;
	/**
	 * Previous temperature state, kept so that hot and cold alerts fire only when the state
	 * changes.
	 */
	private int _lastDetectTD = 0;

    /**
     * Gates both playback and the capture of audio into a recording; while false, incoming audio
     * is dropped entirely.
     */
    public boolean _playSound = true;
	private boolean _playEventSountInBackground = false;

	private ChunkedAudioVideoSoftwareRecorder _encoder = null;
	private boolean _isRecording = false;
    /**
     * Pixel buffer sized width*height from the frame at startRecording and reused for every
     * recorded frame.
     */
    int[] _argb = null;
	private Object _recordingLock = new Object();
	/**
	 * Samples waiting for the recorder; it can hold less than one encoder frame between packets.
	 */
	private ShortArrayBufferEx _sab = new ShortArrayBufferEx(10240);

    /**
     * Header times of the last video and AAC packets, compared in onReceiveVideoData to drop
     * skippable frames when video lags.
     */
    private long _video_timestamp = 0;
    private long _audio_timestamp = 0;

	public Channel() {
		reInit();
	}

	/**
	 * Called from the constructor; any Exception or LinkageError is printed and swallowed.
	 */
	public void reInit() {
		try {
			// The codec of the session that ended is freed before the next one is made.
			if (_decoder != null)
				_decoder.release();
			_decoder = new VideoDecoder();
			AACDecoder.init();
		} catch (Exception | LinkageError e) {
			e.printStackTrace();
		}
	}

	public void setDevice(Device dev) {
		_device = dev;
	}

	/**
	 * Creates a 16 kHz mono 16-bit player; a second call while active does nothing.
	 */
	public void active() {
		if(!_isActive) {
			_audioPlayer = new AudioPlayer(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			_audioPlayer.play();
			_isActive = true;
			onStatusChanged();
		}
	}
	
	/**
	 * After this, _audioPlayer is null, which makes onReceiveAudioData ignore all audio.
	 */
	public void deactive() {
		if(_isActive) {
			_audioPlayer.stopAllSounds();
			_audioPlayer = null;
			_isActive = false;
			onStatusChanged();
		}
	}

	/**
	 * Audio stops first, then any recording is closed, then the viewer and frame are dropped.
	 */
	public void destroy() {
		deactive();
		if(_isRecording) {
			stopRecording();
		}
		_channelViewer = null;
		_currentFrame = null;		
	}

	public void setPlayEventSoundInBackground(boolean enable) {
		_playEventSountInBackground = enable;
	}
	
	/**
	 * A frame must already exist because the recording's width and height come from it. Returns
	 * false with no frame, when an encoder already exists, or when the recorder fails to start.
	 */
	public boolean startRecording(Context context) {
		boolean ret = false;
		if(_currentFrame == null)
			return ret;

        synchronized (_recordingLock) {
            _sab.clearData();
            if (_encoder == null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                try {
                    // prepare encoder
                    _encoder = new ChunkedAudioVideoSoftwareRecorder();
                    if (!_encoder.startRecording(context, "" + df.format(new Date()), _currentFrame.getWidth(), _currentFrame.getHeight())) {
                        // Sends a failed start into the cleanup path below.
                        throw new Exception();
                    }
                    _argb = new int[_currentFrame.getWidth() * _currentFrame.getHeight()];
                    _isRecording = true;
                    ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (_encoder != null)
                        _encoder.stopRecording();
                    _encoder = null;
                    System.gc();
                    ret = false;
                }
            }
        }
		return ret;
	}
	
	/**
	 * Safe to call repeatedly; it always clears buffered audio and the pixel buffer.
	 */
	public void stopRecording() {
		synchronized (_recordingLock) {
			if(_isRecording) {
				_isRecording = false;
			}	
			if(_encoder != null) {
				_encoder.stopRecording();
				_encoder = null;					
			}
			_sab.clearData();
            _argb = null;
		}
	}
	
	public boolean isRecording() {
		return _isRecording;
	}
	
	public void addViewer(IChannelViewer viewer) {
		synchronized (this) {
			_channelViewer = viewer;
		}
	}
	
	public void removeViewer() {
		synchronized (this) {
			_channelViewer = null;
		}
	}

	public void onReceiveFrame(Bitmap frame) {
		_currentFrame = frame;
		// Copied to a local so that a concurrent removeViewer between the check and the call
		// cannot cause a null dereference.
		IChannelViewer viewer = _channelViewer;
		if(viewer != null)
			viewer.onFrameUpdate(this);
	}
	
	public void onReceiveVideoData(byte[] frameData, ACS_VideoHeader header, VideoDecoder.VideoType videoType) {
		boolean bIsSkipFrame = false;

		if(videoType == VideoDecoder.VideoType.VideoTypeMJPEG) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			ByteArrayInputStream res = new ByteArrayInputStream(frameData);
			// Halves each dimension, so a 640x480 JPEG becomes 320x240, a quarter of the pixels.
			options.inSampleSize = 2;			
			options.inPurgeable = true;
			_currentFrame = BitmapFactory.decodeStream(res, null, options);
		} 
		else {
			if(header.iCodingType == 1 || header.iCodingType == 11)
				bIsSkipFrame = true;

            // drop skippable frames while video lags audio by more than a second
            _video_timestamp = header.lTimeUSec;
            // Example: audio at 5,000,000 and video at 3,500,000 differ by 1,500,000, so the frame
            // is neither decoded nor shown. With PCM audio _audio_timestamp is not updated, so the
            // difference is usually negative and nothing is dropped.
            if(bIsSkipFrame && (_audio_timestamp - _video_timestamp > 1000000)) {
                return;
            }

			_currentFrame = _decoder.decodeVideo(frameData, videoType);
		}

		IChannelViewer viewer = _channelViewer;
		if(viewer != null)
			viewer.onFrameUpdate(this);

        // While recording, skippable frames are still shown but never written to the file.
        if(_isRecording && bIsSkipFrame)
            return;

        // The recorder is timed by wall clock in microseconds (ms*1000), not by the packet header.
        long lTimeStamp = new Date().getTime() * 1000;
		try{
	        synchronized (_recordingLock) {
	            if(_isRecording) {
	            	// A null frame, such as a failed JPEG decode, writes nothing.
	            	if(_currentFrame == null) {

					} else {
						// _argb was sized at startRecording, so this relies on the stream keeping
						// that resolution; any exception is printed and the frame is skipped.
						_currentFrame.getPixels(_argb, 0, _currentFrame.getWidth(), 0, 0, _currentFrame.getWidth(), _currentFrame.getHeight());
						_encoder.writeVideoFrame(_argb, lTimeStamp);
					}
	            }
	        }	
		} catch (Exception ex) {
            ex.printStackTrace();
		}
	}

	public void  onReceiveAudioData(byte[] frameData, int size, ACS_AudioHeader header, AACDecoder.AudioType audioType) {

		if(_playSound && _audioPlayer != null) {
			if(audioType == AACDecoder.AudioType.AudioTypePCM) {
				// Raw bytes go to the player as they are; they are converted to shorts only when a
				// recording is open.
				_audioPlayer.write(frameData, size);	
				if(_encoder != null) {
					_audioTempBuff = Convertor.byteToShort(frameData, size);
		            synchronized (_recordingLock) {
		            	_sab.appendData(_audioTempBuff);
					}	
		            _audioTempBuff = null;
				}
			}
			else if(audioType == AACDecoder.AudioType.AudioTypeAAC) {
                // Only AAC packets update this timestamp.
                _audio_timestamp = header.lTimeUSec;
				if(_audioTempBuff == null)
					_audioTempBuff = new short[2048];
				// A non-zero result means the packet is neither played nor recorded.
				if(AACDecoder.decode(frameData, size, _audioTempBuff) == 0) {
					_audioTempSize = AACDecoder.getDecodedSize();
					_audioPlayer.write(_audioTempBuff, _audioTempSize);
					if(_encoder != null) {
			            synchronized (_recordingLock) {
			            	// Copied (the decoded samples only) because the decode buffer is overwritten by the next packet.
			            	_sab.appendData(Arrays.copyOf(_audioTempBuff, _audioTempSize));
						}	
					}
				}						
			}
			
			// Draining happens under _recordingLock so stopRecording cannot clear the encoder
			// mid-write.
			synchronized (_recordingLock) {
				if(_isRecording) {
					if(_sab.length() == 0)
						return;
                    // write whole encoder frames only, keep the remainder buffered
                    int size_to_write = (_sab.length() / _encoder.getAudioFrameSize()) * _encoder.getAudioFrameSize();
                    if(size_to_write == 0)
                        return;
                    short[] writing_frame = _sab.subdataWithRange(0, size_to_write);
                    //FIXME: redundant memory copy happening here
                    short[] pending_frame = _sab.subdataWithRange(size_to_write, _sab.length()); // it's ok if length - index == 0
		            _sab.clearData();
                    _sab.appendData(pending_frame);
                    _encoder.writeAudioFrame(writing_frame, size_to_write);
				}
			}
		}
	}

	public void onReceiveCameraStatus(NIPCA_CameraStatus status) {
		boolean isStatusChanged = false;
		boolean isLullabyStatusChanged = false;
		boolean isNeedAlert = false;

		//for motion
		if(_lastDetectMD1 == false && status.md1 == true) {
			isNeedAlert = true;
			isStatusChanged = true;
			// The comparison uses the value before the increment: from 10 the count reaches 11,
			// and the next event sets it back to 10.
			if(_motionCount++ > 10)
				_motionCount = 10;
		}

		// for sound
		if (_lastDetectSD == false && status.audio_detected == true) {
			isNeedAlert = true;
			isStatusChanged = true;
			// From 11 the next event sets the count to 1, so it cycles through 1 to 11.
			if(_soundCount++ > 10)
				_soundCount = 1;
		}

		// for temperature
		if (_lastDetectTD != status.td) {
			// Other td values raise no alert but are still stored below as the last state.
			if(status.td == 2) { // Cold
				isNeedAlert = true;
				isStatusChanged = true;
				if(_coldCount++ > 10)
					_coldCount = 1;
			}
			
			if(status.td == 3) { // Hot
				isNeedAlert = true;
				isStatusChanged = true;
				if(_hotCount++ > 10)
					_hotCount = 1;
			}				
		}

		//check event notify
		if(!_device.isMotionEventNotify())
			_motionCount = 0;
		
		if(!_device.isSoundEventNotify())
			_soundCount = 0;
		
		if(!_device.isTemperatureEventNotify()) {
			_coldCount = _hotCount = _temperatureC = _temperatureF = 0;
		}
		else {
			// A zero reading is ignored, keeping the last non-zero temperature.
			if (status.tpC != 0) {
				if (_temperatureC != status.tpC)
					isStatusChanged = true;
				_temperatureC = status.tpC;
			}
			if (status.tpF != 0) {
				if (_temperatureF != status.tpF)
					isStatusChanged = true;
				_temperatureF = status.tpF;
			}
		}		
		
		// for lullaby
		if (_isPlayLullaby != status.playing_music)
			isLullabyStatusChanged = true;

		// Overrides any value set locally through setPlayLullaby.
		_isPlayLullaby = status.playing_music;
		_isSpeaking = status.speaker_occupied;

		// backup the value
		_lastDetectMD1 = status.md1;
		_lastDetectSD = status.audio_detected;
		_lastDetectTD = status.td;

		// The camera list refreshes, and the event sound plays, only on a change; the camera view
		// refreshes on every packet.
		if(Core.getCoreInstance().getContext() instanceof UICameraListActivity) {
			if(isStatusChanged) {
				UICameraListActivity activity = (UICameraListActivity)Core.getCoreInstance().getContext();
				activity.updateCameraList();
				if(isNeedAlert)
					activity.ringtone(_device.getEventSound());
			}
		}
		else if(Core.getCoreInstance().getContext() instanceof UICameraViewActivity) {
			UICameraViewActivity activity = (UICameraViewActivity)Core.getCoreInstance().getContext();
			activity.updateCameraView();

			if(isLullabyStatusChanged) {
				if(_isPlayLullaby) {
					activity.onAudioOutFail();
					activity.onPlayMusicStart();
				}
				else {
					activity.onPlayMusicStop();
				}
			}
		}
	}
	
	public int getMotionCount() {
		return _motionCount;
	}
	
	public void resetMotion() {
		_motionCount = 0;
	}
	
	public int getSoundCount() {
		return _soundCount;
	}
	
	public void resetSound() {
		_soundCount = 0;
	}
	
	public int getHotCount() {
		return _hotCount;
	}
	
	public void resetHot() {
		_hotCount = 0;
	}
	
	public int getColdCount() {
		return _coldCount;
	}
	
	public void resetCold() {
		_coldCount = 0;
	}

	public int getTemperatureC() {
		return _temperatureC;
	}

	public int getTemperatureF() {
		return _temperatureF;
	}
	
	/**
	 * Returns the live bitmap rather than a copy; the decoder may replace it with the next frame.
	 */
	public Bitmap snapshot() {
		if(_currentFrame == null || _currentFrame.isRecycled())
			return null;
		else
			return _currentFrame;
	}

	public void setPlayLullaby(boolean isPlay) {
		_isPlayLullaby = isPlay;
	}
	
	public boolean isPlayLullaby() {
		return _isPlayLullaby;
	}

	public boolean isSpeaking() {
		return _isSpeaking;
	}
	
	/**
	 * Called by active() and deactive(); its body is empty.
	 */
	private void onStatusChanged() { }
	
}
