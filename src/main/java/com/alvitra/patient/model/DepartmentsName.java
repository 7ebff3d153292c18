/*
 * Wraps one department name, which is also stored as the first entry of a list that callers can
 * extend.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

public class DepartmentsName {
  public List<String> departmentNameList = new ArrayList<String>();
  public String departmentName;

  public DepartmentsName(String departmentName) {
    this.departmentName = departmentName;
    this.departmentNameList.add(departmentName);
  }
}
