/*
 * Each public method starts one model request with a KKHIOAgent whose success callback passes the
 * answer to the matching view method. setVM must come first, since every method uses mModel at
 * once and every callback uses mView. Callbacks read mView when the answer arrives, so whichever
 * view is set at that moment receives it.
 */
package com.alvitra.patient.ui.presenter;

import android.app.Activity;

import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.ui.contract.DoctorDetailContract;

import org.json.JSONObject;

/**
 * Runs the doctor detail screen's requests through the model and hands each answer to the view.
 */
public class DoctorDetailPresenter {

    /**
     * Set only through setVM; null until then.
     */
    DoctorDetailContract.View mView;
    DoctorDetailContract.Model mModel;

    public void setVM(DoctorDetailContract.View view, DoctorDetailContract.Model model) {
        mView = view;
        mModel = model;
    }

    /**
     * Loads the doctor (kept in the local store, as the other screens do), the latest reviews and
     * the recommended doctors. Only the doctor request shows the loading indicator.
     */
    public void getDoctorDetail(Activity activity, long doctorPk) {
        // The three requests start back to back without waiting, so their answers can reach the
        // view in any order.
        mModel.getDoctorDetail(doctorPk, new KKHIOAgent(activity, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                // optJSONObject gives null when the answer has no "doctor" object; the doctor is
                // stored before the view is called.
                Doctor doctor = new Doctor(json.optJSONObject("doctor"));
                DoctorRepository.insertOrUpdate(doctor);
                mView.handleDoctorDetail(doctor);
            }
        });
        mModel.getDoctorRate(doctorPk, new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mView.handleDoctorRate(json);
            }
        });
        mModel.getRecommendDoctors(doctorPk, new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mView.handleRecommendDoctors(json);
            }
        });
    }

    public void postAddFollower(long doctorPk) {
        mModel.postAddFollower(doctorPk, new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mView.handleAddFollowerSuccess(json);
            }

            // Only the follow request reports a failure to the view; the other agents leave
            // failure to KKHIOAgent.
            @Override
            public void failure(Exception ex) {
                mView.handleAddFollowerFailed();
            }
        });
    }

    public void postCancelFollowDoctor(long doctorPk) {
        mModel.postCancelFollowDoctor(doctorPk, new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mView.handleCancelFollowDoctor();
            }
        });
    }

    public void postAddConversation(long doctorPk) {
        mModel.postAddConversation(doctorPk, new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mView.handleAddConversition();
            }
        });
    }
}
