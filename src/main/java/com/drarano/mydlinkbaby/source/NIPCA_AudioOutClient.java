/*
 * Streams microphone audio to a camera over HTTP. connect opens an AsyncSocket on a background
 * thread. When the socket connects, didConnectToHost starts a capture thread. That thread sends a
 * POST request with an open-ended body, starts an AudioRecord, and loops reading 1024-byte chunks,
 * writing each as a fixed header plus raw 16-bit mono 8 kHz PCM while _sessionIsReady holds.
 * didReadData checks the camera's HTTP status line, and disconnect clears the flag and releases
 * the recorder under the same lock the capture loop reads under.
 */
package com.drarano.mydlinkbaby.source;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Base64;

import com.drarano.mydlinkbaby.Utils.AsyncSocket;
import com.drarano.mydlinkbaby.Utils.ByteArrayBufferEx;
import com.drarano.mydlinkbaby.Utils.ID_Defs;
import com.drarano.mydlinkbaby.Utils.OnSocketListener;
import com.drarano.mydlinkbaby.model.StreamSource;
import com.drarano.mydlinkbaby.source.NIPCA_Client.MediaPlayStatus;
import com.jalsalor.debug.LogEx;

import java.util.Arrays;
import java.util.Locale;

public class NIPCA_AudioOutClient extends StreamSource implements OnSocketListener
        {
    public static final String TAG = "NIPCA_AudioOutClient";
    private final int AUDIO_SAMPLE_RATE = 8000;
    private final int AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private AsyncSocket _asyncSocket = null;
    /**
     * Parser state for didReadData: starts at HTTP header parsing and is reset to it on each new
     * connection and on socket disconnect.
     */
    private int _tag = READ_TAG_HTTP_HEADERS;
    /**
     * Volatile because the capture thread polls it while socket callbacks, disconnect and destroy
     * clear it from other threads; set true only after mediaPlay has written the request.
     */
    private volatile boolean _sessionIsReady = false;

    /**
     * Sequence number written into each audio header; reset to 1 whenever connect creates a new
     * socket.
     */
    private int _audioSeqCounter = 1;
    /**
     * Reused for every packet, so each sendAudio call overwrites all its fields before makeHeader
     * serialises them.
     */
    ACS_AudioHeader _audioHeader = new ACS_AudioHeader();
    AudioRecord _recorder = null;
    byte[] recorder_buffer;

    public NIPCA_AudioOutClient() {
        super();
    }

    @Override
    public void initRingBuffer() {
        // connect passes these inherited sizes into the AsyncSocket, so they must be set before
        // connect to reach it; MAX_FRAME_SIZE also caps how many unterminated header bytes
        // didReadData keeps.
        BUFFER_SIZE = 1024;
        BUFFER_SIZE_FOR_HEADER = 1024;
        MAX_FRAME_SIZE = BUFFER_SIZE;

        // Allocated once; later calls only clear it.
        if (_ringBuff == null)
            _ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
        _ringBuff.clearData();
    }

    public AudioRecord findAudioRecord() {

        try {
            int bufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
                    AUDIO_CHANNEL_CONFIG, AUDIO_FORMAT);

            // Minimum sizes under 1024 are doubled, e.g. a reported 640 becomes 1280 bytes.
            if (bufferSize < 1024) bufferSize = bufferSize * 2;
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {

                AudioRecord recorder = new AudioRecord(AudioSource.MIC,
                        AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_CONFIG, AUDIO_FORMAT,
                        bufferSize);
                // Only an initialised recorder is kept; otherwise it is released and null is
                // returned.
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    // Each read is capped at 1024 bytes regardless of bufferSize: 512 16-bit
                    // samples, or 64 ms of 8 kHz mono audio.
                    recorder_buffer = new byte[1024];
                    return recorder;
                }
                recorder.release();
            }
        } catch (Exception e) {

            // Construction failures are only logged; the method then returns null.
            LogEx.i(TAG, "findAudioRecord() fail...");
        }

        return null;
    }
    private void initAudioRecorder()
    {
        // Created lazily once; _recorder stays null if no recorder could be initialised.
        if(_recorder == null)
        {
            _recorder = findAudioRecord();
        }
    }
    public boolean sendAudio(byte[] audioBuff)
    {
        boolean sendSuccess = false;
        // Nothing is written until mediaPlay has sent the request headers; false tells the caller
        // the chunk was dropped.
        if(!_sessionIsReady || _asyncSocket == null)
        {
            sendSuccess = false;
            return sendSuccess;
        }

        long systime = System.currentTimeMillis();
        // Wall-clock time split into seconds and microseconds, e.g. 1234567 ms gives tod_sec 1234
        // and tod_usec 567000.
        long tod_sec = systime / 1000;
        long tod_usec = (systime % 1000) * 1000;

        _audioHeader.lHdrID        = 0xF6010000;
        _audioHeader.lHdrLength    = ACS_AudioHeader._AUDIO_HEADER_LENGTH;
        _audioHeader.lDataLength   = audioBuff.length;
        _audioHeader.lSequenceNumber = _audioSeqCounter++;
        _audioHeader.lTimeSec        = tod_sec;
        _audioHeader.lTimeUSec       = tod_usec;
        _audioHeader.lDataCheckSum   = 0;
        _audioHeader.iFormat         = 16;
        _audioHeader.iChannels       = 1;
        // Channel count, rate and sample bits match the AudioRecord settings above; the checksum
        // is left at 0.
        _audioHeader.iSampleRate     = 8000;
        _audioHeader.iSampleBits     = 16;
        _audioHeader.lReserved       = 0;

        // The header goes before the payload it describes, and lDataLength gives the size of the
        // payload that follows.
        _asyncSocket.writeData(_audioHeader.makeHeader());
        _asyncSocket.writeData(audioBuff);

        sendSuccess = true;
        return sendSuccess;
    }
    /**
     * Variant used by the capture loop, where only the first length bytes of the shared read
     * buffer are valid.
     */
    public boolean sendAudio(byte[] audioBuff,int length)
    {
        boolean sendSuccess = false;
        if(!_sessionIsReady || _asyncSocket == null)
        {
            sendSuccess = false;
            return sendSuccess;
        }

        long systime = System.currentTimeMillis();
        long tod_sec = systime / 1000;
        long tod_usec = (systime % 1000) * 1000;

        _audioHeader.lHdrID        = 0xF6010000;
        _audioHeader.lHdrLength    = ACS_AudioHeader._AUDIO_HEADER_LENGTH;
        _audioHeader.lDataLength   = length;
        _audioHeader.lSequenceNumber = _audioSeqCounter++;
        _audioHeader.lTimeSec        = tod_sec;
        _audioHeader.lTimeUSec       = tod_usec;
        _audioHeader.lDataCheckSum   = 0;
        _audioHeader.iFormat         = 16;
        _audioHeader.iChannels       = 1;
        _audioHeader.iSampleRate     = 8000;
        _audioHeader.iSampleBits     = 16;
        _audioHeader.lReserved       = 0;

        _asyncSocket.writeData(_audioHeader.makeHeader());
        // The copy trims to length, e.g. a 1024-byte buffer with 600 bytes read sends only those
        // 600, matching lDataLength.
        _asyncSocket.writeData(Arrays.copyOf(audioBuff, length));

        sendSuccess = true;
        return sendSuccess;
    }
    /**
     * Writes the request that opens the upload: a POST to /dev/speaker2.cgi with an audio/ACAS
     * type, content-length of Integer.MAX_VALUE so the body is open-ended, and keep-alive; later
     * audio packets form that body, and success marks the session ready.
     */
    public MediaPlayStatus mediaPlay()
    {
        String _path =  String.format("POST %s HTTP/1.1\r\n", "/dev/speaker2.cgi");
        String hostHeader = String.format("Host: %s\r\n", _host);
        String authHeader = null;
        String contentHeader = "Content-Type: audio/ACAS\r\n";
        String contentLength = "content-length: 2147483647\r\n";
        String connectType = "Connection: Keep-Alive\r\n";
        if (_userName != null && _password != null) {
            String strPlain = _userName + ":" + _password;
            // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise split the
            // header line.
            String strEncoded = Base64.encodeToString(strPlain.getBytes() , Base64.NO_WRAP);
            strEncoded = "Basic " + strEncoded;
            authHeader = String.format("Authorization: %s\r\n", strEncoded);
        }

        String request;
        // authHeader is non-null only when both user name and password are set; otherwise no
        // Authorization line is sent.
        if (authHeader != null && !authHeader.isEmpty()) {
            // The extra \r\n after the last header ends the header block.
            request = String.format(Locale.US, "%s%s%s%s%s%s\r\n", _path, hostHeader, authHeader,contentHeader,contentLength,connectType);

        }
        else
        {
            request = String.format(Locale.US, "%s%s%s%s%s\r\n", _path, hostHeader,contentHeader,contentLength,connectType);
        }

        MediaPlayStatus status;
        if (_asyncSocket == null) {

            _sessionIsReady = false;
            return MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error;
        }

        _asyncSocket.writeData(request);
        _sessionIsReady = true;
        status = MediaPlayStatus.Status_Audio_Out_Success_And_Start;
        return status;

    }
    @Override
    public void run() {

    }

    @Override
    public void didWriteData() {

    }

    @Override
    public int didReadData(byte[] buffer, int size) {

        // Returned while headers are incomplete or already parsed; it becomes 0 once a status line
        // is read, -401 on a non-200 status and -2 on header overflow.
        int returnBufferSize = BUFFER_SIZE_FOR_HEADER;

        if (_ringBuff.appendData(buffer, size)) {
            if(_tag == READ_TAG_HTTP_HEADERS)
            {
                int range = _ringBuff.findMatch(CRLF_CRLF);

                if (range != -1) {
                    // Adds the four bytes of the CRLFCRLF terminator, so headers include the blank
                    // line and range points at the first body byte.
                    range += 4;
                    byte[] headers = _ringBuff.subdataWithRange(0, range);
                    String[] status = getStatusLine(headers);

                    if (status != null)
                    {
                        returnBufferSize = 0;

                        // A status whose second field lacks 200 discards buffered data and returns
                        // -401 without changing _tag.
                        if (!status[1].contains("200"))
                        {
                            _ringBuff.clearData();
                            LogEx.i(TAG, "401 Unauthorized: Input correct combination of user/pwd..");
                            returnBufferSize = -401;
                            return returnBufferSize;
                        }
                    }
                    // Body bytes already received are moved to the front of the ring buffer; after
                    // the tag change, later data is only appended and BUFFER_SIZE_FOR_HEADER is
                    // returned.
                    byte[] tempBuff = _ringBuff.subdataWithRange(range, _ringBuff.length());
                    _ringBuff.clearData();
                    _ringBuff.appendData(tempBuff, tempBuff.length);
                    _tag =READ_TAG_STREAM_HEADER;
                } else {

                    // More than MAX_FRAME_SIZE (1024) bytes without a terminator are discarded
                    // with -2; fewer wait for more data.
                    if (_ringBuff.length() > MAX_FRAME_SIZE) {
                        _ringBuff.clearData();
                        LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
                        returnBufferSize = -2;
                    }
                    else
                    {
                        _tag = READ_TAG_HTTP_HEADERS;
                    }
                }
                return returnBufferSize;
            }

        }

        return returnBufferSize;
    }

    @Override
    public void willDisconnectWithError(long error) {

        _sessionIsReady = false;
        LogEx.e("","AUDIO OUT (willDisconnectWithError): " + error);
        // Only read and write socket failures are reported to the listener; other codes just end
        // the session.
        if ( error == ID_Defs.ERROR_ID_READ_SOCKET_FAIL )	{

            _listener.mediaPlayRequestStatus(0, null, null, MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error);
        }
        else if ( error == ID_Defs.ERROR_ID_WRITE_SOCKET_FAIL) {

            _listener.mediaPlayRequestStatus(0, null, null, MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error);
        }
    }

    @Override
    public void didConnectToHost(String host, int port) {
        {
            _tag =READ_TAG_HTTP_HEADERS;
            // The capture loop blocks in AudioRecord.read until _sessionIsReady goes false, so it
            // runs on its own thread.
            new Thread(new Runnable() {

                @Override
                public void run()
                {
                    MediaPlayStatus playStatus = mediaPlay();
                    if (playStatus != MediaPlayStatus.Status_Audio_Out_Success_And_Start)
                    {
                        _listener.mediaPlayRequestStatus(0, null, null, playStatus);
                        return;
                    }

                    initAudioRecorder();
                    // Success is reported even if no recorder could be created; the loop below
                    // then sends nothing.
                    _listener.mediaPlayRequestStatus(0, null, null, MediaPlayStatus.Status_Audio_Out_Success_And_Start);

                    try{
                        if(_recorder != null)
                        _recorder.startRecording();
                    }catch(IllegalStateException e)
                    {

                        e.printStackTrace();
                        return;
                    }
                    while(_sessionIsReady )
                    {
                        // Holding the client's monitor means disconnect cannot stop and release
                        // the recorder in the middle of a read.
                        synchronized (NIPCA_AudioOutClient.this)
                        {
                            if(_recorder != null && _recorder.getState() == AudioRecord.STATE_INITIALIZED)
                            {
                                int readsize = _recorder.read(recorder_buffer, 0, recorder_buffer.length);

                                // Zero or negative results, which are read error codes, are
                                // skipped.
                                if(readsize > 0)
                                {
                                    sendAudio(recorder_buffer, readsize);
                                }
                            }
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onSocketDidDisconnect() {

        _tag = READ_TAG_HTTP_HEADERS;
        _listener.mediaPlayRequestStatus(0, null, null, MediaPlayStatus.Status_Audio_Out_Failed_By_Connection_Error);
        return;
    }

    @Override
    public void connect() {

        // An existing socket makes connect a no-op.
        if (_asyncSocket == null) {
            _audioSeqCounter = 1;
            _asyncSocket = new AsyncSocket("AudioOutClient");
            _asyncSocket.initRingBuffer(BUFFER_SIZE, BUFFER_SIZE_FOR_HEADER,MAX_FRAME_SIZE);
            _asyncSocket.setListener(this);
            _asyncSocket.setSleepTime(1);
            _asyncSocket.setRetryTime(0);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    if(_asyncSocket != null) {
                        // Connects with a 15 s timeout; didConnectToHost or an error callback
                        // follows.
                        _asyncSocket.connectToHost(_host, _port,15*1000);
                    }
                }
            }).start();
        }
    }

    @Override
    public void disconnect() {

        // Cleared first so the loop stops after the read in progress; the lock then waits for that
        // read before the recorder is stopped.
        _sessionIsReady = false;
        synchronized (this)
        {
            if(_recorder != null)
            {
                _recorder.stop();
                _recorder.release();
                _recorder = null;
            }
        }
        if (_asyncSocket != null)
        {
            if (_asyncSocket.isConnected())
                _asyncSocket.disconnect();
            // Dropping the reference lets a later connect build a fresh socket.
            _asyncSocket = null;
        }
    }
    public void destroy()
    {
        // Cleared before stopStream so the capture loop ends.
        _sessionIsReady = false;
        stopStream();
        if (_ringBuff != null)
            _ringBuff.clearData();
    }
        }
