/*
 * Holds a single public keywords string and has no behavior.
 */
package com.alvitra.patient.model;

public class AutoComplete {
  public String mKeywords;
}
