/*
 * Case-insensitive prefix test for strings.
 */
package com.alvitra.patient.utility;

public class StringMatcher {

	/**
	 * True when value begins with keyword, letters compared without case. Null matches nothing.
	 */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null) {
			return false;
		}
		// A keyword longer than value gives false and an empty keyword matches every non-null
		// value; "Zhang" matches "zh".
		return value.regionMatches(true, 0, keyword, 0, keyword.length());
	}
}
