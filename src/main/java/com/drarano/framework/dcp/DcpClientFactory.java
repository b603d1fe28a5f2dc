package com.drarano.framework.dcp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.drarano.framework.log.Logger;

import java.util.zip.CRC32;

/**
 * Builds what the DCP client needs: the default reply handler, a device from a discovery reply,
 * and the packet encoding. A reply's fields: M (MAC), D (product), V (protocol version),
 * G (register flag 1/0), H (hardware version, the letter BleDevice reads it under from the camera; the
 * wizard reads it as the hardware version and as the session id); its source address is the device's IP.
 * encrypt keeps a packet's class, M and D fields readable and sends every further field's value
 * Base64-encoded; checksum is the CRC32 of the text (command plus the device password), in hex.
 */
public class DcpClientFactory {

    public static Handler create(Context context) {
        Looper looper = context != null ? context.getMainLooper() : Looper.getMainLooper();
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                Logger.debug("DCPClientFactory", "handleMessage", "unhandled DCP reply " + msg.what);
            }
        };
    }

    public static DcpDevice createDevice(DcpMessage message) {
        DcpDevice device = new DcpDevice();
        device.setMac(message.getField("M") == null ? "" : message.getField("M").toUpperCase());
        device.setProductName(message.getField("D") == null ? "" : message.getField("D"));
        device.setProtocolVersion(message.getField("V"));
        device.setRegistered("1".equals(message.getField("G")));
        device.setHardwareVersion(message.getField("H") == null ? "" : message.getField("H"));
        device.setSessionId(device.getHardwareVersion());
        device.setIpAddress(message.getSourceAddress());
        device.setPassword("");
        return device;
    }

    public static String encrypt(String command) {
        String[] parts = command.split(";");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(';');
            int eq = parts[i].indexOf('=');
            if (i < 3 || eq < 0) {
                out.append(parts[i]);
            } else {
                String value = parts[i].substring(eq + 1);
                out.append(parts[i], 0, eq + 1)
                        .append(Base64.encodeToString(value.getBytes(), Base64.NO_WRAP));
            }
        }
        return out.toString();
    }

    public static String checksum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes());
        return String.format("%08X", crc.getValue());
    }
}
