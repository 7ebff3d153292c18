/*
 * Base host URL and a doctor-detail path holding a doctor_pk placeholder.
 */
package com.alvitra.patient.http;

public interface Api {
    String DOCTOR_DETAIL_FOR_PATIENT = "doctorsforpatient/{doctor_pk}/";

    // base
    public final static String BASE_QPG_API = "http://testenv.example/";

}
