/*
 * Drives an NVR client session over NUSP. Its public methods forward login, device query, online
 * check, describe, setup, stream, teardown and PTZ requests to a NuspManager, and the replies come
 * back through onResult, which turns each command result into a numbered event for the
 * NvrListener. A singleton holds the state these steps share: the user session number, the camera
 * list, the selected device, the stream session id and streams, and the file header. connect must
 * run first, because it creates the manager that every other request uses. After a successful cmd
 * 1 reply, a background thread keeps the text session socket alive and reads the commands the
 * server sends.
 */
package com.drarano.framework.nusp;

import com.drarano.framework.http.NetUtils;
import com.drarano.framework.log.Logger;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.CommandRegistry.CommandType;
import com.drarano.mydlink.net.RuntimeConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NvrController implements ResponseListener {
    /**
     * Created lazily by getInstance without locking, so every caller shares this one controller
     * and its session state.
     */
    private static NvrController instance = null;
    /**
     * Created by connect. Every request method dereferences it, so calling any of them before
     * connect throws NullPointerException.
     */
    private NuspManager connection;
    private String logTag = "NvrCtrl";
    /**
     * Cleared and refilled by the parse methods on a successful cmd 1 reply. getCameras hands out
     * this same list.
     */
    private List<CameraInfo> cameras = new ArrayList<CameraInfo>();
    private String userName;
    private String password;
    private String nuspUrl;
    private String port;
    private NvrListener listener;
    /**
     * Set from the User-Session-No header on cmd 1 success, or by openSession. setupStream,
     * resumeSession and switchChannel read it.
     */
    private String userSessionNo;
    /**
     * Set from the Session header of a cmd 6 reply. teardown acts only while it is non-empty.
     */
    private String sessionId;
    private InputStream inputStream;
    private OutputStream outputStream;
    private CameraInfo selectedDevice;
    /**
     * Replaced only when a cmd 5 reply declares a 64-byte body. Otherwise the earlier value,
     * possibly null, stays.
     */
    private NusFileHeader fileHeader;
    /**
     * Only one thread is kept at a time: a new cmd 1 success closes the old thread before starting
     * another.
     */
    private TextSessionThread textSession;

    public static NvrController getInstance() {
        if (instance == null) {
            instance = new NvrController();
        }
        return instance;
    }

    /**
     * The caller (NvrCameraManager, from LoginFragment) passes the NVR host, its NUSP port, the
     * user name and the password, in that order.
     */
    public void connect(String nvrUrl, String port, String uName, String password, NvrListener nvrListener) {
        // nvrUrl must be a bare host, because the scheme and path slash are added here.
        this.nuspUrl = "nusp://" + nvrUrl + "/";
        this.userName = uName;
        this.password = password;
        this.port = port;
        this.listener = nvrListener;
        // Passing this as the listener routes every manager reply into onResult.
        this.connection = new NuspManager(this.userName, this.password, this);
    }

    public void login() {
        // The URL and port come from connect, so this fails if connect has not run.
        this.connection.login(this.nuspUrl, this.port);
    }

    /**
     * Reuses the number kept from login or openSession. Without one it sends event 4 at once, the
     * same event a failed cmd 2 reply produces.
     */
    public void resumeSession() {
        if (this.userSessionNo == null || this.userSessionNo.isEmpty()) {
            this.listener.onEvent(4, null);
            return;
        }
        openSession(this.userSessionNo);
    }

    /**
     * The number is stored before the query, so resumeSession and setupStream use it later.
     */
    public void openSession(String usn) {
        if (usn == null || usn.isEmpty()) {
            this.listener.onEvent(4, null);
        } else {
            this.userSessionNo = usn;
            this.connection.queryIODevice(usn);
        }
    }

    /**
     * Returns the live list rather than a copy, so its contents change on each successful cmd 1
     * reply.
     */
    public List<CameraInfo> getCameras() {
        return this.cameras;
    }

    public void connectDevice(CameraInfo iodev) {
        this.connection.getCamerasOnlineState(iodev);
    }

    /**
     * Stored before describe, so teardown and switchChannel act on this device.
     */
    public void selectDevice(CameraInfo iodev) {
        this.selectedDevice = iodev;
        this.connection.describe(iodev);
    }

    public void setupStream() {
        // Passes the user session number. requestStream later needs sessionId, which only a
        // successful cmd 6 reply sets.
        this.connection.setup(this.userSessionNo);
    }

    public void requestStream() {
        this.connection.play(this.sessionId);
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    /**
     * Sends nothing when no device is selected or no stream session id exists, for example before
     * any setup.
     */
    public void teardown() {
        if (this.selectedDevice != null
                && this.sessionId != null
                && !this.sessionId.isEmpty()) {
            this.connection.teardown(this.selectedDevice, this.sessionId);
        }
    }

    /**
     * Ends the current stream session, then cancels any pending setup on the manager.
     */
    public void play() {
        teardown();
        this.connection.cancelSetup();
    }

    /**
     * Uses the same teardown as play, but cancels every pending request rather than only setup.
     */
    public void pause() {
        teardown();
        this.connection.cancelAll();
    }

    public CameraInfo getSelectedDevice() {
        return this.selectedDevice;
    }

    /**
     * Takes the session number as an argument so any device can be targeted. switchChannel fills
     * in the selected device and the stored number.
     */
    public void sendRequest(CameraInfo iodev, String command, String userSessionNo) {
        this.connection.performPTZAction(iodev, command, userSessionNo);
    }

    public void switchChannel(String cmd) {
        sendRequest(this.selectedDevice, cmd, this.userSessionNo);
    }

    /**
     * Maps each reply to events, where code 200 means success. cmd 1 gives event 1 or 2, 2 gives 3
     * or 4, 3 gives 5, 5 gives 6 or 7, 6 gives 8 or 9, 7 gives 10 or 11, and 4 gives 12 or 13.
     * Other cmd values send nothing.
     */
    @Override
    public void onResult(int cmd, int code, NusResponse data) {
        switch (cmd) {
            case 1:
                if (code == 200) {
                    String verStr;
                    Map<String, String> headers;
                    headers = data.headers;
                    // Stored even when the header is missing. A later openSession with that null
                    // value then produces event 4.
                    this.userSessionNo = headers.get("User-Session-No");
                    // Version is tried first, then Server-Version. If both are missing, no camera
                    // list is parsed and event 100 is sent, yet the login still ends with event 1.
                    verStr = headers.get("Version");
                    if (verStr == null) {
                        verStr = headers.get("Server-Version");
                    }
                    if (verStr != null) {
                        try {
                            // "3.0.1" compares greater than "2.8.0" and takes the numbered-header
                            // parser, while "2.7.9" takes the comma-list parser. A version with a
                            // different number of parts, such as "2.8", compares as 0 and also
                            // takes the numbered path.
                            if (compareVersion(verStr, "2.8.0") >= 0) {
                                parseCameras12(headers);
                            } else {
                                parseCameras10(headers);
                            }
                        } catch (IOException e) {
                            // Only IOException is caught here. Execution continues below, so the
                            // listener receives event 2 followed by event 1.
                            Logger.error(logTag, "OnCmdRsp", "control -->" + e.getMessage());
                            RuntimeConfig.setSecondaryPort(5);
                            notifyListener(2, null);
                        }
                    } else {
                        RuntimeConfig.setSecondaryPort(2);
                        notifyListener(100, null);
                    }
                    Logger.debug(logTag, "OnCmdRsp", "control --> TextSessionThread start");
                    // Closes any earlier thread first, so only one thread reads the socket and
                    // sends keepalives. The new thread takes over this reply's socket.
                    if (textSession != null) {
                        textSession.close();
                    }
                    textSession = new TextSessionThread(data.socket);
                    textSession.start();

                    // Sends the session number stored above, which may be null.
                    notifyListener(1, userSessionNo);
                } else {
                    notifyListener(2, null);
                }
                break;
            case 2:
                if (code == 200) {
                    notifyListener(3, null);
                } else {
                    notifyListener(4, null);
                }
                break;
            case 3:
            {
                // Event 5 is sent even when the camera is null, so listeners must accept a null
                // param.
                CameraInfo iodev = data.cameraInfo;
                if (iodev != null) {
                    if (code == 200) {
                        iodev.setOnline(true);
                    } else {
                        iodev.setOnline(false);
                    }
                } else {
                    Logger.error(logTag, "NvrCtrl.OnCmdRsp", "NUSP_CMD_QUERYDEVICE_ONLINE -- return NVRdevice is null");
                }
               
                notifyListener(5, iodev);
            }
                break;
            case 6:
                if (code == 200) {
                    sessionId = data.headers.get("Session");
                    inputStream = data.inputStream;
                    outputStream = data.outputStream;
                    // Streams are stored before this check. A missing Session header sends event 9
                    // instead of event 8.
                    if (sessionId == null || sessionId.length() <= 0) {
                        String sid = data.rawHeader;
                        Logger.debug(logTag, "OnCmdRsp", "Wrong session id (" + sid + ")");
                        notifyListener(9, null);
                    } else {
                        notifyListener(8, null);
                    }
                } else {
                    notifyListener(9, null);
                }
                break;
            case 7:
                if (code == 200) {
                    notifyListener(10, null);
                } else {
                    notifyListener(11, null);
                }
                break;
            case 5:
                if (code == 200){
                    // A non-numeric Content-Length makes parseInt throw out of onResult.
                    String len = data.headers.get("Content-Length");
                    if (len != null){
                        int cameraContext_length = Integer.parseInt(len);
                        Logger.debug(logTag, "OnCmdRsp", "DESCRIBE NUSP FILE HEADER length = " + cameraContext_length);
                        // The header is read only when the body is exactly 64 bytes. Other
                        // lengths and read failures send event 7 only. Without a Content-Length,
                        // event 6 carries the fileHeader kept from an earlier describe, which
                        // may be null.
                        if (cameraContext_length == 64) {
                            Logger.debug(logTag, "OnCmdRsp", "Read NUSP FILE HEADER");
                            InputStream in = data.inputStream;
                            fileHeader = new NusFileHeader();
                            try {
                                // Fills the header's backing array in place, so the read methods
                                // see the stream bytes directly.
                                NetUtils.readFully(in, fileHeader.getBytes());
                                // The stream is closed after the header is read, whether the read
                                // succeeds or fails.
                                in.close();
                            } catch (IOException e) {
                                Logger.error(logTag, "OnCmdRsp", "NUSP_CMD_DESCRIBE:" + e.getMessage());
                                try {
                                    in.close();
                                } catch (IOException ignored) {
                                }
                                notifyListener(7, null);
                                // Leaving the switch here skips event 6.
                                break;
                            }
                            Logger.debug(logTag, "OnCmdRsp", fileHeader.toString());
                        } else {
                            Logger.debug(logTag, "OnCmdRsp", "header length = " + cameraContext_length);
                            notifyListener(7, null);
                            break;
                        }
                    }
                    notifyListener(6, fileHeader);

                } else {
                    notifyListener(7, null);
                }
                break;
            case 4:
                if (code == 200) {
                    notifyListener(12, null);
                } else {
                    notifyListener(13, null);
                }
                break;
        }
    }

    /**
     * Wraps a fixed 64-byte little-endian buffer that the describe reply fills through getBytes.
     * Each read seeks to an absolute offset first, so fields can be read in any order: tag is an
     * int at 0, type a short at 4, width a short at 6, height at 8, frame rate at 10, and osd an
     * int at 12. Bytes 16 to 63 are never read.
     */
    public class NusFileHeader {
        private ByteBuffer buffer;

        public NusFileHeader() {
            byte[] temp = new byte[64];
            buffer = ByteBuffer.wrap(temp);
            // header fields are little-endian
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.limit(64);
        }

        public int readTag() {
            buffer.position(0);
            return buffer.getInt();
        }
        public short readType() {
            buffer.position(4);
            return buffer.getShort();
        }
        public short readWidth() {
            buffer.position(6);
            return buffer.getShort();
        }
        public short readHeight() {
            buffer.position(8);
            return buffer.getShort();
        }
        public short readFrameRate() {
            buffer.position(10);
            return buffer.getShort();
        }
        public int readOsd() {
            buffer.position(12);
            return buffer.getInt();
        }
        /**
         * Returns the backing array itself, so writes into it, as readFully does, change what the
         * read methods return.
         */
        public byte[] getBytes() {
            return buffer.array();
        }
        /**
         * Tag and type print as zero-padded hex, and the other fields as decimals, for example
         * "WIDTH: 1280 HEIGHT: 720".
         */
        public String toString() {
            return String.format("TAG: 0x%08x TYPE: 0x%04x WIDTH: %d HEIGHT: %d FRAME_RATE: %d OSD: %d",
                    readTag(), readType(), readWidth(), readHeight(), readFrameRate(), readOsd());
        }
    }

    /**
     * Reads numbered headers for each index from 0 to Camera-Count minus 1, and a missing count
     * gives no cameras. Indexes whose Camera-Names_j is null or empty are skipped, and status is a
     * running count of kept cameras, so names present only at 0 and 2 get status 0 and 1. A
     * missing or non-numeric ID or channel header throws NumberFormatException.
     */
    private void parseCameras12(Map<String, String> headers) throws IOException {
        Logger.debug(logTag, "parseCameras12", "control --> parseCameras FW1.2");
        this.cameras.clear();

        String str = headers.get("Camera-Count");
        int cameraCount = str != null ? Integer.parseInt(str) : 0;
        Logger.debug(logTag,"parseCameras12", "--->" + str);
        Logger.debug(logTag, "parseCameras12", "Camera count: " + cameraCount);
        int i = 0;

        for(int j = 0; j < cameraCount; j++)
        {
            String cameraName = headers.get("Camera-Names_" + j );
            if (cameraName != null && !"".equals(cameraName))
            {
                String modelName = headers.get("Camera-Models_" + j);
                // An empty or missing model defaults to "NVR".
                String model = (modelName != null && modelName.length() > 0) ? modelName : "NVR";

                int cameraId = Integer.parseInt(headers.get("Camera-ID_" + j ));
                int index = Integer.parseInt(headers.get("Channel-Numbers_" + j));
                String ptzSupport = headers.get("Camera-PTZs_" + j);
                
                CameraInfo iodev = new CameraInfo();
                iodev.setStatus(i++);
                iodev.setVendorType(CameraModels.DeviceKind.NVR_DEVICE);
                iodev.setIndex(index);
                iodev.setCameraId(cameraId);
                // The camera name goes into the MAC address field and the model into the serial
                // field.
                iodev.setMacAddress(cameraName);
                iodev.setSerial(model);
                // PTZ is on only for the exact value "1". Anything else, including null, turns it
                // off.
                if("1".equals(ptzSupport))
                {
                    iodev.connection.ptz = true;
                }
                else
                {
                    iodev.connection.ptz = false;
                }
                this.cameras.add(iodev);
            }
        }

    }

    /**
     * Builds cameras from parallel comma-separated lists. Camera-Names decides which cameras
     * exist, and each camera's status holds its position in that list, which then indexes the
     * Models, PTZs, ID and Channel-Numbers lists. Entries of ":::" are skipped but still advance
     * the position, so "a,:::,b" gives cameras with status 0 and 2.
     */
    private void parseCameras10(Map<String, String> headers) throws IOException {
        Logger.debug(logTag, "parseCameras10", "control --> parseCameras FW1.0");
        this.cameras.clear();
        String str = headers.get("Camera-Names");
        if (str != null) {
            // get mac address first
            int i = 0;
            for (String mac : str.split(",")) {
                if (!mac.equals(":::")) {
                    CameraInfo iodev = new CameraInfo();
                    iodev.setStatus(i);
                    iodev.setMacAddress(mac);
                    iodev.setVendorType(CameraModels.DeviceKind.NVR_DEVICE);
                    this.cameras.add(iodev);
                }
                i++;
            }
        }

        String modelList = headers.get("Camera-Models");
        if (modelList != null) {
            // get camera model number
            String[] models = modelList.split(",");

            for (CameraInfo iodev : this.cameras) {
                int i = iodev.getStatus();
                // A list shorter than the names list leaves the later cameras without a value from
                // it.
                if (i < models.length) {
                    if (models[i] != null) {
                        iodev.setSerial(models[i]);
                    } else {
                        iodev.setSerial("");
                    }
                }
            }
        }

        String ptzList = headers.get("Camera-PTZs");
        if (ptzList != null) {
            // get ptz support
            String[] ptz = ptzList.split(",");

            for (CameraInfo iodev : this.cameras) {
                int i = iodev.getStatus();
                if (i < ptz.length) {
                    // Unlike the numbered format, every value except "0" turns PTZ on here.
                    if (ptz[i].equals("0")) {
                        iodev.connection.ptz = false;
                    }
                    else {
                        iodev.connection.ptz = true;
                    }
                }
            }
        }

        String idList = headers.get("Camera-ID");
        if (idList != null) {
            // get camera id
            String[] id = idList.split(",");

            for (CameraInfo iodev : this.cameras) {
                int i = iodev.getStatus();
                if (i < id.length) {
                	iodev.setCameraId(Integer.parseInt( id[i] ));
                    iodev.setCameraId(Integer.valueOf(id[i]));
                }
            }
        }
        
        String positionList = headers.get("ImmerVision-CameraPosition");
        if ( positionList != null ) {
            String[] IVPositions = positionList.split(",");
            for (CameraInfo iodev : this.cameras) {
                int i = iodev.getStatus();
                if (i < IVPositions.length) {
                }
            }
        }

        String channelList = headers.get("Channel-Numbers");
        if ( channelList != null ) {
            String[] chanNum = channelList.split(",");
            for (CameraInfo iodev : this.cameras) {
                int i = iodev.getStatus();
                if (i < chanNum.length) {
                    iodev.setIndex(Integer.parseInt(chanNum[i]));
                }
            }
        }

        Logger.debug(logTag, "parseCameras10", "There are " + this.cameras.size() + " cameras connected to NVR device");
    }

    /**
     * Compares dot-separated numbers part by part and returns -1, 0 or 1. It returns 0 when the
     * part counts differ or when any part is non-numeric. For "2.10.0" against "2.8.0", the first
     * parts are both 2, then 10 beats 8, so the result is 1.
     */
    private int compareVersion(String str1, String str2) {
        int ret = 0;
        String[] v1 = str1.split("\\.");
        String[] v2 = str2.split("\\.");

        if (v1.length == v2.length) {
            try {
                for (int i = 0; i < v1.length; i++) {
                    int n1 = Integer.parseInt(v1[i]);
                    int n2 = Integer.parseInt(v2[i]);
                    if (n1 != n2) {
                        ret = (n1 < n2) ? -1 : 1;
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                // non-numeric version parts are treated as equal
                return 0;
            }
        }

        return ret;
    }

    /**
     * Drops events when no listener is set, whereas resumeSession and openSession call the
     * listener directly.
     */
    private void notifyListener(int event, Object param) {
        if (this.listener != null) {
            this.listener.onEvent(event, param);
        }
    }

    /**
     * Owns the text session socket after login. run switches the socket to non-blocking with a
     * selector and sends one KEEPALIVE at once. It then loops roughly every 10 ms, reading server
     * messages and sending KEEPALIVE whenever 60 seconds have passed. The loop ends when running
     * goes false, set by close, a failed send, a selector or parse exception, or a readable
     * wake-up with no data, and run then closes the channel.
     */
    private class TextSessionThread extends Thread {

        private SocketChannel channel;
        private Selector selector;
        private boolean running = true;
        private long lastKeepAlive;
        private long now;
        public TextSessionThread(SocketChannel c) {
            channel = c;
        }

        /**
         * Drains all data currently readable into one string, then walks it message by message.
         * Each message is a header ended by a blank line, optionally followed by Content-Length
         * characters of body. The first word of the message is looked up in CommandRegistry: known
         * words are only logged, and an unknown word stops the rest of the buffer from being
         * parsed.
         */
        private void processSessionCommand() throws IOException {
            Logger.debug(logTag, "TextSessionThread", "processSessionCommand");

            ByteBuffer buf = ByteBuffer.allocate(1024);
            StringBuilder builder = new StringBuilder();
            while (running) {
                // In non-blocking mode, read returns 0 when nothing more is waiting and -1 at end
                // of stream, and either value stops the drain.
                int bytesRead = channel.read(buf);
                if (bytesRead <= 0) {
                    break;
                }
                // Bytes are decoded with the platform default charset.
                builder.append(new String(buf.array(), 0, bytesRead));
                buf.clear();
            }
            String cmd = builder.toString();
            int blockLen = 0;
            while (running){
                // A readable wake-up that yields no text, such as the peer closing, ends the whole
                // thread.
                if (cmd == null || cmd.length() <= 0) {
                    Logger.debug(logTag, "TextSessionThread", "NoCommand");
                    running = false;
                    break;
                }
                // n is the offset just past the blank line. Without a blank line, indexOf gives -1
                // and n becomes 3.
                int n = cmd.indexOf("\r\n\r\n") + 4;
                String[] field = cmd.split("\r\n");
                if (field == null || field.length <= 0) {
                    break;
                }
                String firstLine = field[0];
                String[] array = firstLine.split(" ");
                if (array == null) {
                    break;
                }
                int pos = cmd.indexOf("Content-Length:");
                Logger.debug(logTag, "TextSessionThread", "index = " + pos + " " + cmd);

                // no body when this message's header has no Content-Length
                blockLen = 0;
                // Only a Content-Length before n belongs to this message. The digits must follow
                // the colon with no space, as buildCommand writes them, because parseInt(" 10")
                // throws and dispatchCommand then stops the thread. Example: a 40-character header
                // with Content-Length:10 puts the next message at offset 50.
                if (pos != -1 && pos < n) {
                    blockLen = Integer.parseInt(cmd.substring(pos + "Content-Length:".length(),
                            cmd.indexOf("\r\n", pos)));
                }
                if (blockLen > 0 && n + blockLen < cmd.length()) {
                }
                final String command = array[0];

                CommandType type = CommandRegistry.getInstance().find(command);
                if (type == null) {
                    break;
                }
                switch (type) {
                    case EACK: {
                        Logger.debug(logTag, "TextSessionThread", "EACK");
                        break;
                    }
                    case EKICKBYSERVER:
                        Logger.debug(logTag, "TextSessionThread", "EKICKBYSERVER");
                        break;
                    case EPROFILEINFO:
                        Logger.debug(logTag, "TextSessionThread", "EPROFILEINFO");
                        break;
                    case EEVENTACTIONINFO:
                        Logger.debug(logTag, "TextSessionThread", "EEVENTACTIONINFO");
                        break;
                    case ETEXTTRANSACTION:
                        Logger.debug(logTag, "TextSessionThread", "ETEXTTRANSACTION");
                        break;
                    case ETEXTCONNECTDATA:
                        Logger.debug(logTag, "TextSessionThread", "ETEXTCONNECTDATA");
                        break;
                    default:
                        break;
                }

                // Stops when no text is left after this message. Otherwise the next pass starts at
                // n plus blockLen.
                if (n + blockLen >= cmd.length()) {
                    break;
                }
                cmd = cmd.substring(n + blockLen, cmd.length());
            }

        }

        /**
         * Synchronized so writes from different callers do not interleave. It returns false on any
         * exception, including the NullPointerException from a channel nulled by close. Text is
         * encoded with the platform default charset.
         */
        synchronized public boolean sendCommand(String command) {
            Logger.debug(logTag, "sendCommand", "command --> " + command);
            try {
                channel.write(ByteBuffer.wrap(command.getBytes()));
                return true;
            } catch (Exception e) {
                Logger.error(logTag, "sendCommand", "Exception --> " + e.getMessage());
            }
            return false;
        }
        /**
         * Stops the loop and releases the channel and selector, nulling them so a second call does
         * nothing. onResult calls it from outside, and run calls it on exit.
         */
        public void close(){
            Logger.debug(logTag, "close", "close");
            try {
                running = false;
                if (channel != null) {
                    channel.close();
                    channel = null;
                }
                if (selector != null) {
                    selector.close();
                    selector = null;
                }
            } catch (Exception e) {
                Logger.error(logTag, "close", "Exception --> " + e.getMessage());
            }
        }

        /**
         * On failure running is cleared, so run still sends its first KEEPALIVE and then closes
         * without entering the loop.
         */
        private void configureNonBlocking() {
            try {
                selector = Selector.open();
                channel.configureBlocking(false);
                channel.register(selector, SelectionKey.OP_READ);
            } catch (Exception e) {
                running = false;
                Logger.error(logTag, "configureNonBlocking", "Change to non-blocking mode failed (" + e.getMessage() + ")");
            }
        }

        /**
         * Waits up to 10 ms for the channel to become readable. Any exception, including one from
         * parsing, stops the thread.
         */
        private void dispatchCommand() {
            try {
                if (selector.select(10) > 0) {
                    Set<SelectionKey> keySet = selector.selectedKeys();
                    for (SelectionKey key : keySet) {
                        if (key.isReadable()) {
                            processSessionCommand();
                            selector.selectedKeys().remove(key);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(logTag, "dispatchCommand", "Exception --> " + e.getMessage());
                running = false;
            }
        }

        private void trySleep(int ms){
            try {
                sleep(ms);
            } catch (InterruptedException e) {
                Logger.error(logTag, "trySleep", "Exception --> " + e.getMessage());
            }
        }

        /**
         * Sends KEEPALIVE once at least 60000 ms have passed since the last one. lastKeepAlive is
         * updated even after a failed send, by which point running is already false.
         */
        private void keepAlive() {
            now = System.currentTimeMillis();
            if (now - lastKeepAlive >= 60000) {
                String keepaliveCmd = CommandRegistry.buildCommand("KEEPALIVE");
                if (!sendCommand(keepaliveCmd)) {
                    Logger.debug(logTag, "keepAlive", "sendCommand failed. Abort TextSession Thread");
                    running = false;
                }
                lastKeepAlive = now;
            }
        }

        /**
         * lastKeepAlive is set just before the first KEEPALIVE, so the next one is due 60 s later.
         * Each pass costs up to 10 ms in select plus a 10 ms sleep.
         */
        @Override
        public void run() {
            configureNonBlocking();
            lastKeepAlive = System.currentTimeMillis();
            sendCommand(CommandRegistry.buildCommand("KEEPALIVE"));
            while (running) {
                dispatchCommand();
                keepAlive();
                trySleep(10);
            }
            close();
        }

    }
}
