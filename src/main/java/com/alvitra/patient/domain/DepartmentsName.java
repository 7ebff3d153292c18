/*
 * Pairs a department name with a color resource id, and both fields are public and mutable.
 */
package com.alvitra.patient.domain;

public class DepartmentsName {
    public String departmentName;
    public int resColorId;

    public DepartmentsName(String departmentName, int resColorId)
    {
        this.departmentName = departmentName;
        this.resColorId = resColorId;
    }
}
