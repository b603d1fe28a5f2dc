/*
 * Converts between org.json text and plain Java collections. toJson writes a HashMap into a
 * JSONStringer, recursing through nested HashMaps and Lists. parseJson reads text whose top-level
 * value is a JSON object and converts it recursively into HashMaps, ArrayLists and boxed values.
 * Errors are printed, and the partial or null result is returned.
 */
package com.drarano.framework.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class JsonUtils {
	public static JSONStringer toJson(Object obj) {
		JSONStringer jsonStringer = null;
		if (obj == null) {
			return jsonStringer;
		}
		
		try {
			// Only a HashMap is serialized; any other object gives null.
			if (HashMap.class.isInstance(obj)) {
				jsonStringer = new JSONStringer();
				// Passing null makes writeObject create its own stringer, which replaces the one
				// built on the line above.
				jsonStringer = writeObject(obj, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStringer;
	}
	
	private static JSONStringer writeObject(Object obj, JSONStringer jsonStringer) {
		if (jsonStringer == null) {
			jsonStringer = new JSONStringer();
		}

		try {
			
			HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;
			jsonStringer.object();
			Set<String> key = hashMap.keySet();
			for (Iterator<String> it = key.iterator(); it.hasNext();) {

				String s = it.next(); // key字段
				Object value = hashMap.get(s);
				// A nested map is written into the same stringer right after its key, so the
				// output stays one JSON text.
				if (HashMap.class.isInstance(value)) { // 是否为map类型
					jsonStringer.key(s);
					writeObject(value, jsonStringer);
				} else {
					if (List.class.isInstance(value)) { // 是否为list类型
						jsonStringer.key(s);
						jsonStringer.array();
						List<Object> list = (List<Object>)value;
						for (Iterator<Object> ite2 = list.iterator(); ite2.hasNext();) {
							Object jsonObject = ite2.next();
							// List elements that are maps become objects; any other element,
							// including a nested list, is passed to value unchanged.
							if (HashMap.class.isInstance(jsonObject)) {
								writeObject(jsonObject, jsonStringer);
							} else {
								jsonStringer.value(jsonObject);
							}
						}

						jsonStringer.endArray();
					} else {
						jsonStringer.key(s);
						jsonStringer.value(value);
					}
				}
			}
			jsonStringer.endObject();

		} catch (Exception e) {
			// An exception stops writing and leaves the stringer with whatever was written so far.
			e.printStackTrace();
		}
		
		return jsonStringer;
		
		
	}
	
	public static Object parseJson(String s) {
		Object parsedJsonObj = null;
		if (s == null || s.length() == 0) {
			return parsedJsonObj;
		}
		
		try {
			JSONTokener tokener = new JSONTokener(s);
			Object jsonObject = tokener.nextValue();
			// Only a top-level object is converted; a top-level array or scalar returns null.
			if (JSONObject.class.isInstance(jsonObject)) {
				parsedJsonObj = convertValue(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return parsedJsonObj;
	}
	
	private static Object convertValue(Object obj) {
		Object value = null;
		try {
			if (JSONArray.class.isInstance(obj)) { // 是否是JSONArray
				JSONArray jsonArray = (JSONArray)obj;
				List<Object> list = null;
				if (jsonArray != null) {
					list = new ArrayList<Object>();
					int len = jsonArray.length();
					for (int n = 0; n < len; ++n) {
						list.add(convertValue(jsonArray.get(n)));
					}
				}
				
				value = list;
			} else if (JSONObject.class.isInstance(obj)) {// 是否是JSONObject
				JSONObject jsonObj = (JSONObject)obj;
				HashMap<String, Object> map = null;
				if (jsonObj != null) {
					map = new HashMap<String, Object>();
					JSONArray array = jsonObj.names();
					if (array != null) {
						int len = array.length();
						for (int n = 0; n < len; ++n) {
							Object name = array.get(n);
							// Each name's value is converted recursively, so nested objects and
							// arrays become HashMaps and ArrayLists.
							if (String.class.isInstance(name)) {
								Object jsObj = jsonObj.get(name.toString());
								Object mapValueObj = convertValue(jsObj);
								map.put(name.toString(), mapValueObj);
							}
						}						
					}
				}
				value = map;
				
			} else if (String.class.isInstance(obj)) {// 是否是String
				value = obj.toString();
			} else if (Integer.class.isInstance(obj)) {// 是否是int
				value = (Integer)obj;
			} else if (Long.class.isInstance(obj)) {// 是否是long
				value = (Long)obj;
			} else if (Boolean.class.isInstance(obj)) {// 是否是boolean
				value = (Boolean)obj;
			} else if (Double.class.isInstance(obj)) {// 是否是double
				// Values of other types, such as JSONObject.NULL, leave value null, so their key
				// maps to null.
				value = (Double)obj;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return value;
	}
}
