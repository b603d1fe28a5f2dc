package com.drarano.framework.openapi;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Digest and number helpers: MD5 for HTTP Digest and the BLE unlock key, and lenient number parsing.
 */
public class DigestUtil {

    /**
     * MD5 of the UTF-8 bytes of text.
     */
    public static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * MD5 of text as lower-case hex, as HTTP Digest authentication wants it.
     */
    public static String hash(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(text)) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static int toInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long toLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The current time in whole seconds.
     */
    public static long currentSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
