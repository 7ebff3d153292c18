/*
 * Declares one custom permission name as a string constant.
 */
package com.alvitra.patient;

public final class Manifest {
  public static final class permission {
    public static final String patient="getui.permission.GetuiService.com.kkh.patient";
  }
}
