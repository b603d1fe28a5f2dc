/*
 * Holds one video frame header as public fields and converts it with LittleEndian: setHeader
 * parses received bytes and makeHeader builds the bytes to send, both in the same field order. The
 * 32-bit fields sit at bytes 0 to 24, coding type, frame rate, width and height at 28, 30, 32 and
 * 34, and the reserved field at 36.
 */
package com.drarano.mydlinkbaby.source;

/**
 * The 40-byte header in front of each H.264 frame, little-endian like ACS_Control: seven 32-bit
 * fields, four 16-bit fields, one 32-bit reserved field.
 */
public class ACS_VideoHeader {

    public static final int _VIDEO_HEADER_LENGTH = 40;

    /**
     * Read through a signed int, so an ID with its top bit set is stored as a negative long.
     */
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

    /**
     * Needs at least 40 bytes; a shorter array returns false with the fields untouched, and a
     * longer one is read only up to byte 40.
     */
    public boolean setHeader(byte[] s) {
        boolean ret = false;
        if (s.length >= _VIDEO_HEADER_LENGTH) {
            int index = 0;
            // Each field is assembled as a little-endian int and then widened to long
            lHdrID = LittleEndian.readInt(s, index); index += 4;
            lHdrLength = LittleEndian.readInt(s, index); index += 4;
            lDataLength = LittleEndian.readInt(s, index); index += 4;
            lSequenceNumber = LittleEndian.readInt(s, index); index += 4;
            lTimeSec = LittleEndian.readInt(s, index); index += 4;
            lTimeUSec = LittleEndian.readInt(s, index); index += 4;
            lDataCheckSum = LittleEndian.readInt(s, index); index += 4;
            iCodingType = LittleEndian.readShort(s, index); index += 2;
            iFrameRate = LittleEndian.readShort(s, index); index += 2;
            // Width and height are read unsigned; bytes 00 05 give a width of 1280.
            iWidth = LittleEndian.readShort(s, index); index += 2;
            iHeight = LittleEndian.readShort(s, index); index += 2;
            lReserved = LittleEndian.readInt(s, index);
            ret = true;
        }
        return ret;
    }

    /**
     * Returns a new array on each call; each long keeps only its low 32 bits and each int only its
     * low 16.
     */
    public byte[] makeHeader() {
        byte[] s = new byte[_VIDEO_HEADER_LENGTH];
        int index = 0;
        index = LittleEndian.writeInt(s, index, lHdrID);
        index = LittleEndian.writeInt(s, index, lHdrLength);
        index = LittleEndian.writeInt(s, index, lDataLength);
        index = LittleEndian.writeInt(s, index, lSequenceNumber);
        index = LittleEndian.writeInt(s, index, lTimeSec);
        index = LittleEndian.writeInt(s, index, lTimeUSec);
        index = LittleEndian.writeInt(s, index, lDataCheckSum);
        index = LittleEndian.writeShort(s, index, iCodingType);
        index = LittleEndian.writeShort(s, index, iFrameRate);
        index = LittleEndian.writeShort(s, index, iWidth);
        index = LittleEndian.writeShort(s, index, iHeight);
        LittleEndian.writeInt(s, index, lReserved);
        return s;
    }
}
