/*
 * Holds the fields of a 44-byte little-endian PCM wave header and converts between them and raw
 * bytes. setHeader reads a byte array into the fields, and makeHeader writes the fields back in
 * the same order and byte layout. Four-byte values are kept in long fields and two-byte values in
 * int fields, so a parsed header that is serialized again gives back the same 44 bytes.
 */
package com.drarano.mydlinkbaby.source;

public class PCM_AudioHeader {
	/**
	 * Nine 4-byte fields and four 2-byte fields make 36 + 8 = 44 bytes, the minimum setHeader
	 * accepts and the exact size makeHeader returns.
	 */
	public static final int _AUDIO_HEADER_LENGTH = 44;
	public static final int _STREAM_AUDIO 		= -2106363792;
	/**
	 * Each long field holds one 4-byte value and each int field holds one 2-byte value, read and
	 * written in declaration order.
	 */
	public long lChunkID;
	public long lChunkSize;
	
	public long lWaveChunkID;			//con-format : "WAVE"
	public long lFormatChunkID;			//sub-format : "fmt "
	public long lFormatChunkSize;		//Length of the 'fmt ' chunk
	public int iFormatTagPCM;			//Format Tag
	public int iNumOfChannel;			
	public long lSampleRate;
	public long lBytePerSecond;
	public int iNumOfBytePerSample;
	public int iNumOfBitInASample;
	
	public long lDataChunkID;			//sub-format : "data"
	public long lLengthOfDataChunk;		//Payload
	
	// 32-bit fields are assembled as int, so values with the top bit set are sign-extended
	public boolean setHeader(byte[] header){
		int i=0;
		// A shorter array returns false and leaves every field unchanged. A longer array is
		// accepted, and only its first 44 bytes are read.
		if(header.length<_AUDIO_HEADER_LENGTH){
			return false;
		}
		// Bytes are little-endian, lowest first, so 0x10,0x00,0x00,0x00 gives 0x10 | 0<<8 | 0<<16
		// | 0<<24 = 16.
		lChunkID = ((header[i++]&0x000000ff)|
					((header[i++]&0x000000ff)<<8)|
					((header[i++]&0x000000ff)<<16)|
					((header[i++]&0x000000ff)<<24));
		lChunkSize = ((header[i++]&0x000000ff)|
					((header[i++]&0x000000ff)<<8)|
					((header[i++]&0x000000ff)<<16)|
					((header[i++]&0x000000ff)<<24));
		lWaveChunkID = ((header[i++]&0x000000ff)|
						((header[i++]&0x000000ff)<<8)|
						((header[i++]&0x000000ff)<<16)|
						((header[i++]&0x000000ff)<<24));
		lFormatChunkID = ((header[i++]&0x000000ff)|
						((header[i++]&0x000000ff)<<8)|
						((header[i++]&0x000000ff)<<16)|
						((header[i++]&0x000000ff)<<24));
		lFormatChunkSize = ((header[i++]&0x000000ff)|
							((header[i++]&0x000000ff)<<8)|
							((header[i++]&0x000000ff)<<16)|
							((header[i++]&0x000000ff)<<24));
		// Two-byte fields combine two masked bytes, so they range from 0 to 65535 and are never
		// negative; 0x01,0x00 gives 1.
		iFormatTagPCM = (header[i++]&0x000000ff)|
						((header[i++]&0x000000ff)<<8);
		iNumOfChannel = (header[i++]&0x000000ff)|
						((header[i++]&0x000000ff)<<8);
		// For example, 0x44,0xAC,0x00,0x00 gives 0x44 | 0xAC<<8 = 0xAC44 = 44100.
		lSampleRate = ((header[i++]&0x000000ff)|
						((header[i++]&0x000000ff)<<8)|
						((header[i++]&0x000000ff)<<16)|
						((header[i++]&0x000000ff)<<24));
		lBytePerSecond = ((header[i++]&0x000000ff)|
						((header[i++]&0x000000ff)<<8)|
						((header[i++]&0x000000ff)<<16)|
						((header[i++]&0x000000ff)<<24));
		iNumOfBytePerSample = (header[i++]&0x000000ff)|((header[i++]&0x000000ff)<<8);
		iNumOfBitInASample = (header[i++]&0x000000ff)|((header[i++]&0x000000ff)<<8);
		lDataChunkID  = ((header[i++]&0x000000ff)|
						((header[i++]&0x000000ff)<<8)|
						((header[i++]&0x000000ff)<<16)|
						((header[i++]&0x000000ff)<<24));
		lLengthOfDataChunk = ((header[i++]&0x000000ff)|
				((header[i++]&0x000000ff)<<8)|
				((header[i++]&0x000000ff)<<16)|
				((header[i++]&0x000000ff)<<24));					
		return true;
	}
	
	/**
	 * The result is a new 44-byte array. Only bits 0 to 31 of each long field are written, so a
	 * sign-extended value from setHeader writes back its original four bytes.
	 */
	public byte[] makeHeader(){
		int i=0;
		int iWavHeaderSize=_AUDIO_HEADER_LENGTH;
		byte[] wav_header = new byte[iWavHeaderSize];
		
		// Each shift moves the next byte down and the mask keeps only that byte; lChunkID
		// 0x12345678 writes 0x78, 0x56, 0x34, 0x12.
		wav_header[i++] = (byte)(lChunkID&0x00000000000000ff);  	 
		wav_header[i++] = (byte)((lChunkID>>8)&0x00000000000000ff);         
		wav_header[i++] = (byte)((lChunkID>>16)&0x00000000000000ff);       
		wav_header[i++] = (byte)((lChunkID>>24)&0x00000000000000ff);       
			  	
		wav_header[i++] = (byte)(lChunkSize&0x00000000000000ff);         
		wav_header[i++] = (byte)((lChunkSize>>8)&0x00000000000000ff);
		wav_header[i++] = (byte)((lChunkSize>>16)&0x00000000000000ff);
		wav_header[i++] = (byte)((lChunkSize>>24)&0x00000000000000ff);
		
		wav_header[i++] = (byte)(lWaveChunkID&0x00000000000000ff);
		wav_header[i++] = (byte)((lWaveChunkID>>8)&0x00000000000000ff);
		wav_header[i++] = (byte)((lWaveChunkID>>16)&0x00000000000000ff);
		wav_header[i++] = (byte)((lWaveChunkID>>24)&0x00000000000000ff);
		
		wav_header[i++] = (byte)(lFormatChunkID&0x00000000000000ff);
		wav_header[i++] = (byte)((lFormatChunkID>>8)&0x00000000000000ff);
		wav_header[i++] = (byte)((lFormatChunkID>>16)&0x00000000000000ff);
		wav_header[i++] = (byte)((lFormatChunkID>>24)&0x00000000000000ff);
		
		wav_header[i++] = (byte)(lFormatChunkSize&0x00000000000000ff);
		wav_header[i++] = (byte)((lFormatChunkSize>>8)&0x00000000000000ff);
		wav_header[i++] = (byte)((lFormatChunkSize>>16)&0x00000000000000ff);
		wav_header[i++] = (byte)((lFormatChunkSize>>24)&0x00000000000000ff);
				  		  	
		// Only the low 16 bits of the int fields are written, so a value of 65536 would be written
		// as 0x00, 0x00.
		wav_header[i++] = (byte)(iFormatTagPCM&0x000000ff); 
		wav_header[i++] = (byte)((iFormatTagPCM>>8)&0x000000ff); 
				
		wav_header[i++] = (byte)(iNumOfChannel&0x000000ff); 
		wav_header[i++] = (byte)((iNumOfChannel>>8)&0x000000ff); 
		
		wav_header[i++] = (byte)(lSampleRate&0x00000000000000ff);
		wav_header[i++] = (byte)((lSampleRate>>8)&0x00000000000000ff);
		wav_header[i++] = (byte)((lSampleRate>>16)&0x00000000000000ff);
		wav_header[i++] = (byte)((lSampleRate>>24)&0x00000000000000ff);
		  	
		wav_header[i++] = (byte)(lBytePerSecond&0x00000000000000ff);        
		wav_header[i++] = (byte)((lBytePerSecond>>8)&0x00000000000000ff);        
		wav_header[i++] = (byte)((lBytePerSecond>>16)&0x00000000000000ff);        
		wav_header[i++] = (byte)((lBytePerSecond>>24)&0x00000000000000ff);
				
		wav_header[i++] = (byte)(iNumOfBytePerSample&0x000000ff); 
		wav_header[i++] = (byte)((iNumOfBytePerSample>>8)&0x000000ff);
		
		wav_header[i++] = (byte)(iNumOfBitInASample&0x000000ff); 
		wav_header[i++] = (byte)((iNumOfBitInASample>>8)&0x000000ff); 
		
		wav_header[i++] = (byte)(lDataChunkID&0x00000000000000ff);     
		wav_header[i++] = (byte)((lDataChunkID>>8)&0x00000000000000ff);
		wav_header[i++] = (byte)((lDataChunkID>>16)&0x00000000000000ff);
		wav_header[i++] = (byte)((lDataChunkID>>24)&0x00000000000000ff);
		  	
		wav_header[i++] = (byte)(lLengthOfDataChunk&0x00000000000000ff);     
		wav_header[i++] = (byte)((lLengthOfDataChunk>>8)&0x00000000000000ff);  
		wav_header[i++] = (byte)((lLengthOfDataChunk>>16)&0x00000000000000ff);  
		wav_header[i++] = (byte)((lLengthOfDataChunk>>24)&0x00000000000000ff);
		// By this point i has reached 44, so every byte of the array has been set.
		return wav_header;
	}
}
