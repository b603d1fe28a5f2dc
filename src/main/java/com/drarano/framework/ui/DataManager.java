/*
 * Keeps an in-memory key/value map for the app's screens and saves or loads single objects as
 * private files through Java serialization. When the object is a DeviceInfo, a copy with its
 * address, token and secret passed through encodeText is written, and loadFromFile passes those
 * fields back through decodeText. saveAccount and loadAccount run the account string kept in
 * SharedPreferences through the same two methods. The Parcelable methods write nothing.
 */
package com.drarano.framework.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.drarano.framework.openapi.DeviceInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class DataManager  implements Parcelable{
	/**
	 * Plain HashMap: putData with a null value keeps the key, and getData cannot tell that from a
	 * missing key.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();
	private Context context = null;

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags){

	}

	public final void putData(String key, Object value) {
		data.put(key, value);
	}

	public final Object getData(String key) {
		return data.get(key);
	}


	/**
	 * Writes one object to the named file in app-private storage, replacing earlier contents, and
	 * returns true once it is written. A null context returns false with nothing written. A null
	 * value writes a serialized null, which removeData relies on. Write failures are printed and
	 * return false.
	 */
	public final boolean saveToFile(Context context, String filename, Serializable data) {
		boolean ret = false;
		this.context = context;
		try {
			if(data != null){
				// Only DeviceInfo values are encoded; any other Serializable is written as given.
				if(data instanceof DeviceInfo)
					data = encodeFields(context, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (context != null)
		{
			try (FileOutputStream fos = context.getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(data);
				ret = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Returns the stored object, or null when the file is missing (silently), unreadable, or holds
	 * a class that cannot be found. A DeviceInfo is decoded in place before it is returned. A null
	 * context throws here, because it is used before any check.
	 */
	public final Object loadFromFile(Context context, String filename) {
		Object data = null;
		this.context = context;

		try (FileInputStream fis = context.getApplicationContext().openFileInput(filename);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			data = ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			data = null;
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			data = null;
		}

		try {
			if(data != null){
				if(data instanceof DeviceInfo)
					data = decodeFields(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Only fields that pass the checks below are encoded; a failure midway is printed, and the
	 * copy is returned with the fields changed so far.
	 */
	private Serializable encodeFields(Context context, Serializable data){
		// A copy is encoded and saved, so the caller's object keeps its plain text.
		DeviceInfo copy = new DeviceInfo();
		copy.copyFrom((DeviceInfo)data);
		data = copy;
		String ip = ((DeviceInfo)data).getIpAddress();
		String token = ((DeviceInfo)data).getToken();
		String secret = ((DeviceInfo)data).getSecret();
		
		try {
			if(ip != null && ip != "")
				((DeviceInfo)data).setIpAddress(encodeText(ip));
			if(token != null && token != "")
				((DeviceInfo)data).setToken(encodeText(token));
			if(secret != null)
				((DeviceInfo)data).setSecret(encodeText(secret));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Changes the loaded object itself and decodes each non-null field.
	 */
	private Object decodeFields(Object data){
		String ip = ((DeviceInfo)data).getIpAddress();
		String token = ((DeviceInfo)data).getToken();
		String secret = ((DeviceInfo)data).getSecret();
		
		try {
			if(ip != null)
				((DeviceInfo)data).setIpAddress(decodeText(ip));
			if(token != null)
				((DeviceInfo)data).setToken(decodeText(token));
			if(secret != null)
				((DeviceInfo)data).setSecret(decodeText(secret));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Overwrites the file with a null object and stores null under the same name in the map, so
	 * later loads and reads both return null; a null context does nothing.
	 */
	public void removeData(Context context, String filename){
		if(context != null){
			saveToFile(context, filename, null);
			putData(filename,null);
		}
	}

	// XORs each character with the key and formats the resulting code
	public static String encodeText(String orig) {
		StringBuilder target = new StringBuilder();
		try {
			orig = new String(orig.getBytes("ISO-8859-1"), "UTF-8");
			char [] chTmp = orig.toCharArray();
			char [] chKey = "".toCharArray();
			// Stops at 512 characters, at the end of the text or at the first NUL character,
			// whichever comes first; k wraps back to 0 after 61 steps.
			for (int i = 0, k=0; i < 512 && i < orig.length() && chTmp[i] != 0; i++) {
				target.append(String.format("", (int)(char)(chTmp[i] ^ chKey[k])));
				k = (k + 1) % 61;
			}			
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		return target.toString();
	}
	
	// Parses the text as hex pairs and XORs each value with the key
	public static String decodeText(String orig) {
		StringBuilder target = new StringBuilder();
		try {
			orig = new String(orig.getBytes("ISO-8859-1"), "UTF-8");
			if(!orig.matches(""))
				orig = encodeText(orig);
			char [] chTmp = orig.toCharArray();
			char [] chKey = "".toCharArray();
			char [] chC = new char[2];
			// Takes two characters per step; a lone trailing character triggers the break below
			// and is dropped. Like encodeText, it stops at 512 input characters or at a NUL.
			for (int i = 0, k=0; i < 512 && i < orig.length() && chTmp[i] != 0; i+=2) {
				char nextchar = i+1 >= orig.length() ? 0 : chTmp[i+1];
				if(nextchar == 0)
					break;
				chC[0] = chTmp[i];
				chC[1] = chTmp[i+1];
				target.append((char)(chKey[k] ^ Integer.parseInt(String.valueOf(chC), 16)));
				k = (k + 1) % 61;
			}
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		return target.toString();
	}
	

	/**
	 * Shared by both account methods and reassigned on every call.
	 */
	private static SharedPreferences sp;
	/**
	 * Stores the encoded string with commit, which writes synchronously before returning.
	 */
	public static void saveAccount(Context context, String strData){

		strData = encodeText(strData);
		try {
			sp = context.getSharedPreferences("TAG_ACCOUNT", Context.MODE_PRIVATE);
			sp.edit().putString("ENC_ACCOUNT", strData).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the decoded stored account; when nothing was saved it decodes an empty string, and
	 * errors give an empty string.
	 */
	public static String loadAccount(Context context){
		String strData = "";
		try {
			sp = context.getSharedPreferences("TAG_ACCOUNT", Context.MODE_PRIVATE);
			strData = decodeText(sp.getString("ENC_ACCOUNT", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strData;
	}
}
