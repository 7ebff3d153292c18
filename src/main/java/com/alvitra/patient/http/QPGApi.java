/*
 * Retrofit GET endpoint that returns an Observable of Doctor, with the doctor key in the path and
 * the patient key as a query.
 */
package com.alvitra.patient.http;

import com.alvitra.patient.greenDao.Doctor;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface QPGApi {
    @GET("doctorsforpatient/{doctor_pk}/")
    Observable<Doctor> getDoctorDetail4Patient(
            @Path("doctor_pk") long doctorPk,
            @Query("patient_pk") long patientPk);
}
