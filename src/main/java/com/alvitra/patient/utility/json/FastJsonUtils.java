/*
 * Forwards both calls to GsonUtils unchanged, so bad JSON gives null here too.
 */
package com.alvitra.patient.utility.json;

import java.util.List;

/**
 * The mall's name for the JSON-to-model parsing that GsonUtils does.
 */
public class FastJsonUtils {

	public static <T> T parseObject(String json, Class<T> clazz) {
		return GsonUtils.parseObject(json, clazz);
	}

	public static <T> List<T> parseList(String json, Class<T> clazz) {
		// Returns an ArrayList of clazz instances built by Gson.
		return GsonUtils.parseToArrayList(json, clazz);
	}
}
