/*
 * Draws random negative numbers from one shared Random.
 */
package com.alvitra.patient.utility;

import java.util.Random;

public class DataUtil {
	private static final Random RANDOM = new Random();

	/** A random number from -bound to -1. */
	public static int getRandomNegative(int bound) {
		// bound must be positive; nextInt throws IllegalArgumentException otherwise.
		return -1 - RANDOM.nextInt(bound);
	}
}
