/*
 * Holds the eight 32-bit fields of a 32-byte stream control packet and converts them to and from
 * bytes. setHeader parses a received buffer into the public fields, and makeHeader writes the
 * fields back out in the same order and byte layout. Callers set the fields directly before
 * calling makeHeader. The constants give the packet size, the six control codes and the
 * stream-control header ID.
 */
package com.drarano.mydlinkbaby.source;

public class ACS_Control {

    /**
     * Size of the packet in bytes: eight fields of four bytes each. makeHeader allocates exactly
     * this length, and setHeader accepts nothing shorter.
     */
    public static final int _CONTROL_HEADER_LENGTH = 32;

    public static final int _CONTROL_CODE_HEART_BEAT = 0x0001;
    public static final int _CONTROL_CODE_OCCUPY = 0x0002;
    public static final int _CONTROL_CODE_RELEASE = 0x0003;
    public static final int _CONTROL_CODE_TALK_BEGIN = 0x0004;
    public static final int _CONTROL_CODE_TALK_END = 0x0005;
    public static final int _CONTROL_CODE_END_OF_SESSION = 0x0006;
    /**
     * As an int literal with its top bit set, this value is negative. Stored in a long field it
     * becomes 0xFFFFFFFFF7010000, but makeHeader writes only the low 32 bits, so the bytes on the
     * wire are 00 00 01 F7.
     */
    public static final int _STREAM_CONTROL = 0xF7010000;
    /**
     * The fields hold 32-bit wire values in long, declared in wire order. After setHeader a field
     * is negative whenever its fourth byte is 0x80 or higher, because the int is sign-extended
     * when it is widened.
     */
    public long lHdrID;
    public long lHdrLength;
    public long lDataLength;
    public long lSequenceNumber;
    public long lTimeSec;
    public long lTimeUSec;
    public long lDataCheckSum;
    public long lControlCode;

    public ACS_Control() {
        super();
    }

    /**
     * Reads the first 32 bytes of s as eight little-endian fields and ignores any extra bytes. A
     * shorter array makes it return false and leaves every field as it was.
     */
    public boolean setHeader(byte[] s) {
        boolean ret = false;
        if (s.length >= _CONTROL_HEADER_LENGTH) {
            int index = 0;
            // Each field is assembled as a little-endian int and then widened to long
            lHdrID = ((s[index++] & 0xff)) | ((s[index++] & 0xff) << 8) | ((s[index++] & 0xff) << 16) | ((s[index++] & 0xff) << 24);
            lHdrLength = ((s[index++] & 0xff)) | ((s[index++] & 0xff) << 8) | ((s[index++] & 0xff) << 16) | ((s[index++] & 0xff) << 24);
            lDataLength = ((s[index++] & 0xff)) | ((s[index++] & 0xff) << 8) | ((s[index++] & 0xff) << 16) | ((s[index++] & 0xff) << 24);
            lSequenceNumber = ((s[index++] & 0xff)) | ((s[index++] & 0xff) << 8) | ((s[index++] & 0xff) << 16) | ((s[index++] & 0xff) << 24);
            lTimeSec = ((s[index++] & 0xff)) | ((s[index++] & 0xff) << 8) | ((s[index++] & 0xff) << 16) | ((s[index++] & 0xff) << 24);
            lTimeUSec = ((s[index++] & 0xff)) | ((s[index++] & 0xff) << 8) | ((s[index++] & 0xff) << 16) | ((s[index++] & 0xff) << 24);
            lDataCheckSum = ((s[index++] & 0xff)) | ((s[index++] & 0xff) << 8) | ((s[index++] & 0xff) << 16) | ((s[index++] & 0xff) << 24);
            lControlCode = ((s[index++] & 0xff)) | ((s[index++] & 0xff) << 8) | ((s[index++] & 0xff) << 16) | ((s[index++] & 0xff) << 24);
            ret = true;
        }
        return ret;
    }

    /**
     * Writes each field's low 32 bits into a new 32-byte array, least-significant byte first, and
     * drops any higher bits. For example, lDataLength 4 becomes 04 00 00 00.
     */
    public byte[] makeHeader() {
        byte[] s = new byte[_CONTROL_HEADER_LENGTH];
        int index = 0;
        s[index++] = (byte) ((lHdrID & 0xffL));
        s[index++] = (byte) ((lHdrID >> 8) & 0xffL);
        s[index++] = (byte) ((lHdrID >> 16) & 0xffL);
        s[index++] = (byte) ((lHdrID >> 24) & 0xffL);
        s[index++] = (byte) ((lHdrLength & 0xffL));
        s[index++] = (byte) ((lHdrLength >> 8) & 0xffL);
        s[index++] = (byte) ((lHdrLength >> 16) & 0xffL);
        s[index++] = (byte) ((lHdrLength >> 24) & 0xffL);
        s[index++] = (byte) ((lDataLength & 0xffL));
        s[index++] = (byte) ((lDataLength >> 8) & 0xffL);
        s[index++] = (byte) ((lDataLength >> 16) & 0xffL);
        s[index++] = (byte) ((lDataLength >> 24) & 0xffL);
        s[index++] = (byte) ((lSequenceNumber & 0xffL));
        s[index++] = (byte) ((lSequenceNumber >> 8) & 0xffL);
        s[index++] = (byte) ((lSequenceNumber >> 16) & 0xffL);
        s[index++] = (byte) ((lSequenceNumber >> 24) & 0xffL);
        s[index++] = (byte) ((lTimeSec & 0xffL));
        s[index++] = (byte) ((lTimeSec >> 8) & 0xffL);
        s[index++] = (byte) ((lTimeSec >> 16) & 0xffL);
        s[index++] = (byte) ((lTimeSec >> 24) & 0xffL);
        s[index++] = (byte) ((lTimeUSec & 0xffL));
        s[index++] = (byte) ((lTimeUSec >> 8) & 0xffL);
        s[index++] = (byte) ((lTimeUSec >> 16) & 0xffL);
        s[index++] = (byte) ((lTimeUSec >> 24) & 0xffL);
        s[index++] = (byte) ((lDataCheckSum & 0xffL));
        s[index++] = (byte) ((lDataCheckSum >> 8) & 0xffL);
        s[index++] = (byte) ((lDataCheckSum >> 16) & 0xffL);
        s[index++] = (byte) ((lDataCheckSum >> 24) & 0xffL);
        s[index++] = (byte) ((lControlCode & 0xffL));
        s[index++] = (byte) ((lControlCode >> 8) & 0xffL);
        s[index++] = (byte) ((lControlCode >> 16) & 0xffL);
        s[index++] = (byte) ((lControlCode >> 24) & 0xffL);
        return s;
    }

}
