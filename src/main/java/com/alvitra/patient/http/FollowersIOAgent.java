/*
 * Requests the patient's followings with the stored TYPE_UPDATE_DOCTOR_NOW_TS timestamp as
 * afterts, saves the reply through DoctorRepository, then hands the same JSON to an optional
 * wrapped KKHIOAgent. Each callback is forwarded only when that agent is non-null.
 */
package com.alvitra.patient.http;

import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.ObjectTsRepository;

import org.json.JSONObject;

public class FollowersIOAgent implements IOAgent {
    /**
     * Optional; when null, this agent only saves results.
     */
    KKHIOAgent mWrappedAgent;

    public FollowersIOAgent(KKHIOAgent inner) {
        mWrappedAgent = inner;
    }

    public void get() {
        KKHVolleyClient client = KKHVolleyClient.newConnection(
                String.format("patients/%d/followings/", Patient.getPK()));
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("TYPE_UPDATE_DOCTOR_NOW_TS");
        // A null stored timestamp sends afterts as 0.
        long nowTs = 0L;
        if (objectTs.getTs() != null)
            nowTs = objectTs.getTs();
        client.addParameter("afterts", nowTs);
        client.doGet(this);
    }

    @Override
    public void read(JSONObject obj) {
        success(obj);
    }

    /**
     * Saving happens first, so the wrapped agent's success sees stored doctors; that success is
     * called directly, not through the wrapped agent's read.
     */
    public void success(JSONObject obj) {
        DoctorRepository.bulkSave(obj);
        if (mWrappedAgent != null)
            mWrappedAgent.success(obj);
    }

    public void failure(boolean timeout, int errorCode,
                        String errorMsgToUser, JSONObject results) {
        if (mWrappedAgent != null)
            mWrappedAgent
                    .failure(timeout, errorCode, errorMsgToUser, results);
    }

    public void onPreExecute() {
        if (mWrappedAgent != null)
            mWrappedAgent.onPreExecute();
    }

    public void onPostExecute() {
        if (mWrappedAgent != null)
            mWrappedAgent.onPostExecute();
    }
}
