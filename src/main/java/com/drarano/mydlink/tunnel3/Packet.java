/*
 * Builds and parses fixed 1024-byte tunnel packets in one reusable ByteBuffer: a 16-byte header of
 * four ints (command, channel, a sequence or version word, payload length) followed by payload.
 * Every header int goes through swapBytes, so the buffer's big-endian getInt and putInt give
 * byte-reversed words in the bytes. The init methods overwrite the header, and all but
 * initDataChunk flip the buffer so that position 0 to limit 1024 is ready to send. resetForRead
 * reopens the whole buffer for receiving.
 */
package com.drarano.mydlink.tunnel3;

import com.drarano.mydlink.net.AppLogger;

import java.nio.ByteBuffer;

public class Packet {
	private ByteBuffer buffer = null;
	
	// magic | cid | version | length
	public final static int SIG_HEADER_SIZE = 16;
	
	/**
	 * Command values for header offset 0; Tunnel and its receive thread compare getCommand()
	 * against them.
	 */
	public static final int SIG_PASS_THROUGH = 922278165;
	public static final int SIG_BYE = 920468991;
	public static final int SIG_RESET = 920468994;
	public static final int SIG_CLOSE = 920468992;
	public static final int SIG_STOP = 920468995;
	public static final int SIG_ERROR = 920468996;
	
	public static final int SIG_KEEP_ALIVE = 920468990;
	
	public final static int PACKET_SIZE = 1024;
	
	public Packet(){
		buffer = ByteBuffer.wrap(new byte[PACKET_SIZE]);
	}
	
	public ByteBuffer getBuffer(){
			return buffer;
	}

	/**
	 * Limits the view to the payload named by the header length: limit = length + 16, position =
	 * 16. A length over 1008 makes limit throw IllegalArgumentException.
	 */
	public ByteBuffer getPayload(){
		
		int len = getLength(); 
		
		buffer.limit(len+SIG_HEADER_SIZE);
		buffer.position(SIG_HEADER_SIZE);
		
		return buffer;
	}
	
	public ByteBuffer getPayloadWithLength(int len){
		buffer.limit(len+SIG_HEADER_SIZE);
		buffer.position(SIG_HEADER_SIZE);
		
		return buffer;
	}
	
	/**
	 * Reads at an absolute offset, then puts the position back, so getters can be called during a
	 * read or write in progress.
	 */
	private int readHeaderInt(int index){
		
		int p = buffer.position();

		buffer.position(index);
		int c = buffer.getInt();
		c = swapBytes(c);
		buffer.position(p);	
		
		return c;
	}
	
	public int getSequenceNo(){
		int seq = readHeaderInt(8);
			
		return seq; 
	}

	public int getCommand() {

		return readHeaderInt(0);
	}
	
	public int getChannel() {

		return readHeaderInt(4);
	}

	public void logCid(){
		
		byte[] cid = new byte[4];
		int position = buffer.position();
		
		buffer.position(4);
	
		buffer.get(cid);
		
		buffer.position(position);
		
		AppLogger.logMessage(getClass().getName(),"printHexCid", "CID=[" + (cid[0] & 0xff) 
																	  + "]["
																	  + (cid[1] & 0xff)
																	  + "]["
																	  + (cid[2] & 0xff)
																	  + "]["
																	  + (cid[3] & 0xff)
																	  + "]");
		
	}
	
	public int getLength(){
		
		return readHeaderInt(12);
	}
	
	/**
	 * Offset 8 is the same word getSequenceNo reads; initKeepAlive stores its sequence there.
	 */
	public int getKeepAliveSeq(){
		
		return readHeaderInt(8);
	}
	
	/**
	 * Writes the length word at offset 12, then moves to 1024 and flips, so the packet is sent as
	 * a full 1024 bytes with position 0, whatever the payload size.
	 */
	public void setLength(int length) {
		buffer.position(12);
		buffer.putInt(swapBytes(length));
		buffer.position(PACKET_SIZE);
		buffer.flip();
	}
	
	public void resetForRead(){
		buffer.position(0);
		buffer.limit(PACKET_SIZE);
	}

	/**
	 * Writes only the first three header words and leaves position at 16 for the payload; the
	 * length word is left for setLength, which also flips the buffer.
	 */
	public void initDataChunk(int cid){
		
		if(cid > 30 || cid < 0){
			AppLogger.logMessage(getClass().getName(),"genTunnelData", "cid=[" + cid 
						+ "]["
						+ ((cid>>24) & 0xff)
						+ "]["
						+ ((cid>>16) & 0xff)
						+ "]["
						+ ((cid>>0) & 0xff)
						+ "]["
							+(cid & 0xff)
							+ "]");
		}
		buffer.clear();
		
		buffer.putInt(swapBytes(SIG_PASS_THROUGH)); 
		buffer.putInt(swapBytes(cid)); 
		buffer.putInt(swapBytes(2));
		
		buffer.position(SIG_HEADER_SIZE);
	}
	
	public void initHandshake(int cid, int randid) {
		
		// VERSION 1 -> SIG_INIT | CID | SIG_VERSION |SIG_INIT_LENGTH
		writeHeader(magicOf(randid), cid, 1);
	}
	
	public void initDataAck(int cid){
		writeHeader(Packet.SIG_PASS_THROUGH, cid,3);
	}
	
	public void initDataFin(int cid){
		writeHeader(Packet.SIG_PASS_THROUGH, cid,4);
	}
	
	public void initKeepAlive(int seq){
		writeHeader(Packet.SIG_KEEP_ALIVE,0,seq);
	}
	
	public void initBye(){
		writeHeader(Packet.SIG_BYE,0,0);
	}
	
	public void initClose(){
		writeHeader(Packet.SIG_CLOSE,0,0);
	}
	
	public void initReset(){
		writeHeader(Packet.SIG_RESET,0,0);
	}
	
	public void initStop(){
		writeHeader(Packet.SIG_STOP,0,0);
	}
	
	public void initError(){
		writeHeader(Packet.SIG_ERROR,0,0);
	}
	
	private int magicOf(int randid){
		return 0xcdad0000 | randid;
	}

	/**
	 * A cid outside 0..30 is logged but still written.
	 */
	private void writeHeader(int magic, int cid, int version){
		
		if(cid > 30 || cid < 0){
			AppLogger.logMessage(getClass().getName(),"genMetaTunnelData", "cid=[" + cid 
													+ "]["
													+ ((cid>>24) & 0xff)
													+ "]["
													+ ((cid>>16) & 0xff)
													+ "]["
													+ ((cid>>0) & 0xff)
													+ "]["
														+(cid & 0xff)
														+ "]");
		}

		buffer.clear();
		
		buffer.putInt(swapBytes(magic));
		buffer.putInt(swapBytes(cid));
		buffer.putInt(swapBytes(version));
		buffer.putInt(swapBytes(0));
		
		buffer.position(PACKET_SIZE);
		
		buffer.flip();
	}
	
	/**
	 * Reverses byte order, e.g. 0x11223344 becomes 0x44332211.
	 */
	private int swapBytes(int src){
		return  (((src >> 24) & 0xFF)) 
				| ((src & 0xFF0000) >> 8)
				| ((src & 0xFF00) <<  8)
				| ((src & 0xFF) << 24);
	}

}
