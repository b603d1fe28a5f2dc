package com.drarano.mydlinkbaby.source;

/**
 * The 40-byte header in front of each H.264 frame, little-endian like ACS_Control: seven 32-bit
 * fields, four 16-bit fields, one 32-bit reserved field.
 */
public class ACS_VideoHeader {

    public static final int _VIDEO_HEADER_LENGTH = 40;

    public long lHdrID;
    public long lHdrLength;
    public long lDataLength;
    public long lSequenceNumber;
    public long lTimeSec;
    public long lTimeUSec;
    public long lDataCheckSum;
    public int iCodingType;
    public int iFrameRate;
    public int iWidth;
    public int iHeight;
    public long lReserved;

    public ACS_VideoHeader() {
        super();
    }

    public boolean setHeader(byte[] s) {
        boolean ret = false;
        if (s.length >= _VIDEO_HEADER_LENGTH) {
            int index = 0;
            // Each field is assembled as a little-endian int and then widened to long
            lHdrID = readInt(s, index); index += 4;
            lHdrLength = readInt(s, index); index += 4;
            lDataLength = readInt(s, index); index += 4;
            lSequenceNumber = readInt(s, index); index += 4;
            lTimeSec = readInt(s, index); index += 4;
            lTimeUSec = readInt(s, index); index += 4;
            lDataCheckSum = readInt(s, index); index += 4;
            iCodingType = readShort(s, index); index += 2;
            iFrameRate = readShort(s, index); index += 2;
            iWidth = readShort(s, index); index += 2;
            iHeight = readShort(s, index); index += 2;
            lReserved = readInt(s, index);
            ret = true;
        }
        return ret;
    }

    public byte[] makeHeader() {
        byte[] s = new byte[_VIDEO_HEADER_LENGTH];
        int index = 0;
        index = writeInt(s, index, lHdrID);
        index = writeInt(s, index, lHdrLength);
        index = writeInt(s, index, lDataLength);
        index = writeInt(s, index, lSequenceNumber);
        index = writeInt(s, index, lTimeSec);
        index = writeInt(s, index, lTimeUSec);
        index = writeInt(s, index, lDataCheckSum);
        index = writeShort(s, index, iCodingType);
        index = writeShort(s, index, iFrameRate);
        index = writeShort(s, index, iWidth);
        index = writeShort(s, index, iHeight);
        writeInt(s, index, lReserved);
        return s;
    }

    private static int readInt(byte[] s, int index) {
        return ((s[index] & 0xff)) | ((s[index + 1] & 0xff) << 8) | ((s[index + 2] & 0xff) << 16) | ((s[index + 3] & 0xff) << 24);
    }

    private static int readShort(byte[] s, int index) {
        return ((s[index] & 0xff)) | ((s[index + 1] & 0xff) << 8);
    }

    private static int writeInt(byte[] s, int index, long value) {
        s[index++] = (byte) ((value & 0xffL));
        s[index++] = (byte) ((value >> 8) & 0xffL);
        s[index++] = (byte) ((value >> 16) & 0xffL);
        s[index++] = (byte) ((value >> 24) & 0xffL);
        return index;
    }

    private static int writeShort(byte[] s, int index, int value) {
        s[index++] = (byte) ((value & 0xff));
        s[index++] = (byte) ((value >> 8) & 0xff);
        return index;
    }
}
