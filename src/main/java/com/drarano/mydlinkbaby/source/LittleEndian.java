/*
 * Reads and writes numbers least significant byte first at a given index. The writers return the
 * index past what they wrote so calls can chain, while the readers leave advancing to the caller.
 */
package com.drarano.mydlinkbaby.source;

/** Little-endian 16- and 32-bit fields of the ACS frame headers (ACS_AudioHeader, ACS_VideoHeader). */
final class LittleEndian {

    private LittleEndian() {
    }

    /**
     * Each byte is masked with 0xff so its sign does not spread into the higher bits.
     */
    static int readInt(byte[] s, int index) {
        return ((s[index] & 0xff)) | ((s[index + 1] & 0xff) << 8) | ((s[index + 2] & 0xff) << 16) | ((s[index + 3] & 0xff) << 24);
    }

    static int readShort(byte[] s, int index) {
        return ((s[index] & 0xff)) | ((s[index + 1] & 0xff) << 8);
    }

    static int writeInt(byte[] s, int index, long value) {
        s[index++] = (byte) ((value & 0xffL));
        s[index++] = (byte) ((value >> 8) & 0xffL);
        s[index++] = (byte) ((value >> 16) & 0xffL);
        s[index++] = (byte) ((value >> 24) & 0xffL);
        return index;
    }

    static int writeShort(byte[] s, int index, int value) {
        s[index++] = (byte) ((value & 0xff));
        s[index++] = (byte) ((value >> 8) & 0xff);
        return index;
    }
}
