/*
 * Declares an empty class with no fields, methods or state.
 */
package com.alvitra.patient.utility;

public class SettingsManager {
}
