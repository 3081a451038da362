/*
 * Parses a JSON object text and copies each top-level key with its value, read through getString,
 * into a new HashMap; malformed text throws JSONException.
 */
package com.brarofen.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * The top-level keys of a JSON object with their values as strings.
	 */
	public static Map<String, String> json2map(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		Map<String, String> map = new HashMap<String, String>();
		Iterator<?> keys = object.keys();
		while (keys.hasNext()) {
			// The key iterator is untyped, so each key is cast to String.
			String key = (String) keys.next();
			map.put(key, object.getString(key));
		}
		return map;
	}
}
