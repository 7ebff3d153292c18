/*
 * Holds a response that wraps one patient record with an integer pk and an isnewuser flag, and
 * both classes are Serializable.
 */
package com.alvitra.patient.domain;

import java.io.Serializable;

public class AddPatientResponse implements Serializable {
    private static final long serialVersionUID = 5101586942955268590L;

    public AddPatient patient;

    public static class AddPatient implements Serializable {
        private static final long serialVersionUID = -9044453722771828450L;

        public int pk;
        public boolean isnewuser;
    }
}
