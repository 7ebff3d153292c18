/*
 * Fetches the patient's group chat rooms, saves them through GroupRoomRepository and forwards each
 * callback to an optional wrapped KKHIOAgent; on a timeout it retries the request once.
 */
package com.alvitra.patient.http;

import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.greenDao.repository.GroupRoomRepository;
import com.alvitra.patient.greenDao.repository.ObjectTsRepository;

import org.json.JSONObject;

public class GroupRoomsIOAgent implements IOAgent {
    /**
     * Never reset, so one agent retries at most once over its whole lifetime.
     */
    private int reloadCount = 0;
    KKHIOAgent mWrappedAgent;

    public GroupRoomsIOAgent(KKHIOAgent inner) {
        mWrappedAgent = inner;
    }

    public void get() {
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("GROUP_CHAT_ROOMS_TS");
        KKHVolleyClient client = KKHVolleyClient.newConnection(
                String.format("patients/%d/group_chat_rooms/", Patient.getPK()));
        // ts is sent only when a stored timestamp record exists, judged by its id rather than by
        // its ts.
        if (objectTs.getId() != null)
            client.addParameter("ts", objectTs.getTs());
        client.doGet(this);
    }

    @Override
    public void read(JSONObject obj) {
        success(obj);
    }

    public void success(JSONObject obj) {
        GroupRoomRepository.bulkSave(obj);
        if (mWrappedAgent != null)
            mWrappedAgent.success(obj);
    }

    public void failure(boolean timeout, int errorCode,
                        String errorMsgToUser, JSONObject results) {
        if (mWrappedAgent != null)
            mWrappedAgent
                    .failure(timeout, errorCode, errorMsgToUser, results);
        // KKHVolleyRequest also reports timeout for any error whose body is not parseable JSON, so
        // such failures are retried too; the wrapped agent sees the failure before the retry
        // starts.
        if (timeout && reloadCount < 1) {
            reloadCount++;
            onPreExecute();
            get();
        }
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
