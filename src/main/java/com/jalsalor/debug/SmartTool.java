package com.jalsalor.debug;

public class SmartTool {
	public static String mydlinkMail="";
	public static String mydlinkPassword="";
	
	//===========================USER config
	public static boolean debugMode=false;
	//auto user/password for test
	public static boolean isAutoFillIn=false; 	
	//illustrate the log into a disk file
	public static boolean isLog2File=false;
	
	
	/**
	 * Formats lowercase hex, two digits per byte, with a space before each group of four bytes,
	 * including the first. For example, {1,2,3,4,5} gives " 01020304 05". An empty array gives "".
	 */
	public static String getHexFrombytes(byte[] bytes) {
		int i;
		String hex="";
		for(i=0;i<bytes.length;i++) {
			if((i)%4==0)
				hex+=" ";
			hex=String.format("%s%02x",hex, bytes[i]);
		}
		return hex;
	}
}
