/*
 * Coordinates a packet exchange with devices over a shared DcpSender and DcpReceiver, both bound
 * to one local MAC and both reporting back to this object as their DcpCallback. onEvent routes
 * each received DcpMessage by its command type. Discovery replies become DcpDevice objects held in
 * devices until a registration reply moves them into the DeviceManager and, for primary ones, into
 * newDevices. Outgoing packets are framed as "length,class;M=...;D=...;X=checksum" and stored by
 * setCommand, which also records in command the reply class still awaited. sendCommand adds a
 * thread that repeats the packet over totalTime and posts a timeout to the handler unless a
 * matching reply interrupts it first.
 */
package com.drarano.framework.dcp;

import android.os.Handler;
import android.text.TextUtils;

import com.drarano.framework.http.NetUtils;
import com.drarano.framework.http.Base64Codec;
import com.drarano.framework.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance whose sending and listening modes both use one pair of sender and
 * receiver threads; the threads run while either mode is on.
 */
public class DcpUtility implements DcpCallback {

    /**
     * Created lazily by getInstance on first use.
     */
    private static DcpUtility instance = null;

    /**
     * Replaced by setMac with an upper-cased value, which only reaches the threads if set before
     * they are started.
     */
    private String mac = "FF:EE:DD:CC:BB:AA";
    private String message = "";
    private String sourceMac = "";
    /**
     * Class type of the reply currently awaited, with "S" stored as "66"; empty means no reply is
     * expected, and it is emptied when a matching reply arrives or the threads stop.
     */
    private String command = "";

    private String key;
    private boolean listening = false;
    private boolean sending = false;
    private boolean autoReply = true;
    /**
     * Milliseconds; a reply counts as on time only while receiveTime minus sendTime is at most
     * totalTime.
     */
    private long totalTime;
    private long sendTime;
    private long receiveTime;
    /**
     * Must be above zero before sendCommand runs, because the repeat thread divides totalTime by
     * it.
     */
    private int repeatCount;

    private DcpSender sender = null;
    private DcpReceiver receiver = null;
    Thread sendThread;
    private Handler handler;
    private DeviceManager deviceManager = null;

    /**
     * Primary devices found by registration replies, kept free of duplicate MACs by isNewDevice.
     */
    public List<DcpDevice> newDevices = new ArrayList();
    /**
     * Devices seen in discovery replies but not yet registered; handleRegistration removes each
     * one once its reply arrives.
     */
    public List<DcpDevice> devices = new ArrayList();
    /**
     * sentMessages holds packets sent back to discovered devices and receivedMessages holds sender
     * MACs of type 1 and 2 messages; startListening clears both only when it starts the threads.
     */
    private List<String> sentMessages = new ArrayList();
    private List<String> receivedMessages = new ArrayList();

    private DcpUtility() {
        deviceManager = DeviceManager.getInstance();
    }

    public String getKey() {
        return this.key;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public static DcpUtility getInstance() {
        if (instance == null)
            instance = new DcpUtility();
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setAutoReply(boolean enable) {
        this.autoReply = enable;
    }

    public void setMac(String mac) {
        if (mac != null)
            this.mac = mac.toUpperCase();
    }

    /**
     * If listening already runs the threads only the flag is set; threads start only when neither
     * mode is active.
     */
    public void startSending() {
        if (this.listening == true)
            this.sending = true;
        else if (this.sending == false) {
            this.sending = true;
            startThreads();
        }
    }

    /**
     * Interrupting the repeat thread and dropping the handler keeps any pending timeout or reply
     * from being posted; the threads themselves stop only when listening is not still using them.
     */
    public void stopSending() {
        if (this.listening == true) {
            if (this.sending == true) {
                if (sendThread != null) {
                    sendThread.interrupt();
                }
                this.handler = null;
                this.sending = false;
            }
        } else if (this.sending == true) {
            this.sending = false;
            if (sendThread != null) {
                sendThread.interrupt();
            }
            this.handler = null;
            stopThreads();
        }
    }

    /**
     * Joining an active sending mode leaves both message lists untouched; only a fresh start
     * clears them.
     */
    public void startListening() {
        if (this.sending == true)
            this.listening = true;
        else if (this.listening == false) {
            this.listening = true;
            startThreads();
            sentMessages.clear();
            receivedMessages.clear();
        }
    }

    /**
     * While sending is on the threads keep running and only the listening flag drops.
     */
    public void stopListening() {
        if (this.sending == true)
            this.listening = false;
        else if (this.listening == true) {
            this.listening = false;
            stopThreads();
        }
    }

    /**
     * This function starts the sender and receiver threads to send and receive packets.
     */
    private void startThreads() {
        Logger.debug("DCPUtility", "dcpStart",
                "mac:" + this.mac);
        Logger.debug("DCPUtility", "dcpStart",
                "dcp start");

        // Both threads get the same MAC and this object as callback, so every received message
        // comes back through onEvent.
        sender = new DcpSender(mac);
        sender.setCallback(this);

        receiver = new DcpReceiver(mac);
        receiver.setCallback(this);

        sender.start();
        receiver.start();
    }

    /**
     * This function stops the sender and receiver threads
     * to stop sending and receiving packets.
     */
    private void stopThreads() {
        Logger.debug("DCPUtility", "dcpStop", "dcp stop");
        // Emptying the awaited class makes replies that arrive after stopping fail
        // isCurrentCommand.
        command = "";

        if (sender != null)
            sender.cancel();

        if (receiver != null)
            receiver.cancel();
    }

    /**
     * Always returns false. Messages whose M field equals the all-FF address are ignored; every
     * other message updates sourceMac before dispatch, and types 1 and 2 also log their sender MAC
     * in receivedMessages.
     */
    @Override
    public boolean onEvent(DcpEvent pEvent) {
        if (pEvent.getSource() != null) {
            DcpMessage message = (DcpMessage) pEvent.getSource();
            if (!"FF:FF:FF:FF:FF:FF".equalsIgnoreCase(message.getField("M"))) {
                Logger.debug("DCPUtility", "receive", "RECV:" + message.getSourceMac());
                sourceMac = message.getSourceMac();
                String type = message.getCommandType();
                if (type.equals("1")) {
                    receivedMessages.add(message.getSourceMac());
                    handleDiscovery(message);
                } else if (type.equals("2")) {
                    receivedMessages.add(message.getSourceMac());
                    handleRegistration(message);
                } else if (type.equals("4")) {
                    handleQuery(message);
                } else if (type.equals("8")) {
                    handleAck(message);
                } else {
                    handleOther(message);
                }
            }
        }
        return false;
    }

    /**
     * Needs a non-blank M field, skips messages whose D field is "DSM-350", and skips MACs already
     * known to the DeviceManager. A device reporting itself registered is updated in the manager;
     * otherwise it is held in devices and either answered with a type 2 packet when autoReply is
     * on or handed straight to the manager when it is off.
     */
    private void handleDiscovery(DcpMessage message) {
        if (hasMac(message)) {
            DcpDevice dcpDevice = null;
            dcpDevice = DcpClientFactory.createDevice(message);
            if(!message.getField("D").equals("DSM-350")){
                Logger.debug("DCPUtility", "handleClass1", "Class 1:" + message.getSourceMac());
                if (!isRegistered(dcpDevice)) {
                    if (dcpDevice.isRegistered()) {
                        deviceManager.update(message.getField("M"), message);
                    } else {
                        devices.add(dcpDevice);
                        if (autoReply == true) {
                            sendMessage("2", "", dcpDevice);
                            // sendMessage has just stored its packet in this.message through
                            // setCommand, so the exact packet sent is what gets logged.
                            sentMessages.add(this.message);
                        }else {
                            deviceManager.update(dcpDevice.getMac(), dcpDevice);
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing M field and one holding only whitespace both count as absent and are logged as
     * errors.
     */
    private boolean hasMac(DcpMessage message) {
        boolean hasMac = true;
        String mac = message.getFields().get("M");
        if (mac != null)
            mac = mac.trim();
        if (TextUtils.isEmpty(mac)) {
            hasMac = false;
            Logger.error("DCPUtility", "verifyMac", "Class 1: No mac (" + message.getSourceMac() + ")");
        }
        return hasMac;
    }

    /**
     * A pending device found by MAC is finished here; a MAC not in devices is treated instead as
     * the reply to a sendCommand of type 2.
     */
    private void handleRegistration(DcpMessage message) {
        DcpDevice device = null;
        String mac = message.getField("M");
        device = findDevice(mac);

        if (device != null) {
            // For protocol "2.0" the R field decides the role: "1" makes the device primary with
            // an empty password, anything else marks it as joining.
            if ("2.0".equals(device.getProtocolVersion())) {
                if (message.getField("R").equalsIgnoreCase("1")) {
                    device.setPassword("");
                    String accessToken = message.getField("U");
                    String userName = message.getField("Y");
                    if (!TextUtils.isEmpty(accessToken)) {
                        deviceManager.update(mac, device);
                        devices.remove(device);
                        // Uses at most the first eight characters of U, so "123456789012" gives
                        // the name "12345678" and a shorter token is taken whole.
                        device.setDeviceName(accessToken.substring(0, Math.min(8, accessToken.length())));
                        device.setAccessToken(NetUtils.buildHttpUrl(accessToken));
                        device.setPrimary(true);
                        if (userName != null && !userName.equals("")) {
                            device.setUserName(userName);
                        }
                        // A device already in newDevices is not added twice.
                        if (!isNewDevice(device)) {
                            newDevices.add(device);
                        }
                        Logger.debug("DCPUtility", "handleClass2",
                                "unregistered new device:" + device.getProductName());
                    } else {
                        deviceManager.update(mac, device);
                        devices.remove(device);
                        device.setDeviceName("");
                        device.setPrimary(true);
                        device.setUserName(userName);
                        if (!isNewDevice(device)) {
                            newDevices.add(device);
                        }
                        Logger.debug("DCPUtility", "handleClass2",
                                "unregistered new device:(no mydlink number)"
                                        + device.getProductName());
                    }
                } else {
                    deviceManager.update(mac, device);
                    devices.remove(device);
                    // A joining device loses primary status only if it is not already listed as
                    // new, so an earlier primary registration is kept.
                    if (!isNewDevice(device)) {
                        device.setPrimary(false);
                    }
                    Logger.debug("DCPUtility", "handleClass2",
                            "unregistered join device:" + device.getProductName());
                }
            } else {
                // Older protocols carry the password in P as Base64; without a P field nothing
                // changes and the device stays pending in devices.
                String id = message.getField("P");
                String accessToken = message.getField("U");
                String userName = message.getField("Y");
                if (id != null) {
                    Base64Codec p = new Base64Codec();
                    String plainPassword = new String(p.decode(id));
                    device.setPassword(plainPassword);
                    device.setDeviceName("");
                    device.setUserName(userName);
                    // The name and access token are set only when the first eight characters of U
                    // are all digits: "12345678ab" gives "12345678", while "1234abcd99" leaves the
                    // name empty.
                    if ((accessToken != null) && (accessToken.length() >= 8)) {
                        String sixteen = accessToken.substring(0, 8);
                        if (sixteen.matches("^\\d+$")) {
                            device.setDeviceName(sixteen);
                            device.setAccessToken(NetUtils.buildHttpUrl(accessToken));
                        }
                    }
                    // An empty decoded password marks a primary new device; any other password
                    // marks a joining device.
                    if ("".equals(plainPassword)) {
                        deviceManager.update(mac, device);
                        devices.remove(device);
                        device.setPrimary(true);
                        if (!isNewDevice(device)) {
                            newDevices.add(device);
                        }
                        Logger.debug("DCPUtility", "handleClass2",
                                "unregistered new device:" + device.getProductName());
                    } else {
                        deviceManager.update(mac, device);
                        devices.remove(device);
                        if (!isNewDevice(device)) {
                            device.setPrimary(false);
                        }
                        Logger.debug("DCPUtility", "handleClass2",
                                "unregistered join device:" + device.getProductName());
                    }
                }
            }
        } else {
            // Accepted only from the controller's current device and only while a type 2 reply is
            // awaited.
            boolean isFromCurrentDevice = isFromCurrentDevice(message);
            boolean isCurrentCommand = isCurrentCommand(message);

            if (isFromCurrentDevice && isCurrentCommand) {
                command = "";
                receiveTime = System.currentTimeMillis();

                // On time, the repeat thread is interrupted so it posts no timeout and the reply
                // is posted as what 2; a late reply still clears command but posts nothing.
                if ((receiveTime - sendTime) <= totalTime) {
                    if (sendThread != null)
                        sendThread.interrupt();
                    Handler h = handler;
                    if (h != null)
                        h.sendMessage(h.obtainMessage(Integer.parseInt("2"), message));
                }
            }
        }
    }

    /**
     * Accepts the reply only when its L field contains the Base64 form of key; on time it also
     * stops the repeat thread.
     */
    private void handleQuery(DcpMessage message) {
        boolean isFromCurrentDevice = isFromCurrentDevice(message);
        boolean isCurrentCommand = isCurrentCommand(message);

        if (isFromCurrentDevice && isCurrentCommand) {
            String encodedKey = message.getField("L");
            if (!TextUtils.isEmpty(encodedKey) && encodedKey.contains(new Base64Codec().encode(key))) {
                command = "";
                receiveTime = System.currentTimeMillis();

                if ((receiveTime - sendTime) <= totalTime && sendThread != null)
                    sendThread.interrupt();
                // The reply is delivered even when it arrives after the timeout
                Handler h = handler;
                if (h != null)
                    h.sendMessage(h.obtainMessage(Integer.parseInt("4"), message));
            }
        }
    }

    /**
     * The result comes from R, falling back to C when R is absent; only "1" ends the wait, so any
     * other result leaves command set and the repeat thread keeps resending.
     */
    private void handleAck(DcpMessage message) {
        boolean isFromCurrentDevice = isFromCurrentDevice(message);
        boolean isCurrentCommand = isCurrentCommand(message);

        if (isFromCurrentDevice && isCurrentCommand) {
            String result = message.getField("R");
            if (result == null) {
                result = message.getField("C");
            }
            if ("1".equals(result)) {
                command = "";
                receiveTime = System.currentTimeMillis();

                if ((receiveTime - sendTime) <= totalTime) {
                    if (sendThread != null)
                        sendThread.interrupt();
                    Handler h = handler;
                    if (h != null)
                        h.sendMessage(h.obtainMessage(Integer.parseInt("8"), message));
                }
            }
        }
    }

    /**
     * Type "S" is posted as what 66 and any other type is parsed as the what value, so those types
     * must be numeric.
     */
    private void handleOther(DcpMessage message) {
        boolean isFromCurrentDevice = isFromCurrentDevice(message);
        boolean isCurrentCommand = isCurrentCommand(message);
        String commandType = message.getCommandType();

        if (isFromCurrentDevice && isCurrentCommand) {
            command = "";
            receiveTime = System.currentTimeMillis();

            if ((receiveTime - sendTime) <= totalTime) {
                if (sendThread != null)
                    sendThread.interrupt();
                Handler h = handler;
                if (h != null)
                    if ("S".equalsIgnoreCase(commandType)) {
                        h.sendMessage(h.obtainMessage(Integer.parseInt("66"), message));
                    } else {
                        h.sendMessage(h.obtainMessage(Integer.parseInt(commandType), message));
                    }
            }
        }
    }

    /**
     * Compares MACs ignoring case; true means the device is already in newDevices.
     */
    private boolean isNewDevice(DcpDevice device) {
        boolean isNewDevice = false;
        for (int i = 0; i < newDevices.size(); i++) {
            if ((newDevices.get(i).getMac()).equalsIgnoreCase(device.getMac())) {
                isNewDevice = true;
                break;
            }
        }
        return isNewDevice;
    }

    /**
     * Returns the first pending device whose MAC matches ignoring case, or null when none does.
     */
    private DcpDevice findDevice(String mac) {
        DcpDevice dcpDevice = null;
        for (int i = 0; i < devices.size(); i++) {
            if ((devices.get(i).getMac()).equalsIgnoreCase(mac)) {
                dcpDevice = devices.get(i);
                break;
            }
        }
        return dcpDevice;
    }

    /**
     * Checks the manager's device list ignoring case; with no manager every device counts as
     * unregistered.
     */
    private boolean isRegistered(DcpDevice dcpDevice) {
        boolean isRegistered = false;
        List<DcpDevice> registeredDevices = new ArrayList();
        if (deviceManager != null) {
            registeredDevices = deviceManager.getDevices();
            for (int i = 0; i < registeredDevices.size(); i++) {
                if ((registeredDevices.get(i).getMac()).equalsIgnoreCase(dcpDevice.getMac())) {
                    isRegistered = true;
                    break;
                }
            }
        }
        return isRegistered;
    }

    /**
     * This function verifies currentDevice for the message
     *
     * @param message a DCPMessage
     * @return true if message from currentDevice, and vice versa.
     */
    private boolean isFromCurrentDevice(DcpMessage message) {
        // Unlike the other MAC checks this comparison is case-sensitive, and a missing M field or
        // no current device both give false.
        String messageMac = message.getFields().get("M");
        String currentDeviceMac = null;

        DcpDevice currentDevice = DcpController.getInstance(null)
                .getDevice();
        if (currentDevice != null) {
            currentDeviceMac = currentDevice.getMac();
        }

        boolean isFromCurrentDevice = (messageMac != null &&
                currentDevice != null && messageMac
                .equals(currentDeviceMac));

        if (!isFromCurrentDevice)
            Logger.debug("DCPUtility", "messageBelongsToDevice",
                    "DCPMessage doesn't belong to current device!");

        return isFromCurrentDevice;
    }

    /**
     * This function verifies currentCommand for the message
     *
     * @param message a DCPMessage
     * @return true if message class type equals to command, and vice versa.
     */
    private boolean isCurrentCommand(DcpMessage message) {
        String classtype = message.getCommandType();
        // Maps "S" to "66" the same way setCommand does, so the two sides compare equal.
        if ("S".equalsIgnoreCase(classtype)) {
            classtype = "66";
        }
        boolean isCurrentCommand = (classtype.equals(command)) ? true : false;
        if (!isCurrentCommand)
            Logger.debug("DCPUtility", "messageBelongsToCommand",
                    "DCPMessage doesn't belong to current command!");
        return isCurrentCommand;
    }

    /**
     * This function sends command to currentDevice
     *
     * @param dcpDevice   a DCPDevice
     * @param command     the command class and its leading fields
     * @param temp        extra fields, encrypted together with the command when not empty
     */

    public void sendCommand(DcpDevice dcpDevice, String command, String temp) {
        // Recorded before the packet is built, so the reply window starts at the call.
        sendTime = System.currentTimeMillis();

        // For command "4", MAC "AA" and product "X" this builds "4;M=AA;D=X"; with empty extra
        // fields and a four-character checksum the framed packet is "17,4;M=AA;D=X;X=...." because
        // the 10 characters plus ";X=" and the checksum make 17.
        String tempCommand = command + ";M="
                + dcpDevice.getMac() + ";D=" + dcpDevice.getProductName();

        // With extra fields the whole text, head included, is encrypted, and the checksum is then
        // taken over the encrypted text plus the password.
        if (!"".equals(temp)) {
            tempCommand = DcpClientFactory.encrypt(tempCommand + ";" + temp);
        }

        tempCommand = tempCommand + ";X="
                + DcpClientFactory.checksum(tempCommand + dcpDevice.getPassword());
        tempCommand = tempCommand.length() + "," + tempCommand;

        final String packet = tempCommand;

        // Each call replaces sendThread, which the reply handlers and stopSending interrupt to end
        // the wait.
        sendThread = new Thread() {
            @Override
            public void run() {
                // With totalTime 3000 and repeatCount 3 the interval is 1000, so the packet is set
                // at once and again at 1000 and 2000 ms, and the timeout message what 0 is posted
                // at 3000 ms.
                long interval = totalTime / repeatCount;
                try {
                    for (int i = 0; i < (repeatCount - 1); i++) {
                        Thread.sleep(interval);
                        setCommand(packet);
                    }

                    Thread.sleep(interval);
                    Handler h = handler;
                    if (h != null)
                        h.sendMessage(h.obtainMessage(0));

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Logger.error("DCPUtility", "setCommandToCurrentDevice", e.getMessage());
                }
                super.run();
            }
        };
        sendThread.start();
        // The first copy is set right away while the thread sleeps through its first interval.
        setCommand(packet);
    }

    /**
     * Builds the same frame as sendCommand but starts no timer or repeat thread, and treats a null
     * password as empty for the checksum.
     */
    private void sendMessage(String command, String temp, DcpDevice dcpDevice) {
        String tempCommand = command + ";M="
                + dcpDevice.getMac() + ";D=" + dcpDevice.getProductName();

        if (!"".equals(temp)) {
            tempCommand = DcpClientFactory.encrypt(tempCommand + ";" + temp);
        }

        String password = dcpDevice.getPassword();
        if (password == null) password = "";
        tempCommand = tempCommand + ";X="
                + DcpClientFactory.checksum(tempCommand + password);
        tempCommand = tempCommand.length() + "," + tempCommand;

        final String packet = tempCommand;
        setCommand(packet);
    }

    public void sendCommand(DcpDevice dcpDevice, String command) {
        sendCommand(dcpDevice, command, "");
    }

    /**
     * This function sets the current command class type and the message to be sent.
     *
     * @param message command message.
     */
    public void setCommand(String message) {
        Logger.debug("DCPUtility", "setCommand",
                "COMMAND:" + message);
        // The part before the first ";" must contain a comma: "17,4;M=AA;..." gives "17,4" and the
        // awaited class "4".
        String[] fields = message.split(";");
        String[] headParts = fields[0].split(",");

        this.command = headParts[1];
        if ("S".equalsIgnoreCase(this.command)) {
            this.command = "66";
        }
        Logger.debug("DCPUtility", "setCommand",
                "CLASSTYPE:" + this.command);

        this.message = message;
    }

    public List<String> getSentMessages() {
        return sentMessages;
    }

    public List<String> getReceivedMessages() {
        return receivedMessages;
    }

    /**
     * Returns the packet last stored by setCommand, or empty after clearLastMessage.
     */
    @Override
    public String getLastMessage() {
        return this.message;
    }

    @Override
    public void clearLastMessage() {
        this.message = "";
    }

    public String getSourceMac() {
        return sourceMac;
    }

    /**
     * Returns the manager's registered devices, not the pending devices list, and null when there
     * is no manager.
     */
    public List<DcpDevice> getDevices() {
        if (deviceManager != null) {
            return deviceManager.getDevices();
        }
        return null;
    }

    public void reloadDevices() {
        deviceManager.reload();
    }

    public void clearNewDevices() {
        newDevices.clear();
    }

    public void clearDevices() {
        devices.clear();
    }
}
