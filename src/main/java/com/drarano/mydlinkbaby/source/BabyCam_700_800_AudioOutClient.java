/*
 * Streams microphone audio from the phone to the camera over one socket. connect opens the socket
 * on a background thread. The didConnectToHost callback then starts a second thread, which calls
 * mediaPlay to send an HTTP POST to /talkie.cgi followed by the heartbeat, occupy and talk-begin
 * control packets. That thread then reads 16 kHz mono 16-bit PCM from the microphone and writes
 * each chunk after an audio header. The volatile _sessionIsReady flag keeps the recording loop
 * running, and the recorder is only touched under the object's lock. disconnect and the error
 * callbacks clear the flag; disconnect then sends the talk-end, release and end-of-session packets
 * and drops the socket.
 */
package com.drarano.mydlinkbaby.source;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import com.drarano.mydlinkbaby.Utils.AsyncSocket;
import com.drarano.mydlinkbaby.Utils.ByteArrayBufferEx;
import com.drarano.mydlinkbaby.Utils.ID_Defs;
import com.drarano.mydlinkbaby.Utils.OnSocketListener;
import com.drarano.mydlinkbaby.model.StreamSource;
import com.jalsalor.debug.LogEx;

import java.util.Arrays;
import java.util.Locale;

public class BabyCam_700_800_AudioOutClient extends StreamSource
        implements OnSocketListener {
    /***
     * 日志TAG
     */
    public static final String TAG = BabyCam_700_800_AudioOutClient.class.getSimpleName();
    private AsyncSocket _asyncSocket = null;
    private int _tag = READ_TAG_HTTP_HEADERS;
    /**
     * Volatile because disconnect and the socket callbacks write it on their own threads while the
     * recording loop reads it on another.
     */
    private volatile boolean _sessionIsReady = false;
    /**
     * Reset to 1 in connect and incremented once per audio packet, so each connection numbers its
     * packets from 1.
     */
    private int _audioSeqCounter = 1;
    /**
     * One header object is reused for every packet; both sendAudio overloads overwrite all of its
     * fields before serializing it.
     */
    ACS_AudioHeader _audioHeader = new ACS_AudioHeader();

    AudioRecord _recorder = null;
    byte recorder_buffer[];
    static int case_status = 1;

    public BabyCam_700_800_AudioOutClient() {
        super();
    }

    /**
     * Uses 1024-byte sizes, matching one recorder chunk. The ring buffer is allocated only once
     * and then just cleared. connect passes these three sizes to the socket's own ring buffer.
     */
    @Override
    public void initRingBuffer() {
        BUFFER_SIZE = 1024;
        BUFFER_SIZE_FOR_HEADER = 1024;
        MAX_FRAME_SIZE = BUFFER_SIZE;
        if (_ringBuff == null) {
            _ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
        }
        _ringBuff.clearData();
    }

    /**
     * Creates the recorder only on the first call. A minimum buffer below 1024 is doubled, so 640
     * becomes 1280. Each read uses a fixed 1024-byte array: 512 samples, or 32 ms at 16000 Hz.
     */
    private void initAudioRecorder() {
        if (_recorder == null) {
            int sampleRate = 16000;//设置录制的采样率
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;//录制通道 CHANNEL_IN_MONO单通道 CHANNEL_IN_STEREO双通道
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//录制编码格式
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (bufferSize < 1024) {
                bufferSize *= 2;
            }
            recorder_buffer = new byte[1024];//设置录制的缓冲区的大小
            _recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,//获取语音输入
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize);
        }
    }

    /**
     * Returns false and sends nothing unless the session is ready and a socket exists. Otherwise
     * the header and the whole array go out as two separate writes. The time is split into seconds
     * and microseconds; for example, 1234567 ms gives lTimeSec 1234 and lTimeUSec 567000.
     */
    public boolean sendAudio(byte[] data) {
        boolean ret = true;
        if (_sessionIsReady && _asyncSocket != null) {
            long _mseconds = System.currentTimeMillis();
            long _seconds = _mseconds / 1000;
            _mseconds = (_mseconds % 1000) * 1000;

            _audioHeader.lHdrID = 0xF6010000;
            _audioHeader.lHdrLength = ACS_AudioHeader._AUDIO_HEADER_LENGTH;
            _audioHeader.lDataLength = data.length;
            _audioHeader.lSequenceNumber = _audioSeqCounter++;
            _audioHeader.lTimeSec = _seconds;
            _audioHeader.lTimeUSec = _mseconds;
            _audioHeader.lDataCheckSum = 0;
            _audioHeader.iFormat = 16;
            _audioHeader.iChannels = 1;
            _audioHeader.iSampleRate = 16000;
            _audioHeader.iSampleBits = 16; //16bit

            _asyncSocket.writeData(_audioHeader.makeHeader());
            _asyncSocket.writeData(data);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Same as the overload above, except that only the first size bytes are sent. The recorder
     * reuses one buffer, and a read may fill less than all of it, so the copy avoids sending stale
     * bytes.
     */
    public boolean sendAudio(byte[] data, int size) {

        boolean ret = true;
        if (_sessionIsReady && _asyncSocket != null) {
            long _mseconds = System.currentTimeMillis();
            long _seconds = _mseconds / 1000;
            _mseconds = (_mseconds % 1000) * 1000;

            _audioHeader.lHdrID = 0xF6010000;
            _audioHeader.lHdrLength = ACS_AudioHeader._AUDIO_HEADER_LENGTH;
            _audioHeader.lDataLength = size;
            _audioHeader.lSequenceNumber = _audioSeqCounter++;
            _audioHeader.lTimeSec = _seconds;
            _audioHeader.lTimeUSec = _mseconds;
            _audioHeader.lDataCheckSum = 0;
            _audioHeader.iFormat = 16;
            _audioHeader.iChannels = 1;
            _audioHeader.iSampleRate = 16000;
            _audioHeader.iSampleBits = 16; //16bit

            _asyncSocket.writeData(_audioHeader.makeHeader());
            _asyncSocket.writeData(Arrays.copyOf(data, size));
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Does nothing here; the recording loop runs on the thread started in didConnectToHost.
     */
    @Override
    public void run() {

    }

    /**
     * Builds the talkie request, adding a Basic Authorization header (Base64 of user:password)
     * only when both credentials are set. The extra CRLF ends the headers. content-length is
     * Integer.MAX_VALUE, and the control and audio packets written afterwards follow as that body.
     */
    public NIPCA_Client.MediaPlayStatus mediaPlay() {

        // Send the talkie request.
        String _path = String.format("POST %s HTTP/1.1\r\n", "/talkie.cgi");
        String header1 = String.format("Host: %s\r\n", _host);

        String authenticator = null;
        if (_userName != null && _password != null) {
            authenticator = _userName + ":" + _password;
            authenticator = Base64.encodeToString(authenticator.getBytes(), Base64.NO_WRAP);
            authenticator = "Basic " + authenticator;
            authenticator = String.format("Authorization: %s\r\n", authenticator);
        }

        String request = null;
        if (authenticator != null && !authenticator.isEmpty()) {
            request = String.format(Locale.US,
                    "%s%s%s%s%s%s%s\r\n"
                    , _path
                    , header1
                    , "Connection: Keep-Alive\r\n"
                    , "content-length: 2147483647\r\n"
                    , "Content-Type: audio/ACAS\r\n"
                    , "User-Agent: admin\r\n"
                    , authenticator
            );

        } else {
            request = String.format(Locale.US,
                    "%s%s%s%s%s%s\r\n"
                    , _path
                    , header1
                    , "Connection: Keep-Alive\r\n"
                    , "content-length: 2147483647\r\n"
                    , "Content-Type: audio/ACAS\r\n"
                    , "User-Agent: admin\r\n"
            );

        }

        case_status = 1;

        NIPCA_Client.MediaPlayStatus ret = NIPCA_Client.MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error;
        // Without a socket, the session stays not ready and a connection error is returned.
        // Otherwise the request is written before startTalkie, so the control packets follow the
        // HTTP headers on the stream.
        if (_asyncSocket == null) {
            _sessionIsReady = false;
        } else {
            _asyncSocket.writeData(request);
            _sessionIsReady = true;
            startTalkie();
            _sessionIsReady = true;
            ret = NIPCA_Client.MediaPlayStatus.Status_Audio_Out_Success_And_Start;
        }
        return ret;
    }

    /**
     * Sends three 32-byte control packets in the order heartbeat, occupy, talk-begin. Each has
     * data length 4 and a checksum field equal to its control code; the sequence and time fields
     * stay 0 from the new object. There is no null check, so this relies on mediaPlay having
     * already checked _asyncSocket.
     */
    public void startTalkie() {
        ACS_Control acsHeader = new ACS_Control();
        acsHeader.lHdrID = ACS_Control._STREAM_CONTROL;
        acsHeader.lHdrLength = ACS_Control._CONTROL_HEADER_LENGTH;
        acsHeader.lDataLength = 0x00000004;
        acsHeader.lControlCode = ACS_Control._CONTROL_CODE_HEART_BEAT;
        acsHeader.lDataCheckSum = 0x0001;
        _asyncSocket.writeData(acsHeader.makeHeader());

        acsHeader.lControlCode = ACS_Control._CONTROL_CODE_OCCUPY;
        acsHeader.lDataCheckSum = 0x0002; // OCCUPY
        _asyncSocket.writeData(acsHeader.makeHeader());

        acsHeader.lControlCode = ACS_Control._CONTROL_CODE_TALK_BEGIN;
        acsHeader.lDataCheckSum = 0x0004; // TALK_BEGIN
        _asyncSocket.writeData(acsHeader.makeHeader());
    }

    /**
     * Mirror of startTalkie, sent in the order talk-end, release, end-of-session. It does nothing
     * when no socket exists.
     */
    public void endTalkie() {
        if (_asyncSocket != null) {
            ACS_Control acsHeader = new ACS_Control();
            acsHeader.lHdrID = ACS_Control._STREAM_CONTROL;
            acsHeader.lHdrLength = ACS_Control._CONTROL_HEADER_LENGTH;
            acsHeader.lDataLength = 0x00000004;

            acsHeader.lControlCode = ACS_Control._CONTROL_CODE_TALK_END;
            acsHeader.lDataCheckSum = 0x0005; // TALK_END
            _asyncSocket.writeData(acsHeader.makeHeader());

            acsHeader.lControlCode = ACS_Control._CONTROL_CODE_RELEASE;
            acsHeader.lDataCheckSum = 0x0003; // RELEASE
            _asyncSocket.writeData(acsHeader.makeHeader());

            acsHeader.lControlCode = ACS_Control._CONTROL_CODE_END_OF_SESSION;
            acsHeader.lDataCheckSum = 0x0006; // END_OF_SESSION
            _asyncSocket.writeData(acsHeader.makeHeader());
        }

    }

    /**
     * Clears the ring buffer after each completed write.
     */
    @Override
    public void didWriteData() {
        _ringBuff.clearData();
    }

    @Override
    public int didReadData(byte[] buff, int size) {

        int iRet = BUFFER_SIZE_FOR_HEADER;
        return iRet;
    }

    @Override
    public void willDisconnectWithError(long error) {
        _sessionIsReady = false;
        LogEx.e("", "AUDIO OUT (willDisconnectWithError): " + error);
        if (error == ID_Defs.ERROR_ID_READ_SOCKET_FAIL) {
            _listener.mediaPlayRequestStatus(0, null, null, NIPCA_Client.MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error);
        } else if (error == ID_Defs.ERROR_ID_NEED_TO_RECONNECT) {
            _listener.mediaPlayRequestStatus(0, null, null, NIPCA_Client.MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error);
        } else if (error == ID_Defs.ERROR_ID_SOCKET_UNAUTHORIZED) {
        } else if (error == ID_Defs.ERROR_ID_WRITE_SOCKET_FAIL) {
            _listener.mediaPlayRequestStatus(0, null, null, NIPCA_Client.MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error);
        }
    }

    @Override
    public void didConnectToHost(String host, int port) {
        _tag = READ_TAG_HTTP_HEADERS;
        new Thread(new Runnable() {
            @Override
            public void run() {
                NIPCA_Client.MediaPlayStatus playStatus = mediaPlay();
                if (playStatus != NIPCA_Client.MediaPlayStatus.Status_Audio_Out_Success_And_Start) {
                    _listener.mediaPlayRequestStatus(0, null, null, playStatus);
                    return;
                }

                initAudioRecorder();
                try {

                    if (_recorder != null) {
                        _recorder.startRecording();//开始录制
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    _sessionIsReady = false;
                    synchronized (BabyCam_700_800_AudioOutClient.this) {
                        if (_recorder != null) {
                            _recorder.release();//释放资源
                            _recorder = null;
                        }
                    }
                    _listener.mediaPlayRequestStatus(0, null, null, NIPCA_Client.MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error);
                    return;
                }
                _listener.mediaPlayRequestStatus(0, null, null, NIPCA_Client.MediaPlayStatus.Status_Audio_Out_Success_And_Start);
                // Runs until disconnect or an error clears the flag. The lock is held for each
                // read so that disconnect cannot release the recorder mid-read. Because disconnect
                // clears the flag before taking the lock, the loop exits after at most one more
                // read.
                while (_sessionIsReady) {
                    synchronized (BabyCam_700_800_AudioOutClient.this) {
                        if (_recorder != null && _recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            int size = _recorder.read(recorder_buffer, 0, recorder_buffer.length);
                            if (size > 0) {
                                sendAudio(recorder_buffer, size);
                            }
                        }
                    }
                }
            }
        }).start();

    }

    @Override
    public void onSocketDidDisconnect() {
        _tag = READ_TAG_HTTP_HEADERS;
        _listener.mediaPlayRequestStatus(0, null, null, NIPCA_Client.MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error);
    }

    @Override
    public void connect() {
        if (_asyncSocket == null) {
            _audioSeqCounter = 1;
            _asyncSocket = new AsyncSocket("AudioOutClient");
            _asyncSocket.initRingBuffer(BUFFER_SIZE, BUFFER_SIZE_FOR_HEADER, MAX_FRAME_SIZE);
            _asyncSocket.setListener(this);
            _asyncSocket.setSleepTime(99999);
            _asyncSocket.setRetryTime(0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (_asyncSocket != null) {
                        _asyncSocket.connectToHost(_host, _port, 15000);
                    }
                }
            }).start();
        }
    }


    @Override
    public void disconnect() {
        boolean wasReady = _sessionIsReady;
        _sessionIsReady = false;
        synchronized (this) {
            if (_recorder != null) {
                _recorder.stop();
                _recorder.release();//释放资源
                _recorder = null;
            }
        }
        if (wasReady) {
            endTalkie();
        }
        if (_asyncSocket != null) {
            if (_asyncSocket.isConnected()) {
                _asyncSocket.disconnect();
            }
            _asyncSocket = null;
        }
    }

    /**
     * Ends the session flag and clears the ring buffer if one was created, without closing the
     * socket or recorder itself.
     */
    public void destroy() {
        _sessionIsReady = false;
        stopStream();
        if (_ringBuff != null) {
            _ringBuff.clearData();
        }
    }

}
