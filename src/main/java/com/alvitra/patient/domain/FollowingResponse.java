/*
 * Holds following_list, a list of doctor records with string pk, name, picture url, department,
 * specialty and hospital. The outer and nested classes are both Serializable.
 */
package com.alvitra.patient.domain;

import java.io.Serializable;
import java.util.List;

public class FollowingResponse implements Serializable {
    private static final long serialVersionUID = -341157273362828277L;

    public List<Doctor> following_list;

    public static class Doctor implements Serializable {
        private static final long serialVersionUID = 5002650997237371347L;

        public String pk;
        public String doctor_name;
        public String doctor_pic_url;
        public String department;
        public String specialty;
        public String hospital;
    }
}
