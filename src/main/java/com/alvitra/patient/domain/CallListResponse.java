/*
 * Holds a list of call records. Each record describes a doctor, a symptom, a status code, time
 * text, fee text and a list of attached picture entries that carry only a url.
 */
package com.alvitra.patient.domain;

import java.io.Serializable;
import java.util.List;

public class CallListResponse implements Serializable {
    private static final long serialVersionUID = -8924229309519060009L;

    public List<Call> call_list;

    public static class Call implements Serializable {
        private static final long serialVersionUID = -6330319654238959117L;

        public String pk;
        public String doctor_name;
        public String symptom;
        public String status;
        public String timedesc;
        public String doctor_pic_url;
        public String department;
        public String specialty;
        public String phone_fee;
        public String phone_fee_unit;
        /**
         * Pictures attached to this call, each entry holding only a url string.
         */
        public List<Attach> attach_pics;
    }

    public static class Attach implements Serializable {
        private static final long serialVersionUID = 4879936162133525754L;

        public String url;
    }
}
