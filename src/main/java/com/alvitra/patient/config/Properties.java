/*
 * Shared numeric constants: a long zero and four integer text sizes.
 */
package com.alvitra.patient.config;

public interface Properties {
	public static final long ZERO = 0;
	public static final int TEXT_SIZE_13 = 13;
    public static final int TEXT_SIZE_16 = 16;
    public static final int TEXT_SIZE_18 = 18;
    public static final int TEXT_SIZE_19 = 19;
}
