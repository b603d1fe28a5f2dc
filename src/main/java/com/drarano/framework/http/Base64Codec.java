/*
 * Encodes and decodes text in Base64 with a configurable 64-character alphabet and pad character.
 * The constructor builds a reverse map from each alphabet character to its 6-bit value, and decode
 * uses that map; encode reads the alphabet directly. Characters are handled as single bytes:
 * encode keeps the low 8 bits of each char, and decode turns bytes back into chars through
 * ISO-8859-1, so text made of chars 0–255 round-trips.
 */
package com.drarano.framework.http;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;

/** 
 * Class implementing Base64 encoding operations.
 * custom base64 alphabet and pad char supported. 
 * base64 pad char default value '='.
 * base64 alphabet default value "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
 */
public class Base64Codec {

    private String alphabet = null;
    /**
     * Reverse lookup from character to sextet value. The pad character is mapped to 0, so padded
     * groups decode as zero bits.
     */
    private HashMap<Character, Integer> charIndex = null;
    private char padChar;
    
    /** 
     * Constructor
     */
    public Base64Codec(String chs, char padc) {
    	// An alphabet that is null or not exactly 64 characters long selects the standard alphabet
    	// and '=', and the padc argument is then ignored.
    	if(chs == null || chs.length() != 64) {
    		alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        	padChar = '=';
    	} else {
    		alphabet = chs;
    		padChar = padc;
    	}

    	charIndex = new HashMap<Character, Integer>();
        for (int i = 0; i < 64; i++) 
        	charIndex.put(alphabet.charAt(i), Integer.valueOf(i));
        // This entry is put after the alphabet entries, so if the pad character also appears in
        // the alphabet, its value becomes 0.
        charIndex.put(padChar, Integer.valueOf(0));
    }
    
    /** 
     * Constructor
     */
    public Base64Codec() {
    	this(null, '=');
    }

    /** 
     * Encodes a string using BASE64 encoding.
     * @param data the string to encode
     * @return The string encoded using BASE64 encoding
     */
    public String encode(String data) {
        // Number of NUL chars needed to make the length a multiple of 3: length 5 gives 1, and
        // length 6 gives 3, which is reset to 0.
        int commonNulls = 3 - data.length() % 3;
        if (commonNulls == 3)
            commonNulls = 0;
        byte[] user3Bytes = new byte[3];
        char[] encodedChars = new char[4];
        for (int i = 0; i < commonNulls; i++)
            data = (new StringBuilder(String.valueOf(data))).append('\0').toString();

        String comment = "";
        for (int i = 0; i < data.length(); i += 3) {
            // Casting a char to byte keeps only its low 8 bits; the masks below strip the sign
            // extension of bytes at or above 0x80.
            user3Bytes[0] = (byte)data.charAt(i);
            user3Bytes[1] = (byte)data.charAt(i + 1);
            user3Bytes[2] = (byte)data.charAt(i + 2);
            encodedChars[0] = alphabet.charAt(user3Bytes[0] >> 2 & 0x3f);
            encodedChars[1] = alphabet.charAt((user3Bytes[0] & 3) << 4 | user3Bytes[1] >> 4 & 0xf);
            encodedChars[2] = alphabet.charAt((user3Bytes[1] & 0xf) << 2 | user3Bytes[2] >> 6 & 3);
            encodedChars[3] = alphabet.charAt(user3Bytes[2] & 0x3f);
            comment = (new StringBuilder(String.valueOf(comment))).append(encodedChars[0]).append(encodedChars[1]).append(encodedChars[2]).append(encodedChars[3]).toString();
        }

        // Example: "Ma" becomes "Ma\0", encodes to "TWEA", loses one char to give "TWE", then
        // gains one pad to give "TWE=".
        comment = comment.substring(0, comment.length() - commonNulls);
        for (int i = 0; i < commonNulls; i++)
            comment = (new StringBuilder(String.valueOf(comment))).append(padChar).toString();

        return comment;
    }

    /** 
     * Decodes a string using BASE64 decoding.
     * @param data the string to decode
     * @return The string decoded using BASE64 decoding
     */
    public String decode(String data) {
        if (data.length() == 0)
            return "";
        // Only lengths that are multiples of 4 are accepted; other lengths are logged and yield
        // null, while an empty input yields an empty string.
        if (data.length() % 4 != 0) {
        	Log.d("DCPController", "base64 decode error");
            return null;
        }
        if (data.length() < 2) {
        	Log.d("DCPController", "base64 decode error");
            return null;
        }
        int commonNulls = 0;
        // Two trailing pads mean the last group carried one real byte, and one pad means two; the
        // extra bytes come out as zero and are cut off at the end.
        if (data.charAt(data.length() - 2) == padChar)
            commonNulls = 2;
        else
        if (data.charAt(data.length() - 1) == padChar)
            commonNulls = 1;
        byte comment[] = new byte[data.length() / 4 * 3];
        byte prevEncodedBytes[] = new byte[4];
        byte decodedBytes[] = new byte[3];
        for (int i = 0; i < data.length(); i += 4) {
            prevEncodedBytes[0] = charIndex.get(Character.valueOf(data.charAt(i))).byteValue();
            prevEncodedBytes[1] = charIndex.get(Character.valueOf(data.charAt(i + 1))).byteValue();
            prevEncodedBytes[2] = charIndex.get(Character.valueOf(data.charAt(i + 2))).byteValue();
            prevEncodedBytes[3] = charIndex.get(Character.valueOf(data.charAt(i + 3))).byteValue();
            // Each sextet is 0–63, so the shifts work on non-negative values, and the cast to byte
            // keeps the low 8 bits of each rebuilt byte.
            decodedBytes[0] = (byte)(prevEncodedBytes[0] << 2 | prevEncodedBytes[1] >> 4);
            decodedBytes[1] = (byte)((prevEncodedBytes[1] & 0xf) << 4 | (prevEncodedBytes[2] & 0x3c) >> 2);
            decodedBytes[2] = (byte)((prevEncodedBytes[2] & 3) << 6 | prevEncodedBytes[3]);
            comment[i / 4 * 3] = decodedBytes[0];
            comment[i / 4 * 3 + 1] = decodedBytes[1];
            comment[i / 4 * 3 + 2] = decodedBytes[2];
        }
        String tempRes = new String(comment, Charset.forName("ISO-8859-1"));
        // Example: "TWE=" decodes to the bytes 'M', 'a', 0, and dropping one trailing char gives
        // "Ma".
        tempRes = tempRes.substring(0, tempRes.length() - commonNulls);
        return tempRes;
    }
}
