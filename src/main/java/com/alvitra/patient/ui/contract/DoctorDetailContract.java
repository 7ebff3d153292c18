/*
 * Declares the two sides the doctor detail presenter joins. Model methods take a doctor's primary
 * key and an IOAgent that receives the server's answer. View methods take the parsed doctor or the
 * raw JSON of each answer.
 */
package com.alvitra.patient.ui.contract;

import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.http.IOAgent;

import org.json.JSONObject;

/**
 * The doctor detail screen as view, model and presenter: the model makes the requests, the view
 * shows what they answer.
 */
public interface DoctorDetailContract {

    /**
     * Each method is called from a request's callback; handleAddFollowerFailed is the only one for
     * a failure.
     */
    interface View {
        void handleDoctorDetail(Doctor doctor);

        void handleDoctorRate(JSONObject json);

        void handleRecommendDoctors(JSONObject json);

        void handleAddFollowerSuccess(JSONObject json);

        void handleAddFollowerFailed();

        void handleCancelFollowDoctor();

        void handleAddConversition();
    }

    /**
     * Nothing is returned; results arrive only through the agent.
     */
    interface Model {
        void getDoctorDetail(long doctorPk, IOAgent agent);

        void getDoctorRate(long doctorPk, IOAgent agent);

        void getRecommendDoctors(long doctorPk, IOAgent agent);

        void postAddFollower(long doctorPk, IOAgent agent);

        void postCancelFollowDoctor(long doctorPk, IOAgent agent);

        void postAddConversation(long doctorPk, IOAgent agent);
    }
}
