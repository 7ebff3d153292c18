/*
 * Holds a list of departments, each with a string pk, a name and an integer docCount, and every
 * level is Serializable.
 */
package com.alvitra.patient.domain;

import java.io.Serializable;
import java.util.List;

public class DepartmentsResponse implements Serializable {
    private static final long serialVersionUID = 8025217155653994976L;

    public List<Department> departments;

    public static class Department implements Serializable {
        private static final long serialVersionUID = 2112288062418782599L;

        public String pk;
        public String name;
        public int docCount;
    }
}
