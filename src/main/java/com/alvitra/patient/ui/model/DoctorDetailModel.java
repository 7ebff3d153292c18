/*
 * Builds each request with KKHVolleyClient: the path holds the doctor's key, the parameters add
 * the current patient's key from Patient.getPK, and the given agent receives the answer. Reads go
 * out as GET, and the follow, unfollow and conversation calls as POST; no method waits for the
 * result.
 */
package com.alvitra.patient.ui.model;

import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.IOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.ui.contract.DoctorDetailContract;

/**
 * The requests of the doctor detail screen, each made for the current patient.
 */
public class DoctorDetailModel implements DoctorDetailContract.Model {

    /**
     * Reviews shown on the detail page; the page lists at most three of them.
     */
    private static final int RATE_COUNT = 3;

    @Override
    public void getDoctorDetail(long doctorPk, IOAgent agent) {
        // For doctor 42 the path is doctorsforpatient/42/.
        KKHVolleyClient.newConnection(String.format("doctorsforpatient/%d/", doctorPk))
                .addParameter("patient_pk", Patient.getPK())
                .doGet(agent);
    }

    @Override
    public void getDoctorRate(long doctorPk, IOAgent agent) {
        // The for_user parameters give the patient type and key; page_size limits the answer to
        // RATE_COUNT reviews.
        KKHVolleyClient.newConnection(String.format("doctors/%d/reviews/v2/", doctorPk))
                .addParameter("for_user_type", "PAT")
                .addParameter("for_user_id", Patient.getPK())
                .addParameter("need_agg", true)
                .addParameter("page_size", RATE_COUNT)
                .doGet(agent);
    }

    @Override
    public void getRecommendDoctors(long doctorPk, IOAgent agent) {
        // The only request that sends no patient key.
        KKHVolleyClient.newConnection(String.format("alikedoctors/%d/", doctorPk)).doGet(agent);
    }

    @Override
    public void postAddFollower(long doctorPk, IOAgent agent) {
        // %s formats the long the same as %d would, giving for example doctors/42/followers/add/.
        KKHVolleyClient.newConnection(String.format("doctors/%s/followers/add/", doctorPk))
                .addParameter("patient_pk", Patient.getPK())
                .doPost(agent);
    }

    @Override
    public void postCancelFollowDoctor(long doctorPk, IOAgent agent) {
        KKHVolleyClient.newConnection(String.format("doctors/%s/followers/delete/", doctorPk))
                .addParameter("patient_pk", Patient.getPK())
                .doPost(agent);
    }

    @Override
    public void postAddConversation(long doctorPk, IOAgent agent) {
        // The doctor goes in a parameter rather than the path, so the path is fixed.
        KKHVolleyClient.newConnection("conversations/add/")
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("doctor_pk", doctorPk)
                .doPost(agent);
    }
}
