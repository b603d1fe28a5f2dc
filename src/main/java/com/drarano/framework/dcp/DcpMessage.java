package com.drarano.framework.dcp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One DCP packet: {@code <length>,<class>;K=V;K=V...}, the length counting the text after the comma.
 * Fields are split at their first '='; a field given twice keeps its last value.
 */
public class DcpMessage {
    private String commandType = "";
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private String sourceAddress;

    /** Parses a packet; returns null when it has no "length,class" head. */
    public static DcpMessage parse(String text, String sourceAddress) {
        if (text == null) return null;
        int comma = text.indexOf(',');
        if (comma <= 0) return null;
        String body = text.substring(comma + 1);
        String[] parts = body.split(";");
        if (parts.length == 0 || parts[0].length() == 0) return null;
        DcpMessage message = new DcpMessage();
        message.commandType = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                message.fields.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
            }
        }
        message.sourceAddress = sourceAddress;
        return message;
    }

    public String getCommandType() {
        return commandType;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    /** The field's value, or null when the packet has no such field. */
    public String getField(String key) {
        return fields.get(key);
    }

    public String getValue(String key) {
        return fields.get(key);
    }

    /** The MAC of the device that sent it (its M field). */
    public String getSourceMac() {
        return fields.get("M");
    }

    /** The IP address the packet came from. */
    public String getSourceAddress() {
        return sourceAddress;
    }
}
