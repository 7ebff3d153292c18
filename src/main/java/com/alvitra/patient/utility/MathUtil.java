/*
 * Rounds floats to one decimal and finds the largest element of an int array.
 */
package com.alvitra.patient.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {

	/**
	 * Rounds half up to one decimal place, on the value as printed, so float sums such as
	 * 0.1f + 0.2f give 0.3 and 2.45f gives 2.5.
	 */
	public static float floatKeepOneBit(float value) {
		// NaN and infinity have no BigDecimal form and throw NumberFormatException. HALF_UP rounds
		// away from zero, so -2.45f gives -2.5.
		return new BigDecimal(Float.toString(value)).setScale(1, RoundingMode.HALF_UP).floatValue();
	}

	public static int getMaxElem(int[] values) {
		// values needs at least one element; starting from the first element keeps all-negative
		// arrays right, so {-3, -7} gives -3.
		int max = values[0];
		for (int value : values) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}
}
