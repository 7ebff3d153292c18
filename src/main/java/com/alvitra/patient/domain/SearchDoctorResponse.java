/*
 * Carries a doctor search result as a serializable list of Doctor entries, each a flat set of
 * public fields: an integer pk plus name, hospital, department, picture URL, title and specialty
 * strings.
 */
package com.alvitra.patient.domain;

import java.io.Serializable;
import java.util.List;

public class SearchDoctorResponse implements Serializable {

    private static final long serialVersionUID = 5636100823581674860L;
    public List<Doctor> doctor_list;

    public static class Doctor implements Serializable {
        private static final long serialVersionUID = -3775297047443270353L;
        
        public int pk;
        public String doctor_name;
        public String hospital;
        public String department;
        public String doctor_pic_url;
        public String title;
        public String specialty;
    }

}
