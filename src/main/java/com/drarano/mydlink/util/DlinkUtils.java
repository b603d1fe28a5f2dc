/*
 * Static string helpers: an MD5 hex digest, conversion between colon-separated and bare
 * twelve-character MAC strings, and form-style URL encoding where a space becomes '+' and other
 * unsafe characters become percent-escaped UTF-8 bytes. No state is kept between calls.
 */
package com.drarano.mydlink.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Utilities
 */
public class DlinkUtils {

	/**
	 * get MD5 value
	 * 
	 * @param str text whose characters are digested as single bytes
	 * @return lower-case hex digest, or "" if MD5 is unavailable
	 */
	public static String MD5(String str) {
		MessageDigest md5;
		StringBuffer hexValue;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is cast to one byte, and a null str throws NullPointerException here.
		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		// This loop has no condition. It fills byteArray until i reaches the length, then digests
		// and returns from the inner loop, so an empty string digests zero bytes.
		for (int i = 0;; i++) {
			if (i >= charArray.length) {
				byte[] md5Bytes = md5.digest(byteArray);
				hexValue = new StringBuffer();
				for (int j = 0;; j++) {
					if (j >= md5Bytes.length)
						return hexValue.toString();
					int val = 0xFF & md5Bytes[j];
					// Pads one-digit values, e.g. 0x0A gives "0a", so each of the 16 digest bytes
					// yields two digits and the result always has 32 characters.
					if (val < 16)
						hexValue.append("0");
					hexValue.append(Integer.toHexString(val));
				}
			}
			byteArray[i] = (byte) charArray[i];
		}
	}
	
	public static String formatMacAddress(String mac) {
		if(mac != null)
			return mac.replaceAll(":", "").toUpperCase(Locale.US);
		else
			return mac;
	}
	
	
	public static String formatStringToMac(String mac) {
		StringBuilder macAddress = new StringBuilder();
		String temp[] = new String[6];
		// Needs at least 12 characters or substring throws StringIndexOutOfBoundsException, and
		// anything past the twelfth is dropped, e.g. "0A1B2C3D4E5F" becomes "0A:1B:2C:3D:4E:5F".
		temp[0] = mac.substring(0, 2)+":";
		temp[1] = mac.substring(2, 4)+":";
		temp[2] = mac.substring(4, 6)+":";
		temp[3] = mac.substring(6, 8)+":";
		temp[4] = mac.substring(8, 10)+":";
		temp[5] = mac.substring(10, 12);
		for(int i = 0 ; i < temp.length ; i++) {
			macAddress.append(temp[i]);
		}
		return macAddress.toString();
	}
	
	
	/**
	 * URL encode
	 * @param url
	 * @return
	 */
	public static String URLEncode(String url)
	{
		String tstrURL="";
		for(int i=0;i<url.length();i++)
		{
			// One code point, which is two chars for a surrogate pair; the step at the loop's end
			// then skips the pair's second char, and for a single char it adds zero.
			String charText=url.substring(i,url.offsetByCodePoints(i,1));
			String unsafeText="";
			String hex="";
			
			unsafeText=charText.replaceAll("[a-zA-Z0-9-_.]","");
			if("".equals(unsafeText))
			{
				tstrURL+=charText;
				continue;
			}
			
			if(" ".equals(charText))
			{
				tstrURL+='+';
				continue;
			}

			// Each UTF-8 byte of the character gives "%" and two hex digits, e.g. U+00E9 gives "%C3%A9".
			for(byte c : charText.getBytes(StandardCharsets.UTF_8))
			{
				hex = Integer.toHexString(0xFF & c);

				tstrURL+="%" + "";
				if(hex.length()<2)
					hex="0"+hex;
				tstrURL += hex.toUpperCase();
			}
			i+=charText.length()-1;
		}
		return(tstrURL);
	}
	
}
