/*
 * One shared Gson parses every call; Gson is thread-safe, so sharing it needs no lock.
 */
package com.alvitra.patient.utility.json;

import com.alvitra.patient.utility.MLog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Builds model objects from JSON text, field by field under the JSON key names. Text that does
 * not parse into the type gives null.
 */
public class GsonUtils {
	private static final Gson GSON = new Gson();

	public static <T> T parseObject(String json, Class<T> clazz) {
		try {
			// Null or empty json gives null without an exception; only JsonParseException and its
			// subclasses are caught.
			return GSON.fromJson(json, clazz);
		} catch (JsonParseException e) {
			MLog.e(e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> parseToArrayList(String json, Class<T> clazz) {
		try {
			// The parameterized type makes Gson build each element as clazz; with a raw ArrayList
			// it would build maps. "[{},{}]" gives two objects, while an object where an array is
			// expected throws and gives null.
			return (ArrayList<T>) GSON.fromJson(json, TypeToken.getParameterized(ArrayList.class, clazz).getType());
		} catch (JsonParseException e) {
			MLog.e(e);
			return null;
		}
	}
}
