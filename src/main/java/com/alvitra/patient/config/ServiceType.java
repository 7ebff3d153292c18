/*
 * Six three-letter service type codes held as string constants.
 */
package com.alvitra.patient.config;

public interface ServiceType {
	public static final String APT = "APT";
	public static final String PHN = "PHN";
	public static final String MSG = "MSG";
	public static final String DRG = "DRG";
	public static final String VDO = "VDO";
	public static final String UFH = "UFH";
}
